package scripts.lincs.global;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import edu.mitetix.compbio.sequence.BasicSequence;

/**
 * findNonOverlappingHits as scanWindows calls it, with the default scores and band width.
 */
public class LincRNARepetitiveAnalysisTest {

	private static List<String> hits(String largeSeq, String repeat, int maxThreads) {
		ArrayList<BasicSequence> hits = new ArrayList<BasicSequence>();
		new LincRNARepetitiveAnalysis().findNonOverlappingHits(largeSeq, repeat, hits, 10, maxThreads, new int[] {3, -4, -7, -3});
		List<String> names = new ArrayList<String>();
		for (BasicSequence hit : hits)
			names.add(hit.getHeader());
		return names;
	}

	@Test
	public void bothCopiesAreFoundWithOneOrSeveralThreads() {
		// The second copy ends at the end of the sequence.
		String repeat = "GATCCTAGGCATTCGAACGT";
		String largeSeq = repeat + "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT" + repeat;

		assertEquals(Arrays.asList("0-20", "50-70"), hits(largeSeq, repeat, 1));
		assertEquals(Arrays.asList("0-20", "50-70"), hits(largeSeq, repeat, 3));
	}
}
