package edu.mitetix.compbio.metareg.view.color;

import edu.mitetix.compbio.gui.display.expTable.GradientColorRange;

import java.awt.Color;

/**
 * An abstract class for all concrete clases that handle nodes coloring
 * according to their intensity/confidence level.
 */
public abstract class IntensityRegulatedColorHandler {

    /**
     * Color selection according to data and gene-label color-map. Selection
     * of color representative for the state.
     */
    protected GradientColorRange colRange;

    /**
     * val is a percentage. The cast avoids integer division, so 50 gives a factor of 0.5, not 0.
     * Subclass constructors must set colRange before this is called.
     */
    public void setColorIntensity(int val) {
        colRange.setFactor(((double) val) / 100);
    }

    /**
     * Get color for given intensity.
     *
     * @param intensity - intensity to check.
     * @return Color.
     */
    public abstract Color getColor(Number intensity);
}
