/*
 * Holds promoter enrichment results: per factor entry a name, a short name, a p-value and a gene
 * set, plus, for rows read from a results file, two count pairs from the input set and the
 * background. Data comes either from a tab-separated results file, filtered by set id and p-value,
 * or from the block that writeTabDelimited writes and parseTabDelimited reads back. Both
 * constructors fill the lists inherited from EnrichmentData by position, so index k in categories,
 * pvalues, _shortNames and the count arrays always names the same entry.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PromoterData extends EnrichmentData {

    /**
     * Parallel to categories; from a results file it is the text inside the first brackets of each
     * name.
     */
    private String[] _shortNames = null;

    /**
     * Per row, the integers at positions 1 and 2 of the comma list in column 3; null when built by
     * the array constructor or parseTabDelimited, in which case the getters return zeros.
     */
    private int[][] _setCounts = null;
    /**
     * Same pair taken from the comma list in column 4, the background counts.
     */
    private int[][] _bgCounts = null;

    public PromoterData (String[] tfs, String[] shorts, 
			 double[] pvals, Map<String, Set<String>> geneMap) {
	super(tfs,pvals,geneMap);
	_shortNames = shorts;
	// Flags the data as computed; the count arrays stay null on this path.
	_computed = true;
    }

    // reads the enrichment results file, keeping the rows of the given set id up to the threshold
    public PromoterData (String filename, int id, double threshold) {
	try {
	    ArrayList<String> myTFs = new ArrayList<String>();
	    ArrayList<Double> myPVals = new ArrayList<Double>();

	    ArrayList<int[]> mySetCounts = new ArrayList<int[]>();
	    ArrayList<int[]> myBGCounts = new ArrayList<int[]>();

	    BufferedReader br = OutputUtilities.openInput(filename);
	    try {

	    // The first line is a header and is read before the loop so it is never parsed as a row.
	    String line = br.readLine(); // header
	    while (line != null) {
		line = br.readLine();
		if (line == null)
		    break;
		String[] toks = line.split("\t");
		// Column 0 holds a 1-based set number while id is 0-based: with id 2, only rows starting
		// with 3 are kept.
		if (Integer.parseInt(toks[0]) - 1 != id)
		    continue;
		// Rows with a p-value above the threshold are dropped; equal values are kept.
		if (Double.parseDouble(toks[2]) > threshold)
		    continue;
		myTFs.add(toks[1]);
		myPVals.add(Double.valueOf(toks[2]));
		
		// Only entries 1 and 2 of each comma list are kept; entry 0 is ignored.
		String[] setStats = toks[3].split(",");
		String[] bgStats = toks[4].split(",");
		mySetCounts.add(new int[] {Integer.parseInt(setStats[1]),
					 Integer.parseInt(setStats[2])});
		myBGCounts.add(new int[] {Integer.parseInt(bgStats[1]),
					 Integer.parseInt(bgStats[2])});

		// The gene column is optional and space separated; anything from the last '(' on is cut,
		// so "ABC1(2.5)" becomes "ABC1". Rows without this column get no geneIds entry.
		if (toks.length > 5) {
		    String[] genes = toks[5].split(" ");
		    for (int k=0; k < genes.length; k++) {
			int pos = genes[k].lastIndexOf('(');
			if (pos != -1)
			    genes[k] = genes[k].substring(0,pos);
		    }
		    geneIds.put(toks[1], new HashSet<String>(Arrays.asList(genes)));
		}
	    }
	    _shortNames = new String[myTFs.size()];
	    _setCounts = new int[myTFs.size()][];
	    _bgCounts = new int[myTFs.size()][];

	    for (int k=0; k < myTFs.size(); k++) {
		categories.add(myTFs.get(k));
		// The short name is the text between the first '[' and the first ']', e.g. "M001 [Xyz]"
		// gives "Xyz".
		int first = categories.get(k).indexOf('[')+1;
		int last = categories.get(k).indexOf(']');
		_shortNames[k] = categories.get(k).substring(first,last);
		pvalues.add((double)(myPVals.get(k)));

		_setCounts[k] = mySetCounts.get(k);
		_bgCounts[k] = myBGCounts.get(k);
	    }
	    } finally {
		br.close();
	    }
	} catch (IOException exp) {
	    // An I/O failure is reported only on standard error; the constructor still returns
	    // normally.
	    System.err.println("Error reading promoter enrichment file");
	}
    }



    public String getShortName(int k) {
	return _shortNames[k];
    }

    /**
     * Layout: a tag line with the row count, then per row a tab line of name, short name, p-value
     * and gene count, followed by one gene per line in HashSet order; parseTabDelimited reads this
     * back.
     */
    public void writeTabDelimited(BufferedWriter bw) throws IOException {
	if (categories.isEmpty()) {
	    bw.write("[promoter_enrichments]\t0\n");
	    return;
	}
	   
	bw.write("[promoter_enrichments]\t" + categories.size() + "\n");
	for (int k=0; k < categories.size(); k++) {
	    HashSet genes = (HashSet)(geneIds.get(categories.get(k)));
	    String shortName = _shortNames[k].trim();
	    // A blank short name is written as "-" so the second column is never empty.
	    if (shortName.equals(""))
	    	shortName = "-";
	    if (genes != null) {
		bw.write(categories.get(k) + "\t" + 
			 shortName + "\t" +
			 pvalues.get(k) + "\t" +
			 genes.size() + "\n");
		Iterator i = genes.iterator();
		while (i.hasNext()) {
		    bw.write(((String)i.next()) + "\n");
		}
	    } else {
		// A row with no gene entry writes a count of 0, which the parser turns into an empty gene
		// set.
		bw.write(categories.get(k) + "\t" + 
			 shortName + "\t" +
			 pvalues.get(k) + "\t" +
			 "0\n");
	    }
	}
    }

    public int[] getBGCounts(int k) {
	// Without file counts, a fresh {0,0} pair is returned.
	if (_bgCounts == null)
	    return new int[2];
	return _bgCounts[k];
    }

    public int[] getSetCounts(int k) {
	if (_setCounts == null)
	    return new int[2];
	return _setCounts[k];
    }


    // note: removes the header already
    public static PromoterData parseTabDelimited(BufferedReader br) throws IOException {
	// Expects the stream at the tag line; reads the header, one line per row and as many gene
	// lines as each row's count, leaving the stream just after the block.
	String header = br.readLine();
	String[] headerToks = header.split("\t");
	
	if (!headerToks[0].equals("[promoter_enrichments]"))
	    throw new IllegalStateException("Unable to identifiy promoter enrichment header");
	
	int sizeCategories = Integer.parseInt(headerToks[1]);

	String[] tfs = new String[sizeCategories];
	String[] shorts = new String[sizeCategories];
	double[] pvals = new double[sizeCategories];
	HashMap<String,Set<String>> geneMap = new HashMap<String,Set<String>> (sizeCategories);
	for (int k=0; k < sizeCategories; k++) {
	    String[] toks = br.readLine().split("\t");
	    tfs[k] = toks[0];
	    shorts[k] = toks[1];
	    pvals[k] = Double.parseDouble(toks[2]);
	    int sizeGenes = 0;
	    // A missing fourth column means zero genes; an empty set is still stored for that name.
	    if (toks.length > 3)
		sizeGenes = Integer.parseInt(toks[3]);
	    HashSet<String> genes = new HashSet<String>();
	    for (int j=0; j < sizeGenes; j++) {
	    	genes.add(br.readLine());
	    }
	    geneMap.put(toks[0], genes);
	}
	return new PromoterData(tfs,shorts,pvals,geneMap);
    }

    /**
     * Returns the largest, over all rows, of the mean of setCount[0]/setCount[1] and
     * setCount[0]/bgCount[0]; set {4,10} with background {8,..} gives (0.4+0.5)/2 = 0.45. Starting
     * at 0, no rows yields 0. Reads the count arrays directly, which only the file constructor
     * fills.
     */
    public double getSSRatio() {
	double max = 0;
	for (int k=0; k < pvalues.size(); k++) {
	    int[] setCount = _setCounts[k];
	    int[] bgCount = _bgCounts[k];
	    
	    double s1 = (double)(setCount[0])/setCount[1];
	    double s2 = (double)(setCount[0])/bgCount[0];
	    double ss = (s1+s2)/2; 
	    
	    if (ss > max)
		max = ss;
	}
	return max;
    }

    public ExperimentalDataType getDataType() { return ExperimentalDataType.PSSM; }

    // nothing to compute, the data is given on construction
    protected void compute() {}
}
