// Stand-in for outside code that no registry serves: FeatureType of the Caryoscope genome viewer
// (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

/**
 * The kind of a feature (gene, miRNA, centromere...). Paint schemes receive it with each feature.
 */
public interface FeatureType {
}
