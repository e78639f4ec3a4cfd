package edu.mitetix.compbio.expression.algo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class KSAnalysisTest {

	@Test
	public void sortedListsOfOneElementAreFullySeparated() {
		KSAnalysis ks = new KSAnalysis();
		// All of list one lies below list two; the list version reports this as -1.
		double score = ks.computeKS(new ArrayList<Integer>(Arrays.asList(1)), new ArrayList<Integer>(Arrays.asList(2)));
		assertEquals(-1.0, score, 1e-9);
		assertEquals(-ks.computeKS(new double[] {1}, new double[] {2}), score, 1e-9);
	}
}
