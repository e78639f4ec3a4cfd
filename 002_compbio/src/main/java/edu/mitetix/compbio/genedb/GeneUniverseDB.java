/*
 * Base GeneDB backed by a sorted map from name to entry that ignores case, so "tp53" finds "TP53".
 * The map is static, so every subclass instance shares one gene set, and clear on any instance
 * empties it for all of them.
 */
package edu.mitetix.compbio.genedb;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public abstract class GeneUniverseDB implements GeneDB
{

    protected static TreeMap<String, GeneDBEntry> _genes  = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    public Set<String> getIdentifiers() 
    {
        if (_genes.keySet() != null) return _genes.keySet();
                return new HashSet<String>();
    }
    
    public Collection<GeneDBEntry> getEntries()
    {
        return _genes.values();    
    }
    /**
     * Clear all genes
     */
    public void clear()
    {
        _genes.clear();    
    }

	public GeneDBEntry getEntry(String name) 
	{
        return _genes.get(name);        
    }

	public String getClosestName(String name)
	{		
        if (_genes.isEmpty())return "";
        for(String s : _genes.keySet())
        {
            // Iterates in case-insensitive order but compares case-sensitively, returning the
            // first key not below name; keys [abc, Xyz] with name "B" give "abc", since 'a' sorts
            // after 'B'. An empty map or no such key gives "".
            if (s.compareTo(name)<0) continue;
            return s;    
        }
        return "";
    }
    /**
     * Returns the identifiers of the requested genes; names without an entry are skipped.
     * @param accs 
     * @return
     */

    public Set<String> getIdentifiers(Collection<String> accs)
	{
        // Names without an entry are skipped, and names that resolve to the same identifier
        // collapse into one element.
        HashSet<String> outSet = new HashSet();
        for(String acc : accs)
        {
            GeneDBEntry entry = getEntry(acc);
            if (entry == null) continue;
            outSet.add(entry.getIdentifier());
        }
        return outSet;
    }    
    public abstract void writeVarob(String filname);    
}
