/*
 * Builds a two-species custom data file and one lincRNA per species. It then runs the
 * direct_synteny_custom_pipe mode through main and checks that the neighbouring gene's symbol
 * comes from the ENST2NAME entry.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LincRNASyntenyAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwrites an existing file of the same name and needs the folder to exist already.
	 */
	private String write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes());
		return file.getPath();
	}

	@Test
	public void customPipeNamesAnchorsFromTheNameEntry() throws Exception {
		// This is the header of an Ensembl gene table. Columns 5 and 6 hold start and end, column
		// 8 the name and column 13 the biotype.
		String header = "gene\ttrans\tchr\ta\tb\tstart\tend\tstrand\tname\tc9\tc10\tc11\tc12\tbiotype\tc14\texs\texe\n";
		StringBuilder data = new StringBuilder();
		// Each pass describes species s1 or s2. The expression 3 - s gives the other species, so
		// the HOMOLOGS entries read "s1:s2" and "s2:s1".
		for (int s = 1; s <= 2; s++) {
			// Each species has one coding gene, ENSGs, on chromosome "1" at 10001-12000, with its
			// name column set to GENEs.
			data.append("GENES\ts" + s + "\t" + write("genes" + s + ".txt", header + "ENSG" + s + "\tENST" + s
					+ "\t1\t0\t0\t10001\t12000\t1\tGENE" + s + "\t\t10101\t11900\t\tprotein_coding\t0\t10001\t12000\n") + "\n");
			data.append("ENST2ENSG\ts" + s + "\t" + write("enst2ensg" + s + ".txt", "ENST" + s + "\tENSG" + s + "\n") + "\n");
			// This row maps the gene id to its symbol, which is what the output symbol is expected
			// to come from.
			data.append("ENST2NAME\ts" + s + "\t" + write("names" + s + ".txt", "ENSG" + s + "\tGENE" + s + "\n") + "\n");
			// Each chromosome is 1,000,000 long in both species.
			data.append("CHRLEN\ts" + s + "\t" + write("chrlen" + s + ".txt", "chr1\t1000000\n") + "\n");
			data.append("HOMOLOGS\ts" + s + ":s" + (3 - s) + "\t" + write("hom" + s + ".txt", "ENSG" + s + "\tENSG" + (3 - s) + "\n") + "\n");
			data.append("ADDCHR\ts" + s + "\ttrue\n");
		}
		// The lincRNA at 5000-6000 on the plus strand ends before the gene at 10001, so the gene
		// lies downstream on the same strand.
		String lincs1 = write("lincs1.bed", "chr1\t5000\t6000\tlincA\t0\t+\t5000\t5000\t0\t1\t1000,\t0,\n");
		String lincs2 = write("lincs2.bed", "chr1\t5000\t6000\tlincB\t0\t+\t5000\t5000\t0\t1\t1000,\t0,\n");
		String out = new File(tmp.getRoot(), "out.txt").getPath();

		// After the mode and data file come the two species names, the two lincRNA BED files,
		// 500000, 1000000 and the output path.
		LincRNASyntenyAnalysis.main(new String[] {"direct_synteny_custom_pipe", write("data.txt", data.toString()),
				"s1", "s2", lincs1, lincs2, "500000", "1000000", out});

		List<String> lines = Files.readAllLines(new File(out).toPath());
		int column = Arrays.asList(lines.get(0).split("\t")).indexOf("SymbolDownstreamSense");
		// Only GENE1 is expected as the downstream sense neighbour of the first lincRNA, written
		// as a bracketed list.
		assertEquals("[GENE1]", lines.get(1).split("\t")[column]);
	}
}
