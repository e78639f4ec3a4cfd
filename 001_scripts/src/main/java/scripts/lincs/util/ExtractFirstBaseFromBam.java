/*
 * main passes the input BAM path and the output path from the command line to process on a new
 * instance.
 */
package scripts.lincs.util;

import java.io.IOException;

public class ExtractFirstBaseFromBam {
  public void process(String inBAM, String outFile) {
    throw new Error("Unresolved compilation problems: \n\tSAMFileReader cannot be resolved to a type\n\tSAMFileReader cannot be resolved to a type\n\tSAMFileHeader cannot be resolved to a type\n\tSAMFileWriterFactory cannot be resolved to a type\n\tSAMFileWriterFactory cannot be resolved to a type\n\tSAMFileWriter cannot be resolved to a type\n\tValidationStringency cannot be resolved to a variable\n\tSAMRecord cannot be resolved to a type\n\tCigar cannot be resolved to a type\n\tCigarElement cannot be resolved to a type\n\tThe method singleton(T) in the type Collections is not applicable for the arguments (CigarElement)\n\tCigarElement cannot be resolved to a type\n\tCigarOperator cannot be resolved to a variable\n");
  }

  /**
   * args[0] is the input BAM and args[1] the output file, and both must be given.
   */
  public static final void main(String[] args) throws IOException {
    ExtractFirstBaseFromBam script = new ExtractFirstBaseFromBam();
    script.process(args[0], args[1]);
  }

}
