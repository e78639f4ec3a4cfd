package edu.mitetix.compbio.interaction.finders.filter;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A module filter which works by computing a corresponding score filter for
 * each module size rather than a set of fixed values applying to all cases.
 */
public class FixedSizeModuleScoreFilter implements ModuleFilter {

	private float _thres = 0.05f;

	private SimilarityMatrix _sims = null;
	private int _iters = 1000;

	/**
	 * Constructor
	 * 
	 * @param thres
	 *            cutoff p-values of modules
	 * @param sims
	 *            a similarity matrix representing the entire set of genes
	 * @param iters
	 *            number of iterations when sampling for score p-value assesment
	 */
	public FixedSizeModuleScoreFilter(float thres, SimilarityMatrix sims, int iters) {
		_thres = thres;
		_sims = sims;
		_iters = iters;
	}

	/**
	 * Create a list of score max thresholds such that only products of modules
	 * with scores higher than the threshold may be included
	 * 
	 * @param sizes
	 * @param weights
	 * @param iters
	 * @param pvalue
	 * @return
	 */
	public static Map<Integer, Float> computeIntraThresholds(Collection<Integer> sizes, SimilarityMatrix weights, int iters, float pvalue) {
		Map<Integer, Float> sizeToThreshold = new HashMap<Integer, Float>();

		for (Integer integer : sizes) {
			int size = integer.intValue();
			float[] scores = new float[iters];

			for (int iter = 0; iter < iters; iter++) {
				// Random subsets of the same size drawn from all objects form the null score
				// distribution.
				scores[iter] = (float) weights.getTotalSimilarity(RandomSampler.drawSubset(weights.getObjectSet(), size));
			}

			Arrays.sort(scores);
			// Picks the (1 - pvalue) quantile. For example, pvalue 0.05 and 1000 iterations give
			// index 950. pvalue must be above 0 so the index stays below iters.
			int pos = (int) ((1.0f - pvalue) * iters);
			sizeToThreshold.put(size, scores[pos]);
		}

		return sizeToThreshold;
	}

	/**
	 * Create a list of score max thresholds such that only paris of modules
	 * with scores lower than the threshold may be put together in a bigger
	 * union-module
	 * 
	 * @param sizes
	 * @param weights
	 * @param iters
	 * @param pvalue
	 * @return
	 */
	public static Map<Integer, Float> computeInterThresholds(Collection<Integer[]> sizes, SimilarityMatrix weights, int iters, float pvalue) {
		Map<Integer, Float> sizeToThreshold = new HashMap<Integer, Float>();

		for (Integer[] sizePair : sizes) {
			float[] scores = new float[iters];

			for (int iter = 0; iter < iters; iter++) {
				Set<String> set1 = null;
				Set<String> set2 = null;

				// Redraws until the two random sets are disjoint, so inter scores never include a
				// shared node.
				do {
					set1 = RandomSampler.drawSubset(weights.getObjectSet(), sizePair[0]);
					set2 = RandomSampler.drawSubset(weights.getObjectSet(), sizePair[1]);
				} while (CollectionUtil.sizeOverlap(set1, set2) > 0);

				scores[iter] = weights.getTotalSimilarity(set1, set2);
			}

			Arrays.sort(scores);
			int pos = (int) ((1.0f - pvalue) * iters);
			// Keyed by the hash of the size pair, so lookups must hash an Integer[] in the same
			// order; (a, b) and (b, a) get different keys.
			sizeToThreshold.put(Arrays.hashCode(sizePair), scores[pos]);
		}

		return sizeToThreshold;
	}

	@Override
	public void filter(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm) {
		HashSet<Integer> sizes = new HashSet<Integer>();
		for (AnnotatedInteractorSet is : sm.getModules()) {
			sizes.add(is.size());
		}

		// Thresholds are resampled on every call, once per distinct module size.
		Map<Integer, Float> sizeToThreshold = computeIntraThresholds(sizes, _sims, _iters, _thres);

		Iterator<AnnotatedInteractorSet> i = sm.subsetIterator();
		int filtered = 0;

		while (i.hasNext()) {
			AnnotatedInteractorSet is = i.next();
			// Every size has an entry because the sizes were collected from this same list.
			float threshold = sizeToThreshold.get(is.size()).floatValue();
			float score = (float) _sims.getTotalSimilarity(is.getNodeIdentifiers());

			// Keeps a module only if its score reaches the random quantile for its size; equal
			// scores pass.
			if (score < threshold) {
				i.remove();
				filtered++;
			}
		}

		System.out.println("Fixed size score filter removed " + filtered + " subsets");
	}
}
