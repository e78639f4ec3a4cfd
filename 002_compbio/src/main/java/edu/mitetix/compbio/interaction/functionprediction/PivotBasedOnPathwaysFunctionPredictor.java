/*
 * Declares an empty public class in the function prediction package.
 */
package edu.mitetix.compbio.interaction.functionprediction;

public class PivotBasedOnPathwaysFunctionPredictor {
}
