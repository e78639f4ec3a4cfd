/*
 * Runs as a stand-alone script: main builds one instance and hands control to its operate method,
 * the script's single entry point.
 */
package scripts.mirna;

import java.io.IOException;

import scripts.ScriptBase;

public class PlotMiRNATargetCorrelation extends ScriptBase {

	@Override
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}

	public static final void main(String[] args) throws IOException {
		PlotMiRNATargetCorrelation script = new PlotMiRNATargetCorrelation();
		script.operate();
	}

}
