/*
 * Declares named parameters with a type, optional bounds and a mandatory flag. It also checks a
 * candidate value against the declaration for a name. IOMgr implements it together with IOStorage.
 */
package edu.mitetix.compbio.io;

public interface IOConstraints {
	
	
	public void setGeneralParam(String inName , boolean mandatory);	
	
	public void setIntegerParam(String inName, int inMin, int inMax, boolean mandatory);
	
	
	public void setFloatParam(String inName, float inMin, float inMax, boolean mandatory);
	
	
	public void setDoubleParam(String inName, double inMin, double inMax, boolean mandatory);
	
	
	
	public void setBooleanParam(String inName, boolean mandatory);

	
	public void setArrParam(String inName, int inMinLength, int inMaxLength, boolean mandatory);
	
	public void setStringParam(String inName, int inMinLength, int inMaxLength, boolean mandatory);
	
	
	public void setMapParam(String inName, boolean mandatory);	
	
	
	public boolean isInputValid(String inName, Object inVal);	
	
}
