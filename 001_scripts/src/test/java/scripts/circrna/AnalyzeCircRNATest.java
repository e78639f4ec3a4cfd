/*
 * Writes circle, circle-table, RefSeq, gene-name and STAR chimeric-junction files into a temporary
 * folder. It then runs the make_backsplice_bed command of AnalyzeCircRNA.main and checks that the
 * two BED lines it writes carry different strands.
 */
package scripts.circrna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * make_backsplice_bed on two STAR chimeric junctions, one per strand, each matching a circle.
 */
public class AnalyzeCircRNATest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates a new file in the temporary folder with the given text and returns its path; newFile
	 * throws if the same name is used twice.
	 */
	private String write(String name, String text) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void junctionsOnOppositeStrandsGiveCirclesOnOppositeStrands() throws Exception {
		String circs = write("circs.bed", "chr1\t1000\t2000\nchr1\t5000\t6000\n");
		// The circle table names the circle BED file by its path, followed by two more
		// tab-separated fields.
		String circTable = write("circTable.txt", circs + "\tdb\t3\n");
		String refseq = write("refseq.bed", "chr2\t100\t200\tNM_1\t0\t+\t100\t200\t0\t1\t100,\t0,\n");
		String names = write("names.txt", "x\tNM_1\tGENE1\n");
		// Chromosome, junction, strand for both sides, then the junction type (1 on both rows).
		String star = write("star.txt",
				"chr1\t2000\t+\tchr1\t1000\t+\t1\t0\t0\tr1\t0\t10M\t0\t10M\n"
				+ "chr1\t5000\t-\tchr1\t6000\t-\t1\t0\t0\tr2\t0\t10M\t0\t10M\n");
		String out = new File(folder.getRoot(), "out").getPath();

		AnalyzeCircRNA.main(new String[] { "make_backsplice_bed", star, out, circTable, refseq, names });

		List<String> bed = Files.readAllLines(new File(out + ".bed").toPath());
		assertEquals(2, bed.size());
		// Field 5, the sixth BED column, holds the strand.
		assertNotEquals(bed.get(0).split("\t")[5], bed.get(1).split("\t")[5]);
	}
}
