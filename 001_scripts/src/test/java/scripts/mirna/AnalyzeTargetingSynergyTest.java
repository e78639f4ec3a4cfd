package scripts.mirna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * countKMers counts every k-mer of a sequence, up to the one ending at its last base.
 */
public class AnalyzeTargetingSynergyTest {

	@Test
	public void countKMersCountsTheLastKMers() {
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		AnalyzeTargetingSynergy script = new AnalyzeTargetingSynergy();
		// "AUGCA" holds the 2-mers AU, UG, GC and CA.
		int[] counts = script.countKMers("AUGCA", 2, c2ind);

		int total = 0;
		for (int c : counts)
			total += c;
		assertEquals(4, total);
		assertEquals(1, counts[c2ind['C'] + 4 * c2ind['A']]);
	}
}
