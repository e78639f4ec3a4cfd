/*
 * Opens a color thresholds dialog for four fixed sample values, each paired with a color.
 */
package scripts;

import edu.mitetix.compbio.interaction.forms.ColorThresholdsDialog;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Shows a color thresholds dialog for a sample set of values and colors.
 */
public class GradientColorBenchmark {
    
    
    public static final void main(String[] args) {
        ArrayList<Float> vals = new ArrayList<Float>();
        vals.add(-1.0f);
        vals.add(0f);
        vals.add(1.0f);
        vals.add(5.0f);
        
        ArrayList<Color> colors = new ArrayList<Color>();
        colors.add(Color.GREEN);
        colors.add(Color.WHITE);
        colors.add(Color.RED);
        colors.add(Color.BLUE);
        // The dialog has no owner window, and values and colors are paired by list index, so -1
        // maps to green and 5 to blue.
        ColorThresholdsDialog dialog = new ColorThresholdsDialog(null, vals, colors);
        dialog.setVisible(true);
    }

}
