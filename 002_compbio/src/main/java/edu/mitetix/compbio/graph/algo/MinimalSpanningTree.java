package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.BinaryHeap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Computes a minimal spanning tree over a set of nodes using Prim's algorithm.
 */
public class MinimalSpanningTree {

	InteractionMap im = null;
	Map<Interaction,Double> weights = null;
	
	double lastWeight = Double.NaN;
	
	public MinimalSpanningTree(InteractionMap im, Map<Interaction,Double> weights) {
		this.im = im;
		this.weights = weights;
	}
	

	/**
	 * Prim's algorithm, with the heap keyed on edges whose ends both lie in nodes. Returns the
	 * tree edges and leaves their total in lastWeight. An empty set throws on iterator().next();
	 * one node gives an empty tree. Reaching every node needs nodes to be connected through edges
	 * among themselves.
	 */
	public Set<Interaction> findTree(Set<Interactor> nodes) {
		Set<Interaction> outTree = new HashSet<Interaction>();
		
		Set<Interactor> V = new HashSet<Interactor>();
		Interactor first = nodes.iterator().next();
		V.add(first);
		
		
		AbstractList<Interaction> edgeList = new ArrayList<Interaction>();
		AbstractList<Double> weightList = new ArrayList<Double>();
		for (Interaction e : im.getEdges()) {
			if (nodes.contains(e.getSource()) && nodes.contains(e.getTarget())) {
				edgeList.add(e);
				weightList.add(this.weights.get(e));
			}
		}
		
		// Create lists for simplicity
		Interaction[] edgeArr = new Interaction[edgeList.size()];
		edgeList.toArray(edgeArr);
		float[] priors = new float[weightList.size()];
		for (int k=0; k<weightList.size(); k++) {
			// Only edges touching first start with a finite key; endpoints are compared by
			// identity.
			if (edgeArr[k].getFirstGraphComponent() == first || 
					edgeArr[k].getSecondGraphComponent() == first) {
				priors[k] = weightList.get(k).floatValue();
			} else {
				priors[k] = Float.POSITIVE_INFINITY;
			}
		}
		
		// Run the regular MST algo
		lastWeight = 0;
		BinaryHeap heap = new BinaryHeap(priors, edgeArr);
		// Extract min
		while (V.size() != nodes.size()) {
			heap.getMinimumValue();
			Interaction nextEdge = (Interaction)heap.extractMinimum();
			lastWeight+=weights.get(nextEdge);
			outTree.add(nextEdge);
			// Now update heap for all neis of new node that has not yet been discovered
			Interactor n = (Interactor)nextEdge.getFirstGraphComponent();
			// The new node is whichever endpoint is not yet in V.
			if (V.contains(n)) {
				n = (Interactor)nextEdge.getSecondGraphComponent();
				if (V.contains(n))
					throw new IllegalStateException("Something is wrong: this one is not supposed to be here!");
			}
			for (Interaction e : (Set<Interaction>)n.getConnectingEdges()) {
				Interactor other = (Interactor)e.getOtherGraphComponent(n);
				if (!nodes.contains(other))
					continue;
				if (V.contains(other)) {
					// If other is already in the set, the edge should be ignored
					heap.updateValue(e, Float.POSITIVE_INFINITY);
				} else {
					// Not found so far, so the cost of the edge is it's weight
					heap.updateValue(e,weights.get(e).floatValue());
				}
			}
			// Keep track of what we add
			V.add(n);			
		}
		
		return outTree;
	}


	/**
	 * @return the lastWeight
	 */
	public double getLastWeight() {
		return lastWeight;
	}
}
