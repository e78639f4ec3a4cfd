/*
 * Ranking runs in one pass. rankAnnotations expands the target genes to their network neighbours
 * and computes a hypergeometric p-value for each considered set's overlap with that neighbour set,
 * against the background size. It then appends set titles to the caller's list by ascending
 * p-value and keeps parallel sorted p-values and overlaps. setGenes must come before
 * rankAnnotations, and getSortedScores returns null, so results are read through getSortedPValues.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 *
 *
 * Ranks Protein function using "Chua" enrichment
 * analysis, which is similar to Hypergeometric-based enrichment analysis,
 * but adds second layer of neighbors to the gene set (in the network)
 *
 *
 */
public class ChuaEnrichmentFunctionRanker implements FunctionRanker {

	Set<String> genes=null;
	AbstractList<Double> sortedPValues=null;
	AbstractList<Integer> sortedOverlaps=null;
	InteractionMap im=null;
	/**
	 * This class never sets it to true, so a target counts only when it is adjacent to another
	 * target.
	 */
	boolean includePrimary=false;
	Set<String> second=null;
	AnnotationDB annot=null;
	
	public ChuaEnrichmentFunctionRanker(AnnotationDB annot, InteractionMap im){
		this.annot=annot;
		this.im=im;
	}
	
	public String getName() {
		return "Chua enrichment ranker";
	}

	public void setGenes(Set<String> genes) {
		this.genes=genes;
	}
	
	public void rankAnnotations(Set<String> bgSet,AbstractList<AnnotationSet> considered, AbstractList<String> sortedAnnots) throws IOException {
		second=getSecondLayer(genes);
		if (includePrimary) second.addAll(genes);
		sortedPValues=new ArrayList<Double>();
		sortedOverlaps=new ArrayList<Integer>();
		AbstractList<String> names=new ArrayList<String>();
		AbstractList<Double> ps=new ArrayList<Double>();
		AbstractList<Integer> overlaps=new ArrayList<Integer>();
		int count=0;
		for (AnnotationSet as : considered){
			names.add(as.getTitle());
 			int overlap=CollectionUtil.sizeOverlap(as.getGenes(), second);
			overlaps.add(overlap);
			// Background size, set size, neighbour-set size and overlap are passed to the
			// hypergeometric computation.
			ps.add(HashedHypergeometic.compute(bgSet.size(), as.getGenes().size(), second.size(), overlap, false));
			count++;
		}
		float[] psArr=new float[ps.size()];
		for (int k=0;k<psArr.length;k++) psArr[k]=ps.get(k).floatValue();
		// The loop below reads ranks[k] as the original index of the k-th smallest p-value, so the
		// three sorted lists stay aligned.
		int[] ranks=VecCalc.sortWithRanks(psArr);
		for (int k=0;k<ranks.length;k++){
			sortedAnnots.add(names.get(ranks[k]));
			sortedPValues.add(ps.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}

	/**
	 * Result is 2·common / (degree difference + 2·common + lambda), where lambda pads sparse pairs
	 * up to navg. For degrees 4 and 6 with 2 common neighbours and navg 10: neiDiff 2, lambda 6,
	 * giving 4/12 ≈ 0.33. Equal degrees, no common neighbours and navg ≤ 0 give 0/0, which is NaN.
	 */
	public double computeFSWeight(Interactor n1, Interactor n2, InteractionMap im, int navg){
		Set<Interactor> neis1 = im.getAdjacentNodes(n1);
		Set<Interactor> neis2 = im.getAdjacentNodes(n2);
		Set<Interactor> commonNeis=CollectionUtil.getOverlap(neis1,neis2);
		int neiDiff=Math.abs(neis1.size()-neis2.size());
		int lambda=Math.max(0, navg -(neiDiff+commonNeis.size()));
		int nom=2*commonNeis.size();
		int denom=neiDiff+(2*commonNeis.size()+lambda);
		double fsWeight=(double)nom/denom;
		return fsWeight;
	}
	
	public void computeFunctionScore(double lambda, double rint){
		
	}
	
	/**
	 * Union of the neighbour identifiers of each target's node; duplicates collapse in the set.
	 */
	public Set<String> getSecondLayer(Set<String> genes){
		Set<String> out=new HashSet<String>();
		Set<Interactor> nodes = im.getNodes(genes);
		for (Interactor n : nodes){
			out.addAll(InteractionMap.getIdentifiers(im.getAdjacentNodes(n)));
		}
		return out;
	}
	
	public AbstractList<Double> getSortedScores() {
		return null;
	}

	public AbstractList<Integer> getSortedOverlaps(){
		return sortedOverlaps;
	}
	
	public AbstractList<Double> getSortedPValues() {
		return sortedPValues;
	}
	
	public Set<String> getLayerGenes(){
		return second;	}
	
	
}
