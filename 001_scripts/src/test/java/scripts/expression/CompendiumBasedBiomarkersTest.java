package scripts.expression;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.Direction;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.StatisticalTest;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import org.junit.Test;

/**
 * scoreMarker on an aid study without labels: the lowest values are the pseudo-controls, as many
 * as operate gives the aid study (controlFrac of the conditions, plus one), and the rest the cases.
 */
public class CompendiumBasedBiomarkersTest {

	@Test
	public void ratioSplitsControlsBySizeOfControlGroup() {
		ExtendedDataMatrix aid = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		aid.setConditionTitles(new String[] { "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10" });
		aid.addRow("p1", "g1", new float[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 });

		float[] score = new CompendiumBasedBiomarkers().scoreMarker(aid, "p1", 0.2f, StatisticalTest.RATIO,
				Direction.UP_REGULATED);

		// Controls 1, 2, 3 average 2; cases 4 to 10 average 7.
		assertEquals(3.5f, score[0], 1e-5f);
	}
}
