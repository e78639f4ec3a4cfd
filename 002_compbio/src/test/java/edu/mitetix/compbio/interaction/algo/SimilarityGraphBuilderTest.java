package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimilarityGraphBuilderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** A graph file that cannot be read is an error, not an empty graph. */
	@Test(expected = RuntimeException.class)
	public void readingAMissingFileFails() {
		new SimilarityGraphBuilder(null).readGraph(new File(_tmp.getRoot(), "none").getPath(), new InteractionMap("net"));
	}
}
