package scripts.zf;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment.EnrichmentDirection;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.pathway.SimpleEnrichmentAnalysis;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase {

	/**
	 * Loads the global mouse co-expression sets and adds, for each probe of the given genes,
	 * sets of positively and negatively correlated genes from the expression data.
	 */
	public static SimpleAnnotationDB loadCoexpressedGenes(
			GeneDB domain, ExtendedDataMatrix expData, String[] myIds) throws IOException {
		SimpleAnnotationDB outDB = new SimpleAnnotationDB("Co-expressed genes");
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod1.coexp.txt","mNeurod1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod1.anti.txt","mNeurod1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod2.coexp.txt","mNeurod2 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod2.anti.txt","mNeurod2 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod4.coexp.txt","mNeurod4 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurod4.anti.txt","mNeurod4 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog1.coexp.txt","mNeurog1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog1.anti.txt","mNeurog1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog2.coexp.txt","mNeurog2 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog2.anti.txt","mNeurog2 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog3.coexp.txt","mNeurog3 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.neurog3.anti.txt","mNeurog3 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myod1.coexp.txt","mMyoD1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myod1.anti.txt","mMyoD1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myog.coexp.txt","mMyog pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.myog.anti.txt","mMyog neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tal1.coexp.txt","mSCL pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tal1.anti.txt","mSCL neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.atoh1.coexp.txt","mAtoh1 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.atoh1.anti.txt","mAtoh1 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.mdfi.coexp.txt","mMDFI pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.mdfi.anti.txt","mMDFI neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.oct4.coexp.txt","mOct4 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.oct4.anti.txt","mOct4 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.id2.coexp.txt","mId2 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.id2.anti.txt","mId2 neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.zfx.coexp.txt","mZfx pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.zfx.anti.txt","mZfx neg. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tcf3.coexp.txt","mTcf3 pos. global",domain));
		outDB.addAnnotationSet(loadAndTranslate("W:\\analyst\\zf\\annotations\\mouse.tcf3.anti.txt","mTcf3 neg. global",domain));
		// Correlations use rows of this standardized matrix, while the raw rows of expData are
		// still used for the expression cutoff below.
		ExtendedDataMatrix stdMat = expData.getCopy(); standardize(stdMat);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData,CorrelationType.DOT_PRODUCT);
		for (String id : myIds) {				
			GeneDBEntry entry = domain.getEntry(id);
			if (entry != null) {
				for (int k=0; k<expData.sizeProbes(); k++) {
					// A gene can have several probes; each probe that passes the expression cutoff
					// gets its own pair of sets, named with its probe ID.
					if (expData.getSymbol(k).equals(entry.getIdentifier())) {
						SimpleAnnotationSet pos = new SimpleAnnotationSet("Pos. "+entry.getName()+" "+expData.getProbeId(k),"Pos. "+entry.getName()+" "+expData.getProbeId(k));
						SimpleAnnotationSet neg = new SimpleAnnotationSet("Neg. "+entry.getName()+" "+expData.getProbeId(k),"Neg. "+entry.getName()+" "+expData.getProbeId(k));
						float[] oprof = expData.getDataRow(k);
						// skip weakly expressed probes
						if (VecCalc.getMax(oprof)<100) continue;
						float[] prof = stdMat.getDataRow(k);
						for (int j=0; j<expData.sizeProbes(); j++) {
							// Skip the probe itself, probes without a symbol, and other probes of
							// the same gene, so a gene never lands in its own co-expression set.
							if (k == j) continue;
							if (expData.getSymbol(j).equals("")) continue;
							if (expData.getSymbol(j).equals(entry.getIdentifier())) continue;
							float corr = sca.getSimilarity(prof,stdMat.getDataRow(j));
							// Only correlations above 0.5 or below -0.5 count; anything in between
							// goes to neither set.
							if (corr>0.5f) {
								pos.addGene(expData.getSymbol(j));
							} else if (corr<-0.5) {
								neg.addGene(expData.getSymbol(j));
							} 
						}
						// Both sets are added even if empty, so every qualifying probe shows up in
						// the database.
						outDB.addAnnotationSet(pos); outDB.addAnnotationSet(neg);
					}
				}
			}
		}
		return outDB;
	}

	public void analyzeWithFAME(String prefix,MiRNATargetDB targetscan,MiRNATargetDB noncons, ModuleSet sm,Set<String> bgSet, GeneDB domain, boolean useContextScores) throws IOException {
		Map<String,Collection<String> > interests = new HashMap<String, Collection<String> >();
		// Each miRNA is its own group of interest, so it is tested alone.
		for (String mir : targetscan.getMiRNAs()) {
			interests.put(mir,Collections.singleton(mir));
		}	
		Map<String,Collection<String> > sets = new HashMap<String, Collection<String> >();
		// Module sets are reduced to genes that targetscan knows as targets; the same sets are
		// reused for the noncons run.
		for (Module module : sm.getModules()) {
			sets.put(module.getTitle(),CollectionUtil.getOverlap(
					targetscan.getTargets(), module.getNodeIdentifiers()));
		}		
		// The direction is part of the output file name, so the two runs write separate files that
		// generateFAMEMatrix later reads by prefix.
		analyzeAndWriteFAME(prefix,targetscan,interests,sets,bgSet,domain,EnrichmentDirection.OVER_REPRESENTED,useContextScores);
		analyzeAndWriteFAME(prefix,noncons,interests,sets,bgSet,domain,EnrichmentDirection.UNDER_REPRESENTED, useContextScores);
	}

	public void analyzeAndWriteFAME(String prefix, MiRNATargetDB targetscan,
			Map<String, Collection<String>> interests,
			Map<String,Collection<String>> sets, Set<String> bgSet, GeneDB domain,
			EnrichmentDirection dir, boolean useContextScores) throws IOException {
		MiRNATargetEnrichment mte = new MiRNATargetEnrichment(targetscan,
				interests, sets, 500, bgSet, domain, 2.0f, 0.0f,
				useContextScores, dir);		
		mte.operate();	
		BufferedWriter bw = OutputUtilities.openOutput("zf/FAME."+prefix+"."+dir+".txt");
		for (MiRNATargetEnrichmentResult mter : mte.getResults()) {
			// Keeps only results with p up to 0.10.
			if (mter.getPvalue()>0.10) continue;
			// Over-representation also needs at least 3 targeted genes; under-represented results
			// may have any count, including zero.
			if (dir.equals(EnrichmentDirection.OVER_REPRESENTED) && mter.getTotalTargetedTargets()<3) continue;
			// Column order is relied on by generateFAMEMatrix: 0 target set, 1 miRNA, 3 targeted
			// count, 6 expected, 8 p-value. Keep the indexes in step if columns change.
			bw.write(mter.getTargetSet()+"\t"+
					mter.getMiRNASet()+"\t"+
					mter.getTotalTargets()+"\t"+
					mter.getTotalTargetedTargets()+"\t"+
					mter.getActualCount()+"\t"+
					mter.getTargetSymbols()+"\t"+
					mter.getExpected()+"\t"+
					mter.getEnrichment()+"\t"+
					mter.getPvalue()+"\t"+
					mter.getZscore()+"\t"+
					mter.getHyperP()+"\n");
		}
		bw.close();
		
	}

	/**
	 * Reads the FAME result tables written by analyzeAndWriteFAME and shows the signed
	 * -log10 p-values of miRNA / target set pairs as a matrix.
	 */
	public void generateFAMEMatrix(String name, float thres, boolean doCluster) throws IOException {
		Collection<String> miRNAs = new ArrayList<String>(Arrays.asList(new String[] {
				"miR-124/506","miR-9","miR-218","miR-137","miR-153","miR-1/206","miR-133","let-7/98","miR-10","miR-15/16/195/424/497","miR-30a/30a-5p/30b/30b-5p/30cde/384-5p","miR-122","miR-24","miR-17-5p/20/93.mr/106/519.d","miR-25/32/92/92ab/363/367","miR-19","miR-181","miR-21/590-5p","miR-141/200a","miR-200bc/429"
		}));	
		Collection<String> targetSets = new ArrayList<String>(Arrays.asList(new String[] {
			"Core promoter","Extended promoter","Close","Highly expressed","Down-regulated","Up-regulated","Close & Down-regulated","Close & Up-regulated"
		}));
		// Both FAME files for this name must already exist.
		String[][] overTable = OutputUtilities.readStringTable("zf/FAME."+name+"."+EnrichmentDirection.OVER_REPRESENTED.toString()+".txt",false);
		String[][] underTable = OutputUtilities.readStringTable("zf/FAME."+name+"."+EnrichmentDirection.UNDER_REPRESENTED.toString()+".txt",false);
		// When both lists are empty, they are filled from pairs with at least 30 targets and p
		// below thres in either table.
		if (miRNAs.isEmpty() && targetSets.isEmpty()) {
			for (String[] row : overTable) {
				String miRNA = row[1];
				int totalTargets = Integer.parseInt(row[3]);
				if (totalTargets>=30) {
					float p = Float.parseFloat(row[8]);
					if (p<thres) {
						miRNAs.add(miRNA); targetSets.add(row[0]);
					}
				}
			}
			for (String[] row : underTable) {
				String miRNA = row[1];
				int totalTargets = Integer.parseInt(row[3]);
				if (totalTargets>=30) {
					float p = Float.parseFloat(row[8]);
					float z = Float.parseFloat(row[6]);
					if (p<thres) {
						miRNAs.add(miRNA); targetSets.add(row[0]);
					}
				}
			}

		}
		NonSymmetricSimilarityMatrix<String, String> simMat =
			new NonSymmetricSimilarityMatrix<String, String>(miRNAs,targetSets);
		for (String[] row : overTable) {
			float p = Float.parseFloat(row[8]);
			// A p-value equal to thres is still kept.
			if (p>thres) continue;
			String miRNA = row[1];
			String targetSet = row[0];
			if (miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
				// Over-representation is stored as -log10(p), so p = 0.001 gives 3. Pairs with no
				// passing result keep the matrix default value.
				float val = -(float) ( Math.log(p)/Math.log(10)  );
				simMat.setSimilarity(miRNA, targetSet, val);
			}
		}
		// under-representation is stored as a negative value, keeping the stronger signal
		for (String[] row : underTable) {
			float p = Float.parseFloat(row[8]);
			if (p>thres) continue;
			float z = Float.parseFloat(row[6]);
			String miRNA = row[1];
			String targetSet = row[0];
			if (miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
				// Under-representation gives log10(p), so p = 0.001 gives -3. On equal magnitude,
				// the over-representation value already stored wins.
				float val = (float) (  Math.log(p)/Math.log(10));
				if (Math.abs(val)>Math.abs( simMat.getSimilarity(miRNA,targetSet)) ) {
					simMat.setSimilarity(miRNA, targetSet, val);				
				}
			}
		}			
		SimilaityClustering simClust = new SimilaityClustering(2);
		int[] rowOrder = null;
		int[] colOrder = null;
		if (doCluster) {
			rowOrder =  simClust.clusterRows(simMat);
		} else {
			rowOrder = null;
		}
		HashMap<String,Integer> mir2pos = new HashMap<String, Integer>();		
		HashMap<String, Integer> cluster2pos = new HashMap<String, Integer>();		
		int count=0;
		count=0;
		if (doCluster) {			
			colOrder =  simClust.clusterColumns(simMat);
		} else {
			colOrder = null;
		}
		for (String mir : simMat.getRowObjects()) {
			if (mir2pos.get(mir) == null ) {
				System.out.println("No location for mir "+mir);
			} 
		}	
		for (String cluster : simMat.getColumnObjects()) {
			if (cluster2pos.get(cluster) == null) {
				System.out.println("No location for cluster "+cluster);
			}
		}	
		NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
		nssmdv.adjustToMatrix("-", simMat , rowOrder, colOrder);
		nssmdv.setVisible(true);
	}

	/**
	 * Computes FDR-corrected enrichments of the module in annotation database dbInd
	 * and stores them in the module's annotation data.
	 */
	public static void computeFDREnrichments(
			AnnotationDBManager paths,
			Module module,
			Set<String> bgSet,
			int dbInd, float thres, int minOverlap) throws IOException {
		
		AbstractList<Collection<String> > setList = new ArrayList<Collection<String>>();
		// Works on a copy, so retainAll never shrinks the caller's bgSet.
		Set<String> trueBG = new HashSet<String>(bgSet);
		// A null gene list means this database does not narrow the background.
		if (paths.getDB(dbInd).getDBRelevantGenes() != null) {
			trueBG.retainAll(paths.getDB(dbInd).getDBRelevantGenes());
		}
		// Module genes outside the background are dropped before testing.
		setList.add(
				CollectionUtil.getOverlap(module.getNodeIdentifiers(), trueBG));
		SimpleEnrichmentAnalysis sea = new SimpleEnrichmentAnalysis();
		AbstractList<EnrichmentResult> reses = sea.computeEnrichments(setList,trueBG,paths.getDB(dbInd),thres,minOverlap, MultipleTestingCorrection.FDR);
		int enriched=0;
		int count=0;
		// Only one set is tested, so the result list holds a single entry.
		EnrichmentResult res = reses.get(count++);			
		if (res.sizeCategories()>0) 
			enriched++;			
		for (String s : (AbstractList<String>) (AbstractList) res.getCategories()) {
		}
		// One slot per database; only dbInd is replaced, and the others carry over the module's
		// existing results.
		EnrichmentResult[] newRes = new EnrichmentResult[paths.size()];
		for (int k=0; k<newRes.length; k++) {
			if (k==dbInd) {
				newRes[k] = res;
			} else {
				newRes[k] = module.getAnnotationData(k);
			}
		}
		module.setEnrichmentResults(newRes, paths);
		// setList always has one entry, so the share printed is either 0% or 100%.
		System.out.println("Found enrichments passing FDR<"+thres+" in "+enriched+"/"+setList.size()+" modules ("+100.0f*enriched/setList.size()+"%)");
	}
	
	/**
	 * Writes the average condition-centered expression profile of each module to zf/exp.av.txt.
	 */
	public void computeAverageExpressionPatterns(ModuleSet sm,
			ExtendedDataMatrix expData, List<String> conds) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("zf/exp.av.txt");
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		mdn.centerConditions();
		MatrixDataAnalyzer mda=new MatrixDataAnalyzer(expData);
		bw.write("Module\tSize");
		for (String cond : conds) bw.write("\t"+cond);
		bw.write("\n");
		for (Module m : sm.getModules()) {
			float[] prof = mda.getAverageProfile(m.getNodeIdentifiers());
			// Size counts only module genes that appear as probe IDs in expData.
			bw.write(m.getTitle()+"\t"+CollectionUtil.sizeOverlap(expData.getProbeIdsSet(),m.getNodeIdentifiers()));
			for (int i=0; i<conds.size(); i++) {
				// Values come from the matrix's first conds.size() conditions in matrix order, not
				// looked up by the names in conds, so conds must list them in that order.
				bw.write("\t"+prof[expData.getConditionIndex(expData.getConditionTitle(i))]);
			}
			bw.write("\n");	
		}
		bw.close();
	}

}
