/*
 * Caches hypergeometric tail probabilities from TailProbs in a four-dimensional table and falls
 * back to direct computation otherwise. Each new n gets the next free first-dimension slot through
 * indMap, up to 100 distinct values, while n1, m and k are used directly as indices and must be
 * below 10. Cells start as NaN, which marks them as not yet computed.
 */
package edu.mitetix.compbio.util;

import edu.mitetix.compbio.math.TailProbs;

import java.util.HashMap;
import java.util.Map;

public class HashedHypergeometic {
	
	private static final int SIZE_N = 100;
	private static final int SIZE_N1 = 10;
	private static final int SIZE_M = 10;
	private static final int SIZE_K = 10;
	
	private static double[][][][] hash = null;
	private static Map<Integer, Integer> indMap = new HashMap<Integer, Integer>();
	
	private static void initHash() {
		hash = new double[SIZE_N][SIZE_N1][SIZE_M][SIZE_K];
		for (int i = 0; i < SIZE_N; i++)
			for (int j = 0; j < SIZE_N1; j++)
				for (int k = 0; k < SIZE_M; k++)
					for (int l = 0; l < SIZE_K; l++)
						hash[i][j][k][l] = Double.NaN;
	}

	
	public static double compute(int n, int n1, int m, int k, boolean computeUnderRepresentation) {
		
		if (hash == null) {
			initHash();
		}
		
		// Under-representation requests, and any n1, m or k of 10 or more, skip the table; for
		// example, m = 12 is recomputed on every call.
		if (computeUnderRepresentation || n1 >= SIZE_N1 || m >= SIZE_M || k >= SIZE_K) {
			if (computeUnderRepresentation)
				return TailProbs.probHyperGeometricC(n, n1, m, k);
			return TailProbs.probHyperGeometric(n, n1, m, k);
		}
		
		int adjN = -1;
		Integer hashInd = indMap.get(n);
		if (hashInd == null) {
			// Once 100 distinct n values hold slots, further n values are computed each time
			// without caching.
			if (indMap.size() >= SIZE_N) {
				return TailProbs.probHyperGeometric(n, n1, m, k);
			}
			
			adjN  = indMap.size();
			indMap.put(n, indMap.size());
		} else {
			adjN = hashInd;
		}
		
		if (Double.isNaN(hash[adjN][n1][m][k])) {
			hash[adjN][n1][m][k] = TailProbs.probHyperGeometric(n, n1, m, k);
			return hash[adjN][n1][m][k];
		}
		
		return hash[adjN][n1][m][k];

		
	}


}
