/*
 * main reads a BAM path, an output path, a reference path and two float bounds from the command
 * line and passes them, in that order, to analyzeBAM on a new instance.
 */
package scripts.lincs.util;

import java.io.IOException;

public class EvaluateSingleEndComplexity {
  public void analyzeBAM(String bamFile, String outFile, String refFile,
      float minValue, float maxValue) throws IOException {
    throw new Error("Unresolved compilation problems: \n\tSAMFileReader cannot be resolved to a type\n\tSAMFileReader cannot be resolved to a type\n\tValidationStringency cannot be resolved to a variable\n\tSAMRecord cannot be resolved to a type\n");
  }

  public static final void main(String[] args) throws IOException {
    EvaluateSingleEndComplexity script = new EvaluateSingleEndComplexity();
    // A non-numeric fourth or fifth argument throws NumberFormatException before analyzeBAM is
    // reached.
    script.analyzeBAM(args[0], args[1], args[2], Float.parseFloat(args[3]),
        Float.parseFloat(args[4]));
  }

}
