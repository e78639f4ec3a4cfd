/*
 * Covers several ReannotateLincs steps. These are counting reads from gzipped bedGraph files,
 * coverage over a threshold, clustering overlapping transcripts across databases, naming BED
 * records after the old genes they overlap, and filtering the human lincRNA sets. Each dataset is
 * registered first with an add... call, and that call fills the parallel names, filenames and maps
 * lists. The count or coverage call then fills the maps in place, so the test reads its results
 * from those lists. The last test runs compareHumanLincRNASets in a child JVM, because it works
 * only on fixed relative paths.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

public class ReannotateLincsTest {

	/**
	 * This rule gives each test its own folder, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countingDatasetsCountReadsOnEitherStrand() throws Exception {
		File wig = tmp.newFile("reads.wig.gz");
		try (BufferedWriter bw = OutputUtilities.openGZipOutput(wig.getPath())) {
			// One interval covers bases 100 and 101, each with a value of 3.
			bw.write("track type=bedGraph\nchr1\t100\t102\t3\n");
		}
		LocatedGeneDb lincs = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		// The lincRNA is on the minus strand and spans 50-150, so it contains the whole interval.
		LocatedGene linc = lincs.addGene("chr1", "linc1", 50, 150, '-', "linc1", "", -1, -1);
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		AbstractList<Map<LocatedGene, Integer>> countMaps = new ArrayList<Map<LocatedGene, Integer>>();
		AbstractList<char[]> strands = new ArrayList<char[]>();
		// This form takes one file. The form below takes two, and here both are the same file.
		ReannotateLincs.addCountingDataset("one", wig.getPath(), names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("two", wig.getPath(), wig.getPath(), names, filenames, countMaps, strands);

		ReannotateLincs.countInDatasetsAndPrepareReport(new File(tmp.getRoot(), "counts.txt").getPath(), lincs,
				names, filenames, countMaps, strands);

		// The two bases at a value of 3 give 6, even though the lincRNA is on the minus strand.
		assertEquals(Integer.valueOf(6), countMaps.get(0).get(linc));
		// Because the same file is read twice, the count doubles to 12.
		assertEquals(Integer.valueOf(12), countMaps.get(1).get(linc));
	}

	@Test
	public void coverageIsZeroOnChromosomesWithoutCoveredRegions() throws Exception {
		File covered = tmp.newFile("covered.wig.gz");
		try (BufferedWriter bw = OutputUtilities.openGZipOutput(covered.getPath())) {
			bw.write("track type=bedGraph\nchr1\t100\t150\t5\n");
		}
		File uncovered = tmp.newFile("uncovered.wig.gz");
		try (BufferedWriter bw = OutputUtilities.openGZipOutput(uncovered.getPath())) {
			// This file covers the same bases as the one above, but with a value of 1 instead of
			// 5.
			bw.write("track type=bedGraph\nchr1\t100\t150\t1\n");
		}
		LocatedGeneDb lincs = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		LocatedGene linc1 = lincs.addGene("chr1", "linc1", 100, 200, '+', "linc1", "", -1, -1);
		// linc2 lies on chr2, where neither file has any interval.
		LocatedGene linc2 = lincs.addGene("chr2", "linc2", 100, 200, '+', "linc2", "", -1, -1);
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		AbstractList<Map<LocatedGene, Float>> covMaps = new ArrayList<Map<LocatedGene, Float>>();
		ReannotateLincs.addCoverageDataset("covered", covered.getPath(), names, filenames, covMaps);
		ReannotateLincs.addCoverageDataset("uncovered", uncovered.getPath(), names, filenames, covMaps);

		// The 2 passed last is met by the value 5 but not by the value 1, which is what the three
		// asserts below expect.
		ReannotateLincs.countCoverageInDatasetsAndPrepareReport(new File(tmp.getRoot(), "coverage.txt").getPath(), lincs,
				names, filenames, covMaps, 2);

		// Bases 100-150 are 50 of linc1's 100 bases, which gives 0.5.
		assertEquals(0.5f, covMaps.get(0).get(linc1), 1e-6f);
		// A lincRNA on a chromosome without any covered interval still gets an entry of 0, not a
		// missing value.
		assertEquals(0f, covMaps.get(0).get(linc2), 0f);
		assertEquals(0f, covMaps.get(1).get(linc1), 0f);
	}

	/** A transcript that shares exons with two separate clusters joins them into one locus. */
	@Test
	public void clusterOverlapsMergesClustersJoinedByATranscript() throws Exception {
		LocatedGeneDb first = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		first.addGene("chr1", "a", 100, 200, '+', "a", "", -1, -1, exons(100, 200), new HashMap<String, String>());
		// Genes a (100-200) and b (300-400) do not overlap each other.
		first.addGene("chr1", "b", 300, 400, '+', "b", "", -1, -1, exons(300, 400), new HashMap<String, String>());
		LocatedGeneDb second = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		// Gene c (150-350) comes from the second database and overlaps both a and b.
		second.addGene("chr1", "c", 150, 350, '+', "c", "", -1, -1, exons(150, 350), new HashMap<String, String>());

		AbstractList<Set<LocatedGene>> clusters = new ReannotateLincs().clusterOverlaps(new LocatedGeneDb[] { first, second });

		assertEquals(1, clusters.size());
		// The single cluster holds a, b and c.
		assertEquals(3, clusters.get(0).size());
	}

	/** A BED record over two old genes is named after both, separated by ";". */
	@Test
	public void loadBEDFileJoinsOverlappedGeneIdsWithSeparator() throws Exception {
		LocatedGeneDb old = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		old.addGene("chr1", "a", 100, 200, '+', "a", "", -1, -1);
		old.addGene("chr1", "b", 300, 400, '+', "b", "", -1, -1);
		File bed = tmp.newFile("new.bed");
		// The "track" line comes first. The record spans 150-350, which overlaps both old genes, a
		// at 100-200 and b at 300-400.
		Files.write(bed.toPath(), "track\nchr1\t150\t350\tx\t1\t+\t150\t350\t0\t1\t200,\t0,\n".getBytes());

		LocatedGeneDb out = ReannotateLincs.loadBEDFile(TaxonomyUniverse.getMouse(), bed.getPath(), old, "new");

		// Each overlapped id gets the "_new" suffix and ":1", and the two ids are joined by ";" to
		// form a single identifier.
		assertEquals(Collections.singleton("a_new:1;b_new:1"), out.getIdentifiers());
	}

	/** An Ensembl lincRNA inside an other-RefSeq coding gene is left out of the final set. */
	@Test
	public void humanLincRNASetsLeaveOutOtherCodingLoci() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "lincs").mkdir();
		String header = "#ID\tChr\tStrand\tStart\tEnd\tCDSStart\tCDSEnd\tExons\tExonStarts\tExonEnds\tID\tName\tDesc\n";
		// This relative prefix is used as written, so on systems where "\" is not a separator each
		// path becomes one file name inside dir.
		String annots = "W:\\labuser\\annotations\\";
		// These annotation files contain only the header, so they add no loci.
		for (String f : new String[] { "hg18.refseq_genes.12202010.txt", "hg18.ucsc_genes.12202010.txt",
				"hg18.Atlas_lincs.txt", "Curated\\Sep10.blessed.txt", "hg18.gencode_lincs.txt" })
			Files.write(new File(dir, annots + f).toPath(), header.getBytes());
		// These track files are empty.
		for (String f : new String[] { "proteinCoding.our", "pseudogene.our", "processed_transcript.our", "other" })
			new File(dir, annots + "tracks\\hg18.ens60." + f + ".bed").createNewFile();
		// OC1 is a coding gene at 1000-3000 on chr1.
		Files.write(new File(dir, annots + "hg18.other_refseq.txt").toPath(),
				(header + "OC1\tchr1\t+\t1000\t3000\t1100\t2900\t1\t1000,\t3000,\tOC1\tOC1\tcoding\n").getBytes());
		// L1 at 1500-2500 lies inside OC1, while L2 lies on chr2 away from every coding locus.
		Files.write(new File(dir, "lincs/ens59HumanLincs.hg18.bed").toPath(),
				("chr1\t1500\t2500\tL1\t0\t+\t1500\t1500\t0\t1\t1000,\t0,\n"
						+ "chr2\t1500\t2500\tL2\t0\t+\t1500\t1500\t0\t1\t1000,\t0,\n").getBytes());
		// The method reads and writes fixed paths in the working folder, so it runs in a new JVM there.
		File log = new File(dir, "log.txt");
		// The child JVM runs this class's main, with dir as its working directory and the log
		// capturing both of its output streams.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ReannotateLincsTest.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(log).start();
		// The log is used as the failure message, so a crash shows its output.
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.waitFor());

		// Reads the combined set that the child wrote under the same prefix.
		LocatedGeneDb out = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
				new File(dir, annots + "hg18.allLincs.txt").getPath());
		// Only L2 is expected to remain, because L1 falls inside OC1.
		assertEquals(Collections.singleton("L2"), out.getIdentifiers());
	}

	/**
	 * This is the entry point of the child JVM started by humanLincRNASetsLeaveOutOtherCodingLoci.
	 */
	public static void main(String[] args) throws Exception {
		new ReannotateLincs().compareHumanLincRNASets();
	}

	/**
	 * Returns a list holding one exon that spans the given start and end.
	 */
	private static AbstractList<long[]> exons(long start, long end) {
		AbstractList<long[]> exons = new ArrayList<long[]>();
		exons.add(new long[] { start, end });
		return exons;
	}
}
