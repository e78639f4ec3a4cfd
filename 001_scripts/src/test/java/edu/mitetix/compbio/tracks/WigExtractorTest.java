/*
 * Writes a variableStep wiggle track with points on chr1 and chr2 and gives each chromosome one
 * region from 100 to 200. It checks that readWig averages each region over its own chromosome's
 * points only, and that it records how many points it used.
 */
package edu.mitetix.compbio.tracks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.OutputUtilities;

/**
 * WigExtractor.readWig averaging a variableStep track over regions on two chromosomes.
 */
public class WigExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachChromosomeAveragesOnlyItsOwnRegion() throws Exception {
		File wig = tmp.newFile("track.wig");
		// chr1 has the values 1.0 at 150 and 3.0 at 160, both inside its region, so its average is
		// (1 + 3) / 2 = 2.0; chr2 has only 5.0 at 150.
		Files.write(wig.toPath(), ("track type=wiggle_0\n"
				+ "variableStep chrom=chr1 span=1\n150\t1.0\n160\t3.0\n"
				+ "variableStep chrom=chr2 span=1\n150\t5.0\n").getBytes(StandardCharsets.UTF_8));
		Map<String, SortedMap<GenePositionInfo, String>> coords = new HashMap<String, SortedMap<GenePositionInfo, String>>();
		for (String chrom : new String[] {"chr1", "chr2"}) {
			coords.put(chrom, new TreeMap<GenePositionInfo, String>());
			coords.get(chrom).put(new GenePositionInfo(chrom, 100, 200, '+'), chrom + "region");
		}
		Map<String, Integer> counts = new HashMap<String, Integer>();

		Map<String, Float> averages = new WigExtractor().readWig(wig.getPath(),
				OutputUtilities.CompressionType.UNCOMPRESSED, coords, true, 1, counts);

		assertEquals(2, averages.size());
		assertEquals(2.0f, averages.get("chr1region"), 1e-6);
		assertEquals(5.0f, averages.get("chr2region"), 1e-6);
		// The chr2 region covers a single data point.
		assertEquals(Integer.valueOf(1), counts.get("chr2region"));
	}
}
