/*
 * Provides an entry point that always throws an Error with a fixed message, whatever its
 * arguments, so no data is processed.
 */
package scripts.lincs.util;

import java.io.IOException;

public class AnalyzeProcessingInBAM {

	public static final void main(String[] args) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tSAMFileReader cannot be resolved to a type\n\tSAMFileReader cannot be resolved to a type\n\tValidationStringency cannot be resolved to a variable\n\tSAMRecord cannot be resolved to a type\n");
	}

}
