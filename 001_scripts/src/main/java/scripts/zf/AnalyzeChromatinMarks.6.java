package scripts.zf;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {

	/**
	 * TANDEM_IMMEDIATE and TANDEM_DISTANT are pooled categories that analyzeCoExpression fills
	 * from the upstream and downstream entries.
	 */
	public enum RelativeOrientationExtended {
        DIVERGENT_SAME_PROMOTER,
        DIVERGENT_IMMEDIATE,
        CONVERGENT_IMMEDIATE,
        TANDEM_UPSTREAM_IMMEDIATE,
        TANDEM_DOWNSTREAM_IMMEDIATE,
        DIVERGENT_DISTANT,
        CONVERGENT_DISTANT,
        TANDEM_UPSTREAM_DISTANT,
        TANDEM_DOWNSTREAM_DISTANT,
        TANDEM_IMMEDIATE,
        TANDEM_DISTANT
	}

	/**
	 * For each annotation, adds one list per output, with one entry per module in iteration order:
	 * overlap count, -log10 hypergeometric p-value, and enrichment. The outer lists follow the
	 * order of usedAnnotations.
	 */
	public static void computeEnrichmentFactors(Collection<Module> modules,
			Set<String> bgSet, AnnotationDB db, String[] usedAnnotations,
			AbstractList<AbstractList<Integer>> counts,
			AbstractList<AbstractList<Double>> enriches,
			AbstractList<AbstractList<Double>> pvalues)
	{
		// Enrichment is (0.1 + overlap) / (0.1 + expected). With a background of 1000, an
		// annotation of 50 and a module of 20, expected is 1.0, so an overlap of 3 gives 3.1 / 1.1
		// ≈ 2.82. An expected and observed of 0 give 1.
		double pseudo = 0.1d;
		// When the database reports its relevant genes, the background is restricted to them, so
		// genes it cannot annotate do not dilute the expected overlap.
		Set<String> trueBG = bgSet;
		if (db.getDBRelevantGenes() != null)
		{
			trueBG = CollectionUtil.getOverlap(bgSet, db.getDBRelevantGenes());
		}
		for (String annot : usedAnnotations)
		{
			AbstractList<Double> lEnriches = new ArrayList<Double>();
			AbstractList<Double> lPvals = new ArrayList<Double>();
			AbstractList<Integer> lCounts = new ArrayList<Integer>();
			Set<String> annotGenes = new HashSet<String>(db.getAnnotationSet(annot).getGeneIds());
			for (Module m : modules)
			{
				Set<String> set1 = CollectionUtil.getOverlap(trueBG, annotGenes);
				Set<String> set2 = CollectionUtil.getOverlap(trueBG, m.getNodeIdentifiers());
				Set<String> overlap = CollectionUtil.getOverlap(set1, set2);
				double p = TailProbs.probHyperGeometric(trueBG.size(), set1.size(), set2.size(), overlap.size());
				float exp = ((float) set1.size() * set2.size()) / trueBG.size();
				double enrich = (pseudo + overlap.size()) / (pseudo + exp);
				lCounts.add(overlap.size());
				// p = 0.001 is stored as 3; p = 1 as 0.
				lPvals.add(-Math.log(p) / Math.log(10));
				lEnriches.add(enrich);
			}
			counts.add(lCounts);
			enriches.add(lEnriches);
			pvalues.add(lPvals);
		}
	}

	public void analyzeFlankingGenes() throws IOException
	{
		analyzeZFFlankingGenes();
	}

	public void analyzeZFFlankingGenes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeFlankingGenes(String, Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, long) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, LocatedGeneDb, null, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, int)\n");
	}

	public void analyzeMouseFlankingGenes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeFlankingGenes(String, Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, long) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, int)\n");
	}

	public void analyzeHumanFlankingGenes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeFlankingGenes(String, Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, long) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, int)\n");
	}

	public void analyzeCoExpression(Species species, LocatedGeneDb rnaSeqData, Map<String, String> refSeqIdConv,
			LocatedGeneDb lincs, NCBIGeneDB geneDB) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, null)\n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, null)\n");
	}

	/**
	 * Correlates each protein-coding gene with its flanking lincRNAs, grouped by relative
	 * orientation. With randIters > 0 it instead builds a background from random pairs over
	 * randIters runs. It returns two arrays of length runs, holding each run's mean correlation
	 * over all pairs and over pairs without sequence similarity.
	 */
	public float[][] analyzeCoExpression(LocatedGeneDb lincs, LocatedGeneDb ensGenes, Map<String, AbstractList<LocatedGene>> flanking,
			Map<String, AbstractList<RelativePosition>> flankingRelPos, String annotFile, String corrFile, int randIters, CorrelationType corType,
			Map<String, Set<String>> seqSim) throws IOException {

		// Strict bounds: a correlation counts as positive above 0.5 and negative below -0.5, and
		// values in between count as neither.
		float corrThres = 0.5f;

		Map<String, String[]> domains = new HashMap<String, String[]>();
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/ensExpTable.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix lincData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/lincExpTable.txt", lincData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		// LincRNA rows are appended so that one matrix serves both partners of a pair. This must
		// come before standardize so both sets are scaled the same way.
		for (int i = 0; i < lincData.sizeProbes(); ++i){
			expData.addRow(lincData.getProbeId(i), lincData.getSymbol(i), lincData.getDataRow(i));
		}

		Random myRand = new Random();

		standardize(expData);

		BufferedWriter bw = OutputUtilities.openOutput(annotFile);
		BufferedWriter bwCorrs = OutputUtilities.openOutput(corrFile);

		// With randIters of 0 there is a single pass over the real flanking pairs.
		int runs = 1;

		// randIters > 0: each run samples random gene/lincRNA pairs as a background
		if (randIters > 0){
			runs = randIters;
		}

		// TreeMap keys follow enum declaration order, which fixes the printed row order. The
		// combined tandem keys are created up front because the pooling below appends to them even
		// if they never occur as a key themselves.
		Map<RelativeOrientationExtended, AbstractList<Float>> corrs = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> positiveCounts = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> negativeCounts = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> corrsNoSeqSim = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> positiveCountsNoSeqSim = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> negativeCountsNoSeqSim = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		for (RelativeOrientationExtended roe : new RelativeOrientationExtended[]{RelativeOrientationExtended.TANDEM_IMMEDIATE,
				RelativeOrientationExtended.TANDEM_DISTANT}){
			corrs.put(roe, new ArrayList<Float>());
			positiveCounts.put(roe, new ArrayList<Float>());
			negativeCounts.put(roe, new ArrayList<Float>());
			corrsNoSeqSim.put(roe, new ArrayList<Float>());
			positiveCountsNoSeqSim.put(roe, new ArrayList<Float>());
			negativeCountsNoSeqSim.put(roe, new ArrayList<Float>());
		}

		// These counters span all runs, but they are printed only when there is a single run.
		int lincRNANoExp = 0;
		int lincRNAExp = 0;

		float[] runCorrs = new float[runs];
		float[] runCorrsNoSeqSim = new float[runs];

		for (int run = 0; run < runs; ++run){

			AbstractList<Float> runAllCorrs = new ArrayList<Float>();
			AbstractList<Float> runAllCorrsNoSeqSim = new ArrayList<Float>();

			SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, corType);
			Map<RelativeOrientationExtended, AbstractList<Float>> runCorrs2 = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
			Map<RelativeOrientationExtended, AbstractList<Float>> runCorrsNoSeqSim2 = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
			AbstractList<String> ids = new ArrayList<String>(CollectionUtil.getOverlap(expData.getProbeIds(), flanking.keySet()));
			int withExp = 0;
			for (String id : ids)
			{
				if (!expData.getProbeIdsSet().contains(id)) {
					continue;
				}
				++withExp;
				// In random mode the loop variable is replaced by a gene drawn with replacement,
				// so each run samples ids.size() genes.
				if (randIters > 0){
					id = ids.get(myRand.nextInt(ids.size()));
				}
				float[] prof1 = expData.getDataRow(expData.getProbeIndex(id));

				// Flanking lists are offset by one from flankingRelPos: element i pairs with
				// relative position i-1, so element 0 is never used as a partner. In random mode
				// the loop runs once (i = 1).
				for (int i = 1; i < ((randIters > 0) ? 2 : flanking.get(id).size());  ++i){
					String linc = null;
					if (randIters > 0){
						linc = lincData.getProbeId(myRand.nextInt(lincData.sizeProbes()));
					}else{
						linc = flanking.get(id).get(i).getIdentifier();
					}
					// In random mode this label comes from the sampled gene's first real
					// neighbour, so each random lincRNA is filed under a real orientation.
					RelativePosition rp = flankingRelPos.get(id).get(i-1);
					// skip lincRNAs overlapping the gene itself
					if (lincs.getGeneByID(linc).getOverlap(ensGenes.getGeneByID(id).getPosition()) > 0) {
						continue;
					}
					if (!expData.getProbeIdsSet().contains(linc)) {
						lincRNANoExp++;
					} else {
						lincRNAExp++;

						float[] prof2 = expData.getDataRow(expData.getProbeIndex(linc));
						float value = sca.getSimilarity(prof1, prof2);

						runAllCorrs.add(value);
						// Both per-run maps get the key together, so the no-similarity list exists
						// whenever a value is added below.
						if (!runCorrs2.containsKey(rp.getExtended())) {
							runCorrs2.put(rp.getExtended(), new ArrayList<Float>());
							runCorrsNoSeqSim2.put(rp.getExtended(), new ArrayList<Float>());
						}
						runCorrs2.get(rp.getExtended()).add(value);

						boolean seqSimOverlap = false;
						// seqSim is keyed by lincRNA id and lists gene ids similar in sequence. A
						// pair found there is left out of the no-similarity statistics.
						if (seqSim.containsKey(linc) && seqSim.get(linc).contains(id)) {
							seqSimOverlap = true;
						}
						if (!seqSimOverlap) {
							runCorrsNoSeqSim2.get(rp.getExtended()).add(value);
							runAllCorrsNoSeqSim.add(value);
						}

						// Per-pair output is written only in the real pass. In random mode both
						// files are still opened and closed, but stay empty.
						if (randIters == 0) {

							bwCorrs.write(value + "\t" + rp.getExtended() + "\n");
							// The profile written here is the lincRNA's standardized row, not the
							// gene's.
							float[] prof1Full = expData.getDataRow(expData.getProbeIndex(linc));
							bw.write(id + "\t\t" + linc + "\t" + rp.getExtended() + "\t" + rp.distGenes + "\t" + value);
							for (int j = 0; j < prof1Full.length; ++j) {
								bw.write("\t" + prof1Full[j]);
							}

							if (domains.containsKey(linc)) {
								for (int j = 1; j < domains.get(linc).length; ++j) {
									bw.write("\t" + domains.get(linc)[j]);
								}
							}

							bw.write("\n");
						}
					}
				}
			}

			if (randIters == 0) {
				System.out.println(withExp + "/" + ids.size() + " protein coding had expression data");
				System.out.println(lincRNAExp + " lincRNAs with expression data; " + lincRNANoExp + " without");
			}

			for (RelativeOrientationExtended key : runCorrs2.keySet()){
				if (!corrs.containsKey(key)) {
					corrs.put(key, new ArrayList<Float>());
					positiveCounts.put(key, new ArrayList<Float>());
					negativeCounts.put(key, new ArrayList<Float>());
					corrsNoSeqSim.put(key, new ArrayList<Float>());
					positiveCountsNoSeqSim.put(key, new ArrayList<Float>());
					negativeCountsNoSeqSim.put(key, new ArrayList<Float>());
				}
				float avCorr = VecCalc.average(ListCalc.getFloatArr(runCorrs2.get(key)));
				corrs.get(key).add(avCorr);
				int positives = 0;
				int negatives = 0;
				for (float corr : runCorrs2.get(key)){
					if (corr > corrThres){
						++positives;
					}else if (corr < -corrThres){
						++negatives;
					}
				}
				// For example, 3 of 12 pairs above 0.5 gives 0.25 for this run.
				float fracPos = positives / (float) runCorrs2.get(key).size();
				float fracNeg = negatives / (float) runCorrs2.get(key).size();
				positiveCounts.get(key).add(fracPos);
				negativeCounts.get(key).add(fracNeg);


				// tandem upstream/downstream also pooled into the combined tandem categories
				if (key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_IMMEDIATE) || key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_IMMEDIATE)){
					corrs.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(VecCalc.average(ListCalc.getFloatArr(runCorrs2.get(key))));
					positiveCounts.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracPos);
					negativeCounts.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracNeg);

				}

				if (key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_DISTANT) || key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_DISTANT)){
					corrs.get(RelativeOrientationExtended.TANDEM_DISTANT).add(VecCalc.average(ListCalc.getFloatArr(runCorrs2.get(key))));
					positiveCounts.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracPos);
					negativeCounts.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracNeg);
				}


				corrsNoSeqSim.get(key).add(VecCalc.average(ListCalc.getFloatArr(runCorrsNoSeqSim2.get(key))));
				int positivesNoSeqSim = 0;
				int negativesNoSeqSim = 0;
				for (float corr : runCorrsNoSeqSim2.get(key)){
					if (corr > corrThres){
						++positivesNoSeqSim;
					}else if (corr < -corrThres){
						++negativesNoSeqSim;
					}
				}
				float fracPosNoSeqSim = positivesNoSeqSim / (float) runCorrsNoSeqSim2.get(key).size();
				float fracNegNoSeqSim = negativesNoSeqSim / (float) runCorrsNoSeqSim2.get(key).size();
				positiveCountsNoSeqSim.get(key).add(positivesNoSeqSim / (float) runCorrs2.get(key).size());
				negativeCountsNoSeqSim.get(key).add(negativesNoSeqSim / (float) runCorrs2.get(key).size());


				if (key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_IMMEDIATE) || key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_IMMEDIATE)){
					corrsNoSeqSim.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(VecCalc.average(ListCalc.getFloatArr(runCorrsNoSeqSim2.get(key))));
					positiveCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracPosNoSeqSim);
					negativeCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracNegNoSeqSim);

				}

				if (key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_DISTANT) || key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_DISTANT)){
					corrsNoSeqSim.get(RelativeOrientationExtended.TANDEM_DISTANT).add(VecCalc.average(ListCalc.getFloatArr(runCorrsNoSeqSim2.get(key))));
					positiveCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracPosNoSeqSim);
					negativeCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracNegNoSeqSim);
				}

			}

			// This is the mean over every pair scored in this run, regardless of orientation.
			runCorrs[run] = ListCalc.average(runAllCorrs);
			runCorrsNoSeqSim[run] = ListCalc.average(runAllCorrsNoSeqSim);
		}
		// per orientation: mean, fractions and distances to the 2.5%/97.5% percentiles over runs
		for (RelativeOrientationExtended key : corrs.keySet())
		{
			// The pre-created combined tandem keys stay empty when no tandem pairs were found, and
			// are skipped.
			if (corrs.get(key).isEmpty()) {
				continue;
			}
			// Sorting lets index (int)(0.025*n) and (int)(0.975*n) act as percentiles. For n =
			// 1000 these are entries 25 and 975; for n = 1 both are entry 0. Positive fractions
			// stay unsorted because only their mean is printed.
			Collections.sort(corrs.get(key));
			Collections.sort(negativeCounts.get(key));
			float av = ListCalc.average(corrs.get(key));
			float fracNeg = ListCalc.average(negativeCounts.get(key));
			// Columns are orientation, mean correlation, mean positive fraction, mean negative
			// fraction, mean minus lower percentile, upper percentile minus mean, then the same
			// two distances for the negative fraction.
			System.out.println(key + "\t" + av + "\t" + ListCalc.average(positiveCounts.get(key)) +
					"\t" + fracNeg + "\t" + (av - corrs.get(key).get((int) (0.025 * corrs.get(key).size()))) +
					"\t" + (corrs.get(key).get((int) (0.975 * corrs.get(key).size())) - av) + "\t" + (fracNeg - negativeCounts.get(key).get(
					(int) (0.025 * negativeCounts.get(key).size()))) +
					"\t" + (negativeCounts.get(key).get(
							(int) (0.975 * negativeCounts.get(key).size())) - fracNeg));


			if (!corrsNoSeqSim.containsKey(key)) {
				continue;
			}
			Collections.sort(corrsNoSeqSim.get(key));
			Collections.sort(negativeCountsNoSeqSim.get(key));
			float avNoSim = ListCalc.average(corrsNoSeqSim.get(key));
			float fracNegNoSeqSim = ListCalc.average(negativeCountsNoSeqSim.get(key));
			System.out.println(key + "|No sequence similarity\t" + avNoSim +
					"\t" + ListCalc.average(positiveCountsNoSeqSim.get(key)) + "\t" + ListCalc.average(negativeCountsNoSeqSim.get(key)) + "\t" +
					(avNoSim - corrsNoSeqSim.get(key).get(
							(int) (0.025 * corrsNoSeqSim.get(key).size())))
							+ "\t" + (corrsNoSeqSim.get(key).get((int)
									(0.975 * corrsNoSeqSim.get(key).size())) - avNoSim) +
									"\t" + (fracNegNoSeqSim - negativeCountsNoSeqSim.get(key).get(
											(int) (0.025 * negativeCountsNoSeqSim.get(key).size()))) +
											"\t" + (negativeCountsNoSeqSim.get(key).get((int)
													(0.975 * negativeCountsNoSeqSim.get(key).size())) - fracNegNoSeqSim));
		}
		bw.close();
		bwCorrs.close();

		return new float[][]{runCorrs, runCorrsNoSeqSim};
	}



}
