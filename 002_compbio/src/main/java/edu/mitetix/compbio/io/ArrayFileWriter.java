/*
 * Writes the toString of each array element to a text file, one per line, with a newline between
 * elements but none after the last. Every failure is reported on standard error and makes the
 * method return false.
 */
package edu.mitetix.compbio.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class ArrayFileWriter {

	public boolean write(String inFileName, Object[] inArr) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(inFileName));
		} catch (IOException exp) {
			System.err.println("Error opening file for writing :" + exp.getMessage());
			return false;
		}
		
		try {			
			for (int i=0 ; i<inArr.length ; i++) {
				// A null element throws here. The catch below then closes the file, which keeps
				// the lines already written, and returns false.
				bw.write(inArr[i].toString());
				
				if (i<(inArr.length - 1)) {
					bw.write("\n");
				}
			}
		} catch (Exception exp) {
			System.err.println("Error writing file:" + exp.getMessage());
			try {
				bw.close();
			} catch (IOException closeExp) {
				System.err.println("Error closing file for writing :" + closeExp.getMessage());
			}
			return false;
		}
		
		try {
			bw.close();
			return true;
		} catch (IOException exp) {
			System.err.println("Error closing file for writing :" + exp.getMessage());
			return false;
		}	
	}

}
