/*
 * Declares a public class with no fields, constructors or methods.
 */
package edu.mitetix.compbio.clustering;

public class SambaExecuter {
}
