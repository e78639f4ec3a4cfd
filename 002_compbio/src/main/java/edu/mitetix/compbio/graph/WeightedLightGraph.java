/*
 * Reads edge weights as Float edge data and sums them per node, then over all nodes, halving the
 * total so a weight seen from both endpoints counts once.
 */
package edu.mitetix.compbio.graph;

import java.util.Map;

public class WeightedLightGraph extends LightGraph implements WeightedGraph {

	public WeightedLightGraph() {
		super();
	}

	public float getWeight(Object node1, Object node2) {
		return (Float)super.getEdgeData(node1, node2);
	}

	@SuppressWarnings("unchecked")
	public Map<Object, Float> getNeighborWeights(Object node1) {
		return (Map) _map.get(node1);
	}

	public float getWeightedDegree(Object node1) {
		Map<Object, Float> map = getNeighborWeights(node1);
		float sum = 0;
		for (Float f : map.values()) {
			sum += f;
		}
		return sum;
		
	}

	public float getTotalEdgeWeight() {
		float sum = 0;
		for (Object o : _map.keySet()) {
			sum += getWeightedDegree(o);
		}
		// With edges a-b weighted 2 and b-c weighted 3, degrees are 2, 5 and 3, summing 10, which
		// gives 5.
		return sum / 2;
	}
	

}
