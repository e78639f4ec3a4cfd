/*
 * Runs annotateRSEMMatrix on one Cufflinks locus, an RSEM count matrix, an Ensembl gene table and
 * one extra ENST data file. It checks the end of the first data row.
 */
package scripts.lincs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;

public class LincRNADifferentialExpressionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String content) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content.getBytes());
		return file.getPath();
	}

	@Test
	public void annotateRSEMMatrixFillsEnsgDataOfOverlappingSenseGenes() throws Exception {
		// This is one exon at 1001-2000 on the plus strand, for locus XLOC_1.
		String gtf = write("genes.gtf", "chr1\tCufflinks\texon\t1001\t2000\t.\t+\t.\tgene_id \"XLOC_1\"; transcript_id \"TCONS_1\";\n");
		String rsem = write("rsem.txt", "gene_id\tS1\nXLOC_1\t10\n");
		// The table has a header row, then ENSG1/ENST1 on chromosome "1" with strand 1, spanning
		// the same 1001-2000 as XLOC_1 and with biotype protein_coding.
		String ensembl = write("ens.txt", "gene\ttrans\tchr\ta\tb\tstart\tend\tstrand\tname\tc9\tc10\tc11\tc12\tbiotype\tc14\texs\texe\n"
				+ "ENSG1\tENST1\t1\t0\t0\t1001\t2000\t1\tGENEA\t\t1101\t1900\t\tprotein_coding\t0\t1001\t2000\n");
		// Supplies a score of 7 for ENST1, the transcript that overlaps on the sense strand.
		String ensgData = write("ensg.txt", "ID\tScore\nENST1\t7\n");
		String out = new File(tmp.getRoot(), "out.txt").getPath();

		// The ensembl table path and the true flag come last. Every other list argument is empty.
		new LincRNADifferentialExpression().annotateRSEMMatrix(rsem, gtf, "xx1", new LocatedGeneDb(TaxonomyUniverse.getHuman()), out,
				new String[0], new String[0], new String[0], new String[0][], new String[] {ensgData}, false, false, null,
				new String[0][], 0.5, 1, 0, new String[0], new String[0], null, "NONE", ensembl, true);

		String row = Files.readAllLines(new File(out).toPath()).get(1);
		// The row is expected to end with the overlapping transcript ENST1, its score 7, and
		// XLOC_1's RSEM count of 10.
		assertTrue(row, row.endsWith("\tENST1\t7\t10"));
	}
}
