/*
 * main runs operate, which unconditionally throws java.lang.Error with a fixed message, so this
 * script always ends with that Error.
 */
package scripts.mirna;

import java.io.IOException;

import scripts.ScriptBase;

public class CompareTargetScanVersions extends ScriptBase {

	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method loadTargetScan5ConservedPredictions(Species, String, boolean, boolean, GeneDB, float) in the type TargetScanParser is not applicable for the arguments (Species, String, boolean, boolean, NCBIGeneDB)\n");
	}
	
	public static final void main(String[] args) throws IOException
	{
		CompareTargetScanVersions script = new CompareTargetScanVersions();
		script.operate();
	}
}
