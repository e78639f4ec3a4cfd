/*
 * Single entry point shared by the KEGG, RegNet and SGD parsers: read a possibly compressed file
 * into an interaction map.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

/**
 * Interface for interaction files parsers
 * 
 */
public interface InteractionParser {

	public abstract void parseInteractionFile(String filename,
			OutputUtilities.CompressionType comp, InteractionMap im, String source)
			throws IOException;

}
