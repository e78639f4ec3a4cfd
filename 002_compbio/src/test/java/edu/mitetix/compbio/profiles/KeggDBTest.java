package edu.mitetix.compbio.profiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.species.Species;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeggDBTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * The reference (listed second) gets no column: the columns are yeast and mouse, and the
	 * reference gene 1 counts one yeast and two mouse genes of its KO.
	 */
	@Test
	public void referenceListedMidFileGetsNoColumn() throws Exception {
		File list = _tmp.newFile("species.txt");
		Files.write(list.toPath(), "sce\tS. cerevisiae\nhsa\tHomo sapiens\nmmu\tMus musculus\n".getBytes());
		File map = _tmp.newFile("ko.txt");
		Files.write(map.toPath(), "hsa:1\tK00001\nmmu:2\tK00001\nmmu:3\tK00001\nsce:4\tK00001\n".getBytes());
		KeggDB db = new KeggDB(new Species("Homo sapiens"), map.getPath(), list.getPath());
		assertArrayEquals(new String[] {"S. cerevisiae", "Mus musculus"}, db.getSpecies());
		assertArrayEquals(new float[] {1, 2}, db.getProfile("1"), 0f);
		assertEquals("K00001", db.getAnnotation("1"));
	}
}
