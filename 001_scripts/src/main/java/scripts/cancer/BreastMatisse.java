/*
 * Runs analyses of human gene expression against an interaction network. prepareData maps probe
 * ids to gene database identifiers, builds a matrix from a ratio file and collapses rows by
 * symbol. prepareTTest labels conditions as positive, negative or ignore and writes a reordered
 * matrix with those labels. analyzeParameterBreast and analyzeParameterHodges each turn a sample
 * table into a map of per-sample values keyed by condition id and pass it to
 * analyzeParameterMATISSE. That method scores modules for every activated parameter, compares them
 * with runs on shuffled labels and saves one joined module set as a session; loadMatisse reopens
 * such a session, drops modules above a random-score p-value cutoff and starts the viewer, and
 * main picks a path from its first argument.
 */
package scripts.cancer;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.MultiClassMatisseExecuter;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class BreastMatisse extends ScriptBase {

	/**
	 * Set by analyzeParameterMATISSE; loadMatisse and prepareTTest read their own map into a local
	 * variable of the same name instead.
	 */
	InteractionMap im = null;
	MultiClassMatisseExecuter matisse = null;
	
	public void prepareData() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,getRoot() + "annotation/hsa/Human.gene_info.gz");
		Map<String,String> hash = new HashMap<String,String>();
		BufferedReader br = OutputUtilities.openInput(getRoot() + "expression/hsa/MEDUG/rzpdID_ensgID_hugo-30-01-07.txt",
				OutputUtilities.CompressionType.UNCOMPRESSED);
		// Skips the header line of the mapping file, so the loop below reads only data rows.
		String line = br.readLine();
		while(true) {
			line = br.readLine();
			if (line == null) break;
			String[] toks = line.split("\t");
			// Column 0 is the probe id and column 2 the gene symbol. Rows whose symbol is the
			// literal "xxx", or is not found in the gene database, give no mapping, so their
			// probes are left out of the matrix built below.
			if (toks[2].equals("xxx")) continue;			
			GeneDBEntry vue = domain.getEntry(toks[2]);
			if (vue == null) continue;
			hash.put(toks[0],vue.getIdentifier());
		}
		System.out.println("Hash contains " + hash.size() + " entries");
		br.close();
		br = OutputUtilities.openInput(getRoot() + "expression/hsa/MEDUG/ratios.sorted.uniq",
				OutputUtilities.CompressionType.UNCOMPRESSED);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		int conds = 0;
		try {
		while(true) {
			line = br.readLine();
			if (line == null) break;
			// The ratio file is space separated: the probe id, then pairs of values, of which only
			// the second of each pair is kept. For "p a b c d" there are 5 tokens, conds = (5-1)/2
			// = 2 and prof = [b, d].
			String[] toks = line.split(" ");
			if (!hash.containsKey(toks[0])) continue;
			String geneid = hash.get(toks[0]);
			// conds is overwritten on every accepted row, so the condition titles below come from
			// the last matched row and number 0 if no probe matched.
			conds = (toks.length - 1)/2;
			float[] prof = new float[conds];
			for(int k = 0; k < conds; k++)
				prof[k] = Float.parseFloat(toks[2+k*2]);			
			expData.addRow(geneid, geneid, prof);
		}
		} finally {
			br.close();
		}
		String[] condNames = new String[conds];
		for(int k = 0; k < condNames.length; k++)
			condNames[k] = String.valueOf(k);
		expData.setConditionTitles(condNames);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		collapsor.collapseBySymbol(expData);
		br.close();
	}
	
	public void prepareTTest() throws IOException {

		ExtendedDataMatrix collapsed = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/MEDUG/ratios.sorted_collapsed.txt",collapsed,
				true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);		
		AbstractList<String> ids = OutputUtilities.readIds(getRoot() + "expression/hsa/MEDUG/order.txt");
		String[][] characteristics = OutputUtilities.readStringTable( getRoot() + "expression/hsa/MEDUG/description.txt",false);
		HashMap<String,String> typeHash = new HashMap<String,String>();
		// Row 0 of the description table is skipped as a header. The key is the first 16
		// characters of column 0 and must equal an id in order.txt exactly; column 2 holds the
		// type.
		for(int k = 1; k < characteristics.length; k++)
			typeHash.put(characteristics[k][0].substring(0,16),characteristics[k][2]);
		int found = 0;
		String[] series = new String[ids.size()];
		int[] order = new int[ids.size()];
		for(int k = 0; k < ids.size(); k++) {
			String id = ids.get(k);
			if (!typeHash.containsKey(id)) {
				series[k] = "ignore";
				order[k] = 0;
				continue;
			}
			// Only the exact value "positiv" counts as positive, and any other type found is
			// negative. The codes 0, 1 and 2 for ignore, negative and positive drive the
			// reordering below.
			if (typeHash.get(id).equals("positiv")) {
				series[k] = "positive";
				order[k] = 2;
			} else {
				series[k] = "negative";
				order[k] = 1;	
			}
			found++;
		}
		System.out.println("Found the type for " + found + " entries");
		// The series is indexed by position in order.txt, so that file has to list the matrix
		// conditions in column order.
		collapsed.setConditionSeries(series);
		
		InteractionMap im = readInteractionMap("hsaIM_260207.bin");
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,this.getRoot() + "annotation/hsa/Human.gene_info.gz");		
		im.getIdentifiers(); // External database identifiers should be defined before symbols
		this.initHumanAnnotations(domain);		
		im.obtainSymbols(domain);		
				
		// The ranks obtained from the codes are passed to reorderConditions, so the column order
		// of the written matrix follows the ignore/negative/positive codes.
		int[] ranks = VecCalc.sortWithRanks(order);
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix collapsedReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderConditions(collapsed, collapsedReordered, ranks);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		// Series labels are written with the data, so loadMatisse can read them back from
		// medug_reordered.txt and compare "positive" with "negative".
		efw.setWriteSeries(true);
		efw.writeData(this.getRoot() + "expression/hsa/MEDUG/medug_reordered.txt", collapsedReordered);
	}
	
	/**
	 * Builds the per-sample table for the breast data. Each row of TableSelection_2.txt is keyed
	 * by the first 16 characters of its first column, the header of that file supplies the
	 * parameter names, and parameter_characteristics_2.txt says which parameters are active and
	 * numerical.
	 */
	public void analyzeParameterBreast() throws IOException {
		
		ExtendedDataMatrix collapsed = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/MEDUG/ratios.sorted_collapsed.txt",collapsed,
							true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);		
		AbstractList<String> ids = OutputUtilities.readIds(getRoot() + "expression/hsa/MEDUG/order.txt");
		String[][] paramTable = OutputUtilities.readStringTable( getRoot() + "expression/hsa/MEDUG/TableSelection_2.txt", true);
		String[] paramNames = OutputUtilities.getLatestTableHeader().split("\t");
		HashMap<String,String[]> typeHash = new HashMap<String,String[]>();
		for(int k = 0; k < paramTable.length; k++)
			typeHash.put(paramTable[k][0].substring(0,16),paramTable[k]);
		String[][] paramCharacteristics = OutputUtilities.readStringTable(getRoot() + "expression/hsa/MEDUG/parameter_characteristics_2.txt",
				true);
		analyzeParameterMATISSE(collapsed,paramNames,paramCharacteristics,typeHash,ids,"medug4");
	}
	
	public void analyzeParameterHodges() throws IOException {
		ExtendedDataMatrix all = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadHGU133Data(getRoot() + "expression/hsa/HD/Hodges06_SetAOnly.txt",all,true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		String[] paramNames = {"Genotype","Age","Gender","Tissue","Grade"};
		String[][] hodgesAttribs = OutputUtilities.readStringTable(getRoot() + "expression/hsa/HD/Hodges06_characteristics.txt",true);		
		String[][] paramTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/HD/hodges_parameter_characteristics.txt", true);		
		HashMap<String,String[]> typeHash = new HashMap<String,String[]>();
		for(int k = 0; k < hodgesAttribs.length; k++) {
			String[] vals = new String[5];
			vals[0] = hodgesAttribs[k][4];
			// Column 4 holds two numbers separated by '/', and their mean becomes the first value:
			// "40/44" gives (40+44)/2.0f = 42.0. A value without '/' makes indexOf return -1, and
			// the substring call then throws.
			int length1 = Integer.parseInt(hodgesAttribs[k][4].substring(0,vals[0].indexOf('/')).trim());
			int length2 = Integer.parseInt(hodgesAttribs[k][4].substring(vals[0].indexOf('/')+1).trim());
			vals[0] = String.valueOf((length1 + length2)/2.0f);
			vals[1] = hodgesAttribs[k][5];
			vals[2] = hodgesAttribs[k][6];
			vals[3] = hodgesAttribs[k][7];
			vals[4] = hodgesAttribs[k][8];
			// "control" maps to "0"; any other value loses its first six characters, so "grade 3"
			// becomes "3".
			if (vals[4].equals("control")) vals[4] = "0";
			else vals[4] = vals[4].substring(6).trim();
			typeHash.put(hodgesAttribs[k][0],vals);			
		}
		// Samples are matched by the matrix's condition titles, in column order, against column 0
		// of the characteristics table.
		AbstractList<String> ids = new ArrayList<String>();
		for(int k = 0; k < all.sizeConditions(); k++)
			ids.add(all.getConditionTitle(k));
		
		analyzeParameterMATISSE(all,paramNames,paramTable,typeHash,ids,"hodges2");
	}
	
	/**
	 * For each row j of paramCharacteristics, column 1 equal to "1" activates the parameter and
	 * column 2 equal to "1" marks it numerical. The j-th value in each sample's entry becomes that
	 * sample's series label. The observed module set is enriched against the annotations and
	 * compared with randIters runs on shuffled labels. The modules of all parameters are joined
	 * into one set named ALL, each titled with its parameter prefix, and saved to
	 * sessions/<outputName>.session.
	 */
	public void analyzeParameterMATISSE(ExtendedDataMatrix collapsed,String[] paramNames,String[][] paramCharacteristics, 
			HashMap<String,String[]> typeHash, AbstractList<String> ids,String outputName) throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,this.getRoot() + "annotation/hsa/Human.gene_info.gz");		
		im = readInteractionMap("hsaIM_150507.bin");
		// Number of label permutations per parameter. With 0 the random p-values are skipped, but
		// the two attribute names are still registered.
		int randIters = 100;
		// The interactors of the network form the background set for every enrichment below.
		Set<String> bgSet = im.getIdentifiers();
		AnnotationDBManager paths = this.initHumanAnnotations(domain);				
		ArrayList<ModuleSet> allSMs = new ArrayList<ModuleSet>();	
		ModuleSet allSM = new ModuleSet("ALL");
		for(int j = 0; j < paramCharacteristics.length; j++) {
			// paramNames is indexed by the same j as the table rows, so it needs at least as many
			// entries as paramCharacteristics has rows.
			String pName = paramNames[j];
			System.out.println("####### Parameter: " + paramCharacteristics[j][0]);
			if (!paramCharacteristics[j][1].equals("1")) continue; // skip parameters that are not activated
			
			int found = 0;
			String[] series = new String[ids.size()];
			int[] order = new int[ids.size()];
			boolean isNumerical = paramCharacteristics[j][2].equals("1");
			for(int k = 0; k < ids.size(); k++) {
				String id = ids.get(k);
				if (!typeHash.containsKey(id)) {
					series[k] = "ignore";
					order[k] = 0;
					continue;
				}
				String[] characteristics = typeHash.get(id);
				// Samples with no j-th value, an empty or "-" value, or a non-numeric value for a
				// numerical parameter are labelled "ignore" and not counted in found. For a
				// numerical parameter, "12.5" is kept as the label but "n/a" becomes ignore.
				if (j >= characteristics.length)
					{series[k] = "ignore"; continue;}
					else {
					// The trimmed value is written back into the array held by typeHash, so later
					// reads see it trimmed.
					characteristics[j] = characteristics[j].trim();
					if (characteristics[j].equals("") || characteristics[j].equals("-"))
						{series[k] = "ignore"; continue;}
					else {
						if (isNumerical) {
							try {Float.parseFloat(characteristics[j]);}						
							catch(NumberFormatException exp) {series[k] = "ignore";continue;}
						}
						series[k] = characteristics[j];
					}
				}
				found++;
			}
			System.out.println("Found the type for " + found + " entries");
			
			// The labels are set on the matrix itself; the shuffles below change them again, and
			// the next parameter overwrites them.
			collapsed.setConditionSeries(series);
			
			AbstractList<ModuleSet> sms = analyzeMATISSEWIthSeries(collapsed,isNumerical,true);
			ModuleSet sm = sms.get(0);
			sm.computeEnrichments(paths, bgSet, null);
			if (randIters > 0) {
				float[] topScores = new float[randIters];
				float[] topEnriches = new float[randIters];
				for(int randIter = 0; randIter < randIters; randIter++) {
					// Null model: labels are permuted across conditions. Because they are read
					// from the matrix's current series, each permutation starts from the previous
					// one and not from the observed labels.
					ArrayList<Integer> randOrder = new ArrayList<Integer>();
					for(int k = 0; k < collapsed.sizeConditions(); k++)
						randOrder.add(k);
					Collections.shuffle(randOrder);
					String[] newSeries = new String[collapsed.sizeConditions()];
					for(int l = 0; l < newSeries.length; l++)
						newSeries[l] = collapsed.getConditionSeries(randOrder.get(l));
					collapsed.setConditionSeries(newSeries);
					AbstractList<ModuleSet> randSMs = analyzeMATISSEWIthSeries(collapsed,isNumerical,false);
					ModuleSet randSM = randSMs.get(0);
					randSM.computeEnrichments(paths, bgSet, null);
					// For each random run only the best module score and the smallest
					// lowest-enrichment p-value over all modules are kept, giving one sample of
					// each maximum statistic per run.
					float maxScore = Float.NEGATIVE_INFINITY; float lowPValue = Float.POSITIVE_INFINITY;
					for(Module randIS : randSM.getModules()) {
						float thisScore = ((Number)(randIS.getAttribute("Module score"))).floatValue();
						if (thisScore > maxScore) maxScore = thisScore;
						double lowest = randIS.getAnnotationData(0).getLowestPValue();
						if (lowest < lowPValue) lowPValue = (float)lowest;
					}
					topScores[randIter] = maxScore; topEnriches[randIter] = lowPValue;
				}
				for(Module is : sm.getModules()) {
					float thisScore = ((Number)(is.getAttribute("Module score"))).floatValue();					
					// Each observed module score is compared with the randIters best random
					// scores.
					float randPval = StatUtils.calculateEmpiricPval(thisScore, topScores, randIters, 1);					
					is.setAttribute("Random score p-value",randPval);
					float thisEnrich = (float)is.getAnnotationData(0).getLowestPValue();
					// The enrichment comparison is complemented because a smaller enrichment
					// p-value is the stronger result, the opposite direction to module scores.
					float randEnrichPval = 1-StatUtils.calculateEmpiricPval(thisEnrich,topEnriches,randIters,1);
					is.setAttribute("Random enrichment p-value",randEnrichPval);
				}
			}
			sm.addSupportedAttribute("Random score p-value");
			sm.addSupportedAttribute("Random enrichment p-value");
			// The prefix keeps modules from different parameters apart in the joined set; for
			// example, a parameter named Age gives the prefix "Age|".
			allSM.join(sm,pName + "|");
		}
		allSMs.add(allSM);
		ModuleSet[] smArr = new ModuleSet[allSMs.size()];
		allSMs.toArray(smArr);
		SubsetAnalyzer.saveModuleSets(smArr,null,"sessions/" + outputName + ".session",false);
	}
	
	public AbstractList<ModuleSet> analyzeMATISSEWIthSeries(ExtendedDataMatrix matrix, boolean isNumerical, boolean isObserved) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor OverlapFilter(float, String, String[]) is undefined\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	/**
	 * name chooses the data. A name starting with "medug" loads the reordered matrix with zero
	 * estimation of missing values, and one starting with "hodges" loads the Hodges set. Names
	 * shorter than five characters make substring throw. The session sessions/<name>.session is
	 * then shown over the standardized matrix.
	 */
	public void loadMatisse(String name, float randThres) throws IOException {
		InteractionMap im = readInteractionMap("hsaIM_150507.bin");		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = new NCBIGeneDB(species,this.getRoot() + "annotation/hsa/Human.gene_info.gz");		
		Set<String> bgSet = im.getIdentifiers();
		AnnotationDBManager paths = this.initHumanAnnotations(domain);
		
		ExtendedDataMatrix collapsed = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		if (name.substring(0,5).equals("medug")) {
			loadDataSimple(getRoot() + "expression/hsa/MEDUG/medug_reordered.txt",collapsed,
					true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,true);
		// Genes must pass a t-test between "positive" and "negative" at FDR 0.1. Through retainAll
		// they must also pass the ratio test with threshold 1.2, so only genes in both lists
		// remain.
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		AbstractList<String> diffs = tta.getDifferentiallyExpressed(collapsed, "positive", "negative", 0.1f);
		System.out.println(diffs.size() + " Differentially expressed genes");
		TTestAnalysis ratioTest = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.FDR, 
					TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		diffs.retainAll(ratioTest.getDifferentiallyExpressed(collapsed,"positive","negative",1.2f));
		System.out.println(diffs.size() + " Differentially expressed genes passed the ratio threshold");
		// The t-scores are read by probe index: a positive score files a gene as up, and zero or
		// below files it as down.
		float[] tscores = tta.getScores();
	
		AbstractList<String> up = new ArrayList<String>();
		AbstractList<String> down = new ArrayList<String>();
		for(String id : diffs) {
			int ind = collapsed.getProbeIndex(id);
			if (tscores[ind] > 0) up.add(id);
			else down.add(id);
		}
		ModuleSet smSimple = new ModuleSet();
		smSimple.addModule(new Module("Up.",im,im.getOrAddInteractors(up)));
		smSimple.addModule(new Module("Down.",im,im.getOrAddInteractors(down)));
		smSimple.computeEnrichments(paths, bgSet, null);	
		} else if (name.substring(0,6).equals("hodges")) {
			loadHGU133Data(getRoot() + "expression/hsa/HD/Hodges06_SetAOnly.txt",
					collapsed,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		}
		standardize(collapsed);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[0],im,collapsed,species,domain,paths,null,null,bgSet);
		applic.loadModuleSets("sessions/" + name + ".session", true, false);
				
		AbstractList<Module> setsToDelete = new ArrayList<Module>();
		ModuleSet sm = applic.getSubsetManager(0);
		int count = 1;
		// Modules without a random score p-value are kept untouched. Those above randThres are
		// collected here and removed after the loop, not while iterating over getModules.
		for(Module is : sm.getModules()) {
			Float randP = (Float)is.getAttribute("Random score p-value");
			if (randP == null) continue;
			if (randP > randThres) {setsToDelete.add(is); continue;}
			System.out.println(is.getTitle());
			new InteractionPerspectiveView(is.getTitle(),im,is);
			
			// mark the nodes without data as back nodes
			Collection<Interactor> back = CollectionUtil.getSubtraction(is.getNodes(),is.getNodesWithProperty("Nodes with data"));
			is.setNodeProperty(back,"Back nodes");
			
			// Nodes with data are drawn in a cyan tone and back nodes in a pale yellow, so the two
			// groups can be told apart in each view.
			is.setPropertyColor("Nodes with data",new Color(0,200,200));
			is.setPropertyColor("Back nodes",new Color(255,255,220));
			
			count++;
		}
		System.out.println("Removing " + setsToDelete.size() + " sets based on random scores!");
		sm.removeSubsets(setsToDelete);
		applic.startViewer();
	}
	
	/**
	 * With no argument, or any other first argument, the stored medug3 session is shown, with
	 * modules whose random score p-value exceeds 0.05 removed.
	 */
	public static final void main(String[] args) throws IOException {
		BreastMatisse script = new BreastMatisse();
		if (args.length > 0 && args[0].equals("new")) script.analyzeParameterBreast();
		else if (args.length > 0 && args[0].equals("newHodges")) script.analyzeParameterHodges();
		else script.loadMatisse("medug3",0.05f);
	}
	
	public void generateReadableTable(String name) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n");
	}
}
