/*
 * Summarizes how one enrichment type explains a module set as plots rather than scalar scores.
 * evaluate builds a cumulative distribution of each module's lowest p-value, two per-interactor
 * coverage plots that differ only in their denominator, and, for ANNOTATION only, a per-category
 * coverage plot. Each coverage array starts at 1 for every slot and is lowered to the smallest
 * p-value any module's enrichment gives that slot. The type passed at construction selects which
 * enrichment data of each module is read.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.expression.LogTransformation;
import edu.mitetix.compbio.interaction.AnnotationData;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.results.EvaluationResult;
import edu.mitetix.compbio.interaction.eval.results.Plot;
import edu.mitetix.compbio.interaction.eval.results.PlotEvaluationResult;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.Species;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Computes the distribution of enrichment p-values and the coverage plots of a module set.
 * The p-value distribution is normalized to the total number of modules in the module set.
 *   
 */

public class EnrichmentPValEvaluator implements SubsetManagerEvaluator{
	
	/**
	 * Result labels; the first three are the categories getFloatCategories advertises.
	 */
	private String AVERAGE_LOW_PVAL = "Average Low P-Value";
	private String ENRICHED_SUBSET_FRACTION = "Enriched Subset Fraction";
	private String ENRICHED_GENES_FRACTION = "Enriched Genes Fraction";
	private String PVALS_PLOT = "P-values Plot";
	private String COVERAGE_PLOT_FRAC_COVERED = "Coverage Plot";
	private String COVERAGE_PLOT_FRAC_TOTAL = "Coverage Plot Fraction Total";
	private String CATEGORY_COVERAGE_PLOT = "Category Coverage Plot";
	
	private Species _species;
	private Collection _bg;
	private Module.EnrichmentType _type;
	private InteractionMap _im;
	private AnnotationDB _db;
	
	
	public EnrichmentPValEvaluator(Module.EnrichmentType type, Species species,
			Collection bg, InteractionMap im, AnnotationDB db){
		_type = type;
		_species = species;
		_bg = bg;
		_im = im;
		_db = db;
	}
	
	@Override
	public String getShortName(){
		// Any type other than these three yields "undefined".
		if ( _type.equals(Module.EnrichmentType.TANGO) )
			return "function";
		if ( _type.equals(Module.EnrichmentType.PRIMA) )
			return "tf";
		if ( _type.equals(Module.EnrichmentType.ANNOTATION) )
			return "annot";
		return "undefined";
	}

	@Override
	public String[] getFloatCategories() {
		String [] res = {AVERAGE_LOW_PVAL, ENRICHED_SUBSET_FRACTION, ENRICHED_GENES_FRACTION};
		return res;
	}

	/**
	 * Builds the p-value plot and the coverage plots for the given module set.
	 */
    @Override
    public EvaluationResult [] evaluate (ModuleSet sets){
    	
    	if ( _type.equals(Module.EnrichmentType.TANGO) ){
    	} else if ( _type.equals(Module.EnrichmentType.PRIMA) ){
    	}
    	
    	// The true call divides by the interactors in the module set, the false call by every
    	// interactor in the map.
    	Plot coveragePlot1 = generateCoveragePlot(sets, _im, _type, true);
    	Plot coveragePlot2 = generateCoveragePlot(sets, _im, _type, false);
    	Plot pvalsPlot = generatePValsPlot(sets, _type);
    	Plot catCoveragePlot = null;
    	// Stays null for TANGO and PRIMA, so slot 3 then wraps a null plot.
    	if ( _type.equals(Module.EnrichmentType.ANNOTATION) ){
    		catCoveragePlot = generateCategoryCoveragePlot(sets, _im, _db);
    	}
    	EvaluationResult [] out = new EvaluationResult[5];
    	
    	out[0] = new PlotEvaluationResult(PVALS_PLOT, pvalsPlot);
    	out[1] = new PlotEvaluationResult(COVERAGE_PLOT_FRAC_COVERED, coveragePlot1);
    	out[2] = new PlotEvaluationResult(COVERAGE_PLOT_FRAC_TOTAL, coveragePlot2);
    	
    	out[3] = new PlotEvaluationResult(CATEGORY_COVERAGE_PLOT, catCoveragePlot);
    	
        return out;
    }

	public Plot generatePValsPlot(ModuleSet sets, Module.EnrichmentType enrichType) {
    	// One value per module, in getSubset order; a module without data of this type counts as
    	// p-value 1 before transformation.
    	double [] pvals = new double [ sets.size() ];    
    	LogTransformation logTransform = new LogTransformation(10.0);
    	for ( int k = 0 ; k < pvals.length ; k++ ){
    		Module module = sets.getSubset(k);
			if ( module.getEnrichmentData(enrichType) != null ){
			    pvals[k] = module.getEnrichmentData(enrichType).getLowestPValue();
			} else {
				pvals[k] = 1;
			}
			pvals[k] = logTransform.transformValue( pvals[k] );
    	}
    	
    	// Sorting groups equal values so one scan can bin them.
    	Arrays.sort(pvals);
    	double prevPval = 0;
    	int totalCount = 0;
    	
    	int binCount = 0;
    	
    	double [] xLong = new double[ pvals.length ];
    	double [] yLong = new double[ pvals.length ];
    	// A point is emitted only when the value changes, with y the fraction of modules at or
    	// below the previous value; e.g. sorted values -3,-3,-1,0 over 4 modules give (-3,0.5),
    	// (-1,0.75), then (0,1) after the loop. totalCount 0 suppresses a point for the initial
    	// prevPval.
    	for ( int k = 0 ; k < pvals.length ; k++ ){
    		if ( pvals[k] != prevPval ){
    			if ( totalCount > 0 ){
    				xLong[binCount] = prevPval;
    				yLong[binCount] = ((double)totalCount)/sets.size();
    				binCount++;
    			}
    		}
    		prevPval = pvals[k];
    		totalCount++;
    	}
    	// Closes the last group, which holds every module; an empty set emits nothing.
    	if ( xLong.length > 0 ){
			xLong[binCount] = prevPval;
			yLong[binCount] = totalCount/sets.size();
			binCount++;
    	}
    	float [] xs = new float [ binCount ];
    	float [] ys = new float [ binCount ];
    	for ( int k = 0 ; k < binCount ; k++ ){
    		xs[k] = (float)xLong[k];
    		ys[k] = (float)yLong[k];
    	}
    	
    	return new Plot (xs, ys);
	}
	
	public Plot generateCoveragePlot(ModuleSet sets, InteractionMap im, 
			Module.EnrichmentType enrichType, boolean fractionOfTotalCovered) {
		// Indexed by Interactor.getIndex(); 1 marks an interactor no enrichment covered.
		float [] covs = new float[im.sizeInteractors()];
		Arrays.fill(covs, 1f);
		for ( Module module : sets.getModules() ){
			if ( module.getEnrichmentData(enrichType) == null ){
				continue;
			}
			updateInteractorCoverage( module.getEnrichmentData(enrichType), covs, im);
		}
		int total = sets.getAllInteractors().size();
		if (!fractionOfTotalCovered )
			total = covs.length;
		
		return Plot.generateAccumulatedPlot(covs, total);
	}
	
	public void updateInteractorCoverage(EnrichmentResult enrich,
			float [] covs, InteractionMap refMap){
		if ( enrich.getPValues().size() == 0 ){		
			return;
		}
		
		// Each gene of category k keeps the smallest p-value seen across categories and modules;
		// every gene id must resolve to an interactor of refMap whose index fits covs.
		for ( int k = 0 ; k < enrich.getPValues().size() ; k++ ){
			double pval = enrich.getPValue(k);
			for ( String id : enrich.getGeneIds(k) ){
				Interactor interactor = refMap.getInteractor( id );
				if ( covs[interactor.getIndex()] > pval ){
					covs[interactor.getIndex()] = (float)pval;
				}
			}
		}
		
	}
	
	
	public Plot generateCategoryCoveragePlot(ModuleSet sets, InteractionMap im, AnnotationDB db) {
		float [] covs = new float[db.sizeAnnotations()];
		// Numbers annotation sets by toString() in getAnnotationSets order, giving each a slot in
		// covs.
		Map<String, Integer> idmap = new HashMap<String, Integer>();
		int count = 0;
		for ( AnnotationSet annotationSet : db.getAnnotationSets() ){
			idmap.put(annotationSet.toString(), count++);			
		}
		
		Arrays.fill(covs, 1f);
		for ( Module module : sets.getModules() ){
			if ( module.getEnrichmentData(Module.EnrichmentType.ANNOTATION) == null ){
				continue;
			}
			((AnnotationData)module.getEnrichmentData(Module.EnrichmentType.ANNOTATION)).updateCategoryCoverage(covs, idmap);
		}		
		// Normalized against every annotation in the database.
		return Plot.generateAccumulatedPlot(covs, covs.length);
	}

}
