/*
 * Reads two chosen columns of a tab-delimited file as interaction pairs into an InteractionMap.
 * Every line shares one InteractionSource. The writer translates each edge's two identifiers
 * through a PreloadIDTranslator and writes the translated pair.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;

public class SimpleParser {
	
	/**
	 * Read a tab-delimited text file of interactions.
	 * 
	 * @param filename
	 * @param it
	 * @throws IOException
	 */

	public InteractionSource readInteractionFile(String filename, CompressionType compType, InteractionMap im, int int1col, 
			int int2col, InteractionType it, boolean directed, StringManipulator manip) throws IOException {

		// The source is named after the file; its other fields are set to "-", and the second
		// overload does all the reading.
		InteractionSource simpSource = new InteractionSource(filename, "", it, "-", "-", "-", "-");
		return readInteractionFile(filename, compType, im, int1col, int2col, simpSource, directed, manip);

	}

	public InteractionSource readInteractionFile(String filename, CompressionType compType, InteractionMap im, int int1col, 
			int int2col, InteractionSource source, boolean directed, StringManipulator manip) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename,compType);
		try {

			String line = br.readLine();
			while(line!=null) {
				String[] toks = line.split("\t");
				// Column numbers are one-based, so int1col=1 and int2col=2 read the first two
				// fields. No header line is skipped.
				String id1 = toks[int1col-1];
				String id2 = toks[int2col-1];
				if(manip!=null) {
					id1 = manip.manipulate(id1);
					id2 = manip.manipulate(id2);
				}
			
				// A manipulator that returns null for either identifier drops that line.
				if(id1!=null && id2!=null) {
					im.addInteractionSource(id1, id2, source, directed, "-");
				}
			
				line = br.readLine();
			}
		} finally {
			br.close();
		}

		return source;
	}

	/**
	 * Write a file of the interactions to file.
	 * 
	 * @param filename
	 * @param im
	 * @param varobFile
	 * @throws IOException
	 */
	public void writeInteractionFile(String filename,
			InteractionMap im, String varobFile) throws IOException {

		BufferedWriter bw = OutputUtilities.openOutput(filename);

		// Every edge is written in translated form, one pair per line.
		PreloadIDTranslator varobTrans = new PreloadIDTranslator(varobFile, 3, 1, false);

		for(Iterator i = im.edgesIterator();i.hasNext(); ) {
			Interaction inter = (Interaction) i.next();

			// Write it out
			String id1 = ((Interactor) inter.getFirstGraphComponent()).getIdentifier();
			String id2 = ((Interactor) inter.getSecondGraphComponent()).getIdentifier();

			// An edge is written only if both identifiers translate to a non-null value; otherwise
			// it is left out.
			if(varobTrans.translate(id1)!=null && varobTrans.translate(id2)!=null) {
				bw.write(varobTrans.translate(id1)+"\t"+varobTrans.translate(id2)+"\n");
			}
		}

		bw.close();
	}
	
}
