/*
 * Holds one score per bicluster and, per bicluster, raw lists of its probes and conditions. The
 * getters return the stored arrays themselves, so callers share and can change them.
 */
package edu.mitetix.compbio.algorithm;

import java.util.ArrayList;

/**
 * Class of Biclustering algorithms.
 *
 */
public class BiclusteringAlgo extends MatrixDataAlgo {
	protected float [] bicScores;
	protected ArrayList[] bicToProbesMap;
	protected ArrayList[] bicToCondsMap;
	
	public ArrayList[] getBicToCondsMap() {
		return bicToCondsMap;
	}
	public ArrayList[] getBicToProbesMap() {
		return bicToProbesMap;
	}
	public float[] getScores() {
		return bicScores;
	}
	
	public static final String STATUS_RUNNING_BICLUST_ALGO = "Running Biclustering Algorithm, please wait..."; 
	
}
