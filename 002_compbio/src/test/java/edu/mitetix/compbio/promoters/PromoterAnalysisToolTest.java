package edu.mitetix.compbio.promoters;

import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PromoterAnalysisToolTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * An id file that cannot be written (its name is a folder) stops the analysis.
	 */
	@Test(expected = RuntimeException.class)
	public void unwritableIdFileFails() throws Exception {
		new PromoterAnalysisTool(null, null, 0.05f, 0, false, "", TaxonomyUniverse.getHuman(), new ProgressManager())
				.writeSet(Arrays.asList("G1"), _tmp.newFolder("tempBG.txt").getPath());
	}
}
