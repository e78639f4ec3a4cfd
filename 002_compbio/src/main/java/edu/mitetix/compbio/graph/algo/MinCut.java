package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.BinaryHeap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Finds a minimum cut of a weighted graph using the Stoer-Wagner algorithm.
 */
public class MinCut {
	 // Variables /////////////////////////////////////////////////////////////
	 /** The cost of the cut we found. */
	  double cutCost = 0;
	
	  /** Reference to the interaction map we work on */
	  InteractionMap graph = null;
	  /** Weights we used */
	  Map<Interaction,Double> weights = null;
	  
	  /** The current meta nodes */
	  LinkedList<MetaNode> metaList = null;
	  /** The nodes the cut is computed on */
	  Set<Interactor> nodes = null;
	  /** Second to last node added in the current phase */
	  MetaNode sMeta = null;
	  /** Last node added in the current phase, merged into sMeta afterwards */
	  MetaNode tMeta = null;
	  
	  /** Cost of the last min cut found */
	  double lastMin = Double.NaN;
	  
	  /** Maps each interactor to its meta node */
	  Map<Interactor,MetaNode> int2meta = null;
	 
	
	
	/**
	 * graph is read only by the cut check; weights gives the cost of each interaction and must
	 * hold every edge between the nodes.
	 */
	public MinCut(InteractionMap graph, Map<Interaction,Double> weights) {
		this.graph = graph;
		this.weights = weights;
	}
	
	/**
	 * Stoer-Wagner: each phase yields one candidate cut, then merges its last two meta nodes,
	 * until one is left. Returns the interactors on one side of the lightest cut. A single node
	 * returns null and leaves lastMin at Double.MAX_VALUE; an empty set fails on metaList.get(0).
	 */
	public Set<Interactor> findMinCutStoyerWagner(Set<Interactor> nodes) {
		this.nodes = nodes;
		
		init();
		
		double curMin = Double.MAX_VALUE;
		Set<Interactor> bestCut = null;
		
		Set<MetaNode> todelete = null;
		// start is never chosen as tMeta, so it stays in metaList and can seed every phase.
		MetaNode start = metaList.get(0);
		while (metaList.size() > 1) {
			HashSet<MetaNode> phaseCut = new HashSet<MetaNode>();
			double phaseBest = findMinCutOfPhase(start,phaseCut);
			// Strict comparison: on ties the cut from the earlier phase is kept.
			if (phaseBest < curMin) {
				curMin = phaseBest;
				bestCut = new HashSet<Interactor>();
				for (MetaNode m : phaseCut) {
					bestCut.addAll(m.nodes);
				}
			}
			sMeta.nodes.addAll(tMeta.nodes);
			// Create new neis
			for (MetaNode nei : tMeta.neis.keySet()) {
				// The sMeta-tMeta edge becomes internal to the merged node and is dropped.
				if (nei == sMeta)
					continue;
				double oldVal = 0;
				if (sMeta.neis.containsKey(nei)) {
					oldVal = sMeta.neis.get(nei);
				}
				if (Double.isInfinite(oldVal))
					oldVal = 0;
				// Parallel edges are summed and written on both sides to keep neis symmetric, e.g.
				// sMeta-x 2.0 and tMeta-x 3.0 give 5.0.
				double newVal = oldVal+tMeta.neis.get(nei);
				sMeta.neis.put(nei, newVal);
				nei.neis.put(sMeta, newVal);
			}
			// tMeta must also leave every neighbour map, or later phases would still reach it.
			metaList.remove(tMeta);
			for (MetaNode m : metaList) {
				m.neis.remove(tMeta);
			}
		}
		
		// Save what we found
		lastMin = curMin;
		
		return bestCut;
	}

	/**
	 * @return the lastMin
	 */
	public double getLastMin() {
		return lastMin;
	}

	/**
	 * One phase in maximum-adjacency order: grows curSet from start, always adding the node most
	 * tightly linked to it. Returns the lightest cut seen, fills bestCut with that side, and
	 * leaves the last two nodes added in sMeta and tMeta.
	 */
	protected double findMinCutOfPhase(MetaNode start, Set<MetaNode> bestCut) {
		cutCost = 0;
		// What we have so far
		HashSet<MetaNode> curSet = new HashSet<MetaNode>();
		curSet.add(start);
		
		// Sort nodes by connectedness (to be a priority queue)	
		MetaNode[] nodeArr = new MetaNode[metaList.size()-1];
		float[] weightArr = new float[metaList.size()-1];
		double curMin = 0;
		// Initialize priors
		bestCut.add(start);
		weightArr[0] = Float.POSITIVE_INFINITY;
		int count = 0;
		for (int k=0; k<metaList.size(); k++) {
			if (metaList.get(k) != start) {
				nodeArr[count] = metaList.get(k);
				Double w = start.neis.get(nodeArr[count]);
				if (w != null) {
					// Negated so the min-heap yields the strongest connection first. Keys are
					// floats, while the cut costs are summed in doubles.
					weightArr[count] = -w.floatValue();
					// curMin begins as the cost of cutting {start} off alone.
					curMin += w;
				} else {
					// Nodes not adjacent to start sink to the bottom of the heap.
					weightArr[count] = Float.POSITIVE_INFINITY;
				}
				count++;
			}		
		}
		
		// Special, boring case - only two nodes left
		if (metaList.size() == 2) {
			sMeta = start;
			tMeta = nodeArr[0];
			return curMin;
		}
		
		// Run Prim's algo...
		double curCut = curMin;
		BinaryHeap heap = new BinaryHeap(weightArr,nodeArr);
		MetaNode next = null;
		// Stops with one node left in the heap; that one becomes tMeta.
		while (metaList.size() - curSet.size() > 1) {
			double minVal = heap.getMinimumValue();
			// An infinite minimum means no remaining node touches curSet, so the phase cannot
			// continue.
			if (Double.isInfinite(minVal))
				throw new IllegalStateException("Something is wrong with the heap in MinCut!");
			
			next = (MetaNode)heap.extractMinimum();
			if (next == null)
				throw new IllegalStateException("Something is wrong with the heap in MinCut!");
			if (curSet.contains(next))
				throw new IllegalStateException("Something is wrong with the heap in MinCut!");
			curSet.add(next);
			
			// Correct the heap for the new node
			for (MetaNode nei : next.neis.keySet()) {
				Double w = next.neis.get(nei);
				// Once next joins curSet its edges into curSet no longer cross the cut, while its
				// edges outward now do. E.g. curCut 5, next with 2 into curSet and 3 outward gives
				// 5-2+3 = 6.
				if (curSet.contains(nei)) {
					// This edge is not counted anymore
					curCut-=w;
					continue;
				} else {
					// The edge from next to nei is discovered so far
					curCut +=w;
				}
				// If nei is in the heap we need to updateValue it
				float oldVal = heap.getValue(nei);
				// An infinite key marks a node with no link to curSet yet, so accumulation starts
				// at 0.
				if (Float.isInfinite(oldVal))
					oldVal = 0;
				heap.updateValue(nei,oldVal-w.floatValue());
				
			}
			// Make sure this one is not used anymore
			heap.updateValue(next,Float.POSITIVE_INFINITY);
			
			// Is this the best solution so far?
			if (curCut < curMin) {
				curMin = curCut;
				// curSet only grows, so after addAll bestCut equals curSet.
				bestCut.addAll(curSet);
			}			
		}
		// OK we are done...
		
		
		sMeta = next;
		tMeta = (MetaNode)heap.extractMinimum();
		
		return curMin;
	}
	
	private void checkCut(Set<MetaNode> cut, double score) {
		Set<Interactor> nodesInCut = new HashSet<Interactor>();
		for (MetaNode m : cut) {
			nodesInCut.addAll(m.nodes);
		}
		checkCutNodes(nodesInCut, score);		
	}

	/**
	 * Recomputes the cut cost from graph edges with both ends in nodes; throws if it differs from
	 * score by more than 0.001.
	 */
	private void checkCutNodes(Set<Interactor> nodesInCut, double score) {
		double w = 0;
		for (Interaction e : graph.getEdges()) {
			if (nodes.contains(e.getSource()) && nodes.contains(e.getTarget())) {
				if ((nodesInCut.contains(e.getSource()) && !nodesInCut.contains(e.getTarget()))
						|| (nodesInCut.contains(e.getTarget()) && !nodesInCut.contains(e.getSource()))) {
					w+=weights.get(e);
				}				
			}			
		}
		if (Math.abs(w-score)>0.001) {
			throw new IllegalStateException("Check of the min cut failed!");
		}
		
	}

	private void init() {		
		metaList = new LinkedList<MetaNode>();
		int2meta = new HashMap<Interactor, MetaNode>();
		
		// Create meta nodes
		for (Interactor n : nodes) {
			MetaNode meta = new MetaNode();
			meta.nodes.add(n);
			metaList.add(meta);
			int2meta.put(n, meta);
		}
		
		// Create edges
		for (int k=0; k<metaList.size(); k++) {
			MetaNode n = metaList.get(k);
			// Each meta node holds exactly one interactor at this point.
			Interactor i = n.nodes.iterator().next();
			for (Interaction e : (Set<Interaction>)i.getConnectingEdges()) {
				Interactor nei = (Interactor)e.getOtherGraphComponent(i);
				if (!nodes.contains(nei))
					continue;
				// Each endpoint visits the edge itself, so neis ends up symmetric. With several
				// edges between one pair, the last one iterated wins.
				n.neis.put(int2meta.get(nei),weights.get(e));	
			}
		}
		
	}
	
	/**
	 * Represents a metanode - a set of individual nodes that have been merged.
	 */
	class MetaNode {
		Set<Interactor> nodes = new HashSet<Interactor>();
		/**
		 * Summed edge weights to other meta nodes; the same value is stored on both sides.
		 */
		Map<MetaNode,Double> neis = new HashMap<MetaNode,Double>();
		@Override
		public String toString() {
			return nodes.toString();
		}
	}

}
