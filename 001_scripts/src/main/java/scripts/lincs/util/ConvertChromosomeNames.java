/*
 * A command-line entry hands an input path, an output path and a mapping file path to operate,
 * which throws an Error on every call without using them.
 */
package scripts.lincs.util;

import java.io.IOException;

public class ConvertChromosomeNames {

	/**
	 * The Error message names SAM reader, header, dictionary, record and writer types; nothing is
	 * read or written before it is thrown.
	 */
	public void operate(String inFile, String outFile, String mappingFile) throws IOException{
		throw new Error("Unresolved compilation problems: \n"
				+ "\tSAMFileReader cannot be resolved to a type\n"
				+ "\tSAMFileReader cannot be resolved to a type\n"
				+ "\tSAMFileHeader cannot be resolved to a type\n"
				+ "\tSAMSequenceDictionary cannot be resolved to a type\n"
				+ "\tSAMSequenceDictionary cannot be resolved to a type\n"
				+ "\tSAMSequenceRecord cannot be resolved to a type\n"
				+ "\tSAMSequenceRecord cannot be resolved to a type\n"
				+ "\tSAMFileWriterFactory cannot be resolved to a type\n"
				+ "\tSAMFileWriterFactory cannot be resolved to a type\n"
				+ "\tSAMFileWriter cannot be resolved to a type\n"
				+ "\tValidationStringency cannot be resolved to a variable\n"
				+ "\tSAMRecord cannot be resolved to a type\n");
	}
	
	public final static void main(String[] args) throws IOException{
		ConvertChromosomeNames script = new ConvertChromosomeNames();
		script.operate(args[0], args[1], args[2]);
	}
}
