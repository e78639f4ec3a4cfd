package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.caryoscope.DatasetPaintScheme;
import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;
import edu.stanford.genomics.domain.GenomeAssay;

import java.awt.Color;
import java.awt.Paint;
import java.util.Hashtable;
import java.util.List;

/**
 * A simple paint scheme that looks for each item i a color map by item name, and a default color
 * if no color map for item was found.
 */
public class ColorMapPaintScheme implements DatasetPaintScheme {

    private Color defaultCol = Color.lightGray;

    private Hashtable<String, Color> colorMap = new Hashtable<String, Color>();

    public Paint getPaint(GenomeAssay genomeAssay, FeatureType featureType, Feature feature, Dataset dataset, double value) {
        // Keyed by feature name, so ids given to setColor must match feature names. The expression
        // value is ignored.
        Color col = this.colorMap.get(feature.getName());
        if (col == null) return this.defaultCol;
        return col;
    }

    public Color getDefaultCol() {
        return defaultCol;
    }

    public void setDefaultCol(Color defaultCol) {
        this.defaultCol = defaultCol;
    }

    public void setColor(List<String> geneIds, Color inCol) {
        for (String id : geneIds) {
            // A later call overrides an earlier color for the same id. Hashtable throws
            // NullPointerException on a null id or color.
            colorMap.put(id, inCol);
        }
    }
}
