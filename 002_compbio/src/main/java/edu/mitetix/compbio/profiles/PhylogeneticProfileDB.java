package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.AnnotationSupplier;
import edu.mitetix.compbio.genedb.GeneDB;

import java.util.Collection;

/**
 * Most DBs will only has the utility to read in a matrix and return it.
 * To split the data buy species, one would generate further datamatrices,
 * and submit them to the compute classes directly. For at least for now,
 * from a more administrative perspective it seems cleaner to keep only
 * one version of full matrix with all species.
 */
public interface PhylogeneticProfileDB extends AnnotationSupplier {
    /**
     * Returns the profile corresponding to the given probe ID.
     * @param id probe ID.
     * @return the profile corresponding to the given probe ID.
     */
    public float[] getProfile(String id);

    /**
     * Return the probe (gene) IDs which have profiles.
     * @return Collection of probe IDs.
     */
    public Collection getIdentifiers();

    public String[] getSpecies();

    public MatrixData getMatrix();

    public void obtainSymbols(GeneDB genedb);

    /**
     * In this package, KeggDB and KogDB return "" for an unknown id, while PillarDB and
     * SynergyOutput return null.
     */
    @Override
    public String getAnnotation(String Id);
}
