/*
 * Finds small connected subnetworks of a human interaction network whose genes are differentially
 * expressed in many individual samples. It also builds the per-sample input files those searches
 * read. The prepare*PValues methods fit a normal model to each probe's control samples and turn
 * every case sample into up and down tail p-values and z-ratios. init must run first, because it
 * sets domain and im. operate or loadSession then fills unifiedPValues and bgSet; prepareDiffs
 * fills diffs and setNames, which prepareBitMat reads to build bitMat and the per-interactor bit
 * vectors. main picks a dataset and either searches anew (operate) or opens a saved result in the
 * viewer (loadSession).
 */
package scripts.HD;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GiGAFinder;
import edu.mitetix.compbio.interaction.algo.RandomRewirer;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.cover.algo.MCSCFinderConfiguration;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.Stat;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * The instance fields carry state between calls, so the order in which methods run matters; only
 * the static fields dataset and allowedMisCovers are shared between instances, and main sets both
 * before the pipeline runs.
 */
public class AnalyzeMetaSubnetworks extends ScriptBase {
    public AnalyzeMetaSubnetworks() {
	}
	
    /**
     * Each value selects an input p-value file and identifier type in main, and its toString()
     * forms the prefix of the stats, random-result and session file names written by operate.
     */
    public enum Dataset {ER_UP,  ER_DOWN, HODGES_UP,HODGES_DOWN, BOROVECKI_UP, BOROVECKI_DOWN, CROHN_UP, CROHN_DOWN, HD,BC_POOR_UP , BC_POOR_DOWN,EWING_RATIOS_UP, EWING_RATIOS_DOWN, EWING_RAW_UP, EWING_RAW_DOWN, PDB_UP, PDB_DOWN};

    /**
     * Filled by init. After trimming and reindexing, Interactor.getIndex() values index the
     * SmartBitVec arrays built by prepareBitMat and the masked set in operate.
     */
    InteractionMap im = null;
    /**
     * Rows are genes (after collapsing by symbol) and columns are samples; values are per-sample
     * p-values, and NaN entries are skipped by prepareDiffs and analyzeGigaPValues.
     */
    ExtendedDataMatrix unifiedPValues = null;
    /**
     * Probe ids of every row left in unifiedPValues; used as the background when module
     * enrichments are computed and passed to SubsetAnalyzer.
     */
    Set<String> bgSet = null;
    NCBIGeneDB domain = null;
    Species species = TaxonomyUniverse.getHuman();
    AnnotationDBManager paths = null;
    /**
     * Rebuilt on every prepareBitMat call: one row per network gene with data, one column per
     * sample, holding 5 where the gene is in that sample's differential set and 0 elsewhere.
     */
    ExtendedDataMatrix bitMat = null;

    /**
     * Writes "meta.pvals", a matrix whose rows hold a gene's ratios followed by its p-values. The
     * two input files go through the same identifier conversion, collapsing and network filtering.
     * Row k of the ratio matrix is paired with row k of the p-value matrix, so both files must end
     * up with the same genes in the same order and the same number of sample columns.
     */
    public void prepareCytoscape(String pvalueFile, String ratioFile, IdentifierType idType) throws IOException {
    	init();
    	unifiedPValues = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	loadDataSimple(pvalueFile,unifiedPValues, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
    	
    	
    	ExtendedDataMatrix unifiedRatios = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	loadDataSimple(ratioFile,unifiedRatios, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);


    	
        // Input that is not already Entrez gets Entrez symbols from a conversion map (Ensembl and
        // HG-U133 probe ids are handled), then rows are collapsed to one per symbol with the
        // PROFILE_MINIMUM method.
        if (idType != IdentifierType.ENTREZ_GENE) {
            if (idType == IdentifierType.ENSEMBL_GENE) {
                Map<String,String> conv = StandardIdentifierConversions.getConversion(species, IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE);
                unifiedPValues.obtainSymbols(conv);
                unifiedRatios.obtainSymbols(conv);
           }

            if (idType == IdentifierType.AFFYMETRIX_HG_U133_V2) {
                Map<String,String> conv = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
                unifiedPValues.obtainSymbols(conv);
                unifiedRatios.obtainSymbols(conv);
            }
                        
            MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_MINIMUM);
            unifiedPValues = collapsor.collapseBySymbol(unifiedPValues);
            unifiedRatios = collapsor.collapseBySymbol(unifiedRatios);
            
        }

        // Restricting both matrices to the network's identifiers leaves only genes that can take
        // part in a subnetwork.
        unifiedPValues = filterData(unifiedPValues, im.getIdentifiers());
        unifiedRatios = filterData(unifiedRatios, im.getIdentifiers());

        ExtendedDataMatrix unified = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        // Column titles repeat: title k goes to position k (ratio half) and to position n+k
        // (p-value half). With three samples "s 1", "s2", "s3" the result is s_1, s2, s3, s_1, s2,
        // s3.
        String[] newConds = new String[unifiedPValues.sizeConditions()*2];
        
    	for (int k = 0; k < unifiedPValues.sizeConditions(); k++ ) {
    		newConds[k] = newConds[unifiedPValues.sizeConditions()+k] = unifiedPValues.getConditionTitle(k).replace(' ', '_');
    	}	
    	
    	unified.setConditionTitles(newConds);
    	
    	// Ratios first, then p-values, in one row per probe
    	for (int k = 0; k < unifiedRatios.sizeProbes(); k++ ) {
    		// Sized from the p-value column count. Ratios fill the first ratios.length slots and
    		// p-values follow at offset ratios.length, which lines up only when both files have
    		// the same number of samples.
    		float[] newProf = new float[unifiedPValues.sizeConditions()*2];
    		float[] ratios = unifiedRatios.getDataRow(k);
    		float[] pvalues = unifiedPValues.getDataRow(k);
    		for (int j = 0; j < ratios.length; j++) {
    			newProf[j] = ratios[j];
    		}
    		for (int j = 0; j < pvalues.length; j++) {
    			newProf[ratios.length+j] = pvalues[j];
    		}
    		// The combined row takes its id and symbol from the ratio matrix; the pairing with
    		// p-values is purely by row position.
    		unified.addRow(unifiedRatios.getProbeId(k),unifiedRatios.getSymbol(k), newProf);
    	}

    	writeDataTextFile("meta.pvals", unified);

    }
    
    
    /**
     * Main search. It loads and converts the p-values, filters them to the network and derives
     * per-sample differential gene sets. For each allowed mis-cover value L and each required
     * cover k, it sets a background of minimal cover sizes from randIters rewired networks, runs
     * the same search on the real network, and scores the real size by empirical p-value and
     * z-score. The best candidate of a round is kept and its nodes are masked for later rounds.
     * Enrichments are computed and everything is saved as a SubsetAnalyzer session.
     */
    public void operate(String pvalueFile, IdentifierType idType) throws IOException {
    	init();
    	unifiedPValues = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	loadDataSimple(pvalueFile,unifiedPValues, false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

    	
        if (idType != IdentifierType.ENTREZ_GENE) {
        	// Symbols read from the file are dropped first, so after conversion only genes the map
        	// resolves to Entrez carry a symbol when rows are collapsed.
        	unifiedPValues.clearSymbols();
            if (idType == IdentifierType.ENSEMBL_GENE) {
                Map<String,String> conv = StandardIdentifierConversions.getConversion(species, IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE);
                unifiedPValues.obtainSymbols(conv);
            }

            if (idType == IdentifierType.AFFYMETRIX_HG_U133_V2) {
                Map<String,String> conv = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
                unifiedPValues.obtainSymbols(conv);
            }
                        
            MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_MINIMUM);
            unifiedPValues = collapsor.collapseBySymbol(unifiedPValues);
        }
        
        unifiedPValues = filterData(unifiedPValues, im.getIdentifiers());
 
    	
    	// Taken after network filtering, so the enrichment background is limited to network genes
    	// that have data.
    	bgSet = new HashSet<String>(unifiedPValues.getProbeIds());
    	

    	// prepareDiffs must run before prepareBitMat, which reads the diffs and setNames it fills.
    	prepareDiffs();

    	SmartBitVec[] vecMap = prepareBitMat();

    	
    	// The unrewired network used for the real search; each random background starts from a
    	// copy of it.
    	FastMaskedGraph fmg = new FastMaskedGraph(im);
    	// File names come from the static dataset field; for HODGES_DOWN they are
    	// HODGES_DOWN_cover_stats4.txt and HODGES_DOWN_rand_res4.txt.
    	BufferedWriter bwStats = OutputUtilities.openOutput(this.dataset.toString()+"_cover_stats4.txt");
    	BufferedWriter bwRAND = OutputUtilities.openOutput(this.dataset.toString()+"_rand_res4.txt"); 
    	
    	
    	// Required cover values k, tried in this order for each L and round. Under
    	// BY_NORMAL_NORMALIZED_SIZE they are read as percentages of each sample's differential set
    	// size instead of absolute counts.
    	int[] multicovers = new int[]{10,15,20,25,30,40,50,60};
    	
    	
    	// BFS-tree search with cleanup, look-ahead tie-breaking, the 130 best starting points and
    	// connectivity on; its L parameter is reset from allowedMisCovers at the start of every
    	// outer iteration.
    	MCSCFinderConfiguration config1 = new MCSCFinderConfiguration();


    	config1.setAlgorithm(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_CLEANUP);
    	config1.setTieBreaking(MCSCFinderConfiguration.TieBreaking.LOOK_AHEAD);
    	config1.setStartPoints(MCSCFinderConfiguration.StartingPoints.BEST_K);
    	config1.setBestKStartingPoints(130);
    	config1.setUseConnectivity(true);
    	
    	
    	// Gathers every per-k cover set (joined with a "k|" prefix) plus the best module of each
    	// round; it is the only set saved in the session.
    	ModuleSet bestSM = new ModuleSet("best!");

    	
    	MCSCFinderConfiguration[] configs = new MCSCFinderConfiguration[] {config1};
    	
    	AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
    	
    	AbstractList<Float> actualMinSizes = new ArrayList<Float>();
    	AbstractList<Float> randMinSizeAverage = new ArrayList<Float>();
    	AbstractList<Float> randMinSizeStd = new ArrayList<Float>();
    	
    	// Number of rounds per L value; each round masks the nodes of its best module before the
    	// next one starts.
    	final int moduleToFind = 1;
    	
    	try {
    	// The masked set is created inside this loop, so masking never carries over from one L
    	// value to the next.
    	for (int mis = 0; mis < allowedMisCovers.length; mis++) {
            config1.setLParameter(allowedMisCovers[mis]);

    		HashSet<Integer> masked = new HashSet<Integer>();
        	for (int f = 0; f < moduleToFind; f++) { 		
    	Module bestSubset = null;
    	// A candidate replaces the current best only when randP < 1, or when randP == 1 and its
    	// z-score is below 0. If no k passes this test, bestSubset stays null and the round adds
    	// and masks nothing.
    	float bestP = 1, bestZ = 0;	
    	for (int multicover:multicovers) {	
    			// A field, not a local, so the stats row and the generateString calls see the
    			// vector of the k being processed; it holds one required count per sample.
    			multiCoverVec = new int[unifiedPValues.sizeConditions()];  
	
    			Arrays.fill(multiCoverVec, multicover);
    		
    			// Example: k = 20 and a sample with 153 differential genes gives (int)(0.20 × 153)
    			// = 30 for that sample.
    			if (method == DiffSelectMethod.BY_NORMAL_NORMALIZED_SIZE) {
    				double perc = multicover/100.0;
    				for (int l = 0; l < diffs.length; l++)
    					multiCoverVec[l] = (int)(perc*diffs[l].size());
    			}
		
    			System.out.println("Analyzing multiCover : "+generateString(multiCoverVec));
    			for (MCSCFinderConfiguration config : configs) {
    				ModuleSet sm = new ModuleSet("Cover for "+multicover);

    				// When nodes are masked, a copy is made in which masked indices stay null, so
    				// masked genes contribute no sample bits while vecMap keeps its entries for
    				// later rounds. With an empty mask the original array is shared.
    				SmartBitVec[] tempVecMap = null;
    				if (!masked.isEmpty()) {
    					tempVecMap =  new SmartBitVec[vecMap.length];
    					for (int j = 0; j < vecMap.length; j++) {
    						if (!masked.contains(j))
    							tempVecMap[j] = vecMap[j];
    					}
    				} else
    					tempVecMap = vecMap;
    				
    			// Background distribution of minimal cover sizes on rewired networks
    			float[] randMinSizes = new float[randIters];
    			// randMap and its rewirer are built once per k, outside the iteration loop, so
    			// successive rewire calls act on the same graph object rather than on a fresh copy
    			// of fmg.
    			FastMaskedGraph randMap = new FastMaskedGraph(fmg);
    			RandomRewirer rewirer = new RandomRewirer(randMap,false);
    			for (int randIter = 0; randIter < randIters; randIter++) {
    				SmartBitVec[] randAssign = null;
    				// Gene-to-sample bit vectors are reused unchanged; between iterations only the
    				// network changes.
    				randAssign = tempVecMap;
 
    				// When randomizeNetwork is false, every iteration searches the same unrewired
    				// copy, and the background is repeated runs on the real topology.
    				if (this.randomizeNetwork) {
    					rewirer.rewire(50000);
    				} 
    				ModuleSet randSM = new ModuleSet("-");
    				// The minimal cover size found on the random network is all that is kept;
    				// randSM is discarded after the call.
    				int minSize =  doFinding(config, multiCoverVec, randMap, randAssign, randSM, " rand",im);
    				randMinSizes[randIter] = minSize;
    				System.out.println(randIter+": minsize: "+minSize);
    				randAssign = null;
    				// One line per random iteration in the form "k<TAB>size".
    				bwRAND.write(multicover+"\t"+minSize+"\n");
    			}
    			// The mean and standard deviation of the randIters background sizes feed both the
    			// printout and the z-score below.
    			float avRand = VecCalc.average(randMinSizes);
    			float stdRand = VecCalc.calcStd(randMinSizes);
    			System.out.println("Average min size: "+avRand);
    			randMinSizeAverage.add(avRand);
    			randMinSizeStd.add(stdRand);
    			// The timing covers only the real-network search, not the random background.
    			long startTime = Calendar.getInstance().getTimeInMillis();
    			
    			// Label prefix for the modules found, such as "l=8;k=20;m=0 " for L 8, k 20 and
    			// round 0.
    			String pre = "l="+allowedMisCovers[mis]+";k="+multicover+";m="+f+" ";
    			int minSize = doFinding(config,multiCoverVec, fmg, tempVecMap, sm, pre,im);
    			long endTime = Calendar.getInstance().getTimeInMillis();
    			System.out.println("Execution took "+(endTime-startTime));
    			System.out.println("Actual minsize: "+minSize);
    			actualMinSizes.add((float)minSize);
    			sm.addSupportedAttribute("Min cover");
    			sm.addSupportedAttribute("Max cover");
    			sm.addSupportedAttribute("Average cover");
    			sm.addSupportedAttribute("Seed");
    			sm.addSupportedAttribute("Cover");
    			sm.addSupportedAttribute("l parameter");
    			sm.addSupportedAttribute("Algorithm");
    			sm.addSupportedAttribute("Actual coverage");
    			// Empirical p-value of the real minimal size against the randIters background
    			// sizes, computed by StatUtils with mode argument 2.
    			float randP = StatUtils.calculateEmpiricPval(minSize, randMinSizes, randIters, 2);
    			// Negative when the real cover is smaller than the random average: minSize 12,
    			// mean 18, std 3 gives z = -2. If all background sizes are equal, stdRand is 0 and
    			// z becomes ±infinity, or NaN when minSize equals them too; a NaN z never wins the
    			// tie-break, because comparisons with NaN are false.
    			float zScore = (minSize-avRand)/stdRand;
    			// Tab-separated row: configuration, required cover vector, lastBestCover, real
    			// minimal size, background mean and std, empirical p, z, then averageDiameter and
    			// averageShortestPath.
    			bwStats.write(config.toString());
    			bwStats.write("\t"+generateString(multiCoverVec));
    			// lastBestCover is a field; when it is null, generateString prints "null".
    			bwStats.write("\t"+generateString(lastBestCover));
    			bwStats.write("\t"+minSize);
    			bwStats.write("\t"+avRand);
    			bwStats.write("\t"+stdRand);
    			bwStats.write("\t"+randP);
    			bwStats.write("\t"+zScore);
    			bwStats.write("\t"+averageDiameter);
    			bwStats.write("\t"+averageShortestPath);
    			
    			bwStats.write("\n");
    			bwStats.flush();
    			
    			// Only the first module of this k's cover set competes for best of round.
    			Module candidate = sm.getSubset(0);
    			
    			// Keep the cover with the lowest empirical p-value, ties broken by z-score
    			if (randP < bestP || (randP == bestP && zScore < bestZ)) {
    				bestSubset = candidate;
    				bestP = randP;
    				bestZ = zScore;
    			}
    			// Every k's set is kept in bestSM whether or not it wins, tagged by its k value.
    			bestSM.join(sm, multicover+"|");
    			sm = null;
    		}
    	}
    	// Runs after all k values of the round, so only the single best candidate across them is
    	// saved and masked.
    	if (bestSubset != null) {
        	bestSM.addModule(bestSubset);
        	for (Interactor n : bestSubset.getNodes()) {
        		masked.add(n.getIndex());
        	}
    	}
    	
    		}
    		
    	}
    	} finally {
    	// Writers are closed once all L values are done or the search stops early; each stats row
    	// was already flushed as it was written.
    	bwStats.close();
    	bwRAND.close();
    	}
    	
    	// sms holds only bestSM; the array form is what SubsetAnalyzer takes.
    	sms.add(bestSM);
    	
    	ModuleSet[] smArr = new ModuleSet[sms.size()];
    	sms.toArray(smArr);
    	
    	// Annotations load only after the search, and enrichment uses bgSet as background, so it
    	// reflects only network genes with data.
    	paths = initHumanAnnotations(domain);
    	
    	for (ModuleSet sm : sms)
    		sm.computeEnrichments(paths, bgSet,null);
    	
    	
    	// The session carries bitMat as its data matrix, so the viewer shows which samples mark
    	// each module gene.
    	SubsetAnalyzer applic = new SubsetAnalyzer(true, smArr, im, bitMat, species, domain, paths, null, null, bgSet);
    	bitMat.setName("Binary");
    	applic.getSubsetManager(0).setName("Other");
		applic.addMatrixData(bitMat);
		// Saved as sessions/<dataset>_meta5.zip, for example sessions/HODGES_DOWN_meta5.zip.
		applic.saveSession("sessions/"+this.dataset.toString()+"_meta5.zip",new ProgressManager(false));
    }
    
    
    
    public int doFinding(MCSCFinderConfiguration config, int[] multicoverVec, FastMaskedGraph fmg, 
    		SmartBitVec[] vecMap, ModuleSet sm, String postName, InteractionMap im) {
    	throw new Error("Unresolved compilation problems: \n\tThe constructor BFSTreeMCSCFinder(FastMaskedGraph, SmartBitVec[], AbstractList<String>, MCSCFinderConfiguration) is undefined\n\tThe constructor GreedyMCSCFinder(FastMaskedGraph, SmartBitVec[], AbstractList<String>, MCSCFinderConfiguration) is undefined\n");
    }
    
    /**
     * BY_NUMBER takes a fixed count of top-ranked genes per sample. BY_NORMAL takes genes passing
     * a 0.05 cutoff. BY_NORMAL_NORMALIZED_SIZE selects genes like BY_NORMAL, but operate then
     * reads each k as a percentage of the sample's set size.
     */
    enum DiffSelectMethod {BY_NUMBER, BY_NORMAL, BY_NORMAL_NORMALIZED_SIZE};
    
    DiffSelectMethod method = DiffSelectMethod.BY_NORMAL;
    
    int multicover = 10;
    
    /**
     * Number of random networks per k; it sizes the background array and is passed to the
     * empirical p-value.
     */
    int randIters = 200;
    /**
     * Genes taken per sample under BY_NUMBER. Each sample needs at least this many non-NaN
     * p-values, or ranks[l] runs past the array.
     */
    int diffNumber = 200;
    

    /**
     * Mis-cover values L tried by operate. main replaces them with {8} before any search.
     */
    static int[] allowedMisCovers = new int[] {2};
    
    /**
     * Formats an array as "[10, 10, 10]"; null gives "null". An empty array throws, because
     * cover[0] is read unconditionally.
     */
    static public String generateString(int[] cover) {
    	if (cover == null)
    		return "null";
    	StringBuffer out = new StringBuffer("["+String.valueOf(cover[0]));
    	for (int k = 1; k < cover.length; k++) {
    		out.append(", ");
    		out.append(cover[k]);
    	}
    	out.append(']');
    	return out.toString();
    }
    
    /**
     * Per-sample required cover counts for the k being processed, rewritten by operate for each k.
     */
    int[] multiCoverVec = null;
    
    /**
     * Printed as the last two columns of every stats row; they start as NaN.
     */
    float averageDiameter = Float.NaN;
    float averageShortestPath = Float.NaN;

    /**
     * Read by operate to decide whether the background networks are rewired at all.
     */
    boolean randomizeNetwork = true;
    boolean randomizeAssignments = false;
    int[] lastBestCover = null;

    /**
     * Static, so main's assignment decides the file names used by operate.
     */
    public static Dataset dataset = Dataset.HODGES_UP;

    /**
     * Builds diffs[k], the differential gene set of sample column k. Each column's non-NaN
     * p-values are compacted into pvalArr while dummyMat records the matching probe ids in the
     * same order, so an index into pvalArr maps back to a gene. Example: column [0.01, NaN, 0.3]
     * for g1, g2, g3 gives pvalArr [0.01, 0.3] and dummyMat ids [g1, g3], so index 1 means g3.
     */
    public void prepareDiffs() {
          	
    	System.out.println("Analyzing differential expression in a matrix with "+unifiedPValues.sizeProbes()+" probes ");

    	// A raw array of generic sets, indexed by column number and parallel to setNames.
    	diffs = new HashSet[unifiedPValues.sizeConditions()];
    	setNames = new ArrayList<String>();
    	// -1 marks a sample where the gene has no rank: its p-value was NaN, or a method other
    	// than BY_NUMBER ran.
    	Map<String,int[]> gene2ranks = new HashMap<String,int[]>();
    	for (int k = 0; k < unifiedPValues.sizeProbes(); k++) {
    		int[] rankVec = new int[unifiedPValues.sizeConditions()];
    		Arrays.fill(rankVec, -1);
    		gene2ranks.put(unifiedPValues.getProbeId(k), rankVec);
    	}

    	int[] diffNumbers = new int[unifiedPValues.sizeConditions()];
    	
    	for (int k = 0; k < unifiedPValues.sizeConditions(); k++) {    		    		  
    		setNames.add(unifiedPValues.getConditionTitle(k));
    		AbstractList<Float> vals = new ArrayList<Float>();
    		ExtendedDataMatrix dummyMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        	for (int j = 0; j < unifiedPValues.sizeProbes(); j++) {
        		float val = unifiedPValues.getDataRow(j)[k];
        		if (!Float.isNaN(val)) {
        			dummyMat.addRow(unifiedPValues.getProbeId(j),null,new float[0]);
        			vals.add(val);
        		}
        	}
        	float[] pvalArr = new float[vals.size()];
        	for (int j = 0; j < pvalArr.length; j++ )
        		pvalArr[j] = vals.get(j);
        	
    		if (method == DiffSelectMethod.BY_NORMAL || method == DiffSelectMethod.BY_NORMAL_NORMALIZED_SIZE) {
    			// The compacted p-values go to TTestAnalysis with a 0.05 cutoff and no
    			// multiple-testing correction; the indices it returns are positions in pvalArr,
    			// translated to gene ids through dummyMat.
    			TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
    			AbstractList<Integer> inds = tta.getDifferentiallyExpressed(pvalArr, 0.05f);
    			diffs[k] = new HashSet<String>();
    			for (int ind : inds)
    				diffs[k].add(dummyMat.getProbeId(ind));
    		} else if (method == DiffSelectMethod.BY_NUMBER) {
    			diffs[k] = new HashSet<String>();
        		// ranks[l] is used as the pvalArr position of the l-th gene in sorted order, both
        		// for picking the first diffNumber genes and for recording each gene's rank.
        		int[] ranks = VecCalc.sortWithRanks(pvalArr);

        		
        		for (int l = 0; l < diffNumber; l++) {
        			diffs[k].add(dummyMat.getProbeId(ranks[l]));
        		}
        		for (int l = 0; l < dummyMat.sizeProbes(); l++ ) {
        			gene2ranks.get(dummyMat.getProbeId(ranks[l]))[k] = l;
        		}
	
    		}
    		// Kept only so the average set size across samples can be printed.
    		diffNumbers[k] = diffs[k].size();
    		System.out.println(unifiedPValues.getConditionTitle(k)+": "+diffs[k].size()+" differentially expressed");
    	}
    	System.out.println(VecCalc.average(diffNumbers)+" diff. expressed genes on average");
    }
    
    Set<String>[] diffs = null;
    AbstractList<String> setNames = null;
    
    
    /**
     * Turns diffs into per-gene sample memberships. Only probes that are network nodes are used; a
     * gene in the sets of samples 0 and 2 out of 3 gets bits {0, 2} and a bitMat row [5, 0, 5].
     * The returned array is indexed by interactor index and sized from the network, so nodes
     * without data keep null entries.
     */
    public SmartBitVec[] prepareBitMat() {
    	bitMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	String[] nameArr = new String[setNames.size()];
    	setNames.toArray(nameArr);
    	bitMat.setConditionTitles(nameArr);
    	SmartBitVec[] vecMap = new SmartBitVec[im.sizeInteractors()]; 
    	
    	for (int j = 0; j < unifiedPValues.sizeProbes(); j++) {
    		String id = unifiedPValues.getProbeId(j);
    		Interactor n = im.getInteractor(id);
    		if (n != null) {
    			SmartBitVec vec = new SmartBitVec(setNames.size());
    			float[] fVec = new float[setNames.size()]; 
    			for (int k = 0; k < setNames.size(); k++) {
    				if (diffs[k].contains(id)) {
    					vec.turnBitOn(k);
    					fVec[k] = 5;
    				}
    			}
    			vecMap[n.getIndex()] = vec;
    			bitMat.addRow(id,id,fVec);
    		}
    	}
    	
    	// Rows were added with the probe id as a placeholder symbol; gene symbols are then taken
    	// from the gene database.
    	bitMat.obtainSymbols(domain);
    	return vecMap;
    }
    
    public Map<String,SmartBitVec> generateRandomBitMap() {	
		throw new Error("Unresolved compilation problem: \n\tCannot cast from Set<String> to Set<Interactor>\n");
    }
    
    
    /**
     * Loads the gene database and the network, drops abundant sources (threshold 200) and
     * singletons, then reindexes. prepareBitMat sizes its arrays by sizeInteractors() and indexes
     * them by getIndex(), so the reindexing has to follow the removals. More identifiers than
     * nodes, or fewer, means ids map ambiguously, and the method stops with an exception.
     */
    public void init() throws IOException {
    	domain = loadHSADomain(species);
    	im = readInteractionMap("hsaIM_050707.bin");
        im.removeAbundantSources(200, false);
        im.removeSingletons();
        im.reindexInteractors();
        if (im.getIdentifiers().size() != im.getNodes().size())
        	throw new IllegalStateException("Redudant ids in the network!");
    }
    
    /**
     * Reopens stored module sets for browsing. Any non-Entrez identifier type goes through one
     * conversion call and collapsing, but nothing is filtered to the network, so bgSet can include
     * genes outside it. diffs and bitMat are recomputed so the viewer shows the same sample
     * memberships as the search.
     */
    public void loadSession(String filename, String pvalueFile, IdentifierType ids) throws IOException {
    	init();

        unifiedPValues = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple(pvalueFile,unifiedPValues, false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
    	if (ids != IdentifierType.ENTREZ_GENE) {
            Map<String,String> conv = StandardIdentifierConversions.getConversion(species,ids, IdentifierType.ENTREZ_GENE);
            unifiedPValues.obtainSymbols(conv);
            MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_MINIMUM);
            unifiedPValues = collapsor.collapseBySymbol(unifiedPValues);
        }
        
        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setFormatValues(false);
        efw.setWriteSymbolCol(false);
        
    	bgSet = new HashSet<String>(unifiedPValues.getProbeIds());
    	
    	
    	paths = initHumanAnnotations(domain);
    	
    	prepareDiffs();

    	prepareBitMat();
    	    	    	
    	
    	SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{}, im, bitMat, species, domain, paths, null, null, bgSet);
    	applic.loadModuleSets(filename,true,false);
    	// A second background, the network's own identifiers, is registered next to bgSet for
    	// enrichment in the viewer.
    	applic.addBGSet("Network nodes", im.getIdentifiers());
    	applic.startViewer();
    }
    
    /**
     * Returns a display matrix of caudate, set A samples. Values are floored and capped, mapped
     * from HG-U133 probes to Entrez genes, collapsed, filtered to the kept samples, reordered and
     * standardized. Sample attributes come from a characteristics table whose row k describes
     * column k; columns 7, 1 and 8 of that table give tissue, set and control status.
     */
    public static ExtendedDataMatrix prepareHodgesNice(Species species, GeneDB domain) throws IOException {

        
        ExtendedDataMatrix hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Hodges");
        loadDataSimple(ScriptBase.getRoot()+"expression/hsa/HD/Hodges06_SetAOnly.txt.gz",hodges, true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
    	MatrixDataNormalizer mdn = new MatrixDataNormalizer(hodges);
    	mdn.setFloorCeiling(50, 40000);


        Map<String,String> conv = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);

        hodges.obtainSymbols(conv);
        hodges = new MatrixCollapsor().collapseBySymbol(hodges);

        String[][] hodgesAttribs = OutputUtilities.readStringTable(ScriptBase.getRoot()+"expression/hsa/HD/Hodges06_characteristics_Aonly.txt", true);


        String[] tissues = new String[]{};

        String[] series = new String[hodges.sizeConditions()];

        Set<String> condFilter = new HashSet<String>();
        AbstractList<Integer> order = new ArrayList<Integer>();
        
    	// Counts the controls so that, after reordering, columns [0, controlCount) can be labelled
    	// control and the rest HD.
    	int controlCount = 0;
        // Keep only caudate samples of set A; controls are ordered before the sick samples
        for (int k = 0; k < hodges.sizeConditions(); k++) {
        	if (hodgesAttribs[k][7].equals("Caudate") && hodgesAttribs[k][1].equals("A")) {
        		if (hodgesAttribs[k][8].equals("control")) {
        			series[k] = "control";
	        		order.add(-1);
        			controlCount++;
	        	} else {
	        		order.add(1);
        			series[k] = "sick";
	        	}
	        	condFilter.add(hodges.getConditionTitle(k));
        	}
        }

        hodges.setConditionSeries(series);
        MatrixDataFilter mdf = new MatrixDataFilter();
        mdf.setConditionFilter(condFilter);
        ExtendedDataMatrix filtered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Hodges");
        mdf.filter(hodges, filtered);
    
        
        // order has one entry per kept sample, appended in ascending k, so it matches the filtered
        // matrix only if the filter keeps the original column order.
        int[] orderArr = new int[order.size()];
        for (int k = 0; k < order.size(); k++)
        	orderArr[k] = order.get(k);
        
        int[] ranks = VecCalc.sortWithRanks(orderArr);
    
        ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Hodges");
    
        mdf.reorderConditions(filtered, reordered, ranks);
        // With 5 controls among 12 kept samples, columns 0–4 become "control" and 5–11 "HD".
        reordered.setConditionSeries(0, controlCount, "control");
        reordered.setConditionSeries(controlCount, reordered.sizeConditions(), "HD");
	    reordered.obtainSymbols(domain);
        standardize(reordered);

        return reordered;
    }
    
    /**
     * Adds the PD blood matrix written by preparePDBPValues, with fixed series bounds: columns
     * 0–21 healthy, 22–54 ND, the rest PD. Four t-tests at 0.01 with FDR correction, up and down
     * for PD against healthy and for PD against ND plus healthy, each become a module in the first
     * subset manager. getOrAddInteractors can add genes that are not yet in the network.
     */
    public void preparePDNice(SubsetAnalyzer applic) throws IOException {
    	ExtendedDataMatrix pd = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "GSE6613");
        loadDataSimple(ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/GSE6613_reordered.txt",pd, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        pd.obtainSymbols(applic.getGeneDB());
        pd.setConditionSeries(0,22,"healthy");
        pd.setConditionSeries(22,55,"ND");
        pd.setConditionSeries(55,pd.sizeConditions(),"PD");
        
        TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, 
        		TTestAnalysis.Direction.UP_REGULATED);
        TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, 
        		TTestAnalysis.Direction.DOWN_REGULATED);
        
        AbstractList<String> up = ttaUp.getDifferentiallyExpressed(pd, "PD", "healthy", 0.01f);

        AbstractList<String> down = ttaDown.getDifferentiallyExpressed(pd, "PD", "healthy", 0.01f);

        
        applic.getSubsetManager(0).addModule(new Module("TT up in PD vs. healthy",im,im.getOrAddInteractors(up)));
        applic.getSubsetManager(0).addModule(new Module("TT down in PD vs. healthy",im,im.getOrAddInteractors(down)));


        up = ttaUp.getDifferentiallyExpressed(pd, new String[] {"PD"},new String[] {"ND","healthy"}, 0.01f);

        down = ttaDown.getDifferentiallyExpressed(pd, new String[] {"PD"},new String[] {"ND","healthy"}, 0.01f);
        applic.getSubsetManager(0).addModule(new Module("TT up in PD vs. healthy/ND",im,im.getOrAddInteractors(up)));
        applic.getSubsetManager(0).addModule(new Module("TT down in PD vs. healthy/ND",im,im.getOrAddInteractors(down)));
        
        // Standardizing comes after the tests, so the tests run on unstandardized values while the
        // viewer shows standardized ones.
        standardize(pd);
        applic.addMatrixData(pd);
    }
    
    
    /**
     * Reads raw.txt, which prepareEwingRawPValues writes. Rows collapse by
     * SELECT_HIGHEST_CONDITION_VALUE after probe-to-Entrez mapping, and columns are split at 36
     * into NO_MET and MET before the matrix is standardized and added to the viewer.
     */
    public void prepareEwingNice(SubsetAnalyzer applic) throws IOException {
    	ExtendedDataMatrix ewing = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "EWING");
        loadDataSimple(ScriptBase.getRoot()+"expression/hsa/EWING/raw.txt",ewing, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,false,OutputUtilities.CompressionType.UNCOMPRESSED);
        ewing.obtainSymbols(StandardIdentifierConversions.getConversion(applic.getSpecies(),
        		IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
        ewing = collapsor.collapseBySymbol(ewing);
        ewing.setConditionSeries(0,36,"NO_MET");
        ewing.setConditionSeries(36,ewing.sizeConditions(),"MET");
        
        
        standardize(ewing);
        applic.addMatrixData(ewing);
    }
    
    /**
     * Builds four search configurations that share config1's starting-point, connectivity and L =
     * 5 settings but differ in algorithm. The last one searches from a single start point. Each is
     * cloned before it is changed, so config1 keeps its own settings. The grid then runs 100
     * iterations with one module of size 30 and overlap fractions from 0.05 to 0.7.
     */
    public void simulate() throws IOException {
    	MCSCFinderConfiguration config1 = new MCSCFinderConfiguration();

        config1.setAlgorithm(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_CLEANUP);
        config1.setBfsAddingOrder(MCSCFinderConfiguration.BFSAddingOrder.FARTHEST_FIRST);
        config1.setStartPoints(MCSCFinderConfiguration.StartingPoints.BEST_K);
        config1.setBestKStartingPoints(30);
    	config1.setUseConnectivity(true);
    	config1.setLParameter(5);

    	MCSCFinderConfiguration config2 = config1.clone();
    	
    	config2.setAlgorithm(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP);
        
    	MCSCFinderConfiguration config3 = config1.clone();
    	
    	config3.setAlgorithm(MCSCFinderConfiguration.Algorithm.GREEDY_THEN_CONNECT);
        config3.setTieBreaking(MCSCFinderConfiguration.TieBreaking.LOOK_AHEAD);

    	MCSCFinderConfiguration config4 = config1.clone();

    	
    	config4.setAlgorithm(MCSCFinderConfiguration.Algorithm.SIMPLE_GREEDY_WITH_CLEANUP);
        config4.setTieBreaking(MCSCFinderConfiguration.TieBreaking.LOOK_AHEAD);
        config4.setBestKStartingPoints(1);
    	
        MCSCFinderConfiguration[] configs = new MCSCFinderConfiguration[] {config1,config2,config3,config4};
    	int iterations = 100;
    	
    	doSimulation(iterations, new int[] {1},new int[] {30},new float[] {0.05f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f},new float[] {0.2f},new int[] {15},new int[] {5},new int[] {20}, configs);
    }
    

    public void doSimulation(int iterations, int[] moduleCounts, int[] moduleSizes, float[] overlapPercentages, float[] noiseRates, int[] multicovers, int[] allowedUncovered, int[] minUncoveredScore, MCSCFinderConfiguration[] configs) throws IOException {
    	throw new Error("Unresolved compilation problem: \n\tfmg cannot be resolved to a variable\n");
    }
    

    
    /**
     * Writes per-patient up and down p-values and z-ratios for the Crohn data. Each probe's
     * control samples define a normal distribution; every sick column gives up = 1 − Φ(x), down =
     * Φ(x) and ratio = (x − mean)/std. Example: control mean 2, std 0.5 and value 3 give z = 2, Φ
     * ≈ 0.977, up ≈ 0.023, down ≈ 0.977.
     */
    public void prepareCrohnPValues() throws IOException {
    	ExtendedDataMatrix crohn = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
       	readData(ScriptBase.getRoot()+"expression/hsa/Crohn_Disease/GDS1615.bin",crohn);
       	MatrixDataNormalizer mdn = new MatrixDataNormalizer(crohn);
    	mdn.setFloorCeiling(50, 40000);
    	standardize(crohn);

    	MatrixDataAnalyzer mda = new MatrixDataAnalyzer(crohn);

    	ExtendedDataMatrix upMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix downMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix ratioMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
    	for (int k = 0; k < crohn.sizeProbes(); k++) {
    		upMat.addRow(crohn.getProbeId(k),crohn.getSymbol(k), new float[0]);
    		downMat.addRow(crohn.getProbeId(k),crohn.getSymbol(k), new float[0]);
    		ratioMat.addRow(crohn.getProbeId(k),crohn.getSymbol(k), new float[0]);
    	}
    	String[][] crohnAttribs = OutputUtilities.readStringTable(ScriptBase.getRoot()+
    			"expression/hsa/Crohn_Disease/GDS1615_characteristics.txt", true);
    	String[] series = new String[crohn.sizeConditions()];
    	// Series come from column 1 of the characteristics table after trimming; samples with any
    	// other label get a null series and are neither control nor sick.
    	for (int k = 0; k < crohn.sizeConditions(); k++) {
    		if (crohnAttribs[k][1].trim().equals("Normal subject"))
    			series[k] = "control";
    		 else if (crohnAttribs[k][1].trim().equals("Crohn's Disease subject"))
    			series[k] = "sick";
    	}
    	crohn.setConditionSeries(series);
    	
        float[] controlAv = mda.getAverageColumn("control");
        float[] controlStd = mda.getStdColumn("control");
        
        // Per-probe normal model of the controls; probes without spread get p-value 1
        NormalDistribution[] dists = new NormalDistribution[controlAv.length];
        // A probe whose control std is 0 or NaN has no usable model; later it gets p-value 1 in
        // both directions and its ratio stays 0.
        for (int j = 0; j < crohn.sizeProbes(); j++) {
        	if (Float.isNaN(controlStd[j]) || controlStd[j] == 0)
        		dists[j] = null;
        	else 
        		dists[j] = new NormalDistribution(controlAv[j], controlStd[j]);
        }
        
        for (int col : mda.getIndices(new String[] {"sick"})) {
        	String condName = crohn.getConditionTitle(col);
            float[] upVec = new float[controlAv.length];
            float[] downVec = new float[controlAv.length];
            float[] ratios = new float[controlAv.length];
            for (int j = 0; j < crohn.sizeProbes(); j++) {
            	float val = crohn.getDataRow(j)[col];
            	if (dists[j] == null)
            		downVec[j] = upVec[j] = 1;
            	else {
            		upVec[j] = 1-(float)dists[j].approxPhi(val);
            		downVec[j] = (float)dists[j].approxPhi(val);
            		ratios[j] = (val-controlAv[j])/controlStd[j];
            	}
            }
            // Each sick sample becomes one column in all three output matrices, under the same
            // title.
            upMat.addCondition(condName, null, upVec);
            downMat.addCondition(condName, null, downVec);
            ratioMat.addCondition(condName, null, ratios);
        }

        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setWriteSymbolCol(false);
        efw.setWriteSeries(false);
        efw.setFormatValues(false);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/Crohn_Disease/Crohn_individual_up_pvalues.txt", upMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/Crohn_Disease/Crohn_individual_down_pvalues.txt", downMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/Crohn_Disease/Crohn_individual_up_ratios.txt", ratioMat);
    }
    /**
     * Reads a space-separated gzip file laid out sample by sample and transposes it into gene
     * rows. The header's tokens from index 2 on are gene ids. Then exactly 72 sample lines follow:
     * token 0 is the sample name, token 1 equal to "-1" means NO_MET (any other value MET), and
     * the remaining tokens are the values in header order. raw.txt is written first, then the same
     * normal-model p-values are computed.
     */
    public void prepareEwingRawPValues() throws IOException {
    	
    	BufferedReader br = OutputUtilities.openInput(ScriptBase.getRoot()+"expression/hsa/EWING/Data-Ewing.txt.gz",
    			OutputUtilities.CompressionType.GZIP);
    	try {
    	    	
    	String[] toks = br.readLine().split(" ");
    	
    	    	    
    	ExtendedDataMatrix ewing = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	for (int k = 2; k < toks.length; k++)
    		ewing.addRow(toks[k], toks[k], new float[72]);
    	
    	
    	String[] conds = new String[72];
    	String[] series = new String[72];
    	for (int j = 0; j < 72; j++) {
    		toks = br.readLine().split(" ");
    		conds[j] =toks[0];
    		if (toks[1].equals("-1"))
    			series[j] = "NO_MET";
    		else 
    			series[j] = "MET";
    		for (int k = 2; k < toks.length; k++) {
    			// Token k on a sample line belongs to gene k − 2, matching the header, where gene
    			// ids also start at index 2.
    			ewing.getDataRow(k-2)[j] = Float.parseFloat(toks[k]);
    		}    		
    	}

    	ewing.setConditionTitles(conds);
    	ewing.setConditionSeries(series);

    	// This raw.txt file is the input that prepareEwingNice later reads.
    	writeDataTextFile(ScriptBase.getRoot()+"expression/hsa/EWING/raw.txt",ewing);

    	MatrixDataAnalyzer mda = new MatrixDataAnalyzer(ewing);

    	ExtendedDataMatrix upMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix downMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix ratioMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
    	for (int k = 0; k < ewing.sizeProbes(); k++) {
    		upMat.addRow(ewing.getProbeId(k),ewing.getSymbol(k), new float[0]);
    		downMat.addRow(ewing.getProbeId(k),ewing.getSymbol(k), new float[0]);
    		ratioMat.addRow(ewing.getProbeId(k),ewing.getSymbol(k), new float[0]);
    	}

        float[] controlAv = mda.getAverageColumn("NO_MET");
        float[] controlStd = mda.getStdColumn("NO_MET");
        
        NormalDistribution[] dists = new NormalDistribution[controlAv.length];
        for (int j = 0; j < ewing.sizeProbes(); j++) {
        	if (Float.isNaN(controlStd[j]) || controlStd[j] == 0)
        		dists[j] = null;
        	else 
        		dists[j] = new NormalDistribution(controlAv[j], controlStd[j]);
        }
        
        for (int col : mda.getIndices(new String[] {"MET"})) {
        	String condName = ewing.getConditionTitle(col);
            float[] upVec = new float[controlAv.length];
            float[] downVec = new float[controlAv.length];
            float[] ratios = new float[controlAv.length];
            for (int j = 0; j < ewing.sizeProbes(); j++) {
            	float val = ewing.getDataRow(j)[col];
            	if (dists[j] == null)
            		downVec[j] = upVec[j] = 1;
            	else {
            		upVec[j] = 1-(float)dists[j].approxPhi(val);
            		downVec[j] = (float)dists[j].approxPhi(val);
            		ratios[j] = (val-controlAv[j])/controlStd[j];
            	}
            }
            upMat.addCondition(condName, null, upVec);
            downMat.addCondition(condName, null, downVec);
            ratioMat.addCondition(condName, null, ratios);
        }

        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setWriteSymbolCol(false);
        efw.setFormatValues(false);
        efw.setWriteSeries(false);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRAW_individual_up_pvalues.txt", upMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRAW_individual_down_pvalues.txt", downMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRAW_individual_up_ratios.txt", ratioMat);
    	} finally {
    		// Closing in finally releases the reader even when parsing fails partway.
    		br.close();
    	}
        
    }

    
    /**
     * Same normal-model p-values for the Ewing ratio data. No series are set here, so the loaded
     * matrix must already carry NO_MET and MET series for the control and case lookups to find
     * columns.
     */
    public void prepareEwingRatioPValues() throws IOException {
    	
    	ExtendedDataMatrix ewing = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
       	loadDataSimple(ScriptBase.getRoot()+"expression/hsa/EWING/ratios.txt.gz",ewing,false,
       			MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,true,OutputUtilities.CompressionType.GZIP);
       	      	
    	MatrixDataAnalyzer mda = new MatrixDataAnalyzer(ewing);

    	ExtendedDataMatrix upMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix downMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix ratioMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
    	for (int k = 0; k < ewing.sizeProbes(); k++) {
    		upMat.addRow(ewing.getProbeId(k),ewing.getSymbol(k), new float[0]);
    		downMat.addRow(ewing.getProbeId(k),ewing.getSymbol(k), new float[0]);
    		ratioMat.addRow(ewing.getProbeId(k),ewing.getSymbol(k), new float[0]);
    	}

        float[] controlAv = mda.getAverageColumn("NO_MET");
        float[] controlStd = mda.getStdColumn("NO_MET");
        
        NormalDistribution[] dists = new NormalDistribution[controlAv.length];
        for (int j = 0; j < ewing.sizeProbes(); j++) {
        	if (Float.isNaN(controlStd[j]) || controlStd[j] == 0)
        		dists[j] = null;
        	else 
        		dists[j] = new NormalDistribution(controlAv[j], controlStd[j]);
        }
        
        for (int col : mda.getIndices(new String[] {"MET"})) {
        	String condName = ewing.getConditionTitle(col);
            float[] upVec = new float[controlAv.length];
            float[] downVec = new float[controlAv.length];
            float[] ratios = new float[controlAv.length];
            for (int j = 0; j < ewing.sizeProbes(); j++) {
            	float val = ewing.getDataRow(j)[col];
            	if (dists[j] == null)
            		downVec[j] = upVec[j] = 1;
            	else {
            		upVec[j] = 1-(float)dists[j].approxPhi(val);
            		downVec[j] = (float)dists[j].approxPhi(val);
            		ratios[j] = (val-controlAv[j])/controlStd[j];
            	}
            }
            upMat.addCondition(condName, null, upVec);
            downMat.addCondition(condName, null, downVec);
            ratioMat.addCondition(condName, null, ratios);
        }

        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setWriteSymbolCol(false);
        efw.setFormatValues(false);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRATIO_individual_up_pvalues.txt", upMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRATIO_individual_down_pvalues.txt", downMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRATIO_individual_up_ratios.txt", ratioMat);
    }

    /**
     * Normal-model p-values for the Hodges data. Series come from characteristics columns 12
     * (tissue), 1 (set) and 13 (control status). Because tissues holds only "Caudate", the outputs
     * contain one column per caudate, set A, non-control sample; set A samples of other tissues
     * and all other samples are kept out of both the controls and the cases.
     */
    public void prepareHodgesPValues() throws IOException {
    	ExtendedDataMatrix hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
       	loadDataSimple(ScriptBase.getRoot()+"expression/hsa/HD/Hodges06_SetAOnly.txt.gz", hodges,
       			true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
       	MatrixDataNormalizer mdn = new MatrixDataNormalizer(hodges);
    	mdn.setFloorCeiling(50, 40000);
    	standardize(hodges);

    	MatrixDataAnalyzer mda = new MatrixDataAnalyzer(hodges);

    	ExtendedDataMatrix upMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix downMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix ratioMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
    	for (int k = 0; k < hodges.sizeProbes(); k++) {
    		upMat.addRow(hodges.getProbeId(k),hodges.getSymbol(k), new float[0]);
    		downMat.addRow(hodges.getProbeId(k),hodges.getSymbol(k), new float[0]);
    		ratioMat.addRow(hodges.getProbeId(k),hodges.getSymbol(k), new float[0]);
    	}
    	String[][] hodgesAttribs = OutputUtilities.readStringTable(ScriptBase.getRoot()+
    			"expression/hsa/HD/Hodges06_characteristics_Aonly.txt", true);

    	String[] tissues = new String[]{"Caudate"};
    	for (String tissue : tissues) {
	    	String[] series = new String[hodges.sizeConditions()];
	    	for (int k = 0; k < hodges.sizeConditions(); k++) {
	    		if (hodgesAttribs[k][12].equals(tissue) && hodgesAttribs[k][1].equals("A")) {
	    			if (hodgesAttribs[k][13].equals("control"))
	    				series[k] = "control";
	    			else
	    				series[k] = "sick";
	    		}
	    		else if (hodgesAttribs[k][1].equals("A"))
	    			series[k] = "other tissues";
				else
	    			series[k] = "irrelevant";
	    	}
	    	// The series are reassigned on every tissue pass, so the control model and case
	    	// columns always reflect the tissue being processed.
	    	hodges.setConditionSeries(series);
	    	
	        float[] controlAv = mda.getAverageColumn("control");
	        float[] controlStd = mda.getStdColumn("control");
	        
	        NormalDistribution[] dists = new NormalDistribution[controlAv.length];
	        for (int j = 0; j < hodges.sizeProbes(); j++) {
	        	if (Float.isNaN(controlStd[j]) || controlStd[j] == 0)
	        		dists[j] = null;
	        	else 
	        		dists[j] = new NormalDistribution(controlAv[j], controlStd[j]);
	        }
	        for (int col : mda.getIndices(new String[] {"sick"})) {
	        	String condName = hodges.getConditionTitle(col);
	            float[] upVec = new float[controlAv.length];
	            float[] downVec = new float[controlAv.length];
	            float[] ratios = new float[controlAv.length];
	            for (int j = 0; j < hodges.sizeProbes(); j++) {
	            	float val = hodges.getDataRow(j)[col];
	            	if (dists[j] == null)
	            		downVec[j] = upVec[j] = 1;
	            	else {
	            		upVec[j] = 1-(float)dists[j].approxPhi(val);
	            		downVec[j] = (float)dists[j].approxPhi(val);
	            		ratios[j] = (val-controlAv[j])/controlStd[j];
	            	}
	            }
	            upMat.addCondition(condName, "", upVec);
	            downMat.addCondition(condName, "", downVec);
	            ratioMat.addCondition(condName, "", ratios);
	        }
    	}
    	
        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setWriteSymbolCol(false);
        efw.setFormatValues(false);
        efw.setWriteSeries(false);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/HD/Hodges_individual_up_pvalues.txt", upMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/HD/Hodges_individual_down_pvalues.txt", downMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/HD/Hodges_individual_up_ratios.txt", ratioMat);
    }

    /**
     * Normal-model p-values for the Borovecki data. Series bounds are fixed: columns 0–13 Normal,
     * 14–18 Pre, 19–30 HD. Only Normal columns shape the model and only HD columns are scored, so
     * Pre samples appear in no output.
     */
    public void prepareBorovekiPValues() throws IOException {
    	ExtendedDataMatrix boroveki = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Boroveki05");

       	readData(ScriptBase.getRoot()+"expression/hsa/HD/Krainc_HG-U133.bin",boroveki);
       	MatrixDataNormalizer mdn = new MatrixDataNormalizer(boroveki);
    	mdn.setFloorCeiling(50, 40000);
    	standardize(boroveki);

    	MatrixDataAnalyzer mda = new MatrixDataAnalyzer(boroveki);

    	ExtendedDataMatrix upMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix downMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix ratioMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
    	for (int k = 0; k < boroveki.sizeProbes(); k++) {
    		upMat.addRow(boroveki.getProbeId(k),boroveki.getSymbol(k), new float[0]);
    		downMat.addRow(boroveki.getProbeId(k),boroveki.getSymbol(k), new float[0]);
    		ratioMat.addRow(boroveki.getProbeId(k),boroveki.getSymbol(k), new float[0]);
    	}

    	boroveki.setConditionSeries(0,14,"Normal");
    	boroveki.setConditionSeries(14,19,"Pre");
    	boroveki.setConditionSeries(19,31,"HD");
        float[] controlAv = mda.getAverageColumn("Normal");
        float[] controlStd = mda.getStdColumn("Normal");
        
        NormalDistribution[] dists = new NormalDistribution[controlAv.length];
        for (int j = 0; j < boroveki.sizeProbes(); j++) {
        	if (Float.isNaN(controlStd[j]) || controlStd[j] == 0)
        		dists[j] = null;
        	else 
        		dists[j] = new NormalDistribution(controlAv[j], controlStd[j]);
        }
        
        for (int col : mda.getIndices(new String[] {"HD"})) {
        	String condName = boroveki.getConditionTitle(col);
            float[] upVec = new float[controlAv.length];
            float[] downVec = new float[controlAv.length];
            float[] ratios = new float[controlAv.length];
            for (int j = 0; j < boroveki.sizeProbes(); j++) {
            	float val = boroveki.getDataRow(j)[col];
            	if (dists[j] == null)
            		downVec[j] = upVec[j] = 1;
            	else {
            		upVec[j] = 1-(float)dists[j].approxPhi(val);
            		downVec[j] = (float)dists[j].approxPhi(val);
            		ratios[j] = (val-controlAv[j])/controlStd[j];
            	}
            }
            upMat.addCondition(condName, null, upVec);
            downMat.addCondition(condName, null, downVec);
            ratioMat.addCondition(condName, null, ratios);
        }

        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setWriteSymbolCol(false);
        efw.setFormatValues(false);
        efw.setWriteSeries(false);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/HD/Borovecki_individual_up_pvalues.txt", upMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/HD/Borovecki_individual_down_pvalues.txt", downMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/HD/Borovecki_individual_up_ratios.txt", ratioMat);
    }
    
    /**
     * Combines a gene's p-values through Stat.combinePvals, giving every value weight 1 and
     * passing the array length as the count; an empty array is passed through with count 0.
     */
    public float computeZTransP(float[] pvals) {
    	double[] dArr = new double[pvals.length];
    	double[] weights = new double[pvals.length];
    	for (int k = 0; k < pvals.length; k++) {
    		dArr[k] = (double)pvals[k];
    		weights[k] = 1;
    	}
    	return (float)Stat.combinePvals(dArr,weights, pvals.length);
    }
    
    /**
     * Ranks genes by their combined p-value across samples, dropping NaN entries per gene, and
     * runs GiGA on the network with that ranked list and the requested size. The list order
     * follows VecCalc.sortWithRanks over the combined values.
     */
    public Set<Interactor> analyzeGigaPValues(int size) {
    	AbstractList<String> ids = new ArrayList<String>();
    	float[] pvals = new float[unifiedPValues.sizeProbes()];
    	for (int k = 0; k < unifiedPValues.sizeProbes(); k++) {
    		AbstractList<Float> thisPVals = new ArrayList<Float>();
    		for (float p : unifiedPValues.getDataRow(k)) 
    			if (!Float.isNaN(p))
    				thisPVals.add(p);  
    		float[] parr = new float[thisPVals.size()];
    		for (int j = 0; j < thisPVals.size(); j++)
    			parr[j] = thisPVals.get(j);
    		float comb = computeZTransP(parr);
    		ids.add(unifiedPValues.getProbeId(k));
    		pvals[k] = comb;
    	}
    	
    	AbstractList<String> rankedList = new ArrayList<String>();
    	int[] ranks = VecCalc.sortWithRanks(pvals);
    	for (int k = 0; k < ranks.length; k++) {
    		rankedList.add(ids.get(ranks[k]));
    	}
    	GiGAFinder giga = new GiGAFinder(rankedList,im);    	
    	return giga.executeGiGA(size);
    }

    /**
     * Opens the fixed HODGES_DOWN session, builds the Hodges display matrix from the session's
     * species and gene database, and marks every edge of the session's network undirected before
     * the viewer starts. The local im is the session's network, not the field.
     */
    public void loadFullSession() throws IOException {
    	SubsetAnalyzer applic = new SubsetAnalyzer();
    	applic.loadSession("sessions/HODGES_DOWN_meta5.zip", new ProgressManager(false),true);
    	prepareHodgesNice(applic.getSpecies(), applic.getGeneDB());

    	InteractionMap im = applic.getInteractionMap();
		for (Interaction e : im.getEdges()) {
			e.setDirected(false);
		}

    	applic.startViewer();
    }
    
    /**
     * Maps the Lessnick normalized data from HG-U133A2 probes to Ensembl genes using a mapping
     * file, averages rows that share a gene, and writes the result next to the input as
     * ".ens.txt".
     */
    public void prepareCombinedTimeSeries() throws IOException {
    	ExtendedDataMatrix ew = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
       	loadDataSimple(ScriptBase.getRoot()+"expression/hsa/EWING/Lessnick06Normalized.txt",ew,false, 
       			MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
       	
       	ew.obtainSymbols(TranslationUtilities.loadMapping(ScriptBase.getRoot()+"conversion/hsa/HGU133A2_Affy2Ens45s.txt"));
       	
       	ew = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE).collapseBySymbol(ew);
       	writeDataTextFile(ScriptBase.getRoot()+"expression/hsa/EWING/Lessnick06Normalized.ens.txt",ew);
    }
    

    
    /**
     * Prepares the PD blood data. It converts and collapses to Entrez genes, floors and caps
     * values at 20 and 30000, and takes each sample's series from characteristics column 1. A
     * reordered copy with other labels first, then ND, then PD goes to GSE6613_reordered.txt for
     * preparePDNice. PD columns are then scored against the "control" series with the normal
     * model.
     */
    public void preparePDBPValues() throws IOException {
    	ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	loadDataSimple(ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/GSE6613.txt.gz",
    			expData,false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,false,OutputUtilities.CompressionType.GZIP);

        expData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));

        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
        expData = collapsor.collapseBySymbol(expData);

	    MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
	    mdn.setFloorCeiling(20, 30000);
	    
	    String[][] characteristics = OutputUtilities.readStringTable(ScriptBase.getRoot()+
	    		"expression/hsa/Parkinson_Blood/GSE6613_characteristics.txt", true);
	    String[] sers = new String[expData.sizeConditions()];
	    int[] order = new int[expData.sizeConditions()];
	    // The table must not have more rows than the matrix has columns; unlisted columns keep
	    // order 0 and a null series.
	    for (int k = 0; k < characteristics.length; k++) {
	    	sers[k] = characteristics[k][1];
	    	if (sers[k].equals("ND"))
	    		order[k] = 1;
	    	else if (sers[k].equals("PD"))
	    		order[k] = 2;
	    }
	    expData.setConditionSeries(sers);
	    
	    int[] ranks = VecCalc.sortWithRanks(order);
	    MatrixDataFilter mdf = new MatrixDataFilter();
	    ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        mdf.reorderConditions(expData, reordered, ranks);
        writeDataTextFile(ScriptBase.getRoot()+
		    		"expression/hsa/Parkinson_Blood/GSE6613_reordered.txt", reordered);
        
    	// Standardization and scoring use expData in its original column order; only the written
    	// file is reordered.
    	standardize(expData);

    	MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);

    	ExtendedDataMatrix upMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix downMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	ExtendedDataMatrix ratioMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	
    	for (int k = 0; k < expData.sizeProbes(); k++) {
    		upMat.addRow(expData.getProbeId(k),expData.getSymbol(k), new float[0]);
    		downMat.addRow(expData.getProbeId(k),expData.getSymbol(k), new float[0]);
    		ratioMat.addRow(expData.getProbeId(k),expData.getSymbol(k), new float[0]);
    	}

        float[] controlAv = mda.getAverageColumn("control");
        float[] controlStd = mda.getStdColumn("control");
        
        NormalDistribution[] dists = new NormalDistribution[controlAv.length];
        for (int j = 0; j < expData.sizeProbes(); j++) {
        	if (Float.isNaN(controlStd[j]) || controlStd[j] == 0)
        		dists[j] = null;
        	else 
        		dists[j] = new NormalDistribution(controlAv[j], controlStd[j]);
        }
        
        for (int col : mda.getIndices(new String[] {"PD"})) {
        	String condName = expData.getConditionTitle(col);
            float[] upVec = new float[controlAv.length];
            float[] downVec = new float[controlAv.length];
            float[] ratios = new float[controlAv.length];
            for (int j = 0; j < expData.sizeProbes(); j++) {
            	float val = expData.getDataRow(j)[col];
            	if (dists[j] == null)
            		downVec[j] = upVec[j] = 1;
            	else {
            		upVec[j] = 1-(float)dists[j].approxPhi(val);
            		downVec[j] = (float)dists[j].approxPhi(val);
            		ratios[j] = (val-controlAv[j])/controlStd[j];
            	}
            }
            upMat.addCondition(condName, null, upVec);
            downMat.addCondition(condName, null, downVec);
            ratioMat.addCondition(condName, null, ratios);
        }

        ExpressionFileWriter efw = new ExpressionFileWriter();
        efw.setWriteSymbolCol(false);
        efw.setFormatValues(false);
        efw.setWriteSeries(false);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/PDB_individual_up_pvalues.txt", upMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/PDB_individual_down_pvalues.txt", downMat);
        efw.writeData(ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/PDB_individual_up_ratios.txt", ratioMat);
    }
    
    /**
     * "full" opens the saved HODGES_DOWN session. Otherwise the Hodges p-value files are
     * regenerated on every run, the dataset is fixed to HODGES_DOWN and L to 8, and "new" runs the
     * search while anything else opens sessions/<dataset>_meta4.session. operate and loadSession
     * each call init again, so the network is loaded twice on those paths.
     */
    public static final void main(String[] args) throws IOException {
    	AnalyzeMetaSubnetworks script = new AnalyzeMetaSubnetworks();
    	if (args.length > 0 && args[0].equals("full")) {
    		script.loadFullSession();
    		return;
    	}
    	script.init();
    	script.prepareHodgesPValues();
    	
    	
    	String pvalFile = null;
    	IdentifierType idType = null;
    	
    	
    	dataset = Dataset.HODGES_DOWN;
    	
        allowedMisCovers = new int[] {8};
        
    	// Each dataset picks its p-value file and identifier type. PDB files are marked Entrez
    	// because preparePDBPValues converts them before writing; the ER and BC files are read
    	// relative to the working directory.
    	switch(dataset) {
    	case HODGES_UP:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/HD/Hodges_individual_up_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case HODGES_DOWN:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/HD/Hodges_individual_down_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case ER_UP:
    		pvalFile = "erUnitedUp.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	case ER_DOWN:
    		pvalFile = "erUnitedDown.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	case BC_POOR_UP:
    		pvalFile = "progUnitedUp.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	case BC_POOR_DOWN:
    		pvalFile = "progUnitedDown.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	case BOROVECKI_UP:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/HD/Borovecki_individual_up_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case BOROVECKI_DOWN:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/HD/Borovecki_individual_down_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case CROHN_UP:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/Crohn_Disease/Crohn_individual_up_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case CROHN_DOWN:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/Crohn_Disease/Crohn_individual_down_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case HD:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/HD/meta_full.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	case EWING_RATIOS_UP:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRATIO_individual_up_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case EWING_RATIOS_DOWN:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRATIO_individual_down_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case EWING_RAW_UP:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRAW_individual_up_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case EWING_RAW_DOWN:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/EWING/EWINGRAW_individual_down_pvalues.txt";
    		idType = IdentifierType.AFFYMETRIX_HG_U133_V2;
    		break;
    	case PDB_UP:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/PDB_individual_up_pvalues.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	case PDB_DOWN:
    		pvalFile = ScriptBase.getRoot()+"expression/hsa/Parkinson_Blood/PDB_individual_down_pvalues.txt";
    		idType = IdentifierType.ENTREZ_GENE;
    		break;
    	}
    	
    	if (args.length > 0 && args[0].equals("new"))
    		script.operate(pvalFile, idType);
    	else
    		script.loadSession("sessions/"+dataset.toString()+"_meta4.session",pvalFile, idType);
    	
    }
    
	/**
	 * Shows how strongly module sets overlap. For each pair of sets i < j, the score is the
	 * largest overlap between any module of one and any module of the other, divided by the
	 * smaller module's size; modules of 4 and 10 genes sharing 3 give 0.75. Only the upper
	 * triangle is filled. A pair in which either set has no modules keeps −infinity.
	 */
	public void showOverlapBetweenSubsets(SubsetAnalyzer applic) {   
		SimilarityMatrix<ModuleSet> simMat = new SimilarityMatrix(Arrays.asList(applic.getSubsetManagers()));

		for (int i = 0; i < applic.getSubsetManagers().length; i++) { 
			AbstractList<Module> modules1 = applic.getSubsetManager(i).getModules();
			for (int j = i+1; j < applic.getSubsetManagers().length; j++) {
				AbstractList<Module> modules2 = applic.getSubsetManager(j).getModules();
				
				// Largest overlap between any two modules, relative to the smaller one
				float max = Float.NEGATIVE_INFINITY;
				for (Module module1 : modules1) {
					for (Module module2 : modules2) {
						int overlap = CollectionUtil.sizeOverlap(module1.getNodes(), module2.getNodes());
						int min = Math.min(module1.size(), module2.size());
						float stat = (float)overlap / (float)min;
						if (stat > max)
							max = stat;
					}
				}
				simMat.setSimilarity(i, j, max);
			}

		}
		
		SimilarityMatrixDataViewer<ModuleSet> smdv = new SimilarityMatrixDataViewer<ModuleSet>(null, applic);

		// Display order: index 0, then the even indices 2–14, then the odd indices 1–15 (order[0]
		// stays 0), for sixteen module sets.
		int[] order = new int[16];
		order[1] = 2;
		order[2] = 4;
		order[3] = 6;
		order[4] = 8;
		order[5] = 10;
		order[6] = 12;
		order[7] = 14;
		order[8] = 1;
		order[9] = 3;
		order[10] = 5;
		order[11] = 7;
		order[12] = 9;
		order[13] = 11;
		order[14] = 13;
		order[15] = 15;
		smdv.adjustToMatrix("Overlaps", simMat, order, null, null);
		
		smdv.setVisible(true); 
		
	}
    
}
