/*
 * Scores each annotation set by the ratio of its members' average shortest-path distance with the
 * query genes removed from the network to the average before removal. The sets are then output in
 * reverse of sortWithRanks order. Paths come either from per-set runs or, when
 * precomputeShortestPaths is on, from the inherited origShortest plus one matrix computed with the
 * query nodes inactivated. genes must be set before rankAnnotations, which fills sortedAnnots and
 * the inherited sortedScores and sortedOverlaps.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.AverageShortestPathCoefficient;
import edu.mitetix.compbio.interaction.algo.ShortestPaths;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NetworkDistruptionFunctionRanker extends
		AbstractNetworkDisruptionFunctionRanker {

	public NetworkDistruptionFunctionRanker(AnnotationDB annot,
			InteractionMap im, int minDirectTargets) {
		super(annot, im, minDirectTargets);
	}

	@Override
	public String getName() {
		return "Network simple disruption ranker";
	}

	public void rankAnnotations(final Set<String> bgSet,
			final AbstractList<AnnotationSet> considered,
			AbstractList<String> sortedAnnots) throws IOException {
		sortedScores = new ArrayList<Double>();
		sortedOverlaps = new ArrayList<Integer>();

		AverageShortestPathCoefficient aspc = new AverageShortestPathCoefficient();
		aspc.setGraph(im);

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> scores = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count = 0;

		// One run over the union of all considered sets' nodes minus the query nodes, with the
		// query nodes inactivated, serves every set through extractMatrix. withoutShortest is left
		// untouched when precomputation is off.
		if (precomputeShortestPaths) {
			Set<Interactor> relevant = new HashSet<Interactor>();
			for (AnnotationSet as : considered) {
				relevant.addAll(im.getNodes(as.getGenes()));
			}
			relevant.removeAll(im.getNodes(genes));
			ShortestPaths spathsAfter = new ShortestPaths(im, relevant,
					ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
			spathsAfter.getFastGraph().inactivate(im.getNodes(genes));
			withoutShortest = spathsAfter.computeAllShortestPaths();
		}

		for (AnnotationSet as : considered) {
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), genes);
			// A set below minDirectTargets gets 1.0, the value an unchanged average would give.
			if (overlap < minDirectTargets) {
				scores.add(1.0);
			} else {
				Set<Interactor> nodes = im.getNodes(as.getGenes());

				SimilarityMatrix<Interactor> origDistMat = null;
				if (precomputeShortestPaths) {
					origDistMat = origShortest.extractMatrix(nodes);
				} else {
					ShortestPaths spaths = new ShortestPaths(im, nodes,
							ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
					origDistMat = spaths.computeAllShortestPaths();
				}
				// Unreachable pairs become the node count; diam, the largest distance after that,
				// then replaces pairs that the removal disconnects.
				origDistMat.replaceInfinites(nodes.size());
				double origAverage = origDistMat.getAverageSimilarity();
				double diam = origDistMat.getMaximumAbsoluteValue();

				Set<Interactor> remaining = im.getNodes(CollectionUtil
						.getSubtraction(as.getGenes(), genes));
				SimilarityMatrix<Interactor> newDistMat = null;
				if (precomputeShortestPaths) {
					newDistMat = withoutShortest.extractMatrix(remaining);
				} else {
					ShortestPaths spaths = new ShortestPaths(im, remaining,
							ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
					spaths.getFastGraph().inactivate(im.getNodes(genes));
					newDistMat = spaths.computeAllShortestPaths();
				}
				newDistMat.replaceInfinites((float) diam);

				double sum = newDistMat.getTotalSimilarity(remaining);
				// Adding inter distances
				sum += diam
						* 2.0
						* (overlap
								* (remaining.size()) + overlap * (overlap - 1)
							/ 2);
				// Example: 5 nodes, 2 of them removed, 3 remaining and diam 4. The removed members
				// add 4*2.0*(2*3+1)=56 to the remaining pairs' total, and the sum is divided by
				// the 10 pairs of the full set.
				double newAverage = sum
						/ (nodes.size() * (nodes.size() - 1) / 2.0);
				double ratio = newAverage / origAverage;
				// A ratio under one throws IllegalStateException and ends the whole ranking.
				if (ratio < 1) {
					origAverage = origDistMat.getAverageSimilarity();
					sum = newDistMat.getTotalSimilarity(remaining);
					sum += diam
							* 2.0
							* (overlap
									* (remaining.size()) + overlap
								* (overlap - 1) / 2);
					newAverage = sum / (nodes.size() * (nodes.size() - 1) / 2.0);
					throw new IllegalStateException("Something is wrong with the disruption analysis");
				}

				double score = ratio;
				scores.add(score);
			}
			overlaps.add(overlap);
			count++;
		}

		float[] psArr = new float[scores.size()];
		for (int k = 0; k < psArr.length; k++) {
			psArr[k] = scores.get(k).floatValue();
		}

		int[] ranks = VecCalc.sortWithRanks(psArr);
		// Walking backwards reverses the sortWithRanks order; the shared rank index keeps names,
		// scores and overlaps aligned.
		for (int k = ranks.length - 1; k >= 0; k--) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedScores.add(scores.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}
}
