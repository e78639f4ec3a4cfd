/*
 * Builds a two-gene module over a ten-sample matrix and runs testAssociationWithParameters on it.
 * It checks that an association attribute for the Stage column is stored on the module.
 */
package scripts.HD;

import static org.junit.Assert.assertNotNull;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;

import java.util.Arrays;

import org.junit.Test;

/**
 * testAssociationWithParameters on an annotation column that mixes numbers and words: it is
 * tested as categories instead of ending the run.
 */
public class NewHDBloodAnalysisTest {

	@Test
	public void mixedColumnIsTestedAsCategories() {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(new String[] { "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10" });
		expData.addRow("g1", "g1", new float[] { 5, 6, 7, 8, 9, 1, 2, 3, 4, 0 });
		expData.addRow("g2", "g2", new float[] { 6, 7, 8, 9, 10, 2, 3, 4, 5, 1 });
		// The Stage column mixes the number 1 with the word Control, five samples each, and both
		// genes are higher in the first five samples.
		expData.addConditionSeriesList("Stage", new String[] { "1", "1", "1", "1", "1",
				"Control", "Control", "Control", "Control", "Control" });
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet("-");
		Module module = new Module("m", im, im.getOrAddInteractors(Arrays.asList("g1", "g2")));
		sm.addModule(module);

		new NewHDBloodAnalysis().testAssociationWithParameters(expData, sm);

		// The attribute name joins the column name and its category value 1 with a bar.
		assertNotNull(module.getAttribute("Association with Stage|1"));
	}
}
