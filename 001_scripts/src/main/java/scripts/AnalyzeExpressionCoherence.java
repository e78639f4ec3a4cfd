/*
 * Scores how coherently each gene set is expressed. It reads gene sets and an expression matrix
 * named in a key-value parameter file, standardizes the data, and has a significance evaluator
 * score each set by dot-product correlations. The number of iterations comes from the parameters.
 * One result line is written per set.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.eval.SimilaritySignificanceEvaluator;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AnalyzeExpressionCoherence extends ScriptBase {
	
	
	public void operate(String paramsFile) throws IOException {
		int todelete = 1;
		// The keys used are GeneSets, ExpFile, HasSymbol, Iterations and OutFile.
		Map<String, String> params = TranslationUtilities.loadMapping(paramsFile);
		// read gene sets
		System.out.println("Reading gene sets...");
		
		BufferedReader br = OutputUtilities.openInput(params.get("GeneSets"));
		AbstractList<Set<String>> geneSets = new ArrayList<Set<String>>();
		try {
		String line = br.readLine();
		String[] toks;
		String prevClust = null;
		Set<String> curSet = null;
		// consecutive lines with the same cluster id form one gene set
		while (line != null) {
			toks = line.split("\t");
			// A new set starts at each change of cluster id, so a cluster that reappears later
			// starts another set. For example, rows (a,1),(b,1),(c,2),(d,1) give {a,b}, {c} and
			// {d}. Every line needs at least two tab-separated columns.
			if (prevClust == null || !prevClust.equals(toks[1])) {
				curSet = new HashSet<String>();
				geneSets.add(curSet);
			}
			prevClust = toks[1];
			line = br.readLine();
			// The gene is added after the next line is read, but curSet is still the set for this
			// line's cluster.
			curSet.add(toks[0]);
		}		
		} finally {
			br.close();
		}
		
		// read expression data
		System.out.println("Reading expression data...");
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Missing values are filled by zero estimation before standardizing.
		loadDataSimple(params.get("ExpFile"), expData, Boolean.parseBoolean(params.get("HasSymbol")), MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		standardize(expData);
		
		// calculate dot products correlations
		System.out.println("Computing correlations...");
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
		
		// Every probe becomes an interactor, so the evaluator's network covers all probes.
		InteractionMap dummyMap = new InteractionMap("Dummy");
		for (String probe : expData.getProbeIds()) {
			dummyMap.addInteractor(new Interactor(probe));
		}
		
		SimilaritySignificanceEvaluator sse = new SimilaritySignificanceEvaluator(ca, Integer.valueOf(params.get("Iterations")), dummyMap, expData.getProbeIds(), false);
		float[] pvals = sse.evaluate(geneSets, new ProgressManager(true));
		float[] scores = sse.getScores();
		
		BufferedWriter bw = OutputUtilities.openOutput(params.get("OutFile"));
		
		for (int k = 0; k < geneSets.size(); k ++) {
			System.out.println((k + 1));
			// The columns are the 1-based set number, set size, score and p-value, in the order
			// the sets were read.
			bw.write((k + 1) + "\t" + geneSets.get(k).size() + "\t" + scores[k] + "\t" + pvals[k] + "\n");
		}	
		
		bw.close();
	}	
	
	public static final void main(String[] args) throws IOException {
		AnalyzeExpressionCoherence script = new AnalyzeExpressionCoherence();
		script.operate(args[0]);
	}
}
