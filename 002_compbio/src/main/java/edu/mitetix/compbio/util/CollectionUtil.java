package edu.mitetix.compbio.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Utilities for handling set operations and other operations with Collections */
public class CollectionUtil {

    /** Calculate the intersection between two sets.
	@param set1 used as a model
    */
    public static <T> Set<T> getOverlap(Collection<T> set1, Collection<T> set2) {
	// The result holds set1's elements that set2 contains, without duplicates.
	HashSet<T> tempSet = new HashSet<T>(set1);
	tempSet.retainAll(set2);
	return (tempSet);
    }

    /** Calculate the intersection between a collection of sets.
   */
    public static <T> Set<T> getOverlap(Collection<T>... sets) {
	// sets must be non-empty; sets[0] seeds the result.
	HashSet<T> tempSet = new HashSet<T>(sets[0]);
	for (int k=1;k<sets.length;k++) 
	tempSet.retainAll(sets[k]);
	return (tempSet);
    }

    /** Remove the redundant elements in the collections and hold a set
     */
    public static <T> Set<T> getNonRedundant(Collection<T> set1) {
        HashSet<T> tempSet = new HashSet<T>();
        Iterator<T> iter = set1.iterator();
        while (iter.hasNext()) {
            T next = iter.next();
            if (!tempSet.contains(next)) tempSet.add(next);
        }
        return (tempSet);
    }

    public static <T> Set<T> getUnion(Collection<T> set1, Collection<T> set2) {
	// The result is a new set; neither input is modified.
	HashSet<T> tempSet = new HashSet<T>(set1);
	tempSet.addAll(set2);
	return (tempSet);
    }


    public static <T> Set<T> getUnion(Collection<T> set1, Collection<T> set2, Collection<T> set3) {
	HashSet<T> tempSet = new HashSet<T>(set1);
	tempSet.addAll(set2);
	tempSet.addAll(set3);
	return (tempSet);
    }

    public static <T> Set<T> getUnion(Collection<T>... sets) {
	HashSet<T> tempSet = new HashSet<T>(sets[0]);
	for (int k=1;k<sets.length;k++)
	    tempSet.addAll(sets[k]);
	return (tempSet);
    }

    /** Union of all the sets held in a collection (e.g. the values of a multimap) */
    public static <T> Set<T> getUnionFromSets(Collection<? extends Collection<T>> sets) {
	HashSet<T> tempSet = new HashSet<T>();
	for (Collection<T> set: sets)
	    tempSet.addAll(set);
	return (tempSet);
    }

    public static <T> Set<T> getSubtraction(Collection<T> set1, Collection<T> set2) {
	HashSet<T> tempSet = new HashSet<T>(set1);
	tempSet.removeAll(set2);
	return (tempSet);
    }

    /**
     * Counts distinct common elements, so duplicates in either collection count once.
     */
    public static <T> int sizeOverlap(Collection<T> set1, Collection<T> set2) {
	return (getOverlap(set1,set2).size());
    }

    public static <T> int sizeUnion(Collection<T> set1, Collection<T> set2) {
	return (getUnion(set1,set2).size());
    }

    public static <T> int sizeSubtraction(Collection<T> set1, Collection<T> set2) {
	return (getSubtraction(set1,set2).size());
    }

    public static <T> void toUpperCase(Collection<String> col) {
	// Iterates a copy because col is modified. On a list, remove drops the first equal string and
	// add appends.
	for (String str: new ArrayList<String>(col)) {
	    col.remove(str);
	    col.add (str.toUpperCase());
	}
    }

    /** Return an array with the contents of a collection of floats */
    public static float[] buildFloatArray (Collection<Float> col) {
	float[] temp = new float[col.size()];
	int  count = 0;
	for (Float f: col) {
	    // A null element throws on unboxing.
	    temp[count++] = f;
	}
	return (temp);
    }


    public static String[] buildStringArray (Collection<String> col) {
	String[] temp = new String[col.size()];
	    int  count = 0;
	    for (String s: col) 
		temp[count++] = s;
	    return (temp);
    }

    public static <T1, T2> Map<T2, Set<T1>>  revertMapToMultiMap (Map<T1, T2> map) {
	Map<T2, Set<T1>>  multiMap = new HashMap<T2, Set<T1>>();
	for (T1 key:map.keySet()) {
	    T2 value = map.get(key);
	    if (!multiMap.containsKey(value)) {
		multiMap.put (value, new HashSet<T1>());
	    }
	    multiMap.get(value).add(key);
	}
	return (multiMap);
    }


    /** add to multimap */
    public static <T1, T2> void addToMultiMap (T1 key, T2 value,  Map<T1, Set<T2>>  map) {
        Set<T2>  set = map.get(key);
	if (!map.containsKey(key)) {
	    set = new HashSet<T2>();
	    map.put (key, set);
	}
	set.add (value);
    }

    /** add to multimap whose values are kept sorted */
    public static <T1, T2> void addToSortedMultiMap (T1 key, T2 value,  Map<T1, SortedSet<T2>>  map) {
        SortedSet<T2>  set = map.get(key);
	if (set==null) {
	    set = new TreeSet<T2>();
	    map.put (key, set);
	}
	set.add (value);
    }

    /** Increase by one the count of key in a count map; a missing key starts at 0 */
    public static <T> void incCountMap (Map<T, Integer>  map, T key) {
	incCountMap (map, key, 1);
    }

    /** Increase by inc the count of key in a count map; a missing key starts at 0 */
    public static <T> void incCountMap (Map<T, Integer>  map, T key, int inc) {
	Integer  count = map.get(key);
	map.put (key, (count==null ? 0 : count)+inc);
    }

    /** Increase by inc the long count of key; a missing key starts at 0 */
    public static <T> void incCountMapL (Map<T, Long>  map, T key, long inc) {
	Long  count = map.get(key);
	map.put (key, (count==null ? 0 : count)+inc);
    }

    /** Increase by inc the double value of key; a missing key starts at 0 */
    public static <T> void incCountMapD (Map<T, Double>  map, T key, double inc) {
	Double  count = map.get(key);
	map.put (key, (count==null ? 0 : count)+inc);
    }

    /** Check exists in multi map */
    public static <T1, T2> boolean existsMultiMap (T1 key, T2 value,  Map<T1, Set<T2>>  map) {
        Set<T2>  set = map.get(key);
	if (set==null)
	    return (false);
	else 
	    return (set.contains(value));
    }

    /** Calculate size of  multimap */
    public static <T1, T2> int sizeMultiMap (Map<T1, Set<T2>>  map) {
        int  size = 0;
	for (T1 key:map.keySet()) {
	    Set<T2>  set = map.get(key);
	    // Counts values across all keys; a key with an empty set adds 0.
	    size +=  set.size();
	}
	return (size);
    }

    public static <T1, T2> Set<T2>  getAll (Map<T1, T2> map, Collection<T1> keys) {
	Set<T2>  out = new HashSet<T2>();
	for (Object key:keys)  
	    out.add (map.get(key));

	return (out);
    }

    /** Retain in the map only keys from the set 
     */
    public static <T1, T2> void retainInMap (Map<T1, T2> map, Set<T1> keys) {
	// Removing through the iterator changes the map itself without
	// ConcurrentModificationException.
	Iterator<T1>  i = map.keySet().iterator();
	while (i.hasNext()) {
	    T1 o = i.next();
	    if (!keys.contains(o))
		i.remove();
	}
    }
    /** Check if a set of items appear consecutively 
	@param col a collection that may contain duplicates. 
	@param  list the list containing the members. Unique members in the collection are expected to appear uniquely in the list
    */
    public static <T1>  boolean  areConsecutive (Collection<T1> col,AbstractList<T1> list) {
	Iterator<T1>  i = col.iterator();
	int          minInd = Integer.MAX_VALUE;
	int          maxInd = 0;
	while (i.hasNext()) {
	    T1  obj = i.next();
	    // Uses each element's first position in the list; an element missing from the list gives
	    // -1.
	    int  ind = list.indexOf (obj);
	    if (minInd>ind)
		minInd = ind;
	    if (maxInd<ind)
		maxInd = ind;
	}
	// True when the span of positions equals the distinct member count minus one. For example,
	// positions 3, 4 and 5 for three members give 5-3 = 2.
	if ((maxInd-minInd)==getNonRedundant(col).size()-1)
	    return (true);
	else
	    return (false);
    }

}
