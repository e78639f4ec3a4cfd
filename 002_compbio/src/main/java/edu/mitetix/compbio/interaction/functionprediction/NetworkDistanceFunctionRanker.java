/*
 * Ranks annotation sets by a network-distance score between each set and the query genes, using
 * the inherited prepareDistanceMap and computeScore. A distance map built once over all considered
 * sets is shared by every score. Titles, scores and overlaps are gathered index-aligned and then
 * reordered together. Unlike the disruption rankers, the output keeps the order sortWithRanks
 * returns, with no reversal.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.AverageShortestPathCoefficient;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class NetworkDistanceFunctionRanker extends
		AbstractNetworkDistanceFunctionRanker {

	public NetworkDistanceFunctionRanker(AnnotationDB annot, InteractionMap im,
			int minDirectTargets) {
		super(annot, im, minDirectTargets);
	}

	@Override
	public String getName() {
		return "Network simple distance ranker";
	}

	@Override
	public void rankAnnotations(Set<String> bgSet,
			AbstractList<AnnotationSet> considered,
			AbstractList<String> sortedAnnots) throws IOException {
		sortedScores = new ArrayList<Double>();
		sortedOverlaps = new ArrayList<Integer>();

		AverageShortestPathCoefficient aspc = new AverageShortestPathCoefficient();
		aspc.setGraph(im);

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> scores = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count = 0;

		// Built once before the loop, so every computeScore call reuses the same distances instead
		// of recomputing them per set.
		Map<Node, Map<Node, Integer>> distMap = prepareDistanceMap(considered);
		for (AnnotationSet as : considered) {
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), genes);
			double score = computeScore(as, overlap, distMap);
			scores.add(score);
			overlaps.add(overlap);
			count++;
		}

		float[] psArr = new float[scores.size()];
		for (int k = 0; k < psArr.length; k++) {
			psArr[k] = scores.get(k).floatValue();
		}

		// The forward walk keeps the sortWithRanks order, and one rank index reorders names,
		// scores and overlaps together.
		int[] ranks = VecCalc.sortWithRanks(psArr);
		for (int k = 0; k < ranks.length; k++) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedScores.add(scores.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}
}
