/*
 * Scores a found module set against a planted one with PlantedSubsetRecoveryEvaluator. setPlanted
 * must be called before evaluate, which returns an array of EvaluationResult. The test reads
 * element 1 of that array.
 */
package edu.mitetix.compbio.interaction.eval;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.results.EvaluationResult;

import java.util.Arrays;

import org.junit.Test;

public class PlantedSubsetRecoveryEvaluatorTest {

	/**
	 * Planted {A,B,C,D} found as {A,B,C} and {D}: 3 of its 6 pairs are kept together, so the
	 * average fraction is 0.5.
	 */
	@Test
	public void averageFractionOfWithinSubsetPairsIsAFraction() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		// The path A-B-C-D makes every module in this test a connected piece of the map.
		im.addInteractionSource("A", "B", src, false, "-");
		im.addInteractionSource("B", "C", src, false, "-");
		im.addInteractionSource("C", "D", src, false, "-");
		ModuleSet planted = new ModuleSet("planted");
		planted.addModule(new Module("P", im, im.getInteractors(Arrays.asList("A", "B", "C", "D"))));
		ModuleSet found = new ModuleSet("found");
		found.addModule(new Module("F1", im, im.getInteractors(Arrays.asList("A", "B", "C"))));
		found.addModule(new Module("F2", im, im.getInteractors(Arrays.asList("D"))));

		PlantedSubsetRecoveryEvaluator eval = new PlantedSubsetRecoveryEvaluator();
		eval.setPlanted(planted);
		EvaluationResult[] res = eval.evaluate(found);

		// The category is checked first, so a change in result order fails here rather than as a
		// wrong value.
		assertEquals(PlantedSubsetRecoveryEvaluator.AVERAGE_FRACTION_OF_WITHIN_SUBSET_PAIRS, res[1].getCategory());
		// getValue yields an object that is cast to Float.
		assertEquals(0.5f, (Float) res[1].getValue(), 1e-6f);
	}
}
