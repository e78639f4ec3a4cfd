/*
 * Declares a named collection of float attribute values keyed by string id, with lookup and bulk
 * views.
 */
package edu.mitetix.compbio.attribs;

import java.util.Map;
import java.util.Set;

public interface AttribSet {
	public String getSetName();
	public float getAttrib(String id);
	public Set<String> getAllIds();
	public Map<String, Float> getMapping();
	public int size();
	public float[] getValueArray();
	public boolean contains(String id);
}
