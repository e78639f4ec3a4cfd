/*
 * Checks two AnalyzeDevelopmentalTFs entry points with hand-built inputs and compares their
 * outputs with values worked out from those inputs. The first test passes in a sorted interval map
 * and a writer backed by a StringWriter, then checks both the returned length and the text
 * written. The second test writes a one-row table and builds gene databases for human and mouse.
 * It runs the analysis into a file under the temporary folder and checks the header count and the
 * start of the data row.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;

/**
 * AnalyzeDevelopmentalTFs.computeTotalCoverage merges sorted intervals into runs, and
 * analyzePositionalConservation reads the adjacent IDs that processLincs writes.
 */
public class AnalyzeDevelopmentalTFsTest {

	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards, so files from
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nestedIntervalKeepsTheRunEnd() throws Exception {
		// [10,20] lies inside [0,100], so the run stays [0,100].
		SortedMap<Long,long[]> intervals = new TreeMap<Long,long[]>();
		// The TreeMap is keyed by start, so it hands the intervals over in start order 0, 10, 200,
		// which is the sorted order the test name depends on.
		intervals.put(0L, new long[]{0, 100});
		intervals.put(10L, new long[]{10, 20});
		intervals.put(200L, new long[]{200, 250});
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);

		// The expected 150 is the merged run [0,100] of length 100 plus [200,250] of length 50.
		// The nested [10,20] adds nothing because it ends before the open run ends.
		long total = AnalyzeDevelopmentalTFs.computeTotalCoverage(intervals, "chr1", bw);
		// Closing flushes the BufferedWriter, and without it the StringWriter could still be
		// missing buffered lines when it is compared.
		bw.close();

		assertEquals(150, total);
		assertEquals("chr1\t0\t100\nchr1\t200\t250\n", sw.toString());
	}

	/**
	 * Builds a database holding one plus-strand gene on chr1, with a single exon spanning the
	 * whole gene and the id reused for its other name fields. It is always built for the human
	 * taxonomy, including when it stands for mouse data.
	 */
	private static LocatedGeneDb db(String id, long start, long end) {
		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		db.addGene(new LocatedGene(id, new GenePositionInfo("chr1", start, end, '+'), id, id, 0, 0,
				LincUtils.buildSingleExon(start, end), null));
		return db;
	}

	@Test
	public void analyzePositionalConservationReadsOtherSpeciesIdsWrittenByProcessLincs() throws Exception {
		// Gene and linc lie the same way in both species, with one shared element between them.
		File table = tmp.newFile("tf.txt");
		// The first line is a header naming the columns. The data row lists the human adjacent IDs
		// L1 and G1 joined by "$$$", then one mouse adjacent linc whose IDs OL1 and OG1 are joined
		// the same way. Every distance is 5000.
		Files.write(table.toPath(), ("Gene\tName\tENST\tAdjacentIDs\tUpstreamDist\tDownstreamDist\tMouse_adjacentLincs\t"
				+ "Mouse_adjacentIDs\tMouse_upstream\tMouse_downstream\n"
				+ "1\tTF\tG1\tL1$$$G1\t5000\t5000\t1\tOL1$$$OG1\t5000\t5000\n").getBytes());
		Map<Integer, SpeciesData> data = new HashMap<Integer, SpeciesData>();
		// The map is keyed by NCBI taxonomy id, with 9606 for human and 10090 for mouse. The human
		// entry needs no databases, because the human ones are passed straight to the method.
		data.put(9606, new SpeciesData("hg", null, null, null, null, null, null, null, null, null, null, null));
		// The mouse gene (10000-11000), element C1 (12000-12100) and linc (13000-14000) sit at the
		// same coordinates as their human counterparts, so the layout is conserved.
		data.put(10090, new SpeciesData("mm", db("OG1", 10000, 11000), db("OL1", 13000, 14000), null, null, null, null,
				null, db("C1", 12000, 12100), null, null, null));
		String out = new File(tmp.getRoot(), "out.txt").getPath();

		// The species ids and species names arrays line up by index, so 10090 is read from the
		// columns that start with "Mouse".
		new AnalyzeDevelopmentalTFs().analyzePositionalConservation(TaxonomyUniverse.getHuman(), out,
				new String[] {table.getPath()}, data, db("G1", 10000, 11000), db("L1", 13000, 14000),
				db("C1", 12000, 12100), new int[] {10090}, new String[] {"Mouse"}, new HashMap<String, Set<String>>());

		List<String> lines = Files.readAllLines(new File(out).toPath());
		assertEquals(2, lines.size());
		// The row is passed as the failure message so that a mismatch shows its full contents.
		assertTrue(lines.get(1), lines.get(1).startsWith("TF\tOK\ttrue\t1\t1\t"));
	}
}
