/*
 * Colors predicted values on a yellow-blue gradient over -3.2 to 3.2, with gray for a missing
 * value.
 */
package edu.mitetix.compbio.metareg.view.color;

import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.GradientColorRange;

import java.awt.Color;

public class PredictedColoringHandler extends IntensityRegulatedColorHandler {

    public PredictedColoringHandler() {
        colRange = new GradientColorRange("Expression", 1, -3.2f, 3.2f,
                GradientColorMethod.YELLOW_BLUE);
    }

    /**
     * Passing null returns gray. Any other value is colored by its float value.
     */
    public Color getColor(Number value) {
        if (value == null) {
            return Color.GRAY;
        }
        // Any Number type is reduced to its float value, so an Integer 2 is colored exactly like
        // 2.0f.
        return colRange.getColor(value.floatValue());
    }
}
