package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Generates seeds for module finding from pairs of neighbors in the network: every node that
 * has a row in the similarity matrix starts a seed, which then grows greedily by the forward
 * neighbors (those with a later row) that score best against it.
 *
 * @param <T> the type of the seed members
 */
public class SeedGenerator<T> {

	/**
	 * How a candidate is scored against the seed.
	 * SUM_SEED_SCORE: the sum of its similarities to all the seed members.
	 */
	public enum SeedScore {SUM_SEED_SCORE};

	/**
	 * CONFINED_SUBSET: the seed is the root and its best neighbors, seedSize nodes at most.
	 * NON_CONFINED_SUBSET: the seed takes every neighbor of any of its members that scores
	 * above the minimum score, up to the maximal seed size.
	 */
	public enum SeedConfinement {CONFINED_SUBSET, NON_CONFINED_SUBSET};

	private InteractionMap _im;
	private SimilarityMatrix<String> _simMat;
	private int[] _index2Index;
	private SeedScore _score;
	private SeedConfinement _confinement;

	/**
	 * @param im - the network
	 * @param simMat - the similarities
	 * @param index2Index - maps an interactor index to its row in simMat, or -1 when it has none
	 * @param score - how candidates are scored
	 * @param confinement - where candidates are taken from
	 */
	public SeedGenerator(InteractionMap im, SimilarityMatrix<String> simMat, int[] index2Index,
						 SeedScore score, SeedConfinement confinement) {
		_im = im;
		_simMat = simMat;
		_index2Index = index2Index;
		_score = score;
		_confinement = confinement;
	}

	/**
	 * @param seedSize - the size of a seed of confined subsets
	 * @param minSim - a neighbor is a candidate only when its similarity to the seed member it
	 * neighbors is at least minSim
	 * @param minScore - a candidate joins only with a score above minScore
	 * @param maxSeedSize - the maximal seed size
	 * @return the distinct seeds of at least two nodes
	 */
	public AbstractList<AnnotatedInteractorSet> generateAllPairsSeeds(int seedSize, float minSim, float minScore, int maxSeedSize) {
		return generateSeeds(seedSize, minSim, minScore, maxSeedSize, Double.NaN, null);
	}

	/**
	 * As generateAllPairsSeeds, but a candidate joins only when its edges into the seed weigh
	 * at least minCutWeight in total. Since this holds for every node added, no cut of a seed
	 * weighs less than minCutWeight. Edges without a weight count as 0.
	 */
	public AbstractList<AnnotatedInteractorSet> generateAllPairsSeedsWithConfinedCut(int seedSize, float minSim, float minScore,
			int maxSeedSize, double minCutWeight, Map<Interaction, Double> edgeWeights) {
		return generateSeeds(seedSize, minSim, minScore, maxSeedSize, minCutWeight, edgeWeights);
	}

	private AbstractList<AnnotatedInteractorSet> generateSeeds(int seedSize, float minSim, float minScore,
			int maxSeedSize, double minCutWeight, Map<Interaction, Double> edgeWeights) {
		AbstractList<AnnotatedInteractorSet> out = new ArrayList<AnnotatedInteractorSet>();
		HashSet<Set<Interactor>> found = new HashSet<Set<Interactor>>();

		int maxSize = maxSeedSize;
		if (_confinement == SeedConfinement.CONFINED_SUBSET)
			maxSize = Math.min(seedSize, maxSeedSize);

		for (Interactor root : _im.getNodes()) {
			int rootRow = getRow(root);
			if (rootRow == -1)
				continue;

			Set<Interactor> seed = new LinkedHashSet<Interactor>();
			seed.add(root);
			Set<Interactor> candidates = new HashSet<Interactor>();
			addCandidates(root, rootRow, seed, candidates, minSim);

			while (seed.size() < maxSize && !candidates.isEmpty()) {
				Interactor best = null;
				float bestScore = Float.NEGATIVE_INFINITY;
				for (Interactor cand : candidates) {
					if (edgeWeights != null && getWeightInto(cand, seed, edgeWeights) < minCutWeight)
						continue;
					float score = getScore(cand, seed);
					if (score > bestScore) {
						bestScore = score;
						best = cand;
					}
				}
				if (best == null || !(bestScore > minScore))
					break;

				seed.add(best);
				candidates.remove(best);
				if (_confinement == SeedConfinement.NON_CONFINED_SUBSET)
					addCandidates(best, rootRow, seed, candidates, minSim);
			}

			if (seed.size() > 1 && found.add(new HashSet<Interactor>(seed)))
				out.add(new AnnotatedInteractorSet(_im, root.getIdentifier(), new HashSet<Interactor>(seed)));
		}
		return out;
	}

	/**
	 * Adds the forward neighbors of member that are similar enough to it.
	 */
	private void addCandidates(Interactor member, int rootRow, Set<Interactor> seed, Set<Interactor> candidates, float minSim) {
		int memberRow = getRow(member);
		for (Interactor nei : _im.getAdjacentNodes(member)) {
			int row = getRow(nei);
			if (row <= rootRow || seed.contains(nei))
				continue;
			if (_simMat.getSimilarity(memberRow, row) >= minSim)
				candidates.add(nei);
		}
	}

	private float getScore(Interactor cand, Set<Interactor> seed) {
		int row = getRow(cand);
		float sum = 0;
		for (Interactor n : seed) {
			float sim = _simMat.getSimilarity(row, getRow(n));
			if (!Float.isNaN(sim))
				sum += sim;
		}
		return sum;
	}

	private double getWeightInto(Interactor cand, Set<Interactor> seed, Map<Interaction, Double> edgeWeights) {
		double sum = 0;
		for (Interactor nei : _im.getAdjacentNodes(cand)) {
			if (seed.contains(nei)) {
				Double w = edgeWeights.get(_im.getInteraction(cand, nei));
				if (w != null)
					sum += w;
			}
		}
		return sum;
	}

	private int getRow(Interactor n) {
		if (n.getIndex() < 0 || n.getIndex() >= _index2Index.length)
			return -1;
		return _index2Index[n.getIndex()];
	}
}
