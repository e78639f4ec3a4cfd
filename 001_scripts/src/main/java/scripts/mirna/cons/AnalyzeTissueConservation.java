/*
 * Builds tissue expression matrices for several vertebrates, picks genes whose level in one tissue
 * departs from their trimmed average over the other tissues, and relates those gene sets to miRNA
 * seed matches in 3' UTR sequences and to the expression of orthologs in other species. The
 * preprocess and prepare methods turn raw array files into the processed matrices that loadData
 * later reads, so they must have run once before the analyses. The analyses share the
 * studiedSpecies array, whose order fixes where each species sits in arrays and output columns,
 * and most of them write tab-delimited matrices under tissueCons/. main regenerates the human
 * matrix and then opens the cross-species viewer on tissue-enriched gene modules.
 */
package scripts.mirna.cons;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.homology.EnsemblHomologyMapping;
import edu.mitetix.compbio.homology.EnsemblHomologyMapping.HomologyType;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.UTRDatabase;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Extends ScriptBase, from which the unqualified helpers used here (getRoot, loadDataSimple,
 * writeDataTextFile, loadHSADomain, initHumanAnnotations) are inherited.
 */
public class AnalyzeTissueConservation extends ScriptBase  {

	/**
	 * Pairs each species handled here with its taxonomy object and a lower-case label;
	 * prepareExpressionConservationMatrix uses the label to build homology file names.
	 */
	public enum SpeciesType {		
		HUMAN(TaxonomyUniverse.getHuman(), "human"),
		MOUSE(TaxonomyUniverse.getMouse(), "mouse"),
		RAT(TaxonomyUniverse.getRat(), "rat"),
		FROG(TaxonomyUniverse.getFrog(), "frog"),
		TETRAODON(TaxonomyUniverse.getTetraodon(), "tetraodon"),
		CHICKEN(TaxonomyUniverse.getChicken(), "chicken"),
		PIG(TaxonomyUniverse.getPig(), "pig");
		
		private Species species;
		private String shortName;
		
		
		SpeciesType(Species species, String shortName) {
			this.species = species;
			this.shortName = shortName;
		}
		
		public Species getSpecies() {
			return species;
		}

		public String getShortName() {
			return shortName;
		}

	}
		
	/**
	 * Species used by the multi-species methods, and the order matters. Arrays indexed by
	 * speciesInd follow it. HUMAN must stay first because testTissueSpecificityConservation hands
	 * datas[0] to SubsetAnalyzer. prepareExpressionConservationMatrix gives its output length
	 * minus one columns, which fits only when HUMAN appears exactly once.
	 */
	public SpeciesType[] studiedSpecies = new SpeciesType[]{SpeciesType.HUMAN, SpeciesType.MOUSE,SpeciesType.CHICKEN, SpeciesType.FROG, SpeciesType.TETRAODON};
	/**
	 * ENRICHMENT and DEPLETION select genes a given fold above or below their average in the other
	 * tissues; NONENRICHMENT selects every gene below that average.
	 */
	public enum PatternType {ENRICHMENT, DEPLETION, NONENRICHMENT};
	
	// ------------------------------------------------------------------------
	// Convenience functions
	// ------------------------------------------------------------------------
	public static String getRNAReverseComplement(String seq){
		// Walks the input from the end and writes the RNA partner of each base. T and U both pair
		// with A and N stays N. Any other character, lowercase included, is dropped, so "ACGU"
		// gives "ACGU" and "AcG" gives "CU".
		StringBuffer sb = new StringBuffer();
		for (int i=seq.length()-1; i>=0; i--) {
			switch(seq.charAt(i)) {
			case 'A': sb.append('U');break;
			case 'C': sb.append('G');break;
			case 'G': sb.append('C');break;
			case 'N': sb.append('N');break;
			case 'T': sb.append('A');break;
			case 'U': sb.append('A');break;
			}
		}
		return sb.toString();
	}
	
	
	public static String getDNAReverseComplement(String seq) {
		// Reverse complement that keeps letter case, e.g. "AACg" becomes "cGTT". Gaps and X pass
		// through. Any unlisted character becomes N and a note goes to standard error, so the
		// output is always as long as the input.
		StringBuffer sb = new StringBuffer();
		for (int i=seq.length()-1; i>=0; i--) {
			switch(seq.charAt(i)) {
			case 'A': sb.append('T');break;
			case 'C': sb.append('G');break;
			case 'G': sb.append('C');break;
			case 'N': sb.append('N');break;
			case 'T': sb.append('A');break;
			case 'U': sb.append('A');break;
			case 'a': sb.append('t');break;
			case 'c': sb.append('g');break;
			case 'g': sb.append('c');break;
			case 'n': sb.append('n');break;
			case 't': sb.append('a');break;
			case 'u': sb.append('a');break;
			case 'X': sb.append('X');break;
			case '-': sb.append('-');break;
			default: {
				sb.append('N');
				System.err.println("What is " + seq.charAt(i));
			}
			}
		}
		return sb.toString();		
	}
	
	public static String getDNAComplement(String seq) {
		// Same base pairing as getDNAReverseComplement but in the original order, e.g. "ACgt"
		// gives "TGca". X is not listed here, so it turns into N with a warning.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<seq.length(); i++) {
			switch(seq.charAt(i)) {
			case 'A': sb.append('T');break;
			case 'C': sb.append('G');break;
			case 'G': sb.append('C');break;
			case 'N': sb.append('N');break;
			case 'T': sb.append('A');break;
			case 'U': sb.append('A');break;
			case 'a': sb.append('t');break;
			case 'c': sb.append('g');break;
			case 'g': sb.append('c');break;
			case 'n': sb.append('n');break;
			case 't': sb.append('a');break;
			case 'u': sb.append('a');break;
			case '-': sb.append('-');break;
			default: {
				sb.append('N');
				System.err.println("What is " + seq.charAt(i));
			}
			}
		}
		return sb.toString();		
	}
	
	public static char getDNAReverseComplement(char c) {
		// The single-character form covers only uppercase A, C, G, N, T, U and the gap; anything
		// else, lowercase included, yields '?' with no warning.
		switch(c) {
		case 'A': return 'T';
		case 'C': return 'G';
		case 'G': return 'C';
		case 'N': return 'N';
		case 'T': return 'A';
		case 'U': return 'A';
		case '-': return '-';
		}
		return '?';
	}
	// ------------------------------------------------------------------------
	// Cell type specific miRNAs
	// ------------------------------------------------------------------------
	public Map<String, Set<String>> initTissueSpecificFamilies() {
		// Hard-coded table from tissue to seed family. A family may sit under several tissues, as
		// miR-1/206 and miR-133 do under both Muscle and Heart. The family strings must match
		// first-column keys of the seed file read by loadMiRNASeeds, or
		// testTissueLevelCorrelations cannot find their seeds.
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		CollectionUtil.addToMultiMap("Muscle", "miR-1/206", map);
		CollectionUtil.addToMultiMap("Muscle", "miR-133", map);
		CollectionUtil.addToMultiMap("Heart", "miR-1/206", map);
		CollectionUtil.addToMultiMap("Heart", "miR-133", map);
		CollectionUtil.addToMultiMap("Intestine", "miR-194", map);
		CollectionUtil.addToMultiMap("Intestine", "miR-200bc/429", map);
		CollectionUtil.addToMultiMap("Intestine", "miR-141/200a", map);
		CollectionUtil.addToMultiMap("Brain", "miR-9", map);	
		CollectionUtil.addToMultiMap("Brain", "miR-124/506", map);	
		CollectionUtil.addToMultiMap("Brain", "let-7/98", map);	
		CollectionUtil.addToMultiMap("Brain", "miR-153", map);	
		CollectionUtil.addToMultiMap("Liver", "miR-122", map);	
		CollectionUtil.addToMultiMap("Spleen", "miR-142-3p", map);	
		return map;
	}
	
	public Map<String, Map<String, String>> loadMiRNASeeds() throws IOException {
		Map<String, Map<String, String>> family2seeds = new HashMap<String, Map<String,String>>();
		// Each row holds a family name and a seed string; a later row for the same family replaces
		// the earlier row's seed map.
		String[][] table = OutputUtilities.readStringTable(getRoot()+"expression/multi/cons_families.txt", false);
		for (String[] row:table) {
			family2seeds.put(row[0], new HashMap<String, String>());
			// Builds four site strings from the seed's reverse complement. With row[1] =
			// "ACGTACG", 8m is "CGTACGT"+"A" = "CGTACGTA" and 7mm8 is "CGTACGT". Dropping the
			// seed's last letter first gives 6m "GTACGT" and 7ma1 "GTACGTA". These lengths match
			// initSeedTypeToLength only when row[1] has seven letters.
			family2seeds.get(row[0]).put("8m", getDNAReverseComplement(row[1]) + "A");
			family2seeds.get(row[0]).put("7ma1", getDNAReverseComplement(row[1].substring(0, row[1].length()-1))+ "A");
			family2seeds.get(row[0]).put("7mm8", getDNAReverseComplement(row[1]));
			family2seeds.get(row[0]).put("6m", getDNAReverseComplement(row[1].substring(0, row[1].length()-1)));
		}
		return family2seeds;
	}
	
	public Map<String, Integer> initSeedTypeToLength() {
		// Window lengths for countKMersInGroup, keyed by the seed-type labels of loadMiRNASeeds. A
		// seedType outside these four keys returns a null Integer, and unboxing it throws in
		// analyzeTissueSpecificPattern.
		Map<String, Integer> outMap = new HashMap<String, Integer>();
		outMap.put("8m" , 8);
		outMap.put("7mm8", 7);
		outMap.put("7ma1" , 7);
		outMap.put("6m", 6);
		return outMap;
	}
	
	// ------------------------------------------------------------------------
	// Profile analysis
	// ------------------------------------------------------------------------
	public Map<String, Double> computeRelativeExpression(ExtendedDataMatrix expData, int condInd, int nOutliers) {
		// Maps each probe ID to 2^(its value in condInd minus the trimmed mean of the other
		// conditions), treating values as log2. A value of 8 against an average of 6 gives 4.0; a
		// value equal to the average gives 1.0.
		Map<String, Double> relExp = new HashMap<String, Double>();
		for (int i=0; i<expData.sizeProbes(); i++) {
			float prof[] = expData.getDataRow(i);
			float av = computeAverageWithoutOutliers(prof, condInd, nOutliers);
			relExp.put(expData.getProbeId(i), Math.pow(2, prof[condInd] - av));
		}
		return relExp;
	}
	
	public float computeAverageWithoutOutliers(float prof[], int condInd, int nOutliers) {
		// Copies every condition except condInd, then averages the copy after dropping nOutliers
		// entries from each end of its sorted order. With prof {1,5,3,9,2}, condInd 1 and
		// nOutliers 1, the others {1,3,9,2} sort to {1,2,3,9}; keeping 2 and 3 gives 2.5.
		float tempProf[] = new float[prof.length];
		int count = 0;
		for (int j=0; j<prof.length; j++) {
			if (j!=condInd) {
				tempProf[count++] = prof[j];
			}
		}
		// Cuts off the unused last slot left by skipping condInd, so the sort and the trimming see
		// only real values.
		tempProf = Arrays.copyOf(tempProf, count);
		VecCalc.sort(tempProf);
		
		float sum = 0;
		for (int j=nOutliers; j<tempProf.length - nOutliers; j++) {
			sum += tempProf[j];
		}
		// Needs more than 2*nOutliers values besides condInd; with exactly 2*nOutliers the float
		// division is 0/0 and returns NaN.
		return sum/(tempProf.length - 2*nOutliers);
	}
	
	public Set<String> getGenesWithTissuePattern(ExtendedDataMatrix expData, int condInd, 
			PatternType patternType, float tissuePercentile, double tissueRatio, int nOutliers) {
		// Orders probes by their value in condInd and keeps a slice of that order chosen by
		// patternType. Each probe in the slice is then tested against its own trimmed average over
		// the other tissues.
		Set<String> outSet = new HashSet<String>();
		float allTissueVals[] = new float[expData.sizeProbes()];
		for (int i=0; i<expData.sizeProbes(); i++) {
			float prof[] = expData.getDataRow(i);
			allTissueVals[i] = prof[condInd];
		}
		// ranks[i] is used as the row index at position i of the ordering, so the loop below steps
		// through rows by their condInd value, not by row number.
		int ranks[] = VecCalc.sortWithRanks(allTissueVals);
		int firstInd = -1, lastInd = -1;
		switch(patternType) {
		case ENRICHMENT: {
			// ENRICHMENT scans positions from tissuePercentile*n to the end; with 1000 probes and
			// 0.5 that is positions 500 to 999. DEPLETION scans positions 0 to 499. NONENRICHMENT
			// scans all positions and ignores tissuePercentile.
			firstInd = (int)(tissuePercentile * ranks.length);
			lastInd = ranks.length;
			} break;
		case DEPLETION: {
			firstInd = 0;
			lastInd =  (int)(tissuePercentile * ranks.length);
			} break;
		case NONENRICHMENT: {
			firstInd = 0;
			lastInd =  ranks.length;
			} break;
		}
		
		for (int i=firstInd; i<lastInd; i++) {
			float prof[] = expData.getDataRow(ranks[i]);
			float val = prof[condInd];
			float av = computeAverageWithoutOutliers(prof, condInd, nOutliers);
			double ratio = Double.NaN;
			switch(patternType) {
			case ENRICHMENT: {
				// Probes below their average are skipped. For example, val 10 and av 7.5 give
				// 2^2.5 ≈ 5.66, which passes a tissueRatio of 4, while av 8.5 gives 2^1.5 ≈ 2.83
				// and fails.
				if (val < av) continue;
				ratio = Math.pow(2, val - av);
				if (ratio > tissueRatio) {
					outSet.add(expData.getProbeId(ranks[i]));
				}
			} break;
			case DEPLETION: {
				// Mirrors the enrichment test with the fold taken as 2^(av - val), so a value 3
				// below the average gives 8.
				if (val > av) continue;
				ratio = Math.pow(2, av - val);
				if (ratio > tissueRatio) {
					outSet.add(expData.getProbeId(ranks[i]));
				}
			} break;
			case NONENRICHMENT: {
				// No fold threshold applies here: any probe strictly below its trimmed average is
				// returned.
				if (val < av) {
					outSet.add(expData.getProbeId(ranks[i]));
				}
			} break;
			}
		}
		return outSet;
	}
	
	// ------------------------------------------------------------------------
	// Data conversions
	// ------------------------------------------------------------------------

	public Map<SpeciesType, ExtendedDataMatrix> initDatas(boolean restrict) throws IOException {
		// Loads one matrix per entry of studiedSpecies, so species outside that array, such as RAT
		// and PIG, are not loaded here.
		Map<SpeciesType, ExtendedDataMatrix> outMap = new HashMap<SpeciesType, ExtendedDataMatrix>();
		for (SpeciesType species : studiedSpecies) {
			outMap.put(species, loadData(species, restrict));
		}
		return outMap;
	}
	
	public static ExtendedDataMatrix loadData(SpeciesType species, boolean restrict) throws IOException {
		// The common-tissue list is read on every call, whether or not restrict is set.
		Set<String> commonTissues = new HashSet<String>(OutputUtilities.readIds(getRoot()+"expression/multi/common.tissues.txt"));
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix outData = null;
		switch(species) {
		// HUMAN and MOUSE read matrices already averaged and collapsed by preprocessHumanGSE3526
		// and preprocessMouseZhangData; the other cases read probe- or gene-level files and reduce
		// them here.
		case HUMAN: {
			ExtendedDataMatrix humanData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Human");
			loadDataSimple(getRoot()+"expression/multi/human/human.GSE3526.txt", 
					humanData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			outData = humanData;
			} break;
		case MOUSE: {
			ExtendedDataMatrix mouseData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Mouse");
			loadDataSimple(getRoot()+"expression/multi/mouse/mouse.Zhang.proc.txt", 
					mouseData, true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			outData = mouseData;
			} break;
		case RAT: {
			ExtendedDataMatrix ratData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Rat");
			loadDataSimple(getRoot()+"expression/multi/rat/ratlas.gcRMA.txt", 
					ratData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			// Rat probes get gene symbols, and rows sharing a symbol are merged by averaging their
			// profiles.
			ratData.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"expression/multi/rat/rat.rgu34a2ens56.txt"));
			ratData = collapsor.collapseBySymbol(ratData);
			outData = ratData;
			} break;
		case FROG: {
			ExtendedDataMatrix frogData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Frog");
			loadDataSimple(getRoot()+"expression/multi/frog/frog.ens56.intensities.txt", 
					frogData, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			// Replicate columns that share a series label are averaged, giving one column per
			// tissue.
			outData = averageSeries(frogData);
			} break;
		case TETRAODON: {
			ExtendedDataMatrix tetraodonData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Tetraodon");
			loadDataSimple(getRoot()+"expression/multi/tetraodon/tetraodon.ens56.intensities.txt", 
					tetraodonData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			outData = averageSeries(tetraodonData);
			} break;
		case CHICKEN: {
			ExtendedDataMatrix chickenData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Chicken");
			loadDataSimple(getRoot()+"expression/multi/chicken/chicken_25594_gene_mapped_intensities.txt", 
					chickenData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			outData = averageSeries(chickenData);
			} break;
		}
		
		// Keeps only conditions whose titles are in the common-tissue list, so matrices from
		// different species share tissue names.
		if (restrict) {
			MatrixDataFilter mdf = new MatrixDataFilter();
			mdf.setConditionFilter(commonTissues);					
			outData = mdf.filter(outData);
		}
		
		return outData;
	}
	
	// ------------------------------------------------------------------------
	// Statistics comparing UTRs and expression
	// ------------------------------------------------------------------------
	public void statsTissueSpecific(SpeciesType species, ExtendedDataMatrix expData, BasicSequenceContainer utrs) {
		// Prints, for each tissue, how many genes pass the enrichment test and how many of those
		// have a 3' UTR entry. The test takes the top half by level, over 4-fold above the trimmed
		// average, with one outlier dropped at each end.
		for (int j=0; j<expData.sizeConditions(); j++) {
			String tissueName = expData.getConditionTitle(j);
			Set<String> tissueSpecific = getGenesWithTissuePattern(expData, j, PatternType.ENRICHMENT, 0.5f, 4, 1);
			Set<String> withUTRs = CollectionUtil.getOverlap(tissueSpecific, utrs.getAllHeaders());
			System.out.println(species + ": Tissue specific for " + tissueName +": " + tissueSpecific.size() + "; " + withUTRs.size() + " with 3' UTR");
		}
	}
	
	// ------------------------------------------------------------------------
	// miRNA/tissue analysis
	// ------------------------------------------------------------------------
	public int countKMersInGroup(BasicSequenceContainer seqs, Set<String> group, int mer, Map<String,Integer> counts) throws IOException {
		// Adds to counts every overlapping window of length mer in the first UTR of each listed ID
		// and returns the number of windows seen; a 10-letter UTR with mer 7 adds 4 windows. IDs
		// without a sequence, or with one shorter than mer, add nothing. counts is never cleared,
		// so callers pass a fresh map.
		int total = 0;
		for (String id: group) {
			Set<BasicSequence> thisSeqs = seqs.getSequence(id);
			if (thisSeqs == null || thisSeqs.isEmpty()) continue;
			// Only one sequence per ID is used: the first one the set's iterator yields.
			String str = thisSeqs.iterator().next().getSeq();
			for (int i=0; i+mer<=str.length(); i++) {
				String sMer = str.substring(i, i+mer);
				if (!counts.containsKey(sMer)) {
					counts.put(sMer, 1);
				} else {
					counts.put(sMer, counts.get(sMer)+1);
				}
				total++;
			}
		}
		return total;
	}
	
	public BasicSequenceContainer load3UTRs(SpeciesType species, int minlen) throws IOException {
		// Returns the species' 3' UTR sequences as loaded by a UTRDatabase rooted at the script
		// root; their headers are matched against expression probe IDs by the callers.
		UTRDatabase db = new UTRDatabase(getRoot());
		return db.load3UTRs(species.getSpecies(), 30, true);
	}
	
	public void operate() throws IOException {
		// Prints tissue-enrichment counts for frog and for chicken, each on data restricted to
		// common tissues.
		statsTissueSpecific(SpeciesType.FROG, loadData(SpeciesType.FROG, true), load3UTRs(SpeciesType.FROG, 30));
		statsTissueSpecific(SpeciesType.CHICKEN, loadData(SpeciesType.CHICKEN, true), load3UTRs(SpeciesType.CHICKEN, 30));
	}
	
	
	public void analyzeTissueSpecificPattern(SpeciesType species, PatternType patternType, String seedType) throws IOException {
		// Writes three miRNA-by-tissue matrices for one species: -log2 hypergeometric tail values,
		// seed-site counts among the tissue's genes, and the ratio of site frequencies against the
		// other genes with UTRs. seedType must be one of the four labels from
		// initSeedTypeToLength.
		Map<String, Integer> seed2len = initSeedTypeToLength();
		ExtendedDataMatrix expData = loadData(species, true);
		BasicSequenceContainer utrs = load3UTRs(species, 30);		
		initTissueSpecificFamilies();
		Map<String, Map<String, String>> mir2seeds = loadMiRNASeeds();
		
		// The background is every gene with both a UTR and an expression row.
		Set<String> allWithUTRs = CollectionUtil.getOverlap(utrs.getAllHeaders(), expData.getProbeIds());
		
		ExtendedDataMatrix pvalMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix overlapMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix enrichmentMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		
		pvalMat.setConditionTitles(expData.getConditionTitles());
		overlapMat.setConditionTitles(expData.getConditionTitles());
		enrichmentMat.setConditionTitles(expData.getConditionTitles());
		
		
		Map<String, Integer> overallCounts = new HashMap<String, Integer>();
		// Counts seed-length windows over every expression probe. IDs with no UTR are skipped
		// inside countKMersInGroup. overallSites is the total window count, passed to the tail
		// test below.
		int overallSites = countKMersInGroup(utrs, expData.getProbeIdsSet(), seed2len.get(seedType), overallCounts);
		for (String mir:mir2seeds.keySet()) {
			String seed = mir2seeds.get(mir).get(seedType);
			int totalTargets = 0;
			if (overallCounts.containsKey(seed)) {
				totalTargets = overallCounts.get(seed);
			}
			// A family whose site string occurs fewer than 50 times across all UTRs gets no row.
			// Each kept row stores that total in its symbol column and starts filled with NaN.
			if (totalTargets < 50) continue;
			float[] pvalProf = new float[expData.sizeConditions()];
			float[] overlapProf = new float[expData.sizeConditions()];	
			float[] enrichmentProf = new float[expData.sizeConditions()];	
			Arrays.fill(pvalProf, Float.NaN);
			Arrays.fill(overlapProf, Float.NaN);
			Arrays.fill(enrichmentProf, Float.NaN);
			pvalMat.addRow(mir, String.valueOf(totalTargets), pvalProf);
			overlapMat.addRow(mir, String.valueOf(totalTargets), overlapProf);
			enrichmentMat.addRow(mir, String.valueOf(totalTargets), enrichmentProf);
		}
		// series receives, for each tissue, the number of pattern genes that have a UTR; it
		// becomes the condition series of all three output matrices.
		String[] series = new String[pvalMat.sizeConditions()];
		for (int tissueInd =0; tissueInd < expData.sizeConditions(); tissueInd++) {
			String tissueName = expData.getConditionTitle(tissueInd);
			Set<String> tissueSpecific = getGenesWithTissuePattern(expData, tissueInd, patternType, 0.5f, 4, 1);
			Set<String> withUTRs = CollectionUtil.getOverlap(tissueSpecific, utrs.getAllHeaders());
			series[tissueInd] = String.valueOf(withUTRs.size());
			
			Map<String, Integer> counts = new HashMap<String, Integer>();
			int totalCounts = countKMersInGroup(utrs, withUTRs, seed2len.get(seedType), counts);
			Map<String, Integer> otherCounts = new HashMap<String, Integer>();
			// Genes in the background but not in the tissue set form the comparison group.
			int totalOtherCounts = countKMersInGroup(utrs, CollectionUtil.getSubtraction(allWithUTRs, withUTRs), seed2len.get(seedType), otherCounts);
			for (int i=0; i<pvalMat.sizeProbes(); i++) {
				String mir = pvalMat.getProbeId(i);
				String seed = mir2seeds.get(mir).get(seedType);
				int thisCounts = 0;
				int thisOtherCounts = 0;
				if (counts.containsKey(seed)) {
					thisCounts = counts.get(seed);
				}
				if (otherCounts.containsKey(seed)) {
					thisOtherCounts = otherCounts.get(seed);
				}
				// Passes overallSites, totalCounts, the family's sites in both groups together and
				// thisCounts to TailProbs, then stores minus the log2 of the result; a result of
				// 1/1024 is stored as 10.
				float pval =(float) -(Math.log(TailProbs.probHyperGeometricC(overallSites, totalCounts, thisCounts + thisOtherCounts, thisCounts))/Math.log(2));
				// Ratio of site frequencies: 20 of 1000 windows in tissue genes against 30 of 3000
				// elsewhere gives 0.02/0.01 = 2. Zero counts follow float rules, so 0/0 gives NaN
				// and a zero denominator under a nonzero numerator gives Infinity.
				float enrich = ((float)thisCounts/totalCounts)/((float)thisOtherCounts/totalOtherCounts);
				System.out.println(tissueName + ":" + mir + ":" + pval);
				pvalMat.getDataRow(i)[tissueInd] = pval;
				overlapMat.getDataRow(i)[tissueInd] = thisCounts;
				enrichmentMat.getDataRow(i)[tissueInd] = enrich;
			}
		}
		pvalMat.setConditionSeries(series);
		overlapMat.setConditionSeries(series);
		enrichmentMat.setConditionSeries(series);
		
		// File names join species, pattern and matrix kind under tissueCons/, so runs for
		// different patterns do not overwrite each other.
		writeDataTextFile("tissueCons/"+species+"." + patternType + ".valMat.txt", pvalMat, true);
		writeDataTextFile("tissueCons/"+species+"." + patternType + ".overlapMat.txt", overlapMat, true);
		writeDataTextFile("tissueCons/"+species+"." + patternType + ".enrichMat.txt", enrichmentMat, true);
	}
	
	// ------------------------------------------------------------------------
	// Preprocessing
	// ------------------------------------------------------------------------
	public static ExtendedDataMatrix averageSeries(ExtendedDataMatrix expData) {
		// The new conditions are the distinct series labels in alphabetical order, via the
		// TreeSet. Each output value is the mean of the input columns carrying that label: series
		// {liver, brain, liver} with values {2, 4, 6} give brain 4 and liver 4. Probe IDs and
		// symbols are copied unchanged.
		ArrayList<String> tissueNames = new ArrayList<String>(new TreeSet<String>(Arrays.asList(expData.getConditionSeries())));
		String tissueArr[] = new String[tissueNames.size()];
		tissueNames.toArray(tissueArr);
		
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, expData.getName());
		outMat.setConditionTitles(tissueArr);
		for (int i=0; i<expData.sizeProbes(); i++) {
			String id = expData.getProbeId(i);
			String symbol = expData.getSymbol(i);
			float prof[] = expData.getDataRow(i);
			float newProf[] =new float[tissueNames.size()];
			for (int j=0; j<tissueNames.size(); j++){ 
				int inds[] = expData.getSeriesIndicies(tissueNames.get(j));
				float sum = 0;
				for (int ind : inds) {
					sum += prof[ind];
				}
				newProf[j] = sum/inds.length;
			}
			outMat.addRow(id, symbol, newProf);
		}
		return outMat;
	}
	
	public void preprocessMouseData() throws IOException {
		// Mouse atlas pipeline: average the replicates, attach symbols from the probe mapping,
		// merge rows per symbol by averaging, log-normalize in place, then write mouse.proc.txt.
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/mouse/geneatlas_MOE430_20090327.txt", 
				expData, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData = averageSeries(expData);
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"expression/multi/mouse/moe430v22ens56.txt"));
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(expData);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(collapsed);
		mdn.normalizeLog();
		writeDataTextFile(getRoot()+"expression/multi/mouse/mouse.proc.txt", collapsed);
	}
	
	public void preprocessMouseZhangData() throws IOException {
		// Rebuilds mouse values by adding each probe's median back to its unnormalized
		// intensities. It then maps probes to symbols, merges rows per symbol, and writes the
		// series-averaged result that loadData reads for MOUSE.
		ExtendedDataMatrix medianData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/mouse/Zhang.medians.txt",
				medianData, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix intenData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/mouse/Zhang.expression_41699_unnormalized.txt",
				intenData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		Map<String, String> map2ensembl = TranslationUtilities.loadMapping(getRoot()+"expression/multi/mouse/XM_MGI_EnsemblG_RefSeq_all.txt", "\t", 1,3);
		ExtendedDataMatrix outData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outData.setConditionTitles(intenData.getConditionTitles());
		outData.setConditionSeries(intenData.getConditionSeries());
		for (int i=0; i<intenData.sizeProbes(); i++) {
			String probeId = intenData.getProbeId(i);
			float prof[] = new float[outData.sizeConditions()];
			float intenProf[] = intenData.getDataRow(i);
			for (int j=0; j<prof.length; j++) {
				// Row i of the median file is paired with row i of the intensity file, so both
				// files must list probes in the same order; only the median file's first column is
				// used.
				prof[j] = intenProf[j] +medianData.getDataRow(i)[0];
			}
			// Probes absent from the mapping (column 1 to column 3 of the mapping file) get an
			// empty symbol.
			String symbol = "";
			if (map2ensembl.containsKey(probeId)) {
				symbol = map2ensembl.get(probeId);
			}
			outData.addRow(probeId, symbol, prof);
		}
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(outData);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(collapsed);
		mdn.setFloorCeiling(0.01f, 200f);
		collapsed = averageSeries(collapsed);
		writeDataTextFile(getRoot()+"expression/multi/mouse/mouse.Zhang.proc.txt", collapsed, true);		
		
	}
	
	public void preprocessHumanData() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/human/U133AGNF1B_public.gcrma.newid.avg.txt", 
				expData, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData = averageSeries(expData);
		// Builds the probe-to-gene map from two sources. The direct array mapping takes priority;
		// the chain through RefSeq fills only the keys it lacks.
		Map<String,String> map1 = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/hgu133a22ens56.txt");
		Map<String,String> gnf2refseq = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/gnf1B2RefSeq.txt");
		Map<String,String> refseq2ens = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/refseq2ens56.txt");
		Map<String,String> map2 = TranslationUtilities.buildPipe(gnf2refseq, refseq2ens);
		for (String key:map2.keySet()) if (!map1.containsKey(key)) map1.put(key, map2.get(key));
		expData.obtainSymbols(map1);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(expData);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(collapsed);
		mdn.normalizeLog();
		writeDataTextFile(getRoot()+"expression/multi/human/human.proc.txt", collapsed, true);
	}
	
	public void preprocessHumanGSE3526() throws IOException {
		// Joins the two halves of the series matrix and labels each sample with its series from
		// the condition map, then averages per series. It assigns genes, merges rows by averaging,
		// log-normalizes and writes human.GSE3526.txt, the file loadData reads for HUMAN.
		ExtendedDataMatrix expData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/human/GSE3526_series_matrix-1.txt", 
				expData1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix expData2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/human/GSE3526_series_matrix-2.txt", 
				expData2, false , MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);		
		
		ExtendedDataMatrix expDataJoined = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataMerger mdm = new MatrixDataMerger();
		mdm.merge(expData1, expData2, expDataJoined, 0);
		
		Map<String, String> cond2series = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/GSE3526.cond2series.txt");
		String[] series = new String[expDataJoined.sizeConditions()];
		for (int i=0;i<series.length; i++) {
			// Samples absent from the condition-to-series file get a null series label.
			series[i] = cond2series.get(expDataJoined.getConditionTitle(i));
		}
		expDataJoined.setConditionSeries(series);
		expDataJoined = averageSeries(expDataJoined);

		Map<String,String> map1 = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/hgu133plus22ens56.txt");
		expDataJoined.obtainSymbols(map1);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(expDataJoined);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(collapsed);
		mdn.normalizeLog();
		writeDataTextFile(getRoot()+"expression/multi/human/human.GSE3526.txt", collapsed, true);
	}
	// ------------------------------------------------------------------------
	// Tissue specificity conservation
	// ------------------------------------------------------------------------
	public Map<SpeciesType, Map<String, String>> init1to1OrthoMaps() throws IOException {
		// Every map comes from one 1:1 ortholog table. The key is the species' column (HUMAN 1,
		// MOUSE 2, CHICKEN 3, FROG 4, TETRAODON 5) and the value is the human ID in column 1, so
		// HUMAN maps each ID to itself.
		Map<SpeciesType, Map<String, String>> map2human = new HashMap<SpeciesType, Map<String, String>>();
		map2human.put(SpeciesType.HUMAN, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 1, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.MOUSE, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 2, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.CHICKEN, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 3, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.FROG, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 4, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.TETRAODON, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 5, 1, null, null, CompressionType.UNCOMPRESSED,true));
		return map2human;
	}
	public Map<SpeciesType, Map<String, String>> initFromHumanOrthoMaps() throws IOException {
		// Same direction, other species to human, as init1to1OrthoMaps, but with no HUMAN entry;
		// the mouse map comes from the copy of the table in the enshomology folder.
		Map<SpeciesType, Map<String, String>> map2human = new HashMap<SpeciesType, Map<String, String>>();
		map2human.put(SpeciesType.MOUSE, TranslationUtilities.loadMapping(getRoot()+"expression/multi/enshomology/HMCFT_1to1_genelist.txt", "\t", 2, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.CHICKEN, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 3, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.FROG, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 4, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.TETRAODON, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 5, 1, null, null, CompressionType.UNCOMPRESSED,true));
		return map2human;
	}
	
	public Map<SpeciesType, Map<String, String>> initMapsFromHuman() throws IOException {
		// Reverse of init1to1OrthoMaps: keys are human IDs from column 1, and values are the
		// ortholog in each species' column.
		Map<SpeciesType, Map<String, String>> map2human = new HashMap<SpeciesType, Map<String, String>>();
		map2human.put(SpeciesType.HUMAN, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 1, 1, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.MOUSE, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 1, 2, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.CHICKEN, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 1, 3, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.FROG, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 1, 4, null, null, CompressionType.UNCOMPRESSED,true));
		map2human.put(SpeciesType.TETRAODON, TranslationUtilities.loadMapping(getRoot()+"expression/multi/HMCFT_1to1_genelist.txt", "\t", 1, 5, null, null, CompressionType.UNCOMPRESSED,true));
		return map2human;
	}	
	
	public void testTissueSpecificityConservation(PatternType patternType) throws IOException {
		// Turns each species' tissue pattern gene sets into modules of human genes. It runs
		// annotation enrichment on all modules against the human genes of the 1:1 table, then
		// opens a viewer with every species' matrix re-keyed to human genes.
		Map<String, String> ens2gene = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/ens562entrezGene.txt");
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		
		Map<SpeciesType, Map<String, String>> map2human = init1to1OrthoMaps();
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		ExtendedDataMatrix datas[] = new ExtendedDataMatrix[studiedSpecies.length];
		for (int speciesInd = 0; speciesInd<datas.length; speciesInd++) {
			SpeciesType species = studiedSpecies[speciesInd];
			Map<String, String> orthoMap = null;
			if (!species.equals(SpeciesType.HUMAN)) {
				orthoMap = map2human.get(species);
			}
			datas[speciesInd] = loadData(species, true);
			//translate data to human:
			
			for (int tissueInd=0; tissueInd<datas[speciesInd].sizeConditions(); tissueInd++) {
				String tissueName = datas[speciesInd].getConditionTitle(tissueInd);
				// Uses the same thresholds as the other analyses: top or bottom half by level,
				// over 4-fold from the trimmed average, one outlier dropped on each side.
				Set<String> tissueSpecific = getGenesWithTissuePattern(datas[speciesInd], tissueInd, patternType, 0.5f, 4, 1);
				if (!species.equals(SpeciesType.HUMAN)) {
					// Non-human IDs are moved to human IDs through the 1:1 table. Human sets are
					// cut to genes that appear as human values in the mouse map, so every species
					// draws from the same gene universe.
					tissueSpecific = TranslationUtilities.translate(tissueSpecific, orthoMap);
				} else {					
					tissueSpecific = CollectionUtil.getOverlap(tissueSpecific, map2human.get(SpeciesType.MOUSE).values());
				}
				Module m = new Module(species + ":" + tissueName, im);
				for (String ens:tissueSpecific) {
					// Nodes use the Entrez ID when one is known and fall back to the Ensembl ID
					// otherwise.
					String entrezGene = ens2gene.get(ens);
					if (entrezGene != null) {
						m.addNode(im.getOrAddInteractor(entrezGene));
					} else {
						m.addNode(im.getOrAddInteractor(ens));
					}
				}
				sm.addModule(m);
			}
			//send to gene-centric mode
			if (!species.equals(SpeciesType.HUMAN)) {
				// Two collapse rounds: species IDs to human Ensembl IDs (skipped for human), then
				// Ensembl to Entrez, so every matrix shares row IDs with the modules.
				datas[speciesInd].obtainSymbols(orthoMap);
				datas[speciesInd] = collapsor.collapseBySymbol(datas[speciesInd]);
			}
			datas[speciesInd].obtainSymbols(ens2gene);
			datas[speciesInd] = collapsor.collapseBySymbol(datas[speciesInd]);
		}
		
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		// The enrichment background is the gene universe used for the human modules, expressed as
		// Entrez IDs.
		Set<String> bgSet = TranslationUtilities.translate(map2human.get(SpeciesType.MOUSE).values(), ens2gene); 
		AnnotationDBManager paths = initHumanAnnotations(domain);
		sm.computeEnrichments(paths, bgSet);
		
		
		im.obtainSymbols(domain);
		// datas[0] is the human matrix because HUMAN is first in studiedSpecies; the other
		// matrices are attached afterwards in array order.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, datas[0], 
				human, domain, paths, null, null, bgSet);		
		for (int i=1; i<datas.length; i++) {
			applic.addMatrixData(datas[i]);
		}

		applic.startViewer();
	}
	
	// ------------------------------------------------------------------------
	// 3' UTR
	// ------------------------------------------------------------------------
	public Map<SpeciesType, BasicSequenceContainer> init3UTRs() throws IOException
	{
		// Holds one UTR container per studied species, keyed by species.
		Map<SpeciesType, BasicSequenceContainer> outMap = new HashMap<SpeciesType, BasicSequenceContainer>();
		for (SpeciesType species : studiedSpecies) {
			outMap.put(species, load3UTRs(species, 30));
		}
		return outMap;
	}
	// ------------------------------------------------------------------------
	// Correlations
	// ------------------------------------------------------------------------
	
	public void testTissueLevelCorrelations(String seedType) throws IOException {
		// For each tissue and family in the hard-coded table, writes one tab-separated file. Each
		// row is a human gene from the 1:1 table, with a seed flag and a relative expression value
		// for each studied species.
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		Map<String, String> ens2gene = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/ens562entrezGene.txt");
		Map<SpeciesType, BasicSequenceContainer> utrs = init3UTRs();
		
		Map<SpeciesType, ExtendedDataMatrix> datas = initDatas(true);
		
		Map<String, Set<String>> tissueSpecificFamilies = initTissueSpecificFamilies();
		
		
		
		Map<SpeciesType, Map<String, String>> orthoMap = initMapsFromHuman();
		Set<String> humanGenes = orthoMap.get(SpeciesType.HUMAN).keySet();
		
		
		Map<String, Map<String, String>> mir2seed = loadMiRNASeeds();
		for (String tissueType: tissueSpecificFamilies.keySet()) {
			for (String mir:tissueSpecificFamilies.get(tissueType)) {
				// Makes a file-safe name, e.g. "miR-1/206" becomes "miR_1_206".
				String mirSimple = mir.replace("-", "_").replace('\\', '_').replace('/','_');
				BufferedWriter bw = OutputUtilities.openOutput("tissueCons/" + tissueType + "_" + mirSimple + ".vsMat.txt");
				
				// The header has three ID columns, then one seed column and one expression column
				// per species, both sets in studiedSpecies order.
				bw.write("Ensembl\tEntrezGene\tSymbol");
				for (SpeciesType species:studiedSpecies) {
					bw.write("\t"+ species + " seed");
				}
				for (SpeciesType species:studiedSpecies) {
					bw.write("\t"+ species + " exp.");
				}
				bw.write("\n");
				String seed = mir2seed.get(mir).get(seedType);
				Map<SpeciesType, Map<String, Double>> relExps = new HashMap<SpeciesType, Map<String, Double>>();
				for (SpeciesType species: studiedSpecies) {
					// A species whose matrix lacks this tissue title (index -1) gets no
					// relative-expression map and keeps NaN in its expression column.
					int condInd = datas.get(species).getConditionIndex(tissueType);
					if (condInd != -1) {
						relExps.put(species, computeRelativeExpression(datas.get(species), condInd, 1));
					}
				}
				
				for (String humanGene:humanGenes) {
					// Both profiles start as NaN, so a species with no UTR for the ortholog
					// reports NaN for both seed and expression.
					float seedProf[] = new float[studiedSpecies.length]; Arrays.fill(seedProf, Float.NaN);
					float expProf[] = new float[studiedSpecies.length]; Arrays.fill(expProf,  Float.NaN);
					for (int i=0; i<studiedSpecies.length; i++) {
						SpeciesType species = studiedSpecies[i]; 
						String ortholog = orthoMap.get(species).get(humanGene);
						Set<BasicSequence> oSeqs = utrs.get(species).getSequence(ortholog);
						if (oSeqs != null && !oSeqs.isEmpty()) {
							BasicSequence seq = oSeqs.iterator().next();
							// The seed flag is 1 when the site string occurs anywhere in the
							// ortholog's first UTR, otherwise 0.
							if (seq.getSeq().contains(seed)) {
								seedProf[i] = 1;
							} else {
								seedProf[i] = 0;
							}
							if (relExps.containsKey(species) && relExps.get(species).containsKey(ortholog)) {
								expProf[i] = relExps.get(species).get(ortholog).floatValue();
							}
						}
					}
					
					// A gene without an Entrez ID is written with the text "null" in that column
					// and an empty symbol.
					String entrezGene = ens2gene.get(humanGene);
					String symbol = "";
					if (entrezGene != null && domain.getEntry(entrezGene) != null) {
						symbol = domain.getEntry(entrezGene).getName();
					}
					
					bw.write(humanGene +"\t" + entrezGene + "\t" + symbol);
					for (int i=0;i<seedProf.length; i++) {
						bw.write("\t" + seedProf[i]);
					}
					for (int i=0;i<seedProf.length; i++) {
						bw.write("\t" + expProf[i]);
					}
					bw.write("\n");
					
				}
				
				bw.close();
			}
		}
		
	}
	
	public void prepareExpressionConservationMatrix() throws IOException {
		// Computes, for each human gene and each other studied species, the correlation between
		// the human and ortholog profiles across the tissues both matrices share, and writes
		// tissueCons/corrMatrix.txt. Matrices are loaded unrestricted, so the set of shared
		// tissues can differ per species.
		Map<SpeciesType, ExtendedDataMatrix> datas = initDatas(false);
		init1to1OrthoMaps();
		
		
		ExtendedDataMatrix humanData = datas.get(SpeciesType.HUMAN);
		ExtendedDataMatrix corMatrix = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		int sCount = 0;
		// One column per non-human species, in studiedSpecies order.
		String condStrings[] = new String[studiedSpecies.length-1];
		for (SpeciesType otherSpecies:studiedSpecies) {
			if (otherSpecies.equals(SpeciesType.HUMAN)) continue;
			condStrings[sCount++] = otherSpecies.toString();
		}
		corMatrix.setConditionTitles(condStrings);
		String seriesStrings[] = new String[studiedSpecies.length-1];
		sCount = 0;
		for (SpeciesType otherSpecies:studiedSpecies) {
			if (otherSpecies.equals(SpeciesType.HUMAN)) continue;
			EnsemblHomologyMapping homMap = new EnsemblHomologyMapping(getRoot()+ "expression/multi/enshomology/human2" + otherSpecies.getShortName() + ".txt");
			ExtendedDataMatrix otherData = datas.get(otherSpecies);
			// Tissue titles present in both matrices, sorted by the TreeSet so that both profiles
			// are built in the same order.
			TreeSet<String> commonTissues = new TreeSet<String>(CollectionUtil.getOverlap(
					Arrays.asList(humanData.getConditionTitles()), Arrays.asList(otherData.getConditionTitles())));
			int commonGenes = 0;
			for (String humanGene:homMap.getIDs()) {
				Map<String, HomologyType> homologs = homMap.getHomologs(humanGene);
				// Only human genes with a single homolog of type ONE_TO_ONE, present in both
				// matrices, are scored.
				if (homologs.size() > 1) continue;
				String homolog = homologs.keySet().iterator().next();
				HomologyType homType = homologs.get(homolog);
				
				if (!homType.equals(HomologyType.ONE_TO_ONE)) continue;
				if (!otherData.getProbeIdsSet().contains(homolog)) continue;
				if (!humanData.getProbeIdsSet().contains(humanGene)) continue;
				float humanProf[] = humanData.getDataRow(humanData.getProbeIndex(humanGene));
				float otherProf[] = otherData.getDataRow(otherData.getProbeIndex(homolog));
				
				float humanCommonProf[] = new float[commonTissues.size()];
				float otherCommonProf[] = new float[commonTissues.size()];
				int count = 0;
				for (String commonTissue : commonTissues) {
					int humanInd = humanData.getConditionIndex(commonTissue);
					int otherInd = otherData.getConditionIndex(commonTissue);
					humanCommonProf[count] = humanProf[humanInd];
					otherCommonProf[count] = otherProf[otherInd];
					count++;
				}
				
				commonGenes++;
				float corr = VecCalc.calcCorrelationCoefficient(humanCommonProf, otherCommonProf);
				// Rows are created on first use and filled with NaN, so a gene lacking a scored
				// homolog in some species keeps NaN in that column.
				if (!corMatrix.getProbeIdsSet().contains(humanGene)) {
					float newProf[] = new float[condStrings.length]; Arrays.fill(newProf, Float.NaN);
					corMatrix.addRow(humanGene, humanGene, newProf);
				}
				int rowInd = corMatrix.getProbeIndex(humanGene);		
				corMatrix.getDataRow(rowInd)[corMatrix.getConditionIndex(otherSpecies.toString())] = corr;				
			}
			System.out.println(commonGenes + " with " + otherSpecies);
			// Each column's series string records the shared tissues its correlations were
			// computed over.
			seriesStrings[sCount] = commonTissues.toString();
			sCount++;
		}
		corMatrix.setConditionTitles(condStrings);
		corMatrix.setConditionSeries(seriesStrings);
		writeDataTextFile("tissueCons/corrMatrix.txt", corMatrix, true);
	}
	
	public Map<String, Set<String>> parseBlastMapping(String filename, int minIdent, float thres) throws IOException {
		// Reads tab-separated hit lines and maps each query in column 0 to every subject in column
		// 1, cut at the first '|' ("abc|def" gives "abc"). A line is kept when its column-7 count
		// exceeds 50 and its column-2 value is below thres. Duplicate pairs collapse in the set.
		Map<String, Set<String>> outMap = new HashMap<String,Set<String>>();
		BufferedReader br = OutputUtilities.openInput(filename);
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String toks[] = line.split("\t");
			// Both fields are parsed without a guard, so a line with fewer than eight columns or a
			// non-numeric field throws.
			int nident = Integer.parseInt(toks[7]);
			float eval = Float.parseFloat(toks[2]);
			if (nident > 50 && eval < thres) {
				CollectionUtil.addToMultiMap(toks[0], toks[1].split("\\|")[0], outMap);
			}
		}
		br.close();
		return outMap;
	}
	
	public void prepareTetraodonEns56() throws IOException {
		// Maps array probes to genes from the BLAST hits and keeps probes that hit exactly one
		// gene. It merges rows per gene with the collapsor's default method and writes the
		// intensities file that loadData reads for TETRAODON.
		ExtendedDataMatrix tetraodonData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Tetraodon");
		loadDataSimple(getRoot()+"expression/multi/tetraodon/tetraodon_41533_intensities.txt.gz", 
			tetraodonData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		Map<String,Set<String>> probe2gene = parseBlastMapping("W:/researcher/mircons/tetraodon_probe_map.txt", 30, 1e-2f);
		Map<String,String> probe2unique = new HashMap<String,String>();
		System.out.println(probe2gene.size() + " mapped to some gene");
		int multiMapping = 0;
		for (String probe:probe2gene.keySet()) {
			// Probes hitting two or more genes get no symbol and are only counted.
			if (probe2gene.get(probe).size() == 1) {
				probe2unique.put(probe, probe2gene.get(probe).iterator().next());
			} else {
				multiMapping++;
			}
		}
		System.out.println(multiMapping + " mapped to >1 gene");		
		tetraodonData.obtainSymbols(probe2unique);
		MatrixCollapsor collapsor = new MatrixCollapsor();
		ExtendedDataMatrix outData = collapsor.collapseBySymbol(tetraodonData);
		writeDataTextFile(getRoot()+"expression/multi/tetraodon/tetraodon.ens56.intensities.txt", outData);
	}
	
	public void prepareFrogEns56() throws IOException {
		// Same probe-to-gene steps as prepareTetraodonEns56; this version writes the frog
		// intensities file that loadData reads for FROG.
		ExtendedDataMatrix frogData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Frog");
		loadDataSimple(getRoot()+"expression/multi/frog/frog_41523_intensities.txt.gz", 
				frogData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
			Map<String,Set<String>> probe2gene = parseBlastMapping("W:/researcher/mircons/frog_probe_map.txt", 30, 1e-2f);
			Map<String,String> probe2unique = new HashMap<String,String>();
			System.out.println(probe2gene.size() + " mapped to some gene");
			int multiMapping = 0;
			for (String probe:probe2gene.keySet()) {
				if (probe2gene.get(probe).size() == 1) {
					probe2unique.put(probe, probe2gene.get(probe).iterator().next());
				} else {
					multiMapping++;
				}
			}
			System.out.println(multiMapping + " mapped to >1 gene");		
			frogData.obtainSymbols(probe2unique);
			MatrixCollapsor collapsor = new MatrixCollapsor();
			ExtendedDataMatrix outData = collapsor.collapseBySymbol(frogData);
			writeDataTextFile(getRoot()+"expression/multi/frog/frog.ens56.intensities.txt", outData);
	}
	
	public void testCorrelationBetweenExpressionConservationAndMiRNA() throws IOException {
		// Reads the correlation matrix written by prepareExpressionConservationMatrix, so that
		// method must run first. Rows are re-keyed from Ensembl to Entrez, keeping for each Entrez
		// ID the row the collapsor selects by highest condition value.
		ExtendedDataMatrix corMatrix = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("tissueCons/corrMatrix.txt", corMatrix, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		Species human = TaxonomyUniverse.getHuman();
		Map<String, String> ens2gene = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/ens562entrezGene.txt");
		corMatrix.obtainSymbols(ens2gene);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		corMatrix = collapsor.collapseBySymbol(corMatrix);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(corMatrix);
		
		NCBIGeneDB domain = loadHSADomain(human);
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		
		
		
		AnnotationDB annotHistone = paths.getDB("Histone annots");
		
		
		TargetScanParser tsp = new TargetScanParser();
		MiRNATargetDB targetScan = tsp.loadTargetScan5ConservedPredictions(human, getRoot() + "interactions/hsa/miRNA/TargetScan5/", false, true, domain, 0.5f);
		Set<String> allTargetScanGenes = TargetScanParser.loadTargetScan5MapToRefseq(getRoot() + "interactions/hsa/miRNA/TargetScan5/", human).keySet();
		
		
		ExtendedDataMatrix perMirData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		perMirData.setConditionTitles(corMatrix.getConditionTitles());
		perMirData.setConditionSeries(corMatrix.getConditionSeries());
		
		// The Global row averages over every gene in the TargetScan RefSeq map and serves as a
		// baseline for the per-miRNA rows.
		perMirData.addRow("Global", "Global", mda.getAverageProfile(allTargetScanGenes));

		for (String mir:targetScan.getMiRNAs()) {
			Set<String> targets = targetScan.getTargets(mir);
			// miRNAs with fewer than 10 predicted targets are left out; each kept row stores its
			// target count in the symbol column.
			if (targets.size() < 10) continue;
			perMirData.addRow(mir, String.valueOf(targets.size()), mda.getAverageProfile(targets));
		}
		
		writeDataTextFile("tissueCons/corrMatrix.perMiRNA.txt", perMirData, true);
		
		Set<String> allHistoneGenes = annotHistone.getAllGenes();
		ExtendedDataMatrix histoneData =  new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		histoneData.setConditionTitles(corMatrix.getConditionTitles());
		histoneData.setConditionSeries(corMatrix.getConditionSeries());
		
		// The histone output repeats that layout: a Global row over all annotated genes, then one
		// row per annotation set with at least 10 genes.
		histoneData.addRow("Global", "Global", mda.getAverageProfile(allHistoneGenes));
		
		for (String annot:annotHistone.getAnnotationNames()){
			Set<String> targets = annotHistone.getAnnotationSet(annot).getGenes();
			if (targets.size() < 10) continue;
			histoneData.addRow(annot, String.valueOf(targets.size()), mda.getAverageProfile(targets));
		}
		
		writeDataTextFile("tissueCons/corrMatrix.histone.txt", histoneData, true);
	}
	
	
	public final static void main(String[] args) throws IOException {
		// Regenerates the processed human matrix first, because the conservation analysis loads it
		// through loadData.
		AnalyzeTissueConservation script = new AnalyzeTissueConservation();
		script.preprocessHumanGSE3526();
		script.testTissueSpecificityConservation(PatternType.ENRICHMENT);
	}
}
