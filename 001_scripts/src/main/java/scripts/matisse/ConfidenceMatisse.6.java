package scripts.matisse;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotationData;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.HanischCombinedFinder;
import edu.mitetix.compbio.interaction.finders.ProfileKMeansFinder;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class ConfidenceMatisse extends ScriptBase {
	
	public static enum BloodExpressionStudy { PERIPHERAL_BLOOD_CELLS, PD, IMMUNE, SU, BOROVECKI, 
		OROURKE, GASCH01, P53, CAUSTON, JELLINSKI, WORKMAN06, ENDOTOXIN, ACUTE, 
		CROHN, MALARIA, HIES, DIABETES, SOJIA, HYPERLIPIDEMIA, HCV, TRAUMA, PLASMALIPID, ALI, MIND };
	
	InteractionMap im = null;
	AnnotationDBManager paths = null;
	
	ExtendedDataMatrix expData = null;
	
	protected void testPDCorrelations(SubsetAnalyzer applic) {
		Set<String> genes1 = ((Module)applic.getSubsetManager("PD").getSubset("PD-7")).getNodeIdentifiers();
		Set<String> genes2 = ((Module)applic.getSubsetManager("PD").getSubset("PD-12")).getNodeIdentifiers();
		Set<String> genes3 = ((Module)applic.getSubsetManager("PD").getSubset("PD-13")).getNodeIdentifiers();
		Set<String> genes4 = ((Module)applic.getSubsetManager("PD").getSubset("PD-3")).getNodeIdentifiers();
		
		System.out.println(applic.getMatrixDatas().keySet());
		// This local matrix hides the expData field.
		ExtendedDataMatrix expData = applic.getMatrixData("Parkinson blood");
		// The active series list must be set before the condition series are read below.
		expData.setActiveSeriesList("Group");
		System.out.println(Arrays.asList(expData.getConditionSeries()).toString());
		new MatrixDataFilter();
		
		// titles of the conditions in the "PD" series
		ArrayList<String> pdConds = new ArrayList<>();
		// Keeps only conditions in the "PD" group, so the correlations below use patient samples
		// only.
		for (int k=0; k<expData.sizeConditions(); ++k) {
			if (expData.getConditionSeries(k).equals("PD")) {
				pdConds.add(expData.getConditionTitle(k));
			}
		}
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		float[] prof1 = mda.getAverageProfile(genes1);
		float[] prof2 = mda.getAverageProfile(genes2);
		float[] prof3 = mda.getAverageProfile(genes3);
		float[] prof4 = mda.getAverageProfile(genes4);
		
		float[] small1 = new float[pdConds.size()];
		float[] small2 = new float[pdConds.size()];
		float[] small3 = new float[pdConds.size()];
		float[] small4 = new float[pdConds.size()];
		for (int k=0; k<small1.length; ++k) {
			// Maps each PD title back to its column in the full profiles, so condition titles
			// should be unique.
			int ind = expData.getConditionIndex(pdConds.get(k));
			small1[k] = prof1[ind];
			small2[k] = prof2[ind];
			small3[k] = prof3[ind];
			small4[k] = prof4[ind];
		}
		
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.PEARSON_CORRELATION);
		System.out.println("1 and 2: " + sca.getSimilarity(small1, small2));
		System.out.println("1 and 3: " + sca.getSimilarity(small1, small3));
		System.out.println("1 and 4: " + sca.getSimilarity(small1, small4));
		System.out.println("2 and 3: " + sca.getSimilarity(small2, small3));
		System.out.println("2 and 4: " + sca.getSimilarity(small2, small4));
		System.out.println("3 and 4: " + sca.getSimilarity(small3, small4));
		
	}
	
	public void filterByRandom(ModuleSet thisSM, BloodExpressionStudy exp, 
			int randIters, int solInd, float thres) throws IOException {
		
		// highest module score of each random run
		float[] randMax = new float[randIters];
		
		// Each random session must hold a module set at solInd. A run with no modules, or only
		// non-positive scores, records 0 because maxScore starts there.
		for (int rand=0; rand<randIters; ++rand) {
			ArrayList<ModuleSet> randSMs = new ArrayList<>();
			SubsetAnalyzer.loadModuleSets("sessions/conf_rand_" + exp.toString() + "_" + rand + ".session", false, im, randSMs, null);
			ModuleSet randSM = randSMs.get(solInd);
			float maxScore = 0;
			for (Module randIS : randSM.getModules()) {
				float isScore = ((Number)randIS.getAttribute("Module score")).floatValue();
				if (isScore>maxScore) maxScore=isScore;
			}
			randMax[rand] = maxScore;
		}
		
		for (Module is : thisSM.getModules()) {
			float isScore = ((Number)is.getAttribute("Module score")).floatValue();
			// Each real module is compared with the best module score of every random run, not
			// with all random modules.
			float pval = StatUtils.calculateEmpiricPval(isScore, randMax, randIters, 1);
			is.setAttribute("Random emp. p-value", pval);
		}
		thisSM.addSupportedAttribute("Random emp. p-value");
		thisSM.filterByAttribute("Random emp. p-value", thres, false);
	}
	
	public void loadGasch01() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/confGasch01.zip",
				new ProgressManager(false), true);
		im = applic.getInteractionMap();
		
		initGasch01Expression();
		
		// Removing index 1 twice drops the second and third sets, so the set that was at index 3
		// becomes index 1.
		applic.removeSubsetManager(applic.getSubsetManager(1));
		applic.removeSubsetManager(applic.getSubsetManager(1));
		applic.getSubsetManager(0).setName("MATISSE");
		applic.getSubsetManager(1).setName("CEZANNE");
		
		// Reads sessions/conf_rand_GASCH01_0 to _99, so all 100 files must exist.
		filterByRandom(applic.getSubsetManager(0), BloodExpressionStudy.GASCH01,
				100, 0, 0.1f);
		// Index 3 refers to the random sessions, which keep the original order, so it matches the
		// set now at index 1.
		filterByRandom(applic.getSubsetManager(1), BloodExpressionStudy.GASCH01,
				100, 3, 0.1f);

		applic.addModuleSet(doKMeans(expData, 8), null);
		applic.addModuleSet(doKMeans(expData, 12), null);
		applic.addModuleSet(doKMeans(expData, 15), null);
		applic.addModuleSet(doCoClustering(expData, 5), null);
		applic.addModuleSet(doCoClustering(expData, 8), null);
		applic.addModuleSet(doCoClustering(expData, 12), null);
		applic.addModuleSet(doCoClustering(expData, 15), null);
		
		// renumber the second solution's modules by size
		AbstractList<Module> ms = applic.getSubsetManager(1).getSubsetsSortedBySize();
		applic.getSubsetManager(1).clear();
		int count = 1;
		for (Module m : ms) {
			m.setName("" + (count++));
			applic.getSubsetManager(1).addModule(m);
			System.out.println(m.getNodeIdentifiers().toString());
		}
		
		applic.saveSession("sessions/Gasch.all.zip", 
				new ProgressManager(false));		
	}
	
	/**
	 * Both clusterers use dot-product similarity on the given matrix.
	 */
	public ModuleSet doKMeans(MatrixData expData, int k) {
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.DOT_PRODUCT);
		// Uses the im field, so a map must already be loaded, as loadGasch01 does.
		ProfileKMeansFinder kmeans = new ProfileKMeansFinder("k="+k, k);
		kmeans.findModules(im, sca, expData);
		ModuleSet sm = new ModuleSet(kmeans.getModules());
		sm.setName("K-means k=" + k);
		return sm;
	}
	
	public ModuleSet doCoClustering(MatrixData expData, int k) {
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.DOT_PRODUCT);
		HanischCombinedFinder coclust = new HanischCombinedFinder(k);
		coclust.findModules(im, sca, expData);
		ModuleSet sm = new ModuleSet(coclust.getModules());
		sm.setName("CC k=" + k);
		return sm;
	}
	
	/**
	 * DB 0 is printed under the GO biological process heading. The other two are looked up by
	 * name.
	 */
	public void compareSolutions(SubsetAnalyzer applic) {
		this.paths = applic.getAnnotationDBs();
		System.out.println("GO biological process");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			float[] eval = evaluateSolution(sm, 2, 0, 0.0001f);
			System.out.println(sm.getName() + "\t" + eval[0] 
					+ "\t" + eval[1] + "\t" + eval[2]
					+ "\t" + eval[3] + "\t" + eval[4]); 
		}
		System.out.println("GO-slim complexes");
		int dbInd = this.paths.getDBIndex("SGD GO-Slim complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			float[] eval = evaluateSolution(sm, 2, dbInd, 0.0001f);
			System.out.println(sm.getName() + "\t" + eval[0] 
					+ "\t" + eval[1] + "\t" + eval[2]
					+ "\t" + eval[3] + "\t" + eval[4]); 
		}
		System.out.println("MIPS complexes");
		dbInd = this.paths.getDBIndex("MIPS complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			float[] eval = evaluateSolution(sm, 2, dbInd, 0.0001f);
			System.out.println(sm.getName() + "\t" + eval[0] 
					+ "\t" + eval[1] + "\t" + eval[2]
					+ "\t" + eval[3] + "\t" + eval[4]); 
		}
	}
	
	/**
	 * Drops the single module sharing the most nodes with is. Ties keep the first one found, and
	 * modules with no overlap are never picked.
	 */
	public ModuleSet filterMostOverlapping(ModuleSet sm, Module is) {
		Module most = null;
		float highestOverlap = 0;
		for (Module m : sm.getModules()) {
			float o = (float)CollectionUtil.sizeOverlap(is.getNodes(), 
					m.getNodes());
			if (o>highestOverlap) { 
				highestOverlap = o; 
				most = m;
			}
		}
		// When nothing overlaps, the same set object is returned, not a copy.
		if (most==null) return sm;
		ModuleSet out = new ModuleSet(sm.getName());
		for (Module m : sm.getModules()) {
			// Identity comparison, so only that exact module instance is skipped.
			if (m==most) {
				System.out.println("Filtering " + m.toString() + " from " 
						+ sm.toString());
				continue;
			}
			out.addModule(m); 
		}
		return out;
	}
	
	/**
	 * Writes only the F-measure and the two enrichment fractions.
	 */
	public void compareEnrichments(ModuleSet sm, int dbInd, BufferedWriter bw) throws IOException {
		float[] eval = evaluateSolution(sm, 2, dbInd, 0.0001f);
		bw.write(sm.getName() + "\t" + eval[0] 
				+ "\t" + eval[1] + "\t" + eval[2] + "\n"); 
	}
	
	/**
	 * Each DB section writes the reduced set to filtered.enrich.txt and the full set to
	 * regular.enrich.txt.
	 */
	public void compareSolutionsWithExclusion(SubsetAnalyzer applic, Module is) throws IOException {
		this.paths = applic.getAnnotationDBs();
		BufferedWriter bw = OutputUtilities.openOutput("regular.enrich.txt");
		BufferedWriter bwFil = OutputUtilities.openOutput("filtered.enrich.txt");
		bw.write("GO biological process\n");
		bwFil.write("GO biological process\n");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			ModuleSet filtered = filterMostOverlapping(sm, is);
			compareEnrichments(filtered, 0, bwFil);
			compareEnrichments(sm, 0, bw);
		}
		bw.write("GO-slim complexes\n");
		bwFil.write("GO-slim complexes\n");
		int dbInd = this.paths.getDBIndex("SGD GO-Slim complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			ModuleSet filtered = filterMostOverlapping(sm, is);
			compareEnrichments(filtered, dbInd, bwFil);
			compareEnrichments(sm, dbInd, bw);
		}
		bw.write("MIPS complexes\n");
		bwFil.write("MIPS complexes\n");
		dbInd = this.paths.getDBIndex("MIPS complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			ModuleSet filtered = filterMostOverlapping(sm, is);
			compareEnrichments(filtered, dbInd, bwFil);
			compareEnrichments(sm, dbInd, bw);
		}
		bw.close();
		bwFil.close();
	}
	
	// returns {F-measure, enriched module fraction, enriched category fraction, module count, gene count}
	public float[] evaluateSolution(ModuleSet sm, int minSize, int dbInd, float thres) {
		AnnotationDB db = this.paths.getDB(dbInd);
		int goodModules = 0;
		int enrichedModules = 0;
		float[] covs = new float[db.sizeAnnotations()];
		int catID = 0;
		Map<String, Integer> idmap = new HashMap<String, Integer>();
		for (AnnotationSet as : db.getAnnotationSets()) {
			idmap.put(as.toString(), catID++);
		}
		// A category no counted module updates stays at 1, so with thres below 1 it is never
		// counted as enriched.
		Arrays.fill(covs, 1);
		int goodGenes = 0;
		Set<String> allGenes = new HashSet<String>();
		
		for (Module is : sm.getModules()) {
			if (is.size()<minSize) continue;
			goodModules++;
			// Sums module sizes, so a gene in two modules counts twice in the last returned value.
			goodGenes+=is.size();
			allGenes.addAll(is.getNodeIdentifiers());
			double lowP = is.getAnnotationData(dbInd).getLowestPValue();
			if (lowP<thres) enrichedModules++;
			((AnnotationData)(Object)is.getAnnotationData(dbInd)).updateCategoryCoverage(covs, idmap);
		}
		int goodCategories = 0;
		for (int j=0;j<covs.length;j++) {
			if (covs[j]<thres) goodCategories++;
		}
		
		float enrichedModulesFrac = (float)enrichedModules/goodModules;
		float enrichedCategoriesFrac = (float)goodCategories/covs.length;
		float averageModuleSize = (float)goodGenes/goodModules;
		
		// Harmonic mean of the two fractions, e.g. 0.5 and 0.25 give 2*0.125/0.75 = 0.333. It is
		// NaN when both are 0.
		float fmeasure = 2*enrichedModulesFrac*enrichedCategoriesFrac/
			(enrichedModulesFrac+enrichedCategoriesFrac);
		
		return new float[]{fmeasure, enrichedModulesFrac, enrichedCategoriesFrac, goodModules, goodGenes};
	}
	
	public void prepareWebsiteMainTable() throws IOException {
		String prefix_images = "../cezanne/html/modules/";
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/blood2.zip",
				new ProgressManager(false), false);
		
		Map<String,String> metaMap = TranslationUtilities.loadMapping("../cezanne/html/cezanne/meta.txt", 
			"\t", 2, 1);
		
		BufferedWriter bw = OutputUtilities.openOutput(prefix_images+"table.html");
		bw.write("<TABLE BORDER=1>");
		bw.write("<TR>");
		// Assumes the session holds at least 11 module sets.
		for (int k=0; k<11; ++k) {
			ModuleSet sm = applic.getSubsetManager(k);
			bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\">" + sm.getName() 
					+ "</TH><TH ALIGN=LEFT BGCOLOR=\"#b4ae70\">Size</TH><TH ALIGN=LEFT BGCOLOR=\"#b4ae70\"></TH>");
		}
		bw.write("</TR>\n");
		// one row per module rank until all solutions are exhausted
		int count = 0;
		// Each row holds the count-th module of every set. The row after the largest set is
		// exhausted has only empty cells, and the loop stops after writing it.
		while (true) {
			boolean found = false;
			bw.write("<TR>");
			for (int k=0; k<11; ++k){
				ModuleSet sm = applic.getSubsetManager(k);
				if (sm.size()>count) {
					Module is = (Module)sm.getSubset(count);
					// The renamed title is used both for the link and for the meta lookup.
					String moduleName = is.getTitle().replace("BOROVECKI", "HD");
					bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\">" 
							+ "<A HREF=\"http://www.modules.example/cgi-bin/cezanne/show_module.pl?MODULE=" 
							+ moduleName + "\">" + moduleName 
							+ "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\">" 
							+ is.size() + "</TD>");
					String meta = metaMap.get(moduleName);
					if (meta!=null) {
						bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><A HREF=\"#" 
								+ meta + "\">M</A></TD>");
					} else {
						bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"></TD>");
					}
					found = true;
				} else {
					bw.write("<TD></TD><TD></TD><TD></TD>");
				}
			}
			bw.write("</TR>\n");
			if (!found) break;
			++count;
		}
		bw.write("</TABLE>");
		bw.close();
	}

}
