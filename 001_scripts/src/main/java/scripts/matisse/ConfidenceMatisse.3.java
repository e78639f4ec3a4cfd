package scripts.matisse;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.MinCutSplitter;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.ConfidenceMatisseFinder;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.ProgressManager;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * This experiment performs MATISSE on the chosen dataset and network.
 * Then, each initial module is split according to its min-cut.
 * MATISSE is then re-run over the split modules, and the resulting
 * module sets are saved, so that analysis can be performed offline.
 */
public class ConfidenceMatisse extends ScriptBase {
	InteractionMap im = null;
	Species species;
	GeneDB domain = null;
	Map<Interaction, Double> weights = null; //interaction weights used by the min-cut
	AnnotationDBManager paths = null;
	ExtendedDataMatrix expData = null;
	
	
	/**
	 * Cut-weight threshold for splitting and for the confidence run: -ln(0.05) is about 3.0, so a
	 * part whose min cut weighs less than that is split further.
	 */
	double cutThres = -Math.log(0.05); 
	
	public enum BloodExpressionStudy
	{
		PERIPHERAL_BLOOD_CELLS, PD, IMMUNE, SU, BOROVECKI,  OROURKE, GASCH01, P53, CAUSTON, JELLINSKI, WORKMAN06, 
		ENDOTOXIN, ACUTE, CROHN, MALARIA, HIES, DIABETES, SOJIA, HYPERLIPIDEMIA, HCV, TRAUMA, PLASMALIPID, ALI, MIND
	};

	enum NetworkUsed {STRING, BADER, COLLINS};
	
	
	
	public void initWorkman06Expression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Workman06");
		loadDataSimple(getRoot()+"expression/sce/YeastArrays/Workman06.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		// Probes are limited to network genes before the value filter, and standardizing comes
		// last, so it sees only the probes that remain.
		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
	            PatternDescriptorType.ABSOLUTE_VALUE, 
	            1);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);
	}
	
	public void initGasch01Expression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Gasch01");
		loadDataSimple(getRoot()+"expression/sce/Gasch01_clean.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
	            PatternDescriptorType.ABSOLUTE_VALUE, 
	            1);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);
		System.out.println("Gasch01 data has "+expData.sizeConditions() +" conditions");
	}
	
	public void initMurrayExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Murray00");
		
		loadDataSimple(getRoot()+"expression/hsa/Murray_HeLaOnly_collapsed.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
	            PatternDescriptorType.ABSOLUTE_VALUE, 
	            1.0f);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);
	
	}
	
	public void initP53StressExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "P53_Stress");
		loadDataSimple(getRoot()+"expression/hsa/GDS1613/collapsed_new.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		// Keeps a fixed number of probes ranked by variance, not those above a threshold.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
	            PatternDescriptorType.VARIANCE, 
	            4000);
		expData = mdvf.filter(expData);
		System.out.println(expData.sizeProbes() + " total front nodes");
		standardize(expData);

	}
	
	public void initCaustonExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
		loadDataSimple(getRoot()+"expression/sce/Causton01_clean.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
	            PatternDescriptorType.VARIANCE, 
	            2000);
		expData = mdvf.filter(expData);
		standardize(expData);
	}
	
	public void initJellinskiExpression() throws IOException
	{
		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Jellinski00");
		loadDataSimple(getRoot()+"expression/sce/Jellinski00_clean.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);

		expData = filterData(expData, im.getIdentifiers());
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, 
	            PatternDescriptorType.VARIANCE, 
	            2000);
		expData = mdvf.filter(expData);
		
		
		// Profiles are averaged per symbol after the variance filter and before standardizing.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		expData = collapsor.collapseBySymbol(expData);
		
		standardize(expData);
	}
	
	
	
	/**
	 * The network must be set up before the expression data, because every expression loader keeps
	 * only probes found in im.getIdentifiers().
	 */
	public void operate(NetworkUsed net, BloodExpressionStudy exp) throws IOException
	{
		switch (net)
		{
			case STRING:
				initSTRINGNet();
				break;
			case BADER:
				initBaderNet();
				break;
			case COLLINS:
				initCollinsNet();
				break;
		}
		
		switch (exp)
		{
			case OROURKE:
				initORourkeExpression();
				break;
			case GASCH01:
				initGasch01Expression();
				break;
			case P53:
				initP53StressExpression();
				break;
			case CAUSTON:
				initCaustonExpression();
				break;
			case JELLINSKI:
				initJellinskiExpression();
				break;
			case WORKMAN06:
				initWorkman06Expression();
				break;
				default:
					initExpression(exp);
					break;
					
		}
		
		
		// Filled only for the COLLINS network; for other networks an empty set is still passed to
		// the analyzer.
		ModuleSet smCLICK = new ModuleSet("CLICK");
		if (net == NetworkUsed.COLLINS)
			smCLICK.readClick(getRoot()+"expression/sce/Gasch01.2000.click.txt", im);
	
		
		Object[] os = doFinding("OR_confidence"+exp.toString());
		ModuleSet sm = (ModuleSet)os[0];
		ModuleSet smSplit = (ModuleSet)os[1];
		ModuleSet smSplitClean = (ModuleSet)os[2];
		ModuleSet smOpt = (ModuleSet)os[3];
		CustomWeightManager cwmOpt = (CustomWeightManager)os[4];
		
		
		
		sm.addSupportedAttribute("Min Cut Weight"); 
		smSplit.addSupportedAttribute("Min Cut Weight");
		smOpt.addSupportedAttribute("Min Cut Weight");
		
		// The network identifiers serve as the background set for enrichment.
		Set<String> bgSet = im.getIdentifiers();
		// Symbols are attached just before the analyzer gets the data.
		expData.obtainSymbols(domain);
		boolean graphic = false;
		if (graphic)
		{
			SubsetAnalyzer applic = 
				new SubsetAnalyzer(new ModuleSet[]{sm, smSplit, smSplitClean, smOpt,smCLICK}, 
						im, expData, species, domain, paths, null, null, bgSet);
			CustomWeightManager[] managers = new CustomWeightManager[4];
			managers[0] = cwmOpt;
			applic.setCustomWeights(managers);
			for (ModuleSet smIn :  applic.getSubsetManagers())
				smIn.computeEnrichments(paths, bgSet);
			
			applic.startViewer();
		}
		else
		{
			SubsetAnalyzer applic = 
				new SubsetAnalyzer(true, new ModuleSet[]{sm, smSplit, smSplitClean, smOpt,smCLICK}, 
							im, expData, species, domain, paths, null, null, bgSet);
			applic.saveSession("sessions/conf_"+exp.toString()+".zip", new ProgressManager(true));
		}
	}
	
	public void executeRandom(NetworkUsed net, BloodExpressionStudy exp, int from, int to) throws IOException
	{
		switch (net)
		{
			case STRING:
				initSTRINGNet();
				break;
			case BADER:
				initBaderNet();
				break;
			case COLLINS:
				initCollinsNet();
				break;
		}
		
		switch (exp)
		{
			case OROURKE:
				initORourkeExpression();
				break;
			case GASCH01:
				initGasch01Expression();
				break;
			case P53:
				initP53StressExpression();
				break;
			case CAUSTON:
				initCaustonExpression();
				break;
			case JELLINSKI:
				initJellinskiExpression();
				break;
			case WORKMAN06:
				initWorkman06Expression();
				break;
				default:
					initExpression(exp);
					break;
					
		}
		
		
		// Both bounds are inclusive. expData is replaced by its randomized copy, so each iteration
		// randomizes the output of the one before, not the loaded data.
		for (int iter = from; iter <= to; iter++)
		{
			ExpressionRandomizer expRandom = new ExpressionRandomizer();
			expData = expRandom.randomize(expData);
		
			
				
			// The run name includes the iteration, so every iteration gets its own MATISSE name
			// and its own output file.
			Object[] os = doFinding("Conf_rand_"+exp.toString() + "_"+iter);
			ModuleSet sm = (ModuleSet)os[0];
			ModuleSet smSplit = (ModuleSet)os[1];
			ModuleSet smSplitClean = (ModuleSet)os[2];
			ModuleSet smOpt = (ModuleSet)os[3];
			CustomWeightManager cwmOpt = (CustomWeightManager)os[4];
		
		
		
			sm.addSupportedAttribute("Min Cut Weight"); 
			smSplit.addSupportedAttribute("Min Cut Weight");
			smOpt.addSupportedAttribute("Min Cut Weight");
		
			Set<String> bgSet = im.getIdentifiers();
			expData.obtainSymbols(domain);
			boolean graphic = false;
			if (graphic)
			{
				SubsetAnalyzer applic = 
				new SubsetAnalyzer(new ModuleSet[]{sm, smSplit, smSplitClean, smOpt}, 
						im, expData, species, domain, paths, null, null, bgSet);
				CustomWeightManager[] managers = new CustomWeightManager[4];
				managers[0] = cwmOpt;
				applic.setCustomWeights(managers);
				for (ModuleSet smIn :  applic.getSubsetManagers())
					smIn.computeEnrichments(paths, bgSet);
				applic.startViewer();
			}
			else
			{
				SubsetAnalyzer applic = 
					new SubsetAnalyzer(true, new ModuleSet[]{sm, smSplit, smSplitClean, smOpt}, 
								im, expData, species, domain, paths, null, null, bgSet);
				applic.saveModuleSets("sessions/conf_rand_"+exp.toString()+"_"+iter+".session");
			}
		
		}

	}

	/**
	 * Runs MATISSE, splits every module by min cut, then reruns MATISSE seeded with the split
	 * parts. Callers cast the result by position: modules, split modules, cleaned split modules,
	 * optimized modules, and the optimized weight manager.
	 */
	public Object[] doFinding(String name) throws IOException
	{
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
		// Mixture model for pair similarities: mates ~ N(0.5, 0.3), non-mates ~ N(0, 0.25), and a
		// 10% prior for mates. Dot-product similarity is used on the standardized profiles.
		NormalDistribution matesDist = new NormalDistribution(0.5, 0.3f); 
		NormalDistribution nonDist = new NormalDistribution(0.00,0.25f); 
		float pMates = 0.10f;
	
		ModuleSet sm = null; //initial modules
		boolean findNew = true; //obtain MATISSE modules
		MatisseFinder matisse = null;
		CustomWeightManager cwm = null;
		if (findNew)
		{
			matisse = new MatisseFinder(name, expData.getProbeIds(), 
					BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, GreedyType.SUM_GREEDY, 
					0.0f, 
					BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, 
					BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS,
					true);
			matisse.setOutputSizeConstraints(5, 5, 1200);
			matisse.setBetaMates(0.95f);
			
			matisse.setReadEMData(false);
			matisse.setReadWeights(false);
			
			matisse.setMixture(matesDist, nonDist, pMates);
			
			matisse.findModules(im, sca, expData);
		
			cwm = new CustomWeightManager("Weights", 
					matisse.getWeightsMatrix(), null);
				
			sm = new ModuleSet(matisse.getModules());
			
			// Written on every call, so each run overwrites the previous saved initial modules.
			SubsetAnalyzer.saveModuleSets(new ModuleSet[]{sm},
					new CustomWeightManager[1], "sessions/confidence.session", false);
		}
		else
		{
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
			
			SubsetAnalyzer.loadModuleSets("sessions/confidence.session", false, im, sms, cwms);
			
			sm = sms.get(0);
			cwm = cwms.get(0);

		}
		
		
		System.out.println("Threshold for cut weight is : " + cutThres);
		//split modules with min-cut
		MinCut cut = new MinCut(im, weights);
		
		ModuleSet smSplit = null;
		ModuleSet smToSplit = sm;
		boolean newSplit = true;
		if (newSplit)
		{
			smSplit = new ModuleSet("Splitted subsets");
			MinCutSplitter splitter = new MinCutSplitter();
			HashSet<Interactor> leftOvers = 
				new HashSet<Interactor>(im.getNodes(expData.getProbeIds()));
			
			for (Module module : smToSplit.getModules())
			{
				Set<Interactor> nodes = module.getNodes();
				AbstractList<Set<Interactor>> ccs = 
					GraphUtilities.getConnectedComponents(im, nodes, null);
				
				System.out.println(module.getTitle());
				
				for (Set<Interactor> cc : ccs)
				{
					// A single node has no cut, so it is neither split nor kept as a module.
					if (cc.size() < 2)
						continue;
					System.out.println("Splitting " + cc.size() + " nodes!");
					Set<Interactor> minCut = cut.findMinCutStoyerWagner(cc);
					
					// getLastMin reports the weight of the cut just found, so it must be read
					// before the next findMinCutStoyerWagner call.
					double cutWeight = cut.getLastMin();
					module.setNodeProperty(minCut, "Min Cut");
					module.setAttribute("Min Cut Weight", cutWeight);
					
					ArrayList<Set<Interactor>> list = new ArrayList<Set<Interactor>>();
					// Fills list with the parts of cc; below, each part is checked against
					// cutThres.
					splitter.splitNodesWithMinCut(im, weights, cc, list, cutThres, 3);
					for (int k = 0; k < list.size(); k++)
					{
						Set<Interactor> newCut = cut.findMinCutStoyerWagner(list.get(k));
						double newWeight = cut.getLastMin();
						// Every part from the splitter must have a min cut of at least cutThres;
						// otherwise the run stops here.
						if (newWeight < cutThres)
							throw new IllegalStateException("Something is wrong with splitting!");
					
						leftOvers.removeAll(list.get(k));
						// The part is named after the parent module and its index within this
						// component.
						Module newIS = new Module(module+":"+k, im, list.get(k));
						newIS.setNodeProperty(newCut, "Min Cut");
						newIS.setAttribute("Min Cut Weight", newWeight);
						smSplit.addModule(newIS);
					}
					// The list is reused for the next component, so it is emptied here.
					list.clear();
				}
			}
		
			// Also overwritten on every call, like the initial modules file.
			SubsetAnalyzer.saveModuleSets(new ModuleSet[]{smSplit},
					new CustomWeightManager[1], "sessions/splitted.session", false);
		}
		else
		{
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
			
			SubsetAnalyzer.loadModuleSets("sessions/splitted.session", false, im, sms, cwms);
			
			smSplit = sms.get(0);
		}
		
		ModuleSet smSplitClean = cleanNonContributing(smSplit, cutThres);
		//finally, run MATISSE for the splitted modules
		
		
		GreedyType greedyType = GreedyType.SUM_GREEDY;
		

		ConfidenceMatisseFinder conf_matisse = 
			new ConfidenceMatisseFinder(name, expData.getProbeIds(), 
				BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, greedyType, 0.0f, 
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, BasicMatisseFinder.SeedType.PREDEFINED_SEEDS,
				true, weights);
		
		// The confidence finder receives the same threshold that was used for splitting.
		conf_matisse.setCutWeightThreshold(cutThres);
		conf_matisse.setOutputSizeConstraints(2, 2, 10000);
		
		conf_matisse.setMixture(matesDist, nonDist, pMates);
		conf_matisse.setReadWeights(true);
		// The split parts are the seeds, which matches PREDEFINED_SEEDS in the constructor.
		conf_matisse.setPredefinedSeeds(smSplit.getModules());
		conf_matisse.setUseRandomSamplingFilter(true);
		
		conf_matisse.findModules(im, sca, expData);
		conf_matisse.setWriteWeights(false);
		// Deletes the weights file named after this run, so the next call with the same name
		// cannot find it left over.
		new File(name+".weights").delete();
		

		CustomWeightManager cwmOpt = new CustomWeightManager("Weights", 
				conf_matisse.getWeightsMatrix(), null);
			
		ModuleSet smOpt = new ModuleSet(conf_matisse.getModules());
				
		//calculate min-cut for new modules
		for (Module module : smOpt.getModules())
		{
			Set<Interactor> newCut = cut.findMinCutStoyerWagner(module.getNodes());
			double newWeight = cut.getLastMin();
			// Unlike the split step, a module below the threshold here only gives a warning, and
			// its cut weight is still recorded.
			if (newWeight < cutThres)
				System.err.println("Something is wrong with the optimization!");			

			module.setNodeProperty(newCut, "Min Cut");
			module.setAttribute("Min Cut Weight", newWeight);
			
		}
		return new Object[]{sm, smSplit, smSplitClean, smOpt, cwmOpt};
	}


}
