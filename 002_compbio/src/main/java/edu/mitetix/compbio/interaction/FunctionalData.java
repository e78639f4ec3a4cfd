package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.annot.tango.TangoAnalyzer;
import edu.mitetix.compbio.ds.ExperimentalDataType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Functional (TANGO) enrichment of a module: the functions whose corrected p-value passes the
 * threshold in any of the module's rows of the TANGO table, each with its best p-value and the
 * module genes annotated with it.
 */
public class FunctionalData extends EnrichmentData {

    private TangoAnalyzer _ta = null;
    private int[] _rows = null;
    private float _threshold = 0;
    private String[][][] _enrichedGenes = null;

    /**
     * @param ta            a TANGO analysis that has run
     * @param rows          the module's rows (sets) in the TANGO table, one per node property
     * @param threshold     the corrected p-value threshold, inclusive
     * @param enrichedGenes [set][function] genes of the set annotated with the function
     */
    public FunctionalData(TangoAnalyzer ta, int[] rows, float threshold, String[][][] enrichedGenes) {
	_ta = ta;
	_rows = rows;
	_threshold = threshold;
	_enrichedGenes = enrichedGenes;
	compute();
    }

    public FunctionalData(String[] functions, double[] pvals, Map<String, Set<String>> geneMap) {
	super(functions, pvals, geneMap);
	_computed = true;
    }

    protected void compute() {
	categories.clear();
	pvalues.clear();
	rawPvalues.clear();
	enrichmentFactors.clear();
	geneIds.clear();

	String[] functions = _ta.getFunctionNames();
	float[][] pvals = _ta.getCorrectedPVals();
	float[][] rawPvals = _ta.getRawPVals();
	Map<String, double[]> best = new LinkedHashMap<String, double[]>();
	for (int row : _rows) {
	    for (int f = 0; f < functions.length; f++) {
		double pval = pvals[row][f];
		if (pval > _threshold)
		    continue;
		double raw = rawPvals == null ? pval : rawPvals[row][f];
		double[] known = best.get(functions[f]);
		if (known == null || pval < known[0])
		    best.put(functions[f], new double[] {pval, raw});
		Set<String> genes = geneIds.get(functions[f]);
		if (genes == null) {
		    genes = new HashSet<String>();
		    geneIds.put(functions[f], genes);
		}
		if (_enrichedGenes != null && _enrichedGenes[row][f] != null)
		    genes.addAll(Arrays.asList(_enrichedGenes[row][f]));
	    }
	}
	for (Map.Entry<String, double[]> entry : best.entrySet()) {
	    categories.add(entry.getKey());
	    pvalues.add(entry.getValue()[0]);
	    rawPvalues.add(entry.getValue()[1]);
	}
	_computed = true;
    }

    public ExperimentalDataType getDataType() { return ExperimentalDataType.DETECTION_CALLS; }

    /**
     * A header line with the function count, then per function a line of name, p-value and gene
     * count, followed by one gene per line. parseTabDelimited reads this format.
     */
    public void writeTabDelimited(BufferedWriter bw) throws IOException {
	bw.write("[funcitonal_enrichments]\t" + categories.size() + "\n");
	for (int k = 0; k < categories.size(); k++) {
	    Set<String> genes = geneIds.get(categories.get(k));
	    bw.write(categories.get(k) + "\t" + pvalues.get(k) + "\t" + (genes == null ? 0 : genes.size()) + "\n");
	    if (genes != null)
		for (String gene : genes)
		    bw.write(gene + "\n");
	}
    }

    /**
     * Reads what writeTabDelimited writes, header included.
     */
    public static FunctionalData parseTabDelimited(BufferedReader br) throws IOException {
	String[] headerToks = br.readLine().split("\t");
	if (!headerToks[0].equals("[funcitonal_enrichments]"))
	    throw new IllegalStateException("Unable to identifiy functional enrichment header");
	int sizeCategories = Integer.parseInt(headerToks[1]);
	String[] functions = new String[sizeCategories];
	double[] pvals = new double[sizeCategories];
	Map<String, Set<String>> geneMap = new HashMap<String, Set<String>>(sizeCategories);
	for (int k = 0; k < sizeCategories; k++) {
	    String[] toks = br.readLine().split("\t");
	    functions[k] = toks[0];
	    pvals[k] = Double.parseDouble(toks[1]);
	    int sizeGenes = toks.length > 2 ? Integer.parseInt(toks[2]) : 0;
	    Set<String> genes = new HashSet<String>();
	    for (int j = 0; j < sizeGenes; j++)
		genes.add(br.readLine());
	    geneMap.put(functions[k], genes);
	}
	return new FunctionalData(functions, pvals, geneMap);
    }
}
