package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Ranks annotation sets by the enrichment of the network neighbours of the query genes, where
 * each neighbour is weighted by the number of query genes it is adjacent to (and a query gene
 * itself counts one more when includePrimary is set). The weighted overlap of a set is compared
 * with its expectation under a random set of the same size drawn from the background (normal
 * approximation), or, after initRandScores, with the average and deviation of the score for
 * random query groups of the same size.
 */
public class WeightedSecondLayerEnrichmentFunctionRanker implements FunctionRanker {
	Set<String> genes = null;
	AbstractList<Double> sortedPValues = null;
	AbstractList<Double> sortedScores = null;
	AbstractList<Integer> sortedOverlaps = null;
	InteractionMap im = null;
	boolean includePrimary = false;
	AnnotationDB annot = null;
	BufferedWriter bwLog = null;

	/**
	 * Group-size boundaries built by initRandScores; entry k is k * step. Null until then.
	 */
	int[] levels = null;
	Map<String, float[]> avs = null;
	Map<String, float[]> stds = null;

	public WeightedSecondLayerEnrichmentFunctionRanker(AnnotationDB annot,
			InteractionMap im, boolean includePrimary) {
		this.annot = annot;
		this.im = im;
		this.includePrimary = includePrimary;
	}

	@Override
	public String getName() {
		return "Weighted secondary targets enrichment ranker";
	}

	public void setLogWriter(BufferedWriter bw) {
		this.bwLog = bw;
	}

	public void setGenes(Set<String> genes) {
		this.genes = genes;
	}

	/**
	 * Reads the expected average and deviation of the weighted score of each set for random
	 * groups of step, 2*step, ... sizes*step genes, from the files avFilename_size and
	 * stdFilename_size (with a header line; column 0 the set title, column 2 the value), as
	 * analyzeRandomScores writes them. Both files must list the sets in the same order.
	 */
	public void initRandScores(String avFilename, String stdFilename, int sizes, int step) throws IOException {
		levels = new int[sizes + 1];
		levels[0] = 0;
		String[][][] avTable = new String[sizes][][];
		String[][][] stdTable = new String[sizes][][];
		for (int k = 0; k < sizes; k++) {
			levels[k + 1] = levels[k] + step;
			int thisSize = step * (k + 1);
			avTable[k] = OutputUtilities.readStringTable(avFilename + "_" + thisSize, true);
			stdTable[k] = OutputUtilities.readStringTable(stdFilename + "_" + thisSize, true);
		}

		avs = new HashMap<String, float[]>();
		stds = new HashMap<String, float[]>();
		for (int j = 0; j < avTable[0].length; j++) {
			// An empty group has no neighbours, so its score is 0.
			float[] avProf = new float[levels.length];
			float[] stdProf = new float[levels.length];
			for (int k = 1; k < levels.length; k++) {
				avProf[k] = Float.parseFloat(avTable[k - 1][j][2]);
				stdProf[k] = Float.parseFloat(stdTable[k - 1][j][2]);
			}
			avs.put(avTable[0][j][0], avProf);
			stds.put(avTable[0][j][0], stdProf);
		}
	}

	public void rankAnnotations(Set<String> bgSet,
			AbstractList<AnnotationSet> considered,
			AbstractList<String> sortedAnnots) throws IOException {
		Map<String, Integer> weights = getWeights(bgSet);

		// mean and variance of the weights over the background, genes out of the layer weigh 0
		int bgSize = bgSet.size();
		double sumW = 0;
		double sumW2 = 0;
		for (int w : weights.values()) {
			sumW += w;
			sumW2 += ((double) w) * w;
		}
		double meanW = sumW / bgSize;
		double varW = Math.max(0, sumW2 / bgSize - meanW * meanW);

		int curLevelK = -1;
		int groupSize = im.getNodes(genes).size();
		if (levels != null) {
			for (int k = 0; k < levels.length - 1; k++) {
				if (groupSize >= levels[k] && groupSize <= levels[k + 1]) {
					curLevelK = k;
					break;
				}
			}
			if (curLevelK == -1)
				throw new IllegalStateException("The current levels do not support a group with " + groupSize + " genes");
		}

		if (bwLog != null) {
			bwLog.write("Category\tSize\tOverlap\tWeighted overlap\tExpected\tStandard Deviation\tz-score\tp-value\n");
		}

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> ps = new ArrayList<Double>();
		AbstractList<Double> scores = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();

		for (AnnotationSet as : considered) {
			int size = 0;
			int overlap = 0;
			double score = 0;
			for (String id : as.getGenes()) {
				if (!bgSet.contains(id))
					continue;
				size++;
				Integer w = weights.get(id);
				if (w != null) {
					overlap++;
					score += w;
				}
			}

			double expected;
			double std;
			float[] myavs = (levels == null) ? null : avs.get(as.getTitle());
			if (myavs != null) {
				float[] mystds = stds.get(as.getTitle());
				// Linear interpolation between the two levels around the group size
				int interval = levels[curLevelK + 1] - levels[curLevelK];
				expected = ((levels[curLevelK + 1] - groupSize) * myavs[curLevelK]
						+ (groupSize - levels[curLevelK]) * myavs[curLevelK + 1]) / interval;
				std = ((levels[curLevelK + 1] - groupSize) * mystds[curLevelK]
						+ (groupSize - levels[curLevelK]) * mystds[curLevelK + 1]) / interval;
				if (std < 0.01)
					std = 0.01;
			} else {
				expected = size * meanW;
				std = (bgSize > 1) ? Math.sqrt(size * varW * (bgSize - size) / (bgSize - 1.0)) : 0;
			}

			double zscore;
			double pval;
			if (overlap == 0 || std <= 0) {
				zscore = 0;
				pval = 1;
			} else {
				zscore = (score - expected) / std;
				pval = TailProbs.probNormal(zscore);
			}

			if (bwLog != null) {
				bwLog.write(as.getTitle() + "\t" + size + "\t" + overlap + "\t" + score + "\t" + expected + "\t"
						+ std + "\t" + zscore + "\t" + pval + "\n");
			}

			names.add(as.getTitle());
			ps.add(pval);
			scores.add(score);
			overlaps.add(overlap);
		}
		if (bwLog != null)
			bwLog.flush();

		float[] psArr = new float[ps.size()];
		for (int k = 0; k < psArr.length; k++) {
			psArr[k] = ps.get(k).floatValue();
		}

		sortedPValues = new ArrayList<Double>();
		sortedScores = new ArrayList<Double>();
		sortedOverlaps = new ArrayList<Integer>();
		int[] ranks = VecCalc.sortWithRanks(psArr);
		// smallest p-value first
		for (int k = 0; k < ranks.length; k++) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedPValues.add(ps.get(ranks[k]));
			sortedScores.add(scores.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}

	/**
	 * The weight of every background gene of the second layer: the number of query genes it
	 * neighbours, plus one for a query gene itself when includePrimary is set.
	 */
	private Map<String, Integer> getWeights(Set<String> bgSet) {
		Map<String, Integer> weights = new HashMap<String, Integer>();
		for (Interactor n : im.getNodes(genes)) {
			for (Interactor nei : im.getAdjacentNodes(n)) {
				if (bgSet.contains(nei.getIdentifier()))
					addWeight(weights, nei.getIdentifier());
			}
			if (includePrimary && bgSet.contains(n.getIdentifier()))
				addWeight(weights, n.getIdentifier());
		}
		return weights;
	}

	private void addWeight(Map<String, Integer> weights, String id) {
		Integer w = weights.get(id);
		weights.put(id, (w == null) ? 1 : w + 1);
	}

	public AbstractList<Integer> getSortedOverlaps() {
		return sortedOverlaps;
	}

	public AbstractList<Double> getSortedPValues() {
		return sortedPValues;
	}

	/**
	 * The weighted overlaps, in the order of the ranking.
	 */
	public AbstractList<Double> getSortedScores() {
		return sortedScores;
	}
}
