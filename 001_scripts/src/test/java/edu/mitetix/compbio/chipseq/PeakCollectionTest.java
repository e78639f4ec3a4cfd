package edu.mitetix.compbio.chipseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

public class PeakCollectionTest {

	private static Peak peak(long start, long end, int summit) {
		Peak p = new Peak(new GenePositionInfo("chr1", start, end, '+'));
		p.setSummit(summit);
		return p;
	}

	/**
	 * A '+' gene that starts in a bin past the last bin holding peaks still finds the peaks
	 * upstream of it, nearest first.
	 */
	@Test
	public void plusStrandGenePastTheLastBinFindsUpstreamPeaks() {
		Peak far = peak(300000, 301000, 500);
		Peak near = peak(1400000, 1401000, 500);
		PeakCollection peaks = new PeakCollection(Arrays.asList(far, near));
		GenePositionInfo gene = new GenePositionInfo("chr1", 2500000, 2600000, '+');
		assertSame(near, peaks.findClosestUpStreamPeak(gene, 0, 0, Long.MAX_VALUE));
		assertEquals(Arrays.asList(near, far), peaks.findClosestUpStreamPeaks(gene, 0, 0, Long.MAX_VALUE, 2));
	}

	/**
	 * A summit 3,000 bp from the TSS of the gene it lies in is that gene's extended promoter, whether
	 * or not a distant gene shares the chromosome.
	 */
	@Test
	public void distantGeneDoesNotTakeAnExtendedPromoterPeak() {
		Peak p = peak(7900, 8100, 100);
		for (boolean withDistantGene : new boolean[] {false, true}) {
			LocatedGeneDb db = new LocatedGeneDb(null);
			db.addGene("chr1", "C", 5000, 8500, '+', "C", "", 5000, 8500);
			if (withDistantGene) {
				db.addGene("chr1", "F", 1000000, 1010000, '+', "F", "", 1000000, 1010000);
			}
			GeneDivisions div = new GeneDivisions();
			double[] stats = new PeakCollection(Arrays.asList(p)).evaluateAgainstGeneDB(db, div, false, true, false);
			assertEquals(Set.of("C"), div.extended);
			assertEquals(100.0, stats[1], 0);
		}
	}
}
