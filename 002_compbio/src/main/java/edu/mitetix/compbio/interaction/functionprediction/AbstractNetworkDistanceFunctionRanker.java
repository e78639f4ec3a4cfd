/*
 * Base for rankers that score an annotation set by how close its genes lie to the target genes in
 * the interaction graph. The constructor builds an adjacency map of the graph once.
 * prepareDistanceMap runs a breadth-first search from each target gene to record hop counts to
 * annotated genes. computeScore takes the nearest fraction of those hops for each target, then the
 * nearest fraction of targets. Both methods iterate genes, so setGenes must be called first. When
 * a log writer is set, computeScore also keeps which genes and distances went into the last score.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ShortestPaths;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.io.BufferedWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class AbstractNetworkDistanceFunctionRanker implements
		FunctionRanker {

	Set<String> genes=null;
	AbstractList<Double> sortedScores=null;
	AbstractList<Integer> sortedOverlaps=null;
	InteractionMap im=null;
	AnnotationDB annot=null;
	ShortestPaths spaths=null;
	Set<Interactor> allNodes=null;
	int minDirectTargets=1;
	/**
	 * Share of the per-target averages, smallest first, that computeScore averages into the final
	 * score; at least one is kept whenever any target has an average.
	 */
	float fractionTargets=1;
	/**
	 * Share of each target's reachable set genes, closest first, averaged into that target's
	 * distance; at least one is kept whenever any is reachable.
	 */
	float fractionAnnotation=1;
	/**
	 * Exponent applied to each per-target average before the targets are sorted and averaged.
	 */
	float power=1;
	Map<Node,AbstractList<Node> > graphMap=null;
	/**
	 * Per-target average distances from the last computeScore call; cleared at its start,
	 * including on the early return.
	 */
	ArrayList<Double> avDists=new ArrayList<Double>();
	/**
	 * Filled only when bwLog is set: for each counted target symbol, its powered average and the
	 * map from gene symbol to distance used for it.
	 */
	TreeMap<String,Double> usedAvDists=new TreeMap<String, Double>();
	TreeMap<String,Map<String,Integer> > usedAllDists=new TreeMap<String, Map<String,Integer>>();
	/**
	 * Both stay NaN until a computeScore call gets past its early return; annotationsUsed is only
	 * meaningful when logging.
	 */
	double targetsUsed=Double.NaN;
	double annotationsUsed=Double.NaN;
	BufferedWriter bwLog=null;
	
	public void setLogWriter(BufferedWriter bw){
		bwLog=bw;
	}
	
	public AbstractNetworkDistanceFunctionRanker(AnnotationDB annot, InteractionMap im, int minDirectTargets){
		this.im=im;
		this.annot=annot;
		this.minDirectTargets=minDirectTargets;
		allNodes=new HashSet<Interactor>();
		for (AnnotationSet as : annot.getAnnotationSets())
			allNodes.addAll(im.getNodes(as.getGenes()));
	
		graphMap=GraphUtilities.getGraphAdjacencies(im, false,false,null);
	}
	
	public void setFractionTargets(float frac){
		fractionTargets=frac;
	}
	
	public void setFractionAnnotation(float frac){
		fractionAnnotation=frac;
	}
	
	public void setPower(float pow){
		power=pow;
	}
	
	public void setGenes(Set<String> genes) {
		this.genes=genes;
	}
	public String getName() {
		return "Network disruption ranker";
	}
	public AbstractList<Double> getSortedScores() {
		return sortedScores;
	}
	
	public AbstractList<Integer> getSortedOverlaps(){
		return sortedOverlaps;
	}

	/**
	 * Level-by-level breadth-first search that returns the hop count of the first level holding
	 * any node of nodes: 0 if startNode is in it, -1 if none is reachable. Nodes are marked done
	 * when queued, so each node enters at most one level.
	 */
	protected int computeMinDistancesFromNode(Map<Node,AbstractList<Node> > graphMap,Node startNode,Set<Node> nodes){
		Set<Node> level=new HashSet<Node>();
		level.add(startNode);
		int level_count=0;
		Set<Node> next_level=new HashSet<Node>();
		Set<Node> done=new HashSet<Node>();
		done.add(startNode);
		while (!level.isEmpty()) {
			for (Iterator i=level.iterator();i.hasNext();) {
				Node curNode = (Node)i.next();
				if (nodes.contains(curNode)){
					return level_count;
				}
				AbstractList<Node> neis=graphMap.get(curNode);
				if (neis==null) continue;
				for (Iterator k=neis.iterator();k.hasNext();) {
					Node n = (Node)k.next();
					if (done.contains(n)) continue;
					done.add(n);
					next_level.add(n);
				}
			}
			level.clear();
			level.addAll(next_level);
			next_level.clear();
			level_count++;
		}
		return -1;
	}
	
	/**
	 * The same search without stopping early: maps each reachable node of nodes to its hop count.
	 * Unreachable nodes are absent, and the map is empty if none is reachable.
	 */
	protected Map<Node,Integer> computeDistancesFromNode(Map<Node,AbstractList<Node> > graphMap,Node startNode,Set<Node> nodes){
		Map<Node,Integer> out=new HashMap<Node,Integer>();
		Set<Node> level=new HashSet<Node>();
		level.add(startNode);
		int level_count=0;
		Set<Node> next_level=new HashSet<Node>();
		Set<Node> done=new HashSet<Node>();
		done.add(startNode);
		while (!level.isEmpty()) {
			for (Iterator i=level.iterator();i.hasNext();) {
				Node curNode = (Node)i.next();
				if (nodes.contains(curNode)){
					out.put(curNode,level_count);
				}
				AbstractList<Node> neis=graphMap.get(curNode);
				if (neis==null) continue;
				for (Iterator k=neis.iterator();k.hasNext();) {
					Node n = (Node)k.next();
					if (done.contains(n)) continue;
					done.add(n);
					next_level.add(n);
				}
			}
			level.clear();
			level.addAll(next_level);
			next_level.clear();
			level_count++;
		}
		return out;
	}
	
	/**
	 * Keys are target nodes, values their distances to the genes of the considered sets; targets
	 * that reach none are left out, so computeScore skips them.
	 */
	protected Map<Node,Map<Node,Integer> > prepareDistanceMap(Collection<AnnotationSet> considered){
		Map<Node,Map<Node,Integer> > distMap=new HashMap<Node,Map<Node,Integer> >();

		Set<Node> allNodes=new HashSet<Node>();
		for (AnnotationSet as : considered)
			for (String id : as.getGenes())
				allNodes.add(im.getInteractor(id));
		int isolated=0;
		for (String id : genes){
			Node n=im.getInteractor(id);
			Map<Node, Integer> dists = computeDistancesFromNode(graphMap, n, allNodes);
			if (!dists.isEmpty())
				distMap.put(n,dists);
		}
		return distMap;
	}
	
	/**
	 * Returns Double.MAX_VALUE when overlap is below minDirectTargets or no target reaches the
	 * set. Otherwise it returns the mean, over the closest fractionTargets of targets, of each
	 * target's mean distance to its closest fractionAnnotation of set genes, raised to power.
	 * Lower means closer.
	 */
	public double computeScore(AnnotationSet as, int overlap,Map<Node,Map<Node,Integer> > distMap){
		if (as.getTitle().equals("protein localization")) {
			int i=1;
		}
		double score=Double.MAX_VALUE;
		avDists.clear();
		if (overlap < minDirectTargets) return score;
		Set<Interactor> nodes=im.getNodes(as.getGenes());
		ArrayList<Map<String,Integer> > usedDists=new ArrayList<Map<String,Integer>>();
		ArrayList<String> usedGenes=new ArrayList<String>();
		for (String id : genes){
			Node n=im.getInteractor(id);
			ArrayList<Integer> lDists=new ArrayList<Integer>();
			ArrayList<String> lNames=new ArrayList<String>();
			for (Node n2 : nodes){
				Map<Node, Integer> dists = distMap.get(n);
				// Targets with no entry in distMap contribute no distances.
				if (dists==null) continue;
				Integer dist = dists.get(n2);
				if (dist!=null){
					lDists.add(dist);
					lNames.add(((Interactor)n2).getSymbol());
				}
			}
			// With fractionAnnotation 0.5 and 5 reachable genes, floor(2.5)-1 = 1, so the two
			// smallest distances are averaged. With one gene, floor(0.5)-1 = -1, which the next
			// line raises to 0 so that distance is still used.
			int lastAnnotInd=(int) Math.floor(fractionAnnotation*lDists.size())-1;
			if (!lDists.isEmpty() && lastAnnotInd==-1) lastAnnotInd=0;
			double avDist=Double.NaN;
			HashMap<String, Integer> hash=new HashMap<String, Integer>();
			if ((!lDists.isEmpty()) && lastAnnotInd >=0){
				int[] arr=new int[lDists.size()];
				for (int k=0;k<arr.length;k++)arr[k]=lDists.get(k);
				// The loop below reads arr as sorted ascending after this call, and ranks[k] as
				// the original index of arr[k] in lNames.
				int[] ranks = VecCalc.sortWithRanks(arr);
				double sum=0;
				for (int k=0;k<=lastAnnotInd;k++){
					sum+=arr[k];
					if (bwLog!=null) hash.put(lNames.get(ranks[k]),arr[k]);
				}
				avDist=sum/(lastAnnotInd+1);
			}
			if (!Double.isNaN(avDist)) {
				avDists.add(avDist);
				if (bwLog!=null){
					usedDists.add(hash);
					usedGenes.add(im.getInteractor(id).getSymbol());
				}
			}
		}
		if (bwLog!=null){
			usedAvDists.clear();
			usedAllDists.clear();
		}
		// With 3 averages and fractionTargets 1, floor(3)-1 = 2, so all three count. With no
		// averages it stays -1, the block is skipped and score stays Double.MAX_VALUE.
		int lastTargetInd=(int) Math.floor(fractionTargets*avDists.size())-1;
		if (!avDists.isEmpty() && lastTargetInd==-1) lastTargetInd=0;
		
		if (lastTargetInd>=0){
			float[] arr=new float[avDists.size()];
			for (int k=0;k<arr.length;k++)arr[k]=(float) Math.pow(avDists.get(k),power);
			int[] ranks = VecCalc.sortWithRanks(arr);
			double sumAverages=0;
			double sumUsed=0;
			for (int k=0;k<=lastTargetInd;k++)  {
				sumAverages+=arr[k];
				if (bwLog!=null){
					// usedDists and usedGenes are parallel to avDists only when bwLog is set, so
					// these lookups carry the same guard.
					sumUsed+=usedDists.get(ranks[k]).size();
					usedAvDists.put(usedGenes.get(ranks[k]),(double)arr[k]);
					usedAllDists.put(usedGenes.get(ranks[k]),usedDists.get(ranks[k]));
				}
			}
			int count=(lastTargetInd+1);
			score=sumAverages/count;
			// Mean number of set genes used per counted target; without a log writer sumUsed stays
			// 0, so this becomes 0.
			annotationsUsed=sumUsed/count;
		}
		// Not reached on the early return, so targetsUsed keeps its previous value there;
		// otherwise it is 0 when no target counted.
		targetsUsed=lastTargetInd+1;
		return score;
	}
	
}
