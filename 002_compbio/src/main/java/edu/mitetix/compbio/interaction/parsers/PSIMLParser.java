package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.IOException;

/**
 * Reads PSI-MI interactions from the tab delimited file psimitemp.zip
 * and joins them into the given interaction map
 * 
 */
public class PSIMLParser {

	public PSIMLParser() {
	}

	/**
	 * Parser for PSI-MI format
	 * 
	 * @param filename
	 * @param species
	 * @param domain
	 * @param im
	 * @throws IOException
	 */
	public void parseFile(String filename, Species species, GeneDB domain, InteractionMap im) throws IOException {

		// filename is only printed. The data is always read from "psimitemp.zip" in the working
		// directory.
		System.out.println("-=-=-=-=-=-= Handling:" + filename + " -=-=-=-=-=-=-=-=--");
		System.out.println("-=- Script finished =--");

		// Process the input
		InteractionMap readIM = InteractionMap.readTabDelimited("psimitemp.zip", new ProgressManager(true), domain);

		// The interactions read are joined into the caller's map rather than returned.
		im.join(readIM, false);
	}

}
