/*
 * Runs a miRNA group viewer script: main creates the script and calls operate, whose only
 * statement throws an Error, so a run ends with that Error before any data is loaded.
 */
package scripts.mirna;

import java.io.IOException;

import scripts.ScriptBase;

public class ViewMiRNAGroups extends ScriptBase {
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}

	public final static void main(String[] args) throws IOException {
		ViewMiRNAGroups script=new ViewMiRNAGroups();
		script.operate();
	}
}
