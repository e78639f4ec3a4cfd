/*
 * Derives degree statistics from an InteractionMap and holds no state between calls. getDegree
 * maps a DegreeType to the map's total, in- or out-degree and is shared by the histogram and
 * average methods. The sequence methods build three edge counts per node, from either a
 * FastMaskedGraph or the map, indexed by each interactor's own index, so the two can be compared
 * with validateSequences. Further methods bin nodes by degree rank, filter by a degree threshold
 * and order nodes by degree.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DegreeDistributionEvaluator {
	public enum DegreeType{GENERAL_DEGREE, IN_DEGREE, OUT_DEGREE};
	
	public DegreeDistributionEvaluator(){
	}
	
	public int[] extractDistribution(InteractionMap im, DegreeType type, Collection<Interactor> nodes){
		int max = 0;
		// Counts are indexed by degree, so every degree must be below the number of interactors.
		// The output is cut to max+1 entries. For example, degrees 0, 2, 2 give {1, 0, 2}.
		int[] degreeCounts = new int[im.sizeInteractors()];
		for (Interactor n : nodes){
			int deg = getDegree(im, n, type);
			degreeCounts[deg]++;
			if (deg > max)
				max = deg;
		}
		int[] out = new int[max+1];
		for (int k = 0 ; k < out.length ; k++){
			out[k] = degreeCounts[k];
		}
		return out;
	}
	
	public int getDegree(InteractionMap im, Interactor n, DegreeType type)
	{
		if (type == DegreeType.GENERAL_DEGREE){
			return im.getDegree(n);
		}else if (type == DegreeType.IN_DEGREE){
			return im.getInDegree(n);
		}else if (type == DegreeType.OUT_DEGREE){
			return im.getOutDegree(n);
		}else
			throw new IllegalStateException("Unknown degree type!");
	}

	public int[] extractDistribution(InteractionMap im, DegreeType type){
		return extractDistribution(im,type,im.getNodes());
	}
	
	public float calculateAverageDegree(InteractionMap im, DegreeType type, Collection<Interactor> nodes){
		float sum = 0;
		for (Interactor n : nodes){
			sum+=this.getDegree(im, n, type);
		}
		// An empty collection gives 0/0 in float, which is NaN.
		return sum/nodes.size();
	}
	
	public int[][] extractDegreeSequence(FastMaskedGraph fmg, InteractionMap refIM){
		// Rows are indexed by Interactor.getIndex, so indices must lie below
		// refIM.sizeInteractors(). Column 0 counts direction 0, column 1 counts 1 and column 2
		// counts -1. Any other direction value is ignored.
		int[][] d = new int[refIM.sizeInteractors()][3];
		for (int i = 0 ; i < fmg.sizeNodes() ; i++){
			Interactor n = fmg.getNode(i);
			int ind = n.getIndex();
			int[] neis = fmg.getNeis(i);
			int[] dirs = fmg.getDirections(i);
			for (int j = 0 ; j < neis.length ; j++){
				if (dirs[j] == 0)
					d[ind][0] ++;
				else if (dirs[j] == 1)
					d[ind][1]++;
				else if (dirs[j] == -1)
					d[ind][2]++;
			}
		}
		return d;
	}
	
	public int[][] extractDegreeSequence(InteractionMap im){
		int[][] d = new int[im.sizeInteractors()][3];
		for (Interactor n : im.getNodes()){
			int ind = n.getIndex();
			for (Interaction e : (Set<Interaction>) n.getConnectingEdges()){
				if (!e.isDirected()){
					d[ind][0]++;
				}else{
					// Column 1 counts directed edges whose first component is this node, and
					// column 2 counts the rest. This mirrors the 1 and -1 columns of the graph
					// version.
					if (e.getFirstGraphComponent() == n)
						d[ind][1]++;
					else
						d[ind][2]++;
				}
			}
		}
		return d;
	}
	
	/**
	 * Returns how many nodes differ in at least one column. The break keeps a node from being
	 * counted more than once. sequence2 needs at least as many rows as sequence1.
	 */
	public int validateSequences(int[][] sequence1,int[][] sequence2){
		int diff = 0;
		for (int i = 0 ; i < sequence1.length ; i++){
			for (int j = 0 ; j < 3 ; j++){
				if (sequence2[i][j] != sequence1[i][j]){
					diff++;
					break;
				}
			}
		}
		return diff;
	}
	
	public Set[] binInteractorsIntoEqualSizeBins(InteractionMap im, DegreeType type, int numberOfBins, boolean binIdentifiers){
		return binInteractorsIntoEqualSizeBins(im.getNodes(), im, type, numberOfBins, binIdentifiers);
	}
	
	public Set[] binInteractorsIntoEqualSizeBins(Set<Interactor> nodes, InteractionMap im, DegreeType type, int numberOfBins, boolean binIdentifiers){
		float[] temp = new float[nodes.size()];
		Interactor[] interactors = new Interactor[nodes.size()];
		int count = 0;
		for (Interactor n : nodes){
			int deg = -1;
			if (type == DegreeType.GENERAL_DEGREE)
				deg = im.getDegree(n);
			else if (type == DegreeType.IN_DEGREE)
				deg = im.getInDegree(n);
			else if (type == DegreeType.OUT_DEGREE)
				deg = im.getOutDegree(n);
			temp[count] = deg;
			interactors[count] = n;
			count++;
		}
		Set[] out = new Set[numberOfBins];
		for (int k = 0 ; k < out.length ; k++){
			out[k] = new HashSet<String>();
		}
		int[] ranks = VecCalc.sortWithRanks(temp);
		// Equal-count binning by rank. For example, 10 nodes in 3 bins gives binSize 4 and bins of
		// 4, 4 and 2. The +1 keeps k/binSize below numberOfBins.
		int binSize = nodes.size()/numberOfBins + 1;
		for (int k = 0 ;k < ranks.length ; k++){
			Interactor n = interactors[ranks[k]];
			int bin = k/binSize;
			// binIdentifiers decides whether the bins hold identifier strings or the Interactor
			// objects themselves.
			if (binIdentifiers)
				out[bin].add(n.getIdentifier());
			else
				out[bin].add(n);
		}
		return out;
	}

	
	public ArrayList<Interactor> getInteractorsAboveDegree(InteractionMap im, int thres){
		ArrayList<Interactor> out = new ArrayList<Interactor>();
		for (Iterator<Interactor> i = im.nodesIterator() ; i.hasNext();){
			Interactor n = i.next();
			int deg = im.getDegree(n);
			// The threshold is strict, so nodes whose degree equals thres are left out.
			if (deg > thres)
				out.add(n);			
		}
		return out;		
	}

	public AbstractList<Interactor> orderByDegree(InteractionMap im, Collection<Interactor> nodes) {
		ArrayList<Interactor> outList = new ArrayList<Interactor>();
		int[] degs = new int[nodes.size()];
		ArrayList<Interactor> list = new ArrayList<Interactor>();
		int count = 0;
		for (Iterator i = nodes.iterator() ; i.hasNext();){
			Interactor n = (Interactor) i.next();
			degs[count++] = im.getDegree(n);
			list.add(n);
		}
		// Ranks hold original list positions in sorted-degree order, so the output lists the nodes
		// in that order with ties kept as sortWithRanks places them.
		int[] ranks = VecCalc.sortWithRanks(degs);
		for (int k = 0 ; k < ranks.length ; k++){
			outList.add(list.get(ranks[k]));
		}
		return outList;
	}
	
}
