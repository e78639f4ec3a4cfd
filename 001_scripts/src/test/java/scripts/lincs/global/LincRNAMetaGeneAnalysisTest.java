/*
 * Runs the meta_bed command of LincRNAMetaGeneAnalysis over three one-line BED files and a minimal
 * BigWig built byte by byte. It checks only that two output files named after the base path
 * appear, since no gene yields coverage.
 */
package scripts.lincs.global;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LincRNAMetaGeneAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void metaBedWritesOneFilePerBedFile() throws Exception {
		// A BigWig with an empty chromosome tree: every gene is skipped, but each file is still written.
		ByteBuffer bw = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
		bw.putInt(0, 0x888FFC26).putShort(4, (short) 4).putLong(8, 64);
		bw.putInt(64, 0x78CA8C91).putInt(68, 1).putInt(72, 4).putInt(76, 8).put(96, (byte) 1);
		File track = tmp.newFile("t.bw");
		Files.write(track.toPath(), bw.array());
		String beds = "";
		for (String n : new String[] {"a", "b", "c"}) {
			File bed = tmp.newFile(n + ".bed");
			Files.write(bed.toPath(), ("chr1\t100\t600\t" + n + "\t0\t+\n").getBytes(StandardCharsets.UTF_8));
			// Joins the BED paths with commas, with no comma before the first one, giving one list
			// argument.
			beds += (beds.isEmpty() ? "" : ",") + bed.getPath();
		}
		String base = new File(tmp.getRoot(), "out").getPath();

		LincRNAMetaGeneAnalysis.main(new String[] {"meta_bed", beds, "Start", "10", base, "1", track.getPath(), "-", "false", "0", "1"});

		// Only whether the files exist is checked, not what they hold: one gzipped file carrying
		// Bed3.Start and one plain .Start.txt file.
		assertTrue(new File(base + "Bed3.Start.txt.gz").exists());
		assertTrue(new File(base + ".Start.txt").exists());
	}
}
