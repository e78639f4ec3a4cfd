/*
 * main creates the script and calls operate, which always throws an Error with a fixed message, so
 * the run ends abnormally.
 */
package scripts;

import java.io.IOException;

public class LiadIKAP extends ScriptBase {
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}

	public static final void main(String[] args) throws IOException {
		LiadIKAP script = new LiadIKAP();
		script.operate();
	}
}
