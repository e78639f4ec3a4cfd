/*
 * Tests whether the miRNAs predicted to target a transcription factor's gene have a combined
 * expression profile that tracks the expression of that factor's target genes across matched miRNA
 * and mRNA samples. Each operate* loader aligns the two matrices condition by condition and hands
 * them to analyzeMatchedDataset. That method weights miRNA sites, scores correlations against
 * randomized miRNA data, applies a rank-based significance cutoff, and writes one tab-separated
 * table plus a saved session per prediction type. compareDatasets, compareTargetPredictors,
 * buildCombined and analyzeGO read those tables back by fixed column positions (0, 1, 9, 13), so
 * the column order written in analyzeMatchedDataset is a contract between them. getIdsForTF shares
 * the lazily filled static ucsc map.
 */
package scripts.mirna;

import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.KMeansClustering;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.maintain.LoadChipChipTargets;

public class AnalyzeSecondaryTargets extends ScriptBase {

	/**
	 * Cache from factor name to gene ids, filled by extractUCSCAnnotations on the first
	 * getIdsForTF call and reused by every later call in the same JVM, across datasets and
	 * prediction types alike.
	 */
	static Map<String, Set<String>> ucsc = null;
	
	/**
	 * Chooses in analyzeMatchedDataset whether a factor's measured targets are scored as one set
	 * (ALL_TARGETS) or reduced to the single most coherent k-means cluster (CLUSTER).
	 */
	enum TargetsAnalyzed {
		ALL_TARGETS,
		CLUSTER;
	}

	/**
	 * Chooses the per-site weight in computeNumberOfSitesPerMiRNA: AVERAGE_STANDARDIZED splits one
	 * unit among the sites of a group of nearby sites, SUM_VALUES gives each site a full unit;
	 * AVERAGE_STANDARDIZED also makes analyzeMatchedDataset standardize the miRNA matrix a second
	 * time.
	 */
	enum MiRNACombination {
		AVERAGE_STANDARDIZED,
		SUM_VALUES;
	}
	
	
	
	/**
	 * returns a map of miRNAs targeting the given gene and the number of sites for each [technically this is 
	 * the combination of having more than one site for the same miRNA]
	 * @param target
	 */
	public static Map<String, Float> computeNumberOfSitesPerMiRNA(MiRNATargetDB db, String target, ExtendedDataMatrix miRNA, MiRNACombination combMethod) {
		// Weights are accumulated per miRNA name; returns null, not an empty map, when the
		// database has no entry for the target, and callers pass the result straight to
		// computeWeightedProfile.
		Map<String, Float> weights = new HashMap<String, Float>();
		
		// Parallel lists where index i holds one site, with its miRNA in mirs and its position in
		// poses; a miRNA with three sites on the target appears three times.
		AbstractList<String> mirs = new ArrayList<String>();
		AbstractList<Integer> poses = new ArrayList<Integer>();
		if (!db.containsTarget(target)) return null;
		for (String mir : db.getMiRNAs(target)) {
			MiRNATargetSiteInfo siteInfo = db.getSiteInfo(mir, target);
			for (Integer pos : siteInfo.getSitePositions()) {
				mirs.add(mir);
				poses.add(pos);
			}
		}
		int[] posArr = new int[poses.size()];
		for (int k=0; k<posArr.length; k++) posArr[k] = poses.get(k);
		// order gives the site indices arranged by position, so that sites lying close together
		// along the transcript are visited one after another and can be grouped.
		int[] order = VecCalc.sortWithRanks(posArr);
		
		AbstractList<String> curList = new ArrayList<String>();
		float totalWeight = 0;
		for (int k=0; k<order.length; k++) {
			String mir = mirs.get(order[k]);
			int ind = miRNA.getProbeIndex(mir);
			// Sites of miRNAs absent from the expression matrix are dropped here, so the returned
			// map only names miRNAs that have a row in miRNA and computeWeightedProfile can look
			// each one up.
			if (ind==-1) continue;
			int thisPos = posArr[k];
			if ((k<order.length-1)) {
				int nextPos = posArr[k+1];
				
				// A site whose next site is fewer than 10 positions on is held in curList rather
				// than weighted, so a run of such close sites is weighted once, when the run ends
				// at a gap of 10 or more or at the last site.
				if (nextPos-thisPos<10) {
					curList.add(mir);
					continue;
				}
			} 
			
			// Weight of each member of the finished run; the current site is not yet in curList
			// here, hence the 1+ in the divisor. Example with AVERAGE_STANDARDIZED: sites of a at
			// 100, b at 105 and c at 200 put a in curList at 100; at 105 the gap to 200 is 95, so
			// w = 1/(1+1) = 0.5 for a and b, and c at 200 forms its own run with w = 1.
			float w = Float.NaN;
			switch (combMethod) {
				case AVERAGE_STANDARDIZED:
					w = 1.0f/(1+curList.size());
					break;
				case SUM_VALUES:
					w = 1.0f;
					break;
			}
			curList.add(mir);
			// A miRNA that appears twice in one run receives w twice, so with SUM_VALUES its final
			// weight equals its total number of counted sites.
			for (String m : curList) {
				if (!weights.containsKey(m)) {
					weights.put(m, w);
				} else {
					weights.put(m, weights.get(m)+w);
				}
			}
			totalWeight+=w*curList.size();
			
			// Clearing here starts the next run empty; sites skipped at the -1 check never enter
			// curList.
			curList.clear();
		}
		
		return weights;
	}
	
	
	/**
	 * Builds the combined miRNA profile as the weighted sum, condition by condition, of the named
	 * miRNA rows. Every key of siteWeights needs a row in miRNA, and the output length follows the
	 * condition count of miRNA. Example: weights {a=2, b=0.5} with rows a=[1,0] and b=[4,2] give
	 * [2*1+0.5*4, 0+0.5*2] = [4, 1].
	 */
	public float[] computeWeightedProfile(Map<String, Float> siteWeights, ExtendedDataMatrix miRNA ) {
		float[] outProf = new float[miRNA.sizeConditions()];
		
		for (String mir : siteWeights.keySet()) {
			float w = siteWeights.get(mir);
			int ind = miRNA.getProbeIndex(mir);
			float[] mirProf = miRNA.getDataRow(ind);
			for (int k=0; k<outProf.length; k++) outProf[k]+=w*mirProf[k];
		}
		return outProf;
	}
	
	
	/**
	 * Builds two null distributions by recomputing the weighted miRNA profile on iters randomized
	 * copies of the miRNA matrix: the mean Spearman correlation with each target, and, when tfInd
	 * is not -1, the correlation with the factor's own mRNA row. Returns {empirical p,
	 * normal-approximation p} for the targets followed by the same pair for the factor, the latter
	 * two left NaN when tfInd is -1. Every id in targets must be a row of mRNA.
	 */
	public double[] computePValueBasedOnRandomizedMiRNAExpression(ExtendedDataMatrix miRNA, ExtendedDataMatrix mRNA, Set<String> targets, Map<String, Float>weights, int iters, float repScore, float mCorrScore, int tfInd) {
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(mRNA, CorrelationType.SPEARMAN_CORR);
		ExpressionRandomizer expRandom = new ExpressionRandomizer();
		float[] randScores = new float[iters];
		float[] randMScores = new float[iters];
		for (int iter=0; iter<iters; iter++) {
			// A fresh randomization per iteration; weights stay unchanged, so only the expression
			// values differ from the observed run.
			ExtendedDataMatrix expData = expRandom.randomize(miRNA);
			float[] qProf = computeWeightedProfile(weights, expData);
			float sumRep = 0.0f;
			int countRep = 0;
			for (String target : targets) {
				float[] prof = mRNA.getDataRow(mRNA.getProbeIndex(target));
				sumRep += sca.getSimilarity(qProf, prof);
				countRep++;
			}
			// Dividing by countRep yields NaN when targets is empty.
			randScores[iter] = sumRep/countRep;
			if (tfInd!=-1) randMScores[iter] = sca.getSimilarity(qProf, mRNA.getDataRow(tfInd));
		}
		double empPVal = StatUtils.calculateEmpiricPval(repScore, randScores, iters, 3);
		float mean = VecCalc.average(randScores);
		float std = VecCalc.calcStd(randScores);
		NormalDistribution norm = new NormalDistribution(mean, std);
		double approxPVal = Double.NaN;
		// One-sided tail on whichever side of the null mean the observed score lies; example: with
		// mean 0.1, repScore 0.4 uses the upper tail 1-Phi(0.4), while repScore -0.2 uses the
		// lower tail Phi(-0.2).
		if (repScore > mean) {
			approxPVal = 1-norm.approxPhi(repScore);
		} else {
			approxPVal = norm.approxPhi(repScore);
		}
		// An empirical p of zero is raised to 1/iters (0.005 for the 200 iterations used by
		// analyzeMatchedDataset), so the later log10 in the caller stays finite.
		if (empPVal==0) empPVal = 1.0/randScores.length;
		
		double mEmpPVal = Double.NaN;
		double mApproxPVal = Double.NaN;
		if (tfInd!=-1) {
			mEmpPVal = StatUtils.calculateEmpiricPval(mCorrScore, randMScores, iters, 3);
			// Same floor as for the target p-value, also based on the iteration count.
			if (mEmpPVal==0) mEmpPVal = 1.0/randScores.length;
			float mMean = VecCalc.average(randMScores);
			float mStd = VecCalc.calcStd(randMScores);
			NormalDistribution mNorm = new NormalDistribution(mMean, mStd);
			if (mCorrScore > mMean) {
				mApproxPVal = 1-mNorm.approxPhi(mCorrScore);
			} else {
				mApproxPVal = mNorm.approxPhi(mCorrScore);
			}
		}

		return new double[]{empPVal, approxPVal, mEmpPVal, mApproxPVal};
	}

	

	
	
	/**
	 * Alternative null model that keeps the query profile fixed and draws random mRNA rows,
	 * targets.size() at a time, measuring their mean Spearman correlation with qProf; returns the
	 * empirical p-value of repScore against those draws. Only the size of targets is used, not its
	 * members.
	 */
	public float computePValueBasedOnRandomTargets(ExtendedDataMatrix mRNA, Set<String> targets, int iters, float[] qProf, float repScore) {
		SimpleCorrelationAnalysis spearman = new SimpleCorrelationAnalysis(mRNA, CorrelationType.SPEARMAN_CORR);
		int[] inds = new int[targets.size()];
		float[] randScores = new float[iters];
		for (int iter=0; iter<iters; iter++) {
			// inds is refilled in place each iteration, so its length fixes the sample size of
			// every draw.
			RandomSampler.drawRandomIndices(mRNA.sizeProbes(), inds);
			float sumRep = 0.0f;
			int countRep = 0;
			for (int ind : inds) {
				float[] prof = mRNA.getDataRow(ind);
				sumRep += spearman.getSimilarity(qProf, prof);
				countRep++;
			}
			randScores[iter] = sumRep/countRep;
		}
		return StatUtils.calculateEmpiricPval(repScore, randScores, iters, 3);
	}

	
	
	/**
	 * Maps each gene id assigned to a factor to the average mRNA profiles of that factor's target
	 * sets; a gene linked to several sets gets several profiles, in set iteration order. Sets with
	 * fewer than 5 measured targets and factors without resolvable ids are skipped.
	 */
	public static Map<String, AbstractList<float[]>> getTargetAverageProfiles(GeneDB domain, ExtendedDataMatrix mRNA) throws IOException {
		Map<String, AbstractList<float[]>> outMap = new HashMap<String, AbstractList<float[]>>();
		
		HashMap<String, Set<String>> targetSets = new HashMap<String, Set<String>>();
		HashMap<String, String> set2tf = new HashMap<String, String>();
		Map<String, String> lookup = TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/tf_names_lookup.txt");
		// No background set is passed here, unlike analyzeMatchedDataset, so the overlap with the
		// mRNA probe ids below is what restricts targets to measured genes.
		LoadChipChipTargets.initTargetSets(targetSets, set2tf, domain, null);
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);
		for (String setName : targetSets.keySet()) {
			String tf = set2tf.get(setName);
			AbstractList<String> ids = getIdsForTF(tf, lookup, domain);
			if (ids==null) continue;
			
			Set<String> targets = CollectionUtil.getOverlap(mRNA.getProbeIdsSet(), targetSets.get(setName));
			if (targets.size()<5) continue;
			float[] avTargets = mda.getAverageProfile(targets);

			for (String id : ids) {
				if (!outMap.containsKey(id)) {
					outMap.put(id, new ArrayList<float[]>());
				}
				outMap.get(id).add(avTargets);
			}
		}
		return outMap;
	}
	
	
	/**
	 * Resolves a factor label to gene identifiers: first through the ucsc cache, then through a
	 * direct domain lookup, then through the lookup table, whose value may hold several ids
	 * separated by "|". Returns null, after printing a message, when no id is found or the table
	 * maps the name to blank or "-"; callers treat null as "skip this factor".
	 */
	public static AbstractList<String> getIdsForTF(String tf, Map<String, String> lookup, GeneDB domain) throws IOException {
		AbstractList<String> ids = new ArrayList<String>();
		if (ucsc == null) ucsc = extractUCSCAnnotations();
		if (ucsc.containsKey(tf)) {
			ids.addAll(ucsc.get(tf));
		} else {
			// A label with exactly one "$" is reduced to the text after "$" up to the first "_";
			// example: "X$FOO_02" becomes "FOO". Labels without "$" are looked up as they are.
			String[] toks = tf.split("\\$");
			if (toks.length==2) tf = toks[1].split("_")[0];	
			String value = null;
			if (domain.getEntry(tf)!=null) {
				value = domain.getEntry(tf).getIdentifier();
			} else {
				value = lookup.get(tf);
			
				if (value==null) {
					if (domain.getEntry(tf)==null) {
						System.err.println("No gene found for " + tf);
						return null;
					} else {
						value = domain.getEntry(tf).getIdentifier();
					}
				} else if (value.trim().equals("") || value.trim().equals("-")) {
					System.err.println("No gene found for " + tf);
					return null;
				}
			}
			// Example: a lookup value "123|456" yields the two ids 123 and 456.
			ids.addAll(Arrays.asList(value.split("\\|")));
		}
		return ids;
	}
	
	
	
	public void operateStemCellDataset() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}

	
	
	/**
	 * Runs the full analysis once per listed prediction type, reloading and preparing both
	 * matrices from file in each pass rather than reusing the previous pass's objects.
	 */
	public void operateLuDataset() throws IOException {
		MiRNAUtilities.PredictionType[] types = new MiRNAUtilities.PredictionType[]{ 
				MiRNAUtilities.PredictionType.MIRBASE,
				MiRNAUtilities.PredictionType.MIRZ,
				MiRNAUtilities.PredictionType.PicTar,
				MiRNAUtilities.PredictionType.PITA_FLANK_TOP,
				MiRNAUtilities.PredictionType.RNA22,
				MiRNAUtilities.PredictionType.RNA22_5,
				MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED };
		
		for (MiRNAUtilities.PredictionType pred : types) {
			MatrixCollapsor collapsor = new MatrixCollapsor();
			ExtendedDataMatrix preMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/LuRamaswamy/mRNA.txt", preMRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			Map<String, String> mRNAmap = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Hu35KsubA68002Gene.txt");
			ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mRNA.setConditionTitles(preMRNA.getConditionTitles());
			for (int k=0; k<preMRNA.sizeProbes(); k++) {
				// Probe ids are expected to contain "/", and the part after the first "/" is the
				// key into the probe-to-gene table; probes without a mapping are dropped.
				String probe = preMRNA.getProbeId(k).split("/")[1];
				String geneid = mRNAmap.get(probe);
				if (geneid!=null) {
					mRNA.addRow(geneid, probe, preMRNA.getDataRow(k));
				}
			}
			// Rows were added with the gene id as probe id, so this collapse groups them by gene.
			mRNA = collapsor.collapse(mRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			System.out.println("mRNA data has " + mRNA.sizeProbes() + " genes");
			
			ExtendedDataMatrix preMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/LuRamaswamy/miRNA.txt", preMiRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			miRNA.setConditionTitles(preMiRNA.getConditionTitles());
			for (int k=0; k<preMiRNA.sizeProbes(); k++) {
				// Keeps only symbols whose part before ":" starts with "hsa", lowercased as the
				// row id; this needs every symbol to have at least three characters.
				String mir = preMiRNA.getSymbol(k).split(":")[0];
				if (mir.substring(0, 3).equals("hsa")) {
					miRNA.addRow(mir.toLowerCase(), preMiRNA.getSymbol(k), preMiRNA.getDataRow(k));
				}
			}
			miRNA = collapsor.collapse(miRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			System.out.println("miRNA data has " + miRNA.sizeProbes() + " mirs");
			
			
			// analyzeMatchedDataset pairs columns by position, so the titles must agree index by
			// index; any mismatch stops the run.
			for (int k=0; k<mRNA.sizeConditions(); k++) {
				if (!mRNA.getConditionTitle(k).equals(miRNA.getConditionTitle(k))) {
					throw new IllegalStateException("Different condition " + k);
				}
			}
			
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(mRNA);
			// Both matrices get the same normalizePow(2.0) call and the same floor of 30 and
			// ceiling of 40000.
			mdn.normalizePow(2.0);
			mdn.setFloorCeiling(30, 40000);
		
			mdn = new MatrixDataNormalizer(miRNA);
			mdn.normalizePow(2.0);
			mdn.setFloorCeiling(30, 40000);
			
			// CLUSTER mode with 5 k-means clusters and a minimum within-cluster average Pearson
			// correlation of 0.10.
			analyzeMatchedDataset(miRNA, mRNA, "lu_secondary", pred, TargetsAnalyzed.CLUSTER, 5, 0.10f, MiRNACombination.SUM_VALUES);
		}
		
	}

	
	/**
	 * Per-prediction loop like the preceding loader, but with gene ids obtained through a standard
	 * probe-to-gene conversion and the conditions aligned by title instead of by position.
	 */
	public void operateNCI60Dataset() throws IOException {
		MiRNAUtilities.PredictionType[] types = new MiRNAUtilities.PredictionType[]{ 
				MiRNAUtilities.PredictionType.MIRBASE,
				MiRNAUtilities.PredictionType.MIRZ,
				MiRNAUtilities.PredictionType.PicTar,
				MiRNAUtilities.PredictionType.PITA_FLANK_TOP,
				MiRNAUtilities.PredictionType.RNA22,
				MiRNAUtilities.PredictionType.RNA22_5,
				MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED };
		
		for (MiRNAUtilities.PredictionType pred : types) {
			MatrixCollapsor collapsor = new MatrixCollapsor();
			ExtendedDataMatrix preMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/NCI60/NCI60_U133A_MAS5.txt", preMRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			// Gene ids become the symbols, so collapseBySymbol yields one row per gene.
			preMRNA.obtainSymbols(StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
			
			ExtendedDataMatrix mRNA = collapsor.collapseBySymbol(preMRNA);
			System.out.println("mRNA data has " + mRNA.sizeProbes() + " genes");
			String[] newConds = new String[mRNA.sizeConditions()];
			for (int k=0; k<mRNA.sizeConditions(); k++) {
				// Both matrices rewrite "_" and "." in condition titles to ":", so titles written
				// differently in the two files can be matched by name; example: "A_B.C" becomes
				// "A:B:C".
				newConds[k] = mRNA.getConditionTitle(k).replace("_", ":").replace(".",":");
			}
			mRNA.setConditionTitles(newConds);
			
			ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/NCI60/NCI60_collapsed.txt", miRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			newConds = new String[miRNA.sizeConditions()];
			for (int k=0; k<miRNA.sizeConditions(); k++) {
				newConds[k] = miRNA.getConditionTitle(k).replace("_", ":").replace(".",":");
			}
			miRNA.setConditionTitles(newConds);
			System.out.println("miRNA data has " + miRNA.sizeProbes() + " mirs");
			
			// The order matters: miRNA is cut to conditions present in mRNA, then mRNA is cut to
			// the conditions that survived in miRNA, leaving both with the same set of titles.
			MatrixDataFilter mdf = new MatrixDataFilter();
			mdf.setConditionFilter(Arrays.asList(mRNA.getConditionTitles()));
			miRNA = mdf.filter(miRNA);
			mdf.setConditionFilter(Arrays.asList(miRNA.getConditionTitles()));
			mRNA = mdf.filter(mRNA);
			
			System.out.println(miRNA.sizeConditions());
			System.out.println(mRNA.sizeConditions());
			// newOrder[k] is the mRNA column holding the k-th miRNA condition, so after
			// reorderConditions column k means the same sample in both matrices, as
			// analyzeMatchedDataset requires. Example: miRNA titles [B, A] and mRNA titles [A, B]
			// give newOrder [1, 0].
			int[] newOrder = new int[mRNA.sizeConditions()];
			for (int k=0; k<mRNA.sizeConditions(); k++) {
				newOrder[k] = mRNA.getConditionIndex(miRNA.getConditionTitle(k));
			}
			ExtendedDataMatrix newMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mdf.reorderConditions(mRNA, newMRNA, newOrder);
			mRNA = newMRNA;
			
			// Only the mRNA matrix is transformed and clamped here; the miRNA values are used as
			// loaded.
			MatrixDataNormalizer mdnMRNA = new MatrixDataNormalizer(mRNA);
			mdnMRNA.normalizePow(2.0);
			mdnMRNA.setFloorCeiling(30, 40000);
			
			
			// CLUSTER mode, 5 clusters, minimum coherence 0.10, as in the preceding loader.
			analyzeMatchedDataset(miRNA, mRNA, "nci60_secondary", pred, TargetsAnalyzed.CLUSTER, 5, 0.10f, MiRNACombination.SUM_VALUES);
		}
		
	}


	
	/**
	 * Takes already matched matrices from AnalyzeMiRNATissueConservation (index 0 miRNA, index 1
	 * mRNA), so no condition alignment is done here; analyzeMatchedDataset still checks that the
	 * condition counts agree.
	 */
	public void operateTissueDataset() throws IOException {
		ExtendedDataMatrix[] matched = AnalyzeMiRNATissueConservation.loadHumanTissueMatchedExpression();
		ExtendedDataMatrix miRNA =  matched[0];
		ExtendedDataMatrix mRNA = matched[1];
		
		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		mRNA.obtainSymbols(conv133);
		// The same PROFILE_AVERAGE collapsor is used for both matrices.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		mRNA = collapsor.collapseBySymbol(mRNA);
		
		// Lowercased ids become the symbols, so collapseBySymbol merges rows whose ids differ only
		// in case.
		for (int k=0; k<miRNA.sizeProbes(); k++) miRNA.setSymbol(k, miRNA.getProbeId(k).toLowerCase());
		miRNA = collapsor.collapseBySymbol(miRNA);
		
		MatrixDataNormalizer mdnMiRNA = new MatrixDataNormalizer(miRNA);
		// Only the miRNA conditions are centered here; analyzeMatchedDataset later standardizes
		// both matrices.
		mdnMiRNA.centerConditions();
		
		// A single prediction type, 3 clusters and a minimum coherence of 0.15.
		analyzeMatchedDataset(miRNA, mRNA, "tissue_secondary", MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED, TargetsAnalyzed.CLUSTER, 3, 0.15f, MiRNACombination.SUM_VALUES);
	}
	
	
	/**
	 * Per-prediction loop that reduces the mRNA samples to averaged columns per series and
	 * reorders the miRNA columns to match. It uses the same output name prefix as
	 * operateTissueDataset, so both write to the same file and session paths for a shared
	 * prediction type.
	 */
	public void operateLiangTissueDataset() throws IOException {
		MiRNAUtilities.PredictionType[] types = new MiRNAUtilities.PredictionType[]{ 
				MiRNAUtilities.PredictionType.MIRBASE,
				MiRNAUtilities.PredictionType.MIRZ,
				MiRNAUtilities.PredictionType.PicTar,
				MiRNAUtilities.PredictionType.PITA_FLANK_TOP,
				MiRNAUtilities.PredictionType.RNA22,
				MiRNAUtilities.PredictionType.RNA22_5,
				MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED };
		
		for (MiRNAUtilities.PredictionType pred : types) {
			ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/Liang07/Liang07.txt", miRNA, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
			
			ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/GNF1H_mas5.txt.gz", mRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(mRNA);
			// mRNA values are clamped to 15..30000 before averaging; the miRNA matrix is not
			// clamped.
			mdn.setFloorCeiling(15,30000);
			
			String[] sers = new String[mRNA.sizeConditions()];
			// The series of a sample is its title up to the first ":", e.g. "liver:rep2" belongs
			// to series "liver"; averageSeries is also given the set of miRNA condition titles.
			for (int k=0; k<mRNA.sizeConditions(); k++) sers[k] = mRNA.getConditionTitle(k).split(":")[0];
			mRNA.setConditionSeries(sers);
			
			mRNA = AnalyzeMiRNATissueConservation.averageSeries(mRNA, new HashSet<String>(Arrays.asList(miRNA.getConditionTitles())));
			System.out.println(mRNA.sizeConditions() + " tissues: " + Arrays.asList(mRNA.getConditionTitles()));
			
			ExtendedDataMatrix newMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			newMiRNA.setConditionTitles(mRNA.getConditionTitles());
			// Each miRNA profile is rebuilt in the mRNA column order: newProf[j] takes the miRNA
			// value of the condition titled like mRNA column j, so every remaining mRNA title must
			// exist among the miRNA titles for the lookup to find a column.
			for (int k=0; k<miRNA.sizeProbes(); k++) {
				float[] prof = miRNA.getDataRow(k);
				float[] newProf = new float[mRNA.sizeConditions()];
				for (int j=0; j<newProf.length; j++) {
					newProf[j] = prof[miRNA.getConditionIndex(mRNA.getConditionTitle(j))];
				}
				newMiRNA.addRow(miRNA.getProbeId(k).toLowerCase(), miRNA.getProbeId(k), newProf);
			}
			miRNA = newMiRNA;
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			miRNA = collapsor.collapse(miRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			
			Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
			mRNA.obtainSymbols(conv133);
			mRNA = collapsor.collapseBySymbol(mRNA);
			
			// 3 clusters and minimum coherence 0.15, as in operateTissueDataset.
			analyzeMatchedDataset(miRNA, mRNA, "tissue_secondary", pred, TargetsAnalyzed.CLUSTER, 3, 0.15f, MiRNACombination.SUM_VALUES);
		}
		
	}
	
	
	/**
	 * Analyzes a matched miRNA/mRNA dataset for the secondary effect of the miRNAs on the targets of the TFs they regulate.
	 * For each TF, we find the best/tightest cluster of targets of size at least 5 whose average correlation is at least minTargetCoherence.
	 * 
	 * @param miRNA global miRNA data matrix
	 * @param mRNA global mRNA data matrix
	 * @param name identifier of this dataset
	 * @param predType the miRNA target predictions used
	 * @param targetsAnalyzed whether the targets are clustered or used all together
	 * @param kForClustering how many clusters will be built if they are to be found in the set
	 * @param minTargetCoherence the minimal average correlation within the target cluster for it to be accepted
	 * @param combMethod how the sites of the targeting miRNAs are combined into a weighted profile
	 * @throws IOException
	 */
	public void analyzeMatchedDataset(ExtendedDataMatrix miRNA, ExtendedDataMatrix mRNA, String name, MiRNAUtilities.PredictionType predType, TargetsAnalyzed targetsAnalyzed, int kForClustering, float minTargetCoherence, MiRNACombination combMethod) throws IOException {
		// Columns are paired by position from here on; only the counts are checked, so callers
		// must already have aligned the conditions by title.
		if (miRNA.sizeConditions()!=mRNA.sizeConditions()) throw new IllegalStateException("The matched miRNA/mRNA expression datasets have different number of conditions!");

		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		
		// Snapshot of all miRNA ids before filtering, written at the end of the output as the
		// measured set.
		ArrayList<String> measured = new ArrayList<String>(miRNA.getProbeIds()); 
		Collections.sort(measured);
		
		
		// miRNAs are kept or dropped by an absolute-value threshold of 1.3 and mRNAs by a max/min
		// ratio threshold of 1.3; fewer than 100 surviving mRNAs aborts the run.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, 1.3f);
		miRNA = mdvf.filter(miRNA);
		mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.3f);
		mRNA = mdvf.filter(mRNA);
		if (mRNA.sizeProbes()<100) throw new IllegalStateException("Too few mRNA pass the threshold!");
		
		standardize(mRNA);
		standardize(miRNA);
		
		MatrixDataAnalyzer mdaMiRNA = new MatrixDataAnalyzer(miRNA);
		MatrixDataAnalyzer mdaMRNA = new MatrixDataAnalyzer(mRNA);
		
		// Predictions are restricted to miRNAs that survived filtering;
		// computeNumberOfSitesPerMiRNA and the per-miRNA output column look these miRNAs up as
		// rows of miRNA.
		MiRNATargetDB targetDB = MiRNAUtilities.loadTargetsForGenes(predType, domain);
		targetDB.retainMiRNAs(miRNA.getProbeIdsSet());
				
		// The interaction map starts with one node per surviving mRNA; bgSet is the same id set
		// and serves as the background for target sets and for the saved session.
		InteractionMap im = new InteractionMap("-");
		im.getOrAddInteractors(mRNA.getProbeIds());
		Set<String> bgSet = mRNA.getProbeIdsSet();
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(mRNA, CorrelationType.PEARSON_CORRELATION);
		SimpleCorrelationAnalysis spearman = new SimpleCorrelationAnalysis(mRNA, CorrelationType.SPEARMAN_CORR);
		
		Map<String, String> lookup = TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/tf_names_lookup.txt");
		
		Map<String, Float> sigEmpScores = new HashMap<String, Float>();
		Map<String, Float> sigApproxScores = new HashMap<String, Float>();
		Map<String, Float> corrScores = new HashMap<String, Float>();
		
		Map<String, Float> mSigEmpScores = new HashMap<String, Float>();
		Map<String, Float> mSigApproxScores = new HashMap<String, Float>();
		Map<String, Float> mCorrScores = new HashMap<String, Float>();
		// These three GO molecular function sets label each factor's gene below as NonTF,
		// Activator and/or Repressor.
		AnnotationSet tfactivity = paths.getDB("GO molecular function").getAnnotationSet("DNA binding");
		AnnotationSet repressor = paths.getDB("GO molecular function").getAnnotationSet("transcriptional repressor activity");
		AnnotationSet activator = paths.getDB("GO molecular function").getAnnotationSet("transcriptional activator activity");
		
		standardize(mRNA);
		// For SUM_VALUES the miRNA matrix keeps the single standardization from above.
		if (combMethod.equals(MiRNACombination.AVERAGE_STANDARDIZED)) standardize(miRNA);
		
		// preprocess to get all cluster candidates into the set
		HashMap<String, Set<String>> targetSets = new HashMap<String, Set<String>>();
		HashMap<String, String> set2tf = new HashMap<String, String>();
		HashMap<String, float[]> id2repProf = new HashMap<String, float[]>();
		// Fills targetSets (set name to target gene ids) and set2tf (set name to factor label),
		// passing bgSet as background; several sets may share a factor.
		LoadChipChipTargets.initTargetSets(targetSets, set2tf, domain, bgSet);
		Map<String, AbstractList<String>> id2tfNames = new HashMap<String, AbstractList<String>>();
		
			// State shared by both passes, keyed by the composed label tfName: its chosen targets,
			// average target profile, source set and gene id. id2tfNames and id2coherences hold
			// parallel lists per gene id, where index i of one matches index i of the other, so
			// removals must be made in both.
			Map<String, String> tf2SetName = new HashMap<String, String>();
			Map<String, Set<String>> tf2Cluster = new HashMap<String, Set<String>>();
			Map<String, float[]> tf2AverageProfile = new HashMap<String, float[]>();
			Map<String, AbstractList<Float>> id2coherences = new HashMap<String, AbstractList<Float>>();
			Map<String, String> tfName2id = new HashMap<String, String>();

		// First pass: picks, for each set and each gene assigned to its factor, one coherent
		// target group, and keeps per gene only groups that are not near-duplicates of a more
		// coherent one.
		for (String setName : targetSets.keySet()) {
			String tf = set2tf.get(setName);
			AbstractList<String> ids = getIdsForTF(tf, lookup, domain);
			if (ids==null) continue;
			for (String id : ids) {

				GeneDBEntry vue = domain.getEntry(id);
				if (vue==null) continue;
				
				if (!targetDB.containsTarget(id) || targetDB.getMiRNAs(id).isEmpty()) {
					System.err.println("No miRNA targeting for " + vue.getName());
					continue;
				}
				
				// The label format "factor (set, assigned:gene)" with optional "|NonTF",
				// "|Activator", "|Repressor" is parsed later: analyzeGO cuts the gene name from
				// between "assigned:" and ")", and the significance counters search for
				// "Activator" and "Repressor".
				String tfName = tf + " ("+setName+", assigned:" + vue.getName()  + ")";
				Set<AnnotationSet> annots = paths.getDB("GO molecular function").getAnnotationsForGene(id);
				if (!annots.contains(tfactivity)) {
					tfName += "|NonTF";
				} else {
					if (annots.contains(activator)) tfName +="|Activator";
					if (annots.contains(repressor)) tfName +="|Repressor";
				}
				Set<String> targets = CollectionUtil.getOverlap(mRNA.getProbeIdsSet(), targetSets.get(setName));
				if (targets.size()<5) {
					System.err.println("Too few targets for " + domain.getEntry(id).getName());
					continue;
				}
				
				// maxCoherence starts at 0, so in CLUSTER mode a cluster with average correlation
				// at or below 0 is never chosen and cTargets stays null.
				float maxCoherence = 0;
				Set<String> cTargets = null;
				if (targetsAnalyzed.equals(TargetsAnalyzed.CLUSTER)) {
					// k-means runs on the target rows only, with dot-product similarity;
					// constructSubsets maps the clusters back onto nodes of im.
					KMeansClustering kmeans = new KMeansClustering(filterData(mRNA, targets), kForClustering, new SimpleCorrelationAnalysis(mRNA, CorrelationType.DOT_PRODUCT));
					kmeans.operate(new ProgressManager(false));
					ModuleSet kClusters =  new ModuleSet(kmeans.constructSubsets(im));
					Module cluster = null;  
					for (Module kclust : kClusters.getModules()) {
						float fracGenes = (float)kclust.size()/targets.size();
						// A candidate needs at least 5 genes and at least 15% of the measured
						// targets; example: with 40 targets a 6-gene cluster (0.15) qualifies, a
						// 5-gene one (0.125) does not.
						if (kclust.size()<5 || fracGenes<0.15) continue;
						float hom = pearson.getAverageSimilarity(kclust.getNodeIdentifiers());
						if (hom>maxCoherence) {
							maxCoherence = hom;
							cluster = kclust;
						}
					} 
					if (cluster!=null) cTargets  = cluster.getNodeIdentifiers();
				} else {
					cTargets = targets;
					maxCoherence = pearson.getAverageSimilarity(cTargets);
				}
				
				if (cTargets==null) {
					System.err.println(tfName +": No proper cluster found");
					continue;
				} else if (maxCoherence<minTargetCoherence) {
					System.err.println(tfName + ": The best cluster is not coherent enough: " + maxCoherence);
					continue;
				} 
				
				// Average target profile of the chosen group; it is compared with earlier groups
				// of the same gene and later stored in tf2AverageProfile.
				float[] avProf = mdaMRNA.getAverageProfile(cTargets);  
				// Deduplication per gene id: a new group whose average profile correlates above
				// 0.3 with an earlier kept group replaces it when at least as coherent, and is
				// rejected when less coherent. Example: earlier coherence 0.25 and new 0.30 with
				// profile correlation 0.5 removes the earlier entry; a new coherence of 0.20 is
				// skipped.
				if (id2coherences.containsKey(id)) {
					boolean pass = true;
					for (int prev=0; prev<id2coherences.get(id).size(); prev++) {
						String prevTF = id2tfNames.get(id).get(prev);
						float[] prevProf = tf2AverageProfile.get(prevTF);
						float corr = VecCalc.calcCorrelationCoefficient(prevProf, avProf);
						if (corr>0.3) {
							// Here we compare the best coherence for the new TF-cluster found with the previous best coherence
							float coherence = id2coherences.get(id).get(prev);
							if (maxCoherence<coherence) {
								pass = false;
								break;
							} else {
								// remove the previous from the list but still continue, for the chance to get a hit for 
								// another best coherence in the list 
								id2coherences.get(id).remove(prev);
								id2tfNames.get(id).remove(prev);
								// Stepping back one index compensates for the removal so the entry
								// that shifted into position prev is still checked.
								prev--;
							}
						} 
					}
					if (!pass) {
						System.err.println("Skipping " + tfName + ", coherence is " + maxCoherence + " previous: " + id2coherences.get(id).toString());
						continue;
					}
				}
				
				// Entries of a replaced label stay in the tf2* maps, but the second pass iterates
				// only the labels left in id2tfNames.
				tf2Cluster.put(tfName, cTargets);
				if (!id2tfNames.containsKey(id)) {
					id2tfNames.put(id, new ArrayList<String>());
				}
				id2tfNames.get(id).add(tfName);
				if (!id2coherences.containsKey(id)) {
					id2coherences.put(id, new ArrayList<Float>());
				}
				id2coherences.get(id).add(maxCoherence);
			
				tf2AverageProfile.put(tfName, avProf);
				tf2SetName.put(tfName, setName);
				tfName2id.put(tfName, id);
			}
		}

		System.out.println("Got sets for " + id2tfNames.size() + " genes");
		// Nothing is written, not even the table or session, when no gene has a kept group.
		if (id2tfNames.isEmpty()) return;
		
		ModuleSet sm = new ModuleSet("Secondary targets " + predType.toString());
		int count = 0;
		// Second pass: for each kept label, builds the miRNA profile weighted by target sites on
		// the factor's gene and scores it against the chosen targets and the factor's own mRNA.
		for (String id : id2tfNames.keySet()) {
			count++;
			for (String tfName : id2tfNames.get(id)) {
				System.out.println(count + "/"+id2tfNames.size()+" " + tfName);
				if (!targetDB.containsTarget(id) || targetDB.getMiRNAs(id).isEmpty()) continue;

				Set<String> targets = tf2Cluster.get(tfName);
				Set<String> regulators = targetDB.getMiRNAs(id);
				float[] avTargets = tf2AverageProfile.get(tfName);
				float[] avRegulators = mdaMiRNA.getAverageProfile(regulators);
				// weights depend only on the gene id, so every label of the same gene gets the
				// same repProf, and id2repProf holds one profile per gene.
				Map<String, Float> weights = computeNumberOfSitesPerMiRNA(targetDB, id, miRNA, combMethod); 
				float[] repProf = computeWeightedProfile(weights, miRNA);
				// The combined profile and the average target profile are added as extra rows of
				// the miRNA matrix, so they appear as nodes in the saved session.
				miRNA.addRow("Rep. prof"+tfName, "", repProf);
				miRNA.addRow("Target av."+tfName, "", avTargets);
				id2repProf.put(id, repProf);
				
 				// avCorr compares the factor's target average with the plain average of all its
 				// targeting miRNAs, independent of site weights.
 				float avCorr = spearman.getSimilarity(avTargets, avRegulators);
				
				float sumRep = 0.0f;
				int countRep = 0;
				for (String target : targets) {
					int ind = mRNA.getProbeIndex(target);
					if (ind==-1) continue;
					float[] prof = mRNA.getDataRow(ind);
					sumRep += spearman.getSimilarity(repProf, prof);
					countRep++;
				}
				// The score is the mean Spearman correlation of the combined profile with each
				// target found in mRNA; targets missing from mRNA are not counted.
				float repScore =  sumRep/countRep;
				
				float mCorrScore = Float.NaN;
				int tfInd = mRNA.getProbeIndex(id);
				if (tfInd!=-1) {
					mCorrScore = pearson.getSimilarity(repProf, mRNA.getDataRow(tfInd));
				}

				
				int randIters = 200;
				double[] ps = computePValueBasedOnRandomizedMiRNAExpression(miRNA, mRNA, targets, weights, randIters, repScore, mCorrScore, tfInd);
				// Signed significance: -log10(p) carrying the sign of the observed correlation.
				// Example: p = 0.01 with repScore 0.3 gives 2.0, with repScore -0.3 gives -2.0; a
				// score of exactly 0 gives 0.
				double sigEmpScore = Math.log(ps[0])/Math.log(10)*-Math.signum(repScore);
				double sigApproxScore = Math.log(ps[1])/Math.log(10)*-Math.signum(repScore);
				
				double mSigEmpScore = Double.NaN;
				double mSigApproxScore = Double.NaN;
				if (tfInd!=-1) {
					mSigEmpScore = Math.log(ps[2])/Math.log(10)*-Math.signum(mCorrScore);
					mSigApproxScore = Math.log(ps[3])/Math.log(10)*-Math.signum(mCorrScore);
				}
				
				
				// One module per label, holding the chosen targets as mRNA nodes, the targeting
				// miRNAs as miRNA nodes, and the two added matrix rows as single nodes.
				Module is = new Module(tfName, im,  im.getOrAddInteractors(targets));
				
				is.setAttribute("Regulators / Targets averages correlation", avCorr);
				is.setAttribute("Regulators / Targets correlation on average", pearson.getAverageSimilarity(regulators, targets));
				
				is.setAttribute("Repression score", repScore);
				is.setAttribute("Emp. repression score p", ps[0]);
				is.setAttribute("Approx. repression score p", ps[1]);
				is.setAttribute("Emp. singificance score", sigEmpScore);
				is.setAttribute("Approx. singificance score", sigApproxScore);
				is.setProbeIds("miRNA", regulators);
				is.setNodeProperty(im.getInteractors(targets), "mRNA");
				is.addNodes(im.getOrAddInteractors(regulators), "miRNA");
				is.addNode(im.getOrAddInteractor("Rep. prof"+tfName), "Rep. prof");
				is.addNode(im.getOrAddInteractor("Target av."+tfName), "Target av.");
				
				sm.addModule(is);
				
				sigEmpScores.put(tfName, (float)sigEmpScore);
				sigApproxScores.put(tfName, (float)sigApproxScore);
				corrScores.put(tfName, repScore);
				mSigEmpScores.put(tfName, (float)mSigEmpScore);
				mSigApproxScores.put(tfName, (float)mSigApproxScore);
				mCorrScores.put(tfName, mCorrScore);
			}
			sm.addSupportedAttribute("Singificance score");
			sm.addSupportedAttribute("Average ES index");
			sm.addSupportedAttribute("Sum ES index"); 
			sm.addSupportedAttribute("Count ES index");
			sm.addSupportedAttribute("TF ES log-ratio");
			sm.addSupportedAttribute("Targets average ES log-ratio");
			sm.addSupportedAttribute("Regulators / Targets averages correlation");
			sm.addSupportedAttribute("Regulators / Targets correlation on average");
			
			sm.addSupportedAttribute("Repression score");
			sm.addSupportedAttribute("Repression score p");
		}
		
		// Output table with 17 tab-separated columns; the readers depend on column 0 (target
		// significance flag), 1 (label), 9 (mean correlation with targets) and 13 (correlation
		// with the factor's mRNA).
		BufferedWriter bw = OutputUtilities.openOutput("secondary/"+name+"_"+predType+"_secondary.txt");
		bw.write("Is the miRNA/TF targets correlation significant?\tTF\tNumber of targets (total)\tNumber of targets in the picked cluster\tAverage correlation within TFtargets\tAverage correlation within the picked cluster");
		bw.write("\tmiRNAs targeting the TF ");
		bw.write("\tSignificance (log10 of empirical p-value)");
		bw.write("\tSignificance (log10 of approximate l p-value)");
		bw.write("\tAverage correlation between the miRNA profile and  the TF targets");
		
		bw.write("\tIs the correlation between the TF mRNA and the miRNA profile significant? ");
		bw.write("\tSignificance of miRNA/TF mRNA correlation (log10 of empirical p-value)");
		bw.write("\tSignificance of miRNA/TF mRNA correlation (log10 of approximate l p-value)");
		bw.write("\tCorrlation between the TF mRNA and the miRNA ");
		
		bw.write("\tAverage profile of the miRNA that affect the TF");
		bw.write("\tAverage profile of the TF targets");
		bw.write("\tWeights of individual miRNA contributions");
		bw.write("\n");
	
		// Second module set holding every target set that has at least 5 measured genes, saved
		// alongside the secondary-target modules.
		ModuleSet smTFTargets = new ModuleSet("TF targets " + predType.toString());
		for (String key : targetSets.keySet()) {
			Set<String> targets = CollectionUtil.getOverlap(mRNA.getProbeIdsSet(), targetSets.get(key));
			if (targets.size()<5) continue;
			smTFTargets.addModule(new Module(key, im, im.getOrAddInteractors(targets)));
		}
		
		
		AbstractList<String> nameList = new ArrayList<String>();
		AbstractList<String> mNameList = new ArrayList<String>();
		AbstractList<Float> scoreList = new ArrayList<Float>();
		AbstractList<Float> mScoreList = new ArrayList<Float>();
		// Ranking uses absolute approximate significance; mNameList keeps only labels whose factor
		// mRNA was measured, since the others carry NaN.
		for (String tfName : sigApproxScores.keySet()) {
			nameList.add(tfName);
			scoreList.add(Math.abs(sigApproxScores.get(tfName)));
			if (!Float.isNaN(mSigApproxScores.get(tfName))) {
				mNameList.add(tfName);
				mScoreList.add(Math.abs(mSigApproxScores.get(tfName)));
			}
		}
		float[] scoreArr = ListCalc.getFloatArr(scoreList);
		int[] ranks = VecCalc.sortWithRanks(scoreArr);

		int posSignificant = 0;
		int posSignificantAct = 0;
		int posSignificantRep = 0;
		int negSignificant = 0;
		int negSignificantAct = 0;
		int negSignificantRep = 0;
		
		
		System.out.println(ranks.length + " statistical tests");

		float[] mScoreArr = ListCalc.getFloatArr(mScoreList);
		int[] mRanks = VecCalc.sortWithRanks(mScoreArr);
		Set<String> mSignificants = new HashSet<String>();
		int lastSignificant = -1;
		// Step-up multiple-testing cutoff on the -log10 scale: walking the ranks from the end of
		// the sorted order, entry r (counting from 0) must exceed -log10(0.05*(r+1)/n); the last r
		// that passes marks it and every entry before it significant, even ones that failed
		// themselves. Example with n = 20: r = 0 needs more than about 2.60, r = 9 more than about
		// 1.60.
		for (int rank = 0; rank<mRanks.length; rank++) {
			String tfName = mNameList.get(mRanks[mRanks.length-1-rank]);
			float thres = 0.05f*(rank+1)/mRanks.length;
			float score = mSigApproxScores.get(tfName);
			double fdrThres = -Math.log(thres)/Math.log(10);
			boolean isSignificant = (Math.abs(score)>fdrThres); 
			if (isSignificant) lastSignificant = rank;
		}
		for (int rank = 0; rank<=lastSignificant; rank++) {
			mSignificants.add(mNameList.get(mRanks[mRanks.length-1-rank]));
		}
		
		
		Set<String> significants = new HashSet<String>();
		// Printed value is the cutoff for the first rank, -log10(0.05/n); example: n = 20 gives
		// about 2.60.
		System.out.println("FDR initial threshold is "+ -Math.log(0.05/ranks.length)/Math.log(10));
		lastSignificant = -1;
		// Same cutoff as above, applied to the target significance of all labels.
		for (int rank = 0; rank<ranks.length; rank++) {
			String tfName = nameList.get(ranks[ranks.length-1-rank]);
			float thres = 0.05f*(rank+1)/ranks.length;
			float score = sigApproxScores.get(tfName);
			double fdrThres = -Math.log(thres)/Math.log(10);
			boolean isSignificant = (Math.abs(score)>fdrThres); 
			if (isSignificant) lastSignificant = rank;
		}
		for (int rank = 0; rank<=lastSignificant; rank++) {
			significants.add(nameList.get(ranks[ranks.length-1-rank]));
		}
		// Rows are written in the same order used for the cutoff, so the labels marked significant
		// come first in the file.
		for (int rank=0; rank<ranks.length; rank++) {
			String tfName = nameList.get(ranks[ranks.length-1-rank]);
			String id = tfName2id.get(tfName);
			Set<String> targetSet = targetSets.get(tf2SetName.get(tfName));
			float score = sigApproxScores.get(tfName);
			// corr uses the full source target set, clusterCoherence the chosen group.
			float corr =  pearson.getAverageSimilarity(targetSet);
			float clusterCoherence =  pearson.getAverageSimilarity(tf2Cluster.get(tfName));
			boolean isSignificant = significants.contains(tfName);
			
			bw.write(String.valueOf(isSignificant));
			bw.write("\t"+tfName);
			bw.write("\t"+targetSet.size());
			bw.write("\t"+tf2Cluster.get(tfName).size());
			bw.write("\t"+corr);
			bw.write("\t"+clusterCoherence);
			bw.write("\t");
			if (targetDB.containsTarget(id)) bw.write(MiRNAUtilities.generateTargetingString(targetDB, id));
			bw.write("\t"+sigEmpScores.get(tfName));
			bw.write("\t"+sigApproxScores.get(tfName));
			bw.write("\t"+corrScores.get(tfName));
			
			bw.write("\t"+mSignificants.contains(tfName));
			bw.write("\t"+mSigEmpScores.get(tfName));
			bw.write("\t"+mSigApproxScores.get(tfName));
			bw.write("\t"+mCorrScores.get(tfName));
		
			bw.write("\t");
			
			// Columns 14 and 15 list every condition with its value, in the order sortWithRanks
			// gives, using miRNA condition titles for both profiles since the two matrices share
			// condition order.
			float[] repProf = id2repProf.get(id).clone();
			if (repProf!=null) {
				int[] repranks = VecCalc.sortWithRanks(repProf.clone());
				StringBuffer sbSorted = new StringBuffer();
				for (int k=0; k<repranks.length; k++) {
					sbSorted.append(miRNA.getConditionTitle(repranks[k])+" "+ repProf[repranks[k]]+";");
				}
				bw.write(sbSorted.toString());
			}
			
			float[] targetProf =  tf2AverageProfile.get(tfName);
			int[] targetRanks = VecCalc.sortWithRanks(targetProf.clone());
			StringBuffer sbSorted = new StringBuffer();
			for (int k=0; k<targetRanks.length; k++) {
				sbSorted.append(miRNA.getConditionTitle(targetRanks[k])+" "+ targetProf[targetRanks[k]]+";");
			}
			bw.write("\t"+sbSorted.toString());
			
			// Column 16: each targeting miRNA's Pearson correlation with the target average,
			// multiplied by the sign of the approximate significance, so a correlation in the same
			// direction as the overall score is written as positive; listed from the end of the
			// sorted order.
			StringBuffer mSB = new StringBuffer();
			if (targetDB.containsTarget(id)) {
				AbstractList<String> mirNames= new ArrayList<String>();
				AbstractList<Float> corrs = new ArrayList<Float>();
				for (String mir : targetDB.getMiRNAs(id)) {
					mirNames.add(mir);
					corrs.add(Math.signum(sigApproxScores.get(tfName))*pearson.getSimilarity(miRNA.getDataRow(miRNA.getProbeIndex(mir)), targetProf));
				}
				float[] cArr = ListCalc.getFloatArr(corrs);
				int[] cRanks = VecCalc.sortWithRanks(cArr);
				for (int c=cRanks.length-1; c>=0; c--) {
					mSB.append(mirNames.get(cRanks[c]));
					mSB.append('=');
					mSB.append(corrs.get(cRanks[c]));
					mSB.append(';');
				}
			} 
			bw.write("\t"+mSB);
			
		
			bw.write("\n");
			
			// Counts use the sign of the approximate significance; a label can count as both
			// activator and repressor.
			if (isSignificant) {
					if (score>0) {
						posSignificant++;
						if (tfName.indexOf("Activator")!=-1) posSignificantAct++;  
						if (tfName.indexOf("Repressor")!=-1) posSignificantRep++;
					} else {
						negSignificant++;
						if (tfName.indexOf("Activator")!=-1) negSignificantAct++;
						if (tfName.indexOf("Repressor")!=-1) negSignificantRep++;
					}
				}
			}
		// A blank line and two summary lines follow the rows; they have fewer columns, so readers
		// that check row length skip them.
		bw.write("\n");

			System.out.println(posSignificant + " positive associations (" + posSignificantAct + " activators " + posSignificantRep +" repressors)");
			System.out.println(negSignificant + " negative associations (" + negSignificantAct + " activators " + negSignificantRep +" repressors)");
			
			bw.write("Measured miRNA: ("+measured.size()+")\t"+measured+"\n");
			// miRNAs of the restricted target database that are also rows of miRNA, sorted by
			// name.
			ArrayList<String> ms = new ArrayList<String>(CollectionUtil.getOverlap(targetDB.getMiRNAs(), miRNA.getProbeIds())); 
			Collections.sort(ms);
			bw.write(predType+ " mirna that were measured: ("+ms.size()+")\t"+ms+"\n");

		bw.close();
		
		
		// The session bundles both module sets, the mRNA matrix as main data and the miRNA matrix,
		// including the added profile rows, under the dataset and prediction names.
		ModuleSet[] smArr = new ModuleSet[]{sm, smTFTargets};
		im.obtainSymbols(domain);
		mRNA.obtainSymbols(domain);
		miRNA.setName("miRNA");
		mRNA.setName("mRNA");
		SubsetAnalyzer applic =  new SubsetAnalyzer(true, smArr, im, mRNA, species, domain, paths, null, null, bgSet);
		applic.addMatrixData(miRNA); 
		applic.saveSession("sessions/"+name+"_"+predType.toString()+"secondary.bin", new ProgressManager(false));
	}
	
	
	public void viewSets() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readUCSCFeatures(String, String, String, OutputUtilities.CompressionType, boolean) in the type SysbioAnnotatedGenome is not applicable for the arguments (String, String, String, OutputUtilities.CompressionType)\n");
	}

	
	public void load() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readUCSCFeatures(String, String, String, OutputUtilities.CompressionType, boolean) in the type SysbioAnnotatedGenome is not applicable for the arguments (String, String, String, OutputUtilities.CompressionType)\n");
	}
	
	
	public void rankMiRNAs() throws IOException {		
		throw new Error("Unresolved compilation problem: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}
	
	
	
	
	/**
	 * Reads four dataset tables for one prediction type and compares them pairwise on column 9
	 * (correlation with targets) and column 13 (correlation with the factor's mRNA); all four
	 * files must exist.
	 */
	public void compareDatasets(MiRNAUtilities.PredictionType pred) throws IOException {
		Map<String, String[][]> results = new HashMap<String, String[][]>();
		results.put("Lu", OutputUtilities.readStringTable("secondary/lu_secondary_"+pred.toString()+"_secondary.txt", true));
		
		results.put("NCI60", OutputUtilities.readStringTable("secondary/nci60_secondary_"+pred.toString()+"_secondary.txt", true));
		results.put("Stem", OutputUtilities.readStringTable("secondary/stemcell_secondary_"+pred.toString()+"_secondary.txt", true));
		results.put("Tissue", OutputUtilities.readStringTable("secondary/tissue_secondary_"+pred.toString()+"_secondary.txt", true));
		
	
		System.out.println("Targets mRNAs comparison:");
		compareResults(results, 9); // targets mRNAs
		System.out.println("TF mRNA comparison:");
		compareResults(results, 13); // tf mRNA
	}
	

	
	
	/**
	 * Same comparison across prediction types for one dataset name; the MIRBASE table is not read
	 * here.
	 */
	public void compareTargetPredictors(String name) throws IOException {
		Map<String, String[][]> results = new HashMap<String, String[][]>();
		for (MiRNAUtilities.PredictionType pred : new MiRNAUtilities.PredictionType[]{
				MiRNAUtilities.PredictionType.MIRZ, MiRNAUtilities.PredictionType.PicTar, MiRNAUtilities.PredictionType.PITA_FLANK_TOP, MiRNAUtilities.PredictionType.RNA22, MiRNAUtilities.PredictionType.RNA22_5, MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED
				}) {
			results.put(pred.toString(), OutputUtilities.readStringTable("secondary/"+name+"_secondary_"+pred+"_secondary.txt", true));
		}
		
		System.out.println("Targets mRNAs comparison:");
		compareResults(results, 9); // targets mRNAs
		System.out.println("TF mRNA comparison:");
		compareResults(results, 13); // tf mRNA
	}
	
	
	
	/**
	 * For each unordered pair of tables, prints the number of shared labels, the correlation of
	 * their scores in column col, the counts of significant labels in each, and the overlaps of
	 * same-sign and opposite-sign significant labels, ordered by the score correlation.
	 */
	public void compareResults(Map<String, String[][]> results, int col) {
		AbstractList<String[]> rows = new ArrayList<String[]>();
		AbstractList<Float> scores = new ArrayList<Float>();
		for (String pred1 : results.keySet()) {
			SimpleAttribSet tf2score1 = new SimpleAttribSet(pred1.toString());
			String[][] res1 = results.get(pred1);
			Set<String> pos1 = new HashSet<String>();
			Set<String> neg1 = new HashSet<String>();
			// Rows with fewer than 9 fields, such as the trailing summary lines, are skipped.
			for (int k=0; k<results.get(pred1).length; k++) {
				if (res1[k].length<9)  continue;
				float score1 = Float.parseFloat(res1[k][col]);
				String name1 = res1[k][1];
				// Significance always comes from column 0 and the sign from column col, whatever
				// col is.
				if (Boolean.parseBoolean(res1[k][0])) {
					if (score1>0) pos1.add(name1); 
					else neg1.add(name1);
				}
				tf2score1.setAttrib(name1, score1);
			}
			for (String pred2 : results.keySet()) {
					// String comparison keeps each unordered pair once and skips a table paired
					// with itself; example: for keys "A" and "B" only pred1 = "B", pred2 = "A" is
					// compared.
					if (pred1.toString().compareTo(pred2.toString())<=0) continue;
					
					SimpleAttribSet tf2score2 = new SimpleAttribSet(pred2.toString());
					String[][] res2 = results.get(pred2);
					Set<String> pos2 = new HashSet<String>();
					Set<String> neg2 = new HashSet<String>();
					for (int k=0; k<res2.length; k++) {
						if (res2[k].length<9)  continue;
						String name2 = res2[k][1];
						float score2 = Float.parseFloat(res2[k][col]);
						if (Boolean.parseBoolean(res2[k][0])) {
							if (score2>0) pos2.add(name2); 
							else neg2.add(name2);
						}
						tf2score2.setAttrib(name2, score2);
					}
					float corr = tf2score1.calculateCorrelation(tf2score2);
					int sig1 = CollectionUtil.sizeUnion(pos1, neg1);
					int sig2 = CollectionUtil.sizeUnion(pos2, neg2);
					int pospos = CollectionUtil.sizeOverlap(pos1,pos2);
					int negneg = CollectionUtil.sizeOverlap(neg1, neg2);
					int posneg = CollectionUtil.sizeOverlap(pos1, neg2)+CollectionUtil.sizeOverlap(pos2, neg1);
					
					rows.add(new String[]{pred1.toString(), pred2.toString(), String.valueOf(CollectionUtil.sizeOverlap(tf2score1.getAllIds(), tf2score2.getAllIds())), String.valueOf(corr), String.valueOf(sig1), String.valueOf(sig2), String.valueOf(pospos), String.valueOf(negneg), String.valueOf(posneg) });
					scores.add(corr);
				}
			}
			float[] scoreArr = new float[scores.size()];
			for (int k=0; k<scoreArr.length; k++) scoreArr[k] = scores.get(k);
			// Rows are printed in the order sortWithRanks gives for the correlations.
			int[] ranks = VecCalc.sortWithRanks(scoreArr);
			for (int k=0; k<ranks.length; k++) {
				String[] row = rows.get(ranks[k]);
				System.out.print(row[0]);
				for (int l=1; l<row.length; l++)System.out.print("\t"+row[l]);
				System.out.println();
			}
	}
		
	
	
	/**
	 * For each pair of prediction databases, averages over their shared miRNAs the correlation
	 * between two 0/1 vectors marking which shared targets each database assigns to that miRNA;
	 * with no shared miRNAs the average is 0/0, which is NaN.
	 */
	public void compareTargetPredictorsGlobally() throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		
		Map<MiRNAUtilities.PredictionType, MiRNATargetDB> results = new HashMap<MiRNAUtilities.PredictionType, MiRNATargetDB>();
		for (MiRNAUtilities.PredictionType pred : new MiRNAUtilities.PredictionType[]{MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED, MiRNAUtilities.PredictionType.PicTar, MiRNAUtilities.PredictionType.MIRZ, MiRNAUtilities.PredictionType.RNA22, MiRNAUtilities.PredictionType.PITA_FLANK_TOP, MiRNAUtilities.PredictionType.MIRBASE}) {
			results.put(pred, MiRNAUtilities.loadTargetsForGenes(pred, domain));
		}
		
		for (MiRNAUtilities.PredictionType pred1 : results.keySet()) {
			MiRNATargetDB db1 = results.get(pred1);
			for (MiRNAUtilities.PredictionType pred2 : results.keySet()) {
					if (pred1.toString().compareTo(pred2.toString())<=0) continue;

					MiRNATargetDB db2 = results.get(pred2);
					
					
					Set<String> commonMiRNA = CollectionUtil.getOverlap(db1.getMiRNAs(), db2.getMiRNAs());
					Set<String> commonTargets = CollectionUtil.getOverlap(db1.getTargets(), db2.getTargets());
					
					float sumCorrs = 0;
					for (String mir : commonMiRNA) {
						Set<String> targets1 = db1.getTargets(mir);
						Set<String> targets2 = db2.getTargets(mir);
						
						// Both vectors follow the same iteration over commonTargets, so position i
						// refers to the same target in each.
						float[] f1 = new float[commonTargets.size()];
						float[] f2 = new float[commonTargets.size()];
						
						int count = 0;
						for (String target : commonTargets) {
							if (targets1.contains(target)) f1[count] = 1;
							if (targets2.contains(target)) f2[count] = 1;
							count++;
						}
						sumCorrs += VecCalc.calcCorrelationCoefficient(f1, f2);
					}
					float avCorr = sumCorrs/commonMiRNA.size();
					System.out.println(pred1.toString()+"\t"+pred2.toString()+"\t"+avCorr);
				}
			}
	}
	
	
	
	/**
	 * Builds the factor-name to gene-id map used by getIdsForTF: only rows with "human" in column
	 * 2 are used, column 4 is the accession mapped to gene ids, "N" or unmapped accessions are
	 * skipped, and column 0 is the factor name. A factor with several accessions or genes collects
	 * all of them.
	 */
	public static Map<String, Set<String>> extractUCSCAnnotations() throws IOException {
		Map<String, Set<String>> sp2gene = TranslationUtilities.loadMultiMapping(getRoot()+"conversion/hsa/SwissProt2Gene.txt");
		String[][] ucsc = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/tfbs-sites/tfConsFactors.txt", true);
		Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
		for (int k=0; k<ucsc.length; k++) {
			if (!ucsc[k][2].equals("human")) continue;
			
			String sp = ucsc[k][4];
			if (sp.equals("N")) continue;
			Set<String> geneids = sp2gene.get(sp);
			if (geneids==null) continue;
			for (String geneid : geneids) {
				CollectionUtil.addToMultiMap(ucsc[k][0], geneid, outMap);				}
		}
		
		return outMap;
	}
	
	
	
	/**
	 * Summary table with one row per label found in any prediction table, sorted by the TreeSet,
	 * and, per prediction type, the column 9 score and the column 0 flag.
	 */
	public void buildCombined(String name) throws IOException {
		Map<String, String[][]> results = new HashMap<String, String[][]>();
		MiRNAUtilities.PredictionType[] preds = new MiRNAUtilities.PredictionType[]{
				MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED, MiRNAUtilities.PredictionType.MIRZ, MiRNAUtilities.PredictionType.PicTar, MiRNAUtilities.PredictionType.MIRBASE,
				MiRNAUtilities.PredictionType.PITA_FLANK_TOP, MiRNAUtilities.PredictionType.RNA22, MiRNAUtilities.PredictionType.RNA22_5};
		
		Set<String> allNames = new TreeSet<String>();
		BufferedWriter bw = OutputUtilities.openOutput("secondary/"+name+"_summary.txt");
		bw.write("Set");
		for (MiRNAUtilities.PredictionType pred : preds) {
			bw.write("\t"+pred.toString() + " score");
			bw.write("\t"+pred.toString() + " significant?");
			String[][] res = OutputUtilities.readStringTable("secondary/"+name+"_secondary_"+pred+"_secondary.txt", true);
			results.put(pred.toString(), res);
			for (String[] row : res) if (row.length>5) allNames.add(row[1]);
		}
		bw.write("\n");

		for (String tfName : allNames) {
			bw.write(tfName);
			for (MiRNAUtilities.PredictionType pred :preds) {
				String[][] res = results.get(pred.toString());
				
				boolean found =false;
				for (String[] row : res) {
					// The first matching row wins; rows with fewer than 6 fields are ignored.
					if (row.length<6 || !row[1].equals(tfName)) continue;
					
					boolean sig = Boolean.parseBoolean(row[0]);
					float score = Float.parseFloat(row[9]);
					found = true;
					bw.write("\t"+ score);
					bw.write("\t" + sig);
					
					break;
				}
				if (!found) {
					// A missing label writes "-" followed by an empty cell, keeping two columns
					// per prediction type.
					bw.write("\t-\t");
				}
			}
			bw.write("\n");
		}
		bw.close();
		
	}
	
	
	
	
	/**
	 * Opens a viewer with, per prediction type, four gene sets of factors read from that table:
	 * positive and negative significant by the sign of column 9, their union, and up to the first
	 * 30 distinct factors in file order; every factor in the table forms the background.
	 */
	public void analyzeGO(String name)  throws IOException {
		MiRNAUtilities.PredictionType[] preds = new MiRNAUtilities.PredictionType[]{
				MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED, MiRNAUtilities.PredictionType.MIRZ, MiRNAUtilities.PredictionType.PicTar, MiRNAUtilities.PredictionType.MIRBASE, 
				MiRNAUtilities.PredictionType.PITA_FLANK_TOP, MiRNAUtilities.PredictionType.RNA22, 
				MiRNAUtilities.PredictionType.RNA22_5 };
		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		InteractionMap im = new InteractionMap("-");
		SubsetAnalyzer applic =  new SubsetAnalyzer(new ModuleSet[0], im, null, species, domain, paths, null, null, domain.getApproved());

		
		for (MiRNAUtilities.PredictionType pred : preds) { 
			ModuleSet sm  = new ModuleSet(pred.toString());
			String[][] res = OutputUtilities.readStringTable("secondary/"+name+"_secondary_"+pred+"_secondary.txt", true);
			Set<String> pos = new HashSet<String>();
			Set<String> neg = new HashSet<String>();
			Set<String> top = new HashSet<String>();
			Set<String> bg = new HashSet<String>();
			for (String[] row : res) {
				if (row.length<6) continue;

				
				// 9 is the length of "assigned:"; example: label "FOO (set1,
				// assigned:BAR)|Activator" yields "BAR", which must be a name known to domain.
				int ind1 = row[1].indexOf("assigned:")+9;
				int ind2 = row[1].indexOf(")",ind1+1);
				String tf = domain.getEntry(row[1].substring(ind1,ind2)).getIdentifier();
				
				bg.add(tf);
				boolean sig = Boolean.parseBoolean(row[0]);
				float score = Float.parseFloat(row[9]);
				if (sig) {
					if (score>0) pos.add(tf); 
					else neg.add(tf);
				}
				
				// The table lists significant rows first, so this keeps the earliest-listed
				// factors, up to 30 distinct genes.
				if (top.size()<30) top.add(tf);
			}
			sm.addModule(new Module(pred.toString()+" positive", im, im.getOrAddInteractors(pos)));
			sm.addModule(new Module(pred.toString()+" negative", im, im.getOrAddInteractors(neg)));
			sm.addModule(new Module(pred.toString()+" top 15", im, im.getOrAddInteractors(top)));
			sm.addModule(new Module(pred.toString()+" significant", im, im.getOrAddInteractors(CollectionUtil.getUnion(pos, neg))));
			applic.addBGSet(pred.toString(), bg);
			applic.addModuleSet(sm, null);
		}
		
		im.obtainSymbols(domain);
		applic.startViewer();
	}
	
		
	/**
	 * The first argument selects the action; "compare_preds", "summary" and "go" also need a
	 * dataset name as the second argument, and "compare_datasets" always uses the
	 * TARGETSCAN4_CONSERVED prediction type.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeSecondaryTargets script = new   AnalyzeSecondaryTargets();
		if (args.length>0 && args[0].equals("tissue")) {
			script.operateLiangTissueDataset();
		} else if (args.length>0 && args[0].equals("stem")) {
			script.operateStemCellDataset();
		} else if (args.length>0 && args[0].equals("compare_preds")) {
			script.compareTargetPredictors(args[1]);
		} else if (args.length>0 && args[0].equals("compare_datasets")) {
			script.compareDatasets(MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED);
		} else if (args.length>0 && args[0].equals("lu")) {
			script.operateLuDataset();
		} else if (args.length>0 && args[0].equals("nci60")) {
			script.operateNCI60Dataset();
		} else if (args.length>0 && args[0].equals("summary")) {
			script.buildCombined(args[1]);
		} else if (args.length>0 && args[0].equals("go")) {
			script.analyzeGO(args[1]);
		} else {
			script.load();
		}
	}

	
}
