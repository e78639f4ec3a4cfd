package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

public class MiRNAMatisse extends ScriptBase {
	NCBIGeneDB domain = null;
	
	AnnotationDBManager paths = null;
	
	public static enum DataSet {SCD, BRAIN, LANDGRAF, ABI_TISSUE, LU, HUMAN_BRAIN, NCI60, MYELOMA};
	
	/**
	 * Builds an order-independent key for a pair, so ("b","a") and ("a","b") both give "a|b". The
	 * comparison is case-sensitive.
	 */
	protected String getSortedPair(String name1, String name2) {
		if (name1.compareTo(name2)<0)
			return name1+"|"+name2;
		return name2+"|"+name1;
	}
	
	public void annotateExpressionCategories(ModuleSet sm, MiRNAUtilities.PredictionType pred, 
			ExtendedDataMatrix combinedExp) throws IOException {
		ModuleSet dumyGroups = new ModuleSet("Click groups");
		InteractionMap dummyIM = new InteractionMap("-");
		dumyGroups.readClick(getRoot()+"annotation/hsa/miRNA/novel_click2.txt", dummyIM);
		MiRNATargetDB targetScan = MiRNAUtilities.loadTargetsForGenes(pred, domain);
		ModuleSet clickGroups = new ModuleSet("Click groups");
		Set<String> clickAll = new HashSet<>();
		// copy the groups with lower-case miRNA identifiers, skipping the first group
		for (int k=1; k<dumyGroups.size(); k++) {
			Module dis = (Module)dumyGroups.getSubset(k);
			Module is = new Module(dis.getTitle(), dummyIM, new HashSet());
			for (String id : dis.getNodeIdentifiers()) {
				is.addNode(dummyIM.getOrAddInteractor(id.toLowerCase()));
				clickAll.add(id.toLowerCase());
			}
			System.out.println("TargetScan miRNA in group "+is.getTitle()+": "+CollectionUtil.sizeOverlap(is.getNodeIdentifiers(), targetScan.getMiRNAs()));
			clickGroups.addModule(is);
		}
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(combinedExp);
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, 
				TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, 
				TTestAnalysis.Direction.DOWN_REGULATED);
		Set<Interactor> allESUp = new HashSet<>();
		Set<Interactor> allESDown = new HashSet<>();
		Set<Interactor> allNSUp = new HashSet<>();
		Set<Interactor> allNSDown = new HashSet<>();
		Set<Interactor> all = new HashSet<>();
		for (Module is : sm.getModules()) {
			Set<String> mirs = is.getNodeIdentifiersWithProperty("Optimized0");
			Set<String> targets = is.getNodeIdentifiersWithProperty("Optimized1");
			float[] mirAv = mda.getAverageProfile(mirs);
			float[] targetAv = mda.getAverageProfile(targets);
			ExtendedDataMatrix dummyMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			dummyMat.setConditionTitles(combinedExp.getConditionTitles());
			dummyMat.addRow("miRs", "miRs", mirAv);
			dummyMat.addRow("Targets", "Targets", targetAv);
			// conditions 0-4 are ES samples, 5-13 NSC samples, the rest other tissues
			dummyMat.setConditionSeries(0, 5, "ES");
			dummyMat.setConditionSeries(5, 14, "NSC");
			dummyMat.setConditionSeries(14, dummyMat.sizeConditions(), "Other");
			
			ttaUp.getDifferentiallyExpressed(dummyMat, new String[]{"ES"}, new String[]{"NSC", "Other"}, 1.1f);
			ttaDown.getDifferentiallyExpressed(dummyMat, new String[]{"ES"}, new String[]{"NSC", "Other"}, 1.1f);
			String cat = "";
			// Index 0 is read, and the miRs row is added first. Up is checked before down, so a
			// module gets at most one ES label.
			if (ttaUp.getPValues()[0]<0.01f) {
				cat = "ES up;";
				allESUp.addAll(is.getNodes(targets));
			}
			else if (ttaDown.getPValues()[0]<0.01f) {
				cat = "ES down;";
				allESDown.addAll(is.getNodes(targets));
			}
			// This is a natural log, so p = 0.01 gives about 4.6. A p-value of 0 would give
			// infinity.
			is.setAttribute("miRNA ES up log(p)", -Math.log(ttaUp.getPValues()[0]));
			is.setAttribute("miRNA ES down log(p)", -Math.log(ttaDown.getPValues()[0]));
			// A ratio of 1 gives 0, and ratios below 1 give negative values.
			is.setAttribute("miRNA ES log-ratio", (float)Math.log(ttaUp.getRatios()[0]));
			
			// The test objects are reused, so the ES results are overwritten here. The ES
			// attributes must be set before this call.
			ttaUp.getDifferentiallyExpressed(dummyMat, new String[]{"NSC"}, new String[]{"ES", "Other"}, 1.1f);
			ttaDown.getDifferentiallyExpressed(dummyMat, new String[]{"NSC"}, new String[]{"ES", "Other"}, 1.1f);
			if (ttaUp.getPValues()[0]<0.01f) {
				cat += "NSC up;";
				allNSUp.addAll(is.getNodes(targets));
			}
			else if (ttaDown.getPValues()[0]<0.01f) {
				cat += "NSC down;";
				allNSDown.addAll(is.getNodes(targets));
			}
			all.addAll(is.getNodes(targets));
			is.setAttribute("miRNA NSC log-ratio", (float)Math.log(ttaUp.getRatios()[0]));
			is.setAttribute("Expression category", cat);
			is.setAttribute("Expression cluster", "-");
			
			Set<String> iMirs = new HashSet<>();
			for (String mir : mirs)
				iMirs.addAll(Arrays.asList(mir.split(";")));
			// clickAll holds lower-cased ids, so only module miRNAs already in lower case survive
			// this intersection.
			iMirs.retainAll(clickAll);
			if (is.getTitle().equals("23")) {
				int i = 1;
			}
			// assign the cluster covering at least half of the module's clustered miRNAs
			if (!iMirs.isEmpty()) {
				for (Module clickGroup : clickGroups.getModules()) {
					int overlap = CollectionUtil.sizeOverlap(clickGroup.getNodeIdentifiers(), iMirs);
					// Several groups can reach 0.5, for example 2 of 4 clustered miRNAs each. The
					// last matching group in iteration order wins. The isEmpty check above guards
					// this division against zero.
					float coef = (float)overlap/iMirs.size();
					if (coef>=0.5f)
						is.setAttribute("Expression cluster", clickGroup.getName());
				}
			}
		}
		// The attributes are registered after the loop. prepareKillerFigure writes one column per
		// supported attribute.
		sm.addSupportedAttribute("miRNA ES up log(p)");
		sm.addSupportedAttribute("miRNA ES down log(p)");
		sm.addSupportedAttribute("miRNA ES log-ratio");
		sm.addSupportedAttribute("miRNA NSC log-ratio");
		sm.addSupportedAttribute("Expression category");
		sm.addSupportedAttribute("Expression cluster");
	}
	
	public void analyzeMiRNAPerModuleDistrib(ModuleSet sm) {
		// The TreeMap prints miRNAs sorted, each with the number of modules containing it.
		Map<String, Integer> miRs = new TreeMap<>();
		for (Module is : sm.getModules()) {
			for (String mir : is.getNodeIdentifiersWithProperty("miRNAs")) {
				if (!miRs.containsKey(mir)) {
					miRs.put(mir, 1);
					continue;
				}
				miRs.put(mir, miRs.get(mir)+1);
			}
		}
		for (String mir : miRs.keySet())
			System.out.println(mir+"\t"+miRs.get(mir));
	}
	
	public void prepareKillerFigure(ModuleSet sm) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("prms/killer.noa");
		// Sorting gives a fixed column order, shared by the header and every PRM row.
		AbstractList<String> attribList = new ArrayList<>(sm.getSupportedAttribs());
		Collections.sort(attribList);
		bw.write("NODE\tType");
		for (String attrib : attribList)
			bw.write("\t"+attrib.replace(' ', '_'));
		bw.write("\n");
		int dbInd = paths.getDBIndex("KEGG Pathways");
		for (Module is : sm.getModules()) {
			bw.write(is.getTitle()+"\tPRM");
			for (String attrib : attribList)
				bw.write("\t"+is.getAttribute(attrib));
			bw.write("\n");
		}
		for (AnnotationSet as : paths.getDB(dbInd).getAnnotationSets()) {
			bw.write(as.getTitle()+"\tAnnotation");
			// Annotation rows get empty cells so their column count matches the header.
			for (String attrib : attribList)
				bw.write("\t");
			bw.write("\n");
		}
		bw.close();
		
		BufferedWriter bwEdges = OutputUtilities.openOutput("prms/killer.sif");
		BufferedWriter bwEdgeAttribs = OutputUtilities.openOutput("prms/killer.eda");
		bwEdgeAttribs.write("EDGE\tType\tOverlap_coef\tmiRNA_overlap\tTarget_overlap\tOverlapping_miRNA\n");
		HashSet<Module> enriched = new HashSet<>();
		for (Module is : sm.getModules()) {
			// The same minimum of 7 targets is applied in the pair loop, so edges only join
			// modules that passed this filter.
			if (is.sizeWithProperty("Optimized1")<7)
				continue;
			EnrichmentResult res = is.getAnnotationData(dbInd);
			for (int k=0; k<res.sizeCategories(); k++) {
				bwEdges.write(is.getTitle()+"\tpd\t"+res.getCategory(k)+"\n");
				// A module counts as enriched only if it has at least one category.
				enriched.add(is);
			}
		}
		System.out.println(enriched.size()+" enriched PRMs");
		
		// link module pairs with large miRNA or target overlap
		for (int i=0; i<sm.size(); i++) {
			Module is1 = (Module)sm.getSubset(i);
			if (is1.sizeWithProperty("Optimized1")<7)
				continue;
			for (int j=i+1; j<sm.size(); j++) {
				Module is2 = (Module)sm.getSubset(j);
				if (is2.sizeWithProperty("Optimized1")<7)
					continue;
				Set<Interactor> mirs1 = is1.getNodesWithProperty("Optimized0");
				Set<Interactor> mirs2 = is2.getNodesWithProperty("Optimized0");
				Set<Interactor> mirOverlap = CollectionUtil.getOverlap(mirs1, mirs2);
				Set<Interactor> targets1 = is1.getNodesWithProperty("Optimized1");
				Set<Interactor> targets2 = is2.getNodesWithProperty("Optimized1");
				Set<Interactor> targetOverlap = CollectionUtil.getOverlap(targets1, targets2);
				// This is the Dice coefficient, 2|A∩B|/(|A|+|B|). For example, 3 shared miRNAs
				// between sets of 4 and 6 give 6/10 = 0.6. If both miRNA sets are empty the result
				// is NaN, which fails the >=0.5 test, so no edge is written.
				float mirCoef = 2f*mirOverlap.size()/(mirs1.size()+mirs2.size());
				// Both target sets have at least 7 members because of the filters above, so the
				// denominator is never zero here.
				float targetCoef = 2f*targetOverlap.size()/(targets1.size()+targets2.size());
				// Both tests can pass for the same pair. The same pp edge is then written twice,
				// once with Type miRNA and once with Type Targets.
				if (mirCoef>=0.5f) {
					bwEdges.write(is1.getTitle()+"\tpp\t"+is2.getTitle()+"\n");
					bwEdgeAttribs.write(is1.getTitle()+" (pp) "+is2.getTitle()+"\tmiRNA\t"+mirCoef+"\t"+mirOverlap.size()+"\t"+targetOverlap.size()+"\t"+mirOverlap.toString()+"\n");
				}
				if (targetCoef>=0.3f) {
					bwEdges.write(is1.getTitle()+"\tpp\t"+is2.getTitle()+"\n");
					bwEdgeAttribs.write(is1.getTitle()+" (pp) "+is2.getTitle()+"\tTargets\t"+targetCoef+"\t"+mirOverlap.size()+"\t"+targetOverlap.size()+"\t"+mirOverlap.toString()+"\n");
				}
			}
		}
		bwEdges.close();
		bwEdgeAttribs.close();
	}

    public static final void main(String[] args) throws IOException {
		MiRNAMatisse script = new MiRNAMatisse();
		
		// The argument layout is command, prediction type, data set, betaFoes, lambda, then
		// command-specific values. All five are parsed for every command. valueOf throws on an
		// unknown name.
		String command = args[0];
		MiRNAUtilities.PredictionType pred = MiRNAUtilities.PredictionType.valueOf(args[1]);
		DataSet dataset = DataSet.valueOf(args[2]);
		
		
		float betaFoes = Float.parseFloat(args[3]);
		float lambda = Float.parseFloat(args[4]);
		
		if (command.equals("new")) {
			boolean prepareCollapsed = Boolean.parseBoolean(args[5]);
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, prepareCollapsed, command, false, false, 0, 0, betaFoes, lambda);
		}
		else if (command.equals("load") || command.equals("evaluate")) {			
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, false, command, false, Boolean.parseBoolean(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), betaFoes, lambda);
		}
		else if (command.equals("newload")) {
			boolean prepareCollapsed = Boolean.parseBoolean(args[5]);
			// "newload" runs "new" and then "load". args[5] serves both as prepareCollapsed and as
			// the load flag.
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, prepareCollapsed, "new", false, false, 0, 0, betaFoes, lambda);
			script.operate(dataset, new MiRNAUtilities.PredictionType[]{pred}, false, "load", false, Boolean.parseBoolean(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), betaFoes, lambda);			
		}
		else if (command.equals("website"))
			script.writeWebsite(pred);
		else if (command.equals("randomize")) {
			script.executeRandomized(dataset, new MiRNAUtilities.PredictionType[]{pred}, Integer.parseInt(args[5]), Integer.parseInt(args[6]), false, Boolean.parseBoolean(args[7]), betaFoes, lambda);
		}
		else if (command.equals("selbach"))
			script.analyzeWithSelbach(pred);
		else if (command.equals("linsley"))
			script.analyzeWithLinsley(pred);
		else if (command.equals("densities"))
			script.analyzeScoresAndDensities(pred);
		else if (command.equals("tran"))
			script.viewTranModules();
		else
			throw new IllegalStateException("Unknown command "+command);
	}
}
