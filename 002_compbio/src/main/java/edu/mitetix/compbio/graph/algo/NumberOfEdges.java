package edu.mitetix.compbio.graph.algo;

import java.util.Collection;

/**
 * A class for computing the number of edges within a set of nodes. The graph is undirected so the value is not normalized
 * and may well be larger than 1!
 */
public class NumberOfEdges extends EdgeDensity {
	
			
		/**
		 * Counts edges with both ends in nodes; fewer than two nodes gives 0 without looking at
		 * edges.
		 */
		@Override
		public double computeCoefficient(Collection nodes) {
			
		if (nodes.isEmpty()) {
			return 0;
		}

		if (nodes.size()<2)
		{
			return 0;
		}

		float sum = this.getEdgesWithin(nodes).size();	
		return sum;

		}


	@Override
	public String getCoefName() {
		return "Number of edges";
	}
}
