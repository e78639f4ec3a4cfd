/*
 * Builds a stem-cell analysis session in which MATISSE modules are found for genes up and down
 * regulated in the "ESC" series of the SCM matrix. operate loads two expression matrices, the
 * interaction map and the human annotations, adds a PluriNet gene set and saves everything through
 * SubsetAnalyzer. performPlurinetAnalysis selects genes by t-test and ratio and calls
 * analyzeMATISSEWIthSeries once per direction. That method builds an ideal ESC profile and passes
 * it to doMatisseFinding, which turns partial correlations into mixture weights and runs
 * MatisseFinder. prepareSCMSeries must label the SCM series first, because every later step looks
 * for the series named "ESC".
 */
package scripts.matisse;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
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
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class Plurinet2Analysis extends ScriptBase
	{
	public Plurinet2Analysis()
		{
		super();
		}
	
	public void operate() throws IOException
		{
		Species species = TaxonomyUniverse.getHuman();
		// The gene domain is shared by the annotation manager and the saved session.
		NCBIGeneDB domain = loadHSADomain(species);
		
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"GB dataset");
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/PluriNet2/GB.txt", data,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// Old symbols are cleared so that the symbols set next come only from the Affymetrix
		// HG-U133 to Entrez Gene conversion.
		data.clearSymbols();
		Map<String,String> conv = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
		data.obtainSymbols(conv);
		
		ExtendedDataMatrix scmData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"SCM");
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile_collapsed.txt", scmData,true,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// This must run before performPlurinetAnalysis, because the "ESC" series it compares
		// against is assigned here.
		prepareSCMSeries(scmData,true);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		// Collapsing comes after the Entrez symbols are set, since rows are grouped by symbol;
		// probes that share a gene are reduced to one row by selecting the highest condition
		// value.
		data = collapsor.collapseBySymbol(data);
		
		InteractionMap im = readInteractionMap("hsaIM_050608.bin");
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		/* Read PluriNet */
		AbstractList<String> plurinetIds = OutputUtilities.readIds(getRoot()+"expression/hsa/StemCellMatrix/plurinet.txt");
		// The PluriNet identifiers become a single annotation set in a database of their own, so
		// enrichments and the session can report on it next to the standard human annotations.
		SimpleAnnotationDB plurinetDB = new SimpleAnnotationDB("Plurinet");
		plurinetDB.addAnnotationSet(new SimpleAnnotationSet("PluriNet","PluriNet",new HashSet<String>(plurinetIds)));
		paths.addDB(plurinetDB,false);
		
		
		/* Analyze SCM data */
		ModuleSet scmSM = performPlurinetAnalysis("SCM", im, scmData, paths);
		
		/* Create session, containing all this information */
		
		SubsetAnalyzer applic = new SubsetAnalyzer(true,new ModuleSet[]{scmSM}, im, data, species, domain, paths, null, null, data.getProbeIdsSet());
		// The session holds the MATISSE modules found on SCM, with the collapsed GB matrix as main
		// data and its probe ids as background; the SCM matrix is added as a second data set.
		applic.addMatrixData(scmData);
		applic.saveSession("sessions/PluriNet2.zip", new ProgressManager(false));
		}
	
	/**
	 * Finds genes up/down regulated in the ESC series relative to all other series
	 * and runs MATISSE on each of the two gene sets.
	 */
	public ModuleSet performPlurinetAnalysis(String name, InteractionMap im, ExtendedDataMatrix data, AnnotationDBManager paths) throws IOException
		{
		// The TreeSet removes duplicate series labels, so otherArr holds each non-ESC series
		// exactly once.
		Set<String> condSet = new TreeSet<String>(Arrays.asList(data.getConditionSeries()));
		// The array size assumes "ESC" is one of the series, so that removing it leaves exactly
		// size minus one labels.
		String[] otherArr = new String[condSet.size()-1];
		CollectionUtil.getSubtraction(condSet, Collections.singleton("ESC")).toArray(otherArr);
		// The p-value cutoff is used by the t-tests and the fold-ratio cutoff by the ratio tests;
		// neither applies multiple-testing correction.
		float pvalueThres = 0.005f;
		float ratioThres = 1.5f;
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.DOWN_REGULATED);

		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO,MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.DOWN_REGULATED);
			
		


		// A gene counts as up only if it passes both the t-test at p 0.005 and the ratio test at
		// 1.5, with ESC compared against all other series together. For example, a gene with p
		// 0.001 but ratio 1.2 is left out.
		Set<String> up = CollectionUtil.getOverlap(
				ttaUp.getDifferentiallyExpressed(data, new String[]{"ESC"}, otherArr, pvalueThres),
				ratioUp.getDifferentiallyExpressed(data,new String[]{"ESC"},otherArr,ratioThres));
		
		Set<String> down = CollectionUtil.getOverlap(
				ttaDown.getDifferentiallyExpressed(data, new String[]{"ESC"}, otherArr, pvalueThres),
				ratioDown.getDifferentiallyExpressed(data, new String[]{"ESC"}, otherArr, ratioThres));
		
		// The Up and Down modules get enrichments computed, but only the MATISSE module set is
		// returned.
		ModuleSet sm = new ModuleSet("-");
		sm.addModule(new Module("Up",im, im.getOrAddInteractors(up)));
		sm.addModule(new Module("Down",im, im.getOrAddInteractors(down)));
		
		sm.computeEnrichments(paths, data.getProbeIdsSet());
		
		ModuleSet matisseSM= new ModuleSet("MATISSE");
		// The fourth argument caps module size at 500, and 0 or 1 selects the up or down profile;
		// both runs are joined into the same matisseSM.
		analyzeMATISSEWIthSeries(name, im, filterData(data,up), 500, 0, matisseSM);
		analyzeMATISSEWIthSeries(name, im, filterData(data,down), 500, 1, matisseSM);
		
		return matisseSM;
		}

	public void analyzeMATISSEWIthSeries(String name, InteractionMap im, ExtendedDataMatrix workData, int maxSize, int dir, ModuleSet sm) throws IOException
		{//0 - up 1 - down
		
		// The non-mate and mate score distributions, together with the mate prior pMates, define
		// the mixture that doMatisseFinding turns into pair weights.
		NormalDistribution nonDist = new NormalDistribution(-0.05f,0.08f);
		NormalDistribution mateDist = new NormalDistribution(0.4f,0.15f);
		float pMates = 0.05f;
		
		// Indicator profile: 1 for each condition in the ESC series, 0 elsewhere.
		float[] predefVec = new float[workData.getConditionSeries().length];
		for(int k = 0; k < workData.getConditionSeries().length; k++)
			if(workData.getConditionSeries(k).equals("ESC"))
				predefVec[k] = 1f;
		
		System.out.println("Preparing similarity data...");
		float[] idealProf = null;
		// For the down direction the indicator is negated, so genes anticorrelated with ESC score
		// well. For example, series ESC, A, ESC give 1, 0, 1 for up and -1, 0, -1 for down before
		// standardizing.
		if(dir != 0)
			{
			float[] tempVec = new float[predefVec.length];
			for(int m = 0; m < tempVec.length; m++)
				tempVec[m] = -predefVec[m];
			idealProf = tempVec;
			}	
		else idealProf = predefVec;
		
		// The same array passed to standardize is printed and used as the reference profile, so
		// whatever standardize does to it reaches MATISSE.
		MatrixDataNormalizer.standardize(idealProf);
		
		System.out.print("IdealProf:");
		for(int k = 0; k < idealProf.length; k++)
			System.out.print(" "+idealProf[k]);
		System.out.println();
		
		ModuleSet realSM = doMatisseFinding(im, workData,mateDist,nonDist,pMates,idealProf, maxSize);
		// The name records the direction, and the join label combines the data set name with Up or
		// Down.
		realSM.setName("Correlation with ESC "+(dir == 0 ? " Positive" : " Negative"));
		sm.join(realSM, name+" "+((dir == 0) ?"Up" : "Down"));
		}
	
	public ModuleSet doMatisseFinding(InteractionMap im,
			ExtendedDataMatrix workData, NormalDistribution mateDist,
			NormalDistribution nonDist, float pMates, float[] idealProf, int maxSize)
		{
		// Correlations are Pearson, focused and partial with respect to the ideal profile, so gene
		// pairs are scored on their co-expression relative to ESC membership.
		SimpleCorrelationAnalysis fca = new SimpleCorrelationAnalysis(workData,CorrelationType.FOCUSED_PEARSON_CORRELATION_PARTIAL);
		
		fca.setFocusedScaling(4f);
		fca.setPartialReferenceProfile(idealProf);
		
		// Every probe gets the same regulation value of 1, so no gene is favoured by the
		// weighting.
		double[] regs = new double[workData.sizeProbes()];
		Arrays.fill(regs, 1);
		
		// Each pair is weighted by the mate against non-mate mixture with prior pMates; the 0.95
		// value is the same one later set as betaMates on the finder.
		DoubleMixtureWeightingScheme mateWeights = new DoubleMixtureWeightingScheme(regs, pMates,0.95f, mateDist,nonDist);
		// The weight matrix is computed once and shared twice: as the precompiled similarity
		// analysis and as the preset matrix of the finder.
		SimilarityMatrix<String> diffScores = new SimilarityMatrix<String>(workData.getProbeIds(), mateWeights.getWeightMatrix(workData.getProbeIds(),fca, new ProgressManager(false)));
		SimilarityAnalysis simAna = new PrecompiledSimilarityAnalysis(diffScores);
		
		// Set the parameters for MATISSE
		MatisseFinder matisse = new MatisseFinder("PluriNet2", workData.getProbeIds(), BasicMatisseFinder.WeightingSchemeType.PRESET_WEIGHTS, 
				GreedyType.SUM_GREEDY, 
				0.001f,BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS, true);
		matisse.setPresetMatrices(diffScores, null);
		matisse.setBetaMates(0.95f);
		matisse.setMixture(mateDist, nonDist, pMates);
		// maxSize, 500 from performPlurinetAnalysis, is the third size bound; the other two are
		// fixed at 5.
		matisse.setOutputSizeConstraints(5, 5, maxSize);
		matisse.setReadEMData(false);
		matisse.setReadWeights(false);
		
		matisse.findModules(im, simAna,workData);
		// Only the modules found in this run are wrapped; the caller renames the set and joins it
		// into its own.
		ModuleSet sm = new ModuleSet(matisse.getModules());
		
		return sm;
		}

	/**
	 * Assigns condition series from the consensus clustering (cluster "1" becomes "ESC")
	 * and optionally renames conditions using the annotation table.
	 */
	public void prepareSCMSeries(ExtendedDataMatrix expData, boolean renameConditions) throws IOException
		{
		// Conditions not found in the cluster table keep the series "-1".
		String[] series = new String[expData.sizeConditions()];
		Arrays.fill(series, "-1");
		
		String[][] annots = OutputUtilities.readStringTable(getRoot()+"expression/hsa/StemCellMatrix/StemCelMatrix.txt",true);
		HashMap<String,Integer> hash = new HashMap<String,Integer>();
		// Annotation rows with at least 7 fields are indexed by their first field; the display
		// name is later read from field 2.
		for(int k = 0; k < annots.length; k++)
			if(annots[k].length >= 7)
				hash.put(annots[k][0],k);
		
		String[][] clusters = OutputUtilities.readStringTable(getRoot()+"expression/hsa/StemCellMatrix/consensusNMFMM.consensus.k.12.gct",true);
		
		String[] newTitles = new String[expData.sizeConditions()];
		// Underscores are removed from the titles so they match the cluster names, which are
		// stripped the same way before getConditionIndex is called.
		for(int k = 0; k < expData.sizeConditions(); k++)
			newTitles[k] = expData.getConditionTitles()[k].replace("_","");
		expData.setConditionTitles(newTitles);
		
		newTitles = new String[expData.sizeConditions()];
		for(int k = 0; k < clusters.length; k++)
			{
			// After the underscores go, the first character is dropped too, for example "X_A1"
			// becomes "XA1" and then "A1".
			String cond = clusters[k][0].replace("_","").substring(1);
			
			Integer condID = hash.get(cond);
			
			String newName = "?";
			if(condID != null)
				newName = annots[condID][2];

			// Rows without a third field carry no cluster label and are skipped.
			if(clusters[k].length >= 3)
				{
				String clusterName = clusters[k][2];
				int condInd = expData.getConditionIndex(cond);
				if(condInd!= -1)
					{
					// Cluster "1" is renamed to "ESC", the label the differential analysis
					// compares against; other clusters keep their number as the series name.
					if(clusterName.equals("1"))
						series[condInd] = "ESC";
					else	
						series[condInd] = clusterName;
					
					if(newName != null && renameConditions)	
						newTitles[condInd] = newName;
					else newTitles[condInd] = cond;
					}
				}
			}
		
		// Titles are replaced only after every cluster row has been read, since the loop looks
		// conditions up by their stripped names.
		expData.setConditionTitles(newTitles);
		expData.setConditionSeries(series);
		}

	public static final void main(String[] args) throws IOException
		{
		Plurinet2Analysis script = new Plurinet2Analysis();
		script.operate();
		}
	}
