package edu.mitetix.compbio.med.biology;

/**
 * Abstraction of a signaling molecule.
 */
public interface SignalingMolecule extends PathwayNode {
}
