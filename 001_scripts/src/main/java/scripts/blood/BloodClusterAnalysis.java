/*
 * Loads a set of public human gene-expression matrices, clusters them and compares gene rankings
 * across them. Each loadX method reads one file under getRoot(), clamps values to 30..30000,
 * log-transforms, and mostly maps probe ids to genes and merges probes that share a gene; loadData
 * picks one of these by DataSet constant. prepareDataset filters, standardizes and runs CLICK on
 * one dataset. loadClusterings restricts eleven datasets to their shared genes, reads a CLICK
 * result file per dataset and opens a viewer with the joined modules. evaluateRankingsOnHodges
 * scores genes in two Huntington datasets, tests the rankings against genes found in a third,
 * writes a table and shows top and bottom gene sets.
 */
package scripts.blood;

import edu.mitetix.compbio.algorithm.ClickAlgo;
import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * The domain and species fields are filled by prepareDataset and loadClusterings;
 * evaluateRankingsOnHodges uses its own locals of the same names instead.
 */
public class BloodClusterAnalysis extends ScriptBase {

	/**
	 * Gene database read by loadHodges when it attaches symbols, so one of the methods that sets
	 * it must run before loadHodges is reached.
	 */
	NCBIGeneDB domain = null;
	Species species = null;
	
	/**
	 * Maps each DataSet constant to its loader; every current constant has a case, and a null
	 * argument throws NullPointerException at the switch.
	 */
	public ExtendedDataMatrix loadData(DataSet dataset) throws IOException{
		switch (dataset){
		case PD: return loadPDData();
		case RUNNE: return loadRunneDataset();
		case BOROVECKI: return loadBoroveckiData();
		case CROHN: return loadCrohnData(true);
		case HIES: return loadHIESData();
		case MALARIA: return loadMalariaData();
		case ACUTE: return loadAcuteData();
		case IMMUNE: return loadImmuneSubtypeDataset();
		case HYPERLIPIDEMIA: return loadHyperlipidemia();
		case SOCIAL: return loadSocial();
		case DIABETES: return loadDiabetes();
		case BEVERAGES:return loadBeverages();
		case ENDOTOXIN: return loadEndotoxin();
		case HODGHES: return loadHodges();
		case STRAND: return loadStrand();
		case SU: return loadSuDataset();
		
		}
		// Reached only if a constant is added to DataSet without a matching case here.
		return null;
	}
	
	/**
	 * Sets species and domain before loading, since the HODGHES loader reads domain.
	 */
	public void prepareDataset(DataSet dataset) throws IOException{
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);
		
		ExtendedDataMatrix expData = loadData(dataset);
		// Filtering keeps rows whose MAX_MIN_RATIO passes 1.2 and returns a new matrix, so expData
		// is reassigned; standardization then runs on the filtered rows only.
		expData = doStandardFiltering(expData);
		standardize(expData);
		
		// CLICK works in the current directory with expected mean homogeneity 0.5, a looser
		// setting than the 0.3 used in prepareORourke.
		ClickAlgo click = new ClickAlgo("./");
		click.getInputStorage().setParamVal("Expected mean homogeneity", 0.5f);
		click.getInputStorage().setParamVal("Matrix data", expData);
		click.operate();
		System.out.println("Finished preparing "+dataset.toString()+" with "+expData.sizeProbes()+" probes");
	}

	
	/**
	 * Expects a file blood/<NAME>.click.txt for each dataset listed below, named by the constant's
	 * toString.
	 */
	public void loadClusterings() throws IOException{
		// Only these eleven datasets are joined; HIES, MALARIA, SOCIAL, BEVERAGES and SU are left
		// out.
		DataSet[] datasets = {DataSet.PD, DataSet.BOROVECKI,  DataSet.RUNNE,  DataSet.CROHN, DataSet.ACUTE, DataSet.IMMUNE, DataSet.HYPERLIPIDEMIA, DataSet.ENDOTOXIN, DataSet.DIABETES, DataSet.HODGHES, DataSet.STRAND};
		
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);

		InteractionMap im = new InteractionMap("-");
		
		ExtendedDataMatrix[] mats = new ExtendedDataMatrix[datasets.length];
		Set[] sets = new Set[mats.length];
		
		ModuleSet sm = new ModuleSet("-");
		for (int k = 0; k < datasets.length; k++) {
			mats[k] = loadData(datasets[k]);
			// The id set is taken before any filtering, so bgSet below is the set of ids present
			// in all eleven matrices.
			sets[k] = mats[k].getProbeIdsSet();
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(mats[k]);
			// Each matrix is probe-centered in place before it is cut down to the shared ids.
			mdn.centerProbes();
		}
		
		// bgSet is the background universe used for filtering, module pruning, enrichment and the
		// viewer.
		Set<String> bgSet = CollectionUtil.getOverlap(sets);
		
		for (int k = 0; k < mats.length; k++) {
			mats[k] = filterData(mats[k], bgSet);
		}
		
		for (int k = 0; k < datasets.length; k++) {
			DataSet dataset = datasets[k];
			ModuleSet sm1 = new ModuleSet();
			// All modules share the one InteractionMap im, so a gene appearing in several datasets
			// maps to the same node.
			sm1.readClick("blood/"+dataset.toString()+".click.txt", im);
			for (Module module : sm1.getModules()) {
				// Drops from each module every node whose gene is not in bgSet, so modules and
				// matrices cover the same genes.
				module.removeNodes(CollectionUtil.getSubtraction(module.getNodes(), im.getNodes(bgSet)));
			}
			// Each dataset's modules are merged into sm under the dataset's name.
			sm.join(sm1, dataset.toString());
		}

		AnnotationDBManager paths = initHumanAnnotations(domain);
		// Enrichments are computed against bgSet rather than all genes, matching the filtered
		// matrices.
		sm.computeEnrichments(paths, bgSet);
		
		im.obtainSymbols(domain);
		
		// Opens the viewer on the joined modules and adds every filtered, centered matrix for
		// display.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, null, species, domain, paths, null, null, bgSet);
		for (ExtendedDataMatrix mat : mats) {
			applic.addMatrixData(mat);
		}
		
		applic.startViewer();
	}
	
	/**
	 * Static, so it reads no field; collapse=false keeps one row per Affymetrix probe instead of
	 * one per gene.
	 */
	public static ExtendedDataMatrix loadCrohnData(boolean collapse) throws IOException{
		// beware, we are loading also affymetrix identifiers!
		ExtendedDataMatrix crohn = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Crohn");
			loadDataSimple(getRoot()+"expression/hsa/Crohn_Disease/GDS1615.soft/GDS1615.soft", crohn, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(crohn);
		// Clamps every value into 30..30000 before the log step, e.g. 12 becomes 30 and 50000
		// becomes 30000, so the log never sees zero or negative values.
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(crohn);

		// Converts HG-U133 probe ids to Entrez gene ids; probes with no mapping depend on
		// obtainSymbols and collapseBySymbol for how they are treated.
		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		crohn.obtainSymbols(conv133);
		
		// Rows that share a symbol are merged with the PROFILE_AVERAGE method, which changes the
		// row count and row order.
		if(collapse){
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
			crohn = collapsor.collapseBySymbol(crohn);
		}
			
		return crohn;	
	}

	/**
	 * Same pipeline as the Crohn loader, plus normalizePow(2) before clamping and always
	 * collapsing by gene.
	 */
	public ExtendedDataMatrix loadStrand() throws IOException{
		ExtendedDataMatrix strand = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "StandMuscle");
		
		loadDataSimple(getRoot()+"expression/hsa/HD/Strand05_RMA_filtered.txt", strand, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(strand);
		// normalizePow(2) runs before clamping here, as in the Social, Beverages and Runne
		// loaders; the other loaders skip it.
		mdn.normalizePow(2);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(strand);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		strand.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		strand = collapsor.collapseBySymbol(strand);

		return strand;	
	}

	/**
	 * Beyond the usual pipeline, labels each condition with tissue plus diagnosis and reorders
	 * conditions so equal labels sit together; it reads the domain field, which must already be
	 * set.
	 */
	public ExtendedDataMatrix loadHodges() throws IOException{
		ExtendedDataMatrix hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Hodghes");
		
		loadDataSimple(getRoot()+"expression/hsa/HD/Hodges06_SetAOnly.txt", hodges, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hodges);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hodges);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		hodges.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		hodges = collapsor.collapseBySymbol(hodges);
		
		// Assumes row k of this table describes condition k of the collapsed matrix; columns 7 and
		// 8 are joined into the label.
		String[][] hodgesAttribs = OutputUtilities.readStringTable(getRoot()+"expression/hsa/HD/Hodges06_characteristics_Aonly.txt", true);
		String[] series = new String[hodges.sizeConditions()];
		ArrayList<String> serList = new ArrayList<String>();
		for (int k = 0; k < hodges.sizeConditions(); k++) {
			// column 7 contains the tissue
			// column 8 contains the diagnoses
			series[k] = hodgesAttribs[k][7].trim()+" "+hodgesAttribs[k][8].trim();
			// serList collects each distinct label once, in first-seen order, before sorting.
			if(!serList.contains(series[k])){
				serList.add(series[k]);
			}
		}
		// Sorting is by String order, which is case-sensitive: "Caudate HD" sorts before "Caudate
		// control" because 'H' precedes 'c'.
		Collections.sort(serList);
		
		int[] order =new int[hodges.sizeConditions()];
		for (int k = 0; k < order.length; k++) {
			// order[k] is the sorted position of condition k's label; for labels [Caudate control,
			// Caudate HD, Caudate control] the sorted list is [Caudate HD, Caudate control] and
			// order is [1, 0, 1].
			order[k] = serList.indexOf(series[k]);
		}
		hodges.setConditionSeries(series);
		// The ranks from sorting order drive reorderConditions, which writes the regrouped
		// conditions into a new matrix under the same name.
		int[] ranks = VecCalc.sortWithRanks(order);
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Hodghes");
		mdf.reorderConditions(hodges, reordered, ranks);
		
		// Symbols on the returned matrix come from the gene database, not from the probe
		// conversion map used above.
		reordered.obtainSymbols(this.domain);
		return reordered;	
	}

	/**
	 * Reads a gzip-compressed table through the six-argument loadDataSimple; otherwise the
	 * standard clamp, log, convert and collapse steps.
	 */
	public ExtendedDataMatrix loadDiabetes() throws IOException{
		ExtendedDataMatrix diabetes = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Diabetes");
			loadDataSimple(getRoot()+"expression/hsa/Diabetes/GSE9006.txt.gz", diabetes, false, MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(diabetes);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(diabetes);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		diabetes.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		diabetes = collapsor.collapseBySymbol(diabetes);
		
		return diabetes;	
	}

	/**
	 * Same steps as the Diabetes loader, with the first loadDataSimple flag set to true.
	 */
	public ExtendedDataMatrix loadEndotoxin() throws IOException{
		ExtendedDataMatrix endo = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Endotoxin exposure");
			loadDataSimple(getRoot()+"expression/hsa/Endotoxin/GDS1574.txt.gz", endo, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(endo);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(endo);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		endo.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		endo = collapsor.collapseBySymbol(endo);
		
		return endo;	
	}

	/**
	 * Ids are kept as read: no conversion to genes and no collapsing, so overlap with other
	 * datasets relies on the file already using the same ids.
	 */
	public ExtendedDataMatrix loadPDData() throws IOException{
		ExtendedDataMatrix pd = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Parkinson blood");
			loadDataSimple(getRoot()+"expression/hsa/Parkinson_Blood/GSE6613_reordered.txt", pd, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(pd);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(pd);

		return pd;	
	}
	
	/**
	 * Uses the HG-U133 Plus 2 conversion, unlike the other Affymetrix loaders that use the HG-U133
	 * V2 map.
	 */
	public ExtendedDataMatrix loadHIESData() throws IOException{
		ExtendedDataMatrix hies = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "HIES");
			loadDataSimple(getRoot()+"expression/hsa/HIES/GSE8507.txt.gz", hies, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hies);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hies);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, IdentifierType.ENTREZ_GENE);
		hies.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		hies = collapsor.collapseBySymbol(hies);
		
		return hies;	
	}

	/**
	 * Clears any symbols set while reading before converting, so only the HG-U133 V2 map decides
	 * the gene of each probe.
	 */
	public ExtendedDataMatrix loadAcuteData() throws IOException{
		ExtendedDataMatrix acute = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "AcuteInfection");
			loadDataSimple(getRoot()+"expression/hsa/AcuteInfection/GSE6260.txt.gz", acute, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(acute);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(acute);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		acute.clearSymbols();
		acute.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		acute = collapsor.collapseBySymbol(acute);
		
		// Collapsing can leave condition titles repeated; this step makes each title distinct.
		acute.makeConditionTitlesUnique();
		
		return acute;	
	}


	/**
	 * Same sequence as the Acute loader: clear symbols, convert, collapse, then make condition
	 * titles unique.
	 */
	public ExtendedDataMatrix loadHyperlipidemia() throws IOException{
		ExtendedDataMatrix hyper = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Hyperlipidemia");
			loadDataSimple(getRoot()+"expression/hsa/Hyperlipidemia/GDS946.txt.gz", hyper, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hyper);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hyper);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		hyper.clearSymbols();
		hyper.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		hyper = collapsor.collapseBySymbol(hyper);
		
		hyper.makeConditionTitlesUnique();
		
		return hyper;	
	}

	
	/**
	 * Like the Hyperlipidemia loader with normalizePow(2) added before clamping.
	 */
	public ExtendedDataMatrix loadSocial() throws IOException{
		ExtendedDataMatrix social = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Social isolation");
			loadDataSimple(getRoot()+"expression/hsa/SocialIsolation/GSE7148.txt.gz", social, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(social);
		mdn.normalizePow(2);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(social);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		social.clearSymbols();
		social.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		social = collapsor.collapseBySymbol(social);
		
		social.makeConditionTitlesUnique();
		
		return social;	
	}

	/**
	 * Same steps as the Social loader: normalizePow(2), clamp, log, clear and convert symbols,
	 * collapse and uniquify titles.
	 */
	public ExtendedDataMatrix loadBeverages() throws IOException{
		ExtendedDataMatrix beverages = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Beverages");
			loadDataSimple(getRoot()+"expression/hsa/Beverages/GSE3846.txt.gz", beverages, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

        MatrixDataNormalizer mdn = new MatrixDataNormalizer(beverages);
        mdn.normalizePow(2);
        mdn.setFloorCeiling(30f, 30000f);
		logTransform(beverages);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		beverages.clearSymbols();
		beverages.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		beverages = collapsor.collapseBySymbol(beverages);
		
		beverages.makeConditionTitlesUnique();
		
		return beverages;	
	}

	/**
	 * Clears symbols before conversion like the Acute loader, but leaves condition titles as they
	 * are.
	 */
	public ExtendedDataMatrix loadMalariaData() throws IOException{
		ExtendedDataMatrix malaria = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Malaria");
			loadDataSimple(getRoot()+"expression/hsa/Malaria/GDS2362.txt.gz", malaria, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(malaria);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(malaria);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		malaria.clearSymbols();
		malaria.obtainSymbols(conv133);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		malaria = collapsor.collapseBySymbol(malaria);
		
		return malaria;	
	}


	/**
	 * Like the PD loader, returns rows with ids as read, without conversion or collapsing.
	 */
	public ExtendedDataMatrix loadBoroveckiData() throws IOException{
		ExtendedDataMatrix boroveki = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Boroveki05");
			loadDataSimple(getRoot()+"expression/hsa/HD/Krainc_collapsed.txt", boroveki, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(boroveki);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(boroveki);

		return boroveki;	
	}

	/**
	 * Reads with NO_ESTIMATION and an extra true flag, and maps probes with a mapping file rather
	 * than StandardIdentifierConversions.
	 */
	public ExtendedDataMatrix loadRunneDataset() throws IOException{
		ExtendedDataMatrix runne = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Runne07");

			loadDataSimple(getRoot()+"expression/hsa/HD/Runne07/GSE8762.txt", runne, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, true); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(runne);
		mdn.normalizePow(2);
		mdn.setFloorCeiling(30f, 30000f);
		// Uses the normalizer's normalizeLog in place of the logTransform helper used by the other
		// loaders.
		mdn.normalizeLog();
		
		Map<String, String> convPLUS = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/C21/HG-U133_Plus_2_2Gene.txt");
		runne.obtainSymbols(convPLUS);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		runne = collapsor.collapseBySymbol(runne);
		return runne;	
	}
	
	/**
	 * No conversion or collapsing; ids are kept as read and missing values are not estimated.
	 */
	public ExtendedDataMatrix loadImmuneSubtypeDataset() throws IOException{
		ExtendedDataMatrix immune = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ImmuneSubtypes");
			loadDataSimple(getRoot()+"expression/hsa/Immune_Cell_Types/GSE3982_family.soft.gz_collapsed.txt", immune, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(immune);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(immune);

		return immune;	
	}
	
	/**
	 * A gzip SOFT file with no missing-value estimation, then conversion and collapsing; reachable
	 * from loadData and testThresholds but not from fromString.
	 */
	public ExtendedDataMatrix loadSuDataset() throws IOException{
		ExtendedDataMatrix su = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Su02");
			loadDataSimple(getRoot()+"expression/hsa/Su02.soft.gz", su, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP); 
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(su);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(su);

		Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		su.obtainSymbols(conv133);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		su = collapsor.collapseBySymbol(su);
		
		return su;	
	}
	

	/**
	 * Builds seven gene rankings from the Borovecki and Runne data, tests each against up and down
	 * gene sets from Hodges caudate samples, writes the scores to temp.txt and, with graphic set,
	 * opens a viewer on the top and bottom 300 genes of each ranking.
	 */
	public void evaluateRankingsOnHodges() throws IOException{
		// These locals hide the fields; the fields are not set here, so they keep whatever an
		// earlier call left.
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		ExtendedDataMatrix hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Hodges is loaded directly instead of through loadHodges, so it is collapsed before any
		// clamping and is neither reordered nor labeled by tissue.
		loadDataSimple(getRoot()+"expression/hsa/HD/Hodges06_SetAOnly.txt", hodges, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		hodges.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));

		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		hodges = collapsor.collapseBySymbol(hodges);
		
		ExtendedDataMatrix borovecki = loadBoroveckiData();
		ExtendedDataMatrix runne = loadRunneDataset();
		// The background keeps only ids found in all three matrices and in the gene database, and
		// all three matrices are cut to it.
		Set<String> bgSet = CollectionUtil.getOverlap(new Set[]{hodges.getProbeIdsSet(), borovecki.getProbeIdsSet(), runne.getProbeIdsSet(), domain.getAllIdentifiers()});
		hodges = filterData(hodges, bgSet);
		borovecki = filterData(borovecki, bgSet);
		runne = filterData(runne, bgSet);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hodges);
		// Clamping runs after filtering, so the printed count covers only background genes.
		int changedWithFloorCeiling = mdn.setFloorCeiling(30f, 30000f);
		System.out.println("Flooring changed "+changedWithFloorCeiling+" values!");
		

		
		String[][] hodgesAttribs = OutputUtilities.readStringTable(getRoot()+"expression/hsa/HD/Hodges06_characteristics_Aonly.txt", true);
		String[] series = new String[hodges.sizeConditions()];
		// Only column 1 equal to "A" with column 7 equal to "Caudate" becomes "sick" or "control",
		// chosen by whether column 8 is "control"; other "A" rows become "other tissues" and the
		// rest "irrelevant", so only caudate samples enter the tests.
		for (int k = 0; k < hodges.sizeConditions(); k++) {
			// column 7 contains the tissue
			// column 8 contains the diagnoses
			if(hodgesAttribs[k][7].equals("Caudate") && hodgesAttribs[k][1].equals("A")){
				if(hodgesAttribs[k][8].equals("control")){
					series[k] = "control";
				} else {
					series[k] = "sick";
				}
			} else {
				if(hodgesAttribs[k][1].equals("A")){
					series[k] = "other tissues";					
				} else {
					series[k] = "irrelevant";
				}
			}
		}

		hodges.setConditionSeries(series);
		
		// The FDR cutoff for the t-tests; the ratio tests below use 1.1 instead.
		float pvalCutoff = 0.1f;
		
		// Log transform comes after clamping, as in the loaders.
		logTransform(hodges);
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		// A gene is up only if both the FDR t-test and the ratio test call it up in sick versus
		// control; downSet is built the same way.
		Set<String> upSet = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(hodges, new String[]{"sick"}, new String[]{"control"}, pvalCutoff), ratioUp.getDifferentiallyExpressed(hodges, new String[]{"sick"}, new String[]{"control"}, 1.1f));
		
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		Set<String> downSet = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(hodges, new String[]{"sick"}, new String[]{"control"}, pvalCutoff), ratioDown.getDifferentiallyExpressed(hodges, new String[]{"sick"}, new String[]{"control"}, 1.1f));
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		// This call's returned set is discarded; it runs so getScores returns one two-sided
		// t-score per Hodges row, read by row index later.
		tta.getDifferentiallyExpressed(hodges, new String[]{"sick"}, new String[]{"control"}, 1.1f);
		float[] hscores = tta.getScores();

		// Conditions 0..13 are normal, 14..18 "P" and 19..30 HD, matching the index ranges used
		// for the condition filter below.
		borovecki.setConditionSeries(0, 14, "N");
		borovecki.setConditionSeries(14, 19, "P");
		borovecki.setConditionSeries(19, 31, "HD");
		
		ExtendedDataMatrix boroveckiFil = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Boroveki05");
		// Keeps the 14 normal and 12 HD titles and drops the 5 "P" conditions, leaving 26
		// conditions in boroveckiFil.
		Set<String> filtered = new HashSet<String>();
		for (int i = 0; i < 14; i++) {
			filtered.add(borovecki.getConditionTitle(i));
		}
		for (int i = 19; i < 31; i++) {
			filtered.add(borovecki.getConditionTitle(i));
		}
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setConditionFilter(filtered);
		mdf.filter(borovecki, boroveckiFil);
		mdn = new MatrixDataNormalizer(boroveckiFil);

		// A 0/1 indicator of 14 zeros then 12 ones, matching the kept normal and HD conditions, so
		// correlation with it scores how a row separates HD from normal.
		float[] perProf = new float[26];
		for (int i = 14; i < 26; i++) {
			perProf[i] = 1;
		}

		// Slot k holds the ranking named names[k]: 0 to 2 Borovecki, 3 to 5 Runne, 6 Hodges.
		Map<String, Float>[] scores = new Map[7];
		for (int k = 0; k < scores.length; k++) {
			scores[k] = new HashMap<String, Float>();
		}

		TTestAnalysis ttaBorovecki = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		// Uncorrected t-test of HD against normal; only the per-row scores are used.
		ttaBorovecki.getDifferentiallyExpressed(boroveckiFil, "HD", "N", 1.1f);
		float[] boroveckiTscores = ttaBorovecki.getScores();
		float[] boroveckiRatios = new float[boroveckiFil.sizeProbes()];
		float[] av1 = (new MatrixDataAnalyzer(boroveckiFil)).getAverageColumn("HD");
		float[] av2 = (new MatrixDataAnalyzer(boroveckiFil)).getAverageColumn("N");
		for (int k = 0; k < boroveckiRatios.length; k++) {
			// Log base 2 of the ratio of group averages, e.g. averages 8 and 4 give 1 and 4 and 8
			// give -1; a zero average in the denominator gives an infinite or NaN score.
			boroveckiRatios[k] = (float)(Math.log(av1[k]/av2[k])/Math.log(2));
		}
		
		TTestAnalysis ttaRunne = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		ttaRunne.getDifferentiallyExpressed(runne, "HD", "control", 1.1f);
		float[] runneTscores = ttaRunne.getScores();
		float[] runneRatios = new float[runne.sizeProbes()];
		av1 = (new MatrixDataAnalyzer(runne)).getAverageColumn("HD");
		av2 = (new MatrixDataAnalyzer(runne)).getAverageColumn("control");
		for (int k = 0; k < runneRatios.length; k++) {
			runneRatios[k] = (float)(Math.log(av1[k]/av2[k])/Math.log(2));
		}
		
		// Reference datasets whose per-gene spread scales the scores; MALARIA is listed twice, so
		// its deviation is counted twice.
		DataSet[] datasets = {DataSet.IMMUNE, DataSet.CROHN, DataSet.HIES, DataSet.MALARIA, DataSet.MALARIA};
		ExtendedDataMatrix[] mats = new ExtendedDataMatrix[datasets.length];
		Map[] variances = new Map[datasets.length];
		for (int k = 0; k < variances.length; k++) {
			mats[k] = loadData(datasets[k]);
			variances[k] = new HashMap<String, Float>();			
		}
		// Deviations are recorded only for ids present in boroveckiFil and in the reference
		// matrix; a probe index of -1 means the gene is absent there.
		for (int k = 0; k < boroveckiFil.sizeProbes(); k++) {
			String id = boroveckiFil.getProbeId(k);
			for (int j = 0; j < mats.length; j++) {
				int ind = mats[j].getProbeIndex(id);
				if(ind!=-1){
					float[] prof = mats[j].getDataRow(ind);
					variances[j].put(id, VecCalc.calcStd(prof));
				}				
			}
		}
		
		
		// per gene: maximal standard deviation over the reference datasets, at least 0.5
		Map<String, Float> avVars = new HashMap<String, Float>();
		// Covers every background id, so each probe of the filtered Borovecki and Runne matrices
		// gets an entry.
		for (String id : bgSet) {
			List<Float> vars = new ArrayList<Float>();
			for (int j = 0; j < variances.length; j++) {
				if(variances[j].containsKey(id)){
					vars.add((Float)variances[j].get(id));
				}
			}
			// Genes without any reference deviation get 1.
			float avVar = 1f;
			if(!vars.isEmpty()){
				float[] varArr = new float[vars.size()];
				for (int j = 0; j < varArr.length; j++) {
					varArr[j] = vars.get(j);
				}
				avVar = VecCalc.getMax(varArr);
			}
			// For example deviations 0.3 and 0.4 give a maximum of 0.4, raised here to 0.5, so no
			// score is divided by less than 0.5.
			if(avVar<0.5f) avVar = 0.5f;
			avVars.put(id, avVar);
		}
				
		// The order of these names must match the score slots filled below and the output columns.
		String[] names = {"Borovecki Simple correlation", "Borovecki T-score", "Borovecki Ratio",  "Runne correlation", "Runne T-score", "Runne Ratio", "Hodges ratio"};		
		for (int k = 0; k < boroveckiFil.sizeProbes(); k++) {
			String id = boroveckiFil.getProbeId(k);
			float[] prof = boroveckiFil.getDataRow(k);
			float corr = VecCalc.calcCorrelationCoefficient(prof, perProf);
			// The id is in bgSet because boroveckiFil was cut to it, so this lookup is never null.
			float avVar = avVars.get(id).floatValue();
			scores[0].put(id, corr/avVar);
			scores[1].put(id, boroveckiTscores[k]/avVar);
			scores[2].put(id, boroveckiRatios[k]/avVar);
			
		}

		for (int k = 0; k < runne.sizeProbes(); k++) {
			String id = runne.getProbeId(k);
			float[] prof = runne.getDataRow(k);
			float corr = VecCalc.calcCorrelationCoefficient(prof, perProf);
			float avVar = avVars.get(id).floatValue();
			scores[3].put(id, corr/avVar);
			scores[4].put(id, runneTscores[k]/avVar);
			scores[5].put(id, runneRatios[k]/avVar);
		}

		
		for (int k = 0; k < hodges.sizeProbes(); k++) {
			String id = hodges.getProbeId(k);
			// Hodges t-scores are stored without dividing by the gene's deviation, unlike the six
			// other rankings.
			scores[6].put(id, hscores[k]);
		}
				
		// Union of ids over all rankings, so a row may lack some scores.
		Set<String> allIds = new HashSet<String>();
		
		for (int k = 0; k < scores.length; k++) {
			allIds.addAll(scores[k].keySet());
		}
		
		// Tab-separated table with id, database entry, deviation and one column per ranking; a
		// missing score is written as "null".
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("ID\tSymbol\tAvVar");
		for (int k = 0; k < names.length; k++) {
			bw.write("\t"+names[k]);
		}
		bw.write("\n");
					
		for (String id : allIds) {
			bw.write(id+"\t"+domain.getEntry(id)+"\t"+avVars.get(id));
			for (int k = 0; k < names.length; k++) {
				bw.write("\t"+scores[k].get(id));
			}
			bw.write("\n");
		}
		bw.close();
		
		// For each ranking, a Wilcoxon statistic compares up genes against the other Hodges genes,
		// then down genes against the rest, and both are printed.
		for (int k = 0; k < names.length; k++) {
			AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, false);
			AttribSet attribSet = new SimpleAttribSet(names[k], scores[k]);
			aea.analyze(attribSet, upSet, CollectionUtil.getSubtraction(hodges.getProbeIdsSet(), upSet));
			double wilcUp = aea.getWilcoxonUp();
			aea.analyze(attribSet, downSet, CollectionUtil.getSubtraction(hodges.getProbeIdsSet(), downSet));
			double wilcDown = aea.getWilcoxonDown();
			System.out.println(names[k]+": "+wilcUp+" "+wilcDown);
		}

		// The early return is never taken while graphic is true.
		boolean graphic = true;
		if(!graphic) return;
		
		ModuleSet sm = new ModuleSet("-");
		InteractionMap im = new InteractionMap("-");
		
		// For each ranking, builds two modules holding its 300 highest and 300 lowest scored
		// genes.
		for (int k = 0; k < names.length; k++) {
			int count = 0;
			// arr and idList are filled in the same keySet order, so position i in both refers to
			// the same gene.
			float[] arr = new float[scores[k].size()];
			List<String> idList = new ArrayList<String>();
			
			for (String id : scores[k].keySet()) {
				arr[count++] = scores[k].get(id);
				idList.add(id);
			}
			// ranks is used as indices in ascending score order, so ranks[0] is the lowest scored
			// gene and the last entry the highest.
			int[] ranks = VecCalc.sortWithRanks(arr);
			Set<String> top = new HashSet<String>();
			Set<String> bottom = new HashSet<String>();
			// Each ranking needs at least 300 genes, otherwise the index lookups throw; with fewer
			// than 600 the top and bottom sets overlap.
			for (int j = 0; j < 300; j++) {
				bottom.add(idList.get(ranks[j]));
				top.add(idList.get(ranks[ranks.length-1-j]));
			}
			sm.addModule(new Module(names[k]+" top", im, im.getOrAddInteractors(top)));
			sm.addModule(new Module(names[k]+" bottom", im, im.getOrAddInteractors(bottom)));
		}
		
		AnnotationDBManager paths = initHumanAnnotations(domain);

		// Standardizing happens only now, after all scores and enrichment sets were computed from
		// the unstandardized data.
		standardize(hodges);
		standardize(borovecki);
		standardize(runne);
		sm.computeEnrichments(paths, bgSet);
		// Hodges is the main matrix; Borovecki with all 31 conditions, Runne and the immune data
		// are added for display.
		SubsetAnalyzer applic = new SubsetAnalyzer(false, new ModuleSet[]{sm}, im, hodges, species, domain, paths, null, null, bgSet);
		applic.addMatrixData(borovecki);
		applic.addMatrixData(runne);
		ExtendedDataMatrix immune = loadImmuneSubtypeDataset();
		standardize(immune);
		applic.addMatrixData(immune);
		applic.startViewer();
		
	}

	/**
	 * Computes the coefficient of variation of each HIES row and shows their distribution as a
	 * density plot.
	 */
	public void plotVariances() throws IOException{
		PatternDescriptorType desc = PatternDescriptorType.COEFFICIENT_OF_VARIATION;
		
		DataSet dataset = DataSet.HIES;
		ExtendedDataMatrix expData = loadData(dataset);
		
		float[] vars = new float[expData.sizeProbes()];
		
		for (int k = 0; k < vars.length; k++) {
			float[] prof = expData.getDataRow(k);
			vars[k] = MatrixDataAnalyzer.calculateDescriptor(desc, prof);
		}
		
		DensityPlot dp = new DensityPlot(null, "STDs", vars);
		dp.setVisible(true);
				
	}
	
	
	/**
	 * For nine datasets, prints the mean of the average profile and how many rows pass a
	 * MAX_MIN_RATIO threshold of 1.5, the stricter value compared with the 1.2 of
	 * doStandardFiltering.
	 */
	public void testThresholds() throws IOException{
		PatternDescriptorType desc = PatternDescriptorType.MAX_MIN_RATIO;
		float thres = 1.5f;
		
		DataSet[] datasets = {DataSet.PD, DataSet.RUNNE, DataSet.BOROVECKI,  DataSet.CROHN,
				DataSet.HIES, DataSet.MALARIA,
				DataSet.ACUTE,
				DataSet.IMMUNE, DataSet.SU,
		};
		for (int k = 0; k < datasets.length; k++) {
			ExtendedDataMatrix expData = loadData(datasets[k]);
			
			MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
			System.out.println("Average value is:"+VecCalc.average(mda.getAverageProfile()));
			MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, desc, thres);
			ExtendedDataMatrix fil = mdvf.filter(expData);
			System.out.println(datasets[k].toString()+": "+fil.sizeProbes());
		}
	}

	
	/**
	 * Returns the rows whose MAX_MIN_RATIO passes 1.2, as used by prepareDataset.
	 */
	public ExtendedDataMatrix doStandardFiltering(ExtendedDataMatrix expData){
		PatternDescriptorType desc = PatternDescriptorType.MAX_MIN_RATIO;
		float thres = 1.2f;
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, desc, thres);
		ExtendedDataMatrix fil = mdvf.filter(expData);
		return fil;
	}
	
	
	/**
	 * Reads a log-ratio file from a path relative to the working directory, with no clamping or
	 * log step, then standardizes and runs CLICK with homogeneity 0.3.
	 */
	public void prepareORourke() throws IOException{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../user1/cwm/ORourke/ORourke_logR.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		standardize(expData);
		ClickAlgo click = new ClickAlgo("./");
		click.getInputStorage().setParamVal("Expected mean homogeneity", 0.3f);
		click.getInputStorage().setParamVal("Matrix data", expData);
		click.operate();
		
	}	
	
	
	/**
	 * Only prepareORourke runs; the other analyses are not reached from here.
	 */
	public static final void main(String[] args) throws IOException{
		BloodClusterAnalysis script = new BloodClusterAnalysis();
		script.prepareORourke();
	}
	
	/**
	 * Constant names double as file names in loadClusterings through toString, so renaming a
	 * constant changes which CLICK file is read.
	 */
	enum DataSet{
		PD, //Parkinson
		RUNNE, //Huntington
		BOROVECKI, // HD blood
		
		CROHN,
		
		HIES,
		MALARIA,

		ACUTE,
		
		IMMUNE,
		
		HYPERLIPIDEMIA,
		SOCIAL,
		DIABETES,
		BEVERAGES,
		ENDOTOXIN,
		HODGHES,
		STRAND,
		SU,
		;
		
		/**
		 * Trims and matches names ignoring case, covering all sixteen constants; a null name
		 * throws NullPointerException at trim.
		 */
		public static DataSet fromString(String name){
			name = name.trim();
			if(name.equalsIgnoreCase("PD"))
				return PD;
			if(name.equalsIgnoreCase("RUNNE"))
				return RUNNE;
			if(name.equalsIgnoreCase("BOROVECKI"))
				return BOROVECKI;
			if(name.equalsIgnoreCase("CROHN"))
				return CROHN;
			if(name.equalsIgnoreCase("HIES"))
				return HIES;
			if(name.equalsIgnoreCase("MALARIA"))
				return MALARIA;
			if(name.equalsIgnoreCase("ACUTE"))
				return ACUTE;
			if(name.equalsIgnoreCase("IMMUNE"))
				return IMMUNE;
			if(name.equalsIgnoreCase("SU"))
				return SU;
			if(name.equalsIgnoreCase("HYPERLIPIDEMIA"))
				return HYPERLIPIDEMIA;
			if(name.equalsIgnoreCase("SOCIAL"))
				return SOCIAL;
			if(name.equalsIgnoreCase("DIABETES"))
				return DIABETES;
			if(name.equalsIgnoreCase("BEVERAGES"))
				return BEVERAGES;
			if(name.equalsIgnoreCase("ENDOTOXIN"))
				return ENDOTOXIN;
			if(name.equalsIgnoreCase("HODGHES"))
				return HODGHES;
			if(name.equalsIgnoreCase("STRAND"))
				return STRAND;

			// Any other name, including an empty one, ends here with IllegalStateException.
			throw new IllegalStateException("Unrecognized dataset "+name);
		}	
	}
}
