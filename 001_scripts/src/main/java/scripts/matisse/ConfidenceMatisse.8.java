package scripts.matisse;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.RandomSampler;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;

public class ConfidenceMatisse extends ScriptBase
{
	InteractionMap im = null;
	Species species;
	GeneDB domain = null;
	Map<Interaction,Double> weights = null;
	AnnotationDBManager paths = null;
	ExtendedDataMatrix expData = null;
	InteractionSource source = new InteractionSource("-","-",InteractionType.PROTEIN_PROTEIN,"-","-","-","-");
	
	public void testHierarchicalClustering() throws IOException {
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);		
		BloodExpressionStudy[] setsToLoad = {BloodExpressionStudy.ACUTE,BloodExpressionStudy.IMMUNE,BloodExpressionStudy.MALARIA,BloodExpressionStudy.PD};
		ExtendedDataMatrix[] expMats = new ExtendedDataMatrix[setsToLoad.length]; 
		AbstractList<String> conds = new ArrayList<String>();
		HashSet<String> commonIds = new HashSet<String>();
		for (int k=0; k<setsToLoad.length; k++) {
			expMats[k] = loadMatrix(setsToLoad[k],true);
			MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,PatternDescriptorType.MAX_MIN_RATIO,1.3f);
			expMats[k] = mdvf.filter(expMats[k]);			
			for (int j=0; j<expMats[k].sizeConditions(); j++) conds.add(setsToLoad[k].toString() + " | " + expMats[k].getConditionTitle(j));
			// The first study seeds the set and later studies intersect with it. Only probes that
			// pass the filter in every study remain.
			if (k==0) commonIds.addAll(expMats[k].getProbeIdsSet());
			else commonIds.retainAll(expMats[k].getProbeIdsSet());
		}
		System.out.println(commonIds.size() + " common genes");
		for (int k=0; k<setsToLoad.length; k++) {
			expMats[k] = filterData(expMats[k],commonIds);
			// After every matrix is cut down to the common ids, sorting by identifier lines up the
			// rows across studies. Columns from different studies can then be correlated gene by
			// gene.
			expMats[k].sortByIdentifier();
		}
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(conds);
		// count1 and count2 walk all conditions of all studies in the same order in which conds
		// was filled, so they index simMat in step with its titles.
		for (int k1=0, count1=0; k1<setsToLoad.length; k1++) {
			for (int j1=0; j1<expMats[k1].sizeConditions(); j1++, count1++) {
				for (int k2=0, count2=0; k2<setsToLoad.length; k2++) {
					for (int j2=0; j2<expMats[k2].sizeConditions(); j2++, count2++) {						
						float[] col1 = expMats[k1].getDataColumn(j1);
						float[] col2 = expMats[k2].getDataColumn(j2);
						if (col1.length!=col2.length) throw new IllegalStateException("The columns are of different length!");
						float corr = VecCalc.calcCorrelationCoefficient(col1, col2);
						simMat.setSimilarity(count1, count2, corr);
					}
				}
			}
		}		
		System.out.println("Opening viewer...");
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("-", simMat);
		smdv.setVisible(true);
	}
	
	public void compareORourke() throws IOException {
		initCollinsNet();
	}
		
	public void executeORourke() throws IOException {
		initCollinsNet();
		initORourkeExpression();
		Object[] res = doFinding("ORourkeCollins");
		ModuleSet smMATISSE = (ModuleSet)res[0];
		// Element 0 of the doFinding result is taken as MATISSE output and element 3 as CEZANNE
		// output.
		ModuleSet smCEZANNE = (ModuleSet)res[3];
		smMATISSE.setName("MATISSE");
		smCEZANNE.setName("CEZANNE");
		AbstractList<ModuleSet> modules = new ArrayList<ModuleSet>();
		modules.add(smMATISSE);
		modules.add(smCEZANNE);
		modules.add(doKMeans(expData, 5));
		modules.add(doKMeans(expData, 8));
		modules.add(doKMeans(expData, 12));
		modules.add(doKMeans(expData, 15));
		modules.add(doCoClustering(expData, 5));
		modules.add(doCoClustering(expData, 8));
		modules.add(doCoClustering(expData, 12));
		modules.add(doCoClustering(expData, 15));
		ModuleSet[] moduleArr = new ModuleSet[modules.size()];
		modules.toArray(moduleArr);
		SubsetAnalyzer.saveModuleSets(moduleArr, new CustomWeightManager[1], "sessions/cezanne/OROURKE.session", false);
	}
	
	public void prepareEdgeProbabilityHistogram() {
		int[] binCounts = new int[21];
		AbstractList<Interactor> list = new ArrayList<Interactor>(im.getNodes());
		for (int i=0; i<list.size(); i++) {
			Interactor n1 = list.get(i);
			// j starts at i+1 so each unordered pair is counted once. With n nodes this gives
			// n(n-1)/2 pairs.
			for (int j=i+1; j<list.size(); j++) {
				Interactor n2 = list.get(j);
				Interaction e = im.getInteraction(n1, n2);
				if (e==null) binCounts[0]++;
				else {
					float conf = e.getConfidence();
					// Bin 0 holds node pairs with no edge, so edges start at bin 1 and each bin
					// spans 0.05 of confidence. For example, confidence 0.37 gives 1 + 7 = bin 8.
					int bin = 1 + (int)(conf/0.05f);
					binCounts[bin]++;
				}
			}
		}
		for (int i=0; i<binCounts.length; i++)
			System.out.println((i-1)*0.05 + "\t" + i*0.05 + "\t" + binCounts[i]);
	}
	
	public void evaluateRobustness() throws IOException {
		initCollinsNet();
		initGasch01Expression();
		Set<String> bgSet = im.getIdentifiers();
		SubsetAnalyzer applic = new SubsetAnalyzer(true,new ModuleSet[0],im,expData,species,domain,paths,null,null,bgSet);			
		for (int r=9; r>0; r--) {
			for (int iter=0; iter<5; iter++) {
				// Sets are added in this order: removal runs from 0.9 down to 0.1, then the full
				// solution, then addition runs. compareSolutions sees them ordered by growing
				// network size.
				applic.loadModuleSets("sessions/Gasch01.removed."+(r/10.0)+"."+iter+".sm",true,false);
			}
		}
		ModuleSet actual = new ModuleSet("100%");
		actual.readClick("sessions/Gasch01.cezanne.modules", im);
		applic.addModuleSet(actual, null);
		// r/10.0 runs from 0.2 to 1.8 in steps of 0.2, with five iterations each.
		for (int r=2; r<20; r+=2) {
			for (int iter=0; iter<5; iter++) {
				applic.loadModuleSets("sessions/Gasch01.added."+(r/10.0)+"."+iter+".sm",true,false);
			}
		}
		compareSolutions(applic);		
	}
	
	public void testRobustnessToRemoval() throws IOException {
		initCollinsNet();
		initGasch01Expression();
		InteractionMap fullIM = im;
		ExtendedDataMatrix fullExp = expData;
		for (float fracRemoved = 0.1f; fracRemoved<1.0f; fracRemoved+=0.1f) {
			for (int iter=0; iter<5; iter++) {
				// Keeps (1 - fracRemoved) of the edges, rounded down. For example, 1000 edges at
				// 0.3 keep 700.
				Set<Interaction> edges = RandomSampler.drawSubset(fullIM.getEdges(), (int)(fullIM.getEdges().size()*(1-fracRemoved)));
				im = new InteractionMap("-");
				// Weights are rebuilt for each sampled network and keyed by the new edge objects.
				weights.clear();
				for (Interaction e: edges) {
					Interaction newE = im.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(), e.getSource(0), false, "");
					newE.setConfidence(e.getConfidence());
					// Weight is -ln(1 - confidence), so higher confidence gives a larger weight.
					// For example, 0.5 gives about 0.69 and 0.9 gives about 2.30.
					weights.put(newE, -Math.log(1-e.getConfidence()));
				}
				im.reindexInteractors();
				expData = filterData(fullExp, im.getIdentifiers());
				AbstractList<ModuleSet> modules = new ArrayList<ModuleSet>();
				// Only element 3, the CEZANNE result, is saved for each run.
				ModuleSet sm = (ModuleSet)doFinding("Gasch.removed."+fracRemoved+"."+iter)[3];
				modules.add(sm);
				ModuleSet[] smArr = new ModuleSet[modules.size()];
				modules.toArray(smArr);
				SubsetAnalyzer.saveModuleSets(smArr, null, "sessions/Gasch01.removed."+fracRemoved+"."+iter+".sm", false);
			}
		}
	}
	
	public void testRobustnessToAddition() throws IOException {
		initCollinsNet();
		initGasch01Expression();
		InteractionMap fullIM = im;
		ExtendedDataMatrix fullExp = expData;
		// Random endpoints are drawn from the full network's nodes.
		AbstractList<Interactor> nList = new ArrayList<Interactor>(fullIM.getNodes());
		Random random = new Random();
		for (float fracAdded = 0.2f; fracAdded<=2.0f; fracAdded+=0.2f) {			
			for (int iter=0; iter<5; iter++) {
				im = new InteractionMap("-");
				weights.clear();
				for (Interaction e: fullIM.getEdges()) {
					Interaction newE = im.addInteractionSource(e.getSource().getIdentifier(), e.getTarget().getIdentifier(), e.getSource(0), false, "");
					newE.setConfidence(e.getConfidence());
					weights.put(newE, -Math.log(1-e.getConfidence()));
				}
				// Add random edges until the quota is reached or the graph is complete
				for (int toAdd=(int)(fracAdded*fullIM.sizeInteractions()); toAdd>0 && im.sizeInteractions()<(im.sizeInteractors()*(im.sizeInteractors()-1)/2); ) {
					Interactor n1 = nList.get(random.nextInt(nList.size()));
					Interactor n2 = nList.get(random.nextInt(nList.size()));
					// toAdd only drops when an edge is actually added. Self-pairs and existing
					// edges are redrawn.
					if (n1==n2) continue;
					if (im.edgeExists(n1, n2)) continue;
					float conf = random.nextFloat();
					Interaction newE = im.addInteractionSource(n1.getIdentifier(), n2.getIdentifier(), source, false, "");
					newE.setConfidence(conf);
					weights.put(newE, -Math.log(1-conf));
					toAdd--;					
				}			
				im.reindexInteractors();
				expData = filterData(fullExp, im.getIdentifiers());
				ModuleSet sm = (ModuleSet)doFinding("Gasch.added."+fracAdded+"."+iter)[3];
				AbstractList<ModuleSet> modules = new ArrayList<ModuleSet>();
				modules.add(sm);
				ModuleSet[] smArr = new ModuleSet[modules.size()];
				modules.toArray(smArr);
				SubsetAnalyzer.saveModuleSets(smArr, null, "sessions/Gasch01.added."+fracAdded+"."+iter+".sm", false);
			}
		}
	}
	
	public void testNetworkBias() throws IOException {
		initCollinsNet();
		initGasch01Expression();		
		// Singletons are removed first, so zero-degree nodes do not enter the outside-module
		// average.
		im.removeSingletons();
		ModuleSet sm = new ModuleSet("100%");
		sm.readClick("sessions/Gasch01.cezanne.modules", im);
		// Subset 0 is dropped, so its nodes are counted as outside modules.
		sm.removeSubset((Module)sm.getSubset(0));
		Set<Interactor> smNodes = sm.getAllInteractors();
		float[] smDegrees = new float[smNodes.size()];
		int count = 0;
		for (Interactor n : smNodes) smDegrees[count++] = computeWeightedDegree(n);
		Set<Interactor> otherNodes = CollectionUtil.getSubtraction(im.getNodes(), smNodes);
		float[] otherDegrees = new float[otherNodes.size()];
		count = 0;
		for (Interactor n : otherNodes) otherDegrees[count++] = computeWeightedDegree(n);
		System.out.println("Average degree in modules:" + VecCalc.average(smDegrees) + " +- " + VecCalc.calcStd(smDegrees));
		System.out.println("Average degree outside modules:" + VecCalc.average(otherDegrees) + " +- " + VecCalc.calcStd(otherDegrees));
	}
	
	/**
	 * Degree is the sum of the confidences of incident edges. For example, edges of 0.5 and 0.8
	 * give 1.3.
	 */
	public float computeWeightedDegree(Interactor n) {
		float deg = 0;
		for (Interaction e: n.getConnectingEdges()) deg+=e.getConfidence();
		return deg;
	}
	
	public static enum BloodExpressionStudy {PERIPHERAL_BLOOD_CELLS,PD,IMMUNE,SU,BOROVECKI,OROURKE,GASCH01,P53,CAUSTON,JELLINSKI,WORKMAN06,ENDOTOXIN,ACUTE,CROHN,MALARIA,HIES,DIABETES,SOJIA,HYPERLIPIDEMIA,HCV,TRAUMA,PLASMALIPID,ALI,MIND};
	
	enum NetworkUsed {STRING,BADER,COLLINS};
}
