package edu.mitetix.compbio.metareg.view.color;

import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.GradientColorRange;

import java.awt.Color;

public class ConditionsColoringHandler extends IntensityRegulatedColorHandler {
    
    // Color is hardcoded constant for now.
    private Color ATTRIBUTED_VARIABLE_BORDER_COLOR = Color.YELLOW;

    public ConditionsColoringHandler() {
        // Yellow-blue gradient over the range -3.2 to 3.2, the same range as
        // PredictedColoringHandler.
        colRange = new GradientColorRange("Expression", 1, -3.2f, 3.2f, 
                GradientColorMethod.YELLOW_BLUE);
    }

    /**
     * Passing null returns gray. Integer values are treated as discrete
     * states (0 - low end of the range, 1 - black, other - high end of the
     * range); other non-float values return blue.
     */
    public Color getColor(Number value) {
        if (value == null) {
            return Color.GRAY;
        }
        if (value instanceof Float) {
            return colRange.getColor(value.floatValue());
        } else if (value instanceof Integer) {
            if (((Integer) value).intValue() == 0) {
                // -1000 and 1000 lie far outside the ±3.2 range and stand for the low and high
                // ends of the gradient.
                return colRange.getColor(-1000f);
            } else if (((Integer) value).intValue() == 1) {
                return Color.BLACK;
            } else {
                return colRange.getColor(1000f);
            }
        }
        // Other Number types, such as Double or Long, land here even when they hold a number.
        return Color.BLUE;
    }

    public Color getAttributedBorderColor() {
        return ATTRIBUTED_VARIABLE_BORDER_COLOR;
    }
}
