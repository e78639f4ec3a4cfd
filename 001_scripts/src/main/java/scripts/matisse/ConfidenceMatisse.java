package scripts.matisse;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;

/**
 * Working with Matisse
 */
public class ConfidenceMatisse extends ScriptBase {
	/**
	 * The supported expression studies
	 */
	public enum BloodExpressionStudy {
		/**
		 * loadMatrix has cases for only some of these constants. OROURKE, GASCH01, P53, CAUSTON,
		 * JELLINSKI and WORKMAN06 make it throw IllegalStateException.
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

	/** Currently assigned weights */
	Map<Interaction, Double> weights = null;

	/** Interaction confidences */
	Map<Interaction, Float> confs = null;

	/** STRING gene to ENSP mapping */
	Map<String, String> gene2ensp = null;

	/** Annotations etc.  */
	AnnotationDBManager paths = null;

	/** The current expression data */
	ExtendedDataMatrix expData = null;

	/** -log of the 0.05 cutoff threshold */
	double cutThres = -Math.log(0.05);

	/** Source used for interactions */
	InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

	/** 
	 * Load the STRING network
	 * @throws IOException
	 */
	public void initSTRINGNet() throws IOException {
		// This threshold is applied after the 0 to 1000 score is scaled to 0 to 1.
		float thres = 0.5f;
		// STRING net
		species = TaxonomyUniverse.getHuman();

		// gene domain  
		domain = loadHSADomain(species);
		paths = initHumanAnnotations((NCBIGeneDB) domain);

		im = new InteractionMap("STRING");
		weights = new HashMap<Interaction, Double>();
		confs = new HashMap<Interaction, Float>();
		gene2ensp = new HashMap<String, String>();

		// read network and weights, load weights into weight map
		BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/hsa/STRING/hsa_STRING.txt", OutputUtilities.CompressionType.UNCOMPRESSED);

		// This local source hides the field of the same name, so edges loaded here carry this
		// instance rather than the field's.
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

		// The first line is read and dropped as a header. Parsing starts with the second line.
		String line = br.readLine();
		while (true) {
			line = br.readLine();
			if (line == null)
				break;
			String toks[] = line.split("\t");
			// STRING scores are integers on a 0 to 1000 scale, so a score of 700 becomes a
			// confidence of 0.7. With thres at 0.5, only scores of 500 or more are kept.
			float conf = Integer.parseInt(toks[2]) / 1000f;
			if (conf < thres)
				continue;
			Interaction e = im.addInteractionSource(toks[0], toks[1], source, false, "-");
			e.setConfidence(conf);
			confs.put(e, conf);
			// The weight grows with confidence. 0.5 gives -ln(0.5) ≈ 0.69 and 0.9 gives -ln(0.1) ≈
			// 2.30. A confidence of exactly 1 gives positive infinity.
			weights.put(e, -Math.log(1 - conf));
			// When a gene appears in several rows, the ENSP value from the last row read is the
			// one kept.
			gene2ensp.put(toks[0], toks[3]);
			gene2ensp.put(toks[1], toks[4]);
		}

		// Symbols are obtained only once every interaction has been added, so that nodes from all
		// kept rows get symbols.
		im.obtainSymbols(domain);
		System.out.println("Computed STRING net with " + im.sizeInteractors() + " nodes and "
				+ im.sizeInteractions() + " edges");

	}

	/** Load the human IntNetDB network, with S. cerevisiae as the species */
	public void initIntNetDBNet() throws IOException {
		// IntNetDB net
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();

		// gene domain  
		domain = loadHSADomain(species);
		paths = initHumanAnnotations((NCBIGeneDB) domain);

		im = new InteractionMap("IntNetDB");
		// Only weights is reset here. confs and gene2ensp keep whatever an earlier initSTRINGNet
		// call put in them.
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
			// Column 5 is already a confidence between 0 and 1. The edge endpoints are columns 0
			// and 2, not 0 and 1.
			float conf = Float.parseFloat(toks[5]);
			if (conf < 0.1)
				continue;
			Interaction e = im.addInteractionSource(toks[0], toks[2], source, false, "-");
			e.setConfidence(conf);
			weights.put(e, -Math.log(1 - conf));
		}

	}

	/**
	 * Init Bader's S. cerevisiae network
	 */
	public void initBaderNet() throws IOException {
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();

		// gene domain  
		domain = loadSCEDomain();
		// Yeast networks use initSCEAnnotations on the domain from loadSCEDomain instead of the
		// human annotations.
		paths = initSCEAnnotations(domain);

		im = new InteractionMap("S. cerevisiae with confidence");

		// read network and weights, load weights into weight map
		String[][] table = OutputUtilities.readStringTable(getRoot() + "interactions/sce/bader_confidence.txt", false);

		// create an arbitrary source since we do not have any
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

		weights = new HashMap<Interaction, Double>();

		// The table is read with false as the second argument, and every row is parsed as data.
		for (int k = 0; k < table.length; k++) {
			float conf = Float.parseFloat(table[k][2]);

			if (conf < 0.1)
				continue;
			Interaction e = im.addInteractionSource(table[k][0], table[k][1], source, false, "-");
			e.setConfidence(conf);
			// This uses the same -ln(1 - conf) weight as the other networks. For example, 0.1
			// gives ≈ 0.105, so rows kept by the 0.1 cutoff weigh at least that much.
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
		// the confidence and the weight. It is closed only if the loop finishes without an
		// exception.
		BufferedWriter bw = OutputUtilities.openOutput("collins_net.txt");

		String line = br.readLine();
		while (true) {
			line = br.readLine();
			if (line == null)
				break;
			String toks[] = line.split("\t");
			float conf = Float.parseFloat(toks[5]);
			if (conf < 0.1)// skip low-confidence edges
				continue;

			// This uses the source field, not a local instance as in the other loaders.
			Interaction e = im.addInteractionSource(toks[0], toks[2], source, false, "-");
			e.setConfidence(conf);

			// Here conf is a float and is widened to double before the log, so the result matches
			// -Math.log(1 - conf) in the other loaders up to float rounding.
			double w = -Math.log(1f - conf);
			weights.put(e, w);
			bw.write(toks[0] + "\t" + toks[2] + "\t" + conf + "\t" + w + "\n");
		}
		im.obtainSymbols(domain);
		bw.close();
		System.out.println("Working on a network with " + im.sizeInteractors() + " nodes " + im.sizeInteractions() + " edges");

	}

	/**
	 * Load the O'Rourke osmotic shock expression data
	 * @throws IOException 
	 */
	public void initORourkeExpression() throws IOException {
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ORourke");
		// Missing values are estimated with ZERO_ESTIMATION before the matrix is restricted to
		// network identifiers.
		loadDataSimple("yeastosmoshock_processed.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// im must already be loaded by one of the init*Net methods, otherwise this call fails on a
		// null map.
		expData = filterData(expData, im.getIdentifiers());
		standardize(expData);
	}

	/**
	 * Initialize/parametrize an expression experiment
	 * @param exp The study to load
	 */
	public void initExpression(BloodExpressionStudy exp) throws IOException {
		expData = loadMatrix(exp, true);
		// Symbols come from the gene domain set by the network loader, so one of the init*Net
		// methods must have run first.
		expData.obtainSymbols(domain);

		// Matrix preparation for this experment
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.3f);
		// Rows are first filtered by their max/min ratio against 1.3. Only then are they
		// restricted to identifiers in the network, which needs im to be loaded already.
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
		switch (exp) {
		case PERIPHERAL_BLOOD_CELLS:
			expData = loadPeripheralBloodCells(translateIntoGenes);
			break;

		case PD:
			expData = loadPDMatrix(translateIntoGenes);
			break;

		case IMMUNE:
			expData = loadImmuneMatrix(translateIntoGenes);
			break;

		case SU:
			// The Su matrix has no translate option, so translateIntoGenes has no effect for this
			// study.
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

		// Studies without a case above leave expData null and end in IllegalStateException. A
		// loader that returns null does the same.
		if (expData != null)
			return expData;

		throw new IllegalStateException("Unsupported matrix " + exp.toString());
	}

	/**
	 * Returns the characteristics if available
	 * @throws IOException 
	 */
	public static String[][] loadCharacteristics(BloodExpressionStudy exp) throws IOException {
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
			// SU and the yeast studies have no characteristics file and return null.
			return null;
		}
	}

	/**
	 * Returns the overall series parameters
	 * @throws IOException 
	 */
	public static String[][] loadParameters(BloodExpressionStudy exp) throws IOException {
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
			// As in loadCharacteristics, studies without a case return null.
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
		// The floor and ceiling are set before logTransform, so 30 and 30000 are in raw intensity
		// units, not log units.
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(pd);

		// The matrix was loaded untranslated, so rows are still U133 probe sets. This conversion
		// attaches Entrez gene identifiers to them.
		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),
				IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		pd.obtainSymbols(conv133);

		if (translateIntoGenes) {
			// With translateIntoGenes true, rows that share a symbol are collapsed with
			// PROFILE_AVERAGE. Otherwise the matrix stays at probe-set level.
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
		// The bounds are set before logTransform, exactly as in loadPDMatrix.
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(sojia);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),
				IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		sojia.obtainSymbols(conv133);

		// The same collapse as in loadPDMatrix. Without it, rows stay as probe sets that carry
		// symbols.
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			sojia = collapsor.collapseBySymbol(sojia);
		}

		return sojia;
	}
}
/* EOF */
