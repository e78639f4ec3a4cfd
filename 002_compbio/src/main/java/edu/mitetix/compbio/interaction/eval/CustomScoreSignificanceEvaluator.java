/*
 * Computes empirical p-values for interactor sets from summed similarity weights, in one of two
 * modes chosen by whether foe weights were given. Without them, each set is scored by its total
 * mate similarity and compared with permutation scores from InteractionMapSampler, grouped by
 * effective size. With them, each set is split into two groups by the two properties, and its
 * score adds both groups' internal mate similarity to the cross-group foe similarity. It is then
 * compared with its own random disjoint group pairs of the same sizes. Observed scores are kept in
 * _scores for getScores after evaluate.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class CustomScoreSignificanceEvaluator {
	private SimilarityMatrix<String> _mateWeights = null;
	private SimilarityMatrix<String> _foeWeights = null;
	private String[] _props = null;
	private int _iters;
	private InteractionMapSampler _sampler;
	private InteractionMap _im;
	private float[] _scores = null;
	
	public CustomScoreSignificanceEvaluator(SimilarityMatrix mateWeights, int iters, InteractionMap im){
		_mateWeights = mateWeights;
		_iters = iters;
		_im = im;
		_sampler = new InteractionMapSampler(im);
	}
	
	public CustomScoreSignificanceEvaluator(SimilarityMatrix mateWeights, SimilarityMatrix foeWeights, int iters, InteractionMap im, String[] props){
		this(mateWeights, iters, im);
		_foeWeights = foeWeights;
		_props = props;
	}
	
	
	/**
	 * One collection returns only its mate total. Two collections need _foeWeights to be set. A
	 * NaN cross term counts as zero, while any other NaN passes through and makes evaluate throw.
	 */
	public float evaluateGroup(Collection[] ids){
		if (ids.length == 1)
			return (float) _mateWeights.getTotalSimilarity(ids[0]);
		else{
			double mates1 = _mateWeights.getTotalSimilarity(ids[0]);
			double mates2 = _mateWeights.getTotalSimilarity(ids[1]);
			double foes = _foeWeights.getTotalSimilarity(ids[0],ids[1]);
			if (Double.isNaN(foes))
				foes = 0;
			return (float) (mates1 + mates2 + foes);
		}
	}
	
	public float[] getScores(){
		return this._scores;		
	}
	
	
	public float[] evaluate(AbstractList sets, ProgressManager  progMan){
		ArrayList<Integer> sizeSet = new ArrayList<Integer>();
		Integer[] sizeInts = new Integer[sets.size()];
		int[] setToBin = new int[sets.size()] ;
		_scores = new float[sets.size()];
		Set<String> allIds = _im.getIdentifiers();
		// Starts with one row per set for the two-group mode. The single-matrix mode replaces it
		// with the sampler's rows, one per distinct size.
		float[][] perms = new float[sets.size()][_iters];
		for (int k = 0; k < sets.size(); k++){
			// Prints progress to standard output every 100 sets.
			if (k%100 == 0)
				System.out.println(k);
			AnnotatedInteractorSet set = (AnnotatedInteractorSet) sets.get(k);
			if (_foeWeights != null){
				Collection[] scaffold = new Collection[2];
				scaffold[0] = set.getNodeIdentifiersWithProperty(_props[0]);
				scaffold[1] = set.getNodeIdentifiersWithProperty(_props[1]);
				_scores[k] = this.evaluateGroup(scaffold);
				if (Float.isNaN(_scores[k]))
					throw new IllegalStateException("NaN score found!");
				int size1 = scaffold[0].size();
				int size2 = scaffold[1].size();
				for (int perm = 0 ; perm < _iters; perm++){
					scaffold[0] = RandomSampler.drawSubset(allIds, size1);
					// Drawing the second group from identifiers outside the first keeps the random
					// groups disjoint, like the property split.
					scaffold[1] = RandomSampler.drawSubset(CollectionUtil.getSubtraction(allIds, scaffold[0]), size2);
					perms[k][perm] = this.evaluateGroup(scaffold);
					if (Float.isNaN(perms[k][perm]))
						throw new IllegalStateException("NaN score in perm!");
				}
				// each set has its own permutation row
				setToBin[k] = k;
			} else{
				_scores[k] = this.evaluateGroup(new Collection[]{set.getNodeIdentifiers()});
				// Distinct effective sizes get bin indices in first-seen order. For example, sizes
				// 5, 8, 5 map to bins 0, 1, 0, with sizes {5, 8}.
				sizeInts[k] = new Integer( set.getEffectiveSize(_mateWeights.getObjects()));
				if (!sizeSet.contains(sizeInts[k])){sizeSet.add(sizeInts[k]);}
				setToBin[k] = sizeSet.indexOf(sizeInts[k]);				
			}
		} 
		if (_foeWeights == null){
			int[] sizes = new int[sizeSet.size()];
			for (int k = 0 ; k < sizeSet.size() ; k++){
				sizes[k] = sizeSet.get(k).intValue();
			}		
			// setToBin indexes rows of this result, so it relies on the sampler returning one row
			// per entry of sizes, in the same order.
			perms = _sampler.sampleWithEvaluation(new OnlineCustomSumEvalutator(_mateWeights), sizes, _iters, progMan, false);
		}
		for (int k = 0; k < perms.length ; k++){
			Arrays.sort(perms[k]);
		}
		float[] pvals = new float[sets.size()];
		for (int k = 0 ; k < sets.size() ; k++){
			int sizeBin = setToBin[k];
			float[] boots = perms[sizeBin];
			pvals[k] = StatUtils.calculateEmpiricPval(_scores[k], perms[sizeBin], this._iters,1);
		}
		return pvals;
	}

}
