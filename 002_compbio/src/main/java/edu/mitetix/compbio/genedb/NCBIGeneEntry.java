package edu.mitetix.compbio.genedb;

import java.util.Iterator;
import java.util.Vector;

/**
 This class represents an gene entry in NCBI gene and information gather file.

*/


public class NCBIGeneEntry implements GeneDBEntry  {
    /**
     * These strings are both the display labels and the keys the properties list builder uses for
     * order and visibility.
     */
    public static final String PROPERTY_NAME = "Symbol:";
    public static final String PROPERTY_ALIASES = "Aliases:";
    public static final String PROPERTY_DESCRIPTION = "Description:";
    public static final String PROPERTY_CHROMOSOME = "Chromosome:";
    public static final String PROPERTY_MAP = "Map:";
    public static final String PROPERTY_LOCUS = "Locus:";
    public static final String PROPERTY_ORF = "ORF:";
    public static final String PROPERTY_ID = "Identifier:";
    
    private int  _geneID;
    private String _symbol;
    private Vector _aliases;
    private String _description;
    private String _chromosome;
    private String _map;
    private String _type;
    private String _locus;
    private boolean _approved;
    
    /**
     * Fields stay null until set. setAliases must be called before getAliasesString.
     */
    public NCBIGeneEntry(){}
    
    /**
     * Returns the stored Vector itself; setAliases keeps the caller's reference.
     */
    public Vector getAliases(){ return _aliases;}
    
    /**
     * Joins the aliases with commas, e.g. [a, b] gives "a,b".
     */
    public String getAliasesString(){
        Iterator i = _aliases.iterator();
        String out = "";
        while(i.hasNext()){
            String str = (String)i.next();
            out += str + ",";
        }
        // Reference comparison works here because out still points to the "" literal only when no
        // alias was appended; any concatenation makes a new string.
        if (out != "")
            return out.substring(0, out.length()-1);
        else
            return "";
    }
    
    /**
     * getIdentifier is derived from this value.
     */
    public void setGeneID(int geneID) { _geneID = geneID; }
    public int getGeneID(){ return _geneID; }
    
    /**
     Returns the description field.
     @return
     The description String
     */
    public String getDescription() { 
        return _description;
    }

    /**
     Returns the name field (which would be the symbol field of MGI gene entry).
     @return
     The name String
     */
    public String getName() {
    	// a little hack:miscRNA genes do not have probable symbol
    	if (getType().equals("miscRNA"))
    		return getIdentifier();
    	else
    		return _symbol; 
    }
    
    public void setAliases(Vector aliases){
        _aliases = aliases;
    }

    /**
     * The value is trimmed; null stays null.
     */
    public void setDescription(String description) { 
        if (description != null) {
            _description = description.trim();
        } else {
            _description = null;
        }
    }

    /**
     * The value is trimmed; null stays null.
     */
    public void setName(String name) { 
        if (name != null) {
            _symbol = name.trim();
        } else {
            _symbol = null;
        }
    }
    
    /**
     Returns a string representation of the gene for this entry
     @return
     name String
     */
    public String toString() {
        // Returns the raw symbol, which may be null. It does not apply the miscRNA rule that
        // getName uses.
        return _symbol;
    }
    
	/**
	 * Returns the chromosome field
	 * @return
	 * The chromosome field
	 */
	public String getChromosome() {return _chromosome;}
	
	/**
	 * Sets the value of the chromosome field
	 * @param s
	 * The new chromosome field
	 */
	public void setChromosome(String s) {_chromosome = s;}
	
	/**
	 * Returns the locus field
	 * @return
	 * The locus field
	 */
	public String getLocus() {return _locus;}
	
	/**
	 * Sets the value of the locus field
	 * @param s
	 * The new locus field
	 */
	public void setLocus(String s) {_locus = s;}
	
	/**
	 * Returns the map field
	 * @return
	 * The map field
	 */
	public String getMap() {return _map;}
	
	/**
	 * Sets the value of the map field
	 * @param s
	 * The map field
	 */
	public void setMap(String s) {_map = s;}
	
    /**
     Returns the unique NCBI gene ID.
     @return
     The gene ID as a String
     */
    public String getIdentifier() {
        // An unset ID gives "0".
        return String.valueOf(_geneID);
    }
    
    public boolean getApproved() {return _approved;}
    
    public void setApproved(boolean flag) {_approved = flag;}
    
    public void setType(String type) { _type = type;}
    
    public String getType() {return _type;}
}
