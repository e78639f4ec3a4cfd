/*
 * Holds a protein domain's ID, short name and long name, all fixed at construction; toString shows
 * the short name, and ordering compares IDs as case-sensitive strings.
 */
package edu.mitetix.compbio.genedb;

public class DomainData implements Comparable {
    
	private String _domainID;
	private String _domainShort;
	private String _domainLong;
	
	public DomainData(String domainID, String domainShort, String domainLong) {
		_domainID = domainID;
		_domainShort = domainShort;
		_domainLong = domainLong;		
	}

    public String getDomainID()
	{
		return _domainID;
	}

    public String getDomainShortName()
	{
		return _domainShort;
	}

    public String getDomainLongName()
	{
		return _domainLong;
	}

	public String toString()
	{
		return _domainShort;
	}

	/**
	 * Casts without checking, so any argument that is not a DomainData throws ClassCastException.
	 */
	public int compareTo(Object other) {
                return _domainID.compareTo(((DomainData)other)._domainID);
	}

}
