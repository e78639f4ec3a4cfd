/*
 * Scores each set by the average of per-node weights, where a node's weight is looked up by its
 * position in the similarity matrix. Sets are grouped by effective size. The sampler produces a
 * permutation distribution for each size, using the same average evaluator and the connectivity
 * flag. The p-values are counted from each sorted distribution.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CustomWeightAverageSignificanceEvaluator {
	private double[] _weights;
	private int _iters;
	private InteractionMapSampler _sampler;
	private InteractionMap _im;
	private SimilarityMatrix _simMat;
	private boolean _connectivity;
	
	public CustomWeightAverageSignificanceEvaluator(SimilarityMatrix simMat, double[] weights, int iters, InteractionMap im, boolean connectivity){
		this._simMat = simMat;
		_weights = weights;
		_iters = iters;
		_im = im;
		_sampler = new InteractionMapSampler(_im);
		this._connectivity = connectivity;
	}
	

	public float[] evaluate(AbstractList sets, ProgressManager  progMan){
		ArrayList<Integer> sizeSet = new ArrayList<Integer>();
		Integer[] sizeInts = new Integer[sets.size()];
		int[] setToBin = new int[sets.size()] ;
		float[] scores = new float[sets.size()];
		for (int k = 0; k < sets.size(); k++){
			AnnotatedInteractorSet set = (AnnotatedInteractorSet) sets.get(k);
			scores[k] = 0;
			for (Iterator<Interactor> iter = set.getNodes().iterator(); iter.hasNext();){
				Interactor n = iter.next();
				// Nodes the matrix does not know add nothing to the sum.
				int ind = this._simMat.getIndex(n.getIdentifier());
				if (ind == -1)
					continue;
				scores[k] += this._weights[ind];
			}
			int size = set.getEffectiveSize(_simMat.getObjectSet());
			// The divisor is the effective size against the matrix's object set, not the raw node
			// count. A size of 0 is a float division, giving NaN or infinity rather than an
			// exception.
			scores[k]/=size;
			sizeInts[k] = size;
			if (!sizeSet.contains(sizeInts[k])){sizeSet.add(sizeInts[k]);}
			// Distinct sizes are numbered in first-seen order. For example, sizes 3, 7, 3 map to
			// bins 0, 1, 0, matching the rows requested from the sampler.
			setToBin[k] = sizeSet.indexOf(sizeInts[k]);				
		} 
		int[] sizes = new int[sizeSet.size()];
		for (int k = 0 ; k < sizeSet.size() ; k++){
			sizes[k] = sizeSet.get(k).intValue();
		}		
		float[][] perms = _sampler.sampleWithEvaluation(new OnlineCustomWeightAverageEvalutator(this._weights), sizes, this._iters, progMan, this._connectivity);
		for (int k = 0; k < perms.length ; k++){
			Arrays.sort(perms[k]);
		}
		float[] pvals = new float[sets.size()];
		for (int k = 0 ; k < sets.size() ; k++){
			int sizeBin = setToBin[k];
			float[] boots = perms[sizeBin];
			// binarySearch returns the index on a hit and -(insertion point)-1 on a miss, so pos
			// is index + 1 or insertion point + 1. With 100 iters and a score above 95 values:
			// pos 96, above 5, p 0.05. A score above all values gives above 0, which is raised to
			// 1, so p never drops below 1/iters.
			int pos = Arrays.binarySearch(boots, scores[k]);
			pos = pos >= 0 ? pos + 1 : -pos;
			int above = (this._iters - pos) + 1 ;
			if (above == 0) above = 1;
			pvals[k] = (float) above/this._iters;
		}
		return pvals;
	}

	
	
}
