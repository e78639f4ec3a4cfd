/*
 * Runs a set of separate analyses of a knockdown experiment: microarray and RNA-seq differential
 * expression, 3'UTR motif and length enrichment, CLIP read tracks, read-linker trimming and GC
 * content. The methods share no fields and pass results only through files, so the order of runs
 * matters. analyzeGuttmanData writes lincs/LabA_KD.only.txt, which analyzeGeneLists loads.
 * analyzeRedoneMitchData writes lincs/LabB_cyrano_mat.txt, lincs/utr_motifs.txt and
 * lincs/mm9.ens66.gene2maxenst.txt, and obtainMotifCounts writes lincs/hg19.motifCounts.txt, all
 * read later by analyzeGeneLists or analyzeHumanGenes. Most gene-set analyses end by computing
 * enrichments for a ModuleSet and opening an interactive SubsetAnalyzer viewer.
 */
package scripts.lincs;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;
import scripts.zf.NeurodAnalysis;

/**
 * Inherits loadDataSimple, getRoot, loadHSADomain, initHumanAnnotations, standardize and
 * writeDataTextFile from ScriptBase; each public method reads its own inputs and writes its own
 * outputs.
 */
public class AnalyzeCyrano extends ScriptBase
{
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}

	/**
	 * Counts how often each distinct value of the tenth column occurs in a table file, then prints
	 * every value with its length and count, most frequent first.
	 */
	public void readPileUp() throws IOException
	{
		Map<String,Integer> countMap = new HashMap<String, Integer>();
		for (String[] toks : OutputUtilities.readStringTable("W:\\ucsctracks\\mm9\\temp.txt", false))
		{
			// Rows with fewer than ten columns have no tenth field and are skipped instead of
			// raising an index error.
			if (toks.length<10)
				continue;
			
			CollectionUtil.incCountMap(countMap, toks[9]);
		}
		
		// Parallel lists: index i in readList and index i in countList always describe the same
		// value, which the rank lookup below relies on.
		AbstractList<String>  readList = new ArrayList<String>();
		AbstractList<Integer>  countList = new ArrayList<Integer>();
		for (String key : countMap.keySet())
		{
			readList.add(key);
			countList.add(countMap.get(key));
		}
		
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(countList));
		for (int k = 0; k < ranks.length; k++)
		{
			// Walking ranks from its last entry to its first reverses the order sortWithRanks
			// gives, so the largest counts print first.
			String read = readList.get(ranks[ranks.length-1-k]);
			System.out.println(read + "\t" + read.length() + "\t" + countList.get(ranks[ranks.length-1-k]));
		}
			
	}
	
	/**
	 * Scans a four-line-per-record FASTQ file, trims each read at the last linker match and
	 * histograms the insert length, counting reads whose insert contains a fixed sequence.
	 */
	public void analyzePARClipSize() throws IOException
	{
		BufferedReader br = OutputUtilities.openInput("mir7/hESC_8_1_combined_fastq.txt");
		// The first header line is read before the loop, so each iteration's first readLine lands
		// on a sequence line.
		String line = br.readLine();
		int[] withSize = new int[40];
		int totalReads=0;
		int fullLinker=0;
		int partLinker=0;
		Map<String,Integer> countMap = new HashMap<String, Integer>();
		while (line!=null)
		{
			line = br.readLine();
			totalReads++;
			// Reads containing an N are counted in totalReads but are skipped for linker search
			// and the histogram.
			if (line.indexOf('N')==-1)
			{
				int todelete = 1;
				String substr = null;
				
				// The position of the last full linker match equals the insert length, e.g.
				// "ACGTACGTTCGTAT..." gives pos 8 and insert "ACGTACGT"; withSize has 40 slots, so
				// this index must stay below 40.
				int pos = line.lastIndexOf("TCGTAT");
				if (pos>-1)
				{
					substr = line.substring(0,pos);
					fullLinker++;
					withSize[pos]++;
				}
				else
				{
					// Only when the full linker is absent does the shorter four-base prefix count,
					// as a partial linker; reads with neither leave substr null.
					pos = line.lastIndexOf("TCGT");
					if (pos>-1)
					{
						substr = line.substring(0,pos);
						partLinker++;
						withSize[pos]++;
					}
				}
				if (substr!=null && substr.indexOf("AGACTAGTGATTTTGTTGTT")>-1)
					CollectionUtil.incCountMap(countMap, substr);
				
				
			}
			// Skips the quality header, the quality line and the next record's header, keeping the
			// reader aligned on four-line records.
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
		}		

		br.close();
		
		System.out.println("Total reads\t" + String.format("%,d", totalReads));
		System.out.println("Full linker\t" + String.format("%,d", fullLinker));
		System.out.println("Partial linker\t" + String.format("%,d", partLinker));

		// Prints insert lengths 0 through 35 only, though the histogram holds 40 slots.
		for (int k = 0; k < 36; k++)
			System.out.println(k+"\t" + withSize[k]);
		
		for (String key : countMap.keySet())
			System.out.println(key + "\t" + countMap.get(key));
	}

	/**
	 * Merges two knockdown array files, attaches a composite annotation string per probe, writes
	 * the full matrix, then keeps thresholded probes from one knockdown series plus all controls
	 * and writes them with their series labels.
	 */
	public void analyzeGuttmanData() throws IOException
	{
		ExtendedDataMatrix expData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("LabA_KD_1.txt",expData1,false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ExtendedDataMatrix expData2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("LabA_KD_2.txt",expData2,false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		MatrixDataMerger mdm = new MatrixDataMerger();
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdm.merge(expData1, expData2, expData,Float.NaN);
		
		String[][] annotTable = OutputUtilities.readStringTable("lincs/GPL13767-34018.txt",true);
		Map<String,String> id2symbol = new HashMap<String, String>();
		for (String[] row : annotTable)
			id2symbol.put(row[0],row[7]+"|"+row[6]+"|"+row[5]+"|"+row[1]+"|"+row[2]+"|"+row[9]);

		expData.obtainSymbols(id2symbol);
		
		System.out.println("Full data has " + expData.sizeProbes() + " probes");
		
		ExtendedDataMatrix filteredData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		// Written before value filtering, so this file keeps every merged probe.
		writeDataTextFile("lincs/LabA_KD.txt", expData);
		
		// filteredData receives only the probes accepted by an absolute-value threshold of 5, so
		// later steps see fewer probes than the file written above.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.ABSOLUTE_VALUE,5f);
		mdvf.filter(expData,filteredData);		

		String[] conds = filteredData.getConditionTitles();
		String[] sers  = new String[conds.length];
		Set<String> cyrConds = new HashSet<String>();
		for (int k = 0; k < conds.length; k++)
		{
			conds[k] = conds[k].replace("ESC shRNA ","").replace("s1c1", "");
			
			// The series is the title up to its last underscore, e.g. "linc1510_1.1-266_2" becomes
			// "linc1510_1.1-266"; every title must contain an underscore, or substring throws.
			sers[k] = conds[k].substring(0,conds[k].lastIndexOf("_"));
			// Titles with neither "NM" nor "linc" in their series are pooled as "Control", so all
			// control samples form one group.
			if (sers[k].indexOf("NM")==-1 && sers[k].indexOf("linc")==-1)
					sers[k] = "Control";
			// cyrConds collects the titles of a single knockdown series and of every control,
			// which the condition filter below keeps.
			if (sers[k].equals("linc1510_1.1-266") || sers[k].equals("Control"))
				cyrConds.add(conds[k]);
		}
		
		filteredData.setConditionTitles(conds);
		filteredData.setConditionSeries(sers);
		
		System.out.println("Fitered data has " + filteredData.sizeProbes() + " probes");
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setConditionFilter(cyrConds);
		
		ExtendedDataMatrix cyranoOnly = mdf.filter(filteredData);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSeries(true);
		efw.writeData("lincs/LabA_KD.only.txt", cyranoOnly);
	}

	/**
	 * Finds genes changed between the "Adult" and "Fet" sample groups by requiring both a t-test
	 * and a ratio test, then tests the up and down sets for annotation enrichment and opens the
	 * viewer.
	 */
	public void analyzeBarak2() throws IOException
	{		
		ExtendedDataMatrix expData  = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("LabC2.txt",expData,false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/refseq2gene.txt"));
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		// Collapses probes sharing a gene symbol into one row, choosing by highest condition
		// value, so later tests run per gene.
		expData = collapsor.collapseBySymbol(expData);
		
		Set<String> up = new HashSet<String>();
		Set<String> down = new HashSet<String>();

		// One series label per condition column in file order; the array length must equal the
		// number of conditions, currently 11.
		expData.setConditionSeries(new String[]
		        {"HUES8","HUES8","H1","H1","iPS","iPS","Fet","Fet","Adult","Adult","Adult"});
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// Clamps values to the range 50..40000 before testing, so ratios are not driven by
		// near-zero signals.
		mdn.setFloorCeiling(50, 40000);
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.DOWN_REGULATED);
		
		// The last argument is a p-value cutoff of 0.01 for the t-tests and a ratio cutoff of 1.5
		// for the ratio tests below.
		up.addAll(ttaUp.getDifferentiallyExpressed(expData,new String[] {"Adult"}, new String[] {"Fet"},0.01f));
		down.addAll(ttaDown.getDifferentiallyExpressed(expData,new String[] {"Adult"}, new String[] {"Fet"},0.01f));

		// retainAll intersects, so a gene stays only if it passes both the t-test and the ratio
		// test in the same direction.
		up.retainAll(ratioUp.getDifferentiallyExpressed(expData, new String[] {"Adult"}, new String[] {"Fet"}, 1.5f));
		down.retainAll(ratioDown.getDifferentiallyExpressed(expData, new String[] {"Adult"}, new String[] {"Fet"}, 1.5f));

		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		
		sm.addModule(new Module("Up",im,im.getOrAddInteractors(up)));
		sm.addModule(new Module("Down",im,im.getOrAddInteractors(down)));
		
		sm.computeEnrichments(paths,expData.getProbeIdsSet());

		// Standardizes only after enrichments are computed, so the viewer shows standardized
		// profiles while enrichment used the probe set as is.
		standardize(expData);
		
		im.obtainSymbols(domain);
		
		SubsetAnalyzer applic = 
			new SubsetAnalyzer(new ModuleSet[] 
			                  {sm}, im, expData,species,domain,paths,null,null,expData.getProbeIdsSet());
		applic.startViewer();
		
	}
	
	/**
	 * Builds up and down gene sets from knockdown lists, adds motif, Ago2, tissue, coexpression
	 * and curated annotation databases, compares 3'UTR lengths of each set against background and
	 * opens the enrichment viewer.
	 */
	public void analyzeGeneLists() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Loads the matrix written by analyzeGuttmanData; the composite symbol from that method is
		// split below.
		loadDataSimple("lincs/LabA_KD.only.txt",expData,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		Map<String,String> enst2gene = 
			TranslationUtilities.loadMapping("lincs/mm9.ens66.enst2gene.txt");
		
		Set<String> bgSet = new HashSet<String>();
		Map<String,String> symbol2id = new HashMap<String, String>();
		for (int i = 0; i < expData.sizeProbes(); i++)
		{
			String sym = expData.getSymbol(i);
			// The second "|" token of the composite symbol is the gene ID; probes with fewer than
			// three tokens have no usable ID and are left out of the background.
			String[] toks = sym.split("\\|");
			if (toks.length<3)
				continue;
			String geneid = toks[1];
			
			bgSet.add(geneid);
			// Despite its name, symbol2id maps probe IDs to gene IDs, which every list below is
			// translated through.
			symbol2id.put(expData.getProbeId(i),geneid);			
		}
		
		Set<String> up = new HashSet<String>();
		Set<String> down = new HashSet<String>();
		Set<String> upClean = new HashSet<String>();
		Set<String> downClean = new HashSet<String>();
		for (String[] row : OutputUtilities.readStringTable("lincs/LabA_cyrano_fc.txt",true))
		{
			// Probes without a gene ID are dropped; a fold change above zero goes to up, zero or
			// below goes to down.
			if (!symbol2id.containsKey(row[0]) || symbol2id.get(row[0]).equals(""))
				continue;
			
			float fc = Float.parseFloat(row[2]);
			if (fc>0)
				up.add(symbol2id.get(row[0]));
			else
				down.add(symbol2id.get(row[0]));			
		}
		for (String id : OutputUtilities.readIds("lincs/LabB_clean_up.txt"))
		{
			if (!symbol2id.containsKey(id) || symbol2id.get(id).equals(""))
				continue;

			upClean.add(symbol2id.get(id));
		}
		// Each clean-down gene ID is also written out, one per line, as it is added.
		BufferedWriter bwDownIDs = OutputUtilities.openOutput("lincs/siCyrano_mESCs_down.txt");

		for (String id : OutputUtilities.readIds("lincs/LabB_clean_down.txt"))
		{
			if (!symbol2id.containsKey(id) || symbol2id.get(id).equals(""))
				continue;

			downClean.add(symbol2id.get(id));
			bwDownIDs.write(symbol2id.get(id)+"\n");
		}
		
		bwDownIDs.close();
		
		// Uses the gene-to-longest-UTR-transcript map written by analyzeRedoneMitchData, so that
		// method must run first.
		Map<String,String> gene2maxENSTs = 
			TranslationUtilities.loadMapping("lincs/mm9.ens66.gene2maxenst.txt");
		Set<String> downCleanENSTs = 
			TranslationUtilities.translate(downClean, gene2maxENSTs);
		OutputUtilities.writeIds(downCleanENSTs,"lincs/downCleanENSTs.txt");
		
		Species species = TaxonomyUniverse.getMouse();
		GeneDB domain = new DefaultDomainLoader(getRoot()).loadDefault(species);
		AnnotationDBManager paths = 
			new DefaultAnnotationDBLoader(getRoot()).loadMouseAnnotations((NCBIGeneDB) domain);
		
		TargetScanParser tsp = new TargetScanParser();
		MiRNATargetDB targetscan5 =
			tsp.loadTargetScan5ConservedPredictions(species, 
				getRoot()+"interactions/mmu/miRNA/TargetScan5/",false,true,domain,0.1f);
		// Restricts predicted targets to the array background before adding them, so target sets
		// contain only measurable genes.
		targetscan5.retainTargets(bgSet);
		paths.addDB(targetscan5.buildAnnotationDB(), false);
	
		paths.addDB(NeurodAnalysis.loadCoexpressedGenes(
						domain,
						expData,
						new String[] {"mNeurodMyoD","mMyoDMyoTube","Neurod1","Neurod2","Neurod3","Neurod4","Neurog1","Neurog2","Neurog3","Myod1","Myod","Pou5f1","Mycn","Tcf3","Atoh1","Myog","Id1","Id2","Id3"})
					,true);
		
		ExtendedDataMatrix tissueData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/multi/mouse/geneatlas_MOE430_20090327.txt", 
				tissueData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(tissueData);
		mdn.setFloorCeiling(30,30000);

		// Averages replicate columns per series, then maps probes to gene IDs and averages probes
		// per gene before building the tissue expression database.
		tissueData =  AnalyzeTissueConservation.averageSeries(tissueData);

		tissueData.obtainSymbols(
				TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt"));
		
		tissueData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE).collapseBySymbol(tissueData);
		
		tissueData.setName("Tissue");
		SimpleAnnotationDB tissueDB = NeurodAnalysis.buildExpressionBasedDB(tissueData);
		paths.addDB(tissueDB,false);

		paths.addDB(SimpleAnnotationDB.loadAnnotationDB("W:\\labuser\\zf\\annotations\\mouse.tf_induced.txt", 
				"Induced TFs", 1, 2, domain),true);
		paths.addDB(SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/Neural/GSE11523.neuroOnly.click.txt", 
				"Neural only clusters", 1, 2, domain),true);
		paths.addDB(NeurodAnalysis.loadMikkelsen(domain),true);
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet();
		
		sm.addModule(new Module("Up",im,im.getOrAddInteractors(up)));
		sm.addModule(new Module("Down",im,im.getOrAddInteractors(down)));

		sm.addModule(new Module("Clean up",im,im.getOrAddInteractors(upClean)));
		sm.addModule(new Module("Clean down",im,im.getOrAddInteractors(downClean)));
		
		ModuleSet smAgo = new ModuleSet();
		InteractionMap dM = new InteractionMap("-");
		// Three click files are read into a separate map dM; their symbols are converted to gene
		// IDs below before entering the shared map im.
		smAgo.readClick("lincs/AgoGroups.txt",dM);
		smAgo.readClick("lincs/siChanges.txt",dM);
		smAgo.readClick("LabC.txt",dM);

		SimpleAnnotationDB agoDB1 = new SimpleAnnotationDB("Ago2");
		SimpleAnnotationDB motifDB1 = new SimpleAnnotationDB("Motifs");
		
		for (Module agoSM : smAgo.getModules())
		{
			Set<String> myIDs = new HashSet<String>();
			// Symbols unknown to the gene database are silently dropped; each group becomes both a
			// tested module and an annotation category.
			for (String symb : agoSM.getNodeIdentifiers())
				if (domain.getEntry(symb)!=null)
					myIDs.add(domain.getEntry(symb).getIdentifier());
						
			sm.addModule(new Module(agoSM.getTitle(),im,im.getOrAddInteractors(myIDs)));
			agoDB1.addAnnotationSet(new SimpleAnnotationSet(agoSM.getTitle(),agoSM.getTitle(),myIDs));
		}
		
		String[][] motifTable = 
			OutputUtilities.readStringTable("lincs/utr_motifs.txt",true);
		// getLatestTableHeader returns the header of the most recent table read, so it must be
		// called before any other table is loaded.
		String[] motifHeaders = OutputUtilities.getLatestTableHeader().split("\t");
		
		// The first two columns are the transcript ID and the UTR length
		Set<String>[] motifSets = (Set<String>[]) new Set[motifHeaders.length-2];
		for (int i = 0; i < motifSets.length; i++)
			motifSets[i] = new HashSet<String>();
		Set<String>[] triMotifSets = (Set<String>[]) new Set[motifHeaders.length-2];
		for (int i = 0; i < triMotifSets.length; i++)
			triMotifSets[i] = new HashSet<String>();
		
		Set<String> motifBG = new HashSet<String>();

		SimpleAttribSet lengthSet = new SimpleAttribSet("Length");
		Map<String,String> gene2enst = new HashMap<String, String>();
		// Rows are ENST, UTR length, then one count per motif, as written by
		// analyzeRedoneMitchData; transcripts without a gene mapping are skipped.
		for (String[] row : motifTable)
		{
			String geneid = enst2gene.get(row[0]); 
			if (geneid==null)
				continue;
			int utrLength = Integer.parseInt(row[1]);
			
			// Keeps the longest UTR per gene: the NaN test treats a gene with no length yet as
			// unset, and a longer transcript replaces a shorter one.
			if (Float.isNaN( lengthSet.getAttrib(geneid)) || lengthSet.getAttrib(geneid)<utrLength)
				lengthSet.setAttrib( geneid, utrLength);
			
			gene2enst.put(geneid, row[0]);
			
			motifBG.add(geneid);
			// bgSet grows here, so the background for enrichment and length tests also includes
			// UTR-bearing genes absent from the array.
			bgSet.add(geneid);
			for (int j = 2; j < row.length; j++)
			{
				// "null" cells are skipped; any nonzero count puts the gene in the motif set and a
				// count above 2 also in the "3x" set, so "3" enters both and "2" only the first.
				if (!row[j].equals("null") && !row[j].equals("0"))
						motifSets[j-2].add(geneid);
				if (!row[j].equals("null") && Integer.parseInt(row[j])>2)
						triMotifSets[j-2].add(geneid);
			}
		}
		
		BufferedWriter bwLengths = OutputUtilities.openOutput("lincs/utr_lengths.txt");
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false,true,false);
		// For each module, compares UTR lengths of its genes with the background and prints target
		// average, reference average and the Wilcoxon up value, then writes the module's lengths
		// as one tab-separated row.
		for (Module m : sm.getModules())
		{
			aea.analyze(lengthSet, m.getGeneIds(), bgSet);	
			System.out.println(m.getTitle() + "\t" + aea.getTargetAverage() + "\t" + aea.getReferenceAverage() + "\t" + aea.getWilcoxonUp());
			
			bwLengths.write(m.getTitle());
			for (String geneid : m.getGeneIds()) 
				if (lengthSet.contains(geneid)) 
					bwLengths.write("\t" + lengthSet.getAttrib(geneid));
			bwLengths.write("\n");
		}
		// A final "BG" row holds the lengths of every background gene, for comparing against the
		// module rows above.
		bwLengths.write("BG");
		for (String geneid : bgSet)
			if (lengthSet.contains(geneid)) 
				bwLengths.write("\t" + lengthSet.getAttrib(geneid));
		bwLengths.write("\n");
		bwLengths.close();
		
		// Two annotation sets per motif column, named by the header and by the header plus " 3x",
		// matching the two membership rules above.
		for (int i = 0; i < motifSets.length; i++)
		{
			motifDB1.addAnnotationSet(
					new SimpleAnnotationSet(motifHeaders[i+2],motifHeaders[i+2],motifSets[i]));
			motifDB1.addAnnotationSet(
					new SimpleAnnotationSet(motifHeaders[i+2]+" 3x",motifHeaders[i+2]+" 3x",triMotifSets[i]));
		}

		paths.addDB(agoDB1,true);
		paths.addDB(motifDB1,true);
		motifDB1.setDBRelevantGenes(motifBG);
		
		// Intersects clean-down genes with two Ago2 sets looked up by exact title, so the click
		// files read above must contain sets named "U2OS pellet" and "Mouse brain pellet".
		Set<String> downCleanPellet = 
			CollectionUtil.getOverlap(downClean, 
					agoDB1.getAnnotationSet("U2OS pellet").getGenes(), 
					agoDB1.getAnnotationSet("Mouse brain pellet").getGenes());
		
		Set<String> downCleanPelletENSTs = 
			TranslationUtilities.translate(downCleanPellet, gene2maxENSTs);
		OutputUtilities.writeIds(downCleanPelletENSTs,"lincs/downCleanPelletENSTs.txt");
		
		sm.addModule(new Module("Down clean pellet",im,im.getOrAddInteractors(downCleanPellet)));
		
		SimpleAnnotationDB gseaCurated = 
			SimpleAnnotationDB.loadGMTFile("gagadata/genesets/GSEA/c2.all.v3.0.symbols.gmt", "GSEA curated", domain);
		paths.addDB(gseaCurated,false);
		
		SimpleAnnotationDB gseaMotifs = 
			SimpleAnnotationDB.loadGMTFile("gagadata/genesets/GSEA/c3.all.v3.0.symbols.gmt", "GSEA motifs", domain);
		paths.addDB(gseaMotifs,false);		

		im.obtainSymbols(domain);
		expData.obtainSymbols(domain);
		// Enrichments use the extended bgSet as universe, so every database and module is tested
		// against the same background.
		sm.computeEnrichments(paths,bgSet);
		
		SubsetAnalyzer applic = 
			new SubsetAnalyzer(new ModuleSet[] 
			                  {sm}, im, expData,species,domain,paths,null,null,bgSet);
		applic.startViewer();
		
	}	
	
	public void analyzeRNAFoldLOutput() throws IOException
	{
		analyzeRNAFoldLOutput("W:\\labuser\\sequence\\cohorts\\cyrano_fullLength.fas", 
				"W:\\labuser\\sequence\\cohorts\\cyrano_fullLength.structs.txt", 
				"W:\\ucsctracks\\structs\\cyrano", 
				"W:\\labuser\\sequence\\cohorts\\cyrano_fullLength.positions",
				"W:\\labuser\\sequence\\cohorts\\HS.repeats");		
	}

	public void analyzeRNAFoldLOutput(String fastaFile, String structsFile, 
			String outputPrefix, String positionsFile,
			String repeatsFile) throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeOverRepresented(String, String, int, SegmentationAnalysis.ShuffleMethod, float, int, boolean) in the type OverRepresentationAnalysis is not applicable for the arguments (BasicSequenceContainer, int, int, int)\n");
	}
	
	/**
	 * Maps a segment given as an offset relPos and length segLen along a spliced transcript onto
	 * genomic exon pieces, and returns it as a new located gene or null when the offset falls
	 * beyond the exons.
	 */
	public static LocatedGene positionSegment(String structName, int relPos, int segLen, LocatedGene gene)
	{
		long absStart = 0;
		long absEnd = 0;
		AbstractList<long[]> exons = new ArrayList<long[]>();
		
		// On plus strand exons are walked in order; relPos is reduced by each exon length until it
		// lands in an exon. Example: exons [100,150] and [200,260], relPos 60, segLen 20: first
		// exon length 50 leaves relPos 10, absStart = 200+10-1 = 209, and 20 < 260-209 gives the
		// piece [209,229].
		if (gene.getOrientation()=='+')
		{
			for (int exonInd1 = 0; exonInd1 < gene.sizeExons(); exonInd1++)
			{
				long[] exon1 = gene.getExon(exonInd1);
				long exonLen = exon1[1]-exon1[0];
				// Strict less-than keeps an offset equal to the exon length inside that exon.
				if (exonLen<relPos)
					relPos-=exonLen;
				else
				{
					absStart = exon1[0] + relPos - 1;
					
					for (int exonInd2 = exonInd1; exonInd2 < gene.sizeExons(); exonInd2++)
					{
						long[] exon2 = gene.getExon(exonInd2);
						// If the rest of segLen fits in the current exon the piece ends there;
						// otherwise the exon remainder is added, segLen shrinks by its length and
						// the next exon continues the segment.
						if (segLen<exon2[1]-Math.max(exon2[0],absStart))
						{
							absEnd = Math.max(exon2[0],absStart) + segLen;
							exons.add(new long[] {Math.max(exon2[0],absStart),absEnd});
							break;
						}
						else
						{
							exons.add(new long[] {Math.max(exon2[0],absStart),exon2[1]});
							segLen-=exon2[1]-Math.max(exon2[0],absStart);
						}
					}
					break;
				}
			}					
		}
		else
		{
			// Minus strand walks exons from last to first and measures back from exon ends.
			// Example: exons [100,150] and [200,260], relPos 10, segLen 30: absStart = 260-10 =
			// 250, and 30 < 250-200 gives the piece [220,250].
			for (int exonInd1 = gene.sizeExons()-1; exonInd1 >=0; exonInd1--)
			{
				long[] exon1 = gene.getExon(exonInd1);
				long exonLen = exon1[1]-exon1[0];
				if (exonLen<relPos)
					relPos-=exonLen;
				else
				{
					absStart = exon1[1] - relPos;
					
					for (int exonInd2 = exonInd1; exonInd2 >=0; exonInd2--)
					{
						long[] exon2 = gene.getExon(exonInd2);
						if (segLen<Math.min(exon2[1],absStart)-exon2[0])
						{
							absEnd = Math.min(exon2[1],absStart) - segLen;
							exons.add(new long[] {absEnd,Math.min(exon2[1],absStart)});
							break;
						}
						else
						{
							exons.add(new long[] {exon2[0],Math.min(exon2[1],absStart)});
							segLen-=Math.min(exon2[1],absStart) - exon2[0];
						}
					}				
					
					break;
				}
			}
		}	

		// absStart stays 0 only when no exon absorbed the offset, which signals a segment outside
		// the transcript; min and max order the bounds for either strand.
		if (absStart!=0)
		{
			return new LocatedGene(structName, new GenePositionInfo(gene.getChrName(), 
				Math.min(absStart,absEnd), Math.max(absStart,absEnd), gene.getOrientation()), 
				structName,structName,0,0,exons,null);
		}
		else
			return null;
			
	}

	/**
	 * Builds a per-probe table of control, knockdown and other-sample values with t-tests, then
	 * ranks probes by t-statistic, maps them to 3'UTR transcripts, counts motifs and writes ranked
	 * lists, the longest-UTR map and per-transcript motif counts.
	 */
	public void analyzeRedoneMitchData() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Writes lincs/LabB_cyrano_mat.txt. analyzeHumanGenes reads it by the header names
		// "Control av.", "Cyrano av.", "FC" and "T p-value", so those names must not change.
		loadDataSimple("lincs/Batch1.quantile.txt",expData,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// Both ID sets must be condition titles of the matrix; the "other" array below is sized on
		// that assumption.
		Set<String> controls = new HashSet<String>(OutputUtilities.readIds("lincs/LabB_controls.txt"));

		Set<String> cyranos = new HashSet<String>(OutputUtilities.readIds("lincs/LabB_cyrano.txt"));
		
		String[][] annotTable = OutputUtilities.readStringTable("lincs/GPL13767-34018.txt",true);
		Map<String,String> id2symbol = new HashMap<String, String>();
		for (String[] row : annotTable)
			id2symbol.put(row[0],row[7]+"|"+row[6]+"|"+row[5]+"|"+row[1]+"|"+row[2]+"|"+row[9]);

		expData.obtainSymbols(id2symbol);
		
		AbstractList<String>  sylIDs = new ArrayList<String>();
		AbstractList<Double>  sylFCs = new ArrayList<Double>();

		// Writing a table with extra data
		BufferedWriter bw = OutputUtilities.openOutput("lincs/LabB_cyrano_mat.txt");
		bw.write("ID\tSymbol\tIDs");
		// Header and each data row iterate the same two sets, so value columns stay aligned with
		// their titles even though set order is arbitrary.
		for (String control : controls)
			bw.write("\t"+control);
		for (String cyr : cyranos)
			bw.write("\t"+cyr);
		bw.write("\tControl av.\tCyrano av.\tOther av.\tFC\tT-stat\tT p-value");
		bw.write("\tFC vs. others\tT-stat vs. others\tT p-value vs. others");
		bw.write("\n");

		for (int i = 0; i < expData.sizeProbes(); i++)
		{
			String[] idToks = expData.getSymbol(i).split("\\|");
			String symbol = idToks.length>0?idToks[0]:"";
			
			bw.write(expData.getProbeId(i) + "\t" + symbol);
			bw.write("\t" + expData.getSymbol(i));
			
			float[] controlArr = new float[controls.size()];
			int ind = 0;
			for (String control : controls)
			{
				float val = expData.getDataRow(i)[expData.getConditionIndex(control)];
				bw.write("\t"+val);
				controlArr[ind++] = val;
			}

			ind = 0;
			float[] cyrArr = new float[cyranos.size()];
			for (String cyr : cyranos)
			{
				float val = expData.getDataRow(i)[expData.getConditionIndex(cyr)];
				bw.write("\t"+val);
				cyrArr[ind++] = val;
			}
			
			ind = 0;
			float[] otherArr = new float[expData.sizeConditions()-cyranos.size()-controls.size()];
			for (String cyr : CollectionUtil.getSubtraction(Arrays.asList(expData.getConditionTitles()), CollectionUtil.getUnion(controls, cyranos)))
				otherArr[ind++] = expData.getDataRow(i)[expData.getConditionIndex(cyr)];
			
			// The t-statistic compares knockdown against controls; its p-value uses n1+n2-2
			// degrees of freedom, and a NaN statistic leaves both cells empty.
			double dT = 
				TTestAnalysis.computeTStatistic(cyrArr,controlArr,TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
			double pT = Double.NaN;
			if (!Double.isNaN(dT))
				pT = TTestAnalysis.getTTestPValue(dT,controlArr.length + cyrArr.length - 2);

			double dTOthers = 
				TTestAnalysis.computeTStatistic(otherArr,cyrArr,TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
			double pTOthers = Double.NaN;
			if (!Double.isNaN(dTOthers))
				pTOthers = TTestAnalysis.getTTestPValue(dTOthers,otherArr.length + cyrArr.length - 2);
			
			float controlAv = VecCalc.average(controlArr);
			float cyrAv = VecCalc.average(cyrArr); 
			float otherAv = VecCalc.average(otherArr);
			
			bw.write("\t" + controlAv);
			bw.write("\t" + cyrAv);
			bw.write("\t" + otherAv);
			
			// FC is a difference of averages, which analyzeHumanGenes treats as a log2 fold change
			// against a log2(1.5) cutoff.
			bw.write("\t" + (cyrAv-controlAv));
			bw.write("\t" + (Double.isNaN(dT)?"":dT));
			bw.write("\t" + (Double.isNaN(pT)?"":pT));
			
			bw.write("\t" + (cyrAv-otherAv));
			bw.write("\t" + (Double.isNaN(dTOthers)?"":dTOthers));
			bw.write("\t" + (Double.isNaN(pTOthers)?"":pTOthers));

			bw.write("\n");

			sylIDs.add(expData.getProbeId(i));
			// sylFCs stores the t-statistic, not the fold change, so ranking below orders probes
			// by t.
			sylFCs.add(dT);
		}
		bw.close();
		
		Map<String,String> probe2enst = new HashMap<String,String>();
		Map<String, String> refseq2ens  =
			TranslationUtilities.loadMapping("lincs/mm9.ens66.enst2refseq.txt","\t",2,1);

		BasicSequenceContainer utrs = new BasicSequenceContainer(); 
		utrs.readSequences("lincs/mm9.ens66.3utrs.fa",OutputUtilities.CompressionType.UNCOMPRESSED);

		for (String[] row : annotTable)
		{
			// A probe's transcript comes from its RefSeq column through the mapping, or directly
			// when that column already holds an ENST ID; other nonempty values are printed.
			if (refseq2ens.containsKey(row[2]))
				probe2enst.put(row[0],refseq2ens.get(row[2]));
			else if (row[2].indexOf("ENST")>-1)
				probe2enst.put(row[0],row[2]);
			else if (!row[2].isEmpty())
				System.out.println(row[2]);
		}
		
		BufferedWriter bwGeneList = OutputUtilities.openOutput("W:\\labuser\\utils\\sylamer-08-185\\R_scripts\\cyrano_genelist.txt");
		BufferedWriter bwList = OutputUtilities.openOutput("lincs/cyrano.txt");
		
		int[] ranks =  VecCalc.sortWithRanks(ListCalc.getDoubleArr(sylFCs));
		
		Map<String, String> enst2gene = 
			TranslationUtilities.loadMapping("lincs/mm9.ens66.enst2gene.txt");
		Map<String,String> gene2maxENST = new HashMap<String, String>();
		
		Set<String> seen = new HashSet<String>();
		int missingENST = 0;
		int missingSeq = 0;
		int redundant = 0;
		int count = 0;
		// First pass: count the probes with an available 3'UTR sequence
		for (int k = 0; k < ranks.length; k++)
		{
			String probe = sylIDs.get(ranks[ranks.length-k-1]);
			double fc = sylFCs.get(ranks[ranks.length-k-1]);
			String enst = probe2enst.get(probe);
			
			// Probes are visited highest t first, so when several share a transcript only the
			// best-ranked is kept and the rest count as redundant.
			if (enst==null)
				missingENST++;
			else if (seen.contains(enst))
				redundant++;
			else
			{
				Set<BasicSequence> seq = utrs.getSequence(enst);
				if (seq==null || seq.isEmpty())
					missingSeq++;
				else
				{
					seen.add(enst);
					String seqStr = seq.iterator().next().getSeq();
					// Placeholder sequences reading "Sequence unavailable" are marked seen but not
					// counted or written.
					if (!seqStr.equals("Sequence unavailable"))
						count++;
				}
			}
		}

		seen = new HashSet<String>();
		int total = count;
		count = 0;
		missingENST = 0;
		missingSeq = 0;
		redundant = 0;
		
		String[] motifs = new String[] {"TGTA..TA","AT..ATGT","GCAATA","TGCATG"};
		Pattern[] pats = new Pattern[motifs.length];
		Map[] motifCounts = new Map[motifs.length];
		for (int k = 0; k < motifs.length; k++)
		{
			pats[k] = Pattern.compile(motifs[k]);
			motifCounts[k] =  new HashMap<String, Integer>();
		}

		for (int k = 0; k < ranks.length; k++)
		{
			String probe = sylIDs.get(ranks[ranks.length-1-k]);
			double fc = sylFCs.get(ranks[ranks.length-1-k]);
			String enst = probe2enst.get(probe);
			
			if (enst==null)
				missingENST++;
			else if (seen.contains(enst))
				redundant++;
			else
			{
				Set<BasicSequence> seq = utrs.getSequence(enst);
				if (seq==null || seq.isEmpty())
					missingSeq++;
				else
				{
					seen.add(enst);
					String seqStr = seq.iterator().next().getSeq();
					if (!seqStr.equals("Sequence unavailable"))
					{
						String gene = enst2gene.get(enst);
						// Keeps, per gene, the transcript with the longest UTR; a later transcript
						// replaces the stored one only if strictly longer.
						if (gene!=null && 
							(!gene2maxENST.containsKey(gene) || utrs.getSequence(gene2maxENST.get(gene)).iterator().next().getSeq().length()<seqStr.length()))
								gene2maxENST.put(gene, enst);
						
						for (int j = 0; j < motifs.length; j++)
						{
							Matcher mat = pats[j].matcher(seqStr);
							int mcount = 0;
							// Matcher.find resumes after each match, so overlapping hits count
							// once: "TGCATGCATG" with "TGCATG" yields 1, not 2.
							while (mat.find())
								mcount++;
							
							motifCounts[j].put(enst, mcount);
						}
						
						bwGeneList.write(enst + "\n");
						// Columns are rank index from 0, rank fraction, probe, symbol, transcript,
						// t-statistic, UTR length and the index of a fixed sequence, -1 when
						// absent; with total 1000 the 250th row shows 0.25.
						bwList.write(count+"\t"+((float) count)/total+"\t"+probe+"\t" + 
								expData.getSymbol(expData.getProbeIndex(probe)) + "\t" + enst + "\t" + fc + "\t" + seqStr.length() +
								"\t" + seqStr.indexOf("ACGTATCC") + "\n");
						count++;
					}
				}
			}
		}
		bwList.close();
		bwGeneList.close();
		
		// analyzeGeneLists reads both this map and utr_motifs.txt, whose first two columns must
		// stay ENST and Length.
		OutputUtilities.writeConversionMap(gene2maxENST,"lincs/mm9.ens66.gene2maxenst.txt");
		OutputUtilities.writeIds(gene2maxENST.values(), "lincs/max_ensts.txt");
		
		BufferedWriter bwMotifs = OutputUtilities.openOutput("lincs/utr_motifs.txt");
		BufferedWriter bwSeqs = OutputUtilities.openOutput("lincs/siCyrano_mouse_utr_seqs.txt");
		
		for (String geneid : gene2maxENST.keySet())
			bwSeqs.write(">" +geneid + "\n" + utrs.getSequence(gene2maxENST.get(geneid)).iterator().next().getSeq() + "\n");
		
		bwMotifs.write("ENST\tLength");
		for (int j = 0; j < motifs.length; j++) bwMotifs.write("\t" + motifs[j]);
		bwMotifs.write("\n");
		
		for (String enst : seen)
		{
			bwMotifs.write(enst);
			bwMotifs.write("\t"+utrs.getSequence(enst).iterator().next().getSeq().length());
			for (int j = 0; j < motifs.length; j++) 
				bwMotifs.write("\t"+motifCounts[j].get(enst));
			bwMotifs.write("\n");
		}
		bwMotifs.close();
		
		System.out.println(sylIDs.size() + " potential");

		System.out.println(missingENST + " can't be mapped to Ensembl");
		
		System.out.println(missingSeq + " can't be mapped to 3'UTR");
		
		System.out.println(redundant + " redundant");
		
		System.out.println(seen.size() + " written");
	}
	
	public void generateCLIPWig() throws IOException
	{
		generateCLIPWig("W:\\labuser\\CLIP\\ClipZ_Pumilio1_clusters.txt",1,true);
	}
	
	/**
	 * Adds each cluster's weight to every position from begin up to end on its strand, summing per
	 * position, and returns the total weight; columns are found by header name, so the file must
	 * have begin, end, strand, chromosome and T2C or copies.
	 */
	public float loadCLIPZFile(String faFile, boolean t2c, SortedMap<String, SortedMap<Long, float[]>> wigMap ) 
		throws IOException
	{
		float minCount = 0; 
		String[][] faTable = OutputUtilities.readStringTable(faFile,true,OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		// t2c selects the T2C column as the weight; otherwise the copies column is used.
		int t2cCol = t2c?Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("T2C"):
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("copies");
		int startCol 	= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("begin");
		int endCol 		= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("end");
		int strandCol 	= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("strand");
		int chrCol 		= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("chromosome");
		
		float totalReads = 0;
		for (int k = 0; k < faTable.length; k++)
		{
			String[] toks = faTable[k];
			String chr = toks[chrCol];
			if (!wigMap.containsKey(chr))
				wigMap.put(chr, new TreeMap<Long, float[]>());
			float rCount = Float.parseFloat(toks[t2cCol]);
			// minCount is 0, so only negative weights are skipped; a chromosome entry is still
			// created for a skipped row.
			if (rCount < minCount)
				continue;
			long start = Long.parseLong(toks[startCol]);
			long end = Long.parseLong(toks[endCol]);
			
			char strand = toks[strandCol].charAt(0);
			for (long pos = start; pos < end; pos++)
			{
				if (!wigMap.get(chr).containsKey(pos))
					wigMap.get(chr).put(pos, new float[2]);
				// Slot 0 holds plus-strand weight and slot 1 everything else, so a position
				// covered on both strands keeps both sums.
				wigMap.get(chr).get(pos)[strand=='+'?0:1] += rCount; 
			}
			
			totalReads += rCount;
		}
		
		return totalReads;
	}
	
	/**
	 * Reads every other row of a space-separated file, takes position and count from "|"-separated
	 * fields of its first column and adds the count to each covered position per strand; returns
	 * the summed count.
	 */
	public float loadCCRFile(String faFile, SortedMap<String, SortedMap<Long, float[]>> wigMap ) 
		throws IOException
	{
		String[][] faTable = OutputUtilities.readStringTable(faFile,false,OutputUtilities.CompressionType.UNCOMPRESSED," ");
		float totalReads = 0;
		for (int k = 0; k < faTable.length; k+=2)
		{
			String[] toks = faTable[k][0].split("\\|");
			String posStr = toks[6].substring(7);
			
			// Strand is "+" when the position text contains a plus sign, otherwise "-", and the
			// chromosome is the text before that sign.
			char strand = (posStr.indexOf('+')>-1?'+':'-'); 
			
			String chr = strand=='+'?posStr.split("\\+")[0]:posStr.split("-")[0];
			if (!wigMap.containsKey(chr))
				wigMap.put(chr, new TreeMap<Long, float[]>());
			
			String posPart = posStr.split("\t")[0];
			int rCount = Integer.parseInt(toks[3]);
			long start = strand=='+'? Long.parseLong(posPart.substring(posPart.indexOf('+')+2)) :
				Long.parseLong(posPart.substring(posPart.indexOf('-')+2)); 
			long end   = Long.parseLong(posStr.split("\t")[1]);
			
			for (long pos = start; pos < end; pos++)
			{
				if (!wigMap.get(chr).containsKey(pos))
					wigMap.get(chr).put(pos, new float[2]);
				wigMap.get(chr).get(pos)[strand=='+'?0:1] += rCount; 
			}
			
			totalReads+=rCount;
		}
		
		return totalReads;
	}

	/**
	 * Loads reads in one of two formats into a per-chromosome, per-position map and writes one
	 * track line per covered position to the input path plus ".wig".
	 */
	public void generateCLIPWig(String faFile, int format, boolean t2c) throws IOException
	{
		System.out.println(faFile);
		
		float totalReads = 0;
		
		SortedMap<String, SortedMap<Long, float[]>> wigMap = new TreeMap<String, SortedMap<Long,float[]>>();
		float normFactor = 1;
		
		switch (format)
		{
			case 0:
				totalReads = loadCCRFile(faFile, wigMap);
				// Format 0 scales to reads per million: 2,500,000 reads give normFactor 2.5, so a
				// position with 10 reads is written as 4.0; format 1 keeps normFactor 1, and other
				// values leave the map empty.
				normFactor = totalReads/1000000;
				break;
			case 1:
				totalReads = loadCLIPZFile(faFile, t2c, wigMap);
				break;			
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(faFile+".wig");
		for (String chr : wigMap.keySet())
			for (long pos : wigMap.get(chr).keySet())
			{
				float[] counts = wigMap.get(chr).get(pos);
				// Each position reports only its dominant strand; ties go to plus, and minus
				// values are written with a leading "-".
				if (counts[0]>=counts[1])
					bw.write(chr + "\t" + pos + "\t" + (pos+1) + "\t"+wigMap.get(chr).get(pos)[0]/normFactor+"\n");
				else
					bw.write(chr + "\t" + pos + "\t" + (pos+1) + "\t-"+wigMap.get(chr).get(pos)[1]/normFactor+"\n");
			}
		bw.close();
	}
	
	/**
	 * Counts eight motifs in every human 3'UTR sequence, writes length and counts per transcript,
	 * and writes the longest UTR of each gene under its gene name as FASTA.
	 */
	public void obtainMotifCounts() throws IOException
	{
		// The last pattern is an alternation, so it counts hits of either form; counting uses
		// find, so overlapping hits count once.
		String[] motifs = new String[] {"TGTA.ATA","ATA.ATGT","TGTA..TA","GCAATA","GCAATAA","TGCATG","CCAAAC","CCAAACA|ACCAAAC"};
		Pattern[] pats = new Pattern[motifs.length];
		Map[] motifCounts = new Map[motifs.length];
		for (int k = 0; k < motifs.length; k++)
		{
			pats[k] = Pattern.compile(motifs[k]);
			motifCounts[k] =  new HashMap<String, Integer>();
		}

		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("lincs/hg19.combinedDB2.3utr.fa",OutputUtilities.CompressionType.UNCOMPRESSED);

		// Both maps come from one file: columns 2 to 1 map transcript to gene ID, columns 1 to 3
		// map gene ID to gene name.
		Map<String, String> humanENST2ENSG = 
			TranslationUtilities.loadMapping("lincs/hg19.ens68.enst2gene.txt","\t",2,1);
		Map<String,String> humanENSG2gene = 
			TranslationUtilities.loadMapping("lincs/hg19.ens68.enst2gene.txt","\t",1,3);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/hg19.motifCounts.txt");
		bw.write("ID\tLength");
		for (int k = 0; k < motifs.length; k++) bw.write("\t" + motifs[k]);
		bw.write("\n");

		Map<String,String> geneid2MaxSeq = new HashMap<String, String>();
		for (String header : seqs.getAllHeaders())
		{
			String tok1 = header.split("\\|")[0];
			String[] toks = tok1.split("_");
			
			// The ID is every "_" token from the fifth on, rejoined, so IDs containing underscores
			// survive: "a_b_c_d_X_2|y" gives "X_2".
			String id = toks[4];
			for (int k = 5; k < toks.length; k++)
				id+="_"+toks[k];
			
			String str = seqs.getSequence(header).iterator().next().getSeq();
			
			bw.write(id+"\t"+str.length());
			
			String geneid = humanENST2ENSG.get(id); 
			// Keeps the longest sequence per gene ID, replacing it only when a strictly longer one
			// appears.
			if (geneid!=null && (!geneid2MaxSeq.containsKey(geneid) || geneid2MaxSeq.get(geneid).length()<str.length()))
				geneid2MaxSeq.put(geneid,str);
			
			for (int j = 0; j < motifs.length; j++)
			{
				Matcher mat = pats[j].matcher(str);
				int mcount = 0;
				while (mat.find())
					mcount++;
				
				bw.write("\t" + mcount);
			}
			bw.write("\n");
		}
		bw.close();
		
		BufferedWriter bwSeqs = OutputUtilities.openOutput("lincs/siCyrano_human_utr_seqs.fa");
		// Genes without a name in the mapping are not written.
		for (String geneid : geneid2MaxSeq.keySet())
			if (humanENSG2gene.containsKey(geneid))
				bwSeqs.write(">"+humanENSG2gene.get(geneid)+"\n"+geneid2MaxSeq.get(geneid) + "\n");
		bwSeqs.close();
		
	}
	
	/**
	 * Run by main. Derives mouse up and down sets from the table of analyzeRedoneMitchData and
	 * human fold-change sets from RNA-seq counts, adds motif and Ago2 databases, tests overlap
	 * between species, writes ranked and fold-change lists and opens the viewer.
	 */
	public void analyzeHumanGenes() throws IOException
	{
		InteractionMap im = new InteractionMap("-");
		
		String[][] expTable = OutputUtilities.readStringTable("lincs/siCyrano.combined.txt",true);
		
		// Per-column totals of counts 7 through 11 with 0.5 added per row, used as library sizes
		// for the ratios below.
		float[] sums = new float[5];
		for (String[] row : expTable)
			for (int k = 0; k < 5; k++)
				sums[k]+= Float.parseFloat(row[7+k])+0.5f;
		
		Set<String> mouseBG = new HashSet<String>();
		
		Map<String, String> probe2ens = new HashMap<String,String>();
		String[][] mitchTable = OutputUtilities.readStringTable("lincs/LabB_cyrano_mat.txt",true);
		List<String> mitchHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		// Cutoffs in log2 units: minimum expression log2(40) ≈ 5.32 and fold change log2(1.5) ≈
		// 0.585.
		double mitchMinExp = Math.log(40)/Math.log(2);
		double mitchThres = Math.log(1.5)/Math.log(2);
		
		Set<String> upMESC = new HashSet<String>(); 
		Set<String> downMESC = new HashSet<String>();
		
		Map<String,String> mouseENST2HumanENSG = 
			TranslationUtilities.loadMapping("lincs/mm9.ens68.mouseENST_2_HumanENSG.txt");

		Map<String, String> mouseEnst2gene = 
			TranslationUtilities.loadMapping("lincs/mm9.ens66.enst2gene.txt");
		Map<String, String> humanENSG2Gene = 
			TranslationUtilities.loadMapping("lincs/hg19.ens68.enst2gene.txt","\t",1,3);
		Map<String,String> mouseENST2HumanGene = TranslationUtilities.buildPipe(mouseENST2HumanENSG, humanENSG2Gene);
		
		BufferedWriter bwMouseBG = OutputUtilities.openOutput("lincs/siCyrano_mouse_bg.txt");
		
		BufferedWriter bwMouseDown = OutputUtilities.openOutput("lincs/siCyrano_mouse_down.txt");
		Map<String,Double> mitchFCs = new HashMap<String, Double>();
		
		for (String[] row : mitchTable)
		{
			// The sixth "|" token of the composite annotation is the mouse transcript; rows
			// without it, or without a human gene for it, are skipped before any filtering.
			String[] toks = row[2].split("\\|");
			if (toks.length<6)
				continue;
			String ensid = toks[5];
			if (ensid.equals("") || !mouseENST2HumanGene.containsKey(ensid))
				continue;
			probe2ens.put(row[0], ensid);
			
			// A gene counts as expressed if either the control or knockdown average reaches the
			// cutoff; only expressed genes enter the mouse background.
			double expLevel = Math.max(Double.parseDouble(row[mitchHeaders.indexOf("Control av.")]),
					Double.parseDouble(row[mitchHeaders.indexOf("Cyrano av.")]));
			
			if (expLevel<mitchMinExp)
				continue;
			
			if (mouseEnst2gene.containsKey(ensid))
			{
				bwMouseBG.write(mouseEnst2gene.get(ensid) + "\n");
			}
			
			String geneid = mouseENST2HumanGene.get(ensid);
			mouseBG.add(geneid);
			if (row[mitchHeaders.indexOf("T p-value")].equals(""))
				continue;
			
			double fc = Double.parseDouble(row[mitchHeaders.indexOf("FC")]);
			double pval = Double.parseDouble(row[mitchHeaders.indexOf("T p-value")]);
			
			// Example: FC -0.7 with p 0.001 passes the down rule; FC 0.5 with p 0.001 fails, being
			// under 0.585.
			if (pval<=0.005 && fc>=mitchThres)
				upMESC.add(geneid);
			if (pval<=0.005 && fc<=-mitchThres)
			{
				downMESC.add(geneid);
				
				if (mouseEnst2gene.containsKey(ensid))
					bwMouseDown.write(mouseEnst2gene.get(ensid) + "\n");
			}
			
			mitchFCs.put(geneid,fc);
		}
		bwMouseBG.close();
		bwMouseDown.close();
		
		Map<String, String> refseq2gene = 
			TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/refseq2gene.txt");
		
		SimpleAnnotationDB agoDB1 = new SimpleAnnotationDB("Ago2");
		ModuleSet suz12 = new ModuleSet();
		suz12.readClick("lincs/Suz12_KD.txt", im);
		for (Module m : suz12.getModules())
			agoDB1.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(),m.getTitle(),
					TranslationUtilities.translate(m.getGeneIds(), refseq2gene)));
		
		for (String id : OutputUtilities.readIds("lincs/LabB_clean_up.txt"))
		{
			if (!probe2ens.containsKey(id) || probe2ens.get(id).equals(""))
				continue;
		}

		// Clean-down probes add their human genes to downMESC without the expression or p-value
		// filters, provided their row passed the mapping checks above.
		for (String id : OutputUtilities.readIds("lincs/LabB_clean_down.txt"))
		{
			if (!probe2ens.containsKey(id) || probe2ens.get(id).equals(""))
				continue;
			else if (mouseENST2HumanGene.containsKey(probe2ens.get(id)))
				downMESC.add(mouseENST2HumanGene.get(probe2ens.get(id)));
		}
		
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		Set<String> bgSet = new HashSet<String>();
		Map<String, String> enst2gene = 
			TranslationUtilities.loadMapping("lincs/hg19.ens67.enst2gene.txt");
		
		// Fold-change modules start empty and are filled by exact title through getSubset, so
		// titles here and below must match.
		ModuleSet sm = new ModuleSet();
		sm.addModule(new Module("Confident up",im));
		sm.addModule(new Module("Confident down",im));
		sm.addModule(new Module("si 2-fold up", im));
		sm.addModule(new Module("si 2-fold down", im));
		sm.addModule(new Module("si 1.75-fold up", im));
		sm.addModule(new Module("si 1.75-fold down", im));
		sm.addModule(new Module("si 1.5-fold up", im));
		sm.addModule(new Module("si 1.5-fold down", im));
		sm.addModule(new Module("si 1.25-fold up", im));
		sm.addModule(new Module("si 1.25-fold down", im));
		
		sm.addModule(new Module("mESC up", im, im.getOrAddInteractors(upMESC)));
		sm.addModule(new Module("mESC down", im, im.getOrAddInteractors(downMESC)));
		sm.addModule(new Module("Motif1", im, im.getOrAddInteractors(OutputUtilities.readIds("lincs/human_with_motif1.txt"))));
	
		agoDB1.addAnnotationSet(new SimpleAnnotationSet("mESC up", "mESC up", upMESC));
		agoDB1.addAnnotationSet(new SimpleAnnotationSet("mESC down", "mESC down", downMESC));
		
		ModuleSet smAgo = new ModuleSet();
		InteractionMap dM = new InteractionMap("-");
		smAgo.readClick("lincs/AgoGroups.txt",dM);
		smAgo.readClick("LabC.txt",dM);
		
		for (Module agoSM : smAgo.getModules())
		{
			Set<String> myIDs = new HashSet<String>();
			for (String symb : agoSM.getNodeIdentifiers())
				if (domain.getEntry(symb)!=null)
					myIDs.add(domain.getEntry(symb).getIdentifier());
						
			sm.addModule(new Module(agoSM.getTitle(),im,im.getOrAddInteractors(myIDs)));
			agoDB1.addAnnotationSet(new SimpleAnnotationSet(agoSM.getTitle(),agoSM.getTitle(),myIDs));
		}
		
		paths.addDB(agoDB1,true);

		SimpleAnnotationDB motifDB = new SimpleAnnotationDB("Motifs");
		String[][] motifCountTable = 
			OutputUtilities.readStringTable("lincs/hg19.motifCounts.txt",true);
		AbstractList<String> setNames = new ArrayList<String>();
		
		// Motif names come from header columns from index 2 on of the file written by
		// obtainMotifCounts; each gets a plain set and a " 3x" set.
		for (int k = 2; k < OutputUtilities.getLatestTableHeader().split("\t").length; k++)
		{
			String name = OutputUtilities.getLatestTableHeader().split("\t")[k];
			setNames.add(name);
			
			motifDB.addAnnotationSet(new SimpleAnnotationSet(name,name));
			motifDB.addAnnotationSet(new SimpleAnnotationSet(name+" 3x",name+" 3x"));
		}
		
		Map<String,Double> hekFCs = new HashMap<String, Double>();
		AbstractList<String> idList = new ArrayList<String>();
		AbstractList<Float> ratioList = new ArrayList<Float>();
		
		for (String[] row : expTable)
		{
			String geneid = null; 
			// When several IDs in the first column map to a gene, the last one wins.
			for (String id : row[0].split("\\|"))
				if (enst2gene.containsKey(id))
					geneid = enst2gene.get(id);
			
			if (geneid==null || geneid.equals(""))
				continue;
			
			float total1 = Float.parseFloat(row[7])+Float.parseFloat(row[8]);
			float total2 = Float.parseFloat(row[9])+Float.parseFloat(row[10])+Float.parseFloat(row[11]);

			// Requires at least 30 reads summed over columns 7-8 and over 9-11 and a nonempty
			// column 12; genes passing join the background.
			if (total1<30 || total2<30 || row[12].equals(""))
				continue;
			
			bgSet.add(geneid);
			
			// Each ratio is log2 of a size-normalized treated/control count with 0.5 added; column
			// 8 and columns 10 and 11 are compared with columns 7 and 9. Example: with equal
			// totals, counts 199 and 99 give log2(99.5/199.5) ≈ -1.004, meeting the 2-fold down
			// rule.
			double ratio1 = Math.log( (Float.parseFloat(row[8]) + 0.5)/sums[1]/((Float.parseFloat(row[7]) + 0.5)/sums[0]) )/Math.log(2);
			double ratio2 = Math.log( (Float.parseFloat(row[10]) + 0.5)/sums[3]/((Float.parseFloat(row[9]) + 0.5)/sums[2]) )/Math.log(2);
			double ratio3 = Math.log( (Float.parseFloat(row[11]) + 0.5)/sums[4]/((Float.parseFloat(row[9]) + 0.5)/sums[2]) )/Math.log(2);
			
			double avRatio = (ratio1+ratio2+ratio3)/3;
			if (domain.getEntry(geneid)!=null)
			{
				ratioList.add((float) avRatio);
				idList.add(domain.getEntry(geneid).getName());
			}
			
			// Every fold-change set requires all three ratios past the cutoff in the same
			// direction.
			if (ratio1>=1 && ratio2>=1 && ratio3>=1)
				sm.getSubset("si 2-fold up").addNode(im.getOrAddInteractor(geneid));
			if (ratio1<=-1 && ratio2<=-1 && ratio3<=-1)
				sm.getSubset("si 2-fold down").addNode(im.getOrAddInteractor(geneid));

			double thres15 = Math.log(1.5)/Math.log(2);
			double thres125 = Math.log(1.25)/Math.log(2);
			double thres175 = Math.log(1.75)/Math.log(2);
			
			if (ratio1>=thres15 && ratio2>=thres15 && ratio3>=thres15)
				sm.getSubset("si 1.5-fold up").addNode(im.getOrAddInteractor(geneid));
			if (ratio1<=-thres15 && ratio2<=-thres15 && ratio3<=-thres15)
				sm.getSubset("si 1.5-fold down").addNode(im.getOrAddInteractor(geneid));

			if (ratio1>=thres125 && ratio2>=thres125 && ratio3>=thres125)
			{
				sm.getSubset("si 1.25-fold up").addNode(im.getOrAddInteractor(geneid));
				// "Confident" sets require each ratio past log2(1.25) ≈ 0.322 and their average
				// past log2(1.5) ≈ 0.585.
				if (avRatio>=thres15)
					sm.getSubset("Confident up").addNode(im.getOrAddInteractor(geneid));
			}
			if (ratio1<=-thres125 && ratio2<=-thres125 && ratio3<=-thres125)
			{
				sm.getSubset("si 1.25-fold down").addNode(im.getOrAddInteractor(geneid));
				if (avRatio<=-thres15)
					sm.getSubset("Confident down").addNode(im.getOrAddInteractor(geneid));
			}

			if (ratio1>=thres175 && ratio2>=thres175 && ratio3>=thres175)
				sm.getSubset("si 1.75-fold up").addNode(im.getOrAddInteractor(geneid));
			if (ratio1<=-thres175 && ratio2<=-thres175 && ratio3<=-thres175)
				sm.getSubset("si 1.75-fold down").addNode(im.getOrAddInteractor(geneid));
		
			hekFCs.put(geneid,ratio1);
		}
		
		// Gene names are written in the order sortWithRanks gives for average ratio; only genes
		// known to the gene database are in this list.
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(ratioList));
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/cyranoRanked.txt");
		for (int k = 0; k < ranks.length; k++)
			bw.write(idList.get(ranks[k])+"\n");
		bw.close();
		
		Set<String> seqGenes = new HashSet<String>();
		SimpleAttribSet lengthSet = new SimpleAttribSet("Lengths");
		
		BufferedWriter bwDownIDs = OutputUtilities.openOutput("lincs/siCyrano_down.txt");
		for (String geneid : sm.getSubset("si 1.5-fold down").getGeneIds())
			bwDownIDs.write(geneid+"\n");
		bwDownIDs.close();
		
		BufferedWriter bwBG = OutputUtilities.openOutput("lincs/siCyrano_bg.txt");
		
		for (String[] row : motifCountTable)
		{
			String geneid = enst2gene.get(row[0]);
			if (geneid==null) continue;
			
			if (bgSet.contains(geneid))
				bwBG.write(geneid+"\n");
			
			seqGenes.add(geneid);
			
			int seqLength = Integer.parseInt(row[1]);
			// Keeps the longest UTR length per gene, with NaN meaning no length recorded yet.
			if (Float.isNaN( lengthSet.getAttrib(geneid)) || lengthSet.getAttrib(geneid)<seqLength)
					lengthSet.setAttrib(geneid, seqLength);
			
			for (int k = 2; k < row.length; k++)
			{
				int count = Integer.parseInt(row[k]);
				
				// A count above 0 adds the gene to the motif set, above 2 to its " 3x" set;
				// setNames index k-2 matches column k.
				if (count>0)
					motifDB.getAnnotationSet(setNames.get(k-2)).addGene(geneid);
				if (count>2)
					motifDB.getAnnotationSet(setNames.get(k-2)+" 3x").addGene(geneid);
			}
		}
		motifDB.setDBRelevantGenes(seqGenes);
		paths.addDB(motifDB,true);
		
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false,true,false);
		// Overlap is tested inside the genes measured in both species: background size, each down
		// or up set restricted to it, and the shared count go to the hypergeometric tail.
		Set<String> commonBG = CollectionUtil.getOverlap(mouseBG, bgSet);
		System.out.println("Common BG contains " + commonBG.size());
		
		int commonDown = CollectionUtil.getOverlap(commonBG, sm.getSubset("si 1.5-fold down").getGeneIds(),downMESC).size();
		System.out.println("Down in both " + commonDown);
		
		System.out.println("P " + 
				TailProbs.probHyperGeometric(commonBG.size(), 
						CollectionUtil.getOverlap(commonBG, sm.getSubset("si 1.5-fold down").getGeneIds()).size(), 
						CollectionUtil.getOverlap(commonBG, downMESC).size(), commonDown));
			
		int commonUp = CollectionUtil.getOverlap(commonBG, sm.getSubset("si 1.5-fold up").getGeneIds(),upMESC).size();
		System.out.println("Up in both " + commonUp);
		System.out.println("P " + 
				TailProbs.probHyperGeometric(commonBG.size(), 
						CollectionUtil.getOverlap(commonBG, sm.getSubset("si 1.5-fold up").getGeneIds()).size(), 
						CollectionUtil.getOverlap(commonBG, upMESC).size(), commonUp));
			
		// Takes the first database loaded by initHumanAnnotations, which must contain this exact
		// set name.
		Set<String> development = paths.getDB(0).getAnnotationSet("regulation of nervous system development").getGenes(); 

		BufferedWriter bwFCs = OutputUtilities.openOutput("lincs/cyrano_fcs.txt");
		// Writes mouse and human fold changes for genes present in both maps; genes in the
		// development set repeat both values in two extra columns.
		for (String geneid : CollectionUtil.getOverlap(hekFCs.keySet(), mitchFCs.keySet()))
		{
			bwFCs.write(geneid+"\t"+domain.getEntry(geneid).getName() + "\t" + mitchFCs.get(geneid) + "\t" + hekFCs.get(geneid));
			if (development.contains(geneid))
				bwFCs.write("\t"+mitchFCs.get(geneid) + "\t" + hekFCs.get(geneid));
			bwFCs.write("\n");
		}
		bwFCs.close();
		
		im.obtainSymbols(domain);
		sm.computeEnrichments(paths,bgSet);
		
		SubsetAnalyzer applic = 
			new SubsetAnalyzer(new ModuleSet[] 
			                  {sm}, im, null, human,domain,paths,null,null,bgSet);
		applic.startViewer();
		
	}		
	
	public void reportEnrichments(ModuleSet sm, int dbInd)
	{
	
	}
	
	/**
	 * Prints tags of the first file that are at least about a thousand times more frequent than in
	 * the second, with absent tags counted as 0.
	 */
	public void compareTagFiles() throws IOException
	{
		Map<String,Integer> map1 = loadTagCounts("\\\\data-host.example\\solexa_public\\LabD\\120710_WIGTC-HISEQA_C0V9EACXX\\TagCount\\ATCACG-s_5_1_TagCount.txt"); 
		Map<String,Integer> map2 = loadTagCounts("\\\\data-host.example\\solexa_public\\LabD\\120710_WIGTC-HISEQA_C0V9EACXX\\TagCount\\CGATGT-s_5_1_TagCount.txt");
	
		for (String key1 : map1.keySet())
		{
			int count1 = map1.get(key1);
			int count2 = map2.containsKey(key1)?map2.get(key1):0;
			
			// Integer division truncates: counts 2000 and 0 give 2001, printed, while 3001 and 2
			// give 1000, not printed.
			if ((count1+1)/(count2+1)>1000)
				System.out.println(key1 + "\t" + count1 + "\t" + count2);
		}
		
	}
	
	/**
	 * Reads tag counts until the first row under 500, so the file must be sorted by descending
	 * count, and trims each tag at its last linker match.
	 */
	public Map<String,Integer> loadTagCounts(String filename) throws IOException
	{
		Map<String,Integer> outMap = new HashMap<String, Integer>();

		for (String[] row : OutputUtilities.readStringTable(filename, false))
		{
			int count = Integer.parseInt(row[1]);
			if (count<500)
				break;
			
			// A match at position 0 would leave an empty tag, so trimming needs the match past the
			// first base; later rows with the same trimmed tag overwrite earlier counts.
			if (row[0].lastIndexOf("TCGTAT")>0)
				row[0] = row[0].substring(0,row[0].lastIndexOf("TCGTAT"));
			outMap.put(row[0], count);
		}
		
		return outMap;
	}
	
	/**
	 * For each start position 0 to 499 and each sequence, counts uppercase G and C in the 50-base
	 * window starting there and writes a position-by-sequence table.
	 */
	public void analyzeGCContent() throws IOException
	{
		int maxLen = 500;
		int windowSize = 50;
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("W:\\labuser\\sequence\\cohorts\\cyrano_fullLength.fas",OutputUtilities.CompressionType.UNCOMPRESSED);

		BufferedWriter bw = OutputUtilities.openOutput("lincs/cyrano_gc.txt");
		bw.write("Pos");
		for (String header : seqs.getAllHeaders())
			bw.write("\t" + header);
		bw.write("\n");
		
		for (int pos = 0; pos < maxLen; pos++)
		{
			bw.write(String.valueOf(pos));
			for (String header : seqs.getAllHeaders())
			{
				String seq = seqs.getSequence(header).iterator().next().getSeq();
				int count = 0;
				// Windows reach position 548, so every sequence must be at least 549 bases long or
				// charAt throws.
				for (int j = 0; j < windowSize; j++)
					if (seq.charAt(pos+j)=='G' || seq.charAt(pos+j)=='C')
						count++;
				 bw.write("\t"+count);
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Runs only analyzeHumanGenes, which needs the files written by analyzeRedoneMitchData and
	 * obtainMotifCounts to exist.
	 */
	public static final void main(String[] args) throws IOException
	{
		AnalyzeCyrano cyrano = new AnalyzeCyrano();
		cyrano.analyzeHumanGenes();
	}
}
