/*
 * Loads a weighted interaction network and an expression matrix into shared fields, finds gene
 * modules in stages and saves them as sessions. doFinding runs a first search, splits each
 * module's components by minimum cuts against cutThres, prunes data-less nodes through doClean,
 * and reseeds a confidence-aware search with the pieces. operate and executeRandom save real and
 * randomized results; prepareFinalSession reads both to assign empirical p-values, test clinical
 * associations and merge overlapping modules across studies. A network loader must run first,
 * because the expression loaders keep only rows whose identifiers are in im.
 */
package scripts.matisse;
import static edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod.GENE_AVERAGE;
import static edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod.NO_ESTIMATION;
import static edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION;
import static edu.mitetix.compbio.genedb.IdentifierType.AFFYMETRIX_HG_U133_PLUS_2;
import static edu.mitetix.compbio.genedb.IdentifierType.AFFYMETRIX_HG_U133_V2;
import static edu.mitetix.compbio.genedb.IdentifierType.ENTREZ_GENE;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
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
import edu.mitetix.compbio.interaction.AnnotationData;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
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
import edu.mitetix.compbio.interaction.finders.HanischCombinedFinder;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.finders.ProfileKMeansFinder;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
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
import edu.mitetix.compbio.util.RandomSampler;
import java.awt.Color;
import java.io.BufferedReader;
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

/**
 * Working with Matisse
 */
/**
 * This experiment performs MATISSE on the chosen dataset and network.
 * Then, each initial module is split according to its min-cut.
 * MATISSE is then re-run over the split modules, and the resulting
 * module sets are saved, so that analysis can be performed offline.
 */
public class ConfidenceMatisse extends ScriptBase {
	/**
	 * The supported expression studies
	 */
	public enum BloodExpressionStudy {
		/**
		 * Not every constant has a branch in loadMatrix. The six constants that operate and
		 * executeRandom route to dedicated init methods fall into its default branch there, so
		 * loadMatrix throws for them.
		 */
		PERIPHERAL_BLOOD_CELLS, PD, IMMUNE, SU, BOROVECKI, OROURKE, GASCH01, P53, CAUSTON, JELLINSKI, WORKMAN06,
		ENDOTOXIN, ACUTE, CROHN, MALARIA, HIES, DIABETES, SOJIA, HYPERLIPIDEMIA, HCV, TRAUMA, PLASMALIPID,
		ALI, MIND
	}

	/** The interaction map (interacting genes) */
	InteractionMap im = null;

	/** The species we are interested in */
	Species species;

	/** The gene domain */
	GeneDB domain = null;

	/**
	 * Each kept edge maps to -ln(1 - confidence). A confidence of 0.9 gives about 2.30 and 0.5
	 * gives about 0.69. Summing weights across a cut equals -ln of the product of the (1 -
	 * confidence) terms, and a confidence of exactly 1 gives positive infinity. Each network
	 * loader replaces the map, while the robustness tests clear and refill it in place.
	 */
	Map<Interaction, Double> weights = null; //interaction weights used by the min-cut

	/** Interaction confidences */
	Map<Interaction, Float> confs = null;

	/** STRING gene to ENSP mapping */
	Map<String, String> gene2ensp = null;

	/** Annotations etc.  */
	AnnotationDBManager paths = null;

	/** The current expression data */
	ExtendedDataMatrix expData = null;

	/**
	 * -ln(0.05) is about 2.996, the weight of a single edge with confidence 0.95. Several weaker
	 * edges reach it together when their (1 - confidence) values multiply to 0.05 or less: two
	 * edges of confidence 0.78 give 0.22 × 0.22 ≈ 0.048, a summed weight of about 3.03. The
	 * splitter, the cleaner and the confidence-aware finder all read this value.
	 */
	double cutThres = -Math.log(0.05); 

	/** Source used for interactions */
	InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

	/** 
	 * Load the STRING network
	 * @throws IOException
	 */
	public void initSTRINGNet() throws IOException {
		// STRING scores arrive as integers from 0 to 1000 and are divided by 1000 below. A raw
		// score of 499 therefore falls under this 0.5 bound and is skipped, while 500 is kept.
		float thres = 0.5f;
		// STRING net
		species = TaxonomyUniverse.getHuman();

		// gene domain  
		domain = loadHSADomain(species);
		// The cast requires loadHSADomain to return an NCBIGeneDB; any other GeneDB throws
		// ClassCastException here.
		paths = initHumanAnnotations((NCBIGeneDB) domain);

		// All four structures are rebuilt, so a second call discards the previous network. confs
		// and gene2ensp are filled only by this loader; the other network loaders leave them as
		// they were.
		im = new InteractionMap("STRING");
		weights = new HashMap<Interaction, Double>();
		confs = new HashMap<Interaction, Float>();
		gene2ensp = new HashMap<String, String>();

		// read network and weights, load weights into weight map
		BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/hsa/STRING/hsa_STRING.txt", OutputUtilities.CompressionType.UNCOMPRESSED);

		// This local shadows the field of the same name, and every edge read here is tagged with
		// this placeholder source.
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

		// The first line is read and discarded as a header. The loop then reads data lines until
		// readLine returns null.
		String line = br.readLine();
		while (true) {
			line = br.readLine();
			if (line == null)
				break;
			// Columns 0 and 1 hold the two gene identifiers and column 2 the integer score.
			// Columns 3 and 4 hold the protein identifiers stored in gene2ensp for each endpoint.
			String toks[] = line.split("\t");
			// A score of 700 becomes 0.7, and its weight below becomes -ln(0.3) ≈ 1.20. A score of
			// 1000 becomes 1.0 and gives an infinite weight. A non-integer score throws
			// NumberFormatException and aborts the load, leaving the reader open.
			float conf = Integer.parseInt(toks[2]) / 1000f;
			if (conf < thres)
				continue;
			Interaction e = im.addInteractionSource(toks[0], toks[1], source, false, "-");
			e.setConfidence(conf);
			// If the same interaction object is returned for two lines, its confidence and weight
			// are those of the later line, because put overwrites.
			confs.put(e, conf);
			weights.put(e, -Math.log(1 - conf));
			// A gene that appears on several lines keeps the protein identifier from the last of
			// them.
			gene2ensp.put(toks[0], toks[3]);
			gene2ensp.put(toks[1], toks[4]);
		}
		br.close();

		im.obtainSymbols(domain);
		System.out.println("Computed STRING net with " + im.sizeInteractors() + " nodes and "
				+ im.sizeInteractions() + " edges");

	}

	/** Load the human IntNetDB network */
	public void initIntNetDBNet() throws IOException {
		// IntNetDB net
		species = TaxonomyUniverse.getHuman();

		// gene domain  
		domain = loadHSADomain(species);
		paths = initHumanAnnotations((NCBIGeneDB) domain);

		// This loader neither resets confs nor resolves symbols. NetworkUsed has no constant for
		// it, so operate and executeRandom never call it.
		im = new InteractionMap("IntNetDB");
		weights = new HashMap<Interaction, Double>();

		// read network and weights, load weights into weight map
		BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/hsa/IntNetDB/Homo_Sapiens.txt", OutputUtilities.CompressionType.GZIP);

		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

		String line = br.readLine();
		while (true) {
			line = br.readLine();
			if (line == null)
				break;
			String toks[] = line.split("\t");
			// Column 5 holds a decimal confidence, and the endpoints sit in columns 0 and 2. A
			// value parsed as 0.1f is slightly above the double 0.1, so it passes the test below
			// and is kept.
			float conf = Float.parseFloat(toks[5]);
			if (conf < 0.1)
				continue;
			Interaction e = im.addInteractionSource(toks[0], toks[2], source, false, "-");
			e.setConfidence(conf);
			weights.put(e, -Math.log(1 - conf));
		}
		br.close();

	}

	/**
	 * Init Bader's S. cerevisiae network
	 */
	public void initBaderNet() throws IOException {
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();

		// gene domain  
		domain = loadSCEDomain();
		paths = initSCEAnnotations(domain);

		im = new InteractionMap("S. cerevisiae with confidence");

		// read network and weights, load weights into weight map
		String[][] table = OutputUtilities.readStringTable(getRoot() + "interactions/sce/bader_confidence.txt", false);

		// create an arbitrary source since we do not have any
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

		weights = new HashMap<Interaction, Double>();

		// Each row gives two identifiers and a decimal confidence in its third column. Rows below
		// 0.1 are skipped, and the rest get weights by the same -ln(1 - c) rule.
		for (int k = 0; k < table.length; k++) {
			float conf = Float.parseFloat(table[k][2]);

			if (conf < 0.1)
				continue;
			Interaction e = im.addInteractionSource(table[k][0], table[k][1], source, false, "-");
			e.setConfidence(conf);
			weights.put(e, -Math.log(1 - conf));
		}
		im.obtainSymbols(domain);
		System.out.println("Working on a network with " + im.sizeInteractors() + " nodes " + im.sizeInteractions() + " edges");

	}

	/** Load Collins's S. cerevisae network */
	public void initCollinsNet() throws IOException {
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();

		// gene domain  
		domain = loadSCEDomain();
		paths = initSCEAnnotations(domain);

		im = new InteractionMap("S. cerevisiae with confidence");
		weights = new HashMap<Interaction, Double>();

		// read network and weights, load weights into weight map
		BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/sce/Confidence/Collins07/combined_scores.txt.gz",
				OutputUtilities.CompressionType.GZIP);
		// The file is written to the working directory, one line per kept edge: both endpoints,
		// the confidence and the weight. It is closed together with the reader, even if the
		// loop throws.
		BufferedWriter bw = OutputUtilities.openOutput("collins_net.txt");

		try {
			String line = br.readLine();
			while (true) {
				line = br.readLine();
				if (line == null)
					break;
				String toks[] = line.split("\t");
				// The layout matches the IntNetDB loader: endpoints in columns 0 and 2, confidence
				// in column 5.
				float conf = Float.parseFloat(toks[5]);
				if (conf < 0.1)// skip low-confidence edges
					continue;

				// No local source is declared in this method, so edges here are tagged with the
				// field's placeholder source.
				Interaction e = im.addInteractionSource(toks[0], toks[2], source, false, "-");
				e.setConfidence(conf);

				// 1f - conf is computed in float before the logarithm. A confidence of 0.9 gives
				// -ln(0.1) ≈ 2.303, as in the other loaders.
				double w = -Math.log(1f - conf);
				weights.put(e, w);
				bw.write(toks[0] + "\t" + toks[2] + "\t" + conf + "\t" + w + "\n");
			}
		} finally {
			br.close();
			bw.close();
		}
		im.obtainSymbols(domain);
		System.out.println("Working on a network with " + im.sizeInteractors() + " nodes " + im.sizeInteractions() + " edges");

	}

	/**
	 * Load the O'Rourke osmotic shock expression data
	 * @throws IOException 
	 */
	public void initORourkeExpression() throws IOException {
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ORourke");
		loadDataSimple("yeastosmoshock_processed.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// Rows are cut to identifiers present in the current network. If no network loader has
		// run, im is null and this line throws NullPointerException.
		expData = filterData(expData, im.getIdentifiers());
		standardize(expData);
	}

	/**
	 * Initialize/parametrize an expression experiment
	 * @param exp The study to load
	 */
	public void initExpression(BloodExpressionStudy exp) throws IOException {
		// With true, studies whose loader collapses by symbol come back at gene level. Studies
		// without a branch in loadMatrix make it throw IllegalStateException here.
		expData = loadMatrix(exp, true);
		expData.obtainSymbols(domain);

		// Matrix preparation for this experment
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.3f);
		// The max/min ratio filter at 1.3 runs before the network restriction on the next line, so
		// it sees rows outside the network too.
		expData = mdvf.filter(expData);

		expData = filterData(expData, im.getIdentifiers());
		standardize(expData);
	}

	/**
	 * Returns the expression matrix corresponding to this study enum
	 * @param exp Study in question
	 * @param translateIntoGenes whether to translate into gene set
	 * @return The loaded and pre-processed expression matrix
	 */
	public static ExtendedDataMatrix loadMatrix(BloodExpressionStudy exp, boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix expData = null;
		// Each study has one loader. The flag is passed through, except to the SU loader, which
		// takes none.
		switch (exp) {
		case PERIPHERAL_BLOOD_CELLS:
			expData = loadPeripheralBloodCells(translateIntoGenes);
			break;

		case PD:
			expData = loadPDMatrix(translateIntoGenes);
			break;

		case IMMUNE:
			// loadImmuneMatrix accepts the flag but never reads it, so the immune matrix is
			// returned without symbol conversion or collapsing whatever the flag says.
			expData = loadImmuneMatrix(translateIntoGenes);
			break;

		case SU:
			expData = loadSuMatrix();
			break;

		case BOROVECKI:
			expData = loadBoroveckiMatrix(translateIntoGenes);
			break;

		case ENDOTOXIN:
			expData = loadEndotoxinExpression(translateIntoGenes);
			break;

		case ACUTE:
			expData = loadAcuteMatrix(translateIntoGenes);
			break;

		case CROHN:
			expData = loadCrohnMatrix(translateIntoGenes);
			break;

		case MALARIA:
			expData = loadMalariaData(translateIntoGenes);
			break;

		case HIES:
			expData = loadHIESMatrix(translateIntoGenes);
			break;

		case DIABETES:
			expData = loadDiabetesMatrix(translateIntoGenes);
			break;

		case SOJIA:
			expData = loadSOJIAMatrix(translateIntoGenes);
			break;

		case HYPERLIPIDEMIA:
			expData = loadHyperlipidemiaMatrix(translateIntoGenes);
			break;

		case HCV:
			expData = loadHCVMatrix(translateIntoGenes);
			break;

		case TRAUMA:
			expData = loadTraumaMatrix(translateIntoGenes);
			break;

		case PLASMALIPID:
			expData = loadPlasmaLipidMatrix(translateIntoGenes);
			break;

		case ALI:
			expData = loadALIMatrix(translateIntoGenes);
			break;

		case MIND:
			expData = loadMINDMatrix(translateIntoGenes);
			break;

		default:
			break;
		}

		// A null matrix becomes IllegalStateException. For example, loadMatrix(GASCH01, true)
		// reaches the default branch and throws "Unsupported matrix GASCH01".
		if (expData != null)
			return expData;

		throw new IllegalStateException("Unsupported matrix " + exp.toString());
	}

	/**
	 * Returns the characteristics if available
	 * @throws IOException 
	 */
	public static String[][] loadCharacteristics(BloodExpressionStudy exp) throws IOException {
		// Callers read row 0 as a header of parameter names, then one row per condition with the
		// condition title in column 0. SU, ENDOTOXIN and the six constants handled by dedicated
		// init methods return null. loadExpressionWithSeries and loadExpressionForSession take
		// null as "no series".
		switch (exp) {
		case PERIPHERAL_BLOOD_CELLS:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Peripheral_Blood_Cells/GSE10325_characteristics.txt", false);
		case PD:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/GSE6613/GSE6613_characteristics.txt", false);
		case IMMUNE:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Immune_Cell_Types/GSE3982_characteristics.txt", false);
		case BOROVECKI:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/HD/Krainc_characteristics.txt", false);
		case ACUTE:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/AcuteInfection/GSE6269_characteristics.txt", false);
		case CROHN:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Crohn_Disease/GDS1615_characteristics.txt", false);
		case MALARIA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Malaria/GDS2362_characteristics.txt", false);
		case HIES:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/HIES/GSE8507_characteristics.txt", false);
		case DIABETES:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Diabetes/GSE9006_characteristics.txt", false);
		case SOJIA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/SOJIA/GSE8650_characteristics.txt", false);
		case HYPERLIPIDEMIA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Hyperlipidemia/GDS946_characteristics.txt", false);
		case HCV:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/HCV/GSE7123_characteristics.txt", false);
		case TRAUMA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Trauma/GSE2328_characteristics.txt", false);
		case PLASMALIPID:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/PlasmaLipids/GSE3059_characteristics.txt", false);
		case ALI:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/ALI/GSE10474_characteristics.txt", false);
		case MIND:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/MIND/GSE10041_characteristics.txt", false);

		default:
			return null;
		}
	}

	/**
	 * Returns the overall series parameters
	 * @throws IOException 
	 */
	public static String[][] loadParameters(BloodExpressionStudy exp) throws IOException {
		// Row k-1 describes characteristics column k. Its second field "1" marks the parameter for
		// use, and its third field "1" marks it as numerical, as loadExpressionForSession reads
		// them. The same studies as in loadCharacteristics get null.
		switch (exp) {
		case PERIPHERAL_BLOOD_CELLS:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Peripheral_Blood_Cells/GSE10325_parameters.txt", true);
		case PD:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/GSE6613/GSE6613_parameters.txt", true);
		case IMMUNE:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Immune_Cell_Types/GSE3982_parameters.txt", true);
		case BOROVECKI:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/HD/Krainc_parameters.txt", true);
		case ACUTE:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/AcuteInfection/GSE6269_parameters.txt", true);
		case CROHN:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Crohn_Disease/GDS1615_parameters.txt", true);
		case MALARIA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Malaria/GDS2362_parameters.txt", true);
		case HIES:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/HIES/GSE8507_parameters.txt", true);
		case DIABETES:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Diabetes/GSE9006_parameters.txt", true);
		case SOJIA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/SOJIA/GSE8650_parameters.txt", true);
		case HYPERLIPIDEMIA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Hyperlipidemia/GDS946_parameters.txt", true);
		case HCV:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/HCV/GSE7123_parameters.txt", true);
		case TRAUMA:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/Trauma/GSE2328_parameters.txt", true);
		case PLASMALIPID:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/PlasmaLipids/GSE3059_parameters.txt", true);
		case ALI:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/ALI/GSE10474_parameters.txt", true);
		case MIND:
			return OutputUtilities.readStringTable(getRoot() + "expression/hsa/MIND/GSE10041_parameters.txt", false);

		default:
			return null;
		}
	}

	/**
	 * Load the Su02 normal tissues matrix
	 * @return The loaded matrix
	 * @throws IOException 
	 */
	public static ExtendedDataMatrix loadSuMatrix() throws IOException {
		ExtendedDataMatrix su = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Su02");
		// This matrix skips the floor, ceiling and log steps that the other human loaders apply,
		// and missing values are not estimated.
		loadDataSimple(getRoot() + "expression/hsa/human.u133a_gnf1h-gcRMA.llid.txt", su,
				true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		return su;
	}

	/**
	 * Load the Parkinson's disease blood dataset
	 * @return The matrix, either by probe set or collapsed to genes
	 * @throws IOException 
	 */
	public static ExtendedDataMatrix loadPDMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix pd = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Parkinson blood");

		// do not translate
		loadDataSimple(getRoot() + "expression/hsa/GSE6613/GSE6613.txt.gz", pd,
				false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

		// Peform conventional normalization steps
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(pd);
		// The bounds 30 and 30000 are raw-intensity numbers and are set before logTransform. The
		// ALI loader, which has no log step, passes log2-scale bounds instead.
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(pd);

		// Probe identifiers are converted to Entrez gene identifiers through the U133 table. These
		// become the symbols that collapseBySymbol groups rows on.
		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),
				IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		pd.obtainSymbols(conv133);

		if (translateIntoGenes) {
			// Rows that share a symbol are merged with PROFILE_AVERAGE, so two probes carrying the
			// same gene symbol become one row. With the flag false, the probe-level matrix is
			// returned.
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			pd = collapsor.collapseBySymbol(pd);
		}

		return pd;
	}

	/**
	 * Loads the Systematic onset juvenile idiopatic arthritis (SOJIA) expression
	 * data and optionally converts the matrix to gene symbols
	 * @param translateIntoGenes Whether to convert to expression profiles of gene symbols
	 * @return The loaded matrix
	 * @throws IOException
	 */
	public static ExtendedDataMatrix loadSOJIAMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix sojia = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "SoJIA");

		// do not translate
		loadDataSimple(getRoot() + "expression/hsa/SOJIA/GSE8650.txt.gz", sojia, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

		// Peform conventional normalization steps
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(sojia);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(sojia);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),
				IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		sojia.obtainSymbols(conv133);

		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			sojia = collapsor.collapseBySymbol(sojia);
		}

		return sojia;
	}

	/**
	 * Load the Malaria infection dataset
	 */
	public static ExtendedDataMatrix loadMalariaData(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix malaria = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Malaria");
		// Unlike most of the gzip loaders, this one passes true as the third argument. Its symbols
		// are cleared below before conversion, so only the U133 mapping remains on the rows.
		loadDataSimple(getRoot() + "expression/hsa/Malaria/GDS2362.txt.gz",malaria, true,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(malaria);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(malaria);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		// Clearing first means symbols read from the file do not survive alongside the converted
		// ones. The acute and hyperlipidemia loaders do the same.
		malaria.clearSymbols();
		malaria.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			malaria = collapsor.collapseBySymbol(malaria);
		}
		return malaria;
	}

	/**
	 * Load the HIES dataset
	 */
	public static ExtendedDataMatrix loadHIESMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix hies = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"HIES");
		loadDataSimple(getRoot() + "expression/hsa/HIES/GSE8507.txt.gz",hies, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hies);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hies);
		// This loader uses the U133 Plus 2 conversion instead of the U133 one. The plasma lipid
		// and MIND loaders make the same choice.
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_PLUS_2, ENTREZ_GENE);
		hies.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			hies = collapsor.collapseBySymbol(hies);
		}
		return hies;
	}
	
	
	/**
	 * Load the plasma lipid dataset
	 */
	public static ExtendedDataMatrix loadPlasmaLipidMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix plasma = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"PlasmaLipids");
		loadDataSimple(getRoot() + "expression/hsa/PlasmaLipids/GSE3059.txt.gz",plasma, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(plasma);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(plasma);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_PLUS_2, ENTREZ_GENE);
		plasma.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			plasma = collapsor.collapseBySymbol(plasma);
		}
		return plasma;
	}
	
	/**
	 * Load the peripheral blood cells dataset
	 */
	public static ExtendedDataMatrix loadPeripheralBloodCells(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix pbc = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Peripheral blood cells");
		loadDataSimple(getRoot() + "expression/hsa/Peripheral_Blood_Cells/GSE10325.txt.gz",pbc, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(pbc);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(pbc);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		pbc.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			pbc = collapsor.collapseBySymbol(pbc);
		}
		return pbc;
	}
	
	
	/**
	 * Load the MIND dataset
	 */
	public static ExtendedDataMatrix loadMINDMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix mind = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"MIND");
		loadDataSimple(getRoot() + "expression/hsa/MIND/GSE10041.txt.gz",mind, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(mind);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(mind);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_PLUS_2, ENTREZ_GENE);
		mind.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			mind = collapsor.collapseBySymbol(mind);
		}
		return mind;
	}

	/**
	 * Load the ALI dataset
	 */
	public static ExtendedDataMatrix loadALIMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix ali = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"ALI");
		loadDataSimple(getRoot() + "expression/hsa/ALI/GSE10474.txt.gz",ali, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		// Worked values: log2(2) = 1 and log2(30000) ≈ 14.87, so the bounds passed are 1.0 and
		// about 14.87.
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(ali);
		// bounds given on a log2 scale; no log transform is applied to this dataset
		mdn.setFloorCeiling((float) (Math.log(2) / Math.log(2)), (float) (Math.log(30000) / Math.log(2)));
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		ali.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			ali = collapsor.collapseBySymbol(ali);
		}
		return ali;
	}
	
	
	/**
	 * Load Borovecki expression matrix
	 */
	public static ExtendedDataMatrix loadBoroveckiMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix boroveki = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Boroveki05");
		// This loader reads an uncompressed SOFT file through the four-argument loadDataSimple,
		// with the third argument true.
		loadDataSimple(getRoot()  + "expression/hsa/HD/Krainc_HG-U133.soft",boroveki, true,ZERO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(boroveki);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(boroveki);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		boroveki.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			boroveki = collapsor.collapseBySymbol(boroveki);
		}
		return boroveki;
	}
	/**
	 * Load the HCV dataset
	 */
	public static ExtendedDataMatrix loadHCVMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix hcv = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"HCV");
		loadDataSimple(getRoot()  + "expression/hsa/HCV/GSE7123.txt.gz",hcv, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hcv);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hcv);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		hcv.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			hcv = collapsor.collapseBySymbol(hcv);
		}
		return hcv;
	}

	
	/**
	 * Load Palmer cell types matrix
	 * @param domain gene database used to map probe symbols to gene identifiers
	 */
	public static ExtendedDataMatrix loadPalmerMatrix(GeneDB domain) throws IOException {
		ExtendedDataMatrix palmer = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Palmer cell types");
		loadDataSimple(getRoot()  + "expression/hsa/Blood_Subtypes/Palmer06.txt.gz",palmer, true,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		// The matrix is collapsed twice. The first pass groups rows by the symbols read from the
		// file. Then each row's identifier is looked up in domain, the entry's identifier is
		// stored as the new symbol, and the second pass merges rows that resolve to the same
		// entry.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
		palmer = collapsor.collapseBySymbol(palmer);
		// Symbols are cleared first, so a row whose identifier has no domain entry carries no
		// symbol into the second collapse.
		palmer.clearSymbols();
		for (int k=0;k<palmer.sizeProbes();k++) {
			String symb = palmer.getProbeId(k);
			GeneDBEntry vue = domain.getEntry(symb);
			if (vue!=null) {
				palmer.setSymbol(k, vue.getIdentifier());
			}
		}		
		palmer = collapsor.collapseBySymbol(palmer);
		return palmer;
	}
	
	/**
	 * Load the trauma dataset
	 */
	public static ExtendedDataMatrix loadTraumaMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix trauma = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Trauma");
		loadDataSimple(getRoot()  + "expression/hsa/Trauma/GSE2328.txt.gz",trauma, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(trauma);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(trauma);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		trauma.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			trauma = collapsor.collapseBySymbol(trauma);
		}
		return trauma;
	}
	/**
	 * Load the immune cell subtype dataset
	 */
	public static ExtendedDataMatrix loadImmuneMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix immune = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"ImmuneSubtypes");
		// Missing values are not estimated, and the matrix is returned after the floor, ceiling
		// and log steps only, with no conversion or collapse.
		loadDataSimple(getRoot() + "expression/hsa/Immune_Cell_Types/GSE3982_family.soft.gz_collapsed.txt",immune, true,NO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(immune);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(immune);		
		return immune;
	}
	/**
	 * Load the endotoxin data
	 */
	public static ExtendedDataMatrix loadEndotoxinExpression(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix endo = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Endotoxin exposure");
		// GENE_AVERAGE estimation is used here, as in the diabetes and Crohn loaders, instead of
		// zero fill.
		loadDataSimple(getRoot() + "expression/hsa/Endotoxin/GDS1574.txt.gz",endo, true,GENE_AVERAGE, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(endo);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(endo);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		endo.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			endo = collapsor.collapseBySymbol(endo);
		}
		return endo;
	}	
	
	/**
	 * Load the hyperlipidemia data
	 */
	public static ExtendedDataMatrix loadHyperlipidemiaMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix hyper = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Hyperlipidemia");
		loadDataSimple(getRoot() + "expression/hsa/Hyperlipidemia/GDS946.txt.gz",hyper, true,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hyper);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hyper);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		hyper.clearSymbols();
		hyper.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			hyper = collapsor.collapseBySymbol(hyper);
		}
		// Titles are made unique last, after any collapse. loadExpressionForSession finds
		// conditions by title, so every title must be distinct.
		hyper.makeConditionTitlesUnique();
		return hyper;
	}
	
	
	

	/**
	 * Load the diabetes dataset (GSE9006)
	 */
	public static ExtendedDataMatrix loadDiabetesMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix diabetes= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Diabetes");
		loadDataSimple(getRoot() + "expression/hsa/Diabetes/GSE9006.txt.gz",diabetes, false,GENE_AVERAGE, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(diabetes);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(diabetes);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);		
		diabetes.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			diabetes = collapsor.collapseBySymbol(diabetes);
		}
		return diabetes;
	}
	
	/**
	 * Load the acute infection dataset (GSE6269)
	 */
	public static ExtendedDataMatrix loadAcuteMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix acute = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"AcuteInfection");
		loadDataSimple(getRoot() + "expression/hsa/AcuteInfection/GSE6269.txt.gz",acute, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(acute);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(acute);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);		
		acute.clearSymbols();	
		acute.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			acute = collapsor.collapseBySymbol(acute);
		}
		// Titles are made unique after the collapse, as in the hyperlipidemia loader, because
		// conditions are later looked up by title.
		acute.makeConditionTitlesUnique();
		return acute;
	}
	
	
	/**
	 * Load the Crohn's disease dataset (GDS1615)
	 */
	public static ExtendedDataMatrix loadCrohnMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix crohn = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Crohn");
		loadDataSimple(getRoot() + "expression/hsa/Crohn_Disease/GDS1615.soft/GDS1615.soft",crohn, true,GENE_AVERAGE);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(crohn);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(crohn);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);		
		crohn.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			crohn = collapsor.collapseBySymbol(crohn);
		}
		return crohn;
	}

	/**
	 * Selects the network loader in operate and executeRandom. Three of the network loaders are
	 * reachable this way; the IntNetDB loader is not.
	 */
	enum NetworkUsed {STRING, BADER, COLLINS};
	
	
	
	public void initWorkman06Expression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Workman06");
		loadDataSimple(getRoot()+"expression/sce/YeastArrays/Workman06.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		// The restriction to network identifiers needs im, so a network loader must have run
		// first.
		expData = filterData(expData, im.getIdentifiers());
		// Rows are kept by a threshold of 1 on the ABSOLUTE_VALUE descriptor. The printed count is
		// the number of rows left for module finding.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
	            PatternDescriptorType.ABSOLUTE_VALUE, 
	            1);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);
	}
	
	public void initGasch01Expression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Gasch01");
		loadDataSimple(getRoot()+"expression/sce/Gasch01_clean.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
	            PatternDescriptorType.ABSOLUTE_VALUE, 
	            1);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);
		// The condition count is printed after standardizing; none of the filters above change the
		// number of columns.
		System.out.println("Gasch01 data has "+expData.sizeConditions() +" conditions");
	}
	
	public void initMurrayExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Murray00");
		
		// No enum constant reaches this method through operate, so it runs only when called
		// directly.
		loadDataSimple(getRoot()+"expression/hsa/Murray_HeLaOnly_collapsed.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
	            PatternDescriptorType.ABSOLUTE_VALUE, 
	            1.0f);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);
	
	}
	
	public void initP53StressExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "P53_Stress");
		loadDataSimple(getRoot()+"expression/hsa/GDS1613/collapsed_new.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		// BY_NUMBER with VARIANCE and 4000 makes this a count-based filter on row variance, unlike
		// the threshold filters above. Two other init methods use the same filter with 2000.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
	            PatternDescriptorType.VARIANCE, 
	            4000);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);

	}
	
	public void initCaustonExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
		loadDataSimple(getRoot()+"expression/sce/Causton01_clean.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
	            PatternDescriptorType.VARIANCE, 
	            2000);
		expData = mdvf.filter(expData);
		standardize(expData);
	}
	
	public void initJellinskiExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Jellinski00");
		loadDataSimple(getRoot()+"expression/sce/Jellinski00_clean.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
	            PatternDescriptorType.VARIANCE, 
	            2000);
		expData = mdvf.filter(expData);
		
		
		// After the variance filter, rows sharing a symbol are merged before standardizing. This
		// is the only init method among the dedicated ones that collapses.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		expData = collapsor.collapseBySymbol(expData);
		
		standardize(expData);
	}
	
	
	
	/**
	 * Runs one study end to end: loads a network and matching expression data, calls doFinding,
	 * and writes the five resulting module sets to a session for prepareFinalSession.
	 */
	public void operate(NetworkUsed net, BloodExpressionStudy exp) throws IOException
	{
		// The network must come first. The expression loaders below filter rows to im's
		// identifiers, and initExpression resolves symbols against the domain set here.
		switch (net)
		{
			case STRING:
				initSTRINGNet();
				break;
			case BADER:
				initBaderNet();
				break;
			case COLLINS:
				initCollinsNet();
				break;
		}
		
		switch (exp)
		{
			case OROURKE:
				initORourkeExpression();
				break;
			case GASCH01:
				initGasch01Expression();
				break;
			case P53:
				initP53StressExpression();
				break;
			case CAUSTON:
				initCaustonExpression();
				break;
			case JELLINSKI:
				initJellinskiExpression();
				break;
			case WORKMAN06:
				initWorkman06Expression();
				break;
				// Every study without a dedicated method goes through initExpression and therefore
				// through loadMatrix. SU is also loaded this way.
				default:
					initExpression(exp);
					break;
					
		}
		
		
		// The CLICK set is filled from a file only for the COLLINS network. For the other networks
		// it stays empty, but it is still saved as the fifth set of the session.
		ModuleSet smCLICK = new ModuleSet("CLICK");
		if (net == NetworkUsed.COLLINS)
			smCLICK.readClick(getRoot()+"expression/sce/Gasch01.2000.click.txt", im);
	
		
		// doFinding returns {initial modules, split modules, cleaned split modules, optimized
		// modules, optimized weight manager}. The name is also used for the weights file that
		// doFinding deletes.
		Object[] os = doFinding("OR_confidence"+exp.toString());
		ModuleSet sm = (ModuleSet)os[0];
		ModuleSet smSplit = (ModuleSet)os[1];
		ModuleSet smSplitClean = (ModuleSet)os[2];
		ModuleSet smOpt = (ModuleSet)os[3];
		CustomWeightManager cwmOpt = (CustomWeightManager)os[4];
		
		
		
		sm.addSupportedAttribute("Min Cut Weight"); 
		smSplit.addSupportedAttribute("Min Cut Weight");
		smOpt.addSupportedAttribute("Min Cut Weight");
		
		Set<String> bgSet = im.getIdentifiers();
		// Symbols are reattached from domain before the matrix is handed to the analyzer and
		// saved.
		expData.obtainSymbols(domain);
		// With graphic false, the results are only written to disk. Setting it true opens the
		// viewer instead, and nothing is saved.
		boolean graphic = false;
		if (graphic)
		{
			SubsetAnalyzer applic = 
				new SubsetAnalyzer(new ModuleSet[]{sm, smSplit, smSplitClean, smOpt,smCLICK}, 
						im, expData, species, domain, paths, null, null, bgSet);
			// Only the optimized weights are supplied; the other slots stay null.
			CustomWeightManager[] managers = new CustomWeightManager[4];
			managers[0] = cwmOpt;
			applic.setCustomWeights(managers);
			for (ModuleSet smIn :  applic.getSubsetManagers())
				smIn.computeEnrichments(paths, bgSet);
			
			applic.startViewer();
		}
		else
		{
			SubsetAnalyzer applic = 
				new SubsetAnalyzer(true, new ModuleSet[]{sm, smSplit, smSplitClean, smOpt,smCLICK}, 
							im, expData, species, domain, paths, null, null, bgSet);
			// The session holds the five sets in this order. prepareFinalSession later picks the
			// fourth, the optimized modules, by index 3.
			applic.saveSession("sessions/conf_"+exp.toString()+".zip", new ProgressManager(true));
		}
	}
	
	/**
	 * Builds the null distribution for prepareFinalSession. It loads the same network and data as
	 * operate, then repeats module finding on randomized expression for each iteration number and
	 * saves one file per run.
	 */
	public void executeRandom(NetworkUsed net, BloodExpressionStudy exp, int from, int to) throws IOException
	{
		switch (net)
		{
			case STRING:
				initSTRINGNet();
				break;
			case BADER:
				initBaderNet();
				break;
			case COLLINS:
				initCollinsNet();
				break;
		}
		
		switch (exp)
		{
			case OROURKE:
				initORourkeExpression();
				break;
			case GASCH01:
				initGasch01Expression();
				break;
			case P53:
				initP53StressExpression();
				break;
			case CAUSTON:
				initCaustonExpression();
				break;
			case JELLINSKI:
				initJellinskiExpression();
				break;
			case WORKMAN06:
				initWorkman06Expression();
				break;
				default:
					initExpression(exp);
					break;
					
		}
		
		
		// from and to are both inclusive. main passes 0 and 99, giving the 100 files that
		// prepareFinalSession and filterByRandom read.
		for (int iter = from; iter <= to; iter++)
		{
			ExpressionRandomizer expRandom = new ExpressionRandomizer();
			// The field is replaced by the randomized result and never restored. Each iteration
			// therefore randomizes the previous iteration's output, and expData stays randomized
			// after the method returns.
			expData = expRandom.randomize(expData);
		
			
				
			// Each run name carries the iteration number, so each run uses its own weights file
			// name.
			Object[] os = doFinding("Conf_rand_"+exp.toString() + "_"+iter);
			ModuleSet sm = (ModuleSet)os[0];
			ModuleSet smSplit = (ModuleSet)os[1];
			ModuleSet smSplitClean = (ModuleSet)os[2];
			ModuleSet smOpt = (ModuleSet)os[3];
			CustomWeightManager cwmOpt = (CustomWeightManager)os[4];
		
		
		
			sm.addSupportedAttribute("Min Cut Weight"); 
			smSplit.addSupportedAttribute("Min Cut Weight");
			smOpt.addSupportedAttribute("Min Cut Weight");
		
			Set<String> bgSet = im.getIdentifiers();
			expData.obtainSymbols(domain);
			boolean graphic = false;
			if (graphic)
			{
				SubsetAnalyzer applic = 
				new SubsetAnalyzer(new ModuleSet[]{sm, smSplit, smSplitClean, smOpt}, 
						im, expData, species, domain, paths, null, null, bgSet);
				CustomWeightManager[] managers = new CustomWeightManager[4];
				managers[0] = cwmOpt;
				applic.setCustomWeights(managers);
				for (ModuleSet smIn :  applic.getSubsetManagers())
					smIn.computeEnrichments(paths, bgSet);
				applic.startViewer();
			}
			else
			{
				SubsetAnalyzer applic = 
					new SubsetAnalyzer(true, new ModuleSet[]{sm, smSplit, smSplitClean, smOpt}, 
								im, expData, species, domain, paths, null, null, bgSet);
				// Four sets are written, without the CLICK set. Index 3 is still the optimized
				// set, and index 0 the first-stage set, which filterByRandom selects through
				// solInd.
				applic.saveModuleSets("sessions/conf_rand_"+exp.toString()+"_"+iter+".session");
			}
		
		}

	}

	/**
	 * Runs the module pipeline on the current im, weights and expData. It finds modules, splits
	 * them by minimum cuts, cleans the pieces, reseeds a confidence-aware search with the pieces
	 * and recomputes cuts of the final modules. The five results come back in a fixed order that
	 * operate, executeRandom and the robustness tests index into.
	 */
	public Object[] doFinding(String name) throws IOException
	{
		// Dot-product similarity over expData rows. The same object scores both the first search
		// and the confidence-aware search.
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
		// Two normal components model mate and non-mate similarities, centred at 0.5 and 0. pMates
		// 0.10 is the prior weight of the mate component, and both searches get this same mixture.
		NormalDistribution matesDist = new NormalDistribution(0.5, 0.3f); 
		NormalDistribution nonDist = new NormalDistribution(0.00,0.25f); 
		float pMates = 0.10f;
	
		ModuleSet sm = null; //initial modules
		// findNew is fixed to true, so the first search always runs and overwrites
		// sessions/confidence.session. The else branch would reload that file instead.
		boolean findNew = true; //obtain MATISSE modules
		MatisseFinder matisse = null;
		CustomWeightManager cwm = null;
		if (findNew)
		{
			matisse = new MatisseFinder(name, expData.getProbeIds(), 
					BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, GreedyType.SUM_GREEDY, 
					0.0f, 
					BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, 
					BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS,
					true);
			matisse.setOutputSizeConstraints(5, 5, 1200);
			matisse.setBetaMates(0.95f);
			
			// This first run reads neither EM results nor weights from disk.
			matisse.setReadEMData(false);
			matisse.setReadWeights(false);
			
			matisse.setMixture(matesDist, nonDist, pMates);
			
			// The finder uses the network, the similarity object and the matrix. Its modules and
			// weight matrix are read back from it afterwards.
			matisse.findModules(im, sca, expData);
		
			cwm = new CustomWeightManager("Weights", 
					matisse.getWeightsMatrix(), null);
				
			sm = new ModuleSet(matisse.getModules());
			
			// This file is overwritten on every call, including every randomized run.
			SubsetAnalyzer.saveModuleSets(new ModuleSet[]{sm},
					new CustomWeightManager[1], "sessions/confidence.session", false);
		}
		else
		{
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
			
			SubsetAnalyzer.loadModuleSets("sessions/confidence.session", false, im, sms, cwms);
			
			sm = sms.get(0);
			cwm = cwms.get(0);

		}
		
		
		// cut is shared by every min-cut search below, and getLastMin reports the most recent
		// search. Each getLastMin call must therefore follow its own search.
		System.out.println("Threshold for cut weight is : " + cutThres);
		//split modules with min-cut
		MinCut cut = new MinCut(im, weights);
		
		ModuleSet smSplit = null;
		ModuleSet smToSplit = sm;
		// Like findNew, this flag is fixed to true. The else branch would reload the pieces saved
		// by an earlier run.
		boolean newSplit = true;
		if (newSplit)
		{
			smSplit = new ModuleSet("Splitted subsets");
			MinCutSplitter splitter = new MinCutSplitter();
			HashSet<Interactor> leftOvers = 
				new HashSet<Interactor>(im.getNodes(expData.getProbeIds()));
			
			// Splitting works per connected component in the network, because a node set that is
			// not connected has a minimum cut of zero.
			for (Module module : smToSplit.getModules())
			{
				Set<Interactor> nodes = module.getNodes();
				AbstractList<Set<Interactor>> ccs = 
					GraphUtilities.getConnectedComponents(im, nodes, null);
				
				System.out.println(module.getTitle());
				
				for (Set<Interactor> cc : ccs)
				{
					// A one-node component has no cut and is skipped, so it produces no piece in
					// smSplit.
					if (cc.size() < 2)
						continue;
					System.out.println("Splitting " + cc.size() + " nodes!");
					Set<Interactor> minCut = cut.findMinCutStoyerWagner(cc);
					
					// The module's "Min Cut" property and weight are overwritten for each
					// component. A module with several components keeps those of the last
					// component with two or more nodes.
					double cutWeight = cut.getLastMin();
					module.setNodeProperty(minCut, "Min Cut");
					module.setAttribute("Min Cut Weight", cutWeight);
					
					ArrayList<Set<Interactor>> list = new ArrayList<Set<Interactor>>();
					// The splitter fills list with pieces of cc. Each piece is checked right after
					// against cutThres.
					splitter.splitNodesWithMinCut(im, weights, cc, list, cutThres, 3);
					for (int k = 0; k < list.size(); k++)
					{
						// Every piece must have a minimum cut of at least cutThres, or the whole
						// run stops with IllegalStateException. For example, a piece held together
						// by one edge of confidence 0.9 has a weight of about 2.30, below 2.996,
						// and fails.
						Set<Interactor> newCut = cut.findMinCutStoyerWagner(list.get(k));
						double newWeight = cut.getLastMin();
						if (newWeight < cutThres)
							throw new IllegalStateException("Something is wrong with splitting!");
					
						leftOvers.removeAll(list.get(k));
						// The piece title appends ":k" to the module's string form, with k
						// counting from 0 within each component. Two components of one module can
						// therefore both yield a ":0" piece.
						Module newIS = new Module(module+":"+k, im, list.get(k));
						newIS.setNodeProperty(newCut, "Min Cut");
						newIS.setAttribute("Min Cut Weight", newWeight);
						smSplit.addModule(newIS);
					}
					// The list is cleared so the next component's pieces are not mixed with this
					// one's.
					list.clear();
				}
			}
		
			// Like confidence.session, this file is overwritten on every call.
			SubsetAnalyzer.saveModuleSets(new ModuleSet[]{smSplit},
					new CustomWeightManager[1], "sessions/splitted.session", false);
		}
		else
		{
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
			
			SubsetAnalyzer.loadModuleSets("sessions/splitted.session", false, im, sms, cwms);
			
			smSplit = sms.get(0);
		}
		
		// The cleaned copy is returned for saving only. The reseeded search below starts from
		// smSplit, not from this cleaned set.
		ModuleSet smSplitClean = cleanNonContributing(smSplit, cutThres);
		//finally, run MATISSE for the splitted modules
		
		
		GreedyType greedyType = GreedyType.SUM_GREEDY;
		

		// This finder uses predefined seeds. It also receives the interaction weights, and the cut
		// threshold is set on it just below.
		ConfidenceMatisseFinder conf_matisse = 
			new ConfidenceMatisseFinder(name, expData.getProbeIds(), 
				BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, greedyType, 0.0f, 
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, BasicMatisseFinder.SeedType.PREDEFINED_SEEDS,
				true, weights);
		
		conf_matisse.setCutWeightThreshold(cutThres);
		conf_matisse.setOutputSizeConstraints(2, 2, 10000);
		
		conf_matisse.setMixture(matesDist, nonDist, pMates);
		// This finder reads weights from disk, whereas the first one is told not to. After the
		// search, the file named after the run is deleted.
		conf_matisse.setReadWeights(true);
		// A new ArrayList of the pieces is handed over as seeds.
		conf_matisse.setPredefinedSeeds(new ArrayList<>(smSplit.getModules()));
		conf_matisse.setUseRandomSamplingFilter(true);
		
		conf_matisse.findModules(im, sca, expData);
		conf_matisse.setWriteWeights(false);
		// File.delete returns false when no such file exists, so a missing file does not interrupt
		// the run.
		new File(name+".weights").delete();
		

		CustomWeightManager cwmOpt = new CustomWeightManager("Weights", 
				conf_matisse.getWeightsMatrix(), null);
			
		ModuleSet smOpt = new ModuleSet(conf_matisse.getModules());
				
		//calculate min-cut for new modules
		for (Module module : smOpt.getModules())
		{
			// Each optimized module's cut is recomputed. A weight below cutThres only prints a
			// warning here, whereas the same condition after splitting throws.
			Set<Interactor> newCut = cut.findMinCutStoyerWagner(module.getNodes());
			double newWeight = cut.getLastMin();
			if (newWeight < cutThres)
				System.err.println("Something is wrong with the optimization!");			

			module.setNodeProperty(newCut, "Min Cut");
			module.setAttribute("Min Cut Weight", newWeight);
			
		}
		return new Object[]{sm, smSplit, smSplitClean, smOpt, cwmOpt};
	}

	/**
	 * This method will clean the supplied subset by removing from it genes without data that don't have
	 * enough connectivity to genes with data. A p-value bound of 0.05 is used for removing.
	 * However, genes with less than 2 connections to genes with data are always removed without test.
	 * cutWeight - the minimal allowed cut weigths between either component connected
	 * by a removed node. Set to 0 to ignore this.
	 * @param sm
	 * @param cutWeight
	 * @return
	 */
	public ModuleSet cleanNonContributing(ModuleSet sm, double cutWeight) {
		ModuleSet outSM = new ModuleSet("Cleaned " + sm.getName());
		
		for (Module is : sm.getModules()) {
			
			// The articulation-point calculator is restricted to this module's nodes. doClean
			// skips its articulation points, so a removal never disconnects the module.
			ArticulationPoints ap = new ArticulationPoints(im);
			ap.setActive(is.getNodes());
			// doClean edits a copy, so the input module keeps all its nodes.
			HashSet<Interactor> nodes = new HashSet<Interactor>(is.getNodes());
			// Nodes with data in expData are never candidates. Data-less nodes are tested with
			// p-value bound 0.05 and the caller's cut weight.
			this.doClean(nodes, expData.getProbeIdsSet(), ap, 0.05f, cutWeight);
			Module newIS = new Module(is.getTitle(), im, nodes);
			// "Nodes with data" is taken from the input module. This is still accurate for the
			// cleaned module, because doClean removes only data-less nodes.
			newIS.setNodeProperty(is.getNodes(expData.getProbeIdsSet()), "Nodes with data");
			outSM.addModule(newIS);
		}
		
		return outSM;
		
	}

	
	/**
	 * Excludes from nodes those nodes without data in ids whose neighbourhood is not significantly associated with the supplied ids, according to p-value bound of pvalThres.
	 * @param nodes the supplied set of nodes. Will be modified to exclude the poorly connected nodes
	 * @param ids
	 * @param aps Articulation points calculator. Contains the set of nodes to take from nodes. Can be null, if articulation points are to be ignored
	 * @param pvalThres the required p-value bound
	 * @param cutWeightBound - the minimal allowed cut weigths between either component connected
	 * by a removed node. Set to 0 to ignore this.
	 * @return the removed nodes
	 */
	public Set<Interactor> doClean(Set<Interactor> nodes, Set<String> ids, ArticulationPoints aps, float pvalThres, double cutWeightBound) {
		// targetNodes are the network nodes that have data. A data-less node stays only if its
		// in-module neighbours are enriched for them.
		Set<Interactor> targetNodes = im.getNodes(ids);
		HashSet<Interactor> removed = new HashSet<Interactor>();
		
		// The arrays are sized by all nodes, but only the first count slots are filled, with the
		// data-less nodes in iteration order.
		Set[] neiSets = new Set[nodes.size()]; // Stores neighbours of nodes for which there is no data supplied in ids
		Interactor[] arr = new Interactor[nodes.size()];
		
		int count = 0;
		for (Interactor n : nodes) {
			if (ids.contains(n.getIdentifier())) {
				continue;
			}
			// Neighbour sets are computed once from the starting node set. A later removal does
			// not shrink another node's neighbour set or its overlap.
			neiSets[count] = CollectionUtil.getOverlap(im.getAdjacentNodes(n), nodes);
			arr[count] = n;
			count++;
		}
		boolean[] deleted = new boolean[neiSets.length];
		Arrays.fill(deleted, false);
		
		Set<Interactor> art = null;
		if (aps != null) {
			art = aps.calculate();
		}
		
		// Passes repeat until one removes nothing. A removal can change the articulation points or
		// the cut of the remaining set, letting a node that was kept before be removed now.
		boolean found = true;
		
		// A separate MinCut over the class weights serves the cut-weight test, independent of the
		// one in doFinding.
		MinCut minCut = new MinCut(im, weights);
		while (found) { // Repeats as long as another node was excluded in the last pass
			found = false;
			for (int k = 0; k < count; k++) {
				if (deleted[k]) {
					continue;
				}
				// Current articulation points are skipped, because removing one would split the
				// module.
				if (art != null && art.contains(arr[k])) {
					continue;
				}
				boolean deleteNode = false;
				
				// Compute hyper-geometric score
				int overlap = CollectionUtil.sizeOverlap(targetNodes, neiSets[k]);
				// Fewer than two neighbours with data means removal without a statistical test.
				// For example, a node whose in-module neighbours include only one gene with data
				// is marked.
				if (overlap < 2) {
					deleteNode = true;
				} else {
					// Hypergeometric tail with population = all network interactors, successes =
					// nodes with data, draws = the node's in-module neighbours, observed =
					// overlap. A p-value above pvalThres marks the node.
					double pval = TailProbs.probHyperGeometric(im.sizeInteractors(), targetNodes.size(), neiSets[k].size(), overlap);
					if (pval > pvalThres) {
						deleteNode = true;
					}
				}
				
				// The node is taken out first and put back if the remaining set's minimum cut
				// falls below cutWeightBound. With a bound of 0 the test never fails, since -ln(1
				// - c) is non-negative for confidences in [0, 1).
				if (deleteNode) {
					// the cut-weight test is performed only if the component is to be deleted to begin with
					nodes.remove(arr[k]);
					// With one node or none left there is no cut to measure, and the removal
					// stands.
					if (nodes.size() > 1) {
						// Cut weight test.
						minCut.findMinCutStoyerWagner(nodes);
						// Example: if removing the node leaves two halves joined only by an edge
						// of confidence 0.8 (weight ≈ 1.61) and the bound is 2.996, the node is
						// restored.
						if (minCut.getLastMin() < cutWeightBound) {
							nodes.add(arr[k]);
							// deleted[k] stays false, so the node is tested again in the next pass
							// if some other removal in this pass sets found.
							continue;
						}
					}
					
					deleted[k] = true;
					removed.add(arr[k]);
					// After a removal the node is deactivated and articulation points are
					// recomputed. Later nodes in this same pass are checked against the updated
					// set.
					if (aps != null) {
						aps.deactivateNode(arr[k]);
						art = aps.calculate();
					}
					found = true;
				}
				
			}
		}
		
		// Only removed data-less nodes are returned; nodes has already been changed in place to
		// match.
		return removed;
	}
	
	/**
	 * @param edges
	 * @return the average weight of the set of supplied edges, based on an edge weight map specified in the classes weight field
	 */
	public double computeAverageWeight(Set<Interaction> edges) {
		// Every edge needs an entry in weights, or unboxing the missing value throws
		// NullPointerException. An empty set gives 0.0 / 0, which is NaN. Weights 1.2 and 2.3
		// average to 1.75.
		double sum = 0.0;
		for (Interaction e : edges) {
			sum += weights.get(e);
		}
		return sum/edges.size();
	}
	
	/**
	 * @param edges
	 * @return the sum of weights of the supplied edges, based on an edge weight map specified in the classes weight field
	 */
	public double computeTotalWeight(Set<Interaction> edges) {
		// An empty set gives 0.0. Two edges of confidence 0.9 sum to about 4.61, above cutThres.
		double sum = 0.0;
		for (Interaction e : edges) {
			sum += weights.get(e);
		}
		return sum;
	}
	
/**	
 * Builds the final session: computes permutation-based empirical p-values of the modules in each study,
 * their clinical associations, and meta-modules joined across the studies.
 * @throws IOException
 */
public void prepareFinalSession() throws IOException {
		// Each study here needs sessions/conf_<study>.zip and random sessions numbered 0 to 99 on
		// disk, written by operate and executeRandom.
		BloodExpressionStudy[] setsToLoad = new BloodExpressionStudy[] {
				BloodExpressionStudy.ACUTE,
				BloodExpressionStudy.IMMUNE,
				BloodExpressionStudy.MALARIA,
				BloodExpressionStudy.PD,
				BloodExpressionStudy.CROHN,
				BloodExpressionStudy.HIES, 
				BloodExpressionStudy.SOJIA,
				BloodExpressionStudy.HCV,
				BloodExpressionStudy.BOROVECKI,
				BloodExpressionStudy.DIABETES,
				BloodExpressionStudy.PLASMALIPID
		};
		
		// These studies are added as matrices only, without modules or association tests.
		BloodExpressionStudy[] setsToView = new BloodExpressionStudy[] { // we just want to see them there
				BloodExpressionStudy.PERIPHERAL_BLOOD_CELLS,
				BloodExpressionStudy.ALI,
				BloodExpressionStudy.MIND,
				
		};
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		// The first study's session is opened for the analyzer state it brings, such as the gene
		// database read below. Its module sets are then removed.
		applic.loadSession("sessions/conf_" + setsToLoad[0].toString()+".zip", new ProgressManager(true),true);
		
		// getSubsetManagers returns an array, so the loop walks a snapshot taken before any
		// removal.
		for (ModuleSet sm : Arrays.asList(applic.getSubsetManagers())) {
			applic.removeSubsetManager(sm);
		}
		
		// The STRING network replaces the session's map, and its identifiers become the background
		// set. domain is then taken from the loaded session.
		initSTRINGNet();
		applic.setInteractionMap(im);
		applic.setAnnotationDBs(paths);
		domain = applic.getGeneDB();		
		applic.addBGSet("Network ids", new HashSet<String>(im.getIdentifiers()));
		
		ModuleSet joined = new ModuleSet("Joined");
		int tests = 0;

		Set<String> funcBG = new HashSet<String>();

		BufferedWriter bwParamStats = OutputUtilities.openOutput("param_stats.txt");
		
		// These are parallel lists. Entry i of each holds the p-value, the "study|module" label
		// and the tested category of one association test, and loadExpressionForSession fills
		// them.
		AbstractList<Float> assPVals = new ArrayList<Float>();
		AbstractList<String> assModules = new ArrayList<String>();
		AbstractList<String> assCategories = new ArrayList<String>();

		ArrayList<ExtendedDataMatrix> loadedDatas = new ArrayList<ExtendedDataMatrix>();
		
		
		
		for (int j = 0; j < setsToLoad.length; j++) {
			BloodExpressionStudy exp = setsToLoad[j];
			
			
			AbstractList<ModuleSet> thisSMs = SubsetAnalyzer.loadModuleSetsFromSession("sessions/conf_" + exp.toString() + ".zip", applic.getInteractionMap(), new ProgressManager(true));
			
			ModuleSet thisSM = thisSMs.get(3); // the fourth module set of the session is the one used
			thisSM.setName(exp.toString());
			applic.addModuleSet(thisSM, null);
			
			// Runs 0 to 99 inclusive give 100 slots in randMax, one per random session.
			int randFirst = 0;
			int randLast = 99;
			int randIters = randLast - randFirst + 1;
			float[] randMax = new float[randIters];
			// Load permuted max scores per run
			
			for (int rand = randFirst; rand <= randLast; rand++) {
				AbstractList<ModuleSet> randSMs = new ArrayList<ModuleSet>();
				SubsetAnalyzer.loadModuleSets("sessions/conf_rand_" + exp.toString() + "_" +rand + ".session", false, applic.getInteractionMap(), randSMs, null);
				ModuleSet randSM = randSMs.get(3); // again the fourth module set
				// maxScore starts at 0, so a random run with no positive module score contributes
				// 0.
				float maxScore = 0.0f;
				for (Module randIS : randSM.getModules()) {
					float isScore = ((Number)randIS.getAttribute("Module score")).floatValue();
					if (isScore > maxScore) {
						maxScore = isScore;
					}
				}
				randMax[rand-randFirst] = maxScore;
			}
			// Compute corresponding random p-values
			
			for (Module is : thisSM.getModules()) {
					float isScore = ((Number)is.getAttribute("Module score")).floatValue();
					// Each real module score is compared with the per-run maximum scores, not with
					// every random module, over all 100 runs.
					float pval = StatUtils.calculateEmpiricPval(isScore, randMax, randIters, 1);
					is.setAttribute("Random emp. p-value", pval);
				
			}
			thisSM.addSupportedAttribute("Random emp. p-value");
			// The p-value filter is applied with bound 1.1; the size filter keeps modules of 5 to
			// 10000 nodes.
			thisSM.filterByAttribute("Random emp. p-value", 1.1f, false);
			
			
			thisSM.filterBySize(5, 10000);
			
			// Modules are renamed "<STUDY>-1", "<STUDY>-2" and so on in set order.
			// testPDCorrelations and the website writers look modules up by these titles.
			int count = 1;
			for (Module is : thisSM.getModules()) {
				is.setTitle(exp.toString() + "-" + (count++));
			}
			// This attaches series and association results to the modules and the three lists. The
			// field ends up holding the last matrix loaded.
			this.expData = loadExpressionForSession(exp, thisSM, assPVals, assModules, assCategories, bwParamStats);
			loadedDatas.add(expData);
			applic.addMatrixData(expData);
			
			
			joined.join(thisSM, "");
			
		}
		
		// The statistics file closes after the last study. The view-only studies below pass null
		// for the writer and never write to it.
		bwParamStats.close();
		
		for (BloodExpressionStudy exp : setsToView) {
			this.expData = loadExpressionForSession(exp, null, null, null, null, null);
			applic.addMatrixData(expData);
			loadedDatas.add(expData);
		}
		
		im.retainInteractorsByIds(im.getIdentifiers(), false);
		
		System.out.println(tests + " clinical enrichment tests performed");
		
		float[] pvalArr = new float[assPVals.size()];
		for (int k = 0; k < pvalArr.length; k++) {
			pvalArr[k] = assPVals.get(k);
		}
		// FDR correction at 0.05 runs over every collected association p-value. The returned
		// indices are positions in the three parallel lists.
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		AbstractList<Integer> inds = tta.getDifferentiallyExpressed(pvalArr, 0.05f);
		System.out.println(inds.size() + " statistically significant clinical associations");
		
		// The same writer variable is reused for a second file holding only the significant
		// associations.
		bwParamStats = OutputUtilities.openOutput("enriched_stats.txt");
		// A module with several significant associations is counted once.
		Set<String> modules = new HashSet<String>();
		for (int ind : inds) {
			modules.add(assModules.get(ind));
			bwParamStats.write(assModules.get(ind) + "\t" + assCategories.get(ind) + "\t" + assPVals.get(ind) + "\n");
		}
		System.out.println(modules.size() + " modules with statistically significant clinical associations.");
		bwParamStats.close();
		
		applic.addModuleSet(joined, null);
		// Pairs whose Dice overlap on data nodes exceeds 0.4 are merged. Nodes present in fewer
		// than (int)(0.4 × support) of the merged module's node-property sets are then trimmed.
		ModuleSet metaModules = this.findMetaModules(joined, im, 0.4f, 0.4f);
		applic.addModuleSet(metaModules, null);
		
		// Averages are written before standardizing, so temp.txt holds the values as loaded and
		// log-transformed.
		this.writeAverageExpressionValues(metaModules, loadedDatas);
		for (ExtendedDataMatrix expData : loadedDatas) {
			this.standardize(expData);
		}		
		
		// The tissue matrix is loaded at gene level and cut to network identifiers. Its
		// whole-blood average is attached to every module before it is standardized and added.
		ExtendedDataMatrix su = loadMatrix(BloodExpressionStudy.SU, true);
		su = this.filterData(su, im.getIdentifiers());
		annotateAverageBloodExpression(applic, su);
		this.standardize(su);
		applic.addMatrixData(su);
		
		// expData now holds the last view-only matrix.
		if (expData != null) {
			expData.obtainSymbols(applic.getGeneDB());
		}
		
		
		
		// The result is saved as sessions/blood3.zip, the file that loadFullSession and main's
		// default branch open.
		applic.saveSession("sessions/blood3.zip", new ProgressManager(false));
		
		
		
	}

	/**
	 * For every module, annotates the average expression in the whole-blood conditions of su over the module nodes with data
	 * @param applic
	 * @param su
	 */
	public void annotateAverageBloodExpression(SubsetAnalyzer applic,
			ExtendedDataMatrix su) {
		
		// Conditions titled exactly WHOLEBLOOD get the series "PB" and all others an empty series.
		// The average column is then taken per row over the PB conditions.
		String[] suSers = new String[su.sizeConditions()];
		for (int k = 0; k < su.sizeConditions(); k++) {
			if (su.getConditionTitle(k).equals("WHOLEBLOOD")) {
				suSers[k] = "PB";
			} else {
				suSers[k] = "";
			}
		}
		su.setConditionSeries(suSers);
		
		MatrixDataAnalyzer suMDA = new MatrixDataAnalyzer(su);
		float[] avPB = suMDA.getAverageColumn("PB");
		
		
		
		for (ModuleSet sm : applic.getSubsetManagers()) {
			for (Module is : sm.getModules()) {
				float sum = 0.0f;
				int count = 0;
				// Only module nodes marked "Nodes with data" and present in su contribute. Two
				// such nodes with averages 6.0 and 8.0 give 7.0, and a module with none gives 0/0,
				// which is NaN.
				for (String id : is.getNodeIdentifiersWithProperty("Nodes with data")) {
					int ind = su.getProbeIndex(id);
					if (ind == -1) {
						continue;
					}
					sum += avPB[ind];
					count++;
				}
				is.setAttribute("Average PB expression", sum/count);
			}
			sm.addSupportedAttribute("Average PB expression");
		}
	}
		
	/**
	 * Loads a study matrix and attaches one condition series list per flagged clinical parameter,
	 * without running any tests. Studies without tables come back unchanged.
	 */
	public static ExtendedDataMatrix loadExpressionWithSeries(
			BloodExpressionStudy exp, boolean collapse) throws IOException {
		ExtendedDataMatrix expData = loadMatrix(exp, collapse);
		String[][] chars = loadCharacteristics(exp);
		String[][] params = loadParameters(exp);
		if (chars == null || params == null) {
			return expData;
		}
		// Column k of the characteristics pairs with parameter row k-1; k starts at 1 because
		// column 0 holds condition titles. Only parameters flagged "1" become series lists.
		for (int k = 1; k < chars[0].length; k++) {
			String paramName = chars[0][k];
			
			System.out.println("**** " + paramName);
			if (params[k-1][1].equals("1")) {
				String[] sers = new String[expData.sizeConditions()];
				Arrays.fill(sers, "");
				// Each row after the header names a condition in column 0. Conditions absent from
				// the matrix are skipped, and conditions without a row keep the empty series
				// value.
				for (int l = 0; l < chars.length-1; l++) {
					String cond = chars[l+1][0];
					int condInd = expData.getConditionIndex(cond);
					if (condInd == -1) {
						continue;
					}
					sers[condInd] = chars[l+1][k].trim();
				}
				expData.addConditionSeriesList(paramName, sers);
				// Each added list is made active, so after the loop the last flagged parameter is
				// the active one.
				expData.setActiveSeriesList(paramName);
			}
		}
		return expData;
	}
	
	/**
	 * Like loadExpressionWithSeries, but for each flagged parameter it also tests every module of
	 * thisSM. Numerical parameters get a Spearman correlation and categorical ones a rank-sum test
	 * per category. Results go into module attributes, the three parallel lists and the statistics
	 * writer, so those must be non-null whenever thisSM is non-null.
	 */
	public ExtendedDataMatrix loadExpressionForSession(
			BloodExpressionStudy exp, ModuleSet thisSM, AbstractList<Float> assPVals, AbstractList<String> assModules, AbstractList<String> assCategories, BufferedWriter bwParamStats) throws IOException {
		ExtendedDataMatrix expData = loadMatrix(exp, true);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		String[][] chars = loadCharacteristics(exp);
		String[][] params = loadParameters(exp);
		
		// With a bound of 1.0, numerical rows are written when p < 1, and categorical rows unless
		// p > 1.
		float assPvalThres = 1.0f; // print in param stats if p-value is below this
		
		if (chars == null || params == null) {
			return expData;
		}
		for (int k = 1; k < chars[0].length; k++) {
			String paramName = chars[0][k];
			System.out.println("**** " + paramName);
			if (params[k-1][1].equals("1")) {
				// The third field of the parameter row chooses the numerical path; any other value
				// means categorical.
				boolean numerical = params[k-1][2].equals("1");
				int serCount = 0;
				String[] sers = new String[expData.sizeConditions()];
				Arrays.fill(sers, "");
				float[] ranksSers = null;
				TreeSet<String> serSet = new TreeSet<String>();
				for (int l = 0; l < chars.length-1; l++) {
					String cond = chars[l+1][0];
					int condInd = expData.getConditionIndex(cond);
					if (condInd == -1) {
						continue;
					}
					sers[condInd] = chars[l+1][k];
					// "NA" and empty values stay in sers but count toward neither serCount nor
					// serSet.
					if (sers[condInd].equals("NA") || sers[condInd].equals("")) {
						continue;
					}
					serCount++;
					serSet.add(sers[condInd]);
				}
				
				if (numerical) {
					float[] nums = new float[serCount];
					// values of the conditions with data, in the same order as avProfSers below
					int nCount = 0;
					for (int l = 0; l < sers.length; l++) {
						if (sers[l].equals("NA") || sers[l].equals("")) {
							continue;
						}
						nums[nCount++] = Float.parseFloat(sers[l]);
					}
					// Ranks of the parameter values are computed once and reused for every module.
					ranksSers = VecCalc.calcRanks(nums);
				}
				
				expData.addConditionSeriesList(paramName, sers);
				expData.setActiveSeriesList(paramName);
				
				if (thisSM != null)
				for (Module is : thisSM.getModules()) {
					Set<String> ids = is.getNodeIdentifiersWithProperty("Nodes with data");
					// The average profile has one value per condition of expData and is built from
					// the module's data nodes only.
					float[] avProf = mda.getAverageProfile(ids);
					
					if (numerical) {
						
						int sCount = 0;
						float[] avProfSers = new float[serCount]; 
						// Only conditions with a value are kept, in the same order as nums, so
						// position i of avProfSers and of ranksSers refers to the same condition.
						for (int l = 0; l < avProf.length; l++) {
							if (sers[l].equals("NA") || sers[l].equals("")) {
								continue;
							}
							avProfSers[sCount++] = avProf[l];
						}
						if (sCount != ranksSers.length) {
							throw new IllegalStateException("Something wrong!");
						}
						float[] ranksProf = VecCalc.calcRanks(avProfSers);
						// corr[0] is written as the correlation and corr[1] is used as the
						// p-value.
						double[] corr = StatUtils.calculateSpearman(ranksProf, ranksSers);
						
						assPVals.add((float)corr[1]);
						assModules.add(exp.toString() + "|" + is.getTitle());
						assCategories.add("Numerical");
						
						// Attribute names carry the parameter title; a column headed Age would
						// give "Association with Age".
						is.setAttribute("Association with " + chars[0][k], corr[1]);
						thisSM.addSupportedAttribute("Association with " + chars[0][k]);
						
						if (corr[1] < assPvalThres) {
							bwParamStats.write(exp.toString() + "|" + is.getTitle() + "\t" + is.size() + "\t" + chars[0][k] + "\tNumerical (correlation)\t-\t-\t" + corr[0] + "\t" + corr[1] + "\n");
						}
						
												
					} else {
						
						// Example: a sorted set {"control", "disease"} tests only "control"
						// against the rest, while three categories are each tested against the
						// other two.
						for (String ser : serSet) {
							// with two categories, testing the first one is enough
							if (serSet.size() == 2 && !serSet.first().equals(ser)) {
								break;
							}
							// Indices come from the active series list, which was set just above
							// to this parameter. Categories with fewer than 5 conditions are
							// skipped.
							int[] serInds = mda.getIndices(new String[] {ser});
							if (serInds.length < 5) {
								continue;
							}
							float[] serVals = new float[serInds.length];
							// otherVals receives every condition that has a value but lies outside
							// this category.
							float[] otherVals = new float[serCount-serInds.length];
							int count1 = 0;
							int count2 = 0;
							int count3 = 0;
							for (int l = 0; l < expData.sizeConditions(); l++) {
								if (sers[l].equals("NA") || sers[l].equals("")) {
									continue;
								}
								// count3 walks serInds in step with the condition loop, which
								// requires serInds in ascending order. Otherwise the arrays are
								// left underfilled and the check below throws.
								if (count3 < serInds.length && serInds[count3] == l) {
									serVals[count1++] = avProf[l];
									count3++;
								} else {
									otherVals[count2++] = avProf[l];
								}
							}
							if (count2 < otherVals.length || count1 < serVals.length) {
								throw new IllegalStateException("Something is wrong here...");
							}
							float serAv = VecCalc.average(serVals);
							float otherAv = VecCalc.average(otherVals);
							// ratio is the category mean divided by the mean of the other
							// conditions, both taken from the module's average profile.
							float ratio = serAv/otherAv;
							
							double wilc = computeWilcoxon(serVals, otherVals);
							
							assPVals.add((float)wilc);
							assModules.add(exp.toString() + "|" + is.getTitle());
							assCategories.add(chars[0][k] + "|" + ser);
							
							is.setAttribute("Association with " + chars[0][k] + "|" + ser, wilc);
							thisSM.addSupportedAttribute("Association with " + chars[0][k] + "|" + ser);
							
							// The negated comparison also writes rows whose p-value is NaN, since
							// NaN > 1.0 is false.
							if (!(wilc > assPvalThres)) {
								bwParamStats.write(exp.toString() + "|" + is.getTitle() + "\t" + is.size() + "\t" + chars[0][k] + "|" + ser + "\t" + serInds.length + "\t" + serAv + "\t" + otherAv + "\t" + ratio + "\t" + wilc + "\n");
							}
						}
					}
					
				}
			}
		}
		
		return expData;
		
	} 

    public void writeAverageExpressionValues(ModuleSet sm, AbstractList<ExtendedDataMatrix> datas) throws IOException {
        // One row per condition of each dataset and one column per module. Each cell is the mean
        // of that condition's column over the module's data nodes found in the dataset.
        BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
        bw.write("Set\tCondition");
        for(Module is:sm.getModules()) {
            bw.write("\t"+is.getTitle());
        }
        bw.write("\n");
        for(ExtendedDataMatrix expData:datas) {
            for(int i=0;i<expData.sizeConditions();i++) {
                float[]col = expData.getDataColumn(i);
                bw.write(expData.getName()+"\t"+expData.getConditionTitle(i));
                for(Module is:sm.getModules()) {
                    ArrayList<Float> vals = new ArrayList<Float>();
                    for(String id:is.getNodeIdentifiersWithProperty("Nodes with data")) {
                        int ind = expData.getProbeIndex(id);
                        if(ind==-1) {
                            continue;
                        }
                        vals.add(col[ind]);
                    }
                    float[]arr = new float[vals.size()];
                    for(int j=0;j<arr.length;j++) {
                        arr[j] = vals.get(j);
                    }
                    // A module with no node in the dataset yields an empty array, and the cell
                    // gets whatever VecCalc.average returns for it.
                    float av = VecCalc.average(arr);
                    bw.write("\t"+av);
                }
                bw.write("\n");
            }
        }
        bw.close();
    }

    public static double computeWilcoxon(float[] vec1, float[] vec2) {
        // vec1 fills the front of the pooled array, so the first vec1.length ranks belong to it.
        float[] pooled = new float[vec1.length + vec2.length];
        for(int j=0;j<vec1.length;j++) {
            pooled[j] = vec1[j];
        }
        for(int j=0;j<vec2.length;j++) {
            pooled[vec1.length+j] = vec2[j];
        }
        float[]ranks = VecCalc.calcRanks(pooled);
        float rankSum = 0;
        for(int i=0;i<vec1.length;i++) {
            // One is added per rank. If calcRanks starts at zero, vec1 = {1, 3} and vec2 = {2}
            // rank as 0, 2, 1, and the sum is 1 + 3 = 4.
            rankSum  = rankSum + ranks[i]+1;
        }
        // The rank sum is truncated to int. The total size, the first group's size and the rank
        // sum are passed in that order.
        double p = NonParamTests.wilcoxonRankSumTest(vec1.length + vec2.length, vec1.length, (int)rankSum, 3);
        return p;
    }

    public void prepareCaustonNormalized() throws IOException {
        ExtendedDataMatrix caustonData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        loadDataSimple(getRoot() + "expression/sce/YeastArrays/Causton_01.txt", caustonData, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false);
        // Column 0 is the reference and is not copied, so the new matrix has one condition fewer.
        String[] newConds = new String[caustonData.sizeConditions() - 1];
        for (int k = 0; k < caustonData.sizeConditions() - 1; k++) {
            newConds[k] = caustonData.getConditionTitle(k + 1);
        }
        float[] ref = caustonData.getDataColumn(0);
        ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        newData.setConditionTitles(newConds);
        for (int k = 0; k < caustonData.sizeProbes(); k++) {
            float[] prof = caustonData.getDataRow(k);
            float[] newProf = new float[caustonData.sizeConditions() - 1];
            for (int j = 0; j < caustonData.sizeConditions() - 1; j++) {
                // Each value becomes log2 of its ratio to the row's reference. 8 against a
                // reference of 2 gives 2, and a value equal to the reference gives 0.
                newProf[j] = (float) (Math.log(prof[j + 1] / ref[k]) / Math.log(2));
            }
            newData.addRow(caustonData.getProbeId(k), caustonData.getSymbol(k), newProf);
        }
        // The output is the clean file that the matching init method reads.
        writeDataTextFile(getRoot() + "expression/sce/Causton01_clean.txt", newData);
    }

    public void prepareJellinskiNormalized() throws IOException {
        ExtendedDataMatrix jelData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        loadDataSimple(getRoot() + "expression/sce/Jellinski00_clean.txt", jelData, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE, true);
        // The arrays are sized for exactly three conditions in series "ZERO". Those three are
        // averaged into the reference and dropped from the output.
        String[] newConds = new String[jelData.sizeConditions() - 3];
        String[] newSers = new String[jelData.sizeConditions() - 3];
        int count = 0;
        for (int k = 0; k < jelData.sizeConditions(); k++) {
            if (!jelData.getConditionSeries(k).equals("ZERO")) {
                newConds[count] = jelData.getConditionTitle(k);
                newSers[count] = jelData.getConditionSeries(k);
                count++;
            }
        }
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(jelData);
        float[] ref = mda.getAverageColumn("ZERO");
        ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        newData.setConditionTitles(newConds);
        for (int k = 0; k < jelData.sizeProbes(); k++) {
            float[] prof = jelData.getDataRow(k);
            float[] newProf = new float[jelData.sizeConditions() - 3];
            count = 0;
            for (int j = 0; j < jelData.sizeConditions(); j++) {
                if (!jelData.getConditionSeries(j).equals("ZERO")) {
                    // log2 of each value over the row's ZERO average. A reference of 0 gives an
                    // infinite value, or NaN if the value is also 0.
                    newProf[count++] = (float) (Math.log(prof[j] / ref[k]) / Math.log(2));
                }
            }
            newData.addRow(jelData.getProbeId(k), jelData.getSymbol(k), newProf);
        }
        // The output goes to a different name, so the clean file read by the matching init method
        // is left as it is.
        writeDataTextFile(getRoot() + "expression/sce/Jellinski00_clean2.txt", newData);
    }

    public void analyzeDensities() throws IOException {
        SimilarityMatrix<String> simMat = new SimilarityMatrix<String>();
        // Reads a binary similarity matrix from the working directory and plots its values next to
        // samples from the two model components and their mixture.
        simMat.readBinary("temp.bin");
        float[] allVals = simMat.getSimilaritiesArray();
        System.out.println("Got " + allVals.length + " similarities");
        Random rand = new Random();
        // Above 50000 values, 50000 are drawn at random indices, so the same value can be drawn
        // more than once.
        if (allVals.length > 50000) {
            float[] tempVals = allVals;
            allVals = new float[50000];
            for (int k = 0; k < 50000; k++) {
                int ind = rand.nextInt(tempVals.length);
                allVals[k] = tempVals[ind];
            }
        }
        // The non-mate component is centred at -1.1 here, unlike the 0.0 used in doFinding.
        NormalDistribution nonDist = new NormalDistribution(-1.1f, 0.3f);
        NormalDistribution mateDist = new NormalDistribution(0.5, 0.3f);
        float pMates = 0.1f;
        float[] nonVals = new float[50000];
        float[] mateVals = new float[50000];
        float[] combVals = new float[50000];
        for (int k = 0; k < nonVals.length; k++) {
            nonVals[k] = (float) nonDist.draw();
            mateVals[k] = (float) mateDist.draw();
            // nextFloat above 0.1 picks the non-mate component, so about 90% of combVals come from
            // it.
            if (rand.nextFloat() > pMates) {
                combVals[k] = (float) nonDist.draw();
            } else {
                combVals[k] = (float) mateDist.draw();
            }
        }
        float[][] vals = {allVals, nonVals, mateVals, combVals};
        DensityPlot dp = new DensityPlot(null, "All similarities", vals, false);
        dp.setVisible(true);
    }

    public void analyzeScores() {
        double[] simVals = new double[1000];
        for (int k = 0; k < simVals.length; k++) {
            // simVals runs from -1 to 0.998 in steps of 0.002: k = 0 gives -1, k = 500 gives 0 and
            // k = 999 gives 0.998.
            simVals[k] = (float) k / 1000 * 2 - 1;
        }
        NormalDistribution nonDist = new NormalDistribution(0, 0.25);
        NormalDistribution mateDist = new NormalDistribution(0.5, 0.3f);
        float pMates = 0.01f;
        float beta = 0.95f;
        // Same mate component as doFinding, but with pMates 0.01 instead of 0.10. beta 0.95
        // matches the value doFinding sets on its first finder.
        DoubleMixtureWeightingScheme weights = new DoubleMixtureWeightingScheme(new double[]{1}, pMates, beta, mateDist, nonDist);
        double[] w = new double[1000];
        double min = Double.MAX_VALUE;
        double minSim = Double.MAX_VALUE;
        for (int k = 0; k < simVals.length; k++) {
            // Only the similarity varies; the first two arguments are 0 for every point.
            w[k] = weights.getWeight(0, 0, (float) simVals[k]);
            // The strict comparison keeps the first similarity at which the minimum weight occurs.
            if (w[k] < min) {
                min = w[k];
                minSim = simVals[k];
            }
        }
        System.out.println("Minimum is: " + min + " for " + minSim);
        ScatterPlot sp = new ScatterPlot(null, simVals, w);
        sp.setVisible(true);
    }

    public static final void main(String[] args) throws IOException {
        ConfidenceMatisse script = new ConfidenceMatisse();
        // args[0] selects the action, and the study actions read the enum name from args[1]. A
        // missing second argument throws ArrayIndexOutOfBoundsException, and an unknown name
        // throws IllegalArgumentException.
        if (args.length > 0 && args[0].equals("analyze")) {
            script.analyzeDensities();
        } else if (args.length > 0 && args[0].equals("new")) {
            script.operate(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]));
        } else if (args.length > 0 && args[0].equals("new_random")) {
            // "new_random" first writes the real session, then 100 random runs; executeRandom
            // reloads the network and data itself before randomizing.
            script.operate(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]));
            script.executeRandom(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]), 0, 99);
        } else if (args.length > 0 && args[0].equals("random")) {
            script.executeRandom(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]), 0, 99);
        } else if (args.length > 0 && args[0].equals("gasch_random")) {
            script.executeRandom(NetworkUsed.COLLINS, BloodExpressionStudy.GASCH01, 0, 99);
        } else if (args.length > 0 && args[0].equals("orourke_random")) {
            script.executeRandom(NetworkUsed.COLLINS, BloodExpressionStudy.OROURKE, 0, 99);
        } else if (args.length > 0 && args[0].equals("prepare")) {
            script.prepareFinalSession();
        } else if (args.length > 0 && args[0].equals("prepare_load")) {
            script.prepareFinalSession();
            script.loadFullSession();
        } else if (args.length > 0 && args[0].equals("gasch")) {
            script.loadGasch01();
        } else if (args.length > 0 && args[0].equals("hier")) {
            script.testHierarchicalClustering();
        } else if (args.length > 0 && args[0].equals("orourke")) {
            script.executeORourke();
        } else if (args.length > 0 && args[0].equals("robust")) {
            script.evaluateRobustness();
        } else if (args.length > 0 && args[0].equals("bias")) {
            script.testNetworkBias();
        } else if (args.length > 0 && args[0].equals("compare_orourke")) {
            // Prints one hypergeometric probability for fixed counts, without loading anything.
            double p = TailProbs.probHyperGeometric(58, 30, 17, 13);
            System.out.println(p);
        } else if (args.length > 0 && args[0].trim().equals("website")) {
            // Only this branch trims args[0] before comparing.
            System.out.println("Writing website!");
            script.prepareWebsiteMainTable();
            script.writeWebsite();
        } else {
            System.out.println("Loading full session!");
            script.loadFullSession();
        }
    }

    public ModuleSet findMetaModules(ModuleSet sm, InteractionMap im, float thres, float supportThres) {
        // Working on a new set leaves the caller's set membership unchanged while modules are
        // removed and added below.
        ModuleSet smTemp = new ModuleSet("Meta modules");
        smTemp.addSubsets(sm.getModules());
        sm = smTemp;
        int layer = 0;
        Set<Module> inUnion = new HashSet<Module>();
        while (true) {
            OverlapAnalysis oa = new OverlapAnalysis();
            SimilarityMatrix<Module> countMat = new SimilarityMatrix<Module>(sm.getModules());
            // Dice overlaps on the "Nodes with data" property are recomputed from scratch after
            // every merge.
            SimilarityMatrix<Module> oMat = oa.computeInternalOverlaps(OverlapAnalysis.OverlapCoefficient.DICE, (AnnotatedInteractorSetList) sm, countMat, "Nodes with data");
            float maxOverlap = 0;
            Module bestIS1 = null;
            Module bestIS2 = null;
            for (int i = 0; i < sm.size(); i++) {
                Module is1 = sm.getSubset(i);
                for (int j = i + 1; j < sm.size(); j++) {
                    Module is2 = sm.getSubset(j);
                    float ov = oMat.getSimilarity(is1, is2);
                    // The strict comparison keeps the first pair found among equal maxima.
                    if (ov > maxOverlap) {
                        maxOverlap = ov;
                        bestIS1 = is1;
                        bestIS2 = is2;
                    }
                }
            }
            // With thres 0.4, a pair at Dice 0.45 is merged and the loop restarts. Once the best
            // overlap is 0.4 or less, merging stops and cleaning begins.
            if (maxOverlap > thres) {
                sm.removeSubset(bestIS1);
                sm.removeSubset(bestIS2);
                // The merged title joins both titles with a comma, so its comma-separated parts
                // count the unmerged modules inside it. This count is later read as support.
                Module newIS = new Module(bestIS1.getTitle() + "," + bestIS2.getTitle(), im, CollectionUtil.getUnion(bestIS1.getNodes(), bestIS2.getNodes()));
                // A title with several parts came from an earlier merge and already carries one
                // property per member, so all are copied. A single module instead adds one
                // property named "<title>: Nodes with data".
                if (bestIS1.getTitle().split(",").length != 1) {
                    for (String prop : bestIS1.getNodePropertyNames()) {
                        newIS.setNodeProperty(bestIS1.getNodesWithProperty(prop), prop);
                    }
                } else {
                    newIS.setNodeProperty(bestIS1.getNodesWithProperty("Nodes with data"), bestIS1.getTitle() + ": " + "Nodes with data");
                }
                if (bestIS2.getTitle().split(",").length != 1) {
                    for (String prop : bestIS2.getNodePropertyNames()) {
                        newIS.setNodeProperty(bestIS2.getNodesWithProperty(prop), prop);
                    }
                } else {
                    newIS.setNodeProperty(bestIS2.getNodesWithProperty("Nodes with data"), bestIS2.getTitle() + ": " + "Nodes with data");
                    newIS.setNodeProperty(bestIS2.getNodesWithProperty("Nodes with data"), "Nodes with data");
                }
                newIS.setNodeProperty(bestIS1.getNodesWithProperty("Nodes with data"), "Nodes with data");
                newIS.setNodeProperty(bestIS2.getNodesWithProperty("Nodes with data"), "Nodes with data");
                inUnion.add(newIS);
                sm.addModule(newIS);
                layer++;
                System.out.println("Layer " + layer + ": " + sm.size());
            } else {
                // Find all support front of sets
                for (Module is : sm.getModules()) {
                    // Support is the number of comma-separated title parts; an unmerged module has
                    // support 1.
                    int support = is.getTitle().split(",").length;
                    is.setAttribute("Module support",support);
                    im.reindexInteractors();
                    ArticulationPoints aps = new ArticulationPoints(im);
                    aps.setActive(is.getNodes());
                    Set<Interactor> arts = aps.calculate();
                    new MinCut(im, weights);
                    // Now build the support front
                    if (support > 0) {
                        AbstractList<Interactor> nList = new ArrayList<Interactor>();
                        int[] frontSupport = new int[is.size()];
                        int count = 0;
                        for (Interactor n : is.getNodes()) {
                            // A node's front support counts every node property of the module
                            // containing it. This includes the per-member fronts and the shared
                            // "Nodes with data" property.
                            for (Set<Interactor> front : is.getNodePropertyMap().values()) {
                                if (front.contains(n)) {
                                    frontSupport[count]++;
                                }
                            }
                            nList.add(n);
                            count++;
                        }
                        int[] ranks = VecCalc.sortWithRanks(frontSupport);
                        // The cast truncates: support 3 gives a bound of 1 and support 5 gives 2.
                        // With support 1 or 2 the bound is 0, so no node is removed.
                        int minSupportThres = (int) (supportThres * support);
                        Set<Interactor> cleaned = new HashSet<Interactor>();
                        while (true) {
                            int thisCleaned = 0;
                            // frontSupport[k] is read next to ranks[k], which assumes
                            // sortWithRanks left frontSupport in ascending order. The scan stops
                            // at the first node that meets the bound.
                            for (int k = 0; k < ranks.length; k++) {
                                Interactor n = nList.get(ranks[k]);
                                if (!cleaned.contains(n)) {
                                    if (frontSupport[k] < minSupportThres) {
                                        // Articulation points are never removed, so each trimmed
                                        // module stays connected; they are recomputed after every
                                        // removal.
                                        if (!arts.contains(n)) {
                                            is.removeNode(n);
                                            aps.deactivateNode(n);
                                            arts = aps.calculate();
                                            cleaned.add(n);
                                            thisCleaned++;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            // Passes repeat until one removes nothing, because a removal can turn
                            // a former articulation point into a removable node.
                            if (thisCleaned == 0) {
                                if (cleaned.size() > 0) {
                                    System.out.println("Cleaned " + cleaned.size() + " nodes from " + is.getTitle());
                                }
                                break;
                            }
                        }
                    }
                }
                sm.filterByAttribute("Module support", 2, true);
                sm.addSupportedAttribute("Module support");
                int count = 1;
                for (Module is : sm.getModules()) {
                    // Titles become "M<n>:<member titles>" in set order.
                    is.setTitle("M" + String.valueOf(count++) + ":" + is.getTitle());
                }
                return (sm);
            }
        }
    }
    
    public void showSizedSimilarityMatrix(ModuleSet sm) {
        SimilarityMatrix<Module> overlapMat = new SimilarityMatrix<Module>(sm.getModules());
        OverlapAnalysis oa = new OverlapAnalysis();
        SimilarityMatrix<Module> simMat = oa.computeInternalOverlaps(OverlapAnalysis.OverlapCoefficient.DICE, (AnnotatedInteractorSetList) sm, overlapMat, "Nodes with data");
        // Tooltips record the raw node overlap of each pair, filled symmetrically and including
        // each module with itself.
        Object[][] toolTips = new String[sm.size()][sm.size()];
        for (int i = 0; i < toolTips.length; i++) {
            for (int j = i; j < toolTips.length; j++) {
                int overlap = CollectionUtil.sizeOverlap(sm.getSubset(i).getNodes(), sm.getSubset(j).getNodes());
                toolTips[i][j] = toolTips[j][i] = "Overlap size:" + overlap;
            }
        }
        SimilaityClustering simClust = new SimilaityClustering(2);
        int[] order = simClust.cluster(simMat);
        int[] widths = new int[order.length];
        for (int k = 0; k < order.length; k++) {
            Module is = sm.getSubset(order[k]);
            // Row widths grow with the log of module size: 20 nodes give 3 × ln 20 ≈ 8.99,
            // truncated to 8, and a one-node module gives 0.
            widths[k] = (int) (3 * Math.log(is.size()));
        }
        SimilarityMatrixDataViewer<Module> smdv = new SimilarityMatrixDataViewer<Module>(null, null);
        smdv.adjustToMatrix("-", simMat, order, toolTips, null);
        smdv.setRowSpecificWidths(widths);
        smdv.setVisible(true);
    }

    public void loadFullSession() throws IOException {
        SubsetAnalyzer applic = new SubsetAnalyzer(false);
        // Opens the session prepareFinalSession writes and rebuilds the annotations from the gene
        // database stored in it.
        applic.loadSession("sessions/blood3.zip", new ProgressManager(false), true);
        AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB) applic.getGeneDB());
        applic.setAnnotationDBs(paths);
        // Enrichments are computed only for the first module set, against the session's active
        // background.
        applic.getSubsetManager(0).computeEnrichments(paths, applic.getActiveBGSet());
        applic.startViewer();
    }

	protected void testPDCorrelations(SubsetAnalyzer applic) {
		// Uses the "PD-n" titles assigned in prepareFinalSession.
		Set<String> genes1 = applic.getSubsetManager("PD").getSubset("PD-7").getNodeIdentifiers();
		Set<String> genes2 = applic.getSubsetManager("PD").getSubset("PD-12").getNodeIdentifiers();
		Set<String> genes3 = applic.getSubsetManager("PD").getSubset("PD-13").getNodeIdentifiers();
		Set<String> genes4 = applic.getSubsetManager("PD").getSubset("PD-3").getNodeIdentifiers();
		
		System.out.println(applic.getMatrixDatas().keySet());
		ExtendedDataMatrix expData = applic.getMatrixData("Parkinson blood");
		// Activating the "Group" series list makes getConditionSeries return each condition's
		// group.
		expData.setActiveSeriesList("Group");
		System.out.println(Arrays.asList(expData.getConditionSeries()).toString());
		new MatrixDataFilter();
		
		// titles of the conditions in the "PD" series
		ArrayList<String> pdConds = new ArrayList<>();
		for (int k=0; k<expData.sizeConditions(); ++k) {
			if (expData.getConditionSeries(k).equals("PD")) {
				pdConds.add(expData.getConditionTitle(k));
			}
		}
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		float[] prof1 = mda.getAverageProfile(genes1);
		float[] prof2 = mda.getAverageProfile(genes2);
		float[] prof3 = mda.getAverageProfile(genes3);
		float[] prof4 = mda.getAverageProfile(genes4);
		
		float[] small1 = new float[pdConds.size()];
		float[] small2 = new float[pdConds.size()];
		float[] small3 = new float[pdConds.size()];
		float[] small4 = new float[pdConds.size()];
		// Each average profile is cut to the PD conditions, looked up by title, before the
		// pairwise Pearson similarities are printed.
		for (int k=0; k<small1.length; ++k) {
			int ind = expData.getConditionIndex(pdConds.get(k));
			small1[k] = prof1[ind];
			small2[k] = prof2[ind];
			small3[k] = prof3[ind];
			small4[k] = prof4[ind];
		}
		
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.PEARSON_CORRELATION);
		System.out.println("1 and 2: " + sca.getSimilarity(small1, small2));
		System.out.println("1 and 3: " + sca.getSimilarity(small1, small3));
		System.out.println("1 and 4: " + sca.getSimilarity(small1, small4));
		System.out.println("2 and 3: " + sca.getSimilarity(small2, small3));
		System.out.println("2 and 4: " + sca.getSimilarity(small2, small4));
		System.out.println("3 and 4: " + sca.getSimilarity(small3, small4));
		
	}
	
	public void filterByRandom(ModuleSet thisSM, BloodExpressionStudy exp, 
			int randIters, int solInd, float thres) throws IOException {
		
		// highest module score of each random run
		float[] randMax = new float[randIters];
		
		// Reads random runs 0 to randIters-1. solInd picks the set in each file: 0 for the
		// first-stage modules, 3 for the optimized ones, in the order executeRandom writes them.
		for (int rand=0; rand<randIters; ++rand) {
			ArrayList<ModuleSet> randSMs = new ArrayList<>();
			SubsetAnalyzer.loadModuleSets("sessions/conf_rand_" + exp.toString() + "_" + rand + ".session", false, im, randSMs, null);
			ModuleSet randSM = randSMs.get(solInd);
			float maxScore = 0;
			for (Module randIS : randSM.getModules()) {
				float isScore = ((Number)randIS.getAttribute("Module score")).floatValue();
				if (isScore>maxScore) maxScore=isScore;
			}
			randMax[rand] = maxScore;
		}
		
		for (Module is : thisSM.getModules()) {
			float isScore = ((Number)is.getAttribute("Module score")).floatValue();
			float pval = StatUtils.calculateEmpiricPval(isScore, randMax, randIters, 1);
			is.setAttribute("Random emp. p-value", pval);
		}
		thisSM.addSupportedAttribute("Random emp. p-value");
		thisSM.filterByAttribute("Random emp. p-value", thres, false);
	}
	
	public void loadGasch01() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/confGasch01.zip",
				new ProgressManager(false), true);
		// im is taken from the session before initGasch01Expression runs, because that method
		// filters rows to im's identifiers.
		im = applic.getInteractionMap();
		
		initGasch01Expression();
		
		// Removing index 1 twice drops the sets at positions 1 and 2. If the session keeps
		// operate's order, the optimized set moves to index 1.
		applic.removeSubsetManager(applic.getSubsetManager(1));
		applic.removeSubsetManager(applic.getSubsetManager(1));
		applic.getSubsetManager(0).setName("MATISSE");
		applic.getSubsetManager(1).setName("CEZANNE");
		
		// The first set is tested against set 0 of each random file and the second against set 3,
		// both over 100 runs with a bound of 0.1.
		filterByRandom(applic.getSubsetManager(0), BloodExpressionStudy.GASCH01,
				100, 0, 0.1f);
		filterByRandom(applic.getSubsetManager(1), BloodExpressionStudy.GASCH01,
				100, 3, 0.1f);

		applic.addModuleSet(doKMeans(expData, 8), null);
		applic.addModuleSet(doKMeans(expData, 12), null);
		applic.addModuleSet(doKMeans(expData, 15), null);
		applic.addModuleSet(doCoClustering(expData, 5), null);
		applic.addModuleSet(doCoClustering(expData, 8), null);
		applic.addModuleSet(doCoClustering(expData, 12), null);
		applic.addModuleSet(doCoClustering(expData, 15), null);
		
		// renumber the second solution's modules by size
		AbstractList<Module> ms = applic.getSubsetManager(1).getSubsetsSortedBySize();
		// The set is cleared and refilled with the same modules in size order, renamed "1", "2"
		// and so on.
		applic.getSubsetManager(1).clear();
		int count = 1;
		for (Module m : ms) {
			m.setName("" + (count++));
			applic.getSubsetManager(1).addModule(m);
			System.out.println(m.getNodeIdentifiers().toString());
		}
		
		applic.saveSession("sessions/Gasch.all.zip", 
				new ProgressManager(false));		
	}
	
	public ModuleSet doKMeans(MatrixData expData, int k) {
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.DOT_PRODUCT);
		// Clusters expression profiles into k groups using dot-product similarity and returns them
		// as a named set.
		ProfileKMeansFinder kmeans = new ProfileKMeansFinder("k="+k, k);
		kmeans.findModules(im, sca, expData);
		ModuleSet sm = new ModuleSet(kmeans.getModules());
		sm.setName("K-means k=" + k);
		return sm;
	}
	
	public ModuleSet doCoClustering(MatrixData expData, int k) {
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,
				CorrelationType.DOT_PRODUCT);
		// Co-clustering with k groups over the network and dot-product similarity, returned as a
		// named set.
		HanischCombinedFinder coclust = new HanischCombinedFinder(k);
		coclust.findModules(im, sca, expData);
		ModuleSet sm = new ModuleSet(coclust.getModules());
		sm.setName("CC k=" + k);
		return sm;
	}
	
	public void compareSolutions(SubsetAnalyzer applic) {
		this.paths = applic.getAnnotationDBs();
		System.out.println("GO biological process");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			// Each line prints the five values evaluateSolution returns, for modules of at least 2
			// nodes and a p-value bound of 0.0001. Database 0 is labelled GO biological process.
			float[] eval = evaluateSolution(sm, 2, 0, 0.0001f);
			System.out.println(sm.getName() + "\t" + eval[0] 
					+ "\t" + eval[1] + "\t" + eval[2]
					+ "\t" + eval[3] + "\t" + eval[4]); 
		}
		System.out.println("GO-slim complexes");
		int dbInd = this.paths.getDBIndex("SGD GO-Slim complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			float[] eval = evaluateSolution(sm, 2, dbInd, 0.0001f);
			System.out.println(sm.getName() + "\t" + eval[0] 
					+ "\t" + eval[1] + "\t" + eval[2]
					+ "\t" + eval[3] + "\t" + eval[4]); 
		}
		System.out.println("MIPS complexes");
		dbInd = this.paths.getDBIndex("MIPS complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			float[] eval = evaluateSolution(sm, 2, dbInd, 0.0001f);
			System.out.println(sm.getName() + "\t" + eval[0] 
					+ "\t" + eval[1] + "\t" + eval[2]
					+ "\t" + eval[3] + "\t" + eval[4]); 
		}
	}
	
	public ModuleSet filterMostOverlapping(ModuleSet sm, Module is) {
		// Finds the module sharing the most nodes with is, keeping the first found on a tie. If no
		// module shares any node, sm itself is returned.
		Module most = null;
		float highestOverlap = 0;
		for (Module m : sm.getModules()) {
			float o = (float)CollectionUtil.sizeOverlap(is.getNodes(), 
					m.getNodes());
			if (o>highestOverlap) { 
				highestOverlap = o; 
				most = m;
			}
		}
		if (most==null) return sm;
		// Otherwise a new set with the same name holds every module except the one found.
		ModuleSet out = new ModuleSet(sm.getName());
		for (Module m : sm.getModules()) {
			if (m==most) {
				System.out.println("Filtering " + m.toString() + " from " 
						+ sm.toString());
				continue;
			}
			out.addModule(m); 
		}
		return out;
	}
	
	public void compareEnrichments(ModuleSet sm, int dbInd, BufferedWriter bw) throws IOException {
		// Only the first three evaluation values are written: the F-measure, the enriched module
		// fraction and the enriched category fraction.
		float[] eval = evaluateSolution(sm, 2, dbInd, 0.0001f);
		bw.write(sm.getName() + "\t" + eval[0] 
				+ "\t" + eval[1] + "\t" + eval[2] + "\n"); 
	}
	
	public void compareSolutionsWithExclusion(SubsetAnalyzer applic, Module is) throws IOException {
		this.paths = applic.getAnnotationDBs();
		BufferedWriter bw = OutputUtilities.openOutput("regular.enrich.txt");
		BufferedWriter bwFil = OutputUtilities.openOutput("filtered.enrich.txt");
		bw.write("GO biological process\n");
		bwFil.write("GO biological process\n");
		// For each set, the filtered result goes to one file and the unfiltered one to the other,
		// so both files list the same sets line for line.
		for (ModuleSet sm : applic.getSubsetManagers()) {
			ModuleSet filtered = filterMostOverlapping(sm, is);
			compareEnrichments(filtered, 0, bwFil);
			compareEnrichments(sm, 0, bw);
		}
		bw.write("GO-slim complexes\n");
		bwFil.write("GO-slim complexes\n");
		int dbInd = this.paths.getDBIndex("SGD GO-Slim complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			ModuleSet filtered = filterMostOverlapping(sm, is);
			compareEnrichments(filtered, dbInd, bwFil);
			compareEnrichments(sm, dbInd, bw);
		}
		bw.write("MIPS complexes\n");
		bwFil.write("MIPS complexes\n");
		dbInd = this.paths.getDBIndex("MIPS complexes");
		for (ModuleSet sm : applic.getSubsetManagers()) {
			ModuleSet filtered = filterMostOverlapping(sm, is);
			compareEnrichments(filtered, dbInd, bwFil);
			compareEnrichments(sm, dbInd, bw);
		}
		bw.close();
		bwFil.close();
	}
	
	// returns {F-measure, enriched module fraction, enriched category fraction, module count, gene count}
	public float[] evaluateSolution(ModuleSet sm, int minSize, int dbInd, float thres) {
		// Modules below minSize are skipped. Of the rest, those whose lowest enrichment p-value is
		// under thres count as enriched. Categories whose coverage value, seeded at 1, ends under
		// thres count as covered.
		AnnotationDB db = this.paths.getDB(dbInd);
		int goodModules = 0;
		int enrichedModules = 0;
		float[] covs = new float[db.sizeAnnotations()];
		int catID = 0;
		// idmap gives each annotation set's string form its position, which is the index
		// updateCategoryCoverage writes into covs.
		Map<String, Integer> idmap = new HashMap<String, Integer>();
		for (AnnotationSet as : db.getAnnotationSets()) {
			idmap.put(as.toString(), catID++);
		}
		Arrays.fill(covs, 1);
		int goodGenes = 0;
		Set<String> allGenes = new HashSet<String>();
		
		for (Module is : sm.getModules()) {
			if (is.size()<minSize) continue;
			goodModules++;
			goodGenes+=is.size();
			allGenes.addAll(is.getNodeIdentifiers());
			double lowP = is.getAnnotationData(dbInd).getLowestPValue();
			if (lowP<thres) enrichedModules++;
			((AnnotationData)(Object)is.getAnnotationData(dbInd)).updateCategoryCoverage(covs, idmap);
		}
		int goodCategories = 0;
		for (int j=0;j<covs.length;j++) {
			if (covs[j]<thres) goodCategories++;
		}
		
		// If no module reaches minSize, these divisions are 0/0 and give NaN.
		float enrichedModulesFrac = (float)enrichedModules/goodModules;
		float enrichedCategoriesFrac = (float)goodCategories/covs.length;
		float averageModuleSize = (float)goodGenes/goodModules;
		
		// The F-measure is the harmonic mean of the two fractions: 0.5 and 0.2 give 2 × 0.1 / 0.7
		// ≈ 0.286.
		float fmeasure = 2*enrichedModulesFrac*enrichedCategoriesFrac/
			(enrichedModulesFrac+enrichedCategoriesFrac);
		
		// The last slot is the summed size of the counted modules, so a gene in two modules is
		// counted twice.
		return new float[]{fmeasure, enrichedModulesFrac, enrichedCategoriesFrac, goodModules, goodGenes};
	}
	
	public void prepareWebsiteMainTable() throws IOException {
		String prefix_images = "../cezanne/html/modules/";
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		// Reads sessions/blood2.zip, which is a different file from the blood3.zip that
		// prepareFinalSession writes.
		applic.loadSession("sessions/blood2.zip",
				new ProgressManager(false), false);
		
		// Maps module names to meta-module anchors read from a tab-separated file; the two indices
		// select the key and value columns.
		Map<String,String> metaMap = TranslationUtilities.loadMapping("../cezanne/html/cezanne/meta.txt", 
			"\t", 2, 1);
		
		BufferedWriter bw = OutputUtilities.openOutput(prefix_images+"table.html");
		bw.write("<TABLE BORDER=1>");
		bw.write("<TR>");
		// The first 11 module sets become columns of three cells each: name, size and meta link.
		for (int k=0; k<11; ++k) {
			ModuleSet sm = applic.getSubsetManager(k);
			bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\">" + sm.getName() 
					+ "</TH><TH ALIGN=LEFT BGCOLOR=\"#b4ae70\">Size</TH><TH ALIGN=LEFT BGCOLOR=\"#b4ae70\"></TH>");
		}
		bw.write("</TR>\n");
		// one row per module rank until all solutions are exhausted
		int count = 0;
		// Row count shows the count-th module of every set, and sets with fewer modules get empty
		// cells. The loop ends after a row in which no set had a module, and that last row is
		// written empty.
		while (true) {
			boolean found = false;
			bw.write("<TR>");
			for (int k=0; k<11; ++k){
				ModuleSet sm = applic.getSubsetManager(k);
				if (sm.size()>count) {
					Module is = sm.getSubset(count);
					String moduleName = is.getTitle().replace("BOROVECKI", "HD");
					bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\">" 
							+ "<A HREF=\"http://www.modules.example/cgi-bin/cezanne/show_module.pl?MODULE=" 
							+ moduleName + "\">" + moduleName 
							+ "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\">" 
							+ is.size() + "</TD>");
					String meta = metaMap.get(moduleName);
					if (meta!=null) {
						bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><A HREF=\"#" 
								+ meta + "\">M</A></TD>");
					} else {
						bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"></TD>");
					}
					found = true;
				} else {
					bw.write("<TD></TD><TD></TD><TD></TD>");
				}
			}
			bw.write("</TR>\n");
			if (!found) break;
			++count;
		}
		bw.write("</TABLE>");
		bw.close();
	}

	public void saveExpressionImage(ExtendedDataMatrix expData,
			Module module, String filename) throws IOException {
		// Only the module's data nodes are drawn, in the order they appear in the filtered matrix.
		ExtendedDataMatrix expFiltered = filterData(expData, module.getNodeIdentifiersWithProperty("Nodes with data"));
		SeriesData serData = new SeriesData(0,0,expFiltered.sizeConditions());
		AbstractList<SeriesData> sers = new ArrayList<SeriesData>(); sers.add(serData);
		AbstractList<PropertyData> props = new ArrayList<PropertyData>();
		for (int k=0; k<expFiltered.sizeConditions(); k++)
			props.add(new PropertyData(expFiltered.getConditionTitle(k),k,k,expFiltered.getConditionTitle(k),null,serData));
		AbstractList<GeneData> genes = new ArrayList<GeneData>();
		for (int k=0; k<expFiltered.sizeProbes(); k++)
			genes.add(new GeneData(expFiltered.getProbeId(k),k,k,expFiltered.getSymbol(k),null));
		MDVColorLookUpTable col = new MDVColorLookUpTable();
		// Values are coloured on a gradient from -3.2 to 3.2.
		col.addGradientColor("Expression",SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(),-3.2f,3.2f,GradientColorMethod.YELLOW_BLUE);
		Vector<MatVecData> mat_data = new Vector<MatVecData>();	
		int rows = genes.size();
		int cols = props.size();
		for(int k=0; k<rows; k++){
			float[] prof = expFiltered.getDataRow(k);
			MatVecData vec_data = new MatVecData(k,props.size());
			for(int p=0; p<cols; p++){
				PropertyData prop = props.get(p);	
				int condColumn = prop.getOrderInd();
				ColorRange colRange = col.getColorByType(SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex());
				Color cell_color = Color.GRAY;
				float f = Float.NaN;				
				// Infinite and NaN cells are drawn grey and stored as NaN.
				if(!Float.isInfinite(prof[condColumn]) && !Float.isNaN(prof[condColumn])){				
					f = prof[condColumn];
					cell_color = colRange.getColor(f);				
				}
				vec_data.setValue(p,f);
				vec_data.set(p,cell_color);
			}
			mat_data.add(vec_data);
		}
		MDVInterface mdvi = new SimpleMDVInterface(genes,props,sers,mat_data,new HashSet());
		MatrixDataViewer mdv = new MatrixDataViewer(mdvi,col,null);
		mdv.savePNGExternal(filename,1,1,1,1000,1000);
	}
	
	
	
	public void writeWebsite() throws IOException {
		String prefix = null;
		// The output folder depends on the operating system name.
		String osName = System.getProperty("os.name");
		if (osName.equals("Linux") || osName.equals("Unix"))
			prefix = "/home/user/html/cgi-bin/cezanne/";
		else prefix = "C:/user/cezanne/html/cezanne/";
		String prefix_images =  "../cezanne/html/modules/";
		// initSTRINGNet must run first, because it sets domain and fills gene2ensp, both read when
		// the lookup and annotation files are written.
		initSTRINGNet();
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/blood2.zip",new ProgressManager(false),false);
		AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB)domain);
		ModuleSet sm = applic.getSubsetManager("Joined");
		ModuleSet smMETA = applic.getSubsetManager("Meta modules");
		// Meta modules are retitled META-1, META-2 and so on and joined into the set. They then
		// get enrichment results and entries in every output file.
		for (int k=0; k<smMETA.size(); k++) smMETA.getSubset(k).setTitle("META-"+(k+1));
		sm.join(smMETA,"");
		sm.computeEnrichments(paths,applic.getBGSet("Network ids"));
		BufferedWriter bwModules = OutputUtilities.openOutput(prefix+"modules.html");
		BufferedWriter  bw = OutputUtilities.openOutput(prefix+"modules.txt");
		BufferedWriter  bwGOBP = OutputUtilities.openOutput(prefix+"gobp.txt");
		BufferedWriter  bwGOCC = OutputUtilities.openOutput(prefix+"gocc.txt");
		BufferedWriter  bwMSigDB = OutputUtilities.openOutput(prefix+"msigdb.txt");
		BufferedWriter  bwEDGES = OutputUtilities.openOutput(prefix+"edges.txt");
		BufferedWriter bwASSOC = OutputUtilities.openOutput(prefix+"assoc.txt");
		BufferedWriter bwLookup = OutputUtilities.openOutput(prefix+"lookup.txt");
		BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix+"annotation.txt");

		// Identifiers without a domain entry are left out of both files. For a gene absent from
		// the STRING file, gene2ensp.get gives null, which is written as the text null.
		for (String id : sm.getAllIdentifiers()) {
			GeneDBEntry gdbe = domain.getEntry(id);
			if (gdbe!=null) {
				bwLookup.write(gdbe.getIdentifier()+"\t");
				bwLookup.write(gdbe.getName());
				for (String alias : (Iterable<String>) gdbe.getAliases()) {
					alias = alias.trim();
					if (!alias.equals("")) bwLookup.write(","+alias);
				}
				bwLookup.write("\n");
				bwAnnotation.write(gdbe.getIdentifier()+"\t"+gdbe.getName()+"\t"+gdbe.getDescription()+"\t"+
						gene2ensp.get(id)+"\n");
			}
		}
		bwLookup.close();
		bwAnnotation.close();

		Map<String,Integer> nameMap = new HashMap<String,Integer>();
		int count = 1;
		for (Module module : sm.getModules()) nameMap.put(module.getTitle(),count++);

		for (Module module : sm.getModules()) {
			String moduleName = module.getTitle();
			// One study prefix is swapped for HD in every output, and the heatmap choice below
			// tests the swapped name.
			moduleName = moduleName.replace("BOROVECKI", "HD");
			System.out.println(moduleName);
			bw.write(moduleName+"\t");
			bwModules.write("<TR><TD><A HREF=\"http://cezanne.example/cgi-bin/show_module.pl?" +
					"MODULE="+moduleName+"\">"+moduleName+"</A></TD></TR>");
			boolean first = true;
			for (String id : module.getNodeIdentifiers()) {
				if (!first) bw.write(',');
				bw.write(id);
				first = false;
			}
			bw.write("\n");
			// Database 0 is taken as GO biological process; the two others are found by name.
			EnrichmentResult gobp = module.getAnnotationData(0);
			EnrichmentResult gocc = module.getAnnotationData(paths.getDBIndex("GO cellular compartment"));
			EnrichmentResult msigdb = module.getAnnotationData(paths.getDBIndex("GSEA curated"));
			writeAnnotations(gobp,bwGOBP,module,domain,1);
			writeAnnotations(gocc,bwGOCC,module,domain,2);
			writeAnnotations(msigdb,bwMSigDB,module,domain,3);
			for (String attrib : module.getAttributeKeys()) {
				if (attrib.startsWith("Association with")) {
					float pval = Float.parseFloat(module.getAttribute(attrib).toString());
					// Values are parsed from their string form, and only p ≤ 0.05 is written. The
					// substring offset 17 is the length of "Association with " (11 + 1 + 4 + 1).
					if (pval<=0.05f) {
						// skip the "Association with " prefix
						String param = attrib.substring(17);
						bwASSOC.write(moduleName+"\t"+param+"$"+FormattedDouble.toHTML(pval)+"\n");
					}
				}
			}
			// Heatmaps are drawn only for modules under 750 nodes, with the matrix chosen by title
			// prefix. META modules and studies not listed get none.
			if (module.size()<750) {
				ExtendedDataMatrix expData = null;
				if (moduleName.startsWith("PD")) expData=applic.getMatrixData("Parkinson blood");
				if (moduleName.startsWith("IMMUNE")) expData=applic.getMatrixData("ImmuneSubtypes");
				if (moduleName.startsWith("SOJIA")) expData=applic.getMatrixData("SoJIA");
				if (moduleName.startsWith("HIES")) expData=applic.getMatrixData("HIES");
				if (moduleName.startsWith("MALARIA")) expData=applic.getMatrixData("Malaria");
				if (moduleName.startsWith("ACUTE")) expData=applic.getMatrixData("AcuteInfection");
				if (moduleName.startsWith("HD")) expData=applic.getMatrixData("Boroveki05");
				if (moduleName.startsWith("PLASMALIPID")) expData=applic.getMatrixData("PlasmaLipids");
				if (moduleName.startsWith("CROHN")) expData=applic.getMatrixData("Crohn");
				if (moduleName.startsWith("DIABETES")) expData=applic.getMatrixData("Diabetes");
				if (moduleName.startsWith("HCV")) expData=applic.getMatrixData("HCV");
				if (expData!=null) {
					// sortBySymbol reorders the session's matrix itself, so heatmap rows appear
					// sorted by symbol.
					expData.sortBySymbol();
					saveExpressionImage(expData,module,prefix_images+moduleName+"_heatmap.png");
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

	protected void writeAnnotations(EnrichmentResult enrich, BufferedWriter bw,
			Module module, GeneDB domain, int dbIndex) throws IOException {
		// Each category becomes one line "title\t<category>|<p-value>|<genes>". The lines are then
		// written in the order sortWithRanks gives for the p-values.
		float[] pvals = new float[enrich.getCategories().size()];
		String[] strs = new String[enrich.getCategories().size()];
		for (int k=0; k<enrich.getCategories().size(); k++) {
			strs[k] = module.getTitle()+"\t";
			String cat = enrich.getCategory(k);
			// dbIndex chooses the category format. 1 and 2 look up an ontology term by name, 3
			// links the category name, and any other value writes the name alone.
			switch(dbIndex) {
			case 1: {
				String id = _bpont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="+id+"\">" +
						cat + "</A>";
				break;
			}
			case 2: {
				String id = _ccont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="+id+"\">" +
						cat + "</A>";
				break;
			}
			case 3: {
				strs[k] += "<A HREF=\"http://www.broad.mit.edu/gsea/msigdb/cards/" +
						cat + "\">" + cat + "</A>";
				break;
			}
			default:
				strs[k] += cat;
			}
			strs[k] += "|"+FormattedDouble.toHTML(enrich.getPValue(k))+"|";
			boolean f = true;
			// Genes are shown by their domain name when known, otherwise by their raw identifier.
			for (String id : enrich.getGeneIds(enrich.getCategory(k))) {
				if (!f) strs[k] += ",";
				GeneDBEntry vue = domain.getEntry(id);
				if (vue!=null) strs[k] += vue.getName();
				else strs[k] += id;
				f = false;
			}
			strs[k] += "\n";
			pvals[k] = (float)enrich.getPValue(k);
		}
		if (strs.length>0) {
			int[] ranks = VecCalc.sortWithRanks(pvals);
			for (int k=0; k<ranks.length; k++) bw.write(strs[ranks[k]]);
		}
	}
	
	public void buildMergedEnrichmentTable(ModuleSet joined) throws IOException {
		// The four per-module lists are created up front, so every module title has a list even if
		// no row names it.
		Map<String,AbstractList<String[]>> gobp = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> gocc = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> msigdb = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> blood = new HashMap<String,AbstractList<String[]>>();
		for (Module module : joined.getModules()) {
			gobp.put(module.getTitle(),new ArrayList<String[]>());
			gocc.put(module.getTitle(),new ArrayList<String[]>());
			msigdb.put(module.getTitle(),new ArrayList<String[]>());
			blood.put(module.getTitle(),new ArrayList<String[]>());
		}
		Map<String,Integer> counts = new HashMap<String,Integer>();
		// Reads four tables from the working directory. Each row's first field must be a module
		// title in joined, or get returns null and add throws NullPointerException.
		for (String[] row : OutputUtilities.readStringTable("gobp.txt",true)) gobp.get(row[0]).add(new String[]{row[3],row[5]});
		for (String[] row : OutputUtilities.readStringTable("gocc.txt",true)) gocc.get(row[0]).add(new String[]{row[3],row[5]});
		for (String[] row : OutputUtilities.readStringTable("msigdb.txt",true)) msigdb.get(row[0]).add(new String[]{row[3],row[5]});
		for (String[] row : OutputUtilities.readStringTable("blood.txt",true)) blood.get(row[0]).add(new String[]{row[3],row[5]});
		BufferedWriter bw = OutputUtilities.openOutput("joined_annots.txt");
		for (Module module : joined.getModules()) {
			bw.write(module.getTitle()+"\t"+module.size()+"\t"+module.sizeWithProperty("Nodes with data"));
			AbstractList<String[]> gobpList = gobp.get(module.getTitle());
			AbstractList<String[]> goccList = gocc.get(module.getTitle());
			AbstractList<String[]> msigdbList = msigdb.get(module.getTitle());
			AbstractList<String[]> bloodList = blood.get(module.getTitle());
			// maxAnnots sets how many lines the module spans. Each line shows one rank, with empty
			// columns where a database has fewer entries.
			int maxAnnots = VecCalc.getMax(new int[]{gobpList.size(),goccList.size(),msigdbList.size(),bloodList.size()});
			bw.write(gobpList.isEmpty() ? "\t\t" : "\t"+gobpList.get(0)[0]+"\t"+gobpList.get(0)[1]);
			bw.write(goccList.isEmpty() ? "\t\t" : "\t"+goccList.get(0)[0]+"\t"+goccList.get(0)[1]);
			bw.write(msigdbList.isEmpty() ? "\t\t" : "\t"+msigdbList.get(0)[0]+"\t"+msigdbList.get(0)[1]);
			bw.write(bloodList.isEmpty() ? "\t\t" : "\t"+bloodList.get(0)[0]+"\t"+bloodList.get(0)[1]); bw.write("\n");
			for (int k=1; k<maxAnnots; k++) {
				bw.write("\t\t");
				bw.write(gobpList.size()<=k ? "\t\t" : "\t"+gobpList.get(k)[0]+"\t"+gobpList.get(k)[1]);
				bw.write(goccList.size()<=k ? "\t\t" : "\t"+goccList.get(k)[0]+"\t"+goccList.get(k)[1]);
				bw.write(msigdbList.size()<=k ? "\t\t" : "\t"+msigdbList.get(k)[0]+"\t"+msigdbList.get(k)[1]);
				bw.write(bloodList.size()<=k ? "\t\t" : "\t"+bloodList.get(k)[0]+"\t"+bloodList.get(k)[1]); bw.write("\n");
			}
		}
		bw.close();
	}
	
	public void buildMergedAssociationTable(ModuleSet joined) throws IOException {
		Map<String,AbstractList<String[]>> assocs = new HashMap<String,AbstractList<String[]>>();
		for (Module module : joined.getModules()) {
			assocs.put(module.getTitle(),new ArrayList<String[]>());
			for (String attrib : module.getAttributeKeys()) {
				if (attrib.startsWith("Association with")) {
					float pval = Float.parseFloat(module.getAttribute(attrib).toString());
					if (pval<=0.05f) {
						// skip the "Association with " prefix
						String param = attrib.substring(17);
						assocs.get(module.getTitle()).add(new String[]{param,String.valueOf(pval)});
					}
				}
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput("joined_assocs.txt");
		for (Module module : joined.getModules()) {
			AbstractList<String[]> assocList = assocs.get(module.getTitle());
			// Modules without any association at p ≤ 0.05 are not written.
			if (assocList.isEmpty()) continue;
			bw.write(module.getTitle()+"\t"+module.size()+"\t"+module.sizeWithProperty("Nodes with data"));
			bw.write(assocList.isEmpty() ? "\t\t" : "\t"+assocList.get(0)[0]+"\t"+assocList.get(0)[1]);
			bw.write("\n");
			for (int k=1; k<assocList.size(); k++) {
				bw.write("\t\t"); bw.write("\t"+assocList.get(k)[0]+"\t"+assocList.get(k)[1]); bw.write("\n");
			}
		}
		bw.close();
	}

	public void testHierarchicalClustering() throws IOException {
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);		
		BloodExpressionStudy[] setsToLoad = {BloodExpressionStudy.ACUTE,BloodExpressionStudy.IMMUNE,BloodExpressionStudy.MALARIA,BloodExpressionStudy.PD};
		ExtendedDataMatrix[] expMats = new ExtendedDataMatrix[setsToLoad.length]; 
		AbstractList<String> conds = new ArrayList<String>();
		HashSet<String> commonIds = new HashSet<String>();
		for (int k=0; k<setsToLoad.length; k++) {
			expMats[k] = loadMatrix(setsToLoad[k],true);
			MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.MAX_MIN_RATIO,1.3f);
			expMats[k] = mdvf.filter(expMats[k]);			
			for (int j=0; j<expMats[k].sizeConditions(); j++) conds.add(setsToLoad[k].toString() + " | " + expMats[k].getConditionTitle(j));
			// Only identifiers present in all four filtered matrices are kept. Each matrix is then
			// sorted by identifier, so row i refers to the same gene in every matrix.
			if (k==0) commonIds.addAll(expMats[k].getProbeIdsSet());
			else commonIds.retainAll(expMats[k].getProbeIdsSet());
		}
		System.out.println(commonIds.size() + " common genes");
		for (int k=0; k<setsToLoad.length; k++) {
			expMats[k] = filterData(expMats[k],commonIds);
			expMats[k].sortByIdentifier();
		}
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(conds);
		// count1 and count2 run over all conditions of all studies in the order of conds, giving
		// each condition a single index into simMat.
		for (int k1=0, count1=0; k1<setsToLoad.length; k1++) {
			for (int j1=0; j1<expMats[k1].sizeConditions(); j1++, count1++) {
				for (int k2=0, count2=0; k2<setsToLoad.length; k2++) {
					for (int j2=0; j2<expMats[k2].sizeConditions(); j2++, count2++) {						
						float[] col1 = expMats[k1].getDataColumn(j1);
						float[] col2 = expMats[k2].getDataColumn(j2);
						if (col1.length!=col2.length) throw new IllegalStateException("The columns are of different length!");
						float corr = VecCalc.calcCorrelationCoefficient(col1, col2);
						simMat.setSimilarity(count1, count2, corr);
					}
				}
			}
		}		
		System.out.println("Opening viewer...");
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("-", simMat);
		smdv.setVisible(true);
	}
	
	public void compareORourke() throws IOException {
		// Only loads the yeast network.
		initCollinsNet();
	}
		
	public void executeORourke() throws IOException {
		initCollinsNet();
		initORourkeExpression();
		// Sets 0 and 3 of the result are the first-stage and optimized modules. They are saved in
		// one file together with k-means and co-clustering runs at several k.
		Object[] res = doFinding("ORourkeCollins");
		ModuleSet smMATISSE = (ModuleSet)res[0];
		ModuleSet smCEZANNE = (ModuleSet)res[3];
		smMATISSE.setName("MATISSE");
		smCEZANNE.setName("CEZANNE");
		AbstractList<ModuleSet> modules = new ArrayList<ModuleSet>();
		modules.add(smMATISSE);
		modules.add(smCEZANNE);
		modules.add(doKMeans(expData, 5));
		modules.add(doKMeans(expData, 8));
		modules.add(doKMeans(expData, 12));
		modules.add(doKMeans(expData, 15));
		modules.add(doCoClustering(expData, 5));
		modules.add(doCoClustering(expData, 8));
		modules.add(doCoClustering(expData, 12));
		modules.add(doCoClustering(expData, 15));
		ModuleSet[] moduleArr = new ModuleSet[modules.size()];
		modules.toArray(moduleArr);
		SubsetAnalyzer.saveModuleSets(moduleArr, new CustomWeightManager[1], "sessions/cezanne/OROURKE.session", false);
	}
	
	public void prepareEdgeProbabilityHistogram() {
		// Bin 0 counts node pairs with no edge. An edge of confidence c goes to bin 1 + (int)(c /
		// 0.05), capped at 20, so 0.37 lands in bin 8 and 1.0 in bin 20.
		int[] binCounts = new int[21];
		AbstractList<Interactor> list = new ArrayList<Interactor>(im.getNodes());
		// Every unordered pair is visited once, so the work grows with the square of the node
		// count.
		for (int i=0; i<list.size(); i++) {
			Interactor n1 = list.get(i);
			for (int j=i+1; j<list.size(); j++) {
				Interactor n2 = list.get(j);
				Interaction e = im.getInteraction(n1, n2);
				if (e==null) binCounts[0]++;
				else {
					float conf = e.getConfidence();
					int bin = Math.min(binCounts.length - 1, 1 + (int)(conf/0.05f));
					binCounts[bin]++;
				}
			}
		}
		// Bin i is printed with bounds (i-1) × 0.05 and i × 0.05, so bin 0 prints -0.05 to 0.
		for (int i=0; i<binCounts.length; i++)
			System.out.println((i-1)*0.05 + "\t" + i*0.05 + "\t" + binCounts[i]);
	}
	
	public void evaluateRobustness() throws IOException {
		initCollinsNet();
		initGasch01Expression();
		Set<String> bgSet = im.getIdentifiers();
		SubsetAnalyzer applic = new SubsetAnalyzer(true,new ModuleSet[0],im,expData,species,domain,paths,null,null,bgSet);			
		// Loads removal runs for fractions 0.9 down to 0.1, then the full solution, then addition
		// runs for 0.2 to 1.8, five iterations each. File names must match those the robustness
		// tests write.
		for (int r=9; r>0; r--) {
			for (int iter=0; iter<5; iter++) {
				applic.loadModuleSets("sessions/Gasch01.removed."+(r/10.0)+"."+iter+".sm",true,false);
			}
		}
		ModuleSet actual = new ModuleSet("100%");
		actual.readClick("sessions/Gasch01.cezanne.modules", im);
		applic.addModuleSet(actual, null);
		for (int r=2; r<20; r+=2) {
			for (int iter=0; iter<5; iter++) {
				applic.loadModuleSets("sessions/Gasch01.added."+(r/10.0)+"."+iter+".sm",true,false);
			}
		}
		compareSolutions(applic);		
	}
	
	public void testRobustnessToRemoval() throws IOException {
		initCollinsNet();
		initGasch01Expression();
		// The full network and matrix stay in locals while im, weights and expData are replaced on
		// each run. After the method, the fields hold the last run's reduced network.
		InteractionMap fullIM = im;
		ExtendedDataMatrix fullExp = expData;
		for (float fracRemoved = 0.1f; fracRemoved<1.0f; fracRemoved+=0.1f) {
			for (int iter=0; iter<5; iter++) {
				// About (1 - fraction) of the edges are sampled: with 10000 edges and fraction
				// 0.3, about 7000 are kept.
				Set<Interaction> edges = RandomSampler.drawSubset(fullIM.getEdges(), (int)(fullIM.getEdges().size()*(1-fracRemoved)));
				im = new InteractionMap("-");
				// weights is cleared in place and refilled from each kept edge's confidence, so it
				// holds only the current run's edges.
				weights.clear();
				for (Interaction e: edges) {
					Interaction newE = im.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(), e.getSource(0), false, "");
					newE.setConfidence(e.getConfidence());
					weights.put(newE, -Math.log(1-e.getConfidence()));
				}
				im.reindexInteractors();
				expData = filterData(fullExp, im.getIdentifiers());
				AbstractList<ModuleSet> modules = new ArrayList<ModuleSet>();
				// Only the optimized set, index 3, is saved.
				ModuleSet sm = (ModuleSet)doFinding("Gasch.removed."+fracRemoved+"."+iter)[3];
				modules.add(sm);
				ModuleSet[] smArr = new ModuleSet[modules.size()];
				modules.toArray(smArr);
				SubsetAnalyzer.saveModuleSets(smArr, null, "sessions/Gasch01.removed."+fracRemoved+"."+iter+".sm", false);
			}
		}
	}
	
	public void testRobustnessToAddition() throws IOException {
		initCollinsNet();
		initGasch01Expression();
		InteractionMap fullIM = im;
		ExtendedDataMatrix fullExp = expData;
		AbstractList<Interactor> nList = new ArrayList<Interactor>(fullIM.getNodes());
		Random random = new Random();
		// Fractions start at 0.2 and grow by float steps of 0.2 while they stay at or below 2.0.
		for (float fracAdded = 0.2f; fracAdded<=2.0f; fracAdded+=0.2f) {			
			for (int iter=0; iter<5; iter++) {
				im = new InteractionMap("-");
				weights.clear();
				for (Interaction e: fullIM.getEdges()) {
					Interaction newE = im.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(), e.getSource(0), false, "");
					newE.setConfidence(e.getConfidence());
					weights.put(newE, -Math.log(1-e.getConfidence()));
				}
				// Add random edges until the quota is reached or the graph is complete
				for (int toAdd=(int)(fracAdded*fullIM.sizeInteractions()); toAdd>0 && im.sizeInteractions()<(im.sizeInteractors()*(im.sizeInteractors()-1)/2); ) {
					// Random node pairs are drawn, and self-pairs or existing edges are retried
					// without counting. Adding stops at the quota or at n(n-1)/2 edges, which is
					// 4950 for 100 nodes. Each new edge gets a uniform confidence in [0, 1) and
					// weight -ln(1 - c).
					Interactor n1 = nList.get(random.nextInt(nList.size()));
					Interactor n2 = nList.get(random.nextInt(nList.size()));
					if (n1==n2) continue;
					if (im.edgeExists(n1, n2)) continue;
					float conf = random.nextFloat();
					// New edges are tagged with the field's placeholder source.
					Interaction newE = im.addInteractionSource(n1.getIdentifier(), n2.getIdentifier(), source, false, "");
					newE.setConfidence(conf);
					weights.put(newE, -Math.log(1-conf));
					toAdd--;					
				}			
				im.reindexInteractors();
				expData = filterData(fullExp, im.getIdentifiers());
				ModuleSet sm = (ModuleSet)doFinding("Gasch.added."+fracAdded+"."+iter)[3];
				AbstractList<ModuleSet> modules = new ArrayList<ModuleSet>();
				modules.add(sm);
				ModuleSet[] smArr = new ModuleSet[modules.size()];
				modules.toArray(smArr);
				SubsetAnalyzer.saveModuleSets(smArr, null, "sessions/Gasch01.added."+fracAdded+"."+iter+".sm", false);
			}
		}
	}
	
	public void testNetworkBias() throws IOException {
		initCollinsNet();
		initGasch01Expression();		
		im.removeSingletons();
		ModuleSet sm = new ModuleSet("100%");
		sm.readClick("sessions/Gasch01.cezanne.modules", im);
		// The first module read is dropped before degrees are compared.
		sm.removeSubset(sm.getSubset(0));
		Set<Interactor> smNodes = sm.getAllInteractors();
		float[] smDegrees = new float[smNodes.size()];
		int count = 0;
		// Weighted degrees inside modules are compared with those of all other nodes, and means
		// and standard deviations are printed.
		for (Interactor n : smNodes) smDegrees[count++] = computeWeightedDegree(n);
		Set<Interactor> otherNodes = CollectionUtil.getSubtraction(im.getNodes(), smNodes);
		float[] otherDegrees = new float[otherNodes.size()];
		count = 0;
		for (Interactor n : otherNodes) otherDegrees[count++] = computeWeightedDegree(n);
		System.out.println("Average degree in modules:" + VecCalc.average(smDegrees) + " +- " + VecCalc.calcStd(smDegrees));
		System.out.println("Average degree outside modules:" + VecCalc.average(otherDegrees) + " +- " + VecCalc.calcStd(otherDegrees));
	}
	
	public float computeWeightedDegree(Interactor n) {
		// Sums the confidences of the node's edges: edges of confidence 0.9 and 0.5 give 1.4.
		float deg = 0;
		for (Interaction e: (Set<Interaction>) n.getConnectingEdges()) deg+=e.getConfidence();
		return deg;
	}
}
/* EOF */
