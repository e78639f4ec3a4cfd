/*
 * Tests whether node sets are more similar than random node sets of matching size. Depending on
 * the connectivity flag, random sets come from an InteractionMapSampler either as connected
 * subgraphs or as uniform draws from all map identifiers. evaluate gives one empirical p-value per
 * set, grouping sets by size so that each size is sampled once, and keeps the observed scores for
 * getScores. evaluateInter does the same per group for within-set and between-set similarity, and
 * prints summary statistics for the first pair.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class SimilaritySignificanceEvaluator {

	private SimilarityAnalysis _sa;

	private int _iters;

	private InteractionMapSampler _sampler;

	private InteractionMap _im;

	/**
	 * Identifiers whose overlap with a set decides that set's size bin in evaluate.
	 */
	private Collection<String> _ids;

	private boolean _connectivity;

	/**
	 * Observed score per set from the last evaluate call; null before the first call.
	 */
	private float[] _scores = null;

	public SimilaritySignificanceEvaluator(SimilarityAnalysis sa, int iters,
			InteractionMap im, Collection<String> ids, boolean connectivity) {
		_sa = sa;
		_iters = iters;
		_im = im;
		_ids = ids;

		_sampler = new InteractionMapSampler(im);
		
		_connectivity = connectivity;
	}
	
	public float[] getScores() {
		return _scores;
	}

	/**
	 * set_pairs holds groups of sets, and every group is taken to have as many sets as the first.
	 * Pair index k runs over (0,1), (0,2), ..., (1,2), and so on. The final summary reads sets 0
	 * and 1 and pair 0, so each group needs at least two sets.
	 */
	public float[][] evaluateInter(
			AbstractList<AbstractList<Set<String>>> set_pairs,
			ProgressManager progMan) {
		// get similarity measurement
		int prop_count = set_pairs.get(0).size();

		// Number of unordered set pairs per group: 3 sets give 3 pairs and 4 sets give 6.
		int prop_pairs = (prop_count) * (prop_count - 1) / 2;

		int i, j, k = 0;

		float[][] intra_scores = new float[set_pairs.size()][prop_count];
		float[][] inter_scores = new float[set_pairs.size()][prop_pairs];
		float[] inter_avg = new float[prop_pairs];
		float[] intra_avg = new float[prop_count];

		int l = 0;
		for (AbstractList<Set<String>> sets : set_pairs) {
			k = 0;
			for (i = 0; i < sets.size(); ++i) {
				intra_scores[l][i] = _sa.getAverageSimilarity(sets.get(i));
				// NaN scores are skipped in the sum, while the division below still uses the
				// number of groups.
				if (!Float.isNaN(intra_scores[l][i]))
					intra_avg[i] += intra_scores[l][i];

				for (j = i + 1; j < sets.size(); ++j) {
					inter_scores[l][k] = _sa.getAverageSimilarity(sets.get(i),
							sets.get(j));

					if (!Float.isNaN(inter_scores[l][k]))
						inter_avg[k] += inter_scores[l][k];
					++k;
				}
			}
			++l;
		}

		for (k = 0; k < prop_pairs; ++k)
			inter_avg[k] /= set_pairs.size();

		for (k = 0; k < prop_count; ++k)
			intra_avg[k] /= set_pairs.size();

		// get the significance for null hypothesis that the two complex sets
		// do not cross-talk utilizing bootstrap
		float[][][] inter_perms = new float[set_pairs.size()][prop_pairs][_iters];
		float[][][] intra_perms = new float[set_pairs.size()][prop_count][_iters];
		float[][] interavg_perms = new float[prop_pairs][_iters];
		float[][] intraavg_perms = new float[prop_count][_iters];

		int iter;

		Collection[] samples = new Collection[prop_count];

		System.out.println("Evaluating inter-similarity significance for "
				+ _iters + " iterations...");

		for (iter = 0; iter < _iters; ++iter) {
			System.out.println(iter);

			l = 0;
			for (AbstractList<Set<String>> sets : set_pairs) {
				for (i = 0; i < sets.size(); ++i) {
					// Each random sample matches the size of set i in the current group.
					if (_connectivity)
						samples[i] = InteractionMap
								.getIdentifiers(Arrays.asList(_sampler
										.drawConnectedFast(sets.get(i).size())));
					else
						samples[i] = Arrays.asList(RandomSampler.drawSubset(_im
								.getIdentifiers(), sets.get(i).size()).toArray());
				}

				k = 0;
				for (i = 0; i < sets.size(); ++i) {
					// Compute the average similarity of the sampled sets...
					intra_perms[l][i][iter] = _sa.getAverageSimilarity(samples[i]);

					if (!Float.isNaN(intra_perms[l][i][iter]))
						intraavg_perms[i][iter] += intra_perms[l][i][iter];

					for (j = i + 1; j < sets.size(); ++j) {
						inter_perms[l][k][iter] = _sa.getAverageSimilarity(
								samples[i], samples[j]);

						if (!Float.isNaN(inter_perms[l][k][iter]))
							interavg_perms[k][iter] += inter_perms[l][k][iter];

						++k;
					}
				}
				++l;
			}

			for (k = 0; k < prop_pairs; ++k)
				interavg_perms[k][iter] /= set_pairs.size();

			for (k = 0; k < prop_count; ++k)
				intraavg_perms[k][iter] /= set_pairs.size();
		}

		if (inter_perms == null)
			// not tested - one of the sets is correct interaction set
			return null;

		// Only the per-group pair distributions are sorted, because only they feed the p-values
		// below; the averaged distributions are passed on in the order they were drawn.
		for (k = 0; k < inter_perms.length; ++k)
			for (float[] perm : inter_perms[k])
				Arrays.sort(perm);

		float[][] inter_pvals = new float[set_pairs.size()][prop_pairs];
		l = 0;
		for (AbstractList<Set<String>> sets : set_pairs) {
			for (k = 0; k < inter_scores[l].length; ++k) {
				float[] boots = inter_perms[l][k];
				// This is the match index + 1, or insertion point + 1. Example with
				// 100 iterations: insertion point 90 gives pos 91, above 10, p = 0.1. A score
				// above all samples gives above 0, raised to 1, so p = 0.01.
				int pos = Arrays.binarySearch(boots, inter_scores[l][k]);
				pos = pos >= 0 ? pos + 1 : -pos;
				int above = _iters - pos + 1;
				if (above == 0)
					above = 1;
				inter_pvals[l][k] = ((float) above) / _iters;
			}
			++l;
		}
		// PROBLEM: what if the correct set includes components of near sets? It
		// will marginalize the inter-set similarity...
		// This may be possible approach if we can determine which of the near
		// sets are correct..

		float[] inter_diffs = new float[_iters];
		float[] intra_diffs = new float[_iters];

		// Null distributions for the printed summary: pair 0 for between-set similarity, and the
		// mean of sets 0 and 1 for within-set similarity, each already averaged over groups.
		for (k = 0; k < _iters; ++k) {
			inter_diffs[k] = interavg_perms[0][k];
			intra_diffs[k] = (intraavg_perms[0][k] + intraavg_perms[1][k]) / 2;
		}

		OutputUtilities.writeDistrib(inter_diffs, "inter_diffs.txt");

		OutputUtilities.writeDistrib(intra_diffs, "intra_diffs.txt");

		float inter_diff = inter_avg[0];
		float intra_diff = (intra_avg[0] + intra_avg[1]) / 2;

		System.out.println("inter Found:" + inter_diff);
		System.out.println("inter Expected:" + VecCalc.average(inter_diffs));
		System.out.println("inter p-value:"
				+ StatUtils.calculateEmpiricPval(inter_diff, inter_diffs,
						_iters, 3));

		System.out.println("intra Found:" + intra_diff);
		System.out.println("intra Expected:" + VecCalc.average(intra_diffs));
		System.out.println("intra p-value:"
				+ StatUtils.calculateEmpiricPval(intra_diff, intra_diffs,
						_iters, 3));

		return inter_pvals;
	}

	/**
	 * Set scores are computed once, and the sampler then draws _iters random scores per distinct
	 * size, where a set's size is its overlap with _ids, not its full size. Example: overlaps 5,
	 * 8, 5 give sizes [5, 8] and bins [0, 1, 0], so the first and third sets share one null
	 * distribution.
	 */
	public float[] evaluate(AbstractList<Set<String>> sets,
			ProgressManager progMan) {

		// For all elements calculate the similarity
		ArrayList<Integer> sizeSet = new ArrayList<Integer>();
		Integer[] sizeInts = new Integer[sets.size()];
		int[] setToBin = new int[sets.size()];

		_scores = new float[sets.size()];

		int k = 0;
		for (Set<String> set : sets) {
			_scores[k] = _sa.getAverageSimilarity(set);

			// Create a set of sizes...
			sizeInts[k] = new Integer(CollectionUtil.sizeOverlap(set, _ids));

			if (!sizeSet.contains(sizeInts[k]))
				sizeSet.add(sizeInts[k]);
			
			setToBin[k] = sizeSet.indexOf(sizeInts[k]);

			k++;
		}

		// Get the array
		int[] sizes = new int[sizeSet.size()];

		for (k = 0; k < sizeSet.size(); k++)
			sizes[k] = sizeSet.get(k).intValue();

		float[][] perms = null;

		System.out.println("Evaluating similarity significance for " + _iters
				+ " iterations...");

		perms = _sampler.sampleWithEvaluation(new OnlineSimilarityEvalutator(
				_sa), sizes, _iters, progMan, _connectivity);

		// A null result from the sampler is passed on as null, and no p-values are computed.
		if (perms == null)
			// not tested - one of the sets is correct interaction set
			return null;

		for (k = 0; k < perms.length; ++k)
			Arrays.sort(perms[k]);

		float[] pvals = new float[sets.size()];

		for (k = 0; k < sets.size(); ++k) {
			// size bin of the set
			int sizeBin = setToBin[k];

			float[] boots = perms[sizeBin];
			// Example with 100 iterations: a score equal to the lowest sample at index 0 gives pos
			// 1, above 100 and p = 1.0; a score matching index 49 gives pos 50, above 51 and p =
			// 0.51.
			int pos = Arrays.binarySearch(boots, _scores[k]);
			pos = pos >= 0 ? pos + 1 : -pos;
			int above = _iters - pos + 1;
			if (above == 0)
				// pval could be zero
				above = 1;

			pvals[k] = ((float) above) / _iters;
		}

		return pvals;
	}
}
