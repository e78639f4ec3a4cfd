/*
 * Runs analyses that relate miRNA and mRNA expression, predicted miRNA targets, genomic positions
 * of miRNAs and annotation sets. Its public methods serve as entry points that write tab-delimited
 * reports, print statistics or open a SubsetAnalyzer viewer. Entry points share state through
 * fields: loaders fill the miRNA, mRNA and combined matrices, the target and physical interaction
 * maps and the RefSeq-to-probe maps, and later steps read them, so a loader must run before any
 * method that reads its field. The dataset field chooses the input files and column layouts.
 * Several methods also pass data through files: identifyPolycistrons writes
 * mirna_poly_<maxDist>.txt, which loadMir2Poly, displayPolycistrons and
 * analyzeAbundanceOfPolycistronsOrIntrons read back with maxDist 50000, and prepareMRNARefSeqFile
 * writes the RefSeq-keyed mRNA table that four other methods load.
 */
package scripts;

import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.extender.ExpressionSimilarityThresholdSubsetExtender;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.parsers.CustomParser;
import edu.mitetix.compbio.interaction.parsers.SimpleParser;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.FastaParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.algo.AbstractScoreEvaluator;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.BinnedEnrichmentAnalysis;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import scripts.mirna.MiRNAUtilities;

/**
 * Relies on the ScriptBase helpers it calls without qualification, such as getRoot, readData,
 * writeData, writeDataTextFile, loadDataSimple, standardize, readInteractionMap and
 * initHumanAnnotations, for file locations, caching, normalization and annotation setup.
 */
public class MiRNAAnalyze extends ScriptBase
{
	/**
	 * Set only by loadCLICKMiRNAClusters. displayUpDownRegulated, displayPolycistrons and
	 * analyzeAlus create a local species that hides this field, while analyzeCommonSeedTargets
	 * reads the field itself.
	 */
	Species species;
	/**
	 * Gene database used to turn names into identifiers in loadmRNAExpFile (SMALL),
	 * loadmiRNAExpFile (with obtainSymbol), loadMiRNAClusters, loadTargetPredictionNetwork and the
	 * target-database loaders. Among the methods here only loadCLICKMiRNAClusters assigns it, so
	 * it must be set before those readers run.
	 */
	NCBIGeneDB domain;
	AttribsManager attribs;	
	/**
	 * Map that module nodes live in. Module objects are built over it, and getOrAddInteractors
	 * adds any identifier not yet present as a new node, so building modules grows this map.
	 * Depending on the method it is read from hsaIM_130307.bin or created empty.
	 */
	InteractionMap physicalIM;
	/**
	 * miRNA-to-target network in which edges join a miRNA node to its predicted target nodes, as
	 * read by postprocessSingletonMiRNA, estimateRandFoes and analyzeTargetCorrelation. It is
	 * filled by loadTargetPredictionNetwork; loadCLICKMiRNAClusters replaces it with an empty map
	 * that ModuleSet.readClick then populates.
	 */
	InteractionMap targetIM;	
	/**
	 * Background identifier set for enrichment; loadMiRNAClusters keeps only cluster members found
	 * here. loadCLICKMiRNAClusters sets it to the miRNA probe IDs and analyzeCommonSeedTargets
	 * resets it to the union of predicted targets, so its content depends on which of these ran
	 * last.
	 */
	Set<String> bgSet = new HashSet<String>();
	/**
	 * Annotation databases used for enrichment. loadMiRNAClusters adds to it and so needs it
	 * assigned first; analyzeAlus and analyzeCommonSeedTargets assign it through
	 * initHumanAnnotations.
	 */
	AnnotationDBManager paths;
	/**
	 * Shared mRNA matrix, with probes as rows and conditions as columns. loadRefSeq2Illumina,
	 * expandWithMRNA and analyzeTargetCorrelation read it, so it must be loaded before them.
	 */
	ExtendedDataMatrix mRNA;
	/**
	 * Shared miRNA matrix with rows keyed by lowercased miRNA names. Many methods reload it with
	 * different minimum-signal and standardization settings, so the last loader called decides its
	 * content.
	 */
	ExtendedDataMatrix miRNA;
	/**
	 * Built by combineData from the miRNA and mRNA matrices and optionally reordered by series.
	 * expandWithMRNA and analyzeTargetCorrelation need it set beforehand.
	 */
	ExtendedDataMatrix combinedExp;
	SubsetAnalyzer applic;
	
	/**
	 * Lazily built one-to-many maps between RefSeq IDs and array probe IDs. Null means
	 * loadRefSeq2Illumina has not run; analyzeMiRNATargetCorrelation and
	 * analyzeMiRNAHostCorrelation call it before reading them.
	 */
	Map<String,Set<String>> refseq2illumina=null;
	Map<String,Set<String>> illumina2refseq=null;

	
	/**
	 * Selects input files and layouts. SMALL parses tables whose rows are resolved through the
	 * gene database and collapsed by symbol. LARGE and LARGE_UNAVERAGED read different mRNA files
	 * with different missing-value handling, but share one miRNA file and its column layout.
	 */
	enum CurrentDataset {SMALL, LARGE, LARGE_UNAVERAGED};
	
	/**
	 * LARGE unless changed. Besides the loaders, it also decides which characteristics file
	 * identifyPolycistrons reads and whether that method takes cluster membership from its
	 * ModuleSet argument.
	 */
	CurrentDataset dataset = CurrentDataset.LARGE;
	
	
	/**
	 * Fills the miRNA field either by parsing the raw table (newFile) or by reading the binary
	 * cache, then optionally standardizes it in place. The parameter order differs from
	 * loadMRNAExpression: here newFile comes first and standardize last. minSignificance matters
	 * only when newFile is true, so loadMIRNAExpression(false,false,500,false) just reads the
	 * cache and ignores the 500.
	 */
	protected void loadMIRNAExpression(boolean newFile, boolean write, float minSignificance, boolean standardize) throws IOException 
	{
		if(newFile)
		{
			// obtainSymbol is false, so rows stay keyed by the lowercased miRNA name and the gene
			// database is not consulted.
			miRNA = loadmiRNAExpFile(minSignificance, false);		
			// The cache is written before standardization, so it holds unstandardized values
			// whatever the standardize flag says.
			if(write)
				this.writeData(getRoot()+"expression/hsa/miRNA/LL_miRNA_Average.bin", miRNA);						
		}
		else 
		{
			// readData fills a matrix passed in, so an empty one of the right data type is created
			// first.
			miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			this.readData(getRoot()+"expression/hsa/miRNA/LL_miRNA_Average.bin", miRNA);	
				
		}
		if(standardize)
			standardize(miRNA);
		
	}
	
	
	/**
	 * Same read-or-cache pattern as loadMIRNAExpression, but with standardize as the first
	 * argument. thres reaches loadmRNAExpFile only when newFile is true; for example,
	 * loadMRNAExpression(true,true,false,200) parses with threshold 200, skips the cache write and
	 * then standardizes.
	 */
	protected void loadMRNAExpression(boolean standardize, boolean newFile, boolean writeFile, float thres) throws IOException 
	{
		if(newFile)
		{
			mRNA = this.loadmRNAExpFile(thres);
			// Written before standardization, like the miRNA cache.
			if(writeFile)
				this.writeData(getRoot()+"expression/hsa/miRNA/LL_mRNA_Average.bin",mRNA);
		}
		else
		{
			mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			this.readData(getRoot()+"expression/hsa/miRNA/LL_mRNA_Average.bin",mRNA);
		}
		if(standardize)
			this.standardize(mRNA);
	}

	
	/**
	 * Builds refseq2illumina and illumina2refseq by joining two annotation files on the probe
	 * sequence: the thesaurus gives each probe ID its sequence, and seq2refseq gives the RefSeqs
	 * that sequence hits. Only probes present in the mRNA field are kept, so mRNA must be loaded
	 * first. Because of the early return on a non-null map, reloading mRNA later does not rebuild
	 * the maps.
	 */
	public void loadRefSeq2Illumina() throws IOException
	{
		if(refseq2illumina!=null) return;
		this.refseq2illumina = new HashMap<String, Set<String>>();
		this.illumina2refseq = new HashMap<String, Set<String>>();
		// Built with the column arguments 2 and 10. Below it is queried with the sequence taken
		// from each thesaurus line, so its keys must be those sequences.
		Map<String,Set<String>> seq2refseq = TranslationUtilities.loadMultiMapping(getRoot()+"annotation/Illumina/All-Human-Hits-on-Human-Illumina-Array.txt","\t",2,10);
		BufferedReader br = OutputUtilities.openInput(getRoot()+"annotation/Illumina/Illumina thesaurus.txt",OutputUtilities.CompressionType.UNCOMPRESSED);
		// The first line is read and discarded as the header; the loop then reads data lines until
		// readLine returns null.
		String line=br.readLine();
		for(;;)
		{
			line=br.readLine();
			if(line==null) break;
			String[] toks = line.split("\t");
			// Column 1 holds the probe ID and column 9 its sequence; a line with fewer than ten
			// tab-separated fields throws ArrayIndexOutOfBoundsException.
			String illum=toks[1];
			
			// Probes not measured in mRNA are skipped, which keeps both maps limited to rows that
			// can be looked up later.
			if(mRNA.getProbeIndex(illum)==-1) continue;
			
			String seq=toks[9];			
			Set<String> refseqs = seq2refseq.get(seq);
			if(refseqs==null) continue;
			
			// Example: a probe P whose sequence hits NM_1 and NM_2 yields NM_1 to {P} and NM_2 to
			// {P} in refseq2illumina, and P to {NM_1, NM_2} in illumina2refseq.
			for(String refseq : refseqs)
			{
				CollectionUtil.addToMultiMap(refseq,toks[1],this.refseq2illumina);
				CollectionUtil.addToMultiMap(toks[1],refseq,this.illumina2refseq);
			}
		}		
		br.close();
	}

	/**
	 * Builds an mRNA matrix according to the dataset field, then filters it by an absolute-value
	 * threshold. Only the SMALL branch parses the file itself, needs the domain field and
	 * collapses rows by symbol. The other two branches hand the whole file to loadDataSimple,
	 * using different files and missing-value handling.
	 */
	public ExtendedDataMatrix loadmRNAExpFile(float threshold) throws IOException
	{		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix outMat = null;
		if(dataset.equals(CurrentDataset.SMALL))
		{
			BufferedReader br = OutputUtilities.openInput(getRoot()+"expression/hsa/miRNA/forJordanQC_Qnorm_Averages.txt");
		
			// Read table header
			String line=br.readLine();
			String[] toks = line.split("\t");
		
			// The header has condCount fields and the first is a label, so there are condCount-1
			// conditions. Data rows carry the gene name in the extra column condCount, just past
			// the header width. With a 5-field header, values sit in columns 1 to 4 and the name
			// in column 5, so a row needs at least 6 fields.
			int condCount = toks.length;
			String[] titles = new String[condCount-1];
			for(int k=0; k<titles.length; k++) titles[k] = toks[k+1];
		
			expData.setConditionTitles(titles);
		
			for(;;)
			{
				line=br.readLine();
				if(line==null) break;
				toks = line.split("\t");
				// Rows lacking the name column or having an empty name are skipped silently.
				if(toks.length<condCount+1 || toks[condCount].equals("")) continue;
			
			
				GeneDBEntry entry = domain.getEntry(toks[condCount]);
				// Names the gene database cannot resolve are dropped. Kept rows are keyed by the
				// database identifier and use the database name as symbol.
				if(entry==null) continue;		
			
				float[] prof = new float[condCount-1];
				// Float.parseFloat throws NumberFormatException on any non-numeric cell, which
				// aborts the whole load.
				for(int k=0; k<condCount-1; k++)	prof[k] = Float.parseFloat(toks[k+1]);
			
				expData.addRow(entry.getIdentifier(),entry.getName(),prof);
			}
			br.close();
			System.out.println("Finished reading mRNA data for "+expData.sizeProbes()+" probes");

			// Rows that share a symbol, such as several probes for one gene, are merged into one
			// row whose profile is the average.
			outMat = collapse.collapseBySymbol(expData);
		}
		else if(dataset.equals(CurrentDataset.LARGE))
		{
			// No missing-value estimation here, while the LARGE_UNAVERAGED branch below fills gaps
			// with zeros and reads a different file.
			this.loadDataSimple(getRoot()+"expression/hsa/miRNA/QC_Qnorm_mRNA_match miRNA runs1_2_corrected070605.txt", expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);			
			outMat = expData;
		}
		else
		{
			this.loadDataSimple(getRoot()+"expression/hsa/miRNA/QC_Qnorm_mRNA_match miRNA runs1_2.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);			
			outMat = expData;
		}

		// Applied to the result of every dataset branch; the threshold is compared on absolute
		// values, as set by ABSOLUTE_VALUE.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.ABSOLUTE_VALUE,threshold);
		outMat=mdvf.filter(outMat);
	
		return outMat;
	}
	
	
	/**
	 * Reads the same table as the SMALL branch of loadmRNAExpFile, but keys rows by the RefSeq in
	 * column condCount+1 and averages rows sharing a RefSeq. It writes the result as
	 * mRNA_by_RefSeq.txt, the file that displayUpDownRegulated, analyzeSeedHits,
	 * analyzeMiRNAHostCorrelation and analyzeAlus load.
	 */
	public void prepareMRNARefSeqFile() throws IOException
	{
		BufferedReader br = OutputUtilities.openInput(getRoot()+"expression/hsa/miRNA/forJordanQC_Qnorm_Averages.txt");
		
		// Read table header
		String line=br.readLine();
		String[] toks = line.split("\t");
		
		int condCount = toks.length;
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		String[] titles = new String[condCount-1];
		
		for(int k=0; k<titles.length; k++)
			titles[k] = toks[k+1];
		
		expData.setConditionTitles(titles);
		
		for(;;)
		{
			line=br.readLine();
			if(line==null) break;
			toks = line.split("\t");
			// A row needs condCount+2 fields for the RefSeq column to exist. With a 5-field header
			// the RefSeq is in column 6, so shorter rows and rows with an empty RefSeq are
			// skipped.
			if(toks.length<condCount+2 || toks[condCount+1].equals("") || toks[condCount+1] == null) continue;
			
			// Rows are keyed by RefSeq
			float[] prof = new float[condCount-1];
			for(int k=0; k<condCount-1; k++)
				prof[k] = Float.parseFloat(toks[k+1]);
			
			// The RefSeq serves as both ID and symbol, so collapseBySymbol below averages any
			// duplicate RefSeq rows into one.
			expData.addRow(toks[condCount+1],toks[condCount+1],prof);			
		}
		br.close();
		System.out.println("Finished reading mRNA data for "+expData.sizeProbes()+" probes");
		
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapse.collapseBySymbol(expData);
		
		this.writeDataTextFile(getRoot()+"expression/hsa/miRNA/mRNA_by_RefSeq.txt",collapsed);
		
	}

	/**
	 * Prunes from each module the miRNA nodes that have no predicted target among the module's own
	 * mRNAs. miRNAs are the node IDs tagged Optimized0 and mRNAs those tagged Optimized1, resolved
	 * in targetIM. Removal goes through physicalIM interactors because the module's nodes belong
	 * to that map. Example: a miRNA with targets {A,B} in a module whose mRNAs are {C} has overlap
	 * 0 and is removed; a miRNA absent from targetIM is removed as well.
	 */
	public void postprocessSingletonMiRNA(ModuleSet sm)
	{
		for(Module module : sm.getModules())
		{
			Set<String> miRNA = module.getNodeIdentifiersWithProperty("Optimized0");
			Set<Interactor> mRNA = targetIM.getInteractors(module.getNodeIdentifiersWithProperty("Optimized1"));
			// Deletions are collected while checking and applied once per module, after all of its
			// miRNAs are checked.
			Set<Interactor> toDelete = new HashSet<Interactor>();
			
			for(String m : miRNA)
			{
				Interactor targetNode = targetIM.getInteractor(m);
				if(targetNode==null)
				{
					toDelete.add(physicalIM.getInteractor(m));
					continue;
				}
				
				if(CollectionUtil.sizeOverlap(targetIM.getAdjacentNodes(targetNode), mRNA)==0)
					toDelete.add(physicalIM.getInteractor(m));
			}
			module.removeNodes(toDelete);
			System.out.println(module.getTitle()+" "+toDelete.size()+" deleted "+module.size()+" retained");
		}
		
	}


	
	/**
	 * Parses the miRNA table chosen by the dataset field, drops rows with no value above minSig,
	 * then collapses rows sharing a symbol using SELECT_HIGHEST_CONDITION_VALUE. SMALL has the
	 * name in column 0 and data from column 1; the LARGE variants have the name in column 1 and
	 * data from column 2.
	 */
	public ExtendedDataMatrix loadmiRNAExpFile(float minSig, boolean obtainSymbol) throws IOException
	{		
		BufferedReader br=null;
		if(dataset==CurrentDataset.SMALL)
			br = OutputUtilities.openInput(getRoot()+"expression/hsa/miRNA/y030707 miRNA to Jordan.txt");
		else if(dataset==CurrentDataset.LARGE)
			br = OutputUtilities.openInput(getRoot()+"expression/hsa/miRNA/novel_avbio.txt");
		else if(dataset==CurrentDataset.LARGE_UNAVERAGED)
			br = OutputUtilities.openInput(getRoot()+"expression/hsa/miRNA/novel_avbio.txt");
		
		int miRNANameInd=-1;
		int firstDataCol=-1;
		
		switch(dataset)
		{
			case SMALL:
				miRNANameInd=0;
				firstDataCol=1;
				break;
			case LARGE:
			case LARGE_UNAVERAGED:
				miRNANameInd=1;
				firstDataCol=2;
				break;
			default: break;
		}
		
		// Read table header
		String line=br.readLine();
		String[] toks = line.split("\t");
		
		int condCount = toks.length;
		
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		// Every header field from firstDataCol onward is a condition title; a 12-field header with
		// firstDataCol 2 gives 10 conditions.
		String[] titles = new String[condCount-firstDataCol];
		
		for(int k=0; k<titles.length; k++)
			titles[k] = toks[k+firstDataCol];
		
		expData.setConditionTitles(titles);
		
		for(;;)
		{
			line=br.readLine();
			if(line==null) break;
			toks = line.split("\t");
			// With obtainSymbol, only names starting with hsa- are kept, and substring(0,4) throws
			// for a name shorter than four characters.
			if(obtainSymbol)
				if(!toks[miRNANameInd].substring(0,4).equals("hsa-"))
					continue;
			
			// Every occurrence of star becomes *, then the ID is lowercased while the symbol keeps
			// its case. For example, hsa-miR-21star gives symbol hsa-miR-21* and ID hsa-mir-21*.
			String miRNAid = toks[miRNANameInd].replace("star", "*");
			
			String symbol = miRNAid;
			miRNAid = miRNAid.toLowerCase();
			// With obtainSymbol, the ID becomes the gene database identifier found for column 0
			// when one exists; otherwise the lowercased name stays.
			if(obtainSymbol)
			{
				GeneDBEntry entry = domain.getEntry(toks[0]);
				if(entry!=null)
					miRNAid=entry.getIdentifier();											
			}
			
			
			float[] prof = new float[condCount-firstDataCol];
			boolean pass=false;
			for(int k=0; k<condCount-firstDataCol; k++)
			{
				prof[k] = Float.parseFloat(toks[k+firstDataCol]);	
				// A row passes if any single value strictly exceeds minSig. With minSig 0, a row
				// of zeros and negatives is dropped, while one positive value keeps it.
				if(prof[k]>minSig) pass=true;
			}
			
			if(pass)
				expData.addRow(miRNAid,symbol,prof);			
		}
		br.close();
		if(obtainSymbol) expData.obtainSymbols(domain);
		
		// Rows with the same symbol collapse to one, so duplicate miRNA names on the array give a
		// single row.
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		return collapse.collapseBySymbol(expData);		
	}


	
	public void analyzeSeedHits() throws IOException 
	{
		throw new Error("Unresolved compilation problems: \n\tTARGETSCAN cannot be resolved or is not a field\n\tTARGETSCAN cannot be resolved or is not a field\n\tTARGETSCAN cannot be resolved or is not a field\n");
	}
	
	/**
	 * Only constructs an instance; no analysis method of this class is called here.
	 */
	public static final void main(String[] args) throws IOException
	{
		new MiRNAAnalyze();
	}
	
	/**
	 * Turns each line of the cluster file, a space-separated list of gene names, into an
	 * annotation set and adds the resulting database to paths, so both paths and bgSet must be set
	 * first. Each name is mapped to a gene database identifier when one is found, or kept as is
	 * otherwise, and only members present in bgSet count. Clusters left with fewer than two
	 * members are dropped.
	 */
	public void loadMiRNAClusters() throws IOException
	{
		BufferedReader br = OutputUtilities.openInput(getRoot()+"geneorder/hsa/miRGen_clusters_500.txt");
		SimpleAnnotationDB db = new SimpleAnnotationDB("miRNA genomic clusters");
		int clusterID=0;
		
		for(String line=br.readLine(); line!=null; line=br.readLine())
		{
			Set<String> cluster = new HashSet<String>();
			for(String gene : line.split(" "))
			{
				gene=gene.trim();
				GeneDBEntry entry = domain.getEntry(gene);
				String id = (entry==null) ? gene : entry.getIdentifier();
				if(bgSet.contains(id)) cluster.add(id);				
			}
			
			if(cluster.size()>1)
			{
				db.addAnnotationSet(new SimpleAnnotationSet(String.valueOf(clusterID),String.valueOf(clusterID),cluster));
			}
		}
		br.close();
		
		paths.addDB(db, true);
	}
	
	/**
	 * Builds a miRNA-by-target matrix of values from HashedHypergeometic.compute based on node
	 * degrees in targetIM. Rows and columns follow the iteration order of the two sets copied into
	 * lists. Every ID must be a node of targetIM, since getConnectingEdges is called on the lookup
	 * result without a null check.
	 */
	public NonSymmetricSimilarityMatrix estimateRandFoes(Set<String> mirNodes, Set<String> targetNodes) 
	{
		System.out.println("Estimating random connectivity...");
		int[] degs1 = new int[mirNodes.size()];
		int[] degs2 = new int[targetNodes.size()];
		
		AbstractList<String> mirList = new ArrayList<String>(mirNodes);
		AbstractList<String> targetList = new ArrayList<String>(targetNodes);
		
		NonSymmetricSimilarityMatrix outMat = new NonSymmetricSimilarityMatrix(mirList,targetList);		
				
		// Degrees are rounded down to bins of 20
		for(int i=0; i<mirNodes.size(); i++)
		{	
			Interactor miRNANode = targetIM.getInteractor(mirList.get(i));
			// Integer division does the rounding: a miRNA with 47 edges gets 40, and an mRNA with
			// 19 edges gets 0.
			degs1[i] = miRNANode.getConnectingEdges().size()/20*20;
		}
		
		for(int i=0; i<targetList.size(); i++)
		{
			Interactor mRNANode = targetIM.getInteractor(targetList.get(i));
			degs2[i] = mRNANode.getConnectingEdges().size()/20*20;
		}
		
		for(int i=0; i<mirList.size(); i++)
		{
			int miRdeg=degs1[i];
			for(int j=0; j<targetList.size(); j++)
			{
				int mDeg=degs2[j];
				// The arguments are the total interaction count of targetIM, the two binned
				// degrees and 1, with the last flag false. Binning makes many pairs share
				// identical arguments.
				double prand = HashedHypergeometic.compute(targetIM.sizeInteractions(), miRdeg, mDeg, 1, false);
				outMat.setSimilarity(i,j,(float)prand);
			}
		}		
		return outMat;
	}
	
	
	/**
	 * Reads the cached miRNA matrix and labels each condition test when its characteristics row
	 * names Embryonic stem cells, and control otherwise. It then builds the label vector and group
	 * sizes for analyzeCorrectionForPartialCorrelation, not for the six-argument method of the
	 * same name. The characteristics rows must align one to one with the matrix conditions.
	 */
	public void analyzeLikelihoodRatioValidity() throws IOException
	{
		miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		this.readData(getRoot()+"expression/hsa/miRNA/LL_miRNA_Average.bin", miRNA);
		
		String[][] characteristics = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/y030707_characteristics.txt", true);
		String[] series = new String[characteristics.length];
		for(int k=0; k<characteristics.length; k++)
			if(characteristics[k][1].equals("Embryonic stem cells"))
				series[k]="test";
			else
				series[k]="control";
		
		miRNA.setConditionSeries(series);
		String[] sers1 = new String[]{"test"};
		String[] sers2 = new String[]{"control"};
		int size1=0;
		int size2=0;
		// serVec codes each condition as 1 for test, 2 for control and 0 when it has no series.
		// Conditions labelled test, control, test give serVec {1,2,1}, size1 2 and size2 1.
		int[] serVec = new int[miRNA.sizeConditions()];
		
		for(int k=0; k<miRNA.sizeConditions(); k++)
		{
			String ser = miRNA.getConditionSeries(k);
			if(ser==null) continue;
			
			for(int j=0; j<sers1.length; j++)
			{
				if(sers1[j].equals(ser)) 
				{	
					size1++;
					serVec[k]=1;
				}
			}

			for(int j=0; j<sers2.length; j++)
			{
				if(sers2[j].equals(ser)) 
				{	
					size2++;
					serVec[k]=2;
				}
			}
		}
		
		this.analyzeCorrectionForPartialCorrelation(miRNA, sers1, sers2, size1, size2, serVec);
	}
	
	/**
	 * Compares per-probe t-test scores with a simpler score: the dot product of each standardized
	 * profile with a standardized +1/-1 vector marking test and control conditions. It prints
	 * their correlation and opens a scatter plot and a density plot. data is standardized in
	 * place, so the caller's matrix changes.
	 */
	public void analyzeIdealDiscreminator(ExtendedDataMatrix data, String[] sers1, String[] sers2, int size1, int size2, int[] serVec)
	{
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		tta.getDifferentiallyExpressed(data, sers1, sers2, 1.1F);
		float[] scores = tta.getScores();
		
		float[] idealVec = new float[size1+size2];
		int count=0;
		// Only labelled conditions enter idealVec, in column order. serVec {1,0,2} gives {1,-1}
		// before standardization, and a row {a,b,c} contributes vec {a,c} below, so the two
		// vectors line up.
		for(int k=0; k<serVec.length; k++)
		{
			if(serVec[k]==1)
				idealVec[count++]=1;
			else if(serVec[k]==2)
				idealVec[count++]=-1;
		}
		MatrixDataNormalizer.standardize(idealVec);
		standardize(data);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data,CorrelationType.DOT_PRODUCT);
		float[] newScores=new float[data.sizeProbes()];
		float[] vec = new float[size1+size2];
		
		for(int i=0; i<data.sizeProbes(); i++)
		{
			float[] prof = data.getDataRow(i);
			count=0;
			for(int k=0; k<serVec.length; k++)
				if(serVec[k]>0)
					vec[count++]=prof[k];
			
			newScores[i]=sca.getSimilarity(vec,idealVec);
		}
		
		System.out.println("Correlation is "+VecCalc.calcCorrelationCoefficient(newScores,scores));
		
		ScatterPlot sp = new ScatterPlot(null,scores,newScores,null,"Title","T-scores","Log-ratio scores");
		sp.setVisible(true);
		
		DensityPlot dp = new DensityPlot(null,"New scores",newScores);
		dp.setVisible(true);
	}

	
	/**
	 * For every pair of differentially expressed probes, computes four pair scores: the product of
	 * their t-scores, their dot-product similarity, their partial correlation given the group
	 * vector, and a combined score. The combined score is the partial correlation plus 1.5 times
	 * the sum of each probe's similarity to the group vector. The method prints correlations
	 * between these scores and opens plots. data is standardized in place, and here test is coded
	 * -1 and control +1, the reverse of analyzeIdealDiscreminator.
	 */
	public void analyzeCorrectionForPartialCorrelation(ExtendedDataMatrix data, String[] sers1, String[] sers2, int size1, int size2, int[] serVec)
	{
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		AbstractList<String> diff = tta.getDifferentiallyExpressed(data, sers1, sers2, 1.1F);
		float[] scores = tta.getScores();
		System.out.println(diff.size()+" differentially expressed genes");
		
		float[] idealVec = new float[size1+size2];
		int count=0;
		for(int k=0; k<serVec.length; k++)
		{
			if(serVec[k]==1)
				idealVec[count++]=-1;
			else if(serVec[k]==2)
				idealVec[count++]=1;
		}
		MatrixDataNormalizer.standardize(idealVec);
		standardize(data);
		SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(data,CorrelationType.DOT_PRODUCT);
		SimpleCorrelationAnalysis partial = new SimpleCorrelationAnalysis(data,CorrelationType.PARTIAL_CORRELATION);
		partial.setPartialReferenceProfile(idealVec);

		// Each unordered pair gets one slot: 4 probes give 4*3/2 = 6 slots, filled in the same
		// order by the j>i loop below. The arrays grow quadratically with the list length.
		int testPoints = diff.size()*(diff.size()-1)/2;
		float[] ttestSims = new float[testPoints];
		float[] partialSims = new float[testPoints];
		float[] pearsonSims = new float[testPoints];
		float[] newSims = new float[testPoints];
		
		int k=0;		
		for(int i=0; i<diff.size(); i++)
		{
			String id1 = diff.get(i);
			int ind1 = data.getProbeIndex(id1);
			float[] prof1 = data.getDataRow(ind1);
			for(int j=i+1; j<diff.size(); j++)
			{
				String id2 = diff.get(j);
				int ind2 = data.getProbeIndex(id2);
				float[] prof2 = data.getDataRow(ind2);
				float pears = pearson.getSimilarity(prof1, prof2);	
				float part = partial.getSimilarity(prof1, prof2);
				
				float idealCorr1 = pearson.getSimilarity(prof1, idealVec);
				float idealCorr2 = pearson.getSimilarity(prof2, idealVec);
				
				// t-scores are indexed by the row index from getProbeIndex, which relies on
				// getScores holding one value per row of data in row order.
				ttestSims[k] = scores[ind1]*scores[ind2];
				pearsonSims[k] = pears;
				// Example: partial 0.2 with group similarities 0.5 and 0.3 gives 0.2 + 1.5*0.8 =
				// 1.4.
				newSims[k] = part + 1.5f*(idealCorr1+idealCorr2);
				partialSims[k] = part;
				
				k++;				
			}	
		}
		
		System.out.println("Correlation between new and pearson is "+VecCalc.calcCorrelationCoefficient(newSims, pearsonSims));
		
		ScatterPlot sp = new ScatterPlot(null,newSims,pearsonSims, null,"New scores vs. Pearson","New scores","Pearson similarities");
		sp.setVisible(true);
		
		System.out.println("Correlation between t-score product and new is "+VecCalc.calcCorrelationCoefficient(ttestSims, newSims));
		ScatterPlot sp3 = new ScatterPlot(null,ttestSims,newSims, null,"t-score product vs. new","T-Score product","new");
		sp3.setVisible(true);

		DensityPlot dp = new DensityPlot(null,"New scores",newSims);
		dp.setVisible(true);
	}
	
	
	
	public void analyzeLikelihoodRatioValidity(ExtendedDataMatrix matrix, String[] sers1, String[] sers2, int size1, int size2, int[] serVec)
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n");
	}

	

	public void expandGreedily(ModuleSet sm, CustomWeightManager cwm)
	{
		cwm.getWeights("Mates");
		cwm.getWeights("Foes");
	}
	
	
	/**
	 * Extends each module with candidate mRNAs chosen by
	 * ExpressionSimilarityThresholdSubsetExtender from combinedExp using the minCorr and maxCorr
	 * bounds, with candidates limited to mRNA probe IDs. Returned nodes are mapped by identifier
	 * to targetIM interactors and added under the label Extended mRNAs. combinedExp, physicalIM,
	 * targetIM and mRNA must all be set first.
	 */
	public void expandWithMRNA(ModuleSet sm, float minCorr, float maxCorr)
	{
		ExpressionSimilarityThresholdSubsetExtender extender = new ExpressionSimilarityThresholdSubsetExtender(this.combinedExp, this.physicalIM, this.targetIM, minCorr, maxCorr, this.mRNA.getProbeIdsSet());
		for(Module module : sm.getModules())
		{
			Set<Interactor> toAdd = extender.extend(module);
			Set<Interactor> translatedToAdd = new HashSet<Interactor>();
			for(Interactor n : toAdd)
			{
				translatedToAdd.add(targetIM.getInteractor(n.getIdentifier()));
			}
			module.addNodes(translatedToAdd,"Extended mRNAs");
		}
	}
	
	/**
	 * Writes one report line per target-network node that is also a miRNA row. Each line holds the
	 * number of its targets measured in mRNA, their average mutual similarity, their average
	 * similarity to the miRNA, and the fractions of targets above 0.5 and below -0.5. combinedExp
	 * is standardized in place first and must hold both miRNA and target rows; the targetIM
	 * parameter hides the field of the same name.
	 */
	private void analyzeTargetCorrelation (InteractionMap targetIM) throws IOException
	{
		standardize(combinedExp);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(combinedExp,CorrelationType.DOT_PRODUCT);
		
		BufferedWriter bw = OutputUtilities.openOutput("miRNACorrelationReport.txt");
		bw.write("miRNA\tEffective targets\tAverage correlation among targets\tAverage similarity betweem miRNA and target\t% targets with correlation > 0.5 \t% targets with correlation < -0.5 \n");
		for(Interactor n : targetIM.getNodes())
		{
			String id = n.getIdentifier();
			if(this.miRNA.getProbeIdsSet().contains(id))
			{
				bw.write(n.getSymbol()+"\t");
				
				Set<Interactor> targets = targetIM.getAdjacentNodes(n);
				// Targets are limited to those measured in mRNA, and every statistic below uses
				// this subset.
				Set<String> targetIDs = CollectionUtil.getOverlap(InteractionMap.getIdentifiers(targets),mRNA.getProbeIdsSet());
				bw.write(targetIDs.size()+"\t");
				
				float simAmong = sca.getAverageSimilarity(targetIDs);
				bw.write(simAmong+"\t");
				
				HashSet<String> idSet = new HashSet<String>();
				idSet.add(id);
				float simWithMiRNA = sca.getAverageSimilarity(idSet,targetIDs);
				bw.write(simWithMiRNA+"\t");
				
				int above=0;
				int below=0;
				for(String target : targetIDs)
				{
					float sim = sca.getSimilarity(id, target);
					if(sim>0.5)
						above++;
					else if(sim<-0.5)
						below++;
				}
				
				// A miRNA with no measured targets gives 0/0 in float, so both fractions print NaN
				// rather than throwing.
				bw.write((float)above/targetIDs.size()+"\t");
				bw.write((float)below/targetIDs.size()+"\n");				
			}
		}
		bw.close();
	}
	
	/**
	 * Converts the chip sequence table into FASTA. After the header line is skipped, each row
	 * writes a header with the column-0 name and a running index, then the column-2 sequence in
	 * upper case; the third data row gets MiRMAT2.
	 */
	private void prepareMiRNAFasta() throws IOException
	{
		BufferedReader br = OutputUtilities.openInput(getRoot()+"annotation/hsa/miRNA/miRNA chip sequences.txt");
		BufferedWriter bw = OutputUtilities.openOutput("Y:\\jdoe\\TargetPrediction\\allMIRNA.txt");
		String line=br.readLine();
		int count=0;
		for(line=br.readLine(); line!=null; line=br.readLine())
		{
			String toks[] = line.split("\t");
			bw.write(">"+toks[0]+" MiRMAT"+count+" Homo Sapiens "+toks[0]+"\n");
			bw.write(toks[2].toUpperCase()+"\n");
			count++;
		}
		br.close();
		bw.close();
	}
	

	
	public void identifyDifferentiallyExpressed(String first, String second) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n");
	}	

	// Builds the reverse complement of the seed
	public Set<String> buildSeedVers(String seed)
	{
		// The returned set always holds exactly one string.
		Set<String> out = new HashSet<String>();
		
		StringBuffer sb = new StringBuffer();
		// Walks the seed from its last letter back to the first. Only upper-case A, C, G and T are
		// accepted, so U or a lower-case letter throws; for example, AAGC gives GCTT.
		for(int k=seed.length()-1; k>=0; k--)
		{
			char ch = seed.charAt(k);
			char rc='-';
			
			switch(ch)
			{
				case 'A': rc='T'; break;
				case 'C': rc='G'; break;
				case 'G': rc='C'; break;
				case 'T': rc='A'; break;
				default: throw new IllegalStateException("Unrecognized letter in seed!");
			}
			sb.append(rc);
		}
		
		out.add(sb.toString());
		
		return out;
	}
	
	/**
	 * Builds a viewer session. It loads cached miRNA and the RefSeq-keyed mRNA, joins them with
	 * combineData, and makes modules for miRNAs and mRNAs up or down in ES and NSC, the remaining
	 * miRNAs, and host genes of intronic miRNAs. It then computes enrichments and opens
	 * SubsetAnalyzer. species, domain, paths, bgSet and applic are locals hiding the fields, so
	 * among fields only physicalIM, mRNA, miRNA and combinedExp change.
	 */
	public void displayUpDownRegulated() throws IOException
	{
		// newFile is false, so the cached matrix is read and the 500 is ignored.
		loadMIRNAExpression(false,false,500,false);		
		
		physicalIM = readInteractionMap("hsaIM_130307.bin");
		
		mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		this.loadDataSimple(getRoot()+"expression/hsa/miRNA/mRNA_by_RefSeq.txt",mRNA,true,MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
		// combineData sets series on the miRNA and mRNA fields too, so both must be loaded before
		// this call. It also creates combinedExp, which is renamed below.
		combineData(mRNA, miRNA,true,false);
		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		Collection<String> mirnaESUpList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_ES_up.txt");
		Collection<String> mirnaESDownList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_ES_down.txt");
		Collection<String> mirnaNSCUpList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_NSC_up.txt");		
		Collection<String> mirnaNSCDownList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_NSC_down.txt");		
		
		// The remaining miRNAs are every probe minus the four regulated lists, kept sorted by the
		// TreeSet.
		TreeSet<String> sortedMiRNA = new TreeSet<String>(miRNA.getProbeIds());
		sortedMiRNA.removeAll(mirnaESUpList);
		sortedMiRNA.removeAll(mirnaESDownList);
		sortedMiRNA.removeAll(mirnaNSCUpList);
		sortedMiRNA.removeAll(mirnaNSCDownList);
		
		OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_refseqs.txt");

		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		combinedExp.setName("mRNA");	
		Collection<String> mrnaESUpList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_ES_up.txt");	
		Collection<String> mrnaESDownList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_ES_down.txt");	
		Collection<String> mrnaNSCUpList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_NSC_up.txt");	
		Collection<String> mrnaNSCDownList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_NSC_down.txt");	

		Map<String, Set<String>> refseq2gene = TranslationUtilities.loadMultiMapping(getRoot()+"expression/hsa/miRNA/mRNA_refseq2gene.txt");
		
		
		ModuleSet sm = new ModuleSet("Some lists");
		sm.addModule(new Module("miRNA up in ES",this.physicalIM,physicalIM.getOrAddInteractors(mirnaESUpList)));
		sm.addModule(new Module("miRNA down in ES",this.physicalIM,physicalIM.getOrAddInteractors(mirnaESDownList)));
		sm.addModule(new Module("miRNA up in NSC",this.physicalIM,physicalIM.getOrAddInteractors(mirnaNSCUpList)));
		sm.addModule(new Module("miRNA down in NSC",this.physicalIM,physicalIM.getOrAddInteractors(mirnaNSCDownList)));
		sm.addModule(new Module("other miRNA",this.physicalIM,physicalIM.getOrAddInteractors(sortedMiRNA)));

		// The mRNA lists hold RefSeqs; module nodes are the genes they map to through refseq2gene,
		// while the RefSeqs themselves are attached as the mRNA property set.
		sm.addModule(new Module("mRNA up in ES",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,mrnaESUpList)),"mRNA", new HashSet<String>(mrnaESUpList)));
		sm.addModule(new Module("mRNA down in ES",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,mrnaESDownList)),"mRNA", new HashSet<String>(mrnaESDownList)));
		sm.addModule(new Module("mRNA up in NSC",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,mrnaNSCUpList)),"mRNA",new HashSet<String>(mrnaNSCUpList)));		
		sm.addModule(new Module("mRNA down in NSC",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,mrnaNSCDownList)),"mRNA",new HashSet<String>(mrnaNSCDownList)));		
		
		SimpleAnnotationDB introns = SimpleAnnotationDB.loadAnnotationDB("intron_annots.txt", "Introns with miRNA", 1, 2, domain);
		paths.addDB(introns, true);
		Set<String> genesIntronsES = introns.getAnnotationSet("ES UP INTRON").getGenes();
		Set<String> genesIntronsNSC = introns.getAnnotationSet("NSC UP INTRON").getGenes();		
		
		Set<String> intronsES = new HashSet<String>();
		Set<String> intronsNSC = new HashSet<String>();
								
		// A RefSeq joins an intron set when any of its genes is in that annotation set, so one
		// RefSeq may land in both sets.
		for(String refseq : refseq2gene.keySet())
		for(String geneid : refseq2gene.get(refseq))
		{
			if(genesIntronsES.contains(geneid))
				intronsES.add(refseq);
			if(genesIntronsNSC.contains(geneid))
				intronsNSC.add(refseq);				
		}		
		
		sm.addModule(new Module("Introns with miRNA up in ES",this.physicalIM,physicalIM.getOrAddInteractors(genesIntronsES),"mRNA",intronsES));
		sm.addModule(new Module("Introns with miRNA up in NSC",this.physicalIM,physicalIM.getOrAddInteractors(genesIntronsNSC),"mRNA",intronsNSC));
		
		// Taken after all getOrAddInteractors calls, so the background includes every node the
		// modules added to physicalIM.
		Set<String> bgSet = physicalIM.getIdentifiers();
		sm.computeEnrichments(paths, bgSet,  null);
		
		physicalIM.obtainSymbols(domain);
		combinedExp.obtainSymbolsFromMulti(refseq2gene);
		combinedExp.obtainSymbols(domain,true);
		// Symbols come from refseq2gene before the gene database, and standardization runs on the
		// joined matrix after combining.
		standardize(combinedExp);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},physicalIM,combinedExp,species,domain,paths,null,null,bgSet);
		applic.startViewer();
	}		

	/**
	 * Tests whether 3' UTRs of mRNAs up or down in one cell type carry predicted targets of miRNAs
	 * up or down there. Conditions are labelled test when their characteristics row names
	 * cellType, and shortName selects the up/down list files. Sequences are limited to targets in
	 * the prediction database, and average hit scores per mRNA group are printed, with
	 * bin-controlled p-values for up and down miRNAs. Length summaries for 5' UTR, CDS and 3' UTR
	 * of the up and down groups are printed first.
	 */
	public void analyzeSeedHits(MiRNAUtilities.PredictionType pred, String cellType, String shortName,boolean includeStrengths) throws IOException
	{
		loadMIRNAExpression(false,false,500,false);		
		mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		this.loadDataSimple(getRoot()+"expression/hsa/miRNA/mRNA_by_RefSeq.txt",mRNA,true,MissingValueEstimator.EstimationMethod.GENE_AVERAGE);

		String[][] characteristics = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/y030707_characteristics.txt", true);
		String[] series = new String[characteristics.length];
		// Rows of the characteristics table must align with the conditions of both matrices, as
		// the same series array is set on each.
		for(int k=0; k<characteristics.length; k++)
			if(characteristics[k][1].equals(cellType))
				series[k]="test";
			else
				series[k]="control";
		
		miRNA.setConditionSeries(series);
		mRNA.setConditionSeries(series);

		MiRNATargetDB db = MiRNAUtilities.loadTargetsForRefseqs(pred, domain);		
		
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		BasicSequenceContainer utrs5 = new BasicSequenceContainer();
		BasicSequenceContainer cdss = new BasicSequenceContainer();

		utrs3.readSequences("refseq_utrs.txt.gz",OutputUtilities.CompressionType.GZIP);
		utrs5.readSequences("refseq_utr5.txt.gz",OutputUtilities.CompressionType.GZIP);
		cdss.readSequences("refseq_cds.txt.gz",OutputUtilities.CompressionType.GZIP);

		// Each container keeps only sequences whose headers are targets in db; allMRNAs is then
		// the set of 3' UTR headers left.
		utrs3.retainSequences(db.getTargets());
		utrs5.retainSequences(db.getTargets());
		cdss.retainSequences(db.getTargets());
	
		HashSet<String> allMRNAs = new HashSet<String>();
		for(BasicSequence seq : utrs3.getSequences())
		{
			allMRNAs.add(seq.getHeader());
		}
	
		HashMap<String,String> seedMap = new HashMap<String,String>();		
		String[][] mirnaCharacteristics = OutputUtilities.readStringTable("Y:\\jdoe\\TargetPrediction\\miRNA chip sequences.txt",true);
		
		for(int k=0; k<mirnaCharacteristics.length; k++)
		{
			// The seed is characters 2 to 8 of the column-2 sequence (substring(1,8)), upper-cased
			// and reverse-complemented. ACGTACGTA yields CGTACGT, which becomes ACGTACG; a
			// sequence containing U throws in buildSeedVers.
			Set<String> seedVers = buildSeedVers(mirnaCharacteristics[k][2].substring(1,8).toUpperCase());
			for(String seedVer : seedVers)
				seedMap.put(mirnaCharacteristics[k][0].toLowerCase(),seedVer);		
		}
	
		Collection<String> mirnaUpList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_"+shortName+"_up.txt");
		Collection<String> mirnaDownList = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_"+shortName+"_down.txt");
		
		// Average over the test columns only, giving one value per miRNA row.
		int[] cols = miRNA.getSeriesIndicies("test");
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		
		float[] av = mda.getAverageColumn(cols);
		
		int mirnaUpSeeds=0;
		int mirnaDownSeeds=0;
		HashMap<String,Float> mirnaStrengths = new HashMap<String,Float>();
		for(int k=0; k<miRNA.sizeProbes(); k++)
		{
			String mirID = miRNA.getProbeId(k);
			String seed = seedMap.get(mirID);
			float old=0;
			// The up and down counters increase only when a seed is met for the first time and the
			// miRNA carrying it is in that list. With includeStrengths a seed's strength sums the
			// test averages of every miRNA sharing it, so averages 3 and 5 give 8; without it, the
			// strength is 1.
			if(mirnaStrengths.containsKey(seed))
				old=mirnaStrengths.get(seed);
			else if(mirnaUpList.contains(mirID))
				mirnaUpSeeds++;
			else if(mirnaDownList.contains(mirID))
				mirnaDownSeeds++;
				
			if(includeStrengths)
				mirnaStrengths.put(seed, old+av[k]);				
			else
				mirnaStrengths.put(seed,1f);
		}
		
		
		System.out.println("Seeds up in "+cellType+": "+mirnaUpSeeds+" from "+mirnaUpList.size()+" miRNA");
		System.out.println("Seeds down in "+cellType+": "+mirnaDownSeeds+" from "+mirnaDownList.size()+" miRNA");
		
		// The regulated mRNA lists and the full list are kept only where a 3' UTR survived the
		// target filter.
		Collection<String> mrnaUpList = CollectionUtil.getOverlap(allMRNAs,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_"+shortName+"_up.txt"));
		Collection<String> mrnaDownList = CollectionUtil.getOverlap(allMRNAs,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_"+shortName+"_down.txt"));
		Collection<String> mrnaAll = CollectionUtil.getOverlap(allMRNAs,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_refseqs.txt"));
		// mRNAs in neither the up nor the down list, among those with a 3' UTR.
		Set<String> mrnaRest = CollectionUtil.getSubtraction(CollectionUtil.getSubtraction(mrnaAll, mrnaDownList),mrnaUpList);

		Set<String> mirnaRest = CollectionUtil.getSubtraction(CollectionUtil.getSubtraction(miRNA.getProbeIds(), mirnaDownList),mirnaUpList);
		
		System.out.print("5' UTR length in up: ");
		this.computeAverageUTRLength("Up",utrs5,new HashSet<String>(mrnaUpList));
		System.out.print("5' UTR length in down: ");
		this.computeAverageUTRLength("Down",utrs5,new HashSet<String>(mrnaDownList));

		System.out.print("CDS length in up: ");
		this.computeAverageUTRLength("Up",cdss,new HashSet<String>(mrnaUpList));
		System.out.print("CDS length in down: ");
		this.computeAverageUTRLength("Down",cdss,new HashSet<String>(mrnaDownList));
		
		System.out.print("3' UTR length in up: ");
		this.computeAverageUTRLength("Up",utrs3,new HashSet<String>(mrnaUpList));
		System.out.print("3' UTR length in down: ");
		Map<String,Float> utrLengthMap = computeAverageUTRLength("Down",utrs3,new HashSet<String>(mrnaDownList));
	
		Set<String> allSeeds = CollectionUtil.getAll(seedMap, this.miRNA.getProbeIds());
		Set<String> upSeeds = CollectionUtil.getAll(seedMap, mirnaUpList);
		Set<String> downSeeds = CollectionUtil.getAll(seedMap, mirnaDownList);
		Set<String> restSeeds = CollectionUtil.getAll(seedMap, mirnaRest);
		
		
		// 3' UTRs are binned by length with argument 40, and these bins are passed to every
		// getBinnedAverage and analyze call below.
		Set[] bins = utrs3.binSequencesByLength(40);
		
		BinnedEnrichmentAnalysis bea = new BinnedEnrichmentAnalysis();
		AverageEvaluator utrLengthAv = new AverageEvaluator(utrLengthMap);
		
		System.out.println("Bin-average up length "+bea.getBinnedAverage(bins, utrLengthAv, mrnaUpList));
		System.out.println("Bin-average down length "+bea.getBinnedAverage(bins, utrLengthAv, mrnaDownList));		

		// db is non-null, so countHits marks each 3' UTR 1 if any miRNA in the given list has it
		// as a target, and 0 otherwise. The strengths, seed sets, 7 and 30 do not change these
		// maps.
		AverageEvaluator hitAllAvEval=new AverageEvaluator(countHits(db, this.miRNA.getProbeIds(), utrs3, mirnaStrengths, allSeeds,7,30, false));
		AverageEvaluator hitUpAvEval=new AverageEvaluator(countHits(db, mirnaUpList, utrs3, mirnaStrengths, upSeeds,7, 30,false));
		AverageEvaluator hitDownAvEval=new AverageEvaluator(countHits(db, mirnaDownList, utrs3, mirnaStrengths, downSeeds,7,30,false));
		AverageEvaluator hitRestAvEval=new AverageEvaluator(countHits(db, mirnaRest, utrs3, mirnaStrengths, restSeeds,7,30,false));
		
		
		System.out.println("*-*-*- All miRNA:");
		System.out.println("Hits in all mRNA:"+hitAllAvEval.evaluate(mrnaAll));
		System.out.println("Hits in Up mRNA:"+hitAllAvEval.evaluate(mrnaUpList));
		System.out.println("Hits in Down mRNA:"+hitAllAvEval.evaluate(mrnaDownList));
		System.out.println("Hits in the rest of the mRNA (not Up/Down):"+hitAllAvEval.evaluate(mrnaRest));

		System.out.println("*-*-*- Up miRNA:");
		System.out.println("Hits in all mRNA:"+hitUpAvEval.evaluate(mrnaAll));
		System.out.println("Hits in Up mRNA:"+hitUpAvEval.evaluate(mrnaUpList));
		// String concatenation evaluates left to right, so getExpected and getAverageBin are read
		// after analyze has run for this list.
		System.out.println("Controlled p-value:"+bea.analyze(bins, hitUpAvEval, mrnaUpList, 1000)+" (expected "+bea.getExpected()+"); average bin:"+bea.getAverageBin());
		System.out.println("Hits in Down mRNA:"+hitUpAvEval.evaluate(mrnaDownList));
		System.out.println("Controlled p-value:"+bea.analyze(bins, hitUpAvEval, mrnaDownList, 1000)+" (expected "+bea.getExpected()+"); average bin:"+bea.getAverageBin());
		System.out.println("Hits in the rest of the mRNA (not Up/Down):"+hitUpAvEval.evaluate(mrnaRest));

		System.out.println("*-*-*- Down miRNA:");
		System.out.println("Hits in all mRNA:"+hitDownAvEval.evaluate(mrnaAll));
		System.out.println("Hits in Up mRNA:"+hitDownAvEval.evaluate(mrnaUpList));
		System.out.println("Controlled p-value:"+bea.analyze(bins, hitDownAvEval, mrnaUpList, 1000)+" (expected "+bea.getExpected()+"); average bin:"+bea.getAverageBin());
		System.out.println("Hits in Down mRNA:"+hitDownAvEval.evaluate(mrnaDownList));
		System.out.println("Controlled p-value:"+bea.analyze(bins, hitDownAvEval, mrnaDownList, 1000)+" (expected "+bea.getExpected()+"); average bin:"+bea.getAverageBin());
		System.out.println("Hits in the rest of the mRNA (not Up/Down):"+hitDownAvEval.evaluate(mrnaRest));

		System.out.println("*-*-*- Rest miRNA:");
		System.out.println("Hits in all mRNA:"+hitRestAvEval.evaluate(mrnaAll));
		System.out.println("Hits in Up mRNA:"+hitRestAvEval.evaluate(mrnaUpList));
		System.out.println("Hits in Down mRNA:"+hitRestAvEval.evaluate(mrnaDownList));
		System.out.println("Hits in the rest of the mRNA (not Up/Down):"+hitRestAvEval.evaluate(mrnaRest));
	
		
	}

	
	/**
	 * For each prediction source, writes per miRNA the number of targets measured and the mean
	 * correlation between the miRNA profile and those targets, then prints the mean over miRNAs.
	 * Correlation is averaged first over a RefSeq's probes, then over the miRNA's targets, so a
	 * RefSeq with five probes weighs the same as one with a single probe. The domain field must be
	 * set for loadTargetsForRefseqs.
	 */
	public void analyzeMiRNATargetCorrelation(MiRNAUtilities.PredictionType[] preds) throws IOException {
		// Both matrices are freshly parsed and standardized; the mRNA load must come before
		// loadRefSeq2Illumina, which reads mRNA.
		loadMIRNAExpression(true, false, -100, true);		
		loadMRNAExpression( true, true,false,200);
		loadRefSeq2Illumina();
		
		for(MiRNAUtilities.PredictionType pred : preds) {
			System.out.println("Analyzing target correlation for "+pred.toString());
			MiRNATargetDB db = MiRNAUtilities.loadTargetsForRefseqs(pred, domain);		
			SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(mRNA,CorrelationType.DOT_PRODUCT);
			int totalCount = 0;
			float totalSum = 0;
			BufferedWriter bw = OutputUtilities.openOutput(pred.toString()+"_targetCorrReport.txt");
			for(String mir : db.getMiRNAs()) {
				if(!miRNA.getProbeIdsSet().contains(mir)) continue;
				float[] mirProf = miRNA.getDataRow(miRNA.getProbeIndex(mir));
				
				float mirSum = 0;
				int mirCount = 0;
				for(String refseq : db.getTargets(mir)) {				
					Set<String> illum = this.refseq2illumina.get(refseq);
					if(illum==null) continue;
					float thisSum = 0;
					int thisCount = 0;
					for(String il : illum) {
						int ind = mRNA.getProbeIndex(il);
						if(ind==-1) continue;
						float[] mProf = mRNA.getDataRow(ind);
						thisSum+=sca.getCorrelation(mirProf, mProf);
						thisCount++;
					}
					if(thisCount>0) {
						// Probe correlations 0.2 and 0.4 give 0.3 for this RefSeq. RefSeqs with no
						// measured probe are skipped and not counted.
						float thisAv = thisSum/thisCount;
						mirCount++;
						mirSum+=thisAv;
					}							
				}
				if(mirCount>0) {
					float mirAv = mirSum/mirCount;
					bw.write(mir+"\t"+mirCount+"\t"+mirAv+"\n");
					
					totalSum+=mirAv;
					totalCount++;
				}
			}
			bw.close();
			
			// If no miRNA has a measured target, this is 0/0 in float and prints NaN.
			float av=totalSum/totalCount;
			System.out.println("Average correlation is: "+av);
		}
	}

	public Map<String,Float> computeAverageUTRLength(String label, BasicSequenceContainer container, Collection<String> ids)
	{
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from double to float\n");
	}
		
	
	public void computeRatioCorrelations(BasicSequenceContainer container, Set<String> ids, int seedSize)
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n\tThe method computeKS(AbstractList<Integer>, AbstractList<Integer>) in the type KSAnalysis is not applicable for the arguments (float[], float[])\n");
	}
	
	

	
	/**
	 * Scores each sequence in seqs and maps its header to the score. With a target database, the
	 * score is 1 when any listed miRNA present in the database targets that header and 0
	 * otherwise, and seedStrengths, seeds and both sizes are ignored. Without a database, the
	 * sequence is scanned for seeds and the strengths of the matches are summed.
	 */
	public Map<String,Float> countHits(MiRNATargetDB targetDB, Collection<String> mirnas, BasicSequenceContainer seqs, Map<String, Float> seedStrengths, Set<String> seeds, int seedSize, int skipSize, boolean divideByLength)
	{
		Map<String,Float> outMap = new HashMap<String,Float>();
		
		for(BasicSequence seq : seqs.getSequences())
		{
			float hits = 0;
			String str = seq.getSeq();
			if(targetDB!=null)
			{
				for(String mirna : mirnas)
					if(targetDB.containsMiRNA(mirna)) 
						if(targetDB.getTargets(mirna).contains(seq.getHeader()))
							hits = 1;
			}
			else if(targetDB==null)
			{
				// Windows of seedSize letters slide one step at a time. After a match, k jumps by
				// skipSize and the loop then adds 1, so the next window starts skipSize+1 letters
				// later: with seedSize 7 and skipSize 30, a match at 10 means the next window
				// tried starts at 41. Sequences shorter than seedSize have no window and score 0.
				for(int k=0; k<=str.length()-seedSize; k++)
				{
					String subs=str.substring(k,k+seedSize);
					if(seeds.contains(subs)) 
					{
						// Every seed in seeds needs an entry in seedStrengths; a missing one makes
						// get return null, and unboxing it throws NullPointerException.
						hits+=seedStrengths.get(subs);
						k+=skipSize;
					}	
				}
			}
			
			// For an empty sequence the division is by 0 in float, giving NaN or infinity rather
			// than an exception.
			if(divideByLength)
				outMap.put(seq.getHeader(),hits/str.length());
			else
				outMap.put(seq.getHeader(),hits);
		}
		
		return outMap;
	}
	
	/**
	 * Copies a gzipped FASTA file to a gzipped FASTA keyed by RefSeq. The header field at index
	 * pos, after splitting on |, is mapped through the transcript-to-RefSeq table. Only sequences
	 * other than the Sequence unavailable placeholder, with a mapping and at least minLength long,
	 * are written. Several transcripts mapping to one RefSeq are all written under the same
	 * header.
	 */
	public void prepareRefSeqUTRFile(String inputFile, String outputFile, int minLength, int pos) throws IOException
	{
		BasicSequence[] seqs=null;
		try 
		{
			seqs = FastaParser.parseSequences(OutputUtilities.openInput(inputFile,OutputUtilities.CompressionType.GZIP));									
		} 
		catch (Exception exp) 
		{
			exp.printStackTrace();
			// Any parse failure, checked or unchecked, is rethrown as an IOException that carries
			// the cause.
			throw new IOException("Could not read "+inputFile, exp);
		}
		
		System.out.println(seqs.length+" sequences read");
		Map<String,String> mapping = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Enst2RefSeq_protein_coding.txt");
		
		int good=0;
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputFile))));
		for(BasicSequence seq : seqs)
		{
			String str = seq.getSeq();			
			// Header ENST1|ENSG1 with pos 0 yields ENST1; a header with fewer than pos+1 fields
			// throws ArrayIndexOutOfBoundsException.
			String head = seq.getHeader().split("\\|")[pos];
			if(!str.equals("Sequence unavailable") && mapping.containsKey(head) && str.length()>=minLength)
			{
				good++;
				bw.write(">"+mapping.get(head)+"\n");
				bw.write(str+"\n");
			}
		}
		
		System.out.println(good+" good sequences");
		// Closing the writer also finishes the gzip stream, which completes the compressed output
		// file.
		bw.close();
	}
	
	/**
	 * Sets targetIM either by parsing the prediction file chosen by name or by reading a cached
	 * binary map, then removes low-degree nodes. The parse branch writes its result to
	 * targetNet.bin, while the read branch loads the lowercased name followed by TargetNet.bin. A
	 * name matching none of the values tested leaves an empty map.
	 */
	public void loadTargetPredictionNetwork(String name, boolean newNetwork) throws IOException
	{
		if(newNetwork)
		{
			targetIM = new InteractionMap("MiRNA-Targets");
			CustomParser customParse = new CustomParser();
			// Names are compared exactly, and every branch adds edges to the same map. The domain
			// field is used for lookup in the RNA22 branches and for symbols afterwards, so it
			// must be set.
			if(name.equals("RNA22"))
				customParse.parseMiRNATargetFile(getRoot()+"interactions/hsa/miRNA/RNA22_HSA_3UTR_predictions_processed.txt",OutputUtilities.CompressionType.UNCOMPRESSED, targetIM, domain, new InteractionSource("RNA22","1",InteractionType.PROTEIN_DNA,"Prediction","-","-","-"));
			else if(name.equals("RNA22_5"))
				customParse.parseMiRNATargetFile(getRoot()+"interactions/hsa/miRNA/RNA22_HSA_5UTR_predictions_processed.txt",OutputUtilities.CompressionType.UNCOMPRESSED, targetIM, domain, new InteractionSource("RNA22","1",InteractionType.PROTEIN_DNA,"Prediction","-","-","-"));
			
			SimpleParser simpleParse = new SimpleParser();
			if(name.equals("TargetScan"))
				simpleParse.readInteractionFile(getRoot()+"interactions/hsa/miRNA/TargetScan_processed.txt",OutputUtilities.CompressionType.UNCOMPRESSED, targetIM, 1, 2, InteractionType.PROTEIN_DNA, true,null);
			if(name.equals("MIRBASE"))
				simpleParse.readInteractionFile(getRoot()+"interactions/hsa/miRNA/mirbaseMap.txt",OutputUtilities.CompressionType.UNCOMPRESSED,targetIM, 1, 2, InteractionType.PROTEIN_DNA, true,null);
			if(name.equals("MIRZ"))
				simpleParse.readInteractionFile(getRoot()+"interactions/hsa/miRNA/mirzMap.txt",OutputUtilities.CompressionType.UNCOMPRESSED,targetIM, 1, 2, InteractionType.PROTEIN_DNA, true,null);
			targetIM.obtainSymbols(domain);

			// Written before removeBelowDegree, so the cached map keeps every node and the pruning
			// happens again after each load.
			this.writeInteractionMap(getRoot()+"interactions/hsa/miRNA/targetNet.bin",targetIM);			
		}
		else
		{
			targetIM = this.readInteractionMap(getRoot()+"interactions/hsa/miRNA/"+name.toLowerCase()+"TargetNet.bin");
		}
		
		targetIM.removeBelowDegree(3);
	}
	
	/**
	 * Creates combinedExp by joining expMIRNA and expMRNA with MatrixDataMerger and labels the
	 * conditions of all three matrices with series from the characteristics file. When
	 * needsReordering is set, combinedExp is replaced by a copy whose conditions are reordered by
	 * series code. The series go to the miRNA and mRNA fields rather than the arguments, so
	 * callers pass those same matrices; the characteristics rows must align with the conditions.
	 */
	protected void combineData(ExtendedDataMatrix expMRNA, ExtendedDataMatrix expMIRNA, boolean needsReordering, boolean write) throws IOException
	{
		boolean newData=true;
		combinedExp = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Combined mRNA miRNA");
		if(newData)
		{
			MatrixDataMerger mdm = new MatrixDataMerger();
			mdm.joinMatricesWithIdenticalConditions(expMIRNA, expMRNA, combinedExp);
			// Overlap counts are printed only when a target network is loaded, and they do not
			// affect the result.
			if(targetIM!=null)
			{
				System.out.println("mRNA overlap is "+CollectionUtil.sizeOverlap(expMRNA.getProbeIdsSet(), targetIM.getIdentifiers()));
				System.out.println("miRNA overlap is "+CollectionUtil.sizeOverlap(expMIRNA.getProbeIdsSet(), targetIM.getIdentifiers()));
			}	
			if(write)
				this.writeData("combinedmRNAmiRNA.bin", combinedExp);
		}
		else
		{
			this.readData("combinedmRNAmiRNA.bin", combinedExp);
		}
		
		String[][] characteristics = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/y030707_characteristics.txt", true);
		String[] series = new String[characteristics.length];
		int[] order = new int[characteristics.length];
		HashMap<String,Integer> orderMap = new HashMap<String,Integer>();
		int currentOrder=0;
		// Each series gets a code in order of first appearance, so ES, NSC, ES, MSC become 0, 1,
		// 0, 2. The ranks that sortWithRanks returns for these codes are the column order handed
		// to reorderConditions.
		for(int k=0; k<series.length; k++)
		{
			series[k]=characteristics[k][1];
			if(orderMap.containsKey(series[k]))
				order[k]=orderMap.get(series[k]);
			else
			{	
				order[k]=currentOrder;
				orderMap.put(series[k],currentOrder);
				currentOrder++;
			}
		}
		int[] ranks = VecCalc.sortWithRanks(order);
		
		combinedExp.setConditionSeries(series);					
		miRNA.setConditionSeries(series); 
		mRNA.setConditionSeries(series);
	
		// Only combinedExp is reordered; miRNA and mRNA keep their original column order.
		if(needsReordering)
		{
			MatrixDataFilter mdf = new MatrixDataFilter();
			ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mdf.reorderConditions(combinedExp, reordered, ranks);
			combinedExp=reordered;
		}
	}
	
	
	
	
	/**
	 * Splits promoter sequences into a target set (miRNAs in the ES up list) and a background set,
	 * and writes each set as FASTA. Each header is mapped to a MIRBASE name and then to an
	 * identifier through two tables, and a sequence failing either mapping goes to neither set.
	 * bgSet here is a local list hiding the field.
	 */
	public void preparePromoterFiles() throws IOException
	{
		BasicSequence[] seqs=null;
		try 
		{
			seqs = FastaParser.parseSequences(OutputUtilities.openInput(getRoot()+"sequence/hsa/ens.miRNA.promoters.txt",OutputUtilities.CompressionType.UNCOMPRESSED));									
		} 
		catch (Exception exp) 
		{
			exp.printStackTrace();
			throw new IOException("Could not read promoter sequences", exp);
		}
	
		Set<String> ids = new HashSet(OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/miRNA_ES_up.txt"));
		Map<String,String> mapping1 = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ensid2MIRBASE.txt");
		Map<String,String> mapping2 = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/MIRBASE2ID.txt");
		
		AbstractList<BasicSequence> targetSet = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> bgSet = new ArrayList<BasicSequence>();
		for(BasicSequence seq : seqs)
		{
			String ens = seq.getHeader();
			String mirbase = mapping1.get(ens);
			if(mirbase==null) continue;
			String id = mapping2.get(mirbase);
			if(id==null) continue;
			
			if(ids.contains(id))
				targetSet.add(seq);
			else
				bgSet.add(seq);
		}
		
		System.out.println("Target set contains "+targetSet.size());
		System.out.println("Background set contains "+bgSet.size());
		
		BufferedWriter bw = OutputUtilities.openOutput("Y:\\jdoe\\es_targets.txt");
		for(BasicSequence seq : targetSet)
		{
			bw.write(">"+seq.getHeader()+"\n");
			bw.write(seq.getSeq()+"\n");						
		}
		bw.close();
		
		bw = OutputUtilities.openOutput("Y:\\jdoe\\es_bg.txt");
		for(BasicSequence seq : bgSet)
		{
			bw.write(">"+seq.getHeader()+"\n");
			bw.write(seq.getSeq()+"\n");						
		}
		bw.close();
	}
	
	
	/**
	 * Loads the cached miRNA matrix standardized and reorders its conditions with the same series
	 * coding as combineData. It writes y030707_reordered.txt, which displayPolycistrons reads.
	 */
	public void prepareReorderedMiRNA() throws IOException
	{
		loadMIRNAExpression(false,false,500,true);	
		
		
		String[][] characteristics = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/y030707_characteristics.txt", true);
		String[] series = new String[characteristics.length];
		int[] order = new int[characteristics.length];
		HashMap<String,Integer> orderMap = new HashMap<String,Integer>();
		int currentOrder=0;
		for(int k=0; k<series.length; k++)
		{
			series[k]=characteristics[k][1];
			if(orderMap.containsKey(series[k]))
				order[k]=orderMap.get(series[k]);
			else
			{	
				order[k]=currentOrder;
				orderMap.put(series[k],currentOrder);
				currentOrder++;
			}
		}
		int[] ranks = VecCalc.sortWithRanks(order);
		
					
		miRNA.setConditionSeries(series);
	
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderConditions(miRNA, reordered, ranks);
		
		this.writeDataTextFile(getRoot()+"expression/hsa/miRNA/y030707_reordered.txt",reordered);
	}

	/**
	 * Reads the polycistron table written by identifyPolycistrons with maxDist 50000 and returns
	 * one list of miRNA names per row. mir2poly receives each name's position in that list. Rows
	 * before firstClustersIgnored are skipped without being counted, so every value in mir2poly
	 * indexes the returned list.
	 */
	AbstractList<AbstractList<String>> loadMir2Poly(Map<String,Integer> mir2poly, int firstClustersIgnored) throws IOException
	{
		String[][] table = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/mirna_poly_50000.txt",true);
		
		int firstMiRNACol=-1;				
		// getLatestTableHeader reports the header of the table read just before, so this call must
		// directly follow readStringTable. The last column titled miRNAs marks where names start;
		// without such a column the index stays -1 and the inner loop throws.
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		for(int k=0; k<headerToks.length; k++)
			if(headerToks[k].equals("miRNAs"))
				firstMiRNACol=k;
		
		int count=0;
		AbstractList<AbstractList<String>> polys = new ArrayList<AbstractList<String>>();
		for(int k=0; k<table.length; k++)
		{	
			if(k<firstClustersIgnored) continue; 
			AbstractList<String> poly = new ArrayList<String>();
			for(int j=firstMiRNACol; j<table[k].length; j++)
			{
				String mir=table[k][j];
				poly.add(mir);
				// A name appearing in several rows keeps the last row's index.
				mir2poly.put(mir, count);					
			}
			count++;
			polys.add(poly);
		}
		
		return polys;
	}
	
	
	/**
	 * For each miRNA and host RefSeq in the hosts table, writes the Spearman correlation between
	 * the miRNA profile and the host's mRNA profile. For non-SMALL datasets it then adds a
	 * per-polycistron summary of those correlations. With SMALL the host is a row of the
	 * RefSeq-keyed matrix; otherwise its probes come from refseq2illumina, their profiles are
	 * averaged, and per-probe correlations are listed in brackets.
	 */
	public void analyzeMiRNAHostCorrelation() throws IOException
	{

		Map<String,Integer> mir2poly = new HashMap<String,Integer>();
		AbstractList<AbstractList<String>> polys = this.loadMir2Poly(mir2poly,0);
		
		String[][] table = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/mirna_Hosts.txt",true);
	
		loadMIRNAExpression(true,false,-100,true);		
		mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		if(dataset.equals(CurrentDataset.SMALL))
		{	
			this.loadDataSimple(getRoot()+"expression/hsa/miRNA/mRNA_by_RefSeq.txt",mRNA,true,MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
			standardize(mRNA);
		}
		else
		{	
			this.loadMRNAExpression(true, true, false, 200);
			this.loadRefSeq2Illumina();
		}
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);
		Map<Integer, Set<String>> poly2RefSeqs = new TreeMap<Integer,Set<String>>();
		Map<Integer, AbstractList<Float>> poly2Corrs = new TreeMap<Integer,AbstractList<Float>>();
		
		// Built over miRNA but used only through getCorrelation on explicit vectors, with mRNA
		// profiles as the second argument.
		SimpleCorrelationAnalysis spearman = new SimpleCorrelationAnalysis(miRNA,CorrelationType.SPEARMAN_CORR);
		
		BufferedWriter bw = OutputUtilities.openOutput(getRoot()+"expression/hsa/miRNA/mirna_host_corr.txt");
		bw.write("miRNA\tRefSeq\tProbes\tCorrelation\n");
		
		for(int k=0; k<table.length; k++)
		{
			String mirna = table[k][0].trim().toLowerCase();
			bw.write(mirna+"\t");
			
			int ind1 = miRNA.getProbeIndex(mirna);
			// Every hosts row writes the miRNA name first and ends with either the results or a
			// reason such as miRNA not measured.
			if(ind1==-1)
			{
				bw.write("miRNA not measured\n");
				continue;
			}
			
			float[] prof1 = miRNA.getDataRow(ind1);
			
			String refseq = table[k][1].trim();
			bw.write(refseq+"\t");
			float[] prof2=null;
			
			
			if(dataset.equals(CurrentDataset.SMALL))
			{
				int ind2 = mRNA.getProbeIndex(refseq);
				if(ind2!=-1)
				{
					prof2 = mRNA.getDataRow(ind2);
					bw.write("1\t");
					float corr = spearman.getCorrelation(prof1, prof2);
					bw.write(corr+"\n");
				}
				else 
					bw.write("RefSeq not measured/absent\n");
			}
			else
			{
				Set<String> illumina = new HashSet<String>();
				illumina = this.refseq2illumina.get(refseq);				
				
				if(illumina!=null)
				{
					bw.write(illumina.size()+"\t");
					// The profile is averaged over all probes of the RefSeq. These probes were
					// measured in mRNA when loadRefSeq2Illumina built the maps, since it skips
					// unmeasured ones.
					prof2 = mda.getAverageProfile(illumina);
					float corr = spearman.getCorrelation(prof1, prof2);
					bw.write(corr+"\t");
					
					if(mir2poly.get((mirna))!=null)
					{
						Integer poly = mir2poly.get((mirna));
						// Correlations are grouped by the miRNA's polycistron index from
						// loadMir2Poly. A host RefSeq appears once per polycistron in the set, but
						// its correlation is appended once per hosts row.
						if(poly2RefSeqs.get(poly)==null)
						{
							poly2RefSeqs.put(poly,new HashSet<String>());
							poly2Corrs.put(poly,new ArrayList<Float>());
						}
						(poly2RefSeqs.get(poly)).add(refseq);
						poly2Corrs.get(poly).add(corr);
					}
					bw.write("[");
					for(String il : illumina)
					{
						corr = spearman.getCorrelation(prof1, mRNA.getDataRow(mRNA.getProbeIndex(il)));
						bw.write(corr+";");	
					}
					bw.write("]\t");
					bw.write("\n");
				}
				else bw.write("RefSeq not measured\n");
			}
		}
		
		bw.write("Polycistron\tmiRNA\tRefSeqs\tAverage correlation\tMinimum correlation\tMaximum correlation\n");
		for(Integer poly : poly2RefSeqs.keySet())
		{
			Set<String> refseqs = poly2RefSeqs.get(poly);
			bw.write(poly+"\t");
			for(String mir : polys.get(poly))
				bw.write(mir+";");
			bw.write("\t");
			for(String refseq : refseqs )
				bw.write(refseq+";");
			bw.write("\t");
			float[]vals = new float[poly2Corrs.get(poly).size()];
			int count=0;
			for(Float corr : poly2Corrs.get(poly))
				vals[count++]=corr;
			// Average, minimum and maximum over every correlation collected for that polycistron,
			// one per hosts row that reached it.
			bw.write(VecCalc.average(vals)+"\t"+VecCalc.getMin(vals)+"\t"+VecCalc.getMax(vals)+"\n");
		}
		
		
		bw.close();
	}
	
	
	public void analyzeCooccurence() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor PairwiseAlignment() is undefined\n\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n");
	}
	
	
	/**
	 * Pairs every transcript row with every positioned miRNA lying strictly inside it on the same
	 * chromosome and strand. For each pair it writes whether the miRNA sits inside an exon,
	 * between two exons or across a boundary, the exon or intron number, and whether it lies
	 * before the CDS start, after the CDS end or between them. The output is the miRNA_Hosts.txt
	 * file that analyzeAbundanceOfPolycistronsOrIntrons reads.
	 */
	public void identifyMiRNAWithinRefseqs() throws IOException
	{
		loadMIRNAExpression(true,false,-100,true);		
		Map<String, GenePositionInfo> mirPoses = this.loadMiRNAPositions();
		
		BufferedWriter bw = OutputUtilities.openOutput(getRoot()+"annotation/hsa/miRNA/miRNA_Hosts.txt");		
		bw.write("miRNA\tRefSeq\tName\tTotal introns\tIntron/Exon\t5' UTR/3' UTR/CDS\tIntron/Exon number\n");

		String[][] refseqTable = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/miRNAWithinRefseqs.txt",true);
		
		for(int k=0; k<refseqTable.length; k++)
		{
			int txStart = Integer.parseInt(refseqTable[k][3]);
			int txEnd = Integer.parseInt(refseqTable[k][4]);
			String chrom = refseqTable[k][1];

			for(String mir : mirPoses.keySet())
			{
				GenePositionInfo pos = mirPoses.get(mir);
		
				char orient = refseqTable[k][2].charAt(0);				
				if(pos.getStart()>txStart && pos.getEnd()<txEnd && chrom.equals(pos.getChromosome()) && orient==pos.getOrientation()) 
				{	
					int cdsStart=Integer.parseInt(refseqTable[k][5]);
					int cdsEnd=Integer.parseInt(refseqTable[k][6]);
					
					// Exon lists are comma-separated and may be quoted. Quotes are removed, and
					// String.split drops a trailing empty field, so a list ending in a comma still
					// gives one token per exon.
					String[] exonStartToks = refseqTable[k][8].replaceAll("\"", "").split(",");
					String[] exonEndToks = refseqTable[k][9].replaceAll("\"", "").split(",");
					String isExon="Boundary";
					int exonIntronCount=-1;
					int prevExonEnd=-1;
					// Example: exon starts 100,300 and ends 200,400 with a miRNA at 220 to 250.
					// Exon 0 does not contain it; at exon 1, 220>200 and 250<300, so it is Intron
					// 1. A miRNA strictly inside exon 0 would be Exon 1, and one matching no test
					// stays Boundary with count -1.
					for(int exonCount=0; exonCount<exonStartToks.length; exonCount++)
					{
						int exonStart=Integer.parseInt(exonStartToks[exonCount]);
						int exonEnd=Integer.parseInt(exonEndToks[exonCount]);
						
						if(pos.getStart()>exonStart && pos.getEnd()<exonEnd) 
						{
							isExon="Exon";
							exonIntronCount=exonCount+1;
							break;
						}
						else if(exonCount>0 && (pos.getStart()>prevExonEnd && pos.getEnd()<exonStart)) 
						{
							isExon="Intron";
							exonIntronCount=exonCount;
							break;
						}
						prevExonEnd=exonEnd;
						
					}
	
					String posType="-";
					// The tests are strict comparisons on the table's genomic coordinates, so a
					// miRNA touching a CDS edge counts as CDS.
					if(pos.getEnd()<cdsStart)
						posType="5' UTR";
					else if(pos.getStart()>cdsEnd)
						posType="3' UTR";
					else
						posType="CDS";
					
					// The Name column is always written as -.
					bw.write(mir+"\t"+refseqTable[k][0]+"\t-\t"+refseqTable[k][7]+"\t"+isExon+"\t"+posType+"\t"+exonIntronCount+"\n");
				}
			}
		}		
		bw.close();		
	}
	
	
	/**
	 * Same host detection as identifyMiRNAWithinRefseqs, but positions come from mirna_2006.txt
	 * and transcripts from refseq_2006.txt, both in the working directory, with every transcript
	 * column shifted one to the right. No CDS type is written, and each hit also gets its exon or
	 * intron number divided by the exon count.
	 */
	public void Ex2IdentifyMiRNAWithinRefseqs() throws IOException
	{
		Map<String, GenePositionInfo> mirPoses = new HashMap<String,GenePositionInfo>();
		String[][] table = OutputUtilities.readStringTable("mirna_2006.txt",true);
		
		for(int k=0; k<table.length; k++)
			mirPoses.put(table[k][4], new GenePositionInfo(table[k][1],Integer.parseInt(table[k][2]),Integer.parseInt(table[k][3]),table[k][6].charAt(0)));

		BufferedWriter bw = OutputUtilities.openOutput("ex2_hosts.txt");		
		bw.write("miRNA\tRefSeq\tType\tCount\tTotal introns\tRelative\n");

		
		String[][] refseqTable = OutputUtilities.readStringTable("refseq_2006.txt",true);
		
		for(int k=0; k<refseqTable.length; k++)
		{
			int txStart = Integer.parseInt(refseqTable[k][4]);
			int txEnd = Integer.parseInt(refseqTable[k][5]);
			String chrom = refseqTable[k][2];

			for(String mir : mirPoses.keySet())
			{
				GenePositionInfo pos = mirPoses.get(mir);
		
				char orient = refseqTable[k][3].charAt(0);				
				if(pos.getStart()>txStart && pos.getEnd()<txEnd && chrom.equals(pos.getChromosome()) && orient==pos.getOrientation()) 
				{	
					String[] exonStartToks = refseqTable[k][9].replaceAll("\"", "").split(",");
					String[] exonEndToks = refseqTable[k][10].replaceAll("\"", "").split(",");
					String type="Boundary";
					int exonIntronCount=-1;
					int prevExonEnd=-1;
					for(int exonCount=0; exonCount<exonStartToks.length; exonCount++)
					{
						int exonStart=Integer.parseInt(exonStartToks[exonCount]);
						int exonEnd=Integer.parseInt(exonEndToks[exonCount]);
						
						if(pos.getStart()>exonStart && pos.getEnd()<exonEnd) 
						{
							type="Exon";
							exonIntronCount=exonCount+1;
							break;
						}
						else if(exonCount>0 && (pos.getStart()>prevExonEnd && pos.getEnd()<exonStart)) 
						{
							type="Intron";
							exonIntronCount=exonCount;
							break;
						}
						prevExonEnd=exonEnd;						
					}
					// Intron 1 of a 4-exon transcript gives 0.25, while a Boundary hit gives -1
					// divided by the count, a negative value.
					float relPos=(float)exonIntronCount/exonStartToks.length;
					
					bw.write(mir+"\t"+refseqTable[k][1]+"\t"+type+"\t"+exonIntronCount+"\t"+exonStartToks.length+"\t"+relPos+"\n");
				}
			}
		}
		
		bw.close();
	}
	
	
	public Map<String,GenePositionInfo> loadMiRNAPositions() throws IOException 
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, AbstractList<String>, MirFamiliesDB) is undefined\n");
	}				
	
	
	
	
	/**
	 * Groups miRNAs into polycistrons: same chromosome and strand, with a gap under 50000 to any
	 * member already in a group. Rows with a repeated name or an already used position are
	 * reported to stderr and skipped. Each miRNA joins the first group holding such a member or
	 * starts a new group; groups are never merged afterwards, so the result depends on the HashMap
	 * iteration order of names. Output to ex2_poly.txt gives size, span per member, chromosome,
	 * span, strand and the names.
	 */
	public void Ex2IdentifyPolycistrons() throws IOException
	{
		Map<String, GenePositionInfo> mirPoses = new HashMap<String,GenePositionInfo>();
		// TreeSet detects a repeated position through GenePositionInfo's ordering, not through
		// equals.
		Set<GenePositionInfo> posesUsed = new TreeSet<GenePositionInfo>();		
		String[][] table = OutputUtilities.readStringTable("mirna_2006.txt",true);
		
		for(int k=0; k<table.length; k++)
		{
			String mir = table[k][4];
			if(mirPoses.containsKey(mir))
			{
				System.err.println("Repeated "+mir);
				continue;
			}
				
			GenePositionInfo pos = new GenePositionInfo(table[k][1],Integer.parseInt(table[k][2]),Integer.parseInt(table[k][3]),table[k][6].charAt(0));
			
			if(posesUsed.contains(pos))
			{
				System.err.println("Repeated position "+pos);
				continue;
			}
			
			mirPoses.put(mir, pos);
			posesUsed.add(pos);
				
		}

		
		AbstractList<Set<String>> out = new ArrayList<Set<String>>();
		ArrayList<String> miRNAList = new ArrayList<String>(mirPoses.keySet());
		for(int i=0; i<miRNAList.size(); i++)
		{
			boolean found=false;
			String mirna1 = miRNAList.get(i);
			GenePositionInfo pos1 = mirPoses.get(mirna1);
			
			for(int j=0; j<out.size(); j++)
			{
				for(String mirna2 : out.get(j))
				{
					GenePositionInfo pos2 = mirPoses.get(mirna2);
					long dist=Integer.MAX_VALUE;
					// Gap between the two intervals, measured from the one that starts first: an
					// end at 1000 and a next start at 30000 give 29000. Overlapping intervals give
					// a negative gap, which also passes the under-50000 test.
					if(pos1.getStart()<pos2.getStart())
					{	
						dist = pos2.getStart()-pos1.getEnd();						
					}
					else
					{
						dist = pos1.getStart()-pos2.getEnd();
					}
					if(pos1.getChromosome().equals(pos2.getChromosome()) && pos1.getOrientation()==pos2.getOrientation() && (dist<50000))
					{	
						out.get(j).add(mirna1);
						found=true;
						break;
					}
						
					
				}	
				if(found) break;
			}
			
			if(!found)
			{	
				TreeSet<String> set = new TreeSet<String>();
				set.add(mirna1);
				out.add(set);
			}
		}

		BufferedWriter bw = OutputUtilities.openOutput("ex2_poly.txt");		
		bw.write("Size\tAvDist\tChrom\tStart\tEnd\tStrand\tNames\n");
		for(int k=0; k<out.size(); k++)
		{
			Set<String> set = out.get(k);
			
			long minStart=Integer.MAX_VALUE;
			long maxEnd=Integer.MIN_VALUE;
			String chr=null;
			char orient='?';
			int[] starts = new int[out.get(k).size()];
			int count=0;
			AbstractList<String> list = new ArrayList<String>();
			for(String mirna : out.get(k))
			{
				GenePositionInfo pos = mirPoses.get(mirna);
				chr = pos.getChromosome();
				orient = pos.getOrientation();
				if(pos.getStart()<minStart) minStart=pos.getStart();
				if(pos.getEnd()>maxEnd) maxEnd=pos.getEnd();
				starts[count++]=(int) pos.getStart();
				list.add(mirna);
			}
		
			int[] startRanks = VecCalc.sortWithRanks(starts);
			// Span divided by member count: starts 1000 and 31000, with the later one ending at
			// 31100, give (31100-1000)/2 = 15050 for a 2-member group.
			float avDist = (float)(maxEnd-minStart)/set.size();
			bw.write(set.size()+"\t"+avDist+"\t"+chr+"\t"+minStart+"\t"+maxEnd+"\t"+orient);
			// Names are written in the order given by startRanks over the start positions.
			for(int j=0; j<list.size(); j++)
				bw.write("\t"+list.get(startRanks[j]));				
			bw.write("\n");
		}
		
		bw.close();
	}
	
	
	/**
	 * Same greedy grouping as Ex2IdentifyPolycistrons, with maxDist as the gap limit, no strand
	 * check and positions from loadMiRNAPositions. Groups are written largest first with span,
	 * average spacing, mean Pearson and median-normalized-distance similarity of their expression,
	 * and median expression per series. For the LARGE dataset with a ModuleSet given, it also
	 * writes how many members fall in any module and the fraction in each. It reloads the miRNA
	 * field unstandardized with minSig -100.
	 */
	public void identifyPolycistrons(ModuleSet sm, int maxDist) throws IOException
	{
		loadMIRNAExpression(true,false,-100,false);		
		Map<String, GenePositionInfo> mirPoses = this.loadMiRNAPositions();
		
		AbstractList<SortedSet<String>> out = new ArrayList<SortedSet<String>>();
		ArrayList<String> miRNAList = new ArrayList<String>(mirPoses.keySet());
		for(int i=0; i<miRNAList.size(); i++)
		{
			boolean found=false;
			String mirna1 = miRNAList.get(i);
			GenePositionInfo pos1 = mirPoses.get(mirna1);
			
			for(int j=0; j<out.size(); j++)
			{
				for(String mirna2 : out.get(j))
				{
					GenePositionInfo pos2 = mirPoses.get(mirna2);
					long dist=Integer.MAX_VALUE;
					if(pos1.getStart()<pos2.getStart())
					{	
						dist = pos2.getStart()-pos1.getEnd();						
					}
					else
					{
						dist = pos1.getStart()-pos2.getEnd();
					}
					if(pos1.getChromosome().equals(pos2.getChromosome()) && dist<maxDist)
					{	
						out.get(j).add(mirna1);
						found=true;
						break;
					}
						
					
				}	
				if(found) break;
			}
			
			if(!found)
			{	
				TreeSet<String> set = new TreeSet<String>();
				set.add(mirna1);
				out.add(set);
			}
		}

		int[] sizes = new int[out.size()];
		for(int k=0; k<out.size(); k++) sizes[k]=out.get(k).size();
		int[] ranks = VecCalc.sortWithRanks(sizes);
		
		String[][] characteristics = null;
		// Characteristics rows must match the miRNA conditions. serList keeps each series once, in
		// first-appearance order, and fixes the order of the median columns.
		if(dataset.equals(CurrentDataset.SMALL))
			characteristics = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/y030707_characteristics.txt", true);
		else
		{
			characteristics = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/novel_characteristics.txt", true);			
		}
		String[] series = new String[characteristics.length];
		ArrayList<String> serList = new ArrayList<String>();
		for(int k=0; k<characteristics.length; k++)
		{
			series[k]=characteristics[k][1];
			if(!serList.contains(series[k]))
				serList.add(series[k]);
		}

		Map<String,String> miRNA2Cluster = new HashMap<String,String>();
		TreeMap<String,Set<String>> clusters = new TreeMap<String,Set<String>>();
		// Module membership is gathered only for LARGE with a non-null sm; otherwise there are no
		// per-cluster columns and the in-any count is 0.
		if(dataset.equals(CurrentDataset.LARGE))
		{	
			TranslationUtilities.loadMapping(getRoot()+"expression/hsa/miRNA/IDconversion_filtered_common_noCHME.txt");		
			if(sm!=null)
			{
				for(Module module : sm.getModules())
				{	
					String cluster=module.getTitle();
					for(String mir : module.getNodeIdentifiers())
					{
						miRNA2Cluster.put(mir, cluster);
						if(!clusters.containsKey(cluster))
							clusters.put(cluster,new HashSet<String>());
						clusters.get(cluster).add(mir);
					}
				}
			}
		}
		
		this.miRNA.setConditionSeries(series);
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(this.miRNA); 
		AbstractScoreEvaluator[] avEvals = new AbstractScoreEvaluator[serList.size()];
		for(int k=0; k<serList.size(); k++)
			avEvals[k]=new MedianEvaluator(mda.getAverageColumnMap(serList.get(k)));

		SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(miRNA,CorrelationType.PEARSON_CORRELATION);
		SimpleCorrelationAnalysis medianNorm = new SimpleCorrelationAnalysis(miRNA,CorrelationType.MEDIAN_NORMALIZED_EUCLIDEAN_DISTANCE);
		
		BufferedWriter bw = OutputUtilities.openOutput(getRoot()+"annotation/hsa/miRNA/mirna_poly_"+maxDist+".txt");		
		bw.write("Chromosome\tStart\tEnd\tSize\tAverage distance\tExpression Pearson\tExpression median normalized distance");
		for(int l=0; l<avEvals.length; l++)
			bw.write("\t"+serList.get(l)+" median");
		
		bw.write("\tTotal in any cluster");
		for(String cluster : clusters.keySet())
			bw.write("\tIn cluster "+cluster);
		
		bw.write("\tAverage seed similarity\tmiRNAs\n");
		// Walks the ranks from sortWithRanks on the group sizes backwards, so the largest groups
		// are written first.
		for(int k=ranks.length-1; k>=0; k--)
		{
			SortedSet<String> set = out.get(ranks[k]);
			
			long minStart=Long.MAX_VALUE;
			long maxEnd=Long.MIN_VALUE;
			String chr=null;
			int[] starts = new int[out.get(ranks[k]).size()];
			int count=0;
			AbstractList<String> list = new ArrayList<String>();
			for(String mirna : out.get(ranks[k]))
			{
				GenePositionInfo pos = mirPoses.get(mirna);
				chr = pos.getChromosome();
				if(pos.getStart()<minStart) minStart=pos.getStart();
				if(pos.getEnd()>maxEnd) maxEnd=pos.getEnd();
				starts[count++]=(int) pos.getStart();
				list.add(mirna);
			}
		
			int[] startRanks = VecCalc.sortWithRanks(starts);
			float avDist = (float)(maxEnd-minStart)/set.size();
			float pearsonCorr = pearson.getAverageSimilarity(list);
			float medianCorr = medianNorm.getAverageSimilarity(list);

			bw.write(chr+"\t"+minStart+"\t"+maxEnd+"\t"+set.size()+"\t"+avDist+"\t"+pearsonCorr+"\t"+medianCorr);
			for(int l=0; l<avEvals.length; l++)
				bw.write("\t"+avEvals[l].evaluate(set));			
			int inAnyCluster = CollectionUtil.sizeOverlap(set, miRNA2Cluster.keySet());
			bw.write("\t"+inAnyCluster);
			for(String cluster : clusters.keySet())
			{
				Set<String> clusterGenes = clusters.get(cluster);
				// A group with no member in any module divides 0 by 0, so each of its fractions
				// prints NaN.
				float frac = (float)CollectionUtil.sizeOverlap(set, clusterGenes)/inAnyCluster;
				bw.write("\t"+frac);
			}
			// This tab leaves the Average seed similarity column empty, so the first name lands
			// under the miRNAs header that loadMir2Poly and
			// analyzeAbundanceOfPolycistronsOrIntrons look for.
			bw.write("\t");
			
			for(int j=0; j<list.size(); j++)
				bw.write("\t"+list.get(startRanks[j]));				
			bw.write("\n");

		}	
		bw.close();
		
	}
	
	public float computeAverageSeedSimilarity(Set<String> set) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor PairwiseAlignment() is undefined\n\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n");
	}
	
	
	
	/**
	 * Shows each row of mirna_poly_50000.txt as a module of its miRNA names, taken from column 11
	 * onward. The viewer runs over the reordered miRNA matrix with the miRNA IDs as background.
	 * physicalIM is replaced by an empty map that the modules fill, and every module is titled k.
	 */
	public void displayPolycistrons() throws IOException
	{
		physicalIM = new InteractionMap("-");

		miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		this.loadDataSimple(getRoot()+"expression/hsa/miRNA/y030707_reordered.txt",miRNA,true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		ModuleSet sm = new ModuleSet("Polycistrons");
		String[][] table = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/mirna_poly_50000.txt",true);
		for(int k=0; k<table.length; k++)
		{
			Module module = new Module("k",this.physicalIM);
			for(int j=11; j<table[k].length; j++)
			{
				module.addNode((physicalIM.getOrAddInteractor(table[k][j])));
			}
			sm.addModule(module);
		}	
		
		Set<String> bgSet = miRNA.getProbeIdsSet();
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},physicalIM,miRNA,species,domain,null,null,null,bgSet);
		applic.startViewer();
	}
	

	public void analyzeSequenceProximityStrengths(int maxDist) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor PairwiseAlignment() is undefined\n\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n");
	}
	
	
	/**
	 * For each module, counts members that are polycistronic, meaning in a table row whose size
	 * exceeds 1, and members that have a host transcript. Each count is written with its expected
	 * value and a hypergeometric p-value. All miRNAs are first restricted to those with positions
	 * that appear on the chip list. Here mir2poly maps a name to its polycistron size from column
	 * 3, not to an index.
	 */
	public void analyzeAbundanceOfPolycistronsOrIntrons(ModuleSet sm) throws IOException
	{	
		String[][] polyTable = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/mirna_poly_50000.txt",true);
		HashMap<String,Integer> mir2poly = new HashMap<String,Integer>();
		HashSet<String> polyMiRNA = new HashSet<String>();
	
		int firstMiRNACol=-1;				
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		for(int k=0; k<headerToks.length; k++)
			if(headerToks[k].equals("miRNAs"))
				firstMiRNACol=k;
		
		for(int k=0; k<polyTable.length; k++)
		{
			
			int size = Integer.parseInt(polyTable[k][3]);
			
			for(int j=firstMiRNACol; j<polyTable[k].length; j++)
			{
				mir2poly.put(polyTable[k][j].toLowerCase(), size);
				if(size>1)
					polyMiRNA.add(polyTable[k][j].toLowerCase());
			}
		}
		
		this.loadMIRNAExpression(true, false, -100, true);
		Set<String> temp = this.loadMiRNAPositions().keySet();
		
		TreeSet<String> miRNAWithPositions = new TreeSet<String>();
		for(String id : temp)
			miRNAWithPositions.add(id.toLowerCase());
		
		Set<String> onchip = new HashSet<String>(OutputUtilities.readIds(getRoot()+"annotation/hsa/miRNA/mirna_on_chip.txt"));
		CollectionUtil.getSubtraction(miRNAWithPositions, onchip);
		miRNAWithPositions.retainAll(onchip);
		
		mir2poly.keySet().retainAll(miRNAWithPositions);
		polyMiRNA.retainAll(miRNAWithPositions);
	
		String[][] hostTable = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/miRNA_Hosts.txt",true);
		HashMap<String,String> mir2host = new HashMap<String,String>();
		for(int k=0; k<hostTable.length; k++)
			mir2host.put(hostTable[k][0].toLowerCase(),hostTable[k][1].toLowerCase());
	
		BufferedWriter bw = OutputUtilities.openOutput(getRoot()+"annotation/hsa/miRNA/subset_poly_intron.txt");
		bw.write("Cluster\tTotal\tPolycistronic\tExpected\tp-value\tIntronic\tExpected\tp-value\n");
		for(Module module : sm.getModules())
		{	
			Collection<String> mirnaList = module.getNodeIdentifiers();
			// Module members are cut to positioned, on-chip names, which are lowercased, so module
			// IDs must be lowercased to match.
			mirnaList.retainAll(miRNAWithPositions);
			bw.write(module.getTitle()+"\t"+mirnaList.size()+"\t");
								
			int overlapPoly=CollectionUtil.sizeOverlap(mirnaList, polyMiRNA); 
			// The population is every retained miRNA from the polycistron table, successes are the
			// polycistronic ones, and draws are the module members. The tail is folded to at most
			// 0.5 and then turned into 1-(1-p)^2, so p 0.8 becomes 0.2 and then 1-0.64 = 0.36.
			double pPoly = TailProbs.probHyperGeometric(mir2poly.size(), polyMiRNA.size(), mirnaList.size(), overlapPoly);
			if(pPoly>0.5) pPoly=1.0-pPoly;
			pPoly = 1-Math.pow(1-pPoly, 2);
			
			// Expected count is module size times polycistronic over total: 10 members with 30
			// polycistronic out of 300 give 1.0.
			double expPoly=(float)mirnaList.size()*polyMiRNA.size()/mir2poly.size();
			
			bw.write(overlapPoly+"\t"+expPoly+"\t"+pPoly+"\t");
	
			int overlapIntron=CollectionUtil.sizeOverlap(mirnaList, mir2host.keySet()); 
			// Same test with host-gene miRNAs as successes, their count taken from every row of
			// the hosts table.
			double pIntron = TailProbs.probHyperGeometric(mir2poly.size(), mir2host.size(), mirnaList.size(), overlapIntron);
			if(pIntron>0.5) pIntron=1.0-pIntron;
			pIntron = 1-Math.pow(1-pIntron, 2);
			
			double expIntron=(float)mirnaList.size()*mir2host.size()/mir2poly.size();
			
			bw.write(overlapIntron+"\t"+expIntron+"\t"+pIntron+"\t");
			
			bw.write("\n");
			
		}
		bw.write("\n");
		bw.write("Total mirna: "+mir2poly.size()+"\n");
		bw.write("Total polycistronic: "+polyMiRNA.size()+"\n");
		bw.write("Total intronic: "+mir2host.size()+"\n");

		bw.close();
		
		
	}
	
	
	/**
	 * With prepare false, reads lists of RefSeqs with and without Alu hits from the working
	 * directory and groups the Alu RefSeqs by family. It then opens a viewer with modules for all
	 * Alu RefSeqs, each family with at least 10 members, and the up and down lists of ES, NSC and
	 * FMSC, with enrichments computed over the gene background.
	 */
	public void analyzeAlus() throws IOException
	{
		boolean prepare=false;
		
		if(prepare)
		{
			BufferedReader br = OutputUtilities.openInput("alus.txt");			
			Map<String,Set<GenePositionInfo>> aluMap = new HashMap<String,Set<GenePositionInfo>>();
			
			String line=br.readLine();
			for(;;)
			{
				line=br.readLine();
				if(line==null) break;
				
				String[] toks = line.split("\t");
				String chr = toks[5];
				if(!aluMap.containsKey(chr))
					aluMap.put(chr, new HashSet<GenePositionInfo>());
				int start=Integer.parseInt(toks[6]);
				int end=Integer.parseInt(toks[7]);
				
				GenePositionInfo gpi = new GenePositionInfo(toks[10],start,end,'-');
				aluMap.get(chr).add(gpi);
			}
		
			br.close();
			
			
			String[][] refseqTable = OutputUtilities.readStringTable("refseqs.txt",true);
			
			BufferedWriter refseqsWithAlu = OutputUtilities.openOutput("new_refseqsWithAlu.txt");
			BufferedWriter refseqsWithoutAlu = OutputUtilities.openOutput("new_refseqsWithoutAlu.txt");
			
			for(int k=0; k<refseqTable.length; k++)
			{
				if(k%1000==0) System.out.println(k+"/"+refseqTable.length);
				int txStart = Integer.parseInt(refseqTable[k][4]);
				int txEnd = Integer.parseInt(refseqTable[k][5]);
				
				char strand = refseqTable[k][3].charAt(0);
				int utrStart=-1;
				int utrEnd=-1;
				
				int cdsStart=Integer.parseInt(refseqTable[k][6]);
				int cdsEnd=Integer.parseInt(refseqTable[k][7]);
	
				String[] exonStartToks = refseqTable[k][9].replaceAll("\"", "").split(",");
				String[] exonEndToks = refseqTable[k][10].replaceAll("\"", "").split(",");

				if(strand=='+')
				{
					utrStart=cdsEnd;
					utrEnd=txEnd;
				}
				else
				{
					utrStart=txStart;
					utrEnd=cdsStart;
				}
				
				AbstractList<Integer> utrExonsStarts = new ArrayList<Integer>();
				AbstractList<Integer> utrExonsEnds = new ArrayList<Integer>();

				for(int l=0; l<exonStartToks.length; l++)
				{	
					int exonStart=Integer.parseInt(exonStartToks[l]);
					int exonEnd=Integer.parseInt(exonEndToks[l]);
					
					if(exonStart>=utrStart && exonStart<utrEnd)
					{
						utrExonsStarts.add(exonStart);
						utrExonsEnds.add(Math.min(exonEnd,utrEnd));
					}
					else if(exonStart<utrStart && exonEnd<utrEnd) 
					{
						utrExonsStarts.add(Math.max(exonStart,utrStart));
						utrExonsEnds.add(exonEnd);
					}	
				}

				String chrom = refseqTable[k][2];

				boolean hasAlu=false;
				Set<GenePositionInfo> chrAlus = aluMap.get(chrom);
				for(GenePositionInfo gpi : chrAlus)
				{
					for(int l=0; l<utrExonsStarts.size(); l++)
					{	
						int exonStart=utrExonsStarts.get(l);
						int exonEnd=utrExonsEnds.get(l);
						
						if(gpi.getStart()>=exonStart && gpi.getEnd()<=exonEnd) 
						{
							hasAlu=true;
							refseqsWithAlu.write(refseqTable[k][1]+"\t"+gpi.getChromosome()+"\t"+chrom+"\t"+utrStart+"\t"+utrEnd+"\n");
							break;
						}
					}
					if(hasAlu) break;
				}
				if(!hasAlu)
					refseqsWithoutAlu.write(refseqTable[k][1]+"\n");
			}
			
			refseqsWithAlu.close();
			refseqsWithoutAlu.close();
			
			return;			
		}
		
		
		AbstractList<String> noalu = OutputUtilities.readIds("refseqsWithoutAlu.txt");
		Map<String,Set<String>> families = new HashMap<String,Set<String>>();
		// No header row: column 0 is the RefSeq and column 1 the family, and a RefSeq listed under
		// several families counts in each.
		String[][] aluTable = OutputUtilities.readStringTable("refseqsWithAlu.txt",false);
		HashSet<String> alu = new HashSet<String>();
		
		for(int k=0; k<aluTable.length; k++)
		{
			String family = aluTable[k][1]; 
			if(!families.containsKey(family))
			{	
				families.put(family, new HashSet<String>());
			}
			families.get(family).add(aluTable[k][0]);
			alu.add(aluTable[k][0]);
		}
		
		
		mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		this.loadDataSimple(getRoot()+"expression/hsa/miRNA/mRNA_by_RefSeq.txt",mRNA,true,MissingValueEstimator.EstimationMethod.GENE_AVERAGE);
		
		
		Set<String> bgSet = CollectionUtil.getUnion(alu,noalu);
		Map<String,Set<String>> refseq2gene = TranslationUtilities.loadMultiMapping(getRoot()+"expression/hsa/miRNA/mRNA_refseq2gene.txt");

		// mRNA is limited to the RefSeqs in either list.
		mRNA = this.filterData(mRNA, bgSet);
		
		this.physicalIM = this.readInteractionMap("hsaIM_130307.bin");
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		paths = initHumanAnnotations(domain);
		
		// Lists are intersected with the RefSeq background here, before bgSet is translated to
		// gene IDs below; reversing that order would intersect RefSeqs with gene IDs.
		Collection<String> esUpList = CollectionUtil.getOverlap(bgSet,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_ES_up.txt"));	
		Collection<String> esDownList = CollectionUtil.getOverlap(bgSet,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_ES_down.txt"));	
		Collection<String> nscUpList = CollectionUtil.getOverlap(bgSet,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_NSC_up.txt"));	
		Collection<String> nscDownList = CollectionUtil.getOverlap(bgSet,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_NSC_down.txt"));	
		Collection<String> fscUpList = CollectionUtil.getOverlap(bgSet,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_FMSC_up.txt"));	
		Collection<String> fscDownList = CollectionUtil.getOverlap(bgSet,OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/mRNA_FMSC_down.txt"));	
		
		bgSet = TranslationUtilities.translateWithMulti(refseq2gene, bgSet);
		mRNA.setName("MRNA");
		
		ModuleSet sm = new ModuleSet();
		
		sm.addModule(new Module("Alu",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,alu)),"MRNA",new HashSet<String>(alu)));

		for(String family : families.keySet())
		{
			Set<String> familyGenes = families.get(family);
			// Families with fewer than 10 RefSeqs get no module.
			if(familyGenes.size()<10) continue;
			sm.addModule(new Module(family,this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,familyGenes)),"MRNA",familyGenes));
		}
		
		sm.addModule(new Module("ES up",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,esUpList)),"MRNA",new HashSet<String>(esUpList)));
		sm.addModule(new Module("ES down",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,esDownList)),"MRNA",new HashSet<String>(esDownList)));
		sm.addModule(new Module("NSC up",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,nscUpList)),"MRNA",new HashSet<String>(nscUpList)));
		sm.addModule(new Module("NSC down",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,nscDownList)),"MRNA",new HashSet<String>(nscDownList)));
		sm.addModule(new Module("FMSC up",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,fscUpList)),"MRNA",new HashSet<String>(fscUpList)));
		sm.addModule(new Module("FMSC down",this.physicalIM,physicalIM.getOrAddInteractors(TranslationUtilities.translateWithMulti(refseq2gene,fscDownList)),"MRNA",new HashSet<String>(fscDownList)));
		sm.computeEnrichments(this.paths, bgSet, null);
		
		physicalIM.obtainSymbols(domain);
		this.standardize(this.mRNA);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},physicalIM,mRNA,species,domain,paths,null,null,bgSet);
		applic.startViewer();				
	}
	
	
	/**
	 * Runs a pipeline over CLICK miRNA clusters. It sets species and domain, loads miRNA, reads
	 * the clusters into a new targetIM and renames its nodes to lowercased miRNA IDs, then runs
	 * identifyPolycistrons and analyzeAbundanceOfPolycistronsOrIntrons on them. After loading mRNA
	 * and probe-to-gene symbols, it writes unitedMat.txt with one averaged column per cell group.
	 */
	public void loadCLICKMiRNAClusters() throws IOException
	{
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);

		this.targetIM = new InteractionMap("-");
		
		loadMIRNAExpression(true,false,0,true);		
		ModuleSet sm = new ModuleSet("Click");
		// Cluster members are read as nodes of targetIM, so renaming them below changes the IDs
		// the modules report.
		sm.readClick(getRoot()+"expression/hsa/miRNA/novel_click.txt", targetIM);
	
		bgSet = miRNA.getProbeIdsSet();

		Map<String,String> mapping = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/miRNA/IDconversion_filtered_common_noCHME.txt");		
		for(Interactor n : targetIM.getNodes())
			targetIM.renameInteractor(n, mapping.get(n.getIdentifier()).toLowerCase().replace("star", "*"));
		
		// Both calls reload the miRNA field, so afterwards it holds the table parsed with minSig
		// -100 and standardized. The reordering below uses that matrix rather than the one loaded
		// above.
		this.identifyPolycistrons(sm, 50000);
		this.analyzeAbundanceOfPolycistronsOrIntrons(sm);
		
		// newFile is true and standardize false here; standardization follows once symbols are
		// set.
		loadMRNAExpression(false,true,false,200);
				
		Map<String,Set<String>> refseq2gene = TranslationUtilities.loadMultiMapping(getRoot()+"expression/hsa/miRNA/mRNA_refseq2gene.txt");						
		loadRefSeq2Illumina();		
		
		// Each measured probe takes the first gene found through its RefSeqs
		HashMap<String,String> illumina2gene = new HashMap<String,String>();	
		for(String il : this.illumina2refseq.keySet())
		{
			if(mRNA.getProbeIndex(il)==-1) continue;
			
			for(String refseq : this.illumina2refseq.get(il))
			{
				Set<String> gene=refseq2gene.get(refseq);
				if(gene==null) continue;
				// The first gene from the HashSet iterator is taken, so for a RefSeq with several
				// genes the chosen one is not fixed.
				illumina2gene.put(il, gene.iterator().next());
				break;
			}			
		}
		
		mRNA.obtainSymbols(illumina2gene);
		
		this.standardize(mRNA);
		
		System.out.println("Clustering miRNA...");
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(this.miRNA);

		System.out.println("Building mRNA distances...");
		mda = new MatrixDataAnalyzer(this.mRNA);
		System.out.println("Clustering mRNA...");
	
		System.out.println("Finished clustering!");

		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix tempMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		tempMiRNA.setConditionTitles(miRNA.getConditionTitles());
		tempMiRNA.setConditionSeries(miRNA.getConditionSeries());
		
		int[] order = new int[miRNA.sizeConditions()];
		AbstractList<String> orderedIds = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/order.txt");	
		
		// order.txt must list at least as many condition titles as miRNA has conditions. Each
		// title becomes the column index placed at that position, and an unknown title throws.
		for(int k=0; k<order.length; k++)
		{
			order[k]=miRNA.getConditionIndex(orderedIds.get(k));
			if(order[k]==-1)
				throw new IllegalStateException("Bogus order");
		}
		mdf.reorderConditions(miRNA, tempMiRNA, order);
		
		MatrixDataAnalyzer mda2 = new MatrixDataAnalyzer(tempMiRNA);
		
		// Fixed column groups: 0-4 ESC, 5-9 fNSC, 10-13 aNSC, 14-23 MSC, 24 BEWO, 25 JEG3. tempMiRNA
		// must therefore have at least 26 conditions in this order.
		int[] cols = new int[]{0,1,2,3,4};
		float[] avES = mda2.getAverageColumn(cols);
		float[] avFNSC = mda2.getAverageColumn(new int[]{5,6,7,8,9});
		float[] avANSC = mda2.getAverageColumn(new int[]{10,11,12,13});
		float[] avMSC = mda2.getAverageColumn(new int[]{14,15,16,17,18,19,20,21,22,23});
		float[] avBEWO = tempMiRNA.getDataColumn(24);
		float[] avJEG3 = tempMiRNA.getDataColumn(25);
		
		ExtendedDataMatrix unitedMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Rows are added with no values, and each condition is then appended as a whole column,
		// which relies on the averaged columns following miRNA's row order.
		for(int j=0; j<miRNA.sizeProbes(); j++)
			unitedMat.addRow(miRNA.getProbeId(j), miRNA.getProbeId(j), new float[0]);

		unitedMat.addCondition("ESC","",avES);
		unitedMat.addCondition("fNSC","",avFNSC);
		unitedMat.addCondition("aNSC","",avANSC);
		unitedMat.addCondition("MSC","",avMSC);
		unitedMat.addCondition("BEWO","",avBEWO);
		unitedMat.addCondition("JEG3","",avJEG3);
		
		this.writeDataTextFile("unitedMat.txt", unitedMat);
	
	}
	
	/**
	 * Prints a marker and writes arg into sessions/<arg>.testt.
	 */
	public void test(String arg) throws IOException
	{
		System.out.println("Testing!");
		BufferedWriter bw = OutputUtilities.openOutput("sessions/"+arg+".testt");
		bw.write(arg);
		bw.close();
		
	}
	

	/**
	 * Tests whether up-regulated, down-regulated or any differentially expressed miRNAs from the
	 * t-test table are enriched among polycistronic miRNAs. The background is the arrayed miRNAs
	 * found in the polycistron table, and polycistronic means the miRNA's row in that table lists
	 * more than one name.
	 */
	public void analyzePolycistronicEnrichment() throws IOException
	{
		HashMap<String,Integer> mir2poly = new HashMap<String,Integer>();
		AbstractList<AbstractList<String>> polys = this.loadMir2Poly(mir2poly,0);

		loadMIRNAExpression(true,false,0,false);
	
		AbstractList<String> upMiRNA = new ArrayList<String>();
		AbstractList<String> downMiRNA = new ArrayList<String>();
		
		String[][] diffTable = OutputUtilities.readStringTable(getRoot()+"expression/hsa/miRNA/070529_Avgbio2_ttest_FDR05_for Jordan_070617.txt",true);
		for(int k=0; k<diffTable.length; k++)
		{
			// Column 1 gives the ID, lowercased with _star replaced by *, and rows with an empty
			// ID are skipped. Column 5 is the t statistic: a negative value goes to down, zero or
			// positive to up.
			String id=diffTable[k][1].toLowerCase().replace("_star", "*");
			if(id.equals("")) continue;
			
			float t=Float.parseFloat(diffTable[k][5]);
			if(t<0)
				downMiRNA.add(id);
			else
				upMiRNA.add(id);
		}
	
		Set<String> bg = CollectionUtil.getOverlap(miRNA.getProbeIdsSet(),mir2poly.keySet());
		// Both lists are limited to the background: miRNAs on the array that appear in the
		// polycistron table.
		upMiRNA.retainAll(bg);
		downMiRNA.retainAll(bg);
		Set<String> poly = new HashSet<String>();
		for(String mir : mir2poly.keySet())
		{
			if(!miRNA.getProbeIdsSet().contains(mir)) continue;
			if(polys.get(mir2poly.get(mir)).size()>1)
				poly.add(mir);
		}
		
		System.out.println("Background size: "+bg.size());
		System.out.println("Polycistronic: "+poly.size());

		System.out.println("Up-regulated: "+upMiRNA.size());
		// The population is the background, successes the polycistronic miRNAs and draws the list;
		// for example, background 300 with 40 polycistronic, and 20 up of which 8 are
		// polycistronic.
		System.out.println("p-value: "+TailProbs.probHyperGeometric(bg.size(), poly.size(), upMiRNA.size(),CollectionUtil.sizeOverlap(poly,upMiRNA)));
		
		System.out.println("Down-regulated: "+downMiRNA.size());
		System.out.println("p-value: "+TailProbs.probHyperGeometric(bg.size(), poly.size(), downMiRNA.size(),CollectionUtil.sizeOverlap(poly,downMiRNA)));
	
		// The union counts once any ID listed as both up and down.
		Set<String> diff = CollectionUtil.getUnion(upMiRNA,downMiRNA);
		System.out.println("Differentially expressed: "+diff.size());
		System.out.println("p-value: "+TailProbs.probHyperGeometric(bg.size(), poly.size(), diff.size(),CollectionUtil.sizeOverlap(poly,diff)));
	
		
		
	}
	
	public void analyzeSpecificSeedEnrichment() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor PairwiseAlignment() is undefined\n\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n");
	}	

	
	
	public ModuleSet buildMiRNASeedGraph() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor PairwiseAlignment() is undefined\n\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	
	/**
	 * Prints each module's members, then for TARGETSCAN4_CONSERVED predictions builds one module
	 * per input module from the union of its miRNAs' targets on targetIM. Enrichment is computed
	 * against all predicted targets, using the human annotations plus four zebrafish target sets
	 * that are also written to Zebrafish.txt, and a viewer opens. domain, targetIM, miRNA and
	 * species must be set.
	 */
	public void analyzeCommonSeedTargets(ModuleSet sm) throws IOException
	{
		this.physicalIM = readInteractionMap("hsaIM_130307.bin");
		
		// bgSet is reset here and then holds all predicted targets, replacing any earlier
		// background.
		bgSet = new HashSet<String>();

		ModuleSet smTargets =new ModuleSet();
		
		for(Module module : sm.getModules())
		{	
			System.out.print("Cluster "+module.getTitle()+" : ");
			for(String mir : module.getNodeIdentifiers())
				System.out.print(" "+mir);
			System.out.println();
			
		}

		MiRNAUtilities.PredictionType[] preds = {MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED};		
		for(MiRNAUtilities.PredictionType pred : preds)
		{	
			System.out.println("#### "+pred.toString());
			MiRNATargetDB db = MiRNAUtilities.loadTargetsForGenes(pred, domain);

			bgSet.addAll(db.getTargets());
			
			for(Module module : sm.getModules())
			{
				int found=0;
				Set<String> allTargets = new HashSet<String>();
				Set<String> commonTargets = null;
				for(String mir : module.getNodeIdentifiers())
				{
					// miRNAs without predictions are skipped; found counts the rest and is printed
					// beside module.size().
					if(!db.containsMiRNA(mir)) continue;
					Set<String> targets = db.getTargets(mir);
					allTargets.addAll(targets);
					if(commonTargets==null)
						commonTargets=new HashSet<String>(targets);
					else
						commonTargets.retainAll(targets);
					found++;
				}

				System.out.println("Cluster "+module.getTitle()+"; "+found+" miRNAs with targets (out of "+module.size()+")");
				smTargets.addModule(new Module(pred.toString()+";"+module.getTitle()+" all targets",targetIM,targetIM.getOrAddInteractors(allTargets)));
			}	
		}

	
		Collection<String> zf2targets = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/Zebrafish_430/up2_hsa_genes.txt");
		Collection<String> zf15targets = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/Zebrafish_430/up1.5_hsa_genes.txt");
		Collection<String> zfConstargets = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/Zebrafish_430/upCons_hsa_genes.txt");
		Collection<String> zfAll = OutputUtilities.readIds(getRoot()+"expression/hsa/miRNA/Zebrafish_430/upAll_hsa_genes.txt");

		SimpleAnnotationDB zf = new SimpleAnnotationDB("Zebrafish mir-430"); 
		zf.addAnnotationSet(new SimpleAnnotationSet("2-fold up targets","2-fold up targets",new HashSet<String>(zf2targets)));
		zf.addAnnotationSet(new SimpleAnnotationSet("1.5-fold up targets","1.5-fold up targets",new HashSet<String>(zf15targets)));
		zf.addAnnotationSet(new SimpleAnnotationSet("all up targets","all up targets",new HashSet<String>(zfAll)));
		zf.addAnnotationSet(new SimpleAnnotationSet("conserved targets","conserved targets",new HashSet<String>(zfConstargets)));
		zf.writeTabDelimited(getRoot()+"annotation/hsa/miRNA/mRNA_sets/Zebrafish.txt");			

		paths = initHumanAnnotations(domain);
		paths.addDB(zf,true);
		smTargets.computeEnrichments(paths, bgSet, null);
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{smTargets},targetIM,miRNA,species,domain,paths,null,null,bgSet);
		applic.startViewer();
	}
	
    public void buildConsensusDendogram() throws IOException
    {
		throw new Error("Unresolved compilation problems: \n\tThe method setRanges(float, float, float) in the type SimilarityMatrixViewer is not applicable for the arguments (int, int)\n\tThe method setBaseline(float) is undefined for the type SimilarityMatrixViewer\n");
    }
	
}
