package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Tools for analysis of basic relations between datasets, modules and predictions. 
 */
public class MiRNAMatisse extends ScriptBase 
{
	NCBIGeneDB domain = null;
	ExtendedDataMatrix miRNA = null;
	ExtendedDataMatrix mRNA = null;
	
	public void evaluateMiRNATargetCorrelation(ModuleSet sm, MiRNAUtilities.PredictionType[] preds) throws IOException
	{
		ExtendedDataMatrix combinedExp = combineData(mRNA, miRNA);
		for (MiRNAUtilities.PredictionType pred : preds)
		{
			double sumModules = 0;
			int countModules = 0;
			MiRNATargetDB db = MiRNAUtilities.loadTargetsForGenes(pred, domain);
			HashMap <String, Set<String>> seenMap = new HashMap<String, Set<String>>();
			SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(combinedExp, CorrelationType.PEARSON_CORRELATION);
			// count the overall correlation in modules
			for (Module is : sm.getModules())
			{
				// The property value can list several miRNAs joined by ';', and each one is paired
				// with every protein of the module.
				for (String mirs : is.getNodeIdentifiersWithProperty("miRNAs"))
					for (String mir : mirs.split(";"))
						for (String target : is.getNodeIdentifiersWithProperty("Proteins"))
						{
							// A mir-target pair that appears in several modules is counted only
							// once, when it is first seen.
							if (seenMap.containsKey(mir) && seenMap.get(mir).contains(target))
								continue;
							if (db.getSiteInfo(mir, target) == null)
								continue;
							float corr = sca.getCorrelation(mir, target);
							if (Float.isNaN(corr)) continue;
							sumModules += corr;
							++countModules;
							CollectionUtil.addToMultiMap(mir, target, seenMap);
						}
			}
			// With no qualifying pair, countModules is 0 and the average is NaN.
			double avModules = sumModules / countModules;
			System.out.println ("Average correlation mir-target in modules: (" + countModules + " pairs): " + avModules);
			
			Set<String> allMiRNAs = combinedExp.getProbeIdsSet();
			
			// count the overall correlation for all predicted targets
			double sumAll = 0;
			int countAll = 0;
			
			for (String mir : db.getMiRNAs())
			{
				if (!allMiRNAs.contains(mir)) continue;
				for (String target : db.getTargets(mir))
				{
					// The combined matrix holds both mRNA and miRNA rows, so this checks that the
					// target has a profile.
					if (!allMiRNAs.contains(target)) continue;
					float corr = sca.getCorrelation(mir, target);
					sumAll += corr;
					++countAll;
				}
			}
			// The count is 0 when no predicted pair is in the combined matrix, and the average is
			// then NaN.
			double avAll = sumAll / countAll;
			System.out.println ("Average correlation mir-target over all predicted : (" + countAll + " pairs): " + avAll);
		}
	}
	
	public static ExtendedDataMatrix loadLu() throws IOException
	{
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE); 
		ExtendedDataMatrix preLu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		// load the file
		loadDataSimple(getRoot() 
				+ "expression/hsa/miRNA/LuRamaswamy/miRNA.txt",
				preLu, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// get only the hsa miRNAs
		ExtendedDataMatrix lu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		lu.setConditionTitles(preLu.getConditionTitles());
		for (int k = 0; k < preLu.sizeProbes(); ++k)
		{
			// Only the part of the symbol before ':' is kept. Lowercasing happens before the
			// collapse, so ids that differ only in case are averaged into one row.
			String mir = preLu.getSymbol(k).split(":")[0];
			if (mir.substring(0,3).equals("hsa"))
				lu.addRow(mir.toLowerCase(), preLu.getSymbol(k), preLu.getDataRow(k));
		}
		// collapse miRNA duplicates 
		lu = collapsor.collapse(lu, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		// normalize			
		MatrixDataNormalizer mdnLu = new MatrixDataNormalizer(lu);
		mdnLu.normalizePow(2.0);
		// Values are clamped to the range 15 to 30000 before the max/min ratio filter, so very low
		// values cannot inflate the ratio.
		mdnLu.setFloorCeiling(15f, 30000f);
		// config filter
		MatrixDataValuesFilter mdvfLu = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
		// filter!
		lu = mdvfLu.filter(lu);
		return lu;
	}
	
	protected void testCorrelationInOtherStudies(ModuleSet sm) throws IOException
	{
		// standardize what we have
		standardize(miRNA);
		Set<String> splitNames = new HashSet<String>();
		Set<String>	bannedPairs = new HashSet<String>();
		// Names joined by ';' in one probe id share a single data row here, so every pair among
		// them is banned. Their correlation in our own data says nothing about the other datasets.
		for (String mir : miRNA.getProbeIds())
		{
			String[] mirs = mir.split(";");
			for (int i = 0; i < mirs.length; ++i)
				for (int j = i+1; j < mirs.length; ++j)
					bannedPairs.add(getSortedPair(mirs[i], mirs[j]));
			splitNames.addAll(Arrays.asList(mirs));
		}
		
		// Every dataset writes its report to this one file, which is closed only after the last
		// dataset.
		BufferedWriter bwOut = OutputUtilities.openOutput("prms/temp_other.txt");
		
		// bin the pair correlations of our own data
		Set<String> usedMiRNA = miRNA.getProbeIdsSet();
		// These bins come from our own standardized data. Every dataset below is scored against
		// the same bins, so random pairs match the module pairs' correlation distribution in our
		// data.
		Set<String> [] bins = binCorrelations(miRNA, usedMiRNA, null, bannedPairs);

		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE); 
		
		/****************************************************************************************************
		 * Lu
		 ****************************************************************************************************/
		ExtendedDataMatrix lu = loadLu();
		// Each dataset is standardized after filtering and before comparison, so the dot-product
		// correlation is taken on standardized profiles as in our own data.
		standardize(lu);
		analyzeConsistencyWithDataset("Lu", lu, sm, bins, bwOut, splitNames, bannedPairs);
				
		/****************************************************************************************************
		 * Zhang
		 ****************************************************************************************************/
		// first parse probe to mir data
		String [][] ZhangTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/Zhang09/GPL7722.txt", false);
		Map <String, String> zhangProbe2Mir = new HashMap<String, String>();
		for (String [] row : ZhangTable)
			if (row.length >= 2)
				for (String mat : row[1].split("/"))
				{
					mat = mat.trim();
					if (mat.length() >= 3 && mat.substring(0, 3).equals("hsa")) 
					{
						// A probe may list several names separated by '/'. The last one starting
						// with "hsa" overwrites the earlier ones.
						zhangProbe2Mir.put(row[0], mat);
					}
				}
		ExtendedDataMatrix preZhang = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// load the file
		loadDataSimple(getRoot() + "expression/hsa/miRNA/Zhang09/GSE15250.txt",
				preZhang, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// get only the hsa miRNAs
		ExtendedDataMatrix zhang = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		zhang.setConditionTitles(preZhang.getConditionTitles());
		for (int k = 0; k < preZhang.sizeProbes(); ++k)
		{
			String mir = zhangProbe2Mir.get(preZhang.getProbeId(k));
			// A probe with no mapping gives null and is dropped.
			if (mir != null && mir.length() >= 3 && mir.substring(0,3).equals("hsa"))
				zhang.addRow(mir.toLowerCase(), preZhang.getSymbol(k), preZhang.getDataRow(k));
		}
		// collapse miRNA duplicates 
		zhang = collapsor.collapse(zhang, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		// config filter
		MatrixDataValuesFilter mdvfZhang = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, 0.5f);
		// filter!
		zhang = mdvfZhang.filter(zhang);
		standardize(zhang);
		analyzeConsistencyWithDataset("Zhang09", zhang, sm, bins, bwOut, splitNames, bannedPairs);

		/****************************************************************************************************
		 * NCI60
		 ****************************************************************************************************/
		ExtendedDataMatrix nci60 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/NCI60/NCI60_collapsed.txt",
				nci60, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// normalize			
		MatrixDataNormalizer mdnNCI60 = new MatrixDataNormalizer(nci60);
		mdnNCI60.setFloorCeiling(15f, 30000f);
		// config filter
		MatrixDataValuesFilter mdvfNCI60 = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
		// filter!
		nci60 = mdvfNCI60.filter(nci60);
		standardize(nci60);
		analyzeConsistencyWithDataset("NCI60", nci60, sm, bins, bwOut, splitNames, bannedPairs);

		/****************************************************************************************************
		 * Landgraf
		 ****************************************************************************************************/
		ExtendedDataMatrix landgrapg = MiRNAUtilities.loadmiRNAExpFile(getRoot() + "expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt",
				0, 0f, false, true); 
		landgrapg.setName("Landgraph07 - standardized");
		// normalize	
		standardize(landgrapg);
		analyzeConsistencyWithDataset("Landgraf", landgrapg, sm, bins, bwOut, splitNames, bannedPairs);
		
		/****************************************************************************************************
		 * Tissue ABI
		 ****************************************************************************************************/
		ExtendedDataMatrix tissueData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt",
				tissueData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// normalize			
		standardize(tissueData);
		analyzeConsistencyWithDataset("Tissue ABI", tissueData, sm, bins, bwOut, splitNames, bannedPairs);		
		
		/****************************************************************************************************
		 * Guo Earlier
		 ****************************************************************************************************/
		ExtendedDataMatrix guoRaw = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Guo08");
		loadDataSimple(getRoot() + "expression/hsa/miRNA/Guo/GSE6188.1.txt",
				guoRaw, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// first parse probe to mir data
		ExtendedDataMatrix guo = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Guo08");
		String [][] guoTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/Guo/GPL4508.txt", false);
		Map <String, String> guoProbe2Mir = new HashMap<String, String>();
		// Rows with fewer than five columns are skipped. Column 4 holds the miRNA name, lowercased
		// to match the other datasets.
		for (String [] row : guoTable)
			if (row.length >= 5)
				guoProbe2Mir.put(row[0], row[4].toLowerCase());
		guo.setConditionTitles(guoRaw.getConditionTitles());
		// collect the miRNAs
		for (int k = 0; k < guoRaw.sizeProbes(); ++k)
		{
			String mir = guoProbe2Mir.get(guoRaw.getProbeId(k));
			// Besides the "hsa" prefix, names must be longer than five characters.
			if (mir != null && mir.length() > 5 && mir.substring(0,3).equals("hsa"))
				guo.addRow(mir, mir, guoRaw.getDataRow(k));
		}
		guo = collapsor.collapse(guo, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		MatrixDataValuesFilter mdvfGuo = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2f, 3);
		MatrixDataNormalizer mdnGuo = new MatrixDataNormalizer(guo);
		// The 30 to 30000 clamp is applied before filtering, so the ratio filter sees the clamped
		// values.
		mdnGuo.setFloorCeiling(30f, 30000f);
		guo = mdvfGuo.filter(guo);
		standardize(guo);
		analyzeConsistencyWithDataset("Guo et al.", guo, sm, bins, bwOut, splitNames, bannedPairs);
		
		/****************************************************************************************************
		 * He Earlier
		 ****************************************************************************************************/
		ExtendedDataMatrix heRaw = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "He05");
		loadDataSimple(getRoot() + "expression/hsa/miRNA/He05/GSE2399.txt",
				heRaw, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix he = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "He05");
		String [][] heTable = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/He05/GPL1899.txt", false);
		Map <String, String> heProbe2Mir = new HashMap<String, String>();
		for (String [] row : heTable)
			if (row.length >= 2)
				heProbe2Mir.put(row[0], row[1].toLowerCase());
		he.setConditionTitles(heRaw.getConditionTitles());
		// collect the miRNAs
		for (int k = 0; k < heRaw.sizeProbes(); ++k)
		{
			String mir = heProbe2Mir.get(heRaw.getProbeId(k));
			he.addRow(mir, mir, heRaw.getDataRow(k));
		}
		he = collapsor.collapse(he, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		standardize(he);
		analyzeConsistencyWithDataset("He et al.", he, sm, bins, bwOut, splitNames, bannedPairs);
		
		bwOut.close();
	}
	
	protected Set<String> [] binCorrelations(ExtendedDataMatrix data, 
				Collection<String> usedMiRNA, BufferedWriter bwOut, Set<String> bannedPairs) throws IOException	
	{
		int binCount = 20;
		// With 20 bins the step is 1 / 10 = 0.1.
		float step = 1.0f / (binCount / 2);
		
		// get correlation of all existing data
		Set<String> [] bins = new Set[binCount];
		for (int i = 0; i < bins.length; ++i)
			bins [i] = new HashSet<String>();
		// The dot product serves as the correlation here, as in calculateAveragePairCorrelation.
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data, CorrelationType.DOT_PRODUCT);
		// now assign correlations to bins
		ArrayList<String> mList = new ArrayList<String>(usedMiRNA);
		for (int i = 0; i < mList.size(); ++i)
			for (int j = i+1; j < mList.size(); ++j)
			{
				String pair = getSortedPair(mList.get(i), mList.get(j));
				if (bannedPairs.contains(pair)) continue;
				
				float corr = sca.getCorrelation(mList.get(i), mList.get(j));
				if (Float.isNaN(corr)) continue;
				// Bins are 0.1 wide and cover -1 to 1, with bin 10 starting at 0. For example,
				// corr 0.35 gives 10 + 3.5 = 13.5, which truncates to bin 13, the range 0.3 to
				// 0.4. A corr below -1 would give a negative index, so values must stay at or
				// above -1.
				int bin = (int) (binCount / 2 + corr / step);
				// A corr of exactly 1 gives index 20, one past the end, so it is folded into the
				// top bin.
				if (bin > bins.length - 1) bin = bins.length - 1;
				bins[bin].add(pair); 
			}
		
		for (int i = 0; i < bins.length; ++i)
		{
			// Labels run from -1 + 0.1 * i to -1 + 0.1 * (i + 1), matching the index formula
			// above.
			float from = -1f + i * step;
			float to = -1f + step + i * step;
			if (bwOut != null)
				bwOut.write("\"" + from + " - " + to + "\"\t" + bins[i].size() + "\n");
		}
		return bins;
	}
	
	protected void analyzeConsistencyWithDataset(String name, ExtendedDataMatrix data, ModuleSet sm, Set<String>[] bins, BufferedWriter bwOut,
			Set<String> splitNames, Set<String> bannedPairs) throws IOException
	{
		bwOut.write("Our dataset has " + splitNames.size() + " mirs\n");
		bwOut.write(name + " dataset has " + data.sizeProbes() + " mirs in " + data.sizeConditions() + " conditions\n");
		// The common set holds the split names that have a row in this dataset.
		Set<String> common = CollectionUtil.getOverlap(splitNames, data.getProbeIds());
		bwOut.write("Mirs in common with " + name +": " + common.size() + "\n");
		bwOut.write("Missing in " + name + ": " + new TreeSet<String>(CollectionUtil.getSubtraction(splitNames, data.getProbeIds())).toString() + "\n");
		bwOut.write("Missing in combined: " + new TreeSet<String>(CollectionUtil.getSubtraction(data.getProbeIds(), splitNames)).toString() + "\n");
		
		// now examine the module-defined pairs
		Set<String> modulePairs = new TreeSet<String>();
		for (Module is : sm.getModules())
		{
			if (is.getTitle().equals("9"))
			{
				int i = 1;
			}
			// collect all miRNAs
			Set<String> isMirs = new TreeSet<String>();
			// Node ids starting with "hsa" are miRNA nodes, and one id may hold several names
			// joined by ';'.
			for (String id : is.getNodeIdentifiers())
				if (id.length() >= 4 && id.substring(0, 3).equals("hsa"))
					for (String mir : id.split(";"))
						isMirs.add(mir.trim());
			// Only miRNAs present in both our data and this dataset form pairs, so every module
			// pair can be correlated in this dataset.
			ArrayList<String> l = new ArrayList<String> (CollectionUtil.getOverlap(common, isMirs));
			
			// now collet all pairs
			for (int i = 0; i < l.size(); ++i)
				for (int j = i+1; j < l.size(); ++j)
				{
					modulePairs.add(getSortedPair(l.get(i), l.get(j)));
				}
		}
		
		// now, let's compare the average correlations with other pairs
		Set<String> allPairs = new HashSet<String>();		
		ArrayList<String> mirList = new ArrayList<String>(common);
		for (int i = 0; i < mirList.size(); ++i)
			for (int j = i+1; j < mirList.size(); ++j)
			{
				String pair = getSortedPair(mirList.get(i), mirList.get(j));
				allPairs.add(pair);
			}
		
		
		// first - remove all pairs that we should not be looking at
		Set<String> commonBannedPairs = CollectionUtil.getOverlap(bannedPairs, allPairs);
		modulePairs.removeAll(commonBannedPairs);
		allPairs.removeAll(bannedPairs);
		// Other pairs exclude both module pairs and banned pairs, so random draws never include a
		// pair that is being tested.
		Set<String> otherPairs = CollectionUtil.getSubtraction(allPairs, modulePairs);
		
		bwOut.write(commonBannedPairs.size()+" banned pairs\n");
		
		float [] statModulePairs = calculateAveragePairCorrelation(data, modulePairs);
		bwOut.write(modulePairs.size() + " useful module pairs:" + statModulePairs[0] + " +-" + statModulePairs[1] + "\t" + 
				modulePairs.toString() + "\n");
		float [] statOtherPairs = calculateAveragePairCorrelation(data, otherPairs);
		bwOut.write(otherPairs.size() + " other pairs: " + statOtherPairs[0] + "+-" + statOtherPairs[1] + "\n");
		
		
		// The null distribution has 1000 random samples.
		int randIters = 1000;
		// now for each bin - calculate how many pairs from the actual modules are there
		int [] actualCounts = new int[bins.length];
		// Counts how many module pairs fall in each correlation bin of our own data.
		for (int i = 0; i < bins.length; ++i)
			actualCounts[i] = CollectionUtil.sizeOverlap(modulePairs, bins[i]);
		
		float [] randAvs = new float[randIters];
		for (int randIter = 0; randIter < randIters; ++randIter)
		{
			// from the other pairs, draw as many as appear in the real modules
			Set<String> randSample = new HashSet<String>();
			// For each bin, draw as many non-module pairs as there are module pairs in that bin.
			// This keeps the null sample's distribution of our-data correlation the same as the
			// modules'.
			for (int i = 0; i < actualCounts.length; ++i)
			{
				Set<String> binRel = CollectionUtil.getOverlap(otherPairs, bins[i]);
				// When a bin has too few candidates, all of them are taken. The random sample then
				// has fewer pairs than the module set.
				if (binRel.size() <= actualCounts[i] && actualCounts[i] > 0)
				{
					System.err.println("Not enough pairs in bin " + i);
					randSample.addAll(binRel);
				}
				else 
				{
					randSample.addAll(RandomSampler.drawSubset(binRel, actualCounts[i]));
				}
			}
			// now - calculate the averages
			randAvs[randIter] = calculateAveragePairCorrelation(data, randSample)[0];
		}
		// now, calculate the probability of reaching the actual
		float p = StatUtils.calculateEmpiricPval(statModulePairs[0], randAvs, randIters, 1);
		bwOut.write("Expected average: " + VecCalc.average(randAvs) + "+-" + VecCalc.calcStd(randAvs) +
				" (p=" + p + ")\n");
	}

	protected float [] calculateAveragePairCorrelation(ExtendedDataMatrix data, Collection<String> pairs)
	{
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data, CorrelationType.DOT_PRODUCT);
		float modulePairSum = 0, modulePairSum2 = 0;
		int modulePairCount = 0;
		// now calculate the average and std-dev for the pairs
		for (String myPair : pairs)
		{
			// Pair keys are split on '|', so each key from getSortedPair must hold exactly one '|'
			// between the two names.
			String [] pair = myPair.split("\\|");
			float corr = sca.getSimilarity(pair[0], pair[1]);
			if (Float.isNaN(corr)) continue;
			modulePairSum += corr;
			modulePairSum2 += corr * corr;
			modulePairCount++;
		}
		float av = modulePairSum / modulePairCount;
		// This is the mean of the squares minus the squared mean. For correlations 0.2 and 0.4: av
		// = 0.3, 0.2/2 - 0.09 = 0.01. With no usable pairs both values are 0/0, which is NaN.
		float std = modulePairSum2 / modulePairCount - av * av;
		return new float[] { av, std };
	}

}
