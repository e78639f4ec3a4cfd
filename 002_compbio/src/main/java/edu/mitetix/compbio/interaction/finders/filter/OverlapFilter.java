/*
 * Removes modules that overlap an already kept module. Modules are visited in an order set by a
 * numeric merit attribute; each is split into node groups, either all nodes or one group per given
 * property, and dropped if every one of its groups pairs with a distinct group of some kept module
 * whose overlap coefficient reaches the threshold. Groups of kept modules are stored in passed,
 * and removals are applied only at the end.
 */
package edu.mitetix.compbio.interaction.finders.filter;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A module filer which removed overlapping modules. Only the high scoring
 * module is kept.
 */
public class OverlapFilter implements ModuleFilter {

	private String _meritProperty = null;
	private float _maxOverlapThres = 1.0f;
	private OverlapAnalysis.OverlapCoefficient _overlapCoef = OverlapAnalysis.OverlapCoefficient.DICE;

	private String[] _props = null;

	/**
	 * Constructor
	 * 
	 * @param maxOverlap
	 *            overlap coefficient at which two modules count as overlapping
	 * @param meritProperty
	 *            how modules compared against each other
	 * @param props
	 *            node properties whose node groups are compared, or null for all nodes
	 * @param coef
	 *            the overlap coefficient to use
	 */
	public OverlapFilter(float maxOverlap, String meritProperty, String[] props, OverlapAnalysis.OverlapCoefficient coef) {
		_maxOverlapThres = maxOverlap;
		_meritProperty = meritProperty;
		_props = props;
		_overlapCoef = coef;
	}

	@Override
	public void filter(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm) {

		if (sm.size() == 0)
			return;

		float[] scores = new float[sm.size()];

		for (int k = 0; k < sm.size(); k++) {
			AnnotatedInteractorSet is = sm.getSubset(k);
			// Every module must carry the merit attribute as a Number; a missing one throws before
			// anything is removed.
			Number n = (Number) is.getAttribute(_meritProperty);
			if (n == null)
				throw new IllegalStateException("No merit property (" + _meritProperty + ") for " + is);
			scores[k] = n.floatValue();
		}

		int[] ranks = VecCalc.sortWithRanks(scores);

		AbstractList<Collection[]> passed = new ArrayList<Collection[]>();

		AbstractList<AnnotatedInteractorSet> toremove = new ArrayList<AnnotatedInteractorSet>();

		// Marks groups of the kept module already paired, so two groups of the current module
		// cannot match the same one; one entry suffices when all nodes form a single group.
		boolean[] used = _props == null ? new boolean[1] : new boolean[_props.length];

		// ranks is walked from its last entry down, and that order decides which of two
		// overlapping modules is kept.
		for (int k = ranks.length - 1; k >= 0; k--) {
			AnnotatedInteractorSet is = sm.getSubset(ranks[k]);

			Collection[] sets1 = null;
			if (_props == null) {
				sets1 = new Collection[] { is.getNodes() };
			} else {
				sets1 = is.getNodesWithProperties(_props);
			}

			boolean pass = true;

			for (Collection[] passedSets : passed) {
				Arrays.fill(used, false);
				boolean matched = true;
				// Greedy pairing: each group takes the first unused kept group whose coefficient
				// is at least _maxOverlapThres. With props {A,B}, if A matches but B finds no
				// partner, the module survives this comparison and is checked against the next
				// kept module.
				l1: for (int l1 = 0; l1 < sets1.length; l1++) {
					boolean matchedThis = false;
					for (int l2 = 0; l2 < passedSets.length; l2++) {
						if (used[l2])
							continue;

						int overlap = CollectionUtil.sizeOverlap(sets1[l1], passedSets[l2]);
						float oscore = OverlapAnalysis.computeCoefficient(_overlapCoef, overlap, sets1[l1].size(), passedSets[l2].size());
						if (oscore >= _maxOverlapThres) {
							matchedThis = true;
							used[l2] = true;
							break;
						}
					}
					if (!matchedThis) {
						matched = false;
						break l1;
					}
				}

				if (matched) {
					pass = false;
					break;
				}
			}

			if (!pass) {
				toremove.add(is);
			} else {
				passed.add(sets1);
			}
		}

		System.out.println("Filtering out " + toremove.size() + " overlapping subsets. " + passed.size() + " passed the filter");
		// Deferred until the end because sm.getSubset(ranks[k]) relies on the original positions
		// of the modules.
		sm.removeSubsets(toremove);
	}
}
