package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Heuristic Steiner tree computation, run separately on each connected component.
 */
public class SteinerTree {
	
	/**
	 * Each connected component holding at least one terminal is solved on its own, and the added
	 * nodes are pooled. Components without terminals contribute nothing.
	 */
	public Set<Node> findSteinerTree(Graph graph, Set<Node> terminals, Map<Node,Float> weights) {
		Set<Node> outSet = new HashSet<Node>();
		Map<Node,AbstractList<Node>> graphMap = GraphUtilities.getGraphAdjacencies(graph, false, false, new ArrayList());
		
		AbstractList<Set<Node>> ccs = GraphUtilities.getConnectedComponents(graph);
		for (Set<Node> cc : ccs) {
			HashSet<Node> ccTerminals = new HashSet<Node>(cc);
			ccTerminals.retainAll(terminals);
			if (ccTerminals.isEmpty())
				continue;
			outSet.addAll(findSteinerTreeCC(graph,graphMap,cc,ccTerminals,weights));
		}
		return outSet;
		
	}
	
	public Set<Integer> findSteinerTree(FastMaskedGraph fmg, Set<Integer> terminals, Map<Integer,Float> weights) {
		Set<Integer> outSet = new HashSet<Integer>();
		
		int[][] ccs = fmg.getConnectedComponents();
		for (int[] cc : ccs) {
			HashSet<Integer> ccTerminals = new HashSet<Integer>();
			for (int term : cc) {
				ccTerminals.add(term);
			}
			ccTerminals.retainAll(terminals);
			if (ccTerminals.isEmpty())
				continue;
			Set<Integer> ccSet = new HashSet<Integer>();
			for (int c : cc) {
				ccSet.add(c);
			}
			outSet.addAll(findSteinerTreeCC(fmg,ccSet,ccTerminals,weights));
		}
		
		return outSet;
	}


	/**
	 * Greedy merge: the starting trees are the components induced on the terminals. Each round
	 * picks a non-terminal candidate, scores it by its average distance to the trees, and joins
	 * them through it along shortest paths.
	 */
	private Set<Integer> findSteinerTreeCC(FastMaskedGraph fmg, Set<Integer> cc, Set<Integer> terminals, Map<Integer,Float> weights) {
		Set<Integer> outSet = new HashSet<Integer>();
		
		// Get shortests distances
		Map<Integer,int[]> dists = new HashMap<Integer,int[]>();
		for (int terminal : terminals) {
			// Distance arrays are indexed by node id, as is termArr below.
			dists.put(terminal, GraphUtilities.computeDistancesFromNode(fmg,Integer.valueOf(terminal),cc));
		}		
		
		boolean[] termArr = new boolean[fmg.sizeNodes()];
		for (int k=0; k<termArr.length; k++) {
			if (terminals.contains(k))
				termArr[k] = true;
		}
		
		AbstractList<Set<Integer>> curTrees = GraphUtilities.getConnectedComponents(fmg,termArr);		
		
		while (curTrees.size() > 1) {
		
		// For each candidate find the distances to all relevant trees
			int[] distances = null;
		
			// Of all the candidate trees find the one with the best
			// average minimal distances between itself and the rest
			float bestScore = Float.MAX_VALUE;	// The best score so far
			Integer bestCandidate = null;		// The candidate we chose
			AbstractList<Set<Integer>> bestTrees = null;		// The trees we are merging
			
			for (int candidate : cc) {
				// Terminals and nodes already added are never candidates.
				if (terminals.contains(candidate) || outSet.contains(candidate))
					continue;
				// Get distances	
				distances = calcDistances(dists, candidate, curTrees);		
				curTrees = sortTreesFMG(curTrees,distances);
			
			
			// Now we wait and see...
			// The best score we have for joining with k-1 trees
				float bestQ = Float.MAX_VALUE;
				int bestI = 0;
			
				int accDist = 1;
				if (weights != null)
					accDist = ((Number)weights.get(candidate)).intValue();
				for (int k=0; k<curTrees.size(); k++) {
					accDist+=distances[k];
					// Integer division: weight 1 with distances 2 and 4 gives 3/1 = 3, then 7/2 =
					// 3.
					if (accDist/(k+1)<bestQ) {					
						bestQ = accDist/(k+1);
					}
					// bestI always ends at the last index, so the chosen candidate joins every
					// current tree.
					bestI = k;	// We want to connect to at least that many trees!
				}
			
				// Check if this candidate is better than what we found so far
				if (bestQ < bestScore) {
					bestScore = bestQ;
					bestCandidate = candidate;
					bestTrees = new ArrayList<Set<Integer>>();
					for (int k=0; k<=bestI; k++) {
						bestTrees.add(curTrees.get(k));
					}
				}
			}
			
			// TODO some outlying mechanism to save ourselves from extremely lengthy connection
			System.out.println(bestCandidate+": Merging "+bestTrees.size()+" trees");
			// removeAll matches trees by set equality.
			curTrees.removeAll(bestTrees);
			// So we have decided to join those trees...
			Set<Integer> newTree = new HashSet<Integer>();
			// Add the candidate for sure
			newTree.add(bestCandidate);
			outSet.add(bestCandidate);
			// TODO Use the shortest paths weighted by the result
			for (Set<Integer> tree : bestTrees) {
				AbstractList<Integer> path = GraphUtilities.computeShortestPath(fmg,bestCandidate.intValue(),tree);
				outSet.addAll(path);
				newTree.addAll(path);
				newTree.addAll(tree);
			}
			
			// The merged tree goes back in, so the count drops by bestTrees.size()-1.
			curTrees.add(newTree);			
		}
		
		// Check that we have created valid components
		HashSet<Integer> testSet = new HashSet<Integer>(terminals);
		testSet.addAll(outSet);
		boolean[] testArr = new boolean[fmg.sizeNodes()];
		for (int k=0; k<testArr.length; k++) {
			testArr[k] = testSet.contains(k);
		}
		AbstractList<Set<Integer>> ccNews = GraphUtilities.getConnectedComponents(fmg,testArr);
		if (ccNews.size()>1) {
			System.err.println("The Steinter tree has "+ccNews.size()+" components");
		}
		
		return outSet;
	}


	/**
	 * Same procedure over Node objects, with distances kept in maps instead of arrays.
	 */
	private Set<Node> findSteinerTreeCC(Graph graph, Map<Node,AbstractList<Node>> graphMap, Set<Node> cc, Set<Node> terminals, Map weights) {
		Set<Node> outSet = new HashSet<Node>();
		
		// Get shortests distances
		Map<Node,Map<Node,Integer>> dists = new HashMap<Node,Map<Node,Integer>>();
		for (Iterator i=terminals.iterator(); i.hasNext(); ) {
			Node terminal = (Node)i.next();
			dists.put(terminal, GraphUtilities.computeDistancesFromNode(graphMap,terminal,cc));
		}
		
		AbstractList<Set<Node>> curTrees = GraphUtilities.getConnectedComponents(graph,terminals,new HashSet());		
		while (curTrees.size() > 1) {
		
			// For each candidate find the distances to all relevant trees
			int[] distances = null;
		// Of all the candidate trees find the one with the best
			// average minimal distances between itself and the rest
			float bestScore = Float.MAX_VALUE;	// The best score so far
			Node bestCandidate = null;		// The candidate we chose
			AbstractList<Set<Node>> bestTrees = null;		// The trees we are merging
			
			for (Iterator candIter = cc.iterator(); candIter.hasNext(); ) {
				Node candidate = (Node)candIter.next();
				if (terminals.contains(candidate) || outSet.contains(candidate))
					continue;
				// Get distances	
				distances = calcDistances(dists, candidate, curTrees);		
				curTrees = sortTrees(curTrees,distances);
			
			
			// Now we wait and see...
			// The best score we have for joining with k-1 trees
				float bestQ = Float.MAX_VALUE;
				int bestI = 0;
			
				int accDist = 1;
				if (weights != null)
					accDist = ((Number)weights.get(candidate)).intValue();
				for (int k=0; k<curTrees.size(); k++) {
					accDist+=distances[k];
					if (accDist/(k+1)<bestQ) {					
						bestQ = accDist/(k+1);
					}
					bestI = k;	// We want to connect to at least that many trees!
				}
			
				// Check if this candidate is better than what we found so far
				if (bestQ < bestScore) {
					bestScore = bestQ;
					bestCandidate = candidate;
					bestTrees = new ArrayList<Set<Node>>();
					for (int k=0; k<=bestI; k++) {
						bestTrees.add(curTrees.get(k));
					}
				}
			}
			
			System.out.println(bestCandidate+": Merging "+bestTrees.size()+" trees");
			curTrees.removeAll(bestTrees);
			// So we have decided to join those trees...
			Set<Node> newTree = new HashSet<Node>();
			// Add the candidate for sure
			newTree.add(bestCandidate);
			outSet.add(bestCandidate);
			// TODO Use the shortest paths weighted by the result
			for (Set<Node> tree : bestTrees) {
				AbstractList<Node> path = GraphUtilities.computeShortestPath(graphMap,bestCandidate,tree);
				outSet.addAll(path);
				newTree.addAll(path);
				newTree.addAll(tree);
			}
			
			curTrees.add(newTree);
		}
		
		// Check that we have created valid components
		HashSet<Node> testSet = new HashSet<Node>(terminals);
		testSet.addAll(outSet);
		AbstractList<Set<Node>> ccNews = GraphUtilities.getConnectedComponents(graph,testSet,new HashSet());
		if (ccNews.size()>1) {
			System.err.println("The Steinter tree has "+ccNews.size()+" components");
		}
		
		return outSet;
	}


	/**
	 * Minimal distance from the candidate to each of the trees.
	 */
	private int[] calcDistances(Map<Node,Map<Node,Integer>> dists,
			Node candidate, AbstractList<Set<Node>> curTrees) {
		// Get distances
		int[] distances = new int[curTrees.size()];
		// The distance to a tree is the minimum over its members, each of which must be a key of
		// dists.
		for (int k=0; k<curTrees.size(); k++) {					
			// MAX_VALUE stays only for an empty tree.
			distances[k] = Integer.MAX_VALUE;
			for (Node terminal : curTrees.get(k)) {
				Map<Node,Integer> termMap = dists.get(terminal);
				int dist = termMap.get(candidate).intValue();
				if (dist < distances[k])
					distances[k] = dist;
			}					
		}
		return distances;
	}


	/**
	 * Minimal distance from the candidate to each of the trees.
	 */
	private int[] calcDistances(Map<Integer,int[]> dists,
			int candidate, AbstractList<Set<Integer>> curTrees) {
		// Get distances
		int[] distances = new int[curTrees.size()];
		for (int k=0; k<curTrees.size(); k++) {					
			distances[k] = Integer.MAX_VALUE;
			for (int terminal : curTrees.get(k)) {
				int[] termDists = dists.get(terminal);
				int dist = termDists[candidate];
				if (dist < distances[k])
					distances[k] = dist;
			}					
		}
		return distances;
	}


	/**
	 * Orders the trees by their distances.
	 */
	private AbstractList<Set<Node>> sortTrees(
			AbstractList<Set<Node>> trees, int[] distances
			) {
		// The trees are reordered by the ranks; trees and distances must have the same length.
		int[] ranks = VecCalc.sortWithRanks(distances);
		AbstractList<Set<Node>> outList = new ArrayList<Set<Node>>();
		for (int k=0; k<trees.size(); k++) {
			outList.add(trees.get(ranks[k]));
		}
		return outList;
	}

	/**
	 * Orders the trees by their distances.
	 */
	private AbstractList<Set<Integer>> sortTreesFMG(
			AbstractList<Set<Integer>> trees, int[] distances
			) {
		int[] ranks = VecCalc.sortWithRanks(distances);
		AbstractList<Set<Integer>> outList = new ArrayList<Set<Integer>>();
		for (int k=0; k<trees.size(); k++) {
			outList.add(trees.get(ranks[k]));
		}
		return outList;
	}

}
