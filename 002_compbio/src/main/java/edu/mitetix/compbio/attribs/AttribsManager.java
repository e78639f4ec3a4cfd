/*
 * Keeps attribute sets keyed by their own set name in a sorted map and answers lookups across
 * them. It can also write them side by side as one tab-delimited table, with one column per set
 * and one row per id.
 */
package edu.mitetix.compbio.attribs;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AttribsManager {

    // Private attributes
    
    private Map<String,AttribSet> _sets;
    
    // Constructor
    
    public AttribsManager() {
        super();
        // A TreeMap keeps set names sorted, so the key views and the names array come out in
        // alphabetical order.
        _sets = new TreeMap<String,AttribSet>();
    }
    
    public Set<String> getAllSetNames() {
        // Returns the map's live key view, not a copy.
        return _sets.keySet();
    }
    
    /**
     * Union of ids over all sets, so an id present in several sets appears once.
     */
    public Set<String> getAllIdentifiers() {
        HashSet<String> outSet = new HashSet<String>();
        for (AttribSet set : _sets.values()) {
            outSet.addAll(set.getAllIds());
        }
        return outSet;
    }
    
    public String[] getSetNamesArray() {
        String[] setNames = new String[_sets.size()];
        _sets.keySet().toArray(setNames);
        return setNames;
    }
    
    /**
     * Throws IllegalStateException for an unknown name instead of returning null.
     */
    public AttribSet getAttribSet(String name) {
        if (!_sets.containsKey(name)) {
            throw(new IllegalStateException("Unable to find dataset: " + name));
        }
        return _sets.get(name);
    }
    
    public void addAttribSet(AttribSet set) {
        // A set whose name is already present replaces the earlier one.
        _sets.put(set.getSetName(), set);
    }
    
    public int size() {
        return _sets.size();
    }
    
    public void writeTabDelimited(String filename) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        
        // Write header line
        bw.write("ID");
        AbstractList<String> setNameList = new ArrayList<String>(getAllSetNames());
        Collections.sort(setNameList);
        for (String setName : setNameList) {
            bw.write("\t" + setName);
        }
        bw.write("\n");
        
        // Write data lines
        TreeSet<String> idSet = new TreeSet<String>();
        // Rows cover the sorted union of ids from every set, so an id appears even if only one set
        // holds it.
        for (AttribSet set : _sets.values()) {
            idSet.addAll(set.getAllIds());
        }
        for (String id : idSet) {
            bw.write(id);
            for (String setName : setNameList) {
                bw.write("\t");
                float val = _sets.get(setName).getAttrib(id);
                // A NaN value leaves the cell empty, but the tab is still written, so every row
                // has one field per set.
                if (!Float.isNaN(val)) {
                    bw.write(String.valueOf(val));
                }
            }
            bw.write("\n");
        }
        
        // Close file
        bw.close();
    }
}
