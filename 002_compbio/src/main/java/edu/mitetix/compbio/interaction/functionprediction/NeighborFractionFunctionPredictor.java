/*
 * Accepts an annotation when at least a fraction _frac of a node's neighbours carry it; _frac
 * starts at 0 and is set by setFraction.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.Set;

public class NeighborFractionFunctionPredictor extends NeighborBasedFunctionPredictor implements FractionBasedFunctionPredictor {

	protected float _frac =0;
	
	public NeighborFractionFunctionPredictor(InteractionMap im, Set<AnnotationSet> sets) {
		super(im,sets);
	}
	
	@Override
	public void setFraction(float frac) {
		_frac = frac;
	}

	
	@Override
	public boolean checkNeighborsForFunction(Set<String> neiNames,
			AnnotationSet as, Set<String> genesInAnnot) {
		// For example, 3 of 4 neighbours gives 0.75. With no neighbours the result is 0/0 = NaN,
		// and NaN >= _frac is false, so nothing is predicted.
		float frac = CollectionUtil.sizeOverlap(neiNames, genesInAnnot)/(float)neiNames.size();
		if (frac>=_frac) return true;
		else return false;
	}
	
	
}
