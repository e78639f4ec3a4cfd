/*
 * Builds human gene sets from expression data, 3' UTR seed-motif scans and microRNA target
 * predictions, tests them against annotation databases and opens them in a SubsetAnalyzer viewer.
 * The instance fields carry state between methods. operate fills species, domain, im, bgSet and
 * paths, and loadDobson, analyzeUTRLenths and the stem-cell loaders read these fields instead of
 * setting them, so they depend on an earlier setup call. prepareMajorList writes
 * major_targets.txt, and loadSets reads that table back by column position. main runs only
 * prepareMCFMatrix, which keeps its species, domain, map and annotations in locals and leaves the
 * fields unchanged.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingEntity;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.Direction;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.StatisticalTest;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.geneorder.DefaultAnnotatedGenomeLoader;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.BinnedEnrichmentAnalysis;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;
import edu.mitetix.compbio.stat.algo.SumEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Script class whose public methods are independent analyses, but several of them share the fields
 * below.
 */
public class hESCSeedClustersMRNAAnalysis extends ScriptBase
{
	/**
	 * Set by operate, prepareMajorList and loadSets; loadStemCellTFKnockOut and loadStemCellMatrix
	 * read it and get nothing useful while it is still null.
	 */
	Species species = null;
	/**
	 * Gene database used for symbol lookup and filtering; loadDobson calls
	 * domain.getAllIdentifiers(), so it must be loaded first.
	 */
	NCBIGeneDB domain = null;
	/**
	 * Background gene universe for enrichment; operate sets it to the expression matrix probe ids
	 * and analyzeUTRLenths restricts UTRs to it.
	 */
	Set<String> bgSet = null;
	/**
	 * Annotation databases loaded by operate via initHumanAnnotations; loadSets and
	 * prepareMCFMatrix use same-named locals instead.
	 */
	AnnotationDBManager paths = null;
	/**
	 * Interaction map shared by every Module that operate builds; the "-" argument is passed as
	 * given.
	 */
	InteractionMap im = null;
	public hESCSeedClustersMRNAAnalysis()
	{
	}
	
	/**
	 * Loads the Dobson matrix, maps probes to symbols through a conversion file and averages the
	 * profiles of probes that share a symbol. It then keeps rows in the domain, so domain must be
	 * loaded before this call.
	 */
	public ExtendedDataMatrix loadDobson() throws IOException
	{
		ExtendedDataMatrix dobson = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Dobson dataset");
		loadDataSimple(getRoot()+"expression/hsa/StemCells/Dobson04/Dobson04.txt", dobson, true, EstimationMethod.ZERO_ESTIMATION);
		dobson.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCells/Dobson04/conversion.txt"));
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		dobson = collapsor.collapseBySymbol(dobson);
		dobson = filterData(dobson, domain.getAllIdentifiers());
		// Condition series appear to be half-open column ranges: 0-5, 5-7, 7-14, 14-17 and 17-22
		// tile 22 columns with no overlap, giving PO 5, SO2 2, D1 7, D2 3 and D3 5 columns.
		dobson.setConditionSeries(0,5, "PO");
		dobson.setConditionSeries(5,7, "SO2");
		dobson.setConditionSeries(7,14, "D1");
		dobson.setConditionSeries(14,17, "D2");
		dobson.setConditionSeries(17,22, "D3");
		return dobson;
	}

	public void analyzeDobson(int i) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float) is undefined\n\tThe method getSingleSampleDifferentiallyExpressed(MatrixData, String, float) in the type TTestAnalysis is not applicable for the arguments (String)\n\tThe constructor TTestAnalysis(TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float) is undefined\n\tThe method getSingleSampleDifferentiallyExpressed(MatrixData, String, float) in the type TTestAnalysis is not applicable for the arguments (String)\n\tThe method analyzeRandomizedEnrichments(String, AnnotationDB[], ModuleSet, int, HashMap<String,String>, Set<String>) is undefined for the type hESCSeedClustersMRNAAnalysis\n");
	}

	public void analyzeSmaller(int i) throws IOException 
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe method analyzeRandomizedEnrichments(String, AnnotationDB[], ModuleSet, int, HashMap<String,String>, Set<String>) is undefined for the type hESCSeedClustersMRNAAnalysis\n");
	}
	
	/**
	 * Maps each Illumina probe in rawData to one RefSeq id by joining the thesaurus on its
	 * sequence column (index 9) with the hits file, which links column 2 to column 10. Probes
	 * absent from rawData, or whose sequence has no hits, get no entry.
	 */
	public static Map<String,String> loadIllumina2Refseq(ExtendedDataMatrix rawData) throws IOException
	{
		HashMap<String, Set<String>> refseq2illumina = new HashMap<String, Set<String>>();
		HashMap<String, Set<String>> illumina2refseq = new HashMap<String, Set<String>>();
		//Illumina thesaurus
		Map<String, Set<String>> seq2refseq = TranslationUtilities.loadMultiMapping(getRoot()+"annotation/Illumina/All-Human-Hits-on-Human-Illumina-Array.txt", "\t", 2, 10);
		String line;		
		BufferedReader br = OutputUtilities.openInput(getRoot()+"annotation/Illumina/Illumina thesaurus.txt", CompressionType.UNCOMPRESSED);
		// Reads the header line before the loop; the loop then reads again at its top, so the
		// header never reaches the split.
		line = br.readLine();
		while (line!=null)
		{
			line = br.readLine();
			if (line==null)
				break;
			String toks[] = line.split("\t");
			String illum = toks[1];
			if (rawData.getProbeIndex(illum)==-1)
				continue;
			// Assumes at least 10 tab-separated fields per data line; a shorter line raises
			// ArrayIndexOutOfBoundsException.
			String seq = toks[9];
			Set<String> refseqs = seq2refseq.get(seq);
			if (refseqs==null)
				continue;
			for (String refseq : refseqs)
			{
				CollectionUtil.addToMultiMap(refseq, toks[1], refseq2illumina);
				CollectionUtil.addToMultiMap(toks[1], refseq, illumina2refseq);
			}
		}
		br.close();
		//select one refseq per probe:
		Map<String, String> out = new HashMap<String, String>();
		// A probe hitting several RefSeqs keeps whichever one its set's iterator returns first, so
		// the choice depends on the set's iteration order rather than on any ranking.
		for (String illum : illumina2refseq.keySet())
			out.put(illum, illumina2refseq.get(illum).iterator().next());
		return out;
	}
	
	public void prepareData() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method collapseBySymbol(ExtendedDataMatrix) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, ExtendedDataMatrix)\n\tThe method writeData(String, MatrixData) in the type ExpressionFileWriter is not applicable for the arguments (String, ExtendedDataMatrix, boolean)\n");
	}
	
	/**
	 * Builds differential-expression modules for 12 series labelled "1" to "12" in a
	 * log-transformed matrix, runs enrichment against the human annotations and opens the viewer.
	 * Each module needs both a t-test hit (FDR 0.05) and a fold-change hit. randIters is not read
	 * here.
	 */
	public void operate(int randIters) throws IOException
	{
		im = new InteractionMap("-");
		
		species = TaxonomyUniverse.getHuman();
	    domain = new NCBIGeneDB(species, getRoot()+"annotation/hsa/Human.gene_info.gz");

	    ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
	    loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile_collapsed2.txt", expData, true, EstimationMethod.NO_ESTIMATION, true);
	    // thresholdLoggedRatio treats values as log2, via 2^a / 2^b, so the log transform must
	    // come before the tests; standardize is deferred until after them.
	    logTransform(expData);
	    ModuleSet sm = new ModuleSet("Diff. exp");
	    TTestAnalysis ttaUp = new TTestAnalysis(StatisticalTest.TTEST, MultipleTestingCorrection.FDR, Direction.UP_REGULATED);
	    TTestAnalysis ttaDown = new TTestAnalysis(StatisticalTest.TTEST, MultipleTestingCorrection.FDR, Direction.DOWN_REGULATED);
	    String ser1;
	    String[] otherSers;
	    // One-vs-rest pass: series i against the other 11. otherSers has exactly 11 slots because
	    // exactly one j equals i.
	    for (int i=1; i<=12; i++)
	    {
	    	ser1 = String.valueOf(i);
	    	otherSers = new String[11];
	    	int count = 0;
	    	for (int j=1; j<=12; j++)
	    		if (i!=j)
	    			otherSers[count++] = String.valueOf(j);		    
	    	// Up needs a ratio above 1.6 and down a ratio below 0.625, which is 1/1.6, so both
	    	// directions use the same 1.6-fold cutoff.
	    	Collection<String> up = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, new String[] {ser1}, otherSers, 0.05f), thresholdLoggedRatio(expData, new String[] {ser1},otherSers, 1.6, false));
	    	Collection<String> down = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, new String[] {ser1}, otherSers, 0.05f), thresholdLoggedRatio(expData, new String[] {ser1}, otherSers, 0.625, false));
	    	
	    	sm.addModule(new Module("Up "+i, im, im.getOrAddInteractors(up)));
	    	sm.addModule(new Module("Down "+i, im, im.getOrAddInteractors(down)));
	    	
	    	// j < i visits each unordered pair once, with i as the numerator. Together with the
	    	// one-vs-rest sets this gives 12*2 + 66*2 = 156 modules.
	    	for (int j=1; j<i; j++)
	    	{
	    		String ser2 = String.valueOf(j);
		    	up = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, ser1, ser2, 0.05f), thresholdLoggedRatio(expData, new String[] {ser1}, new String[] {ser2}, 1.6, false));
		    	down = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, ser1, ser2, 0.05f), thresholdLoggedRatio(expData, new String[] {ser1}, new String[] {ser2}, 0.625, false));
		    	
		    	sm.addModule(new Module("Up "+i+" vs "+j, im, im.getOrAddInteractors(up)));
		    	sm.addModule(new Module("Down "+i+" vs "+j, im, im.getOrAddInteractors(down)));	    		
	    	}	    	
	    }
	    // Standardizing after module selection changes only the values shown in the viewer, not
	    // which genes entered the modules.
	    standardize(expData);
	
	    expData.obtainSymbols(domain);
	    expData.makeConditionTitlesUnique();
	    // The background is every probe id left in the matrix, so enrichment is measured relative
	    // to measured genes.
	    bgSet = expData.getProbeIdsSet();
	    
	    paths = initHumanAnnotations(domain);

	    AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
	    AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
	    sms.add(sm);
	    // Each ModuleSet in sms is paired with a null weight manager at the same index.
	    cwms.add(null);
	    
	    for (ModuleSet sm1:sms)
	    	sm1.computeEnrichments(paths, bgSet, null);
	    
	    // im.obtainSymbols runs only after all modules are added, so interactors created by
	    // getOrAddInteractors above are covered.
	    im.obtainSymbols(domain);
	
	    ModuleSet[] smArr = new ModuleSet[sms.size()];
		sms.toArray(smArr);
		SubsetAnalyzer applic = new SubsetAnalyzer(smArr, im, expData, species, domain, paths, null, null, bgSet);
	    DefaultAnnotatedGenomeLoader dagl = new DefaultAnnotatedGenomeLoader();
		SysbioAnnotatedGenome annotatedGenome = dagl.load(species, domain);
		applic.setAnnotatedGenome(annotatedGenome);
		System.out.println("Starting MATISSE viewer...");
		applic.startViewer();
	}
	
	/**
	 * Returns Fisher's combined statistic, -2 times the sum of ln(p). Example: {0.5, 0.5} gives ln
	 * 0.5 = -0.693, sum -1.386, result 2.77. An empty array gives NaN. A single value is returned
	 * as the p-value itself, not as -2 ln p. A p of 0 gives ln = -infinity and a result of
	 * +infinity.
	 */
	public static float computeFisher(float[] pvals)
	{
		if (pvals.length==0)
			return Float.NaN;
		if (pvals.length==1)
			return pvals[0];
		float sum = 0;
		for (float pval : pvals)
			sum += Math.log(pval);
		float stat = -2*sum;
		return stat;
	}
	
	/**
	 * Reports median 3' UTR length per module, then for each target module tests whether each sm
	 * module holds more targets than expected from length-binned sequences, writing rows to
	 * temp.txt. Uses the bgSet field, so operate or another setter must run first.
	 */
	public void analyzeUTRLenths(ModuleSet sm, ModuleSet smTargets) throws IOException
	{
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		// The UTR file path is relative, so it resolves against the working directory, not
		// getRoot().
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		// Restricting to bgSet first means lengths, medians and bins cover only background genes.
		utrs3.retainSequences(bgSet);

		AbstractList<String> allRefseqs = new ArrayList<String>();
		Map<String, Float> utrLength = new HashMap<String, Float>();
		float len;
		for (BasicSequence seq : utrs3.getSequences())
		{
			len = seq.getSeq().length();
			utrLength.put(seq.getHeader(), len);
			allRefseqs.add(seq.getHeader());
		}
		MedianEvaluator medEval = new MedianEvaluator(utrLength);
		System.out.println("Overall average: "+medEval.evaluate(allRefseqs));
		for (Module is : sm.getModules())
			System.out.println("Average UTR length in "+is.getTitle()+":\t"+medEval.evaluate(is.getNodeIdentifiers()));
		
		
		// Each element of bins is a Set of sequence ids grouped by UTR length.
		// BinnedEnrichmentAnalysis uses them so that the expected count reflects the module's
		// length distribution.
		Set[] bins = utrs3.binSequencesByLength(40);
		BinnedEnrichmentAnalysis bea = new BinnedEnrichmentAnalysis();
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("Group\tTargets of\tp-value\tActual\tExpected\tAverage bin\n");
		float pval, expected, actual, ratio;		
		for (Module isTargets : smTargets.getModules())
		{
			Set<String> targetIds = isTargets.getNodeIdentifiers();
			// Indicator map, 1 for a target and 0 otherwise, so SumEvaluator over a module's ids
			// counts its targets. Example: 3 of a module's ids are targets, so actual is 3.
			Map<String, Float> map = new HashMap<String, Float>();
			for (String id : allRefseqs)
			{
				if (!bgSet.contains(id))
					continue;
				if (targetIds.contains(id))
					map.put(id, 1f);
				else
					map.put(id, 0f);
			}
			SumEvaluator hitAvEval = new SumEvaluator(map);
			
			for (Module is : sm.getModules())
			{
				Set<String> ids = is.getNodeIdentifiers();
				actual = hitAvEval.evaluate(ids);
				pval = bea.analyze(bins, hitAvEval, ids, 1000);
				expected = bea.getExpected();
				// If expected is 0, float division gives Infinity, or NaN when actual is also 0,
				// rather than an exception.
				ratio = actual / expected;
				String str = isTargets.getTitle()+"["+isTargets.size()+"]\t"+is.getTitle()+"["+is.size()+"]\t"+pval+"\t"+actual+"\t"+expected+"\t"+ratio+"\t" + bea.getAverageBin();
				System.out.println(str);
				bw.write(str+"\n");
			}			
		}
		
		bw.close();
	}
	
	/**
	 * Runs only the MCF7 overexpression analysis; the other entry points are reached only when
	 * called elsewhere.
	 */
	public static final void main(String[] args) throws IOException
	{
		hESCSeedClustersMRNAAnalysis script = new hESCSeedClustersMRNAAnalysis();
		script.prepareMCFMatrix();
	}
	
	/**
	 * Returns probe ids whose fold change 2^(av1-av0), between the averages over ser1 and ser2
	 * columns, passes thres: above it when thres >= 1, below it when thres <= 1. Example: av1 1.0
	 * and av0 0.2 give 2^0.8 = 1.74, which passes 1.6.
	 */
	public Set<String> thresholdLoggedRatio(ExtendedDataMatrix mat, String[] ser1, String[] ser2, double thres, boolean bothSides)
	{
		Set<String> out = new HashSet<String>();
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mat);
		float av1[] = mda.getAverageColumn(ser1);
		float av0[] = mda.getAverageColumn(ser2);
		double rat;
		for(int k = 0; k < mat.sizeProbes(); k++)
		{
			rat = Math.pow(2, av1[k]) / Math.pow(2, av0[k]);
			// With bothSides, ratios below 1 are inverted, so 0.5 becomes 2 and down-changes are
			// judged on the same scale as up-changes.
			if (bothSides && rat<1)
				rat = 1/rat;
			if (thres>=1)
			{
				if (rat>thres)
					out.add(mat.getProbeId(k));
			}
			// Not an else branch: with thres exactly 1 both blocks run, so every probe whose ratio
			// differs from 1 is added.
			if (thres<=1)
			{
				if (rat<thres)
					out.add(mat.getProbeId(k));				
			}
		}		
		return out;
	}
	
	/**
	 * Scans every 3' UTR for the 6-mer and writes one row per matching RefSeq to
	 * major_targets.txt. Each row gives gene id, name, UTR length, 6-mer hit count, Y/N target
	 * flags from three prediction sets, and 7-mer and 8-mer presence.
	 */
	public void prepareMajorList() throws IOException
	{
		species = TaxonomyUniverse.getHuman();
	    domain = loadHSADomain(species);
		
		String sixmer = "GCACTT";
		// Each longer motif contains the shorter one, 8-mer contains 7-mer contains 6-mer, so a
		// 7-mer or 8-mer match implies the 6-mer row exists.
		String sevenmer = "GCACTTT";
		String eightmer = "AGCACTTT";
		
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		
		MiRNATargetDB targetScanConserved = MiRNAUtilities.loadTargetsForRefseqs(MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED, domain);
		MiRNATargetDB targetScanNonConserved = MiRNAUtilities.loadTargetsForRefseqs(MiRNAUtilities.PredictionType.TARGETSCAN4_NONCONSERVED, domain);		
		MiRNATargetDB mirz = MiRNAUtilities.loadTargetsForRefseqs(MiRNAUtilities.PredictionType.MIRZ, domain);

		Map<String, String> refseq2gene = StandardIdentifierConversions.getConversion(species, IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE);
		int count;
		// The concatenation gives "major_targets.txt", the exact name loadSets reads back.
		BufferedWriter bw = OutputUtilities.openOutput("maj"+"or_targets.txt");
		// Column order is a contract with loadSets: five leading columns (indices 0-4), then Y/N
		// or "-" flag columns from index 5 on, in the same order as the writes below.
		bw.write("Refseq\tEntrezGene\tName\tUTR length\tHit count\tTargetScan miR-17-5p/20/93.mr/106/519.d\tTargetScan miR-291b-3p/519\tTargetScan miR-519e\tTargetScan miR-93.hd/291-3p/294/295/302/372/373/520\tTargetScan Non-conserved miR-17-5p/20/93.mr/106/519.d\tTargetScan Non-conserved miR-291b-3p/519\tTargetScan Non-conserved miR-519e\tTargetScan Non-conserved miR-93.hd/291-3p/294/295/302/372/373/520\tMIRZ 106b/20a\tMIRZ 520a-d/520d/372/520e/526b*\tMIRZ 302a-d\tMIRZ 17-5/93/20b/106a/519d\tMIRZ 372\t7mer\t8mer\t");
		bw.write("\n");
		GeneDBEntry vue;
		for (BasicSequence seq : utrs3.getSequences())
		{
			String str = seq.getSeq();
			// pos holds the first hit and seeds the counting loop, which runs only when contains()
			// is true, so pos is not -1 there.
			int pos = str.indexOf(sixmer);
			if (str.contains(sixmer))
			{
				String refseq = seq.getHeader();
				bw.write(refseq);
				String geneid = refseq2gene.get(refseq);

				// Missing conversions still fill the gene id and name columns with "-" so later
				// columns stay aligned.
				if (geneid!=null)
				{
					bw.write("\t"+geneid);

					vue = domain.getEntry(geneid);
					if (vue!=null)
						bw.write("\t"+vue.getName());
					else
						bw.write("\t-");
				}
				else
					bw.write("\t-\t-");
				bw.write("\t"+seq.getSeq().length());
				// Starting from pos+1 counts overlapping occurrences too. Example: "GCACTTGCACTT"
				// finds index 0, then 6, then -1, giving count 2.
				count = 1;
				while (pos!=-1)
				{
					pos = str.indexOf(sixmer, pos+1);
					if (pos!=-1)
						count++;
				}
				bw.write("\t"+count);
				
				
				// A RefSeq absent from a prediction set gets "-" in each of that set's columns,
				// which loadSets treats like "N" because it checks only for 'Y'.
				Set<String> targetScanMiRNAs;
				if (targetScanConserved.containsTarget(refseq))
				{
					targetScanMiRNAs = targetScanConserved.getMiRNAs(refseq);
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-17-5p")?"Y":"N"));
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-519c")?"Y":"N"));
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-519e")?"Y":"N"));
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-93")?"Y":"N"));
				}
				else
					bw.write("\t-\t-\t-\t-");
				if (targetScanNonConserved.containsTarget(refseq))
				{
					targetScanMiRNAs = targetScanNonConserved.getMiRNAs(refseq);
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-17-5p")?"Y":"N"));
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-519c")?"Y":"N"));
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-519e")?"Y":"N"));
					bw.write("\t"+(targetScanMiRNAs.contains("hsa-mir-93")?"Y":"N"));
				}
				else
					bw.write("\t-\t-\t-\t-");
				if (mirz.containsTarget(refseq))
				{
					Set<String> mirzMiRNAs = mirz.getMiRNAs(refseq);
					bw.write("\t"+(mirzMiRNAs.contains("hsa-mir-106b")?"Y":"N"));
					bw.write("\t"+(mirzMiRNAs.contains("hsa-mir-520a")?"Y":"N"));
					bw.write("\t"+(mirzMiRNAs.contains("hsa-mir-302a")?"Y":"N"));
					bw.write("\t"+(mirzMiRNAs.contains("hsa-mir-93")?"Y":"N"));
					bw.write("\t"+(mirzMiRNAs.contains("hsa-mir-372")?"Y":"N"));
				}
				else
					bw.write("\t-\t-\t-\t-\t-");

				// The 8-mer is tested only inside the 7-mer branch; since the 8-mer contains the
				// 7-mer, a missing 7-mer already implies "N" for both.
				if (str.contains(sevenmer))
				{
					bw.write("\tY");
					if (str.contains(eightmer))
						bw.write("\tY");
					else bw.write("\tN");					
				}
				else
					bw.write("\tN\tN");				
				bw.write("\n");
			}			
		}
		bw.close();		
	}
	
	/**
	 * Rebuilds modules from major_targets.txt (all 6-mer genes, plus one module per flag column)
	 * and adds annotation-based and Guenther07 sets. It writes per-module UTR and expression
	 * summaries, runs enrichment and opens the viewer. Sets the species and domain fields, but its
	 * im, paths and bgSet are locals that shadow the fields.
	 */
	public void loadSets() throws IOException
	{
		species = TaxonomyUniverse.getHuman();
	    domain = loadHSADomain(species);
	    Map<String, String> refseq2gene = StandardIdentifierConversions.getConversion(species, IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE);
	
	    Set<String> allRefseqs = new HashSet<String>();
	    BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
	    Map<String, Float> utrLength = new HashMap<String, Float>();
	    for (BasicSequence seq : utrs3.getSequences())
	    {
	    	allRefseqs.add(seq.getHeader());
	    	String geneid = refseq2gene.get(seq.getHeader());
	    	// UTR lengths are keyed by Entrez gene id. When several RefSeqs map to one gene, the
	    	// last one read overwrites the earlier ones.
	    	if (geneid!=null)
	        	utrLength.put(geneid, (float)seq.getSeq().length());	    	
	    }

	    AnnotationDBManager paths = initHumanAnnotations(domain);
	    String[][] table = OutputUtilities.readStringTable("major_targets.txt", true);
	    String headers[] = OutputUtilities.getLatestTableHeader().split("\t");
	    InteractionMap im = InteractionMap.readBinary("hsaIM_050707.bin");
	    ModuleSet sm = new ModuleSet("-");
	    Set<String> all = new HashSet<String>();
	    // Column 1 holds the Entrez gene id; rows written with "-" there are skipped.
	    for (int i=0; i<table.length; i++)
	    	if (!table[i][1].equals("-"))
	    		all.add(table[i][1]);
	    sm.addModule(new Module("6mer", im, im.getOrAddInteractors(all)));
	    // k starts at 5 to skip Refseq, EntrezGene, Name, UTR length and Hit count, so each
	    // remaining header becomes a module of genes flagged 'Y' in that column.
	    for (int k=5; k<headers.length; k++)
	    {
	    	Set<String> set = new HashSet<String>();
	    	for (int i=0; i<table.length; i++)
	    	{
	    		String geneid = table[i][1];
	    		if (!geneid.equals("-") && table[i][k].charAt(0)=='Y')
	    			set.add(geneid);
	    	}
	    	sm.addModule(new Module(headers[k], im, im.getOrAddInteractors(set)));
	    }
	    
	    sm.addModule(new Module("hESC up-regulated", im, im.getOrAddInteractors((paths.getDB("Histone annots")).getAnnotationSet("ES mRNA Up").getGenes())));
	    sm.addModule(new Module("hESC down-regulated", im, im.getOrAddInteractors((paths.getDB("Histone annots")).getAnnotationSet("ES mRNA Down").getGenes())));
	    sm.addModule(new Module("GO transcription", im, im.getOrAddInteractors(paths.getDB("GO biological process").getAnnotationSet("transcription").getGenes())));
	    sm.addModule(new Module("GO protein modification", im, im.getOrAddInteractors(paths.getDB("GO biological process").getAnnotationSet("protein modification").getGenes())));
	    sm.addModule(new Module("GO nervous system development", im, im.getOrAddInteractors(paths.getDB("GO biological process").getAnnotationSet("nervous system development").getGenes())));
	    sm.addModule(new Module("POU5F1 chip-chip targets", im, im.getOrAddInteractors(paths.getDB("Stem cell TFs").getAnnotationSet("POU5F1").getGenes())));
	    sm.addModule(new Module("NANOG chip-chip targets", im, im.getOrAddInteractors(paths.getDB("Stem cell TFs").getAnnotationSet("NANOG").getGenes())));
	    sm.addModule(new Module("SOX2 chip-chip targets", im, im.getOrAddInteractors(paths.getDB("Stem cell TFs").getAnnotationSet("SOX2").getGenes())));
	    sm.addModule(new Module("E2F4 chip-chip targets", im, im.getOrAddInteractors(paths.getDB("Stem cell TFs").getAnnotationSet("E2F4").getGenes())));
	    
	    Set<String> guentherRNAi = (paths.getDB("Histone annots")).getAnnotationSet("Guenther07 hES_RNAPi").getGenes();
	    Set<String> guentherRNAe = (paths.getDB("Histone annots")).getAnnotationSet("Guenther07 hES_RNAPe").getGenes();
	    // The "inverse" sets subtract the matching RNAP set, so any gene in both is removed from
	    // the inverse module.
	    Set<String> guentherRNAeinverse = CollectionUtil.getSubtraction(paths.getDB("Histone annots").getAnnotationSet("Guenther07 hES_RNAPe inverse").getGenes(), paths.getDB("Histone annots").getAnnotationSet("Guenther07 hES_RNAPe").getGenes());
	    Set<String> guentherRNAiinverse = CollectionUtil.getSubtraction(paths.getDB("Histone annots").getAnnotationSet("Guenther07 hES_RNAPi inverse").getGenes(), paths.getDB("Histone annots").getAnnotationSet("Guenther07 hES_RNAPi").getGenes());
	    sm.addModule(new Module("Guenther07 RNAPi", im, im.getOrAddInteractors(guentherRNAi)));
	    sm.addModule(new Module("Guenther07 RNAPe", im, im.getOrAddInteractors(guentherRNAe)));
	    sm.addModule(new Module("Guenther07 RNAPi, but no RNAPe", im, im.getOrAddInteractors(CollectionUtil.getSubtraction(guentherRNAi, guentherRNAe))));
	    sm.addModule(new Module("Guenther07 RNAPe, but no RNAPi", im, im.getOrAddInteractors(CollectionUtil.getSubtraction(guentherRNAe, guentherRNAi))));
	    sm.addModule(new Module("Guenther07 without RNAPe", im, im.getOrAddInteractors(guentherRNAeinverse)));
	    sm.addModule(new Module("Guenther07 without RNAPi", im, im.getOrAddInteractors(guentherRNAiinverse)));
	    ExtendedDataMatrix mRNA = MiRNAUtilities.loadmRNAExpFile(0f);
	    mRNA.obtainSymbols(domain);
	    
	    im.obtainSymbols(domain);
	
	    computeWilcoxons(mRNA, sm, utrLength);
	
	    standardize(mRNA);
	    // The background combines every interactor in the map with every UTR RefSeq translated to
	    // a gene id, so it includes the modules' own genes.
	    Set<String> bgSet = CollectionUtil.getUnion(im.getIdentifiers(), TranslationUtilities.translate(allRefseqs, refseq2gene));
		sm.computeEnrichments(paths, bgSet);
	    SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm}, im, mRNA, species, domain, paths, null, null, bgSet);
		applic.startViewer();
	}
	
	/**
	 * Marks the first 5 conditions as "ES" and the rest as "other", and scores each probe as the
	 * natural log of ES average over other average. For each module it writes the title, size,
	 * mean UTR length and mean log ratio to wilc_stats.txt. A zero "other" average gives an
	 * infinite score, and a negative ratio gives NaN.
	 */
	public void computeWilcoxons(ExtendedDataMatrix mRNA, ModuleSet sm, Map<String, Float> utrLength) throws IOException
	{
		mRNA.setConditionSeries(0,5, "ES");
		mRNA.setConditionSeries(5, mRNA.sizeConditions(), "other");
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);
		float[] esAv = mda.getAverageColumn("ES");
		float[] otherAv = mda.getAverageColumn("other");
		Map<String, Float> attribMap = new HashMap<String, Float>();
		for (int i=0; i<mRNA.sizeProbes(); i++)
			attribMap.put(mRNA.getProbeId(i), (float)Math.log((esAv[i]) / (otherAv[i])));
		AverageEvaluator avEval = new AverageEvaluator(attribMap);
		AverageEvaluator utrLengthEval = new AverageEvaluator(utrLength);
		BufferedWriter bw = OutputUtilities.openOutput("wilc_stats.txt");
		for (Module is : sm.getModules())
		{
			bw.write(is.getTitle());
			bw.write("\t"+is.size());
			bw.write("\t"+utrLengthEval.evaluate(is.getNodeIdentifiers()));
			bw.write("\t"+avEval.evaluate(is.getNodeIdentifiers()));
			bw.write("\n");
		}
    	bw.close();
		
		
	}
	
	/**
	 * Loads the GSE5422 matrix and labels each Illumina probe with the first RefSeq that converts
	 * to an Entrez gene, then collapses probes by that gene symbol. Reads the species field, so it
	 * must already be set.
	 */
	public ExtendedDataMatrix loadStemCellTFKnockOut() throws IOException
	{
		 Map<String, String> refseq2gene = StandardIdentifierConversions.getConversion(species, IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE);
		ExtendedDataMatrix stemCellTFKnockout = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Stem cell knock-outs");
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/GSE5422.txt.gz", stemCellTFKnockout, false, EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		
		
		HashMap<String,Set<String>> illumina2refseq = MiRNAUtilities.loadIllumina2RefSeq(stemCellTFKnockout);
		HashMap<String,String> illumina2gene = new HashMap<String, String>();
		// The labelled continue moves to the next probe once a gene is found, so each probe keeps
		// at most one gene even when several RefSeqs convert.
		l1: for (String il : illumina2refseq.keySet())
		{
			if (stemCellTFKnockout.getProbeIndex(il)==-1)
				continue;
			for (String refseq : illumina2refseq.get(il))
			{
				String gene = refseq2gene.get(refseq);
				if (gene!=null)
				{
					illumina2gene.put(il, gene);
					continue l1;
				}
			}
		}
		stemCellTFKnockout.obtainSymbols(illumina2gene);
		
	    MatrixCollapsor collapsor = new MatrixCollapsor();
	    stemCellTFKnockout = collapsor.collapseBySymbol(stemCellTFKnockout);
	    return stemCellTFKnockout;
	}
	
	/**
	 * Loads the RefSeq-level stem-cell matrix, converts RefSeq ids to Entrez genes and, for each
	 * gene, keeps the probe with the highest condition value. Depends on the species field being
	 * set.
	 */
	public ExtendedDataMatrix loadStemCellMatrix() throws IOException
	{
		Map<String, String> refseq2gene = StandardIdentifierConversions.getConversion(species, IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "StemCellMatrix");
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile_refseqs.txt", expData, true, EstimationMethod.ZERO_ESTIMATION, true);
		expData.obtainSymbols(refseq2gene);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		collapsor.collapse(expData, newData, CollapsingEntity.COLLAPSE_BY_SYMBOL);
		return newData;
	}

	/**
	 * Finds genes up- and down-regulated after each microRNA overexpression versus control, both
	 * by a t-test (FDR 0.05) and by a 1.5 ratio cutoff. It then runs enrichment, writes the down
	 * lists and the background to files, and opens the viewer. All state is local, so the instance
	 * fields are not used.
	 */
	public void prepareMCFMatrix() throws IOException
	{
		Species species = TaxonomyUniverse.getHuman();
	    NCBIGeneDB domain = loadHSADomain(species);

		
	    ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
	    loadDataSimple(getRoot()+"expression/hsa/miRNA/MCF7_OE/GSE9742.txt", expData, false, EstimationMethod.ZERO_ESTIMATION);
		// Nine columns in three half-open blocks of three: control 0-2, 520c 3-5 and 373 6-8.
		expData.setConditionSeries(0, 3, "control");
		expData.setConditionSeries(3, 6, "520c");
		expData.setConditionSeries(6, 9, "373");	    
		Map<String, String> conv = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/miRNA/MCF7_OE/GSE9742.conv.txt", "\t", 1, 7);
		// Symbols are cleared first so that probes whose column-7 entry is empty or unknown to the
		// domain stay without a symbol instead of keeping a loaded one.
		expData.clearSymbols();
		
		for (int i=0; i<expData.sizeProbes(); i++)
		{
			String symb = conv.get(expData.getProbeId(i));
			if (symb!=null && !symb.equals(""))
			{
				GeneDBEntry vue = domain.getEntry(symb);
				// Stores the entry's canonical identifier, not the raw symbol, so probes named
				// differently for the same gene collapse together.
				if (vue!=null)
					expData.setSymbol(i, vue.getIdentifier());
			}
		}
		MatrixCollapsor collapsor = new MatrixCollapsor();
		expData = collapsor.collapseBySymbol(expData);
	    TTestAnalysis ttaUp = new TTestAnalysis(StatisticalTest.TTEST, MultipleTestingCorrection.FDR, Direction.UP_REGULATED);
	    TTestAnalysis ttaDown = new TTestAnalysis(StatisticalTest.TTEST, MultipleTestingCorrection.FDR, Direction.DOWN_REGULATED);
	    TTestAnalysis ratioUp = new TTestAnalysis(StatisticalTest.RATIO, MultipleTestingCorrection.FDR, Direction.UP_REGULATED);
	    TTestAnalysis ratioDown = new TTestAnalysis(StatisticalTest.RATIO, MultipleTestingCorrection.FDR, Direction.DOWN_REGULATED);
	    // A gene counts as changed only if both tests pass. The 1.5 cutoff is passed to both the
	    // up and down ratio tests, so any direction handling is left to ratioDown.
	    Collection<String> up520c = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, "520c", "control", 0.05f), ratioUp.getDifferentiallyExpressed(expData, "520c", "control", 1.5f));
	    Collection<String> up373 = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, "373", "control", 0.05f), ratioUp.getDifferentiallyExpressed(expData, "373", "control", 1.5f));
	    Collection<String> down520c = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, "520c", "control", 0.05f), ratioDown.getDifferentiallyExpressed(expData, "520c", "control", 1.5f));
	    Collection<String> down373 = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, "373", "control", 0.05f), ratioDown.getDifferentiallyExpressed(expData, "373", "control", 1.5f));
	    
	    InteractionMap im = new InteractionMap("-");
	    AnnotationDBManager paths = initHumanAnnotations(domain);

		ModuleSet sm = new ModuleSet();
		sm.addModule(new Module("Up 520c", im, im.getOrAddInteractors(up520c)));
		sm.addModule(new Module("Down 520c", im, im.getOrAddInteractors(down520c)));
		sm.addModule(new Module("Up 373", im, im.getOrAddInteractors(up373)));
		sm.addModule(new Module("Down 373", im, im.getOrAddInteractors(down373)));
		// The background is computed after collapsing, so it holds gene-level ids that match the
		// module contents.
		Set<String> bgSet = expData.getProbeIdsSet();
		sm.computeEnrichments(paths, bgSet);
		OutputUtilities.writeIds(down373, getRoot()+"expression/hsa/miRNA/MCF7_OE/GSE9742.373.down.txt");
		OutputUtilities.writeIds(down520c, getRoot()+"expression/hsa/miRNA/MCF7_OE/GSE9742.520c.down.txt");
		OutputUtilities.writeIds(bgSet, getRoot()+"expression/hsa/miRNA/MCF7_OE/GSE9742.bg.txt");		
	    // Symbols are attached only after all four modules are added, so all their interactors are
	    // included.
	    im.obtainSymbols(domain);
	
	    SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm}, im, expData, species, domain, paths, null, null, bgSet);
		applic.startViewer();
	}
}
