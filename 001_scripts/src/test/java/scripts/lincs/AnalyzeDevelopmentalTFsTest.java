package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;

/**
 * AnalyzeDevelopmentalTFs.computeTotalCoverage merges sorted intervals into runs.
 */
public class AnalyzeDevelopmentalTFsTest {

	@Test
	public void nestedIntervalKeepsTheRunEnd() throws Exception {
		// [10,20] lies inside [0,100], so the run stays [0,100].
		SortedMap<Long,long[]> intervals = new TreeMap<Long,long[]>();
		intervals.put(0L, new long[]{0, 100});
		intervals.put(10L, new long[]{10, 20});
		intervals.put(200L, new long[]{200, 250});
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);

		long total = AnalyzeDevelopmentalTFs.computeTotalCoverage(intervals, "chr1", bw);
		bw.close();

		assertEquals(150, total);
		assertEquals("chr1\t0\t100\nchr1\t200\t250\n", sw.toString());
	}
}
