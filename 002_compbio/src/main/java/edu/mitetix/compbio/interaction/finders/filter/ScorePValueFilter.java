package edu.mitetix.compbio.interaction.finders.filter;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;

import java.util.Iterator;

/**
 * A module filter which eliminates modules that do not satisfy their assigned
 * P-value score cutoff.
 */
public class ScorePValueFilter implements ModuleFilter {

	private float _thres = 0.05f;

	private SimilarityMatrix _sims = null;
	private InteractionMap _im = null;

	/**
	 * Constructor
	 * 
	 * @param thres
	 *            cutoff p-values of modules
	 * @param sims
	 *            a similarity matrix representing the entire set of genes
	 * @param im
	 *            background interaction map
	 */
	public ScorePValueFilter(float thres, SimilarityMatrix sims, InteractionMap im) {
		_thres = thres;
		_sims = sims;
		_im = im;
	}

	@Override
	public void filter(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm) {

		SimilarityWeightsAnalysis<AnnotatedInteractorSet> swa = new SimilarityWeightsAnalysis<AnnotatedInteractorSet>();
		// Uses a fixed 1000 sampling iterations for every module.
		swa.computeCustomSumScoreSignificance(sm, _sims, _im, 1000);

		Iterator<AnnotatedInteractorSet> i = sm.subsetIterator();
		int filtered = 0;

		while (i.hasNext()) {
			AnnotatedInteractorSet is = i.next();
			// Modules without a p-value attribute are kept.
			if (is.getAttribute("Module weight p-value") == null)
				continue;
			float pval = ((Number) is.getAttribute("Module weight p-value")).floatValue();

			// A p-value equal to the threshold passes.
			if (pval > _thres) {
				i.remove();
				filtered++;
			}
		}

		System.out.println("Score filter removed " + filtered + " subsets");
	}
}
