/*
 * Loads miRNA and mRNA expression data and builds a collapsed miRNA-target prediction network. It
 * then searches that network, together with a physical interaction map, for modules that join
 * co-expressed miRNAs to shared targets, and scores, annotates and exports those modules as text,
 * HTML and images. main dispatches on a command: operate reads cached binary files and either runs
 * findModules, which calls doFinding, or opens a saved session in a viewer. executeRandomized
 * repeats the search on randomized data, and loadRandomizedSession turns those runs into empirical
 * p-values and FDR flags. The instance fields hold shared state that earlier calls must fill
 * before later methods read it.
 */
package scripts.mirna;
import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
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
import edu.mitetix.compbio.gui.display.DensityPlot;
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
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.InteractionMapRewirer;
import edu.mitetix.compbio.interaction.algo.NonSymmetricSimilarityMatrixWeightProvider;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.WeightingSchemeType;
import edu.mitetix.compbio.interaction.finders.MultiClassMatisseExecuter;
import edu.mitetix.compbio.interaction.finders.filter.OverlapFilter;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.interaction.view.LayoutManager;
import edu.mitetix.compbio.interaction.view.graph.InteractionEdgePainter;
import edu.mitetix.compbio.interaction.view.graph.InteractorNameNodePainter;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractionColorHandler;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractorColorHandler;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.GraphCanvas;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.layout.SpringsAndGravityWithClasses;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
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
import edu.mitetix.compbio.util.Strings;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import scripts.ScriptBase;
import scripts.mirna.MiRNAUtilities.PredictionType;

/**
 * 
 * Identification of PRMs
 *
 */
/**
 * Functions used in the Matisse project
 */
/**
 * Tools for analysis of basic relations between datasets, modules and predictions. 
 */
public class MiRNAMatisse extends ScriptBase {
	/**
	 * Which data set are we considering?
	 *
	 */
	public static enum DataSet
	{
		SCD,
		BRAIN,
		LANDGRAF,
		ABI_TISSUE,
		LU,
		/**
		 * Only SCD, BRAIN, LANDGRAF, ABI_TISSUE, LU, NCI60 and MYELOMA have cases in
		 * loadmiRNAExpFile and loadmRNAExpFile; HUMAN_BRAIN reaches the default branch of both
		 * switches and raises IllegalStateException.
		 */
		HUMAN_BRAIN,
		
		NCI60,
		MYELOMA
	}
	
	/**
	 * Reset to human at the start of operate and executeRandomized, and replaced by the session's
	 * species in writeWebsite(PredictionType); the identifier conversions below use it as the
	 * organism key.
	 */
	Species species=TaxonomyUniverse.getHuman();
	/*
	 * Domain database, for example for gene callout information
	 */
	NCBIGeneDB domain = null;
	/**
	 * Current miRNA matrix: one row per identifier, mostly lower-cased, and one column per
	 * condition. After collapsing, one identifier may join several names with ';'. Loading,
	 * filtering to the target network and standardizing all replace or change this shared matrix,
	 * so call order decides which version later methods see.
	 */
	ExtendedDataMatrix miRNA=null;
	/**
	 * Read through combineData by annotateSubsetManagers and evaluateMiRNATargetCorrelation; in
	 * this class only prepareWebsiteMainTable assigns the field, so it stays null until then.
	 */
	ExtendedDataMatrix mRNA=null; //data on targets
	/*
	 * An interaction map of the putative (predicted) targets of the miRNAs
	 */
	InteractionMap targetIM = null;
	/*
	 * An interaction map of physical interactions, including PPI and TF-mRNA interactions
	 */
	InteractionMap physicalIM = null;
	/**
	 * Session and viewer object. load, writeWebsite(PredictionType), the analyzeWith methods and
	 * viewTranModules create it; annotateRegulatedBy, analyzeTargetPredictionQuality and
	 * prepareWebsiteMainTable read it, so one of those must run first.
	 */
	SubsetAnalyzer applic=null;
	/*
	 * Background set of identifiers
	 */
	Set<String> bgSet = null;
	/**
	 * Annotation databases. Methods find the pathway database by its title "KEGG Pathways" and use
	 * index 0 as the database written to the gobp file in writeWebsite(ModuleSet).
	 */
	AnnotationDBManager paths=null;

	/**
	 * The first line is a header whose fields from index 2 on become condition titles; column 1
	 * holds the miRNA name and columns 2 onward the values. A row is kept only if some value is
	 * strictly above minSig. Rows sharing an identifier are then merged with the
	 * SELECT_HIGHEST_CONDITION_VALUE method.
	 */
	public static ExtendedDataMatrix loadSCD(float minSig, boolean toLower) throws IOException {		
		final BufferedReader br=OutputUtilities.openInput(getRoot() + "expression/hsa/miRNA/novel_avbio.txt");		
		int miRNANameInd=1;
		int firstDataCol=2;
		// Every data row must have at least as many tab-separated fields as this header, since the
		// value loop indexes up to condCount-1.
		String line=br.readLine();		
		String[] toks=line.split("\t");	
		int condCount=toks.length;
		ExtendedDataMatrix expData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String[] titles=new String[condCount-firstDataCol];
		for (int k=0; k < titles.length; k++)
			titles[k]=toks[k+firstDataCol];		
		expData.setConditionTitles(titles);

		while (true) {
			line=br.readLine();			
			if (line==null) break;
			toks=line.split("\t");
			// Names spelled with "star" are rewritten with '*', so "miR-21star" becomes "miR-21*".
			// The rewritten text stays as the symbol even when toLower lowercases the identifier.
			String miRNAid=toks[miRNANameInd].replace("star", "*");
			String symbol=miRNAid;
			if (toLower)
				miRNAid=miRNAid.toLowerCase();

			float[] prof = new float[condCount-firstDataCol];
			boolean pass = false;			
			for (int k=0; k < condCount-firstDataCol; k++) {
				prof[k]=Float.parseFloat(toks[k+firstDataCol]);
				// The threshold is strict: with minSig 100, a profile whose maximum is exactly 100
				// is dropped, while one reaching 100.5 in any condition is kept.
				if (prof[k] > minSig) pass = true;				
			}
			if (pass) expData.addRow(miRNAid, symbol, prof);						
		}
		br.close();
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		return collapse.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);			
	}

	/**
	 * Returns the miRNA matrix for a data set. minSig is used only by the SCD branch; every other
	 * branch applies its own fixed loading, filtering or normalization.
	 */
	public ExtendedDataMatrix loadmiRNAExpFile(DataSet dataset, float minSig) throws IOException {
		switch (dataset) {
		case SCD:
			return loadSCD(minSig, false);		

		case BRAIN: 
		{
			ExtendedDataMatrix brain=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(
					getRoot()+"expression/mmu/miRNA/Brain/miRNA.txt", brain, true, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			return brain;		
		}
		
		case LANDGRAF: 
		{			
			// Uses the shared utility loader with fixed arguments, so minSig has no effect for
			// this data set.
			ExtendedDataMatrix landgraph=MiRNAUtilities.loadmiRNAExpFile(
					getRoot()+ "expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt",
					0, 0f, false, true);
			return landgraph;
		}	
		
		case ABI_TISSUE: {
			ExtendedDataMatrix tissueData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+ "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt", tissueData, true, 
					MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
			return tissueData;
		}

		case LU: {		
			ExtendedDataMatrix lu = loadLu();
			return lu;
		}
		
		case NCI60: {
			ExtendedDataMatrix nci60=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+ "expression/hsa/miRNA/NCI60/NCI60_collapsed.txt", nci60, true, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);			
			// Floor 15 and ceiling 30000 are set on the raw values before the max/min ratio filter
			// at 1.5, and the remaining rows are standardized. testCorrelationInOtherStudies
			// repeats the same steps for this file.
			MatrixDataNormalizer mdnNCI60 = new MatrixDataNormalizer(nci60);
			mdnNCI60.setFloorCeiling(15f, 30000f);
			MatrixDataValuesFilter mdvfNCI60 = new MatrixDataValuesFilter(
				MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);			
			nci60=mdvfNCI60.filter(nci60);	
			standardize(nci60);
			return nci60;
		}

		case MYELOMA: { 			
			ExtendedDataMatrix rawData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+ "expression/hsa/miRNA/matched/Myeloma/GSE17306-miRNA.txt", rawData, false, 
					MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
			ExtendedDataMatrix outData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			outData.setConditionTitles(rawData.getConditionTitles());
			for (int i=0; i < rawData.sizeProbes(); i++) {
				String id=rawData.getProbeId(i);
				// Identifiers shorter than four characters are skipped before the three-character
				// prefix test, which keeps only rows starting with "hsa".
				if (id.length()<4) continue;
				if (id.substring(0,3).equals("hsa")) {
					float[] prof=rawData.getDataRow(i);
					int nonZero=0;
					for (float v: prof)
						if (v!=0)
							nonZero++;
					// With 26 conditions the cutoff is 7.8, so a row needs at least 8 non-zero
					// values.
					if (nonZero < 0.3f*prof.length) continue; //filter out rows with less than 30% non-zero values
					// The identifier is lower-cased for matching against the networks, and the
					// original spelling is kept as the symbol.
					outData.addRow(id.toLowerCase(), id, prof);
				}
			}						
			return outData;
		}
		
		default: throw new IllegalStateException("Unknown dataset " + dataset);
		}
	}


	/**
	 * Joins the miRNA rows, passed first, and the mRNA rows into one matrix. The merger is asked
	 * for the identical-conditions join, so both inputs must share the same condition columns.
	 */
	protected ExtendedDataMatrix combineData(ExtendedDataMatrix expMRNA, ExtendedDataMatrix expMIRNA) throws IOException {
		ExtendedDataMatrix combinedExp=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Combined mRNA miRNA");
		MatrixDataMerger mdm=new MatrixDataMerger();
		mdm.joinMatricesWithIdenticalConditions(expMIRNA,expMRNA, combinedExp);
		return combinedExp;
	}

	/**
	 * Joins prediction type names with ';': {A, B} gives "A;B", and a single type gives its bare
	 * name. Every cache and session file name embeds this string, so the order of preds decides
	 * which files are read or written; some names use the lower-cased form.
	 */
	public String generateString(MiRNAUtilities.PredictionType[] preds) {
		StringBuffer sb=new StringBuffer();
		for (int k=0; k < preds.length; k++) {
			if (k!=0)
				sb.append(';');
			sb.append(preds[k].toString());
		}
		return sb.toString();
	}

	//writes the physical interaction map edges as tab-delimited text
	public void writeInteractionMap() throws IOException {
		// Fixed relative output path, overwritten on each call; prepareSupplementaryTable writes
		// to the same file.
		BufferedWriter bw=OutputUtilities.openOutput("prms/temp.txt");
		for (Interaction e: physicalIM.getEdges()) {
			Interactor n1=e.getSource();
			Interactor n2=e.getTarget();
			// Five tab-separated columns per edge: source id and symbol, target id and symbol,
			// then the edge's source list in its toString form.
			bw.write(n1.getIdentifier()+"\t"+n1.getSymbol()+"\t"+n2.getIdentifier()+"\t"+n2.getSymbol()+"\t"+e.getSources().toString()+"\n");
		}
		bw.close();
	}

	//project-dependent
	public ExtendedDataMatrix loadmRNAExpFile(DataSet dataset, float threshold) throws IOException {
		switch (dataset) {
		case SCD:
			return MiRNAUtilities.loadmRNAExpFile(threshold);
		case BRAIN: 
		{				
			ExtendedDataMatrix brain=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/mmu/miRNA/Brain/miRNA.txt", brain, true, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			return brain;					
		}	
		// No target expression exists for these sets, so an empty matrix is returned. Copying the
		// miRNA condition titles requires the miRNA field to be loaded before this call.
		case LANDGRAF: case ABI_TISSUE: case NCI60: {
			ExtendedDataMatrix result=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			result.setConditionTitles(miRNA.getConditionTitles());
			return result; //no mRNA data is available
		}
		case LU: {
			ExtendedDataMatrix lu=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			ExtendedDataMatrix preMRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/LuRamaswamy/mRNA.txt", preMRNA, true,
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			Map<String,String> mRNAmap=TranslationUtilities.loadMapping(
					getRoot()+"conversion/hsa/Hu35KsubA68002Gene.txt"); //Affy IDs
			ExtendedDataMatrix mRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mRNA.setConditionTitles(preMRNA.getConditionTitles());
			for (int k=0; k < preMRNA.sizeProbes(); k++) {
				// Probe identifiers are expected in the form "x/probe"; the part after the first
				// '/' is the key into the mapping, and rows whose probe has no mapped gene are
				// dropped.
				String probe=preMRNA.getProbeId(k).split("/")[1];
				String geneid=mRNAmap.get(probe);
				if (geneid!=null) {
					mRNA.addRow(geneid, probe, preMRNA.getDataRow(k));
				
				}
			}
			MatrixCollapsor collapsor=new MatrixCollapsor();
			// Rows that map to the same gene are merged with the collapsor's default method.
			lu=collapsor.collapse(mRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			System.out.println("mRNA data has "+mRNA.sizeProbes()+" genes");
			return lu;
		}

		case MYELOMA: {
			ExtendedDataMatrix preMRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/matched/Myeloma/GSE17306-mRNA.txt", preMRNA, false, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			// Symbols are filled by converting array probe ids to gene ids. collapseBySymbol below
			// then merges rows sharing a symbol with the SELECT_HIGHEST_CONDITION_VALUE method.
			preMRNA.obtainSymbols(StandardIdentifierConversions.getConversion(
					species, IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, IdentifierType.ENTREZ_GENE));
			MatrixDataNormalizer mdn=new MatrixDataNormalizer(preMRNA);
			// normalizePow(2.0) runs before collapsing, so row selection compares the transformed
			// values.
			mdn.normalizePow(2.0);
			MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			return collapse.collapseBySymbol(preMRNA);
		}

		default: throw new IllegalStateException("Unknown dataset " + dataset);
		}
	}

	/**
	 * Entry point for the "new", "load" and "evaluate" commands. It needs the three cached files
	 * that prepareCollapsed writes for this data set and prediction string, either from an earlier
	 * run or by passing newCollapsed. It then aligns the miRNA matrix, the target map and the
	 * physical map on one node set before dispatching.
	 */
	public void operate(DataSet dataset, MiRNAUtilities.PredictionType[] preds, boolean newCollapsed,
		String command, boolean withExtension, boolean loadRandom, int firstRandom, int lastRandom,
		float betaFoes, float lambda) throws IOException {	
		species=TaxonomyUniverse.getHuman();
		domain=loadHSADomain(species);	
		
		// Rebuilds the cache with minimum correlation 0.3 and minimum target overlap 0.75. This
		// also replaces the miRNA and targetIM fields, which the reads below overwrite again from
		// the files just written.
		if (newCollapsed)
			prepareCollapsed(dataset, preds, 0.3f, 0.75f);

		targetIM=InteractionMap.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedIM.bin");
		
		miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);		
		readData("prms/"+dataset+"."+generateString(preds)+"_collapsedMIRNA.bin", miRNA);

		// Created with empty row and column lists; readBinary fills both from the file that
		// prepareCollapsed wrote.
		NonSymmetricSimilarityMatrix<String,String> randFoeMat = new NonSymmetricSimilarityMatrix<String,String>(
			new ArrayList<String>(), new ArrayList<String>());			
		
		randFoeMat.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedRAND.bin");		
		NonSymmetricSimilarityMatrixWeightProvider provider=
			new NonSymmetricSimilarityMatrixWeightProvider(randFoeMat);
		
		// The physical map file is fixed and does not depend on the data set; symbols are attached
		// from the gene database loaded above.
		physicalIM=readInteractionMap("hsaIM_050608.bin");
		physicalIM.obtainSymbols(domain);

		// Keeps only miRNA rows whose identifiers are nodes of the target map.
		miRNA=filterData(miRNA, targetIM.getIdentifiers());
		
		System.out.println(miRNA.sizeProbes()+" miRNA will be analyzed");
		System.out.println(physicalIM.sizeInteractors()+" targets will be analyzed");
		// The union keeps target-map nodes that are physical-map genes or analyzed miRNAs;
		// predicted targets missing from the physical map are dropped here.
		targetIM.retainInteractorsByIds(CollectionUtil.getUnion(physicalIM.getIdentifiers(), miRNA.getProbeIdsSet()), true);
		System.out.println("TargetIM contains " + targetIM.sizeInteractors());
		System.out.println("PhysicalIM contains " + physicalIM.sizeInteractors());

		// After the physical map is trimmed to target-map ids, every target-map node, miRNAs
		// included, is added back, so both maps share the same node set. Reindexing must follow
		// the additions.
		physicalIM.retainInteractorsByIds(targetIM.getIdentifiers(), true);
		for (Interactor n: targetIM.getNodes())
			physicalIM.getOrAddInteractor(n.getIdentifier());
		physicalIM.reindexInteractors();

		// Only "new", "load" and "evaluate" are accepted; "evaluate" takes the load path, with the
		// same arguments. Any other command throws.
		if (command.equals("new"))
			findModules(dataset, preds, provider, withExtension, betaFoes, lambda);
		else if (command.equals("load") || command.equals("evaluate"))
			load(dataset, preds, withExtension, loadRandom, firstRandom, lastRandom, betaFoes, lambda);
		else throw new IllegalStateException("Unknown command " + command);		
	}

	

	/**
	 * Loads a fixed session, labels the miRNA conditions with seven series, standardizes the miRNA
	 * matrix and writes the pathway table.
	 */
	public void writeWebsite(MiRNAUtilities.PredictionType predType) throws IOException {
		applic=new SubsetAnalyzer(true);
		applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);
		species=applic.getSpecies();
		domain=(NCBIGeneDB)applic.getGeneDB();
		applic.getMainMatrixData();
		miRNA=applic.getMatrixData("miRNA correlations");
		// The series ranges are consecutive and end-exclusive, covering conditions 0 through 25,
		// so the matrix must have at least 26 conditions.
		miRNA.setConditionSeries(0, 5, "ESC");
		miRNA.setConditionSeries(5, 10, "fNSC");
		miRNA.setConditionSeries(10, 14, "aNSC");
		miRNA.setConditionSeries(14, 16, "Glia");
		miRNA.setConditionSeries(16, 22, "Fib./MSC");
		miRNA.setConditionSeries(22, 24, "UVC");
		miRNA.setConditionSeries(24, 26, "Cancer");		
		
		// writeWebsiteKeggTable reads paths, so it is taken from the session before that call.
		paths=applic.getAnnotationDBs();
		initHumanAnnotations(domain);
		ModuleSet sm=applic.getSubsetManager(0);
		targetIM=applic.getInteractionMap();
		
		standardize(miRNA);			
		writeWebsiteKeggTable(sm);		
		System.out.println("Done preparing website!");		
	}

	/**
	 * Inverts the module-to-pathway enrichments into pathway-to-modules. The TreeMap makes the
	 * HTML table list one row per pathway in natural String order, each row linking to every
	 * module enriched for it. Requires paths to be set.
	 */
	public void writeWebsiteKeggTable(ModuleSet sm) throws IOException {
		Map<String, Set<Module>> a2m = new TreeMap<String, Set<Module>>();
		for (Module m : sm.getModules()) {			
			for (String a : m.getAnnotationData(
				paths.getDBIndex("KEGG Pathways")).getCategories())
				CollectionUtil.addToMultiMap(a, m, a2m);
		}
		BufferedWriter bw=OutputUtilities.openOutput("../html/prms/kegg.html");		
		bw.write("<TABLE BORDER=1>\n");
		for (String a : a2m.keySet()) {
			bw.write("<TR><TD>"+a+"</TD><TD>");
			for (Module m: a2m.get(a)) {
				String moduleName = m.getTitle();
				bw.write("<A HREF=\"http://prms.example/cgi-bin/prms/show_module.pl?MODULE="+
						moduleName+"\">"+
						"PRM "+moduleName+"</A> ");
			}		
			bw.write("</TD></TR>\n");
		}
		bw.write("</TABLE>");
		bw.close();
	}

	/**
	 * Writes two index pages with a heading and an image reference for each module. Image names
	 * follow the <title>_graph.png and <title>_mirna.png pattern that writeWebsite(ModuleSet)
	 * produces, and the paths are relative to the page.
	 */
	public void writeAllImagesFiles(ModuleSet sm) throws IOException {
		BufferedWriter bwNets=OutputUtilities.openOutput("../html/prms/all_nets.htm");
		BufferedWriter bwExpression=OutputUtilities.openOutput("../html/prms/all_exp.htm");
		bwNets.write("<HTML><BODY>\n");
		bwExpression.write("<HTML><BODY>\n");
		for (Module m: sm.getModules()) {
			bwNets.write("<H4>PRM "+m.getTitle()+"</H4>\n");
			bwNets.write("<IMG SRC=modules/"+m.getTitle()+"_graph.png BORDER=1>\n");
			bwExpression.write("<H4>PRM "+m.getTitle()+"</H4>\n");
			bwExpression.write("<IMG SRC=modules/"+m.getTitle()+"_mirna.png BORDER=1>\n");
		}
		bwNets.write("</BODY></HTML>");
		bwNets.close();
		bwExpression.write("</BODY></HTML>");
		bwExpression.close();

	}

	/**
	 * Load a session that corresponds to many runs of uniform permutations
	 * @param dataset Data set being considered
	 * @param sm Resulting PRMs are put here
	 * @param preds The types of predictions to consider
	 * @param from First sample in the range, denoting the summation for computing the empirical p-values
	 * @param to Last sample in the range, denoting the summation for computing the empirical p-value
	 * @param fdrThreses FDR thresholds
	 * @param minTargets Minimal number of target genes 
	 * @param betaFoes
	 * @param lambda
	 * @throws IOException
	 */
	public void loadRandomizedSession(DataSet dataset, ModuleSet sm, PredictionType[] preds, int from, int to, float[] fdrThreses, int minTargets, float betaFoes, float lambda) throws IOException
	{
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		// Both bounds are inclusive, so 1 to 10 reads ten sessions. The file name must match the
		// "_targets" variant that executeRandomized writes when randomizeTargets is true, with the
		// lower-cased prediction string.
		for (int k = from; k <= to; k++)
			SubsetAnalyzer.loadModuleSets(
					new StringBuilder("prms/sessions/").append(dataset).append(".").append(betaFoes).append(".l").append(lambda)
						.append(".miRNA_").append(generateString(preds).toLowerCase()).append("_randomizzed_").append(k).append("_targets.session").toString(),
					true, targetIM, sms, cwms);
		
		int count = 0;
		ArrayList<Float> pooledScores = new ArrayList<Float>();
		ArrayList<Float> pooledNormScores = new ArrayList<Float>();
		// One entry per random run holding its best module score; these are the null values for
		// the maximum-based p-value.
		float[] pooledMaxes = new float[sms.size()];
		// fdrCounts[j] counts random modules scoring at least j, for integer thresholds 0 to 149.
		// Scores are compared as floats, so a score of 12.7 counts in bins 0 through 12 and a
		// negative score counts in none.
		float[] fdrCounts = new float[150];
		for (ModuleSet smRand  : sms)
		{
			filterByNumberOfTargets(smRand, minTargets);
			
			smRand.setName("Randomized " + count);
			
			// If a random set is empty after filtering, its maximum stays at -Float.MAX_VALUE.
			float max = -Float.MAX_VALUE;
			for (Module module : smRand.getModules())
			{
				// Each module must carry a Float "Module score" attribute, or the cast fails.
				float score = (Float) module.getAttribute("Module score");
				for (int j = 0; j < fdrCounts.length; j++)
					if (score >= j)
						fdrCounts[j]++;
				
				// Score divided by module size gives a size-normalized null that is pooled
				// separately.
				float norm = score / module.size();
				
				pooledScores.add(score);
				pooledNormScores.add(norm);
				if (score > max)
					max = score;
			}
			
			pooledMaxes[count] = max;
			
			count++;
		}
		
		float[] pooledScoresArr = new float[pooledScores.size()];
		for (int k = 0; k < pooledScores.size(); k++)
			pooledScoresArr[k] = pooledScores.get(k);
		float[] pooledNormScoresArr = new float[pooledNormScores.size()];
		for (int k = 0; k < pooledNormScores.size(); k++)
			pooledNormScoresArr[k] = pooledNormScores.get(k);
		
		AbstractList<Module> sets2remove = new ArrayList<Module>();
		
		int[] actualCounts = new int[150];
		for (Module module : sm.getModules())
		{
			/*
			 * Calculate the pooled p-values for the module
			 */
			float thisScore = (Float) module.getAttribute("Module score");
			// Empirical p-values are taken against three nulls: all pooled random scores, pooled
			// size-normalized scores and the per-run maxima. The last argument, 1, is the same
			// tail selector used for the "High" p-values in annotateSubsetManagers.
			float p = StatUtils.calculateEmpiricPval(thisScore, pooledScoresArr, pooledScoresArr.length, 1);
			module.setAttribute("Pooled emp. p-value", p);
			
			float thisNorm = thisScore / module.size();
			float pNorm = StatUtils.calculateEmpiricPval(thisNorm, pooledNormScoresArr, pooledNormScoresArr.length, 1);
			module.setAttribute("Pooled norm emp. p-value", pNorm);
			
			float pMax = StatUtils.calculateEmpiricPval(thisScore, pooledMaxes, pooledMaxes.length, 1);
			module.setAttribute("Pooled maximum p-value", pMax);
			
			// actualCounts counts the real modules with the same integer thresholds as fdrCounts,
			// so the two arrays can be compared bin by bin.
			for (int j = 0; j < fdrCounts.length; j++)
				if (thisScore >= j)
					actualCounts[j]++;
		}
		
		/*
		 * Estimate the FDR
		 */
		BufferedWriter bwFDR = OutputUtilities.openOutput("prms/" + dataset + ".mir_fdr.txt");
		int[] bestFDR = new int[fdrThreses.length];
		// Integer.MAX_VALUE marks "no threshold found yet" for each requested FDR level.
		Arrays.fill(bestFDR, Integer.MAX_VALUE);
		for (int j = 0; j < fdrCounts.length; j++)
		{
			// Dividing by the number of runs turns the pooled count into the average number of
			// random modules per run at threshold j.
			fdrCounts[j] /= pooledMaxes.length;
			float fdr = Float.NaN;
			float snr = Float.NaN;
			if (actualCounts[j] > 0)
			{
				// FDR at threshold j is expected random modules over observed real ones. Example:
				// 3 runs pool 6 random modules scoring at least 10 (2 per run) against 20 real
				// modules, so fdr is 0.1.
				fdr = fdrCounts[j] / actualCounts[j];
				for (int k = 0; k < fdrThreses.length; k++)
				{
					// Scanning j upward, bestFDR[k] keeps the first threshold where fdr drops to
					// fdrThreses[k] or below, and later thresholds are not revisited. Where no
					// real module reaches j, fdr stays NaN and no level is set.
					if (fdr <= fdrThreses[k] && bestFDR[k] == Integer.MAX_VALUE)
						bestFDR[k] = j;
				}
				
				// The signal-to-noise value is the inverse ratio, 10 in the example above; a
				// threshold with no random modules gives Infinity.
				snr = actualCounts[j] / fdrCounts[j];
			}
			// One line per threshold: j, average random count, observed count, fdr and the ratio,
			// the last two NaN where no real module scores at least j.
			bwFDR.write(j + "\t" + fdrCounts[j] + "\t" + actualCounts[j]+ "\t" + fdr + "\t" + snr + "\n");
		}
		bwFDR.close();
		
		for (Module module : sm.getModules())
		{
			boolean matchesSome = false;
			float thisScore = (Float) module.getAttribute("Module score");
			// A module is flagged for level k when its score reaches bestFDR[k]. If that level
			// never found a threshold, the Integer.MAX_VALUE marker means no module qualifies for
			// it.
			for (int k = 0; k < fdrThreses.length; k++)
			{
				/*
				 * Does this module qualify as a FDR<fdrThreses[k] module
				 */
				if (thisScore >= bestFDR[k])
				{
					matchesSome = true;
					module.setAttribute("FDR<" + fdrThreses[k], "1");
				}
				else
				{
					module.setAttribute("FDR<" + fdrThreses[k], "0");
				}
			}
			
			// Modules that fail every level are collected here and removed after the loop, so the
			// set is not changed while it is being iterated.
			if (!matchesSome)
			{
				/*
				 * Mark this for delete
				 */
				sets2remove.add(module);
			}
		}
		sm.removeSubsets(sets2remove);
		
		/*
		 * Add the supported attributes
		 */
		for (float fdrThres : fdrThreses)
		{
			// Registering the attribute names makes the new per-module values supported attributes
			// of the set.
			sm.addSupportedAttribute("FDR<" + fdrThres);
		}
		sm.addSupportedAttribute("Pooled emp. p-value");
		sm.addSupportedAttribute("Pooled norm emp. p-value");
		sm.addSupportedAttribute("Pooled maximum p-value");
	}

	/**
	 * Retrieve an estimate of the number random links between the miRNAs and the predicted targets
	 * @param dataset
	 * @param preds
	 * @param newRandFoes
	 * @param write
	 * @return
	 * @throws IOException
	 */
	public NonSymmetricSimilarityMatrix getRandomFoes(DataSet dataset, PredictionType[] preds, boolean newRandFoes, boolean write) throws IOException 
	{
		// Stays null unless the cached file loads, and null selects the computation branch below.
		NonSymmetricSimilarityMatrix<String, String> randFoes = null;
		
		/*
		 * Get the list of miRNAs and mRNAs, for computing the overall density between them
		 */
		Set<String> mirNodes = new HashSet<String>();
		Set<String> targetNodes = new HashSet<String>();
		// Identifiers longer than four characters that start with "hsa-" become miRNA rows; every
		// other target-map node, any short id included, becomes a target column.
		for (String id : targetIM.getIdentifiers())
			if (id.length() > 4 && id.substring(0, 4).equals("hsa-"))
				mirNodes.add(id);
			else
				targetNodes.add(id);
		
		/*
		 * Load precomputed random foes, unless a new estimate is requested
		 */
		if (!newRandFoes)
		{
			// Any IOException, such as a missing file, leads to recomputing instead of failing.
			try
			{
				randFoes = new NonSymmetricSimilarityMatrix(mirNodes, targetNodes);
				randFoes.readBinary("prms/" + dataset + "." + generateString(preds).toLowerCase() + "RandFoes.bin");
			}
			catch (IOException exp)
			{
				/*
				 * Switch to new computation mode
				 */
				randFoes = null;
			}
		}
		
		/*
		 * Do the actual estimation of the density
		 */
		if (randFoes == null)
		{
			System.out.println("Estimating random connectivity in a network with " + mirNodes.size() + " x " + targetNodes.size() + " nodes");
			// estimateRandFoes visits every miRNA-target pair, so its cost grows with the product
			// of the two node counts in the message.
			randFoes = estimateRandFoes(mirNodes, targetNodes);
			if (write)
			{
				// Written under the lower-cased prediction string with the "RandFoes.bin" suffix,
				// the same name the load branch above reads.
				randFoes.writeBinary("prms/" + dataset + "." + generateString(preds).toLowerCase() + "RandFoes.bin");
			}
		}
		return randFoes;
	}
	
	/**
	 * Create a ban matrix that considers both seed similarity and the target overlap. Only the set of miRNA serves as sources for the ban
	 * @param thres
	 * @return
	 * @throws IOException
	 */
	public SimilarityMatrix<String> buildTargetBasedBanMatrix(float thres) throws IOException
	{
		/*
		 * Get the list of similar seed pairs
		 */
		Map<String, Set<String>> similarSeeds = SeedSimilarityGraphAnalysis.extractSimilarSeedPairs(miRNA.getProbeIdsSet());
		
		
		// Square matrix over the miRNA probe ids in matrix order. Only pairs with i < j are set: a
		// banned pair gets negative infinity, and every other pair keeps the matrix default.
		SimilarityMatrix<String> banMat = new SimilarityMatrix<String>(miRNA.getProbeIds());
		for (int i = 0; i < banMat.size(); i++)
		{
			String id1 = miRNA.getProbeId(i);
			Interactor n1 = targetIM.getInteractor(id1);
			if (n1 != null)
			{
				// miRNAs absent from the target map are never banned, either by seed or by
				// overlap.
				Set<Interactor> neis1 = targetIM.getAdjacentNodes(n1);
				for (int j = i + 1; j < banMat.size(); j++)
				{
					String id2 = miRNA.getProbeId(j);
					Interactor n2 = targetIM.getInteractor(miRNA.getProbeId(j));
					if (n2 != null)
					{
						/*
						 * Should we ban this pair?
						 */
						boolean ban = false;
						
						/*
						 * Is it due to their seed similarity?
						 */
						ban |= similarSeeds.containsKey(id1) && similarSeeds.get(id1).contains(id2);
						
						/*
						 * Is it due to their common targets?
						 */
						Set<Interactor> neis2 = targetIM.getAdjacentNodes(n2);
						// Shared targets are counted as common adjacent nodes in the target map.
						// The seed test just before looks only for id2 in id1's list, not the
						// reverse.
						int overlap = CollectionUtil.sizeOverlap(neis1, neis2);
						// The allowed overlap is thres times the smaller target count, truncated.
						// With thres 0.5 and 10 and 7 targets it is 3, so 4 shared targets ban the
						// pair.
						int maxAllowed = (int)(thres * Math.min(neis1.size(), neis2.size()));
						ban |= overlap > maxAllowed;
						
						if (ban)
							banMat.setSimilarity(i, j, Float.NEGATIVE_INFINITY);
					}
				}
			}
		}
		
		return banMat;
	}
	
	/**
	 * Ban any pair of miRNAs that have two binding sites with their 3'UTRs, within a given distance from one another
	 * @param dist
	 * @return
	 * @throws IOException 
	 */
	@SuppressWarnings("boxing")
	public SimilarityMatrix<String> buildPositionBasedBanMatrix(DataSet dataset, PredictionType[] preds, int dist) throws IOException
	{
		Map<String, Map<String, AbstractList<Integer>>> posMap = new HashMap<String, Map<String,AbstractList<Integer>>>();
		
		/*
		 * Load the information about positions for all miRNA-target interactions
		 */
		BufferedReader br = OutputUtilities.openInput("prms/" + dataset + "." + generateString(preds) + "_COLLAPSED_POS.txt");
		// Each input line holds a miRNA, a target and a comma-separated list of site positions,
		// separated by tabs; this is the position file that prepareCollapsed writes. A repeated
		// miRNA-target pair replaces the earlier position list.
		String line = br.readLine();
		String[] toks = new String[3];
		while (line != null)
		{
			Strings.splitIntoBuffer(line, "\t", toks);
			
			// The outer key is the miRNA (first column) and the inner key the target; loadPosMap
			// reads the same file with the nesting reversed.
			Map<String, AbstractList<Integer>> targetMap = posMap.get(toks[0]);
			if (targetMap == null)
			{
				targetMap = new HashMap<String, AbstractList<Integer>>();
				posMap.put(toks[0], targetMap);
			}
			
			AbstractList<Integer> pos = new ArrayList<Integer>();
			for (String posText:toks[2].split(","))
				pos.add(Integer.parseInt(posText));
			targetMap.put(toks[1], pos);
			
			line = br.readLine();
		}
		br.close();
		
		/*
		 * Extract the list of miRNA
		 */
		ArrayList<String> miRNAs = new ArrayList<String>(posMap.keySet());
		
		int bannedPairs = 0;
		// Built over the miRNA matrix ids, and posMap.get is used for both members of each pair,
		// so every miRNA row must appear in the position file.
		SimilarityMatrix<String> banMat = new SimilarityMatrix<String>(miRNA.getProbeIds());
		for (int i = 0; i < banMat.size(); i++)
		{
			String id1 = banMat.getObject(i);
			for (int j = i + 1; j < banMat.size(); j++)
			{
				String id2 = banMat.getObject(j);
				
				/*
				 * Is it true that this pair of miRNAs have a pair of binding sites within the given distance?
				 */
				boolean overlap = false;
				// Checks each target both miRNAs share and stops at the first pair of sites within
				// dist. With dist 6, sites 120 and 126 ban the pair, while 120 and 127 do not.
				for (String commonTarget : CollectionUtil.getOverlap(posMap.get(id1).keySet(), posMap.get(id2).keySet()))
				{
					for (Integer pos1 : posMap.get(id1).get(commonTarget))
					{
						for (Integer pos2 : posMap.get(id2).get(commonTarget))
						{
							if (Math.abs(pos1-pos2) <= dist)
							{
								overlap = true;
								break;
							}
						}
						if (overlap)
							break;
					}
					
					if (overlap)
						break;
				}
				
				// Only i < j cells are marked, the same upper-triangle layout as the target-based
				// ban matrix.
				if (overlap)
				{
					banMat.setSimilarity(i, j, Float.NEGATIVE_INFINITY);
					bannedPairs++;
				}
			}
		}
		
		System.out.println(bannedPairs + " banned pairs!");
		
		return banMat;
	}
	
	/**
	 * Do the actual detection of the PRMs
	 * @param dataset
	 * @param preds
	 * @param thisMiRNA
	 * @param thisTargetIM
	 * @param thisPhysicalIM
	 * @param sms
	 * @param cwms
	 * @param withExtension
	 * @throws IOException
	 */
	public void doFinding(DataSet dataset, PredictionType[] preds, ExtendedDataMatrix thisMiRNA, InteractionMap thisTargetIM, InteractionMap thisPhysicalIM,
			IdentifierBasedWeightsProvider randFoes,
			AbstractList<ModuleSet> sms, AbstractList<CustomWeightManager> cwms, boolean withExtension, float betaFoes, float lambda) throws IOException
	{
		/*
		 * Create the filter for extended modules
		 */
		OverlapFilter filter = new OverlapFilter(0.7F, "Module score", new String[] {"Optimized0", "Optimized1"}, OverlapAnalysis.OverlapCoefficient.DICE);
		
		/*
		 * Prepare for running Matisse
		 */
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(thisMiRNA, CorrelationType.PEARSON_CORRELATION);
		// Sets up a two-class search with the miRNAs and targets as fixed classes, Pearson
		// correlations of thisMiRNA as similarities, a ban matrix from binding-site proximity and
		// the supplied random-connectivity weights. It runs the search on thisPhysicalIM and
		// appends one module set and one weight manager to sms and cwms.
		MultiClassMatisseExecuter matisse = null;
		
		/*
		 * Normal Matisse execution
		 */
		MultiClassMatisseExecuter thisMatisse = new MultiClassMatisseExecuter(true);
		
		// Foe weighting uses the similarity and preset schemes, each with weight 1, and a single
		// dense-interaction scheme with weight 1.
		thisMatisse.setFoesConfiguration(
				new WeightingSchemeType[] {WeightingSchemeType.SIMILARITY_WEIGHTS, WeightingSchemeType.PRESET_WEIGHTS},
				new float[]{1, 1},
				new WeightingSchemeType[] {WeightingSchemeType.DENSE_INTERACTION_WEIGHTS},
				new float[]{1});
		thisMatisse.getPairSeedBuilder().setMethodBiCliqueThreshold(-1, 2, 1, true);
		thisMatisse.getDifferentialAnalysisIds(thisMiRNA.getProbeIdsSet());
		thisMatisse.setGreedyIters(0);
		// The class split comes from the targetIM field: miRNAs are matrix ids present in the
		// target map, and targets are the remaining target-map ids. These two collections are both
		// the fixed classes and the sets given separate mate scales below.
		Set<String> miRNAIds = CollectionUtil.getOverlap(thisMiRNA.getProbeIds(), targetIM.getIdentifiers());
		Set<String> targetIds = CollectionUtil.getSubtraction(targetIM.getIdentifiers(), thisMiRNA.getProbeIds());
		thisMatisse.setFixedIds(thisMiRNA.getProbeIdsSet(), new Collection[] {miRNAIds, targetIds});
		// Random connectivity weights come from randFoes, the pairwise matrix that
		// estimateRandFoes builds and prepareCollapsed caches.
		thisMatisse.setRandomConnectivityWeights(null, randFoes);
		thisMatisse.setReadEMData(true);
		matisse = thisMatisse;
			
		/*
		 * Set the common parameters
		 */
		thisMatisse.setMaxClassCombis(-1);
		
		// Mixture parameters: non-mates follow N(0, 0.35) and mates N(0.45, 0.35), since
		// sqrt(0.1225) = 0.35, and the prior for mates is 0.1. analyzeScoresAndDensities plots
		// this same mixture against the real similarities.
		NormalDistribution nonDist = new NormalDistribution(0, (float) Math.sqrt(0.1225));
		NormalDistribution mateDist = new NormalDistribution(0.45F, (float) Math.sqrt(0.1225));
		float pMates = 0.1F;
		// The mate scale is sqrt(lambda), so lambda 4 gives 2. It applies to miRNA ids, while
		// target ids get scale 0.
		float matesScale = (float) Math.sqrt(lambda);
		
		// Bans miRNA pairs whose sites lie within 6 positions on a shared target; this reads the
		// data set's position file, which must exist.
		SimilarityMatrix<String> banMat = buildPositionBasedBanMatrix(dataset, preds, 6);
		matisse.setPresetMatrices(banMat, null);
		matisse.setOutputSizeConstraints(2, 2, 1000);
		matisse.setAuxillaryMap(thisTargetIM);
		matisse.addMatesSpecificScale(targetIds, 0);
		matisse.addMatesSpecificScale(miRNAIds, matesScale);
		matisse.setRequirePositivity(true);
		matisse.setReadWeights(false);
		matisse.setWriteWeights(false);
		matisse.setMixture(mateDist, nonDist, pMates);
		matisse.setBetaFoes(betaFoes);
		matisse.setBetaMates(0.95F);
		
		/*
		 * Run Matisse
		 */
		matisse.findModules(thisPhysicalIM, ca, thisMiRNA);
		
		/*
		 * Save the multi-class results
		 */
		ModuleSet sm1 = new ModuleSet(matisse.getModules());
		// Each call appends exactly one module set and one weight manager, so callers read
		// sms.get(0) after a single call.
		sms.add(sm1);
		CustomWeightManager cwm = new CustomWeightManager();
		// Only the first interim weight manager is kept, copied into a fresh manager through join.
		CustomWeightManager weights = matisse.getInterimCustomWeightManager().get(0);
		cwm.join(weights);
		cwms.add(cwm);
	}

	
	/**
	 * The main entry to detecting PRMs
	 * @param dataset
	 * @param preds
	 * @param withExtension
	 * @throws IOException
	 */
	public void findModules(DataSet dataset, PredictionType[] preds, IdentifierBasedWeightsProvider randFoes, boolean withExtension, float betaFoes, float lambda) throws IOException
	{
		/*
		 * Add the miRNA-miRNA interactions too
		 */
		InteractionSource miRNAmiRNA = new InteractionSource("miRNA-miRNA", "-", InteractionType.UNKNOWN, "-", "-", "-", "999999");
		// Adds an edge with a placeholder source between every unordered pair of miRNA rows (j <
		// i), so 100 miRNAs add 4950 edges. These edges stay in physicalIM after the search.
		for (int i = 0; i < miRNA.getProbeIds().size(); i++)
			for (int j = 0; j < i; j++)
				physicalIM.addInteractionSource(miRNA.getProbeId(i), miRNA.getProbeId(j), miRNAmiRNA, false, "-");
		
  		/*
		 * Collect the resulting module sets and weights
		 */
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
			
		// The background set is taken from the physical map after the miRNA-miRNA edges are added
		// and before the search.
		bgSet = physicalIM.getIdentifiers();
		
		doFinding(dataset, preds, miRNA, targetIM, physicalIM, randFoes, sms, cwms, withExtension, betaFoes, lambda);
		
		// Standardization runs after the search, so the search uses the matrix as cached, while
		// later readers of the field get the standardized version.
		standardize(miRNA);
		
		ModuleSet[] smArr = new ModuleSet[sms.size()];
		sms.toArray(smArr);
		CustomWeightManager[] cwmArr = new CustomWeightManager[sms.size()];
		cwms.toArray(cwmArr);
		// The session name encodes data set, betaFoes, lambda and the prediction string. load
		// reads exactly this name, so both need the same parameters.
		SubsetAnalyzer.saveModuleSets(smArr, cwmArr, "prms/sessions/" + dataset + "." + betaFoes + ".l" + lambda + ".PRMs_" + generateString(preds) + ".session", true);
	}
	
	/**
	 * Prepare and write the collapsed prediction network, the random connectivity and the miRNA data
	 * @param dataset
	 * @param preds
	 * @param minCorrelation
	 * @param minTargetOverlap
	 * @throws IOException
	 */
	public void prepareCollapsed(DataSet dataset, PredictionType[] preds, float minCorrelation, float minTargetOverlap) throws IOException
	{
		/*
		 * Load the expression data
		 */
		miRNA = loadmiRNAExpFile(dataset, 100.0F);
		
		/*
		 * Filter the data to remove features with low dynamic range
		 */
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2);
		// Keeps rows that pass the max/min ratio threshold of 2, after loading with signal cutoff
		// 100, which only the SCD branch uses.
		miRNA = mdvf.filter(miRNA);
		
		/*
		 * Extract a collapsed prediction network
		 */
		ExtendedDataMatrix newMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Builds the collapsed network from miRNA; newMiRNA is filled by the call and replaces
		// miRNA afterwards. The call also writes the position file that
		// buildPositionBasedBanMatrix and loadPosMap read later.
		targetIM = MiRNAUtilities.generateCollapsedPredictionNetwork(preds, minCorrelation, minTargetOverlap, miRNA, newMiRNA, domain, "prms/" + dataset + "." + generateString(preds)  + "_COLLAPSED_POS.txt");
		miRNA = newMiRNA;
		miRNA.removeRow(miRNA.getProbeIndex("hsa-miR-124"));
				
		/*
		 * Write the newly generated miRNA data
		 */
		targetIM.writeBinary("prms/" + dataset + "." + generateString(preds)  + "_collapsedIM.bin");
		// targetIM must already hold the new network here, since getRandomFoes reads its nodes.
		// Forcing recomputation also writes the RandFoes.bin copy, and the same matrix is then
		// saved under the name operate reads.
		NonSymmetricSimilarityMatrix randFoes = getRandomFoes(dataset, preds, true, true);
		randFoes.writeBinary("prms/" + dataset + "." + generateString(preds) + "_collapsedRAND.bin");
		// operate and executeRandomized read this binary copy; a tab-delimited copy is written
		// alongside it.
		miRNA.writeBinary("prms/" + dataset + "." + generateString(preds) + "_collapsedMIRNA.bin");
		miRNA.writeTabDelimited("prms/" + dataset + "." + generateString(preds) + "_collapsedMIRNA.txt");
	}
	
	/**
	 * Remove modules that do not have a sufficiently large set of predicted targets
	 * @param sm
	 * @param minNumber
	 */
	public void filterByNumberOfTargets(ModuleSet sm, int minNumber)
	{
		// Modules with fewer than minNumber "Optimized1" nodes are removed after the scan: with
		// minNumber 5, a module with 4 such nodes goes and one with 5 stays.
		AbstractList<Module> toRemove = new ArrayList<Module>();
		for (Module m : sm.getModules())
			if (m.sizeWithProperty("Optimized1") < minNumber)
				toRemove.add(m);
		sm.removeSubsets(toRemove);
	}

	/**
	 * Builds a viewer over the combined target and physical map and loads the module session saved
	 * by findModules. It expects operate's setup to be done: physicalIM, targetIM, miRNA, domain
	 * and species loaded and aligned.
	 */
	public void load(DataSet dataset, MiRNAUtilities.PredictionType[] preds, boolean withExtension, boolean loadRandom, int firstRandom, int lastRandom, float betaFoes, float lambda) throws IOException {
		
		bgSet = physicalIM.getIdentifiers();
		
		// Target database for the first prediction type only; it is trimmed to network genes and
		// loaded miRNAs for the printed counts.
		MiRNATargetDB db =  MiRNAUtilities. loadTargetsForGenes(preds[0], domain);
		
		System.out.println("TARGETSCAN stats: "+ db.sizeMiRNA() + " miRs " + db.sizeTargets() + " targets, " + db.sizeRegulations() + " regulations");
		
		db.retainTargets(physicalIM.getIdentifiers());
		// Reloads the miRNA expression file with cutoff 100 only to get its identifier set.
		db.retainMiRNAs(loadmiRNAExpFile(dataset,100.0f).getProbeIdsSet());
		
		System.out.println("TARGETSCAN stats filtered: "+ db.sizeMiRNA() + " miRs " + db.sizeTargets() + " targets, " + db.sizeRegulations() + " regulations");

		// Every target-map source is marked MIRNA_TARGET before the physical edges are merged in,
		// so afterwards the edge types tell predicted links from physical ones.
		for(InteractionSource source: targetIM.getAllInteractionSources()) {
			source.setType(InteractionType.MIRNA_TARGET);
		}
		
		// The physical map is merged into targetIM, which from here on holds both kinds of edge
		// and is passed to the viewer.
		targetIM.join(physicalIM, true);
		
		// Change the names for the miRNA to their IDs...
		for(Interactor inter: targetIM.getNodes()) {
			// Nodes whose identifier is longer than four characters and starts with "hsa" show the
			// identifier. Others show the gene database name when it is non-empty, else the
			// identifier.
			if (inter.getIdentifier().length() > 4 && inter.getIdentifier().substring(0, 3).equals("hsa")) {
				inter.setSymbol(inter.getIdentifier());
			}
			else {
				GeneDBEntry vue = domain.getEntry(inter.getIdentifier());
				if(vue != null && vue.getName() != null && !vue.getName().equals("")) {
					inter.setSymbol(vue.getName());
				}
				else {
					inter.setSymbol(inter.getIdentifier());
				}
			}
		}
		
		paths = initHumanAnnotations(domain);
		// Adds a seed annotation database, built over all target-map ids, to the human
		// annotations.
		paths.addDB(MiRNAUtilities.buildSeedAnnotationDB(targetIM.getIdentifiers()), true);
		
		applic = new SubsetAnalyzer(false, null, targetIM, miRNA, species, domain, paths, null, null, bgSet);
		
		System.out.println("Loading PRMs...");

		applic.loadModuleSets("prms/sessions/" + dataset + "." + betaFoes + ".l" + lambda + ".PRMs_" + generateString(preds) + ".session", false, false);
		
		// writeWebsite(PredictionType) and viewTranModules fetch the matrix back from a saved
		// session under this name.
		miRNA.setName("miRNA correlations");
		applic.addMatrixData(miRNA);
		applic.startViewer();
		
	}
	
	
	/**
	 * Writes one tab-separated row per module: title, counts of "Optimized0" and "Optimized1"
	 * nodes, sorted miRNA names and sorted target symbols. The row ends with the enrichments of
	 * database 0 and of the pathway database, each as "category (p)" joined with " /// ".
	 */
	public void prepareSupplementaryTable(ModuleSet sm) throws IOException {
		
		BufferedWriter bw = OutputUtilities.openOutput("prms/temp.txt");
		
		for(Module is: sm.getModules()) {
			bw.write(is.getTitle() + "\t");
			bw.write(is.getNodesWithProperty("Optimized0").size() + "\t");
			bw.write(is.getNodesWithProperty("Optimized1").size() + "\t");
			StringBuffer sbMirs = new StringBuffer();
			Set<String> mirNames = new TreeSet<String>();
			for(Interactor n: is.getNodesWithProperty("Optimized0")) {
				mirNames.add(n.getIdentifier());
			}
			for(String mir: mirNames) {
				if(sbMirs.length() > 0) sbMirs.append(", ");
				// Collapsed names use ';' between members; replacing it with '/' and dropping a
				// trailing '/' turns "a;b;" into "a/b".
				mir = mir.replace(";", "/");
				if(mir.charAt(mir.length() - 1) == '/') mir = mir.substring(0, mir.length() - 1);
				sbMirs.append(mir);
			}
			Set<String> targetNames = new TreeSet<String>();
			StringBuffer sbTargets= new StringBuffer();
			for(Interactor n: is.getNodesWithProperty("Optimized1")) {
				// Targets are listed by symbol and miRNAs by identifier; the TreeSets sort both
				// and merge repeated symbols.
				targetNames.add(n.getSymbol());
			}	
			for(String target: targetNames) {
				if(sbTargets.length() > 0) sbTargets.append(", ");
				sbTargets.append(target);
			}

			bw.write(sbMirs.toString() + "\t");
			bw.write(sbTargets.toString() + "\t");
			
			
			EnrichmentResult goData = is.getAnnotationData(0);
			for(int k = 0; k < goData.sizeCategories(); k++) {
				if(k > 0) bw.write(" /// ");
				bw.write(goData.getCategory(k) + " (" + FormattedDouble.toString((float) goData.getPValue(k)) + ")");
			}
			
			bw.write("\t");

			EnrichmentResult keggData = is.getAnnotationData(paths.getDBIndex("KEGG Pathways"));
			
			for(int k = 0; k < keggData.sizeCategories(); k++) {
				if(k > 0) bw.write(" /// ");
				bw.write(keggData.getCategory(k) + " (" + FormattedDouble.toString((float) keggData.getPValue(k)) + ")");
			}
			
			bw.write("\n");
			
		}
		
		bw.close();
	}
	
	/**
	 * Recomputes enrichment for one annotation database, with FDR correction over all selected
	 * modules at once. It writes the uncorrected and corrected category lists and replaces only
	 * that database's results on each module.
	 */
	public void computeFDREnrichments(ModuleSet sm, int dbInd, float thres, int minOverlap, String limitLabel) throws IOException {

		
		AbstractList<Collection<String>> setList = new ArrayList<Collection<String>>();
		
		if(limitLabel != null) System.out.println("Enrichments for " + limitLabel + ":");
		// A null limitLabel becomes the text "null" in the file name, and '<' in labels such as
		// "FDR<0.1" becomes '_'.
		BufferedWriter bw1 = OutputUtilities.openOutput("prms/uncorrected" + dbInd + "." + String.valueOf(limitLabel).replace('<', '_') + ".txt");
		for(int i = 0; i < sm.size(); i++) {
			
			Module is = sm.getSubset(i);
			// A module is selected when limitLabel is null or its attribute equals "1", and it has
			// at least 4 target nodes. The second loop repeats this test exactly so that reses
			// lines up with setList, so the two tests must change together.
			if((limitLabel == null || is.getAttribute(limitLabel).equals("1")) && is.sizeWithProperty("Optimized1") >= 4) {

				for(String cat: is.getAnnotationData(dbInd).getCategories())
					bw1.write(is.getTitle() + "\t" + cat + "\t" + is.getAnnotationData(dbInd).getPValue(cat) +  "\n");
				setList.add(is.getNodeIdentifiersWithProperty("Optimized1"));
			}
			
		}
		bw1.close();

		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		
		// The background is bgSet, which load or findModules must have set; thres and minOverlap
		// go straight to the enrichment analysis.
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(setList, bgSet, paths.getDB(dbInd), thres, minOverlap, MultipleTestingCorrection.FDR);
		
		int enriched = 0;

		BufferedWriter bw2 = OutputUtilities.openOutput("prms/corrected" + dbInd + "." + String.valueOf(limitLabel).replace('<', '_') + ".txt");
		
		int count = 0;

		for(int i = 0; i < sm.size(); i++) {
			Module is = sm.getSubset(i);
			
			if((limitLabel == null || is.getAttribute(limitLabel).equals("1")) && is.sizeWithProperty("Optimized1") >= 4) {
			
				EnrichmentResult res = reses.get(count++);
				if(res.sizeCategories() > 0) enriched++;
				
				for(String cat: res.getCategories())
					bw2.write(sm.getSubset(i).getTitle() + "\t" + cat + "\t" + res.getPValue(cat) +  "\n");
				
				// Replace only the results of the corrected database, keep the others
				EnrichmentResult[] newRes = new EnrichmentResult[paths.size()];
				
				for(int k = 0; k < newRes.length; k++) {
					if(k == dbInd) newRes[k] = res;
					else newRes[k] = is.getAnnotationData(k);
				}
	
				// The array has paths.size() entries, so every database keeps its earlier result
				// except dbInd.
				is.setEnrichmentResults(newRes, paths);
			}
			
		}
		
		bw2.close();
		
		// The percentage is of the selected modules; with none selected the float division 0/0
		// prints NaN.
		System.out.println("Found enrichments passing FDR<" + thres + " in " + enriched + "/" + setList.size() +  " modules (" + (100.0f*enriched / setList.size()) +  "%)");
	}
	
	/**
	 * Prints the number of distinct miRNA names and distinct target nodes across the modules, with
	 * per-module averages. Collapsed miRNA ids are split on ';', so each member name counts.
	 */
	public void doStats(ModuleSet sm) {
		Set<String> allMiRNA = new TreeSet<String>();
		
		int sumMiRNA = 0;
		int sumTargets  = 0;
		for(Module is: sm.getModules()) {
			int countMiRNA = 0;
			for(String mirs: is.getNodeIdentifiersWithProperty("Optimized0")) {
				for(String mir: mirs.split(";")) {
					allMiRNA.add(mir);
					countMiRNA++;
				}
			}
			sumMiRNA += countMiRNA;
			sumTargets +=  is.getNodesWithProperty("Optimized1").size();
		}
		// Averages count repeats: a miRNA in three modules adds 3 to the sum but 1 to the distinct
		// set. An empty module set gives NaN.
		float avMiRNA = (float) sumMiRNA / sm.size();
		System.out.println(allMiRNA.size() + " miRNA (" + avMiRNA + " on average)");
		
		Set<Interactor> allTargets = sm.getNodesWithProperty("Optimized1");
		float avTargets = (float) sumTargets / sm.size();
		System.out.println(allTargets.size() + " Targets (" + avTargets + " on average)");

	}
	
	/**
	 * For each module, adds target-map miRNA nodes that are not yet members, correlate at
	 * corrThres or more with the module's average miRNA profile, and target at least coverThres of
	 * the module's "Proteins" nodes. Added nodes get the property "Added miRNA". The "Proteins"
	 * property must already exist; annotateSubsetManagers sets it.
	 */
	public void addSimilarMiRNA(ModuleSet sm, float corrThres, float coverThres) {

		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		
		for(Module is: sm.getModules()) {
			Set<String> ids = is.getNodeIdentifiers();
			// The average profile is taken over all module ids on the miRNA matrix.
			float[] mirProf = mda.getAverageProfile(ids);
			for(Interactor n: targetIM.getNodes()) {
				if(is.containsInteractor(n)) continue;

				String id = n.getIdentifier();
				// Candidates are identifiers of at least five characters that start with "hsa-"; a
				// candidate without a matrix row is reported and skipped.
				if(id.length() >= 5 && id.substring(0, 4).equals("hsa-")) {
					
					int ind = miRNA.getProbeIndex(n.getIdentifier());
					
					if(ind == -1) {
						System.err.println("Unable to find expression for " + n.getIdentifier());
						continue;
					}
					
					float[] prof = miRNA.getDataRow(ind);
					
					float corr = VecCalc.calcCorrelationCoefficient(mirProf, prof);
					
					if(corr < corrThres) continue;
					
					int overlap = CollectionUtil.sizeOverlap(is.getNodesWithProperty("Proteins"), targetIM.getAdjacentNodes(n));
					// Coverage is the share of the module's proteins that the candidate targets: 3
					// of 8 gives 0.375, which passes coverThres 0.3.
					float coverage = (float) overlap / is.getNodesWithProperty("Proteins").size();

					if(coverage < coverThres) continue;
					
					is.addNode(n, "Added miRNA");
				}
						
			}
		}
	}

	/**
	 * For each module set, labels each module's two classes as "miRNAs" and "Proteins". It
	 * measures average correlation within the targets and between miRNAs and targets on the
	 * combined standardized data, and compares each against randIters random samples. Correlations
	 * and p-values become module attributes, and step-up FDR ranked lists go to four files.
	 */
	public void annotateSubsetManagers(ModuleSet[] sms, int randIters) throws IOException {
		// Returns before touching any module when target expression is empty, as loadmRNAExpFile
		// gives for sets without mRNA data; mRNA must not be null.
		if (mRNA.sizeProbes()==0) {
			System.out.println("No mRNA data!");
			return;
		}
		ExtendedDataMatrix combinedExp = combineData(mRNA, miRNA);
		// Standardized before the dot-product analysis, so the similarities are dot products of
		// standardized profiles.
		standardize(combinedExp);

		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(combinedExp, CorrelationType.DOT_PRODUCT);
		// Random target sets are drawn with drawConnectedFast on the physical map.
		InteractionMapSampler sampler = new InteractionMapSampler(physicalIM);

		// p-values at or below 0.05 count as significant, and the ranked lists use FDR level 0.25.
		float sigThres = 0.05f, fdrThres = 0.25f;
		for (ModuleSet sm : sms) {
			int countSigWithinProteinHigh = 0, countSigBetweenHigh = 0;
			int countSigWithinProteinLow = 0, countSigBetweenLow = 0;

			AbstractList<Float> withinHighPs = new ArrayList<Float>(), betweenHighPs = new ArrayList<Float>();
			AbstractList<Float> withinLowPs = new ArrayList<Float>(), betweenLowPs = new ArrayList<Float>();
			
			AbstractList<Float> withinCorrs = new ArrayList<Float>(), betweenCorrs = new ArrayList<Float>();
			AbstractList<Module> withinMs = new ArrayList<Module>(), betweenMs = new ArrayList<Module>();
			AbstractList<Integer> withinEffSizes = new ArrayList<Integer>(), betweenEffSizes = new ArrayList<Integer>();

			int s = 0;
			System.out.println("Annotating subset managers...");
			for (Module is : sm.getModules()) {
				Set<String> opt1 = is.getNodeIdentifiersWithProperty(
						"Optimized0");
				Set<String> opt2 = is.getNodeIdentifiersWithProperty(
						"Optimized1");

				float withinMiRna = Float.NaN, withinMRna = Float.NaN;
				Set<Interactor> proteins = null;
				Set<String> mirs = null;
				// The class whose ids overlap the miRNA matrix is taken as the miRNAs. Normally
				// that is "Optimized0"; otherwise the two properties swap roles, and so do the
				// within-miRNA and within-target averages.
				if (CollectionUtil.sizeOverlap(opt1, miRNA.getProbeIdsSet()) > 0) {
					is.setNodeProperty(
							is.getNodesWithProperty("Optimized0"),
							"miRNAs");
					mirs = is.getNodeIdentifiersWithProperty("Optimized0");
					proteins = is.getNodesWithProperty("Optimized1");
					is.setNodeProperty(proteins, "Proteins");

					withinMiRna = sca.getAverageSimilarity(opt1);
					withinMRna = sca.getAverageSimilarity(opt2);
				} else {
					is.setNodeProperty(
							is.getNodesWithProperty("Optimized1"),
							"miRNAs");
					mirs = is.getNodeIdentifiersWithProperty("Optimized1");
					proteins = is.getNodesWithProperty("Optimized0");
					is.setNodeProperty(proteins, "Proteins");

					withinMiRna = sca.getAverageSimilarity(opt2);
					withinMRna = sca.getAverageSimilarity(opt1);
				}
				// Only modules with at least two targets that have mRNA rows are tested; s counts
				// them and is the denominator of the printed percentages.
				int effProteins = CollectionUtil.sizeOverlap(InteractionMap
						.getIdentifiers(proteins), mRNA.getProbeIdsSet());
				if (effProteins > 1) {
					s++;
					float[] randWithinMRna = new float[randIters];
					float[] randBetween = new float[randIters];

					Set<String> sampleMRNAIds = new HashSet<String>();
					for (int randIter = 0; randIter < randIters; randIter++) {
						// Each random draw matches the real module's target count and miRNA count,
						// so real and random averages cover sets of equal size.
						Interactor[] sampleMRNA = sampler.drawConnectedFast(proteins.size());
						sampleMRNAIds.clear();
						for (Interactor n: sampleMRNA) {
							sampleMRNAIds.add(n.getIdentifier());
						}
						
						Collection<String> sampleMiRNA = RandomSampler.drawSubset(miRNA.getProbeIds(), mirs.size());

						randWithinMRna[randIter] = sca
								.getAverageSimilarity(sampleMRNAIds);
						randBetween[randIter] = sca.getAverageSimilarity(sampleMiRNA, sampleMRNAIds);
					}
					
					// Tail selector 1 gives the "High" p-value and 2 the "Low" one; only the high
					// values are stored on the module.
					float withinPHigh = StatUtils.calculateEmpiricPval(withinMRna, randWithinMRna, randIters, 1);
					float withinPLow = StatUtils.calculateEmpiricPval(withinMRna, randWithinMRna, randIters, 2);

					is
							.setAttribute(
									"Correlation within protein p",
									withinPHigh);

					// The between-class correlation uses opt1 and opt2 as stored, whatever the
					// role swap above decided.
					float between = sca.getAverageSimilarity(opt1, opt2);
					float betweenPHigh = StatUtils.calculateEmpiricPval(between, randBetween, randIters, 1);
					float betweenPLow = StatUtils.calculateEmpiricPval(between, randBetween, randIters, 2);

					is.setAttribute(
							"Correlation between miRNA and protein",
							between);
					is
							.setAttribute(
									"Correlation between miRNA and protein p",
									betweenPHigh);
					is
							.setAttribute("Correlation within miRNA",
									withinMiRna);
					is.setAttribute("Correlation within protein",
							withinMRna);

					// Modules with NaN correlations count in s but are left out of the ranked
					// lists.
					if (!Float.isNaN(withinMRna)) {
						withinHighPs.add(withinPHigh);
						withinLowPs.add(withinPLow);

						withinCorrs.add(withinMRna);
						withinMs.add(is);
						withinEffSizes.add(effProteins);
						if (withinPHigh <= sigThres)
							countSigWithinProteinHigh++;
						if (withinPLow <= sigThres)
							countSigWithinProteinLow++;
					}
					if (!Float.isNaN(between)) {
						betweenHighPs.add(betweenPHigh);
						betweenLowPs.add(betweenPLow);
						
						betweenCorrs.add(between);
						betweenMs.add(is);
						betweenEffSizes.add(effProteins);
						if (betweenPHigh <= sigThres)
							countSigBetweenHigh++;
						if (betweenPLow <= sigThres)
							countSigBetweenLow++;
					}
				}
			}
			
			// The output paths are fixed, so with several module sets each pass overwrites the
			// files and only the last set's lists remain.
			BufferedWriter bwHigh = OutputUtilities.openOutput("prms/within.high.txt");
			BufferedWriter bwLow = OutputUtilities.openOutput("prms/within.low.txt");
			
			float[] withinHighArr = ListCalc.getFloatArr(withinHighPs), withinLowArr = ListCalc.getFloatArr(withinLowPs);
			int withinPassFDRHigh = 0, withinPassFDRLow = 0;
			// After sortWithRanks, the loop reads withinHighArr[k] as the k-th p-value and
			// ranks[k] as its index in the original lists, which fetches the matching module, size
			// and correlation.
			int[] withinHighRanks = VecCalc.sortWithRanks(withinHighArr), withinLowRanks = VecCalc.sortWithRanks(withinLowArr);
			for (int k = 0; k<withinHighRanks.length; k++) {
				// Step-up rule: the pass count is the largest rank k+1 whose p-value is at most
				// 0.25(k+1)/m. With m = 4 and sorted p 0.01, 0.15, 0.18, 0.3, the bounds are
				// 0.0625, 0.125, 0.1875 and 0.25, so ranks 1 and 3 pass and the count is 3.
				if (withinHighArr[k]<=fdrThres*(k+1)/withinHighRanks.length)
					withinPassFDRHigh = k+1;
				bwHigh.write((k+1)+"\t"+withinHighArr[k]+"\t"+withinMs.get(withinHighRanks[k])+"\t"+withinEffSizes.get(withinHighRanks[k])+ "\t"+ withinCorrs.get(withinHighRanks[k])+ "\n");
				if (withinLowArr[k]<=fdrThres*(k+1)/withinLowRanks.length)
					withinPassFDRLow = k+1;
				bwLow.write((k+1)+"\t"+withinLowArr[k]+"\t"+withinMs.get(withinLowRanks[k])+"\t"+withinEffSizes.get(withinLowRanks[k])+ "\t"+ withinCorrs.get(withinLowRanks[k])+ "\n");
			}
			bwHigh.close();
			bwLow.close();

			bwHigh = OutputUtilities.openOutput("prms/between.high.txt");
			bwLow = OutputUtilities.openOutput("prms/between.low.txt");

			float[] betweenHighArr = ListCalc.getFloatArr(betweenHighPs), betweenLowArr = ListCalc.getFloatArr(betweenLowPs);
			int betweenPassFDRHigh = -1, betweenPassFDRLow = -1;
			int[] betweenHighRanks = VecCalc.sortWithRanks(betweenHighArr), betweenLowRanks = VecCalc.sortWithRanks(betweenLowArr);
			for (int k = 0; k<betweenHighRanks.length; k++) {
				if (betweenHighArr[k]<=fdrThres*(k+1)/betweenHighRanks.length)
					betweenPassFDRHigh = k+1;
				bwHigh.write((k+1)+"\t"+betweenHighArr[k]+"\t"+betweenMs.get(betweenHighRanks[k])+"\t"+betweenEffSizes.get(betweenHighRanks[k])+"\t"+betweenCorrs.get(betweenHighRanks[k])+"\n");
				if (betweenLowArr[k]<=fdrThres*(k+1)/betweenLowRanks.length)
					betweenPassFDRLow = k+1;
				bwLow.write((k+1)+"\t"+betweenLowArr[k]+"\t"+betweenMs.get(betweenLowRanks[k])+"\t"+betweenEffSizes.get(betweenLowRanks[k])+"\t"+betweenCorrs.get(betweenLowRanks[k])+"\n");
			}
			bwHigh.close();
			bwLow.close();

			sm.addSupportedAttribute("Correlation between miRNA and protein");
			sm.addSupportedAttribute("Correlation between miRNA and protein p");
			sm.addSupportedAttribute("Correlation within miRNA");
			sm.addSupportedAttribute("Correlation within protein");
			sm.addSupportedAttribute("Correlation within protein p");
			
			// Percentages divide by s; with s = 0 the division gives NaN or an infinite value.
			System.out.println("Within: High correlation; Passed FDR<"+fdrThres+": "+withinPassFDRHigh + " (" + (100f*withinPassFDRHigh / s) + "%)");
			System.out.println("Within: Low  correlation; Passed FDR<"+fdrThres+": "+withinPassFDRLow + " (" + (100f*withinPassFDRLow / s) + "%)");
			System.out.println("Between: High correlation; Passed FDR<"+fdrThres+": "+betweenPassFDRHigh + " (" + (100f*betweenPassFDRHigh / s) + "%)");
			System.out.println("Between: Low  correlation; Passed FDR<"+fdrThres+": "+betweenPassFDRLow + " (" + (100f*betweenPassFDRLow / s) + "%)");
		}
	}

	/**
	 * Runs the module search once per iteration, from first to last inclusive, on randomized
	 * inputs. Each run is saved as a session whose name loadRandomizedSession can read. The miRNA
	 * matrix goes through ExpressionRandomizer every iteration, and the target and physical maps
	 * are rewired only when asked. The loading and alignment steps mirror operate, without
	 * rebuilding the collapsed cache.
	 */
	public void executeRandomized(DataSet dataset, MiRNAUtilities.PredictionType[] preds, int first, int last, boolean randomizePhysical, boolean randomizeTargets, float betaFoes, float lambda) throws IOException {
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);

		miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		readData("prms/"+dataset+"."+generateString(preds)+"_collapsedMIRNA.bin", miRNA);

		targetIM = InteractionMap.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedIM.bin");
		
		NonSymmetricSimilarityMatrix<String, String> randFoeMat = new NonSymmetricSimilarityMatrix<String, String>(new ArrayList<String>(), new ArrayList<String>());
		randFoeMat.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedRAND.bin");
		NonSymmetricSimilarityMatrixWeightProvider provider = new NonSymmetricSimilarityMatrixWeightProvider(randFoeMat);		
		
		physicalIM = readInteractionMap("hsaIM_050608.bin");

		// We filter for mRNA/miRNAs that appear both in target and physical
		targetIM.retainInteractorsByIds(CollectionUtil.getUnion(physicalIM.getIdentifiers(), miRNA.getProbeIdsSet()), true);
		physicalIM.retainInteractorsByIds(targetIM.getIdentifiers(), true);
		for (Interactor n: targetIM.getNodes()) {
			physicalIM.getOrAddInteractor(n.getIdentifier());
		}
		physicalIM.reindexInteractors();
		// Works on a filtered copy, so the miRNA field keeps its original rows.
		ExtendedDataMatrix tempMIRNA = filterData(miRNA.getCopy(), targetIM.getIdentifiers());
		InteractionMapRewirer rewirer = new InteractionMapRewirer();
		InteractionMap tempTargetIM;
		// The prev maps carry the last randomized version forward, so each rewiring starts from
		// the previous iteration's map instead of the original.
		InteractionMap prevTargetIM = targetIM, prevPhysIM = physicalIM;
		InteractionMap tempPhyMap;
		
		BufferedWriter bw = OutputUtilities.openOutput("prms/mir_rand_stats.txt");
		bw.write("RandIter\tTargetIMNodes\tTargetIMEdges\tPhysNetNodes\tPhysNetEdges\t#Modules\t#Nodes\n");
		for (int iter = first; iter <= last; iter++) {
			System.out.println("------------------- Random iteration " + iter + " ---------------------");
			bw.write(String.valueOf(iter));
			ExpressionRandomizer randomizer = new ExpressionRandomizer();
			// Each iteration randomizes the previous iteration's output, not the original matrix.
			tempMIRNA = randomizer.randomize(tempMIRNA);
			
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();

			if (randomizeTargets) {
				// Rewire the target prediction
				System.out.println("Preparing randomized target prediction");
				// Passes 20 times the current interaction count and the label "TargetPred" to the
				// rewirer.
				tempTargetIM = rewirer.generateRandom(prevTargetIM, InteractionType.PROTEIN_DNA, prevTargetIM.sizeInteractions()*20, true, "TargetPred");
			} else 
				tempTargetIM = prevTargetIM;
			bw.write("\t" + tempTargetIM.sizeInteractors());
			bw.write("\t" + tempTargetIM.sizeInteractions());
			
			
			if (randomizePhysical) {
				// Rewire the physical network
				System.out.println("Preparing randomized physical interaction");
				tempPhyMap = rewirer.generateRandom(prevPhysIM, InteractionType.PROTEIN_PROTEIN, prevPhysIM.sizeInteractions()*20, true, "Physical");
			} else
				tempPhyMap = prevPhysIM;
			bw.write("\t" + tempPhyMap.sizeInteractors());
			bw.write("\t" + tempPhyMap.sizeInteractions());
			

			prevTargetIM = tempTargetIM;
			prevPhysIM = tempPhyMap;

			// miRNA-miRNA edges are added for this run and removed after the search, so they do
			// not pile up in prevPhysIM. prevPhysIM is the same object as physicalIM when the
			// physical map is not rewired.
			InteractionSource miRNAmiRNA = new InteractionSource("miRNA-miRNA", "-", InteractionType.UNKNOWN, "-", "-", "-", "999999");
			for (int i=0; i<tempMIRNA.getProbeIds().size(); i++) {
				for (int j=0; j<i; j++) {
					tempPhyMap.addInteractionSource(tempMIRNA.getProbeId(i), tempMIRNA.getProbeId(j), miRNAmiRNA, false, "-");					
				}
			}
			
			doFinding(dataset, preds, tempMIRNA, tempTargetIM, tempPhyMap, provider, sms, cwms, false, betaFoes, lambda);

			// Stats row columns: iteration, target-map nodes and edges, physical nodes and edges,
			// then modules and module nodes, matching the header written above.
			bw.write("\t" + sms.get(0).size());
			bw.write("\t" + sms.get(0).getAllInteractors().size());

			ModuleSet[] smArr = new ModuleSet[sms.size()];
			sms.toArray(smArr);
			CustomWeightManager[] cwmArr = new CustomWeightManager[sms.size()];
			cwms.toArray(cwmArr);

			tempPhyMap.removeInteractionsBySource("miRNA-miRNA");
			// The last matching rule wins: randomizeTargets gives the "_targets" name, otherwise
			// an unrewired physical map gives "_nophys", otherwise the plain name. main passes
			// randomizePhysical = false, so its runs end in "_nophys" or "_targets".
			String filename = "prms/sessions/"+dataset+"."+betaFoes+".l"+lambda+".miRNA_"+generateString(preds).toLowerCase()+"_randomizzed_"+iter+".session";
			if (!randomizePhysical)
				filename = "prms/sessions/"+dataset+"."+betaFoes+".l"+lambda+".miRNA_"+generateString(preds).toLowerCase()+"_randomizzed_"+iter+"_nophys.session";
			if (randomizeTargets)
				filename = "prms/sessions/"+dataset+"."+betaFoes+".l"+lambda+".miRNA_"+generateString(preds).toLowerCase()+"_randomizzed_"+iter+"_targets.session";
			SubsetAnalyzer.saveModuleSets(smArr, cwmArr, filename, false);			

			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Sets each module's "Average UTR length" to the mean length of the first UTR sequence found
	 * for each node through the gene-to-RefSeq conversion. Nodes without a conversion or a
	 * sequence are skipped, and a module with none gets NaN from 0/0.
	 */
	public void annotateUTRLengths(ModuleSet sm, MiRNAUtilities.PredictionType[] preds) throws IOException {
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		Map<String,String> gene2refseq = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),
				IdentifierType.ENTREZ_GENE, IdentifierType.REFSEQ);
		for (Module is: sm.getModules()) {
			float totalLength = 0f;
			int count = 0;
			Map<Interactor,Float> lengthScores = new HashMap<Interactor,Float>();
			for (Interactor n: is.getNodes()) {
				String geneid = n.getIdentifier();
				String refseq = gene2refseq.get(geneid);
				if (refseq==null) continue;				
				Set<BasicSequence> seqs = utrs3.getSequence(refseq);
				if (seqs==null || seqs.isEmpty()) continue;
				// Only the first sequence of the set is used, in whatever order that set iterates.
				BasicSequence seq = seqs.iterator().next();
				totalLength+=seq.sizeSeq();
				count++;
				lengthScores.put(n, (float)seq.sizeSeq());
			}
			is.setAttribute("Average UTR length", totalLength / count);
		}
		sm.addSupportedAttribute("Average UTR length");
	}

	/**
	 * Reads the data set's position file into target -> miRNA -> positions. A position closer than
	 * 10 to one already kept for the same pair is dropped, so "100,105,112" keeps 100 and 112.
	 * Positions are compared only with kept ones, and a repeated pair replaces its earlier list.
	 */
	protected Map<String,Map<String,AbstractList<Integer>>> loadPosMap(DataSet dataset,MiRNAUtilities.PredictionType[] preds) 
	throws IOException
		{
		// Determine the relevant interactions
		// target->mir->locs
		Map<String,Map<String,AbstractList<Integer>>> posMap=new HashMap<String, Map<String,AbstractList<Integer>>>();
		BufferedReader br=OutputUtilities.openInput("prms/"+dataset+"."+generateString(preds)+"_COLLAPSED_POS.txt");
		
		String[] toks=new String[3];
		
		String line=br.readLine();
		while (line!=null)
			{
			Strings.splitIntoBuffer(line, "\t", toks);
			
			// All the possible miRNA targeting of this
			Map<String,AbstractList<Integer>> mirMap=posMap.get(toks[1]);
			if (mirMap==null)
				{
				mirMap=new HashMap<String, AbstractList<Integer>>();
				posMap.put(toks[1], mirMap);
				}
				
			
			AbstractList<Integer> pos=new ArrayList<Integer>();
			for (String p:toks[2].split(","))
				{
				int loc=Integer.parseInt(p);
				// Check if we already have a loc close to this one
				boolean found=false;
				for (int prev:pos)
					if (Math.abs(prev-loc)<10) found=true;
				
				if (!found) pos.add(loc);
				}
			mirMap.put(toks[0], pos);
			line=br.readLine();
			}
		br.close();
		
		return posMap;

		}
	
	
	/**
	 * For each module, averages the minimal site distance between pairs of module miRNAs that hit
	 * the same target, over all such pairs and targets. It compares the result with 100 shuffles
	 * that redistribute each target's pooled site positions among its miRNAs. Module attributes
	 * get the average, its empirical and normal-approximation p-values and the expected value;
	 * per-target observed and expected scores are stored too. Requires the "miRNAs" and "Proteins"
	 * properties.
	 */
	public void analyzeHitDistanceDistrbution(DataSet dataset,ModuleSet sm,MiRNAUtilities.PredictionType[] preds) 
	throws IOException
		{
		
		Map<String,Map<String,AbstractList<Integer>>> posMap=loadPosMap(dataset,preds);
		
		Map bestRandMatches=new HashMap();
		Map expectedRandMatches=new HashMap();
				
		int randIters=100;
			
				
		Iterator<Module> modit=sm.getModules().iterator();
		// Go over each module
		while (modit.hasNext())
			{
			
			Module module=modit.next();
			float sum=0;
			
			float count=0;
			// This local miRNA set shadows the field of the same name within this method.
			Set<String> miRNA=module.getNodeIdentifiersWithProperty("miRNAs");
			Set<Interactor> targetNodes=module.getNodesWithProperty("Proteins");
			
			Set<String> hasOverlappingHits=new HashSet<String>();
			
			float[] randSums=new float[randIters];
			
			HashMap<Interactor,Float> distanceScores=new HashMap<Interactor, Float>();
			HashMap<Interactor,Float> expScores=new HashMap<Interactor, Float>();
			
			
			for (Interactor targetNode:targetNodes)
				{
				String target=targetNode.getIdentifier();
				
				Map<String,AbstractList<Integer>> mirMap=posMap.get(target);
				if (mirMap==null) continue;
				
				
				
				Set<String> mirs=mirMap.keySet();				
				// Pools the positions of every miRNA in the file that hits this target, not just
				// module members, so the shuffle mixes all sites on the target.
				ArrayList<Integer> poses=new ArrayList<Integer>();
				
				for (String mir:mirs)
					poses.addAll(mirMap.get(mir));
				
				
				Map[] randMirMap=new Map[randIters];
				
				for (int randIter=0;randIter<randIters;randIter++)
					{
					randMirMap[randIter]=new HashMap<String, AbstractList<Integer>>();						
					// The shuffled copy is dealt back in order, giving each miRNA as many random
					// sites as it really has, so the counts always match.
					ArrayList<Integer> randPoses=(ArrayList<Integer>) poses.clone();						
					Collections.shuffle(randPoses);
					
					Iterator<Integer> i=randPoses.iterator();
											
					for (String mir:mirs)
						{						
						AbstractList<Integer> l=new ArrayList<Integer>();
						for (Integer pos:mirMap.get(mir))
							l.add(i.next());							
						randMirMap[randIter].put(mir, l);
						}
					}
													
	
				Map<String,AbstractList<Integer>> hitMap=posMap.get(target);
				if (hitMap==null) continue;
				
				// Only targets hit by at least two module miRNAs contribute, and each unordered
				// pair (j < i) counts once.
				Set<String> hitBy=CollectionUtil.getOverlap(hitMap.keySet(), miRNA);
				
				// At least two
				if (hitBy.size()<2) continue;

				int targetSum=0;
				int targetCount=0;
				
				int[] targetRandSums=new int[randIters];
				
				AbstractList<String> hitList=new ArrayList<String>(hitBy);
				
				for (int i=0;i<hitList.size();i++)
					{
					AbstractList<Integer> poses1=hitMap.get(hitList.get(i));					
					for (int j=0;j<i;j++)
						{
						AbstractList<Integer> poses2=hitMap.get(hitList.get(j));
						
						int minDist=Integer.MAX_VALUE;

						int[] randMinDist=new int[randIters];
						Arrays.fill(randMinDist, Integer.MAX_VALUE);
						
						// Minimal distance between any site of one miRNA and any site of the
						// other: A at 100 and 300 with B at 130 gives 30.
						for (int pos1:poses1)
							for (int pos2:poses2)
								{
								int dist=Math.abs(pos1-pos2);
								if (dist<minDist) minDist=dist;
								}
						
						for (int randIter=0;randIter<randIters;randIter++)
							{						
							AbstractList<Integer> randPosList1=(AbstractList<Integer>) randMirMap[randIter].get(hitList.get(i));
							AbstractList<Integer> randPosList2=(AbstractList<Integer>) randMirMap[randIter].get(hitList.get(j));
							
							for (int pos1:randPosList1)
								for (int pos2:randPosList2)
									{
									int dist=Math.abs(pos1-pos2);
									if (dist<randMinDist[randIter]) 
										randMinDist[randIter]=dist;
									}
							if (randMinDist[randIter]==Integer.MAX_VALUE) throw new IllegalStateException("Something is wrong here!");
							}
						
						
						// The module, target and per-shuffle sums advance together, so every
						// observed pair has a random counterpart in every iteration.
						sum+=minDist;
						targetSum+=minDist;
						targetCount++;
						
						for (int randIter=0;randIter<randIters;randIter++)
							{
							randSums[randIter]+=randMinDist[randIter];
							targetRandSums[randIter]+=randMinDist[randIter];
							}
						count++;
						}
					}
				
				// The per-target score is the mean over its pairs; the expected score is the
				// average over shuffles of the summed random minima, divided by the same pair
				// count.
				distanceScores.put(targetNode, ((float)targetSum)/targetCount);
				expScores.put(targetNode, VecCalc.average(targetRandSums)/targetCount);
				}
			
			module.addCustomScores("Distance", distanceScores);
			module.addCustomScores("Exp.", expScores);
			
			// Module average over all counted pairs; when no target is hit by two module miRNAs,
			// count is 0 and the average is NaN.
			float av=sum/count;
			
			float[] randAvs=new float[randIters];
			for (int i=0;i<randIters;i++)
				randAvs[i]=randSums[i]/count;
			
			// Tail selector 2 is the "Low" direction used elsewhere in this class. The approximate
			// p comes from a normal distribution fitted to the 100 shuffled averages and evaluated
			// at the observed value.
			float p=StatUtils.calculateEmpiricPval(av, randAvs, randIters, 2);
			float exp=VecCalc.average(randAvs);
			NormalDistribution normDist=new NormalDistribution(exp, VecCalc.calcStd(randAvs));
			
			float approxP=(float) normDist.approxPhi(av);
			
			module.setAttribute("Average min hit distance", av);
			module.setAttribute("Average min hit distance p", p);
			module.setAttribute("Average min hit distance approximate p", approxP);
			module.setAttribute("Average min hit distance expected", exp);
			
			module.setNodeProperty(module.getNodes(hasOverlappingHits), "Overlapping hits");
			}
		
		sm.addSupportedAttribute("Average min hit distance");
		sm.addSupportedAttribute("Average min hit distance p");
		sm.addSupportedAttribute("Average min hit distance approximate p");
		sm.addSupportedAttribute("Average min hit distance expected");
		
		}
	


/**
 * Same test as analyzeHitDistanceDistrbution, except that each position is first replaced by its
 * rank among all sites on the target, scaled to [0,1], so distances compare relative order instead
 * of raw position. It writes the same attribute names, so running both keeps the later values.
 */
public void analyzeRelativeHitDistance(DataSet dataset,ModuleSet sm,MiRNAUtilities.PredictionType[] preds) 
throws IOException
				{
				// Target->miRNA->positions
				
				Map<String,Map<String,AbstractList<Integer>>> posMap=loadPosMap(dataset,preds);
				
				// Target->miRNA->relative position
				Map<String,Map<String,AbstractList<Float>>> relMap=new HashMap<String, Map<String,AbstractList<Float>>>();
						
		
			
				for (String target:posMap.keySet())
					{
					int numSites=0;
					
					Map<String,AbstractList<Integer>> mirMap=posMap.get(target);
					Map<String,AbstractList<Float>> newMap=new HashMap<String, AbstractList<Float>>();
					AbstractList<Integer> posList=new ArrayList<Integer>();
						
					AbstractList<String> mirList=new ArrayList<String>();
					
					for (String mir:mirMap.keySet())
						{
						numSites+=mirMap.get(mir).size();
						for (int pos:mirMap.get(mir)) 
							{
							posList.add(pos);
							mirList.add(mir);
							}
						
						newMap.put(mir, new ArrayList<Float>());
						}
									
					
					int[] posArr=new int[posList.size()];
					for (int k=0;k<posArr.length;k++) posArr[k]=posList.get(k);
					
					int[] ranks=VecCalc.sortWithRanks(posArr);
					for (int k=0;k<ranks.length;k++)
						{
						// The relative position is rank/(n-1): sites at 50, 200 and 80 become 0, 1
						// and 0.5.
						float relPos=((float)k)/(ranks.length-1);
						
						// ranks[k] is the index in posList of the k-th sorted site, and mirList at
						// that index names its miRNA, so each relative value goes back to the
						// right miRNA.
						newMap.get(mirList.get(ranks[k])).add(relPos);
						}
					
					relMap.put(target, newMap);
					}
				

				
				
				
				int randIters=100;
				
				Random rand=new Random();
				
				Iterator<Module> modit=sm.getModules().iterator();
				// Go over each module
				while (modit.hasNext())
					{
					
					Module module=modit.next();
					float sum=0;
					
					float count=0;
					Set<String> miRNA=module.getNodeIdentifiersWithProperty("miRNAs");
					Set<Interactor> targetNodes=module.getNodesWithProperty("Proteins");
					
					float[] randSums=new float[randIters];
					
					HashMap<Interactor,Float> distanceScores=new HashMap<Interactor, Float>();
					HashMap<Interactor,Float> expScores=new HashMap<Interactor, Float>();
					
					
					for (Interactor targetNode:targetNodes)
						{
						String target=targetNode.getIdentifier();
						
						Map<String,AbstractList<Float>> mirMap=relMap.get(target);
						if (mirMap==null) continue;
						
						
						
						Set<String> mirs=mirMap.keySet();				
						ArrayList<Float> poses=new ArrayList<Float>();
						
						for (String mir:mirs)
							poses.addAll(mirMap.get(mir));
						
						
						Map[] randMirMap=new Map[randIters];
						
						for (int randIter=0;randIter<randIters;randIter++)
							{
							randMirMap[randIter]=new HashMap<String, AbstractList<Float>>();						
							ArrayList<Float> randPoses=(ArrayList<Float>) poses.clone();						
							Collections.shuffle(randPoses);
							
							Iterator<Float> i=randPoses.iterator();
													
							for (String mir:mirs)
								{						
								AbstractList<Float> l=new ArrayList<Float>();
								for (Float pos:mirMap.get(mir))
									l.add(i.next());							
								randMirMap[randIter].put(mir, l);
								}
							}
																		
			
						Map<String,AbstractList<Float>> hitMap=relMap.get(target);
						if (hitMap==null) continue;
						
						Set<String> hitBy=CollectionUtil.getOverlap(hitMap.keySet(), miRNA);
						
						// At least two
						if (hitBy.size()<2) continue;

						float targetSum=0;
						float targetCount=0;
						
						float[] targetRandSums=new float[randIters];
						
						AbstractList<String> hitList=new ArrayList<String>(hitBy);
						
						for (int i=0;i<hitList.size();i++)
							{
							AbstractList<Float> poses1=hitMap.get(hitList.get(i));					
							for (int j=0;j<i;j++)
								{
								AbstractList<Float> poses2=hitMap.get(hitList.get(j));
								
								float minDist=Float.MAX_VALUE;

								float[] randMinDist=new float[randIters];
								Arrays.fill(randMinDist, Float.MAX_VALUE);
								
								for (float rel1:poses1)
									for (float rel2:poses2)
										{
										float dist=Math.abs(rel1-rel2);
										if (dist<minDist) minDist=dist;
										}
								
								for (int randIter=0;randIter<randIters;randIter++)
									{						
									AbstractList<Float> randPosList1=(AbstractList<Float>) randMirMap[randIter].get(hitList.get(i));
									
									// The dealt random lists must be as long as the real lists,
									// which the shuffle-and-deal step above ensures.
									if (randPosList1.size()!=poses1.size())
										throw new IllegalStateException("Lists don't have the same size");
										
									
									AbstractList<Float> randPosList2=(AbstractList<Float>) randMirMap[randIter].get(hitList.get(j));
									
									if (randPosList2.size()!=poses2.size())
										throw new IllegalStateException("Lists don't have the same size");

									
									for (float rel1:randPosList1)
										for (float rel2:randPosList2)
											{
											float dist=Math.abs(rel1-rel2);
											if (dist<randMinDist[randIter]) 
												randMinDist[randIter]=dist;
											}
									if (randMinDist[randIter]==Float.MAX_VALUE) throw new IllegalStateException("Something is wrong here!");
									}
								
								
								sum+=minDist;
								count++;
								targetSum+=minDist;
								targetCount++;
								
								for (int randIter=0;randIter<randIters;randIter++)
									{
									randSums[randIter]+=randMinDist[randIter];
									targetRandSums[randIter]+=randMinDist[randIter];
									}
								
								}
							}
						
						distanceScores.put(targetNode, targetSum/targetCount);
						expScores.put(targetNode, VecCalc.average(targetRandSums)/targetCount);
						}
					
					module.addCustomScores("Distance", distanceScores);
					module.addCustomScores("Exp.", expScores);
					
					float av=sum/count;
					
					float[] randAvs=new float[randIters];
					for (int i=0;i<randIters;i++)
						randAvs[i]=randSums[i]/count;
					
					float p=StatUtils.calculateEmpiricPval(av, randAvs, randIters, 2);
					float exp=VecCalc.average(randAvs);
					NormalDistribution normDist=new NormalDistribution(exp, VecCalc.calcStd(randAvs));
					
					float approxP=(float) normDist.approxPhi(av);
					
					module.setAttribute("Average min hit distance", av);
					module.setAttribute("Average min hit distance p", p);
					module.setAttribute("Average min hit distance approximate p", approxP);
					module.setAttribute("Average min hit distance expected", exp);
					
					}
				
				sm.addSupportedAttribute("Average min hit distance");
				sm.addSupportedAttribute("Average min hit distance p");
				sm.addSupportedAttribute("Average min hit distance p");

				sm.addSupportedAttribute("Average min hit distance approximate p");
				sm.addSupportedAttribute("Average min hit distance expected");
		
				}


	/**
		Annotates each module with the average minimal distance between hits of different miRNAs
		on its targets, and marks the targets that have overlapping hits.

	 */
	
	public void annotateHitDistances(DataSet dataset,ModuleSet sm,MiRNAUtilities.PredictionType[] preds) 
				throws IOException
		{
	
		Map<String,Map<String,AbstractList<Integer>>> posMap=loadPosMap(dataset,preds);
		
		Iterator<Module> modit=sm.getModules().iterator();
		// Go over each module
		while (modit.hasNext())
			{
			
			Module module=modit.next();
			float sum=0;
			
			float count=0;
			Set<String> miRNA=module.getNodeIdentifiersWithProperty("miRNAs");
			Set<String> targets=module.getNodeIdentifiersWithProperty("Proteins");
			
			Set<String> hasOverlappingHits=new HashSet<String>();
			
			for (String target:targets)
				{
				// Targets without positions, or hit by fewer than two module miRNAs, are skipped
				// and do not enter the average.
				Map<String,AbstractList<Integer>> hitMap=posMap.get(target);
				if (hitMap==null) continue;
				Set<String> hitBy=CollectionUtil.getOverlap(hitMap.keySet(), miRNA);
				
				
				// At least two
				if (hitBy.size()<2) continue;
				int minDist=Integer.MAX_VALUE;
				
				
				AbstractList<String> hitList=new ArrayList<String>(hitBy);
				
				for (int i=0;i<hitList.size();i++)
					{
					AbstractList<Integer> poses1=hitMap.get(hitList.get(i));
					
					// Each unordered pair of hitting miRNAs is compared; minDist ends as the
					// smallest distance over all pairs and sites for this target.
					for (int j=i+1;j<hitList.size();j++)
						{
						
						AbstractList<Integer> poses2=hitMap.get(hitList.get(j));
						
						
						
						for (int k1=0;k1<poses1.size();k1++)
							for (int k2=0;k2<poses2.size();k2++)
								{
								int dist=Math.abs(poses2.get(k2)-poses1.get(k1));
								// Any two sites of different miRNAs within 7 positions mark the
								// target as having overlapping hits: A at 100 and B at 105
								// qualifies, 100 and 108 does not.
								if (dist<=7) hasOverlappingHits.add(target);
								if (dist<minDist) minDist=dist;
								}
						}
					}
				
				sum+=minDist;
				count++;
				}
			
			// The average is over qualifying targets; with none it is NaN from 0/0.
			float av=sum/count;			
			
			module.setAttribute("Average min hit distance", av);
			
			
			module.setNodeProperty(module.getNodes(hasOverlappingHits), "Overlapping hits");
			
			}
		
		sm.addSupportedAttribute("Average min hit distance");
		}
	
	
	public void loadSession() throws IOException
		{	
		
		// This local variable shadows the applic field, so the loaded session is not kept on this
		// object.
		SubsetAnalyzer applic=new SubsetAnalyzer();
		
		applic.loadSession("sessions/rna_targetscan.zip", new ProgressManager(), true);
		applic.startViewer();
		}
	
	/**
	 * Compares the distribution of all pairwise miRNA similarities with samples from the
	 * two-component normal mixture used by doFinding, and shows all four in one density plot.
	 */
	public void analyzeScoresAndDensities(MiRNAUtilities.PredictionType pred) throws IOException
		{
		
		MiRNAUtilities.PredictionType[] preds={pred};
		
		
		ExtendedDataMatrix miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Reads the cached matrix without the "prms/" prefix that operate uses.
		readData(generateString(preds)+"_collapsedMIRNA.bin", miRNA);		
		
		standardize(miRNA);		
		SimpleCorrelationAnalysis sca=new SimpleCorrelationAnalysis(miRNA,CorrelationType.DOT_PRODUCT);
		// Dot products on standardized rows; getSimilaritiesArray returns every stored pair value.
		SimilarityMatrix<String> simMat=sca.getSimilarityMatrix(miRNA.getProbeIds());
		
		
		float[] allVals=simMat.getSimilaritiesArray();
		System.out.println("Got "+allVals.length+" similarities");
		
		
		// Same parameters as in doFinding: standard deviation 0.35 with means 0 and 0.45.
		NormalDistribution nonDist=new NormalDistribution(0.0,0.35f);		
		NormalDistribution mateDist=new NormalDistribution(0.45f,0.35f);
		
		
		float pMates=0.1f;
		
		float[] nonVals=new float[10000];
		float[] mateVals=new float[10000];
		float[] combVals=new float[10000];
		
		Random rand=new Random();
		
		for (int k=0;k<nonVals.length;k++)
			{
			nonVals[k]=(float) nonDist.draw();
			mateVals[k]=(float) mateDist.draw();
			
			// Each combined sample comes from the mate component with probability 0.1 and from the
			// non-mate component otherwise.
			if (rand.nextFloat()>pMates)
				combVals[k]=(float) nonDist.draw();
			else 
				combVals[k]=(float) mateDist.draw();
			}
		
		System.out.println("Actual values average "+VecCalc.average(allVals)+"+-"+VecCalc.calcStd(allVals));
		System.out.println("Combined values average "+VecCalc.average(combVals)+"+-"+VecCalc.calcStd(combVals));
		
		
		float[][] vals={allVals,nonVals,mateVals, combVals};
		DensityPlot dp=new DensityPlot(null, "All similarities", vals, false);
		
		dp.setVisible(true);
		
		}
	
	/**
	 * For every miRNA-target pair, stores TailProbs.probHyperGeometric(N, miRNA degree, target
	 * degree, 1). N is the number of target-map interactions, and degrees are edge counts in the
	 * target map. Every pair is computed, so 300 miRNAs by 15000 targets means 4.5 million calls,
	 * with progress printed per miRNA. All ids must be target-map nodes.
	 */
	public NonSymmetricSimilarityMatrix<String,String> estimateRandFoes(Set<String> mirNodes,Set<String> targetNodes)
			{
			System.out.println("Estimating random connectivity...");
			int[] degs1=new int[mirNodes.size()];
			int[] degs2=new int[targetNodes.size()];
			AbstractList<String> mirList=new ArrayList<String>(mirNodes);
			AbstractList<String> targetList=new ArrayList<String>(targetNodes);
			NonSymmetricSimilarityMatrix<String,String> outMat=new NonSymmetricSimilarityMatrix<String,String>(mirList,targetList);
			for (int i=0;i<mirNodes.size();i++)
				{
				Interactor miN=targetIM.getInteractor(mirList.get(i));
				degs1[i]=miN.getConnectingEdges().size();
				}
			for (int i=0;i<targetList.size();i++)
				{
				Interactor mN=targetIM.getInteractor(targetList.get(i));
				degs2[i]=mN.getConnectingEdges().size();
				}
			
			
			
			int N=targetIM.sizeInteractions();
			
			for (int i=0;i<mirList.size();i++)
				{
				System.out.println(i+"/"+mirList.size());
				
				int miRdeg=degs1[i];
				
				
				for (int j=0;j<targetList.size();j++)
					{					
					int mDeg=degs2[j];
					
					
					double prand=TailProbs.probHyperGeometric(N, miRdeg, mDeg, 1);
					
					outMat.setSimilarity(i,j,(float) prand);
					}
				}
			
			return outMat;
			}

	/**
	 * For each prediction type, prints the average Pearson correlation of predicted miRNA-target
	 * pairs inside modules, and over all predicted pairs present in the combined matrix. Requires
	 * mRNA and domain to be loaded.
	 */
	public void evaluateMiRNATargetCorrelation(ModuleSet sm, MiRNAUtilities.PredictionType[] preds) throws IOException
	{
		ExtendedDataMatrix combinedExp = combineData(mRNA, miRNA);
		for (MiRNAUtilities.PredictionType pred : preds)
		{
			double sumModules = 0;
			int countModules = 0;
			MiRNATargetDB db = MiRNAUtilities.loadTargetsForGenes(pred, domain);
			HashMap <String, Set<String>> seenMap = new HashMap<String, Set<String>>();
			SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(combinedExp, CorrelationType.PEARSON_CORRELATION);
			// count the overall correlation in modules
			for (Module is : sm.getModules())
			{
				for (String mirs : is.getNodeIdentifiersWithProperty("miRNAs"))
					for (String mir : mirs.split(";"))
						for (String target : is.getNodeIdentifiersWithProperty("Proteins"))
						{
							// seenMap counts each miRNA-target pair once, even when several
							// modules contain it.
							if (seenMap.containsKey(mir) && seenMap.get(mir).contains(target))
								continue;
							// Only pairs that the target database lists are counted.
							if (db.getSiteInfo(mir, target) == null)
								continue;
							float corr = sca.getCorrelation(mir, target);
							if (Float.isNaN(corr)) continue;
							sumModules += corr;
							++countModules;
							CollectionUtil.addToMultiMap(mir, target, seenMap);
						}
			}
			double avModules = sumModules / countModules;
			System.out.println ("Average correlation mir-target in modules: (" + countModules + " pairs): " + avModules);
			
			// The set holds every row id of the combined matrix, miRNAs and mRNAs alike, so it
			// serves as the presence test for both ends of a pair.
			Set<String> allMiRNAs = combinedExp.getProbeIdsSet();
			
			// count the overall correlation for all predicted targets
			double sumAll = 0;
			int countAll = 0;
			
			for (String mir : db.getMiRNAs())
			{
				if (!allMiRNAs.contains(mir)) continue;
				for (String target : db.getTargets(mir))
				{
					if (!allMiRNAs.contains(target)) continue;
					float corr = sca.getCorrelation(mir, target);
					sumAll += corr;
					++countAll;
				}
			}
			double avAll = sumAll / countAll;
			System.out.println ("Average correlation mir-target over all predicted : (" + countAll + " pairs): " + avAll);
		}
	}
	
	/**
	 * Keeps rows whose symbol before ':' starts with "hsa" and lower-cases that name as the
	 * identifier. It then averages duplicate rows, applies normalizePow(2.0) and then floor 15 and
	 * ceiling 30000, and keeps rows passing the max/min ratio filter at 1.5.
	 */
	public static ExtendedDataMatrix loadLu() throws IOException
	{
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE); 
		ExtendedDataMatrix preLu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		// load the file
		loadDataSimple(getRoot() 
				+ "expression/hsa/miRNA/LuRamaswamy/miRNA.txt",
				preLu, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// get only the hsa miRNAs
		ExtendedDataMatrix lu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		lu.setConditionTitles(preLu.getConditionTitles());
		for (int k = 0; k < preLu.sizeProbes(); ++k)
		{
			String mir = preLu.getSymbol(k).split(":")[0];
			if (mir.substring(0,3).equals("hsa"))
				lu.addRow(mir.toLowerCase(), preLu.getSymbol(k), preLu.getDataRow(k));
		}
		// collapse miRNA duplicates 
		lu = collapsor.collapse(lu, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		// normalize			
		MatrixDataNormalizer mdnLu = new MatrixDataNormalizer(lu);
		mdnLu.normalizePow(2.0);
		mdnLu.setFloorCeiling(15f, 30000f);
		// config filter
		MatrixDataValuesFilter mdvfLu = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
		// filter!
		lu = mdvfLu.filter(lu);
		return lu;
	}
	
	/**
	 * Checks whether miRNA pairs that share a module also correlate in separate expression data
	 * sets. Pair correlations in the miRNA field's data are binned first. For each external set,
	 * the average correlation of module pairs is then compared with 1000 draws of non-module pairs
	 * taken in the same numbers from each bin. All results go to one text file.
	 */
	protected void testCorrelationInOtherStudies(ModuleSet sm) throws IOException
	{
		// standardize what we have
		standardize(miRNA);
		Set<String> splitNames = new HashSet<String>();
		Set<String>	bannedPairs = new HashSet<String>();
		for (String mir : miRNA.getProbeIds())
		{
			// Members of one collapsed id are split apart, and every pair inside it is banned
			// because those names share a row: "a;b;c" gives a|b, a|c and b|c.
			String[] mirs = mir.split(";");
			for (int i = 0; i < mirs.length; ++i)
				for (int j = i+1; j < mirs.length; ++j)
					bannedPairs.add(getSortedPair(mirs[i], mirs[j]));
			splitNames.addAll(Arrays.asList(mirs));
		}
		
		BufferedWriter bwOut = OutputUtilities.openOutput("prms/temp_other.txt");
		
		// bin the pair correlations of our own data
		Set<String> usedMiRNA = miRNA.getProbeIdsSet();
		// Bins cover whole collapsed ids of the standardized miRNA matrix, and no writer is
		// passed.
		Set<String> [] bins = binCorrelations(miRNA, usedMiRNA, null, bannedPairs);

		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE); 
		
		/****************************************************************************************************
		 * Lu
		 ****************************************************************************************************/
		ExtendedDataMatrix lu = loadLu();
		standardize(lu);
		analyzeConsistencyWithDataset("Lu", lu, sm, bins, bwOut, splitNames, bannedPairs);
				
		/****************************************************************************************************
		 * Zhang
		 ****************************************************************************************************/
		// first parse probe to mir data
		String [][] ZhangTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/Zhang09/GPL7722.txt", false);
		Map <String, String> zhangProbe2Mir = new HashMap<String, String>();
		// A platform row may list several names separated by '/'. The last one starting with "hsa"
		// overwrites earlier ones, so each probe maps to a single name.
		for (String [] row : ZhangTable)
			if (row.length >= 2)
				for (String mat : row[1].split("/"))
				{
					mat = mat.trim();
					if (mat.length() >= 3 && mat.substring(0, 3).equals("hsa")) 
					{
						zhangProbe2Mir.put(row[0], mat);
					}
				}
		ExtendedDataMatrix preZhang = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// load the file
		loadDataSimple(getRoot() + "expression/hsa/miRNA/Zhang09/GSE15250.txt",
				preZhang, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// get only the hsa miRNAs
		ExtendedDataMatrix zhang = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		zhang.setConditionTitles(preZhang.getConditionTitles());
		for (int k = 0; k < preZhang.sizeProbes(); ++k)
		{
			String mir = zhangProbe2Mir.get(preZhang.getProbeId(k));
			// Only mapped names with the "hsa" prefix are kept, lower-cased for matching.
			if (mir != null && mir.length() >= 3 && mir.substring(0,3).equals("hsa"))
				zhang.addRow(mir.toLowerCase(), preZhang.getSymbol(k), preZhang.getDataRow(k));
		}
		// collapse miRNA duplicates 
		zhang = collapsor.collapse(zhang, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		// config filter
		MatrixDataValuesFilter mdvfZhang = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, 0.5f);
		// filter!
		zhang = mdvfZhang.filter(zhang);
		standardize(zhang);
		analyzeConsistencyWithDataset("Zhang09", zhang, sm, bins, bwOut, splitNames, bannedPairs);

		/****************************************************************************************************
		 * NCI60
		 ****************************************************************************************************/
		ExtendedDataMatrix nci60 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/NCI60/NCI60_collapsed.txt",
				nci60, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// normalize			
		MatrixDataNormalizer mdnNCI60 = new MatrixDataNormalizer(nci60);
		mdnNCI60.setFloorCeiling(15f, 30000f);
		// config filter
		MatrixDataValuesFilter mdvfNCI60 = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
		// filter!
		nci60 = mdvfNCI60.filter(nci60);
		standardize(nci60);
		analyzeConsistencyWithDataset("NCI60", nci60, sm, bins, bwOut, splitNames, bannedPairs);

		/****************************************************************************************************
		 * Landgraf
		 ****************************************************************************************************/
		ExtendedDataMatrix landgrapg = MiRNAUtilities.loadmiRNAExpFile(getRoot() + "expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt",
				0, 0f, false, true); 
		landgrapg.setName("Landgraph07 - standardized");
		// normalize	
		standardize(landgrapg);
		analyzeConsistencyWithDataset("Landgraf", landgrapg, sm, bins, bwOut, splitNames, bannedPairs);
		
		/****************************************************************************************************
		 * Tissue ABI
		 ****************************************************************************************************/
		ExtendedDataMatrix tissueData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt",
				tissueData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// normalize			
		standardize(tissueData);
		analyzeConsistencyWithDataset("Tissue ABI", tissueData, sm, bins, bwOut, splitNames, bannedPairs);		
		
		/****************************************************************************************************
		 * Guo Earlier
		 ****************************************************************************************************/
		ExtendedDataMatrix guoRaw = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Guo08");
		loadDataSimple(getRoot() + "expression/hsa/miRNA/Guo/GSE6188.1.txt",
				guoRaw, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// first parse probe to mir data
		ExtendedDataMatrix guo = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Guo08");
		String [][] guoTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/Guo/GPL4508.txt", false);
		Map <String, String> guoProbe2Mir = new HashMap<String, String>();
		// The fifth column of the platform table holds the name, lower-cased; rows with fewer than
		// five columns are ignored.
		for (String [] row : guoTable)
			if (row.length >= 5)
				guoProbe2Mir.put(row[0], row[4].toLowerCase());
		guo.setConditionTitles(guoRaw.getConditionTitles());
		// collect the miRNAs
		for (int k = 0; k < guoRaw.sizeProbes(); ++k)
		{
			String mir = guoProbe2Mir.get(guoRaw.getProbeId(k));
			// Names must be longer than five characters and start with "hsa".
			if (mir != null && mir.length() > 5 && mir.substring(0,3).equals("hsa"))
				guo.addRow(mir, mir, guoRaw.getDataRow(k));
		}
		guo = collapsor.collapse(guo, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		// The filter uses the max/min ratio at 2 with an extra argument 3; floor 30 and ceiling
		// 30000 are set before filtering.
		MatrixDataValuesFilter mdvfGuo = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2f, 3);
		MatrixDataNormalizer mdnGuo = new MatrixDataNormalizer(guo);
		mdnGuo.setFloorCeiling(30f, 30000f);
		guo = mdvfGuo.filter(guo);
		standardize(guo);
		analyzeConsistencyWithDataset("Guo et al.", guo, sm, bins, bwOut, splitNames, bannedPairs);
		
		/****************************************************************************************************
		 * He Earlier
		 ****************************************************************************************************/
		ExtendedDataMatrix heRaw = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "He05");
		loadDataSimple(getRoot() + "expression/hsa/miRNA/He05/GSE2399.txt",
				heRaw, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix he = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "He05");
		String [][] heTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/He05/GPL1899.txt", false);
		Map <String, String> heProbe2Mir = new HashMap<String, String>();
		for (String [] row : heTable)
			if (row.length >= 2)
				heProbe2Mir.put(row[0], row[1].toLowerCase());
		he.setConditionTitles(heRaw.getConditionTitles());
		// collect the miRNAs
		for (int k = 0; k < heRaw.sizeProbes(); ++k)
		{
			String mir = heProbe2Mir.get(heRaw.getProbeId(k));
			he.addRow(mir, mir, heRaw.getDataRow(k));
		}
		he = collapsor.collapse(he, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		standardize(he);
		analyzeConsistencyWithDataset("He et al.", he, sm, bins, bwOut, splitNames, bannedPairs);
		
		bwOut.close();
	}
	
	/**
	 * Sorts every unordered, non-banned pair from usedMiRNA into one of 20 bins of width 0.1
	 * spanning -1 to 1, by its correlation in data, and returns the sets of pair keys. Pairs with
	 * NaN correlation are skipped.
	 */
	protected Set<String> [] binCorrelations(ExtendedDataMatrix data, 
				Collection<String> usedMiRNA, BufferedWriter bwOut, Set<String> bannedPairs) throws IOException	
	{
		int binCount = 20;
		float step = 1.0f / (binCount / 2);
		
		// get correlation of all existing data
		Set<String> [] bins = new Set[binCount];
		for (int i = 0; i < bins.length; ++i)
			bins [i] = new HashSet<String>();
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data, CorrelationType.DOT_PRODUCT);
		// now assign correlations to bins
		ArrayList<String> mList = new ArrayList<String>(usedMiRNA);
		for (int i = 0; i < mList.size(); ++i)
			for (int j = i+1; j < mList.size(); ++j)
			{
				String pair = getSortedPair(mList.get(i), mList.get(j));
				if (bannedPairs.contains(pair)) continue;
				
				float corr = sca.getCorrelation(mList.get(i), mList.get(j));
				if (Float.isNaN(corr)) continue;
				// The bin index is 10 + corr/0.1, truncated: 0.37 goes to bin 13 and -0.25 to bin
				// 7, while exactly 1.0 computes 20 and is clamped to 19 on the next line.
				int bin = (int) (binCount / 2 + corr / step);
				if (bin > bins.length - 1) bin = bins.length - 1;
				bins[bin].add(pair); 
			}
		
		for (int i = 0; i < bins.length; ++i)
		{
			// Bin i is labeled -1 + 0.1i to -1 + 0.1(i+1); nothing is written when bwOut is null,
			// as in the one call in this class.
			float from = -1f + i * step;
			float to = -1f + step + i * step;
			if (bwOut != null)
				bwOut.write("\"" + from + " - " + to + "\"\t" + bins[i].size() + "\n");
		}
		return bins;
	}
	
	/**
	 * Writes coverage counts for one external set and the mean and spread of correlations for
	 * module pairs versus other pairs among shared names. It also writes an empirical p-value for
	 * the module mean against bin-matched random pairs. bwOut must be open.
	 */
	protected void analyzeConsistencyWithDataset(String name, ExtendedDataMatrix data, ModuleSet sm, Set<String>[] bins, BufferedWriter bwOut,
			Set<String> splitNames, Set<String> bannedPairs) throws IOException
	{
		bwOut.write("Our dataset has " + splitNames.size() + " mirs\n");
		bwOut.write(name + " dataset has " + data.sizeProbes() + " mirs in " + data.sizeConditions() + " conditions\n");
		Set<String> common = CollectionUtil.getOverlap(splitNames, data.getProbeIds());
		bwOut.write("Mirs in common with " + name +": " + common.size() + "\n");
		bwOut.write("Missing in " + name + ": " + new TreeSet<String>(CollectionUtil.getSubtraction(splitNames, data.getProbeIds())).toString() + "\n");
		bwOut.write("Missing in combined: " + new TreeSet<String>(CollectionUtil.getSubtraction(data.getProbeIds(), splitNames)).toString() + "\n");
		
		// now examine the module-defined pairs
		Set<String> modulePairs = new TreeSet<String>();
		for (Module is : sm.getModules())
		{
			if (is.getTitle().equals("9"))
			{
				int i = 1;
			}
			// collect all miRNAs
			Set<String> isMirs = new TreeSet<String>();
			for (String id : is.getNodeIdentifiers())
				if (id.length() >= 4 && id.substring(0, 3).equals("hsa"))
					for (String mir : id.split(";"))
						isMirs.add(mir.trim());
			// Module pairs use only names present in both data sets; ids are split on ';' and
			// trimmed.
			ArrayList<String> l = new ArrayList<String> (CollectionUtil.getOverlap(common, isMirs));
			
			// now collet all pairs
			for (int i = 0; i < l.size(); ++i)
				for (int j = i+1; j < l.size(); ++j)
				{
					modulePairs.add(getSortedPair(l.get(i), l.get(j)));
				}
		}
		
		// now, let's compare the average correlations with other pairs
		Set<String> allPairs = new HashSet<String>();		
		ArrayList<String> mirList = new ArrayList<String>(common);
		for (int i = 0; i < mirList.size(); ++i)
			for (int j = i+1; j < mirList.size(); ++j)
			{
				String pair = getSortedPair(mirList.get(i), mirList.get(j));
				allPairs.add(pair);
			}
		
		
		// first - remove all pairs that we should not be looking at
		Set<String> commonBannedPairs = CollectionUtil.getOverlap(bannedPairs, allPairs);
		// Banned pairs are removed from both sides, so members of one collapsed row never enter
		// the comparison.
		modulePairs.removeAll(commonBannedPairs);
		allPairs.removeAll(bannedPairs);
		// otherPairs are the shared-name pairs that no module contains.
		Set<String> otherPairs = CollectionUtil.getSubtraction(allPairs, modulePairs);
		
		bwOut.write(commonBannedPairs.size()+" banned pairs\n");
		
		float [] statModulePairs = calculateAveragePairCorrelation(data, modulePairs);
		bwOut.write(modulePairs.size() + " useful module pairs:" + statModulePairs[0] + " +-" + statModulePairs[1] + "\t" + 
				modulePairs.toString() + "\n");
		float [] statOtherPairs = calculateAveragePairCorrelation(data, otherPairs);
		bwOut.write(otherPairs.size() + " other pairs: " + statOtherPairs[0] + "+-" + statOtherPairs[1] + "\n");
		
		
		int randIters = 1000;
		// now for each bin - calculate how many pairs from the actual modules are there
		int [] actualCounts = new int[bins.length];
		// actualCounts[i] is the number of module pairs in bin i of the miRNA field's data; module
		// pairs absent from the bins, because they were banned or NaN there, are not counted.
		for (int i = 0; i < bins.length; ++i)
			actualCounts[i] = CollectionUtil.sizeOverlap(modulePairs, bins[i]);
		
		float [] randAvs = new float[randIters];
		for (int randIter = 0; randIter < randIters; ++randIter)
		{
			// from the other pairs, draw as many as appear in the real modules
			Set<String> randSample = new HashSet<String>();
			for (int i = 0; i < actualCounts.length; ++i)
			{
				// Each draw takes, per bin, as many non-module pairs as there are module pairs, so
				// the random set copies the module pairs' correlation profile in the miRNA field's
				// data. When a bin has too few pairs, all of them are taken and a message is
				// printed.
				Set<String> binRel = CollectionUtil.getOverlap(otherPairs, bins[i]);
				if (binRel.size() <= actualCounts[i] && actualCounts[i] > 0)
				{
					System.err.println("Not enough pairs in bin " + i);
					randSample.addAll(binRel);
				}
				else 
				{
					randSample.addAll(RandomSampler.drawSubset(binRel, actualCounts[i]));
				}
			}
			// now - calculate the averages
			randAvs[randIter] = calculateAveragePairCorrelation(data, randSample)[0];
		}
		// now, calculate the probability of reaching the actual
		float p = StatUtils.calculateEmpiricPval(statModulePairs[0], randAvs, randIters, 1);
		// The p-value uses tail selector 1, the "High" direction used elsewhere in this class.
		bwOut.write("Expected average: " + VecCalc.average(randAvs) + "+-" + VecCalc.calcStd(randAvs) +
				" (p=" + p + ")\n");
	}

	/**
	 * Pairs are "a|b" keys from getSortedPair, split on a literal '|'; pairs whose similarity is
	 * NaN are left out of both the sum and the count.
	 */
	protected float [] calculateAveragePairCorrelation(ExtendedDataMatrix data, Collection<String> pairs)
	{
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data, CorrelationType.DOT_PRODUCT);
		float modulePairSum = 0, modulePairSum2 = 0;
		int modulePairCount = 0;
		// now calculate the average and std-dev for the pairs
		for (String myPair : pairs)
		{
			String [] pair = myPair.split("\\|");
			float corr = sca.getSimilarity(pair[0], pair[1]);
			if (Float.isNaN(corr)) continue;
			modulePairSum += corr;
			modulePairSum2 += corr * corr;
			modulePairCount++;
		}
		float av = modulePairSum / modulePairCount;
		// This is the square root of the mean of the squares minus the squared mean. For
		// correlations 0.2 and 0.4: av = 0.3, sqrt(0.2/2 - 0.09) = 0.1. With no usable pairs both
		// values are 0/0, which is NaN.
		float std = (float) Math.sqrt(modulePairSum2 / modulePairCount - av * av);
		return new float[] { av, std };
	}

	/**
	 * Orders the two names by String.compareTo so the key is symmetric: ("b", "a") and ("a", "b")
	 * both give "a|b".
	 */
	protected String getSortedPair(String name1, String name2) {
		if (name1.compareTo(name2)<0)
			return name1+"|"+name2;
		return name2+"|"+name1;
	}
	
	/**
	 * For each module, averages the miRNA and target profiles in combinedExp and tests the miRNA
	 * average with t-tests for ES and NSC up- or down-regulation. It stores log p-values, log
	 * ratios, a category string and a cluster label taken from a groups file.
	 */
	public void annotateExpressionCategories(ModuleSet sm, MiRNAUtilities.PredictionType pred, 
			ExtendedDataMatrix combinedExp) throws IOException {
		ModuleSet dumyGroups = new ModuleSet("Click groups");
		InteractionMap dummyIM = new InteractionMap("-");
		// The groups file is read into a throwaway map; the loop below rebuilds the groups with
		// lower-cased ids.
		dumyGroups.readClick(getRoot()+"annotation/hsa/miRNA/novel_click2.txt", dummyIM);
		MiRNATargetDB targetScan = MiRNAUtilities.loadTargetsForGenes(pred, domain);
		ModuleSet clickGroups = new ModuleSet("Click groups");
		Set<String> clickAll = new HashSet<>();
		// copy the groups with lower-case miRNA identifiers, skipping the first group
		for (int k=1; k<dumyGroups.size(); k++) {
			Module dis = dumyGroups.getSubset(k);
			Module is = new Module(dis.getTitle(), dummyIM, new HashSet());
			for (String id : dis.getNodeIdentifiers()) {
				is.addNode(dummyIM.getOrAddInteractor(id.toLowerCase()));
				clickAll.add(id.toLowerCase());
			}
			System.out.println("TargetScan miRNA in group "+is.getTitle()+": "+CollectionUtil.sizeOverlap(is.getNodeIdentifiers(), targetScan.getMiRNAs()));
			clickGroups.addModule(is);
		}
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(combinedExp);
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, 
				TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, 
				TTestAnalysis.Direction.DOWN_REGULATED);
		Set<Interactor> allESUp = new HashSet<>();
		Set<Interactor> allESDown = new HashSet<>();
		Set<Interactor> allNSUp = new HashSet<>();
		Set<Interactor> allNSDown = new HashSet<>();
		Set<Interactor> all = new HashSet<>();
		for (Module is : sm.getModules()) {
			Set<String> mirs = is.getNodeIdentifiersWithProperty("Optimized0");
			Set<String> targets = is.getNodeIdentifiersWithProperty("Optimized1");
			// Profiles are averaged over the module's miRNAs and targets; row 0 of dummyMat is the
			// miRNA average, the row whose p-value and ratio are read.
			float[] mirAv = mda.getAverageProfile(mirs);
			float[] targetAv = mda.getAverageProfile(targets);
			ExtendedDataMatrix dummyMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			dummyMat.setConditionTitles(combinedExp.getConditionTitles());
			dummyMat.addRow("miRs", "miRs", mirAv);
			dummyMat.addRow("Targets", "Targets", targetAv);
			// conditions 0-4 are ES samples, 5-13 NSC samples, the rest other tissues
			dummyMat.setConditionSeries(0, 5, "ES");
			dummyMat.setConditionSeries(5, 14, "NSC");
			dummyMat.setConditionSeries(14, dummyMat.sizeConditions(), "Other");
			
			// Both tests compare ES against the NSC and Other series together, with fold cutoff
			// 1.1. A p-value below 0.01 on row 0 sets the category, and up is checked before down.
			ttaUp.getDifferentiallyExpressed(dummyMat, new String[]{"ES"}, new String[]{"NSC", "Other"}, 1.1f);
			ttaDown.getDifferentiallyExpressed(dummyMat, new String[]{"ES"}, new String[]{"NSC", "Other"}, 1.1f);
			String cat = "";
			if (ttaUp.getPValues()[0]<0.01f) {
				cat = "ES up;";
				allESUp.addAll(is.getNodes(targets));
			}
			else if (ttaDown.getPValues()[0]<0.01f) {
				cat = "ES down;";
				allESDown.addAll(is.getNodes(targets));
			}
			// Natural-log transform: p = 0.01 stores about 4.6.
			is.setAttribute("miRNA ES up log(p)", -Math.log(ttaUp.getPValues()[0]));
			is.setAttribute("miRNA ES down log(p)", -Math.log(ttaDown.getPValues()[0]));
			is.setAttribute("miRNA ES log-ratio", (float)Math.log(ttaUp.getRatios()[0]));
			
			// Same tests with NSC as the group of interest. The NSC ratio is read after this call,
			// so it reflects NSC against the rest. The category text builds up, e.g. "ES up;NSC
			// down;".
			ttaUp.getDifferentiallyExpressed(dummyMat, new String[]{"NSC"}, new String[]{"ES", "Other"}, 1.1f);
			ttaDown.getDifferentiallyExpressed(dummyMat, new String[]{"NSC"}, new String[]{"ES", "Other"}, 1.1f);
			if (ttaUp.getPValues()[0]<0.01f) {
				cat += "NSC up;";
				allNSUp.addAll(is.getNodes(targets));
			}
			else if (ttaDown.getPValues()[0]<0.01f) {
				cat += "NSC down;";
				allNSDown.addAll(is.getNodes(targets));
			}
			all.addAll(is.getNodes(targets));
			is.setAttribute("miRNA NSC log-ratio", (float)Math.log(ttaUp.getRatios()[0]));
			is.setAttribute("Expression category", cat);
			is.setAttribute("Expression cluster", "-");
			
			Set<String> iMirs = new HashSet<>();
			for (String mir : mirs)
				iMirs.addAll(Arrays.asList(mir.split(";")));
			// Only member names that occur in some group are used for the cluster match.
			iMirs.retainAll(clickAll);
			if (is.getTitle().equals("23")) {
				int i = 1;
			}
			// assign the cluster covering at least half of the module's clustered miRNAs
			if (!iMirs.isEmpty()) {
				for (Module clickGroup : clickGroups.getModules()) {
					int overlap = CollectionUtil.sizeOverlap(clickGroup.getNodeIdentifiers(), iMirs);
					// The module takes the label of a group holding at least half of those names.
					// When two groups qualify, as with 2 of 4 names each, the later one in
					// iteration order wins.
					float coef = (float)overlap/iMirs.size();
					if (coef>=0.5f)
						is.setAttribute("Expression cluster", clickGroup.getName());
				}
			}
		}
		sm.addSupportedAttribute("miRNA ES up log(p)");
		sm.addSupportedAttribute("miRNA ES down log(p)");
		sm.addSupportedAttribute("miRNA ES log-ratio");
		sm.addSupportedAttribute("miRNA NSC log-ratio");
		sm.addSupportedAttribute("Expression category");
		sm.addSupportedAttribute("Expression cluster");
	}
	
	/**
	 * Prints, for each "miRNAs" node id in alphabetical order, the number of modules that contain
	 * it; collapsed ids count as whole strings.
	 */
	public void analyzeMiRNAPerModuleDistrib(ModuleSet sm) {
		Map<String, Integer> miRs = new TreeMap<>();
		for (Module is : sm.getModules()) {
			for (String mir : is.getNodeIdentifiersWithProperty("miRNAs")) {
				if (!miRs.containsKey(mir)) {
					miRs.put(mir, 1);
					continue;
				}
				miRs.put(mir, miRs.get(mir)+1);
			}
		}
		for (String mir : miRs.keySet())
			System.out.println(mir+"\t"+miRs.get(mir));
	}
	
	/**
	 * Writes a node attribute table, an edge list and an edge attribute table for a network of
	 * modules and pathway categories. It links modules to the categories they are enriched for,
	 * and links module pairs with strong miRNA or target overlap. Only modules with at least 7
	 * target nodes get edges.
	 */
	public void prepareKillerFigure(ModuleSet sm) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("prms/killer.noa");
		// Attribute columns are sorted, and spaces become underscores in the header.
		AbstractList<String> attribList = new ArrayList<>(sm.getSupportedAttribs());
		Collections.sort(attribList);
		bw.write("NODE\tType");
		for (String attrib : attribList)
			bw.write("\t"+attrib.replace(' ', '_'));
		bw.write("\n");
		int dbInd = paths.getDBIndex("KEGG Pathways");
		for (Module is : sm.getModules()) {
			bw.write(is.getTitle()+"\tPRM");
			for (String attrib : attribList)
				bw.write("\t"+is.getAttribute(attrib));
			bw.write("\n");
		}
		// Every category of the pathway database gets a node row with empty attribute cells,
		// whether or not any module is enriched for it.
		for (AnnotationSet as : paths.getDB(dbInd).getAnnotationSets()) {
			bw.write(as.getTitle()+"\tAnnotation");
			for (String attrib : attribList)
				bw.write("\t");
			bw.write("\n");
		}
		bw.close();
		
		BufferedWriter bwEdges = OutputUtilities.openOutput("prms/killer.sif");
		BufferedWriter bwEdgeAttribs = OutputUtilities.openOutput("prms/killer.eda");
		bwEdgeAttribs.write("EDGE\tType\tOverlap_coef\tmiRNA_overlap\tTarget_overlap\tOverlapping_miRNA\n");
		HashSet<Module> enriched = new HashSet<>();
		for (Module is : sm.getModules()) {
			if (is.sizeWithProperty("Optimized1")<7)
				continue;
			EnrichmentResult res = is.getAnnotationData(dbInd);
			for (int k=0; k<res.sizeCategories(); k++) {
				bwEdges.write(is.getTitle()+"\tpd\t"+res.getCategory(k)+"\n");
				enriched.add(is);
			}
		}
		System.out.println(enriched.size()+" enriched PRMs");
		
		// link module pairs with large miRNA or target overlap
		for (int i=0; i<sm.size(); i++) {
			Module is1 = sm.getSubset(i);
			if (is1.sizeWithProperty("Optimized1")<7)
				continue;
			for (int j=i+1; j<sm.size(); j++) {
				Module is2 = sm.getSubset(j);
				if (is2.sizeWithProperty("Optimized1")<7)
					continue;
				Set<Interactor> mirs1 = is1.getNodesWithProperty("Optimized0");
				Set<Interactor> mirs2 = is2.getNodesWithProperty("Optimized0");
				Set<Interactor> mirOverlap = CollectionUtil.getOverlap(mirs1, mirs2);
				Set<Interactor> targets1 = is1.getNodesWithProperty("Optimized1");
				Set<Interactor> targets2 = is2.getNodesWithProperty("Optimized1");
				Set<Interactor> targetOverlap = CollectionUtil.getOverlap(targets1, targets2);
				// Dice coefficients: 4 and 6 miRNAs sharing 3 give 2*3/10 = 0.6. A pair that
				// passes both tests, miRNA at 0.5 and targets at 0.3, is written twice, once per
				// attribute type.
				float mirCoef = 2f*mirOverlap.size()/(mirs1.size()+mirs2.size());
				float targetCoef = 2f*targetOverlap.size()/(targets1.size()+targets2.size());
				if (mirCoef>=0.5f) {
					bwEdges.write(is1.getTitle()+"\tpp\t"+is2.getTitle()+"\n");
					bwEdgeAttribs.write(is1.getTitle()+" (pp) "+is2.getTitle()+"\tmiRNA\t"+mirCoef+"\t"+mirOverlap.size()+"\t"+targetOverlap.size()+"\t"+mirOverlap.toString()+"\n");
				}
				if (targetCoef>=0.3f) {
					bwEdges.write(is1.getTitle()+"\tpp\t"+is2.getTitle()+"\n");
					bwEdgeAttribs.write(is1.getTitle()+" (pp) "+is2.getTitle()+"\tTargets\t"+targetCoef+"\t"+mirOverlap.size()+"\t"+targetOverlap.size()+"\t"+mirOverlap.toString()+"\n");
				}
			}
		}
		bwEdges.close();
		bwEdgeAttribs.close();
	}

    /**
     * Arguments are the command, the prediction type name, the data set name, betaFoes and lambda,
     * then command-specific values. args[0] to args[4] are parsed for every command, so each one
     * needs at least five.
     */
    public static final void main(String[] args) throws IOException {
		MiRNAMatisse script = new MiRNAMatisse();
		
		String command = args[0];
		MiRNAUtilities.PredictionType pred = MiRNAUtilities.PredictionType.valueOf(args[1]);
		DataSet dataset = DataSet.valueOf(args[2]);
		
		
		float betaFoes = Float.parseFloat(args[3]);
		float lambda = Float.parseFloat(args[4]);
		
		// For "new", args[5] says whether to rebuild the collapsed cache.
		if (command.equals("new")) {
			boolean prepareCollapsed = Boolean.parseBoolean(args[5]);
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, prepareCollapsed, command, false, false, 0, 0, betaFoes, lambda);
		}
		else if (command.equals("load") || command.equals("evaluate")) {			
			// For "load" and "evaluate", args[5] is loadRandom, and args[6] and args[7] give the
			// random range.
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, false, command, false, Boolean.parseBoolean(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), betaFoes, lambda);
		}
		else if (command.equals("newload")) {
			// "newload" runs the search and then loads it; args[5] serves both as the rebuild flag
			// and as loadRandom.
			boolean prepareCollapsed = Boolean.parseBoolean(args[5]);
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, prepareCollapsed, "new", false, false, 0, 0, betaFoes, lambda);
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, false, "load", false, Boolean.parseBoolean(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), betaFoes, lambda);			
		}
		else if (command.equals("website"))
			script.writeWebsite(pred);
		else if (command.equals("randomize")) {
			// For "randomize", args[5] and args[6] are the first and last iteration and args[7]
			// says whether to rewire targets; this path never rewires the physical map.
			script.executeRandomized(dataset, new MiRNAUtilities.PredictionType[]{pred}, Integer.parseInt(args[5]), Integer.parseInt(args[6]), false, Boolean.parseBoolean(args[7]), betaFoes, lambda);
		}
		else if (command.equals("selbach"))
			script.analyzeWithSelbach(pred);
		else if (command.equals("linsley"))
			script.analyzeWithLinsley(pred);
		else if (command.equals("densities"))
			script.analyzeScoresAndDensities(pred);
		else if (command.equals("tran"))
			script.viewTranModules();
		else
			throw new IllegalStateException("Unknown command "+command);
	}

    /**
     * Writes an HTML table with seven group columns and one "Other" column; each module goes into
     * the column of its "Expression cluster" label, with its miRNA and target counts. Requires
     * applic and domain, and runs annotateExpressionCategories first to set the labels.
     */
    public void prepareWebsiteMainTable(ModuleSet sm, MiRNAUtilities.PredictionType pred, ExtendedDataMatrix combinedExp) throws IOException
    {
    	String prefix = "../html/prms/";

        mRNA = applic.getMainMatrixData();
    	annotateExpressionCategories(sm, pred, combinedExp);
    	BufferedWriter bw = OutputUtilities.openOutput(prefix + "table.html");
    	bw.write("<TABLE BORDER=1>");
    	
    	// Index 0 is never filled, so group labels must parse to 1 through 7.
    	AbstractList<Module>[] gModules = new AbstractList[8];
    	AbstractList<Module> otherModules = new ArrayList<Module>();
    	for (int g = 1; g < 8; g++)
    	{
    		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=60>Group " + g + "</TH>");
    		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>miRNA</TH>");
    		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>Tars</TH>");
    		gModules[g] = new ArrayList<Module>();
    	}
		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=60>Other</TH>");
		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>miRNA</TH>");
		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>Tars</TH>");

		int count = 0;
    	
    	for (Module is : sm.getModules())
    	{
    		String cat = is.getAttribute("Expression cluster").toString();
    		if (cat.equals("-"))
    		{
    			otherModules.add(is);
    			continue;
    		}
    		int ind = Integer.parseInt(cat);
    		gModules[ind].add(is);
    	}
    	
    	// One table row per rank, until no column has a module left
    	while (true)
    	{
    		// Rows are written by position: the row for count holds the count-th module of each
    		// column. The first row in which no column has a module is still written, then the
    		// loop stops; columns of 3, 1 and 0 modules give rows 0 to 2 and a blank row 3.
    		boolean found = false;
    		bw.write("<TR>");
    		for (int g = 1; g < 8; g++)
    		{
    			if (gModules[g].size() <= count)
    			{
    				bw.write("<TD></TD><TD></TD><TD></TD>");
    			}
    			else
    			{
    				Module is = gModules[g].get(count);
    				bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2><A HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + is + "\">" +
    						"PRM " + is + "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized0").size() + "</A></TD>" +
    						"<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized1").size() + "</A></TD>");
    				found = true;
    			}
    		}

    		if (otherModules.size() <= count)
    		{
    			bw.write("<TD></TD><TD></TD><TD></TD>");
    		}
    		else
    		{
    			Module is = otherModules.get(count);
				bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2><A HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + is + "\">" +
						"PRM " + is + "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized0").size() + "</A></TD>" +
						"<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized1").size() + "</A></TD>");
    			found = true;
    		}

    		bw.write("</TR>\n");
    		if (!found) break;
    		count++;
    	}
    	
    	bw.write("</TABLE>");
    	bw.close();
    }
        
    /**
     * Writes per-module text files: lookup and annotation tables for all identifiers, member
     * lists, linked miRNA names, GO and pathway enrichment lines, and the module's edges split
     * into miRNA and target edges. It also saves a miRNA expression image and a laid-out network
     * image per module. Requires domain, paths and targetIM, and skips the expression image when
     * the miRNA field is null.
     */
    public void writeWebsite(ModuleSet sm) throws IOException
    {
    	String prefix = null;
    	// The output root depends on os.name: "Linux" and "Unix" use one directory, any other
    	// system the other; images always go to a relative path.
    	String osName = System.getProperty("os.name");
    	if ((osName.equals("Linux")) || (osName.equals("Unix")))
    	{
    		prefix = "/home/webuser/html/cgi-bin/prms/";
    	}
    	else
    	{
    		prefix = "W:/html/cgi-bin/prms/";
    	}

    	String prefix_images = "../html/prms/modules/";
    	
    	BufferedWriter bwModules = OutputUtilities.openOutput(prefix + "modules.html");
    	BufferedWriter bw = OutputUtilities.openOutput(prefix + "modules.txt");
    	BufferedWriter bwMiRNA = OutputUtilities.openOutput(prefix + "miRNA.txt");
    	BufferedWriter bwTargets = OutputUtilities.openOutput(prefix + "targets.txt");    	
    	BufferedWriter bwGOBP = OutputUtilities.openOutput(prefix + "gobp.txt");    	
    	BufferedWriter bwKEGG = OutputUtilities.openOutput(prefix + "kegg.txt");    	
    	BufferedWriter bwMIREDGES = OutputUtilities.openOutput(prefix + "mirEdges.txt");    	
    	BufferedWriter bwTARGETEDGES = OutputUtilities.openOutput(prefix + "targetEdges.txt");    	
    	BufferedWriter bwLookup = OutputUtilities.openOutput(prefix + "lookup.txt");
		BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix + "annotation.txt");
    	
    	// Lookup rows hold the id, the name and the non-empty trimmed aliases, each after a comma;
    	// ids missing from the gene database map to themselves.
    	for (String id : sm.getAllIdentifiers())
    	{
    		GeneDBEntry gdbe = domain.getEntry(id);
    		
    		if (gdbe != null)
    		{
    			bwLookup.write(gdbe.getIdentifier() + "\t");
    			bwLookup.write(gdbe.getName());
    			for (String alias : (Iterable<String>) gdbe.getAliases())
    			{
    				alias = alias.trim();
    				if (alias.equals("")) continue;
    				bwLookup.write("," + alias);
    			}
    			bwLookup.write("\n");
    				
    			bwAnnotation.write(gdbe.getIdentifier() + "\t" + gdbe.getName() + "\t" + gdbe.getDescription() + "\n");
    		}
    		else
    		{
    			bwLookup.write(id + "\t" + id + "\n");
    		}
    	}
    	bwLookup.close();
    	bwAnnotation.close();
    	
    	// Pathway titles are mapped to numbers from columns 2 and 1 of the title table, for use in
    	// the pathway links.
    	Map<String, String> kegg2number = TranslationUtilities.loadMapping(getRoot() + "annotation/KEGG/map_title.tab", "\t", 2, 1);
    	
    	for (Module is : sm.getModules())
    	{
    		String moduleName = is.getTitle();
    		
    		System.out.println(moduleName);
    				
    		bw.write(moduleName + "\t");
    		bwMiRNA.write(moduleName + "\t");
        	bwTargets.write(moduleName + "\t");
        	bwModules.write("<TR><TD><A HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + moduleName + "\">" +
        			moduleName + "</A></TD></TR>");
    		
    		boolean first = true;
    		Set<String> mirs = is.getNodeIdentifiersWithProperty("Optimized0");
    		// Module miRNA ids are written sorted, and collapsed ids get one link per member name.
    		for (String id : new TreeSet<String>(mirs))
    		{
    			if (!first)
    			{
    				bwMiRNA.write(',');
    				bw.write(",");
    			}
    			for (String mir : id.split(";"))
    			{
    				bwMiRNA.write("<A HREF=\"http://microrna.sanger.ac.uk/cgi-bin/sequences/mirna_entry.pl?acc=" + mir + "\">" + mir + "</A> ");
    			}
    			bw.write(id);
    			
    			first = false;
    		}
    		
    		bwMiRNA.write("\n");
    		
       		first = true;
       		Set<String> targets = is.getNodeIdentifiersWithProperty("Optimized1");
       		for (String id : new TreeSet<String>(targets))
       		{
       			if (!first)
       				bwTargets.write(',');
       			bw.write(",");
       			bwTargets.write(id);
       			bw.write(id);
       			
                first = false;
       		}
    		
       		bwTargets.write("\n");
       		bw.write("\n");

			EnrichmentResult gobp, kegg;

			gobp = is.getAnnotationData(0);
			kegg = is.getAnnotationData(paths.getDBIndex("KEGG Pathways"));
			
			// Index 1 selects GO term links and index 2 pathway links in writeAnnotations.
			writeAnnotations(gobp, bwGOBP, is, domain, 1, null);
			writeAnnotations(kegg, bwKEGG, is, domain, 2, kegg2number);

    	    if (miRNA != null)
    	    {
    	    	// sortBySymbol is called on the shared field before each image.
    	    	miRNA.sortBySymbol();
    	    	saveExpressionImage(miRNA, is, prefix_images + moduleName + "_mirna.png");
    	    }

    	    InteractionPerspectiveView ipv = new InteractionPerspectiveView(moduleName, targetIM, is);
    	    // Springs layout after an initial spread, run offline with arguments 0.5 and 1000.
    	    SpringsAndGravityWithClasses sag = new SpringsAndGravityWithClasses(null);
			sag.setGraphModel(ipv);
			LayoutManager.spreadGraph(ipv);
			sag.executeOffline(0.5f, 1000);

			is.getGraphics();
			// Scratch image, only used to measure label widths
			Graphics2D g = (Graphics2D) 
			(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)).getGraphics();
			Font f = new Font("Arial", Font.PLAIN, 10);
			FontMetrics myFontMetrics = g.getFontMetrics(f);
	      
			int maxX = 0;
			int maxY = 0;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			
			// The bounding box includes each node's label width plus 5 on both sides, measured
			// with a 10-point plain font on the scratch image.
			for (Node n : (Iterable<Node>) ipv.getNodes())
			{
				int width = 5 + myFontMetrics.stringWidth(n.getName());
				minX = Math.min(minX, n.getLocation().x - width);
	            minY = Math.min(minY, n.getLocation().y);	            
	            maxX = Math.max(maxX, n.getLocation().x + width);
	            maxY = Math.max(maxY, n.getLocation().y);	            
			}
          
			for (Node n : (Iterable<Node>) ipv.getNodes())
			{
	            // Nodes are shifted so the box starts at (20, 20); the saved image is the box size
	            // plus 40, which leaves a 20-pixel margin on each side.
	            n.setLocation(new Point(n.getLocation().x - minX + 20, n.getLocation().y - minY + 20));
			}

			maxX -= minX;
			maxY -= minY;

    	    GraphCanvas gc = new GraphCanvas(ipv);
			ExtendedInteractorColorHandler eich = new ExtendedInteractorColorHandler(is, ipv);
			// Module miRNA nodes are highlighted in a pale color.
			eich.setHighlightedProperty("Optimized0", new Color(255, 255, 220));
			gc.setNodePainter(new InteractorNameNodePainter(eich, domain));
			gc.setEdgePainter(new InteractionEdgePainter(new ExtendedInteractionColorHandler(is)));
			gc.savePNGExternal(prefix_images + moduleName + "_graph.png", 1, 0, 0, maxX + 40, maxY + 40);
			
            for (Edge edge : (Iterable<Edge>) ipv.getEdges())
            {
                Interaction e1 = (Interaction) edge.getUserData();
                String id1 = e1.getSource().getIdentifier();
                String id2 = e1.getTarget().getIdentifier();
                // Edge sources are read from targetIM, the map the view was built from.
                Interaction e2 = targetIM.getInteraction(targetIM.getInteractor(id1), targetIM.getInteractor(id2));
                
                String name1 = e1.getSource().getSymbol();
                String name2 = e1.getTarget().getSymbol();
                
                if (mirs.contains(id1))
                {
                	StringBuffer sb = new StringBuffer();
                	for (String mir : id1.split(";"))
                	{
                		sb.append("<A HREF=" + "http://www.targetscan.org/cgi-bin/targetscan/vert_42/targetscan.cgi?species=Human&gid=&mir_c=&mir_sc=&mir_nc=&mirg=" + mir + ">" + mir + "</A>;");
                	}
                	name1 = sb.toString();
                }
                
                if (mirs.contains(id2))
                {
                	StringBuffer sb = new StringBuffer();
                	for (String mir : id2.split(";"))
                	{
                		sb.append("<A HREF=" + "http://www.targetscan.org/cgi-bin/targetscan/vert_42/targetscan.cgi?species=Human&gid=&mir_c=&mir_sc=&mir_nc=&mirg=" + mir + ">" + mir + "</A>;");
                	}
                	name2 = sb.toString();
                }
                
                StringBuffer sbDBs = new StringBuffer();
                StringBuffer sbPMIDs = new StringBuffer();
                for (InteractionSource source : e2.getSources())
                {
                	if (sbDBs.length() > 0)
                		sbDBs.append(",");
                	sbDBs.append(source.getSource());
                	
                	if ((!source.getPMID().equals("")) && (!source.getPMID().equals("-")))
                	{
                    	if (sbPMIDs.length() > 0)
                    		sbPMIDs.append(",");
                    	sbPMIDs.append("<A HREF=http://www.ncbi.nlm.nih.gov/pubmed/" + source.getPMID() + ">" + source.getPMID() + "</A>");	
                	}
                }
                
                // An edge line is four '^'-separated fields: first name, second name, comma-joined
                // source names and PubMed links. PMIDs that are empty or "-" are left out.
                String line = name1 + "^" + name2 + "^" + sbDBs.toString() + "^" + sbPMIDs.toString();
                
                // Edges touching a module miRNA go to the mirEdges file, all others to
                // targetEdges.
                if (mirs.contains(id1) || mirs.contains(id2))
                	bwMIREDGES.write(moduleName + "\t" + line + "\n");
                else
                	bwTARGETEDGES.write(moduleName + "\t" + line + "\n");
            }
    	}
    	bw.close();
    	bwMiRNA.close();
    	bwTargets.close();
    	bwModules.close();
    	bwGOBP.close();
    	bwKEGG.close();
    	bwMIREDGES.close();
    	bwTARGETEDGES.close();
    }
    
	/**
	 * Writes one line per enriched category of a module: the title, the category text or link, the
	 * p-value between '|' signs, then the member gene names. Lines are ordered by p-value through
	 * VecCalc.sortWithRanks. ind picks the link style: 1 is a GO term looked up in _bpont, 2 a
	 * pathway number from keggMap, and any other value plain text.
	 */
	protected void writeAnnotations(EnrichmentResult enrich, BufferedWriter bw, Module is, GeneDB domain, int ind, Map<String, String> keggMap) throws IOException 
	{
		float[] pvals = new float[enrich.getCategories().size()];
		String[] strs = new String[enrich.getCategories().size()];

		for (int k = 0; k < enrich.getCategories().size(); k++) 
		{
			strs[k] = is.getTitle() + "\t"; 
			String cat = enrich.getCategory(k);
			
			switch (ind)
			{
			case 1:
				String id = _bpont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="
						+ id + "\">" + cat + "</A>";
				break;
				
			case 2:
				strs[k] += "<A HREF=\"http://www.genome.jp/dbget-bin/show_pathway?hsa"
						+ keggMap.get(cat) + "\">" + cat + "</A>";
				break;
				
			default:
				strs[k] += cat;
			}
			
			strs[k] += "|" + FormattedDouble.toHTML(enrich.getPValue(k)) + "|";

			boolean f = true;
			for (String id : enrich.getGeneIds(enrich.getCategory(k))) 
			{
				if (!f) 
				{
					strs[k] += ",";
				}
				// Gene ids without a database entry are written as the id.
				GeneDBEntry vue = domain.getEntry(id);
				if (vue != null) 
				{
					strs[k] += vue.getName();
				} 
				else 
				{
					strs[k] += id;
				}
				f = false;
			}
			strs[k] += "\n";
			pvals[k] = (float) enrich.getPValue(k);
		}

		if (strs.length > 0) 
		{
			int[] ranks = VecCalc.sortWithRanks(pvals);
			for (int k = 0; k < ranks.length; k++) 
			{
				bw.write(strs[ranks[k]]);
			}
		}
	}
	
	/**
	 * Builds one row per module holding the average miRNA profile of its "Optimized0" nodes, and
	 * orders the rows by hierarchical clustering of their dot-product similarities. It writes an
	 * HTML image map linking each row to its module and saves the ordered matrix as an image.
	 */
	public void generateAveragePRMExpressionMatrix(ModuleSet sm, MiRNAUtilities.PredictionType predType) throws IOException
	{
		ExtendedDataMatrix prmMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		
		prmMat.setConditionTitles(miRNA.getConditionTitles());
		prmMat.setConditionSeries(miRNA.getConditionSeries());
		
		InteractionMap dummyIM = new InteractionMap("-");
		Module dummyM = new Module(dummyIM);
		
		for (Module m : sm.getModules())
		{
			Set<String> mirs = m.getNodeIdentifiersWithProperty("Optimized0");		
			prmMat.addRow("PRM " + m.getTitle(), "", mda.getAverageProfile(mirs));	
			// Each row id is also added as a node with the property "Nodes with data", so
			// saveExpressionImage keeps every row.
			dummyM.addNode(dummyIM.getOrAddInteractor("PRM " + m.getTitle()), "Nodes with data");
		}
		
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(prmMat, CorrelationType.DOT_PRODUCT);
		SimilarityMatrix<String> corrMat = sca.getSimilarityMatrix(prmMat.getProbeIds());
		SimilarityHierarchical simHier = new SimilarityHierarchical(corrMat, 2);
		simHier.operate();
		int[] order = simHier.getLeafsOrder();
		
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.reorderProbes(prmMat, outMat, order);
		
		BufferedWriter bw = OutputUtilities.openOutput("../html/prms/areas.txt");
		
		// order[i] indexes rows, which were added in getModules order, so sm.getSubset must return
		// modules in that same order for each link to match its row.
		for (int i = 0; i < order.length; i++)
		{
			Module m = sm.getSubset(order[i]);
			String module = m.getTitle();
			// Each row is an 11-pixel band from y = 150 + 11i to 160 + 11i, across x 0 to 400; the
			// third row spans 172 to 182.
			bw.write("<AREA HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + module + "\" SHAPE=RECT COORDS=\"0," +
					(150 + i * 11)	+	"," + (400) + "," + (160 + i * 11) + "\">\n");
		}
		
		bw.close();
		
		saveExpressionImage(outMat, dummyM, "../html/prms/PRMexp.png");
	}

  /**
   * Renders the rows of expData whose ids carry the module's "Nodes with data" property as a
   * colored matrix image. Consecutive conditions with the same series name are grouped under one
   * header.
   */
  public void saveExpressionImage(ExtendedDataMatrix expData, Module module, String filename) throws IOException {
    ExtendedDataMatrix expFiltered = this.filterData(expData, module
        .getNodeIdentifiersWithProperty("Nodes with data"));
    SeriesData serData = new SeriesData(expData.getConditionSeries(0), 0, 0, 0, 1);
    AbstractList<SeriesData> sers = new ArrayList<SeriesData>();
    sers.add(serData);
    AbstractList<PropertyData> props = new ArrayList<PropertyData>();
    int sCount = 1;
    int curAdded = 0;
    for (int k = 0; k < expFiltered.sizeConditions(); k++) {
      String serName = expFiltered.getConditionSeries(k);
      // A new series starts whenever the name differs from the previous condition's: ESC, ESC,
      // fNSC gives two series with 2 and 1 properties. Non-adjacent conditions with the same name
      // form separate series.
      if (!serName.equals(serData.getName())) {
        serData.setNumberOfProperties(curAdded);
        curAdded = 0;
        serData = new SeriesData(serName, sCount, sCount++, 0, 0);
        sers.add(serData);
      }
      props.add(new PropertyData(expFiltered.getConditionTitle(k), k, k, expFiltered.getConditionTitle(k),
          null, serData));
      curAdded++;
    }
    serData.setNumberOfProperties(curAdded);
    AbstractList<GeneData> genes = new ArrayList<GeneData>();
    for (int k = 0; k < expFiltered.sizeProbes(); k++) {
      genes.add(new GeneData(expFiltered.getProbeId(k), k, k, expFiltered.getSymbol(k), null));
    }
    // Values from -2 to 2 map onto a yellow-blue gradient.
    MDVColorLookUpTable col = new MDVColorLookUpTable();
    col.addGradientColor("Expression", SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(),
        -2.0f, 2.0f, GradientColorMethod.YELLOW_BLUE);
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
        // NaN and infinite values keep the gray cell and are stored as NaN.
        if (!Float.isInfinite(prof[condColumn]) && !Float.isNaN(prof[condColumn])) {
          f = prof[condColumn];
          cell_color = colRange.getColor(f);
        }
        vec_data.setValue(p, f);
        vec_data.set(p, cell_color);
      }
      mat_data.add(vec_data);
    }
    MDVInterface mdvi = new SimpleMDVInterface(genes, props, sers, mat_data, new HashSet<String>());
    MatrixDataViewer mdv = new MatrixDataViewer(mdvi, col, null);
    mdv.savePNGExternal(filename, 1, 1, 1, 1000, 1000);
  }

  /**
   * For each module of the session's first module set, marks the targets in the module that each
   * miRNA node links to directly in targetIM. Pairs of miRNAs get a property for their common
   * targets. Names longer than 15 characters are cut to 15 in the common-target property name.
   */
  public void annotateRegulatedBy(ModuleSet sm) {
    for (Module m : this.applic.getSubsetManager(0).getModules()) {
      Set<Interactor> targets = m.getNodesWithProperty("Optimized1");
      for (String mir1 : m.getNodeIdentifiersWithProperty("Optimized0")) {
        Interactor mN1 = this.targetIM.getInteractor(mir1);
        Set<Interactor> direct = new HashSet<Interactor>();
        for (Interactor n : targets) {
          if (this.targetIM.edgeExists(mN1, n)) {
            direct.add(n);
          }
        }
        m.setNodeProperty(direct, "Targets of " + mir1);
        for (String mir2 : m.getNodeIdentifiersWithProperty("Optimized0")) {
          // Each unordered pair is handled once, when mir1 sorts after mir2, and a miRNA is never
          // paired with itself.
          if (mir1.compareTo(mir2) <= 0) {
            continue;
          }
          Interactor mN2 = this.targetIM.getInteractor(mir2);
          Set<Interactor> both = new HashSet<Interactor>();
          for (Interactor n : direct) {
            if (this.targetIM.edgeExists(mN2, n)) {
              both.add(n);
            }
            m.setNodeProperty(both, "Common targets of " + (mir1.length() > 15 ? mir1.substring(0, 15) : mir1)
                + " and " + (mir2.length() > 15 ? mir2.substring(0, 15) : mir2));
          }
        }
      }
    }
  }

  /**
   * Builds gene sets from three tables. The over-expression table gives one set per column from
   * index 6, holding genes with fold below -0.4. The knockout table gives one set of genes with
   * fold above 0.4 in column 6. The last table gives one set per column from index 2, with fold
   * below -0.4. Ids are converted to gene ids through mapping files.
   */
  public static AbstractList<SimpleAnnotationSet> loadSelbachSets() throws IOException {
    String[][] oetable = OutputUtilities.readStringTable(getRoot()
        + "expression/hsa/BaekSelbachMiRNA2/Selbach.protein.OE.txt", true);
    // getLatestTableHeader returns the header of the most recently read table, so it must come
    // right after that table's readStringTable, before any other table is read.
    String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
    AbstractList<SimpleAnnotationSet> outList = new ArrayList<SimpleAnnotationSet>();
    for (int k = 6; k < headerToks.length; k++) {
      outList.add(new SimpleAnnotationSet(headerToks[k] + "|OE", headerToks[k] + "|Selbach OE"));
    }
    Map<String, String> ensp2gene = TranslationUtilities.loadMapping(getRoot()
        + "conversion/hsa/ENSP2Gene.txt");
    for (String[] row : oetable) {
      if (row.length < 7) {
        continue;
      }
      // A row may list several ids separated by ';'; each mapped id adds its gene to every set
      // whose value qualifies.
      for (String ensp : row[3].split(";")) {
        String geneid = ensp2gene.get(ensp);
        if (geneid == null) {
          continue;
        }
        for (int k = 6; k < row.length; k++) {
          if (row[k].trim().equals("")) {
            continue;
          }
          float fold = Float.parseFloat(row[k]);
          if (fold < -0.4) {
            outList.get(k - 6).addGene(geneid);
          }
        }
      }
    }
    Map<String, String> ensg2gene = TranslationUtilities.loadMapping(getRoot()
        + "conversion/hsa/Ens45s2Gene.txt");
    String[][] kotable = OutputUtilities.readStringTable(getRoot()
        + "expression/hsa/BaekSelbachMiRNA2/Selbach.protein.KO.txt", true);
    SimpleAnnotationSet koset = new SimpleAnnotationSet("hsa-let-7b|KO", "hsa-let-7b|Selbach KO");
    for (String[] row : kotable) {
      if (row.length < 7) {
        continue;
      }
      for (String ensg : row[3].split(";")) {
        String geneid = ensg2gene.get(ensg);
        if (geneid == null) {
          continue;
        }
        if (row[6].trim().equals("")) {
          continue;
        }
        float fold = Float.parseFloat(row[6]);
        if (fold > 0.4) {
          koset.addGene(geneid);
        }
      }
    }
    outList.add(koset);
    Map<String, String> refseq2gene = TranslationUtilities.loadMapping(getRoot()
        + "conversion/hsa/RefSeq2Gene.txt");
    String[][] baektable = OutputUtilities.readStringTable(getRoot()
        + "expression/hsa/BaekSelbachMiRNA2/Baek.human.txt", true);
    AbstractList<SimpleAnnotationSet> baekSets = new ArrayList<SimpleAnnotationSet>();
    String[] baekHeader = OutputUtilities.getLatestTableHeader().split("\t");
    for (int k = 2; k < baekHeader.length; k++) {
      baekSets.add(new SimpleAnnotationSet(baekHeader[k], baekHeader[k]));
    }
    for (String[] row : baektable) {
      if (row.length < 2) {
        continue;
      }
      String refseq = row[0];
      String geneid = refseq2gene.get(refseq);
      for (int k = 2; k < row.length; k++) {
        // "-" marks a missing value and is skipped; any other non-numeric text makes parseFloat
        // throw.
        if (row[k].trim().equals("-")) {
          continue;
        }
        float fold = Float.parseFloat(row[k]);
        if (fold < -0.4) {
          baekSets.get(k - 2).addGene(geneid);
        }
      }
    }
    outList.addAll(baekSets);
    return outList;
  }

  /**
   * Makes one set per condition whose title starts with "hsa", holding the row ids with a value
   * below -0.3. Other conditions leave null entries in the returned list, which
   * analyzeTargetPredictionQuality skips.
   */
  public AbstractList<SimpleAnnotationSet> loadLinsleySets() throws IOException {
    ExtendedDataMatrix linsley = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    loadDataSimple(getRoot() + "expression/hsa/LinsleyMir/GSE6838.llid2.txt", linsley, true,
        MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
    SimpleAnnotationSet[] setArr = new SimpleAnnotationSet[linsley.sizeConditions()];
    for (int k = 0; k < linsley.sizeConditions(); k++) {
      String cond = linsley.getConditionTitle(k);
      if (cond.substring(0, 3).equals("hsa")) {
        SimpleAnnotationSet sas = new SimpleAnnotationSet(cond, cond);
        setArr[k] = sas;
      }
    }
    for (int k = 0; k < linsley.sizeProbes(); k++) {
      float[] prof = linsley.getDataRow(k);
      String id = linsley.getProbeId(k);
      for (int j = 0; j < linsley.sizeConditions(); j++) {
        if (setArr[j] != null) {
          if (prof[j] < -0.3) {
            setArr[j].addGene(id);
          }
        }
      }
    }
    return new ArrayList<SimpleAnnotationSet>(Arrays.asList(setArr));
  }

  /**
   * Works on each module miRNA name that matches a set title and has at least 10 direct targets in
   * the module. For each matching set it prints three hypergeometric values: predicted targets
   * against the set genes in the background, the module's direct targets against them, and module
   * targets against them within the predicted targets. Requires applic, targetIM and domain.
   */
  public void analyzeTargetPredictionQuality(MiRNAUtilities.PredictionType pred,
      AbstractList<SimpleAnnotationSet> setList) throws IOException {
    Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
    for (int k = 0; k < setList.size(); k++) {
      if (setList.get(k) != null) {
        System.out.println(setList.get(k).getTitle() + ": " + setList.get(k).size());
        // Set titles are keyed by the text before '|', lower-cased, so several sets for one miRNA
        // share a key.
        CollectionUtil.addToMultiMap(setList.get(k).getTitle().split("\\|")[0].toLowerCase(), k, map);
      }
    }
    MiRNATargetDB targetScan = MiRNAUtilities.loadTargetsForGenes(pred, this.domain);
    // The background is the session's "Provided set"; set genes outside it are dropped before
    // counting.
    Set<String> bgSet = this.applic.getBGSet("Provided set");
    System.out
        .println("Module\tTargets in module\tmiRNA\tSet\tSet size\tSize in network\tPredicted Targets\tPredicted biological targets\tBiological targets in module\tp1 (TargetScan success)\tp2 (TargetScan success in module)\tp3 (Our success)");
    for (Module m : this.applic.getSubsetManager(0).getModules()) {
      Set<Interactor> targets = m.getNodesWithProperty("Optimized1");
      for (String mir : m.getNodeIdentifiersWithProperty("Optimized0")) {
        Interactor mN = this.targetIM.getInteractor(mir);
        for (String id : mir.split(";")) {
          if (!map.containsKey(id)) {
            continue;
          }
          Set<String> relTargets = new HashSet<String>();
          for (Interactor n : targets) {
            if (this.targetIM.edgeExists(mN, n)) {
              relTargets.add(n.getIdentifier());
            }
          }
          if (relTargets.size() >= 10) {
            Set<String> predTargets = targetScan.getTargets(id);
            for (int ind : map.get(id)) {
              Set<String> diff = CollectionUtil.getOverlap(bgSet, setList.get(ind).getGenes());
              int diffTargets = CollectionUtil.sizeOverlap(diff, predTargets);
              int diffTargetsInModule = CollectionUtil.sizeOverlap(diff, relTargets);
              double filP = TailProbs.probHyperGeometric(bgSet.size(), diff.size(), predTargets.size(),
                  diffTargets);
              double genP = TailProbs.probHyperGeometric(bgSet.size(), diff.size(), relTargets.size(),
                  diffTargetsInModule);
              Set<String> predDiff = CollectionUtil.getOverlap(predTargets, diff);
              double specP = TailProbs.probHyperGeometric(predTargets.size(), relTargets.size(), predDiff
                  .size(), CollectionUtil.sizeOverlap(relTargets, predDiff));
              System.out.println(m.getTitle() + "\t" + relTargets.size() + "\t" + id + "\t"
                  + setList.get(ind).getTitle() + "\t" + setList.get(ind).size() + "\t" + diff.size() + "\t"
                  + predTargets.size() + "\t" + diffTargets + "\t" + diffTargetsInModule + "\t" + filP + "\t"
                  + genP + "\t" + specP);
            }
          }
        }
      }
    }
  }

  public void analyzeWithSelbach(MiRNAUtilities.PredictionType pred) throws IOException {
    AbstractList<SimpleAnnotationSet> setList = loadSelbachSets();
    this.applic = new SubsetAnalyzer(false);
    this.applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);
    this.targetIM = this.applic.getInteractionMap();
    analyzeTargetPredictionQuality(pred, setList);
  }

  public void analyzeWithLinsley(MiRNAUtilities.PredictionType pred) throws IOException {
    AbstractList<SimpleAnnotationSet> setList = loadLinsleySets();
    this.applic = new SubsetAnalyzer(false);
    this.applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);
    this.targetIM = this.applic.getInteractionMap();
    analyzeTargetPredictionQuality(pred, setList);
  }

  /**
   * Parses a module listing. A line starting with '"' opens a module titled by characters 2 to 11,
   * trimmed; other non-blank lines add their first tab field to the current module. Names longer
   * than three characters that start with "hsa" become lower-cased "Optimized0" nodes. Other ids
   * the gene database knows become "Optimized1" nodes, filtered by bgSet when one is given. The
   * file must start with a header line.
   */
  public ModuleSet loadTranModules(InteractionMap im, GeneDB domain, Set<String> bgSet)
      throws IOException {
    BufferedReader br = OutputUtilities.openInput("tran_modules");
    Module m = null;
    ModuleSet sm = new ModuleSet("Tran");
    String line = br.readLine();
    while (line != null) {
      if (!line.trim().equals("")) {
        if (line.charAt(0) == '"') {
          m = new Module(line.substring(2, 12).trim(), im);
          sm.addModule(m);
        } else {
          String id = line.split("\t")[0];
          if (id.length() > 3 && id.substring(0, 3).equals("hsa")) {
            m.addNode(im.getOrAddInteractor(id.toLowerCase()), "Optimized0");
          } else {
            GeneDBEntry vue = domain.getEntry(id);
            if (vue != null) {
              if (bgSet == null || bgSet.contains(vue.getIdentifier())) {
                m.addNode(im.getOrAddInteractor(vue.getIdentifier()), "Optimized1");
              }
            }
          }
        }
      }
      line = br.readLine();
    }
    br.close();
    return sm;
  }

  /**
   * Opens the saved session in a viewer after three changes: every non-miRNA-target source becomes
   * an undirected protein-protein source, collapsed miRNA names are compacted for display, and the
   * miRNA conditions are labeled with the same series as writeWebsite(PredictionType).
   */
  public void viewTranModules() throws IOException {
    this.applic = new SubsetAnalyzer(false);
    this.applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);

    for (Interaction e : this.applic.getInteractionMap().getEdges()) {
      for (InteractionSource source : e.getSources()) {
        if (!source.getType().equals(InteractionType.MIRNA_TARGET)) {
          e.setDirected(false);
          source.setType(InteractionType.PROTEIN_PROTEIN);
        }
      }
    }

    ModuleSet sm = this.applic.getSubsetManager(0);
    for (Module m : sm.getModules()) {
      for (Interactor n : m.getNodesWithProperty("Optimized0")) {
        String[] mirs = n.getIdentifier().split(";");
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < mirs.length; k++) {
          String name = mirs[k];
          // Collapse consecutive names that differ only in a trailing letter (e.g. "x-1a;x-1b" -> "x-1a,b")
          if (k > 0 && mirs[k].length() == mirs[k - 1].length()
              && mirs[k].substring(0, mirs[k].length() - 1).equals(
                  mirs[k - 1].substring(0, mirs[k - 1].length() - 1))
              && mirs[k].charAt(mirs[k].length() - 1) >= 'a' && mirs[k].charAt(mirs[k].length() - 1) <= 'z') {
            name = "," + mirs[k].charAt(mirs[k].length() - 1);
          } else if (k > 0) {
            // Names that do not share the stem keep ';' as separator, so "x-1a;x-1b;y-2" shows as
            // "x-1a,b;y-2".
            name = ";" + mirs[k];
          }
          sb.append(name);
        }
        n.setSymbol(sb.toString());
      }
    }
    this.paths = this.applic.getAnnotationDBs();
    this.bgSet = this.applic.getActiveBGSet();
    this.applic.getMainMatrixData();
    this.miRNA = this.applic.getMatrixData("miRNA correlations");
    this.miRNA.setConditionSeries(0, 5, "ESC");
    this.miRNA.setConditionSeries(5, 10, "fNSC");
    this.miRNA.setConditionSeries(10, 14, "aNSC");
    this.miRNA.setConditionSeries(14, 16, "Glia");
    this.miRNA.setConditionSeries(16, 22, "Fib./MSC");
    this.miRNA.setConditionSeries(22, 24, "UVC");
    this.miRNA.setConditionSeries(24, 26, "Cancer");
    this.applic.startViewer();
  }
}
