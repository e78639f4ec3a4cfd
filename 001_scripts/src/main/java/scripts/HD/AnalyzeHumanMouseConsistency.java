package scripts.HD;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.PowTransformation;
import edu.mitetix.compbio.expression.SOFTFileReader;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.Stat;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * This class is responsible for the analysis involving several human and mouse
 * HD expression studies.
 * 
 */
public class AnalyzeHumanMouseConsistency extends ScriptBase {
	int studyCount = 0;

	Species[] species = null;

	ExtendedDataMatrix[] data = null;

	float[][] tScores = null;

	float[][] ratios = null;

	float[][] pValues = null;

	/**
	 * Study titles, which become the column titles of the unified matrices.
	 */
	String[] name = null;

	String[] platform = null;

	TaxonomyUniverse tu = new TaxonomyUniverse();

	Map<String, String> humanEns2mouseEns = null;

	Map<String, Set<String>> mouseEns2humanEns = null;

	Map<String, Set<String>> u1332Ens = null;

	Map<String, String> u1332LL = null;

	Map<String, String> humanEns2LL = null;

	Map<String, Set<String>> u742Ens = null;

	Map<String, Set<String>> u742HumanEns = null;

	Map<String, Set<String>> u4302HumanEns = null;

	Map<String, Set<String>> u430Plus2HumanEns = null;

	Map<String, Set<String>> u4302Ens = null;

	Map<String, Set<String>> u430Plus2Ens = null;

	SimilarityMatrix<String> corrMat = null;

	SimilarityMatrix<String> pValueMat = null;

	/**
	 * Union of all studies' IDs after mapping; these are the rows of the unified matrices.
	 */
	Set<String> allIds = new HashSet<String>();

	Set<String> coreLLs = new HashSet<String>();

	// Number of control and htt samples for each study.
	int[][] studyCounts = null;

	ExtendedDataMatrix walker = null;

	/**
	 * This function is responsible for loading in all resources and study data
	 * into main memory
	 * 
	 * @throws IOException
	 */
	private void initAll() throws IOException {
		// Load in translation tables. Many of these are non-unique relations.
		humanEns2mouseEns = TranslationUtilities
				.loadMapping(getRoot()
						+ "homology/Ensembl/Human_Mouse.homologs.ensembl.txt",
						" ");
		// Reads the same file in reverse, from column 2 to column 1, so that one mouse ID can
		// collect several human IDs.
		mouseEns2humanEns = TranslationUtilities.loadMultiMapping(getRoot()
				+ "homology/Ensembl/Human_Mouse.homologs.ensembl.txt", " ", 2,
				1);
		u1332Ens = TranslationUtilities.loadMultiMapping(getRoot()
				+ "conversion/hsa/HGU133A2_Affy2Ens45s.txt");
		u1332LL = TranslationUtilities.loadMapping(getRoot()
				+ "conversion/hsa/HG-U133A_annot.txt", "\t", 1, 3);
		humanEns2LL = TranslationUtilities
				.loadMapping(getRoot() + "conversion/hsa/Ens45s2Gene.txt");
		u742Ens = TranslationUtilities.loadMultiMapping(getRoot()
				+ "conversion/mmu/MGU74A2_Affy2Ens45s.txt");
		u4302Ens = TranslationUtilities.loadMultiMapping(getRoot()
				+ "conversion/mmu/MGU430A2_Affy2Ens45s.txt");
		u430Plus2Ens = TranslationUtilities.loadMultiMapping(getRoot()
				+ "conversion/mmu/MGU430Plus22Ens47s.txt");
		// Chains probe-to-mouse-Ensembl with mouse-to-human-Ensembl, giving each mouse probe a set
		// of human Ensembl IDs.
		u742HumanEns = TranslationUtilities.buildMultiPipe(u742Ens,
				mouseEns2humanEns);
		u4302HumanEns = TranslationUtilities.buildMultiPipe(u4302Ens,
				mouseEns2humanEns);
		u430Plus2HumanEns = TranslationUtilities.buildMultiPipe(u430Plus2Ens,
				mouseEns2humanEns);

		// Load in list of experiments to process.
		BufferedReader keyReader = OutputUtilities.openInput(getRoot()
				+ "expression/hsa/HD/HDExps.txt");
		// The first line holds the number of studies and sizes every per-study array. The key file
		// must not list more non-comment rows than this.
		studyCount = Integer.parseInt(keyReader.readLine().trim());
		species = new Species[studyCount];
		data = new ExtendedDataMatrix[studyCount];
		tScores = new float[studyCount][];
		pValues = new float[studyCount][];
		ratios = new float[studyCount][];
		name = new String[studyCount];
		platform = new String[studyCount];
		studyCounts = new int[studyCount][2];

		keyReader.readLine(); // Skip col descriptor.

		int lineK = 0;
		// Each row must be non-empty, since its first character is read. Comment rows do not use
		// up an index, so study indices stay contiguous.
		for (String line = keyReader.readLine(); line != null; line = keyReader
				.readLine()) {
			// Skip comments
			if (line.charAt(0) == '#')
				continue;

			processExperimentData(lineK++, line);
		}
		keyReader.close();
	}

	/**
	 * Merge and map all data into a unified dataset. The default set of columns
	 * includes the raw p-value, t-score and ratio for each study.
	 * 
	 */
	public void buildUnifiedDataset() throws IOException {
		initAll();

		// Build all Ensembl ID set.
		allIds = TranslationUtilities.translateWithMulti(getProbeMap(0), data[0]
				.getProbeIdsSet());
		// Studies without a mapping table contribute their IDs unchanged.
		for (int i = 1; i < studyCount; i++) {
			Set<String> thisSet = data[i].getProbeIdsSet();
			Map<String, Set<String>> map = getProbeMap(i);
			if (map != null) {
				thisSet = TranslationUtilities
						.translateWithMulti(map, thisSet);
			}
			allIds.addAll(thisSet);
		}
		System.out.println("all ensmbl set contains: " + allIds.size());

		// Put all the information into an unified dataset
		ExtendedDataMatrix[] unified = buildUnifiedData();

		// Write all the data to text files.
		writePValueMatrix("unifiedPvalues.txt", unified[0]);
		// All three files share the same row and column order, so later steps can read them side
		// by side.
		writePValueMatrix("unifiedTScores.txt", unified[1]);
		writePValueMatrix("unifiedRatios.txt", unified[2]);

		// Write the background set
		writeBGSet(allIds, "coreIds.txt");
	}

	/**
	 * Writes a unified matrix to a tab-separated text file
	 * 
	 * @param filename
	 *            The output filename
	 * @param unified
	 *            The matrix to write
	 * @throws IOException
	 */
	public void writePValueMatrix(String filename, ExtendedDataMatrix unified)
			throws IOException {
		// Used for all three unified matrices. Values use Java's float formatting, so a study
		// without a value for an ID appears as NaN.
		BufferedWriter bw = OutputUtilities.openOutput(filename);

		// Write the column headers
		bw.write("ID");
		for (int k = 0; k < unified.sizeConditions(); k++) {
			bw.write("\t" + unified.getConditionTitle(k));
		}
		bw.write("\n");

		// Write each row
		for (int k = 0; k < unified.sizeProbes(); k++) {
			bw.write(unified.getProbeId(k));
			float[] prof = unified.getDataRow(k);
			for (int j = 0; j < unified.sizeConditions(); j++) {
				bw.write("\t" + prof[j]);
			}
			bw.write("\n");
		}

		bw.close();
	}

	/**
	 * This method creates a unified dataset based on the set of Ensembl IDs of
	 * all of the datasets. Each dataset is mapped to Ensembl IDs (or stays the
	 * same). For each study, the unified record holds the p-value, t-score and
	 * ratio of the probe with the lowest p-value mapped to that ID.
	 * 
	 * @return Three matrices over the core Ensembl ID set: p-values, t-scores
	 *         and ratios.
	 */
	public ExtendedDataMatrix[] buildUnifiedData() {
		// Index 0 holds p-values, 1 t-scores and 2 ratios. The writers and readers of the unified
		// files rely on this order.
		ExtendedDataMatrix[] unified = new ExtendedDataMatrix[3];
		// The row IDs are the ENS values for human. The column names are the
		// experiment names.
		unified[0] = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		unified[1] = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		unified[2] = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		// All three matrices add rows from the same set in the same iteration order. Because of
		// this, a row index found in unified[0] is valid in the other two.
		for (int matID = 0; matID < unified.length; matID++) {
			// Column k is study k, titled name[k]. Each row has one slot per study.
			unified[matID].setConditionTitles(name);
			for (String coreID : allIds) {
				// Add a NaN-filled row to be filled in from the studies.
				float[] prof = new float[data.length];
				Arrays.fill(prof, Float.NaN);
				unified[matID].addRow(coreID, coreID, prof);
			}
		}

		// Collect data into the unified datasets for all of the data matrices.
		for (int k = 0; k < data.length; k++) {
			Map<String, Set<String>> probeMap = getProbeMap(k);
			for (int i = 0; i < data[k].sizeProbes(); i++) {
				String firstUniAll = data[k].getProbeId(i);
				Set<String> firstUniSet = null;
				if (probeMap != null) {
					firstUniSet = probeMap.get(firstUniAll);
				}
				else {
					firstUniSet = Collections.singleton(firstUniAll);
				}
				// A probe missing from its mapping table is skipped.
				if (firstUniSet != null) {
					for (String first : firstUniSet) {
						// This ensures that all of the Ensembl IDs are added,
						// not just the first.
						for (String firstUni : first.split(" /// ")) {
							// Rows are aligned across the three matrices.
							int rowId = unified[0].getProbeIndex(firstUni);
							// IDs that are not in allIds are ignored.
							if (rowId != -1) {
								float[] pvalProf = unified[0]
										.getDataRow(rowId);
								float[] ttestProf = unified[1]
										.getDataRow(rowId);
								float[] ratioProf = unified[2]
										.getDataRow(rowId);

								/*
								 * A probe may be mapped to multiple human
								 * (Ensembl) IDs, and an ID may be measured by
								 * several probes. For each study the values of
								 * the probe with the lowest p-value are kept.
								 */
								if (Float.isNaN(pvalProf[k])
										|| pValues[k][i] < pvalProf[k]) {
									// The comparison is strict, so on equal p-values the probe
									// seen first keeps its values. The three matrices always take
									// their values from the same probe.
									pvalProf[k] = pValues[k][i];
									ttestProf[k] = tScores[k][i];
									ratioProf[k] = ratios[k][i];
								}
							}
						}
					}
				}
			}
		}

		return unified;
	}

	/**
	 * Obtain the probe mapping table based on the index of the species. The
	 * table is null for a human Ensembl (already in the correct IDs).
	 * 
	 * @param i
	 *            The index of the species.
	 * @return The probe mapping table for that species to human Ensembl.
	 */
	public Map<String, Set<String>> getProbeMap(int i) {
		// The human Ensembl case must be tested first, because every other human study falls to
		// the HG-U133A2 table. A null return means the probe IDs are used as they are. This also
		// applies to an unrecognised mouse platform.
		if (species[i].equals(TaxonomyUniverse.getHuman())
				&& platform[i].equals("Ensembl")) {
			return null;
		}
		else if (species[i].equals(TaxonomyUniverse.getHuman())) {
			return u1332Ens;
		}
		else if (platform[i].equals("MG_U74Av2")) {
			return u742HumanEns;
		}
		else if (platform[i].equals("MG_U430Av2")) {
			return u4302HumanEns;
		}
		else if (platform[i].equals("MG_U430Plus2")) {
			return u430Plus2HumanEns;
		}
		else
			return null;
	}

	/**
	 * Load in expression data and the related meta data for this experiment.
	 * 
	 * @param k
	 *            The index number for this experiment
	 * @param line
	 *            The line representing this experiment in the key file.
	 * @throws IOException
	 */
	public void processExperimentData(int k, String line) throws IOException {
		// Key-file columns: 0 name, 1 taxonomy ID, 2 platform, 3 file path under the root, 4 file
		// type, 5 whether the file has a symbol column, 6 whether scores are pre-computed. When
		// scores are pre-computed, 7-9 give the t-score, p-value and ratio columns. Otherwise
		// 10-13 give the control and htt sample ranges and 14 the log-scale flag.
		String[] toks = line.split("\t");
		name[k] = toks[0];
		species[k] = tu.getSpecies(Integer.parseInt(toks[1]));
		platform[k] = toks[2];
		String filename = toks[3];
		String filetype = toks[4];
		boolean containsSymbol = Boolean.parseBoolean(toks[5]);

		// Load the expression data.
		data[k] = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Text and GZip are matched without regard to case. Any other type is read as a SOFT file.
		if (filetype.equalsIgnoreCase("Text")) {
			loadDataSimple(getRoot() + filename, data[k], containsSymbol,
					EstimationMethod.GENE_AVERAGE);
		}
		else if (filetype.equalsIgnoreCase("GZip")) {
			loadDataSimple(getRoot() + filename, data[k], containsSymbol,
					EstimationMethod.GENE_AVERAGE, false,
					CompressionType.GZIP);
		}
		else {
			SOFTFileReader softReader = new SOFTFileReader();
			softReader.parseData(getRoot() + filename, data[k], false);
		}

		// Load pre-computed scores
		boolean tcomputed = Boolean.parseBoolean(toks[6]);
		if (!tcomputed) {
			// Define conditions. The control is wild-type, the htt is the
			// comparative sample.
			int firstControl = Integer.parseInt(toks[10]);
			int lastControl = Integer.parseInt(toks[11]);
			int firstSick = Integer.parseInt(toks[12]);
			int lastSick = Integer.parseInt(toks[13]);
			// Ranges are inclusive in the key file. For example, columns 0 to 3 give 4 control
			// samples. Studies with pre-computed scores keep counts of 0.
			studyCounts[k][0] = lastControl - firstControl + 1;
			studyCounts[k][1] = lastSick - firstSick + 1;

			// Transform from log-space back in to plain real-space.
			boolean RMA = Boolean.parseBoolean(toks[14]);
			if (RMA) {
				// This must run before the t-test and the ratios below, since both read the
				// transformed values.
				data[k].applyTransformation(new PowTransformation(2));
			}

			// The end index passed is exclusive, hence the +1.
			data[k].setConditionSeries(firstControl, lastControl + 1, "control");
			data[k].setConditionSeries(firstSick, lastSick + 1, "htt");

			// Identify differentially regulated genes and store p-values and
			// t-scores.
			TTestAnalysis tta = new TTestAnalysis(
					TTestAnalysis.StatisticalTest.TTEST,
					MultipleTestingCorrection.NO_CORRECTION,
					TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
			// The returned gene list is not used; this call produces the scores and p-values read
			// next. The 1.1 cutoff lies above any p-value.
			tta.getDifferentiallyExpressed(data[k], "htt", "control", 1.1f);
			tScores[k] = tta.getScores();
			pValues[k] = new float[tta.getPValues().length];
			for (int i = 0; i < pValues[k].length; i++)
				pValues[k][i] = (float) tta.getPValues()[i];

			// Record the ratios
			MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data[k]);
			float[] httAv = mda.getAverageColumn("htt");
			float[] controlAv = mda.getAverageColumn("control");
			// There is one ratio per scored probe, in the same order as the t-scores and p-values.
			ratios[k] = new float[tScores[k].length];
			for (int j = 0; j < ratios[k].length; j++) {
				// log2(htt/control); for example, averages of 6 and 3 give 1. A zero average gives
				// an infinite or NaN ratio, which is stored as it is.
				ratios[k][j] = (float) (Math.log(httAv[j] / controlAv[j]) / Math
						.log(2));
			}
		}
		else {
			// Pre-computed p-values, t-scores and ratios.
			tScores[k] = data[k].getDataColumn(Integer.parseInt(toks[7]));
			pValues[k] = data[k].getDataColumn(Integer.parseInt(toks[8]));
			ratios[k] = data[k].getDataColumn(Integer.parseInt(toks[9]));
		}
	}

	/**
	 * Correlates the t-scores of two studies over their shared identifiers and
	 * splits the shared identifiers by the direction of change in each study.
	 */
	private Set<String>[] compareTwoStudies(int i, int j,
			Map<String, String> probeMap1, Map<String, String> probeMap2,
			Set<String> coreIds, float pvalCutoff) throws IOException {
		// second2first maps each ID to itself. A second-study ID therefore matches only the
		// identical first-study ID.
		Map<String, String> second2first = new HashMap<String, String>();
		Map<String, Float> firstUni2TScore = new HashMap<String, Float>();
		Map<String, Float> firstUni2PValue = new HashMap<String, Float>();

		// Build a map of orthologous ENS IDs.
		int missingFirstUni = 0;
		int missingOrtholog = 0;
		int missingMouseLL = 0;

		for (int k = 0; k < data[i].sizeProbes(); k++) {
			// First probe name is in original letters.
			String firstUniAll = data[i].getProbeId(k);
			if (probeMap1 != null) {
				firstUniAll = probeMap1.get(firstUniAll);
			}
			if (firstUniAll != null) {
				// Only the first ID of a probe is used, because the loop always breaks. A later
				// probe with the same ID overwrites that ID's score and p-value.
				for (String firstUni : firstUniAll.split(" /// ")) {
					String secondUni = firstUni;
					if (secondUni != null) {
						second2first.put(secondUni, firstUni);
						firstUni2TScore.put(firstUni, tScores[i][k]);
						firstUni2PValue.put(firstUni, pValues[i][k]);
						break;
					}
					else
						missingOrtholog++;
				}
			}
			else
				missingFirstUni++;
		}

		System.out.println("Found LL Orthologs: " + second2first.size());
		System.out.println("Missing human ensemble: " + missingFirstUni);
		System.out.println("Missing orthology: " + missingOrtholog);
		System.out.println("Missing mouse ll: " + missingMouseLL);

		// Now open up the secondary experiment and attempt to find the genes.
		int missingSecondUni = 0;
		int missingFirst = 0;
		List<Float> firstTs = new java.util.ArrayList<Float>();
		List<Float> secondTs = new java.util.ArrayList<Float>();
		List<Float> firstPs = new java.util.ArrayList<Float>();
		List<Float> secondPs = new java.util.ArrayList<Float>();

		Set<String> firstPosSecondPos = new HashSet<String>();
		Set<String> firstPosSecondNeg = new HashSet<String>();
		Set<String> firstNegSecondNeg = new HashSet<String>();
		Set<String> firstNegSecondPos = new HashSet<String>();

		for (int k = 0; k < data[j].sizeProbes(); k++) {
			// First probe name is in original letters.
			String secondUniAll = data[j].getProbeId(k);
			if (probeMap2 != null) {
				secondUniAll = probeMap2.get(secondUniAll);
			}
			// "---" marks a probe with no mapped ID and is counted as missing.
			if (secondUniAll != null && !secondUniAll.equals("---")) {
				boolean foundFirst = false;
				for (String secondUni : secondUniAll.split(" /// ")) {
					String firstUni = second2first.get(secondUni);
					if (firstUni != null && coreIds.contains(firstUni)
							&& coreIds.contains(secondUni)) {
						float secondP = pValues[j][k];
						float secondT = tScores[j][k];
						float firstT = firstUni2TScore.get(firstUni);
						float firstP = firstUni2PValue.get(firstUni);

						// A p-value of exactly 1.0 in either study is treated as no measurement
						// and is left out of the correlation.
						if (secondP != 1.0f && firstP != 1.0f) {// Valid data
																// point
							secondTs.add(secondT);
							secondPs.add(secondP);
							firstTs.add(firstT);
							firstPs.add(firstP);

							foundFirst = true;

							// A t-score of 0 counts as negative.
							if (firstT > 0) {
								if (secondT > 0) {
									firstPosSecondPos.add(firstUni);
								}
								else {
									firstPosSecondNeg.add(firstUni);
								}
							}
							else {
								if (secondT > 0) {
									firstNegSecondPos.add(firstUni);
								}
								else {
									firstNegSecondNeg.add(firstUni);
								}
							}

							// Each second-study probe contributes at most one pair.
							break;
						}
					}
				}

				if (!foundFirst)
					missingFirst++;
			}
			else
				missingSecondUni++;
		}

		System.out.println("Total probes: " + data[j].sizeProbes());
		System.out.println("Missing mouse ensemble: " + missingSecondUni);
		System.out.println("Missing human ll: " + missingFirst);

		// Correlate two sets.
		System.out.println("Valid ts: " + firstTs.size());
		float[] arr1 = new float[firstTs.size()];
		float[] arr2 = new float[secondTs.size()];
		for (int k = 0; k < arr1.length; k++) {
			arr1[k] = firstTs.get(k);
			arr2[k] = secondTs.get(k);
		}

		float corr = VecCalc.calcCorrelationCoefficient(arr1, arr2);
		System.out.println("T scores:");
		corrMat.setSimilarity(name[i], name[j], corr);
		// The order is: both up, both down, first up and second down, first down and second up.
		// The sets hold first-study IDs.
		return new Set[] { firstPosSecondPos, firstNegSecondNeg,
				firstPosSecondNeg, firstNegSecondPos };
	}

	/**
	 * Combines the per-study p-values of each gene with the z-transform method
	 * and writes the result, together with the gene annotations and the number
	 * of up- and down-regulated studies, to meta_results.txt.
	 * 
	 */
	public void doMetaAnalysis() throws IOException {
		// Load in annotation information on the current build of the Ensembl
		// gene database being used.
		Map<String, String[]> annots = loadEnsAnnotations();

		// Loads in the unified p-values and t-scores from the text files
		ExtendedDataMatrix unifiedPValues = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		// Reads the files written by buildUnifiedDataset. studyCounts must already have been
		// filled by initAll on this object for the header below.
		loadDataSimple("unifiedPvalues.txt", unifiedPValues, false,
				EstimationMethod.NO_ESTIMATION);
		ExtendedDataMatrix unifiedTScores = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedTScores.txt", unifiedTScores, false,
				EstimationMethod.NO_ESTIMATION);

		// Observe each probe
		BufferedWriter bw = OutputUtilities
				.openOutput("meta_results.txt");

		// Write header information concerning each study.
		bw
				.write("Ensembl ID\tEntrez Gene\tSymbol\tDescription\tGene Ontology\t# of studies\t# of up-regulated\t# of down-regulated\tCombined p-value");
		// Columns follow study order, so studyCounts[k] belongs to the k-th column title.
		for (int k = 0; k < unifiedPValues.sizeConditions(); k++) {
			bw.write("\t" + unifiedPValues.getConditionTitle(k) + " ["
					+ studyCounts[k][0] + "," + studyCounts[k][1] + "]");
		}
		bw.write("\n");

		for (int k = 0; k < unifiedPValues.sizeProbes(); k++) {
			if (k % 1000 == 0) {
				System.out.println(k);
			}

			String ens = unifiedPValues.getProbeId(k);
			bw.write(ens);
			String[] thisAnnot = annots.get(ens);
			if (thisAnnot == null) {
				// Four placeholders keep the row aligned with the four annotation columns in the
				// header.
				thisAnnot = new String[4];
				Arrays.fill(thisAnnot, "-");
			}
			for (int j = 0; j < thisAnnot.length; j++) {
				bw.write("\t" + thisAnnot[j]);
			}

			float[] pvalueProf = unifiedPValues.getDataRow(k);
			float[] tscoreProf = unifiedTScores.getDataRow(k);

			// Collect the valid p-values and count the up- and down-regulated
			// studies.
			List<Float> realPs = new ArrayList<Float>();
			int countPlus = 0;
			int countMinus = 0;
			// A study whose p-value is NaN or infinite counts toward neither total and is left out
			// of the combined p-value.
			for (int j = 0; j < pvalueProf.length; j++) {
				// Not-a-numbers indicate that the particular experiment did not
				// return any measurements for this particular probe.
				if (!Float.isNaN(pvalueProf[j])
						&& !Float.isInfinite(pvalueProf[j])) {
					realPs.add(pvalueProf[j]);
					// A t-score of 0 counts as down-regulated.
					if (tscoreProf[j] > 0) {
						countPlus++;
					}
					else {
						countMinus++;
					}
				}
			}

			bw.write("\t" + realPs.size() + "\t" + countPlus + "\t"
					+ countMinus);

			// Combine the study p-values into a single p-value with the
			// z-transform method.
			float[] realPsArr = new float[realPs.size()];
			for (int j = 0; j < realPsArr.length; j++) {
				realPsArr[j] = realPs.get(j);
			}

			double ztransUni = computeZTransP(realPsArr);

			bw.write("\t" + ztransUni);

			for (int j = 0; j < pvalueProf.length; j++) {
				// The raw per-study p-values follow, with NaN where a study has no value.
				bw.write("\t" + pvalueProf[j]);
			}

			bw.write("\n");
		}

		bw.close();
	}

	/**
	 * Writes the genes that change in a consistent direction across the studies
	 * to up_meta.txt and down_meta.txt.
	 * 
	 * @throws IOException
	 */
	public void doMetaSignatureAnalysis() throws IOException {
		// initAll runs again here. It reloads the probe tables used for the probe columns and the
		// per-study sample counts used in the header. The unified files must already exist from
		// buildUnifiedDataset.
		initAll();

		// Load in annotation information on the current build of the Ensembl
		// gene database being used.
		Map<String, String[]> annots = loadEnsAnnotations();

		// Loads in the unified p-values and ratios from the text files
		ExtendedDataMatrix unifiedPValues = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedPvalues.txt", unifiedPValues, false,
				EstimationMethod.NO_ESTIMATION);
		ExtendedDataMatrix unifiedRatios = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedRatios.txt", unifiedRatios, false,
				EstimationMethod.NO_ESTIMATION);

		// Observe each probe
		BufferedWriter bwUp = OutputUtilities
				.openOutput("up_meta.txt");
		BufferedWriter bwDown = OutputUtilities
				.openOutput("down_meta.txt");

		// Write header information concerning each study.
		String header = "Ensembl ID\tEntrez Gene\tSymbol\tDescription\tGene Ontology\tHuman probes\tMouse probes\t# of studies\t# of up-regulated\t# of down-regulated\tCombined p-value";
		for (int k = 0; k < unifiedPValues.sizeConditions(); k++) {
			header += "\tp " + unifiedPValues.getConditionTitle(k) + " ["
					+ studyCounts[k][0] + "," + studyCounts[k][1] + "]";
		}
		for (int k = 0; k < unifiedPValues.sizeConditions(); k++) {
			header += "\tlog-ratio " + unifiedPValues.getConditionTitle(k)
					+ " [" + studyCounts[k][0] + "," + studyCounts[k][1] + "]";
		}
		header += "\tAverage log-ratio";
		bwUp.write(header + "\n");
		bwDown.write(header + "\n");

		for (int k = 0; k < unifiedPValues.sizeProbes(); k++) {
			if (k % 1000 == 0) {
				System.out.println(k);
			}

			String ens = unifiedPValues.getProbeId(k);
			String[] thisAnnot = annots.get(ens);
			if (thisAnnot == null) {
				thisAnnot = new String[4];
				Arrays.fill(thisAnnot, "-");
			}

			float[] pvalueProf = unifiedPValues.getDataRow(k);
			float[] ratioProf = unifiedRatios.getDataRow(k);

			// Collect the valid p-values and count the up- and down-regulated
			// studies.
			List<Float> realPs = new ArrayList<Float>();
			int countPlus = 0;
			int countMinus = 0;
			for (int j = 0; j < pvalueProf.length; j++) {
				// Not-a-numbers indicate that the particular experiment did not
				// return any measurements for this particular probe.
				if (!Float.isNaN(pvalueProf[j])
						&& !Float.isInfinite(pvalueProf[j])) {
					realPs.add(pvalueProf[j]);
					// A log-ratio of 0 counts as down-regulated.
					if (ratioProf[j] > 0) {
						countPlus++;
					}
					else {
						countMinus++;
					}
				}
			}

			// Combine the study p-values into a single p-value with the
			// z-transform method.
			float[] realPsArr = new float[realPs.size()];
			for (int j = 0; j < realPsArr.length; j++) {
				realPsArr[j] = realPs.get(j);
			}

			double ztransUni = computeZTransP(realPsArr);
			// log2(1.3), about 0.379. This is the smallest absolute log-ratio kept in either list.
			double ratioThres = Math.log(1.3) / Math.log(2);

			// We only record probes which change in the same direction in all
			// studies or all but one. Furthermore, we throw out probes whose
			// minimum (or maximum) log-ratio does not reach log2(1.3) in that
			// direction.
			if (countPlus >= unifiedPValues.sizeConditions() - 1) {
				// A study counted as down has a log-ratio of at most 0, which is below the
				// threshold, so such a study makes the gene fail here.
				float minChange = VecCalc.getMin(ratioProf);
				// When this test fails, continue also skips the down-regulated check below for the
				// same gene. Both checks can pass for one gene only when there are at most two
				// studies, since countPlus + countMinus never exceeds the study count.
				if (minChange < ratioThres)
					continue;

				bwUp.write(ens);
				for (int j = 0; j < thisAnnot.length; j++) {
					bwUp.write("\t" + thisAnnot[j]);
				}
				bwUp.write("\t");
				// Scans the whole table for each written gene. It lists every human probe mapped
				// to this ID, each followed by ';'.
				for (String humanProbe : u1332Ens.keySet()) {
					if (u1332Ens.get(humanProbe).contains(ens)) {
						bwUp.write(humanProbe + ";");
					}
				}
				bwUp.write("\t");
				// The mouse probe column always comes from the MG_U430Av2 table, whatever the
				// platforms of the loaded studies.
				for (String mouseProbe : u4302HumanEns.keySet()) {
					if (u4302HumanEns.get(mouseProbe).contains(ens)) {
						bwUp.write(mouseProbe + ";");
					}
				}

				bwUp.write("\t" + realPs.size() + "\t" + countPlus + "\t"
						+ countMinus);

				bwUp.write("\t" + ztransUni);

				for (int j = 0; j < pvalueProf.length; j++) {
					bwUp.write("\t" + pvalueProf[j]);
				}
				for (int j = 0; j < pvalueProf.length; j++) {
					bwUp.write("\t" + ratioProf[j]);
				}
				bwUp.write("\t" + VecCalc.average(ratioProf));
				bwUp.write("\n");
			}

			if (countMinus >= unifiedPValues.sizeConditions() - 1) {
				// A study counted as up has a positive log-ratio, which is above -ratioThres, so
				// such a study makes the gene fail here.
				float maxChange = VecCalc.getMax(ratioProf);
				if (maxChange > -ratioThres)
					continue;

				bwDown.write(ens);
				for (int j = 0; j < thisAnnot.length; j++) {
					bwDown.write("\t" + thisAnnot[j]);
				}
				bwDown.write("\t");
				for (String humanProbe : u1332Ens.keySet()) {
					if (u1332Ens.get(humanProbe).contains(ens)) {
						bwDown.write(humanProbe + ";");
					}
				}
				bwDown.write("\t");
				for (String mouseProbe : u4302HumanEns.keySet()) {
					if (u4302HumanEns.get(mouseProbe).contains(ens)) {
						bwDown.write(mouseProbe + ";");
					}
				}

				bwDown.write("\t" + realPs.size() + "\t" + countPlus + "\t"
						+ countMinus);

				bwDown.write("\t" + ztransUni);

				for (int j = 0; j < pvalueProf.length; j++) {
					bwDown.write("\t" + pvalueProf[j]);
				}
				for (int j = 0; j < pvalueProf.length; j++) {
					bwDown.write("\t" + ratioProf[j]);
				}
				bwDown.write("\t" + VecCalc.average(ratioProf));
				bwDown.write("\n");
			}
		}

		bwUp.close();
		bwDown.close();
	}

	/**
	 * Computes Fisher's combined statistic, -2 times the sum of the natural
	 * logarithms of the p-values.
	 * 
	 * @param pvals
	 *            p-values
	 * @return chi-2 statistic
	 */
	public float computeFisher(float[] pvals) {
		float sum = 0;
		for (float pval : pvals) {
			// The sum is kept in float. A p-value of 0 gives negative infinity and so an infinite
			// statistic.
			sum += Math.log(pval);
		}
		float stat = -2 * sum;
		return stat;
	}

	/**
	 * Computes a combined p-value from the product of the p-values, treating
	 * them as independent.
	 * 
	 * @param pvals
	 *            p-values
	 * @return The combined p-value
	 */
	public float computeFisherP(float[] pvals) {
		double prod = 1.0;
		for (float pval : pvals) {
			// The product can underflow to 0. For example, 30 p-values of 1e-11 give 1e-330, below
			// the smallest double.
			prod *= pval;
		}
		return (float) Stat.combinePvals(prod, pvals.length);
	}

	/**
	 * Calculates the z-transform of the set of p-values. This converts all of
	 * the p-values to z-values on a standard normal probability distribution.
	 * The final answer is z-transformed back to a standard normal probability
	 * distribution.
	 * 
	 * We use simple weighted addition with every p-value having an equal
	 * weight.
	 * 
	 * @param pvals
	 *            p-values
	 * @return The singular p-value of the set
	 */
	public double computeZTransP(float[] pvals) {
		double[] dArr = new double[pvals.length];
		double[] weights = new double[pvals.length];
		for (int k = 0; k < pvals.length; k++) {
			dArr[k] = pvals[k];
			// Equal weights mean every study counts the same, regardless of its sample size.
			weights[k] = 1;
		}

		return Stat.combinePvals(dArr, weights, pvals.length);
	}

	/**
	 * Loads all of the Ensembl-based annotations from the annotation folder.
	 * 
	 * @return Map from Ensembl ID to its annotation fields
	 */
	public Map<String, String[]> loadEnsAnnotations() throws IOException {
		// Load resources into the main memory
		Map<String, String[]> outMap = new HashMap<String, String[]>();

		BufferedReader br = OutputUtilities
				.openInput(getRoot() + "annotation/hsa/Ens45sAnnotations.txt");
		String line = br.readLine(); // skip header
		String[] toks;
		for (line = br.readLine(); line != null; line = br.readLine()) {
			// Expected columns are ID, Entrez gene, symbol, description and GO. A row with more
			// than five columns would overflow annots.
			toks = line.split("\t");
			String id = toks[0];
			// The first row of an ID fills all four fields. Any field that row lacks stays null.
			if (!outMap.containsKey(id)) {
				String[] annots = new String[4];
				for (int j = 1; j < toks.length; j++) {
					annots[j - 1] = toks[j];
				}
				outMap.put(id, annots);
			}
			else {
				// Join GO fields together.
				String[] annot = outMap.get(id);
				// Later rows of the same ID add only their GO term, joined with " / ". Repeated
				// terms are not removed.
				if (toks.length > 4) {
					if (annot[3] == null) {
						annot[3] = toks[4];
					}
					else {
						annot[3] = annot[3] + " / " + toks[4];
					}
				}
			}
		}
		br.close();

		return outMap;
	}

	/**
	 * Analyze the rat experiment.
	 */
	public void analyzeRatData() throws IOException {
		// The condition series use I=inducible and U=uninduced.
		ExtendedDataMatrix day2 = null;
		ExtendedDataMatrix day3 = null;
		ExtendedDataMatrix day4 = null;
		ExtendedDataMatrix at = null;

		MatrixCollapsor collapsor = new MatrixCollapsor(
				MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);

		float ratioThres = 1.3f;
		float pval = 0.1f;

		day2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,
				"Day2");
		loadDataSimple(getRoot()
				+ "expression/hsa/HD/PC12/GCRMA_Htt_day2.txt", day2,
				false, EstimationMethod.GENE_AVERAGE);
		MatrixDataNormalizer mdn2 = new MatrixDataNormalizer(day2);
		mdn2.setFloorCeiling(40, 30000);

		day3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,
				"Day3");
		loadDataSimple(getRoot()
				+ "expression/hsa/HD/PC12/GCRMA_Htt_day3.txt", day3,
				false, EstimationMethod.GENE_AVERAGE);
		MatrixDataNormalizer mdn3 = new MatrixDataNormalizer(day3);
		mdn3.setFloorCeiling(40, 30000);

		day4 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,
				"Day4");
		loadDataSimple(getRoot()
				+ "expression/hsa/HD/PC12/GCRMA_Htt_day4.txt", day4,
				false, EstimationMethod.GENE_AVERAGE);
		MatrixDataNormalizer mdn4 = new MatrixDataNormalizer(day4);
		mdn4.setFloorCeiling(40, 30000);

		at = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "At");
		loadDataSimple(getRoot()
				+ "expression/hsa/HD/PC12/GCRMA_At.txt", at, false,
				EstimationMethod.GENE_AVERAGE);
		MatrixDataNormalizer mdnAt = new MatrixDataNormalizer(at);
		mdnAt.setFloorCeiling(40, 30000);

		// Translate all of the data into human genes.
		Map<String, String> probe2ens = TranslationUtilities.loadMapping(
				getRoot()
						+ "conversion/rno/RGU230v2_Affy2Ens47.txt");
		Map<String, String> rat2human = TranslationUtilities.loadMapping(
				getRoot()
						+ "homology/Ensembl/v47/Human_Rat.homologs.ensembl.txt",
				"\t", 3, 2);

		// Maps probe to rat Ensembl to human Ensembl. The matrices are then collapsed so that each
		// human ID has one row.
		Map<String, String> probe2human = TranslationUtilities.buildPipe(
				probe2ens, rat2human);
		day2.obtainSymbols(probe2human);
		day3.obtainSymbols(probe2human);
		day4.obtainSymbols(probe2human);
		at.obtainSymbols(probe2human);
		day2 = collapsor.collapseBySymbol(day2);
		day3 = collapsor.collapseBySymbol(day3);
		day4 = collapsor.collapseBySymbol(day4);
		at = collapsor.collapseBySymbol(at);

		// Taken from the collapsed day4 matrix before the value filter and before the IDs are
		// switched to Entrez gene IDs.
		Set<String> bgSet = day4.getProbeIdsSet();

		// Filter out probes whose ratio between the highest and lowest value
		// is very small.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(
				MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
				PatternDescriptorType.MAX_MIN_RATIO, 1.005f);
		day2 = mdvf.filter(day2);
		day3 = mdvf.filter(day3);
		day4 = mdvf.filter(day4);
		at = mdvf.filter(at);

		// Write out the translated data of each experiment.
		writeDataTextFile(
				getRoot() + "expression/hsa/HD/PC12/Htt_Day2_human.txt", day2);
		writeDataTextFile(
				getRoot() + "expression/hsa/HD/PC12/Htt_Day3_human.txt", day3);
		writeDataTextFile(
				getRoot() + "expression/hsa/HD/PC12/Htt_Day4_human.txt", day4);
		writeDataTextFile(getRoot() + "expression/hsa/HD/PC12/At_human.txt", at);

		String[][] table = OutputUtilities.readStringTable(
				"meta_results.txt", true);
		List<Map<String, Float>> maps = new ArrayList<Map<String, Float>>();
		List<String> names = new ArrayList<String>();
		String[] headerToks = OutputUtilities.getLatestTableHeader().split(
				"\t");
		// meta_results.txt has nine fixed columns, so index 8 is the combined p-value and the
		// per-study p-values follow. Each of these becomes one attribute.
		for (int k = 8; k < table[0].length; k++) {
			names.add(headerToks[k]);
			maps.add(new HashMap<String, Float>());
		}

		for (int j = 0; j < table.length; j++) {
			for (int k = 8; k < table[0].length; k++) {
				float f = Float.parseFloat(table[j][k]);
				// NaN cells are left out, so the gene has no value for that attribute.
				if (!Float.isNaN(f)) {
					maps.get(k - 8).put(table[j][0], f);
				}
			}
		}

		// Attribute maps from index first onward hold the per-study t-scores.
		int first = maps.size();
		ExtendedDataMatrix unifiedTs = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedTScores.txt", unifiedTs, false,
				EstimationMethod.ZERO_ESTIMATION);
		for (int k = 0; k < unifiedTs.sizeConditions(); k++) {
			names.add("T-scores for " + unifiedTs.getConditionTitle(k));
			maps.add(new HashMap<String, Float>());
		}
		for (int j = 0; j < unifiedTs.sizeProbes(); j++) {
			float[] prof = unifiedTs.getDataRow(j);
			for (int k = 0; k < unifiedTs.sizeConditions(); k++) {
				if (!Float.isNaN(prof[k])) {
					maps.get(first + k).put(unifiedTs.getProbeId(j), prof[k]);
				}
			}
		}

		TTestAnalysis ttaup = new TTestAnalysis(
				TTestAnalysis.StatisticalTest.TTEST,
				MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttadown = new TTestAnalysis(
				TTestAnalysis.StatisticalTest.TTEST,
				MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioup = new TTestAnalysis(
				TTestAnalysis.StatisticalTest.RATIO,
				MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratiodown = new TTestAnalysis(
				TTestAnalysis.StatisticalTest.RATIO,
				MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.DOWN_REGULATED);
		// End indices are exclusive. In the day matrices, samples 0-2 are induced and 3-5
		// uninduced; in At, samples 3-4 are induced and 0-2 uninduced.
		day2.setConditionSeries(0, 3, "I");
		day2.setConditionSeries(3, 6, "U");
		day3.setConditionSeries(0, 3, "I");
		day3.setConditionSeries(3, 6, "U");
		day4.setConditionSeries(0, 3, "I");
		day4.setConditionSeries(3, 6, "U");
		at.setConditionSeries(3, 5, "I");
		at.setConditionSeries(0, 3, "U");
		// A gene is kept only if it passes both the t-test cutoff of 0.1 and the ratio cutoff of
		// 1.3 in the same direction.
		Collection<String> day2up = CollectionUtil.getOverlap(ttaup
				.getDifferentiallyExpressed(day2, "I", "U", pval), ratioup
				.getDifferentiallyExpressed(day2, "I", "U", ratioThres));
		Collection<String> day2down = CollectionUtil.getOverlap(ttadown
				.getDifferentiallyExpressed(day2, "I", "U", pval), ratiodown
				.getDifferentiallyExpressed(day2, "I", "U", ratioThres));

		Collection<String> day3up = CollectionUtil.getOverlap(ttaup
				.getDifferentiallyExpressed(day3, "I", "U", pval), ratioup
				.getDifferentiallyExpressed(day3, "I", "U", ratioThres));
		Collection<String> day3down = CollectionUtil.getOverlap(ttadown
				.getDifferentiallyExpressed(day3, "I", "U", pval), ratiodown
				.getDifferentiallyExpressed(day3, "I", "U", ratioThres));

		Collection<String> day4up = CollectionUtil.getOverlap(ttaup
				.getDifferentiallyExpressed(day4, "I", "U", pval), ratioup
				.getDifferentiallyExpressed(day4, "I", "U", ratioThres));
		Collection<String> day4down = CollectionUtil.getOverlap(ttadown
				.getDifferentiallyExpressed(day4, "I", "U", pval), ratiodown
				.getDifferentiallyExpressed(day4, "I", "U", ratioThres));

		Collection<String> atup = CollectionUtil.getOverlap(ttaup
				.getDifferentiallyExpressed(at, "I", "U", pval), ratioup
				.getDifferentiallyExpressed(at, "I", "U", ratioThres));
		Collection<String> atdown = CollectionUtil.getOverlap(ttadown
				.getDifferentiallyExpressed(at, "I", "U", pval), ratiodown
				.getDifferentiallyExpressed(at, "I", "U", ratioThres));

		for (int k = 0; k < names.size(); k++) {
			System.out.println("*-*-*- " + names.get(k));
			SimpleAttribSet sas = new SimpleAttribSet(names.get(k), maps.get(k));
			AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(
					false, true, false);
			// The reference set is every other gene of the same matrix.
			aea.analyze(sas, day2up, CollectionUtil.getSubtraction(day2
					.getProbeIdsSet(), day2up));
			System.out.println("Day2Up  : " + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, day2down, CollectionUtil.getSubtraction(day2
					.getProbeIdsSet(), day2down));
			System.out.println("Day2Down: " + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, day3up, CollectionUtil.getSubtraction(day3
					.getProbeIdsSet(), day3up));
			System.out.println("Day3Up  : " + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, day3down, CollectionUtil.getSubtraction(day3
					.getProbeIdsSet(), day3down));
			System.out.println("Day3Down: " + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, day4up, CollectionUtil.getSubtraction(day4
					.getProbeIdsSet(), day4up));
			System.out.println("Day4Up:  " + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, day4down, CollectionUtil.getSubtraction(day4
					.getProbeIdsSet(), day4down));
			System.out.println("Day4Down:" + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, atup, CollectionUtil.getSubtraction(at
					.getProbeIdsSet(), atup));
			System.out.println("At Up:  " + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
			aea.analyze(sas, atdown, CollectionUtil.getSubtraction(at
					.getProbeIdsSet(), atdown));
			System.out.println("At Down:" + aea.getWilcoxonDown() + " ("
					+ aea.getTargetWithAttrib().size() + "/"
					+ aea.getReferenceWithAttrib().size() + ")");
		}

		// Run pathway enrichment analysis.
		humanEns2LL = TranslationUtilities
				.loadMapping(getRoot() + "conversion/hsa/Ens45s2Gene.txt");
		bgSet = new HashSet<String>(TranslationUtilities.translate(bgSet,
				humanEns2LL));

		// Symbols are switched from human Ensembl to Entrez gene IDs and the matrices collapsed
		// again, so they match the Entrez IDs of the modules below.
		day2.clearSymbols();
		day2.obtainSymbols(humanEns2LL);
		day3.clearSymbols();
		day3.obtainSymbols(humanEns2LL);
		day4.clearSymbols();
		day4.obtainSymbols(humanEns2LL);
		at.clearSymbols();
		at.obtainSymbols(humanEns2LL);

		day2 = collapsor.collapseBySymbol(day2);
		day3 = collapsor.collapseBySymbol(day3);
		day4 = collapsor.collapseBySymbol(day4);
		at = collapsor.collapseBySymbol(at);

		day2.setName("Day2");
		day3.setName("Day3");
		day4.setName("Day4");
		at.setName("At");

		// Compute pathway enrichments.
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet("-");

		// Write out the background set.
		OutputUtilities.writeIds(bgSet, "human_pc12bg.txt");

		sm.addModule(new Module("Day2 up", im, im
				.getOrAddInteractors(TranslationUtilities.translate(day2up,
						humanEns2LL))));
		sm.addModule(new Module("Day2 down", im, im
				.getOrAddInteractors(TranslationUtilities.translate(day2down,
						humanEns2LL))));
		sm.addModule(new Module("Day3 up", im, im
				.getOrAddInteractors(TranslationUtilities.translate(day3up,
						humanEns2LL))));
		sm.addModule(new Module("Day3 down", im, im
				.getOrAddInteractors(TranslationUtilities.translate(day3down,
						humanEns2LL))));
		sm.addModule(new Module("Day4 up", im, im
				.getOrAddInteractors(TranslationUtilities.translate(day4up,
						humanEns2LL))));
		sm.addModule(new Module("Day4 down", im, im
				.getOrAddInteractors(TranslationUtilities.translate(day4down,
						humanEns2LL))));
		sm.addModule(new Module("At up", im, im
				.getOrAddInteractors(TranslationUtilities.translate(atup,
						humanEns2LL))));
		sm.addModule(new Module("At down", im, im
				.getOrAddInteractors(TranslationUtilities.translate(atdown,
						humanEns2LL))));

		// Human
		Species species = TaxonomyUniverse.getHuman();
		GeneDB domain = loadHSADomain(species);
		AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB) domain);
		sm.computeEnrichments(paths, bgSet);

		// Standardize the data and load in the unified ratios
		standardize(day2);
		standardize(day3);
		standardize(day4);
		standardize(at);
		ExtendedDataMatrix unifiedRatios = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedRatios.txt", unifiedRatios, false,
				EstimationMethod.ZERO_ESTIMATION);
		unifiedRatios.obtainSymbols(humanEns2LL);
		unifiedRatios = collapsor.collapseBySymbol(unifiedRatios);
		unifiedRatios.setName("Unified ratios");
		unifiedTs.setName("Unified t-scores");

		// day3 is the main matrix of the viewer; the other matrices are added as extra data.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im,
				day3, species, domain, paths, null, null, bgSet);
		applic.addMatrixData(day2);
		applic.addMatrixData(day4);
		applic.addMatrixData(at);
		unifiedRatios.obtainSymbols(domain);
		unifiedTs.obtainSymbols(domain);
		applic.addMatrixData(unifiedRatios);
		applic.addMatrixData(unifiedTs);
		applic.startViewer();
	}

	/**
	 * The micro-glia analysis is not available; this method always fails.
	 */
	public void analyzeMicroGlia() throws IOException {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method buildPipe(Map<String,String>, Map<String,String>) in the type TranslationUtilities is not applicable for the arguments (Map<String,Set<String>>, Map<String,String>)\n");
	}

	/**
	 * Compare the top genes across all of the studies.
	 * 
	 * @throws IOException
	 */
	public void testTopCombined() throws IOException {
		// Load in z-transformed Ps
		List<String> llids = new ArrayList<String>();
		List<Float> ps = new ArrayList<Float>();

		String[][] table = OutputUtilities.readStringTable(
				"meta_results.txt", true);
		// Rows without an Entrez gene ID are skipped. Column 8, the combined p-value, supplies the value that is ranked.
		for (int k = 0; k < table.length; k++) {
			if (!table[k][1].equals("")) {
				llids.add(table[k][1]);
				ps.add(Float.parseFloat(table[k][8]));
			}
		}

		// Sort
		float[] pArr = new float[ps.size()];
		for (int k = 0; k < pArr.length; k++) {
			pArr[k] = ps.get(k);
		}

		int[] ranks = VecCalc.sortWithRanks(pArr);
		// Collect the top-ranked genes
		Set<String> top100 = new HashSet<String>();
		Set<String> top200 = new HashSet<String>();
		Set<String> top500 = new HashSet<String>();
		Set<String> top750 = new HashSet<String>();
		// At least 750 such rows are needed. The sets are nested, so each larger set contains the
		// smaller ones.
		for (int k = 0; k < 750; k++) {
			String id = llids.get(ranks[k]);
			if (k < 100)
				top100.add(id);
			if (k < 200)
				top200.add(id);
			if (k < 500)
				top500.add(id);
			if (k < 750)
				top750.add(id);
		}

		// Analyze for enrichments.
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		Set<String> bgSet = new HashSet<String>(llids);
		AnnotationDBManager paths = initHumanAnnotations(domain);
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();

		sm.addModule(new Module("Top 100", im, im.getOrAddInteractors(top100)));
		sm.addModule(new Module("Top 200", im, im.getOrAddInteractors(top200)));
		sm.addModule(new Module("Top 500", im, im.getOrAddInteractors(top500)));
		sm.addModule(new Module("Top 750", im, im.getOrAddInteractors(top750)));
		sm.computeEnrichments(paths, bgSet);

		// Start the viewer
		im.obtainSymbols(domain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im,
				null, species, domain, paths, null, null, bgSet);
		applic.startViewer();
	}

	/**
	 * Analyzes the top genes for any significant functional enrichments.
	 * 
	 * @throws IOException
	 */
	public void analyzeTopGenes() throws IOException {
		// Get unified t-scores and ratios
		ExtendedDataMatrix unified = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedTScores.txt", unified, false,
				EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix unifiedRatios = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("unifiedRatios.txt", unifiedRatios, false,
				EstimationMethod.ZERO_ESTIMATION);

		// Analyze for enrichments.
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		Set<String> bgSet = new HashSet<String>();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();

		humanEns2LL = TranslationUtilities
				.loadMapping(getRoot() + "conversion/hsa/Ens45s2Gene.txt");

		// The module titles come from the t-score file. This relies on both files having the same
		// columns in the same order, as buildUnifiedDataset writes them.
		for (int k = 0; k < unifiedRatios.sizeConditions(); k++) {
			List<String> llids = new ArrayList<String>();
			List<Float> ps = new ArrayList<Float>();

			for (int j = 0; j < unifiedRatios.sizeProbes(); j++) {
				// Translate the ensemble id to a gene id.
				String llid = humanEns2LL.get(unifiedRatios.getProbeId(j));
				if (llid != null) {
					float f = unifiedRatios.getDataRow(j)[k];
					if (!Float.isNaN(f)) {
						llids.add(llid);
						ps.add(f);
					}
				}
			}

			// Sort
			float[] pArr = new float[ps.size()];
			for (int j = 0; j < pArr.length; j++) {
				pArr[j] = ps.get(j);
			}

			int[] ranks = VecCalc.sortWithRanks(pArr);
			// Collect the genes with a log-ratio beyond +/-1
			Set<String> top = new HashSet<String>();
			Set<String> bottom = new HashSet<String>();
			for (int j = 0; j < ranks.length; j++) {
				String id = llids.get(ranks[j]);

				if (pArr[j] < -1) {
					bottom.add(id);
				}
			}
			for (int j = 0; j < ranks.length; j++) {
				String id = llids.get(ranks[ranks.length - j - 1]);

				if (pArr[ranks.length - j - 1] > 1) {
					top.add(id);
				}
			}

			// The background is the union, over all studies, of the genes that have a value.
			bgSet.addAll(llids);

			sm.addModule(new Module(unified.getConditionTitle(k) + " top", im,
					im.getOrAddInteractors(top)));
			sm.addModule(new Module(unified.getConditionTitle(k) + " bottom",
					im, im.getOrAddInteractors(bottom)));
		}
		sm.computeEnrichments(paths, bgSet);

		// Start the viewer
		im.obtainSymbols(domain);
		unifiedRatios.obtainSymbols(humanEns2LL);
		MatrixCollapsor collapsor = new MatrixCollapsor();
		unifiedRatios = collapsor.collapseBySymbol(unifiedRatios);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im,
				unifiedRatios, species, domain, paths, null, null, bgSet);
		applic.startViewer();
	}

	public static final void main(String[] args) throws IOException {
		AnalyzeHumanMouseConsistency script = new AnalyzeHumanMouseConsistency();

		// Perform the actual meta-analysis based on each experiment.
		script.buildUnifiedDataset();
		// Reads the files written by the previous call and reloads all inputs through initAll.
		script.doMetaSignatureAnalysis();
	}
}
