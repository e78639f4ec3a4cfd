/*
 * Grows an annotated interactor set by a breadth-first walk over an interaction map, keeping
 * neighbors whose expression profile correlates, within a closed range, with the average profile
 * of the set's "miRNAs" group. Before the walk, extend decides which "Optimized" group is the
 * miRNA side, by whether "Optimized0" shares any identifier with the given expression ids, and
 * relabels both groups. Accepted nodes are looked up in a reference map, added under the other
 * group's property and tagged "Proteins".
 */
package edu.mitetix.compbio.interaction.finders.extender;

import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ExpressionSimilarityThresholdSubsetExtender implements SubsetExtender {

	private ExtendedDataMatrix _expData = null;
	private MatrixDataAnalyzer _mda = null;

	private float _minCorr;
	private float _maxCorr;

	private InteractionMap _im;
	private Collection<String> _expIds = null;
	private InteractionMap _refMap = null;

	public ExpressionSimilarityThresholdSubsetExtender(ExtendedDataMatrix expData, InteractionMap im, InteractionMap refMap, float minCorr, float maxCorr, Collection<String> expIds) {
		_expData = expData;
		_mda = new MatrixDataAnalyzer(_expData);
		_im = im;
		_maxCorr = maxCorr;
		_minCorr = minCorr;
		_expIds = expIds;
		_refMap = refMap;
	}

	@Override
	public Set<Interactor> extend(AnnotatedInteractorSet is) {

		Set<Interactor> toAdd = new HashSet<Interactor>();

		String toAddProp = null;
		Set<String> opt1 = is.getNodeIdentifiersWithProperty("Optimized0");
		// If no "Optimized0" identifier is in _expIds, Optimized0 becomes the miRNA group and new
		// nodes join Optimized1; otherwise the roles swap.
		if (CollectionUtil.sizeOverlap(opt1, _expIds) == 0) {
			toAddProp = "Optimized1";
			is.setNodeProperty(is.getNodesWithProperty("Optimized0"), "miRNAs");
			is.setNodeProperty(is.getNodesWithProperty("Optimized1"), "Proteins");
		} else {
			toAddProp = "Optimized0";
			is.setNodeProperty(is.getNodesWithProperty("Optimized1"), "miRNAs");
			is.setNodeProperty(is.getNodesWithProperty("Optimized0"), "Proteins");
		}
		Set<String> isMiRNA = is.getNodeIdentifiersWithProperty("miRNAs");
		Set<String> isMRNA = is.getNodeIdentifiersWithProperty("Proteins");

		// Every candidate is correlated against this single averaged profile of the miRNA group.
		float[] mirnaAv = _mda.getAverageProfile(isMiRNA);

		// Seeds are the direct neighbors of the protein group in _im; protein ids missing from _im
		// are skipped, and group members are removed so they are never scored.
		Set<Interactor> adj = new HashSet<Interactor>();
		for (String mrna : isMRNA) {
			Interactor n = _im.getInteractor(mrna);
			if (n == null)
				continue;
			adj.addAll(_im.getAdjacentNodes(n));
		}
		adj.removeAll(_im.getNodes(isMRNA));

		Set<Interactor> burned = new HashSet<Interactor>(_im.getNodes(isMRNA));
		Queue<Interactor> queue = new LinkedBlockingQueue<Interactor>(adj);
		while (!queue.isEmpty()) {
			Interactor n = queue.poll();
			burned.add(n);

			String id = n.getIdentifier();
			int ind = _expData.getProbeIndex(id);
			// A node without an expression probe is dropped and the walk does not expand from it.
			if (ind == -1) {
				continue;
			}
			float[] prof = _expData.getDataRow(ind);
			float corr = VecCalc.calcCorrelationCoefficient(mirnaAv, prof);

			// Both bounds are inclusive: with _minCorr 0.5 and _maxCorr 1.0, a correlation of 0.5
			// is accepted and 0.49 rejected.
			if (corr >= _minCorr && corr <= _maxCorr) {
				Interactor refN = _refMap.getInteractor(n.getIdentifier());
				// Only nodes found in _refMap are added and expanded from, so an in-range node
				// absent there ends the walk on that branch.
				if (refN != null) {
					toAdd.add(refN);
					queue.addAll(CollectionUtil.getSubtraction(_im.getAdjacentNodes(n), burned));
				}
			}
		}

		is.addNodes(toAdd, toAddProp);
		is.setNodeProperty(toAdd, "Proteins");

		return toAdd;
	}
}
