/*
 * Drops modules whose score p-value exceeds a threshold. Scores and p-values come from a custom
 * significance evaluator built on separate mate and foe weight matrices, the background
 * interaction map and node properties. Each module also gets both values stored as attributes,
 * which are then registered on the list.
 */
package edu.mitetix.compbio.interaction.finders.filter;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.eval.CustomScoreSignificanceEvaluator;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.ArrayList;

public class MatesFoesScorePValueFilter implements ModuleFilter {

	private float _thres = 0.05f;

	private SimilarityMatrix _mateWeights = null;
	private SimilarityMatrix _foeWeights = null;
	private InteractionMap _im = null;
	private String[] _props = null;

	private ProgressManager _progMan = new ProgressManager(true);

	public MatesFoesScorePValueFilter(float thres, SimilarityMatrix mateWeights, SimilarityMatrix foeWeights, InteractionMap im, String[] props) {
		_thres = thres;
		_mateWeights = mateWeights;
		_foeWeights = foeWeights;
		_props = props;
		_im = im;
	}

	@Override
	public void filter(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm) {
		System.out.println("Filtering subsets by their score...");

		CustomScoreSignificanceEvaluator sse = new CustomScoreSignificanceEvaluator(_mateWeights, _foeWeights, 1000, _im, _props);
		float[] pvals = sse.evaluate(sm.getModules(), _progMan);
		float[] scores = sse.getScores();

		// A copy is iterated so index k keeps matching pvals and scores, which follow the order of
		// sm.getModules(), while modules are removed from sm.
		ArrayList<AnnotatedInteractorSet> tempList = new ArrayList<AnnotatedInteractorSet>(sm.getModules());
		int filtered = 0;

		for (int k = 0; k < tempList.size(); k++) {
			AnnotatedInteractorSet set = tempList.get(k);
			// A p-value exactly equal to _thres is kept.
			if (pvals[k] > _thres) {
				sm.removeSubset(set);
				filtered++;
			}

			// Attributes are set on removed modules as well as kept ones.
			set.setAttribute("Module score", scores[k]);
			set.setAttribute("Module weight p-value", pvals[k]);
		}
		System.out.println("Score filter removed " + filtered + " subsets");
		sm.addSupportedAttribute("Module weight p-value");
		sm.addSupportedAttribute("Module score");
	}
}
