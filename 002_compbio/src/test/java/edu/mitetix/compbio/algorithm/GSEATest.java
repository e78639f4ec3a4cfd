package edu.mitetix.compbio.algorithm;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.GseaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GSEATest {

	/**
	 * Of the set {g5, x, y} only g5 is ranked (last of five). The four misses each step down by
	 * 1/4, so the running sum bottoms out at -1 before the hit brings it back to 0.
	 */
	@Test
	public void setGenesMissingFromRankingDoNotScaleTheMissStep() {
		final GSEA.Entry[] ranks = new GSEA.Entry[5];
		for (int k = 0; k < ranks.length; k++) {
			ranks[k] = new GSEA.Entry("g" + (k + 1), null, 5 - k);
		}
		GSEA.RankProvider rp = new GSEA.RankProvider() {
			public GSEA.Entry[] getRanks() {
				return ranks;
			}
			public GSEA.Entry[] getPermutedRanks() {
				return ranks;
			}
		};
		ArrayList<HashSet<String>> sets = new ArrayList<HashSet<String>>();
		sets.add(new HashSet<String>(Arrays.asList("g5", "x", "y")));

		ArrayList<GseaItem> res = new GSEA().analyze(rp, sets, null, null, 0, 1);
		assertEquals(-1f, res.get(0).getEnrichment(), 1e-6f);
	}
}
