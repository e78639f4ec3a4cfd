package edu.mitetix.compbio.phylogeny;

import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.profiles.PhylogeneticProfileDB;
import edu.mitetix.compbio.profiles.ProfileTreeAdapter;
import edu.mitetix.compbio.profiles.SimpleEnrichmentFinder;
import edu.mitetix.compbio.profiles.SingleBranchEnrichmentFinder;
import edu.mitetix.compbio.util.ProgressManager;

/**
 * This class performs the analysis of phylogenetic profiles on Modules. There are currently 3 different algorithms 1)
 * The phylogenetic correlation algorithm: a Spearman rank correlation of phylogenetic profiles 2) Simple Enrichment
 * Finder: A simple enrichment of expected occurence counts that uses the original phylogenetic profiles 3) Branch Set
 * Finder: For each branch on the tree, search for an enriched subset that gains that branch
 * 
 */
public class PhylogeneticProfileAnalysis
{

	/**
	 * An instance of the progress manager so progress information can be returned to the user.
	 */
	protected ProgressManager progMan = null;
	
	/**
	 * Constructs the phylogeny analysis module, and tracks progress according to the 
	 * progress manager.
	 *  
	 * @param progMan The ProgressManager to track algorithm progress
	 */
	public PhylogeneticProfileAnalysis(ProgressManager progMan){
		this.progMan = progMan;	
	}
	
	/**
	 * Computes the phylogenetic correlation on the set of modules.  For each module, a 
	 * spearman rank correlation coefficient is computed for each of the members of the module.  
	 * The value is then set in the module as an attribute, and added to the set of supported 
	 * module attributes. 
	 * 
	 * @param sm The set of modules to analyze
	 * @param db The phylogenetic profile database
	 */
	public void computePhyloCorrelations(ModuleSet sm, PhylogeneticProfileDB db)
	{
		CorrelationAnalysis corrAlg = new SimpleCorrelationAnalysis(db.getMatrix(), CorrelationType.SPEARMAN_CORR);
		progMan.resetProgress();
		float sum = 0;
		for (Module module : sm.getModules()){
			// Progress advances before the size check, so skipped modules still count toward
			// completion. Each module adds 1/size.
			progMan.incProgress(1f/sm.size());
			// Cancelling only stops the loop. The average and attribute registration below still
			// run over the modules done so far.
			if (progMan.isCancelled()) break;

			// A correlation needs at least two members, so single-member modules get no attribute.
			if (module.size() < 2) continue;
			float corr = corrAlg.getAverageSimilarity(module.getNodeIdentifiers());
			// NaN results are skipped so they neither set the attribute nor reach the sum.
			if (Float.isNaN(corr)) continue;
			module.setAttribute(MODULE_ATTRIB_CORR, corr);
			sum += corr;
		}
		// This divides by all modules, including skipped ones. For example, 4 modules where two
		// score 0.6 and 0.4 and two are skipped gives 0.25. An empty set gives 0/0, which prints
		// NaN.
		float average = sum / sm.size();
		sm.addSupportedAttribute(MODULE_ATTRIB_CORR);
		System.out.println("Average phylogeny correlation for the sets " + average);
	}

	/**
	 * Estimates the significance level of the occurence counts for the phylogenetic profiles 
	 * of the set of modules.  For each Module, this method estimates the combination of presence/absence
	 * in a phylogenetic profile that is significantly over represented within the module. 
	 * 
	 * The enriched profiles and the module counts are printed to standard output.
	 * 
	 * @param sm the set of modules to process
	 * @param profiles the phylogenetic profile database
	 */
	public void computeProfileEnrichment(ModuleSet sm, PhylogeneticProfileDB profiles)
	{
		SimpleEnrichmentFinder sef = new SimpleEnrichmentFinder(profiles);
		for (Module module : sm.getModules()){
			// The 0.05 level is split across modules, and SimpleEnrichmentFinder splits it again
			// across bins. For example, 50 modules give 0.001 per module.
			int binCount = sef.computeEnrichment(module.getNodeIdentifiers(), 0.05/sm.size());
			for (int k = 0; k < binCount; k++)
			{
				System.out.println(module.getTitle() + " : " + sef.getBins()[k] + " pval:" + sef.getPValues()[k] + " counts:" + sef.getSetCounts()[k] + "/" + sef.getTotalCounts()[k]);
			}
		}
	}

	/**
	 * Estimates the significance level of a single branch in the tree appearing significantly enriched.  
	 * In other words, for each branch in the table, the set of genes that had that branch in their
	 * phylogenetic profiles was estimated versus a random background distribution.
	 * 
	 * The branch indexes, gain/loss information, and module counts are printed to standard output,
	 * and the number of enriched branches is set as a module attribute.
	 * 
	 * @param sm The set of modules to process
	 * @param pta The ProfileTreeAdapter holding the gene profiles.
	 */
	public void computeBranchEnrichment(ModuleSet sm, ProfileTreeAdapter pta)
	{
		SingleBranchEnrichmentFinder sef = new SingleBranchEnrichmentFinder(pta);
		// The 0.05 level is split across modules here, and the finder divides it again by 2 for
		// the loss and gain states.
		sef.setThreshold(0.05/sm.size());
		for (Module module : sm.getModules()){
			int binCount = sef.computeEnrichment(module.getNodeIdentifiers());
			for (int k = 0; k < binCount; k++)
			{
				System.out.println(module.getTitle() + " : " + sef.getStates()[k] + " : " + sef.getBins()[k] + " pval:" + sef.getPValues()[k] + " counts:" + sef.getSetCounts()[k] + "/" + sef.getTotalCounts()[k]);
			}
			// This is set even when zero, so every processed module carries the attribute.
			module.setAttribute(MODULE_ATTRIB_ENRICHED_BINS, binCount);
		}
		sm.addSupportedAttribute(MODULE_ATTRIB_ENRICHED_BINS);

	}
	
	/**
	 * Specifies the name of the "Phylogeny Correlations" attribute computed by this analysis.
	 */
	private final static String MODULE_ATTRIB_CORR = "Phylogeny Correlation"; 
	/**
	 * Specifies the name of the "Enriched Branches" attribute computed by this analysis.
	 */
	private final static String MODULE_ATTRIB_ENRICHED_BINS = "Enriched Branches"; 
	
}
