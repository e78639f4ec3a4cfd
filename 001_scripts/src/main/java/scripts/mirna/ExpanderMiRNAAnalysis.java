/*
 * Tests, for each gene set, which miRNAs have targets enriched or depleted in it, and keeps only
 * those that pass a corrected p-value threshold. operate loads a target database and restricts its
 * targets to the background set minus a list of redundant ids. It turns each miRNA with at least
 * five targets into a one-member test set and cuts each gene set down to background genes that are
 * targets. It then runs MiRNATargetEnrichment over these and, for each gene set, sorts the hits by
 * p-value and Z-score. The threshold is applied with no correction, Bonferroni or an FDR step-up,
 * and the hits are stored in gene-set order for getResults. main builds gene sets from a module
 * file and prints every kept hit.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.GeneSetsContainer;
import edu.mitetix.compbio.ds.SimpleGeneSet;
import edu.mitetix.compbio.ds.SimpleGeneSetsContainer;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Computes miRNA target enrichment within each gene set.
 */
public class ExpanderMiRNAAnalysis {
	private Species species = null;
	private GeneSetsContainer geneSets = null;
	/**
	 * Number of random iterations handed to MiRNATargetEnrichment.
	 */
	private int randIters = 1000;
	private GeneDB domain = null;
	private Set<String> bgSet = null;
	private MiRNATargetEnrichment.EnrichmentDirection dir = null;
	private String root = null;
	private boolean useContextScores = true;
	private MultipleTestingCorrection multCorr = MultipleTestingCorrection.NO_CORRECTION;
	private float pvalueThres = 0.05f;
	private int minTargetsPerMiRNA = 3;
	/**
	 * One EnrichmentResult per gene set, in the container's order; null until operate has run.
	 */
	AbstractList<EnrichmentResult> results = null;
	
	public ExpanderMiRNAAnalysis(String root, Species species, GeneSetsContainer geneSets, GeneDB domain, int randIters, Set<String> bgSet, MiRNATargetEnrichment.EnrichmentDirection dir,
			final int minTargetsPerMiRNA, boolean useContextScores, MultipleTestingCorrection multCorr, float pvalueThres) {
		this.root = root;
		this.species = species;
		this.domain = domain;
		this.geneSets = geneSets;
		this.randIters = randIters;
		this.bgSet = bgSet;
		this.useContextScores = useContextScores;
		this.multCorr = multCorr;
		this.pvalueThres = pvalueThres;
		this.minTargetsPerMiRNA = minTargetsPerMiRNA;
		this.dir = dir;
		//Context scores are available for human (9606) and mouse (10090) only
		if(useContextScores && species.getTaxaID() != 9606 && species.getTaxaID() != 10090) {
			throw new IllegalStateException("The use of context scores is only supported for human!");
		}
	}
	
	private MiRNATargetDB loadPredictions(Species species, String path, GeneDB db) throws IOException {
			throw new Error("Unresolved compilation problems: \n"
					+ "\tThe method loadTargetScanWormPredictions(Species, String, boolean, IdentifierType, GeneDB, boolean) in the type TargetScanParser is not applicable for the arguments (Species, String, boolean, IdentifierType, GeneDB)\n"
					+ "\tThe method loadTargetScanFlyPredictions(Species, String, boolean, IdentifierType, GeneDB, boolean) in the type TargetScanParser is not applicable for the arguments (Species, String, boolean, IdentifierType, GeneDB)\n");
	}
	
	public void operate() throws IOException {
		//Work in gene representation
		//1. Load target scan.
		MiRNATargetDB targetScan = loadPredictions(species, root, domain);
		
		// The targets kept are bgSet minus the ids listed in redundant.txt under root.
		AbstractList<String> filtered = OutputUtilities.readIds(root+"redundant.txt");
		System.out.println("Filtered out "+filtered.size()+" redundant targets");
		targetScan.retainTargets(CollectionUtil.getSubtraction(bgSet, filtered));
		
		float minTargetSetFracOverlap = 0f;
		
		//Generate miRNA sets
		Map<String, Collection<String>> interests = new HashMap<String, Collection<String>>();
		for(String mir:targetScan.getMiRNAs()) {
			//Filter sets with less than 5 predictions.
			if(targetScan.getTargets(mir).size() < 5) {				
				continue;
			}
			// Each test set holds only its own miRNA name, so every miRNA is tested on its own.
			interests.put(mir, Collections.<String>singleton(mir));
		}
		
		Map<String, Collection<String>> sets = new HashMap<String, Collection<String>>();
		System.out.println("Will work with " + targetScan.sizeTargets()+" genes");
		for(int setInd=0; setInd<geneSets.countSets(); setInd++) {
			GeneSet set = geneSets.getSet(setInd);
			// A new HashSet, so the retainAll calls below act on a separate set and not on the
			// collection returned by getGeneIds. Sets that share a name overwrite one another in
			// the map.
			Set<String> newSet = new HashSet<String>(set.getGeneIds());
			newSet.retainAll(targetScan.getTargets());
			newSet.retainAll(bgSet);
			sets.put(set.getName(), newSet);
		}
		
		//Calculate enrichment
		MiRNATargetEnrichment mte = new MiRNATargetEnrichment(targetScan, interests, sets, 
				randIters, targetScan.getTargets(), domain, minTargetsPerMiRNA, minTargetSetFracOverlap, useContextScores, dir);
		mte.operate();
		AbstractList<MiRNATargetEnrichmentResult> mters = mte.getResults();
		
		// Results are added in the same order as geneSets, so index k matches set k.
		this.results = new ArrayList<EnrichmentResult>();
		for(int k=0; k<geneSets.countSets(); k++) {
			String setName = geneSets.getSet(k).getName();
			EnrichmentResult res = new EnrichmentResult();
			//Go over the results for the set and pick only those passing the threshold.
			AbstractList<MiRNATargetEnrichmentResult> thisRes = new ArrayList<MiRNATargetEnrichmentResult>();
			AbstractList<EnrichmentSignificance>      sigs    = new ArrayList<EnrichmentSignificance>();
			for(MiRNATargetEnrichmentResult mter:mters) {				
				// Results are matched to this gene set by its name.
				if(!mter.getTargetSet().equals(setName)) {
					continue;
				}
				thisRes.add(mter);
				sigs   .add(new EnrichmentSignificance(mter.getPvalue(), mter.getZscore()));
			}
			//Sort by p-values and Z-score
			if(sigs.size() > 0) {
				// ranks is used as the list of indices into thisRes in sorted order: p ascending,
				// with ties broken by larger Z first (see EnrichmentSignificance).
				int[] ranks = VecCalc.sortWithRanks(ListCalc.getComparableArr(sigs));
				int maxPass = -1;
				//Correct 'p' according to multCorr (if FDR bump to the last pass, if needed).
				for(int i=0; i<ranks.length; i++) {
					MiRNATargetEnrichmentResult mter = thisRes.get(ranks[i]);
					float p = mter.getPvalue();
					float thres = pvalueThres;
					switch(multCorr){
					case BONFERRONI_CORRECTION:{
						// The Bonferroni divisor is the number of results for this set only, e.g.
						// 0.05/10 = 0.005.
						thres = pvalueThres/ranks.length;
						break;
					} case FDR:{
						thres = (i+1)*pvalueThres/ranks.length;
						break;
					}default:
					}
					// The test is strict, and maxPass records the last passing rank, not the first
					// failing one.
					if (p < thres){
						maxPass = i;
					}
				}
				// When nothing passes, maxPass stays -1 and res stays empty.
				for(int i=0; i<=maxPass; i++) {
					MiRNATargetEnrichmentResult mter = thisRes.get(ranks[i]);
					res.addEnrichment(mter.getMiRNASet(), mter.getPvalue(), mter.getHyperP(), mter.getEnrichment(), new HashSet<String>(mter.getTargetIds()));
				}
			}
			// Empty results are still added, so indexes stay aligned with the gene sets.
			results.add(res);
		}
		System.out.println("Done!");
	}
	
	public AbstractList<EnrichmentResult> getResults(){
		return this.results;
	}

	public static final void main(String[] args) throws IOException {
		ModuleSet sm = new ModuleSet();
		InteractionMap im = new InteractionMap("-");
		sm.readClick("sample_mouse_set.txt", im);
		
		Species species = TaxonomyUniverse.getMouse();
		MiRNAFunctionByTargets.generateFilteredFile(TaxonomyUniverse.getHuman(), MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED, "gagadata/interactions/hsa/miRNA/TargetScan5/targetscan5_filtered.txt");
		
		NCBIGeneDB domain = new NCBIGeneDB(species, "gagadata/annotation/mmu/Mouse.gene_info.gz");
		// The background is every identifier in the mouse gene annotation; that NCBIGeneDB is used
		// only for this.
		Set<String> bgSet = domain.getAllIdentifiers();
		
		// The analysis reads gene sets, so each module becomes a set of its node identifiers.
		SimpleGeneSetsContainer sets = new SimpleGeneSetsContainer(sm.getName());
		for (Module m : sm.getModules()) {
			SimpleGeneSet set = new SimpleGeneSet(m.getTitle());
			for (String id : m.getNodeIdentifiers())
				set.addGene(id, null);
			sets.addSet(set);
		}
		ExpanderMiRNAAnalysis script = new ExpanderMiRNAAnalysis("gagadata/interactions/mmu/miRNA/TargetScan5/", 
				species, sets, MiRNAFunctionByTargets.getDomain(species), 1000, bgSet, MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED, 3, true, MultipleTestingCorrection.FDR, 0.2f);
		script.operate();
		
		// Result j is paired with module j purely by index.
		for(int j=0; j<sm.size(); j++) {
			
			EnrichmentResult res = script.getResults().get(j);
			for(int k=0; k<res.sizeCategories(); k++) {
				System.out.println(sm.getSubset(j).getTitle()+"\t"+res.getCategory(k)+"\t"+res.getPValue(k)+"\t"+res.getEnrichmentFactor(k)+"\t"+res.getRawPValue(k));
			}
		}
	}
	
	/**
	 * Orders results by p ascending, then by Z descending; it returns 0 only when both are equal.
	 */
	class EnrichmentSignificance implements Comparable{
		protected float p, z;
		
		public EnrichmentSignificance(float p, float z){
			this.p = p; this.z = z;
		}

		@Override
		public int compareTo(Object o) {
			EnrichmentSignificance other = (EnrichmentSignificance)o;
			if(p < other.p) {
				return -1;
			} else if(p > other.p) {
				return 1;
			} 
			//Larger z-score show more significant enrichment
			else if(z > other.z) {
				return -1;
			} else if(z < other.z) {
				return 1;
			}
			return 0;
		}
		
		@Override
		public String toString(){
			// For example "0.01/2.5".
			return p+"/"+z;
		}
	}
}
