/*
 * Analyzes gene expression ratios against chromosome segments read from a tab-separated segment
 * file. Loader routines fill the shared matrix field, and the smoothing, correlation and window
 * routines then read that field, so a loader must run before them. readPSTSegments supplies
 * segment membership as parallel lists of gene IDs and coverage fractions, plus a gene-to-segment
 * map, and each segment ID equals its line index. Preparation routines write intermediate
 * matrices, such as merged single-column ratios or differences against a reference column, to the
 * files that later loaders read. Per-gene scores are built as condition means or normalized rank
 * summaries and passed on for segment-level scoring.
 */
package scripts.gms;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.math.Stat;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class PhAnalyze extends ScriptBase {

	/**
	 * Current matrix shared by all routines; loader methods replace it, and when it is set
	 * readPSTSegments uses it to filter segment genes.
	 */
	ExtendedDataMatrix data = null;

	
	/**
	 * Builds a three-column matrix of differences from the reference column, smooths it over
	 * segments, then scores each gene by its mean across the three difference columns.
	 */
	public void operate() throws IOException {
		this.data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		loadDataSimple("../ulitskyi/Gal/newratios.txt", this.data, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

		final int wtIndex = 0;
		// Column 0 is the reference and columns 1 to 3 are the test samples; these labels are set
		// on the loaded matrix, which is replaced below.
		data.setConditionSeries(wtIndex, wtIndex + 1, "WT");
		data.setConditionSeries(wtIndex + 1, wtIndex + 4, "test");
		
		ExtendedDataMatrix subData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		subData.setConditionTitles(new String[]{"B54", "B55", "B56"});
		for(int k = 0; k < data.sizeProbes(); k++) {
			float[] prof = data.getDataRow(k);
			// Each new value is a test column minus the reference column of the same row, e.g. row
			// [2.0, 3.5, 1.0, 2.0] gives [1.5, -1.0, 0.0]; a NaN in column 0 makes all three
			// values NaN.
			subData.addRow(data.getProbeId(k), data.getSymbol(k), new float[] {prof[1] - prof[0], prof[2] - prof[0], prof[3] - prof[0]});
		}
		// The field must point at the difference matrix before smoothing, because both smoothing
		// and segment reading work on this.data.
		this.data = subData;

		smoothPSTsByWeightedAverage(true);
		
		// Series labels are set on the new difference matrix so that getAverageColumn can find its
		// three columns by the "test" label.
		data.setConditionSeries(0, 3, "test");
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data);
		float[] av = mda.getAverageColumn("test");
		int[] is = new int[3];
        is[1] = 1;
        is[2] = 2;
		mda.getMinimumColumn(is);
		HashMap<String, Float> hashMeans = new HashMap<String, Float>();
		// Maps each probe ID to its mean across the three difference columns; a repeated probe ID
		// keeps only the later row's mean.
		for(int k = 0; k < data.sizeProbes(); k++) hashMeans.put(data.getProbeId(k), av[k]);
		checkAffySegments(hashMeans, data.getProbeIdsSet(), 1);
	}

	/**
	 * Replaces each gene's value in every condition with a fraction-weighted mix of segment
	 * summaries. Each segment first gets one value per condition: either a fraction-weighted mean,
	 * or the median of members covering more than 0.2 of it. Each gene then averages the summaries
	 * of the segments it touches, weighted by its fraction in each.
	 */
	public void smoothPSTsByWeightedAverage(boolean useMedian) throws IOException {
		HashMap<String, Map<Integer, Float>> gene2seg = new HashMap<String, Map<Integer, Float>>();
		AbstractList<AbstractList<Float>> fracs = new ArrayList<AbstractList<Float>>();
		// Segments are filtered to genes present in this.data, and list positions in segs and
		// fracs stay aligned with each other.
		AbstractList<AbstractList<String>> segs = readPSTSegments(gene2seg, fracs);
		
		// Work proceeds column by column, and all segment summaries for column j are computed
		// before any value in that column is replaced, so each summary sees only unsmoothed values
		// of that column.
		for(int j = 0; j < data.sizeConditions(); j++) {
			HashMap<Integer, Float> windowAverage = new HashMap<Integer, Float>();
			for(int k = 0; k < segs.size(); k++) {
				AbstractList<String> seg = segs.get(k);
				AbstractList<Float> frac = fracs.get(k);
				AbstractList<Float> vals = new ArrayList<Float>();
				float totalSum = 0;
				float totalFrac = 0;
				for(int l = 0; l < seg.size(); l++) {
					String id = seg.get(l);
					int ind = data.getProbeIndex(id);
					// Guards against the -1 index that getProbeIndex returns for IDs not in the
					// matrix.
					if(ind == -1) continue;
					float[] prof = data.getDataRow(ind);
					float thisFrac = frac.get(l);
					// Weighted-mean example: fractions 1.0 and 0.5 with values 2 and 4 give (2 +
					// 2) / 1.5 = 2.67.
					totalSum += thisFrac * prof[j];
					totalFrac += thisFrac;
					// Only genes covering more than 0.2 of the segment enter the median list,
					// while the weighted sum uses every present member.
					if(thisFrac > 0.2) vals.add(prof[j]);
				}
				// Segments with no present members, or with all-zero fractions, get no summary,
				// and genes skip them below.
				if(totalFrac != 0) {
					if(!useMedian) {
						float windowAv = totalSum / totalFrac;
						windowAverage.put(k, windowAv);
					} else {
						float median = Float.NaN;
						if(vals.isEmpty()) {
							// When members are present but none covers more than 0.2, the segment
							// summary is 0 rather than missing.
							windowAverage.put(k, 0f);
						} else {
							Collections.sort(vals);
							if(vals.size() % 2 == 0) {
								// An even count takes the mean of the two middle values: sorted
								// [1, 2, 3, 5] gives 0.5 * (2 + 3) = 2.5, while an odd count such
								// as [1, 4, 9] gives 4.
								median = 0.5f * (vals.get(vals.size() / 2 - 1) + vals.get(vals.size() / 2));
							} else {
								median = vals.get(vals.size() / 2);
							}
							windowAverage.put(k, median);
						}
					}
				}
			}
			for(String id: gene2seg.keySet()) {
				int ind = data.getProbeIndex(id);
				if(ind == -1) continue;
				float[] prof = data.getDataRow(ind);
				float totalSum = 0;
				float totalFrac = 0;
				// Each gene mixes only segments that received a summary, and its weights are its
				// own coverage fractions in those segments.
				for(Integer windowID: gene2seg.get(id).keySet()) {
					float frac = gene2seg.get(id).get(windowID);
					Float thisWindowAverage = windowAverage.get(windowID);
					if(thisWindowAverage == null) continue;
					totalSum += frac * thisWindowAverage;
					totalFrac += frac;
				}
				// If none of the gene's segments got a summary, totalFrac is 0 and the result is
				// 0/0 = NaN. The value is written into the row array returned by getDataRow.
				prof[j] = totalSum / totalFrac;
			}
		}
	}

	/**
	 * Loads the congenic results with gene-average filling of missing values, smooths them, and
	 * scores each gene by the median of its per-condition ranks divided by the number of probes.
	 */
	public Map<String, Double> doCongenicsNewAnalysis() throws IOException {
		this.data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/c_results.txt", data, false, MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
		smoothPSTsByWeightedAverage(true);

		// Ranks are taken within each condition column, so ranks[j][k] is probe k's rank in column
		// j.
		float[][] ranks = new float[data.sizeConditions()][];
		for(int k = 0; k < data.sizeConditions(); k++) ranks[k] = VecCalc.calcRanks(data.getDataColumn(k));
		
		float[] avRanks = new float[data.sizeProbes()];
		float[] medRanks = new float[data.sizeProbes()];
		for(int k = 0; k < data.sizeProbes(); k++) {
			float sum = 0;
			float[] vec = new float[data.sizeConditions()];
			for(int j = 0; j < data.sizeConditions(); j++) {
				// Dividing by the probe count puts ranks on a common scale, e.g. rank 250 among
				// 1000 probes gives 0.25.
				float normRank = ranks[j][k] / data.sizeProbes();
				vec[j] = normRank;
				sum += normRank;
			}
			avRanks[k] = sum / data.sizeConditions();
			Arrays.sort(vec);
			// Median of the normalized ranks: three conditions with 0.2, 0.9 and 0.5 sort to 0.2,
			// 0.5, 0.9 and give 0.5, while four conditions average the two middle values.
			int middle = vec.length / 2;
			if(vec.length % 2 == 1) {
				medRanks[k] = vec[middle];
			} else {
				medRanks[k] = 0.5f * (vec[middle - 1] + vec[middle]);
			}
		}

		HashMap<String, Float> hashRanks = new HashMap<String, Float>();
		// This analysis scores genes by their median ranks; the selection analysis below uses the
		// averages instead.
		for(int k = 0; k < data.sizeProbes(); k++) hashRanks.put(data.getProbeId(k), medRanks[k]);
		return checkAffySegments(hashRanks, data.getProbeIdsSet(), 1);
	}

	/**
	 * Runs the same rank pipeline as the congenic analysis on the difference matrix written by
	 * doNormalizationBySubtraction, without missing-value filling, but scores each gene by its
	 * mean normalized rank.
	 */
	public Map<String, Double> doSelectionNewAnalysis() throws IOException {
		this.data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/subtructed_ratios.txt", this.data, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		smoothPSTsByWeightedAverage(true);
		
		
		float[][] ranks = new float[data.sizeConditions()][];
		for(int k = 0; k < data.sizeConditions(); k++) ranks[k] = VecCalc.calcRanks(data.getDataColumn(k));
		
		float[] avRanks = new float[data.sizeProbes()];
		float[] medRanks = new float[data.sizeProbes()];
		for(int k = 0; k < data.sizeProbes(); k++) {
			float sum = 0;
			float[] vec = new float[data.sizeConditions()];
			for(int j = 0; j < data.sizeConditions(); j++) {
				float normRank = ranks[j][k] / data.sizeProbes();
				vec[j] = normRank;
				sum += normRank;
			}
			// Mean example: normalized ranks 0.2, 0.5 and 0.9 give 0.533.
			avRanks[k] = sum / data.sizeConditions();
			Arrays.sort(vec);
			int middle = vec.length / 2;
			if(vec.length % 2 == 1) {
				medRanks[k] = vec[middle];
			} else {
				medRanks[k] = 0.5f * (vec[middle - 1] + vec[middle]);
			}
		}
		
		HashMap<String, Float> hashRanks = new HashMap<String, Float>();
		for(int k = 0; k < data.sizeProbes(); k++) hashRanks.put(data.getProbeId(k), avRanks[k]);
		return checkAffySegments(hashRanks, data.getProbeIdsSet(), 1);
	}

	public void checkCongenics() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method add(Dataset) in the type ArrayList<Dataset> is not applicable for the arguments (SimpleValuesDataset)\n");
	}

	public float[] checkSegmentRandom(Map<String, Float> means, Collection<String> ids, int count, boolean twoSided) {
		throw new Error("Unresolved compilation problems: \n\tThe constructor RandomSampler(null) is undefined\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n");
	}
	
	public HashMap<String, Double> checkAffySegments(HashMap<String, Float> means, Set<String> ids, int count) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n");
	}

	/**
	 * Merges four single-sample ratio files into one four-column matrix and writes it to the file
	 * that operate loads.
	 */
	public void prepareUnitedFile() throws IOException {
		SGDGeneDB domain = loadSCEDomain();
		ExtendedDataMatrix data53 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/B53_newratios.txt", data53, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		ExtendedDataMatrix data54 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/B54_newratios.txt", data54, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		ExtendedDataMatrix data55 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/B55_newratios.txt", data55, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		ExtendedDataMatrix data56 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/B56_newratios.txt", data56, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		// Only probes present in all four files are kept, and the TreeSet makes the rows follow
		// ascending ID order.
		TreeSet<String> commonIds = new TreeSet<String>(CollectionUtil.getOverlap(data53.getProbeIdsSet(), data54.getProbeIdsSet(), data55.getProbeIdsSet(), data56.getProbeIdsSet()));
		
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		for(String id: commonIds) {
			// Probes without an entry in the loaded gene domain are dropped.
			if(domain.getEntry(id) == null) continue;
			float[] prof = new float[4];
			// Only the first column of each source file is taken. The column order 53, 54, 55, 56
			// matches the titles set below, and operate treats the first of these as its
			// reference.
			prof[0] = data53.getDataRow(data53.getProbeIndex(id))[0];
			prof[1] = data54.getDataRow(data54.getProbeIndex(id))[0];
			prof[2] = data55.getDataRow(data55.getProbeIndex(id))[0];
			prof[3] = data56.getDataRow(data56.getProbeIndex(id))[0];
			newMat.addRow(id, id, prof);
		}
		
		newMat.setConditionTitles(new String[]{"53", "54", "55", "56"});
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		
		// Rows that share a probe are reduced with MatrixCollapsor's
		// SELECT_HIGHEST_CONDITION_VALUE method before writing.
		ExtendedDataMatrix collapsed = collapsor.collapse(newMat, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		writeDataTextFile("../ulitskyi/Gal/newratios.txt", collapsed);
	}

	public void splitSegmentsByPST() {
		
	}
	
	/**
	 * Prints the Pearson correlation and its p-value for two profiles, after dropping every
	 * position where either value is NaN, and prints how many positions were dropped. prof2 must
	 * be at least as long as prof1, and positions beyond prof1's length are ignored.
	 */
	public void computeCorrelation(float[] prof1, float[] prof2) {
		AbstractList<Float> f1 = new ArrayList<Float>();
		AbstractList<Float> f2 = new ArrayList<Float>();
		int missing = 0;
		for(int k = 0; k < prof1.length; k++) {
			// Pairwise deletion keeps the two lists aligned: position k is dropped from both if
			// either value is missing.
			if(Float.isNaN(prof1[k]) || Float.isNaN(prof2[k])) {
				missing++;
				continue;
			}
			f1.add(prof1[k]);
			f2.add(prof2[k]);
		}
		float[] temp1 = new float[f1.size()];
		float[] temp2 = new float[f1.size()];
		for(int k = 0; k < f1.size(); k++) {
			temp1[k] = f1.get(k);
			temp2[k] = f2.get(k);
		}
		// The analysis is built with no matrix and used only through the array form of
		// getSimilarity.
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null, CorrelationType.PEARSON_CORRELATION);
		System.out.println("1: " + ca.getSimilarity(temp1, temp2) + " " + ca.getPValue());
		System.out.println("missing: " + missing);
	}
	
	/**
	 * Reads the segment file line by line, and each line becomes one segment whose ID is its
	 * zero-based line index. After a leading field, tokens come in gene/fraction pairs. Returns
	 * gene lists parallel to the fraction lists appended to fracs, and fills gene2seg with gene ->
	 * (segment ID -> fraction). Both arguments are appended to, not cleared.
	 */
	public AbstractList<AbstractList<String>> readPSTSegments(HashMap<String, Map<Integer, Float>> gene2seg, AbstractList<AbstractList<Float>> fracs) throws IOException {
		BufferedReader br = OutputUtilities.openInput("../ulitskyi/perl/chrom_segs.txt");
		
		AbstractList<AbstractList<String>> segs = new ArrayList<AbstractList<String>>();
		int segID = 0;
		String line = br.readLine();
		while(line != null) {
			String[] toks = line.split("\t");
			ArrayList<String> seg = new ArrayList<String>();
			ArrayList<Float> frac = new ArrayList<Float>();
			// The pair count is (tokens - 1) / 2: six tokens give two pairs at positions 1-2 and
			// 3-4, and the trailing token is ignored.
			for(int k = 0; k < (toks.length - 1) / 2; k++) {
				String geneID = toks[1 + k * 2];
				// When a matrix is loaded, genes absent from it are skipped before their fraction
				// is parsed, so segments hold only measured genes; with no matrix, all genes are
				// kept.
				if(data != null && !data.getProbeIdsSet().contains(geneID)) continue;
				float thisFrac = Float.parseFloat(toks[2 + k * 2]);
				seg.add(geneID);
				frac.add(thisFrac);
				if(!gene2seg.containsKey(geneID)) gene2seg.put(geneID, new HashMap<Integer, Float>());
				// A gene listed twice on one line appears twice in the lists but keeps only the
				// later fraction in the map.
				gene2seg.get(geneID).put(segID, thisFrac);
			}
			line = br.readLine();
			// Segments are added even when empty, so the list index always equals the segment ID
			// that gene2seg keys rely on.
			segs.add(seg);
			fracs.add(frac);
			segID++;
		}

		br.close();
		
		return segs;
	}
	
	/**
	 * Compares correlations of gene pairs that share a segment with those of pairs that don't,
	 * after standardizing the loaded matrix; this.data must already be loaded.
	 */
	public void checkInterSegmentCorrelations() throws IOException {
		HashMap<String, Map<Integer, Float>> gene2seg = new HashMap<String, Map<Integer, Float>>();
		AbstractList<AbstractList<Float>> fracs = new ArrayList<AbstractList<Float>>();
	
		readPSTSegments(gene2seg, fracs);
		//standardize data
		standardize(this.data);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION);
		
		double sum1 = 0, sum2 = 0;
		int count1 = 0, count2 = 0;
		AbstractList<Float> sims1 = new ArrayList<Float>();
		AbstractList<Float> sims2 = new ArrayList<Float>();
		System.out.println(gene2seg.size() + " genes within segments");
		BufferedWriter bwHighCorr = OutputUtilities.openOutput("similarPairs.txt");
		for(String id1: gene2seg.keySet()) {
			// Genes that the correlation analysis cannot use as a reference are skipped as first
			// members.
			boolean good = sca.setReference(id1);
			if(!good) continue;
			Map<Integer, Float> segs1 = gene2seg.get(id1);
			for(String id2: gene2seg.keySet()) {
				// The string order test visits each unordered pair once and skips a gene paired
				// with itself.
				if(id1.compareTo(id2) >= 0) continue;
				Map<Integer, Float> segs2 = gene2seg.get(id2);
				float sim = sca.getSimilarity(id2);
				if(Float.isNaN(sim)) continue;
				Set<Integer> commonSegs = CollectionUtil.getOverlap(segs1.keySet(), segs2.keySet());
				boolean good2 = false;
				for(Integer commonSeg: commonSegs) {
					// A pair counts as within-segment if, in some shared segment, the first gene
					// covers more than 0.5 and the second more than 0.05. The test is not
					// symmetric, so string order decides which gene must meet the higher bar.
					if(segs1.get(commonSeg) > 0.5 && segs2.get(commonSeg) > 0.05) {
						good2 = true;
					} 
				}
				if(good2) {
					sum1 += sim;
					count1++;
					sims1.add(sim);
				} else {
					// Pairs outside a common segment with a correlation above 0.99 are written to
					// the similar-pairs file.
					if(sim > 0.99f) {
						bwHighCorr.write(id1 + "\t" + id2 + "\t" + sim + "\n");
					}
					sum2 += sim;
					count2++;
					sims2.add(sim);
				}
			}
		}
		bwHighCorr.close();
		// When a group has no pairs, the division by zero count gives NaN.
		double av1 = sum1 / count1;
		double av2 = sum2 / count2;
		System.out.println("Within segment; count:" + count1 + " average: " + av1);
		System.out.println("Between segments; count:" + count2 + " average: " + av2);
		
		
		float[] sims1arr = new float[sims1.size()];
		for(int k = 0; k < sims1.size(); k++) sims1arr[k] = sims1.get(k); 
		float[] sims2arr = new float[sims2.size()];
		for(int k = 0; k < sims2.size(); k++) sims2arr[k] = sims2.get(k); 
		float[][] arr = new float[][]{sims1arr, sims2arr};
		// The within-segment and between-segment similarity lists are shown as two density curves.
		DensityPlot dp = new DensityPlot(null, "Gal", arr, false);
		dp.setVisible(true);
	}
	
	/**
	 * Builds a three-column matrix of columns 4, 5 and 6 minus column 3 of the original ratio
	 * file, with missing values filled by zero estimation, and writes it to the file the selection
	 * analyses load. Example: values 1.0, 1.5, 0.5, 2.0 at columns 3 to 6 give 0.5, -0.5, 1.0.
	 */
	public void doNormalizationBySubtraction() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		loadDataSimple("../ulitskyi/Gal/original_ratios.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// This local data shadows the field, so this.data is left unchanged.
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		data.setConditionTitles(new String[]{"B54", "B55", "B56"});
		for(int k = 0; k < expData.sizeProbes(); k++) {
			float[] prof = expData.getDataRow(k);
			data.addRow(expData.getProbeId(k), expData.getSymbol(k), new float[] {prof[4] - prof[3], prof[5] - prof[3], prof[6] - prof[3]});
		}
		writeDataTextFile("../ulitskyi/Gal/subtructed_ratios.txt", data);
	}
	
	/**
	 * Writes one combined p-value per key present in both maps, giving the two inputs equal
	 * weights of 1; keys found in only one map are left out.
	 */
	public void combinePValues(Map<String, Double> pValues1, Map<String, Double> pValues2) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("combined_subwindows.txt");
		double weights[] = new double[]{1, 1};
		for(String sub: CollectionUtil.getOverlap(pValues1.keySet(), pValues2.keySet())) {
			double darr[] = {pValues1.get(sub), pValues2.get(sub)};
			bw.write(sub + "\t" +   Stat.combinePvals(darr, weights, darr.length) + "\n");
		}
		bw.close();
	}
	
	public void analyzeCongenicsPstSegments() throws IOException {
		this.data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/c_results.txt", data, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		data.setConditionSeries(0, 4, "test");

		extractConseqs("Congenics_conseqs.txt");
	}

	/**
	 * Loads the difference matrix and labels its three columns as the "test" series that
	 * analyzeAllPstSegments reads.
	 */
	public void analyzeSelectionPstSegments() throws IOException {
		this.data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../ulitskyi/Gal/subtructed_ratios.txt", data, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		data.setConditionSeries(0, 3, "test");
		
		analyzeAllPstSegments("Selection_Pst_stats.txt");
	}

	public void extractConseqs(String outputFile) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor SGDGeneDB() is undefined\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
	}
	
	public boolean areSegmentsJoinable(SysbioAnnotatedGenome geneGenome, AbstractList<String> causeFragProfs, AbstractList<String> consFragProfs, long maxGap) {
		throw new Error("Unresolved compilation problems: \n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n");
	}
	
	/**
	 * Scores each segment from the genes covering more than half of it by pooling their
	 * test-series values in analyzeWindow, and writes one row per non-empty segment. It then
	 * counts segments that pass an FDR-corrected up-regulation test at 0.10. Requires this.data
	 * loaded with a "test" series.
	 */
	public void analyzeAllPstSegments(String outputFile) throws IOException {
		Set<String> bg = data.getProbeIdsSet();
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(this.data);
		float[] av = mda.getAverageColumn("test");
		HashMap<String, Float> hashMeans = new HashMap<String, Float>();
		// Per-gene mean over the test series, used both by the segment evaluator and as the
		// attribute set.
		for(int k = 0; k < data.sizeProbes(); k++) hashMeans.put(data.getProbeId(k), av[k]);


		HashMap<String, Map<Integer, Float>> gene2seg = new HashMap<String, Map<Integer, Float>>();
		AbstractList<AbstractList<Float>> fracs = new ArrayList<AbstractList<Float>>();
		AbstractList<AbstractList<String>> segLists = readPSTSegments(gene2seg, fracs);
		AverageEvaluator aveval = new AverageEvaluator(hashMeans);
		
		AbstractList<Float> windowVals = new ArrayList<Float>();
		for(AbstractList<String> seg: segLists) {
			float val = aveval.evaluate(seg);
			if(!Float.isNaN(val)) windowVals.add(val);
		}
		float[] allWindowVals = new float[windowVals.size()];
		for(int k = 0; k < windowVals.size(); k++) allWindowVals[k] = windowVals.get(k); 
		Arrays.sort(allWindowVals);

		BufferedWriter bw = OutputUtilities.openOutput(outputFile);
		bw.write("ID\tSize\tTargetAverage\tWilcoxon Up p-value\n");
		
		AbstractList<Float> windowWilcs = new ArrayList<Float>();
		SimpleAttribSet sas = new SimpleAttribSet("HashMeans", hashMeans);
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		for(int windowID = 0; windowID < segLists.size(); windowID++) {
			AbstractList<String> segList = segLists.get(windowID);
			AbstractList<Float> windowFracs = fracs.get(windowID);
			AbstractList<String> window = new ArrayList<String>();
			for(int k = 0; k < segList.size(); k++) {
				float frac = windowFracs.get(k);
				// Only genes covering more than half of the segment form its window, e.g.
				// fractions 0.9, 0.4 and 0.6 keep the first and third genes.
				if(frac > 0.5) window.add(segList.get(k));
			}
			// Restricting the window to matrix IDs ensures analyzeWindow can find every gene's
			// row.
			window.retainAll(bg);
			// Empty windows are skipped, so positions in windowWilcs do not match segment IDs.
			if(window.isEmpty()) continue;			
			
			// The window is passed as a one-element set, and the three returned values are, in
			// order, the first statistic, the target average and the t-test p-value.
			float[] windStats = analyzeWindow(Collections.singleton(window), tta, sas, bg);
			windowWilcs.add(windStats[0]);
			System.out.println(windowID + "\t" + window.size() +  "\t" + windStats[1] + "\t" + windStats[0] + "\t" + windStats[2]);
			// Each row holds the segment ID, the size, then stats[1], stats[0] and stats[2],
			// followed by the gene IDs, each preceded by a tab.
			bw.write(windowID + "\t" + window.size() +  "\t" + windStats[1] + "\t" + windStats[0] + "\t" +  windStats[2] + "\t");
			for(String id: window) bw.write("\t" + id);
			bw.write("\n");
		}
	
		float[] windowWilcsArr = new float[windowWilcs.size()];
		for(int k = 0; k < windowWilcsArr.length; k++) windowWilcsArr[k] = windowWilcs.get(k);

		ExtendedDataMatrix dummyMatrix = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		for(int k = 0 ; k < windowWilcs.size(); k++) dummyMatrix.addRow(String.valueOf(k), String.valueOf(k), new float[0]);
		tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		// The stored first statistics are tested with FDR correction at threshold 0.10, and the
		// count of returned indices is reported.
		AbstractList<Integer> diffs = tta.getDifferentiallyExpressed(windowWilcsArr, 0.10f);
		int wilcDiffWindows = diffs.size();
		System.out.println("Differential windows using Wilcoxon: " + wilcDiffWindows);
		bw.write("Differential windows using Wilcoxon: " + wilcDiffWindows);
		
		bw.close();
	}
	
	
	/**
	 * Pools every finite test-series value of every gene in the given windows and computes a
	 * one-sample t-test p-value on the pool. Fewer than two pooled values leave the p-value at 1.
	 * Every ID must be present in this.data for its row lookup.
	 */
	public float[] analyzeWindow(Set<AbstractList<String>> windows, TTestAnalysis tta, SimpleAttribSet sas, Set<String> bg) {
        AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, true);
		AbstractList<Float> windowRaw = new ArrayList<Float>();
		Set<String> windowAll = new HashSet<String>();
		for(Collection<String> window: windows) {
			for(String id: window) {
				float[] prof = data.getDataRow(data.getProbeIndex(id));
				for(int col: data.getSeriesIndicies("test")) {
					// NaN and infinite values are dropped so they cannot carry into the t
					// statistic.
					if(Float.isNaN(prof[col]) || Float.isInfinite(prof[col])) continue;
					windowRaw.add(prof[col]);
				}	
			}
		}
		float[] rawArr = new float[windowRaw.size()];
		for(int k = 0; k < windowRaw.size(); k++) rawArr[k] = windowRaw.get(k);
		double tpval = 1;
		if(rawArr.length >= 2) {
			double t = tta.computeSingleSampleTStatistic(rawArr);
			// Degrees of freedom are the pool size minus one, e.g. three genes with three test
			// columns and one NaN give 8 values and df 7.
			int df = rawArr.length - 1;
			tpval = TTestAnalysis.getTTestPValue(t, df);
		}

		float wilcUp = Float.NaN;
		float targetAv = Float.NaN;
		if(sas != null) {
			aea.analyze(sas, windowAll, CollectionUtil.getSubtraction(bg, windowAll));
		}
		
		return new float[]{wilcUp, targetAv, (float) tpval};
	}
	
	public void prepareInputForStepGram() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor SGDGeneDB() is undefined\n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n");
	}

	public void analyzeCongenicsSelectionPstCoherence() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor SGDGeneDB() is undefined\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeature(String) from the type SysbioChromosome refers to the missing type Feature\n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tThe method add(Dataset) in the type AbstractList<Dataset> is not applicable for the arguments (TrivialDataset)\n");
	}
	
	/**
	 * For each line of a second segment file, finds the segments from readPSTSegments that are
	 * mostly covered by that line's genes and writes their IDs. It then prints the segment IDs
	 * that also appear in an ID list file.
	 */
	public void extractPSTsInAffySegments() throws IOException {
		BufferedReader br = OutputUtilities.openInput("../ulitskyi/Gal/more_orfs_in_affysegs.txt");
		BufferedWriter bw = OutputUtilities.openOutput("../ulitskyi/Gal/pst_segs_in_affysegs.txt");
		
		HashMap<String, Map<Integer, Float>> gene2seg = new HashMap<String, Map<Integer, Float>>();
		AbstractList<AbstractList<Float>> fracs = new ArrayList<AbstractList<Float>>();
		AbstractList<AbstractList<String>> segLists = readPSTSegments(gene2seg, fracs);
		
		
		AbstractList<Float> windowVals = new ArrayList<Float>();
		float[] allWindowVals = new float[windowVals.size()];
		for(int k = 0; k < windowVals.size(); k++) allWindowVals[k] = windowVals.get(k); 
		Arrays.sort(allWindowVals);

		Set<Integer> affySegs = new HashSet<Integer>();

		int windowID = 0;
		String line = br.readLine();
		while(line != null) {
			String[] toks = line.split("\t");
			// Lines carry three leading fields followed by gene/fraction pairs, so nine tokens
			// give three pairs starting at token 3.
			int count = (toks.length - 3) / 2;
			HashSet<String> window = new HashSet<String>();
			TreeMap<Integer, AbstractList<String>> segCounts = new TreeMap<Integer, AbstractList<String>>();
			for(int k = 0; k < count; k++) {
				String id = toks[3 + k * 2];
				float frac = Float.parseFloat(toks[4 + k * 2]);
				if(frac > 0.5) {
					window.add(id);
					if(gene2seg.containsKey(id)) {
						for(Integer seg: gene2seg.get(id).keySet()) {
							// A gene counts toward a segment only if it covers more than 0.5 of
							// both the line's window and that segment.
							if(gene2seg.get(id).get(seg) > 0.5) {
								if(!segCounts.containsKey(seg)) segCounts.put(seg, new ArrayList<String>());
								segCounts.get(seg).add(id);
							}
						}
					}
				}
			}
			bw.write(windowID + "\t");
			// TreeMap keys give the segment IDs in ascending order on each output line.
			for(Integer seg: segCounts.keySet()) {
				AbstractList<String> subwindow = segCounts.get(seg);
				AbstractList<String> pstseg = segLists.get(seg);
				int segSize = subwindow.size();
				// Coverage is the collected genes over the segment's gene count, e.g. 4 of 5 gives
				// 0.8 and is kept, while 2 of 5 gives 0.4 and is skipped.
				float segFrac = (float) segSize / pstseg.size();
				// A count above the segment's size breaks the rule that the collected genes are a
				// subset of the segment, so processing stops with an exception.
				if(segFrac > 1) throw new IllegalStateException("Something is wicked with the segment");
				if(segFrac < 0.6) continue;
				bw.write(seg + "\t");
				affySegs.add(seg);
			}
			
			// Every input line yields an output line, even when no segment passes.
			bw.write("\n");
			
			line = br.readLine();
			windowID++;
		}
		
		br.close();
		bw.close();
		
		AbstractList<String> o = OutputUtilities.readIds("../ulitskyi/Gal/o.txt");
		ArrayList<Integer> io = new ArrayList<Integer>();
		// Each ID in the list file must parse as an integer; otherwise a NumberFormatException
		// ends the method after both files have already been written and closed.
		for(String s: o) io.add(Integer.parseInt(s));
		// Only segments that were kept for at least one line and are also present in the list are
		// printed.
		Set<Integer> globalOverlap = CollectionUtil.getOverlap(io, affySegs);
		for(Integer go: globalOverlap) System.out.println(go);
	}

	public static final void main(String[] args) throws IOException {
		PhAnalyze script = new PhAnalyze();
		script.checkCongenics();
	}
}
