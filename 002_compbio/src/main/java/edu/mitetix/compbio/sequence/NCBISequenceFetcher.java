/*
 * Downloads protein sequences as FASTA from the NCBI E-utilities efetch service, sending one HTTP
 * request per identifier and parsing each reply with FastaParser. fetchProteins loops over the
 * identifiers and collects the first sequence of each successful reply.
 */
package edu.mitetix.compbio.sequence;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NCBISequenceFetcher {

	private static final String baseURL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=protein&rettype=fasta&id=";

	public ArrayList fetchProteins(Collection ids) {
		ArrayList outList = new ArrayList();

		Iterator i = ids.iterator();
		while (i.hasNext()) {
			String id = (String) i.next();
			BasicSequence[] seqs = fetchProtein(id);
			// fetchProtein returns null when fetching failed
			if (seqs == null || seqs.length == 0) continue;
			// Only the first record of each reply is kept, so the result may be shorter than ids
			// and its positions need not match the input order.
			outList.add(seqs[0]);
		}

		return outList;
	}

	public BasicSequence[] fetchProtein(String id) {

		BufferedReader reader = null;
		try {
			URL url = new URL(baseURL + id);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			BasicSequence[] seqs = FastaParser.parseSequences(reader);
			return seqs;
		} catch (MalformedURLException exp) {
			System.out.println("Error fetching sequence...");
			exp.printStackTrace();
		} catch (IOException exp) {
			System.out.println("I/O Error fetching sequence...");
			exp.printStackTrace();
		} finally {
			OutputUtilities.closeQuietly(reader);
		}

		// Reached only when a caught exception ended the try block.
		return null;
	}

}
