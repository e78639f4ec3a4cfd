/*
 * Adds gene marking on top of expression-value coloring. Features whose name is in the marked set
 * are painted in the marking color, and every other feature gets the parent's gradient color.
 * Marks accumulate across MarkGenes calls until clearMarks empties the set.
 */
package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;
import edu.stanford.genomics.domain.GenomeAssay;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashSet;
import java.util.Set;

public class GeneMarkingExpValPaintScheme extends ExpressionValuesPaintScheme {

    /**
     * This field is static, so the marked set is shared by every instance of this scheme, and
     * marking through one instance changes what all of them paint.
     */
    private static HashSet<String> markedGenes = new HashSet<String>();

    private Color markingColor = Color.red;


    /**
     * Mark a list of genes
     */
    public void MarkGenes(Set<String> inMarked) {
        markedGenes.addAll(inMarked);

    }

    /**
     * Clear all marks.
     */
    public void clearMarks() {
        markedGenes.clear();
    }

    public void setMarkingColor(Color inColor) {
        markingColor = inColor;
    }

    @Override
    public Paint getPaint(GenomeAssay genomeAssay, FeatureType featureType, Feature feature, Dataset dataset, double value) {
        String featureName = feature.getName();
        int debug = 0;
        if (featureName.equals("2222")) {
            debug = 1;
        }

        // Marks take precedence over the expression value, and matching is by exact feature name.
        if (markedGenes.contains(featureName)) {
            return markingColor;
        }

        return super.getPaint(genomeAssay, featureType, feature, dataset, value);
    }

}
