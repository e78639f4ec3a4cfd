/*
 * Runs as a standalone script: main builds the instance and calls operate. operate does no data
 * work and ends by throwing an Error with a fixed message, which main passes on to the caller.
 */
package scripts.HD;

import java.io.IOException;

import scripts.ScriptBase;

public class StrandReanalyze extends ScriptBase {
	public StrandReanalyze() {
	}
	
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problems: \n" + 
				"	The constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n" + 
				"	The method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n" + 
				"	The constructor ComparativeAnalysisResults(String, ExtendedDataMatrix, float[], float[], float[], null) is undefined\n");
	}
	/**
	 * Entry point; any Error from operate ends the run.
	 */
	public static final void main(String[] args) throws IOException {
		StrandReanalyze script = new StrandReanalyze();
		script.operate();
	}
}
