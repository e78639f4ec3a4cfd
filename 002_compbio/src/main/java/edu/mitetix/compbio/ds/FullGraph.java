package edu.mitetix.compbio.ds;

/**
 * A complete undirected graph over vertices 0..n-1 with a positive integer weight on every edge.
 */
public class FullGraph {

	/**
	 * Symmetric n by n weights; the diagonal is not used.
	 */
	private int[][] weights;
	private int maxWeight = 0;

	/**
	 * @param inWeights the weight of each edge, indexed by its two vertices. Only the cells above
	 * the diagonal are read, and the array is not kept.
	 */
	public FullGraph(int[][] inWeights) {
		int n = inWeights.length;
		weights = new int[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				weights[i][j] = inWeights[i][j];
				weights[j][i] = inWeights[i][j];
				if (inWeights[i][j] > maxWeight)
					maxWeight = inWeights[i][j];
			}
		}
	}

	public int getNumOfVertices() {
		return weights.length;
	}

	public int getMaxWeight() {
		return maxWeight;
	}

	public int getWeight(int v1, int v2) {
		return weights[v1][v2];
	}

	/** Fills the weights of the edges of a vertex.
	 * @param vertex the vertex
	 * @param outWeights filled with the weight of the edge to each vertex, and -1 (no edge) at the
	 * vertex itself. It must have getNumOfVertices() entries.
	 */
	public void getEdgesWeights(int vertex, int[] outWeights) {
		int[] row = weights[vertex];
		for (int k = 0; k < row.length; k++)
			outWeights[k] = row[k];
		outWeights[vertex] = -1;
	}
}
