/*
 * Checks two helpers of AnalyzeTissueConservation on small inputs: the trimmed baseline of one
 * tissue and the k-mer tally over a group of sequences.
 */
package scripts.mirna.cons;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Tissue baselines and seed k-mer counts of AnalyzeTissueConservation.
 */
public class AnalyzeTissueConservationTest {

	@Test
	public void baselineLeavesOutTheTissueAndTrimsOutliers() {
		// Without the tissue (100): 1, 2, 3, 4; trimming one at each end leaves 2 and 3.
		float av = new AnalyzeTissueConservation().computeAverageWithoutOutliers(new float[] { 4, 1, 3, 2, 100 }, 4, 1);
		// The delta of 1e-6 only absorbs float rounding; keeping 100 in would pull the mean far
		// from 2.5.
		assertEquals(2.5f, av, 1e-6f);
	}

	@Test
	public void countKMersInGroupCountsEveryWindowOfEachSequence() throws Exception {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.addSequence(new BasicSequence("g1", "ACGT"));
		seqs.addSequence(new BasicSequence("g2", "TTG"));
		Map<String, Integer> counts = new HashMap<String, Integer>();

		// With k=2 a sequence of length L has L-1 windows, so ACGT gives 3 and TTG gives 2, a
		// total of 5.
		int total = new AnalyzeTissueConservation().countKMersInGroup(seqs, new HashSet<String>(Arrays.asList("g1", "g2")), 2, counts);

		// No 2-mer recurs within or across the two sequences, so every expected count is 1.
		Map<String, Integer> expected = new TreeMap<String, Integer>();
		for (String mer : new String[] { "AC", "CG", "GT", "TT", "TG" })
			expected.put(mer, 1);
		assertEquals(5, total);
		assertEquals(expected, new TreeMap<String, Integer>(counts));
	}
}
