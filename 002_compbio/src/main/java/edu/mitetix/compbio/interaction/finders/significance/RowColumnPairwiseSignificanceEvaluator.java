/*
 * Tests whether two node sets interact in a similarity matrix: each matrix row is ranked once up
 * front, then in both directions every row node's ranks over the other set's columns go through a
 * rank-sum test. Each direction's row p-values are pooled, and the larger pooled value is
 * returned. The constructor fills the ranks, so later matrix changes need another initRanks call.
 */
package edu.mitetix.compbio.interaction.finders.significance;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.Stat;
import edu.mitetix.compbio.math.VecCalc;

import java.util.Collection;
import java.util.Set;

public class RowColumnPairwiseSignificanceEvaluator implements PairwiseWeightSignificanceEvalator{
	
protected SimilarityMatrix<String> _weightMat = null;
	
	/**
	 * Row k holds the ranks of row k's similarities, indexed by column.
	 */
	float[][] _ranks = null;

	public RowColumnPairwiseSignificanceEvaluator(SimilarityMatrix<String> weightMat){
		_weightMat = weightMat;
		initRanks();
	}
	
	public void initRanks(){
		_ranks = new float[_weightMat.size()][];
		for(int k = 0; k < _weightMat.size(); k++){
			_ranks[k] = VecCalc.calcRanks(_weightMat.getSimilarities()[k]);
		}
	}
	
	
	/**
	 * For each direction, tests every row node's ranks against the column nodes
	 * with a two-sided Wilcoxon rank-sum test, combines the row p-values,
	 * and returns the larger of the two combined p-values.
	 */

	@Override
	public double computePValue(Set<Interactor> ids1, Set<Interactor> ids2) {
		double[] finalPs = new double[2];
		// With an empty set there is nothing to test, so no significance is reported.
		if(ids1.isEmpty() || ids2.isEmpty()){
			return 1.0;
		}
		for(int test = 0; test < 2; test++){
			// Pass 0 takes ids1 as rows and ids2 as columns; pass 1 swaps them.
			Collection<Interactor> rowNodes = ((test == 0) ? ids1 : ids2);
			Collection<Interactor> colNodes = ((test == 1) ? ids1 : ids2);
			double[] ps = new double[rowNodes.size()];
			int count = 0;
			for(Interactor rowN : rowNodes){
				int ind = _weightMat.getIndex(rowN.getIdentifier());
				float rankSum = 0;
				for(Interactor n : colNodes){
					rankSum += _ranks[ind][_weightMat.getIndex(n.getIdentifier())] + 1;
				}
				// 2: two-sided test
				ps[count++] = NonParamTests.wilcoxonRankSumTest(_ranks.length, colNodes.size(), (int)rankSum, 2);
			}
			finalPs[test] = computeZTransP(ps);
		}
		// Taking the maximum means the result is small only when both directions are significant.
		return Math.max(finalPs[0],finalPs[1]);
	}

	// Combines the p-values with equal weights
	public double computeZTransP(double[] pvals){
		// Every p-value gets weight 1, and the count passed on is the number of row p-values.
		double[] weights = new double[pvals.length];
		for(int k = 0; k < pvals.length; k++){
			weights[k] = 1;
		}
		return Stat.combinePvals(pvals, weights, pvals.length);
		
	}
	
}
