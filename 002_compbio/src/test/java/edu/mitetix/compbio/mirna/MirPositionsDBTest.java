package edu.mitetix.compbio.mirna;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * miR positions read from a positions file.
 */
public class MirPositionsDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * In the SIMPLE format a row with nine fields has no end position and is skipped; the rows
	 * around it are read.
	 */
	@Test
	public void simpleRowWithoutEndIsSkipped() throws Exception {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write("id\tacc\tstrand\ta\tb\tc\td\tchrom\tstart\tend\n"
				+ "hsa-mir-21\tMI0000077\t+\ta\tb\tc\td\t17\t57918627\t57918698\n"
				+ "hsa-mir-22\tMI0000078\t-\ta\tb\tc\td\t17\t1617197\n"
				+ "hsa-mir-23a\tMI0000079\t-\ta\tb\tc\td\t19\t13947401\t13947473\n");
		fw.close();
		MirPositionsDB db = new MirPositionsDB(f.getPath(), MirPositionsDB.FileFormat.SIMPLE, null, null, false);

		assertEquals(new TreeSet<String>(Arrays.asList("hsa-mir-21", "hsa-mir-23a")), db.getIds());
		assertEquals("chr17:57918627-57918698", db.getPositionString("hsa-mir-21"));
		assertEquals("chr19:13947401-13947473", db.getPositionString("hsa-mir-23a"));
	}
}
