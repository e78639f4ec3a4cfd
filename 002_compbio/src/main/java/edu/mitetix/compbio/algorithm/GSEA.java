package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.GseaItem;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.io.MapFileReader;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.FDRPvalueCorrectionAlgo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;

/**
 * Gene Set Enrichment Analysis algorithm.
 */
public class GSEA extends Algorithm {

	/**
	 * interface to be implemented by the various ranking methods
	 */
	static public interface RankProvider {
		/**
		 * provide the ranked list of entries 
		 * @return array of rank entries
		 */
		public Entry[] getRanks();
		
		/**
		 * provide ranked list of permuted entries
		 *  
		 * @return array of rank entries
		 */
		public Entry[] getPermutedRanks();
	}

    /**
	 * A pair for ranking algorithms.
	 */
	public static class Entry {
		public Entry(String inKey, String inSymbol, double inValue) {
			key = inKey;
			val = inValue;
			symbol = inSymbol;
		}
		public String key;
		public String symbol;  // gene symbol
		public double val;
	}

    /**
	 * An enrichment score together with its p-value.
	 */
    public static class GseaResult {
    	public GseaResult(double inEnrichment, double pval, GseaItem inEnrichScore) {
    		this.pval = pval;
    		enrichment = inEnrichment;
    		ES = inEnrichScore;
    	}
        public double enrichment;
        public double pval;
        public GseaItem ES;
    }
    
	/**
	 * Defines fill parameters of algorithm input.
	 */
	protected void defineInputConstraints() {
		input.setGeneralParam("Target Set", true);
		input.setGeneralParam("Rank Provider", false);
		input.setGeneralParam("Gene Expression Matrix", false);
		input.setArrParam("Class Labels", 0, Integer.MAX_VALUE, false);
	}

	/**
	 * Extract input variables.
	 */
	protected boolean extractInput() {
		return false;
	}
	
	/**
	 * Analyze data with targets given by targetSets using ranking method given
	 * by rp.
	 * 
	 * @param targetSets groups of gene IDs
	 * @return one enrichment item per target set, with its p-value and corrected p-value
	 */
	public ArrayList<GseaItem> analyze(RankProvider rp, ArrayList<HashSet<String>> targetSets, 
		ArrayList<String> inUrls,
		ArrayList<String> inSetNames,	// internal names for each set
		int power, int nperms) {
		// compute enrichment for actual ordering
		ArrayList<GseaItem> res = new ArrayList<GseaItem>();
		// Scores for the unpermuted ranking are computed first; every permutation is compared
		// against them.
		Entry[] rankList = rp.getRanks();
		
		for (HashSet<String> targetSet : targetSets) {
			// Only this call collects hit indices; the permutation calls skip that work.
			GseaItem item = enrichment2(rankList, targetSet, power, true);
			item.setSetSize(targetSet.size());
			res.add(item);
		}
		
		// compute p-values by repeating analysis for permutations
		int[] counters = new int[targetSets.size()];
		
		// Integer division, so nperms = 1000 gives 200, and a set can stop only after more than
		// 200 rounds (ii > 200).
		double minNumPerms = nperms / 5;	// pvalue stop threshold minimal number of permutations
		// A set whose running p-value is above this after the minimum rounds is dropped from
		// further permutations and keeps its last p-value.
		double minNumPermsPvalueStopThr = 0.5;	// pvalue stop threshold minimal pvalue
		double curr_pvalue = 1;
		double[] pvalues = new double[targetSets.size()];
		
		boolean[] passedMinNumPermsPvalueStopThr = new boolean[targetSets.size()];
		
		int i = 0;
		// Each permutation score is kept so that the Chebyshev bound below can be computed.
		ArrayList<LinkedList<Float>> permScores = new ArrayList<LinkedList<Float>>(targetSets.size());
		for (int j = 0; j < targetSets.size(); j++) {
			permScores.add(new LinkedList<Float>());
		}
		
		
		for (int ii = 0; ii < nperms; ++ii) {
			// One permuted ranking per round is shared by every still-active set.
			rankList = rp.getPermutedRanks();
			
			// compute set enrichment and p-value
			for (i = 0; i < targetSets.size(); i++) {
				//check if skip
				if (!passedMinNumPermsPvalueStopThr[i]) {
					
					double permScore = enrichment2(rankList, targetSets.get(i), power, false).getEnrichment();
					permScores.get(i).add(new Double(permScore).floatValue());
					// Two-sided test: a permutation counts as extreme when its absolute score
					// reaches the observed absolute score.
					if (Math.abs(permScore) >= Math.abs(res.get(i).getEnrichment())) {
						++counters[i];
					}
					
					// p-value over the permutations done so far, so that
					// the pvalue stop threshold check is valid
					curr_pvalue = (double)counters[i]/(ii+1);	
					pvalues[i] = curr_pvalue;
					if (ii > minNumPerms && curr_pvalue > minNumPermsPvalueStopThr) {
						passedMinNumPermsPvalueStopThr[i] = true;
					}
				}
			}
			// Prints the round index as progress output.
			System.out.println(ii);
		}
		
		//fix pvalues=0 to 1/nperms
		for (int j = 0; j < pvalues.length; j++) {
			// No permutation reached the observed score, so the p-value is floored at one
			// permutation's worth. For example, nperms = 1000 gives 0.001.
			if (pvalues[j] == 0) {
				pvalues[j] = (float)1/nperms;
			} 			
		}
		
		//now compute p-values using the Chebyshev inequality
		for (i = 0; i < targetSets.size(); i++) {
			LinkedList<Float> currScores = permScores.get(i);
			// At least 10 permutation scores are needed before the mean and standard deviation are
			// used.
			if (currScores.size() >= 10) {
				float[] scoresVec = new float[currScores.size()];
				int ind = 0;
				Iterator<Float> iterator = currScores.iterator();
				while (iterator.hasNext()) {
					Float s = iterator.next();
					scoresVec[ind] = s;
					ind++;
				}
				
				double avg = VecCalc.average(scoresVec);
				double sd = VecCalc.calcStd(scoresVec);
				double realScore = res.get(i).getEnrichment();
				double numSDs = Math.abs(realScore - avg)/sd;
				// Chebyshev bound P(|X-mean| >= k sd) <= 1/k^2. For example, a score 3 SDs from
				// the permutation mean gives 1/9, about 0.111.
				double chebPval = 1/(numSDs*numSDs);
				// The bound only ever lowers the empirical p-value, never raises it.
				if (chebPval < pvalues[i]) {
					pvalues[i] = chebPval;
				}
			}
		}
		
		// now compute correction for multiple testing
		double[] corrected_pvalues = FDRPvalueCorrectionAlgo.correctPvalues(pvalues);
		
		// set p-values + geneset url optionally
		for (i = 0; i < targetSets.size(); i++) {
			GseaItem item_i = res.get(i);
			
			item_i.setPVal((float)pvalues[i]);
			item_i.setCorrectedPval((float)corrected_pvalues[i]);
			
			// add the optional set name / URL to the GseaItem
			if ((inSetNames != null) && (inSetNames.size() > 0)) {
				// When either list is non-empty it must be indexed like targetSets.
				item_i.setGeneSetUrl(inSetNames.get(i));
			} 
			if ((inUrls != null) && (inUrls.size() > 0)) {
				// Written after the set name into the same field, so a URL replaces the name when
				// both are given.
				res.get(i).setGeneSetUrl(inUrls.get(i));
			}
		}
		
		return res;
	}

    public static class SignalToNoiseRankProvider extends SimpleRankProvider {

    	public SignalToNoiseRankProvider(MatrixData matrix, int[] labels) {
			// Defaults: descending order by signed score.
			this(matrix, labels, false, false);
		}

		public SignalToNoiseRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
			super(matrix, labels, reverse, absolute);
		}
		
		@Override
		protected double metricCore(int nx, double ex, double sx, int ny,
				double ey, double sy) {
			// Difference of class means over the sum of class standard deviations.
			return (ex - ey) / (sx + sy);
		}
    }

    // other metrics
    public static class TTestRankProvider extends SimpleRankProvider {

    	public TTestRankProvider(MatrixData matrix, int[] labels) {
			this(matrix, labels, false, false);
		}

		public TTestRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
			super(matrix, labels, reverse, absolute);
		}
		
		@Override
		protected double metricCore(int nx, double ex, double sx, int ny,
				double ey, double sy) {
			// Difference of means over the combined standard error, with each class variance
			// divided by its own sample count.
			return (ex - ey) / Math.sqrt(sx * sx / nx + sy * sy / ny);
		}
    }

    // other metrics
    public static class ClassDiffRankProvider extends SimpleRankProvider {

    	public ClassDiffRankProvider(MatrixData matrix, int[] labels) {
			// This metric defaults to ranking by absolute difference.
			this(matrix, labels, false, true);
		}

		public ClassDiffRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
			super(matrix, labels, reverse, absolute);
		}
		
		@Override
		protected double metricCore(int nx, double ex, double sx, int ny,
				double ey, double sy) {
			// With absolute set, the comparator already orders by magnitude, so the sign is
			// dropped here too.
			if (super.absolute) {
				return Math.abs(ex - ey);
			} else {
				return ex - ey;
			} 
		}
    }

    
    public static class PhenCorrRankProvider extends SimpleRankProvider {

    	public PhenCorrRankProvider(MatrixData matrix, int[] labels) {
			this(matrix, labels, false, false);
		}

		public PhenCorrRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
			super(matrix, labels, reverse, absolute);
		}
		
		/** override here - no need to calculate each class mean etc. when we want to calculate the correlation of a row with given labels*/
		@Override
		protected double metric(int[] labels, float[] row) {
			// Labels are correlated directly with the row as numbers, so class means and SDs are
			// not needed.
			float[] fLabels = new float[labels.length];
			for (int i = 0; i < labels.length; i++) {
				fLabels[i] = labels[i];
			}
			if (super.absolute) {
				return Math.abs(VecCalc.calcCorrelationCoefficient(fLabels, row)); 	
			} else {
				return VecCalc.calcCorrelationCoefficient(fLabels, row);
			}
		}		

		@Override
		protected double metricCore(int nx, double ex, double sx, int ny, double ey, double sy) {
			// Not used, because metric is overridden.
			return 0;
		}
    }

    
public static class ClassRatioRankProvider extends SimpleRankProvider {

	public ClassRatioRankProvider(MatrixData matrix, int[] labels) {
		this(matrix, labels, false, false);
	}

	public ClassRatioRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
		super(matrix, labels, reverse, absolute);
	}
	
	@Override
	protected double metricCore(int nx, double ex, double sx, int ny,
			double ey, double sy) {
		// Sign and size depend on both means. ey = 0 gives an infinite or NaN score.
		return ex/ey;
	}
}

    public static class ClassLogRatioRankProvider extends SimpleRankProvider {

    	public ClassLogRatioRankProvider(MatrixData matrix, int[] labels) {
			this(matrix, labels, false, false);
		}

		public ClassLogRatioRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
			super(matrix, labels, reverse, absolute);
		}
		
		@Override
		protected double metricCore(int nx, double ex, double sx, int ny,
				double ey, double sy) {
			// The log is defined only when ex / ey is positive. Otherwise the score is NaN.
			return Math.log(ex / ey);
		}
    }

    
    
    /**
     * base class for simple rank providers that require only a gene expression matrix and computes the rank
     * through a specified metric.
     * 
	 */
    public static abstract class SimpleRankProvider implements RankProvider, Comparator<Entry> {
        public SimpleRankProvider(MatrixData matrix, int[] labels) {
			this(matrix, labels, false, false);
		}
		
		public SimpleRankProvider(MatrixData matrix, int[] labels, boolean reverse, boolean absolute) {
			this.matrix = matrix;
			this.labels = labels;
			// The check is skipped when matrix is null, as in the pre-ranked providers.
			if (matrix != null && labels.length != matrix.sizeConditions())
				throw new IllegalArgumentException("Length of label vector doesn't match number of conditions");
			rng = new Random();
			// Stored as a multiplier of 1 or -1 so that compare can flip the sort order.
			this.reverse = reverse ? -1 : 1;
			this.absolute = absolute;
		}
		
		public Entry[] getRanks() {
			// Kept in ranks as well as returned.
			ranks = RankEntry(labels);
			return ranks;
		}

		public Entry[] getPermutedRanks() {
			// The permutation reorders sample labels; the matrix is left as is.
			int[] labels = shuffle(this.labels);
			return RankEntry(labels);
		}

		private MatrixData matrix;
		private int[] labels;
		protected Random rng;
		private int reverse;
		private boolean absolute;
		public Entry[] ranks;

		protected int[] shuffle(int[] orig) {
			// Fisher-Yates shuffle on a copy, so the provider's own labels keep their order.
			int[] res = Arrays.copyOf(orig, orig.length);
			for (int ii = res.length - 1; ii > 0; --ii) {
				int jj = rng.nextInt(ii + 1);
				int tmp = res[ii]; res[ii] = res[jj]; res[jj] = tmp;
			}
			return res;
		}

		/**
		 * Returns genes ranked by their metric score.
		 * 
		 * @return genes ranked by their separation score
		 */
		protected Entry[] RankEntry(int[] labels) {
			Entry[] result = new Entry[matrix.sizeProbes()];
			for (int ii = 0; ii < matrix.sizeProbes(); ++ii) {
				String id = matrix.getGeneId(ii); 
				String symbol = matrix.getSymbol(ii);
				result[ii] = new Entry(id, symbol, metric(labels, matrix.getDataRow(ii)));
			}
			// Drops null slots and copies each remaining entry.
			result = filterNull(result);
			Arrays.sort(result, this);
			return result;
		}
		
		/**
		 * Returns a new array of copied entries, sized to the non-null count.
		 */
		public Entry[] filterNull(Entry[] entry) {
			int i = 0;
			for (Entry gene : entry) {
				if (gene != null) i++;
			}
			Entry[] filterEntry = new Entry[i];
			i = 0;
			for (Entry gene : entry) {
				if (gene != null) {
					filterEntry[i++] = new Entry(gene.key, gene.symbol, gene.val);
				}
			}
			return filterEntry;
		}
		
		/**
		 * Label 1 marks class x and any other value marks class y. Each class needs at least one
		 * sample, or its mean becomes NaN.
		 */
		protected double metric(int[] labels, float[] row) {
			int[] labs = labels;
				// separate the sets + calculate averages
				int nx = 0;
				int ny = 0;
				double ex = 0.0;
				double ey = 0.0;
				for (int ii = 0; ii < row.length; ++ii)
					if (labs[ii] == 1) {
						ex += row[ii];
						++nx;
					} else {
						ey += row[ii];
						++ny;
					}
				ex /= nx;
				ey /= ny;
				// calculate st. dev's
				double sx = 0.0;
				double sy = 0.0;
				for (int ii = 0; ii < row.length; ++ii)
					if (labs[ii] == 1)
						sx += (row[ii] - ex) * (row[ii] - ex);
					else
						sy += (row[ii] - ey) * (row[ii] - ey);
				sx = Math.sqrt(sx / nx);
				sy = Math.sqrt(sy / ny);
				// hack: have a minimal std
				sx = Math.max(sx, 0.2 * Math.max(1, Math.abs(ex))); 
				sy = Math.max(sy, 0.2 * Math.max(1, Math.abs(ey))); 
				return metricCore(nx, ex, sx, ny, ey, sy);
		}

		abstract protected double metricCore(int nx, double ex, double sx, int ny, double ey, double sy);
		
		/**
		 * Descending by value, or by magnitude when absolute is set. reverse = -1 turns this into
		 * ascending order.
		 */
		public int compare(Entry first, Entry second) {
			if (absolute)
				return reverse * (int)Math.signum(Math.abs(second.val) - Math.abs(first.val));
			else
				return reverse * (int)Math.signum(second.val - first.val);
		}
    };
    
    
    /**
     * ranking algorithm able to read ranking values from file 
     */
    public static class PreRankedListRankProvider extends SimpleRankProvider {

    	/** fields */
		Double[] rankValuesOfGenes;
		
		/** ctor */
		public PreRankedListRankProvider(String inFileName) {
			// With a null matrix the label-length check is skipped. labels stay null and are never
			// shuffled here.
			super(null, null);
			
			// read ranks from file
			HashMap<String,String> rankList = new HashMap<String,String>();
			MapFileReader mapRankListFile = new MapFileReader();
			mapRankListFile.readMapFile(inFileName, rankList, null);
			
			rankValuesOfGenes = new Double[rankList.keySet().size()];
			ranks = new Entry[rankList.keySet().size()];
			int i = 0;
			for (String geneId : rankList.keySet()) {
				// Every value in the file must parse as a double, or the constructor throws.
				Double val = Double.parseDouble(rankList.get(geneId));
				ranks[i] = new Entry(geneId, null, val);
				rankValuesOfGenes[i++] = new Double(val);
			}
			
			Arrays.sort(ranks, this); // no real need to sort... does not take time anyway.. 
		}
		
		public PreRankedListRankProvider(HashMap<String, Double> rankList) {
			super(null, null);
			
			
			rankValuesOfGenes = new Double[rankList.keySet().size()];
			ranks = new Entry[rankList.keySet().size()];
			int i = 0;
			for (String geneId : rankList.keySet()) {
				Double val = rankList.get(geneId);
				ranks[i] = new Entry(geneId, null, val);
				rankValuesOfGenes[i++] = new Double(val);
			}
			
			Arrays.sort(ranks, this); // no real need to sort... does not take time anyway.. 
		}

		@Override
		protected double metricCore(int nx, double ex, double sx, int ny, double ey, double sy) {
			return 0;
		}

		/** override here: we don't want to readMapFile each time from the input file!
		 *  instead shuffle(rankValues) and recompute rankings */
		@Override
		public Entry[] getPermutedRanks() {
				
			// Genes keep their keys while the values are shuffled among them. The order of
			// rankValuesOfGenes does not matter because it is shuffled before use.
			Double[] permuteRanksValues = Arrays.copyOf(rankValuesOfGenes, rankValuesOfGenes.length);
			Entry[] permutedEntries = new Entry[ranks.length];
			
			for (int ii = permuteRanksValues.length - 1; ii > 0; --ii) {
				int jj = rng.nextInt(ii + 1);
				double tmp = permuteRanksValues[ii]; permuteRanksValues[ii] = permuteRanksValues[jj]; permuteRanksValues[jj] = tmp;
			}
			
			for (int i = 0; i < ranks.length; ++i) {
				permutedEntries[i] = new Entry(ranks[i].key, null, permuteRanksValues[i]);
			}
			
			// Re-sorted with the same comparator as the real ranking.
			Arrays.sort(permutedEntries, this);
			
			return permutedEntries;
		}

		/** override here - we only have key and val, no actual entries here*/
		@Override
		public Entry[] getRanks() {
			// Returns the same array on every call, sorted once in the constructor.
			return ranks;
		}
    }
    
    /**
     * the enrichment score taken as the signed maximal deviation from zero of the random walk
     * (the most positive or most negative running sum, whichever is larger in absolute value).
     *                      
     * @param rankList cells ranked according to desired metric
     * @param targetSet set of official indexes of target
     * @param exponent the exponent p (to vary the weight of the step), 0 is unweighted, 1 is weighted
     * @param calcHits also collect the indices of the target genes in the ranked list
     * @return the enrichment item (peak score, running scores, hit indices, peak index)
     */
    public GseaItem enrichment2(Entry[] rankList, Set<String> targetSet, int exponent, boolean calcHits) {
    	float[] scores = new float[rankList.length];
    	
    	ArrayList<Integer> hits = null;   
    	if (calcHits) {
    		// get indices of hit genes in ranked list (for presenting the hit graph in client)
    		hits = new ArrayList<Integer>();
    		int i = 0;
    		for (Entry gene : rankList) {
    			if (targetSet.contains(gene.key)) hits.add(i);
    			++i;
    		}
    	}

    	double hitNorm = 0;
    	int hitCount = 0;
    	for (Entry gene : rankList) {
    		// Sum of |val|^exponent over the hits, so the hit steps add up to 1. With exponent 0
    		// each hit adds 1/(number of hits).
    		if (targetSet.contains(gene.key)) {
    			hitNorm += Math.pow(Math.abs(gene.val), exponent);
    			++hitCount;
    		}
    	}
    	float hitSum = 0;
    	float missSum = 0;
    	float positivePeak = 0;			// the most positive/negative deviation from zero of the running sum (the true enrichment score)
    	float negativePeak = 0;
    	int posPeakGene = -1;
    	int negPeakGene = -1;
    	
    	// Each gene outside the set lowers the running sum by the same step. For example, 100
    	// ranked genes with 10 set genes among them gives a step of 1/90.
    	double missWeight = 1D / (rankList.length - hitCount);
    	
    	int i = 0;
    	for (Entry gene : rankList) {
    		// Entries with a null key are skipped and do not advance i, so trailing slots of
    		// scores stay 0.
    		if ((gene.key != null)) {
	    		if (targetSet.contains(gene.key)) {
	    			hitSum += (Math.pow(Math.abs(gene.val), exponent) / hitNorm);
	    		}
	    		else {
	    			missSum += missWeight;
	    		}
	    		float es = hitSum - missSum;
		    	if (es > positivePeak) {
		    		positivePeak = es;
		    		posPeakGene = i;
		    	}
		    	if (es < negativePeak) {
		    		negativePeak = es;
		    		negPeakGene = i;
		    	}

	    		scores[i] = es;
		    	++i;
    		}
    	}
	float peak;
	int peakGene;
	// On a tie in magnitude the negative peak is reported.
	if (positivePeak > Math.abs(negativePeak)) {
		peak = positivePeak;
		peakGene = posPeakGene;
	} else {
		peak = negativePeak;
		peakGene = negPeakGene;
	}

    	return new GseaItem(peak, scores, hits, peakGene);
    }
  
}
