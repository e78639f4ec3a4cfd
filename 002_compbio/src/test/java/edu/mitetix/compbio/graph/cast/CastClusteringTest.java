package edu.mitetix.compbio.graph.cast;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class CastClusteringTest {

	/**
	 * With negative similarities every cluster average can be negative; the node then has no
	 * cluster to move to and stays where it is.
	 */
	@Test
	public void negativeSimilaritiesKeepNodesInPlace() {
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(Arrays.asList("a", "b", "c"));
		simMat.setSimilarity(0, 1, -0.9f);
		simMat.setSimilarity(0, 2, -0.9f);
		simMat.setSimilarity(1, 2, -0.9f);

		AbstractList<Collection<Object>> clusters = new CastClustering(-1f).cluster(simMat);

		assertEquals(1, clusters.size());
		assertEquals(3, clusters.get(0).size());
	}
}
