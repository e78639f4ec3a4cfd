/*
 * Compares the attribute values of a target id group against a reference or background group.
 * analyze first restricts both groups to ids that have the attribute. It then runs a KS test and a
 * t-test nested under it when enabled, and always a Wilcoxon rank-sum test plus averages and
 * standard deviations. Results go into fields read by the getters, so the getters, getTargetValues
 * and getReferenceValues reflect only the last analyze call. The other entry points stand alone:
 * two permutation tests, one controlling for a special subset and one for network degree, and a
 * per-annotation hypergeometric screen written to a file.
 */
package edu.mitetix.compbio.attribs;

import edu.mitetix.compbio.expression.algo.KSAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.eval.DegreeDistributionEvaluator;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.BinnedEnrichmentAnalysis;
import edu.mitetix.compbio.stat.algo.RankSumEvaluator;
import edu.mitetix.compbio.stat.algo.StdEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AttributeEnrichmentAnalyzer {
	
	// Private attributes
	
	private boolean _useKS = false;
	private boolean _useWilcoxon = false;
	private boolean _useTtest = false;
	
	/**
	 * Results of the last analyze call. They are NaN for the statistics and negative for the
	 * Wilcoxon counts until it runs.
	 */
	private float _targetAverage = Float.NaN;
	private float _refAverage = Float.NaN;
	private float _targetStd = Float.NaN;
	private float _refStd = Float.NaN;
	
	private double _ksStat = Double.NaN;
	private double _ksPValue = Double.NaN;
	private double _tStat = Double.NaN;
	private double _tPValue = Double.NaN;
	
	private double _wilcoxonBoth = Double.NaN;
	private double _wilcoxonUp = Double.NaN;
	private double _wilcoxonDown = Double.NaN;
	private int _targetRankSum = -11;
	private int _wilcoxonTotalSize = -1;
	private int _targetWithAttribSize = -1;
	
	/**
	 * Set by analyze and null before it, so getValues throws NullPointerException if analyze has
	 * not been called.
	 */
	private Set<String> targetWithAttrib;
	private Set<String> refWithAttrib;
	
	/**
	 * The t-test runs only when useKS is also true, since it reuses the samples that KS collects.
	 */
	public AttributeEnrichmentAnalyzer(boolean useKS, boolean useWilcoxon, boolean useTtest) {
		_useKS = useKS;
		_useWilcoxon = useWilcoxon;
		_useTtest = useTtest;
	}
	
	public float getTargetAverage() {
		return _targetAverage;
	}
	
	public float getReferenceAverage() {
		return _refAverage;
	}
	
	public float getTargetStd() {
		return _targetStd;
	}
	
	public float getReferenceStd() {
		return _refStd;
	}
	
	public double getWilcoxonBoth() {
		return _wilcoxonBoth;
	}
	
	public double getWilcoxonUp() {
		return _wilcoxonUp;
	}
	
	public double getWilcoxonDown() {
		return _wilcoxonDown;
	}
	
	public Set<String> getTargetWithAttrib(){
		return targetWithAttrib;
	}
	
	public Set<String> getReferenceWithAttrib(){
		return refWithAttrib;
	}

	/**
	 * The attribute values of the target ids of the last analyze call.
	 */
	public AbstractList<Float> getTargetValues(AttribSet attrib) {
		return getValues(attrib, targetWithAttrib);
	}

	/**
	 * The attribute values of the reference ids of the last analyze call (which may include
	 * target ids).
	 */
	public AbstractList<Float> getReferenceValues(AttribSet attrib) {
		return getValues(attrib, refWithAttrib);
	}

	/**
	 * Values come in the iteration order of ids.
	 */
	private AbstractList<Float> getValues(AttribSet attrib, Set<String> ids) {
		AbstractList<Float> vals = new ArrayList<Float>();
		for (String id : ids) {
			vals.add(attrib.getAttrib(id));
		}
		return vals;
	}

	public void analyze(AttribSet attrib, Collection<String> target, Set<String> ref) {
		// Preprocess attributes and target/reference data		
		targetWithAttrib = CollectionUtil.getOverlap(attrib.getAllIds(),target);
		refWithAttrib = CollectionUtil.getOverlap(ref, attrib.getAllIds());
		
		// KS test		
		if (_useKS) {
			KSAnalysis ks = new KSAnalysis();
			// KS gets the reference minus the target ids, so an id in both groups is counted only
			// on the target side.
			_ksStat = ks.computeKS(attrib.getMapping(), CollectionUtil.getSubtraction(refWithAttrib, targetWithAttrib), targetWithAttrib);
			
			// t-test
			if (_useTtest) {
				// Degrees of freedom are the sizes of both KS samples minus two, e.g. 10 target
				// plus 90 reference gives 98.
				int df = ks.getTarget().length + ks.getReference().length - 2;
				
				// Copies the values that KS gathered into float arrays, which are passed to the
				// t-test reference first.
				float[] vecRef = new float[ks.getReference().length];
				for (int k = 0; k < ks.getReference().length; k++) {
					vecRef[k] = (float)ks.getReference()[k];
				}
				float[] vecTarget = new float[ks.getTarget().length];
				for (int k = 0; k < ks.getTarget().length; k++) {
					vecTarget[k] = (float)ks.getTarget()[k];
				}
				
				_tStat = TTestAnalysis.computeTStatistic(vecRef, vecTarget, TTestAnalysis.Direction.UP_REGULATED);
				_tPValue = 1.0;
				try {
					_tPValue = TTestAnalysis.getTTestPValue(_tStat, df);
				}
				catch (Exception e) {
					// p-value stays 1.0 when it can't be computed
				}
			}
		}
		
		// Rank-sum test
		RankSumEvaluator rankSumEval = new RankSumEvaluator(attrib.getMapping());
		// The total is the size of the whole attribute set, not of refWithAttrib, so ref plays no
		// part in the rank-sum test.
		_wilcoxonTotalSize = attrib.size();
		_targetWithAttribSize = targetWithAttrib.size();
		// An empty target gives p-value 1.0 for all three tails, with target size and rank sum 0.
		if (targetWithAttrib.isEmpty()) {
			_targetRankSum = 0;
			_wilcoxonDown = 1.0;
			_wilcoxonUp = 1.0;
			_wilcoxonBoth = 1.0;
		} else {
			// The rank sum is truncated to int. The final argument to wilcoxonRankSumTest selects
			// the tail, and the results for 3, 2 and 1 are stored as both, up and down.
			_targetRankSum = (int)rankSumEval.evaluate(targetWithAttrib);
			
			_wilcoxonBoth = NonParamTests.wilcoxonRankSumTest(_wilcoxonTotalSize, 
					_targetWithAttribSize, 
					_targetRankSum, 3);
			_wilcoxonUp = NonParamTests.wilcoxonRankSumTest(_wilcoxonTotalSize, 
					_targetWithAttribSize, 
					_targetRankSum, 2);
			_wilcoxonDown = NonParamTests.wilcoxonRankSumTest(_wilcoxonTotalSize,
					_targetWithAttribSize, 
					_targetRankSum, 1);
		}

		// Average and standard deviation
		AverageEvaluator averageEval = new AverageEvaluator(attrib.getMapping());
		StdEvaluator stdEval = new StdEvaluator(attrib.getMapping());
		// The reference average and deviation include any target ids that are also in ref.
		_refAverage = averageEval.evaluate(refWithAttrib);
		_targetAverage = averageEval.evaluate(targetWithAttrib);
		_refStd = stdEval.evaluate(refWithAttrib);
		_targetStd = stdEval.evaluate(targetWithAttrib);
	}
	
	/**
	 * Returns the three Wilcoxon inputs from the last analyze call. For example, {500, 12, 3100}
	 * means 500 ids with the attribute, 12 of them in the target and a rank sum of 3100. An empty
	 * target gives {500, 0, 0}.
	 */
	public int[] getWilcoxonParams() {
		return new int[] {_wilcoxonTotalSize, _targetWithAttribSize, _targetRankSum};
	}
	
	/**
	 * Permutation test controlling for membership in controlledFor. Each of the iters samples
	 * draws as many ids from the special set as the target has in it, and the rest from background
	 * ids outside it. The target's rank sum is then compared with the sampled ones, so 10 target
	 * ids with 3 special give samples of 3 special plus 7 non-special ids. Returns 1 when no
	 * target id has the attribute, and the analyze fields are not touched.
	 */
	public float analyzeControllingSpecialSet(AttribSet attrib,
			Set<String> target,
			Set<String> bgSet,
			Set<String> controlledFor,
			int iters) {
		Set specialWithAttrib = CollectionUtil.getOverlap(controlledFor,attrib.getAllIds());
		Set targetWithAttrib = CollectionUtil.getOverlap(target, attrib.getAllIds());
		Set bgWithAttrib = CollectionUtil.getOverlap(bgSet, attrib.getAllIds());
		new RandomSampler();
		RankSumEvaluator rankSumEval = new RankSumEvaluator(attrib.getMapping());
		float rankSum = rankSumEval.evaluate(targetWithAttrib);
		
		AverageEvaluator averageEval = new AverageEvaluator(attrib.getMapping());
		averageEval.evaluate(targetWithAttrib);
		
		Set<String> nonspecialWithAttrib = CollectionUtil.getSubtraction(bgWithAttrib, specialWithAttrib);
		int overlapSpecial = CollectionUtil.sizeOverlap(targetWithAttrib, specialWithAttrib);
		int overlapNonSpecial = targetWithAttrib.size() - overlapSpecial;
		if (targetWithAttrib.isEmpty()) {
			return 1;		
		}
		float avs[] = new float[iters];
		float ranksums[] = new float[iters];	
		for (int iter = 0; iter < iters; iter++) {		
			Set sample = new HashSet();
			sample.addAll(RandomSampler.drawSubset(specialWithAttrib, overlapSpecial));
			sample.addAll(RandomSampler.drawSubset(nonspecialWithAttrib, overlapNonSpecial));
			avs[iter] = averageEval.evaluate(sample);
			ranksums[iter] = rankSumEval.evaluate(sample);
		}
		// The empirical p-value compares the observed rank sum with the iters sampled sums. The
		// average of the sampled averages is only printed.
		float rankPval = StatUtils.calculateEmpiricPval(rankSum,ranksums,iters,1);
		float avExp = VecCalc.average(avs);
		System.out.println("Controlling expected: " + avExp);
		System.out.println("Controlling p-value: " + rankPval);
		return rankPval;
	}
	
	/**
	 * Controls for network degree. Background ids with the attribute are looked up as nodes in im
	 * and binned by general degree. BinnedEnrichmentAnalysis then compares the target's rank sum
	 * with samples drawn from those bins, and the rank-sum p-value is returned.
	 */
	public float analyzeControllingDegrees(AttribSet attrib,
			InteractionMap im,
			Set<String> target,Set<String> bgSet, int iters) {
		DegreeDistributionEvaluator dde = new DegreeDistributionEvaluator();
		Set[] degreeBins = dde.binInteractorsIntoEqualSizeBins(
				im.getNodes(CollectionUtil.getOverlap(bgSet, attrib.getAllIds())),
				im, DegreeDistributionEvaluator.DegreeType.GENERAL_DEGREE,40,true);
		BinnedEnrichmentAnalysis bea = new BinnedEnrichmentAnalysis();
		Set targetWithAttrib = CollectionUtil.getOverlap(attrib.getAllIds(),target);
		float rankPval = bea.analyze(degreeBins, new RankSumEvaluator(attrib.getMapping()), targetWithAttrib, iters);
		// getExpected is read after this average-based run, and the run's own return value is
		// discarded.
		bea.analyze(degreeBins, new AverageEvaluator(attrib.getMapping()), targetWithAttrib, iters);		
		System.out.println("Expected:" +bea.getExpected());
		System.out.println("P-value:" +rankPval);
		return rankPval;
	}
	
	
	
	/**
	 * For each annotation set, tests whether target ids with the attribute are over-represented
	 * among its background ids. It writes one line per set that passes: title, target count,
	 * non-target count, p-value, and the average attribute of each part. The writer is closed in
	 * finally even if a write fails.
	 */
	public void dissectFunctionsInSet(String outfile, AttribSet attrib, AnnotationDB db, 
			Set<String> target, Set<String> bgSet,
			int minGenesInTarget, float pvalThresInTarget) throws IOException {
		System.out.println("Dissecting functions in set and writing output to " + outfile);
		BufferedWriter bw = OutputUtilities.openOutput(outfile);
		AverageEvaluator avEval = new AverageEvaluator(attrib.getMapping());
		Set<String> targetWithAttrib = CollectionUtil.getOverlap(attrib.getAllIds(),target);
		Set<String> bgWithAttrib = CollectionUtil.getOverlap(attrib.getAllIds(), bgSet);
		try {
			for (AnnotationSet as : db.getAnnotationSets()) {				
				Set<String> annotGenes = CollectionUtil.getOverlap(as.getGenes(),bgWithAttrib);
				// Skips annotation sets that have no background ids with attributes, or no target ids,
				// or fewer target ids than minGenesInTarget.
				if (annotGenes.isEmpty()) {
					continue;
				}
				Set<String> targetInSet = CollectionUtil.getOverlap(targetWithAttrib, as.getGenes());
				if (targetInSet.isEmpty() || targetInSet.size() < minGenesInTarget) {
					continue;
				}
				// The population is the background ids with attributes, and the draw size is the
				// target ids with attributes.
				float pval = (float) TailProbs.probHyperGeometric(
						bgWithAttrib.size(), 
						annotGenes.size(), 
						targetWithAttrib.size(), 
						targetInSet.size()	);
				if (pval > pvalThresInTarget) {
					continue;
				}
			
				// The non-target part is the annotated background ids outside the target.
				Set<String> nonTargetInSet = CollectionUtil.getSubtraction(annotGenes,targetInSet);
				bw.write(as.getTitle() + "\t");
				bw.write(targetInSet.size() + "\t");
				bw.write(nonTargetInSet.size() + "\t");
				bw.write(pval + "\t");
				bw.write(avEval.evaluate(targetInSet) + "\t");
				bw.write(avEval.evaluate(nonTargetInSet) + "\n");
			}
		} finally {
			bw.close();
		}
	}
	
	/**
	 * Narrowed to float. It is NaN unless a t-test ran, and 1.0 when the p-value could not be
	 * computed.
	 */
	public float getTTestPvalue(){
		return (float) _tPValue;
	}
}
