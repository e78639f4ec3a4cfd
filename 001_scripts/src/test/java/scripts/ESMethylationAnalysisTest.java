/*
 * Calls measureCorrs with one gene whose expression probe is e1 and whose methylation probes are
 * m1 and m2. Because m2 is absent from the methylation matrix, only the e1/m1 pair should be
 * reported.
 */
package scripts;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * measureCorrs skips a methylation probe that the mapping lists but the matrix lacks, as it does
 * for expression probes.
 */
public class ESMethylationAnalysisTest {

	/**
	 * Builds a one-entry map from a gene ID to its set of probe IDs; duplicate probe names
	 * collapse in the set.
	 */
	private static Map<String, Set<String>> map(String gene, String... probes) {
		Map<String, Set<String>> m = new HashMap<String, Set<String>>();
		m.put(gene, new HashSet<String>(Arrays.asList(probes)));
		return m;
	}

	@Test
	public void methylationProbeMissingFromMatrixIsSkipped() {
		ExtendedDataMatrix exp = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		exp.setConditionTitles(new String[] { "a", "b", "c" });
		exp.addRow("e1", "e1", new float[] { 1, 2, 3 });
		ExtendedDataMatrix methyl = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		methyl.setConditionTitles(new String[] { "a", "b", "c" });
		methyl.addRow("m1", "m1", new float[] { 3, 2, 1 });

		ArrayList<String[]> ids = new ArrayList<String[]>();
		ArrayList<Float> corrs = new ArrayList<Float>();
		new ESMethylationAnalysis().measureCorrs(exp, methyl, map("100", "e1"), map("100", "m1", "m2"),
				ids, corrs);

		assertEquals(1, ids.size());
		assertEquals("m1", ids.get(0)[2]);
		// e1 rises 1, 2, 3 while m1 falls 3, 2, 1, so their correlation is exactly -1.
		assertEquals(-1f, corrs.get(0), 1e-6f);
	}
}
