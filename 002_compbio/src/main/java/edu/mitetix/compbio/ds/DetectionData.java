package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.InputMissmatchException;

/**Represents data of detection flags as obtained from Affymetrix chips.*/
public interface DetectionData {
	
	/*Adds a row to the end of the matrix (the 2nd direction). The order of the rows is the same as the order
	 * in which they are added*/
	void addRow(char[] rowData) 
		throws InputMissmatchException;
	
	/**
	 * Each detection value is one of these three characters. Interface fields are implicitly
	 * public static final.
	 */
	static final char PRESENT = 'P';
	static final char MARGINAL = 'M';
	static final char ABSENT = 'A';
}
