package edu.mitetix.compbio.algorithm;

public class ClusteringAlgo extends MatrixDataAlgo {
	
	public int[] getProbeToClustMap() {
		return probeToClustMap;
	}

	/** 
	 * Maps a probe to its cluster. The entries of the array correspond to the probes of
	 * the matrix. Each non-singleton cluster is represented by an ordinal > 0. 
	 * Singletons are represented by 0. */
	protected int[] probeToClustMap;
	
	/** The amount of non-singleton clusters. */
	protected int numOfClusters = 0;
	
	/** A map, mapping each cluster to its size. Singletons are indexed 0. */
	protected int[] clusterSizes;
	
	public int getClustCount() {
		return numOfClusters;
	}
	
	/**
	 * Reads clusterSizes[0], so clusterSizes must be filled before this is called.
	 */
	public int getSongletonsCount() {
		return clusterSizes[0];
	}
}
