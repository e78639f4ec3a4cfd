package edu.mitetix.compbio.mirna;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class handles mature miRs sequences. For a given miR (mature) ID, it
 * returns the full sequence or the seed sequence.
 */
public class MirSequenceDB {

    public enum FileFormat {
	OUR, MIRBASE
    }

    /**
     * Mapping of miR names to full sequences.
     */
    protected Map<String, String> _map = new HashMap<String, String>();

    /**
     * Constructor. Read miR sequences from input file.
     * 
     * @param filename .
     *            Input file name.
     * @param format
     *            FileFormat object of the input file.
     * @throws IOException
     */
    public MirSequenceDB(String filename, FileFormat format) throws IOException {
	if (format == FileFormat.OUR) {
	    String[][] mirnaCharacteristics = OutputUtilities.readStringTable(
		    filename, true);

	    for (int k = 0; k < mirnaCharacteristics.length; k++) {
		// OUR format: name in column 0, sequence in column 2. Each name is also stored with "-1"
		// and "-2" suffixes, all pointing to the same sequence.
		_map.put(mirnaCharacteristics[k][0].toLowerCase(),
			mirnaCharacteristics[k][2]);
		_map.put(mirnaCharacteristics[k][0].toLowerCase() + "-1",
			mirnaCharacteristics[k][2]);
		_map.put(mirnaCharacteristics[k][0].toLowerCase() + "-2",
			mirnaCharacteristics[k][2]);
	    }
	} else if (format == FileFormat.MIRBASE) {
	    // Locations, products and sequence collect until the "//" line, then are stored and
	    // cleared.
	    String line, curProduct, curId = null;
	    BufferedReader br = OutputUtilities.openInput(filename);
	    try {
		line = br.readLine();
		AbstractList<Integer> curFirstPos = new ArrayList<Integer>();
		AbstractList<Integer> curLastPos = new ArrayList<Integer>();
		AbstractList<String> curMat = new ArrayList<String>();
		StringBuffer curSeq = new StringBuffer();
		while (line != null) {
		    if (line.substring(0, 2).equals("ID"))
			curId = line.substring(5, 23).trim();
		    else if (line.substring(0, 2).equals("FT")
			    && line.substring(0, 10).equals("FT   miRNA")) {
			// A location such as "5..26" splits into 5 and 26.
			String[] posToks = line.substring(11).trim().split("\\.\\.");
			// Locations and products pair by order: the k-th miRNA location belongs to the k-th
			// product.
			curFirstPos.add(Integer.parseInt(posToks[0]));
			curLastPos.add(Integer.parseInt(posToks[1]));
		    } else if (line.substring(0, 2).equals("FT") && line.length()>35){
			if (line.substring(0, 31).equals(
				"FT                   /product=\"")) {
			    curProduct = line.substring(31).replace("\"", "")
			    .toLowerCase();
			    curMat.add(curProduct);
			}
		    } else if (line.substring(0, 2).equals("  "))
			curSeq.append(line.substring(0, 78).trim().replace(" ", "")
				.toUpperCase()); // Get rid of odd proper sequence
		    // formatting
		    else if (line.substring(0, 2).equals("//")) {
			// For location 5..26 this takes the characters at indices 4 through 25 of the record's
			// sequence.
			for (int k = 0; k < curMat.size(); k++)
			    _map.put(curMat.get(k), curSeq.substring(curFirstPos
				    .get(k)
				    - 1, curLastPos.get(k)));
			// Clearing here keeps one record's data from leaking into the next. A record with no
			// "//" line is never stored.
			curFirstPos.clear();
			curLastPos.clear();
			curMat.clear();
			curSeq.delete(0, curSeq.length());
		    }
		    line = br.readLine();
		}
	    } finally {
		br.close();
	    }
	}
    }

    /**
     * Returns all miR names.
     * 
     * @return Collection of all names of all miR we store.
     */
    public Set<String> getMiRNAs() {
	// Returns the live key set, including the suffixed aliases.
	return _map.keySet();
    }

    /**
     * Returns miR's seed sequence. If the full sequence is only the seed, just
     * return it.
     * 
     * @param mir
     *            miR's name.
     * @return the seed sequence of the miR; null if no such miR exists in the
     *         map.
     */
    public String getSeed(String mir) {
	if (!_map.containsKey(mir))
	    return null;
	// The seed is the first eight characters of the stored sequence.
	String seq = _map.get(mir);
	if (seq.length() < 8)
	    return seq;
	return seq.substring(0, 8);
    }

    /**
     * Returns the stored sequence of the miR.
     * 
     * @param mir
     *            miR's name.
     * @return the sequence of the miR; null if no such miR exists in the map.
     */
    public String getSequence(String mir) {
	return _map.get(mir);
    }

}
