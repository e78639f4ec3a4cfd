package scripts.maintain;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import scripts.DataRootFolder;

/**
 * PrepareExpanderSIFFiles.readIntAct on an IntAct table under the data root.
 */
public class PrepareExpanderSIFFilesTest {

	@Rule
	public DataRootFolder root = new DataRootFolder();

	/** Writes an IntAct table with its column-name line and one chicken pair P1-P2. */
	private void writeIntAct() throws Exception {
		File f = new File(root.getRoot(), "interactions/IntAct/intact.txt.gz");
		f.getParentFile().mkdirs();
		try (Writer w = OutputUtilities.openGZipOutput(f.getPath())) {
			w.write("#ID(s) interactorA\tID(s) interactorB\tAlt\tAlt\tAlias\tAlias\tMethod\tAuthor\tPub\t"
					+ "Taxid interactor A\tTaxid interactor B\tType\tSource\tId\tConfidence\n");
			w.write("uniprotkb:P1\tuniprotkb:P2\t-\t-\t-\t-\t-\t-\t-\ttaxid:9031(chicken)\ttaxid:9031(chicken)\t-\t-\t-\t-\n");
		}
	}

	/** The column-name line heads the file; the one data row below it becomes an edge. */
	@Test
	public void readIntActSkipsHeaderLine() throws Exception {
		writeIntAct();
		Map<String, String> uniprot2gene = new HashMap<String, String>();
		uniprot2gene.put("P1", "1");
		uniprot2gene.put("P2", "2");
		InteractionMap im = new InteractionMap("-");

		new PrepareExpanderSIFFiles().readIntAct("9031", im, uniprot2gene);

		assertEquals(1, im.sizeInteractions());
	}

	/** Chicken accessions are mapped with the chicken table, not the mouse one. */
	@Test
	public void prepareChickenMapsWithChickenTable() throws Exception {
		writeIntAct();
		root.write("conversion/mmu/UniProt2EntrezGene.txt", "Q1\t11\nQ2\t12\n");
		root.write("conversion/gga/UniProt2Gene.txt", "P1\t1\nP2\t2\n");
		File sif = new File("Expander.gga.IntAct.sif");
		try {
			new PrepareExpanderSIFFiles().prepareChicken();
			assertEquals(Arrays.asList("1\tpp\t2"), Files.readAllLines(sif.toPath()));
		} finally {
			sif.delete();
		}
	}
}
