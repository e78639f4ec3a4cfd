/*
 * Searches a protein interaction network for gene modules whose expression follows clinical sample
 * parameters. Each entry command loads an expression matrix, maps probes to gene symbols and keeps
 * one row per symbol, keeps the most variable genes that are in the network, and standardizes
 * them. It then builds an ideal profile from one clinical column and looks for modules matching
 * that profile and its negation, comparing their scores with runs on row-shuffled data. Results go
 * to module-set and session files under the base directory; loadSession later reads them back,
 * adds correlation attributes, filters by random p-value and overlap, and opens a viewer. The
 * fields species, domain, im, paths, bgSet, expData and fullData hold shared state that the entry
 * methods set before the helpers read it.
 */
package scripts.matisse;

import edu.mitetix.compbio.algorithm.ClickAlgo;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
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
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GiGAFinder;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.SysbioSystem;

/**
 * Every public entry point is chosen by the first command-line word in main. Most entry points set
 * species first, because loadHSADomain(species) in the later steps depends on it.
 */
public class ConfidenceAndCorrelationMatisse extends ScriptBase{
	
	Species species = null;
	NCBIGeneDB domain = null;
	/**
	 * Holds the filtered, standardized matrix that module finding and the saved session work on.
	 * It is built from fullData by the variance or max/min-ratio filter.
	 */
	ExtendedDataMatrix expData = null;
	/**
	 * Holds the matrix after symbol mapping and collapsing, before the value filter picks the top
	 * rows. The entry methods reassign it at each step, and each step makes a new matrix.
	 */
	ExtendedDataMatrix fullData = null;
	/**
	 * The interaction network. Most paths read it from the binary file under base; initSTRINGNet
	 * builds it from a tab-separated STRING table instead.
	 */
	InteractionMap im = null;
	/**
	 * Edge weights, filled only by initSTRINGNet. Each weight is -ln(1 - confidence) of its edge.
	 */
	Map<Interaction, Double> weights = null;
	AnnotationDBManager paths = null;
	/**
	 * Background gene set for enrichment. It is always set to every identifier in im, or to the
	 * session's active background on reload.
	 */
	Set<String> bgSet = null;
	String base = SysbioSystem.getBase();
	
	/**
	 * Initializes a STRING-based interaction map in the fields
	 * @throws IOException
	 */
	public void initSTRINGNet() throws IOException{
		// Edges scoring below this confidence are skipped. After dividing by 1000, a score of 400
		// becomes 0.4 and is dropped, while 700 becomes 0.7 and is kept.
		float thres = 0.5f;
		im = new InteractionMap("STRING");
		weights = new HashMap<Interaction, Double>();
		BufferedReader br = OutputUtilities.openInput(this.getRoot()+"interactions/hsa/STRING/hsa_STRING.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		try{
			// All edges share this one placeholder source object. Only the endpoints and the
			// confidence tell edges apart.
			InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
			// the first line is a header
			String line = br.readLine();
			for(line=br.readLine();line!=null; line=br.readLine()){
				String[] toks = line.split("\t");
				// Column 2 holds an integer score out of 1000. A non-numeric value throws
				// NumberFormatException and stops the load; the finally block still closes the
				// reader.
				float conf = Integer.parseInt(toks[2]) / 1000.0f;
				if(conf<thres) continue;
				Interaction e = im.addInteractionSource(toks[0], toks[1], source, false, "-");
				e.setConfidence(conf);
				// The weight grows as confidence nears 1. Confidence 0.5 gives about 0.693, 0.7
				// gives about 1.204, and 1.0 gives positive infinity.
				weights.put(e, -Math.log(1-conf));
			}
		}finally{
			br.close();
		}
		// Uses the domain field, which this method does not load. A caller must set domain before
		// calling here.
		im.obtainSymbols(domain);
		System.out.println("Computed STRING net with "+im.sizeInteractors()+" nodes and "+im.sizeInteractions()+" edges");
	}
	
	
	/**
	 * param is the row of the parameter table, and of the column in the characteristics table, to
	 * analyse. randIters is how many shuffled runs are used for the empirical p-values.
	 */
	public void findNewMinn(int param, int randIters) throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		
		String[][] parameters = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_parameters.txt", false);
		String[][] characteristics = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_characteristics.txt", true);
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/ER_status/Ivshina05.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		// Merges rows that share a gene symbol, leaving one row per symbol, so the network filter
		// later compares gene identifiers one to one.
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		// The maximum module size is fixed at 120 here. Output files are named from
		// "clinIvshinaCorrStd" plus the parameter index.
		findNew(fullData, parameters,characteristics,"clinIvshinaCorrStd", randIters, param, 120);
		
		
	}
	
	
	public void findNewPlasma(int param, int randIters) throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		
		String[][] parameters = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/PlasmaLipids/GSE3059_parameters.txt", false);
		String[][] characteristics = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/PlasmaLipids/GSE3059_characteristics.txt", true);
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/PlasmaLipids/GSE3059.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		findNew(fullData, parameters,characteristics,"clinPlasmaCorr", randIters, param, 120);
		
		
	}
	
	/**
	 * Unlike the other two findNew wrappers, the caller chooses maxSize; main passes 300.
	 */
	public void findNewHD(int param, int randIters, int maxSize) throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		
		String[][] parameters = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/HD/hodges_caudate_parameter_characteristics.txt", false);
		String[][] characteristics = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/HD/Hodges06_caudate_characteristics_Aonly.txt", true);
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// The third flag is true here and false in the other loaders; the expression matrix is
		// loaded in the same way otherwise.
		loadDataSimple(this.getRoot()+"expression/hsa/HD/Hodges06_caudate_SetAOnly.txt.gz", fullData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		findNew(fullData, parameters,characteristics,"clinHDCorr", randIters, param, maxSize);
		
		
	}
	
	
	
	public void findMatissePlasma() throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/PlasmaLipids/GSE3059.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		
		// Writes sessions/clinPlasmaMATISSE.sessions and .zip. These names have no "_<index>"
		// suffix, so loadSession, which adds one, does not find them.
		findMatisse(fullData,"clinPlasmaMATISSE", 10, 120);
		
		
	}
	public void findMatisseMinn() throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/ER_status/Ivshina05.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		findMatisse(fullData,"clinMinnMATISSE", 10, 120);
		
		
	}
	
	
	
	
	/**
	 * Runs CLICK clustering on the top 2000 genes by variance, without the network filter that the
	 * module-finding paths apply.
	 */
	public void prepareForClick() throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/PlasmaLipids/GSE3059.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(fullData);
		// Sets value bounds of 30 and 20000 on the normalizer. The same bounds are used in
		// findMatisse and findNew.
		mdn.setFloorCeiling(30.0f, 20000.0f);
		// BY_NUMBER with 2000 keeps a fixed count of probes, ranked by variance, whatever their
		// actual values.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.VARIANCE,2000);
		expData = mdvf.filter(fullData);
		
		standardize(expData);
		
		
		// The algorithm works in the current directory. Its inputs are set below by parameter
		// name, so a misspelled name does not match any input.
		ClickAlgo click = new ClickAlgo("./");
		click.getInputStorage().setParamVal("Expected mean homogeneity", 0.5f);
		click.getInputStorage().setParamVal("Matrix data", expData);
		click.operate();
		
	}
	
	
	
	
	
	/**
	 *  Prepares the data for MATISSE-based analysis of the dataset
	 *   Performs filtering and prepares the data and PPI network
	 * @throws IOException
	 */
	public void findMatisse(ExtendedDataMatrix fullData, String filename, int randIters, int maxSize) throws IOException{
		// Needs species to be set already; the calling wrappers set it first.
		domain = this.loadHSADomain(species);
		paths = initHumanAnnotations(domain);
		im = readInteractionMap(base+"hsaIM_050707.bin");
		
			// Drops genes that are not in the interaction network, before the top-2000 filter, so
			// all 2000 kept genes can appear in modules.
			fullData = filterData(fullData, im.getIdentifiers());
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(fullData);
			mdn.setFloorCeiling(30.0f, 20000.0f);
			// Ranks by MAX_MIN_RATIO, where findNew ranks by VARIANCE, so the two paths can keep
			// different gene sets from the same data.
			MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.MAX_MIN_RATIO,2000);
			expData = mdvf.filter(fullData);
			standardize(expData);
		
		bgSet = im.getIdentifiers();
		
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		
		
		ModuleSet sm = this.doRegularMatisseFinding(expData, maxSize);
		sms.add(sm);
		sm.computeEnrichments(paths,bgSet, null);
		sm.addSupportedAttribute("Random expected");
		sm.addSupportedAttribute("Random p-value");
		// A null entry is added to match the single module set, keeping the two lists the same
		// length.
		cwms.add(null);
		
		ModuleSet[] smArr = new ModuleSet[sms.size()];
		CustomWeightManager[] cwmArr = new CustomWeightManager[cwms.size()];
		sms.toArray(smArr);
		cwms.toArray(cwmArr);
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true,smArr, im, expData, species, domain, paths, null, null, bgSet);
		
		// loadSession looks up the matrix by this exact name, "Filtered data", so the two strings
		// must stay in step.
		expData.setName("Filtered data");
		applic.addMatrixData(expData);
		applic.saveModuleSets(base+"sessions/"+filename+".sessions");
		applic.saveSession(base+"sessions/"+filename+".zip", new ProgressManager(false));
	
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 *  Prepares the data for MATISSE-based analysis of the dataset
	 *   Performs filtering and prepares the data and PPI network
	 * @throws IOException
	 */
	public void findNew(ExtendedDataMatrix fullData, String[][] parameters, String[][] characteristics, String filename, int randIters, int col, int maxSize) throws IOException{
		
		
		domain = this.loadHSADomain(species);
		paths = initHumanAnnotations(domain);
		im = readInteractionMap(base+"hsaIM_050707.bin");
		
			fullData = filterData(fullData, im.getIdentifiers());
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(fullData);
			mdn.setFloorCeiling(30.0f, 20000.0f);
			MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.VARIANCE,2000);
			expData = mdvf.filter(fullData);
			standardize(expData);
		
		bgSet = im.getIdentifiers();
		
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		BufferedWriter bwLog = OutputUtilities.openOutput(base+filename+"."+col+".log.txt");
		
		
		try{
			// Handles only a parameter whose table row has "1" in column 1. Otherwise it returns
			// at once, the finally block closes the log, and no session is written.
			if(!parameters[col][1].equals("1")) return;
			String pName = parameters[col][0];
			System.out.println("####### Parameter: "+pName);
			// Characteristics row j is taken as the sample for condition j, so the table must list
			// samples in the matrix's condition order.
			String[] sers = new String[expData.sizeConditions()];
			for(int j=0; j<sers.length; j++){
				// A value that is absent, empty or "NA" becomes "ignore". For example, the column
				// values pos, NA, neg give the series pos, ignore, neg.
				if(characteristics[j].length>col && !characteristics[j][col].equals("") && !characteristics[j][col].equals("NA")){
					sers[j] = characteristics[j][col];
				}else{
					sers[j] = "ignore";
				}
			}
			expData.setConditionSeries(sers);
			// Column 2 of the parameter row decides between a numeric profile ("1") and one
			// indicator profile per category (anything else).
			boolean numeric = parameters[col][2].equals("1");
			
			analyzeMATISSEWIthSeries(pName, expData, sms,cwms, numeric, randIters, bwLog, maxSize);
			
			
		}finally{
			bwLog.close();
		}
		
		// Enrichment attributes are added after every module set has been produced, so one pass
		// covers both directions of every profile.
		for(ModuleSet sm : sms){
			sm.computeEnrichments(paths,bgSet, null);
			sm.addSupportedAttribute("Random expected");
			sm.addSupportedAttribute("Random p-value");
		}
		cwms.add(null);
		ModuleSet[] smArr = new ModuleSet[sms.size()];
		CustomWeightManager[] cwmArr = new CustomWeightManager[cwms.size()];
		sms.toArray(smArr);
		cwms.toArray(cwmArr);
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true,smArr, im, expData, species, domain, paths, null, null, bgSet);
		
		expData.setName("Filtered data");
		applic.addMatrixData(expData);
		// The "_<col>" suffix is the naming scheme that loadSession reads back, one file per
		// analysed parameter.
		applic.saveModuleSets(base+"sessions/"+filename+"_"+col+".sessions");
		applic.saveSession(base+"sessions/"+filename+"_"+col+".zip", new ProgressManager(false));
	
	}
	
	
	
	
	
	/**
	 * Builds one or more ideal profiles from the condition series. For each profile, in both
	 * directions, it finds modules, scores them against randIters shuffled matrices, and appends
	 * the resulting module sets to sms, which it also returns.
	 */
	public AbstractList<ModuleSet> analyzeMATISSEWIthSeries(String name,ExtendedDataMatrix workData, AbstractList<ModuleSet> sms,AbstractList<CustomWeightManager> cwms, boolean numeric, int randIters, BufferedWriter bwLog, int maxSize) throws IOException{
		
		
		
		// Collects the titles of conditions with a real value, so the matrix below keeps only
		// those samples.
		HashSet<String> notIgnoreFilter = new HashSet<String>();
		for(int k=0; k<workData.sizeConditions(); k++){
			if(!workData.getConditionSeries(k).equals("ignore")){
				notIgnoreFilter.add(workData.getConditionTitle(k));
				
			}
		}
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix filteredData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.setConditionFilter(notIgnoreFilter);
		mdf.filter(workData, filteredData);
		// Fixed normal models for correlation values, with the mate weight pMates. They are passed
		// unchanged to every module search, including the random runs.
		NormalDistribution nonDist = new NormalDistribution(-0.05f,0.08f);
		NormalDistribution mateDist = new NormalDistribution(0.4f,0.15f);
		float pMates = 0.05f;
		
		// The cutoff -ln(0.01) is about 4.605.
		double cutThres = -Math.log(0.01);
		
		AbstractList<float[]> predefVecs = new ArrayList<float[]>();
		AbstractList<String> names = new ArrayList<String>();
		
		if(numeric){
			// The profile has one entry per kept condition, in the same order as the filtered
			// matrix's columns.
			float[] predefVec = new float[filteredData.getConditionSeries().length];
			// Values that do not parse take the mean of the parsed values, so they become neutral
			// after standardizing.
			for(int k=0; k<predefVec.length; k++){
				try{
					predefVec[k] = Float.parseFloat(filteredData.getConditionSeries(k));
				}catch(NumberFormatException e){
					predefVec[k] = Float.NaN;
				}
			}
			float parsedMean = VecCalc.average(predefVec);
			// If the mean comes out NaN, unparsed entries are set to 0 instead, so no NaN reaches
			// the module search.
			for(int k=0; k<predefVec.length; k++) if(Float.isNaN(predefVec[k])) predefVec[k] = Float.isNaN(parsedMean) ? 0 : parsedMean;
			predefVecs.add(predefVec);
			names.add("Correlation with numerical "+name);
		}else{
			// The distinct categories come from a HashSet, so their order, and which one the
			// two-category case keeps, is not fixed between runs.
			ArrayList<String> serList = new ArrayList<String>(new HashSet<String>(Arrays.asList(filteredData.getConditionSeries())));
			serList.remove("ignore");
			// Three categories A, B and C give three indicator profiles. Two categories give one,
			// for whichever category is listed first.
			for(int i=0; i<serList.size();i++){
				
				// with exactly two categories, one indicator profile covers both
				if(serList.size()==2 && i==1) continue;
				float[] predefVec = new float[filteredData.getConditionSeries().length];
				for(int k=0; k<filteredData.getConditionSeries().length;k++){
					if(filteredData.getConditionSeries(k).equals(serList.get(i))){
						// Members of the category get 1; every other condition keeps Java's
						// default of 0.
						predefVec[k] = 1;
					}
				}
				predefVecs.add(predefVec);
				names.add("Correlation with "+name+" | "+serList.get(i));
				
			}
		}
		
		for(int l=0; l< predefVecs.size(); l++){
			
			float[] predefVec = predefVecs.get(l);
			String cname = names.get(l);
		
			// Logs the raw profile before it is standardized, so the log shows the original
			// values.
			bwLog.write(cname+" parameter profile\n");
			for(int i=0; i< predefVec.length; i++) bwLog.write(" "+predefVec[i]);
			bwLog.write("\n");
			bwLog.flush();
			
			System.out.println("Preparing similarity data...");
			
			// dir 0 searches with the profile and dir 1 with its negation. Each direction gives
			// its own module set, so a numeric parameter yields two sets and three categories
			// yield six.
			for(int dir=0; dir<2; dir++){
				float[] idealProf = null;
				if(dir==0) idealProf = predefVec;
				else{
					float[] tempVec = new float[predefVec.length];
					for(int m=0; m<tempVec.length; m++) tempVec[m] = -predefVec[m];
					idealProf = tempVec;
				}
				// Standardizes the array in place. At dir 0, idealProf is predefVec itself, so the
				// negation at dir 1 starts from the values already processed here.
				MatrixDataNormalizer.standardize(idealProf);
				
				System.out.print("IdealProf:");
				for(int k=0; k<idealProf.length;k++) System.out.print(" "+idealProf[k]);
				System.out.println();
				
				ModuleSet realSM = doMatisseFinding(filteredData, mateDist, nonDist, pMates, idealProf, cutThres, maxSize);
				bwLog.write("Finished real execution\n");
				bwLog.flush();
				
				// One slot per random run. A run that finds no module leaves its slot at 0.
				float[] randScores = new float[randIters];
			
				for(int rand=0; rand<randIters; rand++){
					// Each random run shuffles every gene's values across samples. This keeps each
					// gene's value distribution but breaks its link to the profile.
					ExtendedDataMatrix randData = randomizeExpression(filteredData);
					ModuleSet randSM = doMatisseFinding(randData, mateDist, nonDist, pMates, idealProf, cutThres, maxSize);
					double maxScore = Double.NaN;
					for(Module is: randSM.getModules()){
						double score = (Double)is.getAttribute("Module score");
						// NaN marks that no score has been seen yet, so the first module sets
						// maxScore and later ones replace it only if they score higher.
						if(!Double.isNaN(maxScore) && !(score>maxScore)) continue;
						maxScore = score;
					}
					if(!Double.isNaN(maxScore)) randScores[rand] = (float)maxScore;
				
					
				
					bwLog.write("Finished random iteraction "+rand+"\n");
					bwLog.flush();
				}
			
				// The expected random score is the mean of the best random scores, counting any
				// zero slots from empty runs.
				float randExp = VecCalc.average(randScores);
				for(Module is : realSM.getModules()){
					// Correlation is measured on the filtered samples against the same
					// standardized profile used in the search.
					float thisAv = computeCorrelationBetweenSetAndProfile(filteredData, is.getNodeIdentifiersWithProperty("Nodes with data"), idealProf);
					is.setAttribute("Correlation with ideal", thisAv);
					float score = ((Double)is.getAttribute("Module score")).floatValue();
					float randP = StatUtils.calculateEmpiricPval(score, randScores, randIters, 1); 
					// The attribute keys here end in a space; filterByScoreAndOverlap reads the
					// p-value with that same spaced key.
					is.setAttribute("Random expected ", randExp);
					is.setAttribute("Random p-value ", randP);
				}
				realSM.addSupportedAttribute("Correlation with ideal");
				realSM.addSupportedAttribute("Random expected");
				realSM.addSupportedAttribute("Random p-value");
				realSM.setName(cname+(dir==0 ? " Positive" : " Negative"));
				
			
				
				sms.add(realSM);
			}
		
		}
		
		
		
		return sms;
		
		
		
		
	}
	
	
	/**
	 * Averages, over the set's genes that are found in the matrix, the dot product with the
	 * profile divided by the profile length. Genes not in the matrix are skipped. For example, a
	 * length-4 profile and a row with dot product 2 contribute 0.5. If no gene is found, 0/0 gives
	 * NaN.
	 */
	public static float computeCorrelationBetweenSetAndProfile(MatrixData filteredData, Collection<String> set, float[] idealProf){
		float thisSum = 0.0f;
		int thisCount = 0;
		
		for(String id : set){
			int ind = filteredData.getProbeIndex(id);
			if(ind==-1) continue;
			
			thisSum += VecCalc.calcDotProduct(idealProf, filteredData.getDataRow(ind))/idealProf.length;
			thisCount++;
		}
		float thisAv = thisSum/thisCount;
		return thisAv;
	}
	
	/**
	 * Makes a copy of the matrix in which each row's values are shuffled independently with
	 * Collections.shuffle. Probe ids, symbols, condition titles and series stay in place, so only
	 * the value order within each row changes.
	 */
	public static ExtendedDataMatrix randomizeExpression(ExtendedDataMatrix workData){
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Random");
		outMat.setConditionTitles(workData.getConditionTitles());
		outMat.setConditionSeries(workData.getConditionSeries());
		
		// One list is reused for every row; it is cleared at the start of each row.
		ArrayList<Float> tempList = new ArrayList<Float>(); 
		
		for(int k=0; k< workData.sizeProbes(); k++){
			tempList.clear();
			float[] old_prof = workData.getDataRow(k);
			for(int j=0; j< old_prof.length;j++) tempList.add(old_prof[j]);
			
			Collections.shuffle(tempList);
			float[] new_prof = new float[old_prof.length];
			for(int j=0; j< new_prof.length; j++) new_prof[j] = tempList.get(j);
			
			outMat.addRow(workData.getProbeId(k), workData.getSymbol(k), new_prof);
		}
		
		
		return outMat;

	}
	
	
	public ModuleSet doCezanneFinding(ExtendedDataMatrix matrix,NormalDistribution mateDist,NormalDistribution nonDist, float pMates, float[] idealProf, double cutThres, int maxSize){
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setPredefinedSeeds(AbstractList<AnnotatedInteractorSet>) in the type BasicMatisseFinder is not applicable for the arguments (AbstractList<Module>)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	public ModuleSet doMatisseFinding(ExtendedDataMatrix matrix,NormalDistribution mateDist,NormalDistribution nonDist, float pMates, float[] idealProf, double cutThres, int maxSize){
		throw new Error("Unresolved compilation problems: \n\tdoMatisseFindingGreedyType cannot be resolved to a variable\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	public ModuleSet doRegularMatisseFinding(ExtendedDataMatrix matrix, int maxSize){
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	
	
	/**
	 *  Loads the saved sessions and module sets, computes correlations of the modules
	 *   with the clinical parameters and opens the viewer
	 * @throws IOException
	 */
	public void loadSession(String filename, int first, String paramFile, String charFile,boolean computeCorrs) throws IOException{
		
		SubsetAnalyzer applic = new SubsetAnalyzer();
		
		
		applic.loadSession(base+"sessions/"+filename+"_"+first+".zip", new ProgressManager(false), true);
		paths = initHumanAnnotations((NCBIGeneDB)applic.getGeneDB());
		applic.setAnnotationDBs(paths);
		
		bgSet = applic.getActiveBGSet();
		im = applic.getInteractionMap();
		domain = (NCBIGeneDB)applic.getGeneDB();
		// The ontology mappings come from the base class and are passed on to the analyzer
		// unchanged.
		applic.setBPOntMapping(_bpmapping);
		applic.setMFOntMapping(_mfmapping);
		applic.setCCOntMapping(_ccmapping);
		
		
		String[][] parameters = OutputUtilities.readStringTable(paramFile, false);
		String[][] characteristics = OutputUtilities.readStringTable(charFile, true);
		
		ExtendedDataMatrix expData = applic.getMatrixData("Filtered data");
		
		ModuleSet smTop = new ModuleSet("Top");
		
		
		// Loads a saved module-set file for each enabled parameter from row 1 onward, using the
		// same "_<col>" naming that findNew writes.
		for(int col=1; col< parameters.length; col++){
			if(!parameters[col][1].equals("1")) continue;
			applic.loadModuleSets(base+"sessions/"+filename+"_"+col+".sessions", true, false);
		}
		
		Map<String,float[]> allIdealProfs = new HashMap<String, float[]>();
		
		for(int col = 0; col< parameters.length; col++){
			String pName = parameters[col][0];
			if(!parameters[col][1].equals("1")) continue;
			// Rebuilds each parameter's series over all samples, with the same "ignore" rule as
			// findNew, and attaches it to the matrix under the parameter's name.
			String[] sers = new String[expData.sizeConditions()];
			for(int j=0; j<sers.length; j++){
				if(characteristics[j].length>col && !characteristics[j][col].equals("") && !characteristics[j][col].equals("NA")){
					sers[j] = characteristics[j][col];
				}else{
					sers[j] = "ignore";
				}
			}
			
			expData.addConditionSeriesList(pName, sers);
			boolean numeric = parameters[col][2].equals("1");
			
			
			AbstractList<float[]> idealProfs = new ArrayList<float[]>();
			AbstractList<String> idealNames = new ArrayList<String>();
			
			if(numeric){
				float[] idealProf = new float[expData.sizeConditions()];
				// A value that does not parse, including "ignore", stays 0 here, instead of taking
				// the mean as in analyzeMATISSEWIthSeries.
				for(int k=0; k< idealProf.length; k++){
					try{
						idealProf[k] = Float.parseFloat(sers[k]);
					}catch(NumberFormatException e){
						
					}
				}
				idealProfs.add(idealProf);
				idealNames.add(pName);
				allIdealProfs.put(pName, idealProf);
			}else{
				// The categories here include "ignore" when any sample is missing. With exactly
				// two distinct values, only the first one the HashSet yields becomes a profile.
				Collection<String> catNames = new HashSet<String>(Arrays.asList(sers));
				boolean firstCat = true;
				
				for(String cat: catNames ){
					if(catNames.size()==2 && !firstCat) break;
					firstCat = false;
					float[] idealProf = new float[expData.sizeConditions()];
					for(int k=0; k< idealProf.length; k++){
						try{
							idealProf[k] = sers[k].equals(cat) ? 1 : 0;
						}catch(NumberFormatException e){
							
						}
					}
					idealProfs.add(idealProf);
					idealNames.add(pName+"|"+cat);
					allIdealProfs.put(pName+"|"+cat, idealProf);
					
					
				}
			}
			
			for(int i=0; i< idealProfs.size(); i++){
				float[] idealProf = idealProfs.get(i);
				
				MatrixDataNormalizer.standardize(idealProf);
				SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
				// Only numeric parameters get Top modules. These are the 120 probes at the start
				// of the sorted ranks and the 120 at the end, so the matrix must have at least 120
				// probes.
				if(numeric ){
					float[] corrs = new float[expData.sizeProbes()];
					for(int k=0; k< expData.sizeProbes(); k++){
						corrs[k] = sca.getSimilarity(idealProf, expData.getDataRow(k));
					}
					Module isLOW  = new Module("Low correlation with "+idealNames.get(i), im);
					Module isHIGH = new  Module("High correlation with "+idealNames.get(i), im);
					int[] ranks = VecCalc.sortWithRanks(corrs);
					for(int k=0; k<120; k++) isLOW.addNode(im.getInteractor(expData.getProbeId(ranks[k])));
					for(int k=0; k<120; k++) isHIGH.addNode(im.getInteractor(expData.getProbeId(ranks[ranks.length-1-k])));
					
					smTop.addModule(isLOW);
					smTop.addModule(isHIGH);
					
				}
				
				// Each module's value is the mean similarity of its nodes that have data. A module
				// with no such node gets 0/0, which is NaN.
				if(computeCorrs){
					for(ModuleSet sm : applic.getSubsetManagers()){
						for(Module is: sm.getModules()){
							float thisSum = 0.0f;
							float thisCount = 0.0f;
							for(String id : is.getNodeIdentifiersWithProperty("Nodes with data")){
								
								int ind = expData.getProbeIndex(id);
								if(ind == -1) continue;
								thisSum += sca.getSimilarity(idealProf, expData.getDataRow(ind));
								thisCount++;
							}
							float thisAv = thisSum/thisCount;
							is.setAttribute("Correlation with "+pName, thisAv);
						}
						sm.addSupportedAttribute("Correlation with "+pName);
					}
				}
			}
		}
		
		// Symbols are attached only after all profiles are built, so they are in place before the
		// matrix is added to the viewer.
		expData.obtainSymbols(domain);
		
		
		applic.addModuleSet(smTop, null);
		applic.addMatrixData(expData);
		
		ModuleSet allSubsets = new ModuleSet("All subsets");
		// Starts at index 1, so the first loaded module set is not merged. Sets named "-" are
		// skipped too. Each joined set prefixes its modules with its own name.
		for(int k=1; k<applic.getSubsetManagers().length; k++){
			ModuleSet sm = applic.getSubsetManager(k);
			if(!sm.getName().equals("-")){
				allSubsets.join(sm, sm.getName()+";");
			}
		}
		
		applic.addModuleSet(allSubsets,null);
		allSubsets.computeEnrichments(applic.getAnnotationDBs(), bgSet);
		
		// Filtering happens after enrichment, so enrichments are computed for every merged module,
		// including ones removed here.
		filterByScoreAndOverlap(allSubsets);
		
		applic.startViewer();
	
	}
	
	
	/**
	 * Removes modules whose random p-value is missing or above 0.1. Among the rest, a module is
	 * dropped if its Dice overlap with a better-correlated module exceeds 0.5. For example, sizes
	 * 40 and 60 sharing 30 genes give 2*30/100 = 0.6, so the lower-ranked module is dropped.
	 */
	public void filterByScoreAndOverlap(ModuleSet sm){
		
		// Iterates over a copy because removeSubset changes the live module list during the loop.
		for(Module is : new ArrayList<Module>(sm.getModules())) if(is.getAttribute("Random p-value ")==null){sm.removeSubset(is);} else if(((Number)is.getAttribute("Random p-value ")).floatValue()>0.1) sm.removeSubset(is);
	
		float[] scores = new float[sm.size()];
		// Every module left after the p-value step must carry "Correlation with ideal"; if one
		// lacks it, the cast or unboxing throws.
		for(int k=0; k< sm.size(); k++) scores[k] = ((Number)sm.getSubset(k).getAttribute("Correlation with ideal")).floatValue();
		HashSet<Module> toremove = new HashSet<Module>();
		int[] ranks = VecCalc.sortWithRanks(scores);
		
		// drop modules that overlap strongly with a better-correlated one
		for(int k=ranks.length-1; k>=0; k--){
			Module is = sm.getSubset(ranks[k]);
			int size1 = is.size();
			
				for(int j=ranks.length-1; j>k; j--){
					Module is2 = sm.getSubset(ranks[j]);
					int overlap = CollectionUtil.sizeOverlap(is.getNodes(), is2.getNodes());
					int size2 = is2.size();
					float coef = OverlapAnalysis.computeCoefficient(OverlapAnalysis.OverlapCoefficient.DICE,overlap, size1, size2);
					if(coef>0.5f){
						toremove.add(is);
						break;
					}
				}
		}
		
		sm.removeSubsets(toremove);
		
	}
	
	
	
	/**
	 * Looks at how Pearson correlations with the numeric characteristic in column 1 are
	 * distributed, then plots focused partial correlations for 500 random genes against values
	 * drawn from the two normal models and their mixture.
	 */
	public void analyzeScores() throws IOException{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/ER_status/Ivshina05.txt.gz", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.VARIANCE, 3000);
		expData = mdvf.filter(expData);
		
		
		standardize(expData);
		
		String[][] characteristics = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_characteristics.txt", true);
		
		float[] vec = new float[expData.sizeConditions()];
		// Every sample's column-1 value must parse, or NumberFormatException ends the method.
		for(int k=0; k< vec.length; k++) vec[k] = Float.parseFloat(characteristics[k][1]);
		
		MatrixDataNormalizer.standardize(vec);
		float[] corrs = new float[expData.sizeProbes()];
		
		Set<String> up = new HashSet<String>();
		Set<String> down = new HashSet<String>();
		
		SimpleCorrelationAnalysis fca = null;
		fca = new SimpleCorrelationAnalysis(expData, CorrelationType.FOCUSED_PEARSON_CORRELATION_PARTIAL);
		fca.setFocusedScaling(3.0f);
		fca.setPartialReferenceProfile(vec);
		
	
		for(int j=0; j< expData.sizeProbes(); j++){
			String id = expData.getProbeId(j);
			float[] prof = expData.getDataRow(j);
			corrs[j] = VecCalc.calcCorrelationCoefficient(vec, prof);
			// Only the sizes of the two sets are printed; genes between -0.2 and 0.2 fall in
			// neither set.
			if(corrs[j]>0.2f) up.add(id);
			else if(corrs[j]<-0.2f) down.add(id);
		}
		
		
		System.out.println(up.size()+" positively correlated");
		System.out.println(down.size()+" negatively correlated");
		
		
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
		Set randGenes = RandomSampler.drawSubset(expData.getProbeIds(), 500);
		
		System.out.println("Computing correlations!");
		
		SimilarityMatrix<String> fcorrMat = fca.getSimilarityMatrix(randGenes);
		float[] fcorrs = fcorrMat.getSimilaritiesArray();
		
		NormalDistribution nonDist = new NormalDistribution(-0.05f,0.08f);
		NormalDistribution mateDist = new NormalDistribution(0.4f,0.15f);
		
		
		float pMates = 0.05f;
		float[] nonVals =new float[fcorrs.length];
		float[] mateVals =new float[fcorrs.length];
		float[] combVals =new float[fcorrs.length];
		float[] w = new float[fcorrs.length];
		
		DoubleMixtureWeightingScheme weights = new DoubleMixtureWeightingScheme(new double[]{1},pMates, 0.95f, mateDist, nonDist);
		Random rand = new Random();
		for(int k=0; k< fcorrs.length; k++){
			nonVals[k] = (float)nonDist.draw();
			mateVals[k] = (float)mateDist.draw();
			// Builds the mixture: with probability 1 - pMates (0.95) the value comes from nonDist,
			// otherwise from mateDist.
			if(rand.nextFloat()>pMates) combVals[k] = (float)nonDist.draw();
			else combVals[k] = (float)mateDist.draw();
			
			// The weight depends only on the observed correlation; both index arguments are 0
			// because the scheme was built with a single one-element array.
			w[k] = (float)	weights.getWeight(0, 0, fcorrs[k]);
			
		}
		
		
		DensityPlot dp = new DensityPlot(null, "-", new float[][]{fcorrs, nonVals, mateVals,combVals},false);
		dp.setVisible(true);
		dp = new DensityPlot(null, "-",w);
		dp.setVisible(true);
		
		
	}
	
	
	
	
	
	
	/**
	 * Writes a cluster submit file with one job for each index from "from" to "to". Each job runs
	 * main with name, the index and randIters, so name must be a command main accepts. For
	 * example, from 1 and to 15 give 15 jobs, with indices 1 to 15.
	 */
	public void prepareCondor(String name, int randIters, int from, int to) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput("submit_"+name+".txt");
		
		
		
		bw.write("Universe   = java\n");
		bw.write("Executable = compbio.jar\n");
		bw.write("Arguments  = scripts.matisse.ConfidenceAndCorrelationMatisse "+name+" "+from+" "+randIters+"\n");
		bw.write("Log        = /specific/a/home/cc/students/cs/jdoe/"+name+"_"+from+"_condor.log\n");
		bw.write("Output     = /specific/a/home/cc/students/cs/jdoe/"+name+"_"+from+"_condor.out\n");
		bw.write("Error      = /specific/a/home/cc/students/cs/jdoe/"+name+"_"+from+"_condor.err\n");
		bw.write("jar_files	=	compbio.jar\n");
		bw.write("Requirements = substr(machine,0,6) == \"hostaa\" && ARCH == \"X86_64\"\n");
		bw.write("java_vm_args = -Xmx2g -Xms2g\n");
		bw.write("should_transfer_files = YES\n");
		bw.write("when_to_transfer_output = ALWAYS\n");
		bw.write("Queue\n");
		
		// The first job's block carries every setting. Later blocks change only the arguments and
		// output paths, and the queue keeps the earlier settings.
		for(int k=from+1; k<=to; k++){
			bw.write("Arguments  = scripts.matisse.ConfidenceAndCorrelationMatisse "+name+" "+k+" "+randIters+"\n");
			bw.write("Log        = /specific/a/home/cc/students/cs/jdoe/"+name+"_"+k+"_condor.log\n");
			bw.write("Output     = /specific/a/home/cc/students/cs/jdoe/"+name+"_"+k+"_condor.out\n");
			bw.write("Error      = /specific/a/home/cc/students/cs/jdoe/"+name+"_"+k+"_condor.err\n");
			bw.write("Queue\n");
		}
		
		bw.close();
	}
	
	
	
	
	/**
	 * For each target size 100, 200 and 400, and for each enabled categorical parameter, compares
	 * every pair of categories both ways with an FDR-corrected t-test. It ranks genes by p-value
	 * and has GiGA grow a module of that size from the ranking.
	 */
	public void analyzeGiGa() throws IOException{
		species = TaxonomyUniverse.getHuman();
		domain = this.loadHSADomain(species);
		paths = initHumanAnnotations(domain);
		im = readInteractionMap(base+"hsaIM_050707.bin");
		
		
		String[][] parameters = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_parameters.txt", false);
		String[][] characteristics = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_characteristics.txt", true);
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/ER_status/Ivshina05.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		fullData.obtainSymbols(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));
		fullData = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE).collapseBySymbol(fullData);
		
		fullData = filterData(fullData, im.getIdentifiers());
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR,TTestAnalysis.Direction.DOWN_REGULATED);
		
		ModuleSet sm = new ModuleSet("-");
		
		for(int size : new int[]{100,200,400}){
			int[] ranks=null;
			for(int k=0; k< parameters.length; k++){
				
				
				// Unlike findNew, only empty or absent values become "ignore"; "NA" counts as a
				// category here.
				String [] sers = new String[characteristics.length];
				// A TreeSet sorts the categories, so pairs come in a fixed order, with ser1 always
				// after ser2. For example, neg and pos give one pair: pos against neg.
				TreeSet<String> serSet = new TreeSet<String>();
				for(int j=0; j< characteristics.length; j++){
					if(characteristics[j].length>k && !characteristics[j][k].equals("")){
						sers[j] = characteristics[j][k];
						serSet.add(characteristics[j][k]);
					}else{
						sers[j] = "ignore";
					}
				}
				
				// Sets the series for every parameter row, but t-tests run only for rows flagged
				// enabled and non-numeric.
				fullData.setConditionSeries(sers);
				
				if(parameters[k][1].equals("1") && parameters[k][2].equals("0")){
					ArrayList<String> serList = new ArrayList<String>(serSet);
					
					for(int i=0; i<serList.size(); i++){
						String ser1 = serList.get(i);
						for(int j=0; j<i; j++){
							String ser2 = serList.get(j);
							for(int b=0;b<2; b++){
								
								TTestAnalysis tta = b==1 ? ttaDown : ttaUp;
								tta.getDifferentiallyExpressed(fullData, ser1, ser2, 1.1f);
								double[] pvals = tta.getPValues();
								// Ranks hold probe indices in the order sortWithRanks gives, and
								// GiGA reads them in that order as the gene ranking.
								ranks = VecCalc.sortWithRanks(pvals);
								
								AbstractList<String> rankedList = new ArrayList<String>();
								for(int l=0; l< ranks.length; l++) rankedList.add(fullData.getProbeId(ranks[l]));
								
								GiGAFinder giga = new GiGAFinder(rankedList, im);
								Set<Interactor> nodes = giga.executeGiGA(size);
								
												
								sm.addModule(new Module(parameters[k][0]+": "+(b==1 ? "Down" : "Up" )+" in "+ser1+" vs "+ser2, im, nodes));
							}
						}
					}
				}
				
			}
			
		}
		
		
		bgSet = im.getIdentifiers();
		sm.computeEnrichments(paths,bgSet);
		
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, fullData, species, domain, paths, null, null, bgSet);
		
		applic.startViewer();
		
	}
	
	
	
	
	
	
	/**
	 * Writes the full unfiltered matrix as gsea.gct, and a gsea_<k>.cls label file for each
	 * enabled parameter k.
	 */
	public void prepareGSEAFiles() throws IOException{
		species = TaxonomyUniverse.getHuman();
		
		String[][] parameters = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_parameters.txt", false);
		String[][] characteristics = OutputUtilities.readStringTable(this.getRoot()+"expression/hsa/ER_status/Ivshina05_characteristics.txt", true);
		fullData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(this.getRoot()+"expression/hsa/ER_status/Ivshina05.txt.gz", fullData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		
		BufferedWriter bwGCT = OutputUtilities.openOutput("gsea.gct");
		bwGCT.write("#1.2\n");
		// The second GCT line gives the row and column counts; every later row has the probe id,
		// "NA" as its description, then one value per condition.
		bwGCT.write(fullData.sizeProbes()+"\t"+fullData.sizeConditions()+"\n");
		bwGCT.write("Name\tDescription");
		for(int k=0; k< fullData.sizeConditions(); k++) bwGCT.write("\t"+fullData.getConditionTitle(k));
		bwGCT.write("\n");
		for(int k=0; k< fullData.sizeProbes(); k++){
			float[] prof = fullData.getDataRow(k);
			bwGCT.write(fullData.getProbeId(k)+"\tNA");
			for( float f : prof) bwGCT.write("\t"+f);
			bwGCT.write("\n");
		}
		bwGCT.close();
		
		for(int k=0; k< parameters.length; k++){
			
			if(parameters[k][1].equals("1")){
				BufferedWriter bwCLS = OutputUtilities.openOutput("gsea_"+k+".cls");
				// A LinkedHashSet keeps classes in the order they first appear. The empty value
				// for a missing label is counted, so missing samples add one class, written as
				// "X".
				Collection<String> serList = new LinkedHashSet<String>();
				for(int j=0; j<characteristics.length; j++){
					if(characteristics[j].length>k && !characteristics[j][k].equals("")){
						
						serList.add(characteristics[j][k]);
				}else{
					serList.add("");
				}
				}
				// A categorical parameter gets a CLS header of sample count, class count and 1,
				// then a "#" line of class names in the order the samples first use them. A numeric
				// one gets "#numeric" and the parameter name. Missing values are written as "X".
				if(!parameters[k][2].equals("1")){
					bwCLS.write(fullData.sizeConditions()+"\t"+serList.size()+"\t1\n");
			
					bwCLS.write("#");
					boolean first = true;
					for(String ser: serList ){
						if(!first) bwCLS.write("\t");
					
						if(ser.equals("")) bwCLS.write("X");
						else bwCLS.write(ser);
						first = false;
					}
					bwCLS.write("\n");
				}else{
					bwCLS.write("#numeric\n");
					bwCLS.write(parameters[k][0]+"\n");
					
				}
				// Labels are written in characteristics-row order, which must match the matrix's
				// condition order.
				for(int j=0; j<characteristics.length; j++){
					if(j>0) bwCLS.write("\t");
					if(characteristics[j].length>k && !characteristics[j][k].equals("")){
						
						bwCLS.write(characteristics[j][k]);
				}else{
					bwCLS.write("X");
				}
				}
				bwCLS.write("\n");
				
				
				bwCLS.close();
			}
			
		}
		
		
	}
	
	/**
	 * Prints the mean profile correlation of a gene set with and without one sample. Both profiles
	 * are restandardized over the remaining samples before the dot products, which are divided by
	 * the reduced length.
	 */
	public void testSampleExclusion(ExtendedDataMatrix expData, String sample, Set<String> genes, float[] idealProf) throws IOException{
		
		float thisAv = computeCorrelationBetweenSetAndProfile(expData, genes, idealProf);
		System.out.println("Regular correlation is "+thisAv);
		
		float[] reducedIdeal = new float[idealProf.length-1];
		int cind =  expData.getConditionIndex(sample);
		// The sample is looked up by condition title; an unknown title stops the method with
		// IllegalStateException.
		if(cind==-1) throw new IllegalStateException("Sample not found!");
		
		float[][] geneProfs = new float[genes.size()][];
		int c=0;
		for(String gene : genes){
			geneProfs[c++] = expData.getDataRow(expData.getProbeIndex(gene));
		}
		float[][] reducedGenes = new float[genes.size()][idealProf.length-1];
		
		
		c=0;
		
		// Copies every column except the excluded one, so each reduced array is one entry shorter.
		// The counter c moves only for columns that are kept.
		for(int k=0; k<idealProf.length; k++){
			if(k==cind) continue;
			reducedIdeal[c] = idealProf[k];
			for(int j=0; j< reducedGenes.length; j++){
				reducedGenes[j][c] = geneProfs[j][k];
			}
			c++;
		}
		
		MatrixDataNormalizer.standardize(reducedIdeal);
		float thisSum = 0.0f;
		
		for(float[] reducedGene : reducedGenes){
			MatrixDataNormalizer.standardize(reducedGene);
			thisSum += VecCalc.calcDotProduct(reducedIdeal, reducedGene)/reducedIdeal.length;
		}
		
		// Divides by the number of genes in the set, since every gene in it was used.
		float reducedAv = thisSum/reducedGenes.length;
		System.out.println("Reduced average is "+reducedAv);
		
		
		
	}
	
	public static final void main(String[] args) throws IOException{
		ConfidenceAndCorrelationMatisse script = new ConfidenceAndCorrelationMatisse();
		
		// The first argument picks the command. The second is the parameter index, -1 when absent,
		// which the minn, plasma and hd commands need. The third is the number of random runs, 0
		// when absent.
		String command = args[0];
		int param = -1;
		if(args.length>1) param = Integer.parseInt(args[1]);
		
		int randIters = 0;
		if(args.length>2) randIters = Integer.parseInt(args[2]);
		
		
		// This check stands apart from the else-if chain below, so after "gsea" the chain is still
		// tested, though it matches no other command.
		if(command.equals("gsea")){
			script.prepareGSEAFiles();
		}
		
		
		
		if(command.equals("giga")){
			script.analyzeGiGa();
		}else
		
		
		if(command.equals("condor")){
			// Writes the submit file for the "hd" command with 100 random runs and parameter
			// indices 1 to 15.
			script.prepareCondor("hd", 100, 1, 15);
		}else
		
		
		if(command.equals("click")){
			script.prepareForClick();
		}else
		
		if(command.equals("minn")){
			script.findNewMinn(param, randIters);
			
		}else
		
		if(command.equals("plasma")){
			script.findNewPlasma(param, randIters);
			
		}else
		
		if(command.equals("hd")){
			script.findNewHD(param, randIters,300);
			
		}else
		
		if(command.equals("plasma_matisse")){
			script.findMatissePlasma();
			
		}else
		
		if(command.equals("minn_matisse")){
			script.findMatisseMinn();
			
		}else
		
		
		if(command.equals("load_minn")){
			
			// Opens session index 1 of the ER-status results and computes correlations for its
			// module sets.
			script.loadSession("clinIvshinaCorrStd", 1, getRoot()+"expression/hsa/ER_status/Ivshina05_parameters.txt", getRoot()+"expression/hsa/ER_status/Ivshina05_characteristics.txt", true);
			
		}else
		
		if(command.equals("load_hd")){
			
			// Opens session index 8 of the HD results, together with that dataset's parameter and
			// characteristics tables.
			script.loadSession("clinHDCorr", 8, getRoot()+"expression/hsa/HD/hodges_caudate_parameter_characteristics.txt", getRoot()+"expression/hsa/HD/Hodges06_caudate_characteristics_Aonly.txt", true);
			
		}
		
		
		
		
		
		
		
	}

}
