/*
 * Base for rankers that score annotation sets by network disruption. The constructor collects the
 * map node of every gene in any annotation set and sets up topological shortest paths among those
 * nodes, then precomputes the full original distance matrix. Subclasses fill sortedScores and
 * sortedOverlaps; the getters return them as they are, so both are null until a subclass assigns
 * them.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ShortestPaths;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.AbstractList;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractNetworkDisruptionFunctionRanker implements
		FunctionRanker {

	Set<String> genes=null;
	AbstractList<Double> sortedScores=null;
	AbstractList<Integer> sortedOverlaps=null;
	InteractionMap im=null;
	SimilarityMatrix<Interactor> origShortest=null;
	SimilarityMatrix<Interactor> withoutShortest=null;
	AnnotationDB annot=null;
	ShortestPaths spaths=null;
	Set<Interactor> allNodes=null;
	int minDirectTargets=1;
	/**
	 * Field initializers run before the constructor body, so this is true when the constructor
	 * reads it and origShortest is computed on every construction.
	 */
	boolean precomputeShortestPaths=true;
	
	public AbstractNetworkDisruptionFunctionRanker(AnnotationDB annot, InteractionMap im, int minDirectTargets){
		this.im=im;
		this.annot=annot;
		this.minDirectTargets=minDirectTargets;
		allNodes=new HashSet<Interactor>();
		for (AnnotationSet as : annot.getAnnotationSets())
			allNodes.addAll(im.getNodes(as.getGenes()));
		System.out.println("Computing shortest paths between "+allNodes.size()+" nodes!");
		spaths=new ShortestPaths(im, allNodes, ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
		if (precomputeShortestPaths){
			origShortest=spaths.computeAllShortestPaths();
		}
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

	
}
