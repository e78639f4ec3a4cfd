/*
 * Gathers per-probe disease statistics from several expression studies and turns them into gene
 * modules and attributes for a shared interaction map. Load methods fill the shared study map and
 * the expression matrices, and most analysis methods read that state afterwards, so loading has to
 * come first. Each analysis adds named modules to a caller's ModuleSet, translating probe ids to
 * gene ids through a translator and registering them with the interaction map. Several methods
 * also use per-tissue averages from the tissue atlas matrix, which loadsuData fills and replaces
 * on each call.
 */
package scripts.HD;

import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.deconvolute.SimpleSADeconvolutor;
import edu.mitetix.compbio.expression.ds.ComparativeAnalysisResults;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.IDTranslator;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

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
import java.util.TreeMap;

import scripts.ScriptBase;

public class HumanMetaAnalysis extends ScriptBase
{
	/**
	 * Study results keyed by study name; because it is a TreeMap, every loop over the studies runs
	 * in name order, which fixes the column order in generateCombinedFile and the row order of the
	 * rank table in analyzeCommonTopGenes.
	 */
	Map<String, ComparativeAnalysisResults> _studies = new TreeMap<String, ComparativeAnalysisResults>();
	/**
	 * Probe-to-gene translator used by most methods, including loadCrohn and loadsuData, so it
	 * must be set before they run.
	 */
	PreloadIDTranslator trans;
	PreloadIDTranslator transAlzBlood;
	PreloadIDTranslator trans95;
	Species species;
	NCBIGeneDB domain;
	InteractionMap im;
	ExtendedDataMatrix expData;
	ExtendedDataMatrix su;
	/**
	 * Matrices left null until their loader runs; loadHodges06, loadCrohn and loadAgingBrain skip
	 * reloading once theirs is non-null.
	 */
	ExtendedDataMatrix hodges = null;
	ExtendedDataMatrix crohn = null;
	ExtendedDataMatrix boroveki = null;
	ExtendedDataMatrix strand = null;
	ExtendedDataMatrix agingBrain = null;
	ExtendedDataMatrix immuneSubtypes = null;
	AttribsManager attribsManager = new AttribsManager();
	MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
	/**
	 * Column indices into the su atlas matrix that are averaged to give one expression value per
	 * probe for each tissue.
	 */
	int[] muscleTissues = {120, 121, 122, 123};
	int[] bloodTissues = {68, 69};
	int[] caudateTissues = {28, 29};
	int[] cerebellumTissues = {2, 3, 30, 31};
	int[] prefrontalCortexTissues = {18, 19};
	int[] borovekiNormalTissues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

	public HumanMetaAnalysis()
	{
	}

	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method initHumanAnnotations(GeneDB) in the type ScriptBase is not applicable for the arguments (Set<String>, NCBIGeneDB)\n");
	}

	/**
	 * Returns every probe whose mapped gene is in ids by scanning the whole probe-to-gene map, so
	 * a gene with three probes yields all three, and genes absent from the map add nothing.
	 */
	public Set<String> getProbesForGenes(Collection<String> ids)
	{
		Set<String> idSet = new HashSet<String>(ids);
		Set<String> outSet = new HashSet<String>();
		Map<String, String> conv = trans.getMapping();
		for (String probe : conv.keySet())
		{
			String geneid = conv.get(probe);
			if (idSet.contains(geneid)) outSet.add(probe);
		}
		return outSet;
	}

	/**
	 * Adds one module per loaded study holding the probes that getSignficant returns under
	 * threshold thres, with the threshold in the module name so calls with different thresholds do
	 * not collide.
	 */
	public void identifyGoodSeparators(ModuleSet sm, float thres)
	{
		for (ComparativeAnalysisResults study : _studies.values())
		{
			Set<String> good = study.getSignficant(1.0F, MultipleTestingCorrection.NO_CORRECTION, 0, 1.0F, thres);
			sm.addModule(new Module("Seprators " + thres + " " + study.getName(), im, im
					.getOrAddInteractors(trans.translate(good).values()), "Boroveki05", good));
		}
	}

	/**
	 * Loads the study statistics under the key "Boroveki05", which the separability and module
	 * code looks up later, then reads the matching expression matrix.
	 */
	public void loadBoroveki() throws IOException
	{
		ComparativeAnalysisResults study = new ComparativeAnalysisResults("Boroveki05");
		study
				.readTabDelimited(
						"E:/MetaRegMove/moredata/HD/Krainc_affy_ts.txt", 4, 5, 6, 7, false);
		_studies.put(study.getName(), study);

		boroveki = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Boroveki05");
		readData("E:/MetaRegMove/moredata/HD/Krainc_HG-U133.bin", boroveki);
	}

	/**
	 * Builds candidate modules from probes whose averaged atlas expression is above 750. Only
	 * probes that pass the blood average can enter the four Hodges/Strand candidate sets, so a
	 * probe significant in a study but averaging 700 in blood is dropped. Requires loadsuData to
	 * have run so su is set.
	 */
	public void identifyGoodBorovekiSeparators(ModuleSet sm, Set<String> sigUpHodges,
			Set<String> sigDownHodges, Set<String> sigUpStrand, Set<String> sigDownStrand)
	{
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(su);
		float[] bloodAverage = mda.getAverageColumn(bloodTissues);
		float[] caudateAverage = mda.getAverageColumn(caudateTissues);
		float[] cerebellumAverage = mda.getAverageColumn(cerebellumTissues);
		float[] cortexAverage = mda.getAverageColumn(prefrontalCortexTissues);
		float[] muscleAverage = mda.getAverageColumn(muscleTissues);
		float thres = 750F;
		Set<String> goodHodgesUp = new HashSet<String>();
		Set<String> goodHodgesDown = new HashSet<String>();
		Set<String> goodStrandUp = new HashSet<String>();
		Set<String> goodStrandDown = new HashSet<String>();
		Set<String> highBlood = new HashSet<String>();
		Set<String> highCaudate = new HashSet<String>();
		Set<String> highCerebellum = new HashSet<String>();
		Set<String> highCortex = new HashSet<String>();
		Set<String> highMuscle = new HashSet<String>();
		for (String geneid : su.getProbeIds())
		{
			// The probe id comes from su and its position is found with su.getProbeIndex, so each
			// average array must follow su's row order, which it does because all five come from
			// the same analyzer.
			if (bloodAverage[su.getProbeIndex(geneid)] > thres)
			{
				highBlood.add(geneid);
				if (sigUpHodges.contains(geneid)) goodHodgesUp.add(geneid);
				if (sigDownHodges.contains(geneid)) goodHodgesDown.add(geneid);
				if (sigUpStrand.contains(geneid)) goodStrandUp.add(geneid);
				if (sigDownStrand.contains(geneid)) goodStrandDown.add(geneid);
			}
			if (caudateAverage[su.getProbeIndex(geneid)] > thres) highCaudate.add(geneid);
			if (muscleAverage[su.getProbeIndex(geneid)] > thres) highMuscle.add(geneid);
			if (cerebellumAverage[su.getProbeIndex(geneid)] > thres) highCerebellum.add(geneid);
			if (cortexAverage[su.getProbeIndex(geneid)] > thres) highCortex.add(geneid);
		}
		sm.addModule(new Module("Potential Hodges up", im, im.getOrAddInteractors(trans
				.translate(goodHodgesUp).values()), "Boroveki05", goodHodgesUp));
		sm.addModule(new Module("Potential Hodges down", im, im.getOrAddInteractors(trans
				.translate(goodHodgesDown).values()), "Boroveki05", goodHodgesDown));
		sm.addModule(new Module("Potential Strand up", im, im.getOrAddInteractors(trans
				.translate(goodStrandUp).values()), "Boroveki05", goodStrandUp));
		sm.addModule(new Module("Potential Strand down", im, im.getOrAddInteractors(trans
				.translate(goodStrandDown).values()), "Boroveki05", goodStrandDown));
		sm.addModule(new Module("High blood", im, im.getOrAddInteractors(trans.translate(
				highBlood).values()), "Boroveki05", highBlood));
		sm.addModule(new Module("High caudate", im, im.getOrAddInteractors(trans.translate(
				highCaudate).values()), "Boroveki05", highCaudate));
		sm.addModule(new Module("High cerebellum", im, im.getOrAddInteractors(trans
				.translate(highCerebellum).values()), "Boroveki05", highCerebellum));
		sm.addModule(new Module("High cortex", im, im.getOrAddInteractors(trans.translate(
				highCortex).values()), "Boroveki05", highCortex));
		sm.addModule(new Module("High muscle", im, im.getOrAddInteractors(trans.translate(
				highMuscle).values()), "Boroveki05", highMuscle));
	}

	/**
	 * Requires the Boroveki05, StrandMuscle05, the three Hodges06 and Crohn studies and the
	 * boroveki, strand, hodges and crohn matrices to be loaded; a missing key makes _studies.get
	 * return null and the chained call fails.
	 */
	public void analyzeSeparabilities(ModuleSet sm)
	{
		boroveki.obtainSymbols(trans.getMapping());
		Map<String, Float> borovekiProbeSepMap = _studies.get("Boroveki05").getSeperabilities();
		Map<String, Float> strandProbeSepMap = _studies.get("StrandMuscle05")
				.getSeperabilities();
		Map<String, Float> caudateProbeSepMap = _studies.get("Hodges06Caudate")
				.getSeperabilities();
		Map<String, Float> cerebellumProbeSepMap = _studies.get("Hodges06Cerebellum")
				.getSeperabilities();
		Map<String, Float> cortexProbeSepMap = _studies.get("Hodges06Cortex")
				.getSeperabilities();
		Map<String, Float> crohnProbeSepMap = _studies.get("Crohn").getSeperabilities();

		AverageEvaluator borovekiAvEval = new AverageEvaluator(borovekiProbeSepMap);
		AverageEvaluator strandAvEval = new AverageEvaluator(strandProbeSepMap);
		AverageEvaluator caudateAvEval = new AverageEvaluator(caudateProbeSepMap);
		AverageEvaluator cerebellumAvEval = new AverageEvaluator(cerebellumProbeSepMap);
		AverageEvaluator cortexAvEval = new AverageEvaluator(cortexProbeSepMap);
		AverageEvaluator crohnAvEval = new AverageEvaluator(crohnProbeSepMap);

		// Each module is scored by averaging each study's per-probe separability over the probes
		// it registered under "Boroveki05"; modules that have no probe set under that key are left
		// without these attributes.
		for (Module module : sm.getModules())
		{
			Set<String> genes = module.getProbeIds("Boroveki05");
			if (genes != null)
			{
				module.setAttribute("Boroveki separability", borovekiAvEval.evaluate(genes));
				module.setAttribute("Strand separability", strandAvEval.evaluate(genes));
				module.setAttribute("Caudate separability", caudateAvEval.evaluate(genes));
				module.setAttribute("Cerebellum separability", cerebellumAvEval.evaluate(genes));
				module.setAttribute("Cortex separability", cortexAvEval.evaluate(genes));
				module.setAttribute("Crohn separability", crohnAvEval.evaluate(genes));
			}
		}

		sm.addSupportedAttribute("Boroveki separability");
		sm.addSupportedAttribute("Strand separability");
		sm.addSupportedAttribute("Caudate separability");
		sm.addSupportedAttribute("Cerebellum separability");
		sm.addSupportedAttribute("Cortex separability");
		sm.addSupportedAttribute("Crohn separability");

		// Log transform then standardize each matrix before the separability column is added, so
		// that column keeps its raw values and is not rescaled with the expression data.
		logTransform(boroveki);
		standardize(boroveki);
		logTransform(strand);
		standardize(strand);
		logTransform(hodges);
		standardize(hodges);
		logTransform(crohn);
		standardize(crohn);

		boroveki.addCondition("Boroveki Seperability", "Seperability", _studies.get(
				"Boroveki05").getSeperabilities(boroveki.getProbeIds()));
		strand.addCondition("Strand Seperability", "Seperability", _studies
				.get("StrandMuscle05").getSeperabilities(strand.getProbeIds()));
		hodges.addCondition("Caudate Seperability", "Seperability", _studies
				.get("Hodges06Caudate").getSeperabilities(hodges.getProbeIds()));
		hodges.addCondition("Cerebellum Seperability", "Seperability", _studies
				.get("Hodges06Cerebellum").getSeperabilities(hodges.getProbeIds()));
		hodges.addCondition("Cortex Seperability", "Seperability", _studies
				.get("Hodges06Cortex").getSeperabilities(hodges.getProbeIds()));
		crohn.addCondition("Crohn Seperability", "Seperability", _studies
				.get("Crohn").getSeperabilities(crohn.getProbeIds()));

		SimpleAttribSet borovekiAttrib = new SimpleAttribSet("Boroveki seperability");
		SimpleAttribSet strandAttrib = new SimpleAttribSet("Strand seperability");
		SimpleAttribSet caudateAttrib = new SimpleAttribSet("Caudate separability");
		SimpleAttribSet cerebellumAttrib = new SimpleAttribSet("Cerebellum separability");
		SimpleAttribSet cortexAttrib = new SimpleAttribSet("Cortex separability");
		SimpleAttribSet crohnAttrib = new SimpleAttribSet("Crohn separability");

		// Inverts the probe-to-gene map into gene-to-probes, so each gene's attribute is the
		// average separability of all its probes; a gene with probes scoring 0.2 and 0.6 would get
		// 0.4 if the evaluator takes the plain mean.
		Map<String, Set<String>> revertMap = TranslationUtilities.revertMap(trans
				.getMapping());
		for (String id : revertMap.keySet())
		{
			borovekiAttrib.setAttrib(id, borovekiAvEval.evaluate(revertMap.get(id)));
			strandAttrib.setAttrib(id, strandAvEval.evaluate(revertMap.get(id)));
			caudateAttrib.setAttrib(id, caudateAvEval.evaluate(revertMap.get(id)));
			cerebellumAttrib.setAttrib(id, cerebellumAvEval.evaluate(revertMap.get(id)));
			cortexAttrib.setAttrib(id, cortexAvEval.evaluate(revertMap.get(id)));
			crohnAttrib.setAttrib(id, crohnAvEval.evaluate(revertMap.get(id)));
		}
		attribsManager.addAttribSet(borovekiAttrib);
		attribsManager.addAttribSet(strandAttrib);
		attribsManager.addAttribSet(caudateAttrib);
		attribsManager.addAttribSet(cerebellumAttrib);
		attribsManager.addAttribSet(cortexAttrib);
		attribsManager.addAttribSet(crohnAttrib);
	}

	/**
	 * Scores each module by the average pairwise dot-product similarity of its "Boroveki05" probes
	 * in data, storing it under the matrix name plus " coexpression"; modules with no such probe
	 * set are skipped.
	 */
	public void analyzeCoexpression(ModuleSet sm, ExtendedDataMatrix data)
	{
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(data,
				CorrelationType.DOT_PRODUCT);
		String attrib = data.getName() + " coexpression";
		for (Module module : sm.getModules())
		{
			Set<String> probes = module.getProbeIds("Boroveki05");
			if (probes == null) continue;
			module.setAttribute(attrib, ca.getAverageSimilarity(probes));
		}
		sm.addSupportedAttribute(attrib);
	}

	/**
	 * Intersects the ids below pval in the Boroveki05, StrandMuscle05 and Hodges06Caudate studies
	 * only; any of the three not being loaded makes the lookup fail.
	 */
	public Set<String> getCommonIdsBelowPValue(float pval)
	{
		Set<String> outSet = _studies.get("Boroveki05").getIdsBelowPValue(pval);
		outSet.retainAll(_studies.get("StrandMuscle05").getIdsBelowPValue(pval));
		outSet.retainAll(_studies.get("Hodges06Caudate").getIdsBelowPValue(pval));
		return outSet;
	}

	/**
	 * Trims every loaded study in place, so getCommonIds, the rank and unidirectional analyses and
	 * generateCombinedFile all see the reduced id sets afterwards.
	 */
	public void retainBelowPvalue(float thres)
	{
		for (ComparativeAnalysisResults study : _studies.values())
			study.retainBelowPValue(thres);
	}

	/**
	 * Compares each unordered pair of studies once (j starts at i + 1), so 6 loaded studies give
	 * 15 comparisons, each followed by a blank output line.
	 */
	public void checkCorrelations()
	{
		ArrayList<String> studyNames = new ArrayList<String>(_studies.keySet());
		for (int i = 0; i < _studies.size(); ++i)
		{
			ComparativeAnalysisResults study1 = _studies.get(studyNames.get(i));
			for (int j = i + 1; j < _studies.size(); ++j)
			{
				ComparativeAnalysisResults study2 = _studies.get(studyNames.get(j));
				study1.compareWithOther(study2);
				System.out.println();
			}
		}
	}

	/**
	 * Counts, for each id, the studies whose score passes minScore in direction dir and keeps ids
	 * reaching minStudies. With dir 1, minScore 0.5 and scores {0.7, -0.2, 0.9}, two studies
	 * count. With dir 0 no study ever counts, so only minStudies of 0 or less keeps anything.
	 */
	public Set<String> getUniDirectionalGenes(AbstractList<String> commonIds, int minStudies,
			int dir, float minScore)
	{
		HashSet<String> outSet = new HashSet<String>();
		for (String id : commonIds)
		{
			int goodConds = 0;
			for (ComparativeAnalysisResults study : _studies.values())
			{
				float score = study.getScore(id);
				// && binds tighter than ||, so this reads as (dir > 0 and score above minScore) or
				// (dir < 0 and score below -minScore).
				if (dir > 0 && score > minScore || dir < 0 && score < -minScore) ++goodConds;
			}
			if (goodConds >= minStudies) outSet.add(id);
		}
		return outSet;
	}

	/**
	 * Each gene is judged by its weakest position across its numStudies best studies. ranks[k][i]
	 * is where commonIds[i] falls in study k's sorted scores. Without reverse, the minimum of those
	 * positions is kept and ids are taken from the top of that ordering, so a gene qualifies only if
	 * it sits high in numStudies studies. With reverse, the maximum is kept and ids are taken from
	 * the bottom. For example, positions {90, 95, 80} give 80 when numStudies is 3.
	 */
	public Set<String> getCommonTopGenes(AbstractList<String> commonIds, int[][] ranks,
			int numGenes, int numStudies, boolean reverse)
	{
		int k = 0;
		System.out.println("Looking for common");
		Set<String>[] reachedGenes = new Set[_studies.size()];
		for (k = 0; k < reachedGenes.length; ++k)
			reachedGenes[k] = new HashSet<String>();
		int[] minRanks = new int[commonIds.size()];
		for (int i = 0; i < commonIds.size(); ++i)
		{
			// Gathers this gene's position in every study, one per row of ranks, and sorts them so
			// a single index picks the chosen order statistic.
			float[] geneRanks = new float[ranks.length];
			for (k = 0; k < geneRanks.length; ++k)
				geneRanks[k] = ranks[k][i];
			Arrays.sort(geneRanks);
			if (reverse)
				minRanks[i] = (int) geneRanks[numStudies - 1];
			else
				minRanks[i] = (int) geneRanks[geneRanks.length - numStudies];
		}
		HashSet<String> outSet = new HashSet<String>();
		// Orders genes by the chosen position and walks that order from one end, adding ids until
		// the set grows past numGenes.
		int[] minRanksRanks = VecCalc.sortWithRanks(minRanks);
		for (int j = 0; j < minRanks.length; ++j)
		{
			if (reverse)
				outSet.add(commonIds.get(minRanksRanks[j]));
			else
				outSet.add(commonIds.get(minRanksRanks[minRanksRanks.length - 1 - j]));
			if (outSet.size() > numGenes) break;
		}
		return outSet;
	}

	/**
	 * Builds a study-by-gene table of positions over the ids shared by all studies, then extracts
	 * genes ranked high or low in all studies or in all but one.
	 */
	public void analyzeCommonTopGenes(ModuleSet sm, IDTranslator trans)
	{
		int[][] ranks = new int[_studies.size()][];
		int k = 0;
		AbstractList<String> commonIds = new ArrayList<String>(getCommonIds());
		for (ComparativeAnalysisResults study : _studies.values())
		{
			System.out.println("Sorting " + study.getName());
			float[] scores = study.getScores(commonIds);
			// sortWithRanks gives, for each sorted position i, the index of the item found there;
			// writing i back at that index inverts it, so ranks[k][g] is the position of
			// commonIds[g] in study k.
			int[] geneRanks = VecCalc.sortWithRanks(scores);
			ranks[k] = new int[geneRanks.length];
			for (int i = 0; i < geneRanks.length; ++i)
				ranks[k][geneRanks[i]] = i;
			++k;
		}
		System.out.println("Identiying common top accross all conditions");
		// numStudies equal to the study count makes the kept value each gene's worst position; one
		// less ignores each gene's single weakest study.
		Set<String> topAll = getCommonTopGenes(commonIds, ranks, 50, _studies.size(), false);
		Set<String> topAllTrans = new HashSet<String>(trans.translate(topAll).values());
		sm.addModule(new Module("Top genes in all", im, im.getOrAddInteractors(topAllTrans)));
		System.out.println("Identiying common top accross all conditions");
		Set<String> top6 = getCommonTopGenes(commonIds, ranks, 50, _studies.size() - 1, false);
		Set<String> top6Trans = new HashSet<String>(trans.translate(top6).values());
		sm.addModule(new Module("Top genes in 6", im, im.getOrAddInteractors(top6Trans)));
		Set<String> bottomAll = getCommonTopGenes(commonIds, ranks, 50, _studies.size(), true);
		Set<String> bottomAllTrans = new HashSet<String>(trans.translate(bottomAll)
				.values());
		sm
				.addModule(new Module("Bottom genes in all", im, im
						.getOrAddInteractors(bottomAllTrans)));
		System.out.println("Identiying common top accross all conditions");
		Set<String> bottom6 = getCommonTopGenes(commonIds, ranks, 50, _studies.size() - 1,
				true);
		Set<String> bottom6Trans = new HashSet<String>(trans.translate(bottom6).values());
		sm.addModule(new Module("Bottom genes in 6", im, im.getOrAddInteractors(bottom6Trans)));
	}

	/**
	 * Adds four modules of genes scoring beyond 0.5 in the same direction in all studies, or in
	 * all but one, across ids shared by every study.
	 */
	public void analyzeUniDirectionalGenes(ModuleSet sm, IDTranslator trans)
	{
		AbstractList<String> commonIds = new ArrayList<String>(getCommonIds());
		System.out.println("Identiying unidirectional genes");
		sm.addModule(new Module("Genes up in all", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(getUniDirectionalGenes(commonIds,
						_studies.size(), 1, 0.5F)).values()))));
		sm.addModule(new Module("Genes down in all", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(getUniDirectionalGenes(commonIds,
						_studies.size(), -1, 0.5F)).values()))));
		sm.addModule(new Module("Genes up in 6", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(getUniDirectionalGenes(commonIds,
						_studies.size() - 1, 1, 0.5F)).values()))));
		sm.addModule(new Module("Genes down in 6", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(getUniDirectionalGenes(commonIds,
						_studies.size() - 1, -1, 0.5F)).values()))));
	}

	/**
	 * Splits the significant sets of three study groups: the "Only" modules hold ids significant
	 * in one group and direction but in neither other group in that direction, and the "Major
	 * Common" modules hold ids significant in all three. For example, an id up in Boroveki and
	 * Strand but not Hodges lands in neither kind of module.
	 */
	public void analyzeMajorCommonGenes(ModuleSet sm, IDTranslator trans,
			Set<String> sigBorovekiUp, Set<String> sigBorovekiDown, Set<String> sigStrandUp,
			Set<String> sigStrandDown, Set<String> sigHodgesUp, Set<String> sigHodgesDown)
	{
		Set<String> onlyBorovekiUp = CollectionUtil.getSubtraction(sigBorovekiUp, CollectionUtil
				.getUnion(sigHodgesUp, sigStrandUp));
		Set<String> onlyBorovekiDown = CollectionUtil.getSubtraction(sigBorovekiDown,
				CollectionUtil.getUnion(sigHodgesDown, sigStrandDown));
		sm.addModule(new Module("Only Up Boroveki", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(onlyBorovekiUp).values()))));
		sm.addModule(new Module("Only Down Boroveki", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(onlyBorovekiDown).values()))));

		Set<String> onlyStrandUp = CollectionUtil.getSubtraction(sigStrandUp, CollectionUtil
				.getUnion(sigHodgesUp, sigBorovekiUp));
		Set<String> onlyStrandDown = CollectionUtil.getSubtraction(sigStrandDown,
				CollectionUtil.getUnion(sigHodgesDown, sigBorovekiDown));
		sm.addModule(new Module("Only Up Strand", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(onlyStrandUp).values()))));
		sm.addModule(new Module("Only Down Strand", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(onlyStrandDown).values()))));

		Set<String> onlyHodgesUp = CollectionUtil.getSubtraction(sigHodgesUp, CollectionUtil
				.getUnion(sigBorovekiUp, sigStrandUp));
		Set<String> onlyHodgesDown = CollectionUtil.getSubtraction(sigHodgesDown,
				CollectionUtil.getUnion(sigBorovekiDown, sigStrandDown));
		sm.addModule(new Module("Only Up Hodges", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(onlyHodgesUp).values()))));
		sm.addModule(new Module("Only Down Hodges", im, im.getOrAddInteractors(
				new HashSet<String>(trans.translate(onlyHodgesDown).values()))));

		Set<String> majorCommonUp = CollectionUtil.getOverlap(sigBorovekiUp, sigStrandUp,
				sigHodgesUp);
		Set<String> majorCommonDown = CollectionUtil.getOverlap(sigBorovekiDown, sigStrandDown,
				sigHodgesDown);
		sm.addModule(new Module("Major Common Up", im, im.getOrAddInteractors(new HashSet<String>(
				trans.translate(majorCommonUp).values()))));
		sm.addModule(new Module("Major Common Down", im, im
				.getOrAddInteractors(new HashSet<String>(trans
						.translate(majorCommonDown).values()))));
	}

	/**
	 * Loads the statistics under the key "StrandMuscle05" and always reloads the matrix, replacing
	 * any earlier one.
	 */
	public void loadStrand() throws IOException
	{
		ComparativeAnalysisResults study = new ComparativeAnalysisResults("StrandMuscle05");
		study
				.readTabDelimited(
						"E:/MetaRegMove/moredata/HD/Strand05_newstats.txt", 2, 3, 4, 5, true);
		_studies.put(study.getName(), study);
		strand = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Strand05");
		readData("E:/MetaRegMove/moredata/HD/Strand05_RMA_filtered.bin", strand);
	}

	/**
	 * Reloads all three Hodges06 study entries on every call, but reads the shared matrix only
	 * when hodges is still null, so an earlier filtered matrix survives a repeat call.
	 */
	public void loadHodges06() throws IOException
	{
		ComparativeAnalysisResults caudate = new ComparativeAnalysisResults("Hodges06Caudate");
		caudate.readTabDelimited("E:/MetaRegMove/moredata/HD/Caudate_newstats.txt", 2, 3, 4, 5,
				true);
		_studies.put(caudate.getName(), caudate);
		ComparativeAnalysisResults cerebellum = new ComparativeAnalysisResults(
				"Hodges06Cerebellum");
		cerebellum.readTabDelimited("E:/MetaRegMove/moredata/HD/Cerebellum_newstats.txt", 2, 3, 4,
				5, true);
		_studies.put(cerebellum.getName(), cerebellum);
		ComparativeAnalysisResults cortex = new ComparativeAnalysisResults("Hodges06Cortex");
		cortex.readTabDelimited("E:/MetaRegMove/moredata/HD/Frontal cortex_newstats.txt", 2, 3, 4,
				5, true);
		_studies.put(cortex.getName(), cortex);
		if (hodges != null) return;
		hodges = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Hodges06");
		readData("E:/MetaRegMove/moredata/HD/Hodges06_SetAOnly.bin", hodges);
	}

	/**
	 * The early return skips both the matrix and the study, so a second call leaves the Crohn
	 * entry in _studies as it was. Needs trans to be set for the final symbol lookup.
	 */
	public void loadCrohn() throws IOException
	{
		if (crohn != null) return;
		crohn = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Chrohn");
		readData(getRoot() + "expression/hsa/Crohn_Disease/GDS1615.bin", crohn);
		ComparativeAnalysisResults crohnStudy = new ComparativeAnalysisResults("Crohn");
		crohnStudy.readTabDelimited(getRoot()
				+ "expression/hsa/Crohn_Disease/Crohn_newstats.txt", 2, 3, 4, 5, true);
		_studies.put(crohnStudy.getName(), crohnStudy);
		crohn.obtainSymbols(trans.getMapping());
	}

	/**
	 * Adds only the study statistics; no expression matrix is loaded for this study.
	 */
	public void loadAlzBlood() throws IOException
	{
		ComparativeAnalysisResults alzBloodStudy = new ComparativeAnalysisResults("AlzBlood");
		alzBloodStudy.readTabDelimited(getRoot()
				+ "expression/hsa/Alzheimer_Blood/AlzBlood_newstats.txt", 2, 3, 4, 5, true);
		_studies.put(alzBloodStudy.getName(), alzBloodStudy);
	}

	public void loadAgingBrain() throws IOException
	{
		if (agingBrain != null) return;
		agingBrain = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		readData(getRoot() + "expression/hsa/GDS707/GDS707.bin", agingBrain);
	}

	/**
	 * Intersects the id sets of all loaded studies; returns null when no study is loaded and an
	 * empty set when they share nothing.
	 */
	public Set<String> getCommonIds()
	{
		Set<String> commonIds = null;
		for (ComparativeAnalysisResults study : _studies.values())
		{
			if (commonIds == null)
				commonIds = new HashSet<String>(study.getIds());
			else
				commonIds.retainAll(study.getIds());
		}
		return commonIds;
	}

	/**
	 * Writes one row per shared id with one column per study in name order. code 0 stores the
	 * study score and code 1 stores -ln(p), so p = 0.01 gives about 4.61; any other code leaves
	 * the row all zeros because no slot is filled. A null filename returns the matrix without
	 * writing it.
	 */
	public ExtendedDataMatrix generateCombinedFile(String filename, IDTranslator trans, int code)
			throws IOException
	{
		Set<String> commonIds = getCommonIds();
		String[] names = new String[_studies.size()];
		int k = 0;
		for (ComparativeAnalysisResults study : _studies.values())
			names[k++] = study.getName();
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		for (String id : commonIds)
		{
			float[] prof = new float[_studies.size()];
			k = 0;
			for (ComparativeAnalysisResults study : _studies.values())
			{
				if (code == 0)
					prof[k++] = study.getScore(id);
				else
					if (code == 1) prof[k++] = (float) -Math.log(study.getPValue(id));
			}
			expData.addRow(id, trans.translate(id), prof);
		}
		expData.setConditionTitles(names);
		if (filename != null) writeData(filename, expData);
		return expData;
	}

	/**
	 * Splits every atlas probe into expressed or not by its mean over the given columns, with a
	 * strict comparison: values 150 and 300 average 225, which counts as expressed at 200 but a
	 * mean of exactly 200 does not. Both output sets are filled in place and need su loaded.
	 */
	public void identifyTissueGenes(int minAverage, int[] tissueIds, Set<String> expressed,
			Set<String> notExpressed)
	{
		for (int i = 0; i < su.sizeProbes(); ++i)
		{
			float[] prof = su.getDataRow(i);
			float sum = 0;
			for (int ind : tissueIds)
				sum += prof[ind];
			float av = sum / tissueIds.length;
			if (av > minAverage)
				expressed.add(su.getProbeId(i));
			else
				notExpressed.add(su.getProbeId(i));
		}
	}

	/**
	 * Reloads the atlas, then prints, for each condition of dataToAnalyze, the Spearman
	 * correlation between its values and the atlas tissue average over probes present in both
	 * matrices.
	 */
	public void analyzeTissueTendencies(ExtendedDataMatrix dataToAnalyze, int[] tissueIndices)
			throws IOException
	{
		// A null matrix is passed because only getSimilarity on two explicit profiles is used
		// here.
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null,
				CorrelationType.SPEARMAN_CORR);
		loadsuData();
		MatrixDataAnalyzer expAnalyzer = new MatrixDataAnalyzer(su);
		float[] tissueAverage = expAnalyzer.getAverageColumn(tissueIndices);
		Set<String> commonIds = CollectionUtil.getOverlap(dataToAnalyze.getProbeIdsSet(), su
				.getProbeIdsSet());
		for (int k = 0; k < dataToAnalyze.sizeConditions(); ++k)
		{
			float[] cond = dataToAnalyze.getDataColumn(k);
			float[] prof1 = new float[commonIds.size()];
			float[] prof2 = new float[commonIds.size()];
			int ind = 0;
			// Both profiles are filled in the same iteration order of commonIds, so position ind
			// refers to the same probe in each.
			for (String id : commonIds)
			{
				prof1[ind] = tissueAverage[su.getProbeIndex(id)];
				prof2[ind] = cond[dataToAnalyze.getProbeIndex(id)];
				ind++;
			}
			float corr = ca.getSimilarity(prof1, prof2);
			System.out.println(dataToAnalyze.getConditionTitle(k) + ":\t" + corr);
		}
	}

	/**
	 * Replaces su on every call, so atlas-based methods that call it discard any earlier su and
	 * its symbols.
	 */
	public void loadsuData() throws IOException
	{
		su = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		readData(getRoot() + "expression/hsa/Su02.bin", su);
		su.obtainSymbols(trans.getMapping());
	}

	/**
	 * For each hodges condition, writes the Pearson correlation of its values with the caudate,
	 * cerebellum and prefrontal cortex atlas averages. Row k of the characteristics table is read
	 * as describing condition k, so the table must list conditions in the matrix's column order.
	 */
	public void analyzeTissueTendencies() throws IOException
	{
		int mainThres = 200;
		Set<String> hodgesBrainHigh = new HashSet<String>();
		Set<String> hodgesMuscleHigh = new HashSet<String>();
		Set<String> borovekiBrainHigh = new HashSet<String>();
		Set<String> borovekiMuscleHigh = new HashSet<String>();
		String[][] hodgesAttribs = OutputUtilities.readStringTable(
				"E:/MetaRegMove/moredata/HD/Hodges06_characteristics.txt", true);
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null,
				CorrelationType.PEARSON_CORRELATION);
		loadsuData();
		MatrixDataAnalyzer expAnalyzer = new MatrixDataAnalyzer(su);
		float[] caudateAverage = expAnalyzer.getAverageColumn(caudateTissues);
		float[] cerebellumAverage = expAnalyzer.getAverageColumn(cerebellumTissues);
		float[] prefrontalCortexAverage = expAnalyzer.getAverageColumn(prefrontalCortexTissues);
		Set<String> commonIds = CollectionUtil.getOverlap(hodges.getProbeIdsSet(), su
				.getProbeIdsSet());
		BufferedWriter bwHodgesAnal = OutputUtilities
				.openOutput("E:/MetaRegMove/moredata/HD/HodgesAnalysis.txt");
		// The writer is closed in finally so the output file is released even if a row fails.
		try
		{
		for (int k = 0; k < hodges.sizeConditions(); ++k)
		{
			float[] cond = hodges.getDataColumn(k);
			float[] prof1 = new float[commonIds.size()];
			float[] profCaudate = new float[commonIds.size()];
			float[] profCerebellum = new float[commonIds.size()];
			float[] profPrefrontal = new float[commonIds.size()];
			int ind = 0;
			for (String id : commonIds)
			{
				prof1[ind] = cond[hodges.getProbeIndex(id)];
				profCaudate[ind] = caudateAverage[su.getProbeIndex(id)];
				profCerebellum[ind] = cerebellumAverage[su.getProbeIndex(id)];
				profPrefrontal[ind] = prefrontalCortexAverage[su.getProbeIndex(id)];
				ind++;
			}
			float caudate = ca.getSimilarity(prof1, profCaudate);
			float cerebellum = ca.getSimilarity(prof1, profCerebellum);
			float prefrontal = ca.getSimilarity(prof1, profPrefrontal);
			bwHodgesAnal.write(hodges.getConditionTitle(k) + "\t" + hodgesAttribs[k][0] + "\t"
					+ hodgesAttribs[k][1] + ":\t" + caudate + "\t" + cerebellum + "\t" + prefrontal
					+ "\t" + "\n");
		}
		}
		finally
		{
			bwHodgesAnal.close();
		}
	}

	public void analyzeHodgesSingle(ModuleSet set, String[] ss) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method setRatioThreshold(float) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n");
	}

	/**
	 * Keeps only conditions whose title does not end in 'B' and replaces the hodges field with the
	 * filtered matrix; an empty title would make charAt throw.
	 */
	public void filterHodgesAOnly() throws IOException
	{
		Set<String> condsToKeep = new HashSet<String>();
		for (String cond : hodges.getConditionTitles())
			if (cond.charAt(cond.length() - 1) != 'B') condsToKeep.add(cond);
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setConditionFilter(condsToKeep);
		ExtendedDataMatrix hodgesFiltered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.filter(hodges, hodgesFiltered);
		hodges = hodgesFiltered;
	}

	/**
	 * Uses column 5 of the characteristics table as the per-condition value, so the table rows
	 * must match the hodges condition order and count for the correlation to line up.
	 */
	public void testHodgesAgeDependency(ModuleSet sm, float thres) throws IOException
	{
		String[][] hodgesAttribs = OutputUtilities.readStringTable(
				"E:/MetaRegMove/moredata/HD/Hodges06_characteristics_Aonly.txt", true);
		float[] ages = new float[hodgesAttribs.length];
		for (int k = 0; k < ages.length; ++k)
			ages[k] = Float.parseFloat(hodgesAttribs[k][5]);
		testDependencyOnParameter(sm, hodges, ages, "Age", trans, thres);
	}

	/**
	 * Takes the value from column 2 of the characteristics table, row k being read as condition k
	 * of crohn.
	 */
	public void testCrohnAgeDependency(ModuleSet sm, float thres) throws IOException
	{
		String[][] crohnAttribs = OutputUtilities.readStringTable(getRoot()
				+ "expression/hsa/GDS1615/GDS1615_characteristics.txt", true);
		float[] ages = new float[crohnAttribs.length];
		for (int k = 0; k < ages.length; ++k)
			ages[k] = Float.parseFloat(crohnAttribs[k][2]);
		testDependencyOnParameter(sm, crohn, ages, "Crohn Age", trans, thres);
	}

	/**
	 * Standardizes agingBrain in place before correlating and translates through trans95 rather
	 * than trans; loadAgingBrain must have run first.
	 */
	public void testBrainAgeDependency(ModuleSet sm, float thres) throws IOException
	{
		String[][] brainAttribs = OutputUtilities.readStringTable(getRoot()
				+ "expression/hsa/GDS707/GDS707_characteristics.txt", true);
		float[] ages = new float[brainAttribs.length];
		for (int k = 0; k < ages.length; ++k)
			ages[k] = Float.parseFloat(brainAttribs[k][1]);
		standardize(agingBrain);
		testDependencyOnParameter(sm, agingBrain, ages, "Brain Age", trans95, thres);
	}

	/**
	 * Correlates each probe's row with params, appends those values to data as a new condition,
	 * and splits probes by strict threshold. With thres 0.6, a probe at 0.7 goes to the positive
	 * module, one at -0.65 to the negative module, and one at exactly 0.6 to neither.
	 */
	public void testDependencyOnParameter(ModuleSet sm, ExtendedDataMatrix data, float[] params,
			String paramName, IDTranslator idtrans, float thres)
	{
		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null,
				CorrelationType.PEARSON_CORRELATION);

		float[] paramSimilarity = new float[data.sizeProbes()];
		for (int k = 0; k < data.sizeProbes(); ++k)
		{
			float[] prof = data.getDataRow(k);
			paramSimilarity[k] = ca.getSimilarity(params, prof);
		}
		data.addCondition(paramName + " correlation", "Hodges Age", paramSimilarity);
		Set<String> highPosCorr = new HashSet<String>();
		Set<String> highNegCorr = new HashSet<String>();
		for (int k = 0; k < paramSimilarity.length; ++k)
		{
			if (paramSimilarity[k] > thres)
				highPosCorr.add(data.getProbeId(k));
			else
				if (paramSimilarity[k] < -thres) highNegCorr.add(data.getProbeId(k));
		}
		Set<String> highPosCorrTrans = new HashSet<String>(idtrans.translate(highPosCorr)
				.values());
		Set<String> highNegCorrTrans = new HashSet<String>(idtrans.translate(highNegCorr)
				.values());
		// Registers the untranslated probes under "Boroveki05" so that analyzeSeparabilities and
		// analyzeCoexpression can score these modules too.
		sm.addModule(new Module("Pos corr with " + paramName, im, im
				.getOrAddInteractors(highPosCorrTrans), "Boroveki05", highPosCorr));
		sm.addModule(new Module("Neg corr with " + paramName, im, im
				.getOrAddInteractors(highNegCorrTrans), "Boroveki05", highNegCorr));
	}

	/**
	 * Column 4 holds two numbers split by '/', and the larger is used: "17/45" gives 45. A value
	 * without '/' makes index 1 throw.
	 */
	public void testHodgesLengthDependency(ModuleSet sm, float thres) throws IOException
	{
		String[][] hodgesAttribs = OutputUtilities.readStringTable(
				"E:/MetaRegMove/moredata/HD/Hodges06_characteristics_Aonly.txt", true);
		float[] lengths = new float[hodgesAttribs.length];
		for (int k = 0; k < lengths.length; ++k)
			lengths[k] = Math.max(Float.parseFloat(hodgesAttribs[k][4].split("/")[0]), Float
					.parseFloat(hodgesAttribs[k][4].split("/")[1]));
		testDependencyOnParameter(sm, hodges, lengths, "CAGs", trans, thres);
	}

	/**
	 * Standardizes the conditions of both matrices, estimates fractions from the probes listed in
	 * cellTypeSpec.txt after translation, and writes a table with one column per deconvolved
	 * condition and one row per subtype, followed by the initial and final correlation rows. The
	 * loops read fracs[j][k] as mixture condition j and subtype k.
	 */
	public void analyzeSubtypeDeconvolution() throws IOException
	{
		immuneSubtypes = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ImmuneSubtypes");
		loadDataSimple("immuneSubTypes.txt", immuneSubtypes, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix deconvolvedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("Krainc_collapsed.txt", deconvolvedData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		MatrixDataNormalizer mdn1 = new MatrixDataNormalizer(immuneSubtypes);
		mdn1.standardizeConditions();
		MatrixDataNormalizer mdn2 = new MatrixDataNormalizer(deconvolvedData);
		mdn2.standardizeConditions();
		AbstractList<String> ids = OutputUtilities.readIds("cellTypeSpec.txt");
		SimpleSADeconvolutor deconvolve = new SimpleSADeconvolutor();
		float[][] fracs = deconvolve.deconvolute(trans.translate(ids).values(), immuneSubtypes,
				deconvolvedData);
		BufferedWriter bw = OutputUtilities.openOutput("deconvolute_results.txt");
		bw.write("Name");
		for (int j = 0; j < fracs.length; ++j)
			bw.write("\t" + deconvolvedData.getConditionTitle(j));
		bw.write("\n");
		for (int k = 0; k < fracs[0].length; ++k)
		{
			bw.write(immuneSubtypes.getConditionTitle(k));
			for (int j = 0; j < fracs.length; ++j)
				bw.write("\t" + fracs[j][k]);
			bw.write("\n");
		}
		bw.write("Initial correlation:");
		for (int j = 0; j < fracs.length; ++j)
			bw.write("\t" + deconvolve.getInitialCorrelations()[j]);
		bw.write("\n");
		bw.write("Final correlation:");
		for (int j = 0; j < fracs.length; ++j)
			bw.write("\t" + deconvolve.getFinalCorrelations()[j]);
		bw.write("\n");
		bw.close();
	}

	public void prepareImmuneSubtypesDB(String s) throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}

	public void prepareImmuneSubtypeAttributes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}

	/**
	 * Groups condition indices by the type in column 1 of the characteristics table, then for each
	 * type keeps the 100 probes with the highest ratio of type average to overall average. A probe
	 * averaging 600 in a type and 200 overall gets ratio 3. Each chosen set is added as a module
	 * under "Boroveki05".
	 */
	public void analyzeImmuneSubtypes(ModuleSet sm) throws IOException
	{
		immuneSubtypes = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ImmuneSubtypes");
		readData(getRoot() + "expression/hsa/Immune_Cell_Types/GSE3982_family.soft.gz_filtered"
				+ ".bin", immuneSubtypes);
		String[][] characteristics = OutputUtilities.readStringTable(getRoot()
				+ "expression/hsa/Immune_Cell_Types/characteristics.txt", true);
		Map<String, int[]> types = new HashMap<String, int[]>();
		String[] series = new String[characteristics.length];
		for (int k = 0; k < characteristics.length; ++k)
		{
			String type = characteristics[k][1];
			series[k] = type;
			// A repeated type grows its index array by copying into a new array one longer, so
			// types keeps every condition index of that type in table order.
			if (types.containsKey(type))
			{
				int[] oldInds = types.get(type);
				int[] newInds = new int[oldInds.length + 1];
				for (int j = 0; j < oldInds.length; ++j)
					newInds[j] = oldInds[j];
				newInds[newInds.length - 1] = k;
				types.put(type, newInds);
			}
			else
			{
				types.put(type, new int[]
				{k});
			}
		}
		immuneSubtypes.setConditionSeries(series);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(immuneSubtypes);
		// Called before the analyzer is built, so the averages and ratios below use the matrix
		// after setFloorCeiling(40, 30000).
		mdn.setFloorCeiling(40, 30000);
		System.out.println("Ranking cell types");
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(immuneSubtypes);
		float[] globalAv = mda.getAverageColumn();
		AbstractList<String> typeNames = new ArrayList<String>();
		int k = 0;
		for (String type : types.keySet())
		{
			System.out.println(type);
			typeNames.add(type);
			float[] av = mda.getAverageColumn(types.get(type));
			float[] ratios = new float[av.length];
			for (int j = 0; j < ratios.length; ++j)
				ratios[j] = av[j] / globalAv[j];
			int[] ratioRanks = VecCalc.sortWithRanks(ratios);
			Set<String> spec = new HashSet<String>();
			// Takes the last 100 entries of the sorted order, so the matrix needs at least 100
			// probes or the index goes below zero.
			for (int j = 0; j < 100; ++j)
				spec.add(immuneSubtypes.getProbeId(ratioRanks[ratioRanks.length - 1 - j]));
			Set<String> specTrans = new HashSet<String>(trans.translate(spec).values());
			sm.addModule(new Module("Spec. to " + type, im, im.getOrAddInteractors(specTrans),
					"Boroveki05", spec));
			k++;
		}
		// Standardized only after the modules are chosen, so the selection uses the unstandardized
		// values.
		standardize(immuneSubtypes);
	}

	/**
	 * Builds the script with its default field values and hands control to operate.
	 */
	public static final void main(String[] args) throws IOException
	{
		HumanMetaAnalysis script = new HumanMetaAnalysis();
		script.operate();
	}
}
