/*
 * Builds the input files for the TISU array analysis inside the temporary folder. It then runs
 * that analysis in a child JVM whose working directory is that folder, and checks both the exit
 * code and one line of the captured output.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyzeLincRNATranslationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates any missing parent folders first, because several names include subfolders such as
	 * "lincs/".
	 */
	private void write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
	}

	/** The TISU array analysis reads its files from the working folder, so it runs in its own JVM there. */
	public static void main(String[] args) throws Exception {
		// This is the entry point of the child JVM that the test starts.
		new AnalyzeLincRNATranslation().analyzeTISUsInVikramArrays();
	}

	@Test
	public void tisuArrayAnalysisCountsTargetsThroughTheirTranscripts() throws Exception {
		// NM_1, NM_2 and NM_3 are marked as targets of miR, while NM_5 is not.
		write("lincs/isTarget.txt", "ID\tmiR\nNM_1\t1\nNM_2\t1\nNM_3\t1\nNM_5\t0\n");
		write("lincs/foldChanges.txt", "ID\tmiR\nNM_1\t-0.5\nNM_2\t-0.3\nNM_3\t-0.2\nNM_5\t0.1\n");
		write("LeeTIS_Starts.txt.processed.txt", "Chr\tPos\tKey\tID\tTISU score\nchr1\t1\tk1\tENST1\t-1\n"
				+ "chr1\t2\tk2\tENST2\t-5\nchr1\t3\tk5\tENST5\t-2\n");
		write("lincs/tisuUTR5s.txt", "ID\tTISU score\nNM_3\t-1\n");
		write("hg19.refseq_genes.01012013.txt", "#id\n");
		// Maps each ENST id to its RefSeq id. This is how the TIS rows, keyed by ENST, reach the
		// target and fold-change rows, keyed by NM.
		write("gagadata/conversion/hsa/Enst2RefSeq_protein_coding.txt", "ENST1\tNM_1\nENST2\tNM_2\nENST3\tNM_3\nENST5\tNM_5\n");
		File log = new File(tmp.getRoot(), "log.txt");
		// The child JVM uses the same java binary and classpath as the test. Stderr is merged into
		// the log, so any failure output ends up there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				getClass().getName()).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		int exit = p.waitFor();
		List<String> lines = Files.readAllLines(log.toPath());
		// The whole log is used as the failure message, so a crash in the child shows its stack
		// trace.
		assertEquals(lines.toString(), 0, exit);
		// TIS-TISU, RPF, TIS non-TISU, other and non-target counts
		assertTrue(lines.toString(), lines.contains("miR\t1\t1\t1\t1\t1"));
	}
}
