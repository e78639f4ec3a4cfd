package edu.mitetix.compbio.med.biology;

/**
 * Abstraction of a complex of proteins in a signaling pathway.
 */
public interface ProteinsComplex extends ProteinsCollection {
}
