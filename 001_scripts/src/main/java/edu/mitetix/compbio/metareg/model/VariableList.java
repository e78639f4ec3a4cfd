package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.biology.PathwayComponentsList;

import java.io.Serializable;

/**
 * Adds nothing to PathwayComponentsList except the Serializable declaration.
 */
public class VariableList extends PathwayComponentsList implements Serializable
{
}
