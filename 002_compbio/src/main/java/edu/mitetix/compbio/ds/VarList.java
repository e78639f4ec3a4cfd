/*
 * Keeps an ordered list of VarData entries, plus a map from each entry's ID to its position that
 * is built only when needed, so lookups by ID avoid scanning the list. Each add raises the entry's
 * reference count and each remove or clear lowers it, so the counts stay paired while an entry
 * sits in the list. Inserting at a position, removing, or changing an ID sets the map to null, and
 * the next lookup by ID rebuilds it from the list. Only appending at the end updates the map in
 * place.
 */
package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.IncompatibleElementException;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;

import java.util.Hashtable;
import java.util.Set;

public class VarList extends ChangeReportingData implements Cloneable {
	private VarDataArrayList vars = new VarDataArrayList();    
	/**
	 * Transient, so it is null after deserialization. Every reader checks for null and rebuilds
	 * it, and refreshTransientComps rebuilds it at once.
	 */
	private transient Hashtable<String, Integer> idToIndexMap =
		new Hashtable<String, Integer>();
	
	public VarList() {
	}
	
	public int size() {return vars.size(); }
	
	public void clear() {
		int size = size();
		// Each entry gives up the reference it took when it was added, before the list forgets it.
		for (int i=0; i<size; i++) 
			((VarData)vars.get(i)).decreaseRefCount();
		vars.clear();
		if (idToIndexMap != null)
			idToIndexMap.clear();
		else
			idToIndexMap = new Hashtable<String, Integer>();
	}

	public void refreshTransientComps() {
		createIdToIndMap();
	}
	
	/**
	 * Entries with a null ID are left out. For a duplicate ID the later index wins, so IDs
	 * "a","b","a" give a→2 and b→1.
	 */
	public void createIdToIndMap() {
		idToIndexMap = new Hashtable<String, Integer>();
		int size = size();
		for (int i = 0; i<size; i++) {
			VarData var_i = get(i);
			if (var_i.getID() != null)
				idToIndexMap.put(var_i.getID(), i);
		}
	}
	public void add(VarData inVar, int inIndex) throws IndexOutOfRangeException,
					IncompatibleElementException {
		int dataSize = vars.size();
		// An inIndex equal to the size is allowed and appends at the end.
		if (inIndex > dataSize || inIndex < 0)
			throw new IndexOutOfRangeException();
		
		vars.add(inIndex, inVar);
		// Inserting shifts every later index, so the map is thrown away rather than patched.
		idToIndexMap = null;
		inVar.increaseRefCount();
	}

	/**
	 * The map is dropped only for an entry held in this list whose new ID is non-null. The old
	 * ID's key disappears when the map is rebuilt, and with a null new ID the map is kept as it
	 * is.
	 */
	public void onIdUpdate(VarData updatedVar) {
	    int ind = vars.indexOf(updatedVar);
	    if (ind < 0) return;

	    String idStr = updatedVar.getID();
	    if (idStr == null) return;

	    idToIndexMap = null;
	}

	/**
	 * Returns the new index, or -1 when the entry has no ID, even though it was still appended and
	 * counted.
	 */
	public int add(VarData inVar) throws IncompatibleElementException {
		vars.add(inVar);
		inVar.increaseRefCount();
		String idStr = inVar.getID();
		if (idStr == null)
			return -1;
		if (idToIndexMap == null)
			createIdToIndMap();
		// Appending moves no other entry, so the map needs only this one key, and a duplicate ID
		// now points at the new entry.
		idToIndexMap.put(idStr, vars.size()-1);
		
		return vars.size() - 1; 
	}

	public boolean remove(VarData inVar) {
		if (vars.remove(inVar) == false)
			return false;
		inVar.decreaseRefCount();
		idToIndexMap = null;
		return true;
	}
	
	public boolean contains(VarData inVar) {
		return vars.contains(inVar);
	}
	
	/**
	 * Scans the list and calls equals on inVarID, so inVarID must not be null. Unlike getIndex, it
	 * does not use the map.
	 */
	public boolean containsID(String inVarID) {
		int size = size();
		for (int i = 0; i < size; i++) {
			if (inVarID.equals(get(i).getID()))
				return true;
		}
		return false;
	}
	
	public int getIndex(VarData inData) {return getIndex(inData.getID()); }
	
	public int getIndex(String inId) {
		if (idToIndexMap == null)
		    createIdToIndMap();
		Integer ind = idToIndexMap.get(inId);
		if (ind != null)
			return ind.intValue();
		else return -1;
	}

	/**
	 * Hashtable key order is unspecified, so when two IDs differ only by case, either index may be
	 * returned.
	 */
	public int getIndexCaseIgnored(String inId) {
		if (idToIndexMap == null)
			createIdToIndMap();
		Set<String> allIDs = idToIndexMap.keySet();
		for (String id : allIDs)
			if (id.equalsIgnoreCase(inId))
				return idToIndexMap.get(id);
		return -1;
	}
		
	/**
	 * An index out of range gives null rather than an exception.
	 */
	public VarData get(int inIndex) {
		int dataSize = vars.size();
		if (inIndex >= dataSize || inIndex < 0)
			return null;
		return (VarData)vars.get(inIndex);
	}
	public VarData get(String inIdStr) {
		if (idToIndexMap == null) 
			createIdToIndMap();
		Integer ind = idToIndexMap.get(inIdStr);
		if (ind == null || ind.intValue() < 0)
			return null;
		
		return (VarData)vars.get(ind.intValue());
	}
	
	public String[] getIdStrings() {
		int dataSize = vars.size();
		String[] res = new String[dataSize];
		for (int i=0; i<res.length; i++) 
			res[i] = ((VarData)vars.get(i)).getID();
		return res;
	}

	public String[] getDescs() {
		int dataSize = vars.size();
		String[] res = new String[dataSize];
		for (int i=0; i<res.length; i++) 
			res[i] = ((VarData)vars.get(i)).getDesc();
		return res;
	}

	public VarData[] toArray() {
		Object[] objArr = vars.toArray();
		VarData[] res = new VarData[objArr.length];
		for (int i=0; i<res.length; i++) 
			res[i] = (VarData)objArr[i];
		return res;
	}
	
	/**
	 * The clone gets its own list and map, then each entry is re-added. The entries are shared
	 * with this list and each gains one more reference. Any exception prints a trace and returns
	 * null.
	 */
	public VarList getCopy() {
		try {
			VarList copy = (VarList)clone();
			copy.vars = new VarDataArrayList();
			copy.idToIndexMap = new Hashtable<String, Integer>();
			int size = size();
			for (int i = 0; i < size; i++)
				copy.add(get(i));
			return copy;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
