/*
 * Writes a gzipped fixedStep wig file for chr1 and two segments. It runs extractScores and checks
 * which position and score each segment receives.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExtractPhyloPScores.extractScores on a small fixedStep wig file.
 */
public class ExtractPhyloPScoresTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The first value is at start, and a value that opens the next segment is kept. */
	@Test
	public void scoresKeepTheirPositions() throws Exception {
		// The trailing "/" lets per-chromosome file names be appended straight onto the folder
		// path.
		String path = tmp.getRoot().getPath() + "/";
		Writer w = OutputUtilities.openGZipOutput(path + "chr1.phyloP44way.wigFix.gz");
		// The values sit at positions 11 to 15, so position 12 reads 0.2 and position 14 reads
		// 0.4.
		w.write("fixedStep chrom=chr1 start=11 step=1\n0.1\n0.2\n0.3\n0.4\n0.5\n");
		w.close();
		SortedMap<GenePositionInfo, String> segs = new TreeMap<GenePositionInfo, String>();
		segs.put(new GenePositionInfo("chr1", 12, 13, '+'), "a");
		// Segment b starts at 13, which is where segment a ends.
		segs.put(new GenePositionInfo("chr1", 13, 15, '+'), "b");
		Map<String, SortedMap<GenePositionInfo, String>> poses = new HashMap<String, SortedMap<GenePositionInfo, String>>();
		poses.put("chr1", segs);
		File out = new File(path, "out.txt");

		new ExtractPhyloPScores().extractScores(path, poses, out.getPath());

		// Segment a gets only position 12, and position 13 goes to b, so a segment's end is not
		// one of its positions. Segment b gets 13 and 14 but not 15.
		assertEquals(Arrays.asList("a\t12\t0.2", "b\t13\t0.3", "b\t14\t0.4"), Files.readAllLines(out.toPath()));
	}
}
