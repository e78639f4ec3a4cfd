package scripts.mirna;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * operate on a miRNA in the 5' UTR of a '-' strand gene: the distance runs from the gene's 5' end
 * (its end coordinate) and the feature is the 5' UTR, between the CDS end and the gene end.
 */
public class IdentifyGenesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void minusStrand5UTRHitIsMeasuredFromTheGeneEnd() throws Exception {
		File annot = tmp.newFile("genes.txt.gz");
		try (Writer w = OutputUtilities.openGZipOutput(annot.getPath())) {
			w.write("name\tchrom\tstrand\ttxStart\ttxEnd\tcdsStart\tcdsEnd\texonCount\texonStarts\texonEnds\n"
					+ "G1\tchr1\t-\t1000\t5000\t2000\t4200\t1\t1000,\t5000,\n");
		}
		MirPositionsDB db = new MirPositionsDB();
		db.addPosition("mir-1", new GenePositionInfo("chr1", 4500, 4600, '-'));
		File out = new File(tmp.getRoot(), "genes.out.txt");

		new IdentifyGenes().operate(annot.getPath(), db, out.getPath(), new File(tmp.getRoot(), "tss.txt").getPath());

		List<String> lines = Files.readAllLines(out.toPath());
		List<String> header = Arrays.asList(lines.get(0).split("\t"));
		String[] row = lines.get(1).split("\t");
		assertEquals(header.size(), row.length);
		assertEquals("5' UTR", row[header.indexOf("SeqType")]);
		assertEquals("400", row[header.indexOf("DistanceFromFeatureStart")]);
		assertEquals("800", row[header.indexOf("FeatureLength")]);
		assertEquals("101", row[header.indexOf("HitLength")]);
	}
}
