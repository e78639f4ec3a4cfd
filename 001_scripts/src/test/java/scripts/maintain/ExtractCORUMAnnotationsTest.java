package scripts.maintain;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scripts.SysbioSystem;

/**
 * ExtractCORUMAnnotations run through its main on a data root made here (SysbioSystem's DataRoot
 * set to a temporary folder): CORUM complexes become an annotation DB of Entrez genes.
 */
public class ExtractCORUMAnnotationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String root;

	private void write(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void pointDataRoot() {
		root = tmp.getRoot().getPath() + "/";
		SysbioSystem.props.setProperty("DataRoot", root);
	}

	@After
	public void clearDataRoot() {
		SysbioSystem.props.clear();
	}

	@Test
	public void writesComplexesWithTwoOrMoreGenes() throws Exception {
		write("conversion/hsa/UniProt2Gene.txt", "P1\t101\nP2\t102\nP3\t102\nP4\t104\nP5\t105\n");
		// ComplexB has one gene once P2 and P3 collapse and P9 is unmapped, so it is left out.
		write("annotation/hsa/CorumComplexes.02272010.csv", "ID\tName\tOrganism\tSubunits\n"
				+ "1\tComplexA\tHuman\tP1,P2,P4\n"
				+ "2\tComplexB\tHuman\tP2,P3,P9\n"
				+ "3\tComplexC\tHuman\tP5,P1\n");

		ExtractCORUMAnnotations.main(new String[0]);

		SimpleAnnotationDB db = new SimpleAnnotationDB("CORUM");
		db.readBinary(root + "annotation/hsa/CorumComplexes.02272010.bin");
		Map<String, Set<String>> sets = new TreeMap<String, Set<String>>();
		for (AnnotationSet set : db.getAnnotationSets())
			sets.put(set.getTitle(), new HashSet<String>(set.getGenes()));
		Map<String, Set<String>> expected = new TreeMap<String, Set<String>>();
		expected.put("ComplexA", new HashSet<String>(Arrays.asList("101", "102", "104")));
		expected.put("ComplexC", new HashSet<String>(Arrays.asList("101", "105")));
		assertEquals(expected, sets);
	}
}
