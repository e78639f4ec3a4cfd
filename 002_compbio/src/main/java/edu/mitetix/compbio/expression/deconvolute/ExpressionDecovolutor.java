package edu.mitetix.compbio.expression.deconvolute;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.Collection;

/**
 * Interface to deconvolution algorithm for gene expression, mixing
 * several factors.
 */
public interface ExpressionDecovolutor {

    /**
     * Estimates how much each basis condition contributes to each mixture, using only the probes
     * listed in ids.
     */
    public float[][] deconvolute(Collection<String> ids, ExtendedDataMatrix basisMat, ExtendedDataMatrix combineMat);
}
