package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AnalyzeRADICLSeq on a GTF with one gene on chr1 and one on chr2: reads on other chromosomes
 * count only as trans reads.
 */
public class AnalyzeRADICLSeqTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void transReadsAreNotCountedOutsideTheTAD() throws Exception {
		File gtf = write("genes.gtf",
				"chr1\tsrc\texon\t10001\t20000\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; gene_name \"G1\";\n"
				+ "chr2\tsrc\texon\t10001\t20000\t.\t+\t.\tgene_id \"G2\"; transcript_id \"T2\"; gene_name \"G2\";\n");
		File tads = write("tads.bed", "chr1\t0\t100000\tTAD1\n");
		StringBuilder reads = new StringBuilder();
		for (int k = 0; k < 100; k++)
			reads.append("chr1\t15000\t15001\tG1,exon\n");
		// One read on chr2 away from G2's promoter, one on chr3 where no gene lies.
		reads.append("chr2\t50000\t50001\tG1,exon\nchr3\t500\t501\tG1,exon\n");
		File radicl = write("radicl.txt", reads.toString());
		String out = new File(tmp.getRoot(), "out.txt").getPath();

		AnalyzeRADICLSeq.main(new String[] {gtf.getPath(), tads.getPath(), "G1", radicl.getPath(), out});

		List<String> lines = Files.readAllLines(new File(out).toPath());
		assertEquals(1, lines.size());
		String[] toks = lines.get(0).split("\t");
		// In locus, upstream, downstream, outside (TAD + elsewhere), then exonic slot 5 (trans).
		assertEquals(Arrays.asList("G1", "100", "0", "0", "0", "2"),
				Arrays.asList(toks[0], toks[3], toks[4], toks[5], toks[6], toks[18]));
	}
}
