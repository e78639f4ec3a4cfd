package scripts.mirna;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Script that loads miRNA target and physical interaction networks, opens the module viewer, and
 * reports statistics and enrichments for the modules. The fields left null must be set before load
 * is called.
 */
public class MiRNAMatisse extends ScriptBase {
	
	public enum DataSet {SCD, BRAIN,LANDGRAF,ABI_TISSUE,LU,HUMAN_BRAIN,NCI60,MYELOMA};
	
	
	Species species = TaxonomyUniverse.getHuman();
	
	NCBIGeneDB domain = null;
	
	ExtendedDataMatrix miRNA = null;
	
	InteractionMap targetIM = null;
	
	InteractionMap physicalIM = null;
	
	SubsetAnalyzer applic = null;
	
	Set<String> bgSet = null;
	
	AnnotationDBManager paths = null;
	
	/**
	 * Precondition: physicalIM, targetIM, domain and miRNA are already set. Only preds[0] is used
	 * to load the target database.
	 */
	public void load(DataSet dataset, MiRNAUtilities.PredictionType[] preds, boolean withExtension, boolean loadRandom, int firstRandom, int lastRandom, float betaFoes, float lambda) throws IOException {
		
		bgSet = physicalIM.getIdentifiers();
		
		MiRNATargetDB db =  MiRNAUtilities. loadTargetsForGenes(preds[0], domain);
		
		System.out.println("TARGETSCAN stats: "+ db.sizeMiRNA() + " miRs " + db.sizeTargets() + " targets, " + db.sizeRegulations() + " regulations");
		
		db.retainTargets(physicalIM.getIdentifiers());
		db.retainMiRNAs(loadmiRNAExpFile(dataset,100.0f).getProbeIdsSet());
		
		System.out.println("TARGETSCAN stats filtered: "+ db.sizeMiRNA() + " miRs " + db.sizeTargets() + " targets, " + db.sizeRegulations() + " regulations");

		// Retyping has to happen before the join. Afterwards targetIM also holds the physical
		// sources, which would then be marked as miRNA targets too.
		for(InteractionSource source: targetIM.getAllInteractionSources()) {
			source.setType(InteractionType.MIRNA_TARGET);
		}
		
		targetIM.join(physicalIM, true);
		
		// Change the names for the miRNA to their IDs...
		for(Interactor inter: targetIM.getNodes()) {
			// Nodes whose identifier is longer than 4 characters and starts with "hsa" keep the
			// identifier as their label. Other nodes take the gene name from domain, or fall back
			// to the identifier when there is no entry or the name is empty.
			if (inter.getIdentifier().length() > 4 && inter.getIdentifier().substring(0, 3).equals("hsa")) {
				inter.setSymbol(inter.getIdentifier());
			}
			else {
				GeneDBEntry vue = domain.getEntry(inter.getIdentifier());
				if(vue != null && vue.getName() != null && !vue.getName().equals("")) {
					inter.setSymbol(vue.getName());
				}
				else {
					inter.setSymbol(inter.getIdentifier());
				}
			}
		}
		
		paths = initHumanAnnotations(domain);
		// The seed annotation DB is built after the join, so it covers the identifiers of both
		// networks.
		paths.addDB(MiRNAUtilities.buildSeedAnnotationDB(targetIM.getIdentifiers()), true);
		
		applic = new SubsetAnalyzer(false, null, targetIM, miRNA, species, domain, paths, null, null, bgSet);
		
		System.out.println("Loading PRMs...");

		// For example, SCD with betaFoes 0.5 and lambda 1.0 gives
		// "prms/sessions/SCD.0.5.l1.0.PRMs_" followed by the prediction string and ".session".
		applic.loadModuleSets("prms/sessions/" + dataset + "." + betaFoes + ".l" + lambda + ".PRMs_" + generateString(preds) + ".session", false, false);
		
		miRNA.setName("miRNA correlations");
		applic.addMatrixData(miRNA);
		applic.startViewer();
		
	}
	
	
	/**
	 * Writes one tab-separated row per module: title, Optimized0 count, Optimized1 count, miRNAs,
	 * targets, enrichments from annotation DB 0, then KEGG enrichments.
	 */
	public void prepareSupplementaryTable(ModuleSet sm) throws IOException {
		
		BufferedWriter bw = OutputUtilities.openOutput("prms/temp.txt");
		
		for(Module is: sm.getModules()) {
			bw.write(is.getTitle() + "\t");
			bw.write(is.getNodesWithProperty("Optimized0").size() + "\t");
			bw.write(is.getNodesWithProperty("Optimized1").size() + "\t");
			StringBuffer sbMirs = new StringBuffer();
			// TreeSet sorts the names and drops duplicates before they are joined.
			Set<String> mirNames = new TreeSet<String>();
			for(Interactor n: is.getNodesWithProperty("Optimized0")) {
				mirNames.add(n.getIdentifier());
			}
			for(String mir: mirNames) {
				if(sbMirs.length() > 0) sbMirs.append(", ");
				// Joined identifiers use ';', written here as '/', with one trailing '/' removed.
				// For example "a;b;" becomes "a/b". Identifiers must not be empty.
				mir = mir.replace(";", "/");
				if(mir.charAt(mir.length() - 1) == '/') mir = mir.substring(0, mir.length() - 1);
				sbMirs.append(mir);
			}
			Set<String> targetNames = new TreeSet<String>();
			StringBuffer sbTargets= new StringBuffer();
			for(Interactor n: is.getNodesWithProperty("Optimized1")) {
				targetNames.add(n.getSymbol());
			}	
			for(String target: targetNames) {
				if(sbTargets.length() > 0) sbTargets.append(", ");
				sbTargets.append(target);
			}

			bw.write(sbMirs.toString() + "\t");
			bw.write(sbTargets.toString() + "\t");
			
			
			EnrichmentResult goData = is.getAnnotationData(0);
			for(int k = 0; k < goData.sizeCategories(); k++) {
				if(k > 0) bw.write(" /// ");
				bw.write(goData.getCategory(k) + " (" + FormattedDouble.toString((float) goData.getPValue(k)) + ")");
			}
			
			bw.write("\t");

			// Requires a DB registered as "KEGG Pathways" in paths.
			EnrichmentResult keggData = is.getAnnotationData(paths.getDBIndex("KEGG Pathways"));
			
			for(int k = 0; k < keggData.sizeCategories(); k++) {
				if(k > 0) bw.write(" /// ");
				bw.write(keggData.getCategory(k) + " (" + FormattedDouble.toString((float) keggData.getPValue(k)) + ")");
			}
			
			bw.write("\n");
			
		}
		
		bw.close();
	}
	
	public void computeFDREnrichments(ModuleSet sm, int dbInd, float thres, int minOverlap, String limitLabel) throws IOException {

		
		AbstractList<Collection<String>> setList = new ArrayList<Collection<String>>();
		
		if(limitLabel != null) System.out.println("Enrichments for " + limitLabel + ":");
		BufferedWriter bw1 = OutputUtilities.openOutput("prms/uncorrected" + dbInd + "." + String.valueOf(limitLabel).replace('<', '_') + ".txt");
		for(int i = 0; i < sm.size(); i++) {
			
			Module is = (Module) sm.getSubset(i);
			// Only modules with at least 4 Optimized1 nodes are tested. When limitLabel is set,
			// the module's attribute for it must be "1".
			if((limitLabel == null || is.getAttribute(limitLabel).equals("1")) && is.sizeWithProperty("Optimized1") >= 4) {

				for(String cat: is.getAnnotationData(dbInd).getCategories())
					bw1.write(is.getTitle() + "\t" + cat + "\t" + is.getAnnotationData(dbInd).getPValue(cat) +  "\n");
				setList.add(is.getNodeIdentifiersWithProperty("Optimized1"));
			}
			
		}
		bw1.close();

		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(setList, bgSet, paths.getDB(dbInd), thres, minOverlap, MultipleTestingCorrection.FDR);
		
		int enriched = 0;

		BufferedWriter bw2 = OutputUtilities.openOutput("prms/corrected" + dbInd + "." + String.valueOf(limitLabel).replace('<', '_') + ".txt");
		
		int count = 0;

		for(int i = 0; i < sm.size(); i++) {
			Module is = (Module) sm.getSubset(i);
			
			// This filter must match the first loop exactly. reses is indexed by count in setList
			// order.
			if((limitLabel == null || is.getAttribute(limitLabel).equals("1")) && is.sizeWithProperty("Optimized1") >= 4) {
			
				EnrichmentResult res = reses.get(count++);
				if(res.sizeCategories() > 0) enriched++;
				
				for(String cat: res.getCategories())
					bw2.write(((Module) sm.getSubset(i)).getTitle() + "\t" + cat + "\t" + res.getPValue(cat) +  "\n");
				
				// Replace only the results of the corrected database, keep the others
				EnrichmentResult[] newRes = new EnrichmentResult[paths.size()];
				
				for(int k = 0; k < newRes.length; k++) {
					if(k == dbInd) newRes[k] = res;
					else newRes[k] = is.getAnnotationData(k);
				}
	
				is.setEnrichmentResults(newRes, paths);
			}
			
		}
		
		bw2.close();
		
		// If no module passes the filter, the percentage is NaN.
		System.out.println("Found enrichments passing FDR<" + thres + " in " + enriched + "/" + setList.size() +  " modules (" + (100.0f*enriched / setList.size()) +  "%)");
	}
	
	public void doStats(ModuleSet sm) {
		Set<String> allMiRNA = new TreeSet<String>();
		
		int sumMiRNA = 0;
		int sumTargets  = 0;
		for(Module is: sm.getModules()) {
			int countMiRNA = 0;
			for(String mirs: is.getNodeIdentifiersWithProperty("Optimized0")) {
				// A ';'-joined node counts once for each miRNA it holds. allMiRNA keeps only
				// distinct names.
				for(String mir: mirs.split(";")) {
					allMiRNA.add(mir);
					countMiRNA++;
				}
			}
			sumMiRNA += countMiRNA;
			sumTargets +=  is.getNodesWithProperty("Optimized1").size();
		}
		// Averages are taken over all modules, including those that contribute nothing.
		float avMiRNA = (float) sumMiRNA / sm.size();
		System.out.println(allMiRNA.size() + " miRNA (" + avMiRNA + " on average)");
		
		Set<Interactor> allTargets = sm.getNodesWithProperty("Optimized1");
		float avTargets = (float) sumTargets / sm.size();
		System.out.println(allTargets.size() + " Targets (" + avTargets + " on average)");

	}
	
	public void addSimilarMiRNA(ModuleSet sm, float corrThres, float coverThres) {

		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		
		for(Module is: sm.getModules()) {
			Set<String> ids = is.getNodeIdentifiers();
			// The profile is computed once per module, so miRNAs added below do not change it.
			float[] mirProf = mda.getAverageProfile(ids);
			for(Interactor n: targetIM.getNodes()) {
				if(is.containsInteractor(n)) continue;

				String id = n.getIdentifier();
				if(id.length() >= 5 && id.substring(0, 4).equals("hsa-")) {
					
					int ind = miRNA.getProbeIndex(n.getIdentifier());
					
					if(ind == -1) {
						System.err.println("Unable to find expression for " + n.getIdentifier());
						continue;
					}
					
					float[] prof = miRNA.getDataRow(ind);
					
					float corr = VecCalc.calcCorrelationCoefficient(mirProf, prof);
					
					if(corr < corrThres) continue;
					
					int overlap = CollectionUtil.sizeOverlap(is.getNodesWithProperty("Proteins"), targetIM.getAdjacentNodes(n));
					// Fraction of the module's "Proteins" nodes that are adjacent to the
					// candidate. For example, 3 of 12 gives 0.25.
					float coverage = (float) overlap / is.getNodesWithProperty("Proteins").size();

					if(coverage < coverThres) continue;
					
					is.addNode(n, "Added miRNA");
				}
						
			}
		}
	}
	
	
	
}
