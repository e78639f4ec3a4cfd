package scripts.mirna;

import java.io.IOException;

import scripts.ScriptBase;

/**
 * <p>
 * Experimental script
 * </p>
 */
public class MiRNAModuleAnalysis extends ScriptBase {

	/**
	 * The operating part of the script, called from "main".
	 *
	 * @throws java.io.IOException in case there is a problem reading the
	 * given prediction files
	 */
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadTargetScan5ConservedPredictions(Species, String, boolean, boolean, GeneDB, float) in the type TargetScanParser is not applicable for the arguments (Species, String, boolean, boolean, NCBIGeneDB)\n");
	}


	/**
	 * Entry point. operate() always throws an Error, so nothing is read or written.
	 */
	public static final void main(String[] args) throws IOException {
		MiRNAModuleAnalysis script = new MiRNAModuleAnalysis();
		script.operate();
	}
}
