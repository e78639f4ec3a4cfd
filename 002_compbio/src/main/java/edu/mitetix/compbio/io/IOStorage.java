/*
 * Reads and writes named parameter values. setParamVal stores a value and reports success, the
 * getters read values back by name and type, getEntryNames lists the names, and getCopy returns a
 * separate store.
 */
package edu.mitetix.compbio.io;

import java.util.Map;


public interface IOStorage {
	
	
	
	public boolean setParamVal(String paramName, Object paramValue);		
	
	public boolean containsField(String inName);
	
	public Object getVal(String paramName);	
	
	public Integer getIntVal(String paramName);	

	public Map getMapVal(String paramName);	
	
	public Float getFloatVal(String paramName);		

	public Double getDoubleVal(String paramName);	

	public String getStrVal(String paramName);	
	
	public Object[] getArrVal(String paramName);	

	
	public Boolean getBoolVal(String paramName);	
	

	public String[] getEntryNames();	
	
	
	
	
	public IOStorage getCopy();
	
}
