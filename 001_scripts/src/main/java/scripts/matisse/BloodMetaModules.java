/*
 * Builds gene modules from blood expression studies over a shared network, scores them against
 * randomized runs, links them to clinical traits, merges them into meta-modules and writes session
 * files, tables and web pages. Network state lives in the fields im, weights, domain and paths.
 * Each expression matrix is held in expData, and later steps read both, so these fields must be
 * set before any finding or cleaning runs. One study goes through initExpression, then doFinding,
 * which runs a first module search, min-cut splitting, cleaning and a confidence-based search.
 * operate saves the real run and executeRandom saves runs on randomized data. prepareFinalSession
 * reads both kinds of saved run back to filter modules, test clinical associations and join them,
 * and writeWebsite and the table builders export the joined result.
 */
package scripts.matisse;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.EnrichmentData;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.MinCutSplitter;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.ConfidenceMatisseFinder;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import scripts.ScriptBase;

public class BloodMetaModules extends ScriptBase {

	InteractionMap im = null;
	Species species;
	GeneDB domain = null;
	/**
	 * Edge weights passed to every MinCut, to MinCutSplitter and to ConfidenceMatisseFinder, so
	 * min-cut weights are always measured in these units.
	 */
	Map<Interaction, Double> weights = null;
	Map<Interaction, Float> confs = null;
	Map<String, String> gene2ensp = null;
	AnnotationDBManager paths = null;
	ExtendedDataMatrix expData = null;
	/**
	 * Minimum min-cut weight a module may keep, equal to -ln(0.05), about 2.996. Splitting,
	 * cleaning and the confidence search all compare against this bound.
	 */
	double cutThres = -Math.log(0.05);

	InteractionSource source = new InteractionSource("-", "-",
			InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

	public BloodMetaModules() {

	}

	/**
	 * Selects how the network fields are filled. Its single constant leads to initSTRINGNet.
	 */
	enum NetworkUsed {
		STRING
	}

	/**
	 * One constant per expression study. loadMatrix, loadCharacteristics and loadParameters switch
	 * on it, and its toString() names session files and prefixes module titles such as "ACUTE-3".
	 */
	public enum BloodExpressionStudy {
		PERIPHERAL_BLOOD_CELLS, PD, IMMUNE, BOROVECKI, ENDOTOXIN, ACUTE, CROHN, MALARIA, HIES, DIABETES, SOJIA, HYPERLIPIDEMIA, HCV, TRAUMA, PLASMALIPID, ALI, MIND
	}

	public void initSTRINGNet() throws IOException {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method HSADomain(Species) is undefined for the type BloodMetaModules\n");
	}

	/**
	 * Fills expData for one study in a fixed order: load, attach symbols from domain, drop weakly
	 * varying rows, keep only rows whose ids appear in im, then standardize. domain and im must
	 * already be set.
	 */
	public void initExpression(BloodExpressionStudy exp) throws IOException {
		expData = loadMatrix(exp, true);

		expData.obtainSymbols(domain);

		// Keeps rows whose MAX_MIN_RATIO descriptor passes the threshold 1.3, so a profile needs
		// some spread across conditions to stay.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(
				MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
				PatternDescriptorType.MAX_MIN_RATIO, 1.3f);
		expData = mdvf.filter(expData);

		// Restricting to network identifiers comes after filtering and before standardizing, so
		// standardization sees only the rows the module search will use.
		expData = filterData(expData, im.getIdentifiers());

		standardize(expData);
	}

	/**
	 * Dispatches each study to its loader. Most studies share loadHGU133Data and differ only in
	 * file, compression and whether values still need a log transform. The switch lists every
	 * current constant, so the exception below is reached only if a loader returns null or a
	 * constant has no case.
	 */
	public static ExtendedDataMatrix loadMatrix(BloodExpressionStudy exp,
			boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix expData = null;

		switch (exp) {
		case ACUTE:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/AcuteInfection/GSE6269.txt.gz", true,
					true, translateIntoGenes);
			break;
		case IMMUNE:
			expData = loadImmuneMatrix(translateIntoGenes);
			break;
		case CROHN:
			// This file is read uncompressed (gzipped false), as is the BOROVECKI file below.
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Crohn_Disease/GDS1615.soft/"
					+ "GDS1615.soft", false, true, translateIntoGenes);
			break;
		case SOJIA:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/SOJIA/GSE8650.txt.gz", true, true,
					translateIntoGenes);
			break;
		case MALARIA:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Malaria/GDS2362.txt.gz", true, true,
					translateIntoGenes);
			break;
		case HIES:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/HIES/GSE8507.txt.gz", true, true,
					translateIntoGenes);
			break;
		case BOROVECKI:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/HD/Krainc_HG-U133.soft", false, true,
					translateIntoGenes);
			break;
		case DIABETES:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Diabetes/GSE9006.txt.gz", true, true,
					translateIntoGenes);
			break;
		case HYPERLIPIDEMIA:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Hyperlipidemia/GDS946.txt.gz", true,
					true, translateIntoGenes);
			break;
		case HCV:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/HCV/GSE7123.txt.gz", true, true,
					translateIntoGenes);
			break;
		case TRAUMA:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Trauma/GSE2328.txt.gz", true, true,
					translateIntoGenes);
			break;
		case PLASMALIPID:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/PlasmaLipids/GSE3059.txt.gz", true, true,
					translateIntoGenes);
			break;
		case PERIPHERAL_BLOOD_CELLS:
			expData = loadPeripheralBloodCells(translateIntoGenes);
			break;
		case PD:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Parkinson_Blood/GSE6613.txt.gz", true,
					true, translateIntoGenes);
			break;
		case ALI:
			// ALI passes logTransform false, so loadHGU133Data skips the log step and sets its
			// floor and ceiling in log2 units.
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/ALI/GSE10474.txt.gz", true, false,
					translateIntoGenes);
			break;
		case MIND:
			expData = loadMINDMatrix(translateIntoGenes);
			break;
		case ENDOTOXIN:
			expData = loadHGU133Data(exp.toString(), getRoot()
					+ "expression/hsa/Endotoxin/GDS1574.txt.gz", true, true,
					translateIntoGenes);
			break;
		default:
			break;
		}

		// The caller gets either a non-null matrix or an IllegalStateException naming the study,
		// never null.
		if (expData != null)
			return expData;
		else
			throw new IllegalStateException("Unsupported matrix "
					+ exp.toString());
	}

	/**
	 * Reads the per-sample trait table of a study. Row 0 holds trait names and column 0 holds
	 * condition titles. ENDOTOXIN gives null, which makes the series loaders return the bare
	 * matrix.
	 */
	public static String[][] loadCharacteristics(BloodExpressionStudy exp)
			throws IOException {
		switch (exp) {
		case ENDOTOXIN:
			return null;
		case ACUTE:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/AcuteInfection/GSE6269_characteristics.txt",
					false);
		case IMMUNE:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Immune_Cell_Types/GSE3982_characteristics.txt",
					false);
		case CROHN:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Crohn_Disease/GDS1615_characteristics.txt",
					false);
		case MALARIA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Malaria/GDS2362_characteristics.txt",
					false);
		case HIES:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/HIES/GSE8507_characteristics.txt", false);
		case SOJIA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/SOJIA/GSE8650_characteristics.txt",
					false);
		case BOROVECKI:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/HD/Krainc_characteristics.txt", false);
		case DIABETES:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Diabetes/GSE9006_characteristics.txt",
					false);
		case HYPERLIPIDEMIA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Hyperlipidemia/GDS946_characteristics.txt",
					false);
		case HCV:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/HCV/GSE7123_characteristics.txt", false);
		case TRAUMA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Trauma/GSE2328_characteristics.txt",
					false);
		case PLASMALIPID:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/PlasmaLipids/GSE3059_characteristics.txt",
					false);
		case PERIPHERAL_BLOOD_CELLS:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Peripheral_Blood_Cells/GSE10325_characteristics.txt",
					false);
		case ALI:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/ALI/GSE10474_characteristics.txt", false);
		case PD:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Parkinson_Blood/GSE6613_characteristics.txt",
					false);
		case MIND:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/MIND/GSE10041_characteristics.txt", false);
		default:
			return null;
		}
	}

	/**
	 * Reads the per-trait flags table read against loadCharacteristics: row k-1 describes trait
	 * column k, field 1 set to "1" marks the trait as used, and field 2 set to "1" marks it as
	 * numerical. ENDOTOXIN gives null.
	 */
	public static String[][] loadParameters(BloodExpressionStudy exp)
			throws IOException {
		switch (exp) {
		case ENDOTOXIN:
			return null;
		case ACUTE:
			return OutputUtilities
					.readStringTable(
							getRoot()
									+ "expression/hsa/AcuteInfection/GSE6269_parameters.txt",
							true);
		case IMMUNE:
			return OutputUtilities
					.readStringTable(
							getRoot()
									+ "expression/hsa/Immune_Cell_Types/GSE3982_parameters.txt",
							true);
		case CROHN:
			return OutputUtilities
					.readStringTable(
							getRoot()
									+ "expression/hsa/Crohn_Disease/GDS1615_parameters.txt",
							true);
		case MALARIA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Malaria/GDS2362_parameters.txt", true);
		case HIES:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/HIES/GSE8507_parameters.txt", true);
		case SOJIA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/SOJIA/GSE8650_parameters.txt", true);
		case BOROVECKI:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/HD/Krainc_parameters.txt", true);
		case DIABETES:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Diabetes/GSE9006_parameters.txt", true);
		case HYPERLIPIDEMIA:
			return OutputUtilities
					.readStringTable(
							getRoot()
									+ "expression/hsa/Hyperlipidemia/GDS946_parameters.txt",
							true);
		case HCV:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/HCV/GSE7123_parameters.txt", true);
		case TRAUMA:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Trauma/GSE2328_parameters.txt", true);
		case PLASMALIPID:
			return OutputUtilities
					.readStringTable(
							getRoot()
									+ "expression/hsa/PlasmaLipids/GSE3059_parameters.txt",
							true);
		case PERIPHERAL_BLOOD_CELLS:
			return OutputUtilities
					.readStringTable(
							getRoot()
									+ "expression/hsa/Peripheral_Blood_Cells/GSE10325_parameters.txt",
							true);
		case ALI:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/ALI/GSE10474_parameters.txt", true);
		case PD:
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/Parkinson_Blood/GSE6613_parameters.txt",
					true);
		case MIND:
			// MIND is the only study whose parameters table is read with the flag false where
			// every other study passes true.
			return OutputUtilities.readStringTable(getRoot()
					+ "expression/hsa/MIND/GSE10041_parameters.txt", false);
		default:
			return null;
		}
	}

	/**
	 * Loads an expression table, brings values to log scale if needed, maps probes to gene ids,
	 * optionally averages probes per gene and makes condition titles unique. The same HG_U133_V2
	 * conversion is used for every study routed here.
	 */
	public static ExtendedDataMatrix loadHGU133Data(String dataName,
			String filename, boolean gzipped, boolean logTransform,
			boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION, dataName);

		// Missing values are filled with ZERO_ESTIMATION, so absent cells enter the later steps as
		// zeros rather than NaN.
		loadDataSimple(
				filename,
				expData,
				false,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,
				false,
				gzipped ? OutputUtilities.CompressionType.GZIP
						: OutputUtilities.CompressionType.UNCOMPRESSED);

		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// The floor and ceiling are set before the log transform, so on raw data they are 30 and
		// 30000. Data already in log scale gets log2(30), about 4.91, and log2(30000), about
		// 14.87, instead.
		if (logTransform) {
			mdn.setFloorCeiling(30, 30000);
			logTransform(expData);
		} else
			mdn.setFloorCeiling(
					(float) (Math.log(30) / Math.log(2)),
					(float) (Math.log(30000) / Math.log(2)));

		Map<String, String> conv133 = StandardIdentifierConversions
				.getConversion(TaxonomyUniverse.getHuman(),
						IdentifierType.AFFYMETRIX_HG_U133_V2,
						IdentifierType.ENTREZ_GENE);

		// Clears any symbols set during loading so that only the probe-to-gene mapping below
		// labels the rows.
		expData.clearSymbols();

		expData.obtainSymbols(conv133);

		// With PROFILE_AVERAGE collapsing, several probes mapped to one gene become one row
		// holding their mean profile.
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(
					MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			expData = collapsor.collapseBySymbol(expData);
		}

		// getConditionIndex looks conditions up by title in the series loaders, so repeated titles
		// would map several samples to one index.
		expData.makeConditionTitlesUnique();

		return expData;
	}

	/**
	 * Same steps as loadHGU133Data for the plasma lipid file, but with the HG_U133_PLUS_2
	 * conversion and without clearing symbols first. loadMatrix routes PLASMALIPID through
	 * loadHGU133Data, not through this method.
	 */
	public static ExtendedDataMatrix loadPlasmaLipidMatrix(
			boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix plasma = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION, "PlasmaLipids");

		loadDataSimple(getRoot()
				+ "expression/hsa/PlasmaLipids/GSE3059.txt.gz", plasma, false,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);

		MatrixDataNormalizer mdn = new MatrixDataNormalizer(plasma);
		mdn.setFloorCeiling(30, 30000);
		logTransform(plasma);

		Map<String, String> conv133 = StandardIdentifierConversions
				.getConversion(TaxonomyUniverse.getHuman(),
						IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,
						IdentifierType.ENTREZ_GENE);
		plasma.obtainSymbols(conv133);

		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(
					MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			plasma = collapsor.collapseBySymbol(plasma);
		}

		return plasma;
	}

	/**
	 * Fixed-file loader for PERIPHERAL_BLOOD_CELLS: log scale with bounds 30 to 30000, V2 probe
	 * conversion, optional collapse to genes.
	 */
	public static ExtendedDataMatrix loadPeripheralBloodCells(
			boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix pbc = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION, "Peripheral blood cells");

		loadDataSimple(getRoot()
				+ "expression/hsa/Peripheral_Blood_Cells/GSE10325.txt.gz", pbc,
				false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,
				false, OutputUtilities.CompressionType.GZIP);

		MatrixDataNormalizer mdn = new MatrixDataNormalizer(pbc);
		mdn.setFloorCeiling(30, 30000);
		logTransform(pbc);

		Map<String, String> conv133 = StandardIdentifierConversions
				.getConversion(TaxonomyUniverse.getHuman(),
						IdentifierType.AFFYMETRIX_HG_U133_V2,
						IdentifierType.ENTREZ_GENE);
		pbc.obtainSymbols(conv133);

		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(
					MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			pbc = collapsor.collapseBySymbol(pbc);
		}

		return pbc;
	}

	/**
	 * Fixed-file loader for MIND, as for peripheral blood cells but with the PLUS_2 probe
	 * conversion.
	 */
	public static ExtendedDataMatrix loadMINDMatrix(boolean translateIntoGenes)
			throws IOException {
		ExtendedDataMatrix mind = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION, "MIND");

		loadDataSimple(getRoot() + "expression/hsa/MIND/GSE10041.txt.gz", mind,
				false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,
				false, OutputUtilities.CompressionType.GZIP);

		MatrixDataNormalizer mdn = new MatrixDataNormalizer(mind);
		mdn.setFloorCeiling(30, 30000);
		logTransform(mind);

		Map<String, String> conv133 = StandardIdentifierConversions
				.getConversion(TaxonomyUniverse.getHuman(),
						IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,
						IdentifierType.ENTREZ_GENE);
		mind.obtainSymbols(conv133);

		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(
					MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			mind = collapsor.collapseBySymbol(mind);
		}

		return mind;
	}

	/**
	 * Loads a table already collapsed to genes, so no probe conversion or collapsing step follows.
	 * NO_ESTIMATION leaves missing values as read.
	 */
	public static ExtendedDataMatrix loadImmuneMatrix(
			boolean translateIntoGenes) throws IOException {

		ExtendedDataMatrix immune = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION, "ImmuneSubtypes");

		loadDataSimple(getRoot()
				+ "expression/hsa/Immune_Cell_Types/GSE3982_family.soft."
				+ "gz_collapsed.txt", immune, true,
				MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

		MatrixDataNormalizer mdn = new MatrixDataNormalizer(immune);
		mdn.setFloorCeiling(30, 30000);
		logTransform(immune);

		return immune;
	}

	/**
	 * Runs the full pipeline on the real data of one study and saves the four module sets as
	 * "sessions/conf_<STUDY>.zip". prepareFinalSession later reads that file back.
	 */
	public void operate(NetworkUsed net, BloodExpressionStudy exp)
			throws IOException {
		switch (net) {
		case STRING:
			initSTRINGNet();
			break;
		default:
			break;
		}

		initExpression(exp);

		// doFinding returns a fixed-order array, so the casts below depend on the index order
		// given at its return.
		Object[] os = doFinding("OR_confidence" + exp.toString());
		ModuleSet sm = (ModuleSet) os[0];
		ModuleSet smSplit = (ModuleSet) os[1];
		ModuleSet smSplitClean = (ModuleSet) os[2];
		ModuleSet smOpt = (ModuleSet) os[3];
		CustomWeightManager cwmOpt = (CustomWeightManager) os[4];

		// Declares the attribute that doFinding wrote to each module so SubsetAnalyzer lists it.
		// smSplitClean is not given it because cleaning builds new modules without a min-cut
		// weight.
		sm.addSupportedAttribute("Min Cut Weight");
		smSplit.addSupportedAttribute("Min Cut Weight");
		smOpt.addSupportedAttribute("Min Cut Weight");

		Set<String> bgSet = im.getIdentifiers();
		// Symbols are attached again after doFinding so the saved matrix carries gene names from
		// domain.
		expData.obtainSymbols(domain);

		// Fixed to false, so only the else branch runs and the session is saved without a viewer.
		boolean graphic = false;
		if (graphic) {
			SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm,
					smSplit, smSplitClean, smOpt }, im, expData, species,
					domain, paths, null, null, bgSet);

			CustomWeightManager[] managers = new CustomWeightManager[4];
			managers[0] = cwmOpt;
			applic.setCustomWeights(managers);

			for (ModuleSet smIn : applic.getSubsetManagers()) {
				smIn.computeEnrichments(paths, bgSet);
			}

			applic.startViewer();
		} else {
			SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] {
					sm, smSplit, smSplitClean, smOpt }, im, expData, species,
					domain, paths, null, null, bgSet);

			applic.saveSession("sessions/conf_" + exp.toString() + ".zip",
					new ProgressManager(true));
		}
	}

	/**
	 * Repeats the pipeline on randomized expression for iterations from to to, inclusive. Each
	 * result becomes "sessions/conf_rand_<STUDY>_<iter>.session", the file names that
	 * prepareFinalSession and filterByRandom read for iterations 0 to 99.
	 */
	public void executeRandom(NetworkUsed net, BloodExpressionStudy exp,
			int from, int to) throws IOException {
		switch (net) {
		case STRING:
			initSTRINGNet();
			break;
		default:
			break;
		}

		initExpression(exp);

		for (int iter = from; iter <= to; iter++) {
			// expData is overwritten by its randomized copy, so each iteration randomizes the
			// matrix left by the previous one, not the original.
			ExpressionRandomizer expRandom = new ExpressionRandomizer();
			expData = expRandom.randomize(expData);

			Object[] os = doFinding("Conf_rand_" + exp.toString() + "_" + iter);
			ModuleSet sm = (ModuleSet) os[0];
			ModuleSet smSplit = (ModuleSet) os[1];
			ModuleSet smSplitClean = (ModuleSet) os[2];
			ModuleSet smOpt = (ModuleSet) os[3];
			CustomWeightManager cwmOpt = (CustomWeightManager) os[4];

			sm.addSupportedAttribute("Min Cut Weight");
			smSplit.addSupportedAttribute("Min Cut Weight");
			smOpt.addSupportedAttribute("Min Cut Weight");

			Set<String> bgSet = im.getIdentifiers();
			expData.obtainSymbols(domain);

			boolean graphic = false;
			if (graphic) {
				SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {
						sm, smSplit, smSplitClean, smOpt }, im, expData,
						species, domain, paths, null, null, bgSet);

				CustomWeightManager[] managers = new CustomWeightManager[4];
				managers[0] = cwmOpt;
				applic.setCustomWeights(managers);

				for (ModuleSet smIn : applic.getSubsetManagers()) {
					smIn.computeEnrichments(paths, bgSet);
				}

				applic.startViewer();
			} else {
				SubsetAnalyzer applic = new SubsetAnalyzer(true,
						new ModuleSet[] { sm, smSplit, smSplitClean, smOpt },
						im, expData, species, domain, paths, null, null, bgSet);

				// Only module sets are written here, not a full session zip, which keeps the many
				// random runs small.
				applic.saveModuleSets("sessions/conf_rand_" + exp.toString()
						+ "_" + iter + ".session");
			}
		}
	}

	/**
	 * Runs the module pipeline on expData and returns {initial, split, cleaned, optimized, weight
	 * manager} in that order. Each stage also writes a session file in "sessions/" that the
	 * disabled else branches could read back.
	 */
	public Object[] doFinding(String name) throws IOException {
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.DOT_PRODUCT);

		// The similarity mixture shared by both finders: a mate component N(0.5, 0.3), a non-mate
		// component N(0, 0.25) and a mate prior of 0.1.
		NormalDistribution matesDist = new NormalDistribution(0.5, 0.3f);
		NormalDistribution nonDist = new NormalDistribution(0, 0.25);
		float pMates = 0.1f;

		ModuleSet sm = null;
		CustomWeightManager cwm = null;

		// Fixed to true, so modules are always searched anew and the reload branch does not run.
		boolean findNew = true;
		if (findNew) {
			MatisseFinder matisse = new MatisseFinder(name, expData
					.getProbeIds(),
					BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS,
					GreedyType.SUM_GREEDY, 0.00f,
					BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
					BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS, true);
			matisse.setOutputSizeConstraints(5, 5, 1200);
			matisse.setBetaMates(0.95f);
			matisse.setReadEMData(false);
			matisse.setReadWeights(false);
			matisse.setMixture(matesDist, nonDist, pMates);

			// The search uses im for the graph, sca for dot-product similarities and expData for
			// profiles.
			matisse.findModules(im, sca, expData);

			cwm = new CustomWeightManager("Weights", matisse.getWeightsMatrix(),
					null);
			sm = new ModuleSet(matisse.getModules());

			// Stores the first-stage modules so a later run can reload them through the else
			// branch.
			SubsetAnalyzer.saveModuleSets(new ModuleSet[] { sm },
					new CustomWeightManager[1], "sessions/confidence.session",
					false);
		} else {
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();

			SubsetAnalyzer.loadModuleSets("sessions/confidence.session", false,
					im, sms, cwms);
			sm = sms.get(0);
			cwm = cwms.get(0);
		}

		System.out.println("Threshold for cut weight is : " + cutThres);

		// One MinCut over im and weights serves every cut below. getLastMin() returns the weight
		// of the most recent cut, so it must be read right after each findMinCutStoyerWagner call.
		MinCut cut = new MinCut(im, weights);

		ModuleSet smSplit = null;

		ModuleSet smToSplit = sm;

		// Fixed to true, so splitting always runs and "sessions/splitted.session" is rewritten.
		boolean newSplit = true;
		if (newSplit) {
			smSplit = new ModuleSet("Splitted subsets");
			MinCutSplitter splitter = new MinCutSplitter();

			HashSet<Interactor> leftOvers = new HashSet<Interactor>(im
					.getNodes(expData.getProbeIds()));
			// Each connected component of at least two nodes is cut on its own. Its min cut is
			// recorded on the parent module, then MinCutSplitter breaks it into parts whose own
			// min cut is at least cutThres.
			for (Module is : smToSplit.getModules()) {
				Set<Interactor> nodes = is.getNodes();
				// Each connected component of the module is split separately
				AbstractList<Set<Interactor>> ccs = GraphUtilities
						.getConnectedComponents(im, nodes, null);

				System.out.println(is.getTitle());
				for (Set<Interactor> cc : ccs) {
					// A one-node component has no cut, so it is skipped and produces no split
					// module.
					if (cc.size() < 2)
						continue;

					System.out.println("Splitting " + cc.size() + " nodes!");

					Set<Interactor> minCut = cut.findMinCutStoyerWagner(cc);
					double cutWeight = cut.getLastMin();

					is.setNodeProperty(minCut, "Min Cut");
					is.setAttribute("Min Cut Weight", cutWeight);

					ArrayList<Set<Interactor>> list = new ArrayList<Set<Interactor>>();

					// Pieces go into list, which is cleared after each component so parts of
					// different components never mix. The argument 3 is passed through to the
					// splitter unchanged.
					splitter.splitNodesWithMinCut(im, weights, cc, list,
							cutThres, 3);

					for (int k = 0; k < list.size(); k++) {

						Set<Interactor> newCut = cut
								.findMinCutStoyerWagner(list.get(k));
						double newWeight = cut.getLastMin();
						// Every piece from the splitter must reach the cut bound. A weaker piece
						// stops the whole run rather than being kept.
						if (newWeight < cutThres)
							throw new IllegalStateException(
									"Something is wrong with splitting!");

						leftOvers.removeAll(list.get(k));

						// Piece k of module "X" is titled "X:k". The numbering restarts for each
						// component, so two components of one module can both produce "X:0".
						Module newIS = new Module(is + ":" + k, im, list.get(k));

						newIS.setNodeProperty(newCut, "Min Cut");
						newIS.setAttribute("Min Cut Weight", newWeight);
						smSplit.addModule(newIS);
					}
					list.clear();
				}
			}

			SubsetAnalyzer.saveModuleSets(new ModuleSet[] { smSplit },
					new CustomWeightManager[1], "sessions/splitted.session",
					false);
		} else {
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();

			SubsetAnalyzer.loadModuleSets("sessions/splitted.session", false,
					im, sms, cwms);
			smSplit = sms.get(0);
		}

		// Cleaned copies of the split modules, using the same cut bound.
		ModuleSet smSplitClean = cleanNonContributing(smSplit, cutThres);

		GreedyType greedyType = GreedyType.SUM_GREEDY;

		// The second search is seeded only with the split modules (PREDEFINED_SEEDS), so it
		// refines those parts under the same weights and cut threshold and does not search from
		// every node.
		ConfidenceMatisseFinder conf_matisse = new ConfidenceMatisseFinder(name,
				expData.getProbeIds(),
				BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS,
				greedyType, 0.00f,
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
				BasicMatisseFinder.SeedType.PREDEFINED_SEEDS, true, weights);
		conf_matisse.setCutWeightThreshold(cutThres);
		conf_matisse.setOutputSizeConstraints(2, 2, 10000);
		conf_matisse.setMixture(matesDist, nonDist, pMates);
		// setReadWeights(true) lets this finder read stored weights, and the ".weights" file named
		// after the run is deleted afterwards.
		conf_matisse.setReadWeights(true);

		conf_matisse.setPredefinedSeeds(new ArrayList<>(smSplit.getModules()));

		conf_matisse.setUseRandomSamplingFilter(true);

		conf_matisse.findModules(im, sca, expData);

		conf_matisse.setWriteWeights(false);
		new File(name + ".weights").delete();

		CustomWeightManager cwmOpt = new CustomWeightManager("Weights", conf_matisse
				.getWeightsMatrix(), null);
		ModuleSet smOpt = new ModuleSet(conf_matisse.getModules());
		// Optimized modules get their min cut recomputed. Unlike the splitting step, a cut below
		// cutThres here only prints a warning and the module stays.
		for (Module is : smOpt.getModules()) {
			Set<Interactor> newCut = cut.findMinCutStoyerWagner(is.getNodes());
			double newWeight = cut.getLastMin();
			if (newWeight < cutThres)
				System.err
						.println("Something is wrong with the optimization!");

			is.setNodeProperty(newCut, "Min Cut");
			is.setAttribute("Min Cut Weight", newWeight);
		}

		// Callers index this array: 0 initial, 1 split, 2 cleaned, 3 optimized, 4 weights of the
		// optimized run. prepareFinalSession and filterByRandom take index 3 from saved sessions,
		// so the order must not change.
		return new Object[] { sm, smSplit, smSplitClean, smOpt, cwmOpt };
	}

	/**
	 * Builds a new set in which each module has been passed through doClean. Nodes without
	 * expression data whose neighbourhood does not favour data nodes are removed, and the original
	 * module's data nodes are marked "Nodes with data".
	 */
	public ModuleSet cleanNonContributing(ModuleSet sm, double cutWeight) {
		ModuleSet outSM = new ModuleSet("Cleaned " + sm.getName());

		for (Module is : sm.getModules()) {
			// A new ArticulationPoints per module, active only on that module's nodes, so cut
			// vertices are found within the module alone.
			ArticulationPoints ap = new ArticulationPoints(im);
			ap.setActive(is.getNodes());

			HashSet<Interactor> nodes = new HashSet<Interactor>(is.getNodes());
			// doClean edits this copy, which leaves the source module unchanged. It uses a
			// hypergeometric threshold of 0.05.
			doClean(nodes, expData.getProbeIdsSet(), ap, 0.05f, cutWeight);

			Module newIS = new Module(is.getTitle(), im, nodes);
			newIS.setNodeProperty(is.getNodes(expData.getProbeIdsSet()),
					"Nodes with data");

			outSM.addModule(newIS);
		}

		return outSM;
	}

	/**
	 * Removes, in repeated passes, nodes that have no expression id and whose neighbours inside
	 * the set are not enriched for nodes with data. It edits nodes in place and returns what it
	 * removed. A node is kept if it is an articulation point or if removing it would push the
	 * set's min cut below cutWeightBound.
	 */
	public Set<Interactor> doClean(Set<Interactor> nodes, Set<String> ids,
			ArticulationPoints aps, float pvalThres, double cutWeightBound) {
		// Data-bearing nodes over the whole of im, not just this set. They form the "success"
		// group of the hypergeometric test.
		Set<Interactor> targetNodes = im.getNodes(ids);
		HashSet<Interactor> removed = new HashSet<Interactor>();

		// Arrays are sized to the whole set, but only the first count entries, one per node
		// without data, are filled and read.
		Set<Interactor>[] neiSets = new Set[nodes.size()];
		Interactor[] arr = new Interactor[nodes.size()];
		int count = 0;
		// Nodes with data are never candidates. Each remaining node's neighbours are limited to
		// the initial set and fixed here, so later removals do not shrink them.
		for (Interactor n : nodes) {
			if (ids.contains(n.getIdentifier()))
				continue;
			neiSets[count] = CollectionUtil.getOverlap(im.getAdjacentNodes(n),
					nodes);
			arr[count] = n;
			count++;
		}

		boolean[] deleted = new boolean[neiSets.length];
		Arrays.fill(deleted, false);

		// With aps null no node is protected. Otherwise the cut vertices are recomputed after
		// every removal.
		Set<Interactor> art = null;
		if (aps != null)
			art = aps.calculate();

		boolean found = true;
		MinCut minCut = new MinCut(im, weights);
		// Repeats full passes until one removes nothing, so a node kept for its min cut in one
		// pass can be removed in a later pass once other removals change the set.
		while (found) {
			found = false;

			for (int k = 0; k < count; k++) {
				if (deleted[k])
					continue;

				if (art != null && art.contains(arr[k]))
					continue;

				boolean deleteNode = false;

				int overlap = CollectionUtil.sizeOverlap(targetNodes,
						neiSets[k]);
				// Fewer than two data-bearing neighbours always marks the node for removal without
				// a test.
				if (overlap < 2)
					deleteNode = true;
				else {
					// Tail probability of seeing at least this overlap: population = all
					// interactors, successes = data nodes, draws = the node's neighbours in the
					// set. Example: 10000 interactors, 2000 data nodes, 4 neighbours all with data
					// gives a small p-value, and the node stays.
					double pval = TailProbs.probHyperGeometric(
							im.sizeInteractors(), targetNodes.size(),
							neiSets[k].size(), overlap);

					if (pval > pvalThres)
						deleteNode = true;
				}

				if (deleteNode) {
					nodes.remove(arr[k]);

					// Removal is tried first and undone if the remaining set's min cut falls below
					// the bound. With one node or none left, no cut is computed and the removal
					// stands.
					if (nodes.size() > 1) {
						minCut.findMinCutStoyerWagner(nodes);
						if (minCut.getLastMin() < cutWeightBound) {
							nodes.add(arr[k]);
							continue;
						}
					}

					// deleted keeps a removed node from being tested again in later passes.
					deleted[k] = true;

					removed.add(arr[k]);

					if (aps != null) {
						aps.deactivateNode(arr[k]);
						art = aps.calculate();
					}

					found = true;
				}
			}
		}

		return removed;
	}

	/**
	 * Assembles the final session "sessions/blood3.zip" from the saved per-study runs. For each
	 * study it scores modules against 100 random runs, filters and renames them and tests clinical
	 * associations. It then corrects those p-values for multiple tests and builds meta-modules
	 * from the joined set. Requires "sessions/conf_<STUDY>.zip" and
	 * "sessions/conf_rand_<STUDY>_0..99.session" for every study in setsToLoad.
	 */
	public void prepareFinalSession() throws IOException {
		BloodExpressionStudy[] setsToLoad = new BloodExpressionStudy[] {
				BloodExpressionStudy.ACUTE, BloodExpressionStudy.IMMUNE,
				BloodExpressionStudy.MALARIA, BloodExpressionStudy.PD,
				BloodExpressionStudy.CROHN, BloodExpressionStudy.HIES,
				BloodExpressionStudy.SOJIA, BloodExpressionStudy.HCV,
				BloodExpressionStudy.BOROVECKI, BloodExpressionStudy.DIABETES,
				BloodExpressionStudy.PLASMALIPID };

		// These studies are loaded only as matrices for viewing. They give no modules and no
		// association tests.
		BloodExpressionStudy[] setsToView = new BloodExpressionStudy[] {
				BloodExpressionStudy.PERIPHERAL_BLOOD_CELLS,
				BloodExpressionStudy.ALI, BloodExpressionStudy.MIND };

		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		// The first study's session is loaded and its module sets removed, which leaves a
		// SubsetAnalyzer holding that session's other content, such as its gene DB.
		applic.loadSession("sessions/conf_" + setsToLoad[0].toString() + ".zip",
				new ProgressManager(true), true);
		for (ModuleSet sm : Arrays.asList(applic.getSubsetManagers()))
			applic.removeSubsetManager(sm);

		initSTRINGNet();
		applic.setInteractionMap(im);
		applic.setAnnotationDBs(paths);
		// domain is taken from the loaded session, replacing any value initSTRINGNet set.
		domain = applic.getGeneDB();

		applic.addBGSet("Network ids", new HashSet<String>(im.getIdentifiers()));

		ModuleSet joined = new ModuleSet("Joined");
		int tests = 0;
		Set<String> enrichedExperiments = new HashSet<String>();

		BufferedWriter bwParamStats = OutputUtilities
				.openOutput("param_stats.txt");

		AbstractList<Float> assPVals = new ArrayList<Float>();
		AbstractList<String> assModules = new ArrayList<String>();
		AbstractList<String> assCategories = new ArrayList<String>();

		ArrayList<ExtendedDataMatrix> loadedDatas = new ArrayList<ExtendedDataMatrix>();

		for (int j = 0; j < setsToLoad.length; j++) {
			BloodExpressionStudy exp = setsToLoad[j];

			AbstractList<ModuleSet> thisSMs = SubsetAnalyzer
					.loadModuleSetsFromSession("sessions/conf_" + exp.toString()
							+ ".zip", applic.getInteractionMap(),
							new ProgressManager(true));
			// Index 3 is the optimized set, following the order returned by doFinding.
			ModuleSet thisSM = thisSMs.get(3);
			thisSM.setName(exp.toString());
			applic.addModuleSet(thisSM, null);

			int randFirst = 0;
			int randLast = 99;
			// 0 to 99 gives 100 random runs, matching the iterations written by main's "random"
			// modes.
			int randIters = randLast - randFirst + 1;

			float[] randMax = new float[randIters];

			for (int rand = randFirst; rand <= randLast; rand++) {

				AbstractList<ModuleSet> randSMs = new ArrayList<ModuleSet>();
				SubsetAnalyzer.loadModuleSets(
						"sessions/conf_rand_" + exp.toString() + "_" + (rand)
								+ ".session", false, applic
								.getInteractionMap(), randSMs, null);
				ModuleSet randSM = randSMs.get(3);

				// The null sample holds the best module score of each random run. A run with no
				// modules, or only scores at or below 0, adds 0.
				float maxScore = 0;
				for (Module randIS : randSM.getModules()) {
					float isScore = ((Number) randIS
							.getAttribute("Module score"))
							.floatValue();
					if (isScore > maxScore)
						maxScore = isScore;
				}
				randMax[rand - randFirst] = maxScore;
			}

			for (Module is : thisSM.getModules()) {
				float isScore = ((Number) is
						.getAttribute("Module score"))
						.floatValue();
				// Each real module's score is compared with the 100 random maxima to give an
				// empirical p-value.
				float pval = StatUtils.calculateEmpiricPval(isScore, randMax,
						randIters, 1);
				is.setAttribute("Random emp. p-value", pval);
			}

			thisSM.addSupportedAttribute("Random emp. p-value");
			thisSM.filterByAttribute("Random emp. p-value", 1.1f, false);

			// Modules outside 5 to 10000 nodes are dropped before renaming, so the numbering has
			// no gaps.
			thisSM.filterBySize(5, 10000);

			// Titles become "<STUDY>-1", "<STUDY>-2", and so on. loadExpressionForSession and
			// findMetaModules rely on these titles.
			int count = 1;
			for (Module is : thisSM.getModules())
				is.setTitle(exp.toString() + "-" + (count++));

			// Loads the study's matrix with trait series attached and adds one association p-value
			// per tested module and trait to the three parallel lists, whose indices stay aligned.
			expData = loadExpressionForSession(exp, thisSM, assPVals,
					assModules, assCategories, bwParamStats);
			loadedDatas.add(expData);
			applic.addMatrixData(expData);

			joined.join(thisSM, "");
		}

		bwParamStats.close();

		{
			// Passing null for the module set makes loadExpressionForSession attach series only,
			// with no tests and no writing.
			for (BloodExpressionStudy exp : setsToView) {
				expData = loadExpressionForSession(exp, null, null, null,
						null, null);
				applic.addMatrixData(expData);
				loadedDatas.add(expData);
			}
		}

		im.retainInteractorsByIds(im.getIdentifiers(), false);

		System.out.println(tests + " clinical enrichment tests performed");

		// All association p-values, numerical and categorical, are corrected together with FDR at
		// 0.05. inds are positions into the parallel lists.
		float[] pvalArr = new float[assPVals.size()];
		for (int k = 0; k < pvalArr.length; k++)
			pvalArr[k] = assPVals.get(k);
		TTestAnalysis tta = new TTestAnalysis(
				TTestAnalysis.StatisticalTest.TTEST,
				MultipleTestingCorrection.FDR,
				TTestAnalysis.Direction.UP_REGULATED);
		AbstractList<Integer> inds = tta
				.getDifferentiallyExpressed(pvalArr, 0.05f);

		System.out.println(inds.size()
				+ " statistically significant clinical associations");

		// The writer variable is reused for a second file listing each significant association as
		// module, category and p-value.
		bwParamStats = OutputUtilities.openOutput("enriched_stats.txt");
		Set<String> modules = new HashSet<String>();
		for (int ind : inds) {
			modules.add(assModules.get(ind));
			bwParamStats.write(assModules.get(ind) + "\t"
					+ assCategories.get(ind) + "\t" + assPVals.get(ind) + "\n");
		}

		System.out.println(modules.size()
				+ " modules with statistically significant clinical "
				+ "associations.");

		bwParamStats.close();

		applic.addModuleSet(joined, null);

		// Dice overlap above 0.4 merges modules. A node is then kept only if it appears in at
		// least 40% of the merged modules' property sets.
		ModuleSet metaModules = findMetaModules(joined, im, 0.4f, 0.4f);
		applic.addModuleSet(metaModules, null);

		// Written before standardizing, so the averages in "temp.txt" are on the loaded log scale.
		writeAverageExpressionValues(metaModules, loadedDatas);

		for (ExtendedDataMatrix expData : loadedDatas)
			standardize(expData);
		// Here expData is the field, which holds the last matrix assigned in the loops above.
		if (expData != null)
			expData.obtainSymbols(applic.getGeneDB());

		applic.saveSession("sessions/blood3.zip", new ProgressManager(false));
	}

	/**
	 * Loads a matrix and attaches one condition series per trait flagged as used, making each one
	 * active in turn. Conditions missing from the table keep "" as their value.
	 */
	public static ExtendedDataMatrix loadExpressionWithSeries(
			BloodExpressionStudy exp, boolean collapse) throws IOException {
		ExtendedDataMatrix expData = loadMatrix(exp, collapse);
		String[][] chars = loadCharacteristics(exp);
		String[][] params = loadParameters(exp);

		// Studies without trait tables come back as plain matrices.
		if (chars == null || params == null)
			return expData;

		for (int k = 1; k < chars[0].length; k++) {
			String paramName = chars[0][k];

			System.out.println("**** " + paramName);

			// Trait column k is described by parameters row k-1, so the two tables must list
			// traits in the same order.
			if (params[k - 1][1].equals("1")) {
				String[] sers = new String[expData.sizeConditions()];
				Arrays.fill(sers, "");
				for (int l = 0; l < chars.length - 1; l++) {
					String cond = chars[l + 1][0];
					int condInd = expData.getConditionIndex(cond);
					if (condInd != -1)
						sers[condInd] = chars[l + 1][k].trim();
				}
				expData.addConditionSeriesList(paramName, sers);
				expData.setActiveSeriesList(paramName);
			}
		}

		return expData;
	}

	/**
	 * Like loadExpressionWithSeries, but for each used trait it also tests every module of thisSM.
	 * Numerical traits use a Spearman test against the module's average profile. Categorical
	 * traits use a Wilcoxon test of one value against the rest. P-values go to the three lists and
	 * rows go to bwParamStats.
	 */
	public ExtendedDataMatrix loadExpressionForSession(BloodExpressionStudy exp,
			ModuleSet thisSM, AbstractList<Float> assPVals,
			AbstractList<String> assModules, AbstractList<String> assCategories,
			BufferedWriter bwParamStats) throws IOException {
		ExtendedDataMatrix expData = loadMatrix(exp, true);

		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);

		String[][] chars = loadCharacteristics(exp);
		String[][] params = loadParameters(exp);
		// At 1.0 almost every result is written: numerical ones need p below 1, and categorical
		// ones are skipped only above 1.
		float assPvalThres = 1.0f;

		if (chars == null || params == null)
			return expData;

		for (int k = 1; k < chars[0].length; k++) {
			String paramName = chars[0][k];

			System.out.println("**** " + paramName);

			if (params[k - 1][1].equals("1")) {
				boolean numerical = params[k - 1][2].equals("1");
				int serCount = 0;

				// sers is indexed by matrix condition. "NA" and "" mark missing values, and
				// serCount counts the conditions that have a value.
				String[] sers = new String[expData.sizeConditions()];
				Arrays.fill(sers, "");
				float[] ranksSers = null;
				TreeSet<String> serSet = new TreeSet<String>();
				for (int l = 0; l < chars.length - 1; l++) {
					String cond = chars[l + 1][0];
					int condInd = expData.getConditionIndex(cond);
					if (condInd != -1) {
						sers[condInd] = chars[l + 1][k];
						if (!sers[condInd].equals("NA")
								&& !sers[condInd].equals("")) {
							serCount++;
							serSet.add(sers[condInd]);
						}
					}
				}

				// Trait values are ranked in condition order over non-missing entries only, the
				// same order used for avProfSers below, so the two rank vectors line up.
				if (numerical) {
					float[] nums = new float[serCount];
					int count = 0;
					for (int l = 0; l < sers.length; l++) {
						if (sers[l].equals("NA") || sers[l].equals(""))
							continue;

						nums[count++] = Float.parseFloat(sers[l]);
					}
					ranksSers = VecCalc.calcRanks(nums);
				}

				expData.addConditionSeriesList(paramName, sers);
				expData.setActiveSeriesList(paramName);

				// Without a module set only the series are attached, so the result lists and
				// writer may be null in that case.
				if (thisSM == null)
					continue;

				for (Module is : thisSM.getModules()) {
					// Average expression over the module's nodes marked "Nodes with data", one
					// value per condition.
					Set<String> ids = is
							.getNodeIdentifiersWithProperty("Nodes with data");
					float[] avProf = mda.getAverageProfile(ids);

					if (numerical) {
						int sCount = 0;
						float[] avProfSers = new float[serCount];
						for (int l = 0; l < avProf.length; l++) {
							if (sers[l].equals("NA") || sers[l].equals(""))
								continue;

							avProfSers[sCount++] = avProf[l];
						}

						// Both vectors must cover the same non-missing conditions.
						if (sCount != ranksSers.length)
							throw new IllegalStateException("Something wrong!");

						float[] ranksProf = VecCalc.calcRanks(avProfSers);

						// corr[0] is used as the coefficient and corr[1] as the p-value.
						double[] corr = StatUtils.calculateSpearman(ranksProf,
								ranksSers);

						assPVals.add((float) corr[1]);
						assModules.add(exp.toString() + "|" + is.getTitle());
						assCategories.add("Numerical");

						is.setAttribute("Association with " + chars[0][k],
								corr[1]);
						thisSM.addSupportedAttribute("Association with "
								+ chars[0][k]);

						if (corr[1] < assPvalThres)
							bwParamStats.write(exp.toString() + "|"
									+ is.getTitle() + "\t" + is.size() + "\t"
									+ chars[0][k]
									+ "\tNumerical (correlation)\t-\t-\t"
									+ corr[0] + "\t" + corr[1] + "\n");
					} else {
						for (String ser : serSet) {
							// With exactly two values, only the first in sorted order is tested,
							// because its test against the rest is the same split as the other
							// value's test. Three or more values are each tested against all
							// others.
							if (serSet.size() == 2
									&& !serSet.first().equals(ser))
								break;

							// Condition indices whose value in the active series, the one set just
							// above, equals ser.
							int[] serInds = mda
									.getIndices(new String[] { ser });
							// Values held by fewer than five conditions are not tested.
							if (serInds.length < 5)
								continue;
							float[] serVals = new float[serInds.length];
							// otherVals holds every non-missing condition outside ser. Example:
							// serCount 20 with 6 conditions matching gives 14.
							float[] otherVals = new float[serCount
									- serInds.length];
							int count1 = 0;
							int count2 = 0;
							int count3 = 0;
							for (int l = 0; l < expData.sizeConditions(); l++) {
								if (sers[l].equals("NA")
										|| sers[l].equals(""))
									continue;

								// Walks serInds in step with l, which works only if getIndices
								// returns indices in increasing order.
								if (count3 < serInds.length
										&& serInds[count3] == l) {
									serVals[count1++] = avProf[l];
									count3++;
								} else
									otherVals[count2++] = avProf[l];
							}

							// Both arrays must be filled exactly. A shortfall means the index walk
							// and the value counts disagree.
							if (count2 < otherVals.length
									|| count1 < serVals.length)
								throw new IllegalStateException(
										"Something is wrong here...");

							float serAv = VecCalc.average(serVals);
							float otherAv = VecCalc.average(otherVals);
							// Ratio of the two group means, written to the stats file only.
							float ratio = serAv / otherAv;

							double wilc = computeWilcoxon(serVals, otherVals);

							assPVals.add((float) wilc);
							assModules.add(exp.toString() + "|" + is.getTitle());
							assCategories.add(chars[0][k] + "|" + ser);

							is.setAttribute("Association with " + chars[0][k]
									+ "|" + ser, wilc);
							thisSM.addSupportedAttribute("Association with "
									+ chars[0][k] + "|" + ser);

							if (wilc > assPvalThres)
								continue;

							bwParamStats.write(exp.toString() + "|"
									+ is.getTitle() + "\t" + is.size() + "\t"
									+ chars[0][k] + "|" + ser + "\t"
									+ serInds.length + "\t" + serAv + "\t"
									+ otherAv + "\t" + ratio + "\t" + wilc
									+ "\n");
						}
					}
				}
			}
		}
		return expData;
	}

	/**
	 * Writes "temp.txt": one row per condition of each matrix and one column per module. Each cell
	 * is the mean of that condition's values over the module's "Nodes with data" ids present in
	 * the matrix.
	 */
	public void writeAverageExpressionValues(ModuleSet sm,
			AbstractList<ExtendedDataMatrix> datas) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("Set\tCondition");
		for (Module is : sm.getModules())
			bw.write("\t" + is.getTitle());
		bw.write("\n");

		for (ExtendedDataMatrix expData : datas) {
			for (int i = 0; i < expData.sizeConditions(); i++) {
				float[] col = expData.getDataColumn(i);
				bw.write(expData.getName() + "\t" + expData.getConditionTitle(i));

				for (Module is : sm.getModules()) {
					ArrayList<Float> vals = new ArrayList<Float>();
					for (String id : is
							.getNodeIdentifiersWithProperty("Nodes with data")) {
						// Ids missing from this matrix are skipped, so each module's mean uses
						// only the genes that this study measured.
						int ind = expData.getProbeIndex(id);
						if (ind == -1)
							continue;

						vals.add(col[ind]);
					}

					float[] arr = new float[vals.size()];
					for (int j = 0; j < arr.length; j++)
						arr[j] = vals.get(j);
					float av = VecCalc.average(arr);
					bw.write("\t" + av);
				}

				bw.write("\n");
			}
		}

		bw.close();
	}

	/**
	 * Wilcoxon rank-sum p-value for vec1 against vec2 from the rank sum of vec1 in the pooled
	 * sample. The 3 is passed to NonParamTests unchanged.
	 */
	public static double computeWilcoxon(float[] vec1, float[] vec2) {
		float[] pooled = new float[vec1.length + vec2.length];
		for (int j = 0; j < vec1.length; j++)
			pooled[j] = vec1[j];
		for (int j = 0; j < vec2.length; j++)
			pooled[vec1.length + j] = vec2[j];

		float[] ranks = VecCalc.calcRanks(pooled);
		float rankSum = 0;

		// Adds 1 to each rank from calcRanks. Pooled {5, 1, 3} with ranks 2, 0, 1 and vec1 = {5,
		// 1} gives rankSum (2+1)+(0+1) = 4.
		for (int i = 0; i < vec1.length; i++)
			rankSum += ranks[i] + 1;

		// The float sum is cast to int, which drops any fraction that tied ranks could produce.
		return NonParamTests.wilcoxonRankSumTest(vec1.length + vec2.length,
				vec1.length, (int) rankSum, 3);
	}

	/**
	 * Plots the similarities stored in "temp.bin" next to samples from a non-mate, a mate and a
	 * mixed distribution, to compare the observed density with the mixture model.
	 */
	public void analyzeDensities() throws IOException {
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>();
		simMat.readBinary("temp.bin");
		float[] allVals = simMat.getSimilaritiesArray();
		System.out.println("Got " + allVals.length + " similarities");

		Random rand = new Random();

		// More than 50000 values are cut down to 50000 draws with replacement, so some values can
		// repeat.
		if (allVals.length > 50000) {
			float[] tempVals = allVals;
			allVals = new float[50000];
			for (int k = 0; k < 50000; k++) {
				int ind = rand.nextInt(tempVals.length);
				allVals[k] = tempVals[ind];
			}
		}

		NormalDistribution nonDist = new NormalDistribution(-1.1f, 0.3f);
		NormalDistribution mateDist = new NormalDistribution(0.5, 0.3f);
		float pMates = 0.1f;

		float[] nonVals = new float[50000];
		float[] mateVals = new float[50000];
		float[] combVals = new float[50000];

		for (int k = 0; k < nonVals.length; k++) {
			nonVals[k] = (float) nonDist.draw();
			mateVals[k] = (float) mateDist.draw();
			// nextFloat() above 0.1 picks the non-mate component, so about 90% of the mixed sample
			// comes from it.
			if (rand.nextFloat() > pMates)
				combVals[k] = (float) nonDist.draw();
			else
				combVals[k] = (float) mateDist.draw();
		}

		float[][] vals = new float[][] { allVals, nonVals, mateVals, combVals };

		DensityPlot dp = new DensityPlot(null, "All similarities", vals, false);

		dp.setVisible(true);
	}

	/**
	 * Plots the DoubleMixtureWeightingScheme weight over 1000 similarities in [-1, 1) and prints
	 * where the weight is lowest.
	 */
	public void analyzeScores() {
		double[] simVals = new double[1000];
		// k=0 gives -1, k=500 gives 0 and k=999 gives 0.998.
		for (int k = 0; k < simVals.length; k++)
			simVals[k] = ((float) k / 1000) * 2 - 1;

		NormalDistribution nonDist = new NormalDistribution(0, 0.25);
		NormalDistribution mateDist = new NormalDistribution(0.5, 0.3f);
		float pMates = 0.01f;
		float beta = 0.95f;
		// This uses a mate prior of 0.01 and beta 0.95, unlike the 0.1 prior in doFinding.
		DoubleMixtureWeightingScheme weights = new DoubleMixtureWeightingScheme(
				new double[] { 1.0f }, pMates, beta, mateDist, nonDist);

		double[] w = new double[1000];

		double min = Double.MAX_VALUE;
		double minSim = Double.MAX_VALUE;
		for (int k = 0; k < simVals.length; k++) {
			w[k] = weights.getWeight(0, 0, (float) simVals[k]);
			if (w[k] < min) {
				min = w[k];
				minSim = simVals[k];
			}
		}
		System.out.println("Minimum is: " + min + " for " + minSim);

		ScatterPlot sp = new ScatterPlot(null, simVals, w);
		sp.setVisible(true);
	}

	/**
	 * Merges modules by hierarchical agglomeration. The pair with the highest Dice overlap of
	 * "Nodes with data" is merged while that overlap exceeds thres. Each result is then trimmed of
	 * weakly supported nodes. Modules are filtered on their "Module support" count and titled
	 * "M<n>:...".
	 */
	public ModuleSet findMetaModules(ModuleSet sm, InteractionMap im,
			float thres, float supportThres) {
		// Works on a new set named "Meta modules" so that removals and merges do not touch the
		// caller's set.
		ModuleSet smTemp = new ModuleSet("Meta modules");
		smTemp.addSubsets(sm.getModules());
		sm = smTemp;

		int layer = 0;

		Set<Module> inUnion = new HashSet<Module>();

		while (true) {
			OverlapAnalysis oa = new OverlapAnalysis();
			SimilarityMatrix<Module> countMat = new SimilarityMatrix<Module>(sm
					.getModules());
			// Overlaps are recomputed on every pass because each merge replaces two modules with
			// one.
			SimilarityMatrix<Module> oMat = oa.computeInternalOverlaps(
					OverlapAnalysis.OverlapCoefficient.DICE,
					(AnnotatedInteractorSetList) sm, countMat,
					"Nodes with data");

			float maxOverlap = 0;
			Module bestIS1 = null;
			Module bestIS2 = null;
			// Only pairs above 0 can be chosen. If no pair overlaps, bestIS1 stays null and the
			// loop ends because 0 does not exceed thres.
			for (int i = 0; i < sm.size(); i++) {
				Module is1 = sm.getSubset(i);
				for (int j = i + 1; j < sm.size(); j++) {
					Module is2 = sm.getSubset(j);

					float ov = oMat.getSimilarity(is1, is2);
					if (ov > maxOverlap) {
						maxOverlap = ov;
						bestIS1 = is1;
						bestIS2 = is2;
					}
				}
			}

			if (maxOverlap > thres) {
				sm.removeSubset(bestIS1);
				sm.removeSubset(bestIS2);

				// The merged title joins both titles with a comma, so the number of
				// comma-separated parts counts the original modules inside it.
				Module newIS = new Module(bestIS1.getTitle() + ","
						+ bestIS2.getTitle(), im, CollectionUtil.getUnion(
						bestIS1.getNodes(), bestIS2.getNodes()));

				// An already merged module passes on all its per-source property sets. An original
				// module adds its data nodes under "<title>: Nodes with data", so every source
				// keeps its own property set.
				if (bestIS1.getTitle().split(",").length != 1)
					for (String prop : bestIS1.getNodePropertyNames())
						newIS.setNodeProperty(bestIS1.getNodesWithProperty(prop),
								prop);
				else
					newIS.setNodeProperty(bestIS1
							.getNodesWithProperty("Nodes with data"), bestIS1
							.getTitle()
							+ ": Nodes with data");

				if (bestIS2.getTitle().split(",").length != 1)
					for (String prop : bestIS2.getNodePropertyNames())
						newIS.setNodeProperty(bestIS2.getNodesWithProperty(prop),
								prop);
				else {
					newIS.setNodeProperty(bestIS2
							.getNodesWithProperty("Nodes with data"), bestIS2
							.getTitle()
							+ ": Nodes with data");
					newIS.setNodeProperty(bestIS2
							.getNodesWithProperty("Nodes with data"),
							"Nodes with data");
				}

				// The merged module's "Nodes with data" is set from both inputs after the
				// per-source sets.
				newIS.setNodeProperty(bestIS1
						.getNodesWithProperty("Nodes with data"),
						"Nodes with data");
				newIS.setNodeProperty(bestIS2
						.getNodesWithProperty("Nodes with data"),
						"Nodes with data");

				inUnion.add(newIS);
				sm.addModule(newIS);

				System.out.println("Layer " + (++layer) + ": " + sm.size());
			} else
				break;
		}

		for (Module is : sm.getModules()) {
			// Support is the number of original modules merged into this one. An unmerged module
			// has support 1.
			int support = is.getTitle().split(",").length;
			is.setAttribute("Module support", support);

			// Reindexing comes before ArticulationPoints is built on im for this module's nodes.
			im.reindexInteractors();
			ArticulationPoints aps = new ArticulationPoints(im);
			aps.setActive(is.getNodes());
			Set<Interactor> arts = aps.calculate();

			MinCut minCut = new MinCut(im, weights);

			if (support > 0) {
				AbstractList<Interactor> nList = new ArrayList<Interactor>();
				// frontSupport counts, for each node, how many of the module's node-property sets
				// contain it. This includes the per-source sets and "Nodes with data".
				int[] frontSupport = new int[is.size()];
				int count = 0;
				for (Interactor n : is.getNodes()) {
					for (Set<Interactor> front : is.getNodePropertyMap()
							.values())
						if (front.contains(n))
							frontSupport[count]++;

					nList.add(n);
					count++;
				}

				// The loop pairs frontSupport[k] with nList.get(ranks[k]) and stops at the first
				// entry at or above the threshold, reading both as sorted ascending by support.
				int[] ranks = VecCalc.sortWithRanks(frontSupport);

				// Truncated threshold: support 5 with 0.4 gives 2, while support 2 gives (int) 0.8
				// = 0, so two-module merges lose no nodes.
				int minSupportThres = (int) (supportThres * support);

				Set<Interactor> cleaned = new HashSet<Interactor>();
				// Passes repeat because removing a node can change which nodes are articulation
				// points. A node that was kept because it was a cut vertex may become removable in
				// a later pass.
				while (true) {
					int thisCleaned = 0;
					for (int k = 0; k < ranks.length; k++) {
						Interactor n = nList.get(ranks[k]);
						if (!cleaned.contains(n)) {
							if (frontSupport[k] < minSupportThres) {
								if (!arts.contains(n)) {
									is.removeNode(n);
									aps.deactivateNode(n);
									arts = aps.calculate();
									cleaned.add(n);

									thisCleaned++;
								}
							} else
								break;
						}
					}

					// Stops once a full pass removes no node.
					if (thisCleaned == 0) {
						if (cleaned.size() > 0)
							System.out.println("Cleaned " + cleaned.size()
									+ " nodes from " + is.getTitle());
						break;
					}
				}
			}
		}

		// Filters on "Module support" with bound 2. Meta-modules are then numbered in their
		// current order.
		sm.filterByAttribute("Module support", 2, true);
		sm.addSupportedAttribute("Module support");

		int count = 1;
		for (Module is : sm.getModules())
			is.setTitle("M" + (count++) + ":" + is.getTitle());

		return sm;
	}

	/**
	 * Shows a clustered heatmap of Dice overlaps of "Nodes with data" between modules. Each
	 * tooltip gives the overlap of the full node sets, and each row width grows with the log of
	 * module size.
	 */
	public void showSizedSimilarityMatrix(ModuleSet sm) {
		SimilarityMatrix<Module> overlapMat = new SimilarityMatrix<Module>(sm
				.getModules());

		OverlapAnalysis oa = new OverlapAnalysis();
		SimilarityMatrix<Module> simMat = oa.computeInternalOverlaps(
				OverlapAnalysis.OverlapCoefficient.DICE,
				(AnnotatedInteractorSetList) sm, overlapMat,
				"Nodes with data");

		// Filled for j >= i and mirrored, so the tooltip matrix is symmetric.
		Object[][] toolTips = new String[sm.size()][sm.size()];
		for (int i = 0; i < toolTips.length; i++) {
			for (int j = i; j < toolTips.length; j++) {
				int overlap = CollectionUtil.sizeOverlap(sm
						.getSubset(i).getNodes(), sm.getSubset(j)
						.getNodes());

				toolTips[i][j] = toolTips[j][i] = "Overlap size:" + overlap;
			}
		}

		SimilaityClustering simClust = new SimilaityClustering(2);
		int[] order = simClust.cluster(simMat);

		int[] widths = new int[order.length];
		for (int k = 0; k < order.length; k++) {
			Module is = sm.getSubset(order[k]);
			// Width 3·ln(size), truncated: a module of 20 nodes gets (int) 8.99 = 8.
			widths[k] = (int) (3.0 * Math.log(is.size()));
		}

		SimilarityMatrixDataViewer<Module> smdv = new SimilarityMatrixDataViewer<Module>(
				null, null);
		smdv.adjustToMatrix("-", simMat, order, toolTips, null);
		smdv.setRowSpecificWidths(widths);
		smdv.setVisible(true);
	}

	/**
	 * Opens "sessions/blood3.zip", attaches human annotations built from its gene DB, computes
	 * enrichments for the first module set against the active background and starts the viewer.
	 */
	public void loadFullSession() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer(false);
		applic.loadSession("sessions/blood3.zip", new ProgressManager(false),
				true);

		AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB) applic
				.getGeneDB());
		applic.setAnnotationDBs(paths);
		applic.getSubsetManager(0).computeEnrichments(paths,
				applic.getActiveBGSet());

		applic.startViewer();
	}

	/**
	 * Adds empirical p-values to thisSM using the best module score of randIters saved random runs
	 * of exp, taken from module set solInd of each run. It then filters thisSM with thres. This is
	 * the same scoring as in prepareFinalSession, but with the run count, set index and threshold
	 * as parameters.
	 */
	public void filterByRandom(ModuleSet thisSM, BloodExpressionStudy exp,
			int randIters, int solInd, float thres) throws IOException {
		float[] randMax = new float[randIters];

		for (int rand = 0; rand < randIters; rand++) {
			AbstractList<ModuleSet> randSMs = new ArrayList<ModuleSet>();
			SubsetAnalyzer.loadModuleSets(
					"sessions/conf_rand_" + exp.toString() + "_" + (rand)
							+ ".session", false, im, randSMs, null);
			ModuleSet randSM = randSMs.get(solInd);

			float maxScore = 0;
			for (Module randIS : randSM.getModules()) {
				float isScore = ((Number) randIS
						.getAttribute("Module score"))
						.floatValue();
				if (isScore > maxScore)
					maxScore = isScore;
			}
			randMax[rand] = maxScore;
		}

		for (Module is : thisSM.getModules()) {
			float isScore = ((Number) is
					.getAttribute("Module score")).floatValue();
			float pval = StatUtils.calculateEmpiricPval(isScore, randMax,
					randIters, 1);
			is.setAttribute("Random emp. p-value", pval);
		}

		thisSM.addSupportedAttribute("Random emp. p-value");
		thisSM.filterByAttribute("Random emp. p-value", thres, false);

	}

	/**
	 * Writes an HTML table with one column group per module set and one row per module position.
	 * Each cell links the module and marks it with "M" when meta.txt maps it to a meta-module. It
	 * reads "sessions/blood2.zip" and assumes at least 11 module sets.
	 */
	public void prepareWebsiteMainTable() throws IOException {
		String prefix_images = "../cezanne/html/modules/";

		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/blood2.zip", new ProgressManager(false),
				false);

		// Maps module name to meta-module label from columns 2 and 1 of the tab-separated file.
		Map<String, String> metaMap = TranslationUtilities.loadMapping(
				"../cezanne/html/cezanne/meta.txt", "\t", 2, 1);

		BufferedWriter bw = OutputUtilities.openOutput(prefix_images
				+ "table.html");

		bw.write("<TABLE BORDER=1>");
		bw.write("<TR>");
		for (int k = 0; k < 11; k++) {
			ModuleSet sm = applic.getSubsetManager(k);
			bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\">" + sm.getName()
					+ "</TH><TH ALIGN=LEFT BGCOLOR=\"#b4ae70\">Size</TH>"
					+ "<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\"></TH>");
		}
		bw.write("</TR>\n");

		int count = 0;

		// Adds rows until one in which no set has a module at position count. That last row is
		// written as empty cells before the loop stops.
		while (true) {
			boolean found = false;
			bw.write("<TR>");
			for (int k = 0; k < 11; k++) {
				ModuleSet sm = applic.getSubsetManager(k);
				if (sm.size() > count) {
					Module is = sm.getSubset(count);
					// Titles starting "BOROVECKI" are shown as "HD", the key also used to look up
					// meta.txt.
					String moduleName = is.getTitle().replace("BOROVECKI",
							"HD");
					bw
							.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><A HREF=\"http://modules.example/cgi-bin/cezanne/show_module.pl?MODULE="
									+ moduleName
									+ "\">"
									+ moduleName
									+ "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\">"
									+ is.size() + "</TD>");
					String meta = metaMap.get(moduleName);
					if (meta != null)
						bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><A HREF=\"#"
								+ meta + "\">M" + "</A></TD>");
					else
						bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"></TD>");

					found = true;
				} else
					bw.write("<TD></TD><TD></TD><TD></TD>");
			}
			bw.write("</TR>\n");
			if (!found)
				break;
			count++;
		}

		bw.write("</TABLE>");

		bw.close();
	}

	/**
	 * Renders the module's "Nodes with data" rows of expData, in matrix order, as a PNG heatmap
	 * with one column per condition and one series spanning all of them.
	 */
	public void saveExpressionImage(ExtendedDataMatrix expData, Module is,
			String filename) throws IOException {
		ExtendedDataMatrix expFiltered = filterData(expData, is
				.getNodeIdentifiersWithProperty("Nodes with data"));

		SeriesData serData = new SeriesData(0, 0, expFiltered.sizeConditions());
		AbstractList<SeriesData> sers = new ArrayList<SeriesData>();
		sers.add(serData);

		AbstractList<PropertyData> props = new ArrayList<PropertyData>();
		for (int k = 0; k < expFiltered.sizeConditions(); k++) {
			props.add(new PropertyData(expFiltered.getConditionTitle(k), k, k,
					expFiltered.getConditionTitle(k), null, serData));
		}

		AbstractList<GeneData> genes = new ArrayList<GeneData>();
		for (int k = 0; k < expFiltered.sizeProbes(); k++)
			genes.add(new GeneData(expFiltered.getProbeId(k), k, k,
					expFiltered.getSymbol(k), null));

		MDVColorLookUpTable col = new MDVColorLookUpTable();
		// Expression colours run from -3.2 to 3.2 with a yellow-blue gradient.
		col.addGradientColor("Expression",
				SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(),
				-3.2f, 3.2f, GradientColorMethod.YELLOW_BLUE);

		Vector<MatVecData> mat_data = new Vector<MatVecData>();

		int rows = genes.size();
		int cols = props.size();
		for (int k = 0; k < rows; k++) {
			float[] prof = expFiltered.getDataRow(k);

			MatVecData vec_data = new MatVecData(k, props.size());
			for (int p = 0; p < cols; p++) {

				PropertyData prop = props.get(p);

				int condColumn = prop.getOrderInd();

				ColorRange colRange = col.getColorByType(SimpleMatrixDataViewer.DefaultColorType.EXPRESSION
						.getIndex());

				Color cell_color = Color.GRAY;

				float f = Float.NaN;
				// NaN and infinite cells stay gray and store NaN as the value.
				if (!Float.isInfinite(prof[condColumn])
						&& !Float.isNaN(prof[condColumn])) {
					f = prof[condColumn];
					cell_color = colRange.getColor(f);
				}

				vec_data.setValue(p, f);
				vec_data.set(p, cell_color);
			}

			mat_data.add(vec_data);
		}

		MDVInterface mdvi = new SimpleMDVInterface(genes, props, sers,
				mat_data, new HashSet<String>());

		MatrixDataViewer mdv = new MatrixDataViewer(mdvi, col, null);

		mdv.savePNGExternal(filename, 1, 1, 1, 1000, 1000);
	}

	/**
	 * Exports the joined and meta-modules of "sessions/blood2.zip" as website text files. These
	 * cover gene lookup and annotation, module members, three enrichment tables, associations with
	 * p at most 0.05 and heatmaps for modules under 750 nodes.
	 */
	public void writeWebsite() throws IOException {
		String prefix = null;
		// The output folder is chosen by the "os.name" property, one folder for Linux or Unix and
		// another otherwise.
		String osName = System.getProperty("os.name");
		if (osName.equals("Linux") || osName.equals("Unix"))
			prefix = "/home/user/html/cgi-bin/cezanne/";
		else
			prefix = "C:/students/user/cezanne/html/cezanne/";

		String prefix_images = "../cezanne/html/modules/";

		initSTRINGNet();

		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/blood2.zip", new ProgressManager(false),
				false);
		AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB) domain);

		ModuleSet sm = applic.getSubsetManager("Joined");
		ModuleSet smMETA = applic.getSubsetManager("Meta modules");
		// Meta-modules are retitled "META-1", "META-2", and so on before being joined, so they
		// cannot clash with study module titles.
		for (int k = 0; k < smMETA.size(); k++)
			smMETA.getSubset(k)
					.setTitle(new StringBuilder().append("META-").append(k + 1)
							.toString());

		sm.join(smMETA, "");
		sm.computeEnrichments(paths, applic.getBGSet("Network ids"));

		BufferedWriter bwModules = OutputUtilities.openOutput(prefix
				+ "modules.html");

		BufferedWriter bw = OutputUtilities.openOutput(prefix + "modules.txt");

		BufferedWriter bwGOBP = OutputUtilities.openOutput(prefix + "gobp.txt");

		BufferedWriter bwGOCC = OutputUtilities.openOutput(prefix + "gocc.txt");

		BufferedWriter bwMSigDB = OutputUtilities.openOutput(prefix
				+ "msigdb.txt");

		BufferedWriter bwEDGES = OutputUtilities
				.openOutput(prefix + "edges.txt");

		BufferedWriter bwASSOC = OutputUtilities
				.openOutput(prefix + "assoc.txt");

		BufferedWriter bwLookup = OutputUtilities.openOutput(prefix
				+ "lookup.txt");

		BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix
				+ "annotation.txt");

		// Ids with no entry in domain are left out of both the lookup and annotation files.
		for (String id : sm.getAllIdentifiers()) {
			GeneDBEntry gdbe = domain.getEntry(id);
			if (gdbe == null)
				continue;

			bwLookup.write(gdbe.getIdentifier() + "\t");
			bwLookup.write(gdbe.getName());
			for (String alias : (Iterable<String>) gdbe.getAliases()) {
				alias = alias.trim();

				if (!alias.equals(""))
					bwLookup.write("," + alias);
			}
			bwLookup.write("\n");

			bwAnnotation.write(gdbe.getIdentifier() + "\t"
					+ gdbe.getName() + "\t" + gdbe.getDescription() + "\t"
					+ gene2ensp.get(id) + "\n");
		}

		bwLookup.close();
		bwAnnotation.close();

		Map<String, Integer> nameMap = new HashMap<String, Integer>();
		int count = 1;
		for (Module is : sm.getModules())
			nameMap.put(is.getTitle(), count++);

		for (Module is : sm.getModules()) {
			String moduleName = is.getTitle();

			// The "HD" form of the name is used in all output, so the heatmap lookup below matches
			// "HD" and not "BOROVECKI".
			moduleName = moduleName.replace("BOROVECKI", "HD");

			System.out.println(moduleName);

			bw.write(moduleName + "\t");

			bwModules
					.write("<TR><TD><A HREF=\"http://modules.example/cgi"
							+ "-bin/cezanne/show_module.pl?MODULE="
							+ moduleName + "\">" + moduleName + "</A></TD></TR>");

			boolean first = true;
			for (String id : is.getNodeIdentifiers()) {
				if (!first)
					bw.write(',');

				bw.write(id);

				first = false;
			}
			bw.write("\n");

			// The first enrichment is read from annotation index 0. The other two are found by
			// database name.
			EnrichmentData gobp = (EnrichmentData) is.getAnnotationData(0);
			EnrichmentData gocc = (EnrichmentData) is.getAnnotationData(paths
					.getDBIndex("GO cellular compartment"));
			EnrichmentData msigdb = (EnrichmentData) is.getAnnotationData(paths
					.getDBIndex("GSEA curated"));

			writeAnnotations(gobp, bwGOBP, is, domain, 1);
			writeAnnotations(gocc, bwGOCC, is, domain, 2);
			writeAnnotations(msigdb, bwMSigDB, is, domain, 3);

			// Keeps only association attributes with p at most 0.05, written as
			// "<module>\t<trait>$<p>".
			for (String attrib : is.getAttributeKeys())
				if (attrib.startsWith("Association with")) {
					float pval = Float.parseFloat(is.getAttribute(attrib)
							.toString());
					if (pval <= 0.05f) {
						String param = attrib.substring("Association with "
								.length());
						bwASSOC.write(moduleName + "\t" + param + "$"
								+ FormattedDouble.toHTML(pval) + "\n");
					}
				}

			if (is.size() < 750) {
				ExtendedDataMatrix expData = null;

				// The title prefix picks the study matrix by name. A module whose prefix matches
				// none, such as "META-", gets no heatmap.
				if (moduleName.startsWith("PD"))
					expData = applic.getMatrixData("Parkinson blood");
				if (moduleName.startsWith("IMMUNE"))
					expData = applic.getMatrixData("ImmuneSubtypes");
				if (moduleName.startsWith("SOJIA"))
					expData = applic.getMatrixData("SoJIA");
				if (moduleName.startsWith("HIES"))
					expData = applic.getMatrixData("HIES");
				if (moduleName.startsWith("MALARIA"))
					expData = applic.getMatrixData("Malaria");
				if (moduleName.startsWith("ACUTE"))
					expData = applic.getMatrixData("AcuteInfection");
				if (moduleName.startsWith("HD"))
					expData = applic.getMatrixData("Boroveki05");
				if (moduleName.startsWith("PLASMALIPID"))
					expData = applic.getMatrixData("PlasmaLipids");
				if (moduleName.startsWith("CROHN"))
					expData = applic.getMatrixData("Crohn");
				if (moduleName.startsWith("DIABETES"))
					expData = applic.getMatrixData("Diabetes");
				if (moduleName.startsWith("HCV"))
					expData = applic.getMatrixData("HCV");

				if (expData != null) {
					// The matrix is sorted by symbol before rendering, so heatmap rows follow
					// symbol order.
					expData.sortBySymbol();
					saveExpressionImage(expData, is, prefix_images + moduleName
							+ "_heatmap.png");
				}
				count++;
			}
		}

		bw.close();
		bwModules.close();
		bwGOBP.close();
		bwGOCC.close();
		bwMSigDB.close();
		bwEDGES.close();
		bwASSOC.close();
	}

	/**
	 * Writes one line per enrichment category of the module: title, linked or plain category,
	 * p-value and member gene names, sorted so the smallest p-value comes first. ind picks the
	 * link style: 1 and 2 look up a term ID by name, 3 links by category name and any other value
	 * writes the name as is.
	 */
	protected void writeAnnotations(EnrichmentData enrich, BufferedWriter bw,
			Module is, GeneDB domain, int ind) throws IOException {
		float[] pvals = new float[enrich.getCategories().size()];
		String[] strs = new String[enrich.getCategories().size()];
		for (int k = 0; k < enrich.getCategories().size(); k++) {
			strs[k] = is.getTitle() + "\t";
			String cat = enrich.getCategory(k);
			switch (ind) {
			case 1:
				String id = _bpont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/"
						+ "cgi-bin/amigo/term-details.cgi?term=" + id + "\">"
						+ cat + "</A>";
				break;
			case 2:
				id = _ccont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/"
						+ "cgi-bin/amigo/term-details.cgi?term=" + id + "\">"
						+ cat + "</A>";
				break;
			case 3:
				strs[k] += "<A HREF=\"http://www.broad.mit.edu/gsea/msigdb/"
						+ "cards/" + cat + "\">" + cat + "</A>";
				break;
			default:
				strs[k] += cat;
				break;
			}
			// Fields after the category are separated by '|', giving
			// "title\tcategory|p|gene,gene".
			strs[k] += "|" + FormattedDouble.toHTML(enrich.getPValue(k)) + "|";

			boolean f = true;
			for (String id : enrich.getGeneIds(enrich.getCategory(k))) {
				if (!f)
					strs[k] += ",";

				// Genes unknown to domain are written by id, not by name.
				GeneDBEntry vue = domain.getEntry(id);
				if (vue != null)
					strs[k] += vue.getName();
				else
					strs[k] += id;

				f = false;
			}

			strs[k] += "\n";

			pvals[k] = (float) enrich.getPValue(k);
		}

		// Writes nothing when there are no categories.
		if (strs.length > 0) {
			int[] ranks = VecCalc.sortWithRanks(pvals);
			for (int k = 0; k < ranks.length; k++)
				bw.write(strs[ranks[k]]);
		}
	}

	/**
	 * Merges the per-module rows of "gobp.txt", "gocc.txt", "msigdb.txt" and "blood.txt" into
	 * "joined_annots.txt". Each module gets a row with its first entry from each table and then
	 * continuation rows until the longest list is used up. Every title in column 0 of those files
	 * must belong to a module of joined, or the lookup returns null.
	 */
	public void buildMergedEnrichmentTable(ModuleSet joined) throws IOException {
		Map<String, AbstractList<String[]>> gobp = new HashMap<String, AbstractList<String[]>>();
		Map<String, AbstractList<String[]>> gocc = new HashMap<String, AbstractList<String[]>>();
		Map<String, AbstractList<String[]>> msigdb = new HashMap<String, AbstractList<String[]>>();
		Map<String, AbstractList<String[]>> blood = new HashMap<String, AbstractList<String[]>>();

		for (Module is : joined.getModules()) {
			gobp.put(is.getTitle(), new ArrayList<String[]>());
			gocc.put(is.getTitle(), new ArrayList<String[]>());
			msigdb.put(is.getTitle(), new ArrayList<String[]>());
			blood.put(is.getTitle(), new ArrayList<String[]>());
		}

		Map<String, Integer> nameMap = new HashMap<String, Integer>();

		// Each input has a header, and columns 3 and 5 are kept as the (name, value) pair for
		// column 0's module.
		for (String[] row : OutputUtilities.readStringTable("gobp.txt", true))
			gobp.get(row[0]).add(new String[] { row[3], row[5] });
		for (String[] row : OutputUtilities.readStringTable("gocc.txt", true))
			gocc.get(row[0]).add(new String[] { row[3], row[5] });
		for (String[] row : OutputUtilities
				.readStringTable("msigdb.txt", true))
			msigdb.get(row[0]).add(new String[] { row[3], row[5] });
		for (String[] row : OutputUtilities.readStringTable("blood.txt", true))
			blood.get(row[0]).add(new String[] { row[3], row[5] });

		BufferedWriter bw = OutputUtilities.openOutput("joined_annots.txt");

		for (Module is : joined.getModules()) {
			bw.write(is.getTitle() + "\t" + is.size() + "\t"
					+ is.sizeWithProperty("Nodes with data"));

			AbstractList<String[]> gobpList = gobp.get(is.getTitle());
			AbstractList<String[]> goccList = gocc.get(is.getTitle());
			AbstractList<String[]> msigdbList = msigdb.get(is.getTitle());
			AbstractList<String[]> bloodList = blood.get(is.getTitle());

			// The number of rows a module takes is set by its longest annotation list.
			int maxAnnots = VecCalc.getMax(new int[] { gobpList.size(),
					goccList.size(), msigdbList.size(), bloodList.size() });

			bw.write(gobpList.isEmpty() ? "\t\t" : "\t" + gobpList.get(0)[0]
					+ "\t" + gobpList.get(0)[1]);
			bw.write(goccList.isEmpty() ? "\t\t" : "\t" + goccList.get(0)[0]
					+ "\t" + goccList.get(0)[1]);
			bw.write(msigdbList.isEmpty() ? "\t\t" : "\t"
					+ msigdbList.get(0)[0] + "\t" + msigdbList.get(0)[1]);
			bw.write(bloodList.isEmpty() ? "\t\t" : "\t" + bloodList.get(0)[0]
					+ "\t" + bloodList.get(0)[1]);
			bw.write("\n");

			// Continuation rows start with two empty cells so the columns line up under the first
			// row.
			for (int k = 1; k < maxAnnots; k++) {
				bw.write("\t\t");

				bw.write(gobpList.size() <= k ? "\t\t" : "\t" + gobpList.get(k)[0]
						+ "\t" + gobpList.get(k)[1]);
				bw.write(goccList.size() <= k ? "\t\t" : "\t" + goccList.get(k)[0]
						+ "\t" + goccList.get(k)[1]);
				bw.write(msigdbList.size() <= k ? "\t\t" : "\t"
						+ msigdbList.get(k)[0] + "\t" + msigdbList.get(k)[1]);
				bw.write(bloodList.size() <= k ? "\t\t" : "\t"
						+ bloodList.get(k)[0] + "\t" + bloodList.get(k)[1]);
				bw.write("\n");
			}
		}

		bw.close();
	}

	/**
	 * Writes "joined_assocs.txt" with each module's association attributes at p at most 0.05: the
	 * first on the module's row and the rest on indented rows. Modules without any are left out.
	 */
	public void buildMergedAssociationTable(ModuleSet joined)
			throws IOException {
		Map<String, AbstractList<String[]>> assocs = new HashMap<String, AbstractList<String[]>>();

		for (Module is : joined.getModules()) {
			assocs.put(is.getTitle(), new ArrayList<String[]>());

			for (String attrib : is.getAttributeKeys())
				if (attrib.startsWith("Association with")) {
					float pval = Float.parseFloat(is.getAttribute(attrib)
							.toString());
					if (pval <= 0.05f) {
						String param = attrib.substring("Association with "
								.length());
						assocs.get(is.getTitle()).add(
								new String[] { param, String.valueOf(pval) });
					}
				}
		}

		BufferedWriter bw = OutputUtilities.openOutput("joined_assocs.txt");

		for (Module is : joined.getModules()) {
			AbstractList<String[]> assocList = assocs.get(is.getTitle());

			if (assocList.isEmpty())
				continue;

			bw.write(is.getTitle() + "\t" + is.size() + "\t"
					+ is.sizeWithProperty("Nodes with data"));

			bw.write(assocList.isEmpty() ? "\t\t" : "\t" + assocList.get(0)[0]
					+ "\t" + assocList.get(0)[1]);
			bw.write("\n");

			for (int k = 1; k < assocList.size(); k++) {
				bw.write("\t\t");

				bw.write("\t" + assocList.get(k)[0] + "\t"
						+ assocList.get(k)[1]);
				bw.write("\n");
			}
		}

		bw.close();
	}

	/**
	 * Chooses the mode from args[0]. "new", "random" and "new_and_random" need the study name in
	 * args[1], and random runs cover iterations 0 to 99. "prepare" builds the final session,
	 * "prepare_load" also opens it, "website" writes the web output, and anything else, including
	 * no arguments, opens the saved full session.
	 */
	public static final void main(String[] args) throws IOException {
		BloodMetaModules script = new BloodMetaModules();

		if (args.length > 0 && args[0].equals("new"))
			script.operate(NetworkUsed.STRING, BloodExpressionStudy
					.valueOf(args[1]));
		else if (args.length > 0 && args[0].equals("analyze")) {
			script.analyzeDensities();
			script.analyzeScores();
		} else if (args.length > 0 && args[0].equals("new_and_random")) {
			script.operate(NetworkUsed.STRING, BloodExpressionStudy
					.valueOf(args[1]));
			script.executeRandom(NetworkUsed.STRING, BloodExpressionStudy
					.valueOf(args[1]), 0, 99);
		} else if (args.length > 0 && args[0].equals("random"))
			script.executeRandom(NetworkUsed.STRING, BloodExpressionStudy
					.valueOf(args[1]), 0, 99);
		else if (args.length > 0 && args[0].equals("prepare"))
			script.prepareFinalSession();
		else if (args.length > 0 && args[0].equals("prepare_load")) {
			script.prepareFinalSession();
			script.loadFullSession();
		} else if (args.length > 0 && args[0].trim().equals("website")) {
			System.out.println("Writing website!");
			script.prepareWebsiteMainTable();
			script.writeWebsite();
		} else {
			System.out.println("Loading full session!");
			script.loadFullSession();
		}
	}
}
