package scripts.matisse;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class ConfidenceMatisse extends ScriptBase {

	InteractionMap im = null;
	GeneDB domain = null;
	Map<Interaction, Double> weights = null;
	AnnotationDBManager paths = null;
	ExtendedDataMatrix expData = null;
	
	public static enum BloodExpressionStudy {
		PERIPHERAL_BLOOD_CELLS,
		PD,
		IMMUNE,
		SU,
		BOROVECKI,
		OROURKE,
		GASCH01,
		P53,
		CAUSTON,
		JELLINSKI,
		WORKMAN06,
		ENDOTOXIN,
		ACUTE,
		CROHN,
		MALARIA,
		HIES, 
		DIABETES,
		SOJIA,
		HYPERLIPIDEMIA,
		HCV,
		TRAUMA,
		PLASMALIPID,
		ALI,
		MIND
	}
	
	/**
	 * This method will clean the supplied subset by removing from it genes without data that don't have
	 * enough connectivity to genes with data. A p-value bound of 0.05 is used for removing.
	 * However, genes with less than 2 connections to genes with data are always removed without test.
	 * cutWeight - the minimal allowed cut weigths between either component connected
	 * by a removed node. Set to 0 to ignore this.
	 * @param sm
	 * @param cutWeight
	 * @return
	 */
	public ModuleSet cleanNonContributing(ModuleSet sm, double cutWeight) {
		ModuleSet outSM = new ModuleSet("Cleaned " + sm.getName());
		
		for (Module is : sm.getModules()) {
			
			ArticulationPoints ap = new ArticulationPoints(im);
			ap.setActive(is.getNodes());
			// doClean changes the set it is given, so it works on a copy and the input module
			// stays as it was.
			HashSet<Interactor> nodes = new HashSet<Interactor>(is.getNodes());
			this.doClean(nodes, expData.getProbeIdsSet(), ap, 0.05f, cutWeight);
			Module newIS = new Module(is.getTitle(), im, nodes);
			// Nodes with data are never removed by doClean, so the original module's nodes with
			// data are also the new module's.
			newIS.setNodeProperty(is.getNodes(expData.getProbeIdsSet()), "Nodes with data");
			outSM.addModule(newIS);
		}
		
		return outSM;
		
	}

	
	/**
	 * Excludes from nodes those nodes without data in ids whose neighbourhood is not significantly associated with the supplied ids, according to p-value bound of pvalThres.
	 * @param nodes the supplied set of nodes. Will be modified to exclude the poorly connected nodes
	 * @param ids
	 * @param aps Articulation points calculator. Contains the set of nodes to take from nodes. Can be null, if articulation points are to be ignored
	 * @param pvalThres the required p-value bound
	 * @param cutWeightBound - the minimal allowed cut weigths between either component connected
	 * by a removed node. Set to 0 to ignore this.
	 * @return the removed nodes
	 */
	public Set<Interactor> doClean(Set<Interactor> nodes, Set<String> ids, ArticulationPoints aps, float pvalThres, double cutWeightBound) {
		// Target nodes come from the whole map, not just from nodes, and their count is the
		// success size in the hypergeometric test.
		Set<Interactor> targetNodes = im.getNodes(ids);
		HashSet<Interactor> removed = new HashSet<Interactor>();
		
		// Only the first count slots are filled, one per node without data, so loops below stop at
		// count and the remaining slots stay null.
		Set[] neiSets = new Set[nodes.size()]; // Stores neighbours of nodes for which there is no data supplied in ids
		Interactor[] arr = new Interactor[nodes.size()];
		
		int count = 0;
		for (Interactor n : nodes) {
			if (ids.contains(n.getIdentifier())) {
				continue;
			}
			// Neighbour sets are taken once, before any removal, so later passes still count
			// neighbours that were already removed.
			neiSets[count] = CollectionUtil.getOverlap(im.getAdjacentNodes(n), nodes);
			arr[count] = n;
			count++;
		}
		boolean[] deleted = new boolean[neiSets.length];
		Arrays.fill(deleted, false);
		
		Set<Interactor> art = null;
		if (aps != null) {
			art = aps.calculate();
		}
		
		boolean found = true;
		
		MinCut minCut = new MinCut(im, weights);
		// A removal can change both the articulation points and the min cut, so full passes repeat
		// until one removes nothing.
		while (found) { // Repeats as long as another node was excluded in the last pass
			found = false;
			for (int k = 0; k < count; k++) {
				if (deleted[k]) {
					continue;
				}
				// Articulation points are kept so that removing a node never splits the remaining
				// module.
				if (art != null && art.contains(arr[k])) {
					continue;
				}
				boolean deleteNode = false;
				
				// Compute hyper-geometric score
				int overlap = CollectionUtil.sizeOverlap(targetNodes, neiSets[k]);
				if (overlap < 2) {
					deleteNode = true;
				} else {
					// Population is every interactor in the map. For example, with 10000
					// interactors, 300 targets and a node with 8 neighbours of which 3 are
					// targets, the tail probability of seeing at least 3 is tested against
					// pvalThres.
					double pval = TailProbs.probHyperGeometric(im.sizeInteractors(), targetNodes.size(), neiSets[k].size(), overlap);
					if (pval > pvalThres) {
						deleteNode = true;
					}
				}
				
				if (deleteNode) {
					// the cut-weight test is performed only if the component is to be deleted to begin with
					nodes.remove(arr[k]);
					// With one node or none left no cut is computed, and the node stays removed.
					if (nodes.size() > 1) {
						// Cut weight test.
						minCut.findMinCutStoyerWagner(nodes);
						// The node is restored but not marked deleted, so it is retested in later
						// passes and may be removed once the graph has changed.
						if (minCut.getLastMin() < cutWeightBound) {
							nodes.add(arr[k]);
							continue;
						}
					}
					
					deleted[k] = true;
					removed.add(arr[k]);
					if (aps != null) {
						aps.deactivateNode(arr[k]);
						// Recomputed after each removal so later checks see the reduced graph.
						art = aps.calculate();
					}
					found = true;
				}
				
			}
		}
		
		return removed;
	}
	
	/**
	 * @param edges
	 * @return the average weight of the set of supplied edges, based on an edge weight map specified in the classes weight field
	 */
	public double computeAverageWeight(Set<Interaction> edges) {
		double sum = 0.0;
		for (Interaction e : edges) {
			// An edge missing from weights unboxes null and throws NullPointerException.
			sum += weights.get(e);
		}
		// An empty set gives 0.0/0, which is NaN.
		return sum/edges.size();
	}
	
	/**
	 * @param edges
	 * @return the sum of weights of the supplied edges, based on an edge weight map specified in the classes weight field
	 */
	public double computeTotalWeight(Set<Interaction> edges) {
		double sum = 0.0;
		for (Interaction e : edges) {
			sum += weights.get(e);
		}
		return sum;
	}
	
/**	
 * Builds the final session: computes permutation-based empirical p-values of the modules in each study,
 * their clinical associations, and meta-modules joined across the studies.
 * @throws IOException
 */
public void prepareFinalSession() throws IOException {
		BloodExpressionStudy[] setsToLoad = new BloodExpressionStudy[] {
				BloodExpressionStudy.ACUTE,
				BloodExpressionStudy.IMMUNE,
				BloodExpressionStudy.MALARIA,
				BloodExpressionStudy.PD,
				BloodExpressionStudy.CROHN,
				BloodExpressionStudy.HIES, 
				BloodExpressionStudy.SOJIA,
				BloodExpressionStudy.HCV,
				BloodExpressionStudy.BOROVECKI,
				BloodExpressionStudy.DIABETES,
				BloodExpressionStudy.PLASMALIPID
		};
		
		BloodExpressionStudy[] setsToView = new BloodExpressionStudy[] { // we just want to see them there
				BloodExpressionStudy.PERIPHERAL_BLOOD_CELLS,
				BloodExpressionStudy.ALI,
				BloodExpressionStudy.MIND,
				
		};
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		// The first study's session is loaded only for its gene DB and settings. Its module sets
		// are dropped right after.
		applic.loadSession("sessions/conf_" + setsToLoad[0].toString()+".zip", new ProgressManager(true),true);
		
		for (ModuleSet sm : Arrays.asList(applic.getSubsetManagers())) {
			applic.removeSubsetManager(sm);
		}
		
		initSTRINGNet();
		applic.setInteractionMap(im);
		applic.setAnnotationDBs(paths);
		domain = applic.getGeneDB();		
		applic.addBGSet("Network ids", new HashSet<String>(im.getIdentifiers()));
		
		ModuleSet joined = new ModuleSet("Joined");
		int tests = 0;

		Set<String> funcBG = new HashSet<String>();

		BufferedWriter bwParamStats = OutputUtilities.openOutput("param_stats.txt");
		
		AbstractList<Float> assPVals = new ArrayList<Float>();
		AbstractList<String> assModules = new ArrayList<String>();
		AbstractList<String> assCategories = new ArrayList<String>();

		ArrayList<ExtendedDataMatrix> loadedDatas = new ArrayList<ExtendedDataMatrix>();
		
		
		
		for (int j = 0; j < setsToLoad.length; j++) {
			BloodExpressionStudy exp = setsToLoad[j];
			
			
			AbstractList<ModuleSet> thisSMs = SubsetAnalyzer.loadModuleSetsFromSession("sessions/conf_" + exp.toString() + ".zip", applic.getInteractionMap(), new ProgressManager(true));
			
			ModuleSet thisSM = thisSMs.get(3); // the fourth module set of the session is the one used
			thisSM.setName(exp.toString());
			applic.addModuleSet(thisSM, null);
			
			int randFirst = 0;
			// 100 permutation runs, numbered 0 to 99, read from files
			// conf_rand_<study>_<run>.session.
			int randLast = 99;
			int randIters = randLast - randFirst + 1;
			float[] randMax = new float[randIters];
			// Load permuted max scores per run
			
			for (int rand = randFirst; rand <= randLast; rand++) {
				AbstractList<ModuleSet> randSMs = new ArrayList<ModuleSet>();
				SubsetAnalyzer.loadModuleSets("sessions/conf_rand_" + exp.toString() + "_" +rand + ".session", false, applic.getInteractionMap(), randSMs, null);
				ModuleSet randSM = randSMs.get(3); // again the fourth module set
				// A run with no modules, or only negative scores, contributes a maximum of 0.
				float maxScore = 0.0f;
				for (Module randIS : randSM.getModules()) {
					float isScore = ((Number)randIS.getAttribute("Module score")).floatValue();
					if (isScore > maxScore) {
						maxScore = isScore;
					}
				}
				randMax[rand-randFirst] = maxScore;
			}
			// Compute corresponding random p-values
			
			for (Module is : thisSM.getModules()) {
					float isScore = ((Number)is.getAttribute("Module score")).floatValue();
					// Each module's score is compared with the best score of each permuted run,
					// not with all permuted modules. This accounts for the many modules found in
					// one study.
					float pval = StatUtils.calculateEmpiricPval(isScore, randMax, randIters, 1);
					is.setAttribute("Random emp. p-value", pval);
				
			}
			thisSM.addSupportedAttribute("Random emp. p-value");
			thisSM.filterByAttribute("Random emp. p-value", 1.1f, false);
			
			
			thisSM.filterBySize(5, 10000);
			
			// Numbering starts at 1 after filtering, so "ACUTE-1" is the first kept module, and
			// titles appear in association keys as "ACUTE|ACUTE-1".
			int count = 1;
			for (Module is : thisSM.getModules()) {
				is.setTitle(exp.toString() + "-" + (count++));
			}
			// The field is overwritten for each study. After the view loop below it holds the last
			// view study's matrix, which is the one given symbols further down.
			this.expData = loadExpressionForSession(exp, thisSM, assPVals, assModules, assCategories, bwParamStats);
			loadedDatas.add(expData);
			applic.addMatrixData(expData);
			
			
			joined.join(thisSM, "");
			
		}
		
		bwParamStats.close();
		
		for (BloodExpressionStudy exp : setsToView) {
			// View-only studies pass no module set, so their series are added but no associations
			// are computed.
			this.expData = loadExpressionForSession(exp, null, null, null, null, null);
			applic.addMatrixData(expData);
			loadedDatas.add(expData);
		}
		
		im.retainInteractorsByIds(im.getIdentifiers(), false);
		
		System.out.println(tests + " clinical enrichment tests performed");
		
		float[] pvalArr = new float[assPVals.size()];
		for (int k = 0; k < pvalArr.length; k++) {
			pvalArr[k] = assPVals.get(k);
		}
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		// FDR at 0.05 is applied once to the association p-values pooled over all studies and
		// parameters.
		AbstractList<Integer> inds = tta.getDifferentiallyExpressed(pvalArr, 0.05f);
		System.out.println(inds.size() + " statistically significant clinical associations");
		
		bwParamStats = OutputUtilities.openOutput("enriched_stats.txt");
		Set<String> modules = new HashSet<String>();
		// The three association lists are always appended together, so one index addresses the
		// same test in each.
		for (int ind : inds) {
			modules.add(assModules.get(ind));
			bwParamStats.write(assModules.get(ind) + "\t" + assCategories.get(ind) + "\t" + assPVals.get(ind) + "\n");
		}
		System.out.println(modules.size() + " modules with statistically significant clinical associations.");
		bwParamStats.close();
		
		applic.addModuleSet(joined, null);
		ModuleSet metaModules = this.findMetaModules(joined, im, 0.4f, 0.4f);
		applic.addModuleSet(metaModules, null);
		
		// Averages are written before standardizing, so they use the loaded values.
		this.writeAverageExpressionValues(metaModules, loadedDatas);
		for (ExtendedDataMatrix expData : loadedDatas) {
			this.standardize(expData);
		}		
		
		ExtendedDataMatrix su = loadMatrix(BloodExpressionStudy.SU, true);
		su = this.filterData(su, im.getIdentifiers());
		// All module sets in applic are annotated, so joined and meta-modules must already be
		// added.
		annotateAverageBloodExpression(applic, su);
		this.standardize(su);
		applic.addMatrixData(su);
		
		if (expData != null) {
			expData.obtainSymbols(applic.getGeneDB());
		}
		
		
		
		applic.saveSession("sessions/blood3.zip", new ProgressManager(false));
		
		
		
	}

	/**
	 * For every module, annotates the average expression in the whole-blood conditions of su over the module nodes with data
	 * @param applic
	 * @param su
	 */
	public void annotateAverageBloodExpression(SubsetAnalyzer applic,
			ExtendedDataMatrix su) {
		
		// Only conditions titled exactly "WHOLEBLOOD" go into the PB series. All others get an
		// empty series.
		String[] suSers = new String[su.sizeConditions()];
		for (int k = 0; k < su.sizeConditions(); k++) {
			if (su.getConditionTitle(k).equals("WHOLEBLOOD")) {
				suSers[k] = "PB";
			} else {
				suSers[k] = "";
			}
		}
		su.setConditionSeries(suSers);
		
		MatrixDataAnalyzer suMDA = new MatrixDataAnalyzer(su);
		float[] avPB = suMDA.getAverageColumn("PB");
		
		
		
		for (ModuleSet sm : applic.getSubsetManagers()) {
			for (Module is : sm.getModules()) {
				float sum = 0.0f;
				int count = 0;
				for (String id : is.getNodeIdentifiersWithProperty("Nodes with data")) {
					int ind = su.getProbeIndex(id);
					if (ind == -1) {
						continue;
					}
					sum += avPB[ind];
					count++;
				}
				// If no node with data is in su, this is 0f/0, which is NaN.
				is.setAttribute("Average PB expression", sum/count);
			}
			sm.addSupportedAttribute("Average PB expression");
		}
	}
		
	public static ExtendedDataMatrix loadExpressionWithSeries(
			BloodExpressionStudy exp, boolean collapse) throws IOException {
		ExtendedDataMatrix expData = loadMatrix(exp, collapse);
		String[][] chars = loadCharacteristics(exp);
		String[][] params = loadParameters(exp);
		if (chars == null || params == null) {
			return expData;
		}
		// Row 0 of chars holds the parameter names and column 0 the condition names. Row k-1 of
		// params describes column k, and a "1" in its second field selects the parameter.
		for (int k = 1; k < chars[0].length; k++) {
			String paramName = chars[0][k];
			
			System.out.println("**** " + paramName);
			if (params[k-1][1].equals("1")) {
				String[] sers = new String[expData.sizeConditions()];
				Arrays.fill(sers, "");
				for (int l = 0; l < chars.length-1; l++) {
					String cond = chars[l+1][0];
					int condInd = expData.getConditionIndex(cond);
					if (condInd == -1) {
						continue;
					}
					sers[condInd] = chars[l+1][k].trim();
				}
				expData.addConditionSeriesList(paramName, sers);
				// Each selected parameter becomes active in turn, so the last one stays active.
				expData.setActiveSeriesList(paramName);
			}
		}
		return expData;
	}
	
	public ExtendedDataMatrix loadExpressionForSession(
			BloodExpressionStudy exp, ModuleSet thisSM, AbstractList<Float> assPVals, AbstractList<String> assModules, AbstractList<String> assCategories, BufferedWriter bwParamStats) throws IOException {
		ExtendedDataMatrix expData = loadMatrix(exp, true);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		String[][] chars = loadCharacteristics(exp);
		String[][] params = loadParameters(exp);
		
		// Numerical results are written when p < 1. Categorical ones are written unless p > 1, so
		// a NaN p-value is written there too.
		float assPvalThres = 1.0f; // print in param stats if p-value is below this
		
		if (chars == null || params == null) {
			return expData;
		}
		for (int k = 1; k < chars[0].length; k++) {
			String paramName = chars[0][k];
			System.out.println("**** " + paramName);
			if (params[k-1][1].equals("1")) {
				boolean numerical = params[k-1][2].equals("1");
				int serCount = 0;
				String[] sers = new String[expData.sizeConditions()];
				Arrays.fill(sers, "");
				float[] ranksSers = null;
				TreeSet<String> serSet = new TreeSet<String>();
				for (int l = 0; l < chars.length-1; l++) {
					String cond = chars[l+1][0];
					int condInd = expData.getConditionIndex(cond);
					if (condInd == -1) {
						continue;
					}
					sers[condInd] = chars[l+1][k];
					// "NA" and the empty string mark a missing value. Such conditions are left out
					// of every test.
					if (sers[condInd].equals("NA") || sers[condInd].equals("")) {
						continue;
					}
					serCount++;
					serSet.add(sers[condInd]);
				}
				
				if (numerical) {
					float[] nums = new float[serCount];
					// values of the conditions with data, in the same order as avProfSers below
					int nCount = 0;
					for (int l = 0; l < sers.length; l++) {
						if (sers[l].equals("NA") || sers[l].equals("")) {
							continue;
						}
						// A non-numeric value in a numerical parameter throws
						// NumberFormatException.
						nums[nCount++] = Float.parseFloat(sers[l]);
					}
					// Ranks of the parameter values are computed once and shared by all modules.
					ranksSers = VecCalc.calcRanks(nums);
				}
				
				expData.addConditionSeriesList(paramName, sers);
				expData.setActiveSeriesList(paramName);
				
				if (thisSM != null)
				for (Module is : thisSM.getModules()) {
					Set<String> ids = is.getNodeIdentifiersWithProperty("Nodes with data");
					float[] avProf = mda.getAverageProfile(ids);
					
					if (numerical) {
						
						int sCount = 0;
						float[] avProfSers = new float[serCount]; 
						for (int l = 0; l < avProf.length; l++) {
							if (sers[l].equals("NA") || sers[l].equals("")) {
								continue;
							}
							avProfSers[sCount++] = avProf[l];
						}
						// The module profile must give exactly one value per condition with a
						// value, in the same order as the ranks.
						if (sCount != ranksSers.length) {
							throw new IllegalStateException("Something wrong!");
						}
						float[] ranksProf = VecCalc.calcRanks(avProfSers);
						double[] corr = StatUtils.calculateSpearman(ranksProf, ranksSers);
						
						// corr[1] is used as the p-value and corr[0] as the coefficient in the
						// stats line.
						assPVals.add((float)corr[1]);
						assModules.add(exp.toString() + "|" + is.getTitle());
						assCategories.add("Numerical");
						
						is.setAttribute("Association with " + chars[0][k], corr[1]);
						thisSM.addSupportedAttribute("Association with " + chars[0][k]);
						
						if (corr[1] < assPvalThres) {
							bwParamStats.write(exp.toString() + "|" + is.getTitle() + "\t" + is.size() + "\t" + chars[0][k] + "\tNumerical (correlation)\t-\t-\t" + corr[0] + "\t" + corr[1] + "\n");
						}
						
												
					} else {
						
						for (String ser : serSet) {
							// with two categories, testing the first one is enough
							if (serSet.size() == 2 && !serSet.first().equals(ser)) {
								break;
							}
							int[] serInds = mda.getIndices(new String[] {ser});
							// Categories with fewer than 5 conditions are skipped.
							if (serInds.length < 5) {
								continue;
							}
							float[] serVals = new float[serInds.length];
							float[] otherVals = new float[serCount-serInds.length];
							int count1 = 0;
							int count2 = 0;
							int count3 = 0;
							for (int l = 0; l < expData.sizeConditions(); l++) {
								if (sers[l].equals("NA") || sers[l].equals("")) {
									continue;
								}
								// This merge assumes serInds are in increasing condition order.
								// Otherwise the counts do not match and the check below throws.
								if (count3 < serInds.length && serInds[count3] == l) {
									serVals[count1++] = avProf[l];
									count3++;
								} else {
									otherVals[count2++] = avProf[l];
								}
							}
							if (count2 < otherVals.length || count1 < serVals.length) {
								throw new IllegalStateException("Something is wrong here...");
							}
							float serAv = VecCalc.average(serVals);
							float otherAv = VecCalc.average(otherVals);
							// An average of 0 for the other group gives an infinite or NaN ratio.
							// That ratio is only written to the stats file.
							float ratio = serAv/otherAv;
							
							double wilc = computeWilcoxon(serVals, otherVals);
							
							assPVals.add((float)wilc);
							assModules.add(exp.toString() + "|" + is.getTitle());
							assCategories.add(chars[0][k] + "|" + ser);
							
							is.setAttribute("Association with " + chars[0][k] + "|" + ser, wilc);
							thisSM.addSupportedAttribute("Association with " + chars[0][k] + "|" + ser);
							
							if (!(wilc > assPvalThres)) {
								bwParamStats.write(exp.toString() + "|" + is.getTitle() + "\t" + is.size() + "\t" + chars[0][k] + "|" + ser + "\t" + serInds.length + "\t" + serAv + "\t" + otherAv + "\t" + ratio + "\t" + wilc + "\n");
							}
						}
					}
					
				}
			}
		}
		
		return expData;
		
	} 
}
