/*
 * Splits genes or raw values into bins by a numeric attribute, either into equal-count bins by
 * rank or into equal-width value ranges. Genes missing from the attribute map are dropped before
 * binning. Both range methods overwrite _boundaries, so getBoundaries reflects only the most
 * recent range call. After VecCalc.sortWithRanks, the code reads the float array as ascending in
 * place and ranks[k] as the original index of the k-th sorted value.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttributeDistributionEvaluator {
	protected float[] _boundaries = null;
	
	public AttributeDistributionEvaluator(){
	}
	
	public Set<String>[] binIntoEqualSizeBins(Set<String> genes, Map<String,Float> attribMap, int numberOfBins){
		ArrayList<Float> attribs = new ArrayList<Float>();
		ArrayList<String> withAttrib = new ArrayList<String>();
		for (String gene  : genes){
			if (attribMap.containsKey(gene)){
				attribs.add(attribMap.get(gene));
				withAttrib.add(gene);
			}
		}
		float[] temp = new float[attribs.size()];
		for (int k = 0 ; k < attribs.size() ; k++){
			temp[k] = attribs.get(k);
		}
		Set<String>[] out = new Set[numberOfBins];
		for (int k = 0 ; k < out.length ; k++){
			out[k] = new HashSet<String>();
		}
		int[] ranks = VecCalc.sortWithRanks(temp);
		// The +1 keeps k/binSize below numberOfBins. For example, 10 genes in 3 bins gives binSize
		// 4 and bins of 4, 4 and 2. With 9 genes it gives 4, 4 and 1, so the last bin can be much
		// smaller.
		int binSize = withAttrib.size()/numberOfBins + 1;
		for (int k = 0 ;k < ranks.length ; k++){
			String gene = withAttrib.get(ranks[k]);
			int bin = k/binSize;
			out[bin].add(gene);
		}
		return out;
	}
	
	public Set<String>[] binIntoRangeBins(Set<String> genes, Map<String,Float> attribMap, int numberOfBins, float fracBinned){
		ArrayList<Float> attribs = new ArrayList<Float>();
		ArrayList<String> withAttrib = new ArrayList<String>();
		for (String gene  : genes){
			if (attribMap.containsKey(gene)){
				attribs.add(attribMap.get(gene));
				withAttrib.add(gene);
			}
		}
		float[] temp = new float[attribs.size()];
		for (int k = 0 ; k < attribs.size() ; k++){
			temp[k] = attribs.get(k);
		}
		Set<String>[] out = new Set[numberOfBins];
		for (int k = 0 ; k < out.length ; k++){
			out[k] = new HashSet<String>();
		}
		int[] ranks = VecCalc.sortWithRanks(temp);
		// temp[0] is the minimum only because temp is sorted by then. An empty gene set fails here
		// with an index error.
		float minVal = temp[0];
		// The top of the binned range sits at fraction fracBinned of the sorted values. For
		// example, 100 values with fracBinned 0.9 read index 89. temp.length*fracBinned must be at
		// least 1, or the index becomes -1.
		float maxVal = temp[(int)(temp.length*fracBinned) - 1];
		float binRange = (maxVal - minVal)/numberOfBins;
		_boundaries = new float[numberOfBins+1];
		_boundaries[0] = minVal;
		for (int k = 1 ; k < _boundaries.length ; k++){
			_boundaries[k] = _boundaries[k-1]+ binRange;
		}
		int curBin = 0;
		for (int k = 0 ;k < ranks.length ; k++){
			String gene = withAttrib.get(ranks[k]);
			// Values are ascending, so curBin only moves forward. The curBin cap puts every value
			// above the last boundary, the unbinned tail, into the final bin.
			while (temp[k] > _boundaries[curBin+1] && curBin < out.length - 1){
				curBin++;
			}
			out[curBin].add(gene);
		}
		return out;
	}

	/**
	 * Unlike the gene variant, the width is divided by numberOfBins-1, and bin lists are created
	 * only when a value reaches them. The returned list can therefore hold fewer than numberOfBins
	 * lists, and it holds the values themselves rather than genes.
	 */
	public AbstractList<AbstractList<Float>> binIntoRangeBins(float[] vals, int numberOfBins, float fracBinned){
		int[] ranks = VecCalc.sortWithRanks(vals);
		float minVal = vals[0];
		float maxVal = vals[(int)(vals.length*fracBinned) - 1];
		float binRange = (maxVal - minVal)/(numberOfBins-1);
		_boundaries = new float[numberOfBins+1];
		_boundaries[0] = minVal;
		for (int k = 1 ; k < _boundaries.length ; k++){
			_boundaries[k] = _boundaries[k-1]+ binRange;
		}
		AbstractList<AbstractList<Float>> out = new ArrayList<AbstractList<Float>>();
		int curBin = 0;
		ArrayList<Float> curList = new ArrayList<Float>();
		out.add(curList);
		for (int k = 0 ;k < ranks.length ; k++){
			while (vals[k] > _boundaries[curBin+1] && curBin < numberOfBins - 1){
				curBin++;
				curList = new ArrayList<Float>();
				out.add(curList);
			}
			curList.add(vals[k]);
		}
		return out;
	}

	
	/**
	 * Returns the array built by the last range-binning call, or null if none has run.
	 */
	public float[] getBoundaries(){
		return _boundaries;
	}
	
}
