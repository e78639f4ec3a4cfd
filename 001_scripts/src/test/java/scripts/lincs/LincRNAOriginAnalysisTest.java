package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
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

	private String write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes());
		return file.getPath();
	}

	@Test
	public void mergeDatasetsLeavesBlastHitsAboveThresholdOutOfSeqSimilarSpecies() throws Exception {
		String spec = new File(tmp.getRoot(), "sp2").getPath();
		String root = new File(tmp.getRoot(), "al").getPath();
		write("sp2.enst2ensg.txt", "");
		for (String key : new String[] {"gg4", "ac2", "xt3", "lc1", "dr7", "ga1"})
			write("sp2_" + key + "_ensHomologs.txt", "");
		write("syn.intact.txt", "ENST9\tT1|G1|XLOC_1\ta\tb\tc\td\te\t[A]\t.\t.\t.\t.\t.\t[ENSA]\t.\t.\t.\t.\t.\n");
		write("syn.supported.txt", "");
		for (String table : new String[] {".table", "_window.table", "_promoter.table", ".blastn_window.table",
				".blastn_promoter.table", ".tblastx_window.table", ".tblastx_promoter.table"})
			write("al" + table + ".txt", "");
		write("al.blastn.table.txt", "q\tXLOC_1\t0.5\n");
		write("al.tblastx.table.txt", "q\tXLOC_1\t0.5\n");
		String bed = write("lincs.bed", "chr1\t100\t500\tT1|G1|XLOC_1\t0\t+\t100\t100\t0\t1\t400,\t0,\n");
		String list = write("list.txt", new File(tmp.getRoot(), "syn").getPath() + "\t" + root + "\t" + spec + "\n");
		String combined = write("combined.txt", "ID\tIDs\n");
		String out = new File(tmp.getRoot(), "out").getPath();

		new LincRNAOriginAnalysis().mergeDatasets("xx1", bed, list, "", combined, out, 0.01, 0.01, 0.01,
				new ArrayList<Map<String, String[]>>(), new ArrayList<String[]>());

		List<String> lines = Files.readAllLines(new File(out + ".table.txt").toPath());
		int column = Arrays.asList(lines.get(0).split("\t")).indexOf("SeqSimilarSpecies");
		assertEquals("[]", lines.get(1).split("\t")[column]);
	}
}
