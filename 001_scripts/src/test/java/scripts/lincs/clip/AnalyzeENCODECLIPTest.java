/*
 * Runs AnalyzeENCODECLIP's combine_rnaseq command through main, using a metadata table that points
 * to one gene quantification file and a table of gene names. It then checks the first two lines of
 * the combined output.
 */
package scripts.lincs.clip;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AnalyzeENCODECLIP combine_rnaseq on one HepG2 gene quantification table.
 */
public class AnalyzeENCODECLIPTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void combineRNASeqWritesGeneAndTranscriptIds() throws Exception {
		// The metadata gives the accession as this path with no extension, while the
		// quantification table is written at the same path plus .tsv.
		String base = new File(tmp.getRoot(), "ENCFF001").getPath();
		write("ENCFF001.tsv", "gene_id\ttranscript_id(s)\tlength\teffective_length\texpected_count\tTPM\tFPKM\n"
				+ "ENSG00000000003.14\tENST00000373020.8,ENST00000494424.1\t2000\t1800\t300\t4.5\t12.5\n");
		File meta = write("meta.txt", "File accession\tOutput type\tBiosample term name\tExperiment target\n"
				+ base + "\tgene quantifications\tHepG2\tHNRNPC\n");
		// The names table is keyed by the unversioned id ENSG00000000003, while the quantification
		// row carries the versioned id .14. The expected TSPAN6 therefore shows the lookup
		// ignoring the version.
		File names = write("ensg2name.txt", "ENSG00000000003\tTSPAN6\n");
		File out = new File(tmp.getRoot(), "combined.txt");

		AnalyzeENCODECLIP.main(new String[] {"combine_rnaseq", meta.getPath(), names.getPath(), out.getPath()});

		// After Gene id, Transcript id and Name there is one column per experiment target, here
		// HNRNPC. Its value 12.5 is the FPKM column, not TPM (4.5) or expected_count (300).
		assertEquals(Arrays.asList("Gene id\tTranscript id\tName\tHNRNPC",
				"ENSG00000000003.14\tENST00000373020.8,ENST00000494424.1\tTSPAN6\t12.5"),
				Files.readAllLines(out.toPath()).subList(0, 2));
	}
}
