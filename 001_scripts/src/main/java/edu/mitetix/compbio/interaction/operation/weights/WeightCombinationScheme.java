/*
 * Names the two ways of combining node-pair weights into a weight between module pairs, each with
 * a display label used as an action name.
 */
package edu.mitetix.compbio.interaction.operation.weights;

public enum WeightCombinationScheme {

    TOTAL_WEIGHT, AVERAGE_WEIGHT;

    public String toString() {
        switch (this) {
            case TOTAL_WEIGHT:
                return "Total weight";
            case AVERAGE_WEIGHT:
                return "Average weight";
            // Neither constant reaches this branch.
            default:
                return "-";
        }
    }
}
