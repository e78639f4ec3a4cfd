/*
 * Prepares Dengue expression matrices and explores them against a human interaction network that
 * also holds the interactors CAP, prM and E. The prepare methods turn probe-level tables under
 * getRoot() into gene-level matrices. prepareFilteredData reads the GSE6239_collapsed.txt file
 * that prepareTimeCourseFile writes. init must run first, because it fills the shared fields im,
 * species and domain that prepareFilteredData, prepareSimpleSM and the analyze methods read.
 * prepareSimpleSM builds the module set that the analyze methods pass to a SubsetAnalyzer viewer.
 * analyzeSecondaryLayerEnrichments loads its own networks and writes a randomization test of
 * pathway overlap to a text file.
 */
package scripts.matisse;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.RefSeqManipulator;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.InteractionMapRewirer;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.HashedHypergeometic;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class DengueAnalysis extends ScriptBase {
	/**
	 * Shared state, null until init runs; prepareFilteredData, prepareSimpleSM and the analyze
	 * methods dereference im, so calling them first fails.
	 */
	InteractionMap im = null;
	Species species = null;
	NCBIGeneDB domain = null;

	MatisseFinder matisse = null;

	
	public DengueAnalysis() {
	}
	
	
	/**
	 * Averages replicate columns into one column per series, then replaces probe ids by gene
	 * symbols and merges rows that share a symbol before writing GSE6239_collapsed.txt.
	 */
	public void prepareTimeCourseFile() throws IOException {
		Map<String, String> probe2refseq = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/Dengue/GPL4452.txt");
		Map<String, String> refseq2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/hsa_NucName2Gene", "\t", 1, 2, new RefSeqManipulator(), null);
		// probe2gene chains the two tables loaded above, so a probe reaches a gene only if its
		// RefSeq entry also appears in the second table.
		Map<String, String> probe2gene = TranslationUtilities.buildPipe(probe2refseq, refseq2gene);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot() + "expression/hsa/Dengue/GSE6239.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		TreeSet<String> sers = new TreeSet<String>();
		String[] series = new String[expData.sizeConditions()];
		for (int k = 0; k < expData.sizeConditions(); k++) {
			String cond = expData.getConditionTitle(k);
			// The series label is everything before "repeated", e.g. "DF1 repeated 2" gives "DF1 "
			// with its trailing space; a title without "repeated" makes indexOf return -1 and
			// substring throw StringIndexOutOfBoundsException.
			String ser = cond.substring(0, cond.indexOf("repeated"));
			series[k] = ser;
			sers.add(ser);
		}
		// Labelling each column with its series lets getAverageColumn below average all columns
		// that carry the same label.
		expData.setConditionSeries(series);
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		Map<String, float[]> avs = new HashMap<String, float[]>();
		for (String ser : sers) {
			float[] av = mda.getAverageColumn(ser);
			avs.put(ser,av);
		}
		
		// arr takes the TreeSet's sorted order, so column j of the new matrix is series arr[j],
		// e.g. labels "B" and "A" give columns A then B.
		String[] arr = new String[sers.size()];
		sers.toArray(arr);
		
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		newMat.setConditionTitles(arr);
		for (int k = 0; k < expData.sizeProbes(); k++) {
			float[] newProf = new float[arr.length];
			for (int j = 0; j < newProf.length; j++) {
				// Each average array is indexed by probe row, so row k of the new matrix collects
				// entry k from every series, which transposes the per-series arrays into per-probe
				// profiles.
				newProf[j] = avs.get(arr[j])[k];
			}
			newMat.addRow(expData.getProbeId(k), expData.getSymbol(k), newProf);
		}
		
		// Symbols are replaced through probe2gene before collapsing, so that probes mapped to the
		// same gene are averaged into one row.
		newMat.obtainSymbols(probe2gene);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed;
		collapsed = collapsor.collapseBySymbol(newMat);

		this.writeDataTextFile(this.getRoot() + "expression/hsa/Dengue/GSE6239_collapsed.txt", collapsed);
	}
	
	/**
	 * Builds a three-column matrix from the cereb, cortex and rest tables, keyed by column 1, with
	 * column 5 as the symbol and column 6 as the value.
	 */
	public void prepareDataFile() throws IOException {
		String[] names = new String[] {"cereb", "cortex", "rest"};
		Map<String , Float>[] name2log = new Map[names.length];
		Map<String , String> name2id = new HashMap<String, String>();
		for (int k = 0; k < names.length; k++) {
			name2log[k] = new HashMap<String, Float>();
			String[][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/Dengue/" + names[k] + ".txt", true);
			for (int j = 0; j < table.length; j++) {
				String id = table[j][5].trim();
				// Rows whose column 5 is blank after trimming are skipped entirely and add no
				// value for any condition.
				if (id.equals(""))
					continue;
				// A key that repeats within or across tables keeps the last column-5 value seen;
				// the stored id is the untrimmed cell.
				name2id.put(table[j][1], table[j][5]);
				name2log[k].put(table[j][1], Float.parseFloat(table[j][6]));
			}
		}
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		newMat.setConditionTitles(names);
		for (String id : name2id.keySet()) {
			// Conditions where a key is absent stay 0, e.g. a key found only in cereb and rest
			// yields [v1, 0, v3].
			float[] newProf = new float[3];
			for (int k = 0; k < names.length; k++) {
				Float f = name2log[k].get(id);
				if (f != null)
					newProf[k] = f;
			}
			newMat.addRow(id, name2id.get(id), newProf);
		}
	
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapse.collapseBySymbol(newMat);
		this.writeDataTextFile(this.getRoot() + "expression/hsa/Dengue/collapsed.txt", collapsed);
	}
	

	
	/**
	 * Needs init; keeps only the rows whose ids are in im, then applies a BY_NUMBER variance
	 * filter with 2000 to the collapsed time-course data.
	 */
	public void prepareFilteredData() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot() + "expression/hsa/Dengue/GSE6239_collapsed.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
				PatternDescriptorType.VARIANCE, 2000);
		ExtendedDataMatrix filtered = mdvf.filter(expData);
		this.writeDataTextFile(this.getRoot() + "expression/hsa/Dengue/GSE6239_filtered.txt", filtered);
		
	}

	
	public void init() throws IOException {
		//Read the relevant genomic dataset.
		im = readInteractionMap(getRoot() + "interactions/hsa/Denge/hsaIM_Dengue.bin");


		species = TaxonomyUniverse.getHuman();
		domain = new NCBIGeneDB(species, getRoot() + "annotation/hsa/Human.gene_info.gz");
	}
	
	
	/**
	 * Builds modules from the matrix and from network distance to the three seed interactors, then
	 * appends CLICK clusters read from k7.txt.
	 */
	public ModuleSet prepareSimpleSM(ExtendedDataMatrix expData) throws IOException {
		ModuleSet sm = new ModuleSet("Simple");
		Module allUp = new Module("All up", im);
		Module allDown = new Module("All down", im);
		
		for (int k = 0; k < expData.sizeProbes(); k++) {
			String id = expData.getProbeId(k);
			float[] prof = expData.getDataRow(k);
			float max = VecCalc.getMax(prof);
			float min = VecCalc.getMin(prof);
			// A row whose values are all at least 0.5 is All up, and one whose values are all at
			// most -0.5 is All down, e.g. [0.6, 1.2] is up and [0.3, 0.9] is neither; a row can
			// never be both.
			if (min >= 0.5)
				allUp.addNode(im.getInteractor(id));
			if (max <= -0.5)
				allDown.addNode(im.getInteractor(id));
		}
		sm.addModule(allUp);
		sm.addModule(allDown);
		
		//Add the dengue network
		Set<Interactor> dengueNs = new HashSet<Interactor>();
		// The three seeds are looked up by these exact ids in the shared network.
		dengueNs.add(im.getInteractor("CAP"));
		dengueNs.add(im.getInteractor("prM"));
		dengueNs.add(im.getInteractor("E"));
		Set<Interactor> dengueNeis = new HashSet<Interactor>();
		for (Interactor n : dengueNs) {
			dengueNeis.addAll(im.getAdjacentNodes(n));
		}
		sm.addModule(new Module("Dengue neis", im, dengueNeis));
		
		// Neighbors of the direct neighbors can include the seeds themselves, so the next module
		// subtracts them.
		Set<Interactor> secNeis = new HashSet<Interactor>();
		for (Interactor n : dengueNeis) {
			secNeis.addAll(im.getAdjacentNodes(n));
		}
		Module secis = new Module("Secondary neis", im, CollectionUtil.getSubtraction(secNeis, dengueNs));
		sm.addModule(secis);
		
		// This module keeps any seeds that are two steps away and adds direct neighbors and seeds
		// with labels, so the viewer can tell the layers apart.
		Module secisWithDeng = new Module("Secondary neis with Dengue", im, secNeis);
		secisWithDeng.addNodes(dengueNeis, "Direct neis");
		secisWithDeng.addNodes(dengueNs, "Dengue genes");
		secisWithDeng.addNodes(dengueNs);
		secisWithDeng.setNodeProperty(dengueNeis, "Direct neis");
		sm.addModule(secisWithDeng);
		
		
		ModuleSet smCLICK = new ModuleSet();
		// Clusters read from k7.txt are merged into the returned set under the label "CLICK".
		smCLICK.readClick(getRoot() + "expression/hsa/Dengue/k7.txt", im);
		sm.join(smCLICK, "CLICK");
		return sm;
	}
	
	/**
	 * Needs init; shows the simple modules over filtered.txt in the viewer, with the time course
	 * attached as a second matrix.
	 */
	public void analyzeSimple() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot() + "expression/hsa/Dengue/filtered.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);

		ExtendedDataMatrix tsData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Time course");
		loadDataSimple(this.getRoot() + "expression/hsa/Dengue/GSE6239_collapsed.txt", tsData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false);

		
		ModuleSet sm = prepareSimpleSM(expData);
		ModuleSet[] smArr = new ModuleSet[] {sm};
		Set<String> bgSet = im.getIdentifiers();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		// Enrichment is computed only for smArr[0], which here is the sole module set, against
		// every identifier in im.
		smArr[0].computeEnrichments(paths, bgSet);
		SubsetAnalyzer applic = new SubsetAnalyzer(false, smArr, im, expData, species, domain, paths, null, null, bgSet);
		applic.addMatrixData(tsData);
		applic.startViewer();														
	}

	
	public void analyzeMatisse() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot() + "expression/hsa/Dengue/GSE6239_filtered.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false);
		expData = filterData(expData, im.getIdentifiers());
		// The copy is taken before standardize, so the viewer's "Original" matrix keeps raw values
		// while the ±0.5 thresholds in prepareSimpleSM apply to standardized ones.
		ExtendedDataMatrix original = expData.getCopy();
		standardize(expData);
		ModuleSet smSimple = prepareSimpleSM(expData);
		
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		// sms.get(0) below needs this call to add at least one module set; the simple modules are
		// then merged into it under the label "#".
		this.analyzeMATISSE(expData, sms, cwms);
		sms.get(0).join(smSimple, "#");

		ModuleSet[] smArr = new ModuleSet[sms.size()];
		sms.toArray(smArr);
		
		Set<String> bgSet = im.getIdentifiers();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		smArr[0].computeEnrichments(paths, bgSet);
		SubsetAnalyzer applic = new SubsetAnalyzer(false, smArr, im, expData, species, domain, paths, null, null, bgSet);
		CustomWeightManager[] cwmArr = new CustomWeightManager[cwms.size()];
		cwms.toArray(cwmArr);
		applic.setCustomWeights(cwmArr);
		original.setName("Original");
		applic.addMatrixData(original);

		applic.startViewer();
		
		
	}
	
	/**
	 * Throws an Error on every call and leaves both lists untouched, so no caller continues past
	 * it.
	 */
	public void analyzeMATISSE(ExtendedDataMatrix matrix, AbstractList<ModuleSet> moduleSets,
											AbstractList<CustomWeightManager> weightManagers) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, null) is undefined\n");
	}
	
	
	
	
	
	/**
	 * Throws an Error on every call.
	 */
	public void loadMatisse() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readUCSCFeatures(String, String, String, OutputUtilities.CompressionType, boolean) in the type SysbioAnnotatedGenome is not applicable for the arguments (String, String, String, OutputUtilities.CompressionType)\n");
	}


	/**
	 * Returns what HashedHypergeometic.compute gives for the background size, both set sizes and
	 * their overlap size; bg contributes only its size, so callers must already restrict the sets
	 * to it.
	 */
	public double getEnrichment(Set<String> set1, Set<String> set2, Set<String> bg) {
		Set<String> overlap = CollectionUtil.getOverlap(set1, set2);
		double pval = HashedHypergeometic.compute(bg.size(), set1.size(), set2.size(), overlap.size(), false);
		return pval; 
	}

	
	
	//This method tests the enrichments of the secondary neighbors of dengue genes.
	public void analyzeSecondaryLayerEnrichments() throws IOException {
		//Read the relevant genomic dataset + the dengue network
		InteractionMap allIM = readInteractionMap(getRoot() + "interactions/hsa/Denge/hsaIM_Dengue.bin");
		InteractionMap baseIM = readInteractionMap("hsaIM_050707.bin");
		InteractionMap dengueIM = readInteractionMap(getRoot() + "interactions/hsa/Denge/dengueIM.bin");
		
		// Each of the 1000 iterations rewires the network once more and recounts the overlaps.
		int randIters = 1000;
		
		// prevMap is chained: each iteration rewires the previous iteration's random map rather
		// than baseIM again.
		InteractionMap prevMap = baseIM;
		InteractionMap randMap = null;

		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		AnnotationDBManager paths = initHumanAnnotations(domain);
		AnnotationDB db = paths.getDB(0);
		Set<String> bgSet = baseIM.getIdentifiers();

		Set<Interactor> dengueNs = new HashSet<Interactor>();
		dengueNs.add(allIM.getInteractor("CAP"));
		dengueNs.add(allIM.getInteractor("prM"));
		dengueNs.add(allIM.getInteractor("E"));
		Set<Interactor> dengueNeis = new HashSet<Interactor>();
		for (Interactor n : dengueNs) {
			dengueNeis.addAll(allIM.getAdjacentNodes(n));
		}
		
		Set<Interactor> secNeis = new HashSet<Interactor>();
		for (Interactor n : dengueNeis) {
			secNeis.addAll(allIM.getAdjacentNodes(n));
		}
		
		secNeis = CollectionUtil.getSubtraction(secNeis, dengueNs);
		new Module("Secondary neis", im, secNeis); 

		//Restrict the pathways to the gene universe
		db.restrictToGenes(bgSet);
	
		AbstractList<AnnotationSet> sets = new ArrayList<AnnotationSet>();
		ArrayList<Double> pvals = new ArrayList<Double>();
		ArrayList<Integer> counts = new ArrayList<Integer>();		
		int count = 0;
		Set<String> secNeiIds = InteractionMap.getIdentifiers(secNeis);
		for (AnnotationSet as : db.getAnnotationSets()) {
			// Sets with fewer than 5 genes are dropped; sets, counts and pvals stay parallel, all
			// indexed by k.
			if (as.size() < 5)
				continue;
			sets.add(as);
			counts.add(CollectionUtil.sizeOverlap(as.getGenes(),secNeiIds));
			
			pvals.add(this.getEnrichment(as.getGenes(), secNeiIds, bgSet));
			count++;
		}
		
		System.out.println("SecSize:" + secNeis.size());
		// empOver[k] counts iterations in which the random overlap strictly exceeds the observed
		// one; ties are not counted.
		int[] empOver = new int[pvals.size()];
		int[][] randCounts = new int[pvals.size()][randIters];
		for (int randIter = 0; randIter < randIters; randIter++) {
			System.out.println(randIter);
			InteractionMapRewirer rewirer = new InteractionMapRewirer();
			randMap = rewirer.generateRandom(prevMap, InteractionType.PROTEIN_PROTEIN, 50000, false, String.valueOf(randIter));
			// dengueIM is joined after rewiring, so the seeds keep their real edges while the
			// human edges are randomized.
			randMap.join(dengueIM, false);
			Set<Interactor> thisDengueNs = new HashSet<Interactor>();
			thisDengueNs.add(randMap.getInteractor("CAP"));
			thisDengueNs.add(randMap.getInteractor("prM"));
			thisDengueNs.add(randMap.getInteractor("E"));
			Set<Interactor> thisDengueNeis = new HashSet<Interactor>();
			for (Interactor n : thisDengueNs) {
				thisDengueNeis.addAll(randMap.getAdjacentNodes(n));
			}
			
			Set<Interactor> thisSecNeis = new HashSet<Interactor>();
			for (Interactor n : thisDengueNeis) {
				thisSecNeis.addAll(randMap.getAdjacentNodes(n));
			}
			
			thisSecNeis = CollectionUtil.getSubtraction(thisSecNeis, thisDengueNs);
			System.out.println("SecSize:" + thisSecNeis.size() + "(network: "+ randMap.sizeInteractors() + " nodes and " + randMap.sizeInteractions() + " edges");

			for (int k = 0; k < sets.size(); k++) {
				randCounts[k][randIter] = CollectionUtil.sizeOverlap(sets.get(k).getGenes(),
						InteractionMap.getIdentifiers(thisSecNeis)); 
				if (randCounts[k][randIter] > counts.get(k))
					empOver[k]++;
			}
			// The seeds are removed and the map reindexed before it becomes prevMap, so the next
			// rewiring works only on the human part.
			for (Interactor n : thisDengueNs)  {
				randMap.removeInteractor(n);
			}
			randMap.reindexInteractors();
			prevMap = randMap;
					randMap = null;
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("dengue_stats.txt");
		for (int k = 0; k < sets.size(); k++) {
			// The empirical value is the fraction of iterations that beat the observed overlap,
			// e.g. 37 of 1000 gives 0.037.
			double emp = (double)empOver[k] / randIters;
			// Each line gives the index, set title, observed overlap, hypergeometric value, mean
			// random overlap and empirical fraction, separated by tabs.
			bw.write(k + "\t" + sets.get(k).getTitle() + "\t" + counts.get(k) + "\t" + pvals.get(k) + "\t" + VecCalc.average(randCounts[k]) + "\t" + emp + "\n");
		}
		bw.close();

	}

	
	public static final void main(String[] args) throws IOException {
		DengueAnalysis script = new DengueAnalysis();
		// init must precede analyzeSimple, which reads im and domain.
		script.init();
		script.analyzeSimple();
	}
}
