/*
 * Predicts a node's functions from the annotations of its neighbours. The constructor caches each
 * node's adjacent identifiers. predictFunctions intersects that neighbour set with each annotation
 * set in _sets, and the subclass's checkNeighborsForFunction decides which sets to keep.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NeighborBasedFunctionPredictor extends AbstractInteractionMapFunctionPredictor {

	protected  Set<Interactor> _excluded = Collections.<Interactor>emptySet();
	protected Map<Interactor,Set<String>> _neis = new HashMap<Interactor,Set<String>>();
	
	public NeighborBasedFunctionPredictor(InteractionMap im, Set<AnnotationSet> sets) {
		super(im,sets);
		for (Interactor n: im.getNodes()) {
			_neis.put(n, _im.getAdjacentIdentifiers(n));
		}
	}
	
	public void setExcluded(Set<Interactor> excluded) {
		this._excluded = excluded;
	}
	
	@Override
	public Set<AnnotationSet> predictFunctions(Interactor n) {
		Set<AnnotationSet> categories = new HashSet<AnnotationSet>();
		// Lookup by identifier lets a node from another map be used; a node that is absent gets an
		// empty neighbour set, which is still passed to the check.
		Interactor myNode = _im.getInteractor(n.getIdentifier());
		
		Set<String> neiNames = Collections.<String>emptySet();
		if (myNode!=null && _neis.containsKey(myNode)) neiNames = _neis.get(myNode);
		
		for (AnnotationSet as: _sets) {
			Set<String> genesInAnnot = CollectionUtil.getOverlap(neiNames, as.getGenes());
			if (checkNeighborsForFunction(neiNames,as,genesInAnnot)) {
				categories.add(as);
			}
		}
		return categories;
	}
	
	/**
	 * genesInAnnot is always the subset of neiNames that carry the annotation.
	 */
	public abstract boolean checkNeighborsForFunction(Set<String> neiNames, AnnotationSet as, Set<String> genesInAnnot);
	
}
