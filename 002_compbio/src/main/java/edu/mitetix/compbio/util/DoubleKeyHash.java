/*
 * Stores values under a pair of keys by joining the two keys' toString forms with a fixed
 * delimiter into one string key of a Hashtable.
 */
package edu.mitetix.compbio.util;

import java.util.Hashtable;

/**
 * Hash table whose values are keyed by a pair of keys.
 * 
 */


public class DoubleKeyHash <K1T,K2T,VT> {
	private Hashtable<String,VT> data;
	private final String KEY_DELIM = "_;_";
	
	public DoubleKeyHash () {
		data = new Hashtable<String,VT>();
	}

	/**
	 * Returns the value stored before under that pair, or null. Hashtable rejects a null value
	 * with NullPointerException.
	 */
	public Object put (K1T key1,K2T key2,VT value){
		String key = createKey(key1,key2);		
		return data.put(key, value);
	}

	public VT get (Object key1,Object key2){
		String key = createKey(key1,key2);		
		VT value = data.get(key);
		return value;
	}
	
	public void clear(){
		data.clear();
	}
	
	public int size(){
		return data.size();
	}
	
	private String createKey (Object key1,Object key2){
		String res = key1.toString()+KEY_DELIM+key2.toString();
		return res;		
	}
	
	
	
}
