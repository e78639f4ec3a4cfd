/*
 * Reads a table of expression experiments, loads each listed series, and normalizes those tagged
 * RMA or Raw. For matrices whose platform tag is hgu133, a dataset-specific classifier sorts each
 * probe under its gene into an edge map or a non-edge map. An edge means the ratio passed a fold
 * threshold in the expected direction, often together with a one-sided t-test. reportEdges reduces
 * these per-gene probe maps to tab-separated lines, and operate finally joins all qualifying
 * matrices column-wise into one matrix keyed by the first matrix's probes. identifyProbes is a
 * separate step that builds the gene–probe table by genomic overlap. The thresholds upThres,
 * downThres and minMaxExp are instance fields read by the classifiers, so changing one shifts
 * every dataset at once.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import scripts.ScriptBase;

/**
 * Extracts affy probe level data from a collection of chips and stores them in a joint gene expression matrix.
 * Identifies probes that change in conditions that include overexpression of a miRNA/siRNA.
 */
public class ExtractProbeLevels extends ScriptBase {
	
	/**
	 * Fold ratio above which an increase counts. The up-regulation classifiers compare with a
	 * strict >, except buildEMEXP1739Maps, which accepts a ratio of exactly 1.3.
	 */
	float upThres = 1.3f;
	/**
	 * Fold ratio below which a decrease counts. For example, references 1000, 1000 and 1000
	 * against treated values 500, 600 and 400 give 1500 / 3000 = 0.5, which is below 0.7.
	 * buildGSE14507Maps is the one classifier that also accepts a ratio equal to this value.
	 */
	float downThres = 0.7f;
	/**
	 * Each classifier skips a row whose largest value over all columns is below this, so
	 * low-signal probes enter no edge or non-edge map. A row of 250, 280 and 290 is dropped even
	 * if its ratio is extreme.
	 */
	float minMaxExp = 300;
	
	/**
	 * Files a probe and its text description under a gene key in a two-level map, creating the
	 * inner map on first use. A second call for the same gene and probe overwrites the earlier
	 * description. Because HashMap accepts a null key, probes whose gene lookup returned null
	 * gather under null.
	 */
	public void addToEdgeMap(String linc, String probe, String desc, Map<String, Map<String, String>> map){
		if (!map.containsKey(linc))
			map.put(linc, new HashMap<String, String>());
		map.get(linc).put(probe, desc);
	}
	
	/**
	 * Down-regulation classifier for a 3-vs-3 layout, with columns 0–2 as the reference and 3–5 as
	 * the treated group. With three values on each side, the ratio of sums equals the ratio of
	 * means. Unlike the other classifiers, it records the fold change before the expression
	 * filter, so foldChanges also holds the smallest ratio of low-signal rows.
	 */
	public void buildEMEXP1482Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			// If both sums are 0 the float ratio is NaN, which fails both threshold comparisons,
			// so the probe lands in neither map. If only the reference sum is 0 the ratio is
			// Infinity, which makes it a non-edge.
			float ratio= (prof[3] + prof[4] + prof[5])/(prof[0] + prof[1] + prof[2]);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			// One-sided test that the treated group is lower. The p-value uses 4 degrees of
			// freedom, that is 3 + 3 - 2.
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[3], prof[4], prof[5]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.DOWN_REGULATED);
			// p starts at 0. When the statistic is NaN, for instance when both groups have zero
			// variance, the probe counts as significant and only the ratio decides.
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			// There are three outcomes. A ratio below 0.7 with p < 0.05 goes to edgeMap, and a
			// ratio of 0.7 or more goes to nonedgeMap. A drop that fails the test goes to neither
			// map, so it counts neither for nor against the gene in reportEdges.
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Same down-regulation scheme, but the groups interleave: even columns 0, 2 and 4 are the
	 * reference, and odd columns 1, 3 and 5 are treated. Here the fold change is recorded only
	 * after the expression filter.
	 */
	public void buildGSE20745Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[1] + prof[3] + prof[5])/(prof[0] + prof[2] + prof[4] );
			// Keeping the minimum stores a gene's strongest decrease. A gene with probes at ratios
			// 0.9 and 0.6 is stored as 0.6.
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[1], prof[3], prof[5]}, new float[]{prof[0], prof[2], prof[4]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Down-regulation classifier for columns 3–5 treated over columns 0–2 reference, with the same
	 * logic as buildGSE20745Maps.
	 */
	public void buildGSE19737Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[3] + prof[4] + prof[5] )/(prof[0] + prof[1] + prof[2]);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[3], prof[4], prof[5]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Down-regulation classifier with the treated group first: columns 0–2 over columns 3–5. The
	 * t-test is oriented the same way, so a lower first group gives the one-sided signal.
	 */
	public void buildGSE18625Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[0] + prof[1] + prof[2] )/(prof[3] + prof[4] + prof[5]);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[0], prof[1], prof[2]}, new float[]{prof[3], prof[4], prof[5]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Two-vs-two down-regulation classifier comparing columns 2 and 3 with columns 0 and 1, using
	 * the same three-way outcome as buildEMEXP1482Maps.
	 */
	public void buildGSE19690Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[2] + prof[3])/(prof[0] + prof[1]);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[2], prof[3]}, new float[]{prof[0], prof[1]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Up-regulation classifier for treated columns 4–7 over reference columns 0–3. The test looks
	 * for an increase with 6 degrees of freedom (4 + 4 - 2), and foldChanges keeps each gene's
	 * largest ratio instead of its smallest.
	 */
	public void buildGSE24824Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[4] + prof[5] + prof[6] + prof[7])/(prof[0] + prof[1] + prof[2] + prof[3]);
			if (!foldChanges.containsKey(linc) || ratio > foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[4], prof[5], prof[6], prof[7]}, new float[]{prof[0], prof[1], prof[2], prof[3]}, TTestAnalysis.Direction.UP_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 6);
			// Mirror of the down case: a ratio above 1.3 with p < 0.05 is an edge, and a ratio at
			// or below 1.3 is a non-edge. A rise that fails the test is left out of both maps.
			if (ratio > upThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio <= upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Two treated groups, columns 3–5 and 6–8, share one reference group, columns 0–2. The larger
	 * of the two increases stands for the probe in both the fold change and the classification.
	 */
	public void buildGSE19777Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio1= (prof[3] + prof[4] + prof[5])/(prof[0] + prof[1] + prof[2]);
			float ratio2= (prof[6] + prof[7] + prof[8])/(prof[0] + prof[1] + prof[2]);
			float ratio= Math.max(ratio1, ratio2);
			if (!foldChanges.containsKey(linc) || ratio > foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			// The t-test runs on whichever group gave the larger ratio, and a tie goes to columns
			// 3–5. With ratio1 = 1.5 and ratio2 = 1.2, the probe is tested on columns 3–5 against
			// 0–2 and classified by 1.5.
			double t= TTestAnalysis.computeTStatistic(ratio1 >= ratio2 ? new float[]{prof[3], prof[4], prof[5]} : new float[]{prof[6], prof[7], prof[8]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.UP_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio > upThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio <= upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Single-pair classifier with no statistical test, dividing column 0 by column 1. Decreases
	 * below 0.7 are edges and every other ratio is a non-edge, while foldChanges keeps each gene's
	 * largest ratio.
	 */
	public void buildGSE26332Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= prof[0]/prof[1];
			if (!foldChanges.containsKey(linc) || ratio > foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Two independent pairs, each with its own reference: columns 3–5 over 0–2, and columns 9–11
	 * over 6–8. The larger ratio classifies the probe and also picks which pair is tested, so the
	 * p-value comes from the same comparison as the thresholded ratio.
	 */
	public void buildGSE24522Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio1= (prof[3] + prof[4] + prof[5])/(prof[0] + prof[1] + prof[2]);
			float ratio2= (prof[9] + prof[10] + prof[11])/(prof[6] + prof[7] + prof[8]);
			float ratio= Math.max( ratio1 , ratio2);
			if (!foldChanges.containsKey(linc) || ratio > foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= ratio1 >= ratio2
				? TTestAnalysis.computeTStatistic(new float[]{prof[3], prof[4], prof[5]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.UP_REGULATED)
				: TTestAnalysis.computeTStatistic(new float[]{prof[9], prof[10], prof[11]}, new float[]{prof[6], prof[7], prof[8]}, TTestAnalysis.Direction.UP_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio > upThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio <= upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	
	/**
	 * Down-regulation classifier with no fold-change output, comparing columns 0–2 with 3–5. The
	 * non-edge branch uses a strict >, so a ratio of exactly 0.7 lands in neither map.
	 */
	public void buildGSE16571Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[0] + prof[1] + prof[2])/(prof[3] + prof[4] + prof[5]);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[0], prof[1], prof[2]}, new float[]{prof[3], prof[4], prof[5]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio > downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Up-regulation test of columns 0–2 over columns 3–5, with no fold-change output. An edge
	 * needs a ratio above 1.3 and p < 0.05.
	 */
	public void buildGSE16572Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[0] + prof[1] + prof[2])/(prof[3] + prof[4] + prof[5]);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[0], prof[1], prof[2]}, new float[]{prof[3], prof[4], prof[5]}, TTestAnalysis.Direction.UP_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio > upThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Down-regulation classifier for columns 0–2 over 3–5 with no fold-change output. A ratio of
	 * 0.7 or more makes a non-edge.
	 */
	public void buildGSE16582Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[0] + prof[1] + prof[2])/(prof[3] + prof[4] + prof[5]);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[0], prof[1], prof[2]}, new float[]{prof[3], prof[4], prof[5]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Up-regulation classifier for columns 3–5 over 0–2. Non-edges need a ratio strictly below
	 * 1.3, so a ratio of exactly 1.3, or a rise that fails the test, is left out.
	 */
	public void buildGSE16569Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float ratio= (prof[3] + prof[4] + prof[5])/(prof[0] + prof[1] + prof[2]);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[3], prof[4], prof[5]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.UP_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (ratio > upThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio < upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Classifies each probe against four treatments at once, writing to slots 0–3 of the edge and
	 * non-edge arrays, which must hold at least four maps. Columns 7 and 8 are two controls.
	 * Treatments in columns 0–1, 2–3 and 4–5 are each divided by the matching control column and
	 * the two quotients averaged, while column 6 is compared with column 7 alone.
	 */
	public void buildGSE14847Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>>[] edgeMap, Map<String, Map<String, String>>[] nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String probe= filtered.getProbeId(i);
			String linc = probes2lincs.get(probe);
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			// Example: column 0 = 40 and column 1 = 60 with controls of 100 and 100 give (0.4 +
			// 0.6) / 2 = 0.5, an edge in slot 0.
			float ratio18a= (prof[0]/prof[7] + prof[1]/prof[8])/2;
			float ratio193b= (prof[2]/prof[7] + prof[3]/prof[8])/2;
			float ratio302c= (prof[4]/prof[7] + prof[5]/prof[8])/2;
			float ratio206= prof[6]/prof[7];
			float control24= (prof[7] + prof[8])/2;
			// For slots 0–2, a mean control of 30 or less keeps the probe out of both maps, so
			// weak controls cast no vote either way.
			if (control24 > 30 && ratio18a < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio18a), edgeMap[0]);
			else if  (control24 > 30)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio18a), nonedgeMap[0]);
			
			if (control24 > 30 && ratio193b < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio193b), edgeMap[1]);
			else if (control24 > 30)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio193b), nonedgeMap[1]);
				
			if (control24 > 30 && ratio302c < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio302c), edgeMap[2]);
			else if (control24 > 30)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio302c), nonedgeMap[2]);
					
			// Slot 3 checks only column 7. When that column is 30 or less, the probe still goes to
			// the non-edge map.
			if (prof[7] > 30 && ratio206 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio206), edgeMap[3]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio206), nonedgeMap[3]);
		}
	}
	
	/**
	 * Two-treatment classifier against the single reference column 1, writing to slots 0 and 1.
	 * Slot 0 uses the mean of columns 3 and 4, and slot 1 uses column 2. There is no test and no
	 * control floor, so each probe that passes the expression filter lands in exactly one map per
	 * slot.
	 */
	public void buildGSE18545Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>>[] edgeMap, Map<String, Map<String, String>>[] nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String probe= filtered.getProbeId(i);
			String linc = probes2lincs.get(probe);
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
				
			// Example: columns 3 = 50 and 4 = 70 over column 1 = 100 give 120 / 200 = 0.6, an edge
			// in slot 0.
			float ratio9= (prof[3] + prof[4])/ (2* prof[1]);
			float ratio200= prof[2]/prof[1];
			
			if (ratio9 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio9), edgeMap[0]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio9), nonedgeMap[0]);
			
			if (ratio200 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio200), edgeMap[1]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio200), nonedgeMap[1]);
	
		}
	}
	
	/**
	 * Compares five single treated columns (1, 3, 5, 7 and 9) with the mean of control columns 10
	 * and 11, and fills five parallel slots. Slot order differs from column order: 0 is column 1,
	 * 1 is column 7, 2 is column 5, 3 is column 3 and 4 is column 9. operate's reporting must use
	 * the same indices, and all three arrays need at least five entries.
	 */
	public void buildSelbachMaps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>>[] edgeMap, Map<String, Map<String, String>>[] nonedgeMap,
			Map<String, Float>[] foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String probe= filtered.getProbeId(i);
			String linc = probes2lincs.get(probe);
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
				
			// Multiplying by 2 turns the sum of the controls into their mean. Column 1 = 60 with
			// controls 100 and 140 gives 120 / 240 = 0.5.
			float ratiolet7= (prof[1] * 2)/ (prof[10] + prof[11]);
			if (!foldChanges[0].containsKey(linc) || ratiolet7 < foldChanges[0].get(linc).floatValue())
				foldChanges[0].put(linc, ratiolet7);
			float ratiomir1= (prof[3] * 2)/ (prof[10] + prof[11]);
			if (!foldChanges[3].containsKey(linc) || ratiomir1 < foldChanges[3].get(linc).floatValue())
				foldChanges[3].put(linc, ratiomir1);
			float ratiomir155= (prof[5] * 2)/ (prof[10] + prof[11]);
			if (!foldChanges[2].containsKey(linc) || ratiomir155 < foldChanges[2].get(linc).floatValue())
				foldChanges[2].put(linc, ratiomir155);
			float ratiomir16= (prof[7] * 2)/ (prof[10] + prof[11]);
			if (!foldChanges[1].containsKey(linc) || ratiomir16 < foldChanges[1].get(linc).floatValue())
				foldChanges[1].put(linc, ratiomir16);
			float ratiomir30a= (prof[9] * 2)/ (prof[10] + prof[11]);
			if (!foldChanges[4].containsKey(linc) || ratiomir30a < foldChanges[4].get(linc).floatValue())
				foldChanges[4].put(linc, ratiomir30a);
			
			// Edges need a mean control above 20. Otherwise, and for any ratio of 0.7 or more, the
			// probe becomes a non-edge in that slot, so each slot receives every probe that passed
			// the expression filter.
			float controlAv= (prof[10] + prof[11])/2;
			if (controlAv > 20 && ratiolet7 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiolet7), edgeMap[0]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiolet7), nonedgeMap[0]);
			
			if (controlAv > 20 && ratiomir16 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir16), edgeMap[1]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir16), nonedgeMap[1]);
				
			if (controlAv > 20 && ratiomir155 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir155), edgeMap[2]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir155), nonedgeMap[2]);
					
			if (controlAv > 20 && ratiomir1 < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir1), edgeMap[3]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir1), nonedgeMap[3]);
				
			if (controlAv > 20 && ratiomir30a < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir30a), edgeMap[4]);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratiomir30a), nonedgeMap[4]);
		}
	}
	
	/**
	 * Six-vs-six down-regulation classifier with treated columns 6–11 against reference columns
	 * 0–5, tested with 10 degrees of freedom (6 + 6 - 2). Non-edges need a ratio strictly above
	 * 0.7, so exactly 0.7 goes nowhere.
	 */
	public void buildGSE18866Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= (prof[0] + prof[1] + prof[2] + prof[3] + prof[4] + prof[5])/6;
			float transAv= (prof[6] + prof[7] + prof[8] + prof[9] + prof[10] + prof[11])/6;
			
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[6], prof[7], prof[8], prof[9], prof[10], prof[11]}
				, new float[]{prof[0], prof[1], prof[2], prof[3], prof[4], prof[5]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 10);
			
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			if (ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (ratio > downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Four-vs-four down-regulation classifier with treated columns 0–3 first and controls 4–7,
	 * tested with 6 degrees of freedom.
	 */
	public void buildGSE9264Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
		
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= (prof[4] + prof[5] + prof[6] + prof[7])/4;
			float transAv= (prof[0] + prof[1] + prof[2] + prof[3])/4;
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[0], prof[1], prof[2], prof[3]}, 
					new float[]{prof[4], prof[5], prof[6], prof[7]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 6);
			// Both branches require a mean control above 30. Probes with weak control signal are
			// therefore dropped from both maps, even though their row maximum passed minMaxExp.
			if (controlAv > 30 && ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (controlAv > 30 && ratio > downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Single-pair classifier with no test, dividing column 1 by column 0. Ratios below 0.7 are
	 * edges and all others non-edges; foldChanges keeps the smallest ratio per gene.
	 */
	public void buildGSE16674Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= prof[0];
			float transAv= prof[1];
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
				
			if (ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Same logic as buildGSE16674Maps, dividing column 1 by column 0. Its up-regulation
	 * counterpart below reads the same matrix and reference column, so operate gives each pass its
	 * own map instances.
	 */
	public void buildGSE21132MapsDown(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= prof[0];
			float transAv= prof[1];
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Up-regulation counterpart that divides column 2 by column 0. Ratios above 1.3 are edges and
	 * all others non-edges, and foldChanges keeps each gene's largest ratio.
	 */
	public void buildGSE21132MapsUp(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= prof[0];
			float transAv= prof[2];
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || ratio > foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (ratio > upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Single-pair down classifier dividing column 1 by column 0, with the same logic as
	 * buildGSE16674Maps.
	 */
	public void buildGSE21901Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= prof[0];
			float transAv= prof[1];
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Single-pair down classifier that reads only column 8 (treated) and column 9 (reference). The
	 * other columns matter only through the row-maximum filter.
	 */
	public void buildGSE6207Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= prof[9];
			float transAv= prof[8];
			float ratio= transAv/controlAv;
			if (!foldChanges.containsKey(linc) || foldChanges.get(linc).floatValue() > ratio)
				foldChanges.put(linc, ratio);
			if (ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Combines two measurements per sample. Columns 0 and 3 (reference) against 6 and 9 (treated)
	 * form the RNA pair, and columns 1, 2, 4 and 5 against 7, 8, 10 and 11 form the IP pair. A
	 * drop below 0.7 in either ratio makes an edge, and the description carries both ratios as
	 * RNA:x; IP:y.
	 */
	public void builedGSE14537Mir7Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));	
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			float controlRNAAv= (prof[0] + prof[3])/2;
			float controlIPAv= (prof[1] + prof[2] + prof[4] + prof[5])/4;
			float transRNAAv= (prof[6] + prof[9])/2;
			float transIPAv= (prof[7] + prof[8] + prof[10] + prof[11])/4;
			
			float ratioRNA= transRNAAv/controlRNAAv;
			float ratioIP= transIPAv/controlIPAv;
			// The stored fold change is the stronger of the two decreases: an RNA ratio of 0.8
			// with an IP ratio of 0.5 records 0.5.
			float ratio= Math.min(ratioRNA, ratioIP);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (ratioRNA < downThres || ratioIP < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), "RNA:" + String.valueOf(ratioRNA) + "; IP:" +String.valueOf(ratioIP) , edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), "RNA:" + String.valueOf(ratioRNA) + "; IP:" +String.valueOf(ratioIP), nonedgeMap);
		}
	}
	
	/**
	 * Same RNA/IP scheme, sharing reference columns 0–5 with builedGSE14537Mir7Maps. It reads
	 * treated columns 12 and 15 for RNA and 13, 14, 16 and 17 for IP, so the matrix needs at least
	 * 18 columns.
	 */
	public void builedGSE14537Mir124Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));					
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			float controlRNAAv= (prof[0] + prof[3])/2;
			float controlIPAv= (prof[1] + prof[2] + prof[4] + prof[5])/4;
			float transRNAAv= (prof[12] + prof[15])/2;
			float transIPAv= (prof[13] + prof[14] + prof[16] + prof[17])/4;
			
			float ratioRNA= transRNAAv/controlRNAAv;
			float ratioIP= transIPAv/controlIPAv;
			float ratio= Math.min(ratioRNA, ratioIP);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (ratioRNA < downThres || ratioIP < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), "RNA:"+ String.valueOf(ratioRNA)+ "; IP:" + String.valueOf(ratioIP), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), "RNA:"+ String.valueOf(ratioRNA)+ "; IP:" + String.valueOf(ratioIP), nonedgeMap);
		}
	}
	
	/**
	 * Three-vs-three down classifier comparing columns 3–5 with 0–2; the treated sum divided by
	 * three times the control mean equals the ratio of means. Both maps require a control mean
	 * above 20, and non-edges need a ratio strictly above 0.7. There is no fold-change output.
	 */
	public void buildGSE15741Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
	
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= (prof[0] + prof[1] + prof[2])/3;
			float ratio= (prof[3] + prof[4] + prof[5])/(3 * controlAv);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[3], prof[4], prof[5]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			if (controlAv > 20 && ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (controlAv > 20 && ratio > downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Two-vs-two classifier, columns 0 and 1 over columns 2 and 3, with no test. An edge needs a
	 * control mean above 20 and a ratio below 0.7. Every other probe, including ones with weak
	 * control, is a non-edge.
	 */
	public void buildGSE7754Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
	
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= (prof[2] + prof[3])/2;
			float ratio= (prof[1] + prof[0])/(2 * controlAv);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			if (controlAv > 20 && ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Same computation as buildGSE15741Maps, except that a ratio of exactly 0.7 counts as a
	 * non-edge.
	 */
	public void buildGSE13674Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs,
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
				
			float controlAv= (prof[0] + prof[1] + prof[2])/3;
			float ratio= (prof[3] + prof[4] + prof[5])/(3 * controlAv);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[3], prof[4], prof[5]}, new float[]{prof[0], prof[1], prof[2]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 4);
			
			if (controlAv > 20 && ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (controlAv > 20 && ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Four-vs-four down classifier for columns 4–7 over 0–3, tested with 6 degrees of freedom. A
	 * control mean above 20 is required for both maps, and a ratio of 0.7 or more makes a
	 * non-edge.
	 */
	public void buildGSE11701Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs,
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			
			float controlAv= (prof[0] + prof[1] + prof[2] + prof[3])/4;
			float ratio= (prof[4] + prof[5] + prof[6] + prof[7])/(4 * controlAv);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[4], prof[5], prof[6], prof[7]}, new float[]{prof[0], prof[1], prof[2], prof[3]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 6);
			if (controlAv > 20 && ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (controlAv > 20 && ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Same computation and thresholds as buildGSE11701Maps, applied to the matrix it is given.
	 */
	public void buildGSE9742Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs,
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap){
		
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			float controlAv= (prof[0] + prof[1] + prof[2] + prof[3])/4;
			float ratio= (prof[4] + prof[5] + prof[6] + prof[7])/(4 * controlAv);
			double t= TTestAnalysis.computeTStatistic(new float[]{prof[4], prof[5], prof[6], prof[7]}, new float[]{prof[0], prof[1], prof[2], prof[3]}, TTestAnalysis.Direction.DOWN_REGULATED);
			double p=0;
			if (!Double.isNaN(t))
				 p= TTestAnalysis.getTTestPValue(t, 6);
			if (controlAv > 20 && ratio < downThres && p < 0.05)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (controlAv > 20 && ratio >= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	
	/**
	 * Two-vs-two down classifier with no test and no control floor, comparing columns 2 and 3 with
	 * columns 0 and 1. Any ratio of 0.7 or more is a non-edge.
	 */
	public void buildGSE9586Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){

		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
				
			float ratio= (prof[2] + prof[3])/(prof[1] + prof[0]);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			if (ratio < downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Up-regulation classifier dividing column 1 by column 0, with no test. A probe needs column 0
	 * above 30 to enter either map, and an increase of exactly 1.3 already counts as an edge.
	 */
	public void buildEMEXP1739Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
				
			float ratio= prof[1]/prof[0];
			if (!foldChanges.containsKey(linc) || ratio > foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			
			if (prof[0] > 30 && ratio >= upThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (prof[0] > 30)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Three cell-line pairs: columns 1/0, 3/2 and 5/4. ratioMap keeps each gene's smallest mean of
	 * the three ratios, while classification counts how many lines show a drop with a reference
	 * above 10.
	 */
	public void buildGSE112278Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> ratioMap){

		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
			float ratioNAM= prof[1]/prof[0];
			float ratioRaji= prof[3]/prof[2];
			float ratioRamos= prof[5]/prof[4];
			float ratio= VecCalc.average(new float[]{ratioNAM, ratioRaji, ratioRamos});
			if (!ratioMap.containsKey(linc) || ratio < ratioMap.get(linc).floatValue())
				ratioMap.put(linc, ratio);
			
			// edge if at least two of the three cell lines show a decrease
			int countOver= 0;
			if (prof[0] > 10 && ratioNAM < downThres)
				countOver++;
			if (prof[2] > 10 && ratioRaji < downThres)
				countOver++;
			if (prof[4] > 10 && ratioRamos < downThres)
				countOver++;
			// Two or three dropping lines make an edge, none makes a non-edge, and exactly one
			// leaves the probe out. Ratios 0.5, 0.6 and 0.9 with each reference above 10 give
			// countOver = 2, an edge. If the first reference were 8, only one line would count and
			// the probe would go nowhere.
			if (countOver > 1)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratioNAM)+";"+String.valueOf(ratioRaji)+";"+ String.valueOf(ratioRamos), edgeMap);
			else if (countOver == 0)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratioNAM)+";"+String.valueOf(ratioRaji)+";"+ String.valueOf(ratioRamos), nonedgeMap);
		}
	}
	
	/**
	 * Two independent pairs: column 0 over 1, and column 2 over 3. Each ratio is usable only when
	 * its denominator exceeds 30. foldChanges keeps the largest usable ratio per gene. An edge
	 * needs either usable ratio above 1.3; everything else is a non-edge, including rows where
	 * neither denominator qualifies.
	 */
	public void buildGSE13296Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){

		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc = probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
				
			float ratioRest= prof[0]/prof[1];
			float ratioLPS= prof[2]/prof[3];
			if (prof[1] > 30 && (!foldChanges.containsKey(linc) || foldChanges.get(linc).floatValue() < ratioRest))
				foldChanges.put(linc, ratioRest);
			if (prof[3] > 30 && (!foldChanges.containsKey(linc) || foldChanges.get(linc).floatValue() < ratioLPS))
				foldChanges.put(linc, ratioLPS);
			
			if ((prof[1] > 30 && ratioRest > upThres) || (prof[3] > 30 && ratioLPS > upThres))
				addToEdgeMap(linc, filtered.getProbeId(i), "Rest:"+ String.valueOf(ratioRest)+ "; LPS:" + String.valueOf(ratioLPS), edgeMap);
			else 
				addToEdgeMap(linc, filtered.getProbeId(i), "Rest:"+ String.valueOf(ratioRest)+ "; LPS:" +String.valueOf(ratioLPS), nonedgeMap);
		}
	}
	
	/**
	 * Two-vs-two classifier, columns 2 and 3 over columns 0 and 1. Either map needs a control mean
	 * of at least 10, and ratios of 0.7 and below are edges.
	 */
	public void buildGSE14507Maps(ExtendedDataMatrix filtered, Map<String, String> probes2lincs, 
			Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, Map<String, Float> foldChanges){
		for (int i=0; i<filtered.sizeProbes(); i++){
			String linc= probes2lincs.get(filtered.getProbeId(i));
			float[] prof = filtered.getDataRow(i);
			if (VecCalc.getMax(prof) < minMaxExp)
				continue;
		
			float controlAv= (prof[0] + prof[1])/2;
			float ratio= (prof[2] + prof[3])/(2 * controlAv);
			if (!foldChanges.containsKey(linc) || ratio < foldChanges.get(linc).floatValue())
				foldChanges.put(linc, ratio);
			if ( controlAv >= 10 && ratio <= downThres)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), edgeMap);
			else if (controlAv >= 10)
				addToEdgeMap(linc, filtered.getProbeId(i), String.valueOf(ratio), nonedgeMap);
		}
	}
	
	/**
	 * Reduces the probe-level maps to one decision per gene and writes tab-separated lines of
	 * family, gene, dataset and probe map. A gene with edge probes is written as an edge unless it
	 * has strictly more non-edge probes, so a tie counts as an edge. A gene is written as a
	 * non-edge only when it has no edge probe at all. With 2 edge and 3 non-edge probes, the gene
	 * is written to neither file. The writers stay open for the caller.
	 */
	public void reportEdges(String mirFam, String dataset, Map<String, Map<String, String>> edgeMap, Map<String, Map<String, String>> nonedgeMap, BufferedWriter bwEdges, BufferedWriter bwNonEdges) throws IOException{
		for (String linc : edgeMap.keySet()){
			Map<String, String> posMap = edgeMap.get(linc);
			if (nonedgeMap.containsKey(linc)){
				Map<String, String> nonMap = nonedgeMap.get(linc);
				if (nonMap.size() > posMap.size())
					continue;
			}
			// The probe map prints in HashMap's toString form, such as {p1=0.5, p2=0.6}, with
			// entries in no guaranteed order.
			bwEdges.write(mirFam + "\t" + linc + "\t"+ dataset +"\t" + posMap.toString() + "\n");
		}	
		for (String linc : nonedgeMap.keySet()){
			Map<String, String> negMap = nonedgeMap.get(linc);
			if (edgeMap.containsKey(linc))
				continue;
			bwNonEdges.write(mirFam + "\t" + linc + "\t"+ dataset +"\t" + negMap.toString() + "\n");				
		}
	}

	/**
	 * Preset entry point: builds a human gene database from a fixed annotation path, calls
	 * removeNonCoding(0) on it, and passes it to the overload with a fixed output file.
	 */
	public void identifyProbes() throws IOException{
		Species species= TaxonomyUniverse.getHuman();
		LocatedGeneDb lincDB= LocatedGeneDb.generateDb(species, "W:\\userdir\\annotations\\hg18.refseq_genes.12202010.txt");
		lincDB.removeNonCoding(0);
		
		identifyProbes(lincDB, "lincs/refseq.affyProbes.txt");		
	}
	
	/**
	 * Builds the gene–probe table by genomic overlap. Probe locations and a per-identifier row
	 * count come from the same annotation table. On each chromosome, every gene is compared with
	 * every probe, so work grows with the product of the two counts. Each accepted pair is written
	 * as gene TAB probe.
	 */
	public void identifyProbes(LocatedGeneDb lincDB, String outFile) throws IOException{
		Species species= TaxonomyUniverse.getHuman();
		
		LocatedGeneDb probeDB= LocatedGeneDb.generateDbFromUCSCmRNAFile(species, this.getRoot() + "annotation/hsa/hg18.affyU133_plus2.txt");
		Map<String, Integer> probeCounts= new HashMap<String, Integer>();
		// Counts how many table rows name each probe identifier in column 10; an identifier on
		// more than one row has several genomic placements.
		for (String[] row : OutputUtilities.readStringTable(this.getRoot() + "annotation/hsa/hg18.affyU133_plus2.txt", true)){
			CollectionUtil.incCountMap(probeCounts, row[10]);
		}
		
		Map<LocatedGene,Set<LocatedGene>> linc2probe= new HashMap<LocatedGene,Set<LocatedGene>>();
		Map<LocatedGene,Set<LocatedGene>> probe2linc= new HashMap<LocatedGene,Set<LocatedGene>>();
		
		BufferedWriter bw= OutputUtilities.openOutput(outFile);
		for (String chr : lincDB.getChrNames()){
			for (LocatedGene linc : lincDB.getGenesByChr(chr)){
				for (LocatedGene probe : probeDB.getGenesByChr(chr)){
					if (linc.getIdentifier().equals("NR_027451") && probe.getIdentifier().equals("224597_at")){
						int i=1;
					}
					// skip probes mapped to more than one location
					if (probeCounts.get(probe.getIdentifier()) > 1)
						continue;
					// A pair needs nonzero positional overlap and the same strand orientation.
					if (linc.getOverlap(probe.getPosition())==0 || linc.getOrientation() != probe.getOrientation())
						continue;
					
					// At least three quarters of the probe's exonic length must fall within the
					// gene's exons, so a probe with 200 exonic bases needs 150 overlapping bases.
					if (linc.getExonOverlap(probe) < 0.75 * probe.getExonicLength())
						continue;
					System.out.println(linc.getIdentifier()+"\t"+probe.getIdentifier());
					// The two multimaps feed only the final printed counts: distinct genes and
					// distinct probes that took part in any accepted pair.
					CollectionUtil.addToMultiMap(linc,probe,linc2probe);
					CollectionUtil.addToMultiMap(probe,linc,probe2linc);
					
					bw.write(linc.getIdentifier()+"\t"+probe.getIdentifier()+"\n");
				}
			}
		}
		
		bw.close();
		
		System.out.println(linc2probe.size()+" lincs mapped to "+probe2linc.size()+" probes");
	}
	
	public void reportFoldChanges(String mirFam, String dataset, String path, Map<String, Float> foldChanges, BasicSequenceContainer seqs, Map<String, Pattern> mer7, AbstractList<Double> allTargets,AbstractList<Double> allNonTargets) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}
	
	/**
	 * Default entry point that fills in a fixed sequence file, 4 as firstId, and the probe mapping
	 * file lincs/affyProbes.txt.
	 */
	public void operate(String expFile, String path) throws IOException{
		operate(expFile, path, "W:\\userdir\\sequence\\hg18.allLincs.unmasked.fa", 4, "lincs/affyProbes.txt");
	}
	
	/**
	 * Main pipeline. The experiment table is read as follows: column 0 is the name (a leading #
	 * skips the row), and columns 2 and 1 are joined into a series label. Column 5 is the
	 * normalization tag, column 6 is 1 when the data file has a symbol column, and column 7 is the
	 * platform tag. Each matrix is loaded from path + name + .txt. It is processed further only
	 * when the tag is RMA or Raw and the platform tag is hgu133.
	 */
	public void operate(String expFile, String path, String seqFile, int firstId, String probesFile) throws IOException{
		BasicSequenceContainer seqs= ReannotateLincs.loadAndConvertSequenceIds(seqFile, firstId);
		// Keyed by probe identifier, as the filtering and each classifier's lookup require; the
		// value is the gene a probe is filed under.
		Map<String, String> probes2lincs= TranslationUtilities.loadMapping(probesFile, "\t", 2, 1);
		
		Map<String, Pattern> mer7= new HashMap<String, Pattern>();
		Map<String, Pattern> mer6= new HashMap<String, Pattern>();
		CombineLincNetworks.loadTargetPatterns(null, mer7, mer6);
		String[][] expTable= OutputUtilities.readStringTable(expFile, true);
		AbstractList<String> names= new ArrayList<String>();
		
		//Build combined data file
		AbstractList<String> condNames= new ArrayList<String>();
		AbstractList<String> seriesNames= new ArrayList<String>();
		AbstractList<ExtendedDataMatrix> mats= new ArrayList<ExtendedDataMatrix>();
		Map<String, Float> probe2total= new HashMap<String, Float>();
		int totalConds=0;
		
		// Both report writers stay open across all experiments, so every dataset appends to the
		// same two files.
		BufferedWriter bwEdges= OutputUtilities.openOutput(path + "edges.txt");
		BufferedWriter bwNonEdges= OutputUtilities.openOutput(path + "nonedges.txt");
		
		AbstractList<Double> allTargetsDown = new ArrayList<Double>();
		AbstractList<Double> allNonTargetsDown= new ArrayList<Double>();
		AbstractList<Double> allTargetsUp = new ArrayList<Double>();
		AbstractList<Double> allNonTargetsUp= new ArrayList<Double>();
		
		for (String[] expRow  :expTable){
			String expName= expRow[0];
			if (expName.charAt(0) == '#')	
				continue;
			System.out.println();
			boolean containsSymbol= expRow[6].equals("1");
			
			ExtendedDataMatrix thisData= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			this.loadDataSimple(path + expName +".txt", thisData, containsSymbol, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			ExtendedDataMatrix filtered= filterData(thisData, probes2lincs.keySet());	
			MatrixDataNormalizer mdn= new MatrixDataNormalizer(filtered);
			// Only RMA-tagged data goes through normalizePow(2) before setFloorCeiling(60, 40000).
			// Raw data gets only the floor and ceiling, and other tags skip the rest of the row,
			// including classification and the joint matrix.
			if (expRow[5].equals("RMA"))
				mdn.normalizePow(2);
			if (expRow[5].equals("RMA") || expRow[5].equals("Raw")){
				mdn.setFloorCeiling(60, 40000);
				System.out.println(filtered.sizeProbes());
				if (expRow[7].equals("hgu133")){
					names.add(expName);
					mats.add(filtered);
					condNames.addAll(Arrays.asList(filtered.getConditionTitles()));
					// Adding one series label per condition keeps seriesNames aligned index by
					// index with condNames, so each joint-matrix column gets both a title and a
					// series.
					for (int c=0;c<filtered.sizeConditions();c++)
						seriesNames.add(expRow[2] + ":" + expRow[1]);
					totalConds += filtered.sizeConditions();
					for (int k=0; k<filtered.sizeProbes();k++){
						String probe= filtered.getProbeId(k);
						if (!probe2total.containsKey(probe))
							probe2total.put(probe, VecCalc.sum(filtered.getDataRow(k)));
						else
							probe2total.put(probe, probe2total.get(probe) + VecCalc.sum(filtered.getDataRow(k)));
					}
					
					// Fresh maps for each experiment keep one dataset's probes out of another's
					// report lines.
					Map<String, Float> foldChanges= new HashMap<String, Float>();
					Map<String, Map<String, String>> edgeMap= new HashMap<String, Map<String, String>>();
					Map<String, Map<String, String>> nonedgeMap= new HashMap<String, Map<String, String>>();
					// Each branch pairs a matrix-specific classifier with the family and dataset
					// labels that reportEdges writes. Names that match no branch still contribute
					// their columns to the joint matrix but produce no edges.
					if (expName.equals("GSE12278")){
						buildGSE112278Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-26ab/1297", "GSE12278", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-26ab/1297", "GSE12278", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE13296")){
						buildGSE13296Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-155", "GSE13296", path, foldChanges, seqs, mer7, allTargetsUp, allNonTargetsUp);
						reportEdges("miR-155", "GSE13296(dendritic)", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("E-MEXP-1739")){
						buildEMEXP1739Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-155", "E-MEXP-1739", path, foldChanges, seqs, mer7, allTargetsUp, allNonTargetsUp);
						reportEdges("miR-155", "E-MEXP-1739", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE14507")){
						buildGSE14507Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-155", "GSE14507", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-7/7ab", "GSE14507", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("E-MEXP-1482")){
						buildEMEXP1482Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-15/16/195/424/497", "E-MEXP-1482", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-15/16/195/424/497", "E-MEXP-1482", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE20745")){
						buildGSE20745Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-17-5p/20/93.mr/106/519.d", "GSE20745", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-17-5p/20/93.mr/106/519.d", "GSE20745", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE19690")){
						buildGSE19690Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-17-5p/20/93.mr/106/519.d", "GSE19690", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-17-5p/20/93.mr/106/519.d", "GSE19690", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE24824")){
						buildGSE24824Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-182", "GSE24824", path, foldChanges, seqs, mer7, allTargetsUp, allNonTargetsUp);
						reportEdges("miR-182", "GSE24824", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE19777")){
						buildGSE19777Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-221/222", "GSE19777", path, foldChanges, seqs, mer7, allTargetsUp, allNonTargetsUp);
						reportEdges("miR-221/222", "GSE19777", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE26332")){
						buildGSE26332Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-99ab/100", "GSE26332", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-99ab/100", "GSE26332", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE24522")){
						buildGSE24522Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-15/16/195/424/497", "GSE24522", path, foldChanges, seqs, mer7, allTargetsUp, allNonTargetsUp);
						reportEdges("miR-15/16/195/424/497", "GSE24522", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE18625")){
						buildGSE18625Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-145", "GSE18625", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-145", "GSE18625", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE19737")){
						buildGSE19737Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-145", "GSE19737", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-145", "GSE19737", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE18866")){
						buildGSE18866Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-15/16/195/424/497", "GSE18866", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-15/16/195/424/497", "GSE18866", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE9264")){
						buildGSE9264Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-155", "GSE9264", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-155", "GSE9264", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE14537")){
						builedGSE14537Mir7Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-7/7ab", "GSE14537_mir7", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-7/7ab", "GSE14537(RNA/IP)", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
						// The edge maps are replaced before the second family, so its report does
						// not repeat the first family's probes.
						edgeMap= new HashMap<String, Map<String, String>>();
						nonedgeMap= new HashMap<String, Map<String, String>>();
						builedGSE14537Mir124Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-124/506", "GSE14537_mir124", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-124/506", "GSE14537(RNA/IP)", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE6207")){
						buildGSE6207Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-124/506", "GSE6207", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-124/506", "GSE6207", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE16674")){
						buildGSE16674Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-34a/34b-5p/34c/34c-5p/449/449abc/699", "GSE16674", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-34a/34b-5p/34c/34c-5p/449/449abc/699", "GSE16674", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE21132")){
						// The down and up passes read the same matrix but keep separate
						// fold-change maps. The edge maps are replaced between them, and both
						// passes report under the same dataset label.
						Map<String, Float> foldChangesUp= new HashMap<String, Float>();
						Map<String, Float> foldChangesDown= new HashMap<String, Float>();
						
						buildGSE21132MapsDown(filtered, probes2lincs, edgeMap, nonedgeMap, foldChangesDown);
						reportFoldChanges("miR-146", "GSE21132_down", path, foldChangesDown, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-146", "GSE21132", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
						
						edgeMap= new HashMap<String, Map<String, String>>();
						nonedgeMap= new HashMap<String, Map<String, String>>();
						buildGSE21132MapsUp(filtered, probes2lincs, edgeMap, nonedgeMap, foldChangesUp);
						reportFoldChanges("miR-146", "GSE21132_up", path, foldChangesUp, seqs, mer7, allTargetsUp, allNonTargetsUp);
						reportEdges("miR-146", "GSE21132", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
						
					}else if (expName.equals("GSE21901")){
						buildGSE21901Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-212", "GSE21901", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-212", "GSE21901", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE7754")){
						buildGSE7754Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-34a/34b-5p/34c/34c-5p/449/449abc/699", "GSE7754", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-34a/34b-5p/34c/34c-5p/449/449abc/699", "GSE7754", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("GSE9586")){
						buildGSE9586Maps(filtered, probes2lincs, edgeMap, nonedgeMap, foldChanges);
						reportFoldChanges("miR-335/335-5p", "GSE9586", path, foldChanges, seqs, mer7, allTargetsDown, allNonTargetsDown);
						reportEdges("miR-335/335-5p", "GSE9586", edgeMap, nonedgeMap, bwEdges, bwNonEdges);
					}else if (expName.equals("SelbachMRNA")){
						// Five slots, one per family, in the index order buildSelbachMaps writes
						// them: let-7, miR-15/16, miR-155, miR-1/206 and miR-30.
						Map<String, Map<String, String>>[] edgeMaps= new Map[5];
						Map<String, Map<String, String>>[] nonedgeMaps= new Map[5];
						Map<String, Float>[] foldChangeMaps= new Map[5];
						
						for (int m=0;m<5;m++){
							edgeMaps[m]= new HashMap<String, Map<String, String>>();
							nonedgeMaps[m]= new HashMap<String, Map<String, String>>();
							foldChangeMaps[m]= new HashMap<String, Float>();
						}
						buildSelbachMaps(filtered, probes2lincs, edgeMaps, nonedgeMaps, foldChangeMaps);
						reportEdges("let-7/98", "SelbachMRNA", edgeMaps[0], nonedgeMaps[0], bwEdges, bwNonEdges);
						reportFoldChanges("let-7/98", "SelbachMRNA_let7", path, foldChangeMaps[0], seqs, mer7, allTargetsDown, allNonTargetsDown);
						
						reportEdges("miR-15/16/195/424/497", "SelbachMRNA", edgeMaps[1], nonedgeMaps[1], bwEdges, bwNonEdges);
						reportFoldChanges("miR-15/16/195/424/497", "SelbachMRNA_mir15", path, foldChangeMaps[1], seqs, mer7, allTargetsDown, allNonTargetsDown);
						
						reportEdges("miR-155", "SelbachMRNA", edgeMaps[2], nonedgeMaps[2], bwEdges, bwNonEdges);
						reportFoldChanges("miR-155", "SelbachMRNA_mir155", path, foldChangeMaps[2], seqs, mer7, allTargetsDown, allNonTargetsDown);
						
						reportEdges("miR-1/206", "SelbachMRNA", edgeMaps[3], nonedgeMaps[3], bwEdges, bwNonEdges);
						reportFoldChanges("miR-1/206", "SelbachMRNA_mir1", path, foldChangeMaps[3], seqs, mer7, allTargetsDown, allNonTargetsDown);
						
						reportEdges("miR-30a/30a-5p/30b/30b-5p/30cde/384-5p", "SelbachMRNA", edgeMaps[4], nonedgeMaps[4], bwEdges, bwNonEdges);
						reportFoldChanges("miR-30a/30a-5p/30b/30b-5p/30cde/384-5p", "SelbachMRNA_mir30", path, foldChangeMaps[4], seqs, mer7, allTargetsDown, allNonTargetsDown);
					}
				}
			}
		}
		
		//export distributions
		AbstractList<AbstractList<? extends Number>> distribsDown= new ArrayList<AbstractList<? extends Number>>();
		// The four lists, passed to reportFoldChanges during the loop, are written here as two
		// distribution files, one for decreases and one for increases.
		distribsDown.add(allTargetsDown);
		distribsDown.add(allNonTargetsDown);
		OutputUtilities.writeDistribs(distribsDown, path + "all.down.distribs.txt");
		
		AbstractList<AbstractList<? extends Number>> distribsUp= new ArrayList<AbstractList<? extends Number>>();
		distribsUp.add(allTargetsUp);
		distribsUp.add(allNonTargetsUp);
		OutputUtilities.writeDistribs(distribsUp, path + "all.up.distribs.txt");
			
		String[] condArr= new String[condNames.size()];
		condNames.toArray(condArr);
		String[] serArr= new String[seriesNames.size()];
		seriesNames.toArray(serArr);
		
		ExtendedDataMatrix jointMat= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		jointMat.setConditionTitles(condArr);
		// Rows come only from the first qualifying matrix, so a probe missing there is absent from
		// the joint matrix. At least one matrix must have qualified, or get(0) throws.
		for (String probe : mats.get(0).getProbeIds()){
			// Each matrix owns a run of columns in load order. With matrices of 6 and 4
			// conditions, totalConds is 10, and a probe absent from the second matrix keeps
			// columns 6–9 at the array default of 0.
			float[] prof= new float[totalConds];
			int count=0;
			for (ExtendedDataMatrix mat : mats){
				if (mat.getProbeIdsSet().contains(probe)){
					float[] matrow= mat.getDataRow(mat.getProbeIndex(probe));
					for (int j=0;j<mat.sizeConditions();j++)
						prof[count++]= matrow[j];
				}else{
					// Advancing count past the absent matrix keeps later matrices' values in their
					// own columns.
					count += mat.sizeConditions();
				}
			}
			
			// The gene looked up for the probe is stored with the row as its second field.
			jointMat.addRow(probe, probes2lincs.get(probe), prof);
		}
		
		bwEdges.close();
		bwNonEdges.close();
		
		// Series labels are set once all rows exist, just before the joined matrix is written to
		// path + joined.txt.
		jointMat.setConditionSeries(serArr);	
		writeDataTextFile(path + "joined.txt", jointMat, true);
	}
	
	/**
	 * Runs the default pipeline on the experiment table lincs/Arrays/experiments.txt, reading data
	 * files from and writing outputs to lincs/Arrays/.
	 */
	public static final void main(String[] args) throws IOException{
		ExtractProbeLevels script= new ExtractProbeLevels();
		
		script.operate("lincs/Arrays/experiments.txt", "lincs/Arrays/");
	}
}
