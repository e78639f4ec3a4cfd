/*
 * Colors each genome feature by its expression value alone, passing the value through a red-green
 * gradient color range built once in the constructor. The assay, feature type, feature and dataset
 * arguments are ignored, so equal values always get equal colors.
 */
package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.caryoscope.DatasetPaintScheme;
import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;
import edu.stanford.genomics.domain.GenomeAssay;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.GradientColorRange;

import java.awt.Paint;

public class ExpressionValuesPaintScheme implements DatasetPaintScheme{
    ColorRange colRange = null;

    public ExpressionValuesPaintScheme() {
        colRange = new GradientColorRange("Expression", 1, -3.0f, +3.0f,
                GradientColorMethod.RED_GREEN);
    }

    public Paint getPaint(GenomeAssay genomeAssay, FeatureType featureType, Feature feature, Dataset dataset, double value) {
        // The double value is narrowed to float before the color lookup.
        return colRange.getColor((float)value);
    }
}
