// Stand-in for outside code that no registry serves: DatasetPaintScheme of the Caryoscope genome
// viewer (Stanford, edu.stanford.genomics.caryoscope). Only what the project uses.
package edu.stanford.genomics.caryoscope;

import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;
import edu.stanford.genomics.domain.GenomeAssay;

import java.awt.Paint;

/**
 * Chooses the paint a Caryoscope draws a feature with, from the feature's value in a dataset.
 */
public interface DatasetPaintScheme {
	Paint getPaint(GenomeAssay genomeAssay, FeatureType featureType, Feature feature, Dataset dataset, double value);
}
