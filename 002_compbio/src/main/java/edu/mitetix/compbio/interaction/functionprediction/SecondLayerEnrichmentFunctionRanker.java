/*
 * Ranks annotation sets by hypergeometric enrichment against the network neighbours of the query
 * genes rather than the genes themselves. Each rankAnnotations call rebuilds that layer from the
 * interaction map and adds the query genes when asked to. It then scores every set's overlap with
 * the layer and sorts the results the same way as the primary ranker. The layer from the latest
 * call stays in a field for getLayerGenes.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SecondLayerEnrichmentFunctionRanker implements FunctionRanker {
	Set<String> genes = null;
	AbstractList<Double> sortedPValues = null;
	AbstractList<Integer> sortedOverlaps = null;
	InteractionMap im = null;
	/**
	 * When true, the query genes themselves are merged into the layer.
	 */
	boolean includePrimary = false;
	/**
	 * Layer from the latest ranking; null before the first call.
	 */
	Set<String> second = null;

	AnnotationDB annot = null;

	public SecondLayerEnrichmentFunctionRanker(AnnotationDB annot,
			InteractionMap im, boolean includePrimary) {
		this.annot = annot;
		this.im = im;
		this.includePrimary = includePrimary;
	}

	@Override
	public String getName() {
		return "Secondary targets enrichment ranker";
	}

	public void setGenes(Set<String> genes) {
		this.genes = genes;
	}

	public void rankAnnotations(Set<String> bgSet,
			AbstractList<AnnotationSet> considered,
			AbstractList<String> sortedAnnots) throws IOException {
		// Rebuilt on every call because genes may change between calls. Without includePrimary, a
		// query gene is in the layer only if it is adjacent to some query node.
		second = getSecondLayer(genes);
		if (includePrimary) {
			second.addAll(genes);
		}
		sortedPValues = new ArrayList<Double>();
		sortedOverlaps = new ArrayList<Integer>();

		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> ps = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count = 0;

		for (AnnotationSet as : considered) {
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), second);
			overlaps.add(overlap);
			// The layer size replaces the query size, so the test matches the overlap counted just
			// above.
			ps.add(HashedHypergeometic.compute(bgSet.size(),
					as.getGenes().size(), second.size(), overlap, false));
			count++;
		}

		float[] psArr = new float[ps.size()];
		for (int k = 0; k < psArr.length; k++) {
			psArr[k] = ps.get(k).floatValue();
		}

		int[] ranks = VecCalc.sortWithRanks(psArr);
		for (int k = 0; k < ranks.length; k++) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedPValues.add(ps.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}

	/**
	 * Unions the identifiers of every node adjacent to each query node, and the HashSet collapses
	 * duplicates. The result is a new set, so adding the query genes in rankAnnotations changes
	 * only this copy.
	 */
	public Set<String> getSecondLayer(Set<String> genes) {
		Set<String> out = new HashSet<String>();
		Set<Interactor> nodes = im.getNodes(genes);
		for (Interactor n : nodes) {
			out.addAll(InteractionMap.getIdentifiers(im.getAdjacentNodes(n)));
		}
		return out;
	}

	public AbstractList<Integer> getSortedOverlaps() {
		return sortedOverlaps;
	}

	public AbstractList<Double> getSortedPValues() {
		return sortedPValues;
	}

	public AbstractList<Double> getSortedScores() {
		return sortedPValues;
	}

	/**
	 * Returns the set built by the latest rankAnnotations call; the next call replaces it.
	 */
	public Set<String> getLayerGenes() {
		return second;
	}
}
