package edu.mitetix.compbio.util;

import java.util.Hashtable;

/**
 * A hashtable that counts references to each key: put adds a reference, remove drops one and
 * removes the entry only when no reference is left.
 */
public class RefCountHashtable extends Hashtable<Object, Object> {

	private final Hashtable<Object, Integer> _counts = new Hashtable<Object, Integer>();

	public RefCountHashtable() {
		super();
	}

	public synchronized Object put(Object key, Object value) {
		Integer count = _counts.get(key);
		_counts.put(key, count == null ? 1 : count + 1);
		return super.put(key, value);
	}

	public synchronized Object remove(Object key) {
		Integer count = _counts.get(key);
		if (count == null)
			return null;
		if (count > 1) {
			_counts.put(key, count - 1);
			return get(key);
		}
		_counts.remove(key);
		return super.remove(key);
	}

	public synchronized void clear() {
		_counts.clear();
		super.clear();
	}
}
