/*
 * Section header strings for the conditions file format: condition list, attributes and data.
 */
package edu.mitetix.compbio.metareg.conditions;

public class ConditionConstants {
	/**
	 * File format defitions and Keys
	 */
	public static final String CONDITIONS_HEADER = "CONDITIONS";

	public static final String CONDATTRIB_HEADER = "CONDATTRIB";

	public static final String CONDDATA_HEADER = "CONDDATA";
}
