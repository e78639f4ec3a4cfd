/*
 * Running main or operate does nothing, as both bodies are empty.
 */
package scripts.lincs;

import java.io.IOException;

public class AnalyzeConservedSites {
	public void operate() {
	}

	public static final void main(String[] args) throws IOException {
	}
}
