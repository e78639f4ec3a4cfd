/*
 * Records a domain found in one gene: the gene ID, the domain ID, the short and long domain names,
 * and a hit count, all set once at construction; toString returns the short name.
 */
package edu.mitetix.compbio.genedb;

public class GeneDomainData {
	private String _domainID;
	private String _domainShort;
	private String _domainLong;
	private int _hits;
	private String _geneID;
	
	public GeneDomainData(String geneID, String domainID, String domainShort, String domainLong, int hits) {
		_domainID = domainID;
		_geneID = geneID;
		_domainShort = domainShort;
		_domainLong = domainLong;
		_hits = hits;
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
	
    public String getGeneID()
	{
		return _geneID;
	}

    public int getHitCount()
	{
		return _hits;
	}
	
	public String toString()
	{
		return _domainShort;
	}
}
