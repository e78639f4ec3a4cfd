/*
 * Tests whether pairs of miRNAs share targets more often than chance and place their sites close
 * together on shared targets, using TargetScan5 conserved and non-conserved predictions from
 * loadTargetScan5. The stages talk to each other mainly through files under mirsyn/. The
 * permutation and rewiring stages write count, expected and empirical p-value matrices, which
 * combinedDistanceData reads back together with the per-pair distance files that analyzeSynergy
 * writes. viewCommonTargets, prepareSequenceCohorts and generateControlConservedSpacerSet write
 * FASTA spacer sequences whose space-separated headers carry a gene id and coordinates.
 * analyzeInterSequences, compareSequenceCompositions and plotConservationInRegion parse those
 * headers to tally k-mer, nucleotide and conservation statistics. Producers must therefore run
 * before their consumers; main runs only plotConservationInRegion.
 */
package scripts.mirna;

import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.RandomRewirer;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * This script is used to analyze the potential of miRNA targeting synergy.
 */
public class AnalyzeTargetingSynergy extends ScriptBase {

	/**
	 * Shared TargetScan parser that loadTargetScan5 and the UTR sequence loaders use;
	 * prepareOverlapSignificanceData creates its own local parser instead.
	 */
	TargetScanParser tsp = new TargetScanParser();

	/**
	 * Read by combinedDistanceData, prepareExpressionCorrelationMatrix and
	 * checkConservationCorrespondingToMirnas; several other methods declare a local variable of
	 * the same name that shadows it.
	 */
	Species human = TaxonomyUniverse.getHuman();

	/**
	 * The order A, U, G, C matches indices 0 to 3 of initC2IND, so rnaChars[i] turns a base-4
	 * digit back into a nucleotide when k-mer indices are spelled out and when dinucleotide keys
	 * are built.
	 */
	public static final char[] rnaChars = { 'A', 'U', 'G', 'C' };
	
	/**
	 * Same order as rnaChars with T in place of U, so a DNA character sits at the same index as
	 * its RNA counterpart.
	 */
	public static final char[] dnaChars = { 'A', 'T', 'G', 'C' };

	public void analyzeOrientations() {
	}

	/**
	 * Computes distances between two sets of site positions.
	 * 
	 * @param poses1
	 *            the first list of positions
	 * @param poses2
	 *            the second list of positions
	 * @param orientations
	 *            if non-null, a list to be filled with the corresponding
	 *            orientations of the site pairs. If the site from poses1 is
	 *            after the site from poses2, the orientation will be 1,
	 *            otherwise it will be -1.
	 * @return the distances of all the site pairs
	 */
	public AbstractList<Integer> computeDistances(Collection<Integer> poses1, Collection<Integer> poses2,
			AbstractList<Integer> orientations) {
		// Builds the full cross product, so the result has poses1.size() * poses2.size() entries
		// in poses1-major order. orientations receives exactly one entry per pair in the same
		// order, which keeps it index-aligned with the distances; an empty input on either side
		// yields an empty list and adds nothing to orientations.
		AbstractList<Integer> outList = new ArrayList<Integer>();
		for (int pos1 : poses1)
			for (int pos2 : poses2) {
				if (orientations != null) {
					// Equal positions count as -1. For example pos1 = 120 and pos2 = 80 give
					// orientation 1 and distance 40, while pos1 = 80 and pos2 = 120 give
					// orientation -1 and the same distance 40.
					if (pos1 > pos2)
						orientations.add(1);
					else
						orientations.add(-1);
				}
				// Absolute difference written as max minus min, so every distance is non-negative
				// whatever the order of the two positions.
				outList.add(Math.max(pos1, pos2) - Math.min(pos1, pos2));
			}

		return outList;
	}

	/**
	 * Examines a single pair of miRNAs.
	 * 
	 * @param mir1
	 *            first miRNA
	 * @param mir2
	 *            second miRNA
	 * @throws IOException
	 */
	public void analyzeSynergy(MiRNATargetDB conserved, MiRNATargetDB nonconserved, Map<String, String> seqMap,
			SimpleAttribSet seq2len, String mir1, String mir2, NCBIGeneDB domain) throws IOException {
		// Slashes are replaced so the pair name can be used inside a file name;
		// combinedDistanceData rebuilds the name the same way to find the distances file written
		// at the end of this method.
		String compName = mir1.replace("/", "_") + "_" + mir2.replace("/", "_");
		// Evaluates a set of target ids by averaging their UTR lengths from seq2len, which gives
		// the "average UTR" figures printed below.
		AverageEvaluator avLenEval = new AverageEvaluator(seq2len.getMapping());

		Set<String> ctargets1 = conserved.getTargets(mir1);
		Set<String> ctargets2 = conserved.getTargets(mir2);

		System.out.println(ctargets1.size() + " conserved targets of " + mir1 + " average UTR "
				+ avLenEval.evaluate(ctargets1));
		System.out.println(ctargets2.size() + " conserved targets of " + mir2 + " average UTR "
				+ avLenEval.evaluate(ctargets2));
		Set<String> cCommonTargets = CollectionUtil.getOverlap(ctargets1, ctargets2);
		// The overlap is scored with a hypergeometric probability from TailProbs, using the
		// database's total target count as the population and the two target-set sizes as the
		// draws; the non-conserved block below repeats this with the non-conserved database.
		double pCons = TailProbs.probHyperGeometric(conserved.sizeTargets(), ctargets1.size(), ctargets2.size(),
				cCommonTargets.size());
		System.out.println(cCommonTargets.size() + " conserved common targets (p=" + pCons + ")" + " average UTR "
				+ avLenEval.evaluate(cCommonTargets));

		Set<String> nctargets1 = nonconserved.getTargets(mir1);
		Set<String> nctargets2 = nonconserved.getTargets(mir2);

		System.out.println(nctargets1.size() + " non-conserved targets of " + mir1 + " average UTR "
				+ avLenEval.evaluate(nctargets1));
		System.out.println(nctargets2.size() + " non-conserved targets of " + mir2 + " average UTR "
				+ avLenEval.evaluate(nctargets2));
		Set<String> ncCommonTargets = CollectionUtil.getOverlap(nctargets1, nctargets2);
		double pNonCons = TailProbs.probHyperGeometric(nonconserved.sizeTargets(), nctargets1.size(), nctargets2
				.size(), ncCommonTargets.size());
		System.out.println(ncCommonTargets.size() + " non-conserved common targets (p=" + pNonCons + ")"
				+ " average UTR " + avLenEval.evaluate(ncCommonTargets));
		// Counts conserved targets of mir1 that do not appear among its non-conserved targets.
		int onlyConservedCount = CollectionUtil.getSubtraction(ctargets1, nctargets1).size();
		System.out.println(onlyConservedCount + " are only conserved");

		// A common target is placed in at most one of these three sets. The if / else-if chain
		// below gives priority to conserved-conserved proximity, then mixed pairs, then
		// non-conserved pairs.
		Set<String> cClose = new HashSet<String>();
		Set<String> cncClose = new HashSet<String>();
		Set<String> ncClose = new HashSet<String>();

		BufferedWriter bw = OutputUtilities.openOutput("mirsyn/" + compName + ".txt");
		AbstractList<Integer> cAllDistances = new ArrayList<Integer>();
		AbstractList<Integer> ncAllDistances = new ArrayList<Integer>();
		AbstractList<Integer> cncAllDistances = new ArrayList<Integer>();
		AbstractList<Integer> cAllOrients = new ArrayList<Integer>();
		AbstractList<Integer> ncAllOrients = new ArrayList<Integer>();
		AbstractList<Integer> cncAllOrients = new ArrayList<Integer>();

		// Iterates the non-conserved common targets, so both non-conserved site infos are expected
		// for every target. Conserved site info may be absent, and in that case the position set
		// stays empty.
		for (String commonTarget : ncCommonTargets) {
			MiRNATargetSiteInfo csi1 = conserved.getSiteInfo(mir1, commonTarget);
			MiRNATargetSiteInfo csi2 = conserved.getSiteInfo(mir2, commonTarget);
			MiRNATargetSiteInfo ncsi1 = nonconserved.getSiteInfo(mir1, commonTarget);
			MiRNATargetSiteInfo ncsi2 = nonconserved.getSiteInfo(mir2, commonTarget);
			TreeSet<Integer> cPositions1 = new TreeSet<Integer>();
			if (csi1 != null)
				cPositions1.addAll(csi1.getSitePositions());
			TreeSet<Integer> cPositions2 = new TreeSet<Integer>();
			if (csi2 != null)
				cPositions2.addAll(csi2.getSitePositions());
			TreeSet<Integer> ncPositions1 = new TreeSet<Integer>(ncsi1.getSitePositions());
			TreeSet<Integer> ncPositions2 = new TreeSet<Integer>(ncsi2.getSitePositions());
			// Removing the conserved positions leaves only non-conserved-only sites in the nc
			// sets, so a site shared by both databases is counted once, in the conserved category.
			ncPositions1.removeAll(cPositions1);
			ncPositions2.removeAll(cPositions2);
			AbstractList<Integer> cOrients = new ArrayList<Integer>();
			AbstractList<Integer> cncOrients = new ArrayList<Integer>();
			AbstractList<Integer> ncOrients = new ArrayList<Integer>();
			// Each call appends orientations to its own list in step with the distances it
			// returns, and these are then pooled across targets into the All lists.
			AbstractList<Integer> cDistances = computeDistances(cPositions1, cPositions2, cOrients);
			cAllDistances.addAll(cDistances);
			cAllOrients.addAll(cOrients);
			AbstractList<Integer> ncDistances = computeDistances(ncPositions1, ncPositions2, ncOrients);
			ncAllDistances.addAll(ncDistances);
			ncAllOrients.addAll(ncOrients);
			// Mixed distances combine both cross directions (nc1 against c2, then c1 against nc2)
			// into one list, and both calls append to the same cncOrients in that order, so
			// distances and orientations stay aligned.
			AbstractList<Integer> cncDistances = computeDistances(ncPositions1, cPositions2, cncOrients);
			cncDistances.addAll(computeDistances(cPositions1, ncPositions2, cncOrients));
			cncAllDistances.addAll(cncDistances);
			cncAllOrients.addAll(cncOrients);

			// Uses the smallest pair distance in each category with a cut-off of 100; for example
			// conserved distances [250, 80] give a minimum of 80, so the target goes to cClose and
			// the other categories are not checked.
			if (ListCalc.getMin(cDistances) < 100)
				cClose.add(commonTarget);
			else if (ListCalc.getMin(cncDistances) < 100)
				cncClose.add(commonTarget);
			else if (ListCalc.getMin(ncDistances) < 100)
				ncClose.add(commonTarget);

			// An empty symbol is written when the gene database has no entry for the target id.
			String symbol = "";
			if (domain.getEntry(commonTarget) != null)
				symbol = domain.getEntry(commonTarget).getName();
			// One tab-separated row per common target: id, symbol, UTR length, then the numbers of
			// conserved and non-conserved-only sites of mir1 and mir2, with a trailing tab.
			bw.write(commonTarget + "\t" + symbol + "\t" + seq2len.getAttrib(commonTarget) + "\t" + cPositions1.size()
					+ "\t" + cPositions2.size() + "\t" + ncPositions1.size() + "\t" + ncPositions2.size() + "\t" + "\n");
		}

		bw.close();

		// Unlike the two BufferedWriter outputs, these id lists are written without the mirsyn/
		// prefix.
		OutputUtilities.writeIds(cClose, compName + ".cClose.txt");
		OutputUtilities.writeIds(cncClose, compName + ".cncClose.txt");
		OutputUtilities.writeIds(ncClose, compName + ".ncClose.txt");

		// There is no separator before "distances.txt", and combinedDistanceData builds the same
		// name when it reads this file. The loop runs for as many rows as the longest of the three
		// pooled lists.
		BufferedWriter bwDist = OutputUtilities.openOutput("mirsyn/" + compName + "distances.txt");
		for (int count = 0; count < VecCalc.getMax(new int[] { ncAllDistances.size(), cAllDistances.size(),
				cncAllDistances.size() }); count++) {
			// Each row writes, in the order non-conserved, mixed, conserved, a distance and
			// orientation pair for every list that still has an entry at this row index; exhausted
			// lists simply contribute nothing to the row.
			if (count < ncAllDistances.size()) {
				bwDist.write(ncAllDistances.get(count) + "\t");
				bwDist.write(ncAllOrients.get(count) + "\t");
			}
			if (count < cncAllDistances.size()) {
				bwDist.write(cncAllDistances.get(count) + "\t");
				bwDist.write(cncAllOrients.get(count) + "\t");
			}
			if (count < cAllDistances.size()) {
				bwDist.write(cAllDistances.get(count) + "\t");
				bwDist.write(cAllOrients.get(count) + "\t");
			}
			bwDist.write("\n");
		}
		bwDist.close();
	}

	public MiRNATargetDB[] loadTargetScan5(Species human, NCBIGeneDB domain, boolean loadNonConserved)
			throws IOException {
		// The ids read here are removed from both databases before they are returned.
		AbstractList<String> filtered = OutputUtilities.readIds("targetscan5_redundant.9606.txt");
		// Loads the conserved predictions from the TargetScan5 folder under getRoot(); the
		// non-conserved load below uses the same folder and the same arguments.
		MiRNATargetDB conserved = tsp.loadTargetScan5ConservedPredictions(human, getRoot()
				+ "interactions/hsa/miRNA/TargetScan5/", false, true, domain, 0.2F);
		conserved.removeTargets(filtered);
		// The result has one element, the conserved database, unless loadNonConserved is true, in
		// which case index 1 holds the non-conserved one; callers that read dbs[1] must pass true.
		if (loadNonConserved) {
			MiRNATargetDB nonconserved = tsp.loadTargetScan5NonConservedPredictions(human, getRoot()
					+ "interactions/hsa/miRNA/TargetScan5/", false, true, domain, 0.2F);
			nonconserved.removeTargets(filtered);
			return new MiRNATargetDB[] { conserved, nonconserved };
		} else {
			return new MiRNATargetDB[] { conserved };
		}
	}

	public void prepareData(String[] studiedMirs) throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, true);
		MiRNATargetDB conserved = dbs[0];
		MiRNATargetDB nonconserved = dbs[1];
		// The keys are the ids under which the UTR sequences are stored. Lengths are taken from
		// the raw strings, so any '-' characters count toward the length.
		Map<String, String> map2seq = tsp.loadSequences(getRoot() + "interactions/hsa/miRNA/TargetScan5/", "9606");
		System.out.println("Loaded " + map2seq.size() + " sequences");
		Map<String, Float> seq2len = new HashMap<String, Float>();
		for (String mir : map2seq.keySet())
			seq2len.put(mir, (float) map2seq.get(mir).length());
		// Wrapped as an attribute set so analyzeSynergy can average UTR lengths and look up single
		// lengths by target id.
		SimpleAttribSet lenSet = new SimpleAttribSet("UTR length", seq2len);
		// Visits every unordered pair with i < j exactly once, so n studied miRNAs give n(n-1)/2
		// analyzeSynergy calls; for example, 4 miRNAs give 6.
		for (int i = 0; i < studiedMirs.length; i++)
			for (int j = i + 1; j < studiedMirs.length; j++) {
				analyzeSynergy(conserved, nonconserved, map2seq, lenSet, studiedMirs[i], studiedMirs[j], domain);
			}
	}

	/**
	 * Counts how often sites of two miRNAs on the same target lie close to
	 * each other. Within a single target, a site of the first is matched to
	 * the first site of the second whose distance from it is at most dist,
	 * and every such match is reported to the writer.
	 * 
	 * @param id1
	 * @param id2
	 * @param dist
	 * @return a three element array, where first is the number of matched
	 *         sites of the first miRNA, second is the total number of first
	 *         miRNA sites in common targets, third is the total number of
	 *         second miRNA sites in common targets
	 */
	public int[] countAndReportSiteOverlaps(MiRNATargetDB mirDB, String id1, String id2, int dist, BufferedWriter bw)
			throws IOException {
		// total1 and total2 sum the site counts over common targets only, so sites on targets that
		// the other miRNA lacks are not included.
		int total1 = 0;
		int total2 = 0;
		int common = 0;
		for (String commonTarget : CollectionUtil.getOverlap(mirDB.getTargets(id1), mirDB.getTargets(id2))) {
			ArrayList<Integer> poses1 = mirDB.getSiteInfo(id1, commonTarget).getSitePositions();
			ArrayList<Integer> poses2 = mirDB.getSiteInfo(id2, commonTarget).getSitePositions();
			total1 += poses1.size();
			total2 += poses2.size();
			// The labelled continue stops at the first mir2 site in list order that lies within
			// dist, so each mir1 site is counted and written at most once. For example, pos1 =
			// 100, poses2 = [130, 105] and dist = 30 match 130 first (distance 30 is not more than
			// 30), and 105 is never checked.
			nextPos1: for (Integer pos1 : poses1)
				for (Integer pos2 : poses2) {
					if (Math.abs(pos1 - pos2) <= dist) {
						bw.write(id1 + "\t" + id2 + "\t" + commonTarget + "\t" + pos1 + "\t" + pos2 + "\t"
								+ Math.abs(pos1 - pos2) + "\n");
						common++;
						continue nextPos1;
					}
				}

		}
		// common can be no larger than total1, because each mir1 site adds to it at most once.
		return new int[] { common, total1, total2 };
	}

	/**
	 * Prepares miRNA-miRNA correlation matrix based on an expression data.
	 * 
	 * @param expData
	 *            the expression data
	 */
	public void prepareExpressionCorrelationMatrix(ExtendedDataMatrix expData, String filename) throws IOException {
		// The matrix is indexed by family names from this map, and a family's correlation is built
		// from its member miRNAs that the expression data contains.
		Map<String, Set<String>> fam2mirs = TargetScanParser.loadTargetScanFamily2Members(human, getRoot()
				+ "interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt",
				TargetScanParser.TargetScanFormat.TARGETSCAN5);
		// Correlations are dot products over the data after standardize has been applied to
		// expData.
		standardize(expData);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
		SimilarityMatrix<String> simTissueExp = new SimilarityMatrix<String>(fam2mirs.keySet());
		// Only the upper triangle (i < j) is assigned below, and a family pair with no measured
		// members stays NaN.
		simTissueExp.fill(Float.NaN);
		for (int i = 0; i < simTissueExp.size(); i++) {
			String fam1 = simTissueExp.getObject(i);
			for (int j = i + 1; j < simTissueExp.size(); j++) {
				String fam2 = simTissueExp.getObject(j);
				float sumCorr = 0;
				int countCorr = 0;
				for (String mir1 : fam2mirs.get(fam1)) {
					if (!expData.getProbeIdsSet().contains(mir1))
						continue;
					for (String mir2 : fam2mirs.get(fam2)) {
						if (!expData.getProbeIdsSet().contains(mir2))
							continue;
						sumCorr += sca.getCorrelation(mir1, mir2);
						countCorr++;
					}
				}
				// The value is the mean over all measured member pairs. For example, a family with
				// 2 measured members against one with 3 averages 6 correlations; with no measured
				// pair the NaN stays.
				if (countCorr > 0)
					simTissueExp.setSimilarity(i, j, sumCorr / countCorr);
			}
		}
		simTissueExp.writeTabDelimited(filename);
	}

	/**
	 * Loads SCD expression matrix.
	 * 
	 * @param minSig
	 *            the minimal value of significant expression
	 * @return
	 * @throws IOException
	 */
	public ExtendedDataMatrix loadSCD(int minSig) throws IOException {
		BufferedReader br = OutputUtilities.openInput(getRoot() + "expression/hsa/miRNA/novel_avbio.txt");
		// Column 1 holds the miRNA name and data start at column 2; the header line gives the
		// condition titles from column 2 onward and fixes the number of columns expected in every
		// row.
		int miRNANameInd = 1;
		int firstDataCol = 2;
		String line = br.readLine();
		String[] toks = line.split("\t");
		int condCount = toks.length;
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String[] titles = new String[condCount - firstDataCol];
		for (int k = 0; k < titles.length; k++)
			titles[k] = toks[k + firstDataCol];
		expData.setConditionTitles(titles);
		while (true) {
			line = br.readLine();
			if (line == null)
				break;
			toks = line.split("\t");
			// The name is stored with "star" replaced by "*" and is used both as the probe id and
			// as the symbol.
			String miRNAid = toks[miRNANameInd].replace("star", "*");
			String symbol = miRNAid;

			float[] prof = new float[condCount - firstDataCol];
			boolean pass = false;
			for (int k = 0; k < condCount - firstDataCol; k++) {
				prof[k] = Float.parseFloat(toks[k + firstDataCol]);
				// A row is kept if at least one value is strictly above minSig; with minSig = 100,
				// the profile [50, 100] is dropped and [50, 101] is kept.
				if (prof[k] > minSig)
					pass = true;
			}
			if (pass)
				expData.addRow(miRNAid, symbol, prof);
		}
		br.close();
		// Rows that share a probe id are collapsed into one using SELECT_HIGHEST_CONDITION_VALUE,
		// and the collapsed matrix is what is returned.
		MatrixCollapsor collapse = new MatrixCollapsor(
				MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		return collapse.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
	}

	/**
	 * Prepares correlation matrices for all the expression datasets.
	 * 
	 * @throws IOException
	 */
	public void prepareMiRNACorrelationMatrix() throws IOException {
		// Each of the three datasets produces a family-by-family matrix file, and
		// combinedDistanceData reads each file back under the same name.
		ExtendedDataMatrix landgrafHuman = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/Landgraf07/hsa_counts.txt", landgrafHuman, false,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		prepareExpressionCorrelationMatrix(landgrafHuman, "mirsyn/landgraph07.human.expCor.txt");

		// 100 is the minSig cut-off: a row needs at least one value above 100 to be kept.
		ExtendedDataMatrix scd = loadSCD(100);
		prepareExpressionCorrelationMatrix(scd, "mirsyn/scd.expCor.txt");

		ExtendedDataMatrix tissueData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExpressionFileReader efr = new ExpressionFileReader();
		efr.updateParser("\t", 1, 2, 3, 2, 1, new String[] {}, 0, false);
		efr.parseData(getRoot() + "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt", tissueData, false);
		prepareExpressionCorrelationMatrix(tissueData, "mirsyn/abiTissue.expCor.txt");
	}

	/**
	 * Takes the different data sets and combines them into a single file for
	 * further analysis.
	 * 
	 * @param studiedMirs
	 *            the studied miRs.
	 * @param excludeDist
	 *            the exclusion distance; miRNA pairs having non-conserved sites
	 *            within this distance from each other are skipped
	 * @param minDist
	 *            the minimal distance of the proximity data files
	 * @param maxDist
	 *            the maximal distance of the proximity data files
	 * @throws IOException
	 */
	public void combinedDistanceData(String[] studiedMirs, int excludeDist, int minDist, int maxDist) throws IOException {
		NCBIGeneDB domain = loadHSADomain(human);
		SimilarityMatrix<String> landgrafHuman = new SimilarityMatrix<String>();
		// The three correlation matrices are those written by prepareMiRNACorrelationMatrix, and
		// they are looked up below by the names in studiedMirs.
		landgrafHuman.readTabDelimited("mirsyn/landgraph07.human.expCor.txt");
		SimilarityMatrix<String> scd = new SimilarityMatrix<String>();
		scd.readTabDelimited("mirsyn/scd.expCor.txt");
		SimilarityMatrix<String> abiTissue = new SimilarityMatrix<String>();
		abiTissue.readTabDelimited("mirsyn/abiTissue.expCor.txt");

		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, true);
		MiRNATargetDB conserved = dbs[0];
		MiRNATargetDB nonconserved = dbs[1];

		SimilarityMatrix<String> sigConserved = new SimilarityMatrix<String>();
		// prepareOverlapSignificanceData writes these two files: it calls
		// computeTargetOverlapSignificanceThroughRewiring with the prefix mirsyn/conserved and the
		// suffixes ".sig.txt" and ".exp.txt".
		sigConserved.readTabDelimited("mirsyn/conserved.sig.txt");

		SimilarityMatrix<String> expConserved = new SimilarityMatrix<String>();
		expConserved.readTabDelimited("mirsyn/conserved.exp.txt");

		SimilarityMatrix<String> sigCons50 = new SimilarityMatrix<String>();
		// These six names are built exactly as prepareProximitySignificanceData builds its
		// outputs, so minDist and maxDist must match a run of that method.
		sigCons50.readTabDelimited("mirsyn/conserved.cons." + minDist + "." + maxDist + ".sig.txt");

		SimilarityMatrix<String> expCons50 = new SimilarityMatrix<String>();
		expCons50.readTabDelimited("mirsyn/conserved.cons." + minDist + "." + maxDist + ".exp.txt");

		SimilarityMatrix<String> countCons50 = new SimilarityMatrix<String>();
		countCons50.readTabDelimited("mirsyn/conserved.cons." + minDist + "." + maxDist + ".count.txt");

		SimilarityMatrix<String> sigNonCons50 = new SimilarityMatrix<String>();
		sigNonCons50.readTabDelimited("mirsyn/nonconserved.noncons." + minDist + "." + maxDist + ".sig.txt");

		SimilarityMatrix<String> expNonCons50 = new SimilarityMatrix<String>();
		expNonCons50.readTabDelimited("mirsyn/nonconserved.noncons." + minDist + "." + maxDist + ".exp.txt");

		SimilarityMatrix<String> countNonCons50 = new SimilarityMatrix<String>();
		countNonCons50.readTabDelimited("mirsyn/nonconserved.noncons." + minDist + "." + maxDist + ".count.txt");
		SimilarityMatrix<String> sigOverlap = new SimilarityMatrix<String>();

		BufferedWriter bw = OutputUtilities.openOutput("mirsyn/comb.dist.txt");
		BufferedWriter bwSites = OutputUtilities.openOutput("mirsyn/comb.sites.txt");
		// The column order here must follow the order of the values in the row written for each
		// pair below. viewCommonTargets finds columns by these exact titles, so renaming a title
		// breaks that lookup.
		bw
				.write("miRNA1"
						+ "\t"
						+ "miRNA2"
						+ "\t"
						+ "Landgraf exp. corr"
						+ "\t"
						+ "SCD exp. corr"
						+ "\t"
						+ "ABI tissue exp. corr"
						+ "\t"
						+ "Common conserved"
						+ "\t"
						+ "Expected common conserved"
						+ "\t"
						+ "Common conserved emp. p"
						+ "\t"
						+ "Common conserved hyper. p"
						+ "\t"
						+ "Common nonconserved"
						+ "\t"
						+ "Common nonconserved hyper p."
						+ "\t"
						+ "Number of conserved proximal"
						+ "\t"
						+ "Expected conserved proximal"
						+ "\t"
						+ "Conserved proximal p"
						+ "\t"
						+ "Conserved proximal enrich"
						+ "\t"
						+ "Number of nonconserved proximal"
						+ "\t"
						+ "Expected nonconserved proximal"
						+ "\t"
						+ "Non-conserved proximal p"
						+ "\t"
						+ "Non-conserved proximal enrich"
						+ "\t"
						+ "Conserved distances"
						+ "\t"
						+ "Conserved-non conserved distances"
						+ "\t"
						+ "Non-conserved distances"
						+ "\t"
						+ "Conserved <50"
						+ "\t"
						+ "Conserved >50<100"
						+ "\t"
						+ "Conserved <100"
						+ "\t"
						+ "Conserved >100"
						+ "\t"
						+ "Conserved-nonconserved <50"
						+ "\t"
						+ "Conserved-nonconserved >50<100"
						+ "\t"
						+ "Conserved-nonconserved <100"
						+ "\t"
						+ "Conserved-nonconserved >100"
						+ "\t"
						+ "Nonconserved <50"
						+ "\t"
						+ "Nonconserved >50<100"
						+ "\t"
						+ "Nonconserved <100"
						+ "\t"
						+ "Nonconserved >100"
						+ "\t"
						+ "\n");

		// Receives every close non-conserved site pair that countAndReportSiteOverlaps finds while
		// it screens pairs.
		BufferedWriter bwOverlappingSites = OutputUtilities.openOutput("mirsyn/overlapping.sites.txt");
		for (int i = 0; i < studiedMirs.length; i++) {
			String mir1 = studiedMirs[i];
			for (int j = i + 1; j < studiedMirs.length; j++) {
				String mir2 = studiedMirs[j];
				// A pair is skipped entirely when any non-conserved mir1 site lies within
				// excludeDist of a mir2 site on a shared target; with excludeDist = 10, sites at
				// 200 and 207 exclude the pair.
				int[] counts = countAndReportSiteOverlaps(nonconserved, mir1, mir2, excludeDist, bwOverlappingSites);
				if (counts[0] > 0)
					continue;

				Set<String> ctargets1 = conserved.getTargets(mir1);
				Set<String> ctargets2 = conserved.getTargets(mir2);
				Set<String> cCommonTargets = CollectionUtil.getOverlap(ctargets1, ctargets2);
				// Recomputes the same hypergeometric overlap probabilities as analyzeSynergy,
				// conserved here and non-conserved below.
				double pCons = TailProbs.probHyperGeometric(conserved.sizeTargets(), ctargets1.size(), ctargets2
						.size(), cCommonTargets.size());

				Set<String> nctargets1 = nonconserved.getTargets(mir1);
				Set<String> nctargets2 = nonconserved.getTargets(mir2);
				Set<String> ncCommonTargets = CollectionUtil.getOverlap(nctargets1, nctargets2);
				double pNonCons = TailProbs.probHyperGeometric(nonconserved.sizeTargets(), nctargets1.size(),
						nctargets2.size(), ncCommonTargets.size());

				String compName = mir1.replace("/", "_") + "_" + mir2.replace("/", "_");
				// Reads the distances file that analyzeSynergy wrote for this pair name, so
				// analyzeSynergy must already have run for every pair that passes the exclusion
				// check.
				String[][] distTable = OutputUtilities.readStringTable("mirsyn/" + compName + "distances.txt", false);
				int cCount = 0;
				int ncCount = 0;
				int cncCount = 0;
				int cCount50 = 0;
				int cCount100 = 0;
				int cCount50100 = 0;
				int cCountm100 = 0;
				int ncCount50 = 0;
				int ncCount100 = 0;
				int ncCount50100 = 0;
				int ncCountm100 = 0;
				int cncCount50 = 0;
				int cncCount100 = 0;
				int cncCount50100 = 0;
				int cncCountm100 = 0;
				// Distances fall into three bins: below 50, 50 to 99, and 100 or more. The "100"
				// counters are cumulative, so count100 = count50 + count50100; for example, a
				// distance of 73 increments both count50100 and count100.
				for (String[] row : distTable) {
					int ncDist = Integer.parseInt(row[0]);
					if (ncDist < 50) {
						ncCount50++;
						ncCount100++;
					} else if (ncDist < 100) {
						ncCount50100++;
						ncCount100++;
					} else
						ncCountm100++;
					ncCount++;
					// The mixed distance comes from column 2 and is used only when the row has
					// more than 3 fields and that field is non-empty.
					if (row.length > 3 && !row[2].equals("")) {
						int cncDist = Integer.parseInt(row[2]);
						if (cncDist < 50) {
							cncCount50++;
							cncCount100++;
						} else if (cncDist < 100) {
							cncCount50100++;
							cncCount100++;
						} else
							cncCountm100++;
						cncCount++;
					}
					if (row.length > 5 && !row[2].equals("")) {
						// The conserved distance comes from column 4 and goes into the same three
						// bins.
						int cDist = Integer.parseInt(row[4]);
						if (cDist < 50) {
							cCount50++;
							cCount100++;
						} else if (cDist < 100) {
							cCount50100++;
							cCount100++;
						} else
							cCountm100++;
						cCount++;
					}
				}

				// The rewiring-based significance and expectation for the shared-target overlap,
				// looked up by miRNA name.
				float sigConsOverap = sigConserved.getSimilarity(mir1, mir2);
				float expConsOverap = expConserved.getSimilarity(mir1, mir2);
				float sigCons50Overlap = sigCons50.getSimilarity(mir1, mir2);
				float expCons50Overlap = expCons50.getSimilarity(mir1, mir2);

				// Report pairs of conserved sites closer than 50 nt on the
				// common targets.
				for (String cCommonTarget : cCommonTargets)
					for (int pos1 : conserved.getSiteInfo(mir1, cCommonTarget).getSitePositions()) {
						for (int pos2 : conserved.getSiteInfo(mir2, cCommonTarget).getSitePositions()) {
							int dist = Math.abs(pos1 - pos2);
							// Orientation is 1 when the mir2 site lies downstream of the mir1
							// site, which is the opposite sign convention to computeDistances.
							int orient = pos2 > pos1 ? 1 : -1;
							// Only conserved site pairs less than 50 apart on shared conserved
							// targets are written to comb.sites.txt, one line per pair.
							if (dist < 50)
								bwSites.write(mir1 + "\t" + mir2 + "\t" + cCommonTarget + "\t" + dist + "\t" + orient
										+ "\t" + pos1 + "\t" + pos2 + "\n");
						}
					}
				// Enrichment columns are observed proximal count divided by the expected count.
				// The bin columns are shares of each category's distances, and a category with no
				// distances gives NaN from float 0/0 rather than an exception.
				bw.write(mir1 + "\t" + mir2 + "\t" + landgrafHuman.getSimilarity(mir1, mir2) + "\t"
						+ scd.getSimilarity(mir1, mir2) + "\t" + abiTissue.getSimilarity(mir1, mir2) + "\t"
						+ cCommonTargets.size() + "\t" + expConsOverap + "\t" + sigConsOverap + "\t" + pCons + "\t"
						+ ncCommonTargets.size() + "\t" + pNonCons + "\t" + countCons50.getSimilarity(mir1, mir2) + "\t"
						+ expCons50Overlap + "\t" + sigCons50Overlap + "\t"
						+ countCons50.getSimilarity(mir1, mir2) / expCons50Overlap + "\t"
						+ countNonCons50.getSimilarity(mir1, mir2) + "\t" + expNonCons50.getSimilarity(mir1, mir2)
						+ "\t" + sigNonCons50.getSimilarity(mir1, mir2) + "\t"
						+ countNonCons50.getSimilarity(mir1, mir2) / expNonCons50.getSimilarity(mir1, mir2) + "\t" + cCount
						+ "\t" + cncCount + "\t" + ncCount + "\t" + (float) cCount50 / cCount + "\t"
						+ (float) cCount50100 / cCount + "\t" + (float) cCount100 / cCount + "\t"
						+ (float) cCountm100 / cCount + "\t" + (float) cncCount50 / cncCount + "\t"
						+ (float) cncCount50100 / cncCount + "\t" + (float) cncCount100 / cncCount + "\t"
						+ (float) cncCountm100 / cncCount + "\t" + (float) ncCount50 / ncCount + "\t"
						+ (float) ncCount50100 / ncCount + "\t" + (float) ncCount100 / ncCount + "\t"
						+ (float) ncCountm100 / ncCount + "\t"
						+ "\n");
			}
		}

		bw.close();
		bwSites.close();
		bwOverlappingSites.close();
	}

	/**
	 * Counts the number of common neighbors
	 * 
	 * @param fmg
	 *            the graph
	 * @param ind1
	 *            index of the first node
	 * @param ind2
	 *            index of the second node
	 * @return the number of common neighbors
	 */
	public int countCommon(FastMaskedGraph fmg, int ind1, int ind2) {
		// Compares every pair of neighbour indices, so the cost is the product of the two degrees;
		// neighbours {3, 5, 8} and {5, 8, 9} give 2. An index listed twice would be counted twice.
		int overlapCount = 0;
		for (int nei1 : fmg.getNeis(ind1))
			for (int nei2 : fmg.getNeis(ind2)) {
				if (nei1 == nei2)
					overlapCount++;
			}
		return overlapCount;
	}

	/**
	 * Counts the number of site pairs of two miRNAs on their common targets
	 * whose distance is in the supplied range
	 * 
	 * @param miRDB
	 *            the target database
	 * @param minDist
	 *            the minimal distance
	 * @param maxDist
	 *            the maximal distance
	 * @return the ways the pair of miRNAs are proximal
	 */
	public int[] countProximal(String mir1, String mir2, MiRNATargetDB miRDB, int minDist, int maxDist) {
		// Counts site pairs, not targets, and the range is inclusive at both ends. With the range
		// 15 to 45, mir1 sites [100, 160] and mir2 site [130] give two distances of 30, so the
		// count is 2.
		int below = 0;
		Set<String> targets2 = miRDB.getTargets(mir2);

		// Only targets that both miRNAs share contribute, because targets2 membership is checked
		// first.
		for (String target1 : miRDB.getTargets(mir1)) {
			if (!targets2.contains(target1))
				continue;
			MiRNATargetSiteInfo csi1 = miRDB.getSiteInfo(mir1, target1);
			MiRNATargetSiteInfo csi2 = miRDB.getSiteInfo(mir2, target1);
			for (int pos1 : csi1.getSitePositions()) {
				for (int pos2 : csi2.getSitePositions()) {
					int dist = Math.max(pos1, pos2) - Math.min(pos1, pos2);
					if (dist >= minDist && dist <= maxDist)
						below++;
				}
			}
		}

		// Returned as a one-element array so callers read the count from index [0].
		return new int[] { below };
	}

	/**
	 * Counts the number of site pairs of the same miRNA on each target whose
	 * distance is in the supplied range.
	 * 
	 * @param miRDB
	 *            the target database
	 * @param minDist
	 *            the minimal distance
	 * @param maxDist
	 *            the maximal distance
	 * @return the number of proximal site pairs
	 */
	public int[] countProximal(MiRNATargetDB miRDB, int minDist, int maxDist) {
		// Compares every site of a miRNA with every site on the same target, itself included, so
		// each unordered pair is counted twice and a site paired with itself has distance 0. With
		// the range 15 to 45, sites [10, 40] give 2.
		int below = 0;

		for (String target : miRDB.getTargets())
			for (String mir : miRDB.getMiRNAs(target)) {
				MiRNATargetSiteInfo csi = miRDB.getSiteInfo(mir, target);
				for (int pos1 : csi.getSitePositions()) {
					for (int pos2 : csi.getSitePositions()) {
						int dist = Math.max(pos1, pos2) - Math.min(pos1, pos2);
						if (dist >= minDist && dist <= maxDist)
							below++;
					}
				}
			}

		return new int[] { below };
	}

	/**
	 * Computes the significance of the targets overlap between all the miRNAs
	 * in a MiRNATargetDB.
	 * 
	 * @param db
	 *            the database
	 * @param iters
	 *            the number of iterations
	 * @throws IOException
	 */
	public void computeTargetOverlapSignificanceThroughRewiring(MiRNATargetDB db, int iters, String filename)
			throws IOException {
		// Preparing a binary InteractionMap, obtaining mapping between
		// Interactor indices in the InteractionMap and the MiRNATargetDB.
		InteractionMap targetMap = new InteractionMap("-");
		// One placeholder source is shared by every miRNA-target edge; only the links between
		// identifiers matter for the overlap counts.
		InteractionSource source = new InteractionSource("-", "-", InteractionType.MIRNA_TARGET, "-", "-", "-", "-");
		// Every predicted miRNA-target pair becomes one edge. reindexInteractors runs after all
		// edges are added, so interactor indices are fixed before FastMaskedGraph copies the map.
		for (String mir : db.getMiRNAs())
			for (String target : db.getTargets(mir))
				targetMap.addInteractionSource(mir, target, source, true, "-");
		targetMap.reindexInteractors();

		// The order of this list sets the row and column indices of every SimilarityMatrix built
		// from it, so index i means the same miRNA in all of them.
		AbstractList<String> mirList = new ArrayList<String>(db.getMiRNAs());
		// For each pair of miRNAs storing the number of common targets
		// in the actual network.
		SimilarityMatrix<String> actualCounts = new SimilarityMatrix<String>(mirList);
		for (int i = 0; i < mirList.size(); i++) {
			String mir1 = mirList.get(i);
			for (int j = i + 1; j < mirList.size(); j++) {
				String mir2 = mirList.get(j);
				// The observed number of shared targets for each pair, filled for i < j only.
				actualCounts.setSimilarity(i, j, CollectionUtil.sizeOverlap(db.getTargets(mir1), db.getTargets(mir2)));
			}
		}
		// Storing the complete array of counts
		Map<String, Map<String, int[]>> countMap = new HashMap<String, Map<String, int[]>>();

		// Adds 1 when a rewired overlap beats the observed one and 0.5 on a tie. Dividing by iters
		// gives an empirical p-value with ties half-counted; for example, 30 above and 20 ties
		// over 10000 iterations give 0.004.
		SimilarityMatrix<String> aboveCounts = new SimilarityMatrix<String>(mirList);
		aboveCounts.fill(0);
		SimilarityMatrix<String> sumCounts = new SimilarityMatrix<String>(mirList);
		sumCounts.fill(0);

		// The rewirer changes this one graph in place, so each iteration keeps rewiring the graph
		// left by the previous one instead of starting again from the observed network.
		FastMaskedGraph fmg = new FastMaskedGraph(targetMap);
		RandomRewirer rr = new RandomRewirer(fmg, true);
		for (int iter = 0; iter < iters; iter++) {
			if (iter % 100 == 0)
				System.out.println(iter);
			// rewire is asked for five times the number of interactions on each iteration.
			rr.rewire(targetMap.sizeInteractions() * 5);
			for (int i = 0; i < mirList.size(); i++) {
				String mir1 = mirList.get(i);
				Interactor n1 = targetMap.getInteractor(mir1);
				// Checks that the InteractionMap index of each miRNA names the same node in the
				// rewired graph and that two different miRNAs never share an index; any mismatch
				// stops the run with an exception.
				if (!fmg.getNode(n1.getIndex()).getIdentifier().equals(mirList.get(i)))
					throw new IllegalStateException("Something wrong!");
				for (int j = i + 1; j < mirList.size(); j++) {
					String mir2 = mirList.get(j);
					Interactor n2 = targetMap.getInteractor(mir2);
					if (!fmg.getNode(n2.getIndex()).getIdentifier().equals(mirList.get(j)))
						throw new IllegalStateException("Something wrong!");
					if (n1.getIndex() == n2.getIndex())
						throw new IllegalStateException("Something wrong!");
					// Obtains its common neighbors from the rewired graph.
					float actualCount = actualCounts.getSimilarity(i, j);
					float prevCount = sumCounts.getSimilarity(i, j);
					int overlapCount = countCommon(fmg, n1.getIndex(), n2.getIndex());

					if (overlapCount > actualCount)
						aboveCounts.incSimilarity(i, j, 1);
					else if (overlapCount == actualCount)
						aboveCounts.incSimilarity(i, j, 0.5f);

					sumCounts.incSimilarity(i, j, overlapCount);

					// Stores the overlap from every iteration for each pair, keyed first miRNA
					// then second in mirList order, in an array of length iters.
					if (!countMap.containsKey(mir1))
						countMap.put(mir1, new HashMap<String, int[]>());
					if (!countMap.get(mir1).containsKey(mir2))
						countMap.get(mir1).put(mir2, new int[iters]);
					countMap.get(mir1).get(mir2)[iter] = overlapCount;
				}
			}
		}

		SimilarityMatrix<String> sigMatrix = new SimilarityMatrix<String>(mirList);
		sigMatrix.fill(Float.NaN);
		SimilarityMatrix<String> expMatrix = new SimilarityMatrix<String>(mirList);
		expMatrix.fill(Float.NaN);
		for (int i = 0; i < sigMatrix.size(); i++)
			for (int j = i + 1; j < sigMatrix.size(); j++) {
				// Significance is the tie-adjusted count above the observed overlap per iteration,
				// and the expected value is the mean rewired overlap.
				sigMatrix.setSimilarity(i, j, aboveCounts.getSimilarity(i, j) / iters);
				expMatrix.setSimilarity(i, j, sumCounts.getSimilarity(i, j) / iters);
			}

		// Output names are the prefix plus a suffix, so the prefix mirsyn/conserved yields
		// mirsyn/conserved.sig.txt and mirsyn/conserved.exp.txt, which combinedDistanceData reads.
		sigMatrix.writeTabDelimited(filename + ".sig.txt");
		expMatrix.writeTabDelimited(filename + ".exp.txt");

		// One line per pair with iters count columns. Row order follows HashMap iteration, so it
		// is not the mirList order.
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".ocounts.txt");
		for (String mir1 : countMap.keySet()) {
			for (String mir2 : countMap.get(mir1).keySet()) {
				bw.write(mir1 + "\t" + mir2);
				int[] counts = countMap.get(mir1).get(mir2);
				for (int i = 0; i < counts.length; i++)
					bw.write("\t" + counts[i]);
				bw.write("\n");
			}
		}
		bw.close();
	}

	/**
	 * Computes the significance of the targets overlap between all the miRNAs
	 * in the conserved and non-conserved databases.
	 * 
	 * @throws IOException
	 */
	public void prepareOverlapSignificanceData() throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		TargetScanParser tsp = new TargetScanParser();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, true);
		MiRNATargetDB conserved = dbs[0];
		MiRNATargetDB nonconserved = dbs[1];
		// 10000 rewiring rounds per database; the prefix produces the file names that
		// combinedDistanceData expects.
		computeTargetOverlapSignificanceThroughRewiring(conserved, 10000, "mirsyn/conserved");
		// The suffixes are appended to the whole name, giving for example
		// mirsyn/sigOverlap.nonconserved.txt.sig.txt.
		computeTargetOverlapSignificanceThroughRewiring(nonconserved, 10000, "mirsyn/sigOverlap.nonconserved.txt");
	}

	/**
	 * Performs random permutation of miRNA position on the targets and
	 * evaluates the miRNA pairs closeness significance.
	 * 
	 * @param iters
	 *            the number of permutation steps
	 * @param minDist
	 *            the minimal allowed distance between a miRNA pair
	 * @param maxDist
	 *            the maximal allowed distance between a miRNA pair
	 * @throws IOException
	 *             in case of read errors
	 */
	public void prepareProximitySignificanceData(int iters, int minDist, int maxDist, boolean doNonConserved)
			throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, doNonConserved);
		MiRNATargetDB conserved = dbs[0];
		MiRNATargetDB nonconserved = null;
		if (doNonConserved)
			nonconserved = dbs[1];

		// Pairs are formed from the conserved database's miRNAs and used for both databases, so
		// the conserved and non-conserved matrices share indices.
		AbstractList<String> mirList = new ArrayList<String>(conserved.getMiRNAs());

		SimilarityMatrix<String> actualConsProx = new SimilarityMatrix<String>(mirList);
		SimilarityMatrix<String> aboveConsProx50 = new SimilarityMatrix<String>(mirList);
		SimilarityMatrix<String> expConsProx = new SimilarityMatrix<String>(mirList);

		SimilarityMatrix<String> actualNonConsProx = new SimilarityMatrix<String>(mirList);
		SimilarityMatrix<String> aboveNonConsProx50 = new SimilarityMatrix<String>(mirList);
		SimilarityMatrix<String> expNonConsProx = new SimilarityMatrix<String>(mirList);

		for (int i = 0; i < mirList.size(); i++) {
			String mir1 = mirList.get(i);
			for (int j = i + 1; j < mirList.size(); j++) {
				String mir2 = mirList.get(j);
				// The observed proximal site-pair counts that every permutation is compared
				// against.
				int[] actualConsCounts = countProximal(mir1, mir2, conserved, minDist, maxDist);
				actualConsProx.setSimilarity(i, j, actualConsCounts[0]);
				if (doNonConserved) {
					int[] actualNonConsCounts = countProximal(mir1, mir2, nonconserved, minDist, maxDist);
					actualNonConsProx.setSimilarity(i, j, actualNonConsCounts[0]);
				}
			}
		}

		// Running random permutation
		for (int iter = 0; iter < iters; iter++) {
			if (iter % 100 == 0)
				System.out.println(iter);
			// Each iteration randomizes the original databases again, so iterations are
			// independent, unlike the cumulative rewiring in
			// computeTargetOverlapSignificanceThroughRewiring.
			MiRNATargetDB randCons = randomizePositions(conserved);
			MiRNATargetDB randNonCons = null;
			if (doNonConserved)
				randNonCons = randomizePositions(nonconserved);
			for (int i = 0; i < mirList.size(); i++) {
				String mir1 = mirList.get(i);
				for (int j = i + 1; j < mirList.size(); j++) {
					String mir2 = mirList.get(j);
					int[] rcProxies = countProximal(mir1, mir2, randCons, minDist, maxDist);
					int[] rncProxies = null;
					if (doNonConserved)
						rncProxies = countProximal(mir1, mir2, randNonCons, minDist, maxDist);

					float actualConsCount = actualConsProx.getSimilarity(i, j);
					// The same tie-adjusted scheme as the rewiring method: 1 for a random count
					// above the observed count, 0.5 for an equal one.
					if (rcProxies[0] > actualConsCount)
						aboveConsProx50.incSimilarity(i, j, 1);
					else if (rcProxies[0] == actualConsCount)
						aboveConsProx50.incSimilarity(i, j, 0.5f);
					// Summed across iterations and divided by iters afterwards to give the
					// expected proximal count.
					expConsProx.incSimilarity(i, j, rcProxies[0]);

					if (doNonConserved) {
						float actualNonConsCount = actualNonConsProx.getSimilarity(i, j);
						if (rncProxies[0] > actualNonConsCount)
							aboveNonConsProx50.incSimilarity(i, j, 1);
						else if (rncProxies[0] == actualNonConsCount)
							aboveNonConsProx50.incSimilarity(i, j, 0.5f);
						expNonConsProx.incSimilarity(i, j, rncProxies[0]);
					}
				}
			}
		}

		SimilarityMatrix<String> sigCons = new SimilarityMatrix<String>(mirList);
		SimilarityMatrix<String> sigNonCons = new SimilarityMatrix<String>(mirList);
		for (int i = 0; i < mirList.size(); i++) {
			for (int j = i + 1; j < mirList.size(); j++) {
				sigCons.setSimilarity(i, j, aboveConsProx50.getSimilarity(i, j) / iters);
				// The expected matrices are divided in place, so after this loop they hold means
				// rather than sums.
				expConsProx.setSimilarity(i, j, expConsProx.getSimilarity(i, j) / iters);
				if (doNonConserved) {
					sigNonCons.setSimilarity(i, j, aboveNonConsProx50.getSimilarity(i, j) / iters);
					expNonConsProx.setSimilarity(i, j, expNonConsProx.getSimilarity(i, j) / iters);
				}
			}
		}

		// The count, sig and exp files use the naming that combinedDistanceData rebuilds from the
		// same minDist and maxDist.
		actualConsProx.writeTabDelimited("mirsyn/conserved.cons." + minDist + "." + maxDist + ".count.txt");
		sigCons.writeTabDelimited("mirsyn/conserved.cons." + minDist + "." + maxDist + ".sig.txt");
		expConsProx.writeTabDelimited("mirsyn/conserved.cons." + minDist + "." + maxDist + ".exp.txt");

		if (doNonConserved) {
			sigNonCons.writeTabDelimited("mirsyn/nonconserved.noncons." + minDist + "." + maxDist + ".sig.txt");
			expNonConsProx.writeTabDelimited("mirsyn/nonconserved.noncons." + minDist + "." + maxDist + ".exp.txt");
			actualNonConsProx.writeTabDelimited("mirsyn/nonconserved.noncons." + minDist + "." + maxDist + ".count.txt");
		}
	}

	/**
	 * Randomizes the miRNA positions on targets
	 * 
	 * @param targetDB
	 *            the target database
	 * @return a randomized database with no scores
	 */
	public MiRNATargetDB randomizePositions(MiRNATargetDB targetDB) {
		MiRNATargetDB randDB = new MiRNATargetDB("Randomized " + targetDB.getName());
		int origClose = countProximal(targetDB, 15, 45)[0];
		// For each target, every site position of every miRNA is pooled and the miRNA labels are
		// shuffled over the fixed positions. Each target keeps its set of positions and each miRNA
		// keeps its number of sites there; for example, A at 10 and 50 with B at 90 may become B
		// at 10 and A at 50 and 90.
		for (String target : targetDB.getTargets()) {
			AbstractList<Integer> positions = new ArrayList<Integer>();
			AbstractList<String> mirnas = new ArrayList<String>();
			for (String mir : targetDB.getMiRNAs(target)) {
				MiRNATargetSiteInfo cSiteInfo = targetDB.getSiteInfo(mir, target);
				for (int pos : cSiteInfo.getSitePositions()) {
					positions.add(pos);
					mirnas.add(mir);
				}
			}
			Collections.shuffle(mirnas);
			for (int ind = 0; ind < mirnas.size(); ind++) {
				int pos = positions.get(ind);
				String mir = mirnas.get(ind);
				// The first site for a miRNA-target pair creates the prediction, and later sites
				// are appended to it; scores are left empty in the randomized copy.
				MiRNATargetSiteInfo siteInfo = randDB.getSiteInfo(mir, target);
				if (siteInfo == null)
					randDB.addPrediction(mir, target, pos, new float[0]);
				else
					siteInfo.addSite(pos, new float[0], null);
			}
		}
		int randClose = countProximal(targetDB, 15, 45)[0];
		if (origClose != randClose)
			throw new IllegalStateException("Something is wrong! " + origClose + " " + randClose);
		return randDB;
	}

	/**
	 * Shows which targets are targeted by neighbour miRNAs
	 * 
	 * @param minWindow
	 *            the minimal distance between miRNAs
	 * @param maxWindow
	 *            the maximal distance between miRNAs
	 * @throws IOException
	 */
	public void viewCommonTargets(int minWindow, int maxWindow, int minCommon, boolean openViewer) throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, true);
		MiRNATargetDB conserved = dbs[0];
		MiRNATargetDB nonconserved = dbs[1];

		// Reads the table written by combinedDistanceData together with its header; header2col
		// maps each column title to its index so values can be fetched by name.
		String[][] distTable = OutputUtilities.readStringTable("mirsyn/comb.dist.txt", true);
		Map<String, Map<String, String[]>> mirs2row = new HashMap<String, Map<String, String[]>>();
		Map<String, Integer> header2col = new HashMap<String, Integer>();
		String[] header = OutputUtilities.getLatestTableHeader().split("\t");
		for (int i = 0; i < header.length; i++)
			header2col.put(header[i], i);

		// Each row is stored under both miRNA orders, so a lookup works whichever miRNA comes
		// first.
		for (String[] row : distTable) {
			if (!mirs2row.containsKey(row[0]))
				mirs2row.put(row[0], new HashMap<String, String[]>());
			if (!mirs2row.containsKey(row[1]))
				mirs2row.put(row[1], new HashMap<String, String[]>());
			mirs2row.get(row[0]).put(row[1], row);
			mirs2row.get(row[1]).put(row[0], row);
		}

		SimilarityMatrix<String> sigCons50 = new SimilarityMatrix<String>();
		sigCons50.readTabDelimited("mirsyn/conserved.cons50.sig.txt");
		SimilarityMatrix<String> countCons50 = new SimilarityMatrix<String>();
		countCons50.readTabDelimited("mirsyn/conserved.cons50.count.txt");
		SimilarityMatrix<String> expCons50 = new SimilarityMatrix<String>();
		expCons50.readTabDelimited("mirsyn/conserved.cons50.exp.txt");

		int[] c2ind = initC2IND();
		// Tissue expression is mapped to gene ids through ens2gene and collapsed by symbol before
		// it is copied and normalized.
		ExtendedDataMatrix tissueData = AnalyzeTissueConservation.loadData(AnalyzeTissueConservation.SpeciesType.HUMAN,
				false);
		Map<String, String> ens2gene = TranslationUtilities.loadMapping(getRoot()
				+ "expression/multi/human/ens562entrezGene.txt");
		tissueData.obtainSymbols(ens2gene);
		MatrixCollapsor collapsor = new MatrixCollapsor();
		tissueData = collapsor.collapseBySymbol(tissueData);
		ExtendedDataMatrix scdMRNA = MiRNAUtilities.loadmRNAExpFile(100.0f);
		// The median-normalized copy (power 2, then log ratio to the gene median) is used only to
		// build the tissue annotation DB below. The standardized matrices feed the coexpression
		// attributes.
		ExtendedDataMatrix tissueDataMedian = tissueData.getCopy();
		MatrixDataNormalizer mdnTissueDataMedian = new MatrixDataNormalizer(tissueDataMedian);
		mdnTissueDataMedian.normalizePow(2.0);
		mdnTissueDataMedian.normalizeWithLogRatioToGeneMedian();
		standardize(scdMRNA);
		standardize(tissueData);
		SimpleCorrelationAnalysis scaTissue = new SimpleCorrelationAnalysis(tissueData, CorrelationType.DOT_PRODUCT);
		SimpleCorrelationAnalysis scaSCD = new SimpleCorrelationAnalysis(scdMRNA, CorrelationType.DOT_PRODUCT);

		Map<String, String> seqs = tsp.loadSequences(getRoot() + "interactions/hsa/miRNA/TargetScan5/", "9606");
		BufferedWriter bwFastaInter = OutputUtilities.openOutput("mirsyn/inter." + minWindow + "." + maxWindow + ".fa");
		BufferedWriter bwFastaAfter = OutputUtilities.openOutput("mirsyn/inter." + minWindow + "." + maxWindow
				+ ".after.fa");
		BufferedWriter bwInterChars = OutputUtilities.openOutput("mirsyn/inter.char." + minWindow + "." + maxWindow
				+ ".txt");
		ModuleSet smCommCons = new ModuleSet("Conserved target modules");
		ModuleSet smCommInterm = new ModuleSet("NonConserved target modules");

		InteractionMap im = new InteractionMap("-");
		// Pairs are taken in sigCons50's index order with i < j, and its values are read by index.
		for (int i = 0; i < sigCons50.size(); i++) {
			String mir1 = sigCons50.getObject(i);
			for (int j = i + 1; j < sigCons50.size(); j++) {
				String mir2 = sigCons50.getObject(j);
				float count = countCons50.getSimilarity(i, j);
				float sig = sigCons50.getSimilarity(i, j);
				Set<String> commonTargets = new HashSet<String>();
				for (String commonTarget : CollectionUtil.getOverlap(conserved.getTargets(mir1), conserved
						.getTargets(mir2))) {
					// Gaps are removed, so the substrings below are taken from the ungapped UTR
					// using the stored site positions.
					String withGaps = seqs.get(commonTarget);
					String utr = withGaps.replace("-", "");
					int minDist = Integer.MAX_VALUE;
					MiRNATargetSiteInfo csi1 = conserved.getSiteInfo(mir1, commonTarget);
					MiRNATargetSiteInfo csi2 = conserved.getSiteInfo(mir2, commonTarget);
					for (int posInd1 = 0; posInd1 < csi1.getSitePositions().size(); posInd1++) {
						int pos1 = csi1.getSitePositions().get(posInd1);
						for (int posInd2 = 0; posInd2 < csi2.getSitePositions().size(); posInd2++) {
							int pos2 = csi2.getSitePositions().get(posInd2);
							int dist = Math.abs(pos1 - pos2);
							// Each in-window site pair writes one spacer. start skips 7 positions
							// past the upstream site: sites at 100 and 130 give spacer utr[107,
							// 130) of length 23, then an after-sequence utr[137, 160) when 137 is
							// inside the UTR.
							if (dist >= minWindow && dist <= maxWindow) {
								commonTargets.add(commonTarget);
								int start = Math.min(pos1, pos2) + 7;
								int end = Math.max(pos1, pos2);
								int seqLen = end - start;
								String firstMir = mir1;
								String secondMir = mir2;
								// firstMir and secondMir are ordered by site position, so the
								// FASTA header always names the upstream miRNA first.
								if (pos2 < pos1) {
									firstMir = mir2;
									secondMir = mir1;
								}
								String faHeader = ">" + commonTarget + " " + firstMir + " " + secondMir + " " + start
										+ " " + end;
								bwFastaInter.write(faHeader + "\n");
								String interStr = utr.substring(start, end);
								bwFastaInter.write(interStr + "\n");
								if (end + 7 < utr.length()) {
									String afterStr = utr.substring(end + 7, Math.min(utr.length(), end + 7 + seqLen));
									bwFastaAfter.write(faHeader + "\n");
									bwFastaAfter.write(afterStr + "\n");
								}

								// Per-spacer counts of A, U, G and C written after the spacer
								// length.
								int[] countChars = computeNucleotideCounts(interStr, c2ind);
								bwInterChars.write(">" + commonTarget + " " + firstMir + " " + secondMir + "\t"
										+ interStr.length());
								for (int ci = 0; ci < countChars.length; ci++)
									bwInterChars.write("\t" + countChars[ci]);
								bwInterChars.write("\n");
							}
						}
					}
				}
				// A pair becomes a module when its proximity significance is at most 0.05 and at
				// least minCommon shared targets have an in-window site pair; those targets are
				// the module's members.
				if (sig <= 0.05F && commonTargets.size() >= minCommon) {
					Module m = new Module(mir1 + "_" + mir2, im, im.getOrAddInteractors(commonTargets));
					if (mirs2row.containsKey(mir1)) {

						String[] row = mirs2row.get(mir1).get(mir2);
						if (row != null) {
							// Attributes come from the comb.dist row found by column title, and
							// are set only when that table has a row for this pair.
							m.setAttribute("SCD miR coexp", Float.parseFloat(row[header2col.get("SCD exp. corr")]));
							m.setAttribute("ABI miR coexp", Float
									.parseFloat(row[header2col.get("ABI tissue exp. corr")]));
							m
									.setAttribute("Common conserved emp. p", Float.parseFloat(row[header2col
											.get("Common conserved emp. p")]));
							m.setAttribute("Conserved proximal p", Float.parseFloat(row[header2col
									.get("Conserved proximal p")]));
							// Enrichment here divides the number of in-window shared targets by
							// the expected proximal count from the permutations.
							m.setAttribute("Conserved proximal enrich", commonTargets.size()
									/ expCons50.getSimilarity(mir1, mir2));
							m.setAttribute("Non-conserved proximal p", Float.parseFloat(row[header2col
									.get("Non-conserved proximal p")]));
							m.setAttribute(tissueData.getName() + " mRNA coexp.", scaTissue.getAverageSimilarity(m
									.getNodeIdentifiers()));
							m.setAttribute(scdMRNA.getName() + " mRNA coexp.", scaSCD.getAverageSimilarity(m
									.getNodeIdentifiers()));
						}
					}
					smCommCons.addModule(m);
				}
			}
		}
		bwFastaInter.close();
		bwFastaAfter.close();
		bwInterChars.close();
		// Registers the attribute names set on the modules above, so the module set treats them as
		// its attributes.
		smCommCons.addSupportedAttribute("SCD miR coexp");
		smCommCons.addSupportedAttribute("ABI miR coexp");
		smCommCons.addSupportedAttribute("Common conserved emp. p");
		smCommCons.addSupportedAttribute("Conserved proximal p");
		smCommCons.addSupportedAttribute("Non-conserved proximal p");
		smCommCons.addSupportedAttribute("Conserved proximal enrich");
		smCommCons.addSupportedAttribute(tissueData.getName() + " mRNA coexp.");
		smCommCons.addSupportedAttribute(scdMRNA.getName() + " mRNA coexp.");
		// Enrichment uses the human annotations plus a tissue DB built from the median-normalized
		// data with thresholds 2 (up) and 1 (down), both restricted to conserved targets as
		// background.
		AnnotationDBManager paths = initHumanAnnotations(domain);
		Set<String> bgSet = conserved.getTargets();
		paths.addDB(constractTissueDB(tissueDataMedian, 2, 1, bgSet), false);
		smCommCons.computeEnrichments(paths, bgSet);

		ModuleSet smTS = new ModuleSet("Standalone conserved");
		// Each set of the "TargetScan5 conserved" annotation DB becomes one stand-alone module,
		// which requires initHumanAnnotations to provide a DB under that name.
		for (AnnotationSet tsAnnot : paths.getDB("TargetScan5 conserved").getAnnotationSets()) {
			Module m = new Module(tsAnnot.getTitle(), im, im.getOrAddInteractors(tsAnnot.getGeneIds()));
			smTS.addModule(m);
		}
		smTS.computeEnrichments(paths, bgSet);

		ModuleSet smncTS = new ModuleSet("Standalone nonconserved");
		smTS.computeEnrichments(paths, bgSet);
		smncTS.computeEnrichments(paths, nonconserved.getTargets());
		// Gene symbols are attached to every interactor that the modules added to im.
		im.obtainSymbols(domain);
		if (openViewer) {
			// The viewer gets the three module sets, the tissue data and the SCD mRNA matrix, with
			// conserved targets as the default background and non-conserved targets as an extra
			// one.
			SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { smCommCons, smTS, smncTS }, im, tissueData,
					human, domain, paths, null, null, bgSet);
			applic.addMatrixData(scdMRNA);
			applic.addBGSet("Non-conserved targets", nonconserved.getTargets());
			applic.startViewer();
		}
	}

	public SimpleAnnotationDB constractTissueDB(ExtendedDataMatrix expData, float upThres, float downThres, Set<String> bgSet) {
		SimpleAnnotationDB db = new SimpleAnnotationDB(expData.getName());
		// Each condition yields an "up" and a "down" set. Only genes in bgSet are placed; with
		// upThres = 2 and downThres = 1, a value of 2.0 goes up, -1.0 goes down and -0.5 goes
		// nowhere.
		for (int i = 0; i < expData.sizeConditions(); i++) {
			SimpleAnnotationSet sasUp = new SimpleAnnotationSet(expData.getConditionTitle(i) + " up", expData
					.getConditionTitle(i)
					+ " up");
			SimpleAnnotationSet sasDown = new SimpleAnnotationSet(expData.getConditionTitle(i) + " down", expData
					.getConditionTitle(i)
					+ " down");
			for (int j = 0; j < expData.sizeProbes(); j++) {
				String gene = expData.getProbeId(j);
				if (!bgSet.contains(gene))
					continue;
				float[] prof = expData.getDataRow(j);
				if (prof[i] >= upThres)
					sasUp.addGene(gene);
				else if (prof[i] <= -downThres)
					sasDown.addGene(gene);
			}
			db.addAnnotationSet(sasUp);
			db.addAnnotationSet(sasDown);
		}
		return db;
	}

	public int[] computeNucleotideCounts(String seq, int[] c2ind) throws IOException {
		int[] counts = new int[4];
		// Only upper-case A, U, G and C are counted, because each character is compared with
		// rnaChars; T, lower case, 'N' and '-' add nothing. Counts use the initC2IND order A, U,
		// G, C.
		for (int i = 0; i < seq.length(); i++)
			for (char c : rnaChars)
				if (seq.charAt(i) == c)
					counts[c2ind[c]]++;
		return counts;
	}

	/**
	 * Computes the k-mer counts of a sequence
	 * 
	 * @param seq
	 * @param k
	 * @return
	 */
	public int[] countKMers(String seq, int k, int[] c2ind) {
		// One bin for each of the 4^k words, and a sequence shorter than k returns all zeros. The
		// input must hold only mapped nucleotides, and callers remove 'N' (and '-' for UTRs)
		// first.
		int[] counts = new int[(int) Math.pow(4, k)];
		if (seq.length() < k)
			return counts;

		// The first window is read as a base-4 number whose least significant digit is the first
		// character.
		int curInd = 0;
		for (int i = 0; i < k; i++)
			curInd += Math.pow(4, i) * c2ind[seq.charAt(i)];
		counts[curInd]++;
		for (int i = k; i < seq.length(); i++) {
			// Sliding the window divides by 4 to drop the oldest character and adds the new one as
			// the most significant digit. With k = 2, "AUG" gives AU = 0 + 4*1 = 4, then UG = 4/4
			// + 4*2 = 9.
			curInd = curInd / 4 + (int) Math.pow(4, k - 1) * c2ind[seq.charAt(i)];
			counts[curInd]++;
		}
		return counts;
	}

	/**
	 * Inverse of the countKMers index, least significant digit first, using the A, U, G, C order;
	 * for example, index 9 with k = 2 gives 9 % 4 = 1 (U), then 2 (G), so "UG".
	 */
	public String getString(int ind, int k, int[] c2ind) {
		String s = "";
		for (int i = 0; i < k; i++) {
			switch (ind % 4) {
			case 0:
				s += "A";
				break;
			case 1:
				s += "U";
				break;
			case 2:
				s += "G";
				break;
			case 3:
				s += "C";
				break;
			}
			ind /= 4;
		}
		return s;
	}

	/**
	 * Computes a table of counts of conserved k-mers.
	 * 
	 * @param msa
	 * @param k
	 * @param c2ind
	 * @return
	 */
	public int[] countConsKMers(MultipleAlignment msa, int k, int[] c2ind) {
		// Walks alignment columns of the reference row. A column counts as conserved when every
		// informant species has the same character there; gap and 'N' columns map to -1 and
		// restart the window.
		int[] counts = new int[(int) Math.pow(4, k)];
		if (msa.getSeq().length() < k)
			return counts;

		int curInd = 0;
		boolean conserved = true;
		boolean[] cVec = new boolean[k];
		int pos = 0;
		for (int i = 0; i < msa.getSeq().length(); i++) {
			char c = msa.getSeq().charAt(i);
			if (c2ind[c] != -1) {
				// The first k - 1 characters after a restart only fill in digits and per-column
				// conservation flags in cVec; no k-mer is counted until the window is full.
				if (pos < k - 1) {
					curInd += Math.pow(4, pos) * c2ind[c];
					cVec[pos] = true;
					for (String spec : msa.getInformantSpecies())
						if (msa.getInformants().get(spec).charAt(i) != c) {
							conserved = false;
							cVec[pos] = false;
						}
					pos++;
					continue;
				} else if (pos == k) {
					curInd /= 4;
				} else {
					pos++;
				}
				// New characters enter as the most significant digit, as in countKMers, so the
				// indices here match countKMers and getString.
				curInd += Math.pow(4, k - 1) * c2ind[c];
				boolean posCons = true;
				for (String spec : msa.getInformantSpecies())
					if (msa.getInformants().get(spec).charAt(i) != c) {
						posCons = false;
					}

				conserved = posCons;
				// Shifts the conservation flags one place to the left, and a full k-mer is counted
				// only if the new column and every flag kept in cVec are conserved.
				for (int j = 0; j < k - 1; j++) {
					cVec[j] = cVec[j + 1];
					conserved &= cVec[j];
				}

				cVec[cVec.length - 1] = posCons;

				if (conserved) {
					counts[curInd]++;
				}
			} else {
				curInd = 0;
				pos = 0;
			}
		}
		return counts;
	}

	/**
	 * Returns a char-to-index map for nt (used both for RNA and DNA)
	 * 
	 * @return
	 */
	public static int[] initC2IND() {
		// The table has 255 entries, and any character not set here maps to -1. T and U share
		// index 1, so DNA and RNA text use the same indices, and both cases are accepted.
		int[] c2ind = new int[255];
		Arrays.fill(c2ind, -1);
		c2ind['A'] = 0;
		c2ind['U'] = 1;
		c2ind['T'] = 1;
		c2ind['G'] = 2;
		c2ind['C'] = 3;
		c2ind['a'] = 0;
		c2ind['u'] = 1;
		c2ind['t'] = 1;
		c2ind['g'] = 2;
		c2ind['c'] = 3;
		return c2ind;
	}

	/**
	 * Picks one random sequence for each gene, the gene being the first token
	 * of the sequence header.
	 */
	public BasicSequenceContainer pickRandomRepresentatives(BasicSequenceContainer seqs) {
		// Sequences are grouped by the first token of their header, and one member of each group
		// is kept.
		Map<String, AbstractList<BasicSequence>> map = new HashMap<String, AbstractList<BasicSequence>>();
		for (BasicSequence seq : seqs.getSequences()) {
			String geneid = seq.getHeader().split(" ")[0];
			if (!map.containsKey(geneid))
				map.put(geneid, new ArrayList<BasicSequence>());
			map.get(geneid).add(seq);
		}

		// The fixed seed 13 makes the choice repeatable for the same input.
		Random random = new Random(13);
		BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		for (String geneid : map.keySet()) {
			AbstractList<BasicSequence> list = map.get(geneid);
			outSeqs.addSequence(list.get(random.nextInt(list.size())));
		}

		return outSeqs;
	}

	public void analyzeInterSequences(int k, int minDist, int maxDist) throws IOException {
		// The alignments are loaded with these four informant species codes as the rows compared
		// for conservation.
		Set<String> usedSpecies = new HashSet<String>(Arrays.asList("9606", "10090", "9615", "10116"));
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(
				"gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",
				OutputUtilities.CompressionType.GZIP, "9606", true, usedSpecies);

		int[] c2ind = initC2IND();
		int numberOfWords = (int) Math.pow(4, k);

		System.out.println("Loading spaces...");
		BasicSequenceContainer interSeqs = new BasicSequenceContainer();
		interSeqs.readSequences("mirsyn/inter." + minDist + "." + maxDist + ".fa",
				OutputUtilities.CompressionType.UNCOMPRESSED);
		// Each gene contributes at most one spacer, and the after-sequences are sampled the same
		// way, independently.
		interSeqs = pickRandomRepresentatives(interSeqs);

		BasicSequenceContainer afterSeqs = new BasicSequenceContainer();
		afterSeqs.readSequences("mirsyn/inter." + minDist + "." + maxDist + ".after.fa",
				OutputUtilities.CompressionType.UNCOMPRESSED);
		afterSeqs = pickRandomRepresentatives(afterSeqs);

		System.out.println(interSeqs.size() + " randomly picked representative spaces");

		System.out.println("Loading UTRs...");
		Map<String, String> utrSeqs = tsp.loadSequences(getRoot() + "interactions/hsa/miRNA/TargetScan5/", "9606");

		int[] interCount = new int[numberOfWords];
		int[] interConsCount = new int[numberOfWords];
		for (BasicSequence interSeq : interSeqs.getSequences()) {
			int[] myCounts = countKMers(interSeq.getSeq().replace("N", ""), k, c2ind);
			String geneid = interSeq.getHeader().split(" ")[0];
			// Fields 3 and 4 of the space-separated header hold start and end, which matches the
			// header layout viewCommonTargets writes.
			int start = Integer.parseInt(interSeq.getHeader().split(" ")[3]);
			int end = Integer.parseInt(interSeq.getHeader().split(" ")[4]);
			MultipleAlignment ma = msas.get(geneid).slice(start, end);
			int[] myConsKMers = countConsKMers(ma, k, c2ind);

			for (int j = 0; j < myCounts.length; j++) {
				interCount[j] += myCounts[j];
				interConsCount[j] += myConsKMers[j];
			}
		}

		int[] afterCount = new int[numberOfWords];
		for (BasicSequence afterSeq : afterSeqs.getSequences()) {
			int[] myCounts = countKMers(afterSeq.getSeq().replace("N", ""), k, c2ind);
			for (int j = 0; j < myCounts.length; j++) {
				afterCount[j] += myCounts[j];
			}
		}
		// The UTR background counts every stored UTR. '-' is removed for the plain counts, while
		// the conserved counts use the full alignment of the same id.
		int[] utrCount = new int[numberOfWords];
		int[] utrConsCount = new int[numberOfWords];
		for (String id : utrSeqs.keySet()) {
			String seq = utrSeqs.get(id);
			int[] myCounts = countKMers(seq.replace("N", "").replace("-", ""), k, c2ind);
			MultipleAlignment ma = msas.get(id);
			int[] myConsKMers = countConsKMers(ma, k, c2ind);
			for (int j = 0; j < myCounts.length; j++) {
				utrCount[j] += myCounts[j];
				utrConsCount[j] += myConsKMers[j];
			}
		}

		BufferedWriter bw = OutputUtilities.openOutput("mirsyn/inter.report.txt");
		int totalInterCount = VecCalc.sum(interCount);
		int totalInterConsCount = VecCalc.sum(interConsCount);
		int totalAfterCount = VecCalc.sum(afterCount);
		int totalUTRCount = VecCalc.sum(utrCount);
		int totalUTRConsCount = VecCalc.sum(utrConsCount);
		for (int i = 0; i < utrCount.length; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < k; j++) {
				// Spells index i back into a k-mer, least significant digit first, matching
				// countKMers.
				char c = rnaChars[(i / ((int) Math.pow(4, j))) % 4];
				sb.append(c);
			}
			float interFrac = (float) interCount[i] / totalInterCount;
			float interConsFrac = (float) interConsCount[i] / totalInterConsCount;
			float afterFrac = (float) afterCount[i] / totalAfterCount;
			float utrFrac = (float) utrCount[i] / totalUTRCount;
			float utrConsFrac = (float) utrConsCount[i] / totalUTRConsCount;
			// The log2 ratios are UTR frequency over spacer frequency, so positive values mean the
			// word is rarer in spacers; utrFrac 0.02 against interFrac 0.01 gives 1. A zero count
			// gives an infinite or NaN value, not an error.
			double llr = Math.log(utrFrac / interFrac) / Math.log(2);
			double llrAfter = Math.log(utrFrac / afterFrac) / Math.log(2);
			double llrCons = Math.log(utrConsFrac / interConsFrac) / Math.log(2);
			bw.write(sb.toString() + "\t" + interCount[i] + "\t" + utrCount[i] + "\t" + interFrac + "\t" + utrFrac
					+ "\t" + llr + "\t");
			bw.write(sb.toString() + "\t" + afterCount[i] + "\t" + utrCount[i] + "\t" + afterFrac + "\t" + utrFrac
					+ "\t" + llrAfter + "\t");
			bw.write(sb.toString() + "\t" + interConsCount[i] + "\t" + utrConsCount[i] + "\t" + interConsFrac + "\t"
					+ utrConsFrac + "\t" + llrCons);
			bw.write("\n");
		}
		bw.close();
	}

	public void compareSequenceCompositions(int k) throws IOException {
		Set<String> usedSpecies = new HashSet<String>(Arrays.asList("9606", "10090", "9615", "10116"));
		int[] c2ind = initC2IND();
		int numberOfWords = (int) Math.pow(4, k);
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(
				"gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",
				OutputUtilities.CompressionType.GZIP, "9606", true, usedSpecies);
		// Cohort files from prepareSequenceCohorts plus the control set from
		// generateControlConservedSpacerSet; fields 1 and 2 of their headers are the alignment
		// start and end.
		String[] files = { "mirsyn/seq.standAlone.15.45.fa", "mirsyn/seq.interBoth.15.45.fa",
				"mirsyn/seq.interDiffer.15.45.fa", "mirsyn/seq.interSame.15.45.fa", "mirsyn/seq.inter.control.15.45.fa" };
		System.out.println("Loading UTRs...");
		Map<String, String> utrSeqs = tsp.loadSequences(getRoot() + "interactions/hsa/miRNA/TargetScan5/", "9606");

		int[][] interCount = new int[files.length][];
		int[][] interConsCount = new int[files.length][];
		BufferedWriter bwConsMotifs = OutputUtilities.openOutput("mirsyn/cons.motifs.txt");
		for (int i = 0; i < files.length; i++) {
			BasicSequenceContainer seqs = new BasicSequenceContainer();
			seqs.readSequences(files[i], OutputUtilities.CompressionType.UNCOMPRESSED);
			interCount[i] = new int[numberOfWords];
			interConsCount[i] = new int[numberOfWords];
			for (BasicSequence interSeq : seqs.getSequences()) {
				int[] myCounts = countKMers(interSeq.getSeq().replace("N", ""), k, c2ind);
				String geneid = interSeq.getHeader().split(" ")[0];
				int start = Integer.parseInt(interSeq.getHeader().split(" ")[1]);
				int end = Integer.parseInt(interSeq.getHeader().split(" ")[2]);
				MultipleAlignment ma = msas.get(geneid).slice(start, end);
				int[] myConsKMers = countConsKMers(ma, k, c2ind);
				for (int j = 0; j < myCounts.length; j++) {
					interCount[i][j] += myCounts[j];
					interConsCount[i][j] += myConsKMers[j];
					// For k > 3, every word that appears conserved in a spacer is logged with the
					// spacer header and its count.
					if (k > 3 && myConsKMers[j] > 0)
						bwConsMotifs.write(interSeq.getHeader() + "\t" + getString(j, k, c2ind) + "\t"
								+ myConsKMers[j] + "\n");
				}
			}
		}
		bwConsMotifs.close();

		int[] utrCount = new int[numberOfWords];
		int[] utrConsCount = new int[numberOfWords];
		for (String id : utrSeqs.keySet()) {
			String seq = utrSeqs.get(id);
			int[] myCounts = countKMers(seq.replace("N", "").replace("-", ""), k, c2ind);
			MultipleAlignment ma = msas.get(id);
			int[] myConsKMers = countConsKMers(ma, k, c2ind);
			for (int j = 0; j < myCounts.length; j++) {
				utrCount[j] += myCounts[j];
				utrConsCount[j] += myConsKMers[j];
			}
		}

		// The same output name as analyzeInterSequences, so whichever of the two runs last
		// overwrites the other's report.
		BufferedWriter bw = OutputUtilities.openOutput("mirsyn/inter.report.txt");
		bw.write("Kmer" + "\t" + "A" + "\t" + "U" + "\t" + "G" + "\t" + "C" + "\t" + "UTR count" + "\t" + "UTR frac."
				+ "\t" + "UTR cons. frac.");
		for (int i = 0; i < files.length; i++) {
			bw.write("\t" + files[i] + " count");
			bw.write("\t" + files[i] + " frac");
			bw.write("\t" + files[i] + " LLR");
			bw.write("\t" + files[i] + " cons. count");
			bw.write("\t" + files[i] + " cons. frac");
			bw.write("\t" + files[i] + " cons. LLR");
		}
		bw.write("\n");

		int[] totalInterCount = new int[files.length];
		int[] totalInterConsCount = new int[files.length];
		for (int i = 0; i < files.length; i++) {
			totalInterCount[i] = VecCalc.sum(interCount[i]);
			totalInterConsCount[i] = VecCalc.sum(interConsCount[i]);
		}
		int totalUTRCount = VecCalc.sum(utrCount);
		int totalUTRConsCount = VecCalc.sum(utrConsCount);
		for (int i = 0; i < utrCount.length; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < k; j++) {
				char c = rnaChars[(i / ((int) Math.pow(4, j))) % 4];
				sb.append(c);
			}
			float utrFrac = (float) utrCount[i] / totalUTRCount;
			// Unlike utrFrac, this is the conserved share of the word's own occurrences. A word
			// seen 200 times in UTRs with 50 conserved gives 0.25; if a cohort has 5 of 10
			// conserved, llrCons is log2(0.5 / 0.25) = 1.
			float utrConsFrac = (float) utrConsCount[i] / utrCount[i];
			bw.write(sb.toString());
			// Adds the word's own A, U, G and C composition as separate columns.
			int[] cCounts = getCharCounts(sb.toString(), c2ind);
			for (int cCount : cCounts)
				bw.write("\t" + cCount);
			bw.write("\t" + utrCount[i] + "\t" + utrFrac + "\t" + utrConsFrac);
			for (int j = 0; j < interCount.length; j++) {
				float interFrac = (float) interCount[j][i] / totalInterCount[j];
				float interConsFrac = (float) interConsCount[j][i] / interCount[j][i];
				// Here the ratio is cohort over UTR, the reverse of the direction used in
				// analyzeInterSequences.
				double llr = Math.log(interFrac / utrFrac) / Math.log(2);
				double llrCons = Math.log(interConsFrac / utrConsFrac) / Math.log(2);
				bw.write("\t" + interCount[j][i] + "\t" + interFrac + "\t" + llr + "\t" + interConsCount[j][i] + "\t"
						+ interConsFrac + "\t" + llrCons);
			}
			bw.write("\n");
		}
		bw.close();
	}

	public int[] getCharCounts(String str, int[] c2ind) {
		int[] cCounts = new int[4];
		// Reads the string's bytes and skips 'N'. Every other byte must be a mapped nucleotide,
		// because an unmapped one gives index -1 and throws ArrayIndexOutOfBoundsException.
		for (byte c : str.getBytes())
			if ((char) c != 'N')
				cCounts[c2ind[c]]++;
		return cCounts;
	}

	public void prepareCombinedFastaFile() throws IOException {
		BasicSequenceContainer shortSeqs = new BasicSequenceContainer();
		shortSeqs.readSequences("mirsyn/inter.15.45.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer longSeqs = new BasicSequenceContainer();
		longSeqs.readSequences("mirsyn/inter.15.45.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		BufferedWriter bwFasta = OutputUtilities.openOutput("mirsyn/inter.combined.fa");
		BufferedWriter bwShortIds = OutputUtilities.openOutput("mirsyn/inter.combined.shortIDs.txt");
		BufferedWriter bwBackground = OutputUtilities.openOutput("mirsyn/inter.combined.bg.txt");

		// Sequences are renamed Short1, Short2, ... and Long1, Long2, ..., and the counter is
		// reset so each prefix starts at 1. Short ids are listed separately, and the background
		// file lists every id.
		int count = 0;
		for (BasicSequence shortSeq : shortSeqs.getSequences()) {
			String id = "Short" + (++count);
			bwFasta.write(">" + id + "\n");
			bwFasta.write(shortSeq.getSeq() + "\n");
			bwShortIds.write(id + "\n");
			bwBackground.write(id + "\n");
		}

		count = 0;
		for (BasicSequence longSeq : longSeqs.getSequences()) {
			String id = "Long" + (++count);
			bwFasta.write(">" + id + "\n");
			bwFasta.write(longSeq.getSeq() + "\n");
			bwBackground.write(id + "\n");
		}
		bwFasta.close();
		bwShortIds.close();
		bwBackground.close();
	}

	/**
	 * Analyzes the miRNA-miRNA common targeting network. Exports it to cytoscape
	 * SIF file with significance edge attribute and other node attributes.
	 * 
	 * @param minCommonTargets
	 *            the minimal number of common targets in both common targeting
	 *            significance file and SIF file.
	 * @param sigThres
	 *            the p-value threshold for common targeting
	 * @throws IOException
	 *             in case of read/write errors
	 */
	public void analyzeCommonTargetingNetwork(int minCommonTargets, float sigThres) throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, true);
		SimilarityMatrix<String> sigCons50 = new SimilarityMatrix<String>();
		sigCons50.readTabDelimited("mirsyn/conserved.cons50.sig.txt");
		SimilarityMatrix<String> countCons50 = new SimilarityMatrix<String>();
		countCons50.readTabDelimited("mirsyn/conserved.cons50.count.txt");
		SimilarityMatrix<String> expCons50 = new SimilarityMatrix<String>();
		expCons50.readTabDelimited("mirsyn/conserved.cons50.exp.txt");
		BufferedWriter bw = OutputUtilities.openOutput("mirsyn/common.targeting.sif");
		BufferedWriter bwNOA = OutputUtilities.openOutput("mirsyn/common.targeting.noa");
		BufferedWriter bwEDA = OutputUtilities.openOutput("mirsyn/common.targeting.eda");
		InteractionMap im = new InteractionMap("-");
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (int i = 0; i < sigCons50.size(); i++) {
			String mir1 = sigCons50.getObject(i);
			for (int j = i + 1; j < sigCons50.size(); j++) {
				String mir2 = sigCons50.getObject(j);
				float count = countCons50.getSimilarity(i, j);
				float sig = sigCons50.getSimilarity(i, j);
				// An edge needs at least minCommonTargets proximal pairs and significance no
				// higher than sigThres. The edge attribute is -log10(sig), so 0.001 gives 3 and a
				// significance of 0 gives Infinity.
				if (count >= minCommonTargets && sig <= sigThres) {
					// Only miRNAs with at least one edge enter im, so node attributes are written
					// just for connected miRNAs.
					im.addInteractionSource(mir1, mir2, source, false, "");
					bw.write(mir1 + "\tpp\t" + mir2 + "\n");
					bwEDA.write(mir1 + " (pp) " + mir2 + "\t" + count + "\t" + (-Math.log(sig) / Math.log(10)) + "\n");
				}
			}
		}
		// The node attribute loop below writes, for each connected miRNA, its conserved target
		// count, its non-conserved target count and its number of edges.
		bw.close();

		// Writing node attributes
		for (Interactor n : im.getNodes())
			bwNOA.write(n.getIdentifier() + "\t" + dbs[0].getTargets(n.getIdentifier()).size() + "\t"
					+ dbs[1].getTargets(n.getIdentifier()).size() + "\t" + n.getConnectingEdges().size() + "\n");
		bwNOA.close();
		bwEDA.close();
	}

	/**
	 * Prepares sequence cohorts of stand alone spaces, intra- and inter-site
	 * spaces.
	 * 
	 * @param min
	 *            the minimum size of the space
	 * @param max
	 *            the maximum size of the space
	 * @throws IOException
	 *             in case of read errors
	 */
	public void prepareSequenceCohorts(int min, int max) throws IOException {
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB[] dbs = loadTargetScan5(human, domain, true);
		MiRNATargetDB conserved = dbs[0];

		BufferedWriter bwStandAlone = OutputUtilities.openOutput("mirsyn/seq.standAlone." + min + "." + max + ".fa");
		BufferedWriter bwInterSame = OutputUtilities.openOutput("mirsyn/seq.interSame." + min + "." + max + ".fa");
		BufferedWriter bwInterDiffer = OutputUtilities.openOutput("mirsyn/seq.interDiffer." + min + "." + max + ".fa");
		BufferedWriter bwInterBoth = OutputUtilities.openOutput("mirsyn/seq.interBoth." + min + "." + max + ".fa");
		Map<String, String> map2seq = tsp.loadSequences(getRoot() + "interactions/hsa/miRNA/TargetScan5/", "9606");
		for (String id : map2seq.keySet()) {
			String seq = map2seq.get(id).replace("-", "");
			// UTRs shorter than 50 after gap removal, and UTRs with no conserved prediction, are
			// skipped.
			if (seq.length() < 50 || !conserved.containsTarget(id))
				continue;
			AbstractList<Integer> poses = new ArrayList<Integer>();
			AbstractList<Integer> msaposes = new ArrayList<Integer>();
			AbstractList<String> mirnas = new ArrayList<String>();
			for (String mir : conserved.getMiRNAs(id)) {
				MiRNATargetSiteInfo siteInfo = conserved.getSiteInfo(mir, id);
				for (int k = 0; k < siteInfo.getSitePositions().size(); k++) {
					int pos = siteInfo.getSitePositions().get(k);
					// The first score value of each site is used as its alignment coordinate in
					// the FASTA headers that later methods slice alignments with.
					int msapos = (int) siteInfo.getSiteScores().get(k)[0];
					poses.add(pos);
					msaposes.add(msapos);
					mirnas.add(mir);
				}
			}
			float[] posArr = ListCalc.getFloatArr(poses);
			// posArr is then read in sorted order, and ranks[i] looks up the miRNA and alignment
			// coordinate that belong to posArr[i].
			int[] ranks = VecCalc.sortWithRanks(posArr);
			int prevPos = -1;
			int prevMSAPos = -1;
			String prevMir = null;
			for (int i = 0; i < posArr.length; i++) {
				int pos = (int) posArr[i];
				String mir = mirnas.get(ranks[i]);
				int msapos = msaposes.get(ranks[i]);
				// Sites before position 50 produce no output but still become the previous site
				// for the next one.
				if (pos >= 50) {
					// A site is stand-alone when it is the first site or lies more than max + 10
					// past the previous one. With max = 45, a gap of 56 is stand-alone; with min =
					// 15, a gap of 30 gives a spacer, and a gap of 10 gives nothing.
					if (prevPos == -1 || pos - prevPos > max + 10) {
						// stand alone
						bwStandAlone.write(">" + id + " " + Math.max(msapos - max, 30) + " " + (msapos - 1) + " "
								+ mir + "\n");
						// The stand-alone window is the up to max positions before the site, never
						// starting before position 30, and it ends one position before the site.
						bwStandAlone.write(seq.substring(Math.max(pos - max, 30), pos - 1) + "\n");
					} else {
						if (pos - prevPos >= min && pos - prevPos <= max) {
							// The spacer runs from 7 past the previous site to one before the
							// current site; previous 100 and current 130 give seq[107, 129).
							String part = seq.substring(prevPos + 7, pos - 1);
							// Spacers between different miRNAs and between repeat sites of the
							// same miRNA go to separate files, and interBoth receives both kinds.
							if (!mir.equals(prevMir)) {
								bwInterDiffer.write(">" + id + " " + (prevMSAPos + 7) + " " + (msapos - 1) + " "
										+ prevMir + " " + mir + "\n");
								bwInterDiffer.write(part + "\n");
							} else {
								bwInterSame.write(">" + id + " " + (prevMSAPos + 7) + " " + (msapos - 1) + " "
										+ prevMir + " " + mir + "\n");
								bwInterSame.write(part + "\n");
							}
							bwInterBoth.write(">" + id + " " + (prevMSAPos + 7) + " " + (msapos - 1) + " " + prevMir
									+ " " + mir + "\n");
							bwInterBoth.write(part + "\n");
						}
					}
				}
				// The previous site is updated for every site, including those that produced no
				// output.
				prevPos = pos;
				prevMSAPos = msapos;
				prevMir = mir;
			}
		}
		bwStandAlone.close();
		bwInterSame.close();
		bwInterDiffer.close();
		bwInterBoth.close();
	}

	public static Map<String, Integer> initDi2Ind() {
		Map<String, Integer> di2ind = new HashMap<String, Integer>();
		int count = 0;
		// The index is 4 * first + second in rnaChars order, so "AA" is 0 and "UG" is 1*4 + 2 = 6,
		// matching the header labels plotConservationInRegion writes.
		for (char ch1 : rnaChars)
			for (char ch2 : rnaChars)
				di2ind.put(ch1+""+ch2, count++);
		return di2ind;
	}
	
	/**
	 * Analyzes conservation level and character composition depending on the
	 * position within the spacer region.
	 * 
	 * @param bins
	 *            the number of equal bins per region
	 * @throws IOException
	 */
	public void plotConservationInRegion(int bins) throws IOException {
		int[] c2ind = initC2IND();
		Map<String,Integer> di2ind = initDi2Ind();
		// Conservation in this method is judged against these three informant species codes.
		Set<String> usedSpecies = new HashSet<String>(Arrays.asList("10090", "9615", "10116"));
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(
				"gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",
				OutputUtilities.CompressionType.GZIP, "9606", true, usedSpecies);
		String[] files = { "mirsyn/seq.standAlone.15.45.fa", "mirsyn/seq.interBoth.15.45.fa",
				"mirsyn/seq.interDiffer.15.45.fa", "mirsyn/seq.interSame.15.45.fa", "mirsyn/seq.inter.control.15.45.fa" };

		BufferedWriter bwConsInBins = OutputUtilities.openOutput("mirsyn/cons.bins.txt");
		BufferedWriter bwCharsInBins = OutputUtilities.openOutput("mirsyn/cons.chars.bins.txt");
		BufferedWriter bwConsCharsInBins = OutputUtilities.openOutput("mirsyn/cons.conschars.bins.txt");
		BufferedWriter bwDiInBins = OutputUtilities.openOutput("mirsyn/cons.di.bins.txt");
		BufferedWriter bwConsDiInBins = OutputUtilities.openOutput("mirsyn/cons.consdi.bins.txt");
		for (int i = 0; i < files.length; i++) {
			int sumSpacerLengths = 0;
			int countSpacers = 0;
			BasicSequenceContainer seqs = new BasicSequenceContainer();
			seqs.readSequences(files[i], OutputUtilities.CompressionType.UNCOMPRESSED);
			int[] consCounts = new int[bins];
			int[] totalCounts = new int[bins];
			int[] totalDiCounts = new int[bins];
			int[][] charCounts = new int[bins][4];
			int[][] consCharCounts = new int[bins][4];
			int[][] diCounts = new int[bins][16];
			int[][] consDiCounts = new int[bins][16];
			for (BasicSequence interSeq : seqs.getSequences()) {
				String geneid = interSeq.getHeader().split(" ")[0];
				int start = Integer.parseInt(interSeq.getHeader().split(" ")[1]);
				int end = Integer.parseInt(interSeq.getHeader().split(" ")[2]);
				// Spacers shorter than bins are skipped, which keeps binSize at least 1.
				if (end - start < bins)
					continue;
				countSpacers++;
				sumSpacerLengths += end - start;
				MultipleAlignment ma = msas.get(geneid);
				// binSize uses integer division, and leftover columns go to the last bin. Length
				// 23 with 10 bins gives binSize 2, and offsets 20 to 22 map to bins 10, 10 and 11,
				// which are clamped to 9.
				int binSize = (end - start) / bins;
				char prevC = 'N';
				boolean prevCons = false;
				for (int pos = start; pos < end; pos++) {
					char c = ma.getSeq().charAt(pos);
					// 'N' breaks the dinucleotide chain, while '-' is skipped without resetting
					// prevC, so a dinucleotide can span a gap.
					if (c == 'N') {
						prevC = c;
						continue;
					}
					if (c == '-')
						continue;
					int bin = (pos - start) / binSize;
					if (bin >= bins)
						bin = bins - 1;
					charCounts[bin][c2ind[c]]++;
					boolean isCons = ma.isConserved(pos,usedSpecies);
					if (isCons) {
						consCounts[bin]++;
						consCharCounts[bin][c2ind[c]]++;
					}
					totalCounts[bin]++;
					if (prevC != 'N') {
						String di = String.valueOf(prevC) + String.valueOf(c);
						int diInd = di2ind.get(di);
						diCounts[bin][diInd]++;
						// A dinucleotide counts as conserved only when both of its columns are
						// conserved.
						if (prevCons && isCons) {
							consDiCounts[bin][diInd]++;
						}
						totalDiCounts[bin]++; 
					}
					prevCons = isCons;
					prevC = c;
				}
			}
			// Each cohort line starts with the spacer count and mean spacer length, and the
			// per-bin conserved fractions follow on the same line.
			bwConsInBins.write(files[i] + "\t" + countSpacers + "\t"
					+ (((float) sumSpacerLengths) / countSpacers));
			bwCharsInBins.write(files[i] + "\t" + countSpacers + "\t"
					+ (((float) sumSpacerLengths) / countSpacers));
			bwConsCharsInBins.write(files[i] + "\t" + countSpacers + "\t"
					+ (((float) sumSpacerLengths) / countSpacers));
			bwDiInBins.write(files[i]);
			bwConsDiInBins.write(files[i]);
			for (int l = 0; l < rnaChars.length; l++)
				for (int m = 0; m < rnaChars.length; m++) {
					bwDiInBins.write("\t" + rnaChars[l] + rnaChars[m]);
					bwConsDiInBins.write("\t" + rnaChars[l] + rnaChars[m]);
				}
			bwDiInBins.write("\n");
			bwConsDiInBins.write("\n");
			for (int j = 0; j < bins; j++) {
				// Each fraction is divided by the bin's total character count, the conserved
				// character fractions included; an empty bin gives NaN.
				float frac = ((float) consCounts[j]) / totalCounts[j];
				bwConsInBins.write("\t" + frac);
				bwDiInBins.write(String.valueOf(j));
				bwConsDiInBins.write(String.valueOf(j));
				for (int k = 0; k < 4; k++) {
					float fracChar = ((float) charCounts[j][k]) / totalCounts[j];
					bwCharsInBins.write("\t" + fracChar);
					float fracConsChar = ((float) consCharCounts[j][k]) / totalCounts[j];
					bwConsCharsInBins.write("\t" + fracConsChar);
				}
				for (int k = 0; k < 16; k++) {
					// The dinucleotide files get a 16-label header row per cohort and then one row
					// per bin, each divided by that bin's dinucleotide total.
					bwDiInBins.write("\t" + ((float) diCounts[j][k]) / totalDiCounts[j]);
					bwConsDiInBins.write("\t" + ((float) consDiCounts[j][k]) / totalDiCounts[j]);
				}
				bwDiInBins.write("\n");
				bwConsDiInBins.write("\n");
			}
			bwConsInBins.write("\n");
			bwCharsInBins.write("\n");
			bwConsCharsInBins.write("\n");
			bwDiInBins.write("\n");
			bwConsDiInBins.write("\n");
		}
		bwConsInBins.close();
		bwCharsInBins.close();
		bwConsCharsInBins.close();
		bwDiInBins.close();
		bwConsDiInBins.close();
	}

	/**
	 * Adds a miRNA to a seed-mismatch resulting from modification of a family
	 * 
	 * @param mer
	 *            the mer to look for
	 * @param name
	 *            name of modification
	 * @param seed2fam
	 *            the map to update
	 * @throws IOException
	 */
	public void addToSeed2Family(String mer, String name, Map<String, Set<String>> seed2fam) throws IOException {
		// A TreeSet keeps each word's variant names sorted and free of duplicates when several
		// families produce the same word.
		if (!seed2fam.containsKey(mer))
			seed2fam.put(mer, new TreeSet<String>());
		seed2fam.get(mer).add(name);
	}

	/**
	 * Checks conservation around miRNA sites on the targets
	 * 
	 * @throws IOException
	 */
	public void checkConservationCorrespondingToMirnas() throws IOException {
		Set<String> usedSpecies = new HashSet<String>(Arrays.asList("10090", "9615", "10116"));
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(
				"gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",
				OutputUtilities.CompressionType.GZIP, "9606", true, usedSpecies);
		Map<String, Set<String>> seed2fam = new HashMap<String, Set<String>>();
		// Each family's 7-character seed is the RNA reverse complement of column 1. Variants
		// substitute or prepend at the start and substitute or append at the end; for example,
		// seed GCAUCAU gives "A+6m" ACAUCAU and "a1" CAUCAUA.
		for (String[] row : OutputUtilities.readStringTable("W:\\researcher\\TS\\human\\miR_Family_Info.txt", false)) {
			String fam = row[0];
			String seed = AnalyzeTissueConservation.getRNAReverseComplement(row[1]);
			if (seed.charAt(0) != 'A')
				addToSeed2Family("A" + seed.substring(1), fam + " A+6m", seed2fam);
			if (seed.charAt(0) != 'U')
				addToSeed2Family("U" + seed.substring(1), fam + " U+6m", seed2fam);
			if (seed.charAt(0) != 'G')
				addToSeed2Family("G" + seed.substring(1), fam + " G+6m", seed2fam);
			if (seed.charAt(0) != 'C')
				addToSeed2Family("C" + seed.substring(1), fam + " C+6m", seed2fam);
			addToSeed2Family(seed.substring(1) + "A", fam + " a1", seed2fam);
			addToSeed2Family(seed.substring(1) + "U", fam + " u1", seed2fam);
			addToSeed2Family(seed.substring(1) + "G", fam + " g1", seed2fam);
			addToSeed2Family(seed.substring(1) + "C", fam + " c1", seed2fam);
			if (seed.charAt(6) != 'G')
				addToSeed2Family(seed.substring(0, 6) + "G", fam + " o6m+G", seed2fam);
			if (seed.charAt(6) != 'C')
				addToSeed2Family(seed.substring(0, 6) + "C", fam + " o6m+C", seed2fam);
			if (seed.charAt(6) != 'U')
				addToSeed2Family(seed.substring(0, 6) + "U", fam + " o6m+U", seed2fam);
			if (seed.charAt(6) != 'A')
				addToSeed2Family(seed.substring(0, 6) + "A", fam + " o6m+A", seed2fam);
			addToSeed2Family("A" + seed.substring(0, 6), fam + " A+o6m", seed2fam);
			addToSeed2Family("U" + seed.substring(0, 6), fam + " U+o6m", seed2fam);
			addToSeed2Family("G" + seed.substring(0, 6), fam + " G+o6m", seed2fam);
			addToSeed2Family("C" + seed.substring(0, 6), fam + " C+o6m", seed2fam);
			addToSeed2Family(seed, fam, seed2fam);
		}
		BufferedWriter bwOverlap = OutputUtilities.openOutput("mirsyn/cons.mirnaoverlap.sites.txt");
		BufferedWriter bwNoOverlap = OutputUtilities.openOutput("mirsyn/cons.nonmirna.sites.txt");
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB conserved = loadTargetScan5(human, domain, false)[0];
		Map<String, Integer> appearCount = new TreeMap<String, Integer>();
		Map<String, Integer> consCount = new TreeMap<String, Integer>();
		Map<String, Integer> consMirOverlapCount = new TreeMap<String, Integer>();
		for (String id : msas.keySet()) {
			MultipleAlignment msa = msas.get(id);
			// Alignments shorter than 30 columns are skipped, and scanning starts at column 30.
			if (msa.getSeq().length() < 30)
				continue;
			int nextSitePos = -1;
			AbstractList<Float> poses = new ArrayList<Float>();
			// Site coordinates come from the first score value, as in prepareSequenceCohorts, and
			// are sorted so the iterator advances through them in order.
			for (String mir : conserved.getMiRNAs(id)) {
				MiRNATargetSiteInfo siteInfo = conserved.getSiteInfo(mir, id);
				for (float[] scores : siteInfo.getSiteScores())
					poses.add(scores[0]);
			}
			Collections.sort(poses);
			if (poses.isEmpty())
				nextSitePos = Integer.MAX_VALUE;
			else
				nextSitePos = (int) (float) poses.get(0);
			Iterator<Float> posIter = poses.iterator();
			int prevSitePos = -1;
			int noGapPos = msa.getSeq().substring(0, 30).replace("-", "").length();
			for (int pos = 30; pos < msa.getSeq().length(); pos++) {
				boolean mirOverlap = false;
				// Advances until nextSitePos is at or after pos, leaving prevSitePos as the last
				// site start before pos.
				while (nextSitePos < pos) {
					prevSitePos = nextSitePos;
					if (posIter.hasNext())
						nextSitePos = (int) (float) posIter.next();
					else
						nextSitePos = Integer.MAX_VALUE;
				}
				// A word overlaps a site if it starts within 7 columns after a site start (site at
				// 100 covers 100 to 106) or if its column span reaches past the next site start.
				if (prevSitePos != -1 && pos < prevSitePos + 7)
					mirOverlap = true;
				int seedSpan = 0;
				int seen = 0;
				String mer = "";
				// Collects 7 non-gap characters. seedSpan counts the columns used, gaps included,
				// and the scan of this alignment ends once fewer than 7 characters remain.
				while (seen < 7 && pos + seedSpan < msa.getSeq().length()) {
					char c = msa.getSeq().charAt(pos + seedSpan);
					if (c != '-') {
						seen++;
						mer = mer + c;
					}
					seedSpan++;
				}
				if (seen < 7)
					break;
				if (pos + seedSpan > nextSitePos) {
					mirOverlap = true;
				}
				boolean isCons = true;
				// The word is conserved only if every informant matches the reference in every
				// column of its span, gap columns included.
				for (int k = 0; k < seedSpan; k++) {
					char c = msa.getSeq().charAt(pos + k);
					for (String species : usedSpecies)
						if (msa.getInformants().get(species).charAt(pos + k) != c) {
							isCons = false;
							break;
						}
					if (!isCons)
						break;
				}
				if (isCons) {
					if (!mirOverlap) {
						bwNoOverlap.write(id + "\t" + mer + "\t" + noGapPos + "\t" + pos + "\n");
						if (!consCount.containsKey(mer))
							consCount.put(mer, 1);
						else
							consCount.put(mer, consCount.get(mer) + 1);
					} else {
						bwOverlap.write(id + "\t" + mer + "\t" + noGapPos + "\t" + pos + "\n");
						if (!consMirOverlapCount.containsKey(mer))
							consMirOverlapCount.put(mer, 1);
						else
							consMirOverlapCount.put(mer, consMirOverlapCount.get(mer) + 1);
					}
				}
				// Every word is counted here whether or not it is conserved, so the fractions
				// below are conserved occurrences over all occurrences.
				if (!appearCount.containsKey(mer))
					appearCount.put(mer, 1);
				else
					appearCount.put(mer, appearCount.get(mer) + 1);
				// noGapPos tracks the ungapped reference coordinate of pos; it starts at the
				// number of non-gap characters in the first 30 columns.
				if (msa.getSeq().charAt(pos) != '-')
					noGapPos++;
			}
		}
		bwOverlap.close();
		bwNoOverlap.close();
		BufferedWriter bw = OutputUtilities.openOutput("mirsyn/cons.nonmirna.txt");
		for (String mer : consCount.keySet()) {
			float fracCons = ((float) consCount.get(mer) / appearCount.get(mer));
			// A word that matches no seed variant prints "null" in the family column, from string
			// concatenation of a null set.
			bw.write(mer + "\t" + consCount.get(mer) + "\t" + seed2fam.get(mer) + "\t" + appearCount.get(mer) + "\t"
					+ fracCons + "\n");
		}
		bw.close();
		bw = OutputUtilities.openOutput("mirsyn/cons.mirnaoverlap.txt");
		for (String mer : consMirOverlapCount.keySet()) {
			float fracCons = ((float) consMirOverlapCount.get(mer) / appearCount.get(mer));
			bw.write(mer + "\t" + consMirOverlapCount.get(mer) + "\t" + seed2fam.get(mer) + "\t" + fracCons + "\n");
		}
		bw.close();
	}

	/**
	 * Generates a set of control spacers between pairs of conserved sites
	 * listed in cons.nonmirna.sites, with distances in the supplied range.
	 * 
	 * @throws IOException
	 */
	public void generateControlConservedSpacerSet(int minDist, int maxDist) throws IOException {
		BufferedReader br = OutputUtilities.openInput("mirsyn/cons.nonmirna.sites.txt");
		Map<String, SortedMap<Integer, String>> map2seed = new HashMap<String, SortedMap<Integer, String>>();
		Map<String, SortedMap<Integer, Integer>> map2msaPos = new HashMap<String, SortedMap<Integer, Integer>>();
		String[] toks = new String[4];
		// Each line gives an id, a word, an ungapped position and an alignment column, and both
		// maps are keyed by the ungapped position; a repeated position overwrites the earlier
		// entry.
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (!map2seed.containsKey(toks[0])) {
				map2seed.put(toks[0], new TreeMap<Integer, String>());
				map2msaPos.put(toks[0], new TreeMap<Integer, Integer>());
			}
			map2seed.get(toks[0]).put(Integer.parseInt(toks[2]), toks[1]);
			map2msaPos.get(toks[0]).put(Integer.parseInt(toks[2]), Integer.parseInt(toks[3]));
		}

		BufferedWriter bwInterControls = OutputUtilities.openOutput("mirsyn/seq.inter.control." + minDist + "."
				+ maxDist + ".fa");
		Random random = new Random();

		Set<String> usedSpecies = new HashSet<String>(Arrays.asList("10090", "9615", "10116"));
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(
				"gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",
				OutputUtilities.CompressionType.GZIP, "9606", true, usedSpecies);

		int buildSeqs = 0;
		nextId: for (String id : map2seed.keySet()) {
			MultipleAlignment msa = msas.get(id);
			SortedMap<Integer, String> pos2seed = map2seed.get(id);
			SortedMap<Integer, Integer> pos2msaPos = map2msaPos.get(id);
			AbstractList<Integer> posList = new ArrayList<Integer>(pos2seed.keySet());
			// curMin moves to 7 past each chosen second word, so sampled spacers for a gene never
			// overlap; scanning starts at 30.
			int curMin = 30;
			for (int i = 0; i < posList.size(); i++) {
				int pos1 = posList.get(i);
				if (pos1 < curMin)
					continue;
				AbstractList<Integer> possiblePoses = new ArrayList<Integer>();
				int pos2;
				// The positions come from sorted TreeMap keys, so the loop can stop at the first
				// distance above maxDist; candidates lie in [minDist, maxDist].
				for (int j = i + 1; j < posList.size(); j++) {
					pos2 = posList.get(j);
					if (pos2 - pos1 < minDist)
						continue;
					if (pos2 - pos1 > maxDist)
						break;
					possiblePoses.add(pos2);
				}
				if (!possiblePoses.isEmpty()) {
					// The Random is unseeded, so the sampled pairs change from run to run.
					int chosen = possiblePoses.get(random.nextInt(possiblePoses.size()));

					curMin = chosen + 7;
					int firstSpacerPos = pos2msaPos.get(pos1);
					int seen = 0;
					// Steps over 7 non-gap columns from the first word's alignment column to reach
					// the spacer start.
					while (seen < 7) {
						if (msa.getSeq().charAt(firstSpacerPos) != '-')
							seen++;
						firstSpacerPos++;
					}
					int lastSpacerPos = pos2msaPos.get(chosen) - 1;
					bwInterControls.write(">" + id + " " + firstSpacerPos + " " + lastSpacerPos + " "
							+ pos2seed.get(pos1) + " " + pos2seed.get(chosen) + "\n");
					// The substring end excludes lastSpacerPos, and gap characters are removed
					// from the written spacer.
					bwInterControls.write(msa.getSeq().substring(firstSpacerPos, lastSpacerPos).replace("-", "") + "\n");
					buildSeqs++;
					// Once more than 100 sequences exist, each remaining gene stops after writing
					// one pair, because the counter is never reset.
					if (buildSeqs > 100)
						continue nextId;

				}

			}
		}
		System.out.println("Sampled " + buildSeqs + " control sequences");
		bwInterControls.close();
	}

	public static final void main(String[] args) throws IOException {
		// The family names are lower-cased in place, and studiedMirs shares that array; the call
		// below needs only the bin count of 10.
		AbstractList<String> allMirList = OutputUtilities.readIds(getRoot() + "expression/multi/cons_families.txt");
		String[] allMirs = new String[allMirList.size()];
		allMirList.toArray(allMirs);
		String[] studiedMirs = allMirs;
		for (int i = 0; i < studiedMirs.length; i++)
			studiedMirs[i] = studiedMirs[i].toLowerCase();
		AnalyzeTargetingSynergy script = new AnalyzeTargetingSynergy();
		script.plotConservationInRegion(10);
	}
}
