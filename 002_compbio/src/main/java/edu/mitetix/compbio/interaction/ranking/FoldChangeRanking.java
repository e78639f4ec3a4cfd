/*
 * Ranks interactors by their position in the row order that sortByMaxAbsoluteValue returns,
 * keeping one rank per interactor index. The whole ranking is built once in the constructor and
 * then only read.
 */
package edu.mitetix.compbio.interaction.ranking;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;

public class FoldChangeRanking implements GeneRanking {
	private MatrixDataAnalyzer _mda = null;
	private int[] _ranking = null;
	
	public FoldChangeRanking(InteractionMap im, MatrixData data) {
		_mda = new MatrixDataAnalyzer(data);
			
		AbstractList ordered = _mda.sortByMaxAbsoluteValue();
		_ranking = new int[im.sizeInteractors()];
		Arrays.fill(_ranking,-1);
			
		int k = 0; // Ranks start from 0
		for(Iterator i=ordered.iterator(); i.hasNext();) { 
			String id = (String)i.next();
			Interactor n = im.getInteractor(id);
			// Ids with no interactor in the map use up no rank, so ranks stay contiguous. For
			// example, ordered ids A, X, B with X unknown give A rank 0 and B rank 1. Interactors
			// never matched keep -1.
			if (n!=null) 
				_ranking[n.getIndex()] = k++; 			
		}
	}
	
	public int getRank(Interactor n) {return _ranking[n.getIndex()];}
	/**
	 * Returns the internal array itself, so writes by the caller change later getRank results.
	 */
	public int[] getRanking() {return _ranking;}
}
