/*
 * Builds gene-level analyses of a human stem-cell expression compendium on top of a protein
 * interaction map, pathway annotations and a background gene set. These three live in the fields
 * `im`, `paths` and `bgSet`, which several methods share. Preparation methods read probe-level GCT
 * tables, map Illumina probes to genes, collapse rows by symbol, reorder the conditions and write
 * gene-level matrices back to disk. Session methods load such a matrix together with saved or
 * computed module sets, compute their annotation enrichments and open a SubsetAnalyzer viewer.
 * Loader methods then add further data sets, t-test modules and background sets to that viewer.
 * Methods that read `im` without loading their own map need init() to have run first.
 */
package scripts;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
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
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetTree;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.mirna.AnalyzeMiRNATissueConservation;

public class StemCellAnalysis extends ScriptBase {

	/**
	 * Interaction map shared by most methods. It stays null until init() runs; analyzePCNA and
	 * analyzePhosphoProteome load their own local maps instead.
	 */
	InteractionMap im;
	/**
	 * Annotation databases used for enrichment. They are assigned by loadSession,
	 * loadTopBootstrapNetwork and analyzePhosphoProteome before any enrichment is computed.
	 */
	AnnotationDBManager paths;
	/**
	 * Background gene set for enrichments. Depending on the method it is filled with all
	 * identifiers of an interaction map or with the probe ids of a loaded matrix.
	 */
	Set<String> bgSet;


	/**
	 * Turns the raw probe-level stem-cell GCT file into a gene-level matrix, reorders its
	 * conditions by the consensus-cluster file and writes it to the "_collapsed2" path, which
	 * loadSession reads back. `im` must already be loaded, because the final filter uses its
	 * identifiers.
	 */
	public void prepareData() throws IOException {
		ExtendedDataMatrix expData = 
			new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// ZERO_ESTIMATION fills missing values, so the probe collapse below never sees gaps.
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile.gct",
				expData, true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		// Probe-to-gene mapping: after obtainSymbols each probe row carries a gene id, and the
		// collapse then merges rows that share one using the SELECT_HIGHEST_CONDITION_VALUE
		// method.
		PreloadIDTranslator trans = new PreloadIDTranslator(getRoot()+"expression/hsa/StemCellMatrix/Illumina2Gene.txt");
		expData.obtainSymbols(trans.getMapping());
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		collapsor.collapse(expData, newData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_SYMBOL);

		String[][] annots = OutputUtilities.readStringTable(
				getRoot()+"expression/hsa/StemCellMatrix/StemCelMatrix.txt",true);
		HashMap<String, Integer> hash = new HashMap<String, Integer>();
		for (int k=0; k<annots.length; k++) {
			if (annots[k].length>=7)
				hash.put(annots[k][0], k); 
		}
		// Consensus clustering table: column 0 holds a chip name and column 2 its cluster number.
		// Rows with fewer than three columns are skipped, and a row's index becomes the chip's
		// position in the final column order.
		String[][] clusters = OutputUtilities.readStringTable(
				getRoot()+"expression/hsa/StemCellMatrix/full_consensusNMFMM.consensus.k.12.gct",true);
		HashMap<String,Integer> chip2cluster = new HashMap<String, Integer>();
		HashMap<String,Integer> chip2order = new HashMap<String, Integer>();
		for (int k=0; k<clusters.length; k++) {
			if (clusters[k].length>=3) {
				// Drops the first character and then every underscore, so a chip written as
				// "X12_34" becomes "1234". This matches the underscore-free condition titles built
				// below.
				String cond = clusters[k][0].substring(1).replace("_","");
				chip2cluster.put(cond,Integer.parseInt(clusters[k][2]));
				chip2order.put(cond, k);
			}
		}
		// New condition titles come from expData, but they are set on the collapsed matrix, so the
		// collapse has to keep the number and order of conditions.
		String[] newConds = expData.getConditionTitles().clone();
		int[] condClusters = new int[expData.sizeConditions()];
		int[] order = new int[expData.sizeConditions()];
		for (int k=0; k<expData.sizeConditions(); k++)  {
			String cond = expData.getConditionTitle(k).replaceAll("_","");
			newConds[k] = cond;
			if (chip2cluster.containsKey(cond)) {
				condClusters[k] = chip2cluster.get(cond);
				order[k] = chip2order.get(cond);
			}  else {
				// Chips missing from the cluster file get order 1000, so they follow every chip
				// whose cluster-file row index is below 1000.
				condClusters[k] = -1;
				order[k] = 1000;
			}
		}
		newData.setConditionTitles(newConds);
		
		// The permutation computed from the order values is passed to reorderConditions, which
		// copies newData into a fresh matrix with its columns in that arrangement.
		int[] ranks = VecCalc.sortWithRanks(order);
		ExtendedDataMatrix newDataReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.reorderConditions(newData, newDataReordered, ranks);
		
		// Keeps only genes present in the interaction map. This throws if init() has not set `im`.
		newDataReordered = filterData(newDataReordered,im.getIdentifiers());
		writeDataTextFile(getRoot()+"expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile_collapsed2.txt",
				newDataReordered);
	}

	public void analyzeTscoreMATISSE() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor OverlapFilter(float, String, String[]) is undefined\n\tThe method add(ModuleSet) in the type AbstractList<ModuleSet> is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n");
	} 

	/**
	 * Opens the viewer on the saved session "stemcell_layouted". It loads the gene database, then
	 * the interaction map, annotations and the gene-level matrix written by prepareData. init()
	 * must run before bgSet is read, because bgSet is taken from the map.
	 */
	public void loadSession() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,getRoot()+"annotation/hsa/Human.gene_info.gz");
		init();
		bgSet = im.getIdentifiers();
		paths = initHumanAnnotations(domain);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// NO_ESTIMATION is used because this file was already gap-filled with zeros when
		// prepareData wrote it.
		loadDataSimple(getRoot()+
				("expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile_collapsed2.txt"),
				expData, true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// prepareSeries renames and groups the columns using the underscore-free titles, before
		// standardize, symbol lookup and makeConditionTitlesUnique, which may alter titles that
		// prepareSeries must still match.
		prepareSeries(expData,true);
		standardize(expData);
		expData.obtainSymbols(domain);
		expData.makeConditionTitlesUnique();
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		// Fills `sms` and `cwms` from the session file and resolves the module nodes against `im`.
		SubsetAnalyzer.loadModuleSets("sessions/stemcell_layouted.session", false, im, sms, cwms);
		// The first module set is cut down to the module titled "[Up(1,5)]A"; titles of this form
		// are the ones produced by updateSubsetTree.
		sms.get(0).retainSubset("[Up(1,5)]A");
		for (ModuleSet singleSM : sms) {
			// Enrichment of each module set is computed against all loaded annotations, with the
			// interaction-map identifiers as background.
			singleSM.computeEnrichments(paths, bgSet, null);
		}
		ModuleSet[] smArr = new ModuleSet[sms.size()];
		sms.toArray(smArr);
		// The viewer receives every module set, the prepared matrix and the shared annotations and
		// background.
		SubsetAnalyzer applic = new SubsetAnalyzer(false,smArr,im,expData,species,domain,paths,null,null,bgSet);
		applic.startViewer();
	}
    
	public void addCellCycleVsNanog(SubsetAnalyzer analyzer) {
		throw new Error("Unresolved compilation problems: \n\tThe method getGenes(String) is undefined for the type EnrichmentResult\n\tThe method getGenes(String) is undefined for the type EnrichmentResult\n");
	}

	/**
	 * Loads the shared interaction map into `im`. It must run before any method that uses `im`
	 * without loading its own map.
	 */
	public void init() throws IOException {
		im = readInteractionMap("hsaIM_050707.bin");
	}

	/**
	 * Renames modules whose titles start with "k;_UP"/"k;_DOWN" (k from 1 to 12) or
	 * "i;j;_UP"/"i;j;_DOWN" to "[Up(k)]A", "[Down(i,j)]B" and so on, and groups them in the module
	 * set's subset tree. Single-cluster groups go under "Single clusters" and pair groups under
	 * "Double clusters". Titles with other prefixes, or with numbers above 12, are left unchanged.
	 */
	public void updateSubsetTree(ModuleSet sm) {
        ArrayList<SubsetTree.SubsetTreeNode> singleNodes = new ArrayList<SubsetTree.SubsetTreeNode>();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        
        //First construct a "single" class, "up" and "down".
		for (int k=1; k<=12; k++) {
			// Per cluster k, the modules matched as up- and down-regulated are collected here
			// before becoming tree nodes.
			HashSet<Module> clusterUP = new  HashSet<Module>();
			HashSet<Module> clusterDOWN = new  HashSet<Module>();
			String prefUP = k+";_UP";
			String prefDOWN  = k+";_DOWN";
			for (Module module : sm.getModules()) {
				// The title must be strictly longer than the prefix. For k=1 the prefix "1;_UP"
				// does not match "11;_UP…" or "1;2;_UP…", because their fifth character differs.
				if (module.getTitle().length()>prefUP.length() && module.getTitle().substring(0,prefUP.length()).equals(prefUP)) {
					int count = 0;
					if (map.containsKey("UP"+k)) count = map.get("UP"+k)+1;
					map.put("UP"+k, count);
					// `map` counts how many modules per key have been renamed so far, and that
					// count becomes the letter. For example, the third "3;_UP" module gets count 2
					// and becomes "[Up(3)]C". A 27th module would get '[', the character after
					// 'Z'.
					char suffix = (char)('A' + count);
					clusterUP.add(module);
                    // Renaming right away also stops the DOWN test below, and the pair loop, from
                    // matching this module again, because its title no longer starts with a
                    // numeric prefix.
                    module.setTitle("[Up("+k+")]"+suffix);
				}
				if (module.getTitle().length()>prefDOWN.length() && module.getTitle().substring(0,prefDOWN.length()).equals(prefDOWN)) {
					int count = 0;
					if (map.containsKey("DOWN"+k)) count = map.get("DOWN"+k)+1;
					map.put("DOWN"+k, count);
					char suffix = (char)('A' + count);
					clusterDOWN.add(module);
                    module.setTitle("[Down("+k+")]"+suffix);
				}
			}
	        // An UP node and/or a DOWN node are built only for non-empty groups, and cluster k
	        // gets a parent node only if at least one of them exists.
	        ArrayList<SubsetTree.SubsetTreeNode> nodes = new ArrayList<SubsetTree.SubsetTreeNode>();
	        if (!clusterUP.isEmpty()) nodes.add(sm.getSubsetTree().groupSubsets(clusterUP, "UP"));
	        if (!clusterDOWN.isEmpty()) nodes.add(sm.getSubsetTree().groupSubsets(clusterDOWN, "DOWN"));
	        if (!nodes.isEmpty()) singleNodes.add(sm.getSubsetTree().groupNodes(nodes, ""+k));
		}
        
		// The returned top node is not kept; the grouping is recorded inside the subset tree
		// itself.
		sm.getSubsetTree().groupNodes(singleNodes, "Single clusters");
		
        ArrayList<SubsetTree.SubsetTreeNode> doubleNodes = new ArrayList<SubsetTree.SubsetTreeNode>();
		// Runs over all 144 ordered pairs (i, j). Pair prefixes such as "2;5;_UP" never match
		// single-cluster titles, which were already renamed above.
		for (int i=1; i<=12; i++) {
			for (int j=1; j<=12; j++) {
				HashSet<Module> clusterUP = new  HashSet<Module>();
				HashSet<Module> clusterDOWN = new  HashSet<Module>();
				String prefUP = i+";"+j+";_UP";
				String prefDOWN  = i+";"+j+";_DOWN";
				for (Module module : sm.getModules()) {
					if (module.getTitle().length()>prefUP.length() && module.getTitle().substring(0,prefUP.length()).equals(prefUP)) {
						int count = 0;
						String key = "UP"+i+":"+j;
						if (map.containsKey(key)) count = map.get(key)+1;
						map.put(key, count);
						char suffix = (char)('A' + count);
						clusterUP.add(module);
	                    module.setTitle("[Up("+i+","+j+")]"+suffix);
					}
					if (module.getTitle().length()>prefDOWN.length() && module.getTitle().substring(0,prefDOWN.length()).equals(prefDOWN)) {
						int count = 0;
						String key = "DOWN"+i+":"+j;
						if (map.containsKey(key)) count = map.get(key)+1;
						map.put(key, count);
						char suffix = (char)('A' + count);
						clusterDOWN.add(module);
	                    module.setTitle("[Down("+i+","+j+")]"+suffix);
					}
				}
		        ArrayList<SubsetTree.SubsetTreeNode> nodes = new ArrayList<SubsetTree.SubsetTreeNode>();
		        if (!clusterUP.isEmpty()) nodes.add(sm.getSubsetTree().groupSubsets(clusterUP, "UP"));
		        if (!clusterDOWN.isEmpty()) nodes.add(sm.getSubsetTree().groupSubsets(clusterDOWN, "DOWN"));
		        // Pair nodes are labelled "i,j", and the letter counters use keys such as "UP2:5",
		        // so they never clash with the single-cluster keys "UP2".
		        if (!nodes.isEmpty()) doubleNodes.add(sm.getSubsetTree().groupNodes(nodes, i+","+j));
			}
		}
		// All non-empty pair groups are collected under one "Double clusters" node.
		sm.getSubsetTree().groupNodes(doubleNodes, "Double clusters");
	}
	
	/**
	 * Loads the "stem_cell_focus" session, prunes weakly connected background nodes from the
	 * modules of its first module set at p > 0.01, and saves the result as
	 * "stem_cell_focus_clean". `im` must already be loaded through init().
	 */
	public void cleanInsignificantBackNodes() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+
				("expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalMATISSE_collapsed.txt"),
				expData, true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		// This local background is the set of probe ids in the MATISSE matrix. It shadows the
		// `bgSet` field and leaves that field unchanged.
		Set<String> bgSet = expData.getProbeIdsSet();
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,getRoot()+"annotation/hsa/Human.gene_info.gz");
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		// The analyzer starts with no module sets, so after loadModuleSets index 0 refers to the
		// first set loaded from the session.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[0],
				im,expData,species,domain,paths,null,null,bgSet);
		applic.loadModuleSets("sessions/stem_cell_focus.session",false,false);
		
		ModuleSet sm = applic.getSubsetManager(0);
		cleanInsignificantBackNodes(sm,0.01f);
		applic.saveModuleSets("sessions/stem_cell_focus_clean.session");
	}

	/**
	 * For each module, removes "back" nodes (nodes without the "Nodes with data" property) whose
	 * links into the module are no stronger than chance. Nodes that are articulation points of the
	 * module subgraph are never removed. Each node removed is counted and the count is printed per
	 * module.
	 */
	public void cleanInsignificantBackNodes(ModuleSet sm, float thres) {
		ArticulationPoints ap = new ArticulationPoints(im);
		for (Module m : sm.getModules()) {
			int removed  = 0;
			// Back nodes are computed once, before any removal, so the loop below iterates over a
			// set separate from the module's node set.
			Set<Interactor> back = CollectionUtil.getSubtraction(m.getNodes(), m.getNodesWithProperty("Nodes with data"));
			ap.setActive(m.getNodes());
			// Articulation points are nodes whose removal would split the module subgraph.
			// Skipping them keeps the module connected after pruning.
			Set<Interactor> arts = new HashSet<Interactor>(ap.calculate());
			for (Interactor backNode : back) {
				if (arts.contains(backNode)) continue;
				Set<Interactor> neis = im.getAdjacentNodes(backNode);
				int overlap = CollectionUtil.sizeOverlap(m.getNodes(), neis);
				// Hypergeometric tail probability of seeing `overlap` module members among the
				// node's neighbours, given all interactors as the population. With 10000
				// interactors, a 50-node module and a node of degree 20, about 0.1 neighbours are
				// expected inside the module by chance, so an overlap of 3 gives a small p-value.
				// m.size() shrinks as nodes are removed, so the outcome depends on the order in
				// which back nodes are visited.
				float pval = (float)TailProbs.probHyperGeometric(im.sizeInteractors(), m.size(),
						neis.size(), overlap);
				// Only nodes with p above the threshold are removed. With thres 0.01, a node at p
				// = 0.02 goes and a node at p = 0.005 stays.
				if (pval>thres) {
					m.removeNode(backNode);
					ap.deactivateNode(backNode);
					// Articulation points are recomputed after each removal, because taking a node
					// out can turn remaining nodes into cut points that must then be kept.
					arts = new HashSet<Interactor>(ap.calculate());
					removed++;
				}
			}
			System.out.println(m.getTitle()+": "+removed+" back nodes removed");
		}
	}

	/**
	 * Strips underscores from every condition title and assigns each condition the cluster number
	 * from the consensus file as its series. When renameConditions is true, it also retitles each
	 * clustered condition with column 2 of the sample annotation table, or with "?" when that
	 * table has no row for it.
	 */
	public void prepareSeries(ExtendedDataMatrix expData,boolean renameConditions) throws IOException {
		String[] series = new String[expData.sizeConditions()];
		// Conditions that the cluster file does not mention keep series "-1".
		Arrays.fill(series, "-1");
		String[][] annots = OutputUtilities.readStringTable(getRoot()+"expression/hsa/StemCellMatrix/StemCelMatrix.txt",true);
		// Sample annotation rows with at least seven columns are indexed by their first column,
		// the chip name, which is the same key as the cleaned condition titles.
		HashMap<String, Integer> hash = new HashMap<String, Integer>();
		for (int k=0; k<annots.length; k++) {
			if (annots[k].length>=7)
				hash.put(annots[k][0], k); 
		}
		String[][] clusters = OutputUtilities.readStringTable(
				getRoot()+"expression/hsa/StemCellMatrix/consensusNMFMM.consensus.k.12.gct",true);
		// The cleaned titles are stored before the loop, so getConditionIndex below looks up
		// underscore-free names.
		String[] newTitles = new String[expData.sizeConditions()];
		for (int k=0; k<expData.sizeConditions(); k++) 
			newTitles[k] = expData.getConditionTitles()[k].replace("_","");
		expData.setConditionTitles(newTitles);
		// Renamed titles go into a copy. The matrix titles therefore stay as cleaned chip names
		// while the loop still looks them up, and the new titles are applied only at the end.
		newTitles = newTitles.clone();
		for (int k=0; k<clusters.length; k++) {
			// Unlike prepareData, this removes underscores before dropping the first character.
			// "X_12" gives "12" in both methods, but "_X12" gives "12" here and "X12" there.
			String cond = clusters[k][0].replace("_","").substring(1);
			Integer condID = hash.get(cond);
			String newName = "?";
			if (condID!=null)
				newName =  annots[condID][2]; 
			// Rows shorter than three columns have no cluster number and leave their condition
			// unchanged.
			if (clusters[k].length>=3){

				String clusterName = clusters[k][2];
				int condInd = expData.getConditionIndex(cond);
				// Cluster entries for chips that are not in the matrix are ignored.
				if (condInd!=-1) {
					series[condInd] = clusterName;
					if (newName!=null && renameConditions)
						newTitles[condInd] = newName;
					else 
						newTitles[condInd] = cond;
				}
			}
		}
		// Titles are set before series, and both arrays are indexed by the matrix's condition
		// order.
		expData.setConditionTitles(newTitles);
		expData.setConditionSeries(series);
	}
	
	/**
	 * Marks, in each module, the nodes that have exactly one neighbour inside that module and
	 * stores them under the "Endpoints" node property.
	 */
	public void annotateEndpoints(ModuleSet sm) {
		for (Module module : sm.getModules()) {
			// The set is rebuilt per module, so a node can be an endpoint in one module and not in
			// another.
			Set<Interactor> endpoints = new HashSet<Interactor>();
			for (Interactor n : module.getNodes())
				if (CollectionUtil.sizeOverlap(im.getAdjacentNodes(n), module.getNodes())==1)
					endpoints.add(n); 
			module.setNodeProperty(endpoints, "Endpoints");
		}
	}

	/**
	 * Runs only the phosphoproteome comparison, which loads its own interaction map, so init() is
	 * not needed here.
	 */
	public static final void main(String[] args) throws IOException {
		StemCellAnalysis script = new StemCellAnalysis();
		script.analyzePhosphoProteome();
	}

	/**
	 * Writes one tab-separated line per module: its title, the literal "na", then every Illumina
	 * probe mapped to the module's genes. A module with gene g mapped to probes p1 and p2 yields
	 * "title\tna\tp1\tp2".
	 */
	public void writeIlluminaGMTFile(String filename, ModuleSet sm) throws IOException {
		PreloadIDTranslator trans = new PreloadIDTranslator(getRoot()+"expression/hsa/StemCellMatrix/Illumina2Gene.txt");
		// The probe-to-gene mapping is inverted into gene → set of probes, because one gene can
		// have several probes.
		Map revMap = CollectionUtil.revertMapToMultiMap(trans.getMapping());
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (Module m : sm.getModules()) {
			bw.write(m.getTitle()+"\tna");
			for (String id : m.getNodeIdentifiers()) {
				// Genes with no probe in the mapping add nothing to the line.
				Set<String> probes= (Set<String>)revMap.get(id);
				if (probes==null) continue;
				for (String probe : probes) 
					bw.write("\t"+probe);
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Describes each module by the fraction of its genes in each annotation set of one database.
	 * It then builds a pairwise Euclidean-distance matrix of those vectors, clusters it and shows
	 * the reordered matrix in a viewer.
	 */
	public void clusterByAnnotations(AnnotationDB annot, ModuleSet sm) {
		// One row per module and one column per annotation set, in the order that
		// getAnnotationSets returns them.
		float[][] vecs = new float[sm.size()][annot.sizeAnnotations()];
		for (int i=0; i<sm.size(); i++) {
			Set<String> genes1 = sm.getSubset(i).getNodeIdentifiers();
			int j=0;
			for (AnnotationSet set : annot.getAnnotationSets()) {
				// For example, a 10-gene module with 3 genes in a set gets 0.3 there. An empty
				// module gives 0/0, which is NaN in float arithmetic.
				float frac = (float)CollectionUtil.sizeOverlap(genes1, set.getGenes())/genes1.size();
				vecs[i][j]=frac;
				j++;
			}
		}
		// The local name says "pearson", but the measure configured is EUCLIDEAN_DISTANCE.
		SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(null,CorrelationType.EUCLIDEAN_DISTANCE);
		SimilarityMatrix simMat = new SimilarityMatrix(sm.getModules());
		// Only pairs with j ≥ i, including each module paired with itself, are computed.
		for (int i=0; i<sm.size(); i++) for (int j=i; j<sm.size(); j++) {
			simMat.setSimilarity(sm.getSubset(i), sm.getSubset(j), pearson.getSimilarity(vecs[i], vecs[j]));
		}
		// The returned order is passed to the viewer to arrange rows and columns.
		SimilaityClustering simClust = new SimilaityClustering(2);
		int[] order=simClust.cluster(simMat);
		SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null, null);
		smdv.adjustToMatrix("Annotation similarity", simMat, order, null, null);
		smdv.setVisible(true);
	}
	
	/**
	 * Converts the ids listed in the alternative-splicing file into the other id type of a
	 * two-column mapping and writes the translated values to a new file. These paths are relative
	 * to the working directory, not getRoot().
	 */
	public void prepareAltSplice() throws IOException {
		// The mapping file is split on spaces; the two column arguments choose which column
		// becomes the key and which the value.
		Map<String,String> trans = TranslationUtilities.loadMapping("gagadata/conversion/hsa/LLid-Ensid.Hs.v27.txt"," ",2,1);
		AbstractList<String> ids = OutputUtilities.readIds("gagadata/annotation/hsa/ES_AltSplice.txt");
		PreloadIDTranslator ptrans = new PreloadIDTranslator(trans);
		OutputUtilities.writeIds(ptrans.translate(ids).values(), "gagadata/annotation/hsa/ES_AltSplice_converted.txt");
	}
	
	public void prepareWebsite(ModuleSet sm, GeneDB db, ExtendedDataMatrix matrix) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from EnrichmentResult to EnrichmentData\n");
	}
	
	private ModuleSet generateModuleMap(ModuleSet sm, float threshold, float maxThreshold,AnnotationDBManager manager, Set<String> bg, float minScore) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n");
	}


	public void writeVisAntFormat(Module module, String label) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n\tThe method getGenes(String) is undefined for the type AnnotationData\n");
	}
	
	/**
	 * Writes a VisANT-style text file. First come edges from `im` whose two ends both lie in some
	 * module of the set, as "source\ttarget\t0\tedgeIndex"; then a "#group title" line per module
	 * followed by its symbols separated by spaces.
	 */
	public void writeVisAntFormat(ModuleSet sm, String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		Set<Interactor> allInteractors = sm.getAllInteractors();
		// Membership is tested against the union of all modules, so an edge joining nodes of two
		// different modules is written too.
		for (Interaction e : im.getEdges()) {
			if (allInteractors.contains(e.getSource()) && allInteractors.contains(e.getTarget()))
				bw.write(e.getSource().getSymbol()+"\t"+e.getTarget().getSymbol()+"\t0\t"+e.getIndex()+"\n");
		}
		for  (Module module : sm.getModules()) {
			bw.write("#group "+module.getTitle()+"\n");
			for (Interactor n : module.getNodes()) {
				bw.write(n.getSymbol()+" ");
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Adds two Affymetrix HG-U133 Plus 2 data sets to an existing analyzer, then the Ho knock-down
	 * data and the mouse embryo data. Each matrix passes through the same steps: probe-to-Entrez
	 * mapping, collapse by symbol, gene-database symbols, standardization.
	 */
	public void loadComplementaryDatasets(SubsetAnalyzer applic, Species species, GeneDB domain) throws IOException {
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		ExtendedDataMatrix myc1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"MYC GSE5823");
		// The gzip file is read without the header flag used for the stem-cell matrix, with zero
		// estimation for missing values.
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/GSE5823.txt.gz", myc1, false, 
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,false,OutputUtilities.CompressionType.GZIP);
		// Probe ids are mapped to Entrez gene ids, so the collapse below merges all probes of one
		// gene.
		Map<String,String> conv133p2 = StandardIdentifierConversions.getConversion(species,
				IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, IdentifierType.ENTREZ_GENE);
		myc1.obtainSymbols(conv133p2);
		// After the collapse a second obtainSymbols, using the gene database, assigns symbols from
		// that database.
		myc1 = collapsor.collapseBySymbol(myc1);
		myc1.obtainSymbols(domain);
		standardize(myc1);
		applic.addMatrixData(myc1);
		ExtendedDataMatrix oncogenes = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Oncogene signatures");
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/GSE3151.txt.gz", oncogenes, false, 
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,false,OutputUtilities.CompressionType.GZIP);
		oncogenes.obtainSymbols(conv133p2);
		oncogenes = collapsor.collapseBySymbol(oncogenes);
		oncogenes.obtainSymbols(domain);
		standardize(oncogenes);
		applic.addMatrixData(oncogenes);
		// loadHOData adds a module set and reads the analyzer's first module, so it needs `im`
		// loaded and at least one module set already in the analyzer.
		loadHOData(applic);
		loadMouseEmbryo(applic);
	}

	public void doBootstapAnalysis() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method add(ModuleSet) in the type AbstractList<ModuleSet> is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n\tThe method getHighScoring(ModuleSet) in the type StemCellAnalysis is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n\tThe method getHighScoring(ModuleSet) in the type StemCellAnalysis is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n");
	}

	/**
	 * Builds one module from genes that appear often in the bootstrap results in "boots.txt",
	 * scores them by total count, computes enrichments and opens the viewer with the MATISSE
	 * matrix. `im` must be loaded, and genes missing from it are added.
	 */
	public void loadTopBootstrapNetwork() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+
				("expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalMATISSE_collapsed.txt"),
					expData, true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,getRoot()+"annotation/hsa/Human.gene_info.gz");
		
		// Symbols are attached to the interaction map so the viewer can display gene names.
		im.obtainSymbols(domain);
		
		ModuleSet sm = new ModuleSet("Bootstrap top");
		Module m = new Module("Bootstrap top",im,new HashSet<Interactor>());
		// Each row holds a gene id in column 0 and a count in column 2. A non-numeric count throws
		// NumberFormatException.
		String[][] boots = OutputUtilities.readStringTable("boots.txt", false);
		Map<String,Integer> aggregatedCounts = new HashMap<String,Integer>();
		// Counts of rows for the same gene are summed, so rows of 30 and 25 for one id give 55.
		for (int k=0; k<boots.length; k++) {
			int count = Integer.parseInt(boots[k][2]);
			if (!aggregatedCounts.containsKey(boots[k][0]))
				aggregatedCounts.put(boots[k][0], count);
			else 
				aggregatedCounts.put(boots[k][0], aggregatedCounts.get(boots[k][0])+count);
		}
		Map<Interactor,Float> scores = new HashMap<Interactor, Float>();
		for (String id : aggregatedCounts.keySet()) {
			// Only genes with a total of at least 50 enter the module. A total of 55 is kept and a
			// total of 49 is dropped.
			if (aggregatedCounts.get(id)<50) continue;
			// getOrAddInteractor adds genes that `im` lacks, so every selected id becomes a module
			// node.
			Interactor n=im.getOrAddInteractor(id);
			scores.put(n, (float)aggregatedCounts.get(id));
			m.addNode(n);
		}
		m.addCustomScores("Boot",  scores);
		sm.addModule(m);
		ModuleSet[] smArr = new ModuleSet[]{sm};
		
		// The background here is the probe ids of the expression matrix, not the map's identifiers
		// as in loadSession.
		bgSet = expData.getProbeIdsSet();
		paths = initHumanAnnotations(domain);
		for (ModuleSet singleSM : smArr) {
			singleSM.computeEnrichments(paths, bgSet, null);
		}
		// This method standardizes before prepareSeries, while loadSession calls them in the
		// opposite order.
		standardize(expData);
		prepareSeries(expData,true);
		expData.obtainSymbols(domain);
		expData.makeConditionTitlesUnique();
		SubsetAnalyzer applic = new SubsetAnalyzer(smArr,im,expData,species,domain,paths,null,null,bgSet);
		applic.setBPOntMapping(_bpmapping);
		System.out.println("Starting MATISSE viewer...");
		applic.startViewer();
	}


	/**
	 * Returns the module with the largest "Module score" attribute, or null when the set has no
	 * modules. A missing or non-Double attribute makes the cast or unboxing throw.
	 */
	public Module getHighScoring(ModuleSet sm) {
		Module max= null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (Module module : sm.getModules()) {
			double score = (Double)module.getAttribute("Module score");
			// The comparison is strict, so on ties the first module met is kept.
			if (score > bestScore) {
				bestScore = score;
				max = module;
			}
		}
		return max;
	}

	/**
	 * Adds the Illumina transcription-factor knock-down data to an analyzer. It builds up/down
	 * modules for OCT4, NANOG and SOX2 against MOCK, adds a log2 ratio matrix and makes the data's
	 * gene set the active background. It also writes the averages and flags of the analyzer's
	 * first module genes to "temp.txt". `im` must be loaded.
	 */
	public void loadKOData(SubsetAnalyzer applic) throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Knock-Downs");
		// The header flag is false here, unlike for the stem-cell matrix.
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/TF_KO/SignalsOnly.txt", expData, false, 
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		PreloadIDTranslator trans = new PreloadIDTranslator(getRoot()+"expression/hsa/StemCellMatrix/Illumina2Gene.txt");
		expData.obtainSymbols(trans.getMapping());
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		expData = collapsor.collapseBySymbol(expData);
		// The background is captured before value filtering, so it also holds genes that the 115
		// threshold removes below.
		Set<String> bg = new HashSet<String>(expData.getProbeIds());
		// Rows are filtered by absolute value with the threshold 115, using the BY_THRESHOLD
		// method.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.ABSOLUTE_VALUE,115);
		expData = mdvf.filter(expData);
		
		// Columns 0 to 2 are MOCK, 3 to 5 OCT4, 6 to 8 NANOG, and 9 to 11 SOX2.
		expData.setConditionSeries(0,3,"MOCK");
		expData.setConditionSeries(3,6,"OCT4");
		expData.setConditionSeries(6,9,"NANOG");
		expData.setConditionSeries(9,12,"SOX2");
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		mdn.setFloorCeiling(80, 40000);
		// The four testers combine an FDR-corrected t-test with a fold-ratio test, each run in
		// both directions.
		ModuleSet sm = new ModuleSet("T-test");
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		// A gene counts as up- or down-regulated only if it passes both the t-test at FDR 0.1 and
		// the ratio test at 1.75, since the two id sets are intersected.
		Set<String> oct4Up = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, "OCT4", "MOCK", 0.1f), 
				ratioUp.getDifferentiallyExpressed(expData, "OCT4", "MOCK", 1.75f));
		Set<String> oct4Down = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, "OCT4", "MOCK", 0.1f), 
				ratioDown.getDifferentiallyExpressed(expData, "OCT4", "MOCK", 1.75f));
		Set<String> nanogUp = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, "NANOG", "MOCK", 0.1f), 
				ratioUp.getDifferentiallyExpressed(expData, "NANOG", "MOCK", 1.75f));
		Set<String> nanogDown = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, "NANOG", "MOCK", 0.1f), 
				ratioDown.getDifferentiallyExpressed(expData, "NANOG", "MOCK", 1.75f));
		Set<String> sox2Up = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, "SOX2", "MOCK", 0.1f), 
				ratioUp.getDifferentiallyExpressed(expData, "SOX2", "MOCK", 1.75f));
		Set<String> sox2Down = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, "SOX2", "MOCK", 0.1f), 
				ratioDown.getDifferentiallyExpressed(expData, "SOX2", "MOCK", 1.75f));
		// getOrAddInteractors puts genes missing from `im` into the map, so every significant gene
		// becomes a module node.
		sm.addModule(new Module("Oct4 Up",im,im.getOrAddInteractors(oct4Up)));
		sm.addModule(new Module("Oct4 Down",im,im.getOrAddInteractors(oct4Down)));
		sm.addModule(new Module("Nanog Up",im,im.getOrAddInteractors(nanogUp)));
		sm.addModule(new Module("Nanog Down",im,im.getOrAddInteractors(nanogDown)));
		sm.addModule(new Module("Sox2 Up",im,im.getOrAddInteractors(sox2Up)));
		sm.addModule(new Module("Sox2 Down",im,im.getOrAddInteractors(sox2Down)));
		// The module set is added with no custom weight manager.
		applic.addModuleSet(sm, null);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		float[] mockAv = mda.getAverageColumn("MOCK");
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "TF knock-downs");
		outMat.setConditionTitles(new String[]{"OCT4","OCT4","OCT4","NANOG","NANOG","NANOG","SOX2","SOX2","SOX2"});
		outMat.setConditionSeries(new String[]{"OCT4","OCT4","OCT4","NANOG","NANOG","NANOG","SOX2","SOX2","SOX2"});
		// Each row keeps the nine non-MOCK columns, 3 to 11, as log2 of the replicate value over
		// that gene's MOCK average. A value of 350 against a MOCK average of 175 gives 1, and a
		// MOCK average of 0 gives an infinite or NaN entry.
		for (int k=0; k<expData.sizeProbes(); k++) {
			float[] expProf = expData.getDataRow(k);
			float[] prof = new float[9];
			for (int j=0; j<prof.length; j++)  {
				prof[j]= (float)(Math.log(expProf[3+j]/mockAv[k])/Math.log(2));
			}
			outMat.addRow(expData.getProbeId(k),expData.getSymbol(k), prof);
		}
		// The nine titles repeat the factor names, so they are made unique; the series array keeps
		// the shared names used for averaging below.
		outMat.makeConditionTitlesUnique();
		outMat.obtainSymbols(applic.getGeneDB());
		applic.addMatrixData(outMat);
		applic.addBGSet("TFKD", bg);
		applic.setActiveBGSetName("TFKD");
		// Uses the first module of the analyzer's first module set. That set need not be the one
		// added above.
		Module m = applic.getSubsetManager(0).getSubset(0);
		mda = new MatrixDataAnalyzer(outMat);
		float[] oct4av = mda.getAverageColumn("OCT4");
		float[] nanogav = mda.getAverageColumn("NANOG");
		float[] sox2av = mda.getAverageColumn("SOX2");
		
		// Rows follow outMat's order, which is expData's row order, so index i in the three
		// average arrays refers to the same gene.
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("ID\tSymbol\tOCT4 average\tNANOG average\tSOX2 average\tOCT4 Up FDR<0.1\tOCT4 Down FDR<0.1\tNANOG Up FDR<0.1\tSOX2 Up FDR<0.1\n");
		// The header names four flag columns, and exactly four sets are written; the NANOG and
		// SOX2 down sets are not included.
		for (int i=0; i<outMat.sizeProbes(); i++) {
			String id = outMat.getProbeId(i);
			// Only genes of the selected module are written.
			if (!m.getNodeIdentifiers().contains(id)) continue;
			bw.write(id);
			bw.write("\t"+applic.getGeneDB().getEntry(id).getName());
			bw.write("\t"+oct4av[i]);
			bw.write("\t"+nanogav[i]);
			bw.write("\t"+sox2av[i]);
			bw.write("\t"+(oct4Up.contains(id)?1:0));
			bw.write("\t"+(oct4Down.contains(id)?1:0));
			bw.write("\t"+(nanogUp.contains(id)?1:0));
			bw.write("\t"+(sox2Up.contains(id)?1:0));
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Adds the gzip iPS data set to an analyzer after collapsing it by symbol and standardizing
	 * it. It also writes the profiles of the analyzer's first module genes to "temp.txt", with one
	 * column per condition headed by its series name.
	 */
	public void loadIPS(SubsetAnalyzer applic) throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"iPS");
		// This load uses the header flag true and the extra flag true, with gzip decompression.
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/iPS.txt.gz", expData, true, 
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,true,OutputUtilities.CompressionType.GZIP);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		expData = collapsor.collapseBySymbol(expData);
		standardize(expData);
		expData.obtainSymbols(applic.getGeneDB());
		Set<String> bg = new HashSet<String>(expData.getProbeIds());
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("ID\tSymbol");
		for (int k=0; k<expData.sizeConditions(); k++) 
			bw.write("\t"+expData.getConditionSeries(k));
		bw.write("\n");
		// Uses the first module of the analyzer's first module set. Module genes that are absent
		// from the matrix are skipped.
		Module m = applic.getSubsetManager(0).getSubset(0);
		for (String id : m.getNodeIdentifiers()) {
			if (!expData.getProbeIdsSet().contains(id)) continue;
			bw.write(id+"\t"+applic.getGeneDB().getEntry(id).getName());
			float[] prof = expData.getDataRow(expData.getProbeIndex(id));
			for (int k=0; k<expData.sizeConditions(); k++) 
				bw.write("\t"+prof[k]);
			bw.write("\n");
		}
		bw.close();;
		// The matrix is added to the viewer only after the file has been written.
		applic.addMatrixData(expData);
	}

	/**
	 * Adds the Ho knock-down data set: three REF columns followed by three HO columns. It builds
	 * up/down modules, adds a three-column log2 ratio matrix, registers and activates the "HO"
	 * background, and writes the first module's genes to "temp.txt". `im` must be loaded.
	 */
	public void loadHOData(SubsetAnalyzer applic) throws IOException {
		ExtendedDataMatrix allData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Knock-Downs");
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/Ho.txt", allData, true, 
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Knock-Downs");
		expData.setConditionTitles(allData.getConditionTitles());
		// Splits multi-gene probes: a symbol "A /// B" yields rows "probe:0" for A and "probe:1"
		// for B, each with the probe's full data row.
		for (int k=0; k<allData.sizeProbes(); k++) {
			String symb = allData.getSymbol(k).trim();
			// Probes whose symbol is blank or "---" are dropped.
			if (symb.equals("") || symb.equals("---")) continue;
			String[] genes = symb.split(" /// ");
			for (int j=0; j<genes.length; j++)
				expData.addRow(allData.getProbeId(k)+":"+j, genes[j], allData.getDataRow(k));
		}
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		expData = collapsor.collapseBySymbol(expData);
		// As in loadKOData, the background is taken before the 115 value filter.
		Set<String> bg = new HashSet<String>(expData.getProbeIds());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.ABSOLUTE_VALUE,115);
		expData = mdvf.filter(expData);
		
		// The range arguments give columns 0–2 series "REF" and columns 3–5 series "HO"; the tests
		// and averages below depend on those names.
		expData.setConditionSeries(0,3,"REF");
		expData.setConditionSeries(3,6,"HO");
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		mdn.setFloorCeiling(10, 40000);
		ModuleSet sm = new ModuleSet("T-test");
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		// This uses a ratio threshold of 1.5, against 1.75 in loadKOData, still intersected with
		// the FDR 0.1 t-test.
		Set<String> HoUp = CollectionUtil.getOverlap(ttaUp.getDifferentiallyExpressed(expData, "HO", "REF", 0.1f), 
				ratioUp.getDifferentiallyExpressed(expData, "HO", "REF", 1.5f));
		Set<String> HoDown = CollectionUtil.getOverlap(ttaDown.getDifferentiallyExpressed(expData, "HO", "REF", 0.1f), 
				ratioDown.getDifferentiallyExpressed(expData, "HO", "REF", 1.5f));
		sm.addModule(new Module("HO Up",im,im.getOrAddInteractors(HoUp)));
		sm.addModule(new Module("HO Down",im,im.getOrAddInteractors(HoDown)));
		applic.addModuleSet(sm, null);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		float[] refAv = mda.getAverageColumn("REF");
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Ho");
		outMat.setConditionTitles(new String[]{"HO","HO","HO"});
		outMat.setConditionSeries(new String[]{"HO","HO","HO"});
		// For each gene, the three HO columns (3–5) are divided by that gene's REF average and
		// converted to log2.
		for (int k=0; k<expData.sizeProbes(); k++) {
			float[] expProf = expData.getDataRow(k);
			float[] prof = new float[3];
			for (int j=0; j<prof.length; j++)  {
				prof[j]= (float)(Math.log(expProf[3+j]/refAv[k])/Math.log(2));
			}
			outMat.addRow(expData.getProbeId(k),expData.getSymbol(k), prof);
		}
		outMat.makeConditionTitlesUnique();
		outMat.obtainSymbols(applic.getGeneDB());
		applic.addMatrixData(outMat);
		applic.addBGSet("HO", bg);
		applic.setActiveBGSetName("HO");
		// The first module of the analyzer's first module set selects the rows written to
		// "temp.txt".
		Module m = applic.getSubsetManager(0).getSubset(0);
		mda = new MatrixDataAnalyzer(outMat);
		float[] hoAv = mda.getAverageColumn("HO");
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("ID\tSymbol\tHO average\tHO Up FDR<0.1\tHO Down FDR<0.1\n");
		for (int i=0; i<outMat.sizeProbes(); i++) {
			String id = outMat.getProbeId(i);
			if (!m.getNodeIdentifiers().contains(id)) continue;
			bw.write(id);
			bw.write("\t"+applic.getGeneDB().getEntry(id).getName());
			bw.write("\t"+hoAv[i]);
			bw.write("\t"+(HoUp.contains(id)?1:0));
			bw.write("\t"+(HoDown.contains(id)?1:0));
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Tests whether the genes listed in the DECS id file stand apart in mouse embryo expression.
	 * It compares them with all other probes, first using each probe's mean over all conditions,
	 * then using the mean within each condition series, and prints target average, reference
	 * average and the Wilcoxon p-value for each test.
	 */
	public void loadMouseEmbryo(SubsetAnalyzer applic) throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Mouse embryo");
		loadDataSimple(getRoot()+"expression/hsa/StemCellRelated/mouse/mouseembryosfull.txt", expData, false, 
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,true);
		AbstractList<String> decsIds = OutputUtilities.readIds(getRoot()+"expression/hsa/StemCellRelated/mouse/DECSmouseBiomart.txt");
		// Raw Map: probe id → the mean of that probe over all conditions.
		Map avs = new HashMap<String, Float>();
		for (int k=0; k<expData.sizeProbes(); k++)
			avs.put(expData.getProbeId(k), VecCalc.average(expData.getDataRow(k)));
		AttribSet attrib = new SimpleAttribSet("Averages",avs);
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false,true,false);
		// Targets are the DECS ids and the reference is every other probe in the matrix.
		aea.analyze(attrib,decsIds,CollectionUtil.getSubtraction(expData.getProbeIdsSet(),decsIds));
		System.out.println("Target average:"+aea.getTargetAverage());
		System.out.println("Reference average:"+aea.getReferenceAverage());
		System.out.println("Wilcoxon p-value:"+aea.getWilcoxonUp());
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		// A TreeSet removes duplicate series names and sorts them, so each series is tested once,
		// in alphabetical order.
		Set<String> sers = new TreeSet<String>();
		sers.addAll(Arrays.asList(expData.getConditionSeries()));
		for (String ser : sers) {
			System.out.println(ser);
			float[] avProf = mda.getAverageColumn(ser);
			Map av = new HashMap<String, Float>();
			for (int k=0; k<expData.sizeProbes(); k++) {
				av.put(expData.getProbeId(k), avProf[k]);
			}
			attrib = new SimpleAttribSet(ser,av);
			aea = new AttributeEnrichmentAnalyzer(false,true,false);
			aea.analyze(attrib,decsIds,CollectionUtil.getSubtraction(expData.getProbeIdsSet(),decsIds));
			System.out.println("Target average:"+aea.getTargetAverage());
			System.out.println("Reference average:"+aea.getReferenceAverage());
			System.out.println("Wilcoxon p-value:"+aea.getWilcoxonUp());
		}
		
	}

	public void analyzeSubNetworkClustering(String name, 
			InteractionMap interactionMap, Module module, Set<String> genes) {
		throw new Error("Unresolved compilation problem: \n\tThe method drawSubset(Set<Interactor>, int) is undefined for the type InteractionMapSampler\n");
	}

	/**
	 * Writes "probe\tgene name" for every Illumina probe whose mapped gene id is found in the
	 * human gene database.
	 */
	public void prepareIllumina2Symbol() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		
		PreloadIDTranslator trans = new PreloadIDTranslator(getRoot()+"expression/hsa/StemCellMatrix/Illumina2Gene.txt");
		BufferedWriter bw = OutputUtilities.openOutput(getRoot()+"expression/hsa/StemCellMatrix/Illumina2Symbol.txt");
		for (String key : trans.getMapping().keySet()) {
			String geneid = trans.translate(key);
			GeneDBEntry entry = domain.getEntry(geneid);
			// Probes whose gene id has no database entry are skipped.
			if (entry==null) continue;
			bw.write(key+"\t"+entry.getName()+"\n");
		}
		bw.close();
	}

	public void analyzeShortestPaths(Module module, AnnotationDBManager manager, GeneDB db) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method drawSubset(Set<Interactor>, int) is undefined for the type InteractionMapSampler\n");
	}


	/**
	 * Permutation test of how many "NANOG network" edges fall inside modules. In each of 1000
	 * rounds it draws, for every module, a random connected node set of the same size, counts the
	 * NANOG edges inside it and keeps the maximum over modules. The fixed value 27 is then
	 * compared against these maxima.
	 */
	public void analyzeNanogSubnetworkEnrichment(ModuleSet sm) {
		InteractionSource nanogSource = null;
		// Takes the first interaction source titled exactly "NANOG network".
		for (InteractionSource source : im.getAllInteractionSources()) {
			if (source.getSource().equals("NANOG network")) {
				nanogSource = source; break;
			}
		}
		Set<Interaction> nanogEdges = im.getInteractionsBySource(nanogSource);
		InteractionMapSampler sampler = new InteractionMapSampler(im);
		int iters=1000;
		float[] nanogCounts = new float[iters];
		for (int k=0; k<iters; k++) {
			int maxCount = 0;
			System.out.println(k);
			for (Module m : sm.getModules()) {
				// drawConnectedFast returns m.size() interactors, which are put into a set for the
				// membership tests.
				Interactor[] random = sampler.drawConnectedFast(m.size());
				Set<Interactor> randomSet = new HashSet<Interactor>(Arrays.asList(random));
				int thisCount = 0;
				Set<Interaction> randomEdges = new HashSet<Interaction>();
				// Every edge of the map is scanned, so each round costs modules × edges.
				for (Interaction e : im.getEdges()) {
					if (randomSet.contains(e.getSource()) && randomSet.contains(e.getTarget())) {
						randomEdges.add(e);
						if (nanogEdges.contains(e))
							thisCount++;
					}
				}
				// Only the largest count over all modules is kept per round; the statistic is thus
				// the best module, not a sum.
				if (thisCount>maxCount)
					maxCount = thisCount;
			}
			nanogCounts[k] = maxCount;
		}
		// The mean of the 1000 maxima is printed as the expected value beside the empirical
		// p-value.
		float exp = VecCalc.average(nanogCounts);
		float p = StatUtils.calculateEmpiricPval(27, nanogCounts, iters, 1);
		System.out.println("Expected: "+exp+"; p-value:"+p);
	}

	/**
	 * Builds the reduced gene-level matrix "largeReduced.all.raw.txt". It drops chips without
	 * phenotype rows, averages technical replicates, renames conditions from phenotype columns 2
	 * and 4, orders them by the cluster number in column 31, then maps probes to genes and
	 * collapses rows by symbol. It also writes a per-condition characteristics table.
	 */
	public void organizeData() throws IOException {
		String[][] phenoData = OutputUtilities.readStringTable(
	    		getRoot()+"expression/hsa/StemCellMatrix/phenoData.txt",true);
		// Phenotype rows are indexed by column 0, which must equal the underscore-free chip names.
		Map<String,Integer> cond2phenoRow = new HashMap<String, Integer>();
		for (int k=0; k<phenoData.length; k++)
			cond2phenoRow.put(phenoData[k][0], k);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+
				("expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile.gct"),
				expData, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		mdn.setFloorCeiling(100f, 50000f);
		int count=0;
		// Chips without phenotype data are collected here and removed by the condition filter
		// below.
		Set<String> chips2remove = new HashSet<String>();
		
        String[] newNames = new String[expData.sizeConditions()];
        String[] newSeries = new String[expData.sizeConditions()];
        String[] newCode1 = new String[expData.sizeConditions()];
        String[] newCode2 = new String[expData.sizeConditions()];
        // Each condition starts as its own series; only a valid technical-replicate reference
        // changes that.
        for (int k=0; k<expData.sizeConditions(); k++) {
        	String cond  = expData.getConditionTitle(k);
        	String pcond = cond.replace("_","");
        	newNames[k] = pcond;
        	newSeries[k] = pcond;
        	
        	// A chip without a phenotype row keeps its own name as series and is queued for
        	// removal.
        	if (!cond2phenoRow.containsKey(pcond)) {
        		System.err.println("Removing "+pcond+" becuase it does not have pheno data");
        		chips2remove.add(pcond);
        		continue;
        	}
        	count++;
        	String main = phenoData[cond2phenoRow.get(pcond)][5].trim();
    		String tech = phenoData[cond2phenoRow.get(pcond)][27];
    		// The series becomes the technical-replicate chip from column 27, but only if that
    		// name sorts before this chip. For a pair "A1"/"A2" both end up in series "A1": "A2"
    		// points to the earlier "A1", while "A1" points to the later "A2" and keeps its own
    		// name. Blank, "n_a" and "TBA" entries leave the series unchanged.
    		if (tech.equals("") || tech.equals("n_a") || tech.equals("TBA") 
    				|| tech.compareTo(pcond)>=0)
    			continue;
    		newSeries[k] = tech;
        }
        System.out.println(count+" conditions with phenoData");
        expData.setConditionTitles(newNames);
		expData.setConditionSeries(newSeries);
        MatrixDataFilter mdf = new MatrixDataFilter();
        // The condition filter keeps every title not listed in chips2remove.
        mdf.setConditionFilter(CollectionUtil.getSubtraction(Arrays.asList(expData.getConditionTitles()), chips2remove));
        expData = mdf.filter(expData);
        System.out.println("Initial filtering retained "+expData.sizeConditions()+" conditions");
        // Replicates with the same series are merged, which reduces the condition count printed
        // next.
        expData = AnalyzeMiRNATissueConservation.averageSeries(expData,null);
        System.out.println("Replicate averaging retained "+expData.sizeConditions()+" conditions");

        newNames = new String[expData.sizeConditions()];
        newSeries = new String[expData.sizeConditions()];
        BufferedWriter bwChars = OutputUtilities.openOutput(getRoot()+
        		"expression/hsa/StemCellMatrix/largeReduced.all.characterstrics.txt");
        
        // Holds the integer cluster number per averaged condition and later decides the column
        // order.
        int[] clustInds = new int[expData.sizeConditions()];
        
        HashSet<String> usedNames = new HashSet<String>();
        for (int k=0; k<expData.sizeConditions(); k++) {
        	String cond = expData.getConditionTitle(k);
    	   	// Each title after averaging must be a phenotype key; otherwise get returns null and
    	   	// unboxing it throws.
    	   	String[] phenoRow = phenoData[cond2phenoRow.get(cond)];
    	   	String newName =  phenoRow[2]+" |"+phenoRow[4];    		
    	   	// Duplicate names get a "*" per earlier use, so a second "H9 |ES" becomes "H9 |ES*"
    	   	// and a third "H9 |ES**".
    	   	while (usedNames.contains(newName))
    	   		newName+="*";
    	   	usedNames.add(newName);
    		newNames[k] = newName;
    		newSeries[k] = phenoRow[31];
    		// Column 31 must hold an integer; any other text throws NumberFormatException.
    		clustInds[k] = Integer.parseInt(newSeries[k]);
    		bwChars.write(cond+"\t"+newName+"\t"+phenoRow[31]
    		                                              +"\t"+phenoRow[5]+"\t"+phenoRow[6]+"\t"+phenoRow[7]+"\n");
        }
        bwChars.close();
        expData.setConditionTitles(newNames);
        expData.makeConditionTitlesUnique();
        expData.setConditionSeries(newSeries);
        // The ranks of the cluster numbers give the permutation used to reorder the columns into
        // finalMat.
        int[] ranks = VecCalc.sortWithRanks(clustInds);
        ExtendedDataMatrix finalMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        mdf.reorderConditions(expData, finalMat, ranks);
        // Probe ids are mapped to gene ids and rows sharing a gene are collapsed, after the column
        // reordering.
        PreloadIDTranslator trans = new PreloadIDTranslator(getRoot()+"expression/hsa/StemCellMatrix/Illumina2Gene.txt");
		finalMat.obtainSymbols(trans.getMapping());
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		finalMat = collapsor.collapseBySymbol(finalMat);
		writeDataTextFile(getRoot()+"expression/hsa/StemCellMatrix/largeReduced.all.raw.txt",
				finalMat,true);
	}
	
	/**
	 * Counts the interaction-map nodes within two steps of interactor "5111" (its neighbours plus
	 * their neighbours) in a separately loaded map and prints that count.
	 */
	public void analyzePCNA() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+
				("expression/hsa/StemCellMatrix/largeReduced.txt"),
				expData, true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		prepareSeries(expData,false);
		// This local map shadows the `im` field, which stays unchanged.
		InteractionMap im = readInteractionMap("hsaIM_130307.bin");
		Interactor pcna = im.getInteractor("5111");
		Set<Interactor> direct = im.getAdjacentNodes(pcna);
		// Holds every neighbour of every direct neighbour, merged with the direct neighbours
		// below.
		Set<Interactor> indirect = new HashSet<Interactor>();
		for (Interactor n : direct)
			indirect.addAll(im.getAdjacentNodes(n));
		Set<Interactor> neis = CollectionUtil.getUnion(direct, indirect);
		System.out.println(neis.size()+" in neighbourhood");
	}
	
	/**
	 * Maps the proteins of two phosphoproteome tables (ETD and CAD) from IPI ids to genes. It
	 * builds modules for them and for the Plurinet gene list on a locally loaded map, computes
	 * enrichments with all map identifiers as background, and opens the viewer with no expression
	 * matrix.
	 */
	public void analyzePhosphoProteome() throws IOException {
		String[][] etdTable = OutputUtilities.readStringTable(getRoot()+"genesets/hsa/ES/Swaney.ETD.txt",true);
		String[][] cadTable = OutputUtilities.readStringTable(getRoot()+"genesets/hsa/ES/Swaney.CAD.txt",true);
		Map<String,String> ipi2gene = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/IPI2Gene.txt");
		
		Set<String> etd= new HashSet<String>();
		Set<String> cad = new HashSet<String>();
		for (String[] row : etdTable) {
			// Takes the second "|"-separated field of column 0 as the IPI id, so "a|b|c" yields
			// "b". A cell with no "|" throws ArrayIndexOutOfBoundsException.
			String ipi = row[0].split("\\|")[1];
			String gene = ipi2gene.get(ipi);
			if (gene!=null) etd.add(gene);
		}
		for (String[] row : cadTable) {
			String ipi = row[0].split("\\|")[1];
			String gene = ipi2gene.get(ipi);
			if (gene!=null) cad.add(gene);
		}
		AbstractList<String> plurinetIds = OutputUtilities.readIds(getRoot()+"expression/hsa/StemCellMatrix/plurinet.txt");
		Species species = TaxonomyUniverse.getHuman();
	    NCBIGeneDB domain = loadHSADomain(species);
	    // This local map shadows the `im` field, but `paths` and `bgSet` below are written to the
	    // shared fields.
	    InteractionMap im = readInteractionMap("hsaIM_050608.bin");
	    
	    ModuleSet sm = new ModuleSet();
	    sm.addModule(new Module("Plurinet",im,im.getOrAddInteractors(plurinetIds)));
	    sm.addModule(new Module("ETD",im,im.getOrAddInteractors(etd)));
	    sm.addModule(new Module("CAD",im,im.getOrAddInteractors(cad)));
	    paths = initHumanAnnotations(domain);
	    bgSet = im.getIdentifiers();
	    // Enrichment here uses the two-argument form, with all identifiers of the local map as
	    // background.
	    sm.computeEnrichments(paths, bgSet);
	    // The viewer is built on the local map and a null matrix, so it shows the modules without
	    // expression data.
	    SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,
	    		null,species,domain,paths,null,null,bgSet);
	    applic.startViewer();
	}

}
