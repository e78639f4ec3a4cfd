package edu.mitetix.compbio.metareg.prediction.config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Interface for any method parameters handling 
 */
public interface MethodParameters 
{
	/**
	 * Write the parameters belonging to the method to a file
	 * 
	 * @param fw
	 *            the writer used to write.
	 */
	public abstract void write(BufferedWriter fw) throws IOException;

	/**
	 * Read the parameters of the method from a file
	 * 
	 * @param st
	 *            the tokenizer used to read.
	 */
	public abstract void read(StreamTokenizer st);

}
