/*
 * Accepts an annotation when a node's neighbours are enriched for it. The result of
 * HashedHypergeometic.compute is compared with _pvalue, which starts at 0 and is set by setPValue.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.HashedHypergeometic;

import java.util.Set;

public class NeighborEnrichmentFunctionPredictor extends NeighborBasedFunctionPredictor  implements EnrichmentBasedFunctionPredictor{

	
	protected float _pvalue =0;
	
	public NeighborEnrichmentFunctionPredictor(InteractionMap im, Set<AnnotationSet> sets) {
		super(im,sets);
	}
	
	@Override
	public void setPValue(float pval) {
		_pvalue = pval;
	}

	@Override
	public boolean checkNeighborsForFunction(Set<String> neiNames,
			AnnotationSet as, Set<String> genesInAnnot) {
		// The arguments are the map size, the annotation's size within the map's identifiers, the
		// neighbour count and the number of neighbours that carry the annotation.
		float pval = (float)HashedHypergeometic.compute(_im.sizeInteractors(),as.size(_im.getIdentifiers()),
				neiNames.size(),genesInAnnot.size(),false);
		if (pval<=_pvalue)
			return true;
		else
			return false;
	}
	
	

}
