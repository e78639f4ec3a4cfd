package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.biology.PathwayComponentsList;

import java.io.Serializable;

/**
 * Adds nothing to PathwayComponentsList except the Serializable and Iterable declarations.
 */
public class VariableList extends PathwayComponentsList implements Serializable, Iterable<Variable>
{
}
