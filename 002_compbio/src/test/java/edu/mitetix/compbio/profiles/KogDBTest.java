package edu.mitetix.compbio.profiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.species.Species;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KogDBTest {

	private static final String KOGS = "[J] KOG0001 first\n  hsa:  H1\n  sce:  S1\n\n"
			+ "[K] KOG0002 second\n  hsa:  H2\n  sce:  S2 S3\n";

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File f = _tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	/**
	 * The last cluster, with no header after it, is read like the others.
	 */
	@Test
	public void lastOrthologClusterIsKept() throws Exception {
		InParanoidPair pair = KogDB.readOrthologPairs(write("kog.txt", KOGS), null, null, "hsa", "sce");
		assertEquals(2, pair.sizeClusters());
		assertEquals(new HashSet<String>(Arrays.asList("S2", "S3")), pair.getOrthologs(0, "H2"));
	}

	/**
	 * The reference genes of the last cluster become rows: H2 counts one human and two yeast genes.
	 */
	@Test
	public void lastProfileClusterIsKept() throws Exception {
		KogDB db = new KogDB(new Species("Homo sapiens"), write("kog.txt", KOGS),
				write("species.txt", "hsa\tHomo sapiens\nsce\tS. cerevisiae\n"));
		assertEquals("[K] KOG0002 second", db.getAnnotation("H2"));
		assertArrayEquals(new float[] {1, 2}, db.getProfile("H2"), 0f);
	}
}
