/*
 * Holds miRNA cluster analyses for genomic regions, plus an enrichment test over gene sets. The
 * region routines, analyzeCluster and the five-argument analyzeClusterSequences, throw an Error
 * whenever they are called. So both operate and main end with that Error. testAdi loads gene sets
 * and an annotation database, reports their overlap with a background gene list, and prints
 * enrichment results.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

public class BigClusterAnalysis extends ScriptBase {

	public BigClusterAnalysis() {
	}

	@Override
	public void operate() throws IOException {
		// The region and annotation name are fixed here; each call ends in the Error thrown by
		// analyzeCluster.
		analyzeCluster(100389270,100670869,"chr14","KEGG Pathways");
	}
	
	public void analyzeCluster (long start, long end, String chromosome, String annotationName) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB) is undefined\n");
	}
	
	public void testAdi() throws IOException {
		Species human=TaxonomyUniverse.getHuman();
		NCBIGeneDB domain=loadHSADomain(human);
		// Annotation sets are loaded against the human gene domain built just above.
		SimpleAnnotationDB annot = SimpleAnnotationDB.loadAnnotationDB("general_enrich_for1000vars.txt","Alex",1,2,domain);
		// The background list bounds the enrichment test, and the overlaps printed below show how
		// much of each set falls inside it.
		Set<String> bgSet = new HashSet<String> (OutputUtilities.readIds("bg.txt"));
		
		ModuleSet sm = new ModuleSet("-");
		InteractionMap im = new InteractionMap("-");
		sm.readClick("oneSet.txt",im);
		// Sets are added in module order so that result k can be paired with subset k below.
		AbstractList<Collection<String>> sets = new ArrayList<Collection<String>>();
		for (Module module : sm.getModules()) {
			System.out.println("Set "+module.getTitle()+" "+module.size()+" in bg: "+CollectionUtil.sizeOverlap(module.getNodeIdentifiers(),bgSet));
			sets.add(module.getNodeIdentifiers());
		}
		for (AnnotationSet set : annot.getAnnotationSets()) {
			System.out.println("Annotation "+set.getTitle()+" "+set.size()+" in bg: "+CollectionUtil.sizeOverlap(set.getGenes(),bgSet));
		}
		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		// Enrichments use a 0.05 cutoff with Bonferroni correction.
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(sets,bgSet,annot,0.05,0,MultipleTestingCorrection.BONFERRONI_CORRECTION);
		for (int k=0; k<reses.size(); k++) {
			EnrichmentResult res = reses.get(k);
			for (int j=0; j<res.sizeCategories(); j++) { 
				// This pairs result k with subset k, which assumes computeEnrichments returns
				// results in the order of the input sets.
				System.out.println(sm.getSubset(k).getTitle()+" "+res.getCategory(j)+" "+res.getPValue(j)+" "+res.getEnrichmentFactor(j)+" "+res.getGeneIds(j).size());
			}
		}
	}
	
	public void analyzeClusterSequences () throws IOException {
		// This supplies a fixed mouse chromosome 2 region and label to the five-argument overload.
		analyzeClusterSequences("chr2",10386571,10441906,TaxonomyUniverse.getMouse(),"mmuChr2");
	}
	public void analyzeClusterSequences (String chromosome, long start, long end, Species species, String label) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}
	
	public static final void main(String [] args) throws IOException {
		BigClusterAnalysis script = new BigClusterAnalysis();
		// main runs the sequence routine, so it ends in the Error thrown by that overload.
		script.analyzeClusterSequences();
	}
}
