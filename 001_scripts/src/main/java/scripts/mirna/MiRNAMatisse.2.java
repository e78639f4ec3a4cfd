package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.Strings;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.WeightingSchemeType;
import edu.mitetix.compbio.interaction.finders.MultiClassMatisseExecuter;
import edu.mitetix.compbio.interaction.finders.filter.OverlapFilter;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.mirna.MiRNAUtilities.PredictionType;

/**
 * 
 * Identification of PRMs
 *
 */
public class MiRNAMatisse extends ScriptBase
{
	/*
	 * Domain database, for example for gene callout information
	 */
	NCBIGeneDB domain = null;
	
	/*
	 * Expression matrix of the miRNAs
	 */
	ExtendedDataMatrix miRNA = null;
	
	/*
	 * An interaction map of the putative (predicted) targets of the miRNAs
	 */
	InteractionMap targetIM = null;
	
	/*
	 * An interaction map of physical interactions, including PPI and TF-mRNA interactions
	 */
	InteractionMap physicalIM = null;
	
	/*
	 * Background set of identifiers
	 */
	Set<String> bgSet = null;

	/**
	 * Which data set are we considering?
	 *
	 */
	public static enum DataSet
	{
		SCD,
		BRAIN,
		LANDGRAF,
		ABI_TISSUE,
		LU,
		HUMAN_BRAIN,
		
		NCI60,
		MYELOMA
	}
	
	/**
	 * Load a session that corresponds to many runs of uniform permutations
	 * @param dataset Data set being considered
	 * @param sm Resulting PRMs are put here
	 * @param preds The types of predictions to consider
	 * @param from First sample in the range, denoting the summation for computing the empirical p-values
	 * @param to Last sample in the range, denoting the summation for computing the empirical p-value
	 * @param fdrThreses FDR thresholds
	 * @param minTargets Minimal number of target genes 
	 * @param betaFoes
	 * @param lambda
	 * @throws IOException
	 */
	public void loadRandomizedSession(DataSet dataset, ModuleSet sm, PredictionType[] preds, int from, int to, float[] fdrThreses, int minTargets, float betaFoes, float lambda) throws IOException
	{
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
		// The range is inclusive; each k loads one randomized session file, and all of them are
		// appended to sms.
		for (int k = from; k <= to; k++)
			SubsetAnalyzer.loadModuleSets(
					new StringBuilder("prms/sessions/").append(dataset).append(".").append(betaFoes).append(".l").append(lambda)
						.append(".miRNA_").append(generateString(preds).toLowerCase()).append("_randomizzed_").append(k).append("_targets.session").toString(),
					true, targetIM, sms, cwms);
		
		int count = 0;
		ArrayList<Float> pooledScores = new ArrayList<Float>();
		ArrayList<Float> pooledNormScores = new ArrayList<Float>();
		float[] pooledMaxes = new float[sms.size()];
		// Bucket j counts random modules with score ≥ j for the integer thresholds 0 to 149.
		// Higher scores are cut off at 149, and negative scores fall in no bucket.
		float[] fdrCounts = new float[150];
		for (ModuleSet smRand  : sms)
		{
			// Randomized modules face the same minimum-target rule before pooling, so the null
			// scores come only from modules that pass that rule.
			filterByNumberOfTargets(smRand, minTargets);
			
			// count also indexes pooledMaxes, which holds one entry per loaded session.
			smRand.setName("Randomized " + count);
			
			// A randomized set left empty by the target filter keeps -Float.MAX_VALUE as its
			// maximum but still counts as one run.
			float max = -Float.MAX_VALUE;
			for (Module module : smRand.getModules())
			{
				float score = (Float) module.getAttribute("Module score");
				for (int j = 0; j < fdrCounts.length; j++)
					if (score >= j)
						fdrCounts[j]++;
				
				float norm = score / module.size();
				
				pooledScores.add(score);
				pooledNormScores.add(norm);
				if (score > max)
					max = score;
			}
			
			pooledMaxes[count] = max;
			
			count++;
		}
		
		float[] pooledScoresArr = new float[pooledScores.size()];
		for (int k = 0; k < pooledScores.size(); k++)
			pooledScoresArr[k] = pooledScores.get(k);
		float[] pooledNormScoresArr = new float[pooledNormScores.size()];
		for (int k = 0; k < pooledNormScores.size(); k++)
			pooledNormScoresArr[k] = pooledNormScores.get(k);
		
		AbstractList<Module> sets2remove = new ArrayList<Module>();
		
		int[] actualCounts = new int[150];
		for (Module module : sm.getModules())
		{
			/*
			 * Calculate the pooled p-values for the module
			 */
			float thisScore = (Float) module.getAttribute("Module score");
			float p = StatUtils.calculateEmpiricPval(thisScore, pooledScoresArr, pooledScoresArr.length, 1);
			module.setAttribute("Pooled emp. p-value", p);
			
			float thisNorm = thisScore / module.size();
			float pNorm = StatUtils.calculateEmpiricPval(thisNorm, pooledNormScoresArr, pooledNormScoresArr.length, 1);
			module.setAttribute("Pooled norm emp. p-value", pNorm);
			
			// This compares against the best module of each run, so it is stricter than the pooled
			// p-value above.
			float pMax = StatUtils.calculateEmpiricPval(thisScore, pooledMaxes, pooledMaxes.length, 1);
			module.setAttribute("Pooled maximum p-value", pMax);
			
			for (int j = 0; j < fdrCounts.length; j++)
				if (thisScore >= j)
					actualCounts[j]++;
		}
		
		/*
		 * Estimate the FDR
		 */
		BufferedWriter bwFDR = OutputUtilities.openOutput("prms/" + dataset + ".mir_fdr.txt");
		int[] bestFDR = new int[fdrThreses.length];
		Arrays.fill(bestFDR, Integer.MAX_VALUE);
		for (int j = 0; j < fdrCounts.length; j++)
		{
			// Dividing by the number of randomized runs turns each bucket into the expected number
			// of random modules per run scoring at least j. With 3 runs and 6 pooled modules at
			// score ≥ 5, the bucket becomes 2; with 8 real modules at score ≥ 5, the FDR is 2/8 =
			// 0.25 and the SNR is 8/2 = 4.
			fdrCounts[j] /= pooledMaxes.length;
			float fdr = Float.NaN;
			float snr = Float.NaN;
			// When no real module reaches score j, the FDR and SNR stay NaN in the output file.
			if (actualCounts[j] > 0)
			{
				fdr = fdrCounts[j] / actualCounts[j];
				for (int k = 0; k < fdrThreses.length; k++)
				{
					// Thresholds are scanned upward and a slot is set only once, so bestFDR[k] is
					// the lowest integer score whose FDR is at most fdrThreses[k]. If no score
					// reaches it, the slot stays Integer.MAX_VALUE and no module can pass that
					// threshold.
					if (fdr <= fdrThreses[k] && bestFDR[k] == Integer.MAX_VALUE)
						bestFDR[k] = j;
				}
				
				snr = actualCounts[j] / fdrCounts[j];
			}
			bwFDR.write(j + "\t" + fdrCounts[j] + "\t" + actualCounts[j]+ "\t" + fdr + "\t" + snr + "\n");
		}
		bwFDR.close();
		
		for (Module module : sm.getModules())
		{
			boolean matchesSome = false;
			float thisScore = (Float) module.getAttribute("Module score");
			for (int k = 0; k < fdrThreses.length; k++)
			{
				/*
				 * Does this module qualify as a FDR<fdrThreses[k] module
				 */
				if (thisScore >= bestFDR[k])
				{
					matchesSome = true;
					module.setAttribute("FDR<" + fdrThreses[k], "1");
				}
				else
				{
					module.setAttribute("FDR<" + fdrThreses[k], "0");
				}
			}
			
			// Modules that pass none of the FDR thresholds are removed after the loop, not during
			// it.
			if (!matchesSome)
			{
				/*
				 * Mark this for delete
				 */
				sets2remove.add(module);
			}
		}
		sm.removeSubsets(sets2remove);
		
		/*
		 * Add the supported attributes
		 */
		for (float fdrThres : fdrThreses)
		{
			sm.addSupportedAttribute("FDR<" + fdrThres);
		}
		sm.addSupportedAttribute("Pooled emp. p-value");
		sm.addSupportedAttribute("Pooled norm emp. p-value");
		sm.addSupportedAttribute("Pooled maximum p-value");
	}

	/**
	 * Retrieve an estimate of the number random links between the miRNAs and the predicted targets
	 * @param dataset
	 * @param preds
	 * @param newRandFoes
	 * @param write
	 * @return
	 * @throws IOException
	 */
	public NonSymmetricSimilarityMatrix getRandomFoes(DataSet dataset, PredictionType[] preds, boolean newRandFoes, boolean write) throws IOException 
	{
		NonSymmetricSimilarityMatrix<String, String> randFoes = null;
		
		/*
		 * Get the list of miRNAs and mRNAs, for computing the overall density between them
		 */
		Set<String> mirNodes = new HashSet<String>();
		Set<String> targetNodes = new HashSet<String>();
		// Ids longer than four characters that start with "hsa-" count as miRNAs; every other id,
		// including "hsa-" itself, counts as a target.
		for (String id : targetIM.getIdentifiers())
			if (id.length() > 4 && id.substring(0, 4).equals("hsa-"))
				mirNodes.add(id);
			else
				targetNodes.add(id);
		
		/*
		 * Load precomputed random foes, unless a new estimate is requested
		 */
		if (!newRandFoes)
		{
			// Any read failure falls back to a fresh estimate below.
			try
			{
				randFoes = new NonSymmetricSimilarityMatrix(mirNodes, targetNodes);
				randFoes.readBinary("prms/" + dataset + "." + generateString(preds).toLowerCase() + "RandFoes.bin");
			}
			catch (IOException exp)
			{
				/*
				 * Switch to new computation mode
				 */
				randFoes = null;
			}
		}
		
		/*
		 * Do the actual estimation of the density
		 */
		if (randFoes == null)
		{
			System.out.println("Estimating random connectivity in a network with " + mirNodes.size() + " x " + targetNodes.size() + " nodes");
			randFoes = estimateRandFoes(mirNodes, targetNodes);
			// The estimate is saved only when it was freshly computed and write is set.
			if (write)
			{
				randFoes.writeBinary("prms/" + dataset + "." + generateString(preds).toLowerCase() + "RandFoes.bin");
			}
		}
		return randFoes;
	}
	
	/**
	 * Create a ban matrix that considers both seed similarity and the target overlap. Only the set of miRNA serves as sources for the ban
	 * @param thres
	 * @return
	 * @throws IOException
	 */
	public SimilarityMatrix<String> buildTargetBasedBanMatrix(float thres) throws IOException
	{
		/*
		 * Get the list of similar seed pairs
		 */
		Map<String, Set<String>> similarSeeds = SeedSimilarityGraphAnalysis.extractSimilarSeedPairs(miRNA.getProbeIdsSet());
		
		
		SimilarityMatrix<String> banMat = new SimilarityMatrix<String>(miRNA.getProbeIds());
		// Only the cells with j > i are set, so each unordered pair is visited once.
		for (int i = 0; i < banMat.size(); i++)
		{
			String id1 = miRNA.getProbeId(i);
			Interactor n1 = targetIM.getInteractor(id1);
			// miRNAs missing from the target map are never banned here.
			if (n1 != null)
			{
				Set<Interactor> neis1 = targetIM.getAdjacentNodes(n1);
				for (int j = i + 1; j < banMat.size(); j++)
				{
					String id2 = miRNA.getProbeId(j);
					Interactor n2 = targetIM.getInteractor(miRNA.getProbeId(j));
					if (n2 != null)
					{
						/*
						 * Should we ban this pair?
						 */
						boolean ban = false;
						
						/*
						 * Is it due to their seed similarity?
						 */
						ban |= similarSeeds.containsKey(id1) && similarSeeds.get(id1).contains(id2);
						
						/*
						 * Is it due to their common targets?
						 */
						Set<Interactor> neis2 = targetIM.getAdjacentNodes(n2);
						int overlap = CollectionUtil.sizeOverlap(neis1, neis2);
						// The overlap limit is taken from the smaller neighbour set and truncated.
						// With thres 0.5 and 7 and 10 targets the limit is 3, so 4 shared targets
						// ban the pair.
						int maxAllowed = (int)(thres * Math.min(neis1.size(), neis2.size()));
						ban |= overlap > maxAllowed;
						
						if (ban)
							banMat.setSimilarity(i, j, Float.NEGATIVE_INFINITY);
					}
				}
			}
		}
		
		return banMat;
	}
	
	/**
	 * Ban any pair of miRNAs that have two binding sites with their 3'UTRs, within a given distance from one another
	 * @param dist
	 * @return
	 * @throws IOException 
	 */
	@SuppressWarnings("boxing")
	public SimilarityMatrix<String> buildPositionBasedBanMatrix(DataSet dataset, PredictionType[] preds, int dist) throws IOException
	{
		Map<String, Map<String, AbstractList<Integer>>> posMap = new HashMap<String, Map<String,AbstractList<Integer>>>();
		
		/*
		 * Load the information about positions for all miRNA-target interactions
		 */
		BufferedReader br = OutputUtilities.openInput("prms/" + dataset + "." + generateString(preds) + "_COLLAPSED_POS.txt");
		String line = br.readLine();
		// Each line holds a miRNA, a target and comma-separated site positions. A repeated
		// miRNA-target pair replaces the earlier positions.
		String[] toks = new String[3];
		while (line != null)
		{
			Strings.splitIntoBuffer(line, "\t", toks);
			
			Map<String, AbstractList<Integer>> targetMap = posMap.get(toks[0]);
			if (targetMap == null)
			{
				targetMap = new HashMap<String, AbstractList<Integer>>();
				posMap.put(toks[0], targetMap);
			}
			
			AbstractList<Integer> pos = new ArrayList<Integer>();
			for (String posText:toks[2].split(","))
				pos.add(Integer.parseInt(posText));
			targetMap.put(toks[1], pos);
			
			line = br.readLine();
		}
		br.close();
		
		/*
		 * Extract the list of miRNA
		 */
		ArrayList<String> miRNAs = new ArrayList<String>(posMap.keySet());
		
		int bannedPairs = 0;
		SimilarityMatrix<String> banMat = new SimilarityMatrix<String>(miRNA.getProbeIds());
		for (int i = 0; i < banMat.size(); i++)
		{
			String id1 = banMat.getObject(i);
			for (int j = i + 1; j < banMat.size(); j++)
			{
				String id2 = banMat.getObject(j);
				
				/*
				 * Is it true that this pair of miRNAs have a pair of binding sites within the given distance?
				 */
				boolean overlap = false;
				for (String commonTarget : CollectionUtil.getOverlap(posMap.get(id1).keySet(), posMap.get(id2).keySet()))
				{
					for (Integer pos1 : posMap.get(id1).get(commonTarget))
					{
						for (Integer pos2 : posMap.get(id2).get(commonTarget))
						{
							// The distance is inclusive: with dist 6, sites at 100 and 106 ban the
							// pair.
							if (Math.abs(pos1-pos2) <= dist)
							{
								overlap = true;
								// A single close pair of sites is enough, so all three loops stop
								// at the first hit.
								break;
							}
						}
						if (overlap)
							break;
					}
					
					if (overlap)
						break;
				}
				
				if (overlap)
				{
					banMat.setSimilarity(i, j, Float.NEGATIVE_INFINITY);
					bannedPairs++;
				}
			}
		}
		
		System.out.println(bannedPairs + " banned pairs!");
		
		return banMat;
	}
	
	/**
	 * Do the actual detection of the PRMs
	 * @param dataset
	 * @param preds
	 * @param thisMiRNA
	 * @param thisTargetIM
	 * @param thisPhysicalIM
	 * @param sms
	 * @param cwms
	 * @param withExtension
	 * @throws IOException
	 */
	public void doFinding(DataSet dataset, PredictionType[] preds, ExtendedDataMatrix thisMiRNA, InteractionMap thisTargetIM, InteractionMap thisPhysicalIM,
			IdentifierBasedWeightsProvider randFoes,
			AbstractList<ModuleSet> sms, AbstractList<CustomWeightManager> cwms, boolean withExtension, float betaFoes, float lambda) throws IOException
	{
		/*
		 * Create the filter for extended modules
		 */
		OverlapFilter filter = new OverlapFilter(0.7F, "Module score", new String[] {"Optimized0", "Optimized1"}, OverlapAnalysis.OverlapCoefficient.DICE);
		
		/*
		 * Prepare for running Matisse
		 */
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(thisMiRNA, CorrelationType.PEARSON_CORRELATION);
		MultiClassMatisseExecuter matisse = null;
		
		/*
		 * Normal Matisse execution
		 */
		MultiClassMatisseExecuter thisMatisse = new MultiClassMatisseExecuter(true);
		
		thisMatisse.setFoesConfiguration(
				new WeightingSchemeType[] {WeightingSchemeType.SIMILARITY_WEIGHTS, WeightingSchemeType.PRESET_WEIGHTS},
				new float[]{1, 1},
				new WeightingSchemeType[] {WeightingSchemeType.DENSE_INTERACTION_WEIGHTS},
				new float[]{1});
		thisMatisse.getPairSeedBuilder().setMethodBiCliqueThreshold(-1, 2, 1, true);
		thisMatisse.getDifferentialAnalysisIds(thisMiRNA.getProbeIdsSet());
		thisMatisse.setGreedyIters(0);
		// The miRNA class holds the probes that also appear in the target map. The target class
		// holds the target-map ids that are not probes.
		Set<String> miRNAIds = CollectionUtil.getOverlap(thisMiRNA.getProbeIds(), targetIM.getIdentifiers());
		Set<String> targetIds = CollectionUtil.getSubtraction(targetIM.getIdentifiers(), thisMiRNA.getProbeIds());
		thisMatisse.setFixedIds(thisMiRNA.getProbeIdsSet(), new Collection[] {miRNAIds, targetIds});
		thisMatisse.setRandomConnectivityWeights(null, randFoes);
		thisMatisse.setReadEMData(true);
		matisse = thisMatisse;
			
		/*
		 * Set the common parameters
		 */
		thisMatisse.setMaxClassCombis(-1);
		
		// Both components have standard deviation 0.35, the square root of 0.1225. Mates centre at
		// 0.45, non-mates at 0, and the mate prior is 0.1.
		NormalDistribution nonDist = new NormalDistribution(0, (float) Math.sqrt(0.1225));
		NormalDistribution mateDist = new NormalDistribution(0.45F, (float) Math.sqrt(0.1225));
		float pMates = 0.1F;
		// With lambda 4 the miRNA scale is 2, while target ids get scale 0.
		float matesScale = (float) Math.sqrt(lambda);
		
		// Binding sites within 6 positions of each other on a shared target ban the miRNA pair.
		SimilarityMatrix<String> banMat = buildPositionBasedBanMatrix(dataset, preds, 6);
		matisse.setPresetMatrices(banMat, null);
		matisse.setOutputSizeConstraints(2, 2, 1000);
		matisse.setAuxillaryMap(thisTargetIM);
		matisse.addMatesSpecificScale(targetIds, 0);
		matisse.addMatesSpecificScale(miRNAIds, matesScale);
		matisse.setRequirePositivity(true);
		matisse.setReadWeights(false);
		matisse.setWriteWeights(false);
		matisse.setMixture(mateDist, nonDist, pMates);
		matisse.setBetaFoes(betaFoes);
		matisse.setBetaMates(0.95F);
		
		/*
		 * Run Matisse
		 */
		matisse.findModules(thisPhysicalIM, ca, thisMiRNA);
		
		/*
		 * Save the multi-class results
		 */
		ModuleSet sm1 = new ModuleSet(matisse.getModules());
		sms.add(sm1);
		CustomWeightManager cwm = new CustomWeightManager();
		// Only the first interim weight manager is copied into the fresh one kept for saving.
		CustomWeightManager weights = matisse.getInterimCustomWeightManager().get(0);
		cwm.join(weights);
		cwms.add(cwm);
	}

	
	/**
	 * The main entry to detecting PRMs
	 * @param dataset
	 * @param preds
	 * @param withExtension
	 * @throws IOException
	 */
	public void findModules(DataSet dataset, PredictionType[] preds, IdentifierBasedWeightsProvider randFoes, boolean withExtension, float betaFoes, float lambda) throws IOException
	{
		/*
		 * Add the miRNA-miRNA interactions too
		 */
		InteractionSource miRNAmiRNA = new InteractionSource("miRNA-miRNA", "-", InteractionType.UNKNOWN, "-", "-", "-", "999999");
		// Because j < i, each unordered miRNA pair is added once. physicalIM is changed in place,
		// so repeated calls add the links again.
		for (int i = 0; i < miRNA.getProbeIds().size(); i++)
			for (int j = 0; j < i; j++)
				physicalIM.addInteractionSource(miRNA.getProbeId(i), miRNA.getProbeId(j), miRNAmiRNA, false, "-");
		
  		/*
		 * Collect the resulting module sets and weights
		 */
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
			
		// The background set is read after the miRNA-miRNA links are added.
		bgSet = physicalIM.getIdentifiers();
		
		doFinding(dataset, preds, miRNA, targetIM, physicalIM, randFoes, sms, cwms, withExtension, betaFoes, lambda);
		
		// Standardization happens after the search, so the search sees the unstandardized values.
		standardize(miRNA);
		
		ModuleSet[] smArr = new ModuleSet[sms.size()];
		sms.toArray(smArr);
		// Sizing by sms works because doFinding adds one module set and one weight manager
		// together.
		CustomWeightManager[] cwmArr = new CustomWeightManager[sms.size()];
		cwms.toArray(cwmArr);
		SubsetAnalyzer.saveModuleSets(smArr, cwmArr, "prms/sessions/" + dataset + "." + betaFoes + ".l" + lambda + ".PRMs_" + generateString(preds) + ".session", true);
	}
	
	/**
	 * Prepare and write the collapsed prediction network, the random connectivity and the miRNA data
	 * @param dataset
	 * @param preds
	 * @param minCorrelation
	 * @param minTargetOverlap
	 * @throws IOException
	 */
	public void prepareCollapsed(DataSet dataset, PredictionType[] preds, float minCorrelation, float minTargetOverlap) throws IOException
	{
		/*
		 * Load the expression data
		 */
		miRNA = loadmiRNAExpFile(dataset, 100.0F);
		
		/*
		 * Filter the data to remove features with low dynamic range
		 */
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2);
		// Rows whose max/min ratio falls below 2 are dropped.
		miRNA = mdvf.filter(miRNA);
		
		/*
		 * Extract a collapsed prediction network
		 */
		ExtendedDataMatrix newMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// This path is the same file that buildPositionBasedBanMatrix reads later.
		targetIM = MiRNAUtilities.generateCollapsedPredictionNetwork(preds, minCorrelation, minTargetOverlap, miRNA, newMiRNA, domain, "prms/" + dataset + "." + generateString(preds)  + "_COLLAPSED_POS.txt");
		miRNA = newMiRNA;
		miRNA.removeRow(miRNA.getProbeIndex("hsa-miR-124"));
				
		/*
		 * Write the newly generated miRNA data
		 */
		targetIM.writeBinary("prms/" + dataset + "." + generateString(preds)  + "_collapsedIM.bin");
		// getRandomFoes reads targetIM, so it must run after the collapsed network is assigned.
		// Passing true forces a new estimate and also writes RandFoes.bin.
		NonSymmetricSimilarityMatrix randFoes = getRandomFoes(dataset, preds, true, true);
		randFoes.writeBinary("prms/" + dataset + "." + generateString(preds) + "_collapsedRAND.bin");
		miRNA.writeBinary("prms/" + dataset + "." + generateString(preds) + "_collapsedMIRNA.bin");
		miRNA.writeTabDelimited("prms/" + dataset + "." + generateString(preds) + "_collapsedMIRNA.txt");
	}
	
	/**
	 * Remove modules that do not have a sufficiently large set of predicted targets
	 * @param sm
	 * @param minNumber
	 */
	public void filterByNumberOfTargets(ModuleSet sm, int minNumber)
	{
		// Modules with fewer members carrying "Optimized1" than minNumber are collected first,
		// then removed after the loop.
		AbstractList<Module> toRemove = new ArrayList<Module>();
		for (Module m : sm.getModules())
			if (m.sizeWithProperty("Optimized1") < minNumber)
				toRemove.add(m);
		sm.removeSubsets(toRemove);
	}
}
