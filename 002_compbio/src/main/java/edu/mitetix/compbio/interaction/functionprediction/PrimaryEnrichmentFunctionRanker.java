/*
 * Ranks annotation sets by a hypergeometric value computed from the background size, each set's
 * size, the query size and their overlap. setGenes must run before rankAnnotations, which adds
 * titles in sortWithRanks order and stores the matching values and overlaps in fields read by the
 * getters. getSortedScores and getSortedPValues return the same list.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Set;

/**
 * Ranks annotation sets by the hypergeometric enrichment P-value of their
 * overlap with the given genes.
 */
public class PrimaryEnrichmentFunctionRanker implements FunctionRanker {
	Set<String> genes = null;
	/**
	 * Null until the first rankAnnotations call, which replaces it with a fresh list each time.
	 */
	AbstractList<Double> sortedPValues = null;
	AbstractList<Integer> sortedOverlaps = null;

	AnnotationDB annot = null;

	/**
	 * @param annot
	 *            the annotations used for the ranking.
	 */
	public PrimaryEnrichmentFunctionRanker(AnnotationDB annot) {
		this.annot = annot;
	}

	@Override
	public String getName() {
		return "Primary targets enrichment ranker";
	}

	public void setGenes(Set<String> genes) {
		this.genes = genes;
	}

	public void rankAnnotations(Set<String> bgSet,
			AbstractList<AnnotationSet> considered,
			AbstractList<String> sortedAnnots) throws IOException {
		sortedPValues = new ArrayList<Double>();
		sortedOverlaps = new ArrayList<Integer>();

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> ps = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count = 0;

		for (AnnotationSet as : considered) {
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), genes);
			overlaps.add(overlap);
			// Passes the background, set and query sizes along with the overlap; the final flag is
			// always false here.
			ps.add(HashedHypergeometic.compute(bgSet.size(),
					as.getGenes().size(), genes.size(), overlap, false));
			count++;
		}

		float[] psArr = new float[ps.size()];
		for (int k = 0; k < psArr.length; k++) {
			psArr[k] = ps.get(k).floatValue();
		}

		// The forward walk keeps the sortWithRanks order, and one rank index keeps titles, values
		// and overlaps aligned.
		int[] ranks = VecCalc.sortWithRanks(psArr);
		for (int k = 0; k < ranks.length; k++) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedPValues.add(ps.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}

	public AbstractList<Integer> getSortedOverlaps() {
		return sortedOverlaps;
	}

	public AbstractList<Double> getSortedPValues() {
		return sortedPValues;
	}

	/**
	 * Returns the same list object as getSortedPValues.
	 */
	public AbstractList<Double> getSortedScores() {
		return sortedPValues;
	}
}
