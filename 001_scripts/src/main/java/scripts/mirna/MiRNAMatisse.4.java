package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.InteractionMapRewirer;
import edu.mitetix.compbio.interaction.algo.NonSymmetricSimilarityMatrixWeightProvider;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class MiRNAMatisse extends ScriptBase {

	Species species = TaxonomyUniverse.getHuman();
	NCBIGeneDB domain = null;
	
	ExtendedDataMatrix miRNA = null, mRNA = null;
	InteractionMap targetIM= null, physicalIM= null;
	



	public enum DataSet {
		SCD, BRAIN, LANDGRAF, ABI_TISSUE, LU, HUMAN_BRAIN, NCI60, MYELOMA
	};
	
	public void annotateSubsetManagers(ModuleSet[] sms, int randIters) throws IOException {
		// Without mRNA probes no protein-side correlation can be computed, so this method does
		// nothing.
		if (mRNA.sizeProbes()==0) {
			System.out.println("No mRNA data!");
			return;
		}
		ExtendedDataMatrix combinedExp = combineData(mRNA, miRNA);
		// The dot-product similarity below is computed on these standardized profiles.
		standardize(combinedExp);

		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(combinedExp, CorrelationType.DOT_PRODUCT);
		InteractionMapSampler sampler = new InteractionMapSampler(physicalIM);

		float sigThres = 0.05f, fdrThres = 0.25f;
		for (ModuleSet sm : sms) {
			int countSigWithinProteinHigh = 0, countSigBetweenHigh = 0;
			int countSigWithinProteinLow = 0, countSigBetweenLow = 0;

			AbstractList<Float> withinHighPs = new ArrayList<Float>(), betweenHighPs = new ArrayList<Float>();
			AbstractList<Float> withinLowPs = new ArrayList<Float>(), betweenLowPs = new ArrayList<Float>();
			
			AbstractList<Float> withinCorrs = new ArrayList<Float>(), betweenCorrs = new ArrayList<Float>();
			AbstractList<Module> withinMs = new ArrayList<Module>(), betweenMs = new ArrayList<Module>();
			AbstractList<Integer> withinEffSizes = new ArrayList<Integer>(), betweenEffSizes = new ArrayList<Integer>();

			int s = 0;
			System.out.println("Annotating subset managers...");
			for (Module is : sm.getModules()) {
				Set<String> opt1 = is.getNodeIdentifiersWithProperty(
						"Optimized0");
				Set<String> opt2 = is.getNodeIdentifiersWithProperty(
						"Optimized1");

				float withinMiRna = Float.NaN, withinMRna = Float.NaN;
				Set<Interactor> proteins = null;
				Set<String> mirs = null;
				// The side whose ids overlap the miRNA probes is taken as the miRNA side. With no
				// overlap, Optimized1 is assumed to be miRNAs and Optimized0 proteins.
				if (CollectionUtil.sizeOverlap(opt1, miRNA.getProbeIdsSet()) > 0) {
					is.setNodeProperty(
							is.getNodesWithProperty("Optimized0"),
							"miRNAs");
					mirs = is.getNodeIdentifiersWithProperty("Optimized0");
					proteins = is.getNodesWithProperty("Optimized1");
					is.setNodeProperty(proteins, "Proteins");

					withinMiRna = sca.getAverageSimilarity(opt1);
					withinMRna = sca.getAverageSimilarity(opt2);
				} else {
					is.setNodeProperty(
							is.getNodesWithProperty("Optimized1"),
							"miRNAs");
					mirs = is.getNodeIdentifiersWithProperty("Optimized1");
					proteins = is.getNodesWithProperty("Optimized0");
					is.setNodeProperty(proteins, "Proteins");

					withinMiRna = sca.getAverageSimilarity(opt2);
					withinMRna = sca.getAverageSimilarity(opt1);
				}
				// Only proteins that have an mRNA probe count here. Modules with fewer than two
				// such proteins get no attributes and are not counted in s.
				int effProteins = CollectionUtil.sizeOverlap(InteractionMap
						.getIdentifiers(proteins), mRNA.getProbeIdsSet());
				if (effProteins > 1) {
					s++;
					float[] randWithinMRna = new float[randIters];
					float[] randBetween = new float[randIters];

					Set<String> sampleMRNAIds = new HashSet<String>();
					for (int randIter = 0; randIter < randIters; randIter++) {
						// The null sample matches proteins.size(), not effProteins. It is a
						// connected set drawn from the physical map. The miRNA sample below is
						// matched to mirs.size().
						Interactor[] sampleMRNA = sampler.drawConnectedFast(proteins.size());
						// The same set is reused across iterations, so it must be cleared before
						// each draw.
						sampleMRNAIds.clear();
						for (Interactor n: sampleMRNA) {
							sampleMRNAIds.add(n.getIdentifier());
						}
						
						Collection<String> sampleMiRNA = RandomSampler.drawSubset(miRNA.getProbeIds(), mirs.size());

						randWithinMRna[randIter] = sca
								.getAverageSimilarity(sampleMRNAIds);
						randBetween[randIter] = sca.getAverageSimilarity(sampleMiRNA, sampleMRNAIds);
					}
					
					// The high and low p-values come from the same random scores. They differ only
					// in the last argument.
					float withinPHigh = StatUtils.calculateEmpiricPval(withinMRna, randWithinMRna, randIters, 1);
					float withinPLow = StatUtils.calculateEmpiricPval(withinMRna, randWithinMRna, randIters, 2);

					is
							.setAttribute(
									"Correlation within protein p",
									withinPHigh);

					// This takes opt1 and opt2 in stored order, whichever side holds the miRNAs.
					float between = sca.getAverageSimilarity(opt1, opt2);
					float betweenPHigh = StatUtils.calculateEmpiricPval(between, randBetween, randIters, 1);
					float betweenPLow = StatUtils.calculateEmpiricPval(between, randBetween, randIters, 2);

					is.setAttribute(
							"Correlation between miRNA and protein",
							between);
					is
							.setAttribute(
									"Correlation between miRNA and protein p",
									betweenPHigh);
					is
							.setAttribute("Correlation within miRNA",
									withinMiRna);
					is.setAttribute("Correlation within protein",
							withinMRna);

					// A NaN correlation keeps the module out of the FDR lists, but it is still
					// counted in s.
					if (!Float.isNaN(withinMRna)) {
						withinHighPs.add(withinPHigh);
						withinLowPs.add(withinPLow);

						withinCorrs.add(withinMRna);
						withinMs.add(is);
						withinEffSizes.add(effProteins);
						if (withinPHigh <= sigThres)
							countSigWithinProteinHigh++;
						if (withinPLow <= sigThres)
							countSigWithinProteinLow++;
					}
					if (!Float.isNaN(between)) {
						betweenHighPs.add(betweenPHigh);
						betweenLowPs.add(betweenPLow);
						
						betweenCorrs.add(between);
						betweenMs.add(is);
						betweenEffSizes.add(effProteins);
						if (betweenPHigh <= sigThres)
							countSigBetweenHigh++;
						if (betweenPLow <= sigThres)
							countSigBetweenLow++;
					}
				}
			}
			
			// These paths are fixed, so each module set in the loop rewrites the same files. After
			// the loop they hold only the last set's rankings.
			BufferedWriter bwHigh = OutputUtilities.openOutput("prms/within.high.txt");
			BufferedWriter bwLow = OutputUtilities.openOutput("prms/within.low.txt");
			
			float[] withinHighArr = ListCalc.getFloatArr(withinHighPs), withinLowArr = ListCalc.getFloatArr(withinLowPs);
			int withinPassFDRHigh = 0, withinPassFDRLow = 0;
			// After this call the loop reads each array as sorted ascending. Each rank is used as
			// the index into the parallel module, size and correlation lists.
			int[] withinHighRanks = VecCalc.sortWithRanks(withinHighArr), withinLowRanks = VecCalc.sortWithRanks(withinLowArr);
			for (int k = 0; k<withinHighRanks.length; k++) {
				// This is a step-up FDR cut that keeps the largest passing k, because later passes
				// overwrite earlier ones. For example, with 20 p-values and fdrThres 0.25, the 4th
				// smallest passes if it is at most 0.05.
				if (withinHighArr[k]<=fdrThres*(k+1)/withinHighRanks.length)
					withinPassFDRHigh = k+1;
				bwHigh.write((k+1)+"\t"+withinHighArr[k]+"\t"+withinMs.get(withinHighRanks[k])+"\t"+withinEffSizes.get(withinHighRanks[k])+ "\t"+ withinCorrs.get(withinHighRanks[k])+ "\n");
				if (withinLowArr[k]<=fdrThres*(k+1)/withinLowRanks.length)
					withinPassFDRLow = k+1;
				bwLow.write((k+1)+"\t"+withinLowArr[k]+"\t"+withinMs.get(withinLowRanks[k])+"\t"+withinEffSizes.get(withinLowRanks[k])+ "\t"+ withinCorrs.get(withinLowRanks[k])+ "\n");
			}
			bwHigh.close();
			bwLow.close();

			bwHigh = OutputUtilities.openOutput("prms/between.high.txt");
			bwLow = OutputUtilities.openOutput("prms/between.low.txt");

			float[] betweenHighArr = ListCalc.getFloatArr(betweenHighPs), betweenLowArr = ListCalc.getFloatArr(betweenLowPs);
			// These start at -1, unlike the within counts. If nothing passes, -1 and a negative
			// percentage are printed.
			int betweenPassFDRHigh = -1, betweenPassFDRLow = -1;
			int[] betweenHighRanks = VecCalc.sortWithRanks(betweenHighArr), betweenLowRanks = VecCalc.sortWithRanks(betweenLowArr);
			for (int k = 0; k<betweenHighRanks.length; k++) {
				if (betweenHighArr[k]<=fdrThres*(k+1)/betweenHighRanks.length)
					betweenPassFDRHigh = k+1;
				bwHigh.write((k+1)+"\t"+betweenHighArr[k]+"\t"+betweenMs.get(betweenHighRanks[k])+"\t"+betweenEffSizes.get(betweenHighRanks[k])+"\t"+betweenCorrs.get(betweenHighRanks[k])+"\n");
				if (betweenLowArr[k]<=fdrThres*(k+1)/betweenLowRanks.length)
					betweenPassFDRLow = k+1;
				bwLow.write((k+1)+"\t"+betweenLowArr[k]+"\t"+betweenMs.get(betweenLowRanks[k])+"\t"+betweenEffSizes.get(betweenLowRanks[k])+"\t"+betweenCorrs.get(betweenLowRanks[k])+"\n");
			}
			bwHigh.close();
			bwLow.close();

			sm.addSupportedAttribute("Correlation between miRNA and protein");
			sm.addSupportedAttribute("Correlation between miRNA and protein p");
			sm.addSupportedAttribute("Correlation within miRNA");
			sm.addSupportedAttribute("Correlation within protein");
			sm.addSupportedAttribute("Correlation within protein p");
			
			// If s is 0, the float division prints NaN or Infinity.
			System.out.println("Within: High correlation; Passed FDR<"+fdrThres+": "+withinPassFDRHigh + " (" + (100f*withinPassFDRHigh / s) + "%)");
			System.out.println("Within: Low  correlation; Passed FDR<"+fdrThres+": "+withinPassFDRLow + " (" + (100f*withinPassFDRLow / s) + "%)");
			System.out.println("Between: High correlation; Passed FDR<"+fdrThres+": "+betweenPassFDRHigh + " (" + (100f*betweenPassFDRHigh / s) + "%)");
			System.out.println("Between: Low  correlation; Passed FDR<"+fdrThres+": "+betweenPassFDRLow + " (" + (100f*betweenPassFDRLow / s) + "%)");
		}
	}

	public void executeRandomized(DataSet dataset, MiRNAUtilities.PredictionType[] preds, int first, int last, boolean randomizePhysical, boolean randomizeTargets, float betaFoes, float lambda) throws IOException {
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);

		miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		readData("prms/"+dataset+"."+generateString(preds)+"_collapsedMIRNA.bin", miRNA);

		targetIM = InteractionMap.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedIM.bin");
		
		NonSymmetricSimilarityMatrix<String, String> randFoeMat = new NonSymmetricSimilarityMatrix<String, String>(new ArrayList<String>(), new ArrayList<String>());
		randFoeMat.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedRAND.bin");
		NonSymmetricSimilarityMatrixWeightProvider provider = new NonSymmetricSimilarityMatrixWeightProvider(randFoeMat);		
		
		physicalIM = readInteractionMap("hsaIM_050608.bin");

		// We filter for mRNA/miRNAs that appear both in target and physical
		targetIM.retainInteractorsByIds(CollectionUtil.getUnion(physicalIM.getIdentifiers(), miRNA.getProbeIdsSet()), true);
		physicalIM.retainInteractorsByIds(targetIM.getIdentifiers(), true);
		// Every remaining target node is added to the physical map, so both maps share their
		// identifiers. After that the indices must be rebuilt.
		for (Interactor n: targetIM.getNodes()) {
			physicalIM.getOrAddInteractor(n.getIdentifier());
		}
		physicalIM.reindexInteractors();
		// This works on a copy, so the loaded miRNA matrix stays unchanged.
		ExtendedDataMatrix tempMIRNA = filterData(miRNA.getCopy(), targetIM.getIdentifiers());
		InteractionMapRewirer rewirer = new InteractionMapRewirer();
		InteractionMap tempTargetIM;
		InteractionMap prevTargetIM = targetIM, prevPhysIM = physicalIM;
		InteractionMap tempPhyMap;
		
		BufferedWriter bw = OutputUtilities.openOutput("prms/mir_rand_stats.txt");
		bw.write("RandIter\tTargetIMNodes\tTargetIMEdges\tPhysNetNodes\tPhysNetEdges\t#Modules\t#Nodes\n");
		// Both bounds are inclusive.
		for (int iter = first; iter <= last; iter++) {
			System.out.println("------------------- Random iteration " + iter + " ---------------------");
			bw.write(String.valueOf(iter));
			ExpressionRandomizer randomizer = new ExpressionRandomizer();
			// The result is fed back in, so the shuffling accumulates across iterations.
			tempMIRNA = randomizer.randomize(tempMIRNA);
			
			AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
			AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();

			if (randomizeTargets) {
				// Rewire the target prediction
				System.out.println("Preparing randomized target prediction");
				// The number of rewiring steps is 20 times the current edge count.
				tempTargetIM = rewirer.generateRandom(prevTargetIM, InteractionType.PROTEIN_DNA, prevTargetIM.sizeInteractions()*20, true, "TargetPred");
			} else 
				tempTargetIM = prevTargetIM;
			bw.write("\t" + tempTargetIM.sizeInteractors());
			bw.write("\t" + tempTargetIM.sizeInteractions());
			
			
			if (randomizePhysical) {
				// Rewire the physical network
				System.out.println("Preparing randomized physical interaction");
				tempPhyMap = rewirer.generateRandom(prevPhysIM, InteractionType.PROTEIN_PROTEIN, prevPhysIM.sizeInteractions()*20, true, "Physical");
			} else
				tempPhyMap = prevPhysIM;
			bw.write("\t" + tempPhyMap.sizeInteractors());
			bw.write("\t" + tempPhyMap.sizeInteractions());
			

			// The next iteration rewires this iteration's random map rather than the original.
			prevTargetIM = tempTargetIM;
			prevPhysIM = tempPhyMap;

			InteractionSource miRNAmiRNA = new InteractionSource("miRNA-miRNA", "-", InteractionType.UNKNOWN, "-", "-", "-", "999999");
			// With j < i, each unordered miRNA pair is added once. For example, 10 miRNAs give 45
			// edges.
			for (int i=0; i<tempMIRNA.getProbeIds().size(); i++) {
				for (int j=0; j<i; j++) {
					tempPhyMap.addInteractionSource(tempMIRNA.getProbeId(i), tempMIRNA.getProbeId(j), miRNAmiRNA, false, "-");					
				}
			}
			
			// Casting through Object always compiles. If the provider is not an
			// IdentifierBasedWeightsProvider, it fails at run time with ClassCastException.
			doFinding(dataset, preds, tempMIRNA, tempTargetIM, tempPhyMap, (IdentifierBasedWeightsProvider) (Object) provider, sms, cwms, false, betaFoes, lambda);

			// This requires doFinding to have added at least one module set.
			bw.write("\t" + sms.get(0).size());
			bw.write("\t" + sms.get(0).getAllInteractors().size());

			ModuleSet[] smArr = new ModuleSet[sms.size()];
			sms.toArray(smArr);
			CustomWeightManager[] cwmArr = new CustomWeightManager[sms.size()];
			cwms.toArray(cwmArr);

			// When the physical map is not randomized, tempPhyMap is the map reused next
			// iteration. Removing these edges keeps the miRNA pairs from piling up.
			tempPhyMap.removeInteractionsBySource("miRNA-miRNA");
			String filename = "prms/sessions/"+dataset+"."+betaFoes+".l"+lambda+".miRNA_"+generateString(preds).toLowerCase()+"_randomizzed_"+iter+".session";
			if (!randomizePhysical)
				filename = "prms/sessions/"+dataset+"."+betaFoes+".l"+lambda+".miRNA_"+generateString(preds).toLowerCase()+"_randomizzed_"+iter+"_nophys.session";
			// A target-randomized run always gets the _targets name, even if physical was not
			// randomized. Only the case with neither randomized gets _nophys.
			if (randomizeTargets)
				filename = "prms/sessions/"+dataset+"."+betaFoes+".l"+lambda+".miRNA_"+generateString(preds).toLowerCase()+"_randomizzed_"+iter+"_targets.session";
			SubsetAnalyzer.saveModuleSets(smArr, cwmArr, filename, false);			

			bw.write("\n");
		}
		bw.close();
	}

	public void annotateUTRLengths(ModuleSet sm, MiRNAUtilities.PredictionType[] preds) throws IOException {
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		Map<String,String> gene2refseq = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),
				IdentifierType.ENTREZ_GENE, IdentifierType.REFSEQ);
		for (Module is: sm.getModules()) {
			float totalLength = 0f;
			int count = 0;
			Map<Interactor,Float> lengthScores = new HashMap<Interactor,Float>();
			for (Interactor n: is.getNodes()) {
				String geneid = n.getIdentifier();
				// Nodes without a RefSeq mapping are left out of the average.
				String refseq = gene2refseq.get(geneid);
				if (refseq==null) continue;				
				Set<BasicSequence> seqs = utrs3.getSequence(refseq);
				if (seqs==null || seqs.isEmpty()) continue;
				// Only the first sequence the set yields is used.
				BasicSequence seq = seqs.iterator().next();
				totalLength+=seq.sizeSeq();
				count++;
				lengthScores.put(n, (float)seq.sizeSeq());
			}
			// If no node maps to a UTR, count is 0 and the stored average is NaN.
			is.setAttribute("Average UTR length", totalLength / count);
		}
		sm.addSupportedAttribute("Average UTR length");
	}


	
}
