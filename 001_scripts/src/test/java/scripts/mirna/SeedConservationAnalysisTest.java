package scripts.mirna;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * evaluate finds every seed site of a UTR, also one that starts right after the previous site.
 */
public class SeedConservationAnalysisTest {

	@Test
	public void evaluateFindsAdjacentSites() {
		BasicSequenceContainer utrs = new BasicSequenceContainer();
		// Two 7-nt sites back to back, at 0 and 7.
		utrs.addSequence(new BasicSequence("NM_1", "CGTAAGCCGTAAGCTTTTTTTTTT"));
		Set<String> targets = Collections.singleton("NM_1");

		SeedConservationAnalysis script = new SeedConservationAnalysis();
		List<SeedConservationAnalysis.HitStats> hits = script.evaluate(utrs, "CGTAAGC", "GTAAGCA", targets, targets).get("NM_1");

		assertEquals(2, hits.size());
		assertEquals(0, hits.get(0).utrPos);
		assertEquals(7, hits.get(1).utrPos);
	}
}
