/*
 * Writes small TargetScan tables into a temporary folder and loads them with TargetScanParser's 5
 * and 4.2 loaders for human. Family info is plain text and the other tables are gzip-compressed
 * through gz. Each test checks the context score stored for one miRNA-target site. The loaders
 * take the folder path with a trailing slash, and the two versions use different file names, down
 * to "Info" versus "info" in the family file.
 */
package edu.mitetix.compbio.interaction.mirna;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TargetScanParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Closing the writer finishes the compressed stream, so the parser can read the file whole.
	 */
	private void gz(String name, String text) throws Exception {
		Writer w = OutputUtilities.openGZipOutput(new File(tmp.getRoot(), name).getPath());
		w.write(text);
		w.close();
	}

	/**
	 * Without gene ids, the site on UTR1 is stored under its RefSeq id NM_1 and still gets the
	 * context score of its row (keyed by UTR1), not the default 50.
	 */
	@Test
	public void targetScan5ContextScoresReachSitesWithoutGeneIds() throws Exception {
		FileWriter fw = new FileWriter(new File(tmp.getRoot(), "miR_Family_Info.txt"));
		fw.write("family\tseed\ttaxon\tmirna\nmiR-1\tGGAAUGU\t9606\thsa-miR-1\n");
		fw.close();
		gz("UTR_Sequences.txt.gz", "refseq\tutr\tgene\ttaxon\tseq\nNM_1\tUTR1\tG1\t9606\tACGU\n");
		gz("Predicted_Targets_Info.txt.gz", "c0\tc1\tc2\tc3\tc4\tc5\tc6\tc7\tc8\tc9\n"
				+ "miR-1\tUTR1\t-\t9606\t10\t17\t-\t-\t-\t0.9\n");
		gz("Conserved_Site_Context_Scores.txt.gz", "c0\tc1\tc2\tc3\tc4\tc5\tc6\tc7\tc8\tc9\tc10\tc11\n"
				+ "UTR1\t-\t9606\thsa-miR-1\t-\t10\t17\t-\t-\t-\t-\t-0.3\n");
		MiRNATargetDB db = new TargetScanParser().loadTargetScan5Predictions(TaxonomyUniverse.getHuman(),
				tmp.getRoot().getPath() + "/", false, true, false, null, 0);
		// The site is looked up by the lower-case name "mir-1" and the RefSeq id.
		assertEquals(-0.3f, db.getSiteInfo("mir-1", "NM_1").getSiteScores().get(0)[0], 0);
	}

	/** A 4.2 context score row for a miRNA or target that has no prediction is passed over. */
	@Test
	public void targetScan42ScoresSkipUnknownMiRNAsAndTargets() throws Exception {
		FileWriter fw = new FileWriter(new File(tmp.getRoot(), "miR_Family_info.txt"));
		fw.write("family\tseed\tmirna\nmiR-1\tGGAAUGU\thsa-miR-1\n");
		fw.close();
		gz("Conserved_Family_Conserved_Targets_Info.txt.gz", "c0\tc1\tc2\tc3\tc4\nmiR-1\tG1\t-\t9606\t10\n");
		// %s fills the miRNA column; the score -0.3 sits in the last column.
		String row = "\t-\t9606\t%s\t-\t10\t-\t-\t-\t-\t-\t-0.3\n";
		gz("Conserved_Site_Details.txt.gz", "c0\tc1\tc2\tc3\tc4\tc5\tc6\tc7\tc8\tc9\tc10\tc11\n"
				+ "G1" + String.format(row, "hsa-miR-9") + "G2" + String.format(row, "hsa-miR-1")
				+ "G1" + String.format(row, "hsa-miR-1"));
		MiRNATargetDB db = new TargetScanParser().loadTargetScan42Predictions(TaxonomyUniverse.getHuman(),
				tmp.getRoot().getPath() + "/", true, true, true, null);
		assertEquals(-0.3f, db.getSiteInfo("hsa-mir-1", "G1").getSiteScores().get(0)[0], 0);
	}
}
