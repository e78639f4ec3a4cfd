/*
 * Command-line script for bicluster layout work on gene-expression matrices. Each command in main
 * loads a matrix and usually a biclustering file, then does one job: restrict the matrix to the
 * biclustered genes and conditions, reorder or shuffle it, collapse rows, render heatmaps with
 * bicluster boxes, score an ordering, or list annotation segments that are positionally enriched.
 * Most methods follow the same sequence: loadDataSimple, then ModuleSet.readBics, then a
 * MatrixDataFilter restriction, then writing through ExpressionFileWriter. evaluateFunction
 * overwrites the inherited _bpmapping and _bpont fields on every call, so later readers of those
 * fields see the last species loaded.
 */
package scripts;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.go.GOSimilarityAnalysis;
import edu.mitetix.compbio.annot.go.SemanticSimilarity;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.BiClusterHighlightingMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.mhg.Calculate_mHG;
import edu.mitetix.compbio.util.mhg.HGScore;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Loading, annotation and transform helpers such as loadDataSimple, loadSCEDomain,
 * initSCEAnnotations, filterData, writeDataTextFile, logTransform and getRoot are not declared
 * here and come from ScriptBase.
 */
public class BicLayout extends ScriptBase {
	
	/**
	 * Builds one merged matrix from every experiment listed in the gekey table, keeping only genes
	 * that occur in the loaded biclusters. Writes a condition index table to temp.txt and the
	 * merged matrix to mega.txt in the working directory.
	 */
	public void prepareLargeMatrix() throws IOException
	{
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet("-");
		// The biclusters are loaded only to supply their gene identifiers, which become the
		// background set used to filter each experiment below.
		sm.loadBICD("../bic_layout/RF0.2/bicd.txt", "../bic_layout/yeast/varob.txt", im);
		System.out.println("Contains " + sm.getAllIdentifiers().size() + " genes");
		System.out.println("Contains " + sm.getAllConditions().size() + " conditions");
		Set<String> bgSet = sm.getAllIdentifiers();
		// Running condition number that continues across files, so every condition line in
		// temp.txt gets a distinct index.
		int condCount = 0;
		OutputUtilities.readStringTable("../bic_layout/propMap.txt", false);
		// Column 3 of each row holds the data file name, relative to ../bic_layout/, and from
		// column 4 on the row holds key/value pairs. For example, "first_data_col 2 take_log 1"
		// sets firstDataCol to 2 and takeLog to true.
		String [][] gekey = OutputUtilities.readStringTable("../bic_layout/gekey.15-2.temp.txt", false);
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		ExtendedDataMatrix megaMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataMerger merger = new MatrixDataMerger();
		for (int row = 0; row < gekey.length; ++row)
		{
			String [] gekeyRow = gekey[row];
			String filename = gekeyRow[3];
			int firstDataCol = 0;
			
			int oneArrayType = 0;
			int type = 0; 
			int keyCol = 0;
			boolean takeLog = false;
			boolean normalizeGene = false;
			// Keys are read at even offsets and values at the next offset, so a key needing a
			// value with nothing after it raises ArrayIndexOutOfBoundsException.
			for (int count = 4; count < gekeyRow.length; count += 2)
			{
				String key = gekeyRow[count];
				if (key.equals("name") || key.equals("full_name") || key.equals("pmid"))
				{
					// ignore these
				}
				else if (key.equals("first_data_col") )
				{
					firstDataCol = Integer.parseInt(gekeyRow[count + 1]);
				}
				else if (key.equals("key_col"))
				{
					keyCol = Integer.parseInt(gekeyRow[count + 1]);
				}
				else if (key.equals("take_log"))
				{
					takeLog = gekeyRow[count + 1].equals("1");
				}
				else if (key.equals("normalize_gene"))
				{
					normalizeGene = gekeyRow[count + 1].equals("1");
				}
				else if (key.equals("one_array_type"))
				{
					oneArrayType = Integer.parseInt(gekeyRow[count + 1]);
				}
				else if (key.equals("type"))
				{
					type = Integer.parseInt(gekeyRow[count+1]);
				}
				else
					throw new IllegalStateException("Unrecognized key " + key);
			}
			
			ExpressionFileReader efr = new ExpressionFileReader();
			// The column numbers from gekey are passed shifted up by one. The key column serves as
			// both the main id column and the symbol column.
			efr.updateParser("\t", 1 /*title row*/, 2 /*gid row*/, firstDataCol + 1 /* first data col */,  
					keyCol + 1 /* main GID col */, keyCol + 1 /* symbol col */, new String[0], 0, false);
			ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			efr.parseData("../bic_layout/" + filename, expData, false);
			// The log transform is applied before standardization, so genes are standardized on
			// log values when both flags are set.
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
			if (takeLog)
				mdn.normalizeLog();
			if (normalizeGene)
				mdn.standardize();
			// Filtering comes after normalization, so standardization statistics are computed over
			// every gene in the file, not only the background genes.
			expData = filterData(expData, bgSet);
			for (int k = 0; k < expData.sizeConditions(); ++k)
				bw.write((condCount++) + "\t" + expData.getConditionTitle(k) + "\t" + type + "\n");
			// The first file seeds the merged matrix. Each later file is merged into a fresh
			// matrix, with NaN filling cells that one side lacks.
			if (row == 0)
				megaMat  = expData;
			else
			{
				ExtendedDataMatrix newMega = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
				merger.merge(megaMat, expData, newMega, Float.NaN);
				megaMat = newMega;
			}
		} // for each experiment
		bw.close();
		writeDataTextFile("mega.txt", megaMat);
	}
	
	/**
	 * Restricts the matrix to genes and conditions found in any bicluster, averages rows that
	 * share a probe id, and writes the result without a symbol column.
	 */
	public void restrict(String filename, String bicFile, String outputFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(bicFile, im, null);
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(sm.getAllIdentifiers());
		mdf.setConditionFilter(sm.getAllConditions());
		ExtendedDataMatrix expFiltered = mdf.filter(expData);
		MatrixCollapsor matCollapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		// Collapsing runs after filtering, so only retained rows are averaged.
		expFiltered = matCollapse.collapse(expFiltered, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);

		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData(outputFile, expFiltered);
	}
	
	/**
	 * Writes one line per annotation that is enriched in at least one bicluster: the annotation,
	 * how many biclusters carry it, and their titles. For example, "X\t2\t[b1, b4]".
	 */
	public void annotationSummary(String expFile, String smFile, String outputFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// Every probe in the matrix forms the background for the enrichment tests.
		Set<String> bgSet = expData.getProbeIdsSet();
		
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(smFile, im, null);
		
		GeneDB domain = loadSCEDomain();
		AnnotationDBManager paths = initSCEAnnotations(domain);
		// Enrichments must be computed before getAllEnrichedCategories and isEnriched are queried
		// below.
		sm.computeEnrichments(paths, bgSet, null);
		
		BufferedWriter bw = OutputUtilities.openOutput(outputFile);
		for (String annot : sm.getAllEnrichedCategories(Module.EnrichmentType.ANNOTATION))
		{
			AbstractList<String> enriched = new ArrayList<String>();
			for (Module module : sm.getModules())
			{
				if (module.isEnriched(annot, Module.EnrichmentType.ANNOTATION))
					enriched.add(module.getTitle());
			}
			bw.write(annot + "\t" + enriched.size() + "\t" + enriched.toString() + "\n");
		}
		bw.close();
	}
	
	/**
	 * Keeps only the biclusters enriched for the given annotation and writes them to outputFile.
	 * Enrichment uses the same background and annotation setup as annotationSummary.
	 */
	public void restrictBicsByAnnotation(String expFile, String smFile, String annot, String outputFile) throws IOException
	{
		System.out.println(annot);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		Set<String> bgSet = expData.getProbeIdsSet();
		
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(smFile, im, null);
		
		GeneDB domain = loadSCEDomain();
		AnnotationDBManager paths = initSCEAnnotations(domain);
		sm.computeEnrichments(paths, bgSet, null);
		
		// Modules are collected first and removed afterwards, so the loop over getModules never
		// iterates a set that is being changed.
		AbstractList<Module> toRemove = new ArrayList<Module>();
		for (Module module : sm.getModules())
		{
			if (!module.isEnriched(annot, Module.EnrichmentType.ANNOTATION))
				toRemove.add(module);
		}
		sm.removeSubsets(toRemove);
		sm.writeBics(outputFile);
	}
	
	/**
	 * View the BICs in MATISSE.
	 * @param expFile the expression matrix
	 * @param smFile the biclustering 
	 */
	public void viewBics(String expFile, String smFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		Set<String> bgSet = expData.getProbeIdsSet();
		
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(smFile, im, null);
		Species yeast = TaxonomyUniverse.getSaccharomycesCerevisiae();
		GeneDB domain = loadSCEDomain();
		AnnotationDBManager paths = initSCEAnnotations(domain);
		sm.computeEnrichments(paths, bgSet, null);
		
		// The viewer receives a single module set together with the same background set and
		// annotations used for the enrichment above.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet [] { sm }, im, expData, yeast, domain, paths, 
				null, null, bgSet);
		applic.startViewer();
	}
	
	/**
	 * Writes the bicluster-restricted matrix with its rows and columns randomly permuted. It can
	 * serve as a scrambled baseline for the ordering scores.
	 */
	public void shuffleOrdering(String filename, String bicFile, String outputFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(bicFile, im, null);
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(sm.getAllIdentifiers());
		mdf.setConditionFilter(sm.getAllConditions());
		ExtendedDataMatrix expFiltered = mdf.filter(expData);
		
		AbstractList<Integer> newCondOrder = new ArrayList<Integer>();
		// The identity index lists are shuffled with Collections' default random source, so each
		// run gives a different permutation.
		for (int k = 0; k < expFiltered.sizeConditions(); ++k)
			newCondOrder.add(k);
		AbstractList<Integer> newGeneOrder = new ArrayList<Integer>();
		for (int k = 0; k < expFiltered.sizeProbes(); ++k)
			newGeneOrder.add(k);
		
		Collections.shuffle(newGeneOrder);
		Collections.shuffle(newCondOrder);
		int [] newCondOrderArr = new int[newCondOrder.size()];
		for (int k = 0; k < newCondOrder.size(); ++k)
			newCondOrderArr[k] = newCondOrder.get(k);
		int [] newGeneOrderArr = new int[newGeneOrder.size()];
		for (int k = 0; k < newGeneOrder.size(); ++k)
			newGeneOrderArr[k] = newGeneOrder.get(k);
		ExtendedDataMatrix condReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Columns are permuted first, then rows of that result. The two steps are independent, so
		// the order does not change the outcome.
		mdf.reorderConditions(expFiltered, condReordered, newCondOrderArr);
		ExtendedDataMatrix geneReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderProbes(condReordered, geneReordered, newGeneOrderArr);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData(outputFile, geneReordered);
	}

	/**
	 * Renders the whole matrix as a heatmap and, unless smFile is "" or "-", overlays one box per
	 * bicluster. Each box is {minGene, maxGene, minCond, maxCond} in the matrix's current row and
	 * column order.
	 */
	public void generateImage(String expFile, String smFile, String imageFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
				
		AbstractList<int []> bics = new ArrayList<int []>();
		if (!smFile.equals("") && !smFile.equals("-"))
		{
			ModuleSet sm = new ModuleSet("SAMBA");
			InteractionMap im = new InteractionMap("-");
			sm.readBics(smFile, im, null);
			for (Module module : sm.getModules())
			{
				int minGene = Integer.MAX_VALUE;
				int maxGene = 0;
				int minCond = Integer.MAX_VALUE;
				int maxCond = 0;
				// The box spans the extreme positions of the bicluster's genes. For example, genes
				// at rows 4, 7 and 5 give rows 4 to 7, so it also covers rows that are not in the
				// bicluster when those rows are scattered.
				for (String gene : module.getNodeIdentifiers())
				{
					int genePos = expData.getProbeIndex(gene);
					if (genePos < minGene)
						minGene = genePos;
					if (genePos > maxGene)
						maxGene = genePos;
				}
				for (String cond : module.getConditions())
				{
					int condPos = expData.getConditionIndex(cond);
					if (condPos < minCond)
						minCond = condPos;
					if (condPos > maxCond)
						maxCond = condPos;
				}
				bics.add(new int [] { minGene, maxGene, minCond, maxCond });
			}
		}
		
		saveExpressionImage(expData, imageFile, bics);
	}
	
	/**
	 * Writes one PNG per bicluster, named prefix_title.png, showing only that bicluster's
	 * submatrix. No boxes are drawn, since the whole image is the bicluster.
	 */
	public void generateBicImages(String expFile, String smFile, String imageFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
				
				ModuleSet sm = new ModuleSet("SAMBA");
				InteractionMap im = new InteractionMap("-");
				sm.readBics(smFile, im, null);
				for (Module module : sm.getModules())
				{
					MatrixDataFilter mdf = new MatrixDataFilter();
					mdf.setGeneIdFilter(module.getNodeIdentifiers());
					mdf.setConditionFilter(module.getConditions());
					ExtendedDataMatrix bicData = mdf.filter(expData);
					
					saveExpressionImage(bicData, imageFile + "_" + module.getTitle() + ".png", null);
				}
	}

	
	/**
	 * Evaluate the average dissimilarity of each test with its neighbors.
	 * @param expFile
	 * @throws IOException 
	 */
	public void evaluateClusteringQuality(String expFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// An empty matrix returns without printing anything.
		if (expData.sizeProbes() == 0)
			return;

		evaluateClusteringQuality(expData);
	}
	
	/**
	 * Evaluate the average dilution of the bics, i.e. how much larger their bounding box in the matrix is than the bics themselves.
	 * @param expFile
	 * @throws IOException 
	 */
	public void evaluateDilution(String expFile, String smFile) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		if (expData.sizeProbes() == 0)
			return;

		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(smFile, im, null);
		
		evaluateDilution(expData, sm);
	}
	
	/**
	 * Prints the mean, over biclusters, of the square root of bounding-box area divided by
	 * bicluster area. For example, a 10×4 box around a 5-gene, 2-condition bicluster gives
	 * sqrt(40/10) = 2, and a contiguous block gives 1.
	 */
	public void evaluateDilution(ExtendedDataMatrix expData, ModuleSet sm)
	{
		double sum = 0;
		for (Module module : sm.getModules())
		{
			int minGene = Integer.MAX_VALUE;
			int maxGene = 0;
			int minCond = Integer.MAX_VALUE;
			int maxCond = 0;
			for (String gene : module.getNodeIdentifiers())
			{
				int genePos = expData.getProbeIndex(gene);
				if (genePos < minGene)
					minGene = genePos;
				if (genePos > maxGene)
					maxGene = genePos;
			}
			for (String cond : module.getConditions())
			{
				int condPos = expData.getConditionIndex(cond);
				if (condPos < minCond)
					minCond = condPos;
				if (condPos > maxCond)
					maxCond = condPos;
			}
			// The box size is taken from the min and max row and column positions, measured the
			// same way as in generateImage.
			long large = (maxGene - minGene + 1) * (maxCond - minCond + 1); 
			// The bicluster area is module.size() times its condition count.
			long small = module.size() * module.getConditions().size();
			sum += Math.sqrt((double) large / small);
		}
		// With no biclusters this is 0.0/0 in double arithmetic and prints NaN.
		double dilute = sum / sm.size(); 
		System.out.println("Dilution is " + dilute);
	}
	
	public void evaluateFunction(String expFile, String spec) throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		if (expData.sizeProbes() == 0)
			return;

		evaluateFunction(expData, spec);
	}
	
	/**
	 * Loads the GO mapping file named from SysbioSystem.getBase(), the species code and "GO.bin".
	 * It then averages the semantic similarity of each pair of adjacent rows in the matrix, so a
	 * higher value means functionally related genes sit next to each other in the row order.
	 */
	public void evaluateFunction(ExtendedDataMatrix expData, String spec) throws IOException
	{
		_bpmapping = new OntologyMapping();
		_bpmapping.readBinaryWithOntology(SysbioSystem.getBase() + spec + "GO.bin");
		_bpont = _bpmapping.getOntologyDAG();
		GOSimilarityAnalysis gosa = new GOSimilarityAnalysis(_bpont, _bpmapping, 
				CorrelationType.FUNCTIONAL_RESKIK_SIMILARITY, SemanticSimilarity.GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY);

		double sum = 0;
		int count = 0;
		// Starting at 1 pairs each row with the row above it. For rows A, B, C the pairs are (B,
		// A) and (C, B).
		for (int i = 1; i < expData.sizeProbes(); ++i)
		{
			String gene = expData.getProbeId(i);
			String prevGene = expData.getProbeId(i - 1);
			// A pair counts only if both genes are in the mapping and the similarity is not NaN.
			if (_bpmapping.containsGene(gene) && _bpmapping.containsGene(prevGene))
			{
				float sim = gosa.getSimilarity(gene, prevGene);
				if (!Float.isNaN(sim))
				{
					sum += sim;
					++count;
				}
			}
		}
		
		System.out.println("Evaluated similarity of " + count + " consequtive gene pairs");
		// If no pair qualifies, count is 0 and the float division prints NaN.
		float av = (float)sum / count;
		System.out.println("Average similarity: " + av);
	}
	
	/**
	 * Reorders the bicluster-restricted matrix to follow external order files. The first table row
	 * of condFile lists condition titles and the first table row of geneFile lists gene ids. The
	 * reordered matrix is written to outFile.
	 */
	public void loadOrdering(String expFile, String smFile, String condFile, String geneFile, String outFile) 
	throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		MatrixCollapsor matCollapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		// Duplicate probe rows are averaged first, so each gene id maps to a single row when order
		// names are looked up.
		expData = matCollapse.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(smFile, im, null);
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(sm.getAllIdentifiers());
		mdf.setConditionFilter(sm.getAllConditions());
		ExtendedDataMatrix expFiltered = mdf.filter(expData);
		
		// Condition titles must be unique, because the order file names columns by title and
		// getConditionIndex could resolve only one of two equal titles.
		HashSet<String> condHash = new HashSet<String>();
		for (String cond : expFiltered.getConditionTitles())
		{
			if (condHash.contains(cond))
				throw new IllegalStateException("Repeated condition " + cond);
			condHash.add(cond);
		}
		System.out.println(sm.getAllIdentifiers().size() + " genes");
		System.out.println(sm.getAllConditions().size() + " conditions");
		
		String [] condOrder = OutputUtilities.readStringTable(condFile, false)[0];
		String [] geneOrder = OutputUtilities.readStringTable(geneFile, false)[0];
		// On a count mismatch, every matrix condition missing from the order file is reported on
		// stderr before the exception is thrown.
		if (condOrder.length != expFiltered.sizeConditions())
		{
			HashSet<String> set = new HashSet<String>(Arrays.asList(condOrder));
			for (String cond : expFiltered.getConditionTitles())
			{
				if (!set.contains(cond))
					System.err.println("Missing order position for " + cond);
			}
			throw new IllegalStateException("Wrong number of conditions: " + expFiltered.sizeConditions() + " in matrix and " + 
					condOrder.length + " in order file");
		}
		if (geneOrder.length != expFiltered.sizeProbes())
			throw new IllegalStateException("Wrong number of genes: " + expFiltered.sizeProbes() + " in biclustering solution, " + 
					geneOrder.length + " in order file");

		int [] newCondOrder = new int[condOrder.length];
		// newCondOrder[k] holds the current column index of the k-th name in the order file. For
		// columns c1, c2, c3 and the order "c3 c1 c2" it becomes {2, 0, 1}.
		for (int k = 0; k < condOrder.length; ++k)
		{
			newCondOrder[k] = expFiltered.getConditionIndex(condOrder[k]);
			if (newCondOrder[k] == -1)
				throw new IllegalStateException("Didn't find condition " + condOrder[k]);
		}
		int [] newGeneOrder = new int[geneOrder.length];
		for (int k = 0; k < geneOrder.length; ++k)
		{
			newGeneOrder[k] = expFiltered.getProbeIndex(geneOrder[k]);
			if (newGeneOrder[k] == -1)
				throw new IllegalStateException("Didn't find condition " + geneOrder[k]);
		}
		ExtendedDataMatrix condReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderConditions(expFiltered, condReordered, newCondOrder);
		ExtendedDataMatrix geneReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderProbes(condReordered, geneReordered, newGeneOrder);

		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData(outFile, geneReordered);
	}
	
	/**
	 * Reads conditions and genes in file order like loadOrdering. Consecutive genes that belong to
	 * exactly the same set of biclusters are then merged into one row holding their average
	 * profile. Before writing, the columns are put into the condition order.
	 */
	public void collapseSimilarRows(String expFile, String smFile, String condFile, String geneFile, String outFile) 
	throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		MatrixCollapsor matCollapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		expData = matCollapse.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		ModuleSet sm = new ModuleSet("SAMBA");
		InteractionMap im = new InteractionMap("-");
		sm.readBics(smFile, im, null);
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(sm.getAllIdentifiers());
		mdf.setConditionFilter(sm.getAllConditions());
		ExtendedDataMatrix expFiltered = mdf.filter(expData);
		
		HashSet<String> condHash = new HashSet<String>();
		for (String cond : expFiltered.getConditionTitles())
		{
			if (condHash.contains(cond))
				throw new IllegalStateException("Repeated condition " + cond);
			condHash.add(cond);
		}
		System.out.println(sm.getAllIdentifiers().size() + " genes");
		System.out.println(sm.getAllConditions().size() + " conditions");
		
		String [] condOrder = OutputUtilities.readStringTable(condFile, false)[0];
		String [] geneOrder = OutputUtilities.readStringTable(geneFile, false)[0];
		if (condOrder.length != expFiltered.sizeConditions())
		{
			HashSet<String> set = new HashSet<String>(Arrays.asList(condOrder));
			for (String cond : expFiltered.getConditionTitles())
			{
				if (!set.contains(cond))
					System.err.println("Missing order position for " + cond);
			}
			throw new IllegalStateException("Wrong number of conditions: " + expFiltered.sizeConditions() + " in matrix and " + 
					condOrder.length + " in order file");
		}
		// The gene order length must still match the number of restricted rows, although gene
		// positions are never looked up here.
		if (geneOrder.length != expFiltered.sizeProbes())
			throw new IllegalStateException("Wrong number of genes: " + expFiltered.sizeProbes() + " in biclustering solution, " + 
					geneOrder.length + " in order file");

		int [] newCondOrder = new int[condOrder.length];
		for (int k = 0; k < condOrder.length; ++k)
		{
			newCondOrder[k] = expFiltered.getConditionIndex(condOrder[k]);
			if (newCondOrder[k] == -1)
				throw new IllegalStateException("Didn't find condition " + condOrder[k]);
		}
		ExtendedDataMatrix geneReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		// Average profiles are taken from the restricted matrix, in its original column order.
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expFiltered);
		boolean [] prevBicProf = null;
		AbstractList<String> curIds = new ArrayList<String>();
		for (int k = 0; k < geneOrder.length; ++k)
		{
			// bicProf[j] is true when bicluster j contains the gene. For example, g1 and g2 in
			// bicluster 0 only and g3 in biclusters 0 and 1 give the rows "2 genes" and "g3".
			boolean [] bicProf = new boolean[sm.size()];
			for (int j = 0; j < bicProf.length; ++j)
				bicProf[j] = sm.getSubset(j).containsInteractor(geneOrder[k]);
			boolean same = false;
			// The first gene has no predecessor, so same stays false, and nothing is flushed
			// because curIds is still empty.
			if (prevBicProf != null)
			{
				same = true;
				for (int j = 0; j < bicProf.length; ++j)
				{
					if (bicProf[j] != prevBicProf[j])
					{
						same = false;
						break;
					}
				}
			}
			// A change in membership closes the current run. A run of one keeps the gene id as its
			// name, while larger runs are named by their size, so two runs of equal size share a
			// name.
			if (!same && !curIds.isEmpty())
			{
				float [] prof = mda.getAverageProfile(curIds);
				String name = (curIds.size() == 1 ? curIds.get(0) : (curIds.size() + " genes"));
				geneReordered.addRow(name, name, prof);
				curIds.clear();
			}
			curIds.add(geneOrder[k]);
			prevBicProf = bicProf;
		}
		// flush the last run of rows
		if (!curIds.isEmpty())
		{
			float [] prof = mda.getAverageProfile(curIds);
			String name = (curIds.size() == 1 ? curIds.get(0) : (curIds.size() + " genes"));
			geneReordered.addRow(name, name, prof);
			curIds.clear();
		}
		// Condition titles are copied onto the new matrix before reordering, because addRow
		// supplied only rows.
		geneReordered.setConditionTitles(expFiltered.getConditionTitles());
		System.out.println("Collapsing reduced the number of rows from " + expFiltered.sizeProbes() + " to " + geneReordered.sizeProbes());
		ExtendedDataMatrix condReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Columns are reordered after collapsing, so the averaging above works on the unreordered
		// columns and the indices from newCondOrder still apply.
		mdf.reorderConditions(geneReordered, condReordered, newCondOrder);

		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData(outFile, condReordered);
	}
	
	/**
	 * Builds a matrix-viewer model from expData and saves it as a PNG. bics may be null or a list
	 * of {minGene, maxGene, minCond, maxCond} boxes to highlight.
	 */
	public void saveExpressionImage(ExtendedDataMatrix expData, String filename, Collection<int[]> bics) throws IOException
	{
		ExtendedDataMatrix expFiltered = expData;
		
		
		
		// A single series spans every condition.
		SeriesData serData = new SeriesData(0, 0, expFiltered.sizeConditions());
		AbstractList<SeriesData> sers = new ArrayList<SeriesData>();
		sers.add(serData);
		AbstractList<PropertyData> props = new ArrayList<PropertyData>();
		for (int k = 0; k < expFiltered.sizeConditions(); ++k)
			props.add(new PropertyData(expFiltered.getConditionTitle(k), k, k, expFiltered.getConditionTitle(k), null, serData));
		AbstractList<GeneData> genes = new ArrayList<GeneData>(); 
		for (int k = 0; k < expFiltered.sizeProbes(); ++k)
			genes.add(new GeneData(expFiltered.getProbeId(k), k, k, expFiltered.getSymbol(k), null));

		MDVColorLookUpTable col = new MDVColorLookUpTable();
		// Values from -3.2 to 3.2 are mapped onto a yellow-blue gradient.
		col.addGradientColor("Expression", SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(), 
				-3.2f, 3.2f, GradientColorMethod.YELLOW_BLUE);

		Vector<MatVecData> mat_data = new Vector<MatVecData>();
		int rows = genes.size();
		int cols = props.size();
		for (int k = 0; k < rows; ++k)
		{
			float [] prof = expFiltered.getDataRow(k);
			MatVecData vec_data = new MatVecData(k, props.size());
			for (int p = 0; p < cols; ++p)
			{
				PropertyData prop = props.get(p);
				// The source column comes from the property's order index rather than from p.
				int condColumn = prop.getOrderInd();
				ColorRange colRange = col.getColorByType(SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex());
				Color cell_color = Color.GRAY;
				float f = Float.NaN;
				// NaN and infinite cells are drawn gray and stored as NaN, so they never reach the
				// colour lookup.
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
		System.out.println("Starting to save image of " + genes.size() + " genes and " + props.size() + " conditions");
		MDVInterface mdvi = new SimpleMDVInterface(genes,props,sers /*series*/,mat_data,new HashSet<>());
		BiClusterHighlightingMatrixDataViewer mdv = new BiClusterHighlightingMatrixDataViewer(mdvi, col, null, bics);
		// The image is stretched three times in width and halved in height.
		mdv.setWidthZoomFactor(3f);
		mdv.setHeightZoomFactor(0.5f);
		mdv.savePNGExternal(filename, 1,1,1,1000,1000);
		System.out.println("Finished writing an image to " + filename);
		
	}
	
	/**
	 * Prints the mean, over interior cells, of the average absolute difference between a cell and
	 * its eight neighbours. Lower values mean a smoother layout. For example, a cell of 1 whose
	 * neighbours are all 0 contributes 1.
	 */
	public void evaluateClusteringQuality(ExtendedDataMatrix expData)
	{

		double sum = 0;
		int count = 0;
		// The first and last rows and columns are skipped, so every cell visited has all eight
		// neighbours.
		for (int k = 1; k < expData.sizeProbes() - 1; ++k)
		{
			float [] prevProf = expData.getDataRow(k-1);
			float [] thisProf = expData.getDataRow(k);
			float [] nextProf = expData.getDataRow(k+1);
			
			for (int j = 1; j < expData.sizeConditions() - 1; ++j)
			{
				float d1 = Math.abs(thisProf[j] - thisProf[j - 1]);
				float d2 = Math.abs(thisProf[j] - thisProf[j + 1]);
				float d3 = Math.abs(thisProf[j] - prevProf[j]);
				float d4 = Math.abs(thisProf[j] - nextProf[j]);
				float d5 = Math.abs(thisProf[j] - nextProf[j - 1]);
				float d6 = Math.abs(thisProf[j] - prevProf[j - 1]);
				float d7 = Math.abs(thisProf[j] - nextProf[j + 1]);
				float d8 = Math.abs(thisProf[j] - prevProf[j + 1]);
				float avD = (d1 + d2 + d3 + d4 + d5 + d6 + d7 + d8) / 8;
				// A NaN anywhere in the neighbourhood makes avD NaN, so that cell is left out of
				// the average.
				if (!Float.isNaN(avD))
				{
					sum += avD;
					++count;
				}
			}
		}
		// With fewer than three rows or columns nothing is counted, and 0.0/0 prints NaN.
		double av = sum / count;
		System.out.println("Average discrepance is " + av);
	}
	
	/**
	 * Looks for annotation sets whose genes cluster at some position in the matrix row order. The
	 * code "hsa" selects human and "sce" selects yeast, and any other code throws.
	 */
	public void annotate(String expFile, String spec, String outFile) throws IOException
	{
		Species species = null;
		if (spec.equals("hsa"))
			species = TaxonomyUniverse.getHuman();
		else if (spec.equals("sce"))
			species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		else
			throw new IllegalStateException("Unknown species " + spec);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, false, 
				MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		GeneDB domain = new DefaultDomainLoader(getRoot()).
		loadDefault(species);
		AnnotationDBManager annotDB = new DefaultAnnotationDBLoader(getRoot()).
		loadDefault(species, expData.getProbeIdsSet(), domain);
		// Only the first annotation database loaded for the species is tested.
		computeEnrichments(expData.getProbeIds(), annotDB.getDB(0), outFile);
	}
	
	/**
	 * The command words listed here match the branches in main.
	 */
	protected void printUsage()
	{
		System.out.println("Possible options:");
		System.out.println("BicLayout image \"expression file\" \"biclustering file\" \"image file\" - generates a heatmap image. biclustering file can be -");
		System.out.println("BicLayout separate_images \"expression file\" \"biclustering file\" \"image file prefix\" - generates separate heatmap images for every bic");
		System.out.println("BicLayout reorder \"expression file\" \"biclustering file\" \"condition order file\" \"gene order file\" \"output file\" - reorders a matrix");
		System.out.println("BicLayout evaluateClustering \"expression file\" - evalutates the clustering quality of a matrix");
		System.out.println("BicLayout evaluateFunction \"expression file\" \"hsa/sce\" - evalutates the functional quality of the gene order in a matrix. Species: hsa - human, sce - yeast");
		System.out.println("BicLayout evaluateDilution \"expression file\" \"biclustering file\" - evalutates the average 'dilution' of a bic");
		System.out.println("BicLayout shuffle \"expression file\" \"biclustering file\" \"output file\" - shuffles the rows and columns of an expression file");
		System.out.println("BicLayout collapse \"expression file\" \"biclustering file\"  \"condition order file\" \"gene order file\" \"output file\" - averages consecutive rows that have the same bic assignment");
		System.out.println("BicLayout restrict \"expression file\" \"biclustering file\" \"output file\" - restricts the rows and columns of an expression file to the genes and conditions in the biclustering solution");
		System.out.println("BicLayout restrict_annotation \"expression file\" \"biclustering file\" \"annotation\" \"output file\" - restricts the biclustering solution to genes enriched with a specific annotation");
		System.out.println("BicLayout annotate \"expression file\" \"hsa/sce\" \"output file\" - annotates positionally enriched functions.  Species: hsa - human, sce - yeast");
		System.out.println("BicLayout annotation_summary \"expression file\" \"biclustering file\" \"output file\" - writes a summary of the enriched annotations (how many bics are enriched with each annotation");
		System.out.println("BicLayout view_bics \"expression file\" \"biclustering file\" - loads the biclusters and views them in MATISSE");
	}

	/**
	 * Dispatches on args[0]. Commands read their arguments by position, so too few arguments raise
	 * ArrayIndexOutOfBoundsException, and an unknown command prints the usage text.
	 */
	public static final void main(String [] args) throws IOException
	{
		BicLayout bicLayout = new BicLayout();
		if (args.length == 0) {
			bicLayout.printUsage();
			return;
		}
		
		String command = args[0];
		if (command.equals("image")) 
		{
			bicLayout.generateImage(args[1], args[2], args[3]);
		}
		else if (command.equals("reorder"))
		{
			bicLayout.loadOrdering(args[1], args[2], args[3], args[4], args[5]);
		}
		else if (command.equals("evaluateClustering"))
		{
			bicLayout.evaluateClusteringQuality(args[1]);
		}
		else if (command.equals("evaluateFunction"))
		{
			bicLayout.evaluateFunction(args[1], args[2]);
		}
		else if (command.equals("evaluateDilution"))
		{
			bicLayout.evaluateDilution(args[1], args[2]);
		}
		else if (command.equals("shuffle"))
		{
			bicLayout.shuffleOrdering(args[1], args[2], args[3]);
		}
		else if (command.equals("restrict"))
		{
			bicLayout.restrict(args[1], args[2], args[3]);
		}
		else if (command.equals("restrict_annotation"))
		{
			bicLayout.restrictBicsByAnnotation(args[1], args[2], args[3], args[4]);
		}
		else if (command.equals("annotate"))
		{
			bicLayout.annotate(args[1], args[2], args[3]);
		}
		else if (command.equals("annotation_summary"))
		{
			bicLayout.annotationSummary(args[1], args[2], args[3]);
		}
		else if (command.equals("separate_images"))
		{
			bicLayout.generateBicImages(args[1], args[2], args[3]);
		}
		else if (command.equals("collapse"))
		{
			bicLayout.collapseSimilarRows(args[1], args[2], args[3], args[4], args[5]);
		}
		else if (command.equals("view_bics"))
		{
			bicLayout.viewBics(args[1], args[2]);
		}
		else 
		{
			System.err.println("Unknown command " + args[0] + " !!!");
			bicLayout.printUsage();
		}
	}
	
	/**
	 * For each start position i in the gene order and each annotation set, runs an mHG test on the
	 * 0/1 membership vector of the suffix beginning at i and keeps segments scoring at most 1E-3.
	 * Kept segments are then visited in the order given by VecCalc.sortWithRanks and written only
	 * when they overlap no segment written before them.
	 */
	public void computeEnrichments(AbstractList<String> geneOrder, AnnotationDB annotDB, String outFile) throws IOException
	{
		int maxLen = 300;
		AbstractList<HGScore> scores = new ArrayList<HGScore>();
		AbstractList<Double> purities = new ArrayList<Double>();
		AbstractList<AnnotationSet> sets = new ArrayList<AnnotationSet>();
		AbstractList<int []> coords = new ArrayList<int []>();
		AbstractList<Set<String>> geneIds = new ArrayList<Set<String>>();
		
		for (int i = 0; i < geneOrder.size() - 1; ++i)
		{
			// Progress is printed every 10 start positions. The work grows roughly with the gene
			// count squared times the number of annotation sets.
			if (i > 0 && i % 10 == 0)
				System.out.println(i + "/" + geneOrder.size());
			int [] vec = new int[geneOrder.size() - i];
			for (AnnotationSet annot : annotDB.getAnnotationSets())
			{
				int B = 0;
				for (int k = 0; k < vec.length; ++k)
				{
					boolean inTarget = annot.containsGene(geneOrder.get(i + k)); 
					vec[k] = (inTarget ? 1 : 0);
					if (inTarget)
						++B;
				}
				// Suffixes with fewer than three members of the set are skipped before the test.
				if (B < 3)
					continue;
				HGScore hg = Calculate_mHG.calculate_mHGT(vec, B, maxLen);
				if (hg.score > 1E-3)
					continue;
				scores.add(hg);
				sets.add(annot);
				HashSet<String> thisSet = new HashSet<String>();
				int lastCoord = -1;
				int count = 0;
				// Scans from i and collects members until the set holds more than hg.b genes. For
				// example, with hg.b = 3 and members at i, i+2, i+3 and i+5, it stops at i+5 with
				// count 5, giving purity 4/5 and coordinates [i, i+5].
				for (int j = i; j < geneOrder.size(); ++j)
				{
					String id = geneOrder.get(j);
					if (annot.containsGene(id))
					{
						thisSet.add(id);
						lastCoord = j;
						if (thisSet.size() > hg.b)
							break;
					}
					++count;
				}
				// The break happens before count is incremented, so the last member found is not
				// in count. If there are too few members to exceed hg.b, the scan runs to the end
				// of the order.
				purities.add((double)thisSet.size() / count);
				// Because the suffix holds at least three members, lastCoord is always at least i,
				// so the range loops below cover at least position i.
				coords.add(new int [] { i, lastCoord });
				geneIds.add(thisSet);
			}
		}
		System.out.println(scores.size() + " initially significant segments");
		float [] pArr = new float[scores.size()];
		for (int k = 0; k < scores.size(); ++k)
			pArr[k] = (float)scores.get(k).score;
		int [] ranks = VecCalc.sortWithRanks(pArr);
		HashSet<Integer> usedInds = new HashSet<Integer>();
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (int k = 0; k < geneIds.size(); ++k)
		{
			int rank = ranks[k];
			boolean used = false;
			// usedInds holds every position inside a segment already written, so each row position
			// appears in at most one output line.
			for (int j = coords.get(rank)[0]; j <= coords.get(rank)[1]; ++j)
			{
				if (usedInds.contains(j))
				{
					used = true;
					break;
				}
			}
			if (!used)
			{
				HGScore score = scores.get(rank);
				// Each output line holds the score, hg.b, purity, set title, "start-end" position
				// range and the member ids, separated by tabs.
				bw.write(String.valueOf(score.score) + "\t");
				bw.write(String.valueOf(score.b) + "\t");
				bw.write(String.valueOf(purities.get(rank)) + "\t");
				bw.write(String.valueOf(sets.get(rank).getTitle()) + "\t");
				bw.write(String.valueOf(coords.get(rank)[0]) + "-" + coords.get(rank)[1] + "\t");
				bw.write(String.valueOf(geneIds.get(rank).toString()) + "\t");
				bw.write("\n");
				for (int j = coords.get(rank)[0]; j <= coords.get(rank)[1]; ++j)
					usedInds.add(j);
			}
		}
		bw.close();
	}
	
	/**
	 * Loads one fixed yeast expression file and replaces missing values with 1.0. The replacement
	 * happens before logTransform, so filled cells are transformed along with measured ones. The
	 * result is written to ../bic_layout/YeastOsmo.txt without a symbol column.
	 */
	public void prepareYeastOsmo() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/sce/YeastArrays/ORourke_04.txt", expData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		MissingValueEstimator mve = new MissingValueEstimator(expData);
		mve.estimateWithConstant(1.0f);
		logTransform(expData);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData("../bic_layout/YeastOsmo.txt", expData);
	}
	
}
