package scripts.HD;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * getCommonTopGenes judges a gene by its weakest position among its numStudies best studies, so the
 * "in 6" modules of analyzeCommonTopGenes differ from the "in all" ones.
 */
public class HumanMetaAnalysisTest {

	@Test
	public void numStudiesLeavesOutTheWorstStudies() {
		List<String> ids = new ArrayList<String>(Arrays.asList("A", "B", "C", "D"));
		// ranks[k][i]: position of gene i in study k (3 = highest score).
		// A {3,3,0}, B {2,2,2}, C {0,0,3}, D {1,1,1}
		int[][] ranks = new int[][] { { 3, 2, 0, 1 }, { 3, 2, 0, 1 }, { 0, 2, 3, 1 } };
		HumanMetaAnalysis script = new HumanMetaAnalysis();
		// numGenes 0 gives the single best gene.
		assertEquals(Collections.singleton("B"), script.getCommonTopGenes(new ArrayList<String>(ids), ranks, 0, 3, false));
		assertEquals(Collections.singleton("A"), script.getCommonTopGenes(new ArrayList<String>(ids), ranks, 0, 2, false));
		assertEquals(Collections.singleton("D"), script.getCommonTopGenes(new ArrayList<String>(ids), ranks, 0, 3, true));
		assertEquals(Collections.singleton("C"), script.getCommonTopGenes(new ArrayList<String>(ids), ranks, 0, 2, true));
	}
}
