/*
 * Tests three LincRNAOriginAnalysis methods on small files in the temporary folder. mergeDatasets
 * must leave blast hits scoring above its thresholds out of the SeqSimilarSpecies column.
 * extractSequencePairs must pass each aligner's parse step the sequence files that match its
 * result type. analyzeLostClusters must report its cluster and redundancy counts on stdout.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LincRNAOriginAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes to a path under the folder without creating it through the rule, so the parent folder
	 * must already exist and an existing file is overwritten.
	 */
	private String write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes());
		return file.getPath();
	}

	@Test
	public void mergeDatasetsLeavesBlastHitsAboveThresholdOutOfSeqSimilarSpecies() throws Exception {
		// spec and root are path prefixes, not files. The files they name are written below by
		// their full names, such as "sp2_gg4_ensHomologs.txt" and "al.blastn.table.txt".
		String spec = new File(tmp.getRoot(), "sp2").getPath();
		String root = new File(tmp.getRoot(), "al").getPath();
		// These files may be empty but must exist.
		write("sp2.enst2ensg.txt", "");
		for (String key : new String[] {"gg4", "ac2", "xt3", "lc1", "dr7", "ga1"})
			write("sp2_" + key + "_ensHomologs.txt", "");
		// The one intact synteny row links ENST9 to the lincRNA "T1|G1|XLOC_1", whose last part
		// matches the ids used in the blast tables and the BED file.
		write("syn.intact.txt", "ENST9\tT1|G1|XLOC_1\ta\tb\tc\td\te\t[A]\t.\t.\t.\t.\t.\t[ENSA]\t.\t.\t.\t.\t.\n");
		write("syn.supported.txt", "");
		// Every alignment table except the blastn and tblastx ones is left empty.
		for (String table : new String[] {".table", "_window.table", "_promoter.table", ".blastn_window.table",
				".blastn_promoter.table", ".tblastx_window.table", ".tblastx_promoter.table"})
			write("al" + table + ".txt", "");
		// The score of 0.5 is far above the thresholds of 0.01 passed below, so this hit must not
		// count as sequence similarity.
		write("al.blastn.table.txt", "q\tXLOC_1\t0.5\n");
		write("al.tblastx.table.txt", "q\tXLOC_1\t0.5\n");
		String bed = write("lincs.bed", "chr1\t100\t500\tT1|G1|XLOC_1\t0\t+\t100\t100\t0\t1\t400,\t0,\n");
		// One list row holds the synteny prefix, the alignment root and the species prefix,
		// separated by tabs.
		String list = write("list.txt", new File(tmp.getRoot(), "syn").getPath() + "\t" + root + "\t" + spec + "\n");
		String combined = write("combined.txt", "ID\tIDs\n");
		String out = new File(tmp.getRoot(), "out").getPath();

		new LincRNAOriginAnalysis().mergeDatasets("xx1", bed, list, "", combined, out, 0.01, 0.01, 0.01,
				new ArrayList<Map<String, String[]>>(), new ArrayList<String[]>());

		List<String> lines = Files.readAllLines(new File(out + ".table.txt").toPath());
		// The column is found by its header name rather than a fixed index, so a change in column
		// order does not break the test.
		int column = Arrays.asList(lines.get(0).split("\t")).indexOf("SeqSimilarSpecies");
		// An empty bracketed list means no species was counted as similar in sequence.
		assertEquals("[]", lines.get(1).split("\t")[column]);
	}

	@Test
	public void extractSequencePairsParsesEachAlignmentAgainstItsOwnSequences() throws Exception {
		// These are the coding (c), lincRNA (l) and window (w) sequences. cp and lp hold the
		// promoters, with ids followed by a ":position_strand" suffix.
		write("c.fa", ">G1\nACGTACGTAAACCCGGGTTT\n>G2\nTTTGGGCCCAAACGTACGTA\n");
		write("l.fa", ">X_1\nACGTTTGGGAAACCCGTGTA\n>X_2\nGGGTTTAAACCCACGTACGT\n");
		write("w.fa", ">X_1\nAAAACCCCGGGGTTTTACGT\n>X_2\nCCCCAAAAGGGGTTTTACGT\n");
		write("cp.fa", ">G1_c:1_+\nACGTACGTAAACCCGGGTTT\n>G2_c:9_+\nACGTACGTAAACCCGGGTTA\n");
		write("lp.fa", ">X_1_c:1_+\nTTTTACGTAAACCCGGGTTT\n>X_2_c:9_+\nTTTTACGTAAACCCGGGTTA\n");
		// Each row pairs a coding id with its lincRNA, and the lincRNA's last "|" part names its
		// sequence.
		String intact = write("intact.txt", "G1\tT|G|X_1\nG2\tT|G|X_2\n");
		String dir = tmp.getRoot().getPath() + "/";
		// Each FASTA path is followed by its BED path. The BED files are never created here, and
		// the test only inspects the command lines in the scripts.
		new LincRNAOriginAnalysis().extractSequencePairs("hg19", "mm9", intact, dir + "c.fa", dir + "c.bed", dir + "l.fa",
				dir + "l.bed", dir + "w.fa", dir + "w.bed", dir + "cp.fa", dir + "cp.bed", dir + "lp.fa", dir + "lp.bed", dir, "al");

		// Window results align the coding transcript to the lincRNA window, promoter results the
		// two promoters, and the rest the two transcripts.
		for (String script : new String[] {"lalign", "lalign_random", "blastn", "blastn_random", "tblastx",
				"tblastx_random"})
			for (String line : Files.readAllLines(new File(dir + "al." + script + ".csh").toPath())) {
				// Only the lines that run a parse step are checked.
				if (!line.contains(" parse_")) continue;
				// The fourth space-separated token names the result file, and it decides which
				// pair of files is expected.
				String results = line.split(" ")[3];
				String expected = results.contains("window") ? " c.fa c.bed w.fa w.bed "
						: results.contains("promoter") ? " cp.fa cp.bed lp.fa lp.bed " : " c.fa c.bed l.fa l.bed ";
				// The folder prefix is removed so that only bare file names are compared.
				assertTrue(line, line.replace(dir, "").contains(expected));
			}
	}

	@Test
	public void analyzeLostClustersCountsEveryCluster() throws Exception {
		// T1 and T2 lie 500 apart and end chr1. T4 overlaps T3, and T5 lies far from both.
		write("sp.ens.bed", "chr1\t1000\t2000\tT1\t0\t+\t1000\t1000\t0\t1\t1000,\t0,\n"
				+ "chr1\t2500\t3000\tT2\t0\t+\t2500\t2500\t0\t1\t500,\t0,\n"
				+ "chr2\t1000\t2000\tT3\t0\t+\t1000\t1000\t0\t1\t1000,\t0,\n"
				+ "chr2\t1500\t2600\tT4\t0\t+\t1500\t1500\t0\t1\t1100,\t0,\n"
				+ "chr2\t5000\t6000\tT5\t0\t+\t5000\t5000\t0\t1\t1000,\t0,\n");
		// Gives each of the five transcripts a name.
		write("sp.enst2name.txt", "T1\tA1\nT2\tA2\nT3\tA3\nT4\tA4\nT5\tA5\n");
		// Only T1 to T4 appear in this table, and T5 has no row.
		write("sp.ensData1.txt", "G\tT1\t.\t.\t.\t.\td\tF\nG\tT2\t.\t.\t.\t.\td\tF\n"
				+ "G\tT3\t.\t.\t.\t.\td\tF\nG\tT4\t.\t.\t.\t.\td\tF\n");
		// All five transcripts are listed as lost.
		String lost = write("lost.txt", "T1\nT2\nT3\nT4\nT5\n");
		// The method prints to System.out, so stdout is sent to a buffer and put back in finally,
		// even when the call throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// The "sp" prefix selects the three sp.* files above, and 1000 is the last argument.
			new LincRNAOriginAnalysis().analyzeLostClusters(lost, new File(tmp.getRoot(), "sp").getPath(), 1000);
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString("UTF-8");
		// The expected counts are the chr1 pair T1/T2 and the chr2 pair T3/T4 as two clusters,
		// with 2 of the 5 lost genes reported as redundant.
		assertTrue(out, out.contains("2/2 clusters contain redundant genes\n2/5 genes are redundant"));
	}
}
