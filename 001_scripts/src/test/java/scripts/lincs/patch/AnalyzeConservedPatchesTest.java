package scripts.lincs.patch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * findBestMatch as AnalyzeRNALocalization calls it: several patches slid along one sequence.
 */
public class AnalyzeConservedPatchesTest {

	@Test
	public void rejectedHitRemovesNoOtherHit() {
		// GATTACAC matches at 4 with one mismatch and at 14 exactly. The longer patch matches
		// 8-22 exactly: it beats the hit at 4 but ties the earlier one at 14, so it is rejected
		// and both short hits stay.
		String seq = "TTTTGATTACAGCCGATTACACTTTT";
		Object[] res = AnalyzeConservedPatches.findBestMatch(seq, new String[] {"GATTACAC", "ACAGCCGATTACAC"}, 8, 1);

		@SuppressWarnings("unchecked")
		Map<Integer, int[]> hits = (Map<Integer, int[]>) res[4];
		assertEquals(Arrays.asList(4, 14), Arrays.asList(hits.keySet().toArray()));
		assertEquals(4, res[1]);
		assertEquals(0, res[0]);
	}
}
