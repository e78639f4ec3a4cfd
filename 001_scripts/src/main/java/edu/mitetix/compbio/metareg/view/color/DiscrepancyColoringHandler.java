package edu.mitetix.compbio.metareg.view.color;

import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.GradientColorRange;

import java.awt.Color;

public class DiscrepancyColoringHandler extends IntensityRegulatedColorHandler {

    public DiscrepancyColoringHandler() {
        // Red-green gradient over -3 to 3, a narrower range than the expression handlers use.
        colRange = new GradientColorRange("Expression", 1, -3f, 3f,
                GradientColorMethod.RED_GREEN);
    }

    /**
     * Get color for the segment.
     *
     * @param alpha
     *            value to color.
     * @return Color. Null returns red.
     */
    public Color getColor(Number alpha) {
        // Null maps to red here, not the gray that the other handlers use.
        if (alpha == null) {
            return Color.RED;
        }
        // Every Number type is read through floatValue, so Integer and Double values are treated
        // alike.
        return colRange.getColor(alpha.floatValue());
    }
}
