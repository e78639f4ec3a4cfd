/*
 * Compares a quality score for a gene set against a background. Scores are gathered for the
 * targets and for every reference gene that is not a target, and genes without a score are
 * dropped. Each group is averaged, and the enrichment factor is the target average divided by the
 * reference average. A Wilcoxon rank-sum value is computed from the combined scores only when both
 * groups are non-empty and their averages differ by more than minAvDiff. Otherwise WILCOXON stays
 * 1.0. All results come back in a map keyed by the enum.
 */
package edu.mitetix.compbio.gsea;

import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.algo.RankSumEvaluator;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GSEAnalyzer {

	// results of gene set enrichment analysis
	public enum GSEnrichmentResult {
		TARGET_AVERAGE,
		REF_AVERAGE,
		EFFECTIVE_TARGETS,
		EFFECTIVE_REFS, // background of this gene set
		ENRICHMENT_FACTOR,
		WILCOXON;
	}

	public Map<GSEnrichmentResult, Number> analyze(
			Map<String, Float> targetQualityByGene, Set<String> targets,
			Set<String> allRefs, float minAvDiff) {

		// collect target values
		AbstractList<Float> targetVals = new ArrayList<Float>();

		AbstractList<Float> refVals = new ArrayList<Float>();

		Map<String, Float> effMap = new HashMap<String, Float>();

		for (String target : targets) {
			Float f = targetQualityByGene.get(target);
			if (f != null) {
				targetVals.add(f);
				effMap.put(target, f);

			}
		}

		// collect background values
		for (String ref : allRefs) {
			// Skipping targets keeps each gene in one group only, so effMap holds each scored gene
			// once.
			if (targets.contains(ref))
				continue;
			Float f = targetQualityByGene.get(ref);
			if (f != null) {
				refVals.add(f);
				effMap.put(ref, f);
			}
		}
		
		float[] targetArr = new float[targetVals.size()];
		for (int k = 0; k < targetArr.length; k++)
			targetArr[k] = targetVals.get(k);

		float[] refArr = new float[refVals.size()];
		for (int k = 0; k < refArr.length; k++)
			refArr[k] = refVals.get(k);

		
		
		// average values
		float targetAv = VecCalc.average(targetArr);
		float refAv = VecCalc.average(refArr);
		// Worked example: targets scoring 2 and 4 average 3, references scoring 1 and 2 average
		// 1.5, giving an enrichment of 2.0. A reference average of 0 yields Infinity or NaN under
		// float division.
		float enrichment = targetAv / refAv;

		RankSumEvaluator rankSumEval = new RankSumEvaluator(effMap);

		
		double wilc = 1.0;
		if (targetArr.length > 0 && refArr.length> 0)
			if (Math.abs(targetAv - refAv) > minAvDiff){	
			
				// The rank sum of the targets over all scored genes is truncated to an int.
				int targetRankSum = (int) rankSumEval.evaluate(targets);
			// The call takes the total number of scored genes and the number of scored targets.
			wilc = NonParamTests.wilcoxonRankSumTest(effMap.size(), targetArr.length,
					targetRankSum, 3);
			
			}
		// output
		Map<GSEnrichmentResult, Number> out = new HashMap<GSEnrichmentResult, Number>();
		out.put(GSEnrichmentResult.EFFECTIVE_TARGETS, targetVals.size());
		out.put(GSEnrichmentResult.EFFECTIVE_REFS, refVals.size());
		out.put(GSEnrichmentResult.TARGET_AVERAGE, targetAv);
		out.put(GSEnrichmentResult.REF_AVERAGE, refAv);
		out.put(GSEnrichmentResult.ENRICHMENT_FACTOR, enrichment);
		out.put(GSEnrichmentResult.WILCOXON, wilc);

		return out;
	}
}
