package edu.mitetix.compbio.med.biology;

/**
 * Abstraction of a family of proteins in a signaling pathway.
 */
public interface ProteinsFamily extends ProteinsCollection {
}
