package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Collection;
import java.util.Iterator;

/**
 * max cut is the process of splitting a graph in half so that 
 * the number of edges between the two groups would be maximized
 */
public class MaxCut {

	public MaxCut() {
	}

	/**
	 * implement max-cut similar to the greedy algorithm for max k-cut
	 */
	public void findMaxCutQuick(Graph graph, 
								Collection nodes, Collection set1, Collection set2) {
		// This is a single greedy pass in iteration order. Only neighbours already in set1 or set2
		// count, including any placed there before the call. Ties go to set1, so 2 neighbours in
		// set1 and 1 in set2 send the node to set2.
		Iterator i = nodes.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			int neis1 = 0;
			int neis2 = 0;
			Iterator j = n.getConnectingEdges().iterator();
			while (j.hasNext()) {
				Node nei = (Node)((Edge)j.next()).getOtherGraphComponent(n);
				neis1 += set1.contains(nei) ? 1 : 0;
				neis2 += set2.contains(nei) ? 1 : 0;
			}

			// put node in the group which has less connections to it
			if (neis1 > neis2)
				set2.add(n);
			else
				set1.add(n);
		}		
	}

}
