package scripts.lincs.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PrepareUnsplicedGTF gene_linc on gzipped BED12 transcripts and a GTF: the wanted transcripts'
 * exon rows, and one row per transcript spanning its introns.
 */
public class PrepareUnsplicedGTFTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String gzip(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), StandardCharsets.UTF_8);
		w.write(text);
		w.close();
		return f.getPath();
	}

	private static String exon(String tid, long start, long end) {
		return "chr1\tsrc\texon\t" + start + "\t" + end + "\t.\t+\t.\tgene_id \"G" + tid + "\"; transcript_id \"" + tid + "\"; exon_number \"1\";";
	}

	@Test
	public void writesWantedExonsAndUnsplicedSpans() throws Exception {
		// T1 has two exons with the linc T2 inside its intron, so only T2 stays of the two; T5 is a
		// two-exon gene with nothing nested; the EnsAS linc T3 is dropped.
		String genes = gzip("genes.bed.gz",
				"chr1\t100\t1000\tg|x|y|T1:1\t0\t+\t100\t1000\t0\t2\t100,100,\t0,800,\n"
				+ "chr1\t2000\t2600\tg|x|y|T5:1\t0\t+\t2000\t2600\t0\t2\t100,100,\t0,500,\n");
		String lincs = gzip("lincs.bed.gz",
				"chr1\t400\t500\tl|x|y|T2:1\t0\t+\t400\t500\t0\t1\t100,\t0,\n"
				+ "chr1\t3000\t3100\tEnsAS|x|y|T3:1\t0\t+\t3000\t3100\t0\t1\t100,\t0,\n");
		File gtf = tmp.newFile("tx.gtf");
		Files.write(gtf.toPath(), String.join("\n",
				exon("T1", 101, 200), exon("T1", 901, 1000), exon("T2", 401, 500),
				exon("T5", 2001, 2100), exon("T5", 2501, 2600),
				"chr1\tsrc\tCDS\t2001\t2100\t.\t+\t.\tgene_id \"GT5\"; transcript_id \"T5\"; exon_number \"1\";",
				exon("T3", 3001, 3100), "").getBytes(StandardCharsets.UTF_8));
		String unspliced = new File(tmp.getRoot(), "unspliced.gtf").getPath();
		String filtered = new File(tmp.getRoot(), "filtered.gtf").getPath();

		PrepareUnsplicedGTF.main(new String[] {"gene_linc", gtf.getPath(), unspliced, filtered, lincs, genes});

		List<String> expectedFiltered = Arrays.asList(exon("T2", 401, 500), exon("T5", 2001, 2100), exon("T5", 2501, 2600));
		assertEquals(expectedFiltered, Files.readAllLines(new File(filtered).toPath()));
		List<String> expectedUnspliced = Arrays.asList(exon("T2", 401, 500), exon("T5", 2001, 2600));
		assertEquals(expectedUnspliced, Files.readAllLines(new File(unspliced).toPath()));
	}
}
