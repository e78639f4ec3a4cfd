/*
 * Checks that a converted ortholog-pair file with cluster numbers starting at 1 gives exactly its
 * two clusters. It also checks that each human gene is paired only with the yeast gene of its own
 * cluster.
 */
package edu.mitetix.compbio.profiles;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InParanoidPairTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Clusters numbered from 1: two clusters, no empty one before the first.
	 */
	@Test
	public void convertedFileNumberedFromOneHasNoEmptyCluster() throws Exception {
		File f = _tmp.newFile("pairs.txt");
		Files.write(f.toPath(), "1\thsa\tH1\tP1\n1\tsce\tS1\tQ1\n2\thsa\tH2\tP2\n2\tsce\tS2\tQ2\n".getBytes());
		InParanoidPair pair = InParanoidPair.readConvertedXML(f.getPath(), null, null, "hsa", "sce", false, false);
		// A cluster made for number 0 would make this count 3.
		assertEquals(2, pair.sizeClusters());
		assertEquals(new HashSet<String>(Arrays.asList("S2")), pair.getOrthologs(0, "H2"));
	}
}
