/*
 * Loads an expression matrix, filters it by variance with a count of 2000, standardizes it and
 * keeps only probes known to the interaction map, then runs MatisseFinder over dot-product
 * similarities. Each found module is grown into a one-hop and a two-hop network neighbourhood.
 * countEdgesBetweenFront scores the module and both neighbourhoods, and one tab-separated row per
 * module goes to matisse_results.txt.
 */
package scripts.matisse;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Analyze MATISSE results as a function of the seed size
 */
public class SeedSizeAnalysis extends ScriptBase {

	public SeedSizeAnalysis() {
		
	}

	@Override
	public void operate() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String dataFile = getRoot()+"expression/sce/ORourke.WT_KCL.Hog1.WT_alpha.logR.txt";
		loadDataSimple(dataFile, expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.VARIANCE, 2000);
		expData = mdvf.filter(expData);
		standardize(expData);
		InteractionMap im = readInteractionMap("sceIM_060109.bin");
		// From here on the matrix holds only map identifiers, so the later getProbeIdsSet() front
		// is the set of module nodes that have data.
		expData = filterData(expData, im.getIdentifiers());
		/* Need to specify correlation distribution parameters? */
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, CorrelationType.DOT_PRODUCT);
		MatisseFinder matisse = new MatisseFinder("Dana", expData.getProbeIds(), 
				BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, GreedyType.NO_GREEDY, 0, 
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS, BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS, true); 
		matisse.setBetaMates(0.95f);
		matisse.setMixture(new NormalDistribution(0.4f, 0.2f), 
				new NormalDistribution(-0.05f, 0.3f), 
				0.05f);
		matisse.setOutputSizeConstraints(5, 5, 1000);
		matisse.setReadEMData(false);
		matisse.setReadWeights(false);
		matisse.setSeedSizeConstrains(5, 120);
		matisse.findModules(im, sca, expData);
		ModuleSet sm = new ModuleSet(matisse.getModules());
		BufferedWriter bw = OutputUtilities.openOutput("matisse_results.txt");
		for (Module m: sm.getModules()) {
			System.out.println(m.getTitle());
			// neis1 collects direct neighbours of module nodes; neis2 collects neighbours of those
			// neighbours.
			Set<Interactor> neis1 = new HashSet<Interactor>();
			Set<Interactor> neis2 = new HashSet<Interactor>();
			for (Interactor n: m.getNodes()) {
				for (Interactor nei: im.getAdjacentNodes(n)) {
					neis1.add(nei);
					neis2.addAll(im.getAdjacentNodes(nei));
				}
			}
			// Both sets then absorb the smaller ones, so module ⊆ neis1 ⊆ neis2 before counting.
			neis1.addAll(m.getNodes());
			neis2.addAll(neis1);
			// Each array is {edge pairs, non-edge pairs}, counted only among nodes that carry
			// expression data.
			int[] mStats = countEdgesBetweenFront(im, m.getNodes(), expData.getProbeIdsSet());
			int[] neis1Stats = countEdgesBetweenFront(im, neis1, expData.getProbeIdsSet());
			int[] neis2Stats = countEdgesBetweenFront(im, neis2, expData.getProbeIdsSet());
			// Columns: title, module size, nodes with data, module edges/non-edges, then size,
			// edges and non-edges for neis1 and for neis2, then the module score.
			bw.write(m.getTitle()+"\t"+m.getNodes().size()+"\t"+m.getNodesWithProperty("Nodes with data").size()+"\t"+
					mStats[0]+"\t"+mStats[1]+"\t"+
					neis1.size()+"\t"+neis1Stats[0]+"\t"+neis1Stats[1]+"\t"+
					neis2.size()+"\t"+neis2Stats[0]+"\t"+neis2Stats[1]+"\t"+
					m.getAttribute("Module score")+"\n");
		}
		bw.close();
	}
	
	/**
	 * Copies the set into a list so that the index order visits each unordered pair once (j > i).
	 * Nodes whose identifier is not in front are skipped, so with m nodes in front the two counts
	 * sum to m(m-1)/2; for example, 4 such nodes give 6 pairs. An empty set or front gives {0, 0}.
	 */
	public int[] countEdgesBetweenFront(InteractionMap im, Set<Interactor> nodes, Set<String> front) throws IOException {
		int edgeCount = 0, nonEdgeCount = 0;
		List<Interactor> nList = new ArrayList<Interactor>(nodes);
		for (int i = 0; i < nList.size(); i++) {
			Interactor n1 = nList.get(i);
			if (!front.contains(n1.getIdentifier())) continue;
			for (int j = i+1; j < nList.size(); j++) {
				Interactor n2 = nList.get(j);
				if (!front.contains(n2.getIdentifier())) continue;
				if (im.edgeExists(n1, n2)) edgeCount++;
				else nonEdgeCount++;
			}
		}
		return new int[] {edgeCount, nonEdgeCount};
	}

	public final static void main(String[] args) throws IOException {
		SeedSizeAnalysis script = new SeedSizeAnalysis();
		script.operate();
	}

}
