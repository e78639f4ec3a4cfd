package scripts.pheno;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.annot.go.GOSimilarityAnalysis;
import edu.mitetix.compbio.annot.go.SemanticSimilarity;
import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.DefaultAttribsLoader;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GreedyMultipleSubsetExpander;
import edu.mitetix.compbio.interaction.algo.HierarchicalClusteringExtractor;
import edu.mitetix.compbio.interaction.algo.ModularAnalysis;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.algo.SimilarityMatrixKNN;
import edu.mitetix.compbio.interaction.algo.SimilarityMatrixPermuter;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.results.Plot;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.functionprediction.EnrichmentBasedFunctionPredictor;
import edu.mitetix.compbio.interaction.functionprediction.FunctionPredictor;
import edu.mitetix.compbio.interaction.functionprediction.InteractingSubsetFunctionPredictor;
import edu.mitetix.compbio.interaction.functionprediction.SubsetFunctionPredictionEvaluator;
import edu.mitetix.compbio.interaction.functionprediction.SubsetManagerPropertyPredictionEvaluator;
import edu.mitetix.compbio.interaction.parameters.RegParamsEM;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourceMethodFilter;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourcePMIDFilter;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.Stat;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.profiles.ProfileTreeAdapter;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.RankSumEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.GIFoesBenchmark;
import scripts.ScriptBase;

public class AnalyzeEMap extends ScriptBase {

	/**
	 * Defaults to the yeast species object; loadRenamedSession replaces it with the species stored
	 * in the loaded session.
	 */
	Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();

	/**
	 * domain resolves gene names to canonical identifiers, paths holds the annotation databases
	 * used for enrichment, and bgSet is the background gene set, normally every gene of the E-MAP
	 * matrix. analyzeSegreData replaces bgSet with its own gene list, which changes every later
	 * analysis that reads it.
	 */
	SGDGeneDB domain = null;
	AnnotationDBManager paths = null;
	Set<String> bgSet = null;

	/**
	 * Only analyzeAttributes assigns this field in this class; the attribute analyses,
	 * constructExpressionSets and analyzeMetaPivots read it, so it must be loaded before they run.
	 */
	AttribsManager attribsManager = null;

	/**
	 * Physical interaction map built by initInteractionMap; modules, pivots and module-map nodes
	 * are all interactors of this map.
	 */
	InteractionMap im = null;
	/**
	 * Names of the two node properties that mark the two sides of a module; generateModuleMap and
	 * analyzeSingleAttribute use the same two strings directly.
	 */
	String[] props = { "Optimized0", "Optimized1" };

	ExtendedDataMatrix phenoData = null;

	/**
	 * Main genetic-interaction score matrix; many methods reload it from chromBio.bin before use.
	 * NaN means the pair was not measured, and most loops skip NaN cells.
	 */
	SimilarityMatrix<String> emapValues = null;

	/**
	 * Read by buildAnnotationSet and writeModuleMapCytoscape; the session-loading methods below
	 * keep their SubsetAnalyzer in a local variable of the same name, so this field has to be set
	 * elsewhere before those two run.
	 */
	SubsetAnalyzer applic = null;

	ProfileTreeAdapter pta = null;
	InteractionMap geneticMap = null;
	/**
	 * copMatrix, expCorrs and targetEffects are read together by analyzeExpCorrVsEMAP.
	 * originalEMAP is used as the matrix with missing values in the imputation comparisons, and
	 * emapKNN is one of the compared variants; none of these is assigned in this class.
	 */
	SimilarityMatrix<String> copMatrix = null;
	SimilarityMatrix<String> expCorrs = null;
	SimilarityMatrix<String> targetEffects = null;
	SimilarityMatrix<String> originalEMAP = null;
	SimilarityMatrix<String> emapKNN = null;

	/**
	 * Loads data in a fixed order: the score matrix and bgSet must exist before
	 * initInteractionMap, because that method adds every matrix gene to the map and keeps only
	 * bgSet genes. Finishes by writing the filtered map as temp.sif.
	 */
	public void operate() throws IOException {

		this.geneticMap = readInteractionMap("sceSLSF.bin");
		this.geneticMap.setName("Genetic");

		this.domain = loadSCEDomain();
		this.emapValues = new SimilarityMatrix<String>();
		// The gene list of this matrix becomes the background set, so background and matrix always
		// contain the same genes after this method.
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = new HashSet<String>(this.emapValues.getObjects());
		this.initInteractionMap();
		System.out.println("Physical map contains " + this.im.sizeInteractions() + " edges between "
				+ this.im.sizeInteractors() + " nodes");
		SIFParser sifParse = new SIFParser();
		sifParse.writeInteractionFile("temp.sif", this.im, new ProgressManager(false));
	}

	/**
	 * Each line of emap_mcode.txt is one cluster given as comma-separated gene ids; modules are
	 * named MCODE_0, MCODE_1 and so on in line order. Ids unknown to im are added to it by
	 * getOrAddInteractors. The set is saved alone with a null weight manager.
	 */
	public void loadMCODESolution() throws IOException {
		AbstractList<String> rows = OutputUtilities.readIds("emap_mcode.txt");
		ModuleSet smMCODE = new ModuleSet("MCODE");
		int count = 0;
		for (String row : rows) {
			smMCODE.addModule(
					new Module("MCODE_" + count, this.im, this.im.getOrAddInteractors(Arrays.asList(row.split(",")))));
			count++;
		}
		SubsetAnalyzer.saveModuleSets(new ModuleSet[] { smMCODE }, new CustomWeightManager[] { null },
				"sessions/chromBioMCODE.session", false);
	}

	public void compareEnrichments(String[] names, boolean treatUnannot) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method updateCategoryCoverage(float[], Map<String,Integer>) is undefined for the type EnrichmentResult\n");
	}

	/**
	 * Builds one interacting-subset predictor per module set, limited to annotation categories of
	 * 2 to 50 genes, then sweeps p-value thresholds and records function-level and protein-level
	 * performance. Writes a table of per-threshold values to <annot>cv_stats.txt and two merged
	 * curve files, one column per module set in list order.
	 */
	public void analyzePredictionPower(String annot, AbstractList<ModuleSet> sms) throws IOException {
		AbstractList<SubsetFunctionPredictionEvaluator> evaluators = new ArrayList<SubsetFunctionPredictionEvaluator>();
		for (ModuleSet sm : sms) {
			InteractingSubsetFunctionPredictor isPredictor = new InteractingSubsetFunctionPredictor(this.im, sm,
					this.paths.getActiveDB(), this.bgSet);
			// Predictor and evaluator are the same object; it goes into evaluators through a raw
			// AbstractList cast, which skips the generic check on add.
			isPredictor.setLegalAnnotationSizes(2, 50);
			((AbstractList) evaluators).add(isPredictor);
		}
		Set<AnnotationSet> validAnnots = this.paths.getActiveDB().getAnnotationSets(2, 50);
		AbstractList<Plot> plotsFunction = new ArrayList<Plot>();
		AbstractList<Plot> plotsProtein = new ArrayList<Plot>();
		int all = 20;
		BufferedWriter bw = OutputUtilities.openOutput(annot + "cv_stats.txt");
		bw.write("Method");
		// Header thresholds for k = 2..19 (18 columns). Even k gives 10^-(k/2) and odd k gives 5 *
		// 10^-((k+1)/2) with integer division, so k=2 gives 0.1, k=3 gives 0.05, k=4 gives 0.01,
		// k=5 gives 0.005, down to 5e-10 at k=19.
		for (int k = 2; k < all; k++) {
			float pvalThres = Float.NaN;
			if ((k % 2) == 1) {
				pvalThres = (float) Math.pow(10, -((k + 1) / 2)) * 5;
			} else {
				pvalThres = (float) Math.pow(10, -(k / 2));
			}
			bw.write("\t" + pvalThres);
		}
		bw.write("\n");
		for (int e = 0; e < evaluators.size(); e++) {
			SubsetFunctionPredictionEvaluator evaluator = evaluators.get(e);
			FunctionPredictor predictor = evaluator.getPredictor();
			// Enrichments of the module set are computed here, before the threshold sweep, so the
			// predictor works on current enrichment results.
			sms.get(e).computeEnrichments(this.paths, this.bgSet, null);
			float[] yFunction = new float[all];
			float[] xFunction = new float[all];
			float[] yProtein = new float[all];
			float[] xProtein = new float[all];
			SubsetManagerPropertyPredictionEvaluator smppe = new SubsetManagerPropertyPredictionEvaluator(evaluator);
			smppe.setProteinFractionCorrectPrediction(0.5f);
			// The two rows have all-2 = 18 slots to line up with the header; the sweep starts at
			// k=4, so slots 0 and 1 stay 0.
			float[] correctProteins = new float[all - 2];
			float[] mistakenProteins = new float[all - 2];
			// Same threshold formula as the header, but starting at 0.01; curve slots 0 to 3 of
			// the x and y arrays stay 0.
			for (int k = 4; k < all; k++) {
				float pvalThres = Float.NaN;
				if ((k % 2) == 1) {
					pvalThres = (float) Math.pow(10, -((k + 1) / 2)) * 5;
				} else {
					pvalThres = (float) Math.pow(10, -(k / 2));
				}
				((EnrichmentBasedFunctionPredictor) predictor).setPValue(pvalThres);
				System.out.println(
						"Analyzing prediction power using " + sms.get(e).getName() + ";\t pval:" + pvalThres);
				// perf[0] and perf[1] are function-level values and perf[2] and perf[3]
				// protein-level values; x coordinates store 1 - perf[1] and 1 - perf[3], matching
				// the "1-Specificity" axis title written below.
				float[] perf = smppe.evaluate(sms.get(e), validAnnots);
				yFunction[k] = perf[0];
				xFunction[k] = 1 - perf[1];
				yProtein[k] = perf[2];
				xProtein[k] = 1 - perf[3];
				correctProteins[k - 2] = perf[3];
				mistakenProteins[k - 2] = perf[2];
			}
			// The "percision" row writes perf[3] values and the "recall" row writes perf[2]
			// values, each taken from the sweep above.
			bw.write(sms.get(e).getName() + " percision");
			for (float value : correctProteins) {
				bw.write("\t" + value);
			}
			bw.write("\n" + sms.get(e).getName() + " recall");
			for (float value : mistakenProteins) {
				bw.write("\t" + value);
			}
			bw.write("\n");
			bw.flush();
			plotsFunction.add(new Plot(xFunction, yFunction));
			plotsProtein.add(new Plot(xProtein, yProtein));
		}
		AbstractList<String> titles = new ArrayList<String>();
		for (ModuleSet sm : sms) {
			titles.add(sm.getName());
		}
		// Merged plots keep the order of sms, which matches the titles list built just above.
		Plot mergedFunction = new Plot(plotsFunction);
		Plot mergedProtein = new Plot(plotsProtein);
		String[] yHeaders = new String[titles.size()];
		titles.toArray(yHeaders);
		mergedFunction.writeTabDelimited("predictionCurvesFunction.txt", "1-Specificity", yHeaders);
		mergedProtein.writeTabDelimited("predictionCurvesProtein.txt", "1-Specificity", yHeaders);
		bw.close();
	}

	/**
	 * Measures how well correlation profiles agree with GO similarity: first for the matrix with
	 * missing values, then for 12 KNN imputations (6 values of k times median or mean). Arrays are
	 * compared position by position, so the GO matrix and every correlation matrix are built on
	 * the same emapValues gene list in the same order.
	 */
	public void testKNN() throws IOException {
		SimilarityMatrix<String> goSimMat = new SimilarityMatrix<String>(this.emapValues.getObjects());
		// Loads a cached GO similarity matrix; its genes must match the E-MAP gene order for the
		// flattened arrays to line up.
		goSimMat.readBinary("goSimMat.bin");
		float[] goSimArr = goSimMat.getSimilaritiesArray();

		SimilarityMatrix<String> missingCorrs = new SimilarityMatrix<String>(this.emapValues.getObjects());
		prepareCorrelationMatrix(this.originalEMAP, missingCorrs);
		float[] missingArr = missingCorrs.getSimilaritiesArray();
		float[] missingStats = computeCorrIgnoringNaNs(goSimArr, missingArr);
		float missingCorr = missingStats[0];
		System.out.println("GO score for missing: " + missingCorr + " (" + missingStats[1] + " NaNs)" + " "
				+ this.originalEMAP.getNaNCount() + " NaNs in matrix.");

		int[] ks = new int[] { 3, 5, 7, 10, 15, 20 };
		for (int k : ks) {
			for (SimilarityMatrixKNN.ImputationMethod method : new SimilarityMatrixKNN.ImputationMethod[] {
					SimilarityMatrixKNN.ImputationMethod.BY_MEDIAN, SimilarityMatrixKNN.ImputationMethod.BY_MEAN }) {
				System.out.println("Imputing with k=" + k + " (" + method.toString() + ")");
				// Imputation works on a copy, so emapValues itself is never changed between runs.
				SimilarityMatrix<String> tempMat = this.emapValues.getCopy();

				SimilarityMatrixKNN knn = new SimilarityMatrixKNN(tempMat, method);
				knn.impute(k);

				SimilarityMatrix<String> knnCorrs = new SimilarityMatrix<String>(this.emapValues.getObjects());
				prepareCorrelationMatrix(tempMat, knnCorrs);
				float[] knnArr = knnCorrs.getSimilaritiesArray();
				// Each similarity array is one long vector over gene pairs;
				// computeCorrIgnoringNaNs returns the correlation over pairs where both are
				// measured, plus the count of skipped pairs.
				float[] knnStats = computeCorrIgnoringNaNs(goSimArr, knnArr);
				float knnCorr = knnStats[0];
				System.out.println("GO score for KNN: " + knnCorr + " (" + knnStats[1] + " NaNs)" + " "
						+ knnCorrs.getNaNCount() + " NaNs in matrix.");
			}
		}
	}

	/**
	 * Creates one interactor per matrix gene, skipping ids already added, so indices run 0, 1,
	 * 2... without gaps; for ids A, B, A the map holds A=0 and B=1.
	 */
	public InteractionMap generateDummyMap() {
		InteractionMap im = new InteractionMap("DummyMap");
		int i = 0;
		for (String id : this.emapValues.getObjects()) {
			if (im.containsInteractor(id)) {
				continue;
			}
			im.addInteractor(new Interactor(i++, id, id, "-"));
		}
		return im;
	}

	public void compareImputationsOnHierarchical(boolean useBG) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	/**
	 * Scores four matrices against GO similarity in turn: originalEMAP (with missing values),
	 * emapValues, emapKNN, and a matrix loaded from emapNBPart.bin.
	 */
	public void compareImputationsOnCorrelation() throws IOException {
		SimilarityMatrix<String> goSimMat = new SimilarityMatrix<String>(this.emapValues.getObjects());
		goSimMat.readBinary("goSimMat.bin");
		float[] goSimArr = goSimMat.getSimilaritiesArray();

		SimilarityMatrix<String> missingCorrs = new SimilarityMatrix<String>(this.emapValues.getObjects());
		prepareCorrelationMatrix(this.originalEMAP, missingCorrs);
		float[] missingArr = missingCorrs.getSimilaritiesArray();
		float[] missingStats = computeCorrIgnoringNaNs(goSimArr, missingArr);
		float missingCorr = missingStats[0];
		System.out.println("GO score for missing: " + missingCorr + " (" + missingStats[1] + " NaNs)" + " "
				+ this.originalEMAP.getNaNCount() + " NaNs in matrix.");

		SimilarityMatrix<String> imputedCorrs = new SimilarityMatrix<String>(this.emapValues.getObjects());
		prepareCorrelationMatrix(this.emapValues, imputedCorrs);
		float[] imputedArr = imputedCorrs.getSimilaritiesArray();
		float[] imputedStats = computeCorrIgnoringNaNs(goSimArr, imputedArr);
		float imputedCorr = imputedStats[0];
		System.out.println("GO score for imputed: " + imputedCorr + " (" + imputedStats[1] + " NaNs)" + " "
				+ imputedCorrs.getNaNCount() + " NaNs in matrix.");

		SimilarityMatrix<String> knnCorrs = new SimilarityMatrix<String>(this.emapValues.getObjects());
		prepareCorrelationMatrix(this.emapKNN, knnCorrs);
		float[] knnArr = knnCorrs.getSimilaritiesArray();
		float[] knnStats = computeCorrIgnoringNaNs(goSimArr, knnArr);
		float knnCorr = knnStats[0];
		System.out.println("GO score for KNN: " + knnCorr + " (" + knnStats[1] + " NaNs)" + " " + knnCorrs.getNaNCount()
				+ " NaNs in matrix.");

		SimilarityMatrix<String> imputedPart = new SimilarityMatrix<String>();
		imputedPart.readBinary("emapNBPart.bin");
		// This last correlation matrix is built on the loaded file's own gene list, so its array
		// lines up with goSimArr only if the file holds the same genes in the same order.
		SimilarityMatrix<String> partCorrs = new SimilarityMatrix<String>(imputedPart.getObjects());
		prepareCorrelationMatrix(imputedPart, partCorrs);
		float[] partArr = partCorrs.getSimilaritiesArray();
		float[] partStats = computeCorrIgnoringNaNs(goSimArr, partArr);
		float linearCorr = partStats[0];
		System.out.println("GO score for Linear imputed: " + linearCorr + " (" + partStats[1] + " NaNs)" + " "
				+ imputedPart.getNaNCount() + " NaNs in matrix.");

	}

	/**
	 * Fills the lower triangle (j < i) and the diagonal of corrMatrix with the NaN-aware
	 * correlation of each pair of emap rows, which costs n(n-1)/2 profile correlations. The loop
	 * bound comes from corrMatrix while rows come from emap, so corrMatrix must list the same
	 * genes as emap in the same order.
	 */
	public static void prepareCorrelationMatrix(SimilarityMatrix<String> emap, SimilarityMatrix<String> corrMatrix) {
		System.out.println("Generating pairwise similarity matrix...");
		for (int i = 0; i < corrMatrix.size(); i++) {
			float[] prof1 = emap.getDataRow(i);
			for (int j = 0; j < i; j++) {
				float[] prof2 = emap.getDataRow(j);
				float corr = computeCorrIgnoringNaNs(prof1, prof2)[0];
				corrMatrix.setSimilarity(i, j, corr);
			}
			// The diagonal is set to 1 directly instead of correlating a row with itself.
			corrMatrix.setSimilarity(i, i, 1);
		}
	}

	// Pearson correlation over the positions where both profiles have values;
	// returns { correlation, number of skipped positions }.
	public static float[] computeCorrIgnoringNaNs(float[] prof1, float[] prof2) {
		// Uses population moments (dividing by count), so the sum of centred products divided by
		// std1 * std2 * count is the Pearson coefficient. Example: prof1 {1,2,NaN,3}, prof2
		// {2,4,5,6} keep 3 pairs; means 2 and 4, std sqrt(2/3) and sqrt(8/3), denom 4.0, products
		// sum to 4, result {1, 1}.
		float sum_1 = 0;
		float sum_2 = 0;
		float sum2_1 = 0;
		float sum2_2 = 0;
		int count = 0;
		// First pass: only positions where both values are present add to the sums and count;
		// prof2 must be at least as long as prof1.
		for (int k = 0; k < prof1.length; k++) {
			if (!Float.isNaN(prof1[k]) && !Float.isNaN(prof2[k])) {
				sum_1 += prof1[k];
				sum_2 += prof2[k];
				sum2_1 += prof1[k] * prof1[k];
				sum2_2 += prof2[k] * prof2[k];
				count++;
			}
		}
		// With no shared positions count is 0 and the means are NaN, but the second loop adds
		// nothing, so the returned correlation is 0 and the NaN count equals the profile length.
		float mean_1 = sum_1 / count;
		float mean2_1 = sum2_1 / count;
		float std_1 = (float) Math.sqrt(mean2_1 - mean_1 * mean_1);
		float mean_2 = sum_2 / count;
		float mean2_2 = sum2_2 / count;
		float std_2 = (float) Math.sqrt(mean2_2 - mean_2 * mean_2);
		// If either profile is constant over the shared positions its std is 0, every term becomes
		// 0/0, and the result is NaN.
		float denom = std_1 * std_2 * count;
		float corr = 0;
		int nans = 0;
		// Second pass uses the means from the first pass and also counts the positions skipped for
		// a NaN on either side.
		for (int k = 0; k < prof1.length; k++) {
			if (!Float.isNaN(prof1[k]) && !Float.isNaN(prof2[k])) {
				corr += (prof1[k] - mean_1) * (prof2[k] - mean_2) / denom;
			} else {
				nans++;
			}
		}

		return new float[] { corr, nans };
	}

	/**
	 * Gets a correlation matrix either by computing it (optionally caching it to corrMatrix.bin)
	 * or by reading that cache, which must have been built for the same genes. It then picks the
	 * first candidate clustering whose total member count lies strictly between minEffective and
	 * maxEffective, and returns null when none does.
	 */
	private ModuleSet analyzeHierarchicalClustering(SimilarityMatrix<String> emap, int minSize, int minEffective,
			int maxEffective, boolean prepareData, boolean writeData) throws IOException {
		SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emap.getObjects());
		if (prepareData) {
			prepareCorrelationMatrix(emap, corrMatrix);
			if (writeData) {
				corrMatrix.writeBinary("corrMatrix.bin");
			}
		} else {
			corrMatrix.readBinary("corrMatrix.bin");
		}
		HierarchicalClusteringExtractor hce = new HierarchicalClusteringExtractor();
		// Each element of outs is one candidate solution, given as a list of gene-id sets.
		AbstractList<AbstractList<Set<Object>>> outs = hce.extractAllPossibleClusters(corrMatrix, minSize, 5);
		ModuleSet outSM = null;
		for (AbstractList<Set<Object>> sol : outs) {
			int eff = 0;
			for (Set<Object> set : sol) {
				if (set.size() >= minSize) {
				}
				// eff ends as the sum of the sizes of all sets in the solution.
				eff += set.size();
			}
			if ((eff > minEffective) && (eff < maxEffective)) {
				outSM = new ModuleSet("Hierarchical between " + minEffective + " and " + maxEffective);
				int j = 0;
				for (Set set : sol) {
					// Modules are titled "0", "1", ... in set order, and their interactors are
					// looked up in im by id.
					outSM.addModule(new Module(String.valueOf(j++), this.im, this.im.getInteractors(set)));
				}
				return outSM;
			} else if (outSM != null) {
				return outSM;
			}
		}
		return outSM;
	}

	/**
	 * Sums the sizes of modules with at least minSize members; sizes 1, 3 and 5 with minSize 2
	 * give 8.
	 */
	public int getEffectiveSize(ModuleSet sm, int minSize) {
		int count = 0;
		for (Module module : sm.getModules()) {
			if (module.size() >= minSize) {
				count += module.size();
			}
		}
		return count;
	}

	private ModuleSet analyzeCOPs(ModuleSet set, boolean markOldNodes) {
		throw new Error("Unresolved compilation problem: \n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	/**
	 * Turns the cached correlation matrix into weights with a two-component mixture model and
	 * writes them to filename. With readEM fixed to true, the model parameters come from
	 * presetEMAPCorrelations.degem, which the other branch would produce by running EM.
	 */
	public void preparePresetCorrelationWeights(SimilarityMatrix<String> emap, float beta, String filename)
			throws IOException {
		ProgressManager progMan = new ProgressManager(true);
		SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emap.getObjects());
		corrMatrix.readBinary("corrMatrix.bin");
		// NaN correlations become 0 so every pair has a value for the weighting.
		System.out.println(corrMatrix.replaceNaNs(0) + " NaN values replaced with 0 in the correlatin matrix");
		double[] regs = new double[corrMatrix.size()];
		// Every gene gets the same per-gene factor of 1.
		Arrays.fill(regs, 1);
		NormalDistribution matesDist = new NormalDistribution(0, 1);
		NormalDistribution nonDist = new NormalDistribution(0, 1);
		float matesP = 0.1f;
		boolean readEM = true;
		if (!readEM) {
			RegParamsEM em = new RegParamsEM(corrMatrix, regs);
			em.setUpdateMode(true, true, true);
			em.setSameStd(true);
			em.run(new ProgressManager(true));
			matesDist = em.getMatesDistribution();
			nonDist = em.getNonMatesDistribution();
			matesP = (float) em.getMatesP();

			MatisseFinder.writeEMData("presetEMAPCorrelations.degem", matesDist, nonDist, matesP);
		} else {
			// readEMData fills the two distribution objects passed in and returns the mixture
			// proportion, which is why both start as placeholder N(0,1) objects.
			matesP = (float) MatisseFinder.readEMData("presetEMAPCorrelations.degem", matesDist, nonDist);
			System.out.println("Successfully read EM results:");
			System.out.println("p Mates:   " + matesP);
			System.out.println("Mates dist:" + matesDist);
			System.out.println("Non dist:  " + nonDist);
		}

		int count = 0;
		AbstractList<String> ids = new ArrayList<String>();
		// ids is built in emapValues order; the weight matrix is keyed by these ids, so corrMatrix
		// must come from the same gene list.
		for (Object obj : this.emapValues.getObjects()) {
			String id = (String) obj;
			ids.add(id);
			this.im.getInteractor(id);
		}
		DoubleMixtureWeightingScheme weightScheme = new DoubleMixtureWeightingScheme(regs, matesP, beta, matesDist,
				nonDist);
		PrecompiledSimilarityAnalysis psa = new PrecompiledSimilarityAnalysis(corrMatrix);
		SimilarityMatrix<String> finalMat = new SimilarityMatrix<String>(ids,
				weightScheme.getWeightMatrix(ids, psa, progMan));
		finalMat.writeBinary(filename);
		System.out.println("Wrote new weights to " + filename);
	}

	private void analyzeBPMs(String annotationForPOSes, String controlAnnotation) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method setMethodBiCliqueThreshold(float, int, int, boolean) in the type PairSeedGenerator is not applicable for the arguments (float, int, boolean)\n\tThe constructor OverlapFilter(float, String, String[]) is undefined\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	public void loadMonochromatic(String sessionFile, SimilarityMatrix<String> matrix, InteractionMap map)
			throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	public ModuleSet analyzeMonoCorrs(SimilarityMatrix<String> matrix, InteractionMap map, String name,
			boolean resumeFromFirst, float alpha, float beta, boolean correctSizePvalue, boolean housingVsYPGA,
			int minFrac) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from AbstractList<AnnotatedInteractorSet> to AbstractList<Module>\n\tThe method setPredefinedSeeds(AbstractList<AnnotatedInteractorSet>) in the type BasicMatisseFinder is not applicable for the arguments (AbstractList<Module>)\n\tType mismatch: cannot convert from SimilarityMatrix<AnnotatedInteractorSet> to SimilarityMatrix<Module>\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	public void analyzeMonochromatic(SimilarityMatrix<String> matrix, InteractionMap map, String name,
			boolean analyzeTree) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from AbstractList<AnnotatedInteractorSet> to AbstractList<Module>\n\tThe method setPredefinedSeeds(AbstractList<AnnotatedInteractorSet>) in the type BasicMatisseFinder is not applicable for the arguments (AbstractList<Module>)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tType mismatch: cannot convert from SimilarityMatrix<AnnotatedInteractorSet> to SimilarityMatrix<Module>\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	/**
	 * Returns a symmetric flag matrix in the order of ids: true where the E-MAP pair is NaN, false
	 * on the diagonal. Lookups go by id, so ids may be ordered differently from the score matrix.
	 */
	private boolean[][] computeMissingValues(AbstractList<String> ids) {
		boolean[][] missingVals = new boolean[ids.size()][ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			String id1 = ids.get(i);
			for (int j = i + 1; j < ids.size(); j++) {
				String id2 = ids.get(j);
				missingVals[i][j] = missingVals[j][i] = Float.isNaN(this.emapValues.getSimilarity(id1, id2));
			}
			missingVals[i][i] = false;
		}
		return missingVals;
	}

	/**
	 * Builds two module sets from sm: a single "ModuleMap" module holding one new interactor per
	 * module (id and symbol equal to the module title), and one union module for each linked
	 * module pair. Pair links are also added to im as edges between the module interactors and
	 * written to modulePairs.txt. The union title format "Union of [a, b]" is what
	 * writeModuleMapCytoscape looks up and annotateModulePairs parses.
	 */
	private AbstractList<ModuleSet> generateModuleMap(String title, ModuleSet sm,
			SimilarityMatrix<String> simFoeFlags, SimilarityMatrix<String> weights) throws IOException {
		ModuleSet mmSM = new ModuleSet(title + " ModuleMap");
		ModuleSet pairSM = new ModuleSet(title + " Module pairs");
		Module outModule = new Module("ModuleMap", this.im);
		mmSM.addModule(outModule);
		BufferedWriter bwPairs = OutputUtilities.openOutput("modulePairs.txt");
		// One shared source object labels every module-to-module edge added below.
		InteractionSource source = new InteractionSource("|", "|", InteractionType.GENETIC_LETHAL, "-", "-", "-", "-");
		Interactor[] interactors = new Interactor[sm.size()];
		for (int i = 0; i < sm.size(); i++) {
			Module module1 = sm.getSubset(i);
			interactors[i] = this.im.getOrAddInteractor(module1.getTitle());
			interactors[i].setSymbol(module1.getTitle());
			outModule.addNode(interactors[i]);
			for (int j = 0; j < i; j++) {
				Module module2 = sm.getSubset(j);
				// The flag for a whole module pair is read from a single cell: the first
				// identifier of each module's node set, so it depends on that set's iteration
				// order.
				float foeFlag = simFoeFlags.getSimilarity(
						module1.getNodeIdentifiers().iterator().next(),
						module2.getNodeIdentifiers().iterator().next());
				// A missing flag marks the pair as unlinked: every cross-pair cell in the caller's
				// simFoeFlags is overwritten with negative infinity, and writeNiceModules later
				// skips infinite flags.
				if (Float.isNaN(foeFlag)) {
					for (Interactor n1 : module1.getNodes()) {
						for (Interactor n2 : module2.getNodes()) {
							simFoeFlags.setSimilarity(n1.getIdentifier(), n2.getIdentifier(),
									Float.NEGATIVE_INFINITY);
						}
					}
				} else {
					// Average score between the two modules' genes; it goes to the output file and
					// onto the pair module as "E-MAP average".
					double emapAverage = this.emapValues.getAverageSimilarityBetweenSets(module1.getNodeIdentifiers(),
							module2.getNodeIdentifiers());
					this.im.addInteractionSource(module1.getTitle(), module2.getTitle(), source, false, "---");
					bwPairs.write(module1.getTitle() + "\t" + module2.getTitle() + "\t" + module1.size() + "\t"
							+ module2.size() + "\t" + emapAverage + "\n");
					AbstractList<Module> newPair = new ArrayList<Module>();
					newPair.add(module1);
					newPair.add(module2);
					Module pairModule = ModuleSet.createSubsetUnion(newPair);
					// The union records which side each gene came from, using the same property
					// names as the props field.
					pairModule.setNodeProperty(this.im.getNodes(module1.getNodeIdentifiers()), "Optimized0");
					pairModule.setNodeProperty(this.im.getNodes(module2.getNodeIdentifiers()), "Optimized1");
					pairModule.setAttribute("E-MAP average", (float) emapAverage);
					pairSM.addModule(pairModule);
				}
			}
		}
		bwPairs.close();
		pairSM.addSupportedAttribute("E-MAP average");
		pairSM.addSupportedAttribute("Pair p-value");
		pairSM.addSupportedAttribute("Pool p-value");
		AbstractList<ModuleSet> out = new ArrayList<ModuleSet>();
		out.add(mmSM);
		out.add(pairSM);
		return out;
	}

	/**
	 * Tests whether the values linking ids1 to ids2 rank differently from all other values in the
	 * rows of both sets, with a Wilcoxon rank-sum test over a pooled list. Example with genes A,
	 * B, C, ids1 {A} and ids2 {B}: row A gives A-B (marked, index 0) and A-C (1); row B gives only
	 * B-C (2), since B-A is skipped, so the pool has 3 values and the set is {0}.
	 */
	public double computePooledValuePValue(SimilarityMatrix<String> weightMat, Collection<String> ids1,
			Collection<String> ids2) {
		Set<Integer> setPoints = new HashSet<Integer>();
		Map<Integer, Float> allVals = new HashMap<Integer, Float>();
		int count = 0;
		for (String rowId : ids1) {
			int ind = weightMat.getIndex(rowId);
			float[] prof = weightMat.getSimilarities()[ind];
			for (int k = 0; k < prof.length; k++) {
				// Diagonal cells are never pooled.
				if (k == ind) {
					continue;
				}
				String id2 = weightMat.getProbeId(k);
				if (ids2.contains(id2)) {
					setPoints.add(count);
				}
				// count is both the pool size and the key of each value, so keys run 0..n-1 with
				// no gaps.
				allVals.put(count++, prof[k]);
			}
		}
		for (String colId : ids2) {
			int ind = weightMat.getIndex(colId);
			float[] prof = weightMat.getSimilarities()[ind];
			for (int k = 0; k < prof.length; k++) {
				if (k == ind) {
					continue;
				}
				String id1 = weightMat.getProbeId(k);
				// Columns in ids1 are skipped in the ids2 rows so each cross pair enters the pool
				// once, from the ids1 side.
				if (!ids1.contains(id1)) {
					allVals.put(count++, prof[k]);
				}
			}
		}
		RankSumEvaluator rankSumEval = new RankSumEvaluator(allVals);
		int rankSum = (int) rankSumEval.evaluate(setPoints);
		return NonParamTests.wilcoxonRankSumTest(allVals.size(), setPoints.size(), rankSum, 2);
	}

	/**
	 * Fisher's combined statistic -2 * sum(ln p); two p-values of 0.1 give 2 * 2 * 2.3026 = 9.21.
	 * Any p of 0 makes it infinite.
	 */
	public double computeFisher(double[] pvals) {
		double sum = 0;
		for (double pval : pvals) {
			sum += Math.log(pval);
		}
		double stat = -2 * sum;
		return stat;
	}

	/**
	 * Passes the product of the p-values and their count to Stat.combinePvals to get a combined
	 * p-value.
	 */
	public double computeFisherP(double[] pvals) {
		double prod = 1;
		for (double pval : pvals) {
			prod *= pval;
		}
		return Stat.combinePvals(prod, pvals.length);
	}

	/**
	 * Sets four score attributes on each module: total mate weight inside the module, foe weight
	 * to modules flagged as foes, non weight to all other modules, and their sum. Each pair of
	 * modules adds to the attributes of both members, once from each side.
	 */
	private void computeModuleContributions(ModuleSet sm, SimilarityMatrix<String> mateWeights,
			SimilarityMatrix<String> foeWeights, SimilarityMatrix<String> nonWeights,
			SimilarityMatrix<Module> foeFlags, GreedyMultipleSubsetExpander greedy) {
		for (Module module : sm.getModules()) {
			Set<String> ids1 = module.getNodeIdentifiers();
			double mateWeight = mateWeights.getTotalSimilarity(ids1);
			module.setAttribute("Mates contribution", mateWeight);
			double foeWeight = 0;
			double nonWeight = 0;
			for (Module other : sm.getModules()) {
				if (module == other) {
					continue;
				}
				Set<String> ids2 = other.getNodeIdentifiers();
				float foeFlag = foeFlags.getSimilarity(module, other);
				// Only a positive flag counts as a foe; zero, negative, infinite-negative and NaN
				// flags all fall to the non-weight branch because the comparison is false for
				// them.
				if (foeFlag > 0) {
					float thisFoeWeight = foeWeights.getTotalSimilarity(ids1, ids2);
					foeWeight += thisFoeWeight;
				} else {
					nonWeight += nonWeights.getTotalSimilarity(ids1, ids2);
				}
			}
			module.setAttribute("Foes contribution", foeWeight);
			module.setAttribute("Non contribution", nonWeight);
			module.setAttribute("Score contribution", foeWeight + nonWeight + mateWeight);
		}
		sm.addSupportedAttribute("Mates contribution");
		sm.addSupportedAttribute("Foes contribution");
		sm.addSupportedAttribute("Non contribution");
		sm.addSupportedAttribute("Score contribution");
	}

	private ModuleSet loadBPMs(String resFileName, InteractionMap map, boolean readMonoFromFile,
			boolean useMonochromaticMatisse) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, null) is undefined\n");
	}

	/**
	 * For each condition, genes whose value exceeds thres go into a "<cond> high" set and those
	 * below -thres into a "<cond> low" set; with thres 1, 1.5 is high, -0.4 is neither and -2 is
	 * low. NaN values join neither set. The new database is added to paths and enrichments are
	 * recomputed for every module set of applic, so applic must be set first.
	 */
	public void buildAnnotationSet(String annotTitle, ExtendedDataMatrix expData, float thres) {
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		SimpleAnnotationDB db = new SimpleAnnotationDB(annotTitle);
		for (int i = 0; i < expData.sizeConditions(); i++) {
			String cond = expData.getConditionTitle(i);
			// Averaging a single column index returns that condition's own values.
			float[] col = mda.getAverageColumn(new int[] { i });
			SimpleAnnotationSet high = new SimpleAnnotationSet(cond + " high", cond + " high");
			SimpleAnnotationSet low = new SimpleAnnotationSet(cond + " low", cond + " low");
			for (int j = 0; j < expData.sizeProbes(); j++) {
				float val = col[j];
				if (!Float.isNaN(val)) {
					if (val > thres) {
						high.addGene(expData.getProbeId(j));
					} else if (val < -thres) {
						low.addGene(expData.getProbeId(j));
					}
				}
			}
			db.addAnnotationSet(high);
			db.addAnnotationSet(low);
		}
		this.paths.addDB(db, false);
		for (ModuleSet sm : this.applic.getSubsetManagers()) {
			sm.computeEnrichments(this.paths, this.bgSet);
		}
	}

	/**
	 * Labels genes in each module of two or more members as buffered when any score to another
	 * module member is below -3, or unbuffered when no score is that low and fewer than half of
	 * those scores are missing. In a five-gene module, a gene with 2 of its 4 partner scores
	 * missing gives 0.5 and is in neither group, and with 1 missing gives 0.25 and is unbuffered.
	 * It then tests several gene attributes for buffered genes against the union of both groups.
	 */
	public void annotateModuleEssentiality(ModuleSet sm) throws IOException {
		Set<String> allBuffered = new HashSet<String>();
		Set<String> allUnBuffered = new HashSet<String>();
		AttribSet phSet = this.attribsManager.getAttribSet("phyletic retention");
		for (Module module : sm.getModules()) {
			if (module.size() < 2) {
				continue;
			}
			Set<Interactor> buffered = new HashSet<Interactor>();
			Set<Interactor> unbuffered = new HashSet<Interactor>();
			Map<Interactor, Float> ph = new HashMap<Interactor, Float>();
			for (Interactor n : module.getNodes()) {
				String id = n.getIdentifier();
				int missingCount = 0;
				boolean isBuffered = false;
				for (String other : module.getNodeIdentifiers()) {
					if (id.equals(other)) {
						continue;
					}
					float f = this.emapValues.getSimilarity(id, other);
					if (Float.isNaN(f)) {
						missingCount++;
					} else if (f < -3.0f) {
						isBuffered = true;
						break;
					}
				}
				if (isBuffered) {
					buffered.add(n);
				} else {
					// Divides by the number of other members, module.size() - 1, which is at least
					// 1 since single-gene modules were skipped.
					float missFrac = (float) missingCount / (module.size() - 1);
					if (missFrac < 0.5) {
						unbuffered.add(n);
					}
				}

				// Stores each gene's phyletic retention value as a per-node custom score on the
				// module.
				ph.put(n, phSet.getAttrib(id));
			}
			module.addCustomScores("phyletic", ph);
			module.setNodeProperty(buffered, "Buffered");
			module.setNodeProperty(unbuffered, "UnBuffered");
			// Genes are pooled by id across modules, so a gene that is buffered in one module and
			// unbuffered in another ends up in both global sets.
			allBuffered.addAll(InteractionMap.getIdentifiers(buffered));
			allUnBuffered.addAll(InteractionMap.getIdentifiers(unbuffered));
		}
		System.out.println("Total " + allBuffered.size() + " buffered");
		System.out.println("Total " + allUnBuffered.size() + " unbuffered");
		Set<String> bg = CollectionUtil.getUnion(allBuffered, allUnBuffered);
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, false);
		analyzeSingleAttribute(aea, "mRNA half-life", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "protein abundance", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "CAI", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "fitness", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "dNdS", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "protein degradation", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "paralogous count", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "phyletic retention", sm, allBuffered, bg, true, true);
		analyzeSingleAttribute(aea, "Harbison promoter hits", sm, allBuffered, bg, true, true);

	}

	/**
	 * Loads the default yeast attributes into attribsManager, which is the only assignment of that
	 * field here, and then tests two attributes with both controls switched on.
	 */
	private void analyzeAttributes(ModuleSet sm, Set<String> opt, Set<String> bgSet, boolean controlEssentials,
			boolean controlDegrees) throws IOException {
		this.attribsManager = new DefaultAttribsLoader(getRoot()).loadSCEDefaults(this.domain);
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, false);
		analyzeSingleAttribute(aea, "mRNA half-life", sm, opt, bgSet, true, true);
		analyzeSingleAttribute(aea, "phosphorylation sites", sm, opt, bgSet, true, true);
	}

	/**
	 * Prints target versus reference averages and a two-sided Wilcoxon result for one attribute,
	 * optionally repeats the test controlling for essential genes and for network degree, and then
	 * sets per-module side averages. A module is scored only if each side has at least minSideSize
	 * genes with a value for the attribute.
	 */
	public void analyzeSingleAttribute(AttributeEnrichmentAnalyzer aea, String attrib, ModuleSet sm, Set<String> opt,
			Set<String> bgSet, boolean controlEssentials, boolean controlDegrees) throws IOException {
		System.out.println("*-*-*- " + attrib + " -*-*-*-*");
		AttribSet attribSet = this.attribsManager.getAttribSet(attrib);

		aea.analyze(attribSet, opt, bgSet);
		System.out.println("Target average: " + aea.getTargetAverage());
		System.out.println("Reference average: " + aea.getReferenceAverage());
		System.out.println("Wilcoxon both: " + aea.getWilcoxonBoth());
		if (controlEssentials) {
			// The essential-gene list is read from its annotation file on every call that controls
			// for essentials.
			AnnotationDB essentialdb = SimpleAnnotationDB.loadAnnotationDB(
					getRoot() + "annotation/sce/sgd_inviable.txt", "SGD inviable", 1, 2, this.domain);
			Set<String> essential = essentialdb.getAnnotationSet("inviable").getGenes();
			System.out.println("! Controling essentials:");
			aea.analyzeControllingSpecialSet(this.attribsManager.getAttribSet(attrib), opt, bgSet, essential, 1000);
		}
		if (controlDegrees) {
			System.out.println("! Controling degrees:");
			aea.analyzeControllingDegrees(this.attribsManager.getAttribSet(attrib), this.im, opt, bgSet, 1000);
		}

		final int minSideSize = 2;
		for (Module module : sm.getModules()) {
			Set<String> opt1 = CollectionUtil.getOverlap(attribSet.getAllIds(),
					module.getNodeIdentifiersWithProperty("Optimized0"));
			Set<String> opt2 = CollectionUtil.getOverlap(attribSet.getAllIds(),
					module.getNodeIdentifiersWithProperty("Optimized1"));
			if ((opt1.size() < minSideSize) || (opt2.size() < minSideSize)) {
				continue;
			}
			AverageEvaluator averageEval = new AverageEvaluator(attribSet.getMapping());
			float opt1av = averageEval.evaluate(opt1);
			float opt2av = averageEval.evaluate(opt2);
			// Coherence is the squared difference of the side averages and "average all" is their
			// plain mean, regardless of side sizes; side averages 2 and 5 give coherence 9 and
			// average 3.5.
			float coherence = (opt1av - opt2av) * (opt1av - opt2av);
			float averageAll = (opt1av + opt2av) / 2f;
			module.setAttribute(attrib + " average opt1", opt1av);
			module.setAttribute(attrib + " average opt2", opt2av);
			module.setAttribute(attrib + " average all", averageAll);
			module.setAttribute(attrib + " coherence", coherence);
		}
		sm.addSupportedAttribute(attrib + " average opt1");
		sm.addSupportedAttribute(attrib + " average opt2");
		sm.addSupportedAttribute(attrib + " average all");
		sm.addSupportedAttribute(attrib + " coherence");
	}

	/**
	 * Marks pivot genes for each module, computes each module's side-size ratio, and prints pivot
	 * summary counts. With a NaN threshold the search is handed to
	 * ModularAnalysis.findMultiSideNeis using the props side names; otherwise the explicit
	 * threshold pass below is used.
	 */
	public void addPivots(ModuleSet sm, Set<String> essential, Set<String> esPivotsNames,
			Set<String> nonesPivotNames, float thres) {
		if (Float.isNaN(thres)) {
			ModularAnalysis ma = new ModularAnalysis();
			ma.findMultiSideNeis(this.im, sm, this.props, 2, 0.05f, 200);
		}
		int occurances = 0;
		int isWithPivot = 0;
		HashSet<Interactor> pivots = new HashSet<Interactor>();
		for (Module module : sm.getModules()) {
			Collection<Interactor> isPivots = module.getNodesWithProperty("Pivots");
			Collection<Interactor> isOpt1 = new HashSet<Interactor>(module.getNodesWithProperty("Optimized0"));
			Set<String> isOptNames1 = InteractionMap.getIdentifiers(isOpt1);
			Collection<Interactor> isOpt2 = new HashSet<Interactor>(module.getNodesWithProperty("Optimized1"));
			Set<String> isOptNames2 = InteractionMap.getIdentifiers(isOpt2);

			if (!Float.isNaN(thres)) {
				// a pivot needs at least two measured values at or above the threshold with each side
				for (Interactor pivot : this.im.getNodes()) {
					if ((isOpt1.contains(pivot)) || (isOpt2.contains(pivot))) {
						continue;
					}
					// getLastCount is read right after each getMinimumSimilarity call, so the two
					// checks must stay in this order for it to refer to the matching side.
					double weight1 = this.emapValues.getMinimumSimilarity(pivot.getIdentifier(), isOptNames1);
					if (Double.isNaN(weight1) || (weight1 < thres) || (this.emapValues.getLastCount() < 2)) {
						continue;
					}
					double weight2 = this.emapValues.getMinimumSimilarity(pivot.getIdentifier(), isOptNames2);
					if (Double.isNaN(weight2) || (weight2 < thres) || (this.emapValues.getLastCount() < 2)) {
						continue;
					}
					module.addNode(pivot, "Pivots");
				}
			}
			pivots.addAll(module.getNodesWithProperty("Pivots"));
			if (isOpt1.isEmpty() || isOpt2.isEmpty()) {
				continue;
			}
			// Ratio of the smaller side to the larger, always at most 1; sides of 3 and 6 genes
			// give 0.5. Modules with an empty side get no ratio and add nothing to the pivot
			// counts.
			int optsmall = isOpt1.size() < isOpt2.size() ? isOpt1.size() : isOpt2.size();
			int optlarge = isOpt1.size() >= isOpt2.size() ? isOpt1.size() : isOpt2.size();
			float sideratio = optsmall / (float) optlarge;
			module.setAttribute("SideRatio", sideratio);

			occurances += isPivots.size();
			if (!isPivots.isEmpty()) {
				isWithPivot++;
			}

		}
		System.out.println("Modules with pivots: " + isWithPivot);
		// Float division, so an empty module set or an empty pivot set prints NaN or Infinity
		// instead of throwing.
		System.out.println("Average pivots in module: " + (occurances / (float) sm.size()));
		System.out.println("Average modules per pivot: " + (occurances / (float) pivots.size()));
	}

	/**
	 * Converts the tab-delimited score file to binary, cutting each gene title at its first "(" so
	 * "NAME(extra)" becomes "NAME".
	 */
	private void prepareEMapBin() throws IOException {
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(new ArrayList<String>());
		simMat.readTabDelimited(getRoot() + "interactions/sce/EMap/ergData.txt");
		AbstractList<String> newTitles = new ArrayList<String>();
		for (int k = 0; k < simMat.size(); k++) {
			String orf = simMat.getObject(k);
			newTitles.add(orf.split("\\(")[0]);
		}
		simMat.setObjects(newTitles);
		simMat.writeBinary(getRoot() + "interactions/sce/EMap/ergData.bin");
	}

	/**
	 * Fills only the upper triangle (j > i) of corrMat with profile correlations of simMat rows
	 * and writes it to a fixed path; corrMat must list the same genes as simMat in the same order.
	 */
	private void prepareEMapCorrBin(SimilarityMatrix<String> simMat, SimilarityMatrix<String> corrMat)
			throws IOException {
		for (int i = 0; i < simMat.size(); i++) {
			float[] row1 = simMat.getDataRow(i);
			for (int j = i + 1; j < simMat.size(); j++) {
				float[] row2 = simMat.getDataRow(j);
				float profCorr = VecCalc.calcCorrelationCoefficient(row1, row2);
				corrMat.setSimilarity(i, j, profCorr);
			}
		}
		corrMat.writeBinary(getRoot() + "interactions/sce/EMap/ergDataCorrs.bin");
	}

	/**
	 * Over the edges of the given map, which is a parameter and not the field, collects pairs that
	 * have both a score and a correlation and prints their count and the two averages.
	 */
	private void computeInteractionData(InteractionMap im, SimilarityMatrix<String> simMat,
			SimilarityMatrix<String> corrMat) {
		AbstractList<Float> simVals = new ArrayList<Float>();
		AbstractList<Float> corrVals = new ArrayList<Float>();
		for (Interaction e : im.getEdges()) {
			float sim = simMat.getSimilarity(e.getSource().getIdentifier(), e.getTarget().getIdentifier());
			if (Float.isNaN(sim)) {
				continue;
			}
			float corr = corrMat.getSimilarity(e.getSource().getIdentifier(), e.getTarget().getIdentifier());
			if (Float.isNaN(corr)) {
				continue;
			}
			simVals.add(sim);
			corrVals.add(corr);
		}
		float[] simValArr = new float[simVals.size()];
		float[] corrValArr = new float[corrVals.size()];
		for (int k = 0; k < simValArr.length; k++) {
			simValArr[k] = simVals.get(k);
			corrValArr[k] = corrVals.get(k);
		}
		System.out.println("Relevant interactions: " + simValArr.length);
		System.out.println("Average sim: " + VecCalc.average(simValArr));
		System.out.println("Average corr: " + VecCalc.average(corrValArr));
	}

	/**
	 * Collects, for every gene pair i < j with a GO similarity, a nonzero score and a defined
	 * profile correlation, those three values, then prints the Pearson correlation between each
	 * two of the three lists. The GO ontology and mapping come from inherited ScriptBase fields.
	 */
	private void computeGOSimilarities(SimilarityMatrix<String> simMat, SimilarityMatrix<String> corrMat) {
		float[] valArr = simMat.getSimilaritiesArray();
		GOSimilarityAnalysis goSim = new GOSimilarityAnalysis(this._bpont, this._bpmapping,
				CorrelationType.FUNCTIONAL_RESKIK_SIMILARITY,
				SemanticSimilarity.GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY);
		// The buffers are sized by the full similarity array and only the first count entries are
		// filled; they are copied into exact-length arrays below.
		float[] someEmapVals = new float[valArr.length];
		float[] someEmapCorrVals = new float[valArr.length];
		float[] someGOVals = new float[valArr.length];
		System.out.println("Generating similarity matrices...");
		int count = 0;
		for (int i = 0; i < simMat.size(); i++) {
			System.out.println(i);
			String id1 = simMat.getObject(i);
			boolean res = goSim.setReference(id1);
			// A gene with no GO data is reported, and its row is still scanned; pairs whose GO
			// similarity is NaN are skipped inside the loop.
			if (!res) {
				System.out.println("Error finding GO for " + id1);
			}
			float[] row1 = simMat.getDataRow(i);
			for (int j = (i + 1); j < simMat.size(); j++) {
				String id2 = simMat.getObject(j);
				float v = goSim.getSimilarity(id2);
				if (Float.isNaN(v)) {
					continue;
				}
				float emapVal = simMat.getSimilarity(i, j);
				// Pairs scored exactly 0 are left out along with the NaN cases.
				if (emapVal == 0) {
					continue;
				}
				float[] row2 = simMat.getDataRow(j);
				float profCorr = VecCalc.calcCorrelationCoefficient(row1, row2);
				if (Float.isNaN(profCorr)) {
					continue;
				}
				someEmapCorrVals[count] = profCorr;
				someGOVals[count] = v;
				someEmapVals[count] = emapVal;
				count++;
			}
		}
		float[] trimmedGOVals = new float[count];
		float[] trimmedEMapVals = new float[count];
		float[] trimmedEMapCorrVals = new float[count];
		for (int k = 0; k < trimmedGOVals.length; k++) {
			trimmedGOVals[k] = someGOVals[k];
			trimmedEMapVals[k] = someEmapVals[k];
			trimmedEMapCorrVals[k] = someEmapCorrVals[k];
		}
		System.out.println("Matched both similarities for: " + count);
		SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(null, CorrelationType.PEARSON_CORRELATION);
		System.out.println("Correlation between GO and direct: "
				+ pearson.getSimilarity(trimmedGOVals, trimmedEMapVals));
		System.out.println("Correlation between direct and corrs: "
				+ pearson.getSimilarity(trimmedEMapVals, trimmedEMapCorrVals));
		System.out.println("Correlation between corrs and GO: "
				+ pearson.getSimilarity(trimmedGOVals, trimmedEMapCorrVals));
	}

	/**
	 * Writes one line per annotation set: title, size, and the attribute average over the set's
	 * genes that have a value for the attribute.
	 */
	public void writeAnnotationAttribAverages(String filename, String attribName, AnnotationDB db) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		AttribSet attribSet = this.attribsManager.getAttribSet(attribName);
		AverageEvaluator avEval = new AverageEvaluator(attribSet.getMapping());
		for (AnnotationSet as : db.getAnnotationSets()) {
			bw.write(as.getTitle() + "\t" + as.size() + "\t"
					+ avEval.evaluate(CollectionUtil.getOverlap(as.getGenes(), attribSet.getAllIds())) + "\n");
		}
		bw.close();
	}

	/**
	 * Loads two gene lists by name, turns them into two modules, replaces the shared bgSet with
	 * the second list, and runs a function dissection on the first list using the first annotation
	 * database. The bgSet change stays in place for every analysis run later.
	 */
	public Set<String> analyzeSegreData() throws IOException {
		Set<String> segreIds = loadGeneNameList(getRoot() + "misc/MetabolicInSilico/Segre06Aggravating.txt");
		System.out.println("Segre genes: " + segreIds.size());
		Set<String> segreBG = loadGeneNameList(getRoot() + "misc/MetabolicInSilico/Segre06BGset.txt");
		System.out.println("Segre bgset: " + segreBG.size());
		ModuleSet sm = new ModuleSet("Segre");
		sm.addModule(new Module("Aggravated genes", this.im, this.im.getOrAddInteractors(segreIds)));
		sm.addModule(new Module("All genes", this.im, this.im.getOrAddInteractors(segreBG)));
		this.bgSet = segreBG;

		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, false);
		aea.dissectFunctionsInSet("segre_dis_functions.txt", this.attribsManager.getAttribSet("mRNA half-life"),
				this.paths.getDB(0), segreIds, segreBG, 3, 0.05f);
		return segreIds;
	}

	/**
	 * Blank lines are skipped and names unknown to domain are reported on stderr and dropped; the
	 * set collapses names that resolve to the same identifier.
	 */
	public Set<String> loadGeneNameList(String filename) throws IOException {
		AbstractList<String> inGenes = OutputUtilities.readIds(filename);
		Set<String> inIds = new HashSet<String>();
		for (String gene : inGenes) {
			if (gene.equals("")) {
				continue;
			}
			GeneDBEntry entry = this.domain.getEntry(gene);
			if (entry == null) {
				System.err.println("Error finding gene " + gene);
				continue;
			}
			inIds.add(entry.getIdentifier());
		}
		return inIds;
	}

	/**
	 * Loads phenotype profiles with missing values estimated as zero, standardizes them, and
	 * returns dot-product similarities restricted to the E-MAP genes; it also keeps the profiles
	 * in phenoData.
	 */
	public SimilarityMatrix<String> analyzePhenotypeCoherence(ModuleSet sm, int iters, int minSideNodes)
			throws IOException {
		System.out.println("Analyzing coherence of phenotype profiles...");
		this.phenoData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "phenotypes/sce/scePhenotypeProfile.tab", this.phenoData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		standardize(this.phenoData);
		this.phenoData.setName("Phenotypes");
		final SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(this.phenoData, CorrelationType.DOT_PRODUCT);
		return sca.getSimilarityMatrix(this.emapValues.getObjects());
	}

	/**
	 * For each listed expression dataset, builds a thresholded attribute set through
	 * GIFoesBenchmark, registers it in attribsManager and returns the set names in dataset order.
	 * attribsManager must already be loaded.
	 */
	public AbstractList<String> constructExpressionSets() throws IOException {
		final float thres = 1.0f;

		final ArrayList<String> outList = new ArrayList<String>();
		final String[] arrs = new String[] { "Gasch00", "Causton01", "Spellman98", "Hughes00", "Mnaimneh04",
				"ORourke04", "Robertson00" };
		for (String arr : arrs) {
			ExtendedDataMatrix expData = loadSCEData(arr, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			SimpleAttribSet attribSet = GIFoesBenchmark.constructExpressionAttribSet(arr, expData, thres);
			this.attribsManager.addAttribSet(attribSet);
			outList.add(attribSet.getSetName());
		}

		return outList;
	}

	/**
	 * Runs the permuter 1000 times against the same target copy and writes, per iteration, the
	 * RMSD and the count of identical cells between the original matrix and the permuted one.
	 */
	public void analyzePermuter() throws IOException {
		SimilarityMatrix<String> tempMat = this.emapValues.getCopy();
		BufferedWriter bwPermuterBench = OutputUtilities.openOutput("permuterBench.txt");
		for (int i = 0; i < 1000; i++) {
			SimilarityMatrixPermuter permuter = new SimilarityMatrixPermuter();
			permuter.permute(this.emapValues, tempMat, 10, 1000);
			double rmsd = this.emapValues.calculateRMSD(tempMat);
			bwPermuterBench.write(i + "\t");
			bwPermuterBench.write(rmsd + "\t");
			int idenCells = this.emapValues.calculateIdenticalCells(tempMat);
			bwPermuterBench.write(idenCells + "\t");
			bwPermuterBench.write('\n');
		}
		bwPermuterBench.close();
	}

	/**
	 * Converts a wide text table into the binary score matrix: header columns from index 4 on name
	 * genes, and data row i fills matrix row i, so rows must come in the same gene order as the
	 * columns.
	 */
	public void prepareKroganDNAFile() throws IOException {
		BufferedReader br = OutputUtilities
				.openInput(getRoot() + "interactions/sce/EMap/DNA and Tran 07-21-06b.txt");
		String header = br.readLine();
		String[] headerToks = header.split("\t");
		AbstractList<String> geneNames = new ArrayList<String>();
		Set<String> distinctNames = new HashSet<String>();
		for (int k = 4; k < headerToks.length; k++) {
			// The gene name is the part before " - "; unknown names are kept as written after an
			// error message.
			String geneName = headerToks[k].split(" - ")[0].trim();
			GeneDBEntry entry = this.domain.getEntry(geneName);
			if (entry == null) {
				System.err.println("Error finding entry for " + headerToks[k]);
			}
			String geneID = (entry != null) ? entry.getIdentifier() : geneName;
			// Repeated ids get "*" appended until unique, so a second X becomes X* and a third
			// X**.
			while (distinctNames.contains(geneID)) {
				System.out.println("Duplicate name " + geneID);
				geneID += "*";
			}
			geneNames.add(geneID);
			distinctNames.add(geneID);
		}
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(geneNames);
		// Cells start as NaN so any cell the input never reaches stays missing.
		simMat.fill(Float.NaN);
		String line;
		int i = 0;
		for (line = br.readLine(); line != null; line = br.readLine()) {
			String[] toks = line.split("\t");
			for (int k = 4; k < headerToks.length; k++) {
				int j = k - 4;
				// A short row stops early and leaves its remaining cells NaN.
				if (k >= toks.length) {
					break;
				}
				String str = toks[k].trim();
				if (str.equals("")) {
					simMat.setSimilarity(i, j, Float.NaN);
					continue;
				}
				float newVal = Float.parseFloat(str);
				float prev = simMat.getSimilarity(i, j);
				// A cell that already holds a nonzero, non-NaN value must agree with the new one,
				// otherwise IllegalStateException stops the conversion; earlier zero or NaN values
				// may be overwritten.
				if (((prev != 0) && (!Float.isNaN(prev))) && (prev != newVal)) {
					throw new IllegalStateException("Someting wrong with the input matrix");
				}
				simMat.setSimilarity(i, j, newVal);
			}
			i++;
		}
		br.close();
		simMat.writeTabDelimited(getRoot() + "interactions/sce/EMap/chromBio.txt");
		simMat.writeBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
	}

	/**
	 * Opens a saved session, keeps only modules of 2 to 100 genes in its first module set, and
	 * starts the viewer.
	 */
	public void loadFullSession() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession("sessions/chromBioRenamed3.zip", new ProgressManager(false), false);
		applic.getSubsetManager(0).filterBySize(2, 100);
		applic.startViewer();
	}

	/**
	 * Exports the module map for a graph tool: a SIF of applic's second module set after dropping
	 * nodes of degree below 1 in im, a node attribute file with module sizes, and an edge
	 * attribute file for each module pair that has a union module in smPairs. Edge names use the
	 * form "a (gl) b".
	 */
	public void writeModuleMapCytoscape(ModuleSet sm, ModuleSet smModuleMap, ModuleSet smPairs) throws IOException {
		ModuleSet moduleMap = this.applic.getSubsetManager(1);
		moduleMap.removeBelowDegree(this.im, 1);
		new SIFParser().writeInteractingSubset("emapModuleMap.sif", moduleMap.getSubset(0));
		BufferedWriter bw = OutputUtilities.openOutput("emapModuleMap.noa");
		bw.write("ID\tSize\tReducedFitness\n");
		for (Module module : this.applic.getSubsetManager(0).getModules()) {
			bw.write(module.getTitle() + "\t" + module.size() + "\n");
		}
		bw.close();

		bw = OutputUtilities.openOutput("emapModuleMap.eda");
		bw.write("ID\tGOSimCoherenceBetween\tE-MAP average\n");
		for (int i = 0; i < sm.size(); i++) {
			Module module1 = sm.getSubset(i);
			for (int j = 0; j < i; j++) {
				Module module2 = sm.getSubset(j);
				// Pairs are found by rebuilding the union title in the "Union of [a, b]" form with
				// module1 first, which matches generateModuleMap's pairs only when both methods
				// walk the modules in the same order.
				Module pair = smPairs.getSubset("Union of [" + module1.getTitle() + ", "
						+ module2.getTitle() + "]");
				if (pair == null) {
					continue;
				}
				bw.write(module1.getTitle() + " (gl) " + module2.getTitle() + "\t");
				bw.write(pair.getAttribute("GOSimCoherenceBetween") + "\t");
				bw.write(pair.getAttribute("E-MAP average") + "\n");
			}
		}
		bw.close();
	}

	/**
	 * Loads a session, takes over its map, species, gene database and annotations, and keeps only
	 * its first module set. It then pulls foe flags and foe weights out of a weight manager loaded
	 * from an older session, builds the module map from them, and saves the result over the
	 * session file it loaded.
	 */
	public void loadRenamedSession() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession("sessions/chromBioRenamed2.zip", new ProgressManager(false), true);
		this.im = applic.getInteractionMap();
		this.species = applic.getSpecies();
		this.domain = (SGDGeneDB) applic.getGeneDB();
		this.paths = applic.getAnnotationDBs();

		AbstractList<ModuleSet> smList = new ArrayList<ModuleSet>(Arrays.asList(applic.getSubsetManagers()));
		// Removal starts at index 1 over a copy of the list, so the first module set is the one
		// kept.
		for (int k = 1; k < smList.size(); k++) {
			applic.removeSubsetManager(smList.get(k));
		}
		this.emapValues = new SimilarityMatrix<String>(new ArrayList<String>());
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		AbstractList<ModuleSet> oldSMs = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> oldCWMs = new ArrayList<CustomWeightManager>();
		SubsetAnalyzer.loadModuleSets("sessions/chromBioCorrs2.session", true, applic.getInteractionMap(), oldSMs,
				oldCWMs);

		ModuleSet sm1 = applic.getSubsetManager(0);
		CustomWeightManager cwm1 = oldCWMs.get(0);
		// Both matrices are fetched before the four entries are removed from the manager, and they
		// are used by generateModuleMap below.
		SimilarityMatrix<String> foeFlags = cwm1.getWeights("Foe flags");
		SimilarityMatrix<String> foeWeights = cwm1.getWeights("Foe Weights");
		cwm1.remove("Mate Weights");
		cwm1.remove("Foe Weights");
		cwm1.remove("Non Weights");
		cwm1.remove("Foe flags");

		AbstractList<ModuleSet> syntheticModuleSMs = generateModuleMap("Synthetic", sm1, foeFlags, foeWeights);
		for (ModuleSet syntheticSM : syntheticModuleSMs) {
			applic.addModuleSet(syntheticSM, null);
		}
		CustomWeightManager[] managers = new CustomWeightManager[5];
		managers[0] = cwm1;
		managers[2] = cwm1;
		managers[4] = cwm1;
		applic.setCustomWeights(managers);
		// Writes to the same path that was loaded, replacing that file.
		applic.saveSession("sessions/chromBioRenamed2.zip", new ProgressManager(false));
		applic.startViewer();
	}

	public void loadRenamedSessionWithWeights() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession("sessions/chromBioRenamed2.zip", new ProgressManager(false), true);
		applic.startViewer();
	}

	/**
	 * Loads module sets from a session into a fresh map, keeps modules of 2 to 700 genes, renames
	 * them 1, 2, 3... in iteration order, and writes them to temp.txt through writeClick.
	 */
	public void prepareForJoe() throws IOException {
		InteractionMap im = new InteractionMap("-");
		AbstractList<CustomWeightManager> tempCWMs = new ArrayList<CustomWeightManager>();
		AbstractList<ModuleSet> tempSMs = new ArrayList<ModuleSet>();
		SubsetAnalyzer.loadModuleSets("sessions/chromBioCorrsOldNotConnected.session", false, im, tempSMs, tempCWMs);
		ModuleSet sm = tempSMs.get(0);
		sm.filterBySize(2, 700);
		int count = 1;
		for (Module m : sm.getModules()) {
			m.setName(String.valueOf(count++));
		}
		sm.writeClick("temp.txt");

	}

	public void prepareForAriel() throws IOException {
		// Maps the second column of the annotation table to its first; in the TreeMap a repeated
		// key keeps the last row's value.
		Map<String, String> ids = new TreeMap<String, String>();
		for (String[] row : OutputUtilities.readStringTable(
				"R:\\projects\\emap\\MSB\\data files\\annotations2.txt", false)) {
			ids.put(row[1], row[0]);
		}
		BufferedWriter bw = OutputUtilities
				.openOutput("R:\\projects\\emap\\MSB\\data files\\CMPs_numbers.txt");
		// Each input row names two modules; names are trimmed before lookup, and an unknown name
		// is reported and written as "null", which is what string concatenation prints for the
		// null that get returns.
		for (String[] cmp : OutputUtilities.readStringTable("R:\\projects\\emap\\MSB\\data files\\CMPs.txt", false)) {
			if (!ids.containsKey(cmp[0].trim())) {
				System.out.println("Unknown module " + cmp[0]);
			}
			if (!ids.containsKey(cmp[1].trim())) {
				System.out.println("Unknown module " + cmp[1]);
			}
			bw.write(ids.get(cmp[0].trim()) + "\t" + ids.get(cmp[1].trim()) + "\n");
		}
		bw.close();
	}

	/**
	 * Runs only the table-mapping step, which needs none of the shared fields to be loaded.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeEMap script = new AnalyzeEMap();
		script.prepareForAriel();

	}

	/**
	 * Averages the scores of genetic-map edges that have a measured score, separately for lethal
	 * and sick edges; an edge with both types counts in both averages, and a type with no edges
	 * prints NaN from 0/0.
	 */
	public void analyzeGIEmapValues() {
		double slSum = 0, ssSum = 0;
		int slCount = 0, ssCount = 0;
		for (Interaction e : this.geneticMap.getEdges()) {
			String id1 = e.getSource().getIdentifier();
			String id2 = e.getTarget().getIdentifier();
			float sim = this.emapValues.getSimilarity(id1, id2);
			if (Float.isNaN(sim)) {
				continue;
			}
			if (e.hasType(InteractionType.GENETIC_LETHAL)) {
				slSum += sim;
				slCount++;
			}
			if (e.hasType(InteractionType.GENETIC_SICK)) {
				ssSum += sim;
				ssCount++;
			}
		}
		System.out.println("Average EMAP for " + slCount + " lethal interactions: " + (slSum / slCount));
		System.out.println("Average EMAP for " + ssCount + " sick interactions: " + (ssSum / ssCount));
	}

	public void showBMPs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, null) is undefined\n");
	}

	/**
	 * Builds one module per MIPS complex from its members that are in the score matrix, keeping
	 * complexes whose member count lies in [minSize, maxSize], both ends inclusive.
	 */
	public ModuleSet generateComplexesSolution(int minSize, int maxSize) {
		ModuleSet sm = new ModuleSet("Complexes");
		SimpleAnnotationDB db = (SimpleAnnotationDB) this.paths.getDB("MIPS complexes");
		for (AnnotationSet set : db.getAnnotationSets()) {
			Set<Interactor> nodes = this.im.getInteractors(
					CollectionUtil.getOverlap(this.emapValues.getObjectSet(), set.getGeneIds()));
			if ((nodes.size() < minSize) || (nodes.size() > maxSize)) {
				continue;
			}
			sm.addModule(new Module(set.getTitle(), this.im, nodes));
		}
		return sm;
	}

	/**
	 * For each gene, takes its measured scores with every partner that has an attribute value,
	 * computes the Spearman correlation between those scores and the partners' attribute values,
	 * and keeps the correlation and its p-value. Genes are then ordered by correlation; the size
	 * highest and size lowest become two modules, which are added to sm and returned.
	 */
	public Module[] testCorrelationWithAttribute(ModuleSet sm, String attrib, int size) {
		AttribSet mrnaHalfLife = this.attribsManager.getAttribSet(attrib);
		float[] scores = new float[this.emapValues.size()];
		float[] pvalues = new float[this.emapValues.size()];
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null, CorrelationType.SPEARMAN_CORR);
		for (int i = 0; i < this.emapValues.size(); i++) {
			AbstractList<Float> temp1 = new ArrayList<Float>();
			AbstractList<Float> temp2 = new ArrayList<Float>();
			for (int j = 0; j < this.emapValues.size(); j++) {
				String id = this.emapValues.getObject(j);
				if (!mrnaHalfLife.contains(id)) {
					continue;
				}
				if (!Float.isNaN(this.emapValues.getSimilarity(i, j))) {
					temp1.add(this.emapValues.getSimilarity(i, j));
					temp2.add(mrnaHalfLife.getAttrib(id));
				}
			}
			float[] f1 = new float[temp1.size()];
			float[] f2 = new float[temp1.size()];
			for (int k = 0; k < f1.length; k++) {
				f1[k] = temp1.get(k);
				f2[k] = temp2.get(k);
			}
			scores[i] = ca.getCorrelation(f1, f2);
			pvalues[i] = ca.getPValue();
		}
		// ranks holds gene indices in correlation order, so ranks[k] is the matrix index of the
		// gene at position k; if size exceeds half the gene count, the high and low groups share
		// genes.
		int[] ranks = VecCalc.sortWithRanks(scores);
		Set<String> sigHigh = new HashSet<String>();
		System.out.println("***** " + attrib + " *********");
		for (int k = ranks.length - 1; k >= (ranks.length - size); k--) {
			String id = this.emapValues.getObject(ranks[k]);
			System.out.print(this.im.getInteractor(id).getSymbol() + ": " + scores[k] + "\t" + pvalues[ranks[k]] + "\n");
			sigHigh.add(id);
		}
		Set<String> sigLow = new HashSet<String>();
		for (int k = 0; k < size; k++) {
			String id = this.emapValues.getObject(ranks[k]);
			System.out.print(this.im.getInteractor(id).getSymbol() + ": " + scores[k] + "\t" + pvalues[ranks[k]] + "\n");
			sigLow.add(id);
		}
		Module isHigh = new Module("high with " + attrib, this.im, this.im.getInteractors(sigHigh));
		Module isLow = new Module("low with " + attrib, this.im, this.im.getInteractors(sigLow));
		sm.addModule(isHigh);
		sm.addModule(isLow);
		return new Module[] { isHigh, isLow };
	}

	/**
	 * Collects genes outside ids that have more than minCount partners in ids scoring below thres
	 * (strictly more, so minCount 2 needs 3); NaN scores fail the comparison and never count.
	 */
	public void findMultiSyntheticWithSet(ModuleSet sm, Set<String> ids, int minCount, float thres) {
		Set<String> found = new HashSet<String>();
		for (Object o : this.emapValues.getObjects()) {
			String id1 = (String) o;
			if (ids.contains(id1)) {
				continue;
			}
			int count = 0;
			for (String id2 : ids) {
				float sim = this.emapValues.getSimilarity(id1, id2);
				if (sim < thres) {
					count++;
				}
			}
			if (count > minCount) {
				found.add(id1);
			}
		}
		sm.addModule(new Module("Highly synthenic", this.im, this.im.getInteractors(found)));
	}

	/**
	 * Reads a tab table, takes the natural log of every value (an unparsable value becomes NaN),
	 * and writes one row per gene name listed in the first column. Rows with no defined value are
	 * dropped.
	 */
	public void prepareHTZ1File() throws IOException {
		BufferedReader br = OutputUtilities.openInput("E:\\MyTemp\\HTZ1_chip.txt");
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String line = br.readLine();
		String[] toks = line.split("\t");
		String[] headers = new String[toks.length - 1];
		for (int k = 0; k < headers.length; k++) {
			headers[k] = toks[k + 1];
		}
		data.setConditionTitles(headers);
		for (line = br.readLine(); line != null; line = br.readLine()) {
			toks = line.split("\t");
			if (toks[0].equals("")) {
				continue;
			}
			float[] prof = new float[toks.length - 1];
			int found = 0;
			for (int k = 0; k < prof.length; k++) {
				try {
					// log(0) gives negative infinity, which counts as found, while a negative
					// value gives NaN and does not.
					prof[k] = (float) Math.log(Float.parseFloat(toks[k + 1]));
					if (!Float.isNaN(prof[k])) {
						found++;
					}
				} catch (NumberFormatException exp) {
					prof[k] = Float.NaN;
				}
			}
			if (found > 0) {
				// The first field can hold several space-separated names; parts starting with "("
				// are skipped and every other name gets its own row with the same profile.
				for (String tok : toks[0].split(" ")) {
					tok = tok.trim();
					if (tok.equals("")) {
						continue;
					}
					if (tok.charAt(0) == '(') {
						continue;
					}
					GeneDBEntry entry = this.domain.getEntry(tok);
					if (entry != null) {
						data.addRow(tok, entry.getName(), prof);
					} else {
						data.addRow(tok, tok, prof);
					}
				}
			}
		}
		br.close();
		writeDataTextFile(getRoot() + "chip-chip/sce/HTZ1_chip.txt", data);
	}

	/**
	 * Counts pairs of essential genes in the matrix (i < j) whose score is missing versus measured
	 * and prints the missing count and fraction; with no such pairs the fraction is NaN.
	 */
	public void analyzeMissingBetweenEssential() {
		AnnotationSet essential = this.paths.getDB("SGD inviable").getAnnotationSet("inviable");
		int missing = 0;
		int found = 0;
		for (int i = 0; i < this.emapValues.size(); i++) {
			String id1 = this.emapValues.getObject(i);
			if (essential.containsGene(id1)) {
				for (int j = (i + 1); j < this.emapValues.size(); j++) {
					String id2 = this.emapValues.getObject(j);
					if (essential.containsGene(id2)) {
						if (Float.isNaN(this.emapValues.getSimilarity(i, j))) {
							missing++;
						} else {
							found++;
						}
					}
				}
			}
		}
		float frac = missing / (float) (missing + found);
		System.out.println("Missing values between essential genes: " + missing + ", " + frac);
	}

	/**
	 * For every pair of MIPS phenotype categories with 3 to 100 genes, a category paired with
	 * itself included, counts measured cross-category scores above 3 versus the rest and writes
	 * the fraction when more than 10 scores were measured. It then prints the same fraction over
	 * the whole matrix for comparison.
	 */
	public void checkPhenotypePredictability() throws IOException {
		AnnotationDB phenotypes = this.paths.getDB("MIPS phenotypes");
		// Restricting the database changes it inside paths, so later analyses see only background
		// genes in it.
		phenotypes.restrictToGenes(this.bgSet);
		AbstractList<AnnotationSet> phenos = new ArrayList<AnnotationSet>(phenotypes.getAnnotationSets());
		BufferedWriter bw = OutputUtilities.openOutput("predictabilities.txt");
		int testedCount = 0;
		for (int i = 0; i < phenos.size(); i++) {
			AnnotationSet pheno1 = phenos.get(i);
			if ((pheno1.size() < 3) || (pheno1.size() > 100)) {
				continue;
			}
			testedCount++;
			for (int j = i; j < phenos.size(); j++) {
				AnnotationSet pheno2 = phenos.get(j);
				if ((pheno2.size() < 3) || (pheno2.size() > 100)) {
					continue;
				}
				int slCount = 0;
				int nonSlCount = 0;
				for (String id1 : pheno1.getGeneIds()) {
					for (String id2 : pheno2.getGeneIds()) {
						float val = this.emapValues.getSimilarity(id1, id2);
						if (Float.isNaN(val)) {
							continue;
						}
						if (val > 3) {
							slCount++;
						} else {
							nonSlCount++;
						}
					}
				}
				if ((slCount + nonSlCount) > 10) {
					float frac = slCount / (float) (slCount + nonSlCount);
					bw.write(pheno1.getTitle() + "\t" + pheno2.getTitle() + "\t" + slCount + "\t" + nonSlCount
							+ "\t" + frac + "\n");
				}
			}
		}
		int slCount = 0;
		int nonSlCount = 0;
		for (int i = 0; i < this.emapValues.size(); i++) {
			for (int j = i + 1; j < this.emapValues.size(); j++) {
				float sim = this.emapValues.getSimilarity(i, j);
				if (Float.isNaN(sim)) {
					continue;
				}
				if (sim > 3) {
					slCount++;
				} else {
					nonSlCount++;
				}
			}
		}
		float frac = slCount / (float) (slCount + nonSlCount);
		System.out.println("General ratio is " + frac);
		bw.close();
	}

	/**
	 * Adds every matrix gene as a node and an edge for each pair scoring below thres; with thres
	 * -3 a score of -4.2 adds an edge, -2 does not, and NaN never does.
	 */
	public InteractionMap buildFalseGIMap(float thres) {
		InteractionMap falseIM = new InteractionMap("False net");
		InteractionSource source = new InteractionSource("-", "-", InteractionType.GENETIC_LETHAL, "-", "-", "-", "-");
		for (int i = 0; i < this.emapValues.size(); i++) {
			String id1 = this.emapValues.getObject(i);
			falseIM.getOrAddInteractor(id1);
			for (int j = 0; j < i; j++) {
				if (this.emapValues.getSimilarity(i, j) < thres) {
					String id2 = this.emapValues.getObject(j);
					falseIM.addInteractionSource(id1, id2, source, false, "-");
				}
			}
		}
		return falseIM;
	}

	/**
	 * Gathers deletion-expression profiles for E-MAP genes from every dataset in the index table,
	 * writes per-profile stats and the deletion-compendium rows of genes still uncovered, and then
	 * computes two pairwise matrices over covered genes. One holds the average Spearman
	 * correlation and the other -ln of the average windowed Wilcoxon p-value, capped at 100; they
	 * are saved as huSims.bin and huWilcs.bin, which analyzeEMapVsExpressionSimilarity reads.
	 */
	public void generateCompendiumSimilarities() throws IOException {
		HashSet<String> containedORFs = new HashSet<String>();
		AbstractList<Map<String, Float>> compendium = new ArrayList<Map<String, Float>>();
		AbstractList<String> compendiumIds = new ArrayList<String>();
		HashMap<String, Set<Integer>> id2ind = new HashMap<String, Set<Integer>>();
		BufferedWriter bwStats = OutputUtilities.openOutput("compendium_sources.txt");
		String[][] indexTable = OutputUtilities.readStringTable(
				getRoot() + "expression/sce/EMapCompendium/index.txt", true);
		for (int k = 0; k < indexTable.length; k++) {
			if (indexTable.length < 1) {
				continue;
			}
			ExtendedDataMatrix expData = loadSCEData(indexTable[k][0],
					MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
			HashSet<String> thisORFs = new HashSet<String>();
			String[] newTitles = new String[expData.sizeConditions()];
			for (int j = 0; j < expData.sizeConditions(); j++) {
				// Condition titles are reduced to their first word, stripped of quotes and
				// upper-cased before gene lookup.
				String id = expData.getConditionTitle(j).split(" ")[0].trim().replace("\"", "").toUpperCase();
				GeneDBEntry entry = null;
				entry = this.domain.getEntry(id);
				if (entry == null) {
					System.out.println("Unrecognized: " + id);
				} else {
					id = entry.getIdentifier();
					newTitles[j] = id;
					if (this.emapValues.contains(id)) {
						thisORFs.add(id);
						if (!id2ind.containsKey(id)) {
							id2ind.put(id, new HashSet<Integer>());
						}
						// A gene can have several profile columns across datasets; id2ind keeps
						// all their positions in compendium, and all pairs of them are averaged
						// later.
						id2ind.get(id).add(compendiumIds.size());
						compendiumIds.add(id);
						Map<String, Float> thisMap = new HashMap<String, Float>();
						for (int i = 0; i < expData.sizeProbes(); i++) {
							float[] prof = expData.getDataRow(i);
							// NaN and infinite values are left out of the per-profile map, so
							// later comparisons use only probes with finite values in both
							// profiles.
							if (Float.isNaN(prof[j]) || Float.isInfinite(prof[j])) {
								continue;
							}
							thisMap.put(expData.getProbeId(i), prof[j]);
						}
						compendium.add(thisMap);
						bwStats.write(id + "\t" + entry.getName() + "\t" + indexTable[k][0] + "\t" + thisMap.size()
								+ "\n");
					}
				}
			}
			System.out.println(indexTable[k][0] + " - " + thisORFs.size() + " contained ORFs");
			containedORFs.addAll(thisORFs);
		}
		bwStats.close();
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		String[][] delTable = OutputUtilities.readStringTable(
				getRoot() + "expression/sce/EMapCompendium/Deletion_Compendium.all", true);
		int togo = 0;
		for (int k = 0; k < delTable.length; k++) {
			String id = delTable[k][0];
			// Genes present in originalEMAP but absent from every dataset are copied from the
			// deletion compendium to temp.txt.
			if (this.originalEMAP.getObjectMap().containsKey(id) && (!containedORFs.contains(id))) {
				for (int j = 0; j < delTable[k].length; j++) {
					bw.write(delTable[k][j] + "\t");
				}
				bw.write("\n");
				togo++;
			}
		}
		bw.close();
		System.out.println(togo + " ORFs to go");
		AbstractList<String> idList = new ArrayList<String>(id2ind.keySet());
		SimilarityMatrix<String> spearmans = new SimilarityMatrix<String>(idList);
		SimilarityMatrix<String> wilcs = new SimilarityMatrix<String>(idList);
		for (int i = 0; i < idList.size(); i++) {
			System.out.println(i);
			String id1 = idList.get(i);
			for (int j = i + 1; j < idList.size(); j++) {
				String id2 = idList.get(j);
				float sumSpearman = 0;
				double sumWilc = 0;
				int count = 0;
				for (Integer ind1 : id2ind.get(id1)) {
					Map<String, Float> map1 = compendium.get(ind1);
					for (Integer ind2 : id2ind.get(id2)) {
						Map<String, Float> map2 = compendium.get(ind2);
						sumSpearman += computeMapsCorrelation(map1, map2);
						sumWilc += computeMapsWilcoxon(map1, map2, 500);
						count++;
					}
				}
				float avSpearman = sumSpearman / count;
				double avWilc = sumWilc / count;
				spearmans.setSimilarity(id1, id2, avSpearman);
				// An average p-value of 1e-5 gives about 11.5; a zero average would be infinite,
				// and the cap turns it into 100.
				float score = (float) -Math.log(avWilc);
				if (score > 100) {
					score = 100;
				}
				wilcs.setSimilarity(id1, id2, score);
			}
		}
		spearmans.writeBinary("huSims.bin");
		wilcs.writeBinary("huWilcs.bin");
	}

	/**
	 * Spearman correlation between two profiles over the probe ids they share, computed from the
	 * ranks of each profile.
	 */
	public float computeMapsCorrelation(Map<String, Float> map1, Map<String, Float> map2) {
		Set<String> ov = CollectionUtil.getOverlap(map1.keySet(), map2.keySet());
		float[] prof1 = new float[ov.size()];
		float[] prof2 = new float[ov.size()];
		int count = 0;
		for (String id : ov) {
			prof1[count] = map1.get(id);
			prof2[count] = map2.get(id);
			count++;
		}
		float[] ranks1 = VecCalc.calcRanks(prof1);
		float[] ranks2 = VecCalc.calcRanks(prof2);
		return (float) StatUtils.calculateSpearman(ranks1, ranks2)[0];
	}

	/**
	 * Looks at both extremes of each profile: the windowSize lowest and highest probes by one
	 * profile's order, with their ranks taken in the other profile. Each of the four rank sums is
	 * tested with a Wilcoxon rank-sum test and the smallest p-value is returned. The profiles must
	 * share at least windowSize probes, otherwise the window loops index past the arrays.
	 */
	public float computeMapsWilcoxon(Map<String, Float> map1, Map<String, Float> map2, int windowSize) {
		Set<String> ov = CollectionUtil.getOverlap(map1.keySet(), map2.keySet());
		float[] prof1 = new float[ov.size()];
		float[] prof2 = new float[ov.size()];
		int count = 0;
		for (String id : ov) {
			prof1[count] = map1.get(id);
			prof2[count] = map2.get(id);
			count++;
		}
		float[] ranks1 = VecCalc.calcRanks(prof1);
		float[] ranks2 = VecCalc.calcRanks(prof2);
		int[] sortedRanks1 = VecCalc.sortWithRanks(prof1);
		int[] sortedRanks2 = VecCalc.sortWithRanks(prof2);
		float rankSum1down = 0;
		for (int i = 0; i < windowSize; i++) {
			// Each rank is raised by 1 before summing.
			rankSum1down += ranks1[sortedRanks2[i]] + 1;
		}
		float rankSum1up = 0;
		for (int i = 0; i < windowSize; i++) {
			rankSum1up += ranks1[sortedRanks2[sortedRanks2.length - 1 - i]] + 1;
		}
		float rankSum2down = 0;
		for (int i = 0; i < windowSize; i++) {
			rankSum2down += ranks2[sortedRanks1[i]] + 1;
		}
		float rankSum2up = 0;
		for (int i = 0; i < windowSize; i++) {
			rankSum2up += ranks2[sortedRanks1[sortedRanks1.length - 1 - i]] + 1;
		}
		double pval1down = NonParamTests.wilcoxonRankSumTest(ov.size(), windowSize, (int) rankSum1down, 3);
		double pval1up = NonParamTests.wilcoxonRankSumTest(ov.size(), windowSize, (int) rankSum1up, 3);
		double pval2down = NonParamTests.wilcoxonRankSumTest(ov.size(), windowSize, (int) rankSum2down, 3);
		double pval2up = NonParamTests.wilcoxonRankSumTest(ov.size(), windowSize, (int) rankSum2up, 3);
		return VecCalc.getMin(
				new float[] { (float) pval1up, (float) pval1down, (float) pval2up, (float) pval2down });
	}

	/**
	 * Builds a matrix over E-MAP genes that appear in the deletion data either as a deleted gene
	 * (condition) or as a measured gene (probe). Each cell holds the strongest effect seen between
	 * the two, with values of magnitude below 0.75 set to 0.
	 */
	public void generateHuTargetEffects() throws IOException {
		ExtendedDataMatrix huData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/sce/Hu07_deletions.txt", huData, false,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		String[] newTitles = new String[huData.sizeConditions()];
		Set<String> containedORFs = new HashSet<String>();
		for (int k = 0; k < huData.sizeConditions(); k++) {
			String id = huData.getConditionTitle(k).trim().toUpperCase();
			newTitles[k] = id;
			if (this.emapValues.contains(id)) {
				containedORFs.add(id);
			}
		}
		String[] probeIds = new String[huData.sizeProbes()];
		for (int k = 0; k < huData.sizeProbes(); k++) {
			String id = huData.getProbeId(k).trim().toUpperCase();
			probeIds[k] = id;
			if (this.emapValues.contains(id)) {
				containedORFs.add(id);
			}
		}
		System.out.println(containedORFs.size() + " contained ORFs");
		// Upper-cased titles are written back before the main loop because the loop reads them
		// through getConditionTitle and matches them against the upper-cased id set.
		huData.setConditionTitles(newTitles);
		SimilarityMatrix<String> huSims = new SimilarityMatrix<String>(containedORFs);
		huSims.fill(Float.NaN);
		for (int i = 0; i < huData.sizeProbes(); i++) {
			float[] prof = huData.getDataRow(i);
			String id1 = probeIds[i];
			if (!containedORFs.contains(id1)) {
				continue;
			}
			for (int j = 0; j < huData.sizeConditions(); j++) {
				String id2 = huData.getConditionTitle(j);
				if (!containedORFs.contains(id2)) {
					continue;
				}
				float old = huSims.getSimilarity(id1, id2);
				float val = prof[j];
				// 0.5 becomes 0; when a cell already holds -1.0 and 0.9 arrives, -1.0 is kept
				// since the stored value is replaced only by a larger magnitude.
				if (Math.abs(val) < 0.75) {
					val = 0;
				}
				if (Float.isNaN(old)) {
					huSims.setSimilarity(id1, id2, val);
				} else if (Math.abs(old) < Math.abs(val)) {
					huSims.setSimilarity(id1, id2, val);
				}
			}
		}
		huSims.writeBinary("huTargetEffects.bin");
	}

	/**
	 * Same id handling as generateHuTargetEffects, but builds directed edges from the deleted gene
	 * (condition) to the affected gene (probe): positive above 1.2, negative below -1.2, and none
	 * in between.
	 */
	public InteractionMap generateHuTargetMap() throws IOException {
		InteractionMap transMap = new InteractionMap("Transcriptional effect map");
		ExtendedDataMatrix huData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/sce/Hu07_deletions.txt", huData, false,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		String[] newTitles = new String[huData.sizeConditions()];
		Set<String> containedORFs = new HashSet<String>();
		for (int k = 0; k < huData.sizeConditions(); k++) {
			String id = huData.getConditionTitle(k).trim().toUpperCase();
			newTitles[k] = id;
			if (this.emapValues.contains(id)) {
				containedORFs.add(id);
			}
		}
		String[] probeIds = new String[huData.sizeProbes()];
		for (int k = 0; k < huData.sizeProbes(); k++) {
			String id = huData.getProbeId(k).trim().toUpperCase();
			probeIds[k] = id;
			if (this.emapValues.contains(id)) {
				containedORFs.add(id);
			}
		}
		System.out.println(containedORFs.size() + " contained ORFs");
		huData.setConditionTitles(newTitles);
		InteractionSource positive = new InteractionSource("Transcriptional effect", "-", InteractionType.PROTEIN_DNA,
				"-", "-", "Positive", "-");
		InteractionSource negative = new InteractionSource("Transcriptional effect", "-", InteractionType.PROTEIN_DNA,
				"-", "-", "Negative", "-");
		for (int i = 0; i < huData.sizeProbes(); i++) {
			float[] prof = huData.getDataRow(i);
			String id1 = probeIds[i];
			if (!containedORFs.contains(id1)) {
				continue;
			}
			for (int j = 0; j < huData.sizeConditions(); j++) {
				String id2 = huData.getConditionTitle(j);
				if (!containedORFs.contains(id2)) {
					continue;
				}
				float val = prof[j];
				if (val > 1.2) {
					transMap.addInteractionSource(id2, id1, positive, true, "-");
				} else if (val < -1.2) {
					transMap.addInteractionSource(id2, id1, negative, true, "-");
				}
			}
		}
		transMap.reindexInteractors();
		return transMap;
	}

	/**
	 * Writes every pair i < j of the expCorrs genes with values from four matrices; all four
	 * fields must be loaded, and a pair missing from a matrix appears as whatever getSimilarity
	 * returns.
	 */
	public void analyzeExpCorrVsEMAP() throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("corrs.txt");
		for (int i = 0; i < this.expCorrs.size(); i++) {
			String id1 = this.expCorrs.getObject(i);
			for (int j = i + 1; j < this.expCorrs.size(); j++) {
				String id2 = this.expCorrs.getObject(j);
				bw.write(id1 + "\t" + id2 + "\t");
				bw.write(this.expCorrs.getSimilarity(id1, id2) + "\t");
				bw.write(this.targetEffects.getSimilarity(id1, id2) + "\t");
				bw.write(this.emapValues.getSimilarity(id1, id2) + "\t");
				bw.write(this.copMatrix.getSimilarity(id1, id2) + "\n");
			}
		}
		bw.close();
	}

	/**
	 * Joins the cached deletion-expression matrices with GO similarity, the original score and its
	 * correlation profile for pairs that have a measured original score, and writes them to
	 * temp.txt.
	 */
	public void analyzeEMapVsExpressionSimilarity() throws IOException {
		SimilarityMatrix<String> huSims = new SimilarityMatrix<String>();
		huSims.readBinary("huSims.bin");
		SimilarityMatrix<String> huWilcs = new SimilarityMatrix<String>();
		huWilcs.readBinary("huWilcs.bin");
		SimilarityMatrix<String> missingCorrs = new SimilarityMatrix<String>(this.emapValues.getObjects());
		prepareCorrelationMatrix(this.originalEMAP, missingCorrs);
		SimilarityMatrix<String> goSimMat = new SimilarityMatrix<String>(this.emapValues.getObjects());
		goSimMat.readBinary("goSimMat.bin");
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("Id1\tId2\tGO similarity\tE-map\tE-map similarity" + "\tDeletion spearman\tDeletion Wilcoxon\n");
		for (int i = 0; i < huSims.size(); i++) {
			String id1 = huSims.getObject(i);
			for (int j = i + 1; j < huSims.size(); j++) {
				String id2 = huSims.getObject(j);
				float emap = this.originalEMAP.getSimilarity(id1, id2);
				if (Float.isNaN(emap)) {
					continue;
				}
				float huSim = huSims.getSimilarity(id1, id2);
				float huWilc = huWilcs.getSimilarity(id1, id2);
				float emapCorr = missingCorrs.getSimilarity(id1, id2);
				float goSim = goSimMat.getSimilarity(id1, id2);
				bw.write(huSims.getObject(i).toString() + "\t" + huSims.getObject(j).toString() + "\t" + goSim + "\t"
						+ emap + "\t" + emapCorr + "\t" + huSim + "\t" + huWilc + "\n");
			}
		}
		bw.close();
	}

	/**
	 * Tests how high-scoring pairs fall relative to the modules of sm by comparing the real
	 * assignment against iters random assignments with the same module sizes, and prints each
	 * category's observed count, random mean and empirical p-value.
	 */
	public void analyzePlacementOfEpistaticPairs(float thres, ModuleSet sm, int iters) {
		Map<String, Integer> emptyMap = new HashMap<String, Integer>();
		for (String id : this.emapValues.getObjects()) {
			// -1 marks a gene that belongs to no module; a gene in several modules keeps the index
			// of the last one written.
			emptyMap.put(id, -1);
		}
		Map<String, Integer> trueMap = new HashMap<String, Integer>(emptyMap);
		for (int k = 0; k < sm.size(); k++) {
			for (Interactor n : sm.getSubset(k).getNodes()) {
				trueMap.put(n.getIdentifier(), k);
			}
		}
		int[] trueRes = analyzePlacementOfEpistaticPairs(thres, trueMap);

		float[][] randScore = new float[trueRes.length][iters];
		new RandomSampler();
		for (int iter = 0; iter < iters; iter++) {
			HashMap<String, Integer> randMap = new HashMap<String, Integer>(emptyMap);
			HashSet<String> all = new HashSet<String>(emptyMap.keySet());
			for (int k = 0; k < sm.size(); k++) {
				// Each random module is drawn from genes not yet used, so random modules never
				// overlap; the modules' total size must not exceed the number of matrix genes.
				Set<String> sample = RandomSampler.drawSubset(all, sm.getSubset(k).size());
				all.removeAll(sample);
				for (String id : sample) {
					randMap.put(id, k);
				}
			}
			int[] thisScores = analyzePlacementOfEpistaticPairs(thres, randMap);
			for (int k = 0; k < randScore.length; k++) {
				randScore[k][iter] = thisScores[k];
			}
		}
		float[] pvals = new float[trueRes.length];
		float[] exps = new float[trueRes.length];
		for (int k = 0; k < pvals.length; k++) {
			pvals[k] = StatUtils.calculateEmpiricPval(trueRes[k], randScore[k], iters, 1);
			exps[k] = VecCalc.average(randScore[k]);
		}
		String[] titles = new String[] { "Total epistatic pairs", "Pairs not in any cluster",
				"One member only in cluster", "Same cluster", "Different clusters" };
		System.out.println("---- Epistatic pair distribution ----");
		for (int k = 0; k < titles.length; k++) {
			System.out.println(titles[k] + ": " + trueRes[k] + " (Expected " + exps[k] + ", p=" + pvals[k] + ")");
		}
	}

	// Counts pairs above the threshold as: total, both unclustered, one clustered, same cluster, different clusters.
	public int[] analyzePlacementOfEpistaticPairs(float thres, Map<String, Integer> mapping) {
		// Entries of iss are filled row by row, so iss[j] for every j < i is already set when pair
		// (i, j) is checked. Every matrix gene must have an entry in mapping; the maps built above
		// contain all of them.
		int[] res = new int[5];
		Integer[] iss = new Integer[this.emapValues.size()];
		for (int i = 0; i < this.emapValues.size(); i++) {
			String id1 = this.emapValues.getObject(i);
			iss[i] = mapping.get(id1);
			for (int j = 0; j < i; j++) {
				float val = this.emapValues.getSimilarity(i, j);
				if (Float.isNaN(val)) {
					continue;
				}
				// Only measured scores strictly above thres count.
				if (val <= thres) {
					continue;
				}
				res[0]++;
				if ((iss[i] == -1) && (iss[j] == -1)) {
					res[1]++;
				} else if ((iss[i] == -1) || (iss[j] == -1)) {
					res[2]++;
				} else {
					// Values are compared through intValue because == on two Integer objects
					// compares references.
					if (iss[i].intValue() == iss[j].intValue()) {
						res[3]++;
					} else {
						res[4]++;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Converts each background gene's phenotype profile into a set of "<condition> up" (above
	 * 0.75) and "<condition> down" (below -0.75) tags and fills the upper triangle with Jaccard
	 * similarity of the tag sets. {a up, b down} against {a up, c up} gives 1/3; two empty sets
	 * give 0/0, which is NaN.
	 */
	public SimilarityMatrix<String> computePhenotypicJaccardScores(ExtendedDataMatrix phenoData) {
		Set<String> nodesWithData = CollectionUtil.getOverlap(phenoData.getProbeIds(), this.bgSet);
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		for (String id : nodesWithData) {
			float[] prof = phenoData.getDataRow(phenoData.getProbeIndex(id));
			Set<String> thisSet = new HashSet<String>();
			for (int k = 0; k < prof.length; k++) {
				if (prof[k] > 0.75) {
					thisSet.add(phenoData.getConditionTitle(k) + " up");
				} else if (prof[k] < -0.75) {
					thisSet.add(phenoData.getConditionTitle(k) + " down");
				}
			}
			map.put(id, thisSet);
		}
		AbstractList<String> list = new ArrayList<String>(nodesWithData);
		SimilarityMatrix<String> outMat = new SimilarityMatrix<String>(list);
		for (int i = 0; i < list.size(); i++) {
			Set<String> set1 = map.get(list.get(i));
			for (int j = (i + 1); j < list.size(); j++) {
				Set<String> set2 = map.get(list.get(j));
				int overlap = CollectionUtil.sizeOverlap(set1, set2);
				int union = CollectionUtil.sizeUnion(set1, set2);
				float jaccard = ((float) overlap / union);
				outMat.setSimilarity(i, j, jaccard);
			}
		}
		return outMat;
	}

	/**
	 * For each module pair that has a "<name>CoherenceBetweenZ" attribute, adds a correlated edge
	 * when Z > 2 or an anti edge when Z < -2 between the module interactors in im, and prints per
	 * module the number of pairs and the mean coherence and mean E-MAP average. The module
	 * interactors are the ones generateModuleMap adds under the module titles.
	 */
	public void annotateModulePairs(ModuleSet pairsSM, String name) {
		TreeMap<String, AbstractList<Float>> avs = new TreeMap<String, AbstractList<Float>>();
		TreeMap<String, AbstractList<Float>> emapAvs = new TreeMap<String, AbstractList<Float>>();
		InteractionSource phenoCorrelated = new InteractionSource(name + "Correlated", "X", InteractionType.GENETIC_LETHAL,
				"X", "X", "X", "X");
		InteractionSource phenoAnti = new InteractionSource(name + "Anti", "X", InteractionType.GENETIC_LETHAL, "X",
				"X", "X", "X");
		for (Module pair : pairsSM.getModules()) {
			// titles have the form "Union of [name1, name2]"
			String name1 = pair.getTitle().substring(10, pair.getTitle().indexOf(','));
			// "Union of [M1, M7]" gives M1 from index 10 up to the comma and M7 from two past the
			// comma to before the final bracket, so module names must not contain a comma.
			String name2 = pair.getTitle().substring(pair.getTitle().indexOf(',') + 2, pair.getTitle().length() - 1);
			if (pair.getAttribute(name + "CoherenceBetweenZ") == null) {
				continue;
			}
			float phenoCoherence = ((Number) pair.getAttribute(name + "CoherenceBetween")).floatValue();
			float phenoCoherenceZ = ((Number) pair.getAttribute(name + "CoherenceBetweenZ")).floatValue();
			float emapAverage = ((Number) pair.getAttribute("E-MAP average")).floatValue();
			if (phenoCoherenceZ > 2) {
				this.im.addInteractionSource(name1, name2, phenoCorrelated, false, "-");
			} else if (phenoCoherenceZ < -2) {
				this.im.addInteractionSource(name1, name2, phenoAnti, false, "-");
			}
			if (!avs.containsKey(name1)) {
				avs.put(name1, new ArrayList<Float>());
			}
			avs.get(name1).add(phenoCoherence);
			if (!avs.containsKey(name2)) {
				avs.put(name2, new ArrayList<Float>());
			}
			avs.get(name2).add(phenoCoherence);
			if (!emapAvs.containsKey(name1)) {
				emapAvs.put(name1, new ArrayList<Float>());
			}
			emapAvs.get(name1).add(emapAverage);
			if (!emapAvs.containsKey(name2)) {
				emapAvs.put(name2, new ArrayList<Float>());
			}
			emapAvs.get(name2).add(emapAverage);
		}
		System.out.println("Summary for " + name);
		for (String module : avs.keySet()) {
			float[] arr = new float[avs.get(module).size()];
			for (int k = 0; k < avs.get(module).size(); k++) {
				arr[k] = avs.get(module).get(k);
			}
			float[] earr = new float[emapAvs.get(module).size()];
			for (int k = 0; k < emapAvs.get(module).size(); k++) {
				earr[k] = emapAvs.get(module).get(k);
			}
			System.out.println(module + "\t" + arr.length + "\t" + VecCalc.average(arr) + "\t" + VecCalc.average(earr));
		}
	}

	/**
	 * For every node of im, counts the modules whose background genes are over-represented among
	 * its neighbours (hypergeometric p < 0.01 and at least minNeis shared neighbours) and how many
	 * of those modules are linked in im to another such module. For nodes outside the E-MAP with
	 * at least one such module, it writes a line and then compares these counts and degrees
	 * between essential and non-essential genes.
	 */
	public void analyzeMetaPivots(ModuleSet sm) throws IOException {
		int minNeis = 2;
		Map<String, Float> map = new HashMap<String, Float>();
		Map<String, Float> degreeMap = new HashMap<String, Float>();
		Map<String, Float> emapDegreeMap = new HashMap<String, Float>();
		Map<String, Float> cmpMap = new HashMap<String, Float>();
		Map<String, Float> hybridMap = new HashMap<String, Float>();
		HashSet<String> goodSet = new HashSet<String>();
		AnnotationDB essentialdb = SimpleAnnotationDB.loadAnnotationDB(
				getRoot() + "annotation/sce/sgd_inviable.txt", "SGD inviable", 1, 2, this.domain);
		Set<String> essential = essentialdb.getAnnotationSet("inviable").getGenes();

		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("ORF\tName\tDegree\tDegree in E-MAP\tEssential\tNeiModules\tNeiCMPs\tNeiModuleNames\n");
		Map<String, Float> esMap = new HashMap<String, Float>();
		Set<Interactor> emapNodes = this.im.getNodes(this.bgSet);
		for (Interactor n : this.im.getNodes()) {
			Set<Interactor> neis = this.im.getAdjacentNodes(n);
			int neisInEMap = CollectionUtil.sizeOverlap(neis, emapNodes);
			int numberOfModules = 0;
			Set<String> neiSubsets = new HashSet<String>();
			for (Module module : sm.getModules()) {
				int overlap = CollectionUtil.sizeOverlap(neis, module.getNodes(this.bgSet));
				double pval = HashedHypergeometic.compute(this.bgSet.size(), module.size(), neisInEMap, overlap,
						false);
				// The negated test also rejects a NaN p-value.
				if (!(pval < 0.01) || (overlap < minNeis)) {
					continue;
				}
				numberOfModules++;
				neiSubsets.add(module.getTitle());
			}
			int cmpCount = 0;
			for (String module1 : neiSubsets) {
				boolean found = false;
				for (String module2 : neiSubsets) {
					// Module names are looked up as interactors, which exist for module titles
					// once generateModuleMap has added them to im.
					if (this.im.edgeExists(this.im.getInteractor(module1), this.im.getInteractor(module2))) {
						found = true;
						break;
					}
				}
				if (found) {
					cmpCount++;
				}
			}
			cmpMap.put(n.getIdentifier(), (float) cmpCount);
			map.put(n.getIdentifier(), (float) numberOfModules);
			degreeMap.put(n.getIdentifier(), (float) neisInEMap);
			emapDegreeMap.put(n.getIdentifier(), (float) CollectionUtil.sizeOverlap(neis,
					this.im.getNodes(this.emapValues.getObjects())));
			esMap.put(n.getIdentifier(), essential.contains(n.getIdentifier()) ? 1f : 0);
			// Weighted so the linked-module count dominates, then the module count, then degree: 1
			// linked module, 2 modules and 5 neighbours give 12005.
			hybridMap.put(n.getIdentifier(), 10000f * cmpCount + 1000f * numberOfModules + neisInEMap);
			if ((numberOfModules > 0) && (!emapNodes.contains(n))) {
				goodSet.add(n.getIdentifier());
				bw.write(n.getIdentifier() + "\t" + n.getSymbol() + "\t" + neis.size() + "\t" + neisInEMap + "\t"
						+ esMap.get(n.getIdentifier()) + "\t" + numberOfModules + "\t" + cmpCount + "\t"
						+ hybridMap.get(n.getIdentifier()) + "\t" + neiSubsets.toString()
						+ "\n");
			}
		}
		bw.close();
		SimpleAttribSet attrib = new SimpleAttribSet("Number of interacting modules", map);
		attrib.retainIds(goodSet);
		SimpleAttribSet degreeAttib = new SimpleAttribSet("Degree", degreeMap);
		degreeAttib.retainIds(goodSet);
		SimpleAttribSet emapDegreeAttib = new SimpleAttribSet("E-MAP degree", emapDegreeMap);
		emapDegreeAttib.retainIds(goodSet);
		SimpleAttribSet esAttrib = new SimpleAttribSet("Essential", esMap);
		esAttrib.retainIds(goodSet);
		SimpleAttribSet cmpAttrib = new SimpleAttribSet("CMP", cmpMap);
		cmpAttrib.retainIds(goodSet);
		SimpleAttribSet hybridAttrib = new SimpleAttribSet("Hybrid", hybridMap);
		hybridAttrib.retainIds(goodSet);
		SimpleAttribSet retention = (SimpleAttribSet) this.attribsManager.getAttribSet("phyletic retention");
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, false);
		// Each test compares essential nodes of goodSet against the non-essential rest, and
		// reports the one-sided upper Wilcoxon p-value and correlations with the essential flag
		// and phyletic retention.
		aea.analyze(attrib, CollectionUtil.getOverlap(essential, goodSet),
				CollectionUtil.getSubtraction(goodSet, essential));
		System.out.println("Module degree Wilcoxon p-value is :" + aea.getWilcoxonUp());
		System.out.println("Correlation :" + esAttrib.calculateCorrelation(attrib));
		System.out.println("Retention Correlation :" + retention.calculateCorrelation(attrib));

		aea.analyze(degreeAttib, CollectionUtil.getOverlap(essential, goodSet),
				CollectionUtil.getSubtraction(goodSet, essential));
		System.out.println("Plain degree Wilcoxon p-value is :" + aea.getWilcoxonUp());
		System.out.println("Correlation :" + esAttrib.calculateCorrelation(degreeAttib));
		System.out.println("Retention Correlation :" + retention.calculateCorrelation(degreeAttib));

		aea.analyze(emapDegreeAttib, CollectionUtil.getOverlap(essential, goodSet),
				CollectionUtil.getSubtraction(goodSet, essential));
		System.out.println("E-MAP degree Wilcoxon p-value is :" + aea.getWilcoxonUp());
		System.out.println("Correlation :" + esAttrib.calculateCorrelation(emapDegreeAttib));
		System.out.println("Retention Correlation :" + retention.calculateCorrelation(emapDegreeAttib));

		aea.analyze(cmpAttrib, CollectionUtil.getOverlap(essential, goodSet),
				CollectionUtil.getSubtraction(goodSet, essential));
		System.out.println("CMP Wilcoxon p-value is :" + aea.getWilcoxonUp());
		System.out.println("Correlation :" + esAttrib.calculateCorrelation(cmpAttrib));
		System.out.println("Retention Correlation :" + retention.calculateCorrelation(cmpAttrib));

		aea.analyze(hybridAttrib, CollectionUtil.getOverlap(essential, goodSet),
				CollectionUtil.getSubtraction(goodSet, essential));
		System.out.println("Hybrid Wilcoxon p-value is :" + aea.getWilcoxonUp());
		System.out.println("Correlation :" + esAttrib.calculateCorrelation(hybridAttrib));
		System.out.println("Retention Correlation :" + retention.calculateCorrelation(hybridAttrib));

	}

	public void analyzeRetrogradeTransport() throws IOException {
		ExtendedDataMatrix huData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/sce/YeastArrays/Hu07_deletions.txt.gz", huData, false,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		// Condition titles are matched exactly, lower case with a trailing space as they appear in
		// the file.
		float[] colRIC1 = huData.getDataColumn(huData.getConditionIndex("ylr039c "));
		float[] colSNF1 = huData.getDataColumn(huData.getConditionIndex("ydr477w "));
		float[] ranksRIC1 = VecCalc.calcRanks(colRIC1);
		float[] ranksSNF1 = VecCalc.calcRanks(colSNF1);
		double[] corr = StatUtils.calculateSpearman(ranksRIC1, ranksSNF1);
		System.out.println("Correlation is " + corr[0] + " (" + corr[1] + ")");
		Set<String> upRIC1 = new HashSet<String>();
		Set<String> upSNF1 = new HashSet<String>();
		Set<String> downRIC1 = new HashSet<String>();
		Set<String> downSNF1 = new HashSet<String>();
		// Probes change more than 1 in either direction to land in the up or down sets; values
		// between -1 and 1 join neither.
		for (int k = 0; k < colRIC1.length; k++) {
			String id = huData.getProbeId(k);
			if (colRIC1[k] < -1) {
				downRIC1.add(id);
			} else if (colRIC1[k] > 1) {
				upRIC1.add(id);
			}
			if (colSNF1[k] < -1) {
				downSNF1.add(id);
			} else if (colSNF1[k] > 1) {
				upSNF1.add(id);
			}
		}
		System.out.println("Up SNF1: " + upSNF1.size());
		System.out.println("Down SNF1: " + downSNF1.size());
		System.out.println("Up RIC1: " + upRIC1.size());
		System.out.println("Down RIC1: " + downRIC1.size());
		Set<String> upBoth = CollectionUtil.getOverlap(upSNF1, upRIC1);
		System.out.println("Up both: " + upBoth.size());
		Set<String> downBoth = CollectionUtil.getOverlap(downSNF1, downRIC1);
		System.out.println("Down both: " + downBoth.size());
		// Hypergeometric tail for the overlap of the two up sets, using the total probe count as
		// the population.
		double uppval = TailProbs.probHyperGeometric(huData.sizeProbes(), upSNF1.size(), upRIC1.size(),
				upBoth.size());
		System.out.println("up p-value: " + uppval);
		double downpval = TailProbs.probHyperGeometric(huData.sizeProbes(), downSNF1.size(), downRIC1.size(),
				downBoth.size());
		System.out.println("down p-value: " + downpval);
		OutputUtilities.writeIds(upBoth, "upIds.txt");
		OutputUtilities.writeIds(downBoth, "downIds.txt");
		OutputUtilities.writeIds(huData.getProbeIdsSet(), "tempBG.txt");
	}

	/**
	 * Renames each map node to its canonical gene id, copies its expression row under that id into
	 * a new matrix, and registers the renamed ids as a background set before opening the viewer.
	 * Nodes whose name is unknown, or whose canonical id was already used, are left unchanged and
	 * get no row.
	 */
	public void loadSymbolSession() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession("E:\\MyTemp\\network.zip", new ProgressManager(), true);
		GeneDB domain = applic.getGeneDB();
		InteractionMap im = applic.getInteractionMap();
		ExtendedDataMatrix expData = applic.getMainMatrixData();
		ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		newData.setConditionTitles(expData.getConditionTitles());
		Set<String> bgSet = new HashSet<String>();
		for (Interactor n : im.getNodes()) {
			// The original name is kept before setIdentifier so the expression row can still be
			// found under it.
			String name = n.getIdentifier();
			GeneDBEntry entry = domain.getEntry(name);
			if ((entry == null) || bgSet.contains(entry.getIdentifier())) {
				continue;
			}
			n.setIdentifier(entry.getIdentifier());
			bgSet.add(entry.getIdentifier());
			newData.addRow(entry.getIdentifier(), name, expData.getDataRow(expData.getProbeIndex(name)));
		}
		applic.addMatrixData(newData);
		applic.addBGSet("EntrezGene", bgSet);
		applic.setCustomWeights(new CustomWeightManager[] { null });
		applic.startViewer();
	}

	/**
	 * Writes modules numbered from 1 with sorted ids and symbols, then every pair of modules whose
	 * representative flag is finite. NaN and infinite flags are skipped, which drops the pairs
	 * generateModuleMap marked with negative infinity.
	 */
	public static void writeNiceModules(InteractionMap im, String moduleFile, String cmpFile, ModuleSet sm,
			SimilarityMatrix<String> simFoeFlags) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(moduleFile);
		int count = 1;
		for (Module module : sm.getModules()) {
			bw.write(count + "\t" + module.getTitle() + "\t");
			writeIdentifiers(im, bw, module.getNodes());
			bw.write("\n");
			count++;
		}
		bw.close();
		bw = OutputUtilities.openOutput(cmpFile);
		for (int i = 0; i < sm.size(); i++) {
			Module module1 = sm.getSubset(i);
			for (int j = 0; j < i; j++) {
				Module module2 = sm.getSubset(j);
				float foeFlag = simFoeFlags.getSimilarity(module1.getNodeIdentifiers().iterator().next(),
						module2.getNodeIdentifiers().iterator().next());
				if (Float.isNaN(foeFlag) || Float.isInfinite(foeFlag)) {
					continue;
				}
				bw.write((i + 1) + "\t" + module1.getTitle() + "\t");
				writeIdentifiers(im, bw, module1.getNodes());
				bw.write("\t" + (j + 1) + "\t" + module2.getTitle() + "\t");
				writeIdentifiers(im, bw, module2.getNodes());
				bw.write("\n");
			}
		}
		bw.close();
	}

	/**
	 * Bins the upper-triangle scores into 0.1-wide bins after clipping to [-15, 15], then prints,
	 * for each bin, where its cumulative fraction falls under a sampled standard normal and under
	 * a sampled three-component normal mixture with fixed parameters. The fixed seed 13 makes the
	 * mixture sample repeat from run to run.
	 */
	public void checkSScoresAreMixture() throws IOException {
		this.emapValues = new SimilarityMatrix<String>(new ArrayList<String>());
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		float lowerBound = -15;
		float upperBound = 15;
		float step = 0.1f;
		// The +1 leaves room for a value clipped to exactly 15, whose bin index (15 - (-15)) / 0.1
		// lands one past the last full bin.
		int bins = (int) ((upperBound - lowerBound) / step) + 1;
		int[] counts = new int[bins];
		int count = 0;
		for (int i = 0; i < this.emapValues.size(); i++) {
			for (int j = i + 1; j < this.emapValues.size(); j++) {
				float val = this.emapValues.getSimilarity(i, j);
				if (Float.isNaN(val)) {
					continue;
				}
				if (val < lowerBound) {
					val = lowerBound;
				} else if (val > upperBound) {
					val = upperBound;
				}
				int bin = (int) ((val - lowerBound) / step);
				counts[bin]++;
				count++;
			}
		}
		NormalDistribution matesDist = new NormalDistribution(-0.263, 1.661);
		NormalDistribution foesDist = new NormalDistribution(-5.354, 4.99);
		NormalDistribution nonDist = new NormalDistribution(0.0572, 0.677);
		double pMates = 0.159;
		double pFoes = 0.100;
		double[] manyMix = new double[100000];
		Random rand = new Random(13);
		for (int k = 0; k < manyMix.length; k++) {
			double r = rand.nextDouble();
			// A uniform draw below 0.159 picks the first component, below 0.259 the second, and
			// otherwise the third, so the proportions are 0.159, 0.100 and 0.741.
			if (r < pMates) {
				manyMix[k] = matesDist.draw();
			} else if (r < (pFoes + pMates)) {
				manyMix[k] = foesDist.draw();
			} else {
				manyMix[k] = nonDist.draw();
			}
		}
		Arrays.sort(manyMix);
		NormalDistribution normal = new NormalDistribution(0, 1);
		double[] manyNormal = new double[100000];
		for (int i = 0; i < manyNormal.length; i++) {
			manyNormal[i] = normal.draw();
		}
		Arrays.sort(manyNormal);

		float[] culm = new float[bins];
		double[] normal_neds = new double[bins];
		double[] mix_neds = new double[bins];
		int c = 0;
		for (int k = 0; k < counts.length; k++) {
			c += counts[k];
			// (c - 0.5) / count is the cumulative fraction at the bin, shifted by half a count;
			// leading empty bins give a small negative value here because this version has no c >
			// 0 guard.
			culm[k] = (c - 0.5f) / count;
			normal_neds[k] = StatDistribution.approxInvPhi(culm[k], manyNormal);
			mix_neds[k] = StatDistribution.approxInvPhi(culm[k], manyMix);
			float range = lowerBound + k * step;
			System.out.println(range + "\t" + normal_neds[k] + "\t" + mix_neds[k] + "\t" + culm[k] + "\t" + counts[k]);
		}
	}

	/**
	 * Same quantile comparison for the cached correlation matrix, with values clipped to [-1, 1]
	 * in 0.05-wide bins and a two-component mixture that picks the first component with
	 * probability 0.0318.
	 */
	public void checkCorrelationsAreMixture() throws IOException {
		SimilarityMatrix corrMat = new SimilarityMatrix<String>(new ArrayList<String>());
		corrMat.readBinary("corrMatrix.bin");
		float lowerBound = -1;
		float upperBound = 1;
		float step = 0.05f;
		int bins = (int) ((upperBound - lowerBound) / step) + 1;
		int[] counts = new int[bins];
		int count = 0;
		for (int i = 0; i < corrMat.size(); i++) {
			for (int j = i + 1; j < corrMat.size(); j++) {
				float val = corrMat.getSimilarity(i, j);
				if (Float.isNaN(val)) {
					continue;
				}
				if (val < lowerBound) {
					val = lowerBound;
				} else if (val > upperBound) {
					val = upperBound;
				}
				int bin = (int) ((val - lowerBound) / step);
				counts[bin]++;
				count++;
			}
		}
		NormalDistribution matesDists = new NormalDistribution(0.298, 0.0925);
		NormalDistribution nonDists = new NormalDistribution(0.011, 0.0925);
		double pmates = 0.0318;
		double[] manyMix = new double[100000];
		Random rand = new Random(13);
		for (int k = 0; k < manyMix.length; k++) {
			if (rand.nextDouble() < pmates) {
				manyMix[k] = matesDists.draw();
			} else {
				manyMix[k] = nonDists.draw();
			}
		}
		Arrays.sort(manyMix);
		float[] culm = new float[bins];
		float[] normal_neds = new float[bins];
		float[] mix_neds = new float[bins];
		NormalDistribution normal = new NormalDistribution(0, 1);
		double[] manyNormal = new double[100000];
		for (int i = 0; i < manyNormal.length; i++) {
			manyNormal[i] = normal.draw();
		}
		Arrays.sort(manyNormal);
		int c = 0;
		for (int k = 0; k < counts.length; k++) {
			c += counts[k];
			// Bins before the first nonzero count are skipped and keep zeros in the three output
			// arrays.
			if (c > 0) {
				culm[k] = (c - 0.5f) / count;
				normal_neds[k] = (float) StatDistribution.approxInvPhi(culm[k], manyNormal);
				mix_neds[k] = (float) StatDistribution.approxInvPhi(culm[k], manyMix);
			}
			float range = lowerBound + k * step;
			System.out.println(range + "\t" + normal_neds[k] + "\t" + mix_neds[k] + "\t" + culm[k] + "\t" + counts[k]);
		}
	}

	/**
	 * Writes sorted ids joined by "|", a tab, then the sorted set of distinct symbols joined by
	 * "|". Because symbols are deduplicated, the two lists can differ in length and are not
	 * aligned: ids {B, A} with one symbol x for both give "A|B\tx".
	 */
	protected static void writeIdentifiers(InteractionMap im, BufferedWriter bw, Set<Interactor> nodes)
			throws IOException {
		boolean first = true;
		TreeSet<String> ids = new TreeSet<String>(InteractionMap.getIdentifiers(nodes));
		TreeSet<String> symbols = new TreeSet<String>();
		for (String id : ids) {
			if (first) {
				first = false;
			} else {
				bw.write("|");
			}
			bw.write(id);
			symbols.add(im.getInteractor(id).getSymbol());
		}
		bw.write("\t");
		first = true;
		for (String symbol : symbols) {
			if (first) {
				first = false;
			} else {
				bw.write("|");
			}
			bw.write(symbol);
		}
	}

	/**
	 * Turns the upper triangle of the scores into -1 (below -3), +1 (above 3) or 0, NaN included
	 * since both comparisons fail for it, and writes the full square as tab-separated rows.
	 */
	public void prepareTrinaryMatrix(String filename) throws IOException {
		this.emapValues = new SimilarityMatrix<String>(new ArrayList<String>());
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		SimilarityMatrix<String> tri = new SimilarityMatrix<String>(this.emapValues.getObjects());
		for (int i = 0; i < tri.size(); i++) {
			for (int j = i + 1; j < tri.size(); j++) {
				float val = this.emapValues.getSimilarity(i, j);
				float t = 0;
				if (val < -3) {
					t = -1;
				} else if (val > 3) {
					t = 1;
				}
				tri.setSimilarity(i, j, t);
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (int i = 0; i < tri.size(); i++) {
			bw.write(String.valueOf(tri.getSimilarity(i, 0)));
			for (int j = 1; j < tri.size(); j++) {
				bw.write("\t" + tri.getSimilarity(i, j));
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Loads the physical map and drops two-hybrid interactions (three spellings of the method
	 * name), protein-DNA edges and interactions selected by the PMID filter. Every E-MAP gene is
	 * then added as a node so genes without edges still exist, and the map is cut down to bgSet,
	 * so emapValues and bgSet must be set before this runs.
	 */
	public void initInteractionMap() throws IOException {
		this.im = readInteractionMap("scePPIDNAIM.bin");
		InteractionSourceMethodFilter y2hFilter = new InteractionSourceMethodFilter(new String[] { "Two-hybrid",
				"Two hybrid", "Two Hybrid", });
		this.im.removeInteractions(y2hFilter);
		this.im.removeInteractionsByType(InteractionType.PROTEIN_DNA);
		this.im.removeInteractions(new InteractionSourcePMIDFilter(new String[] { "16319894" }));
		for (String id : this.emapValues.getObjects()) {
			this.im.getOrAddInteractor(id);
		}
		this.im.retainInteractorsByIds(this.bgSet, false);
		this.im.reindexInteractors();
	}

	/**
	 * Writes one "a<TAB>b<TAB>1" line per edge of the filtered physical map.
	 */
	public void prepareNetworkMCL(String filename) throws IOException {
		this.emapValues = new SimilarityMatrix<String>(new ArrayList<String>());
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = new HashSet<String>(this.emapValues.getObjects());
		this.initInteractionMap();
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (Interaction e : this.im.getEdges()) {
			bw.write(e.getSource().getIdentifier() + "\t" + e.getTarget().getIdentifier() + "\t1\n");
		}
		bw.close();
	}

	/**
	 * Writes the upper triangle of the cached correlation matrix as weighted edges, skipping
	 * negative correlations; NaN fails the comparison, so NaN cells are written too.
	 */
	public void prepareEMAPMCL(String filename) throws IOException {
		SimilarityMatrix corrMat = new SimilarityMatrix<String>(new ArrayList<String>());
		corrMat.readBinary("corrMatrix.bin");
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (int i = 0; i < corrMat.size(); i++) {
			for (int j = i + 1; j < corrMat.size(); j++) {
				float corr = corrMat.getSimilarity(i, j);
				if (corr < 0) {
					continue;
				}
				float w = (corr);
				bw.write(corrMat.getObject(i) + "\t" + corrMat.getObject(j) + "\t" + w + "\n");
			}
		}
		bw.close();
	}

	/**
	 * Loads the shared data, then builds one module set per inflation value from
	 * "<filename>.<inflation>.txt", where each row of that file is one cluster. Modules are named
	 * by row index and enrichments are computed against bgSet.
	 */
	public ModuleSet[] loadMCLClusters(String filename, String prefix, String[] inflations) throws IOException {
		this.emapValues = new SimilarityMatrix<String>(new ArrayList<String>());
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = this.emapValues.getObjectSet();
		this.domain = loadSCEDomain();
		this.initInteractionMap();
		this.paths = initSCEAnnotations(this.domain);
		ModuleSet[] sms = new ModuleSet[inflations.length];
		for (int j = 0; j < inflations.length; j++) {
			String inflation = inflations[j];
			sms[j] = new ModuleSet(prefix + " " + inflation);
			String[][] table = OutputUtilities.readStringTable(filename + "." + inflation + ".txt", false);
			for (int k = 0; k < table.length; k++) {
				Module module = new Module(String.valueOf(k), this.im,
						this.im.getOrAddInteractors(Arrays.asList(table[k])));
				sms[j].addModule(module);
			}
			sms[j].computeEnrichments(this.paths, this.bgSet);
		}
		return sms;
	}

	public void writeWebsite() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n\tlength cannot be resolved or is not a field\n\tlength cannot be resolved or is not a field\n\tlength cannot be resolved or is not a field\n\tThe method getGenes(String) is undefined for the type AnnotationData\n\tSpringsAndGravityWithClasses cannot be resolved to a type\n\tSpringsAndGravityWithClasses cannot be resolved to a type\n\tNode cannot be resolved to a type\n\tType mismatch: cannot convert from element type Node to Node\n\tNode cannot be resolved to a type\n\tNode cannot be resolved to a type\n\tType mismatch: cannot convert from element type Node to Node\n\tNode cannot be resolved to a type\n\tGraphCanvas cannot be resolved to a type\n\tGraphCanvas cannot be resolved to a type\n\tCannot instantiate the type InteractorColorHandler\n\tCannot instantiate the type InteractionColorHandler\n\tEdge cannot be resolved to a type\n\tType mismatch: cannot convert from element type Edge to Edge\n\tEdge cannot be resolved to a type\n");
	}

	/**
	 * Reads two binary weight matrices and writes each as a tab-delimited text file under fixed
	 * relative output paths.
	 */
	public void prepareWeightMatricesForFalk() throws IOException {
		String presetFilename = "presetEMAPCorrelationWeights.weights.bin";
		SimilarityMatrix<String> presetCorrelationWeights = new SimilarityMatrix<String>(new ArrayList<String>());
		presetCorrelationWeights.readBinary(presetFilename);

		SimilarityMatrix<String> foeWeights = new SimilarityMatrix<String>(new ArrayList<String>());
		foeWeights.readBinary("EMapAnalysisMulti.foes");
		presetCorrelationWeights.writeTabDelimited("../user1/ForCollaborator/CorrelationClustering/sibling_weights.txt");
		foeWeights.writeTabDelimited("../user1/ForCollaborator/CorrelationClustering/cousin_weights.txt");

	}

	/**
	 * Filters sm to modules of 2 to 1000 genes (changing the caller's set), then prints the
	 * Spearman correlation between average GO similarity and average score for module pairs. It
	 * repeats the same correlation for single gene pairs and counts scores below -3 along the way.
	 */
	public void analyzeGOSimilarityOfCMPs(ModuleSet sm) throws IOException {
		SimilarityMatrix<String> goSimMat = new SimilarityMatrix<String>(this.emapValues.getObjects());
		goSimMat.readBinary("goSimMat.bin");
		sm.filterBySize(2, 1000);
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		AbstractList<Float> gos = new ArrayList<Float>();
		AbstractList<Float> sscores = new ArrayList<Float>();
		for (int i = 0; i < sm.size(); i++) {
			Module module1 = sm.getSubset(i);
			for (int j = i + 1; j < sm.size(); j++) {
				Module module2 = sm.getSubset(j);
				double avGoSim = goSimMat.getAverageSimilarityBetweenSets(module1.getNodeIdentifiers(),
						module2.getNodeIdentifiers());
				double avSScore = this.emapValues.getAverageSimilarityBetweenSets(module1.getNodeIdentifiers(),
						module2.getNodeIdentifiers());
				// Every module pair is written to the file, but only pairs with both averages
				// defined enter the correlation.
				if (!Double.isNaN(avGoSim) && !Double.isNaN(avSScore)) {
					gos.add((float) avGoSim);
					sscores.add((float) avSScore);
				}
				bw.write(module1.getTitle() + "\t" + module2.getTitle() + "\t" + avSScore + "\t" + avGoSim
						+ "\n");
			}
		}
		bw.close();
		computeCorr(gos, sscores);
		gos.clear();
		sscores.clear();
		int below3 = 0;
		for (int i = 0; i < this.emapValues.size(); i++) {
			String id1 = this.emapValues.getObject(i);
			for (int j = i + 1; j < this.emapValues.size(); j++) {
				String id2 = this.emapValues.getObject(j);
				double avGoSim = goSimMat.getSimilarity(id1, id2);
				double avSScore = this.emapValues.getSimilarity(id1, id2);
				if (avSScore < -3) {
					below3++;
				}
				if (!Double.isNaN(avGoSim) && !Double.isNaN(avSScore)) {
					gos.add((float) avGoSim);
					sscores.add((float) avSScore);
				}
			}
		}
		computeCorr(gos, sscores);
		System.out.println(below3 + " aggravating interactions");
	}

	/**
	 * Prints the Spearman correlation of two equal-length lists and the second value returned by
	 * calculateSpearman.
	 */
	protected void computeCorr(AbstractList<Float> l1, AbstractList<Float> l2) {
		float[] goArr = new float[l1.size()];
		for (int k = 0; k < goArr.length; k++) {
			goArr[k] = l1.get(k);
		}
		float[] sArr = new float[l2.size()];
		for (int k = 0; k < sArr.length; k++) {
			sArr[k] = l2.get(k);
		}
		float[] goRanks = VecCalc.calcRanks(goArr);
		float[] sRanks = VecCalc.calcRanks(sArr);
		double[] spearman = StatUtils.calculateSpearman(goRanks, sRanks);
		System.out.println(spearman[0] + "\t" + spearman[1]);
	}

	/**
	 * Clusters the cached correlation matrix hierarchically and walks down from the root into
	 * whichever child holds all the listed target genes, printing leaf counts, until the targets
	 * split between both children. At least two target genes must be leaves of the tree, and each
	 * name must resolve in the gene database.
	 */
	public void findSmallestHierarchicalSubtree() throws IOException {
		TaxonomyUniverse.getSaccharomycesCerevisiae();
		GeneDB domain = loadSCEDomain();
		SimilarityMatrix corrMat = new SimilarityMatrix<String>(new ArrayList<String>());
		corrMat.readBinary("corrMatrix.bin");
		SimilarityHierarchical hier = new SimilarityHierarchical(corrMat, 2);
		hier.operate();
		TreeNode root = hier.getResTree();
		Collection<String> targets = Arrays.asList(domain.getEntry("THP2").getIdentifier(),
				domain.getEntry("RLR1").getIdentifier(), domain.getEntry("MFT1").getIdentifier(),
				domain.getEntry("UBP3").getIdentifier(), domain.getEntry("BRE5").getIdentifier());
		TreeNode current = root;
		System.out.println(CollectionUtil.getOverlap(getAllValues(current), targets));
		while (true) {
			int size = current.getLeafCount();
			System.out.println(size);
			Set<String> curLeft = getAllValues(current.getLeft());
			Set<String> curRight = getAllValues(current.getRight());
			Set<String> right = CollectionUtil.getOverlap(curRight, targets);
			Set<String> left = CollectionUtil.getOverlap(curLeft, targets);
			if (right.isEmpty()) {
				current = current.getLeft();
			} else if (left.isEmpty()) {
				current = current.getRight();
			} else {
				System.out.println("Smallest containing tree: " + size);
				break;
			}
		}
	}

	/**
	 * Collects the String values of every node in the subtree; nodes whose value is not a String
	 * add nothing.
	 */
	protected Set<String> getAllValues(TreeNode node) {
		Set<String> out = new HashSet<String>();
		for (TreeNode n : node.getInOrderNodesList()) {
			if (n.getValue() instanceof String) {
				out.add((String) n.getValue());
			}
		}
		return out;
	}

	public float[] evaluateSolution(ModuleSet set, int depth, int maxDB, float pval) {
		throw new Error("Unresolved compilation problem: \n\tThe method updateCategoryCoverage(float[], Map<String,Integer>) is undefined for the type EnrichmentResult\n");
	}

	/**
	 * Loads the shared data, restricts annotations to the background, and keeps categories of 2 to
	 * 1000 genes in four databases. For each of the 25 pairs of beta values it then runs the
	 * module search, computes enrichments, and writes three evaluation numbers per database.
	 */
	public void analyzeRobustnessToBetas() throws IOException {
		final String[] annotations = new String[] { "GO biological process", "MIPS complexes", "SGD phenotypes",
				"Wapinski07 expression modules" };
		this.domain = loadSCEDomain();
		this.emapValues = new SimilarityMatrix<String>();
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = this.emapValues.getObjectSet();
		this.paths = initSCEAnnotations(this.domain);
		this.paths.restrictToGenes(this.bgSet);
		for (String annot : annotations) {
			((SimpleAnnotationDB) this.paths.getDB(annot)).filterByCategorySize(2, 1000);
		}
		this.initInteractionMap();
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		float[] betaMs = new float[] { 0.6f, 0.7f, 0.8f, 0.9f, 0.95f };
		float[] betaFs = new float[] { 0.6f, 0.7f, 0.8f, 0.9f, 0.95f };
		for (float betaM : betaMs) {
			for (float betaF : betaFs) {
				ModuleSet sm = analyzeMonoCorrs(this.emapValues, this.im, "BetaRobust", true, betaM, betaF, true,
						false, 25);
				sm.computeEnrichments(this.paths, this.bgSet, null);
				bw.write("Params\t" + betaM + "\t" + betaF + "\n");
				for (String annot : annotations) {
					float[] res = evaluateSolution(sm, 2, this.paths.getDBIndex(annot), 0.05f);
					bw.write(annot + ":\t" + res[0] + "\t" + res[1] + "\t" + res[2] + "\n");
				}
			}
		}
		bw.close();
	}

	/**
	 * Rebuilds the shared data, wraps it in an empty SubsetAnalyzer, and loads the two module-set
	 * files saved by analyzeRobustnessToInteractions before opening the viewer.
	 */
	public void loadRobustnessToInteractions() throws IOException {
		this.domain = loadSCEDomain();
		this.emapValues = new SimilarityMatrix<String>();
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = this.emapValues.getObjectSet();
		this.paths = initSCEAnnotations(this.domain);
		this.paths.restrictToGenes(this.bgSet);

		this.initInteractionMap();
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[0], this.im, null, this.species, this.domain,
				this.paths, null, null, this.bgSet);

		float[] edgePs = new float[] { 20, 30 };
		for (float addedP : edgePs) {
			// Float concatenation yields names like "chromBioEdgeAdd20.0.session" and
			// "chromBioEdgeAdd30.0.session". These must match the names written by
			// analyzeRobustnessToInteractions, which writes "...EdgeAdd20.0.session" and
			// "...EdgeAdd30.0.session".
			applic.loadModuleSets("sessions/chromBioEdgeAdd" + addedP + ".session", true, false);

		}
		applic.startViewer();
	}

	/**
	 * Builds noisy copies of the physical map, runs the module search on each, and writes
	 * evaluation numbers per annotation plus their mean over three iterations. The removal pass
	 * loops over an empty array and so runs no iterations; only the edge-addition pass with
	 * multipliers 20 and 30 executes.
	 */
	public void analyzeRobustnessToInteractions() throws IOException {
		final String[] annotations = new String[] { "GO biological process", "MIPS complexes", "SGD phenotypes",
				"Wapinski07 expression modules" };

		this.domain = loadSCEDomain();
		this.emapValues = new SimilarityMatrix<String>();
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = this.emapValues.getObjectSet();
		this.paths = initSCEAnnotations(this.domain);
		this.paths.restrictToGenes(this.bgSet);
		for (String annot : annotations) {
			((SimpleAnnotationDB) this.paths.getDB(annot)).filterByCategorySize(2, 1000);
		}
		this.initInteractionMap();
		BufferedWriter bw = OutputUtilities.openOutput("ppi_robust.txt");
		float[] edgePs = new float[] {};

		for (float removedP : edgePs) {
			Map<String, float[]> stats = new HashMap<String, float[]>();
			for (String annot : annotations) {
				stats.put(annot, new float[3]);
			}
			for (int iter = 0; iter < 3; iter++) {
				// Each copy keeps every node and edge of im but gives all edges a single
				// protein-protein source.
				InteractionMap tempIM = new InteractionMap("-");
				InteractionSource tSource = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-",
						"-", "-");
				for (Interactor n : this.im.getNodes()) {
					tempIM.getOrAddInteractor(n.getIdentifier());
				}
				for (Interaction e : this.im.getEdges()) {
					tempIM.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(),
							tSource, false, "");
				}
				tempIM.reindexInteractors();
				Set<Interaction> edgesToDelete = RandomSampler.drawSubset(tempIM.getEdges(),
						(int) (removedP * tempIM.sizeInteractions()));
				tempIM.removeInteractions(edgesToDelete);
				ModuleSet sm = analyzeMonoCorrs(this.emapValues, tempIM, "EdgeRobust", true, 0.7f, 0.7f, true,
						false, 25);
				sm.filterBySize(2, 1000);
				sm.computeEnrichments(this.paths, this.bgSet, null);
				for (String annot : annotations) {
					float[] res = evaluateSolution(sm, 2, this.paths.getDBIndex(annot), 0.05f);
					stats.get(annot)[0] += res[0];
					stats.get(annot)[1] += res[1];
					stats.get(annot)[2] += res[2];
					bw.write(annot + ":\t" + res[0] + "\t" + res[1] + "\t" + res[2] + "\n");
				}
			}
			bw.write("Params\t" + removedP + "\n");
			for (String annot : annotations) {
				bw.write(annot + ":\t" + (stats.get(annot)[0] / 3) + "\t" + (stats.get(annot)[1] / 3) + "\t"
						+ (stats.get(annot)[2] / 3) + "\n");
			}
			bw.flush();
		}
		edgePs = new float[] { 20, 30 };
		for (float addedP : edgePs) {
			Map<String, float[]> stats = new HashMap<String, float[]>();
			for (String annot : annotations) {
				stats.put(annot, new float[3]);
			}
			ModuleSet sm = null;
			for (int iter = 0; iter < 3; iter++) {
				InteractionMap tempIM = new InteractionMap("-");
				InteractionSource tSource = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-",
						"-", "-");
				for (Interactor n : this.im.getNodes()) {
					tempIM.getOrAddInteractor(n.getIdentifier());
				}
				for (Interaction e : this.im.getEdges()) {
					tempIM.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(),
							tSource, false, "");
				}
				// addedP is a multiplier, not a percentage: 20 adds twenty times the current edge
				// count.
				int edgesToAdd = (int) (addedP * tempIM.sizeInteractions());
				// Random is reseeded with 11 on every iteration, so the three iterations draw the
				// same node pairs and build the same network.
				Random rand = new Random(11);
				ArrayList<Interactor> nList = new ArrayList<Interactor>(tempIM.getNodes());
				for (int eter = 0; eter < edgesToAdd; eter++) {
					Interactor source;
					Interactor target;
					// Redraws until the pair is not already an edge, so every added edge is new.
					do {
						source = nList.get(rand.nextInt(nList.size()));
						target = nList.get(rand.nextInt(nList.size()));
					} while (tempIM.edgeExists(source, target));
					tempIM.addInteractionSource(source.getIdentifier(), target.getIdentifier(),
							tSource, false, "");
				}
				tempIM.reindexInteractors();
				sm = analyzeMonoCorrs(this.emapValues, tempIM, "EdgeRobust", true, 0.7f, 0.7f, true, false, 25);
				sm.filterBySize(2, 1000);
				sm.computeEnrichments(this.paths, this.bgSet, null);
				for (String annot : annotations) {
					float[] res = evaluateSolution(sm, 2, this.paths.getDBIndex(annot), 0.05f);
					stats.get(annot)[0] += res[0];
					stats.get(annot)[1] += res[1];
					stats.get(annot)[2] += res[2];
					bw.write(tempIM.sizeInteractions() + "\n");
				}
			}
			bw.write("Params\t" + addedP + "\n");
			for (String annot : annotations) {
				bw.write(annot + ":\t" + (stats.get(annot)[0] / 3) + "\t" + (stats.get(annot)[1] / 3) + "\t"
						+ (stats.get(annot)[2] / 3) + "\n");
			}
			bw.flush();
			// Saves only the last iteration's module set under a name that includes addedP as a
			// float, such as "chromBioEdgeAdd20.0.session".
			SubsetAnalyzer.saveModuleSets(new ModuleSet[] { sm }, new CustomWeightManager[1],
					"sessions/chromBioEdgeAdd" + addedP + ".session", false);
		}
		bw.close();
	}

	public ModuleSet analyzeKelleyIdeker() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method setMethodBiCliqueThreshold(float, int, int, boolean) in the type PairSeedGenerator is not applicable for the arguments (int, int, boolean)\n\tThe constructor OverlapFilter(float, String, String[]) is undefined\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
	}

	/**
	 * For four fixed genes, prints the size of every module containing each gene in each module
	 * set, and the module's members when the size is between 4 and 14.
	 */
	public void testSizesOfModulesPredictingFunction(Collection<ModuleSet> sms) {
		String[] genes = new String[] { "YCL011C", "YDL176W", "YKL023W", "YGR270W" };
		for (String gene : genes) {
			String name = this.domain.getEntry(gene).getName();
			for (ModuleSet sm : sms) {
				Collection<Module> iss = sm.getSubsetsForIdentifier(gene);
				if ((iss == null) || iss.isEmpty()) {
					System.out.println(gene + ": " + sm.getName() + ": No subset for " + name);
					continue;
				}
				for (Module module : iss) {
					System.out.println(gene + ": " + sm.getName() + ": " + module.size() + " genes. ");
					if ((module.size() >= 15) || (module.size() <= 3)) {
						continue;
					}
					System.out.println(module.getNodes().toString());
				}
			}
		}
	}

	/**
	 * Copies the filtered physical map, adds ten times its edge count as new random edges with
	 * seed 11, and writes each node's degree before and after the additions.
	 */
	public void checkEdgeAddition() throws IOException {
		this.emapValues = new SimilarityMatrix<String>(new ArrayList<String>());
		this.emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");
		this.bgSet = new HashSet<String>(this.emapValues.getObjects());
		this.initInteractionMap();

		float addedP = 10;
		InteractionMap tempIM = new InteractionMap("-");
		InteractionSource tSource = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (Interactor n : this.im.getNodes()) {
			tempIM.getOrAddInteractor(n.getIdentifier());
		}
		for (Interaction e : this.im.getEdges()) {
			tempIM.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(), tSource, false,
					"");
		}

		int edgesToAdd = (int) (addedP * tempIM.sizeInteractions());
		Random rand = new Random(11);
		ArrayList<Interactor> nList = new ArrayList<Interactor>(tempIM.getNodes());
		for (int eter = 0; eter < edgesToAdd; eter++) {
			Interactor source;
			Interactor target;
			do {
				source = nList.get(rand.nextInt(nList.size()));
				target = nList.get(rand.nextInt(nList.size()));
			} while (tempIM.edgeExists(source, target));
			tempIM.addInteractionSource(source.getIdentifier(), target.getIdentifier(), tSource, false,
					"");
		}
		System.out.println("Network has " + tempIM.sizeInteractors() + " nodes and " + tempIM.sizeInteractions()
				+ " edges");
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		for (Interactor n : this.im.getNodes()) {
			bw.write(n.getSymbol() + "\t" + this.im.getAdjacentIdentifiers(n).size() + "\t"
					+ tempIM.getAdjacentNodes(tempIM.getInteractor(n.getIdentifier())).size() + "\n");
		}
		bw.close();
	}
}
