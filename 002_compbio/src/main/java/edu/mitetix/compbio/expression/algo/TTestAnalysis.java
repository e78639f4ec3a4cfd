package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.math.HelperFuncs;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * This class performs two-series t-test based analysis. Given significance
 * threshold, the family wise/ FDR multiple testing correction can be calculated.
 * For -log2/log2 data, the class supports series ratio/ difference based analysis.
 * Also supports a single sample t-test and the wilcoxon rank sum test.
 */
public class TTestAnalysis {
	
	/**
	 * RATIO and DIFFERENCE give 0/1 p-values from a cutoff. TTEST and WILCOXON give real p-values.
	 */
	public static enum StatisticalTest {
		RATIO, 
		DIFFERENCE, 
		TTEST,
		WILCOXON;
		
	    }

	/**
	 * UP_REGULATED means series1 above series2, or above zero for a single sample. A one-sided
	 * direction halves t-test p-values.
	 */
	public static enum Direction {
		DIFFERENTIALLY_REGULATED,
		DOWN_REGULATED,
		UP_REGULATED;
	    }
	
	/**
	 * PAIRED needs equal-sized series whose columns line up by position.
	 */
	public static enum TTestType {
		EQUAL_VARIANCE,
		PAIRED,
		UNEQUAL_VARIANCE;
	    }
	
	
	protected Direction _direction = Direction.DIFFERENTIALLY_REGULATED;

	protected MultipleTestingCorrection multTestCorr = MultipleTestingCorrection.NO_CORRECTION;
	
	protected double[] _pvals = null; 
	protected float[] _ratios = null;
	protected float[] _diffs = null; 
	protected float[] _mean1 = null; 
	protected float[] _mean2 = null;
	protected float[] _scores = null;
	protected StatisticalTest _test = StatisticalTest.TTEST;
	protected TTestType _ttestType = TTestType.EQUAL_VARIANCE; 
	
	/**
	 * Tolerance for treating both the pooled variance and the mean gap as zero.
	 */
	final static float EPSILON = (float) 1e-6;
		
	
	public static double getTTestPValue(double tstat, int df)
	// probability (Q) for the Student t-distribution with df degrees of freedom. 
	// Can be used for a two-tail test (just plug in t instead of abs(t)). 
	// One-tail test use Q/2.
	
	{
		// Two-tailed probability from the regularized incomplete beta at df/(df+t^2). t is
		// squared, so its sign never matters. tstat is a double, so the division is not integer.
		// For df=10 and t=2 the point is 10/14, about 0.714.
		return HelperFuncs.betai(0.5*df, 0.5, df/(df+tstat*tstat));
	}
	
	
	public TTestAnalysis(StatisticalTest test, MultipleTestingCorrection method, Direction direction) {
		super();
		this.multTestCorr = method;
		this._direction = direction;
		this._test = test;
	}
	
	
	/**
	 * Raw sum, not divided by the count. Callers pick n-1 or n1+n2-2.
	 */
	protected static float calcSquareDeviations(float [] vec, float mean)
	
	// calculate sum of squared deviations
	{
		float sum = 0;
		
		for(int k = 0; k < vec.length; k++)
			sum += (vec[k] - mean) * (vec[k] - mean);
		
		return sum;	
	}


	/**
	 * Reallocates all per-probe arrays, indexed by probe, and the getters return them. Set the
	 * t-test type beforehand, because it fixes both the score formula and the df.
	 */
	public void calculatePValues(MatrixData data, String[] sers1, String[] sers2, double thres)
	/**
	 * Calculates p-values according to the required statistical test. These
	 * are kept in p-values structure and later ranked and threshold.
	 */
	
	// warning: fold change is currently calculates as mean of series2 / mean of series1
	{
		_pvals = new double[data.sizeProbes()];
		_scores = new float[data.sizeProbes()];
		_ratios = new float[data.sizeProbes()];
		_diffs = new float[data.sizeProbes()];
		_mean1 = new float[data.sizeProbes()];
		_mean2 = new float[data.sizeProbes()];	
		
		// find what columns in the data matrix are in series1/2
		
		int df = -1, count1 = 0, count2 = 0, n1 = 0, n2 = 0;
		
		// count number of elements in each booth
		for(int k = 0; k < data.sizeConditions(); k++) {
				for(int j = 0; j < sers1.length; j++)
					if (data.getConditionSeries(k) != null && data.getConditionSeries(k).equals(sers1[j]))
						n1++;
				for(int j = 0; j < sers2.length; j++)
					if (data.getConditionSeries(k) != null && data.getConditionSeries(k).equals(sers2[j]))
						n2++;
		}
		
		int [] inds1 = new int [n1], inds2 = new int [n2];
		float [] vec1 = new float [n1], vec2 = new float [n2];
		 
		count1 = 0;
		count2 = 0;
		
		for(int i = 0; i < data.sizeConditions(); i++) {				  
			for(int j = 0; j < sers1.length; j++) {
				if(data.getConditionSeries(i) != null && data.getConditionSeries(i).equals(sers1[j])) {
					// A condition is added once for each matching name in sers1. The counting loop
					// above uses the same rule, so inds1 is filled exactly. A condition named in
					// both series lands in both.
					inds1[count1++] = i;	
				}
			}
			
			for(int j = 0; j < sers2.length; j++)
				if(data.getConditionSeries(i) != null && data.getConditionSeries(i).equals(sers2[j]))
					inds2[count2++] = i;	
		}
				
		switch(_ttestType) {
		
			case EQUAL_VARIANCE:
			case UNEQUAL_VARIANCE:
				// Starting df. For unequal variance it is replaced per probe below.
				df = (n1+n2-2);
			break;
	
			case PAIRED:
				df = n1-1;
			break;		
		}
		
		// Checked after df is set. Empty series already got zero-length arrays.
		if (n1 == 0 || n2 == 0)
			throw new IllegalStateException("One of the compared series is empty!");
		
		// diffs pairs vec1[j] with vec2[j] by column order, so both series need the same length.
		if (_ttestType.equals(TTestType.PAIRED) && n1 != n2)
			throw new IllegalStateException("Can't do a pair t-test on unequal size samples!");
									
		
		for(int k = 0; k < data.sizeProbes(); k++)	{			
			int debug = 0;
			
			if (k==12654)
				debug = 1;		
			
			float [] prof = data.getDataRow(k);
			
			for(int j = 0; j < n1; j++) {
				vec1[j] = prof[inds1[j]];
			}	
				
			for(int j = 0; j < n2; j++) {
				vec2[j] = prof[inds2[j]];
			}
				
			_scores[k] = 0;
	
			switch(_ttestType) {	
			
				case EQUAL_VARIANCE:
				case UNEQUAL_VARIANCE:
					if (data.getProbeId(k).equals("1435104_at")) {
						int i = 1;
					}
					_scores[k] = (float) computeTStatistic(vec1, vec2, _direction, _ttestType.equals(TTestType.EQUAL_VARIANCE));
				break;
		
				case PAIRED:
					float[] diffs = new float[n1];
					for (int j = 0; j < n1; j++)
						diffs[j] = (vec1[j] - vec2[j]);
					float mean = VecCalc.average(diffs);
					double std = Math.sqrt(calcSquareDeviations(diffs,mean) / (n1-1));	
					// The paired t is mean/(sd/sqrt(n)). For diffs 1,2,3: mean 2, sd 1, t is about
					// 3.46.
					if ((_direction.equals(Direction.UP_REGULATED) && mean < 0) || (_direction.equals(Direction.DOWN_REGULATED) && mean > 0))
						_scores[k] = 0;
					else
						_scores[k] = (float) ((mean / std) * Math.sqrt(n1));
				break;
					
			}					
				
			_mean1[k] = VecCalc.average(vec1);
			_mean2[k] = VecCalc.average(vec2);
			
			// The ratio is series2 over series1, while the score is series1 minus series2.
			_ratios[k] = _mean2[k] / _mean1[k];
			_diffs[k] = _mean2[k] - _mean1[k];
			
			double pval = 1;
	
			if(_test.equals(StatisticalTest.TTEST)) {
	
				// A score of 0 means the wrong direction or no difference. NaN means both series
				// are flat.
				if(_scores[k] == 0 || Float.isNaN(_scores[k])) 
					pval = 1;
				else {
					
				switch(_ttestType) {
				
					case EQUAL_VARIANCE:
					case PAIRED:
						pval = TTestAnalysis.getTTestPValue(_scores[k], df);
					break;
				
					case UNEQUAL_VARIANCE:
						// use Aspin-Welch method for calculating df for unequal variance t-test
						float variance1 = VecCalc.calcVariance(vec1);
						float variance2 = VecCalc.calcVariance(vec2);
					
						// Welch-Satterthwaite df, truncated to int, recomputed for each probe. For
						// var1=var2=1 and n1=n2=4: 0.25 / (2*0.0625/3) = 6.
						double nom = Math.pow(variance1 / n1 + variance2 / n2, 2);
						double denom = Math.pow(variance1 / n1, 2) / (n1 - 1) + Math.pow(variance2 / n2, 2) / (n2 - 1);
						df = (int)(nom / denom);
						 
						pval = TTestAnalysis.getTTestPValue(_scores[k], df);	
					break;		
				}
				// if dir is not differentially expressed, divide p-value by 2
				if(_direction.equals(Direction.UP_REGULATED) || _direction.equals(Direction.DOWN_REGULATED))
					pval = pval / 2;
				
				} // end else
			} 	
			// wilcoxon W test for unpaired samples
			else if(_test.equals(StatisticalTest.WILCOXON)) {
				
				// The t score gates the rank test, so a probe on the wrong side gets p=1 without
				// ranking.
				if(_scores[k] == 0 || Float.isNaN(_scores[k]))
					pval = 1;
				else {
						 		
					// Series1 fills the first n1 slots, so ranks[0..n1-1] belong to series1.
					float [] pooled = new float[n1 + n2];
					float [] ranks;
					float rankSum = 0;
					
					for(int j = 0; j < n1; j++)
						pooled[j] = vec1[j];
					
					for(int j = 0; j < n2; j++)
						pooled[n1 + j] = vec2[j];
					
					// ranks needs to be normalized so it has values from 1 to (n1 + n2)
					ranks = VecCalc.calcRanks(pooled);
					
					// calculate rank sum in the samples
					for(int i = 0; i < n1; i++)
						rankSum += (ranks[i] + 1);
								
					if(_direction.equals(Direction.DIFFERENTIALLY_REGULATED))
						pval = NonParamTests.wilcoxonRankSumTest(n1 + n2, n1, (int) rankSum, 3);
					else if(_direction.equals(Direction.UP_REGULATED))
						pval = NonParamTests.wilcoxonRankSumTest(n1 + n2, n1, (int) rankSum, 2);
					else if(_direction.equals(Direction.DOWN_REGULATED))
						pval = NonParamTests.wilcoxonRankSumTest(n1 + n2, n1, (int) rankSum, 1);	
				} // end else 
			}
			
			else if (_test.equals(StatisticalTest.RATIO)) {
				pval = 1;
				
				if(_scores[k] == 0 || Float.isNaN(_scores[k])) 
					pval = 1;
				// The fold is taken in the direction of the score: series1 over series2 when series1 is higher
				else if (((_scores[k] > 0) ? 1 / _ratios[k] : _ratios[k]) >= thres)
					pval = 0;
			}
			else if (_test.equals(StatisticalTest.DIFFERENCE)) {
				pval = 1;
				
				if(_scores[k] == 0 || Float.isNaN(_scores[k])) 
					pval = 1;
				else {
				
					// _diffs is series2 minus series1, so its negation is series1 minus series2.
					if (_direction.equals(Direction.UP_REGULATED) && -_diffs[k] >= thres) 
						pval = 0;
					if (_direction.equals(Direction.DOWN_REGULATED) && -_diffs[k] <= -thres) 
						pval = 0;
					if (_direction.equals(Direction.DIFFERENTIALLY_REGULATED) && Math.abs(_diffs[k]) >= Math.abs(thres)) 
						pval = 0;
				}
			}
			
			// The p-value is narrowed to float precision before it is stored.
			_pvals[k] = (float) pval;
		}	
	}


	public void calculateSingleSample(MatrixData data, String[] sers1, double maxPval)
	/**
	 * Calculates single sample t-test p-values.
	 */
	
	
	{
		_pvals = new double[data.sizeProbes()];
		_scores = new float[data.sizeProbes()];
				
		// find what columns in the data matrix are in sers1
		
		int df = -1, count1 = 0;
		
		// count number of elements in each booth
		for(int k = 0; k < data.sizeConditions(); k++) 
				for(int j = 0; j < sers1.length; j++) 
					if (data.getConditionSeries(k) != null && data.getConditionSeries(k).equals(sers1[j])) 
						count1++;
		
		int [] inds1 = new int [count1];
			
		float [] vec1 = new float [inds1.length];
		 
		count1 = 0;
		
		for(int i = 0; i < data.sizeConditions(); i++) {				  
			for(int j = 0; j < sers1.length; j++) {
				if(data.getConditionSeries(i) != null && data.getConditionSeries(i).equals(sers1[j])) {
					inds1[count1++] = i;	
				}
			}
		}
		
		// Single-sample df is n-1.
		df = (vec1.length-1);
		
		if (vec1.length == 0)
			throw new IllegalStateException("One of the compared series is empty!");
									
		for(int k = 0; k < data.sizeProbes(); k++)	{
			count1 = 0;			
			
			float [] prof = data.getDataRow(k);
			
			for(int j = 0; j < inds1.length; j++) {
				vec1[j] = prof[inds1[j]];
			}	
		
			_scores[k] = (float) computeSingleSampleTStatistic(vec1);
								
			double pval = 1;
	
			if(_test.equals(StatisticalTest.TTEST)) {
	
				if(_scores[k] == 0 || Float.isNaN(_scores[k])) 
					pval = 1;
				else {
					pval = TTestAnalysis.getTTestPValue(_scores[k], df);
					
				// if dir is not differentially expressed, divide p-value by 2
				if(_direction.equals(Direction.UP_REGULATED) || _direction.equals(Direction.DOWN_REGULATED))
					pval = pval / 2;
				
				} // end else
			} 	
			// Wilcoxon is not computed for a single sample, the p-value stays 1
			else if(_test.equals(StatisticalTest.WILCOXON)) {
				
			if(_scores[k] == 0 || Float.isNaN(_scores[k])) 
				pval = 1;
			
			pval = 1;
			
			} // end wilcoxon
		
	
			else if (_test.equals(StatisticalTest.RATIO)) { 
				throw new IllegalStateException("Shouldn't be here!");
					
			}
			else if (_test.equals(StatisticalTest.DIFFERENCE)) {
				throw new IllegalStateException("Shouldn't be here!");
				}
			
			_pvals[k] = (float) pval;
			}	
	}	


	public double computeSingleSampleTStatistic(float[] vec1) 
	// calculates the final t-test score in a single sample t-test from one vector
	
	{
		int n1 = vec1.length;
		
		float mean1 = VecCalc.average(vec1);
		
		// The single-sample test compares the mean with zero. A wrong-side mean gives score 0.
		if (_direction.equals(Direction.UP_REGULATED) && mean1 < 0)
			return 0;
		if (_direction.equals(Direction.DOWN_REGULATED) && mean1 > 0)
			return 0;
		
		double nom = mean1;
		
		double stdev = VecCalc.calcStd(vec1);
		double denom = stdev / Math.sqrt(n1);
		
		return nom/denom;
	}
	
	
	public static double computeTStatistic(float[] vec1, float[] vec2, Direction dir) 
	// calculates the final t-test score from two vectors

	{		
		return computeTStatistic(vec1, vec2, dir, true);
	}
	
	
	private static double computeTStatistic(float[] vec1, float[] vec2, Direction dir, boolean pooled)
	// calculates the equal variance t-test score if pooled, otherwise the unequal variance
	// (Welch) score from separate sample variances
	{
		int n1 = vec1.length;
		int n2 = vec2.length;
		
		float mean1 = VecCalc.average(vec1);
		float mean2 = VecCalc.average(vec2);
		
		// A positive score means series1 is above series2. A wrong-side probe scores exactly 0,
		// which callers map to p=1.
		if (dir.equals(Direction.UP_REGULATED) && mean1 < mean2)
			return 0;
		if (dir.equals(Direction.DOWN_REGULATED) && mean1 > mean2)
			return 0;
					
		double nom = mean1 - mean2;
		if (!pooled) {
			double se2 = (double) calcSquareDeviations(vec1, mean1) / (n1 - 1) / n1
					+ (double) calcSquareDeviations(vec2, mean2) / (n2 - 1) / n2;
			
			if (se2 < EPSILON && Math.abs(nom) < EPSILON)
				return Double.NaN;
			
			return nom / Math.sqrt(se2);
		}
		// Pooled variance over n1+n2-2 is used for the equal variance t-test.
		// For n1=n2=3 the divisor is 4.
		float S2 = (calcSquareDeviations(vec1, mean1) + calcSquareDeviations(vec2, mean2)) / (n1 + n2 - 2);
		
		// Returns NaN only when both the spread and the mean gap are near zero. Callers turn a NaN
		// score into p=1.
		if (S2 < EPSILON && Math.abs(nom) < EPSILON) 
			return Double.NaN;
	
		double denom = Math.sqrt(S2 * (1.0 / n1 + 1.0 / n2));		
		
		return nom/denom;
	}
	
	
	public AbstractList<Integer> getDifferentiallyExpressed(float[] pvals, float thres)
	/**
	 * The same for p-values held as floats.
	 */
	{
		double[] dvals = new double[pvals.length];
		for (int k = 0; k < pvals.length; k++)
			dvals[k] = pvals[k];
		return getDifferentiallyExpressed(dvals, thres);
	}
	
	
	public AbstractList<Integer> getDifferentiallyExpressed(double[] pvals, float thres)
	/**
	 * Return a list of indices of probes whose p-value passes "thres"
	 * after the multiple testing correction.
	 */
	{
		AbstractList<Integer> outList = new ArrayList<Integer>(); 
		int [] ranks;
		
		// Replaces the stored p-values with the argument.
		_pvals = pvals;
	
		// Works on a copy. For FDR the copy is sorted, and ranks maps each sorted position back to
		// its probe index.
		double [] pvalCopy = _pvals.clone();
		
		// if we are not using FDR correction, don't need to rank
		if (!multTestCorr.equals(MultipleTestingCorrection.FDR)) {
			ranks = new int [_pvals.length];
			for(int k = 0; k < ranks.length; k++)
				ranks[k] = k;
		}		
		else 
			// sort p-values with or without ranks depending what correction is used
			ranks = VecCalc.sortWithRanks(pvalCopy);
		
		float line = thres;		
		if (multTestCorr.equals(MultipleTestingCorrection.BONFERRONI_CORRECTION)) 
			line = line / (float) pvals.length; // divide threshold by number of p-values (bonferroni)
		
		int lastFDRPassed = -1;
		
		for(int k = 0; k < ranks.length; k++) 
		{	
			if(multTestCorr.equals(MultipleTestingCorrection.FDR))
				line = ((k + 1) * thres) / ranks.length;
			
			// A p-value equal to the line passes.
			if(pvalCopy[k] <= line) 
			// the p-value at position k passes the threshold
			{
				if (multTestCorr.equals(MultipleTestingCorrection.FDR))
					lastFDRPassed = k;
				else 				
					outList.add(ranks[k]);
			}
			else {
				int i = 1;
			}
		}
		
		// for fdr correction, add all the genes that satisfy our relaxed statistical filter.
		// genes that pass the threshold are in indices 0-lastFDRPassed, irrespective
		// of their order in the expression matrix (since pvalues are sorted) 
		if (multTestCorr.equals(MultipleTestingCorrection.FDR)) {
			// Every position up to the last one that passed is kept, even if that one's own
			// p-value was above its line.
			for(int k = 0; k <= lastFDRPassed; k++) 
				outList.add(ranks[k]);
			
			return outList;
		}
		else
			return outList;
		}
	
	
	public AbstractList<String> getDifferentiallyExpressed(MatrixData data, String ser1, String ser2, float thres)
	/**
	 * Return a list of probe names that pass the statistical test between the two series.
	 */
	{
		return getDifferentiallyExpressed(data, new String[]{ser1}, new String[]{ser2}, thres);
	}
	
	
	public AbstractList<String> getDifferentiallyExpressed(MatrixData data, String[] sers1, String[] sers2, float thres)
	{
		AbstractList<String> outList = new ArrayList<String>();
		
		// thres is the ratio or difference cutoff during scoring, and below it is the p-value
		// cutoff for the t-test and Wilcoxon.
		calculatePValues(data, sers1, sers2, thres);
					
		AbstractList<Integer> inds = null;		
		
		if (_test.equals(StatisticalTest.RATIO) || _test.equals(StatisticalTest.DIFFERENCE))
			// ratio/difference tests give p-values of 0 or 1, so 0.5 is used as the cutoff
			inds = this.getDifferentiallyExpressed(_pvals, 0.5f);
		else
			inds = this.getDifferentiallyExpressed(_pvals, thres);
		  
		for(int ind : inds) 
			outList.add(data.getProbeId(ind));
			
		return outList;
	}
	
	
	public double[] getPValues()
	{
		return _pvals;
	}
	
	
	public float[] getRatios()
	{
		return _ratios;
	}
	
	
	public float[] getDifferences()
	{
		return _diffs;
	}
	
	
	public float[] getMean1()
	{
		return _mean1;
	}
	
	
	public float[] getMean2()
	{
		return _mean2;
	}
	
	
	public float[] getScores()
	{
		return _scores;
	}
	
	
	public AbstractList<String> getSingleSampleDifferentiallyExpressed(MatrixData data, String ser, float thres)
	/**
	 * Return a list of probe names that pass the single sample statistical test.
	 */
	{
		return this.getSingleSampleDifferentiallyExpressed(data, new String[]{ser}, thres);
	}
	
	
	public AbstractList<String> getSingleSampleDifferentiallyExpressed(MatrixData data, String[] sers1, float thres)
	/**
	 * Return a list of probe names that pass the single sample statistical test.
	 */
	{
		AbstractList<String> outList = new ArrayList<String>();
		
		calculateSingleSample(data, sers1, thres);
		
		int [] ranks;
		
		double [] pvalCopy = _pvals.clone();
		
		// if we are not using FDR correction, don't need to rank
		if (!multTestCorr.equals(MultipleTestingCorrection.FDR)) {
			ranks = new int [_pvals.length];
			for(int k = 0; k < ranks.length; k++)
				ranks[k] = k;
		}		
		else 
			// sort p-values with or without ranks depending what correction is used
			ranks = VecCalc.sortWithRanks(pvalCopy);
		
		float line = thres;		
		if (multTestCorr.equals(MultipleTestingCorrection.BONFERRONI_CORRECTION)) 
			line = line / (float) data.sizeProbes(); // divide threshold by number of probes (bonferroni)

		// count the number of probes which we predict to be differentially expressed
		int lastFDRPassed = -1;
		
		for(int k = 0; k < ranks.length; k++) 
		{	
			if(multTestCorr.equals(MultipleTestingCorrection.FDR))
				line = ((k + 1) * thres) / ranks.length;
			
			// Only p-values strictly below the line pass here.
			if(pvalCopy[k] < line) 
			// the p-value at position k is < threshold
				if (multTestCorr.equals(MultipleTestingCorrection.FDR))
					lastFDRPassed = k;
				else 				
					outList.add(data.getProbeId(ranks[k]));
		}
		
		// for fdr correction, add all the genes that satisfy our relaxed statistical filter.
		// genes that pass the threshold are in indices 0-lastFDRPassed, irrespective
		// of their order in the expression matrix (since pvalues are sorted) 
		if (multTestCorr.equals(MultipleTestingCorrection.FDR)) {
			for(int k = 0; k <= lastFDRPassed; k++)
				outList.add(data.getProbeId(ranks[k]));
			
			return outList;
		}
		else
			return outList;
		}
	
	
	public void setDirection(Direction dir)
	{
		this._direction = dir;
	}
	
	
	public void setMultipleTestingCorrection(MultipleTestingCorrection method)
	{
		this.multTestCorr = method;
	}
	
	
	public void setTTestType(TTestType type)
	{
		this._ttestType = type;
	}

}
