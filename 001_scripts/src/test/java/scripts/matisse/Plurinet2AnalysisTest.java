/*
 * Calls performPlurinetAnalysis on two genes measured in three ESC and three Other samples. An
 * anonymous subclass overrides analyzeMATISSEWIthSeries to record the probes it receives with dir
 * 0 instead of analysing them.
 */
package scripts.matisse;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * performPlurinetAnalysis keeps as up only genes that pass both the t-test and the 1.5 fold
 * change; a significant gene with a small fold is left out.
 */
public class Plurinet2AnalysisTest {

	@Test
	public void upSetNeedsTheFoldChange() throws Exception {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		data.setConditionTitles(new String[] { "e1", "e2", "e3", "o1", "o2", "o3" });
		// Taken as ratios of group means, small is about 10.1/9.1 = 1.11 and large is 20.1/9.1 =
		// 2.21. Only large clears 1.5.
		data.addRow("small", "small", new float[] { 10f, 10.1f, 10.2f, 9f, 9.1f, 9.2f });
		data.addRow("large", "large", new float[] { 20f, 20.1f, 20.2f, 9f, 9.1f, 9.2f });
		data.setConditionSeries(new String[] { "ESC", "ESC", "ESC", "Other", "Other", "Other" });
		final List<String> up = new ArrayList<String>();

		new Plurinet2Analysis() {
			@Override
			public void analyzeMATISSEWIthSeries(String name, InteractionMap im, ExtendedDataMatrix workData,
					int maxSize, int dir, ModuleSet sm) {
				// Only dir 0 calls are recorded, so genes passed with any other dir never reach
				// the list.
				if (dir == 0)
					up.addAll(workData.getProbeIds());
			}
		}.performPlurinetAnalysis("SCM", new InteractionMap("-"), data, null);

		// small is consistently higher in ESC yet is left out, so passing the t-test alone does
		// not put a gene in the up set.
		assertEquals(Collections.singletonList("large"), up);
	}
}
