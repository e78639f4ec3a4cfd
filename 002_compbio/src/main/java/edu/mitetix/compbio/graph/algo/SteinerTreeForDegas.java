/*
 * Greedily approximates Steiner trees. For each connected component that holds terminals, it
 * starts from the connected groups of terminals, then repeatedly picks one non-terminal node whose
 * weight plus distances to its nearest groups gives the lowest average cost, and links those
 * groups to it by shortest paths until one group remains. There are two parallel versions: one
 * over Graph nodes with adjacency maps, and one over integer ids of a FastMaskedGraph, whose
 * components come from the constructor's ccs array. The integer version stores the graph in the
 * fmg field before any helper reads it, and takes terminal distances from the precomputed coverage
 * when node levels are configured.
 */
package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.cover.algo.MCSCFinderConfiguration;
import edu.mitetix.compbio.interaction.finders.degas.PrecomputedDiameterCoverage;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SteinerTreeForDegas {

	private MCSCFinderConfiguration config;
	private PrecomputedDiameterCoverage pdc;
	/**
	 * Node-id arrays, one per connected component; only the FastMaskedGraph overload walks them,
	 * while the Graph overload computes its own components.
	 */
	private int [][] ccs;
	/**
	 * Set by the FastMaskedGraph overload of findSteinerTree; calcAllDistances and mergeTrees read
	 * it, so that call must come first.
	 */
	private FastMaskedGraph fmg;
	
	public SteinerTreeForDegas(MCSCFinderConfiguration config, 
					 PrecomputedDiameterCoverage pdc, int[][] ccs) {
		this.config = config;
		this.pdc = pdc;
		this.ccs = ccs;
	}
	
	/**
	 * Solves each component that holds a terminal on its own, so terminals in separate components
	 * are never joined; components without terminals add nothing to the result.
	 */
	public Set<Node> findSteinerTree(Graph graph, Set<Node> terminals, Map<Node,Float> weights) {
		Set<Node> outSet = new HashSet<Node>();
		Map<Node,AbstractList<Node>> graphMap=GraphUtilities.getGraphAdjacencies(graph, false, false, new ArrayList<Node>());
		AbstractList<Set<Node>> ccs = GraphUtilities.getConnectedComponents(graph);
		for (Set<Node> cc : ccs) {	
			HashSet<Node> ccTerminals = new HashSet<Node>(cc);
			ccTerminals.retainAll(terminals);	
			if (ccTerminals.isEmpty())
				continue;
			outSet.addAll(findSteinerTreeCC(graph,graphMap,cc,ccTerminals,weights));
		}
		return(outSet);
	}
	
	/**
	 * Same per-component split, but over the precomputed ccs arrays; a terminal that lies in no
	 * array is ignored.
	 */
	public Set<Integer> findSteinerTree(FastMaskedGraph fmg, Set<Integer> terminals, Map<Integer,Float> weights) {
		this.fmg = fmg;
		Set<Integer> outSet = new HashSet<Integer>();
		for (int[] cc : ccs) {	
			HashSet<Integer> ccTerminals = new HashSet<Integer>();
			for (int term : cc) ccTerminals.add(term);
			ccTerminals.retainAll(terminals);	
			if (ccTerminals.isEmpty())
				continue;
			Set<Integer> ccSet = new HashSet<Integer>();
			for (int node : cc) ccSet.add(node);
			outSet.addAll(findSteinerTreeCC(fmg,ccSet,ccTerminals,weights));
		}
		return(outSet);
	}
	
	private Set<Integer> findSteinerTreeCC(FastMaskedGraph fmg, Set<Integer> cc, 
										Set<Integer> terminals, Map<Integer,Float> weights) {
		Set<Integer> outSet = new HashSet<Integer>();
		Map<Integer,int[]> dists = new HashMap<Integer,int[]>();
		// Precomputed distances are used only when both node levels and the coverage object are
		// present; otherwise each terminal gets its own distance array over the component, indexed
		// by node id.
		if(config.getLevelsOfNodes()!=null && pdc!=null)
			for (int terminal : terminals) 
				dists.put(terminal,pdc.getDistancesFromNode(config.getLevelsOfNodes(),terminal,cc));
		else
			for (int terminal : terminals) 
				dists.put(terminal,GraphUtilities.computeDistancesFromNode(fmg, terminal, cc));
		
		AbstractList<Set<Integer>> curTrees = null;
		{
			// Marks terminals by node id, so the components found here are the starting groups of
			// connected terminals.
			boolean[] termArr = new boolean[fmg.sizeNodes()];
			for(int k=0;k<termArr.length;k++){
				if (terminals.contains(k)) 
					termArr[k] = true;
			}
			curTrees = GraphUtilities.getConnectedComponents(fmg, termArr);	
		}
		
		while (curTrees.size()>1) {
			int[] distances = null;
			float bestScore = Float.MAX_VALUE;
			Integer bestCandidate = null;
			AbstractList<Set<Integer>> bestTrees = null;
			Set<Integer> bestTree = null;
		
			// Rebuilt every round because curTrees changes; the row is the candidate's node id and
			// the column is the tree's index in curTrees.
			int[][] allDistances = calcAllDistances(dists,cc,curTrees);
			
			for (Integer candidate : cc) {			
				// Terminals and nodes already in the result are never candidates.
				if ((!terminals.contains(candidate)) && (!outSet.contains(candidate))) {
					distances = allDistances[candidate];
					// curTrees keeps its order, which the columns of allDistances follow.
					AbstractList<Set<Integer>> sortedTrees = sortTreesFMG(curTrees,distances);
					float bestQ = Float.MAX_VALUE;
					int bestI = 0;
					int accDist =1;
					// The candidate's own weight seeds the cost; with no weights, each candidate
					// costs 1.
					if (weights!=null) accDist=weights.get(candidate).intValue();
					// Computes the average cost of joining the k+1 nearest trees. For example,
					// weight 1 and distances 1, 1, 5 give 2, 1.5 and 2.67, so bestI is 1 and the
					// two nearest trees are joined; the strict < keeps the smaller k on ties.
					for (int k=0;k<curTrees.size();k++) {
						accDist += distances[k];
						
						if ((accDist/((float)(k+1))) < bestQ ) {
							bestQ=(accDist/((float)(k+1)));					
							bestI=k;
						}
					}
					// On ties across candidates, the strict < keeps the first one met in cc's
					// iteration order.
					if (bestQ < bestScore) {
						bestScore = bestQ;
						bestCandidate = candidate;
						bestTrees = new ArrayList<Set<Integer>>();
						for (int k=0;k<=bestI;k++)
							bestTrees.add(sortedTrees.get(k));
					}
				}
			}	
			// The joined trees are replaced by one tree holding the candidate, the shortest path
			// to each of them, and their members, so curTrees shrinks by bestTrees.size() - 1 each
			// round.
			curTrees.removeAll(bestTrees);
			Set<Integer> newTree = new HashSet<Integer>();
			newTree.add(bestCandidate);
			outSet.add(bestCandidate);
			for (Set<Integer> tree : bestTrees) {			
				AbstractList<Integer> path = GraphUtilities.computeShortestPath(fmg, bestCandidate, tree);
				outSet.addAll(path);
				newTree.addAll(path);
				newTree.addAll(tree);
				// Later rounds measure a tree from all its members, so new members get distances too.
				for (int node : path)
					if (!dists.containsKey(node))
						dists.put(node, GraphUtilities.computeDistancesFromNode(fmg, node, cc));
			}
			curTrees.add(newTree);
		}
		// Terminals that never lay on a path enter the result here.
		for (Set<Integer> tree : curTrees) {
			outSet.addAll(tree);
		}
		return(outSet);
	}
	
	/**
	 * Alternative merge: only trees with a member adjacent to the candidate join the new tree, the
	 * rest go back to curTrees, and no paths are added. It needs the precomputed coverage and
	 * configured node levels for the candidate's distances.
	 */
	private Set<Integer> mergeTrees(int bestCandidate,
			AbstractList<Set<Integer>> curTrees,
			AbstractList<Set<Integer>> bestTrees, Map<Integer, int[]> dists,
			Set<Integer> cc, Set<Integer> outSet) {
		curTrees.removeAll(bestTrees);
		Set<Integer> newTree = new HashSet<Integer>();
		newTree.add(bestCandidate);
		dists.put(bestCandidate,
				pdc.getDistancesFromNode(config.getLevelsOfNodes(),
						bestCandidate, cc));
		Set<Integer> neis = new HashSet<Integer>();
		for(int nei: fmg.getNeis(bestCandidate)) neis.add(nei);
		for (Set<Integer> tree : bestTrees) {
			Set<Integer> neisClone = new HashSet<Integer>(neis);
			neisClone.retainAll(tree);
			if(neisClone.size()>0)
				newTree.addAll(tree);
			else
				curTrees.add(tree);
		}
		outSet.add(bestCandidate);
		return newTree;
	}

	/**
	 * Node-based twin of the integer version, with distances held as maps from node to distance.
	 */
	private Set<Node> findSteinerTreeCC(Graph graph,Map<Node,AbstractList<Node>> graphMap, Set<Node> cc, 
										Set<Node> terminals, Map weights) {
		Set<Node> outSet = new HashSet<Node>();
		Map<Node,Map<Node,Integer>> dists = new HashMap<Node,Map<Node,Integer>>();
		Iterator<Node> terminalIter = terminals.iterator();
		while (terminalIter.hasNext()) {
			Node terminal = terminalIter.next();
			dists.put(terminal,GraphUtilities.computeDistancesFromNode(graphMap, terminal, cc));
		}		
		AbstractList<Set<Node>> curTrees = GraphUtilities.getConnectedComponents(graph,terminals,new HashSet());	
		
		while (curTrees.size()>1) {
			Iterator<Node> candIter = cc.iterator();
			int[] distances = null;
			float bestScore = Float.MAX_VALUE;
			Node bestCandidate = null;
			AbstractList<Set<Node>> bestTrees = null;
			while (candIter.hasNext()) {
				Node candidate = candIter.next();
				if ((!terminals.contains(candidate)) && (!outSet.contains(candidate))) {
					distances = calcDistances(dists,candidate,curTrees);
					// Unlike the integer version, curTrees itself is replaced by the sorted list,
					// so tree order shifts between candidates and bestTrees is taken from that
					// order.
					curTrees = sortTrees(curTrees,distances);
					float bestQ = Float.MAX_VALUE;
					int bestI = 0;
					int accDist =1;
					if (weights!=null) accDist=((Number)weights.get(candidate)).intValue();
					for (int k=0;k<curTrees.size();k++) {
						accDist += distances[k];
						
						if ((accDist/((float)(k+1))) < bestQ ) {
							bestQ=(accDist/((float)(k+1)));					
							bestI=k;
						}
					}
					if (bestQ < bestScore) {
						bestScore = bestQ;
						bestCandidate = candidate;
						bestTrees = new ArrayList<Set<Node>>();
						for (int k=0;k<=bestI;k++)
							bestTrees.add(curTrees.get(k));
					}
				}
			}	
			curTrees.removeAll(bestTrees);
			Set<Node> newTree = new HashSet<Node>();
			newTree.add(bestCandidate);
			outSet.add(bestCandidate);
			for (Set<Node> tree : bestTrees) {			
				AbstractList<Node> path = GraphUtilities.computeShortestPath(graphMap, bestCandidate, tree);
				outSet.addAll(path);
				newTree.addAll(path);
				newTree.addAll(tree);
				for (Node node : path)
					if (!dists.containsKey(node))
						dists.put(node, GraphUtilities.computeDistancesFromNode(graphMap, node, cc));
			}
			curTrees.add(newTree);
		}
		// The returned set holds the chosen and path nodes, and terminals are added only for this
		// check; a split into several components is reported on standard error, and the result is
		// returned either way.
		HashSet<Node> testSet = new HashSet<Node>(terminals);
		testSet.addAll(outSet);
		AbstractList ccNews = GraphUtilities.getConnectedComponents(graph, testSet, new HashSet());
		if (ccNews.size()>1){
			System.err.println("The Steinter tree has " + ccNews.size() + " components");
		}		
		return(outSet);
	}

	
	
	/**
	 * For each tree, finds the smallest distance from any of its members to the candidate;
	 * Integer.MAX_VALUE would remain only for an empty tree.
	 */
	private int[] calcDistances(Map<Node, Map<Node, Integer>> dists, Node candidate, AbstractList<Set<Node>> curTrees) {
		int[] distances = new int[curTrees.size()];
		for (int k=0;k<curTrees.size();k++) {
			distances[k] = Integer.MAX_VALUE;
			for (Node terminal : curTrees.get(k)) {
				Map<Node,Integer> termMap = dists.get(terminal);
				int dist = termMap.get(candidate);
				if (dist < distances[k])
					distances[k]=dist;
			}
		}
		return(distances);
	}
	
	private int[] calcDistances(Map<Integer, int[]> dists, int candidate, AbstractList<Set<Integer>> curTrees) {
		int[] distances = new int[curTrees.size()];
		for (int k=0;k<curTrees.size();k++) {
			distances[k] = Integer.MAX_VALUE;
			for (int terminal : curTrees.get(k)) {
				int[] termMap = dists.get(terminal);
				int dist = termMap[candidate];
				if (dist < distances[k])
					distances[k]=dist;
			}
		}
		return(distances);
	}
	
	/**
	 * Has one row per node id of the whole graph, so candidate ids index it directly; only rows of
	 * component nodes are filled, and the others stay 0. Each entry is the minimum over the tree's
	 * members, e.g. members at distances 4 and 2 give 2.
	 */
	private int[][] calcAllDistances(Map<Integer, int[]> dists, Set<Integer> cc, AbstractList<Set<Integer>> curTrees) {
		int[][] out = new int[fmg.sizeNodes()][curTrees.size()];
		for (int candidate : cc) Arrays.fill(out[candidate],Integer.MAX_VALUE); 
		for (int k=0;k<curTrees.size();k++) {
			for (int terminal : curTrees.get(k)) {
				int[] termMap = dists.get(terminal);
				for (int candidate : cc) {
					out[candidate][k] = Math.min(termMap[candidate], out[candidate][k]);
				}
			}
		}
		return(out);
	}
	
	
	/**
	 * Builds a new list whose position k holds trees[ranks[k]], using the ranks that
	 * VecCalc.quickSortWithRanks returns for the matching distances.
	 */
	private AbstractList<Set<Node>> sortTrees(AbstractList<Set<Node>> trees, int[] distances) {
		int[] ranks = VecCalc.quickSortWithRanks(distances);
		AbstractList<Set<Node>> outList = new ArrayList<Set<Node>>();
		for (int k=0;k<trees.size();k++) {
			outList.add(trees.get(ranks[k]));
		}
		return(outList);
	}
	
	/**
	 * Same reordering for integer trees; the input list is not modified and a new list is
	 * returned.
	 */
	private AbstractList<Set<Integer>> sortTreesFMG(AbstractList<Set<Integer>> trees, int[] distances) {
		int[] ranks = VecCalc.quickSortWithRanks(distances);
		AbstractList<Set<Integer>> outList = new ArrayList<Set<Integer>>();
		for (int k=0;k<trees.size();k++) {
			outList.add(trees.get(ranks[k]));
		}
		return(outList);
	}
}
