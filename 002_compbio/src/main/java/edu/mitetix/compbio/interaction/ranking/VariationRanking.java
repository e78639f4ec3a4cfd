/*
 * Ranks interactors by their position in the row order that sortByVariance returns, keeping one
 * rank per interactor index. The whole ranking is built once in the constructor.
 */
package edu.mitetix.compbio.interaction.ranking;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;

public class VariationRanking implements GeneRanking {
	private MatrixDataAnalyzer _mda = null;
	private int[] _ranking = null;
	
	public VariationRanking(InteractionMap im, MatrixData data) {
		_mda = new MatrixDataAnalyzer(data);
			
		AbstractList ordered = _mda.sortByVariance();
			
		_ranking = new int[im.sizeInteractors()];
		Arrays.fill(_ranking,-1);
			
		int k = 0; // Ranks start from 0
		for(Iterator i=ordered.iterator(); i.hasNext();) { 
			String id = (String)i.next();
			Interactor n = im.getInteractor(id);
			if (n !=null) 
				_ranking[n.getIndex()] = k++;
		}
	}
	
	public int getRank(Interactor n) {return _ranking[n.getIndex()];}
	/**
	 * Returns the live internal array, not a copy.
	 */
	public int[] getRanking() {return _ranking;}	
}
