/*
 * Entry point that passes a fixed dataset name and an expression file path to operate. As shown,
 * operate throws an Error on every call, so main ends there without reading the file or touching
 * the database.
 */
package scripts.DB;

import java.io.IOException;

/**
 * A script for converting the HD expression files into the DB.
 *
 */
public class ParseRegularFileIntoDB {

	/**
	 * Executes
	 */
	public void operate(String name, String filename) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
	}
	

	
	public static final void main(String[] args) throws IOException {
		ParseRegularFileIntoDB script = new ParseRegularFileIntoDB();
		String name = "Strand05Muscle";
		String filename = "moredata/HD/Strand05_RMA_human_muscle.txt";
		script.operate(name, filename);
		
	}
}
