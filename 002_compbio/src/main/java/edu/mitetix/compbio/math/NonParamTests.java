package edu.mitetix.compbio.math;

/**
 * 
 * This class contains non parametric statistical tests
 *
 */
public class NonParamTests {
	
	/**
	 * Indicates a test's smaller side
	 */
	public final static int NONPARAMTESTS_SIDE_LOW = 1;

	/**
	 * Indicates a tests's higher side
	 */
	public final static int NONPARAMTESTS_SIDE_HIGH = 2;

	/**
	 * Indicates any of a test's sides
	 */
	public final static int NONPARAMTESTS_SIDE_LOW_OR_HIGH = 3; //1 | 2

	
	/**
	 * Set to true to warn about non-standand behavior
	 */
	private final static boolean NONPARAMTESTS_PRINT_WARNINGS = false;
	
	
	/**
	 * The Wilcoxon rank-sum test (also known as the Mann-Whitney U test) is a non-parametric
	 * statistical hypothesis test that is used to see if one of two groups (whose measurements 
	 * of scale or ordinal data are being compared) tends to have the larger values more often 
	 * than the other group.  This tests for a low (if side=1) or high (if side=2) significant 
	 * shift in one compared to the other without assuming normal distribution
	 * 
	 * @param totalSize overall number of observations
	 * @param setSize size of the tested set
	 * @param setRankSum sum of ranks of the tested set. Assumed identical ranks (if any)  usually
	 * 	represent the average rank of their positions within the list 
	 * @param side the side for which the test's p value is returned: LOW (1) or HIGH (2), or their minimum
	 *  times two (3) 
	 * @return the test's p value
	 */
	public static double wilcoxonRankSumTest(int totalSize, int setSize, int setRankSum, int side) {
		// Both the tested set and its complement must hold at least one observation.
		int compSize = totalSize - setSize;
		if(setSize < 1 || compSize < 1) {
			throw new IllegalArgumentException("The tested set or its complement may not be empty");
		} else if (setSize == 1 || compSize == 1) {
				// With a single element, the exact p value follows from its rank. If the
				// complement is the single element, its rank is N(N+1)/2 minus the set's sum.
				int rankSum = (setSize == 1 ) ? setRankSum :  (totalSize * (totalSize + 1) / 2) - setRankSum;  

				// For N=10 and rank 3, the low p is 3/10 = 0.3 and the high p is (10-3+1)/10 =
				// 0.8.
				double pValLow 	= (double)rankSum / (double)totalSize; 
				double pValHigh = (double)(totalSize - rankSum + 1) / (double)totalSize;
				
				double pVal;
				if(side == NONPARAMTESTS_SIDE_LOW) {
					// When the single element is the complement, the sides swap, since a low
					// complement means a high set.
					pVal = (setSize == 1) ? pValLow : pValHigh;
				} else if (side == NONPARAMTESTS_SIDE_HIGH) {
					pVal = (setSize == 1) ? pValHigh : pValLow; 
				} else if(side == NONPARAMTESTS_SIDE_LOW_OR_HIGH) {
					// Two-sided doubles the smaller side and caps it at 1.
					pVal = Math.min(pValLow, pValHigh);
					pVal *= 2;
					pVal = Math.min(pVal, 1.0d);
				} else {
					throw new IllegalArgumentException("Unsupported side ("+side+")");
				}

				
				return pVal;
		}

		// This is a normal approximation with mean n1(N+1)/2 and variance n1*n2*(N+1)/12, without
		// tie correction. N=20 and n1=5 give 52.5 and 131.25.
		double exp = (double)(setSize * (totalSize + 1)) / 2d;	
		double var = (  ((double)setSize * (double)compSize 
						  * (totalSize + 1.0d)) / 12d);
		
		double score = (setRankSum - exp) / Math.sqrt(var);
		double pVal;
		if(side == NONPARAMTESTS_SIDE_LOW) {
			pVal = TailProbs.probNormalC(score);
		} else if (side == NONPARAMTESTS_SIDE_HIGH) {
			pVal = TailProbs.probNormal(score);
		} else if(side == NONPARAMTESTS_SIDE_LOW_OR_HIGH) {
			// Two-sided takes probNormal for a positive score and probNormalC otherwise, then
			// doubles and caps at 1.
			pVal = (score > 0.0d) ? TailProbs.probNormal(score) : TailProbs.probNormalC(score);
			pVal *= 2; 
			pVal = Math.min(pVal, 1.0d);
		} else {
			throw new IllegalArgumentException("Unsupported side ("+side+")");
		}

		return pVal;
	}
	
	
	/**
	 * Acts the same way as {@link #wilcoxonRankSumTest(int, int, int, int)} but allows the algorithm to 
	 * take into consideration non uniform variance
	 * 
	 * @param totalSize
	 * @param setSize
	 * @param setRankSum
	 * @param side
	 * @param varCoeff a coeficient by which the calculated variance is multiplied
	 * @return
	 */
	public static double wilcoxonRankSumTest(int totalSize, int setSize, double setRankSum, int side, double varCoeff) {
		// This has the same rules as the int overload, but the rank sum may be fractional, e.g.
		// averaged tied ranks.
		int compSize = totalSize - setSize;
		if(setSize < 1 || compSize < 1) {
			throw new IllegalArgumentException("The tested set or its complement may not be empty");
		} else if (setSize == 1 || compSize == 1) {
				double rankSum = (setSize == 1 ) ? setRankSum :  (totalSize * (totalSize + 1) / 2) - setRankSum;

				double pValLow 	= rankSum / (double)totalSize; 
				double pValHigh = (totalSize - rankSum + 1.0d) / (double)totalSize;
				
				double pVal;
				if(side == NONPARAMTESTS_SIDE_LOW) {
					pVal = (setSize == 1) ? pValLow : pValHigh;
				} else if (side == NONPARAMTESTS_SIDE_HIGH) {
					pVal = (setSize == 1) ? pValHigh : pValLow; 
				} else if(side == NONPARAMTESTS_SIDE_LOW_OR_HIGH) {
					pVal = Math.min(pValLow, pValHigh);
					pVal *= 2;
					pVal = Math.min(pVal, 1.0d);
				} else {
					throw new IllegalArgumentException("Unsupported side ("+side+")");
				}

				
				return pVal;
		}

		double exp = (double)(setSize * (totalSize + 1)) / 2d;	
		// varCoeff scales the variance, so 2 widens the standard deviation by a factor of sqrt(2).
		double var = ( varCoeff *  ((double)setSize * (double)compSize 
						  		        * (totalSize + 1.0d)) / 12d);
		
		double score = (setRankSum - exp) / Math.sqrt(var);
		double pVal;
		if(side == NONPARAMTESTS_SIDE_LOW) {
			pVal = TailProbs.probNormalC(score);
		} else if (side == NONPARAMTESTS_SIDE_HIGH) {
			pVal = TailProbs.probNormal(score);
		} else if(side == NONPARAMTESTS_SIDE_LOW_OR_HIGH) {
			pVal = (score > 0.0d) ? TailProbs.probNormal(score) : TailProbs.probNormalC(score);
			pVal *= 2d; 
			pVal = Math.min(pVal, 1.0d);
		} else {
			throw new IllegalArgumentException("Unsupported side ("+side+")");
		}

		return pVal;
	}
	
	 
}
