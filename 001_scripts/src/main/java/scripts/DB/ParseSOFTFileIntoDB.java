/*
 * Entry point that hands operate a fixed dataset name and a gzipped SOFT file path. As shown,
 * operate throws an Error on every call, so main stops there and nothing is read or stored.
 */
package scripts.DB;

import java.io.IOException;

/**
 * A script for converting the HD expression files into the DB.
 *
 */
public class ParseSOFTFileIntoDB {

	/**
	 * Executes
	 */
	public void operate(String name, String filename) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
	}

	
	
	public static final void main(String[] args) throws IOException {
		ParseSOFTFileIntoDB script = new ParseSOFTFileIntoDB();
		String name = "Boroveki05Affy";
		String filename = "moredata/HD/GDS1331.soft.gz";
		script.operate(name, filename);
		
	}
}
