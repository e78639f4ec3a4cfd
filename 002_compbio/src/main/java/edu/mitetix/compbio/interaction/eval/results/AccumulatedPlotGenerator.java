/*
 * Builds an empirical cumulative series per row of values, then merges all rows onto one shared x
 * axis. Rows are sorted in place, so the caller's arrays are reordered.
 */
package edu.mitetix.compbio.interaction.eval.results;

import java.util.Arrays;

public class AccumulatedPlotGenerator {

    public Plot generate(float vals[][]) {
        Plot[] plots = new Plot[vals.length];
        int rowCount = 0;
        for (float[] valRow : vals) {
            Arrays.sort(valRow);

            float xLong[] = new float[valRow.length];
            float yLong[] = new float[valRow.length];
            float prevPval = 0;

            int totalCount = 0;
            int binCount = 0;
            for (int k = 0; k < valRow.length; k++) {
                // A step closes when a new value starts, with totalCount counting values up to
                // prevPval: sorted {0.1,0.2,0.2} gives (0.1, 1/3), then (0.2, 1) after the loop.
                if (valRow[k] != prevPval && totalCount > 0) {
                    xLong[binCount] = prevPval;
                    yLong[binCount] = (float) totalCount / valRow.length;
                    binCount++;
                }
                prevPval = valRow[k];
                totalCount++;
            }
            // An empty row skips this and yields an empty series; otherwise totalCount equals the
            // row length, so y is 1.
            if (xLong.length > 0) {
                xLong[binCount] = prevPval;
                yLong[binCount] = (totalCount / valRow.length);
                binCount++;
            }

            float[] xs = new float[binCount];
            float ys[] = new float[binCount];
            for (int k = 0; k < binCount; k++) {
                xs[k] = xLong[k];
                ys[k] = yLong[k];
            }

            plots[rowCount++] = new Plot(xs, ys);
        }

        // Merging puts every row on the union of x values, with NaN where a row has no point.
        return new Plot(plots);
    }
}
