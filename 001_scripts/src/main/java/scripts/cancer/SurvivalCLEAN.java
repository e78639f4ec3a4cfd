/*
 * Finds and compares dysregulated subnetworks of a human interaction network in gene-expression
 * datasets, alongside t-test, GiGA, jActiveModules and BioNet results. The static loaders read an
 * expression file, label each sample with a series (Good/Poor or study groups) and usually
 * log-transform it. collapseData then turns probe rows into Entrez gene rows, averages duplicates
 * and keeps only genes present in the network. Most entry points call init first, because
 * collapseData, prepareDiffs and module scoring read the shared im, domain and paths fields, and
 * prepareBitMat reads the diffs and setNames that prepareDiffs leaves behind. Results go to
 * analyzer sessions, tab-delimited files, PNG images and an HTML table, and main picks the entry
 * point from its first argument.
 */
package scripts.cancer;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter.FilterMethod;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingEntity;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingMethod;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer.ColorScaleLocation;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GiGAFinder;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;
import edu.mitetix.compbio.interaction.forms.MultipleStringSelectionDialog;
import edu.mitetix.compbio.interaction.operation.io.LoadSession;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.io.ExampleFileFilter;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.pathway.WeightedEnrichmentAnalysis;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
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
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFileChooser;

import scripts.ScriptBase;
import scripts.matisse.ConfidenceMatisse;
import scripts.matisse.ConfidenceMatisse.BloodExpressionStudy;

public class SurvivalCLEAN extends ScriptBase
{
	/**
	 * Each constant carries a KEGG pathway name, a short publication label and a GEO accession,
	 * with null where none is set. keggname is used as the annotation-set name when modules are
	 * scored, and pubName and geo fill cells of the website table.
	 */
	public enum ExpDataset
	{
		RAPONI_LUNG(null, null, null), LARSEN_LUNG(null, null, null), HUMMEL_LYMPHOMA(null, null, null), HERSCHKOWITZ_MAMMARY(null, null, null), ASGHARZADEH_NEUROBLASTOMA(null, null, null), PHILLIPS_GLIOMA(null, null, null), SON_ADENO(null, null, null), SON_SCC(null, null, null), WANG_BREAST(null, null, null), VANDEVIJVER_BREAST(
				null, null, null), HODGES_HD("Huntington's disease", "HD", "GSE3790"), EWING(null, null, null), MOOTHA_DM2("Type II diabetes mellitus", null, null), CROHN_BLOOD(null, null, null), SOJIA_BLOOD(null, null, null), SLE_BLOOD("Systemic lupus erythematosus", "SLE", "GSE8650"), PD_BLOOD(null, "PD", null), SUN_GLIOBLASTOMA(
				"Pathways in cancer", "SUN-GLIOBLASTOMA", "GSE4290"), SUM_ASTROCYTOMA("Pathways in cancer", "SUN-ASTROCYTOMA", "GSE4290"), SUM_OLIGODENDROGLIOMA("Pathways in cancer",
				"SUN-OLIGODENDROGLIOMA", "GSE4290"), ESTILO_TONGUE("Pathways in cancer", "ESTILO-OTSCC", "GSE13601"), ZHOU_TONGUE("Pathways in cancer", "YE-OTSCC", "GSE9844"), MORAN_PD(
				"Parkinson's disease", "MORAN-PD", "GSE8397"), LESNICK_PD("Parkinson's disease", "LESNICK-PD", "GSE7621"), ASTHMA("Asthma", "ASTHMA", "GSE4302"), LIANG_ALZHEIMER(
				"Alzheimer's disease", "AD", "GSE5281"), PYLORI_INFECTION("Epithelial cell signaling in Helicobacter pylori infection", "PYLORI", "GSE5081"), BADEA_PANCREATIC("Pathways in cancer",
				null, null);
		
		/**
		 * Returns the twelve datasets that buildWebsite and compareAll loop over. Each of them has
		 * all three of keggname, pubName and geo set, so those loops can put them straight into
		 * annotation lookups and table cells.
		 */
		public static ExpDataset[] actualValues()
		{
			return new ExpDataset[] { HODGES_HD, SLE_BLOOD, SUN_GLIOBLASTOMA, SUM_ASTROCYTOMA, SUM_OLIGODENDROGLIOMA, ESTILO_TONGUE, ZHOU_TONGUE, MORAN_PD, LESNICK_PD, ASTHMA, LIANG_ALZHEIMER,
					PYLORI_INFECTION };
		}
		
		/**
		 * Passed to getAnnotationSet on the "KEGG Pathways" database, so it has to match a pathway
		 * title there for scoring to find a set.
		 */
		public String	keggname;
		public String	pubName;
		public String	geo;
		
		ExpDataset(String name, String pubName, String geo)
		{
			this.keggname = name;
			this.pubName = pubName;
			this.geo = geo;
		}
	}
	
	/**
	 * Dispatches to the loader for one dataset. Several constants share a loader: the three
	 * brain-tumour constants all read the same matrix and differ only in the series names
	 * getSeriesNames returns for them. The blood studies come from ConfidenceMatisse with their
	 * series attached.
	 */
	public static ExtendedDataMatrix loadDataset(ExpDataset dataset) throws IOException
	{
		switch (dataset)
		{
			case RAPONI_LUNG:
				return loadRaponiLung();
			case LARSEN_LUNG:
				return loadLarsenLung();
			case HERSCHKOWITZ_MAMMARY:
				return loadHerschkowitzMammary();
			case ASGHARZADEH_NEUROBLASTOMA:
				return loadAsgharzadehNeuroblastoma();
			case PHILLIPS_GLIOMA:
				return loadPhillipsGlioma();
			case SON_ADENO:
				return loadSonAdeno();
			case SON_SCC:
				return loadSonSCC();
			case WANG_BREAST:
				return loadWangBreast();
			case VANDEVIJVER_BREAST:
				return loadVanDeVijverBreast();
			case HODGES_HD:
				return loadHodgesHD();
			case EWING:
				return loadEWING();
			case MOOTHA_DM2:
				return loadMoothaDM2();
			case CROHN_BLOOD:
				return ConfidenceMatisse.loadExpressionWithSeries(ConfidenceMatisse.BloodExpressionStudy.CROHN, false);
			case SOJIA_BLOOD:
				return ConfidenceMatisse.loadExpressionWithSeries(BloodExpressionStudy.SOJIA, false);
			case SLE_BLOOD:
				return ConfidenceMatisse.loadExpressionWithSeries(BloodExpressionStudy.SOJIA, false);
			case PD_BLOOD:
				return ConfidenceMatisse.loadExpressionWithSeries(BloodExpressionStudy.PD, false);
			case SUN_GLIOBLASTOMA:
			case SUM_ASTROCYTOMA:
			case SUM_OLIGODENDROGLIOMA:
				return loadSunBrain();
			case ESTILO_TONGUE:
				return loadEstiloTongue();
			case ZHOU_TONGUE:
				return loadZhouTongue();
			case MORAN_PD:
				return loadMoranPD();
			case LESNICK_PD:
				return loadLesnickPD();
			case ASTHMA:
				return loadAsthma();
			case LIANG_ALZHEIMER:
				return loadLiangAlzheimer();
			case PYLORI_INFECTION:
				return loadPylori();
			case BADEA_PANCREATIC:
				return loadBadeaPancreatic();
		}
		// Reached by any constant without a case above, such as HUMMEL_LYMPHOMA.
		throw new IllegalStateException("Unsupported dataset " + dataset);
	}
	
	/**
	 * Tells collapseData and the conversion steps which probe identifier space the dataset's rows
	 * use, so they can be mapped to Entrez gene ids.
	 */
	public static IdentifierType getIdentifierType(ExpDataset dataset)
	{
		switch (dataset)
		{
			case RAPONI_LUNG:
			case SON_ADENO:
			case SON_SCC:
			case EWING:
			case SUN_GLIOBLASTOMA:
			case SUM_ASTROCYTOMA:
			case SUM_OLIGODENDROGLIOMA:
			case ZHOU_TONGUE:
			case LESNICK_PD:
			case ASTHMA:
			case LIANG_ALZHEIMER:
			case PYLORI_INFECTION:
			case BADEA_PANCREATIC:
				return IdentifierType.AFFYMETRIX_HG_U133_PLUS_2;
			case LARSEN_LUNG:
			case HERSCHKOWITZ_MAMMARY:
			case VANDEVIJVER_BREAST:
				// These loaders already put gene-level ids or symbols on their rows, so null makes
				// collapseData skip the symbol conversion and collapse on the symbols the rows
				// already carry.
				return null;
			case ASGHARZADEH_NEUROBLASTOMA:
			case PHILLIPS_GLIOMA:
			case WANG_BREAST:
			case HODGES_HD:
			case MOOTHA_DM2:
			case CROHN_BLOOD:
			case SOJIA_BLOOD:
			case SLE_BLOOD:
			case PD_BLOOD:
			case MORAN_PD:
				return IdentifierType.AFFYMETRIX_HG_U133_V2;
			case ESTILO_TONGUE:
				return IdentifierType.AFFYMETRIX_HG_U95_V2;
				
		}
		throw new IllegalStateException("Unsupported dataset: " + dataset.toString());
	}
	
	/**
	 * Index 0 is the name of the series list to activate, index 1 is the reference series (control
	 * or good outcome) and index 2 is the case series (disease or poor outcome). Every caller in
	 * this class reads the array in that order.
	 */
	public static String[] getSeriesNames(ExpDataset dataset)
	{
		switch (dataset)
		{
			case RAPONI_LUNG:
			case LARSEN_LUNG:
			case HERSCHKOWITZ_MAMMARY:
			case ASGHARZADEH_NEUROBLASTOMA:
			case PHILLIPS_GLIOMA:
			case SON_ADENO:
			case SON_SCC:
			case WANG_BREAST:
			case VANDEVIJVER_BREAST:
			case HODGES_HD:
			case EWING:
			case MOOTHA_DM2:
				return new String[] { "Default series", "Good", "Poor" };
			case CROHN_BLOOD:
				return new String[] { "Disease", "Normal subject", "Crohn's Disease subject" };
			case SOJIA_BLOOD:
				return new String[] { "Illness", "Healthy", "JIA Systemic Onset" };
			case SLE_BLOOD:
				return new String[] { "Illness", "Healthy", "SLE" };
			case PD_BLOOD:
				return new String[] { "Group", "control", "PD" };
			case SUN_GLIOBLASTOMA:
				return new String[] { "Default series", "none", "glioblastoma" };
			case SUM_ASTROCYTOMA:
				return new String[] { "Default series", "none", "astrocytoma" };
			case SUM_OLIGODENDROGLIOMA:
				return new String[] { "Default series", "none", "oligodendroglioma" };
			case ESTILO_TONGUE:
				return new String[] { "Default series", "Normal", "Tumor" };
			case ZHOU_TONGUE:
				return new String[] { "Default series", "Control", "SCC" };
			case MORAN_PD:
				return new String[] { "Default series", "Control", "PD" };
			case LESNICK_PD:
				return new String[] { "Default series", "Old Control", "Parkinson's Disease" };
			case ASTHMA:
				return new String[] { "Default series", "Healthy control", "Asthmatic at baseline" };
			case LIANG_ALZHEIMER:
				return new String[] { "Default series", "normal hippocampus", "Alzheimer's Disease hippocampus" };
			case PYLORI_INFECTION:
				return new String[] { "Default series", "HP- erosive gastritis, non-erosive site", "HP+ erosive gastritis, non-erosive site" };
			case BADEA_PANCREATIC:
				return new String[] { "Default series", "normal", "tumor" };
		}
		throw new IllegalStateException("Unsupported dataset: " + dataset.toString());
	}
	
	/**
	 * LOGGED_OLIGOS is never returned by getDataSetType.
	 */
	static enum DataSetType
	{
		CDNA, LOGGED_OLIGOS, OLIGOS
	}
	
	/**
	 * Only compareTTests reads this, where OLIGOS adds a fold-ratio filter. Constants without a
	 * case, such as the blood studies, fall through to the exception.
	 */
	public DataSetType getDataSetType(ExpDataset dataset)
	{
		switch (dataset)
		{
			case RAPONI_LUNG:
			case SON_ADENO:
			case SON_SCC:
			case SUN_GLIOBLASTOMA:
			case SUM_ASTROCYTOMA:
			case SUM_OLIGODENDROGLIOMA:
			case ESTILO_TONGUE:
			case ZHOU_TONGUE:
			case MORAN_PD:
			case LESNICK_PD:
			case ASTHMA:
				return DataSetType.OLIGOS;
			case LARSEN_LUNG:
			case HERSCHKOWITZ_MAMMARY:
			case VANDEVIJVER_BREAST:
				return DataSetType.CDNA;
			case ASGHARZADEH_NEUROBLASTOMA:
			case PHILLIPS_GLIOMA:
			case WANG_BREAST:
			case HODGES_HD:
			case MOOTHA_DM2:
				return DataSetType.OLIGOS;
		}
		throw new IllegalStateException("Unsupported dataset: " + dataset.toString());
	}
	
	/**
	 * Shared analysis state. init fills species, domain and im, and session-loading methods
	 * replace them with the objects stored in the session.
	 */
	public Species											species		= TaxonomyUniverse.getHuman();
	public NCBIGeneDB										domain		= null;
	/**
	 * The interaction network. collapseData and prepareDiffs call im.getIdentifiers(), so init (or
	 * a session load) must run before either of them.
	 */
	public InteractionMap									im			= null;
	
	/**
	 * Annotation databases, set by the methods that score modules and read by getDiseasedPathways
	 * and computeFDREnrichments.
	 */
	AnnotationDBManager										paths		= null;
	
	/**
	 * Pathway titles that getDiseasedPathways looks up in the KEGG database. Titles missing from
	 * the loaded database are skipped there, not reported.
	 */
	public final static String[] keggDiseasePathways = { "Pathways in cancer", "Asthma", "Systemic lupus erythematosus", "Autoimmune thyroid disease", "Allograft rejection",
			"Graft-versus-host disease", "Primary immunodeficiency", "Alzheimer's disease", "Parkinson's disease", "Amyotrophic lateral sclerosis (ALS)", "Huntington's disease", "Prion diseases",
			"Type I diabetes mellitus", "Type II diabetes mellitus", "Maturity onset diabetes of the young", "Vibrio cholerae infection", "Vibrio cholerae pathogenic cycle",
			"Epithelial cell signaling in Helicobacter pylori infection", "Pathogenic Escherichia coli infection" };
			
			
	/**
	 * Loads the human gene database and the stored network, then reindexes the interactors before
	 * anything reads them.
	 */
	public void init() throws IOException
	{
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);
		im = readInteractionMap("hsaIM_050608.bin");
		im.reindexInteractors();
		System.out.println("Network size : " + im.sizeInteractors() + " nodes and " + im.sizeInteractions() + " edges");
	}
	
	/**
	 * Converts a probe-level matrix to one row per gene that is also in the network. With a
	 * non-null idType the probe symbols are replaced by Entrez ids first. For example, two probes
	 * that both map to one gene become a single row whose values are the average of the two
	 * profiles.
	 */
	public ExtendedDataMatrix collapseData(ExtendedDataMatrix mat, IdentifierType idType) throws IOException
	{
		if (idType != null)
		{
			// Clears the old symbols first so probes with no Entrez mapping keep no stale symbol
			// to be collapsed on.
			mat.clearSymbols();
			mat.obtainSymbols(StandardIdentifierConversions.getConversion(species, idType, IdentifierType.ENTREZ_GENE));
		}
		
		MatrixCollapsor collapsor = new MatrixCollapsor(CollapsingMethod.PROFILE_AVERAGE);
		mat = collapsor.collapseBySymbol(mat);
		// Drops genes absent from im, so later steps only see rows that can become network nodes.
		return filterData(mat, im.getIdentifiers());
	}
	
	/**
	 * diffs[k] is the set of gene ids dysregulated in the k-th column of the p-value matrix, and
	 * setNames.get(k) is its title. prepareDiffs fills both, and prepareBitMat, findSubnetworks
	 * and loadSession read them by index.
	 */
	Set<String>[]					diffs		= null;
	AbstractList<String>	setNames	= null;
	
	/**
	 * Builds a p-value matrix and a ratio matrix comparing ser2 (case) with ser1 (reference) and
	 * derives one dysregulated-gene set per p-value column. The returned array holds the p-value
	 * matrix at index 0 and the ratio matrix at index 1. The diffs and setNames fields are
	 * replaced on each call.
	 */
	public ExtendedDataMatrix[] prepareDiffs(ExtendedDataMatrix expData, DysregulationDirection dir, IdentifierType idType, Set<String> filter, float dysThres, float dysRatio, String serList,
			String ser1, String ser2) throws IOException
	{
		expData.setActiveSeriesList(serList);
		
		// The case series is passed before the reference series, so the direction in dir is read
		// relative to the case samples.
		ExtendedDataMatrix[] mats = DegasFinder.buildPValAndRatioMats(expData, ser2, ser1, dir);
		
		Map<String, String> conversion = null;
		
		// A conversion map is needed only when rows are not already Entrez ids. For collapsed data
		// callers pass ENTREZ_GENE, which leaves it null.
		if ((idType != null) && (idType != IdentifierType.ENTREZ_GENE))
		{
			conversion = StandardIdentifierConversions.getConversion(species, idType, IdentifierType.ENTREZ_GENE);
		}
		
		// One slot per p-value column. DegasFinder.prepareDiffs fills the slots and appends the
		// matching names to setNames in the same order.
		diffs = new HashSet[mats[0].sizeConditions()];
		setNames = new ArrayList<String>();
		DegasFinder.prepareDiffs(mats[0], mats[1], diffs, setNames, 0, new ProgressManager(true), dysThres, dysRatio, conversion, im.getIdentifiers());
		return mats;
	}
	
	/**
	 * Set by prepareBitMat. loadSession adds it to the viewer.
	 */
	ExtendedDataMatrix	bitMat		= null;
	int[]							multiCoverVec		= null;
	int[]							lastBestCover		= null;
	
	/**
	 * For each probe id of unifiedPValues, builds a bit vector with bit k on when that id is in
	 * diffs[k], and adds the same pattern to bitMat as a row. Needs prepareDiffs to have run,
	 * since it reads diffs and setNames. With three sets and an id only in diffs[1], the row is
	 * [0, 5, 0] and only bit 1 is on.
	 */
	public Map<String, SmartBitVec> prepareBitMat(ExtendedDataMatrix unifiedPValues)
	{
		bitMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Post-loading binary");
		
		String[] nameArr = new String[setNames.size()];
		setNames.toArray(nameArr);
		
		bitMat.setConditionTitles(nameArr);
		
		String id = null;
		SmartBitVec vec = null;
		float[] fVec = null;
		Map<String, SmartBitVec> vecMap = new HashMap<String, SmartBitVec>();
		
		for (Iterator<String> iter = unifiedPValues.getProbeIds().iterator(); iter.hasNext();)
		{
			id = iter.next();
			
			vec = new SmartBitVec(setNames.size());
			fVec = new float[setNames.size()];
			
			for (int k = 0; k < setNames.size(); k++)
			{
				if (diffs[k].contains(id))
				{
					vec.turnBitOn(k);
					// Membership is stored as 5.0 in the float matrix. Any value that differs from
					// 0 would mark it, and 5.0 is what the rows hold.
					fVec[k] = 5.0f;
				}
			}
			
			bitMat.addRow(id, id, fVec);
			vecMap.put(id, vec);
		}
		
		// Symbols come from the gene database, so the rows, whose ids are gene ids, display gene
		// names.
		bitMat.obtainSymbols(domain);
		
		return vecMap;
	}
	
	/**
	 * Formats an int array as a bracketed list, for example {3, 1, 4} gives "[3, 1, 4]". A null
	 * array gives the text "null".
	 */
	public static String generateString(int[] cover)
	{
		if (cover == null) return "null";
		StringBuffer out = new StringBuffer("[" + String.valueOf(cover[0]));
		for (int k = 1; k < cover.length; k++)
		{
			out.append(", ");
			out.append(cover[k]);
		}
		out.append(']');
		return out.toString();
	}
	
	// GSE4573
	public static ExtendedDataMatrix loadRaponiLung() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Lung/GSE4573.txt.gz", expData, false, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		// LOADING CHARACTERISTICS
		String[][] characteristics = OutputUtilities.readStringTable(getRoot() + "expression/hsa/Cancer/Lung/GSE4573_characteristics.txt", true);
		
		String cond;
		int ind;
		String[] sers = new String[expData.sizeConditions()];
		float survival;
		Map<String, Integer> sample2ind = new HashMap<String, Integer>();
		
		// Characteristics rows are matched to conditions by the trimmed sample name in column 0,
		// not by position.
		for (int k = 0; k < characteristics.length; k++)
			sample2ind.put(characteristics[k][0].trim(), k);
		
		for (int k = 0; k < expData.sizeConditions(); k++)
		{
			cond = expData.getConditionTitle(k).trim();
			// A sample in the matrix with no characteristics row stops the load.
			if (!sample2ind.containsKey(cond)) throw new IllegalStateException("Unable to find characteristics for " + cond);
			ind = sample2ind.get(cond);
			survival = Float.parseFloat(characteristics[ind][5]);
			// Column 5 holds survival, and values under 36 mark the sample Poor. For example 30
			// gives Poor, and 36 or 48 give Good.
			sers[k] = (survival < 36) ? "Poor" : "Good";
		}
		
		expData.setConditionSeries(sers);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Reads a cDNA matrix, maps its probes to genes from a probe-to-gene file and labels
	 * characteristics rows 0 to 55 by column 12 with threshold 24. It is not log-transformed here.
	 */
	public static ExtendedDataMatrix loadHerschkowitzMammary() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Mammary/GSE3165.txt.gz", expData, false, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		// Gene symbols are attached here, which is why getIdentifierType returns null for this
		// dataset and collapseData collapses on these symbols as they stand.
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "expression/hsa/Cancer/Mammary/GPL887_probe2gene.txt"));
		
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Mammary/GSE3165_characteristics.txt", 12, 24, 0, 55);
		
		return expData;
	}
	
	/**
	 * Labels every characteristics row by column 2 against threshold 1, then log-transforms.
	 */
	public static ExtendedDataMatrix loadAsgharzadehNeuroblastoma() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Neuroblastoma/GSE3446.txt.gz", expData, false, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Neuroblastoma/GSE3446_characteristics.txt", 2, 1, 0, expData.sizeConditions());
		
		logTransform(expData);
		
		return expData;
	}
	
	/**
	 * Keeps only caudate samples from set A, labelling controls Good and all others Poor. The
	 * characteristics table is read by row position, so row k must describe condition k.
	 */
	public static ExtendedDataMatrix loadHodgesHD() throws IOException
	{
		ExtendedDataMatrix hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Hodges");
		loadDataSimple(getRoot() + "expression/hsa/HD/Hodges06_SetAOnly.txt.gz", hodges, true, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hodges);
		// The floor and ceiling bounds are applied before the log transform at the end, so they
		// act on the raw values.
		mdn.setFloorCeiling(30, 30000);
		
		String[][] hodgesAttribs = OutputUtilities.readStringTable(getRoot() + "expression/hsa/HD/Hodges06_characteristics_Aonly.txt", true);
		
		String[] series = new String[hodges.sizeConditions()];
		Set<String> condFilter = new HashSet<String>();
		AbstractList<Integer> order = new ArrayList<Integer>();
		int controlCount = 0;
		
		// Conditions that fail the test keep a null series and are left out of condFilter, so the
		// filter below removes them.
		for (int k = 0; k < hodges.sizeConditions(); k++)
		{
			if (hodgesAttribs[k][12].equals("Caudate") && hodgesAttribs[k][1].equals("A"))
			{
				if (hodgesAttribs[k][13].equals("control"))
				{
					series[k] = "Good";
					order.add(-1);
					controlCount++;
				}
				else
				{
					order.add(1);
					series[k] = "Poor";
				}
				// Collected by title because MatrixDataFilter selects conditions by title.
				condFilter.add(hodges.getConditionTitle(k));
			}
		}
		hodges.setConditionSeries(series);
		
		// The series are set before filtering, so each kept condition carries its label into the
		// filtered matrix.
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setConditionFilter(condFilter);
		hodges = mdf.filter(hodges);
		
		logTransform(hodges);
		return hodges;
	}
	
	/**
	 * Oligo data not logged on input. Characteristics rows 0 to 78 are labelled by column 4 with
	 * threshold 102 before the log transform.
	 */
	public static ExtendedDataMatrix loadPhillipsGlioma() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Glioma/GSE4271.txt.gz", false, false);
		
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Glioma/GSE4271_characteristics.txt", 4, 102, 0, 78);
		
		logTransform(expData);
		
		return expData;
	}
	
	// GSE8894
	public static ExtendedDataMatrix loadSonAdeno() throws IOException
	{
		// Labels only characteristics rows 0 to 61. loadSonSCC reads the same files from row 62
		// on.
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Lung/GSE8894.txt.gz", false, true);
		
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Lung/GSE8894_characteristics.txt", 5, 36, 0, 61);
		
		logTransform(expData);
		
		return expData;
	}
	
	/**
	 * Assigns no series here. Any series that callers look up come from what loadDataSimple read
	 * from the file.
	 */
	public static ExtendedDataMatrix loadSunBrain() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Brain/GSE4290.txt.gz", false, false);
		
		logTransform(expData);
		
		return expData;
	}
	
	/**
	 * Input flagged as already logged, so loadOligos applies normalizePow(2) before the floor and
	 * ceiling and log transform.
	 */
	public static ExtendedDataMatrix loadMoranPD() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Parkinson/GSE8397.txt.gz", false, true);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Same handling as loadMoranPD: logged input, power step, then log transform.
	 */
	public static ExtendedDataMatrix loadBadeaPancreatic() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Pancreatic/GSE15471.txt.gz", false, true);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Input not flagged as logged, so no power step runs before the floor and ceiling.
	 */
	public static ExtendedDataMatrix loadLesnickPD() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Parkinson/GSE7621.txt.gz", false, false);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Input flagged as logged, handled like loadMoranPD.
	 */
	public static ExtendedDataMatrix loadAsthma() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Asthma/GSE4302.txt.gz", false, true);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Input not flagged as logged, handled like loadLesnickPD.
	 */
	public static ExtendedDataMatrix loadLiangAlzheimer() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Alzheimer/GSE5281.txt.gz", false, false);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Input not flagged as logged, handled like loadLesnickPD.
	 */
	public static ExtendedDataMatrix loadPylori() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Pylori/GSE5081.txt.gz", false, false);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Input not flagged as logged. The rows are HG-U95 probes per getIdentifierType.
	 */
	public static ExtendedDataMatrix loadEstiloTongue() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Tongue/GSE13601.txt.gz", false, false);
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Input flagged as logged, handled like loadMoranPD.
	 */
	public static ExtendedDataMatrix loadZhouTongue() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Tongue/GSE9844.txt.gz", false, true);
		logTransform(expData);
		return expData;
	}
	
	public static ExtendedDataMatrix loadSonSCC() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Lung/GSE8894.txt.gz", false, true);
		
		// Reads the same matrix and characteristics file as loadSonAdeno, but labels only rows 62
		// to the end. loadSonAdeno labels rows 0 to 61. Conditions outside the slice have no
		// series.
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Lung/GSE8894_characteristics.txt", 5, 36, 62, expData.sizeConditions());
		
		logTransform(expData);
		
		return expData;
	}
	
	/**
	 * Labels every characteristics row by column 2 with threshold 60, then log-transforms.
	 */
	public static ExtendedDataMatrix loadWangBreast() throws IOException
	{
		ExtendedDataMatrix expData = loadOligos(getRoot() + "expression/hsa/Cancer/Breast/Wang05.txt.gz", false, false);
		
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Breast/Wang05_characteristics.txt", 2, 60, 0, expData.sizeConditions());
		
		logTransform(expData);
		return expData;
	}
	
	/**
	 * Maps cDNA probes to genes from its own mapping file, collapses duplicates, filters by value
	 * and then labels samples. It applies no log transform.
	 */
	public static ExtendedDataMatrix loadVanDeVijverBreast() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Breast/VanDeVijver02.txt.gz", expData, false, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		// An empty load stops here, before the collapse can turn it into a silently empty result.
		if (expData.sizeProbes() == 0) throw new IllegalStateException("Unable to load dataset!");
		
		// Clears file symbols so that only the mapped gene ids drive the collapse.
		expData.clearSymbols();
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "expression/hsa/Cancer/Breast/VanDeVijver02_probe2gene.txt"));
		MatrixCollapsor collapsor = new MatrixCollapsor(CollapsingMethod.PROFILE_AVERAGE);
		expData = collapsor.collapseBySymbol(expData);
		
		if (expData.sizeProbes() == 0) throw new IllegalStateException("Collapsed dataste is empty!");
		
		// MatrixDataValuesFilter runs in threshold mode on absolute values with 0.5 as the limit.
		// It is applied after the collapse, so it sees averaged profiles.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, 0.5f);
		expData = mdvf.filter(expData);
		
		// Column 7 with threshold 5, over all rows.
		updateSeries(expData, getRoot() + "expression/hsa/Cancer/Breast/VanDeVijver02_characteristics.txt", 7, 5, 0, expData.sizeConditions());
		return expData;
	}
	
	/**
	 * Shared loader for oligo arrays. When dataLogged is true, normalizePow(2) runs first, so the
	 * floor of 30 and ceiling of 30000 act on its output rather than on the file values.
	 */
	public static ExtendedDataMatrix loadOligos(String filename, boolean containsSymbol, boolean dataLogged) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, expData, containsSymbol, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		
		// Skipped for files flagged as not logged, where the values are used as read.
		if (dataLogged)
			mdn.normalizePow(2);
		
		// Applied in every case, after the optional power step.
		mdn.setFloorCeiling(30, 30000);
		return expData;
	}
	
	/**
	 * Reads a symbol-bearing matrix and labels each sample from column 3 of the description file.
	 * DM2 gives Poor, NGT gives Good and any other type gives Other.
	 */
	public static ExtendedDataMatrix loadMoothaDM2() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/DM2/mootha.txt.gz", expData, true, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// Power step, then floor and ceiling, then the log transform at the end. This is the same
		// order loadOligos uses for logged input.
		mdn.normalizePow(2);
		mdn.setFloorCeiling(30, 30000);
		
		String[][] characteristics = OutputUtilities.readStringTable(getRoot() + "expression/hsa/DM2/mootha.desc.txt", true);
		String[] sers = new String[expData.sizeConditions()];
		
		Map<String, Integer> sample2ind = new HashMap<String, Integer>();
		for (int k = 0; k < characteristics.length; k++)
			sample2ind.put(characteristics[k][0].trim(), k);
		
		String cond;
		int ind;
		String type;
		
		for (int k = 0; k < expData.sizeConditions(); k++)
		{
			cond = expData.getConditionTitle(k).trim();
			if (!sample2ind.containsKey(cond)) throw new IllegalStateException("Unable to find characteristics for " + cond);
			ind = sample2ind.get(cond);
			
			// The description row is found by trimmed sample name, so a sample missing from the
			// file throws above instead of being mislabelled.
			type = characteristics[ind][3];
			if (type.equals("DM2"))
				sers[k] = "Poor";
			else if (type.equals("NGT"))
				sers[k] = "Good";
			else
				sers[k] = "Other";
		}
		
		expData.setConditionSeries(sers);
		logTransform(expData);
		
		return expData;
	}
	
	/**
	 * Builds a gene-level matrix from a probe matrix through two mapping files, then labels it.
	 * The returned matrix is transData, not expData.
	 */
	public static ExtendedDataMatrix loadLarsenLung() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Lung/GSE5123.txt.gz", expData, false, EstimationMethod.ZERO_ESTIMATION, false, CompressionType.GZIP);
		
		// Probes are mapped to GenBank accessions, which are then mapped to genes
		Map<String, String> probe2gen = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/Cancer/Lung/GPL38772GenBank.txt");
		Map<String, String> gen2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/GenomicRefSeq2Gene.txt");
		
		ExtendedDataMatrix transData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Condition titles are copied so that updateSeries can match them against the
		// characteristics file.
		transData.setConditionTitles(expData.getConditionTitles());
		
		String probe;
		String gene;
		String gens;
		float[] prof;
		for (int k = 0; k < expData.sizeProbes(); k++)
		{
			probe = expData.getProbeId(k);
			gens = probe2gen.get(probe);
			// Probes with no GenBank mapping contribute no row.
			if (gens == null) continue;
			
			prof = expData.getDataRow(k);
			
			// A probe listing several accessions adds one row per accession that resolves to a
			// gene. For example "A1, A2", with both resolving to gene G, adds two rows with id G.
			for (String genBank : probe2gen.get(probe).split(","))
			{
				gene = gen2gene.get(genBank.trim());
				if (gene != null) transData.addRow(gene.trim(), gene.trim(), prof);
			}
		}
		MatrixCollapsor collapsor = new MatrixCollapsor(CollapsingMethod.PROFILE_AVERAGE);
		// Rows sharing an id are averaged, so the two G rows from the example become one.
		transData = collapsor.collapse(transData, CollapsingEntity.COLLAPSE_BY_PROBE);
		
		// Column 6 with threshold 36. The row range ends at the condition count, which is the same
		// for expData and transData since their titles were copied.
		updateSeries(transData, getRoot() + "expression/hsa/Cancer/Lung/GSE5123_characteristics.txt", 6, 36, 0, expData.sizeConditions());
		return transData;
	}
	
	/**
	 * Sets each condition's series from a numeric column of a characteristics file. Values below
	 * survivalThres give Poor and the rest give Good. Only characteristics rows from fromChar to
	 * toChar, both inclusive, are labelled, and the others leave a null series. For example, with
	 * threshold 36, "24.5" gives Poor and "36" gives Good.
	 */
	public static void updateSeries(ExtendedDataMatrix expData, String characteristicsFile, int col, float survivalThres, int fromChar, int toChar) throws IOException
	{
		String[][] characteristics = OutputUtilities.readStringTable(characteristicsFile, true);
		
		String cond;
		int ind;
		String survVal;
		float survival;
		String[] sers = new String[expData.sizeConditions()];
		Map<String, Integer> sample2ind = new HashMap<String, Integer>();
		
		// Indexes rows by trimmed sample name. If a name repeats, the later row wins.
		for (int k = 0; k < characteristics.length; k++)
			sample2ind.put(characteristics[k][0].trim(), k);
			
		for (int k = 0; k < expData.sizeConditions(); k++)
		{
			cond = expData.getConditionTitle(k).trim();
			// Every condition must have a characteristics row, even ones outside the row range.
			if (!sample2ind.containsKey(cond))
			{
				throw new IllegalStateException("Unable to find characteristics for " + cond);
			}
			ind = sample2ind.get(cond);
			
			// The range is tested on the characteristics row index, not on the condition index.
			if ((ind < fromChar) || (ind > toChar)) continue;
			
			// Short rows, null cells and empty cells leave the series null instead of failing.
			if (col < characteristics[ind].length)
			{
				survVal = characteristics[ind][col];
				if (survVal == null) continue;
				if (survVal.equals("")) continue;
			}
			else
			{
				continue;
			}
			survival = Float.NaN;
			try
			{
				// A cell that does not parse as a float is caught below and leaves the series
				// null.
				survival = Float.parseFloat(survVal);
				sers[k] = (survival < survivalThres) ? "Poor" : "Good";
			}
			catch (Exception exp)
			{}
		}
		
		// Replaces all series, so conditions skipped above end up with null.
		expData.setConditionSeries(sers);
	}
	
	/**
	 * Relabels the series read from the file: MET becomes Poor and everything else Good.
	 */
	public static ExtendedDataMatrix loadEWING() throws IOException
	{
		ExtendedDataMatrix ewing = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "EWING");
		// The fifth argument is true here, unlike the other loaders, and the relabelling below
		// reads the series the load leaves on the matrix.
		loadDataSimple(getRoot() + "expression/hsa/EWING/ratios.txt.gz", ewing, false, EstimationMethod.ZERO_ESTIMATION, true, CompressionType.GZIP);
		
		String[] sers = new String[ewing.sizeConditions()];
		// Reads each existing series. A condition with no series would fail on the equals call.
		for (int k = 0; k < sers.length; k++)
			sers[k] = (ewing.getConditionSeries(k).equals("MET")) ? "Poor" : "Good";
			
		ewing.setConditionSeries(sers);
		System.out.println("EWING matrix has " + ewing.sizeProbes() + " probes and " + ewing.sizeConditions() + " conditions!");
		logTransform(ewing);
		
		return ewing;
	}
	
	/**
	 * Prints counts and average expression per dysregulated set for one dataset, without opening a
	 * viewer. At least five samples are required in each of the case and reference series.
	 */
	public void countDiffsNoGui(ExpDataset dataset, DysregulationDirection dir, float dysThres, float dysRatio) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		collapsed.setConditionSeries(expData.getAllConditionSeries(), serParams[0]);
		System.out.println(collapsed.sizeProbes() + " collapsed probes");
		if (collapsed.sizeProbes() == 0) System.err.println("Something wrong with the collapsing: no genes in the dataset");
		
		// Counts are taken on the collapsed matrix after its series are copied from expData under
		// the series-list name serParams[0].
		int poorSamples = collapsed.getSeriesIndicies(serParams[2]).length;
		int goodSamples = collapsed.getSeriesIndicies(serParams[1]).length;
		
		System.out.println(poorSamples + " poor samples");
		System.out.println(goodSamples + " good samples");
		
		// Fewer than five samples in either group stops the run before the per-column tests.
		if (poorSamples < 5) throw new IllegalStateException(poorSamples + " pooor samples");
		if (goodSamples < 5) throw new IllegalStateException(goodSamples + " good samples");
		
		prepareDiffs(collapsed, dir, IdentifierType.ENTREZ_GENE, im.getIdentifiers(), dysThres, dysRatio, serParams[0], serParams[1], serParams[2]);
		
		// This local map shadows the im field, so the modules below are built on a fresh map named
		// "-" and their interactors are created in it by getOrAddInteractors.
		InteractionMap im = new InteractionMap("-");
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(collapsed);
		System.out.println("Global average is:" + VecCalc.average(mda.getAverageProfile()));
		
		ModuleSet sm = new ModuleSet();
		
		// setNames and diffs are index-aligned, as prepareDiffs filled them.
		for (int i = 0; i < setNames.size(); i++)
		{
			System.out.println("Average expression in " + setNames.get(i) + " is:" + VecCalc.average(mda.getAverageProfile(diffs[i])));
			sm.addModule(new Module(setNames.get(i), im, im.getOrAddInteractors(diffs[i])));
		}
	}
	
	/**
	 * Same steps as countDiffsNoGui, then enrichment analysis and a viewer showing the modules and
	 * the ratio matrix.
	 */
	@SuppressWarnings("unused")
	public void countDiffs(ExpDataset dataset, DysregulationDirection dir, float dysThres, float dysRatio) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		collapsed.setConditionSeries(expData.getAllConditionSeries(), serParams[0]);
		System.out.println(collapsed.sizeProbes() + " collapsed probes");
		if (collapsed.sizeProbes() == 0) System.err.println("Something wrong with the collapsing: no genes in the dataset");
		
		int poorSamples = collapsed.getSeriesIndicies(serParams[2]).length;
		int goodSamples = collapsed.getSeriesIndicies(serParams[1]).length;
		
		System.out.println(poorSamples + " poor samples");
		System.out.println(goodSamples + " good samples");
		
		if (poorSamples < 5) throw new IllegalStateException(poorSamples + " pooor samples");
		if (goodSamples < 5) throw new IllegalStateException(goodSamples + " good samples");
		
		ExtendedDataMatrix[] mats = prepareDiffs(collapsed, dir, IdentifierType.ENTREZ_GENE, im.getIdentifiers(), dysThres, dysRatio, serParams[0], serParams[1], serParams[2]);
		
		InteractionMap im = new InteractionMap("-");
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(collapsed);
		System.out.println("Global average is:" + VecCalc.average(mda.getAverageProfile()));
		
		ModuleSet sm = new ModuleSet();
		
		for (int i = 0; i < setNames.size(); i++)
		{
			System.out.println("Average expression in " + setNames.get(i) + " is:" + VecCalc.average(mda.getAverageProfile(diffs[i])));
			sm.addModule(new Module(setNames.get(i), im, im.getOrAddInteractors(diffs[i])));
		}
		
		// Enrichment uses the collapsed genes as background, not the network.
		Set<String> bgSet = collapsed.getProbeIdsSet();
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		// Loads a separate gene database into a local, but stores the annotations in the paths
		// field.
		paths = initHumanAnnotations(domain);
		sm.computeEnrichments(paths, bgSet);
		im.obtainSymbols(domain);
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, collapsed, species, domain, paths, null, null, bgSet);
		applic.startViewer();
		mats[1].setName("Diff. mat");
		// The ratio matrix gets the power step before display. This alters mats[1] itself, which
		// prepareDiffs returned.
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(mats[1]);
		mdn.normalizePow(2);
		applic.addMatrixData(mats[1]);
	}
	
	// Writes the network, node map and p-value files and an R script for running BioNet on them
	public void prepareForBioNet(ExpDataset[] datasets, DysregulationDirection[] dirs) throws IOException
	{
		// Writes a network file, an index map and a p-value file for each dataset and direction,
		// plus one R script that reads them and runs BioNet. The R script names the same files, so
		// both must be kept in step.
		init();
		
		// One script file collects the commands for every dataset and direction and is closed only
		// after the loops.
		BufferedWriter bw = OutputUtilities.openOutput("degas/commands.r");
		
		for (ExpDataset dataset : datasets)
		{
			IdentifierType idType = getIdentifierType(dataset);
			ExtendedDataMatrix expData = loadDataset(dataset);
			String[] serParams = getSeriesNames(dataset);
			
			// The series list is activated before counting so the index lookups find the case and
			// reference samples.
			expData.setActiveSeriesList(serParams[0]);
			int poorSamples = expData.getSeriesIndicies(serParams[2]).length;
			int goodSamples = expData.getSeriesIndicies(serParams[1]).length;
			
			System.out.println(poorSamples + " poor samples");
			System.out.println(goodSamples + " good samples");
			
			for (DysregulationDirection dir : dirs)
			{
				TTestAnalysis.Direction ttaDir = null;
				// Maps the subnetwork direction to the t-test direction. EITHER becomes the
				// two-sided test.
				switch (dir)
				{
					case DOWN:
						ttaDir = TTestAnalysis.Direction.DOWN_REGULATED;
						break;
					case EITHER:
						ttaDir = TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED;
						break;
					case UP:
						ttaDir = TTestAnalysis.Direction.UP_REGULATED;
						break;
				}
				
				TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, ttaDir);
				
				// Collapsed again for each direction from the same expData. The second filterData
				// is redundant with collapseData but leaves the same rows.
				ExtendedDataMatrix collapsed = collapseData(expData, idType);
				collapsed = filterData(collapsed, im.getIdentifiers());
				// The 0.05 cutoff does not matter here, because only the per-gene p-values are
				// read back.
				tta.getDifferentiallyExpressed(collapsed, serParams[2], serParams[1], 0.05f);
				double[] pvals = tta.getPValues();
				
				// Gives each network gene present in the data a consecutive integer id in
				// first-seen order. For edges (A,B) and (B,C) in that order, A=0, B=1 and C=2, and
				// the net file gets "0 1" and "1 2".
				Map<String, Integer> reduce = new HashMap<String, Integer>();
				BufferedWriter bwNet = OutputUtilities.openOutput("degas/" + String.valueOf(dataset) + "." + dir.toString() + ".net.txt");
				BufferedWriter bwMap = OutputUtilities.openOutput("degas/" + String.valueOf(dataset) + "." + dir.toString() + ".map.txt");
				
				int count = 0;
				int ind1;
				int ind2;
				for (Interaction e : im.getEdges())
				{
					ind1 = -1;
					ind2 = -1;
					// Edges are kept only when both endpoints are among the collapsed genes, so
					// every id in the net file has a p-value.
					if (collapsed.getProbeIdsSet().contains(e.getSource().getIdentifier()) && collapsed.getProbeIdsSet().contains(e.getTarget().getIdentifier()))
					{
						if (!reduce.containsKey(e.getSource().getIdentifier()))
						{
							ind1 = count++;
							reduce.put(e.getSource().getIdentifier(), ind1);
							bwMap.write(ind1 + "\t" + e.getSource().getIdentifier() + "\n");
						}
						else
							ind1 = reduce.get(e.getSource().getIdentifier());
						
						if (!reduce.containsKey(e.getTarget().getIdentifier()))
						{
							ind2 = count++;
							reduce.put(e.getTarget().getIdentifier(), ind2);
							bwMap.write(ind2 + "\t" + e.getTarget().getIdentifier() + "\n");
						}
						else
							ind2 = reduce.get(e.getTarget().getIdentifier());
						
						bwNet.write(ind1 + "\t" + ind2 + "\n");
					}
				}
				
				BufferedWriter bwScore = OutputUtilities.openOutput("degas/" + String.valueOf(dataset) + "." + dir.toString() + ".score.txt");
				
				// pvals is indexed in collapsed probe order, which is why the index k picks the
				// matching p-value. Genes on no kept edge get no score line.
				for (int k = 0; k < collapsed.getProbeIds().size(); k++)
					if (reduce.containsKey(collapsed.getProbeId(k))) bwScore.write("\"" + reduce.get(collapsed.getProbeId(k)) + "\"\t" + (float) pvals[k] + "\n");
				
				bwNet.close();
				bwMap.close();
				bwScore.close();
				
				// The R commands use absolute paths to the files written above and score the nodes
				// at FDR 0.01 before runFastHeinz.
				bw.write("net2<-read.graph(\"C:/Users/researcher/workspace/Sysbio/degas/" + String.valueOf(dataset) + "." + dir.toString() + ".net.txt\", directed=FALSE)\n");
				bw.write("a <- read.table(\"C:/Users/researcher/workspace/Sysbio/degas/" + String.valueOf(dataset) + "." + dir.toString() + ".score.txt\")\n");
				bw.write("p.values<-a[,2]\n");
				bw.write("names(p.values)<-a[,1]\n");
				bw.write("bum <- fitBumModel(p.values, plot=FALSE)\n");
				bw.write("scores <- scoreNodes(network=net2, fb=bum, fdr=0.01)\n");
				bw.write("module <- runFastHeinz(network=net2, scores=scores)\n");
				bw.write("saveNetwork(module, name=\"output\",file=\"C:/Users/researcher/workspace/Sysbio/degas/bioNetRes." + String.valueOf(dataset) + "." + dir.toString() + ".txt\", type= \"net\")\n");
			}
		}
		bw.close();
		System.out.println("All done");
	}
	
	/**
	 * Ranks collapsed genes by t-test p-value, runs GiGA on that ranking to get a module of about
	 * moduleSize nodes, scores it against the dataset's KEGG pathway and saves a session.
	 * compareAll later looks this file up by the DEGAS best module's size, so moduleSize must
	 * match that size.
	 */
	public void findGiGA(ExpDataset dataset, DysregulationDirection dir, int moduleSize) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		
		int poorSamples = expData.getSeriesIndicies(serParams[2]).length;
		int goodSamples = expData.getSeriesIndicies(serParams[1]).length;
		
		System.out.println(poorSamples + " poor samples");
		System.out.println(goodSamples + " good samples");
		
		TTestAnalysis.Direction ttaDir = null;
		switch (dir)
		{
			case DOWN:
				ttaDir = TTestAnalysis.Direction.DOWN_REGULATED;
				break;
			case EITHER:
				ttaDir = TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED;
				break;
			case UP:
				ttaDir = TTestAnalysis.Direction.UP_REGULATED;
				break;
		}
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, ttaDir);
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		
		collapsed = filterData(collapsed, im.getIdentifiers());
		
		tta.getDifferentiallyExpressed(collapsed, serParams[2], serParams[1], 0.05f);
		double[] pvals = tta.getPValues();
		
		// The genes are listed in the order sortWithRanks returns for the p-values, and GiGA takes
		// that list as its ranking.
		int[] ranks = VecCalc.sortWithRanks(pvals);
		AbstractList<String> rankedList = new ArrayList<String>();
		for (int k = 0; k < ranks.length; k++)
			rankedList.add(collapsed.getProbeId(ranks[k]));
		
		ModuleSet sm = new ModuleSet("T-test");
		GiGAFinder giga = new GiGAFinder(rankedList, im);
		Set<Interactor> gigaSet = giga.executeGiGA(moduleSize);
		Module m = new Module("GiGA", im, gigaSet);
		sm.addModule(m);
		
		paths = initHumanAnnotations(domain);
		paths.restrictToGenes(im.getIdentifiers());
		
		// The biological score and pathway rank use the dataset's own KEGG set and the disease
		// pathways, so paths must be set and restricted to network genes just above.
		m.setAttribute("BiologicalScore", DegasFinder.scoreModuleHypergeometric(m.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), im));
		m.setAttribute("Pathway rank",
				DegasFinder.computePathwayRank(m.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), getDiseasedPathways(), im));
				
		SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] { sm }, im, expData, species, domain, paths, null, null, im.getIdentifiers());
		
		collapsed.setName("Collapsed data");
		applic.addMatrixData(collapsed);
		// The file name carries dataset, direction and moduleSize, which compareAll rebuilds to
		// find it.
		applic.saveSession("degas/7-16-2009/" + dataset.toString() + "_" + dir.toString() + "_" + moduleSize + "_giga.zip", new ProgressManager(false));
	}
	
	/**
	 * Reads jActiveModules output for one dataset and direction, scores each module against the
	 * KEGG set and saves a session that compareAll reads as the "_jam" file.
	 */
	public void findJAM(ExpDataset dataset, DysregulationDirection dir) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		collapsed = filterData(collapsed, im.getIdentifiers());
		
		ModuleSet sm = new ModuleSet("jActiveModules");
		// The input must already exist as degas/DATASET_DIRECTION.jam.
		sm.readJam("degas/" + dataset + "_" + dir + ".jam", im);
		
		paths = initHumanAnnotations(domain);
		paths.restrictToGenes(im.getIdentifiers());
		
		for (Module m : sm.getModules())
		{
			float score = DegasFinder.scoreModuleHypergeometric(m.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), im);
			
			m.setAttribute("BiologicalScore", score);
			m.setAttribute("Pathway rank",
					DegasFinder.computePathwayRank(m.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), getDiseasedPathways(), im));
		}
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] { sm }, im, expData, species, domain, paths, null, null, im.getIdentifiers());
		collapsed.setName("Collapsed data");
		applic.addMatrixData(collapsed);
		applic.saveSession("degas/7-16-2009/" + dataset.toString() + "_" + dir.toString() + "_jam.zip", new ProgressManager(false));
	}
	
	/**
	 * Reads BioNet output for one dataset and direction as a single module, scores it and saves
	 * the "_bionet" session that compareAll tries to read.
	 */
	public void findBioNet(ExpDataset dataset, DysregulationDirection dir) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		collapsed = filterData(collapsed, im.getIdentifiers());
		
		// The input name matches the output path written into the R script by prepareForBioNet,
		// without its ".txt" ending.
		ModuleSet sm = readBioNet("degas/bioNetRes." + dataset + "." + dir, im);
		
		paths = initHumanAnnotations(domain);
		paths.restrictToGenes(im.getIdentifiers());
		
		for (Module m : sm.getModules())
		{
			float score = DegasFinder.scoreModuleHypergeometric(m.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), im);
			
			m.setAttribute("BiologicalScore", score);
			m.setAttribute("Pathway rank",
					DegasFinder.computePathwayRank(m.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), getDiseasedPathways(), im));
		}
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] { sm }, im, expData, species, domain, paths, null, null, im.getIdentifiers());
		collapsed.setName("Collapsed data");
		applic.addMatrixData(collapsed);
		applic.saveSession("degas/7-22-2009/" + dataset.toString() + "_" + dir.toString() + "_bionet.zip", new ProgressManager(false));
	}
	
	/**
	 * Reads node lines of a BioNet network file. It takes the second space-separated token of
	 * column 0 and strips its first and last characters, so a token "\"ABC\"" gives ABC. All ids
	 * form one module titled "1".
	 */
	public ModuleSet readBioNet(String filename, InteractionMap im) throws IOException
	{
		Set<String> ids = new HashSet<String>();
		String id1;
		
		for (String[] row : OutputUtilities.readStringTable(filename, true))
		{
			// Rows with fewer than two tokens, such as headers or edge lines written differently,
			// are skipped.
			if (row[0].split(" ").length < 2) continue;
			id1 = row[0].split(" ")[1];
			ids.add(id1.substring(1, id1.length() - 1));
		}
		
		ModuleSet sm = new ModuleSet();
		sm.addModule(new Module("1", im, im.getOrAddInteractors(ids)));
		return sm;
	}
	
	/**
	 * Builds two modules from a t-test on the uncollapsed data: all genes passing FDR 0.05, and
	 * the top-ranked genes until at least moduleSize network nodes are gathered. Both are scored
	 * and saved. compareAll reads the second module.
	 */
	public void findTTest(ExpDataset dataset, DysregulationDirection dir, int moduleSize) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		
		expData.setActiveSeriesList(serParams[0]);
		
		int poorSamples = expData.getSeriesIndicies(serParams[2]).length;
		int goodSamples = expData.getSeriesIndicies(serParams[1]).length;
		
		System.out.println(poorSamples + " poor samples");
		System.out.println(goodSamples + " good samples");
		TTestAnalysis.Direction ttaDir = null;
		switch (dir)
		{
			case DOWN:
				ttaDir = TTestAnalysis.Direction.DOWN_REGULATED;
				break;
			case EITHER:
				ttaDir = TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED;
				break;
			case UP:
				ttaDir = TTestAnalysis.Direction.UP_REGULATED;
				break;
		}
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, ttaDir);
		
		// The test runs on probe rows, so the results are translated to Entrez ids before network
		// lookup.
		AbstractList<String> ids = tta.getDifferentiallyExpressed(expData, serParams[2], serParams[1], 0.05f);
		
		// This requires a non-null idType, so datasets whose getIdentifierType is null cannot take
		// this path.
		Map<String, String> trans = StandardIdentifierConversions.getConversion(species, idType, IdentifierType.ENTREZ_GENE);
		Set<String> geneIds = TranslationUtilities.translate(ids, trans);
		
		paths = initHumanAnnotations(domain);
		paths.restrictToGenes(im.getIdentifiers());
		
		ModuleSet sm = new ModuleSet("T-test");
		Module module = new Module("Diff. expressed", im, im.getInteractors(geneIds));
		module.setAttribute("BiologicalScore", DegasFinder.scoreModuleHypergeometric(module.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), im));
		module.setAttribute("Pathway rank",
				DegasFinder.computePathwayRank(module.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), getDiseasedPathways(), im));
		sm.addModule(module);
		
		int n = moduleSize;
		
		// pvals follows the probe order of expData, which is why ranks index probes of expData.
		double[] pvals = tta.getPValues();
		int[] ranks = VecCalc.sortWithRanks(pvals);
		geneIds = new HashSet<String>();
		
		Set<Interactor> interactors = new HashSet<Interactor>();
		
		// Adds the network nodes of each next-ranked probe until the set holds at least n nodes. A
		// probe mapping to several genes can push the count past n.
		for (int i = 0; interactors.size() < n; i++)
			interactors.addAll(im.getInteractors(TranslationUtilities.translate(Collections.singleton(expData.getProbeId(ranks[i])), trans)));
		
		module = new Module("T-test top " + n, im, interactors);
		module.setAttribute("BiologicalScore", DegasFinder.scoreModuleHypergeometric(module.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), im));
		module.setAttribute("Pathway rank",
				DegasFinder.computePathwayRank(module.getNodes(), paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), getDiseasedPathways(), im));
		sm.addModule(module);
		// Enrichment background is the whole network.
		sm.computeEnrichments(paths, im.getIdentifiers());
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] { sm }, im, expData, species, domain, paths, null, null, im.getIdentifiers());
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		collapsed.setName("Collapsed data");
		applic.addMatrixData(collapsed);
		applic.saveSession("degas/7-16-2009/" + dataset.toString() + "_" + dir.toString() + "_" + moduleSize + "_ttest.zip", new ProgressManager(false));
	}
	
	/**
	 * Runs DEGAS module search for one dataset and direction and saves a session with the modules,
	 * their bit matrix and the collapsed data. l is the number of case samples a gene may be left
	 * uncovered in, derived from l_fraction.
	 */
	public void findSubnetworks(ExpDataset dataset, DysregulationDirection dir, float l_fraction, int minK, int maxK, int stepK, int randIters, int modulesToFind, DegasAlgorithm alg,
			int startingPoints, float dysThres, float dysRatio, int seedSize, boolean automateK, boolean bootstrap, RandomizationAlgorithm rAlg) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		
		String[] serParams = getSeriesNames(dataset);
		expData.setActiveSeriesList(serParams[0]);
		
		int poorSamples = expData.getSeriesIndicies(serParams[2]).length;
		int goodSamples = expData.getSeriesIndicies(serParams[1]).length;
		
		System.out.println(poorSamples + " poor samples");
		System.out.println(goodSamples + " good samples");
		
		// Fewer than five case or reference samples stops the run before collapsing.
		if (poorSamples < 5) throw new IllegalStateException(poorSamples + " pooor samples");
		if (goodSamples < 5) throw new IllegalStateException(goodSamples + " good samples");
		
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		
		System.out.println(collapsed.sizeProbes() + " collapsed probes");
		if (collapsed.sizeProbes() == 0) System.err.println("Something wrong with the collapsing: no genes in the dataset");
		
		// For example, with 0.25 and 30 case samples, 0.25 × 30 = 7.5, which the cast truncates to
		// 7.
		int l = (int) (l_fraction * collapsed.getSeriesIndicies(serParams[2]).length);
		
		paths = initHumanAnnotations(domain);
		paths.restrictToGenes(im.getIdentifiers());
		DegasFinder finder = new DegasFinder(dataset.toString() + "-" + dir.toString(), minK, maxK, stepK, l, randIters, dysThres, dysRatio, alg, startingPoints, dir, serParams[0], serParams[1], serParams[2],
				modulesToFind, seedSize, 0.05f, true, automateK, bootstrap, paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname), getDiseasedPathways(), rAlg);
		// The finder works on uncollapsed expData, so it gets the probe-to-Entrez map when the
		// rows are probes.
		if (idType != null) finder.setConversion(StandardIdentifierConversions.getConversion(species, idType, IdentifierType.ENTREZ_GENE));
		
		// findModules receives expData, not collapsed, so collapsed is only displayed.
		finder.findModules(im, null, expData);
		ModuleSet sm = finder.getAllModules();
		
		// A failed search yields null here. The error is printed and nothing is saved.
		if (sm == null)
		{
			System.err.println("Module finding failed: " + finder.getErrorMessage());
			return;
		}
		sm.setName("DEGAS " + dataset.toString() + " " + dir.toString());
		
		Set<String> bgSet = im.getIdentifiers();
		// Refills diffs with fixed cutoffs 0.05 and 1.4, independent of the dysThres and dysRatio
		// given to the finder.
		prepareDiffs(expData, dir, idType, im.getIdentifiers(), 0.05f, 1.4f, serParams[0], serParams[1], serParams[2]);
		WeightedEnrichmentAnalysis wea = new WeightedEnrichmentAnalysis();
		
		for (Module module : sm.getModules())
		{
			Map<String, Float> covById = new HashMap<String, Float>();
			
			for (Interactor n : module.getNodes())
			{
				float cover = 0;
				for (int k = 0; k < diffs.length; k++)
					if (diffs[k].contains(n.getIdentifier())) cover += 1f;
				covById.put(n.getIdentifier(), cover);
			}
		}
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] { sm }, im, expData, species, domain, paths, null, null, bgSet);
		
		// The finder's own bit matrix is shown, sorted by symbol and named from the gene database.
		ExtendedDataMatrix binMat = finder.getBitMat();
		binMat.sortBySymbol();
		binMat.obtainSymbols(domain);
		applic.addMatrixData(binMat);
		
		collapsed.obtainSymbols(domain);
		collapsed.setName("Collapsed data");
		applic.addMatrixData(collapsed);
		
		applic.saveSession("degas/7-16-2009/" + dataset.toString() + "_" + dir.toString() + "_" + alg.toString() + ".zip", new ProgressManager(false));
	}
	
	/**
	 * Loads a saved session without a window and prints each module of the first module set with
	 * its size.
	 */
	public void loadSessionNoGui(String dataset) throws IOException
	{
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession(dataset, new ProgressManager(), false);
		for (Module module : applic.getSubsetManager(0).getModules())
		{
			System.out.println(module + " " + module.size());
		}
	}
	
	/**
	 * Lets the user pick dataset and direction pairs and loads each "_brand_full" session into one
	 * analyzer. It annotates each module with per-set overlaps and coverage scores, and adds
	 * coverage-band modules and matrices.
	 */
	public void loadSession() throws IOException
	{
		ExpDataset[] ds = new ExpDataset[] { ExpDataset.WANG_BREAST, ExpDataset.VANDEVIJVER_BREAST, ExpDataset.LARSEN_LUNG, ExpDataset.SON_ADENO, ExpDataset.SON_SCC, ExpDataset.RAPONI_LUNG,
				ExpDataset.ASGHARZADEH_NEUROBLASTOMA, ExpDataset.PHILLIPS_GLIOMA, ExpDataset.HERSCHKOWITZ_MAMMARY, ExpDataset.HODGES_HD, ExpDataset.MOOTHA_DM2 };
				
		AbstractList<String> datasets = new ArrayList<String>();
		// Offers every dataset with UP, DOWN and EITHER, 33 entries in all, sorted as text.
		for (ExpDataset d : ds)
		{
			datasets.add(d.toString() + ":UP");
			datasets.add(d.toString() + ":DOWN");
			datasets.add(d.toString() + ":EITHER");
		}
		Collections.sort(datasets);
		
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.startViewer(true);
		
		MultipleStringSelectionDialog mssd = new MultipleStringSelectionDialog(applic.getMainWindow(), "Dataset", datasets);
		mssd.setVisible(true);
		
		AbstractList<String> sDatasets = mssd.getSelected();
		// A cancelled or empty selection closes the window and returns.
		if (sDatasets == null || sDatasets.isEmpty())
		{
			applic.getMainWindow().close();
			return;
		}
		
		for (String sDataset : sDatasets)
		{
			ExpDataset dataset = ExpDataset.valueOf(sDataset.split(":")[0]);
			DysregulationDirection dir = DysregulationDirection.valueOf(sDataset.split(":")[1]);
			
			LoadSession loader = new LoadSession(applic, null);
			loader.loadSession("sessions/" + dataset.toString() + "_" + dir.toString() + "_brand_full.zip");
			
			// Shared fields are taken from the loaded session, so the later steps use the
			// session's network and annotations.
			im = applic.getInteractionMap();
			species = applic.getSpecies();
			domain = (NCBIGeneDB) applic.getGeneDB();
			paths = applic.getAnnotationDBs();
			
			IdentifierType idType = getIdentifierType(dataset);
			
			ExtendedDataMatrix expData = loadDataset(dataset);
			
			// Symbols are set to Entrez ids on the original matrix. collapseData clears and sets
			// them again before collapsing.
			if (idType != null) expData.obtainSymbols(StandardIdentifierConversions.getConversion(species, idType, IdentifierType.ENTREZ_GENE));
			ExtendedDataMatrix collapsedData = collapseData(expData, idType);
			
			expData.setName("Original data");
			expData.setIdentifierType(idType);
			
			String[] serParams = getSeriesNames(dataset);
			// Fills diffs and setNames with fixed cutoffs 0.05 and 1.4. prepareBitMat must follow,
			// since it reads them.
			prepareDiffs(expData, dir, idType, im.getIdentifiers(), 0.05f, 1.4f, serParams[0], serParams[1], serParams[2]);
			prepareBitMat(collapsedData);
			
			for (Module module : applic.getSubsetManager(0).getModules())
			{
				// The overlap of the module with each dysregulated set, in set order. For a module
				// sharing 2, 0 and 5 genes with three sets the attribute is "[2, 0, 5]".
				AbstractList<Integer> diffProf = new ArrayList<Integer>();
				for (int k = 0; k < diffs.length; k++)
					diffProf.add(CollectionUtil.sizeOverlap(module.getNodeIdentifiers(), diffs[k]));
					
				module.setAttribute("Diff. profile", diffProf.toString());
				
				Map<Interactor, Float> covScores = new HashMap<Interactor, Float>();
				Map<String, Float> covById = new HashMap<String, Float>();
				
				float cover;
				
				// A node's coverage is the number of sets that contain it. covScores is what gets
				// attached to the module.
				for (Interactor n : module.getNodes())
				{
					cover = 0;
					for (int k = 0; k < diffs.length; k++)
						if (diffs[k].contains(n.getIdentifier())) cover += 1f;
					covScores.put(n, cover);
					
					covById.put(n.getIdentifier(), cover);
				}
				
				module.addCustomScores("Coverage", covScores);
			}
			
			applic.getSubsetManager(0).addSupportedAttribute("Diff. profile");
			
			Set<Interactor> less02 = new HashSet<Interactor>();
			Set<Interactor> more02 = new HashSet<Interactor>();
			Set<Interactor> more04 = new HashSet<Interactor>();
			Set<Interactor> more06 = new HashSet<Interactor>();
			Set<Interactor> more08 = new HashSet<Interactor>();
			
			Set<Interactor> cov100 = new HashSet<Interactor>();
			
			int on;
			float frac;
			
			// Groups every network node by the fraction of sets that contain it. The bands are
			// nested, so a node in ">=80%" is also in ">=60%", ">=40%" and ">=20%".
			for (Interactor n : im.getNodes())
			{
				on = 0;
				for (int k = 0; k < diffs.length; k++)
					if (diffs[k].contains(n.getIdentifier())) on++;
				
				// For example, a node in 7 of 10 sets has 0.7, so it joins >=20%, >=40% and >=60%
				// but not >=80%.
				frac = (float) on / (float) diffs.length;
				if (frac < 0.2)
					less02.add(n);
				else
				{
					more02.add(n);
					if (frac >= 0.4)
					{
						more04.add(n);
						if (frac >= 0.6)
						{
							more06.add(n);
							if (frac >= 0.8)
							{
								more08.add(n);
								if (frac == 1) cov100.add(n);
							}
						}
					}
				}
			}
			
			ModuleSet sm = applic.getSubsetManager(0);
			sm.addModule(new Module("<20% coverage", im, less02));
			sm.addModule(new Module(">=20% coverage", im, more02));
			sm.addModule(new Module(">=40% coverage", im, more04));
			sm.addModule(new Module(">=60% coverage", im, more06));
			sm.addModule(new Module(">=80% coverage", im, more08));
			
			sm.addModule(new Module("100% coverage", im, cov100));
			
			// bitMat is the matrix prepareBitMat just rebuilt for this dataset.
			applic.addMatrixData(bitMat);
			applic.addMatrixData(expData);
			applic.addBGSet("Network nodes", im.getIdentifiers());
		}
	}
	
	/**
	 * Lets the user pick several session files and merges them into one analyzer. The first file
	 * is loaded whole, and later files add their matrices and the modules of their first module
	 * set. Titles and names are prefixed with the source file name so identically named items stay
	 * apart.
	 */
	public void loadMany() throws IOException
	{
		JFileChooser jfc = new JFileChooser();
		jfc.setCurrentDirectory(new File("degas/"));
		
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		ExampleFileFilter eff = new ExampleFileFilter("zip", "Sessions");
		jfc.addChoosableFileFilter(eff);
		jfc.setMultiSelectionEnabled(true);
		
		jfc.showOpenDialog(null);
		
		File[] files = jfc.getSelectedFiles();
		// With no file chosen nothing is loaded.
		if (files.length == 0) return;
		
		// The network is read from the stored binary and replaces the one in the first session, so
		// later sessions' modules are attached to the analyzer's network.
		im = readInteractionMap("hsaIM_050608.bin");
		
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession(files[0].getPath(), new ProgressManager(false), true);
		
		applic.setInteractionMap(im);
		
		// Prefixes titles from the first file, since those were loaded without going through the
		// loop below.
		for (Module module : applic.getSubsetManager(0).getModules())
			module.setTitle(files[0].getName() + " " + module.getTitle());
			
		for (ExtendedDataMatrix mat : applic.getMatrixDatas().values())
			mat.setName(files[0].getName() + " " + mat.getName());
			
		// Files from index 1 on contribute only matrices and modules, not their networks or
		// annotations.
		for (int k = 1; k < files.length; k++)
		{
			AbstractList<ExtendedDataMatrix> mats = SubsetAnalyzer.loadMatrixDatasFromSession(files[k].getPath(), new ProgressManager(true));
			for (ExtendedDataMatrix mat : mats)
			{
				mat.setName(files[k].getName() + " " + mat.getName());
				applic.addMatrixData(mat);
			}
			
			AbstractList<ModuleSet> sms = SubsetAnalyzer.loadModuleSetsFromSession(files[k].getPath(), applic.getInteractionMap(), new ProgressManager(false));
			
			for (Module module : sms.get(0).getModules())
			{
				module.setTitle(files[k].getName() + " " + module.getTitle());
				applic.getSubsetManager(0).addModule(module);
			}
			
			// Adds the attributes of the merged modules so the analyzer lists them.
			applic.getSubsetManager(0).addSupportedAttributes(sms.get(0).getSupportedAttribs());
		}
		applic.startViewer(true);
	}
	
	/**
	 * For two survival datasets, finds up- and down-regulated genes (uncorrected p below 0.001),
	 * adds a fold-ratio filter on oligo data, and shows the resulting modules with enrichment in a
	 * viewer.
	 */
	public void compareTTests() throws IOException
	{
		ExpDataset[] ds = new ExpDataset[] { ExpDataset.RAPONI_LUNG, ExpDataset.HODGES_HD };
		init();
		
		ExtendedDataMatrix expData;
		IdentifierType idType;
		String[] serParams;
		ModuleSet sm = new ModuleSet();
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
		
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DOWN_REGULATED);
		
		ExtendedDataMatrix collapsed;
		int poorSamples;
		int goodSamples;
		
		Set<String> bgSet = new HashSet<String>();
		AbstractList<ExtendedDataMatrix> mats = new ArrayList<ExtendedDataMatrix>();
		
		for (ExpDataset dataset : ds)
		{
			expData = loadDataset(dataset);
			
			serParams = getSeriesNames(dataset);
			
			expData.setActiveSeriesList(serParams[0]);
			idType = getIdentifierType(dataset);
			
			poorSamples = expData.getSeriesIndicies(serParams[2]).length;
			goodSamples = expData.getSeriesIndicies(serParams[1]).length;
			System.out.println(poorSamples + " poor samples");
			System.out.println(goodSamples + " good samples");
			
			if (poorSamples < 5) throw new IllegalStateException(poorSamples + " pooor samples");
			if (goodSamples < 5) throw new IllegalStateException(goodSamples + " good samples");
			
			// Collapsing happens only when the dataset has a probe identifier type. The datasets
			// here both have one, so both are collapsed.
			collapsed = expData;
			if (idType != null)
			{
				expData.clearSymbols();
				expData.obtainSymbols(StandardIdentifierConversions.getConversion(species, idType, IdentifierType.ENTREZ_GENE));
				MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
				collapsed = collapsor.collapseBySymbol(expData);
			}
			
			// The enrichment background is the union of genes across all datasets.
			bgSet.addAll(collapsed.getProbeIdsSet());
			
			// The series names are fixed as "Good" and "Poor", which the loaders of both datasets
			// assign.
			Collection<String> up = ttaUp.getDifferentiallyExpressed(collapsed, "Good", "Poor", 0.001f);
			Collection<String> down = ttaDown.getDifferentiallyExpressed(collapsed, "Good", "Poor", 0.001f);
			
			// For oligo data only, the gene lists are intersected with genes passing a 1.3 fold
			// ratio in the same direction.
			switch (getDataSetType(dataset))
			{
				case OLIGOS:
					up.retainAll(ratioUp.getDifferentiallyExpressed(collapsed, "Good", "Poor", 1.3f));
					down.retainAll(ratioDown.getDifferentiallyExpressed(collapsed, "Good", "Poor", 1.3f));
					break;
			}
			sm.addModule(new Module(dataset.toString() + " up", im, im.getOrAddInteractors(up)));
			sm.addModule(new Module(dataset.toString() + " down", im, im.getOrAddInteractors(down)));
			
			collapsed.setName(dataset.toString());
			mats.add(collapsed);
		}
		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		sm.computeEnrichments(paths, bgSet);
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, null, species, domain, paths, null, null, bgSet);
		
		for (ExtendedDataMatrix mat : mats)
			applic.addMatrixData(mat);
		
		applic.startViewer();
	}
	
	/**
	 * Builds a network and a matrix keyed by gene-database entries from name-based files, labels
	 * samples GBM or Control from a class file, and runs DEGAS for up-regulated modules, writing
	 * them to a session text file.
	 */
	public void analyzeGBM() throws IOException
	{
		InteractionMap nameim = new InteractionMap("-");
		
		SIFParser sifParse = new SIFParser();
		sifParse.parseInteractionFile(getRoot() + "expression/hsa/GBM/human_gene_a_all.sif", CompressionType.UNCOMPRESSED, nameim, "Alice");
		
		InteractionMap im = new InteractionMap("-");
		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		
		GeneDBEntry vue1;
		GeneDBEntry vue2;
		
		// Each endpoint name is resolved through the gene database. An edge is added only when
		// both names resolve.
		for (Interaction e : nameim.getEdges())
		{
			vue1 = domain.getEntry(e.getSource().getIdentifier());
			vue2 = domain.getEntry(e.getTarget().getIdentifier());
			
			if (vue1 != null && vue2 != null) im.addInteractionSource(vue1.getIdentifier(), vue2.getIdentifier(), e.getSource(0), e.isDirected(), "-");
		}
		
		ExtendedDataMatrix nameExpData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/GBM/OLIGO_NORMAL.txt", nameExpData, false, EstimationMethod.NO_ESTIMATION, false, CompressionType.UNCOMPRESSED);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(nameExpData.getConditionTitles());
		
		// Rows whose id the gene database does not know are dropped.
		for (int k = 0; k < nameExpData.sizeProbes(); k++)
		{
			vue1 = domain.getEntry(nameExpData.getProbeId(k));
			if (vue1 == null)
				continue;
			else
				expData.addRow(vue1.getIdentifier(), vue1.getName(), nameExpData.getDataRow(k));
		}
		
		// Duplicate ids are resolved by SELECT_HIGHEST_CONDITION_VALUE instead of averaging.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		expData = collapsor.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		expData = filterData(expData, im.getIdentifiers());
		
		String[] sers = new String[expData.sizeConditions()];
		String[][] cls = OutputUtilities.readStringTable(getRoot() + "expression/hsa/GBM/OLIGO_NORMAL.cls", false);
		
		String condTitle;
		// The class file must list conditions in the same order and with the same titles as the
		// matrix, or the run stops. A class of "1" means GBM.
		for (int k = 0; k < cls.length; k++)
		{
			condTitle = expData.getConditionTitle(k);
			if (!condTitle.equals(cls[k][0])) throw new IllegalStateException("BOGUS");
			sers[k] = (cls[k][1].equals("1")) ? "GBM" : "Control";
		}
		
		expData.setConditionSeries(sers);
		
		// With the flag set to true the first branch runs and writes sessions/gbmUp.session. The
		// other branch reads that file back for viewing.
		boolean findNew = true;
		if (findNew)
		{
			MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
			
			// For example, 40 GBM samples give l = 10.
			int l = (int) (0.25 * mda.getIndices("GBM").length);
			DegasFinder degas = new DegasFinder("AliceGBM", 5, 50, 5, l, 100, 0.05f, 1.2f, DegasFinder.DegasAlgorithm.CUSP, 50, DysregulationDirection.UP, "Default series", "Control", "GBM", 1, 1,
					0.1f, true, true, false, null, null, RandomizationAlgorithm.REWIRE);
			degas.findModules(im, null, expData);
			ModuleSet sm = new ModuleSet(degas.getModules());
			
			sm.writeTabDelimited("sessions/gbmUp.session");
		}
		else
		{
			standardize(expData);
			
			Set<String> bgSet = im.getIdentifiers();
			AnnotationDBManager paths = initHumanAnnotations(domain);
			
			ModuleSet sm = new ModuleSet("-");
			sm.readTabDelimited(im, "sessions/gbmUp.session");
			sm.computeEnrichments(paths, bgSet);
			
			im.obtainSymbols(domain);
			
			SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, expData, species, domain, paths, null, null, bgSet);
			applic.startViewer();
		}
	}
	
	/**
	 * Runs one analysis chosen by args[0]: prepare_bionet, find, count, load, loadmany, ttest,
	 * gbm, analyze_pd, compare_all or website. Any other command throws.
	 */
	public final static void main(String[] args) throws IOException
	{
		SurvivalCLEAN script = new SurvivalCLEAN();

		String command = args[0];
		if (command.equals("prepare_bionet"))
		{
			script.prepareForBioNet(new ExpDataset[] { ExpDataset.MORAN_PD, ExpDataset.LESNICK_PD, ExpDataset.ASTHMA, ExpDataset.HODGES_HD, ExpDataset.LIANG_ALZHEIMER, ExpDataset.SLE_BLOOD,
					ExpDataset.PYLORI_INFECTION, ExpDataset.SUN_GLIOBLASTOMA, ExpDataset.SUM_ASTROCYTOMA, ExpDataset.SUM_OLIGODENDROGLIOMA, ExpDataset.ESTILO_TONGUE, ExpDataset.ZHOU_TONGUE }, new DysregulationDirection[] { DysregulationDirection.UP, DysregulationDirection.DOWN, DysregulationDirection.EITHER });
					
		}
		else if(command.equals("find"))
		{
			// find needs exactly 13 arguments, counting the command itself. Otherwise the usage is
			// printed and the process exits with status 1.
			if (args.length != 13)
			{
				System.out.println("Invalid Usage");
				System.out.println("java -Xmx2000m scripts/cancer/SurvivalClean find DATASET:DIRECTION minK maxK stepK randIters seedSize dysThreshold dysRatio algorithm bootstrap automatekselection");
				System.out.println("\t DATASET - gene expression data");
				System.out.println("\t DIRECTION - one of UP or DOWN");
				System.out.println("\t minK - the minimum k value parameter to try");
				System.out.println("\t maxK - the maximum k value parameter to try");
				System.out.println("\t stepK - try k values between minK and maxK in this step size");
				System.out.println("\t randIters - run this many random iterations per k value. if running TTest or GiGa this serves as module size.");
				System.out.println("\t seedSize - the number of disjoint connected components allowed in a solution");
				System.out.println("\t dysThreshold - determines whether a gene is dysregulated or not");
				System.out.println("\t dysRatio - determines whether a gene is dysregulated or not");
				System.out.println("\t algorithm - currently one of CUSP, CUSP_STAR, EXTENDING_GREEDY or CONNECTING_GREEDY");
				System.out.println("\t bootstrap - to run bootstrapping, this should be \"bootstrap\"");
				System.out.println("\t automatekselection - to automatically chose the maximal k value, this should be \"automatekselection\"");
				System.out.println("\t randomizationAlg - specify how to generate random graphs. One of SHUFFLE, REWIRE, PERMUTE, or ALL");
				System.exit(1);
			}

			String dataset = args[1].split(":")[0];
			String dirStr = args[1].split(":")[1];
			ExpDataset expDataset = ExpDataset.valueOf(dataset);
			DysregulationDirection dir = DysregulationDirection.valueOf(dirStr);
			int minK = Integer.parseInt(args[2]);
			int maxK = Integer.parseInt(args[3]);
			int stepK = Integer.parseInt(args[4]);
			int randIters = Integer.parseInt(args[5]);
			int seedSize = Integer.parseInt(args[6]);
			float dysThres = Float.parseFloat(args[7]);
			// If args[8] does not parse as a float, dysRatio stays at negative infinity.
			float dysRatio = Float.NEGATIVE_INFINITY;

			try
			{
				dysRatio = Float.parseFloat(args[8]);
			}
			catch (NumberFormatException e)
			{
				// Keep on moving
			}
			String algorithm = args[9];
			String bootstrapStr = args[10];
			boolean bootstrap = false;
			if (bootstrapStr.equals("bootstrap"))
			{
				bootstrap = true;
			}
			String automateKStr = args[11];
			boolean automateK = false;
			if (automateKStr.equals("automatekselection"))
			{
				automateK = true;
			}
			RandomizationAlgorithm randAlg = RandomizationAlgorithm.valueOf(args[12]);
			
			// Every DEGAS variant runs with l_fraction 0.25, one module to find and 30 starting
			// points. Only the algorithm differs.
			if (algorithm.equals("CUSP"))
			{
				script.findSubnetworks(expDataset, dir, 0.25f, minK, maxK, stepK, randIters, 1, DegasFinder.DegasAlgorithm.CUSP, 30, dysThres, dysRatio, seedSize, automateK, bootstrap, randAlg);
			}
			else if (algorithm.equals("EXTENDING_GREEDY"))
			{
				script.findSubnetworks(expDataset, dir, 0.25f, minK, maxK, stepK, randIters, 1, DegasFinder.DegasAlgorithm.EXTENDING_GREEDY, 30, dysThres, dysRatio, seedSize, automateK, bootstrap, randAlg);
			}
			else if (algorithm.equals("CONNECTING_GREEDY"))
			{
				script.findSubnetworks(expDataset, dir, 0.25f, minK, maxK, stepK, randIters, 1, DegasFinder.DegasAlgorithm.CONNECTING_GREEDY, 30, dysThres, dysRatio, seedSize, automateK, bootstrap, randAlg);
			}
			else if (algorithm.equals("CUSP_STAR"))
			{
				script.findSubnetworks(expDataset, dir, 0.25f, minK, maxK, stepK, randIters, 1, DegasFinder.DegasAlgorithm.CUSP_STAR, 30, dysThres, dysRatio, seedSize, automateK, bootstrap, randAlg);
			}
			else if (algorithm.equals("EXTENDING_GREEDY_TWICE"))
			{
				script.findSubnetworks(expDataset, dir, 0.25f, minK, maxK, stepK, randIters, 1, DegasFinder.DegasAlgorithm.EXTENDING_GREEDY_TWICE, 30, dysThres, dysRatio, seedSize, automateK, bootstrap,
						randAlg);
			}
			else if (algorithm.equals("TTEST"))
			{
				// For TTEST and GIGA the randIters argument is passed on as the module size.
				script.findTTest(expDataset, dir, randIters);
			}
			else if (algorithm.equals("GIGA"))
			{
				script.findGiGA(expDataset, dir, randIters);
			}
			else if (algorithm.equals("JAM"))
			{
				script.findJAM(expDataset, dir);
			}
			else if (algorithm.equals("BioNet"))
			{
				script.findBioNet(expDataset, dir);
			}
			else if (algorithm.equals("CYTOSCAPE"))
			{
				script.prepareCytoscape(expDataset, dir);
			}
			else
			{
				System.out.println("Unknown Algorithm");
				System.exit(1);
			}
		
		}
		else if (command.equals("count"))
		{
			// count takes DATASET:DIRECTION, a dysregulation threshold and a ratio.
			String dataset = args[1].split(":")[0];
			String dirStr = args[1].split(":")[1];
			ExpDataset expDataset = ExpDataset.valueOf(dataset);
			DysregulationDirection dir = DysregulationDirection.valueOf(dirStr);
			float dysThres = Float.parseFloat(args[2]);
			float dysRatio = Float.NEGATIVE_INFINITY;
			// A ratio of "-" leaves dysRatio at negative infinity. Other text must parse as a
			// float.
			if (!args[3].equals("-"))
			{
				dysRatio = Float.parseFloat(args[3]);
			}
			
			// A fifth argument "nogui" prints counts only. Otherwise the viewer opens.
			if ((args.length == 5) && args[4].equals("nogui"))
			{
				script.countDiffsNoGui(expDataset, dir, dysThres, dysRatio);
			}
			else
			{
				script.countDiffs(expDataset, dir, dysThres, dysRatio);
			}
		}
		else if (command.equals("load"))
		{
			if ((args.length == 3) && args[2].equals("nogui"))
			{
				script.loadSessionNoGui(args[1]);
			}
			else
			{
				script.loadSession();
			}
		}
		else if (command.equals("loadmany"))
		{
			script.loadMany();
		}
		else if (command.equals("ttest"))
		{
			script.compareTTests();
		}
		else if (command.equals("gbm"))
		{
			script.analyzeGBM();
		}
		else if (command.equals("analyze_pd"))
		{
			script.analyzePD();
		}
		else if (command.equals("compare_all"))
		{
			script.compareAll();
		}
		else if (command.equals("website"))
		{
			script.buildWebsite();
		}
		else
			throw new IllegalStateException("Unknown command " + command);
	}
	
	/**
	 * Compares up and down modules from two Parkinson datasets, found by DEGAS and by the t-test.
	 * It computes enrichment, pairwise overlap p-values and percentages, cross-dataset fold-ratio
	 * tests, and average fold changes in each dataset and in blood data.
	 */
	public void analyzePD() throws IOException
	{
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("degas/7-22-2009/MORAN_PD_UP_ExtendingGreedyTwice.zip", new ProgressManager(false), true);
		
		im = applic.getInteractionMap();
		
		Interactor ywhab = im.getInteractor("7529");
		Interactor ywhag = im.getInteractor("7532");
		Interactor snca = im.getInteractor("6622");
		
		System.out.println(ywhab.getConnectingEdges().size() + " neis of YWHAB");
		System.out.println(ywhag.getConnectingEdges().size() + " neis of YWHAG");
		System.out.println(snca.getConnectingEdges().size() + " neis of SNCA");
		
		// Counts the neighbours shared by two interactors looked up by gene id. The next lines
		// print the overlap of each with a third.
		int yOverlap = CollectionUtil.sizeOverlap(im.getAdjacentNodes(ywhab), im.getAdjacentNodes(ywhag));
		System.out.println("Overlap of neis is: " + yOverlap);
		
		System.out.println("Overlap of neis between YWHAB and SNCA is: " + CollectionUtil.getOverlap(im.getAdjacentNodes(ywhab), im.getAdjacentNodes(snca)));
		System.out.println("Overlap of neis between YWHAG and SNCA is: " + CollectionUtil.getOverlap(im.getAdjacentNodes(ywhag), im.getAdjacentNodes(snca)));
		
		AbstractList<ExtendedDataMatrix> mats = SubsetAnalyzer.loadMatrixDatasFromSession("degas/7-22-2009/LESNICK_PD_UP_ExtendingGreedyTwice.zip", new ProgressManager(false));
		ExtendedDataMatrix lesnickData = mats.get(0);
		for (ExtendedDataMatrix data : mats)
			if (data.getName().equals("Collapsed data")) lesnickData = data;
		
		this.species = applic.getSpecies();
		this.im = applic.getInteractionMap();
		this.paths = applic.getAnnotationDBs();
		
		ModuleSet smAnalyze = new ModuleSet();
		
		// Each module is read from an id list file and its nodes are added to the session network
		// if missing.
		Module moranUpDegas = new Module("Moran DEGAS up", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/MORAN_PD_degas_UP.txt")));
		smAnalyze.addModule(moranUpDegas);
		
		// Databases 0 and 1 use FDR 0.05. The two named GSEA databases use 0.1. Every call
		// requires an overlap of at least 3.
		computeFDREnrichments(moranUpDegas, applic.getActiveBGSet(), 0, 0.05f, 3);
		computeFDREnrichments(moranUpDegas, applic.getActiveBGSet(), 1, 0.05f, 3);
		
		computeFDREnrichments(moranUpDegas, applic.getActiveBGSet(), paths.getDBIndex("GSEA curated"), 0.1f, 3);
		computeFDREnrichments(moranUpDegas, applic.getActiveBGSet(), paths.getDBIndex("GSEA motifs"), 0.1f, 3);
		
		Module moranUpTTA = new Module("Moran TTA up", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/MORAN_PD_ttaTop_UP.txt")));
		smAnalyze.addModule(moranUpTTA);
		
		Module lesnickUpDegas = new Module("Lesnick DEGAS up", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/LESNICK_PD_degas_UP.txt")));
		smAnalyze.addModule(lesnickUpDegas);
		
		computeFDREnrichments(lesnickUpDegas, applic.getActiveBGSet(), 0, 0.05f, 3);
		computeFDREnrichments(lesnickUpDegas, applic.getActiveBGSet(), 1, 0.05f, 3);
		
		computeFDREnrichments(lesnickUpDegas, applic.getActiveBGSet(), paths.getDBIndex("GSEA curated"), 0.1f, 3);
		computeFDREnrichments(lesnickUpDegas, applic.getActiveBGSet(), paths.getDBIndex("GSEA motifs"), 0.1f, 3);
		
		Module lesnickUpTTA = new Module("Lesnick TTA up", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/LESNICK_PD_ttaTop_UP.txt")));
		smAnalyze.addModule(lesnickUpTTA);
		
		Module moranDownDegas = new Module("Moran DEGAS down", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/MORAN_PD_degas_DOWN.txt")));
		smAnalyze.addModule(moranDownDegas);
		
		Module moranDownTTA = new Module("Moran TTA down", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/MORAN_PD_ttaTop_DOWN.txt")));
		smAnalyze.addModule(moranDownTTA);
		
		Module lesnickDownDegas = new Module("Lesnick DEGAS down", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/LESNICK_PD_degas_DOWN.txt")));
		smAnalyze.addModule(lesnickDownDegas);
		
		Module lesnickDownTTA = new Module("Lesnick TTA down", im, im.getOrAddInteractors(OutputUtilities.readIds("degas/LESNICK_PD_ttaTop_DOWN.txt")));
		smAnalyze.addModule(lesnickDownTTA);
		
		ExtendedDataMatrix moranData = applic.getMatrixData("Collapsed data");
		// The background for the overlap tests is the union of the data's genes and the network's
		// genes.
		Set<String> bgSet = CollectionUtil.getUnion(moranData.getProbeIdsSet(), im.getIdentifiers());
		
		int degasUpOverap = CollectionUtil.sizeOverlap(moranUpDegas.getNodeIdentifiers(), lesnickUpDegas.getNodeIdentifiers());
		double degasUpP = TailProbs.probHyperGeometric(bgSet.size(), moranUpDegas.size(), lesnickUpDegas.size(), degasUpOverap);
		// Overlap as a percentage of the mean module size. For example, 10 shared genes between
		// modules of 40 and 60 give 200 × 10 / 100 = 20%.
		double degasPercUp = 200f * degasUpOverap / (moranUpDegas.size() + lesnickUpDegas.size());
		
		System.out.println("Overlap DEGAS Up: " + degasUpOverap + " " + degasUpP + " " + degasPercUp + "%");
		
		int degasDownOverap = CollectionUtil.sizeOverlap(moranDownDegas.getNodeIdentifiers(), lesnickDownDegas.getNodeIdentifiers());
		double degasDownP = TailProbs.probHyperGeometric(bgSet.size(), moranDownDegas.size(), lesnickDownDegas.size(), degasDownOverap);
		double degasPercDown = 200f * degasDownOverap / (moranDownDegas.size() + lesnickDownDegas.size());
		
		System.out.println("Overlap DEGAS Down: " + degasDownOverap + " " + degasDownP + " " + degasPercDown + "%");
		
		int ttaUpOverap = CollectionUtil.sizeOverlap(moranUpTTA.getNodeIdentifiers(), lesnickUpTTA.getNodeIdentifiers());
		double ttaUpP = TailProbs.probHyperGeometric(bgSet.size(), moranUpTTA.size(), lesnickUpTTA.size(), ttaUpOverap);
		double ttaPercUp = 200f * ttaUpOverap / (moranUpTTA.size() + lesnickUpTTA.size());
		
		System.out.println("Overlap TTA Up: " + ttaUpOverap + " " + ttaUpP + " " + ttaPercUp + "%");
		
		int ttaDownOverap = CollectionUtil.sizeOverlap(moranDownTTA.getNodeIdentifiers(), lesnickDownTTA.getNodeIdentifiers());
		double ttaDownP = TailProbs.probHyperGeometric(bgSet.size(), moranDownTTA.size(), lesnickDownTTA.size(), ttaDownOverap);
		double ttaPercDown = 200f * ttaDownOverap / (moranDownTTA.size() + lesnickDownTTA.size());
		
		System.out.println("Overlap TTA Down: " + ttaDownOverap + " " + ttaDownP + " " + ttaPercDown + "%");
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		
		ttaUp.getDifferentiallyExpressed(moranData, "PD", "Control", 1.1f);
		
		float[] moranRatios = ttaUp.getRatios();
		float[] moranScores = ttaUp.getScores();
		Map<String, Float> moranRatioMap = new HashMap<String, Float>();
		
		for (int i = 0; i < moranData.sizeProbes(); i++)
		{
			float ratio = moranRatios[i];
			// Ratios with a score at or below zero are inverted, so both directions show as values
			// above 1. For example, 0.5 becomes 2.
			if ((!Float.isNaN(moranScores[i])) && (moranScores[i] <= 0)) ratio = 1 / ratio;
			moranRatioMap.put(moranData.getProbeId(i), ratio);
		}
		
		SimpleAttribSet moranRatiosAttribSet = new SimpleAttribSet("Moran ratios", moranRatioMap);
		
		ttaUp.getDifferentiallyExpressed(lesnickData, "Parkinson's Disease", "Old Control", 1.1f);
		
		float[] lesnickRatios = ttaUp.getRatios();
		float[] lesnickScores = ttaUp.getScores();
		Map<String, Float> lesnickRatioMap = new HashMap<String, Float>();
		
		for (int i = 0; i < lesnickData.sizeProbes(); i++)
		{
			float ratio = lesnickRatios[i];
			// NaN scores fail the comparison with 0, so their ratio is kept as is, the same
			// outcome as the NaN guard above.
			if (lesnickScores[i] <= 0) ratio = 1 / ratio;
			lesnickRatioMap.put(lesnickData.getProbeId(i), ratio);
		}
		
		SimpleAttribSet lesnickRatiosAttribSet = new SimpleAttribSet("Lesnick ratios", lesnickRatioMap);
		
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(true, true, true);
		
		// Tests whether genes of one dataset's module have higher ratios in the other dataset than
		// the rest of that dataset's genes. The down comparisons below read the Wilcoxon down
		// p-value instead.
		aea.analyze(moranRatiosAttribSet, lesnickUpDegas.getNodeIdentifiers(), lesnickData.getProbeIdsSet());
		System.out.println("Degas: Lesnick up in Moran: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonUp());
		
		aea.analyze(moranRatiosAttribSet, lesnickUpTTA.getNodeIdentifiers(), lesnickData.getProbeIdsSet());
		System.out.println("TTA: Lesnick up in Moran: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonUp());
		
		aea.analyze(lesnickRatiosAttribSet, moranUpDegas.getNodeIdentifiers(), moranData.getProbeIdsSet());
		System.out.println("Degas: Moran up in Lesnick: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonUp());
		
		aea.analyze(lesnickRatiosAttribSet, moranUpTTA.getNodeIdentifiers(), moranData.getProbeIdsSet());
		System.out.println("TTA: Moran up in Lesnick: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonUp());
		
		aea.analyze(moranRatiosAttribSet, lesnickDownDegas.getNodeIdentifiers(), lesnickData.getProbeIdsSet());
		System.out
				.println("Degas: Lesnick down in Moran: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonDown());
				
		aea.analyze(moranRatiosAttribSet, lesnickDownTTA.getNodeIdentifiers(), lesnickData.getProbeIdsSet());
		System.out.println("TTA: Lesnick down in Moran: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonDown());
		
		aea.analyze(lesnickRatiosAttribSet, moranDownDegas.getNodeIdentifiers(), moranData.getProbeIdsSet());
		System.out
				.println("Degas: Moran down in Lesnick: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonDown());
				
		aea.analyze(lesnickRatiosAttribSet, moranDownTTA.getNodeIdentifiers(), moranData.getProbeIdsSet());
		System.out.println("TTA: Moran down in Lesnick: " + aea.getTargetAverage() + " vs. " + aea.getReferenceAverage() + " t-test: " + aea.getTTestPvalue() + " wilc.:" + aea.getWilcoxonDown());
		
		// Blood data are collapsed with the series list "Group" active, matching the "control" and
		// "PD" names passed below.
		ExtendedDataMatrix bloodData = loadDataset(ExpDataset.PD_BLOOD);
		bloodData.setActiveSeriesList("Group");
		bloodData = collapseData(bloodData, IdentifierType.AFFYMETRIX_HG_U133_V2);
		
		// Each call writes, for every case sample, the average case/control ratio of each module's
		// genes in the given data.
		analyzeAverageFoldChangesInOtherData("degas/moranAvInMoran.txt", moranData, "Control", "PD", moranUpDegas, moranDownDegas, moranUpTTA, moranDownTTA);
		analyzeAverageFoldChangesInOtherData("degas/lesnickAvInMoran.txt", moranData, "Control", "PD", lesnickUpDegas, lesnickDownDegas, lesnickUpTTA, lesnickDownTTA);
		
		analyzeAverageFoldChangesInOtherData("degas/moranAvInLesnick.txt", lesnickData, "Old Control", "Parkinson's Disease", moranUpDegas, moranDownDegas, moranUpTTA, moranDownTTA);
		analyzeAverageFoldChangesInOtherData("degas/lesnickAvInLesnick.txt", lesnickData, "Old Control", "Parkinson's Disease", lesnickUpDegas, lesnickDownDegas, lesnickUpTTA, lesnickDownTTA);
		
		analyzeAverageFoldChangesInOtherData("degas/moranAvInBlood.txt", bloodData, "control", "PD", moranUpDegas, moranDownDegas, moranUpTTA, moranDownTTA);
		analyzeAverageFoldChangesInOtherData("degas/lesnickAvInBlood.txt", bloodData, "control", "PD", lesnickUpDegas, lesnickDownDegas, lesnickUpTTA, lesnickDownTTA);
	}
	
	/**
	 * For each case sample, averages the ratio of case value to the mean control value over the
	 * genes of each of four modules, and writes one row per module. A module with no gene in
	 * otherData has a zero count, so its averages come out as NaN from 0/0 float division.
	 */
	public void analyzeAverageFoldChangesInOtherData(String filename, ExtendedDataMatrix otherData, String controlSer, String caseSer, Module firstUpDegas, Module firstDownDegas, Module firstUpTTA,
			Module firstDownTTA) throws IOException
	{
		int[] otherControlInds = otherData.getSeriesIndicies(controlSer);
		int[] otherPDInds = otherData.getSeriesIndicies(caseSer);
		
		float[] avFirstDegasUpInOther = new float[otherPDInds.length];
		float[] avFirstDegasDownInOther = new float[otherPDInds.length];
		float[] avFirstTTAUpInOther = new float[otherPDInds.length];
		float[] avFirstTTADownInOther = new float[otherPDInds.length];
		
		int countFirstDegasUpInOther = 0;
		int countFirstDegasDownInOther = 0;
		int countFirstTTAUpInOther = 0;
		int countFirstTTADownInOther = 0;
		
		for (int i = 0; i < otherData.sizeProbes(); i++)
		{
			String id = otherData.getProbeId(i);
			float[] prof = otherData.getDataRow(i);
			
			float[] controlVec = new float[otherControlInds.length];
			for (int j = 0; j < controlVec.length; j++)
				controlVec[j] = prof[otherControlInds[j]];
			
			// Each gene's control mean is computed once and divides every case value of that gene.
			float controlAv = VecCalc.average(controlVec);
			for (int j = 0; j < otherPDInds.length; j++)
			{
				// For example, a control mean of 4 and a case value of 6 give a ratio of 1.5.
				float ratio = prof[otherPDInds[j]] / controlAv;
				
				if (firstUpDegas.containsInteractor(id))
				{
					// A gene is counted once, on the first case sample, while its ratio is added
					// for every sample.
					if (j == 0) countFirstDegasUpInOther++;
					avFirstDegasUpInOther[j] += ratio;
				}
				
				if (firstDownDegas.containsInteractor(id))
				{
					if (j == 0) countFirstDegasDownInOther++;
					avFirstDegasDownInOther[j] += ratio;
				}
				
				if (firstUpTTA.containsInteractor(id))
				{
					if (j == 0) countFirstTTAUpInOther++;
					avFirstTTAUpInOther[j] += ratio;
				}
				
				if (firstDownTTA.containsInteractor(id))
				{
					if (j == 0) countFirstTTADownInOther++;
					avFirstTTADownInOther[j] += ratio;
				}
			}
			
		}
		
		// Columns are case-sample titles. The row order is DEGAS up, TTA up, DEGAS down, TTA down.
		BufferedWriter bwAvInOther = OutputUtilities.openOutput(filename);
		
		bwAvInOther.write("ID");
		for (int j = 0; j < otherPDInds.length; j++)
			bwAvInOther.write("\t" + otherData.getConditionTitle(otherPDInds[j]));
		bwAvInOther.write("\n");
		
		bwAvInOther.write("Degas up");
		for (int j = 0; j < otherPDInds.length; j++)
			bwAvInOther.write("\t" + (avFirstDegasUpInOther[j] / countFirstDegasUpInOther));
		bwAvInOther.write("\nTTA up");
		for (int j = 0; j < otherPDInds.length; j++)
			bwAvInOther.write("\t" + (avFirstTTAUpInOther[j] / countFirstTTAUpInOther));
		bwAvInOther.write("\nDegas down");
		for (int j = 0; j < otherPDInds.length; j++)
			bwAvInOther.write("\t" + (avFirstDegasDownInOther[j] / countFirstDegasDownInOther));
		bwAvInOther.write("\nTTA down");
		for (int j = 0; j < otherPDInds.length; j++)
			bwAvInOther.write("\t" + (avFirstTTADownInOther[j] / countFirstTTADownInOther));
		
		bwAvInOther.write("\n");
		bwAvInOther.close();
	}
	
	/**
	 * Writes ratios and p-values per gene for one dataset and direction into one file, so both can
	 * be loaded as node attributes.
	 */
	public void prepareCytoscape(ExpDataset dataset, DysregulationDirection dir) throws IOException
	{
		init();
		
		IdentifierType idType = getIdentifierType(dataset);
		
		ExtendedDataMatrix expData = loadDataset(dataset);
		String[] serParams = getSeriesNames(dataset);
		
		expData.setActiveSeriesList(serParams[0]);
		int poorSamples = expData.getSeriesIndicies(serParams[2]).length;
		int goodSamples = expData.getSeriesIndicies(serParams[1]).length;
		System.out.println(poorSamples + " poor samples");
		System.out.println(goodSamples + " good samples");
		
		ExtendedDataMatrix collapsed = collapseData(expData, idType);
		// Case series first, then reference, as in prepareDiffs.
		ExtendedDataMatrix[] mats = DegasFinder.buildPValAndRatioMats(collapsed, serParams[2], serParams[1], dir);
		
		// Ratios followed by p-values, each block under the same condition titles
		ExtendedDataMatrix unified = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String[] newConds = new String[mats[0].sizeConditions() * 2];
		for (int k = 0; k < mats[0].sizeConditions(); k++)
			newConds[k] = newConds[mats[0].sizeConditions() + k] = mats[0].getConditionTitle(k).replace(' ', '_');
		
		unified.setConditionTitles(newConds);
		float[] newProf;
		for (int k = 0; k < mats[0].sizeProbes(); k++)
		{
			newProf = new float[mats[0].sizeConditions() * 2];
			float[] ratios = mats[1].getDataRow(k);
			float[] pvalues = mats[0].getDataRow(k);
			
			for (int j = 0; j < ratios.length; j++)
				newProf[j] = ratios[j];
			
			for (int j = 0; j < pvalues.length; j++)
				newProf[ratios.length + j] = pvalues[j];
			
			// Rows follow the p-value matrix's probe order, with the symbol taken from the ratio
			// matrix at the same index. The two matrices must list genes in the same order.
			unified.addRow(mats[0].getProbeId(k), mats[1].getSymbol(k), newProf);
		}
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setFormatValues(false);
		efw.setWriteSymbolCol(false);
		efw.writeData("degas/" + dataset + "_" + dir + ".pvals", unified);
	}
	
	/**
	 * Collects the annotation sets of keggDiseasePathways that exist in the KEGG database. paths
	 * must be set before the call.
	 */
	public Set<AnnotationSet> getDiseasedPathways()
	{
		Set<AnnotationSet> pathways = new HashSet<AnnotationSet>();
		
		for (String pathwayName : keggDiseasePathways)
		{
			if (paths.getDB("KEGG Pathways").getAnnotationSet(pathwayName) == null) continue;
			
			pathways.add(paths.getDB("KEGG Pathways").getAnnotationSet(pathwayName));
		}
		
		return pathways;
	}
	
	/**
	 * Runs FDR-corrected enrichment of one module against one annotation database, writes the
	 * passing categories with their p-values, and stores the result on the module. Results already
	 * on the module for other databases are kept.
	 */
	public void computeFDREnrichments(Module module, Set<String> bgSet, int dbInd, float thres, int minOverlap) throws IOException
	{
		AbstractList<Collection<String>> setList = new ArrayList<Collection<String>>();
		setList.add(module.getNodeIdentifiers());
		
		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(setList, bgSet, paths.getDB(dbInd), thres, minOverlap, MultipleTestingCorrection.FDR);
		
		BufferedWriter bw2 = OutputUtilities.openOutput("degas/corrected" + dbInd + "." + module.getTitle() + ".txt");
		
		int enriched = 0;
		
		int count = 0;
		// With a single module in setList, only the first result is read.
		EnrichmentResult res = reses.get(count++);
		
		if (res.sizeCategories() > 0) enriched++;
		
		for (String cat : res.getCategories())
			bw2.write(cat + "\t" + res.getPValue(cat) + "\n");
			
		// Rebuilds the full per-database result array, replacing only slot dbInd.
		EnrichmentResult[] newRes = new EnrichmentResult[paths.size()];
		for (int k = 0; k < newRes.length; k++)
			if (k == dbInd)
				newRes[k] = res;
			else
				newRes[k] = module.getAnnotationData(k);
				
		module.setEnrichmentResults(newRes, paths);
		bw2.close();
		
		// enriched is 0 or 1 and setList holds one module, so the percentage is either 0% or 100%.
		System.out.println("Found enrichments passing FDR<" + thres + " in " + enriched + "/" + setList.size() + " modules (" + 100f * enriched / setList.size() + "%)");
	}
	
	/**
	 * Builds the supplementary HTML table. For each chosen dataset and direction it picks the best
	 * DEGAS module and writes its network, gene list, data files and heatmaps. The network and
	 * annotations come from one loaded session.
	 */
	public void buildWebsite() throws IOException
	{
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("degas/7-22-2009/MORAN_PD_UP_ExtendingGreedyTwice.zip", new ProgressManager(false), true);
		
		im = applic.getInteractionMap();
		domain = (NCBIGeneDB) applic.getGeneDB();
		paths = applic.getAnnotationDBs();
		paths.restrictToGenes(im.getIdentifiers());
		
		// Maps KEGG pathway titles to the numbers used in the pathway links, reading columns 2 and
		// 1 of the tab file.
		Map<String, String> kegg2number = TranslationUtilities.loadMapping(getRoot() + "annotation/KEGG/map_title.tab", "\t", 2, 1);
		// writes the website here
		BufferedWriter bw = OutputUtilities.openOutput("degas/website/index.html");
		bw.write("<HTML><HEAD><TITLE>DEGAS supplementary website</TITLE></HEAD>");
		bw.write("<body bgcolor=" + "#DDEEEE" + ">\n");
		for (String headerLine : OutputUtilities.readIds("degas/website/header.htm"))
			bw.write(headerLine + "\n");
			
		bw.write("<TABLE BORDER=1>"
				+ "<TH>Dataset</TH>"
				+ "<TH>Disease (KEGG)</TH>"
				+ "<TH>Data</TH>"
				+ "<TH>Direction</TH>"
				+ "<TH>MATISSE session</TH>"
				+ "<TH>k</TH>"
				+ "<TH>Size</TH>"
				+ "<TH>Genes</TH>"
				+ "<TH>Network</TH>"
				+ "<TH>Raw data</TH>"
				+ "<TH>Expression Heatmap</TH>"
				+ "<TH>Dysregulation matrix</TH>"
				+ "<TH>Dysregulation Heatmap</TH>");
				
		// Matrices come from the "_DIFF_" session of each dataset and are shared by all three
		// directions below.
		for (ExpDataset dataset : ExpDataset.actualValues())
		{
			AbstractList<ExtendedDataMatrix> datas = SubsetAnalyzer.loadMatrixDatasFromSession("degas/7-22-2009/" + dataset + "_DIFF_ExtendingGreedyTwice.zip", new ProgressManager(false));
			ExtendedDataMatrix bitData;
			ExtendedDataMatrix expData = null;
			
			bitData = null;
			
			// Picks matrices by name. A session lacking either name leaves the variable null.
			for (ExtendedDataMatrix data : datas)
				if (data.getName().equals("Collapsed data"))
					expData = data;
				else if (data.getName().equals("Binary diff. expression")) bitData = data;
					
			standardize(expData);
			
			expData = filterData(expData, im.getIdentifiers());
			MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
			
			for (DysregulationDirection dir : DysregulationDirection.values())
			{
				TTestAnalysis.Direction ttDir = TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED;
				
				if (dir.equals(DegasFinder.DysregulationDirection.UP))
					ttDir = TTestAnalysis.Direction.UP_REGULATED;
				else if (dir.equals(DegasFinder.DysregulationDirection.DOWN)) ttDir = TTestAnalysis.Direction.DOWN_REGULATED;
				
				ModuleSet degasSM = SubsetAnalyzer.loadModuleSetsFromSession("degas/7-22-2009/" + dataset + "_" + dir + "_ExtendingGreedyTwice.zip", im, new ProgressManager(false)).get(0);
				
				float bestZ = Float.MAX_VALUE;
				float bestP = 1;
				
				Module bestModule = null;
				
				float z;
				
				// Walks the modules in order. A module whose p-value exceeds the lowest seen so
				// far is skipped. Otherwise the lowest p is updated, and the module becomes best
				// if its z-score is finite and below the best so far. With (0.01, z 3) then (0.05,
				// z 1) then (0.01, z 2), the third wins. With (0.01, z 2) then (0.001, z 5), the
				// first stays best although the lowest p moves to 0.001.
				for (Module m : degasSM.getModules())
				{
					float p = (Float) m.getAttribute("Size p-value");
					if (p > bestP)
						continue;
					else
						bestP = p;
					
					z = (Float) m.getAttribute("Size z-score");
					if (Float.isInfinite(z) || (z >= bestZ)) continue;
					bestZ = z;
					bestModule = m;
				}
				
				// Takes k from the title's second ";" part, first word, after "=". A title "M;k=15
				// l=3" gives "15".
				String kVal = bestModule.getTitle().split(";")[1].split(" ")[0].split("=")[1];
				int bestModuleSize = bestModule.size();
				
				AnnotationSet keggAS = paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname);
				// The rank uses only the module nodes carrying the ">=40% coverage" property,
				// while coverage below uses all nodes.
				float degasRank = DegasFinder.computePathwayRank(bestModule.getNodesWithProperty(">=40% coverage"), keggAS, getDiseasedPathways(), im);
				// Fraction of module genes in the dataset's KEGG pathway. For example, 6 of 30
				// give 0.2.
				float degasCov = (float) CollectionUtil.sizeOverlap(bestModule.getNodeIdentifiers(), keggAS.getGenes()) / bestModule.size();
				
				// Creates table row for this module
				bw.write("<TR><TD>" + dataset.pubName
						+ "</TD><TD>"
						+ "<A HREF=\"http://www.genome.jp/dbget-bin/show_pathway?hsa" + kegg2number.get(dataset.keggname) + "\">" + dataset.keggname + "</A>" + "</TD><TD>"
						+ "<A HREF=\"http://www.ncbi.nlm.nih.gov/geo/query/acc.cgi?acc=" + dataset.geo + "\">GEO</A>" + "</TD><TD>" + dir + "</TD><TD>"
						+ "<A HREF=\"" + dataset + "_" + dir + "_ExtendingGreedyTwice.zip\">session .zip file</A>" + "</TD><TD>" + kVal + "</TD><TD>" + bestModule.size() + "</TD><TD>" + "<A HREF=\"" + dataset
						+ "_" + dir + "_nodes.htm\">Gene list</TD><TD>"
						+ "<A HREF=\"" + dataset + "_" + dir + ".sif\">.sif file</TD><TD>"
						+ "<A HREF=\"" + dataset + "_" + dir + "_data.txt\">Text file</TD><TD>"
						+ "<A HREF=\"" + dataset + "_" + dir + "_data.png\">Image</TD><TD>" 
						+ "<A HREF=\"" + dataset + "_" + dir + "_bits.txt\">Text file</TD><TD>"
						+ "<A HREF=\"" + dataset + "_" + dir + "_bits.png\">Image</TD></TR>");
				bw.flush();
				
				// Write SIF
				bestModule.writeCytoscapeFormat("degas/website/" + dataset + "_" + dir + ".sif");
				
				BufferedWriter bwNodes = OutputUtilities.openOutput("degas/website/" + dataset + "_" + dir + "_nodes.htm");
				bestModule.writeNodesHTML(bwNodes, domain, false, dataset.pubName + " " + dir);
				bwNodes.close();
				
				ExtendedDataMatrix myData = filterData(expData, bestModule.getNodeIdentifiers());
				myData.sortBySymbol();
				myData.writeTabDelimited("degas/website/" + dataset + "_" + dir + "_data.txt");
				
				ExtendedDataMatrix myBits = filterData(bitData, bestModule.getNodeIdentifiers());
				myBits.sortBySymbol();
				
				// Divides the bit matrix back from 5 to 1, so the text file holds 0 and 1. For
				// example, 5 / 5 = 1.
				for (float[] prof : (Iterable<float[]>) myBits.getDataArray())
				{
					for (int col = 0; col < prof.length; col++)
						prof[col] /= 5.0f;
				}
				
				ExpressionFileWriter efw = new ExpressionFileWriter();
				efw.setWriteSeries(false);
				
				efw.writeData("degas/website/" + dataset + "_" + dir + "_bits.txt", myBits);
				
				float[] degasAv = mda.getAverageProfile(bestModule.getNodeIdentifiers());
				
				// The expression image uses the standardized, network-filtered data. The bit image
				// uses the raw bit matrix and hides the colour scale.
				saveExpressionImage(dataset, expData, bestModule, "degas/website/" + dataset + "_" + dir + "_data.png", false);
				saveExpressionImage(dataset, bitData, bestModule, "degas/website/" + dataset + "_" + dir + "_bits.png", true);
			}
		}
		bw.write("</TABLE>"
				+ "<P>For questions, contact <A HREF=\"mailto:maintainer@mail.example\">Alex Morgan</A>");
		bw.close();
	}
	
	/**
	 * Writes one comparison row per dataset and direction, with sizes, biological scores, pathway
	 * ranks and KEGG coverage for DEGAS, JAM, GiGA, t-test top, all t-test genes and BioNet. It
	 * also writes per-condition average expression files for four of them.
	 */
	public void compareAll() throws IOException
	{
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("degas/7-22-2009/MORAN_PD_UP_ExtendingGreedyTwice.zip", new ProgressManager(false), true);
		
		im = applic.getInteractionMap();
		paths = applic.getAnnotationDBs();
		paths.restrictToGenes(im.getIdentifiers());
		
		BufferedWriter bw = OutputUtilities.openOutput("degas/all_compared.txt");
		bw.write("Dataset\tDirection\tBest DEGAS module\tDEGAS module size\tJAM module size\tT-all module size\tBioNet module size\tDEGAS bio. score\tDEGAS pathway rankt\tDEGAS pathway cov.t\tJAM bio. score\tJAM pathway rank\tJAM pathway cov.t\tGiGA bio. score\tGiGA pathway rank\tGIGA pathway cov.t\tT-test bio. score\tT-test pathway rank\tT-test pathway cov.\tT-all bio. score\tT-all pathway rank\tT-all pathway cov.\tBioNet bio. score\tBioNet pathway rank\tBioNet pathway cov.\n");
		
		for (ExpDataset dataset : ExpDataset.actualValues())
		{
			AbstractList<ExtendedDataMatrix> datas = SubsetAnalyzer.loadMatrixDatasFromSession("degas/7-22-2009/" + dataset + "_DIFF_ExtendingGreedyTwice.zip", new ProgressManager(false));
			ExtendedDataMatrix expData = null;
			for (ExtendedDataMatrix data : datas)
				if (data.getName().equals("Collapsed data")) expData = data;
				
			standardize(expData);
			expData = filterData(expData, im.getIdentifiers());
			MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
			
			for (DysregulationDirection dir : DysregulationDirection.values())
			{
				TTestAnalysis.Direction ttDir = TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED;
				
				if (dir.equals(DegasFinder.DysregulationDirection.UP))
					ttDir = TTestAnalysis.Direction.UP_REGULATED;
				else if (dir.equals(DegasFinder.DysregulationDirection.DOWN)) ttDir = TTestAnalysis.Direction.DOWN_REGULATED;
				
				TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, ttDir);
				
				String[] serNames = getSeriesNames(dataset);
				AbstractList<String> diffGenes = tta.getDifferentiallyExpressed(expData, serNames[2], serNames[1], 0.05f);
				
				ModuleSet degasSM = SubsetAnalyzer.loadModuleSetsFromSession("degas/7-22-2009/" + dataset + "_" + dir + "_ExtendingGreedyTwice.zip", im, new ProgressManager(false)).get(0);
				
				// The first module of the JAM session is used.
				Module jamM = SubsetAnalyzer.loadModuleSetsFromSession("degas/7-22-2009/" + dataset + "_" + dir + "_jam.zip", im, new ProgressManager(false)).get(0).getModules().get(0);
				
				// If the BioNet session fails to load, an empty module stays in its place and the
				// row is still written.
				Module bionetM = new Module("BioNet", im);
				try
				{
					bionetM = SubsetAnalyzer.loadModuleSetsFromSession("degas/7-22-2009/" + dataset + "_" + dir + "_bionet.zip", im, new ProgressManager(false)).get(0).getModules().get(0);
				}
				catch (IOException exp)
				{
					System.err.println("Error reading degas/7-22-2009/" + dataset + "_" + dir + "_bionet.zip");
					exp.printStackTrace();
				}
				Module ttAll = new Module("T-test all", im, im.getInteractors(diffGenes));
				
				float bestZ = Float.MAX_VALUE;
				float bestP = 1;
				
				Module bestModule = null;
				
				float z;
				
				// Same selection as in buildWebsite: the lowest p-value is tracked, and among
				// modules not above it, the lowest finite z-score wins.
				for (Module m : degasSM.getModules())
				{
					float p = (Float) m.getAttribute("Size p-value");
					if (p > bestP)
						continue;
					else
						bestP = p;
					
					z = (Float) m.getAttribute("Size z-score");
					if (Float.isInfinite(z) || (z >= bestZ)) continue;
					bestZ = z;
					bestModule = m;
				}
				
				int bestModuleSize = bestModule.size();
				
				AnnotationSet keggAS = paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname);
				float degasRank = DegasFinder.computePathwayRank(bestModule.getNodesWithProperty(">=40% coverage"), keggAS, getDiseasedPathways(), im);
				float degasCov = (float) CollectionUtil.sizeOverlap(bestModule.getNodeIdentifiers(), keggAS.getGenes()) / bestModule.size();
				
				float jamRank = DegasFinder.computePathwayRank(jamM.getNodes(), keggAS, getDiseasedPathways(), im);
				float jamCov = (float) CollectionUtil.sizeOverlap(jamM.getNodeIdentifiers(), keggAS.getGenes()) / jamM.size();
				
				// The GiGA and t-test sessions are found by the best DEGAS module's size, so they
				// must have been produced with that size.
				Module gigaM = SubsetAnalyzer.loadModuleSetsFromSession("degas/7-22-2009/" + dataset + "_" + dir + "_" + bestModuleSize + "_giga.zip", im, new ProgressManager(false)).get(0)
						.getModules().get(0);
				if (dir.equals(DegasFinder.DysregulationDirection.EITHER) && dataset.equals(ExpDataset.MORAN_PD))
				{
					// No effect
					int breakpointAnchor = 1;
				}
				float gigaRank = DegasFinder.computePathwayRank(gigaM.getNodes(), keggAS, getDiseasedPathways(), im);
				float gigaCov = (float) CollectionUtil.sizeOverlap(gigaM.getNodeIdentifiers(), keggAS.getGenes()) / gigaM.size();
				
				// Index 1 is the "T-test top n" module, which findTTest adds second.
				Module ttestM = SubsetAnalyzer.loadModuleSetsFromSession("degas/7-22-2009/" + dataset + "_" + dir + "_" + bestModuleSize + "_ttest.zip", im, new ProgressManager(false)).get(0)
						.getModules().get(1);
				
				float ttestRank = DegasFinder.computePathwayRank(ttestM.getNodes(), keggAS, getDiseasedPathways(), im);
				float ttestCov = (float) CollectionUtil.sizeOverlap(ttestM.getNodeIdentifiers(), keggAS.getGenes()) / ttestM.size();
				
				float ttAllScore = DegasFinder.scoreModuleHypergeometric(ttAll.getNodes(), keggAS, im);
				float ttAllRank = DegasFinder.computePathwayRank(ttAll.getNodes(), keggAS, getDiseasedPathways(), im);
				float ttAllCov = (float) CollectionUtil.sizeOverlap(ttAll.getNodeIdentifiers(), keggAS.getGenes()) / ttAll.size();
				
				float bionetScore = DegasFinder.scoreModuleHypergeometric(bionetM.getNodes(), keggAS, im);
				float bionetRank = DegasFinder.computePathwayRank(bionetM.getNodes(), keggAS, getDiseasedPathways(), im);
				float bionetCov = (float) CollectionUtil.sizeOverlap(bionetM.getNodeIdentifiers(), keggAS.getGenes()) / bionetM.size();
				
				// Columns follow the header written before the loop. The last value is followed by
				// an extra tab.
				bw.write(dataset + "\t" + dir + "\t" + bestModule.getTitle() + "\t" + bestModule.size() + "\t" + jamM.size() + "\t" + ttAll.size() + "\t" + bionetM.size() + "\t"
						+ bestModule.getAttribute("Biological score") + "\t" + degasRank + "\t" + degasCov + "\t" + jamM.getAttribute("BiologicalScore") + "\t" + jamRank + "\t" + jamCov + "\t"
						+ gigaM.getAttribute("BiologicalScore") + "\t" + gigaRank + "\t" + gigaCov + "\t" + ttestM.getAttribute("BiologicalScore") + "\t" + ttestRank + "\t" + ttestCov + "\t" + ttAllScore
						+ "\t" + ttAllRank + "\t" + ttAllCov + "\t" + bionetScore + "\t" + bionetRank + "\t" + bionetCov + "\t" + "\n");
				bw.flush();
				
				float[] degasAv = mda.getAverageProfile(bestModule.getNodeIdentifiers());
				float[] ttestAv = mda.getAverageProfile(ttestM.getNodeIdentifiers());
				float[] gigaAv = mda.getAverageProfile(gigaM.getNodeIdentifiers());
				float[] jamAv = mda.getAverageProfile(jamM.getNodeIdentifiers());
				
				BufferedWriter bwExp = OutputUtilities.openOutput("degas/" + dataset + "." + dir + ".expSum.txt");
				bwExp.write("Module");
				for (int k = 0; k < expData.sizeConditions(); k++)
					bwExp.write("\t" + expData.getConditionTitle(k));
					
				bwExp.write("\n>SERIES");
				for (int k = 0; k < expData.sizeConditions(); k++)
					bwExp.write("\t" + expData.getConditionSeries(k));
					
				bwExp.write("\nDEGAS");
				for (int k = 0; k < expData.sizeConditions(); k++)
					bwExp.write("\t" + degasAv[k]);
					
				bwExp.write("\nT-test");
				for (int k = 0; k < expData.sizeConditions(); k++)
					bwExp.write("\t" + ttestAv[k]);
					
				bwExp.write("\nJAM");
				for (int k = 0; k < expData.sizeConditions(); k++)
					bwExp.write("\t" + jamAv[k]);
					
				bwExp.write("\nGiGA");
				for (int k = 0; k < expData.sizeConditions(); k++)
					bwExp.write("\t" + gigaAv[k]);
					
				bwExp.write("\n");
				
				bwExp.close();
			}
		}
		
		bw.close();
	}
	
	/**
	 * Renders the genes of one module as a coloured heatmap PNG, with conditions grouped by
	 * series. For non-binary data, HODGES_HD and LESNICK_PD series are renamed to Healthy or HD/PD
	 * for display.
	 */
	public void saveExpressionImage(ExpDataset dataset, ExtendedDataMatrix expData, Module module, String filename, boolean binary) throws IOException
	{
		ExtendedDataMatrix expFiltered = filterData(expData, module.getNodeIdentifiers());
		
		if (!binary)
		{
			String newName;
			String serName;
			for (int i = 0; i < expFiltered.sizeConditions(); i++)
			{
				serName = expFiltered.getConditionSeries(i);
				newName = serName;
				
				// Other datasets keep their series names as they are.
				switch (dataset)
				{
					case HODGES_HD:
						if (serName.equals("Poor"))
							newName = "HD";
						else
							newName = "Healthy";
						break;
					case LESNICK_PD:
						if (serName.equals("Old Control"))
							newName = "Healthy";
						else
							newName = "PD";
						break;
				}
				
				expFiltered.getConditionSeries()[i] = newName;
			}
		}
		
		expFiltered.sortBySymbol();
		
		// The order is computed after the series are renamed, so groups follow the display names.
		int[] order = orderConditionsBySeries(expFiltered);
		
		SeriesData serData = new SeriesData(expFiltered.getConditionSeries(order[0]), 0, 0, 0, 1);
		AbstractList<SeriesData> sers = new ArrayList<SeriesData>();
		sers.add(serData);
		
		AbstractList<PropertyData> props = new ArrayList<PropertyData>();
		
		int sCount = 1;
		int curAdded = 0;
		// Starts a new series group each time the series changes along the order. For example,
		// Good, Good, Poor gives Good with 2 properties and Poor with 1. The last group's count is
		// set after the loop.
		for (int k = 0; k < expFiltered.sizeConditions(); k++)
		{
			String serName = expFiltered.getConditionSeries(order[k]);
			if (!serName.equals(serData.getName()))
			{
				serData.setNumberOfProperties(curAdded);
				curAdded = 0;
				
				serData = new SeriesData(serName, sCount, sCount++, 0, 0);
				
				sers.add(serData);
			}
			props.add(new PropertyData(expFiltered.getConditionTitle(order[k]), k, k, expFiltered.getConditionTitle(order[k]), null, serData));
			curAdded++;
		}
		serData.setNumberOfProperties(curAdded);
		
		AbstractList<GeneData> genes = new ArrayList<GeneData>();
		
		for (int k = 0; k < expFiltered.sizeProbes(); k++)
		{
			genes.add(new GeneData(expFiltered.getProbeId(k), k, k, expFiltered.getSymbol(k), null));
		}
		
		MDVColorLookUpTable col = new MDVColorLookUpTable();
		// The colour scale spans -2 to 2, so larger magnitudes show at the scale's ends.
		col.addGradientColor("Expression", SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(), -2f, 2f, GradientColorMethod.YELLOW_BLUE);
		
		Vector<MatVecData> mat_data = new Vector<MatVecData>();
		int rows = genes.size();
		int cols = props.size();
		float[] prof;
		
		for (int k = 0; k < rows; k++)
		{
			prof = expFiltered.getDataRow(k);
			
			MatVecData vec_data = new MatVecData(k, props.size());
			for (int p = 0; p < cols; p++)
			{
				PropertyData prop = props.get(p);
				int condColumn = order[prop.getOrderInd()];
				
				ColorRange colRange = col.getColorByType(SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex());
				
				Color cell_color = Color.GRAY;
				float f = Float.NaN;
				// NaN and infinite cells stay grey and keep a NaN value.
				if (!Float.isInfinite(prof[condColumn]) && !Float.isNaN(prof[condColumn]))
				{
					f = prof[condColumn];
					cell_color = colRange.getColor(f);
				}
				vec_data.setValue(p, f);
				vec_data.set(p, cell_color);
			}
			mat_data.add(vec_data);
		}
		
		MDVInterface mdvi = new SimpleMDVInterface(genes, props, sers, mat_data, new HashSet<>());
		
		MatrixDataViewer mdv = new MatrixDataViewer(mdvi, col, null);
		if (binary) mdv.setColorScaleLoc(ColorScaleLocation.NONE);
		
		mdv.savePNGExternal(filename, 1, 1, 1, 1000, 1000);
	}
	
	/**
	 * Returns condition indices grouped by series in sorted series-name order, followed by
	 * conditions whose series is null. For titles A, B, C, D with series Poor, Good, null, Good,
	 * the result is the Good indices, then the Poor index, then C.
	 */
	public int[] orderConditionsBySeries(ExtendedDataMatrix expData)
	{
		TreeSet<String> toCover = new TreeSet<String>(Arrays.asList(expData.getConditionTitles()));
		MatrixDataAnalyzer mda= new MatrixDataAnalyzer(expData);
		
		int count = 0;
		int[] order = new int[expData.sizeConditions()];
		TreeSet<String> serSet = new TreeSet<String>();
		
		// Null series are left out here and picked up by the leftover loop below.
		for (String ser : expData.getConditionSeries())
			if (ser != null)
				serSet.add(ser);
		
		// Each visited condition is removed from toCover, so only unplaced titles remain for the
		// tail, in sorted title order.
		for (String ser : serSet)
		{
			for(int i:mda.getIndices(ser))
			{
				order[count++] = i;
				String cond = expData.getConditionTitle(i);
				toCover.remove(cond);
			}

		}
		
		// Conditions without a series go last
		for (String cond : toCover)
			order[count++] = expData.getConditionIndex(cond);
		
		return order;
	}
}
