/*
 * Evaluates leave-one-out function prediction: each gene is predicted to carry every valid
 * annotation that is significantly enriched in a module containing it. The constructor
 * precomputes, for each module and annotation set, a hypergeometic p-value and the overlap of the
 * module's background genes with the annotation, and caches each annotation's size within the
 * background. evalute reuses these maps for each gene and recomputes a p-value only when the gene
 * itself counts toward the overlap. Its correct and mistaken counts go to updateScores. setPValue
 * should be called before evalute, because the threshold starts at 0.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.AnnotationData;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InteractingSubsetFunctionPredictor extends AbstractSubsetFunctionPredictionEvaluator implements EnrichmentBasedFunctionPredictor,FunctionPredictor {

	
	/**
	 * Inclusive significance threshold; each comparison uses <=.
	 */
	protected float _pval =0;
	protected ModuleSet _sm = null;
	/**
	 * Filled only in the constructor, for the modules of the ModuleSet given there, so any module
	 * the current _sm returns must be one of those.
	 */
	protected Map<Module,Map<AnnotationSet,Float>> _pvalueMap = new HashMap<Module,Map<AnnotationSet,Float>>();
	protected Map<Module,Map<AnnotationSet,Integer>> _overlapMap = new HashMap<Module,Map<AnnotationSet,Integer>>();
	protected Set<String> _bgSet = null;
	/**
	 * Annotation sizes counted within _bgSet, which matches the second argument of the
	 * constructor's compute call.
	 */
	protected Map<AnnotationSet,Integer> _annotSizes = null;
	/**
	 * Inclusive bounds on as.size(), the annotation's size without restriction to the background.
	 */
	protected int _minLegalAnnotationSize=0;
	protected int _maxLegalAnnotationSize=10000;
	
	/**
	 * @param sm		all hidden should be set to empty in the predictionData in AnnotationData of each module
	 */
	public InteractingSubsetFunctionPredictor(InteractionMap im,ModuleSet sm, AnnotationDB db, Set<String> bgSet) {
		
		super(im,db);
		_sm = sm;
		_bgSet = bgSet;
		
		// Compute p-value maps for all annotations and subsets.
		for (Module subset: sm.getModules()) {
			// Restricting to the background makes every count in the test come from the same
			// universe.
			Set<String> genesInSubset = CollectionUtil.getOverlap(bgSet, subset.getNodeIdentifiers());
			Map<AnnotationSet,Float> thisPValueMap = new HashMap<AnnotationSet,Float>();
			_pvalueMap.put(subset, thisPValueMap);
			Map<AnnotationSet,Integer> thisOverlapMap = new HashMap<AnnotationSet,Integer>();
			_overlapMap.put(subset, thisOverlapMap);
			for (AnnotationSet annot: db.getAnnotationSets()) {
				Set<String> genesWithAnnot = annot.getGenes();
				int overlap = CollectionUtil.sizeOverlap(genesInSubset, genesWithAnnot);
				double pval = HashedHypergeometic.compute(bgSet.size(), annot.size(bgSet), genesInSubset.size(), overlap,false);
				thisPValueMap.put(annot, (float)pval);
				thisOverlapMap.put(annot, overlap);
			}
		}
		
		_annotSizes = new HashMap<AnnotationSet,Integer>();
		for (AnnotationSet as: db.getAnnotationSets()) _annotSizes.put(as, as.size(_bgSet));
	}
	
	public void setLegalAnnotationSizes(int min, int max) {
		this._minLegalAnnotationSize =  min;
		this._maxLegalAnnotationSize =  max;
	}
	
	public void setSubsetManager(ModuleSet sm) {
		this._sm = sm;
	}
	

	@Override
	public void setPValue(float pval) {
		_pval = pval;
	}

	@Override
	public void evalute(Collection<Interactor> nodes, Collection<AnnotationSet> validAnnots) {
		resetCounts();
		if (nodes.isEmpty()) return;
		for (Interactor n: nodes) {
			// Check we have annotations from legal categories!
			Set<AnnotationSet> correctAnnots =  _db.getAnnotationsForGene(n.getIdentifier());
			// A gene is scored only if at least one of its own annotations has a size inside the
			// legal range; other genes add nothing to the scores.
			boolean legal=false;
			for (AnnotationSet as: correctAnnots) {
				if ((as.size()>=_minLegalAnnotationSize) && (as.size()<=_maxLegalAnnotationSize)) {
					legal=true;
					break;
				}
			}
			if (!legal) continue;
			// Collect the annotations predicted by the subsets containing this gene
			
			HashSet<AnnotationSet> predictedCats = new HashSet<AnnotationSet>();

			Set<Module> subsetsForN =  _sm.getSubsetsForInteractor(n);
			
			for (Module subset: subsetsForN) {
									
				// precomputed p-values and overlaps for this subset
				Map<AnnotationSet,Float> thisPValueMap = _pvalueMap.get(subset);
				Map<AnnotationSet,Integer> thisOverlapMap = _overlapMap.get(subset);
				// Gives the same value as genesInSubset.size() in the constructor, recomputed here
				// for each gene and module.
				int subsetSizeInBg = CollectionUtil.getOverlap(_bgSet, subset.getNodeIdentifiers()).size();
						
				for (AnnotationSet annot: validAnnots) {
					// validAnnots must come from the database's annotation sets, since unboxing a
					// missing map entry throws NullPointerException.
					float pval = thisPValueMap.get(annot);
					if (pval<=_pval) {
						// There are two cases, this gene has this annotation or not
						if (annot.getGenes().contains(n.getIdentifier())) {
							// If so, removing it might make it insignificant
							double pvalWithHidden = HashedHypergeometic.compute(_bgSet.size()-1, _annotSizes.get(annot)-1, subsetSizeInBg-1, thisOverlapMap.get(annot)-1,false);
							
							if (pvalWithHidden<=_pval) {
								// Still significant without this gene
								predictedCats.add(annot);
							}
						}
						else {
							// A gene without the annotation adds nothing to the overlap, so the
							// precomputed p-value already excludes it.
							predictedCats.add(annot);
						}
					}
				}
			}

			int thisCorrect=0;
			int thisMistaken=0;


			
			for (AnnotationSet as: predictedCats) {
				if (as.containsGene(n.getIdentifier())) thisCorrect++;
				else {
					thisMistaken++;
				}
			}
			
			int allValidFunctions = countFunctionsForGene(n, validAnnots);
			updateScores(thisCorrect, thisMistaken, allValidFunctions);
		}
		// last step - remove the active data from the modules (to leave them in their original state)
		for (Module subset: _sm.getModules()) ((AnnotationData<AnnotationSet>)subset.getActiveAnnotData()).setHidden(null);

	}

	@Override
	public FunctionPredictor getPredictor() {
		return this;
	}

}
