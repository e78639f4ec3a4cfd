package scripts.maintain;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

import scripts.DataRootFolder;

/**
 * ExtractCORUMAnnotations run through its main on a data root made here (SysbioSystem's DataRoot
 * set to a temporary folder): CORUM complexes become an annotation DB of Entrez genes.
 */
public class ExtractCORUMAnnotationsTest {

	@Rule
	public DataRootFolder root = new DataRootFolder();

	@Test
	public void writesComplexesWithTwoOrMoreGenes() throws Exception {
		root.write("conversion/hsa/UniProt2Gene.txt", "P1\t101\nP2\t102\nP3\t102\nP4\t104\nP5\t105\n");
		// ComplexB has one gene once P2 and P3 collapse and P9 is unmapped, so it is left out.
		root.write("annotation/hsa/CorumComplexes.02272010.csv", "ID\tName\tOrganism\tSubunits\n"
				+ "1\tComplexA\tHuman\tP1,P2,P4\n"
				+ "2\tComplexB\tHuman\tP2,P3,P9\n"
				+ "3\tComplexC\tHuman\tP5,P1\n");

		ExtractCORUMAnnotations.main(new String[0]);

		SimpleAnnotationDB db = new SimpleAnnotationDB("CORUM");
		db.readBinary(root.path() + "annotation/hsa/CorumComplexes.02272010.bin");
		Map<String, Set<String>> sets = new TreeMap<String, Set<String>>();
		for (AnnotationSet set : db.getAnnotationSets())
			sets.put(set.getTitle(), new HashSet<String>(set.getGenes()));
		Map<String, Set<String>> expected = new TreeMap<String, Set<String>>();
		expected.put("ComplexA", new HashSet<String>(Arrays.asList("101", "102", "104")));
		expected.put("ComplexC", new HashSet<String>(Arrays.asList("101", "105")));
		assertEquals(expected, sets);
	}
}
