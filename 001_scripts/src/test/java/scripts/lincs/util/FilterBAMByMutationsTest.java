package scripts.lincs.util;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FilterBAMByMutations on a single-end sense BAM made with htsjdk: reads without T-&gt;C go to
 * the old BAM, reads with T-&gt;C to the new one, and the summary counts each kind.
 */
public class FilterBAMByMutationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(String name, int flag, String seq, int nm, String md) {
		return name + "\t" + flag + "\tchr1\t1\t60\t10M\t*\t0\t0\t" + seq + "\tIIIIIIIIII\tnM:i:" + nm + "\tMD:Z:" + md + "\n";
	}

	/** Writes the reads under a chr1 header to in.sam and converts it to in.bam with htsjdk. */
	private File bam(String reads) throws Exception {
		File sam = tmp.newFile("in.sam");
		Files.write(sam.toPath(), ("@HD\tVN:1.6\tSO:coordinate\n@SQ\tSN:chr1\tLN:100\n" + reads).getBytes(StandardCharsets.UTF_8));
		File bam = new File(tmp.getRoot(), "in.bam");
		SamReader reader = SamReaderFactory.makeDefault().open(sam);
		SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(reader.getFileHeader(), true, bam);
		for (SAMRecord rec : reader)
			writer.addAlignment(rec);
		writer.close();
		reader.close();
		return bam;
	}

	private static List<String> names(File bam) throws Exception {
		List<String> out = new ArrayList<String>();
		SamReader reader = SamReaderFactory.makeDefault().open(bam);
		for (SAMRecord rec : reader)
			out.add(rec.getReadName());
		reader.close();
		return out;
	}

	@Test
	public void splitsReadsByConversions() throws Exception {
		// Reference chr1 starts ACGTACGTAC.
		File bam = bam(read("perfect", 0, "ACGTACGTAC", 0, "10")
				+ read("oneTC", 0, "ACGCACGTAC", 1, "3T6")
				+ read("otherOnly", 0, "CCGTACGTAC", 1, "0A9")
				+ read("complex", 0, "CCGCACGCAC", 3, "0A2T3T2")
				+ read("tooMany", 0, "TTTTACGTAC", 4, "0A0C0G0T6")
				+ "unmapped\t4\t*\t0\t0\t*\t*\t0\t0\tACGTACGTAC\tIIIIIIIIII\n");
		String root = new File(tmp.getRoot(), "out").getPath();

		FilterBAMByMutations.main(new String[] {bam.getPath(), root, "-sense"});

		assertEquals(Arrays.asList("perfect", "otherOnly"), names(new File(root + ".old.bam")));
		assertEquals(Arrays.asList("oneTC", "complex"), names(new File(root + ".new.bam")));
		// records, perfect, too many, single conversion, multiple, other only, complex (each with its %)
		String[] stats = Files.readAllLines(new File(root + ".stats.txt").toPath()).get(0).split("\t");
		assertEquals(Arrays.asList("6", "1", "1", "1", "0", "1", "1"),
				Arrays.asList(stats[1], stats[2], stats[4], stats[6], stats[8], stats[10], stats[12]));
		// one read had one conversion
		assertEquals(Arrays.asList("1\t1"), Files.readAllLines(new File(root + ".conv_muts.txt").toPath()));
		// each mismatch tallied once: T->C once in oneTC and twice in complex
		String tc = Files.readAllLines(new File(root + ".muts.txt").toPath()).stream().filter(l -> l.startsWith("T->C\t")).findFirst().get();
		assertEquals("3", tc.split("\t")[1]);
	}

	@Test
	public void mutationRatesCountTranscriptSenseBases() throws Exception {
		// oneTC is a forward read with T->C. revTC is a reverse read whose A->G on the reference is
		// T->C in transcript sense, and otherA has A->C on the forward strand only.
		File bam = bam(read("oneTC", 0, "ACGCACGTAC", 1, "3T6")
				+ read("otherA", 0, "CCGTACGTAC", 1, "0A9")
				+ read("revTC", 16, "ACGTGCGTAC", 1, "4A5"));
		String root = new File(tmp.getRoot(), "out").getPath();

		FilterBAMByMutations.main(new String[] {bam.getPath(), root, "-sense"});

		// mutation, forward and reverse counts, then each over its strand's transcript-sense base:
		// 6 A and 4 T on forward reads, 2 A (reference T) and 3 T (reference A) on the reverse one
		assertEquals(new HashSet<String>(Arrays.asList("A->C\t1\t0\t16.67\t0.00", "T->C\t1\t1\t25.00\t33.33")),
				new HashSet<String>(Files.readAllLines(new File(root + ".muts.txt").toPath())));
	}
}
