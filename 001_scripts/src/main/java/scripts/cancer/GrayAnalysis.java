/*
 * Relates cell-line gene expression to a per-cell-line sensitivity table and searches an
 * interaction network for gene modules whose expression follows that sensitivity profile or its
 * negation. operateCI1040 normalizes and matches the two inputs, reorders conditions by
 * sensitivity rank, collapses probes to gene identifiers and builds resistance and sensitivity
 * modules from a predictor table. It then runs MATISSE module finding through
 * analyzeMATISSEWIthSeries and doMatisseFinding, scores modules against randomized expression,
 * computes enrichments and saves a session file. loadSession reopens that same file for viewing,
 * and main runs only loadSession, so the session must already exist. analyzeScores is a separate
 * routine that plots correlation distributions against sampled mixture components.
 */
package scripts.cancer;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;
import scripts.matisse.ConfidenceAndCorrelationMatisse;

/**
 * Matisse analysis of cell line expression data against drug sensitivity.
 * We zoom in on genes that 1) are selected for being informative training
 * genes, and 2) are found to be correlated with the sensitivity profile
 * defined by the various cell lines.
 */
public class GrayAnalysis extends ScriptBase {
	public void operateCI1040() throws IOException {
		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		ExtendedDataMatrix expData =
			new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/PartnerLab/51ExpData.txt.gz",
				expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// Values are transformed by the power normalization first, and only then limited to a
		// floor of 30 and a ceiling of 40000.
		mdn.normalizePow(2.0);
		mdn.setFloorCeiling(30f, 40000f);

		// Column 0 holds a cell-line name that must match a condition name, and column 1 holds its
		// sensitivity value; a non-numeric value makes Float.parseFloat throw
		// NumberFormatException.
		String[][] giTable = 
			OutputUtilities.readStringTable(getRoot() + 
				"expression/hsa/PartnerLab/CI1040_data_PartnerLab_030709.txt", true);
		
		AbstractList<String> condList = new ArrayList<String>();
		AbstractList<Float> giList = new ArrayList<Float>();
		for(int k = 0; k < giTable.length; k++) {
			String cond = giTable[k][0];
			int ind = expData.getConditionIndex(cond);
			// A condition index of -1 means the matrix has no such cell line, so that row is
			// reported and left out of both lists, keeping condList and giList aligned by
			// position.
			if(ind == -1) 
				System.out.println("No expression found for "+cond);
			else {
				condList.add(cond);
				giList.add(Float.parseFloat(giTable[k][1]));
			}
		}
		System.out.println("Matched expression and sensitivity data for " + giList.size() + " cell lines");
		
		float[] giArr = new float[giList.size()];
		for(int k = 0; k < giList.size(); k++) giArr[k] = giList.get(k);
		// The ranks come from the values in table order, and each rank is an index into condList,
		// which is how the reordering below uses them.
		int[] ranks = VecCalc.sortWithRanks(giArr);
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		// Only the matched cell lines are kept, so filMat has exactly giList.size() conditions.
		mdf.setConditionFilter(condList);
		ExtendedDataMatrix filMat =
			new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.filter(expData, filMat);
		
		// Sort the order of the conditions
		int[] newOrder = new int[giArr.length];
		// newOrder[k] is the filMat column of the cell line at condList position ranks[k]; for
		// ranks {2, 0, 1}, the third matched cell line comes first.
		for(int k = 0; k < ranks.length; k++) {
			newOrder[k] = filMat.getConditionIndex(condList.get(ranks[k]));
		}
		ExtendedDataMatrix reorderMat =
			new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderConditions(filMat, reorderMat, newOrder);
		
		// Old symbols are cleared before conversion so that only the probe-to-gene mapping from
		// the conversion table is used for collapsing.
		reorderMat.clearSymbols();
		reorderMat.obtainSymbols(StandardIdentifierConversions.
				getConversion(species, 
					IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		// Rows that share a gene identifier are merged into one, so later filtering and module
		// building work per gene rather than per probe.
		reorderMat =
			(new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE)).collapseBySymbol(reorderMat);
		
		System.out.println("Final matrix has " + reorderMat.sizeConditions() + " conditions and "
				+ reorderMat.sizeProbes() + " probes");
		
		InteractionMap im = readInteractionMap("hsaIM_050608.bin");

		// Construct a module set based on the resistance and non-resistance genes
		ModuleSet smSimple =
			new ModuleSet("Simple");
		Module mR = new Module("Resistance", im);
		Module mS = new Module("Sensitivity", im);
		// Column 0 holds a gene identifier and column 6 a label of R or S; genes missing from the
		// matrix are skipped, and any other label throws IllegalStateException.
		for(String[] row : 
			OutputUtilities.readStringTable(getRoot()+"expression/hsa/PartnerLab/mRNA_predictors.txt", true)) {
			if(reorderMat.getProbeIdsSet().contains(row[0])) {
				if(row[6].equals("R"))
					mR.addNode(im.getOrAddInteractor(row[0]));
				else if(row[6].equals("S"))
					mS.addNode(im.getOrAddInteractor(row[0]));
				else throw new IllegalStateException("Shouldn't be here!");
			}
		}
		smSimple.addModule(mR);
		smSimple.addModule(mS);
		// The background is taken after the predictor genes are added through getOrAddInteractor,
		// so it includes them.
		Set<String> bgSet = im.getIdentifiers();
		
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2f);
		ExtendedDataMatrix filData = mdvf.filter(reorderMat);
		// This keeps the 4000 genes of highest variance across the reordered matrix, which are
		// then restricted to genes in the interaction map and standardized in place.
		mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.VARIANCE, 4000);
		filData = mdvf.filter(reorderMat);
		filData = filterData(filData, im.getIdentifiers());
		standardize(filData);
		System.out.println("Filtered data has " + filData.sizeProbes() + " genes");

		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		// The positive-direction set is appended first and the negative one second, which is why
		// sms.get(0) and sms.get(1) are joined below under those prefixes; 100 is the number of
		// randomization runs and 120 the maximum module size.
		analyzeMATISSEWIthSeries(im, filData, giArr, sms, cwms, true, 100, 120);
		smSimple.join(sms.get(0), "Positive|");
		smSimple.join(sms.get(1), "Negative|");
		ModuleSet[] smArr = new ModuleSet[]{smSimple}; 
		AnnotationDBManager paths = initHumanAnnotations(domain);
		for(int k = 0; k < smArr.length; k++) {
			smArr[k].computeEnrichments(paths, bgSet);
		}
		// The session written here is the file that loadSession opens.
		SubsetAnalyzer applic =
			new SubsetAnalyzer(true, smArr, im,
				reorderMat, species, domain, paths, null, null, bgSet);
		applic.saveSession("sessions/Partner1.zip", new ProgressManager(true));
		
	}
	
	/**
	 * Runs the full search twice, once against vec and once against its negation, and appends one
	 * pruned ModuleSet per direction to sms. Each direction also builds a background from
	 * randomized expression, so run time grows with randIters.
	 */
	public void analyzeMATISSEWIthSeries(InteractionMap im, ExtendedDataMatrix workData, float[] vec,
			AbstractList<ModuleSet> sms, AbstractList<CustomWeightManager> cwms,
			boolean numeric, int randIters, int maxSize) throws IOException {

		// A two-component mixture used for pair weights: one normal distribution for unrelated
		// gene pairs, one for partners, with 0.05 as the prior weight of partners.
		NormalDistribution nonDist = new NormalDistribution(-0.05f, 0.12f);
		NormalDistribution mateDist = new NormalDistribution(0.4f, 0.12f);
		float pMates = 0.05f;
		
		System.out.println("Preparing similarity data...");
		for(int dir = 0; dir < 2; dir++) {
			float[] idealProf = null;
			if(dir == 0) {
				// vec is used directly here, so standardizing it changes the caller's array, and
				// the negated copy for the second direction is built from that changed array.
				idealProf = vec;
			} else {
				float[] tempVec = new float[vec.length];
				for(int m = 0; m < tempVec.length; m++) tempVec[m] = -vec[m];
				idealProf = tempVec;
			}
			MatrixDataNormalizer.standardize(idealProf);
			System.out.print("IdealProf:");
			for(int k = 0; k < idealProf.length; k++) System.out.print(" " + idealProf[k]);
			System.out.println();
			
			
			AbstractList<String> front = workData.getProbeIds();
			ModuleSet realSM = doMatisseFinding(im, workData, front, mateDist, nonDist, pMates,
					idealProf, maxSize);

			/* COMPUTE BACKGROUND */
			float[] randScores = new float[randIters];
			// Each iteration randomizes the expression matrix and keeps only the best module score
			// found in it.
			for(int rand = 0; rand < randIters; rand++) {
				final float BasicCor = 0.2f;
				ExtendedDataMatrix randData = ConfidenceAndCorrelationMatisse.randomizeExpression(workData);
				AbstractList<String> randFront = new ArrayList<String>();
				for(int k = 0; k < randData.sizeProbes(); k++) {
					// With standardized rows and profile, the dot product divided by the length
					// acts as a correlation; a dot product of 3 over 10 conditions gives 0.3,
					// which passes the 0.2 cutoff.
					float corr = VecCalc.calcDotProduct(randData.getDataRow(k), idealProf) / idealProf.length;
					if(corr > BasicCor) randFront.add(randData.getProbeId(k));
				}
				System.out.println(randFront.size() + " random front nodes");
				// Iterations with two or fewer front genes, or with no modules found, leave their
				// randScores entry at 0.
				if(randFront.size() <= 2) continue;
				ModuleSet randSM = doMatisseFinding(im, randData, randFront, mateDist, nonDist, pMates,
						idealProf, maxSize);
				double maxScore = Double.NaN;
				for(Module module : randSM.getModules()) {
					double score = (Double) module.getAttribute("Module score");
					if(Double.isNaN(maxScore) ||
						score > maxScore) maxScore = score;
				}
				if(!Double.isNaN(maxScore))
					randScores[rand] = (float) maxScore;
			}
			// The average covers all randIters entries, including those left at 0.
			float randExp = VecCalc.average(randScores);
			
			// Compute correlation with series of individual modules
			AbstractList<Module> toremove = new ArrayList<Module>();
			// Modules to drop are collected first and removed after the loop, so the module
			// collection is not changed while it is being iterated.
			for(Module module : realSM.getModules()) {
				float thisAv = ConfidenceAndCorrelationMatisse
					.computeCorrelationBetweenSetAndProfile(workData, module.getNodeIdentifiersWithProperty("Nodes with data"), idealProf);
				module.setAttribute("Correlation with ideal", thisAv);

				// Random p-value
				float score = (float) (double) (Double) module.getAttribute("Module score");
				float randP = StatUtils.calculateEmpiricPval(score, randScores, randIters, 1);
				
				module.setAttribute("Random expected", randExp);
				module.setAttribute("Random p-value", randP);
				// Modules whose empirical p-value exceeds 0.1 are dropped, so only modules that
				// beat most random runs are kept.
				if(randP > 0.1f) {
					toremove.add(module);
				}
			}
			realSM.removeSubsets(toremove);
			realSM.addSupportedAttribute("Correlation with ideal");
			realSM.addSupportedAttribute("Random expected");
			realSM.addSupportedAttribute("Random p-value");
			realSM.setName(dir == 0 ? " Positive" : " Negative");
			sms.add(realSM);
		}
	}
	
	/**
	 * Builds pair weights for the front genes from focused Pearson correlations against the ideal
	 * profile, weighted by the two-component mixture, and runs MatisseFinder on the interaction
	 * map with those preset weights. Callers read each returned module's "Module score" attribute.
	 */
	public ModuleSet doMatisseFinding(InteractionMap im, ExtendedDataMatrix workData, AbstractList<String> front,
			NormalDistribution mateDist, NormalDistribution nonDist, float pMates, float[] idealProf, int maxSize) {
		SimpleCorrelationAnalysis fca =
			new SimpleCorrelationAnalysis(workData, CorrelationType.FOCUSED_PEARSON_CORRELATION_STANDARD);
		fca.setFocusedScaling(4f);
		fca.setPartialReferenceProfile(idealProf);
		// One prior per front gene, all equal to 1.0, so no gene is favoured.
		double[] regs = new double[front.size()];
		Arrays.fill(regs, 1.0);
		DoubleMixtureWeightingScheme mateWeights = new DoubleMixtureWeightingScheme(regs, pMates, 0.95f,
				mateDist, nonDist);
		// The weight matrix is computed only over front genes, so cost grows with the square of
		// front.size().
		SimilarityMatrix<String> diffScores = new SimilarityMatrix<String>(front,
				mateWeights.getWeightMatrix(front, fca, new ProgressManager(false)));
		SimilarityAnalysis simAna = new PrecompiledSimilarityAnalysis(diffScores);

		// Prepare MATISSE finder
		final float SeedConfidence = 0.001f;
		MatisseFinder matisse = new MatisseFinder("partner_corr", front,
				BasicMatisseFinder.WeightingSchemeType.PRESET_WEIGHTS,
				GreedyType.SUM_GREEDY, SeedConfidence,
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
				BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS, true);
		matisse.setPresetMatrices(diffScores, null);
		matisse.setBetaMates(0.95f);
		matisse.setMixture(mateDist, nonDist, pMates);
		matisse.setOutputSizeConstraints(5, 5, maxSize);
		matisse.setReadEMData(false);
		matisse.setReadWeights(false);
		
		matisse.findModules(im, simAna, workData);
		
		ModuleSet sm = new ModuleSet(matisse.getModules());
		return sm;
	}
	
	/**
	 * Exploratory check of correlation distributions; vec is cloned so the caller's array is left
	 * unstandardized.
	 */
	public void analyzeScores(ExtendedDataMatrix expData, float[] vec) throws IOException {
		float[] giProf = vec.clone();
		MatrixDataNormalizer.standardize(giProf);
		final float CorrThreshold = 0.2f;
		float[] corrs = new float[expData.sizeProbes()];
		Set<String> up = new HashSet<String>(), down = new HashSet<String>();
		SimpleCorrelationAnalysis fca = null;
		fca =
			new SimpleCorrelationAnalysis(expData, CorrelationType.FOCUSED_PEARSON_CORRELATION_PARTIAL);
		fca.setFocusedScaling(4f);
		fca.setPartialReferenceProfile(giProf);
				
		for(int j = 0; j < expData.sizeProbes(); j++) {
			String id = expData.getProbeId(j);
			float[] prof = expData.getDataRow(j);
			corrs[j] = VecCalc.calcCorrelationCoefficient(giProf, prof);
			// A gene counts as up or down only when its correlation with the profile is beyond 0.2
			// in either direction; values in between go to neither set.
			if(corrs[j] > CorrThreshold) up.add(id);
			else if(corrs[j] < -CorrThreshold) down.add(id);
		}
		System.out.println(up.size() + " positively correlated");
		System.out.println(down.size() + " negatively correlated");

		final int SampleSize = 500;
		// Focused correlations are computed only among 500 sampled genes, keeping the pairwise
		// matrix small.
		Set<String> front = RandomSampler.drawSubset(expData.getProbeIdsSet(), SampleSize);

		System.out.println("Computing correlations!");
		SimilarityMatrix<String> fcorrMat = fca.getSimilarityMatrix(front);
		float[] fcorrs = fcorrMat.getSimilaritiesArray();

		// Now compute histograms for correlations, distributions for different mixtures
		NormalDistribution nonDist = new NormalDistribution(-0.08f, 0.1f);
		NormalDistribution mateDist = new NormalDistribution(0.35f, 0.2f);
		
		float pMates = 0.05f;
		
		float[] nonVals = new float[fcorrs.length], mateVals = new float[fcorrs.length];
		float[] combVals = new float[fcorrs.length];
		float[] w = new float[fcorrs.length];
		DoubleMixtureWeightingScheme weights = new DoubleMixtureWeightingScheme(
				new double[]{1f}, pMates, 0.95f, mateDist, nonDist);
		Random rand = new Random();
		// Each index draws one value from each component and one from the mixture; a uniform draw
		// above 0.05 picks the unrelated component, so about 95 of every 100 mixture values come
		// from nonDist.
		for(int k = 0; k < fcorrs.length; k++) {
			nonVals[k] = (float) nonDist.draw();
			mateVals[k] = (float) mateDist.draw();
			if(rand.nextFloat() > pMates) combVals[k] = (float) nonDist.draw();
			else combVals[k] = (float) mateDist.draw();
			w[k] = (float) weights.getWeight(0, 0, fcorrs[k]);
		}
		// The observed focused correlations are plotted beside the three simulated series, all of
		// the same length, for visual comparison of their shapes.
		DensityPlot dp = new DensityPlot(null, "-", new float[][]{fcorrs, nonVals, mateVals, combVals}, false);
		dp.setVisible(true);
	}
	
	/**
	 * Reopens the session that operateCI1040 saves, rebuilds annotations from the loaded gene
	 * database, recomputes enrichments for the first subset manager against the active background
	 * set, and opens the viewer.
	 */
	public void loadSession() throws IOException {
		// Load the saved session
		SubsetAnalyzer applic = new SubsetAnalyzer(false);
		applic.loadSession("sessions/Partner1.zip", new ProgressManager(false), true);
		GeneDB domain = applic.getGeneDB();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		applic.setAnnotationDBs(paths);
		applic.getSubsetManager(0).computeEnrichments(paths, applic.getActiveBGSet());
		applic.startViewer();
		System.out.println("Finished loading!");
	}
	
	public static final void main(String[] args) throws IOException {
		GrayAnalysis script = new GrayAnalysis();
		script.loadSession();
	}
}
