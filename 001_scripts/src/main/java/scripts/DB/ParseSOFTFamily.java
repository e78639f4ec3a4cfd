/*
 * Entry point that gives operate a dataset name, a gzipped SOFT family file, a conversion file,
 * the gzip flag and column index 3 for LLIDCol. As shown, operate throws an Error on every call,
 * so no file is read and none of the inherited ScriptBase helpers is reached.
 */
package scripts.DB;

import java.io.IOException;

import scripts.ScriptBase;

public class ParseSOFTFamily extends ScriptBase {
	

	public void operate(String name, String filename, String convFile, boolean gzip, int LLIDCol) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
	}	
	
	
	public static final void main(String[] args) throws IOException {
		ParseSOFTFamily script = new ParseSOFTFamily();
		String name = "GSE3982";
		String filename = "Y:/data/expression/hsa/Immune_Cell_Types/GSE3982_family.soft.gz";
		String convFile = "Y:/data/conversion/hsa/HGU133A2_Affy2LLids.txt";
		boolean gzip = true;
		script.operate(name, filename, convFile, gzip, 3);
	}
}
