/*
 * operate takes an input path and an output path and returns nothing.
 */
package scripts.lincs.util;

public class ExtractMISOGeneInformation {

  public void operate(String inFile, String outFile) {
    throw new Error("Unresolved compilation problems: \n\tchr cannot be resolved to a variable\n\tusedID cannot be resolved to a variable\n\tid2ID cannot be resolved\n\tusedID cannot be resolved to a variable\n");
  }

}
