/*
 * Holds one boolean that callers can share and change by reference.
 */
package edu.mitetix.compbio.util;

public class Flag {
	private boolean value;
	public Flag(boolean initialVal){
		value = initialVal;
	}
	
	public boolean getValue(){
		return value;
	}
	
	public void setValue(boolean b){
		value = b;
	}
}
