/*
 * Builds a map A-B with function F on both genes and creates a NeighborFractionFunctionPredictor.
 * C is then linked to A, and its prediction must be empty. The edge to C is added after
 * construction on purpose, so the test pins down what the predictor sees of later map changes.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NeighborBasedFunctionPredictorTest {

	/**
	 * C joins the map, next to A, after the predictor was built: it has no recorded neighbours,
	 * so nothing is predicted for it.
	 */
	@Test
	public void nodeAddedAfterConstructionGetsNoPrediction() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource source = new InteractionSource("test", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		im.addInteractionSource("A", "B", source, false, "-");
		Set<AnnotationSet> sets = Collections.<AnnotationSet>singleton(
				new SimpleAnnotationSet("F", "function F", new HashSet<String>(Arrays.asList("A", "B"))));
		NeighborFractionFunctionPredictor pred = new NeighborFractionFunctionPredictor(im, sets);
		pred.setFraction(0.5f);
		// C's only neighbour A is in F, so F is the one function a neighbour-based prediction
		// could give it.
		im.addInteractionSource("C", "A", source, false, "-");
		assertEquals(Collections.emptySet(), pred.predictFunctions(im.getInteractor("C")));
	}
}
