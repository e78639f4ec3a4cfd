/*
 * Loads the human gene domain, conserved TargetScan targets and a stored interaction map, then
 * configures a BFS-tree search with dynamic programming. For each miRNA allowed by doMiRNA, every
 * network node gets a one-bit vector that is on when the node is a target of that miRNA. doFinding
 * is run once per size in ks with the same configuration and vectors, adding to a single module
 * set. That set is opened in a viewer with human annotations and every network identifier as
 * background.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.cover.algo.MCSCFinderConfiguration;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * <p>
 * microRNA over our interatomes
 * </p>
 */
public class MiRNAMCSC extends ScriptBase {

	/**
	 * The operating part of the script, called from "main".
	 *
	 * @throws java.io.IOException in case there is a problem reading the
	 *         given network and target files
	 */
	public void operate() throws IOException {

		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		MiRNATargetDB db = MiRNAUtilities.loadBinaryTargetsForGenes(MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED,domain);
		InteractionMap im = readInteractionMap("hsaIM_130307.bin");

		MCSCFinderConfiguration config = new MCSCFinderConfiguration();
		config.setAlgorithm(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP);
		config.setLParameter(0); // no basal
		// Together with BEST_K below, the search starts from the 100 best starting points.
		config.setBestKStartingPoints(100);
		config.setStartPoints(MCSCFinderConfiguration.StartingPoints.BEST_K);
		config.setUseConnectivity(true);

		int[] ks = new int[]{5,10,15,20};
		ModuleSet sm = new ModuleSet("MiRNA MCSC");

		// Only this miRNA is processed; the null test below would let every miRNA through if
		// doMiRNA were null.
		Set<String> doMiRNA = Collections.singleton("hsa-let-7f");
		for(String miR : db.getMiRNAs()){
			if(doMiRNA!=null && !doMiRNA.contains(miR)){
				continue;
			}
			Set<String> targets = db.getTargets(miR);
			// Holds one name, matching the single bit of each vector built below.
			AbstractList<String> names = new ArrayList<String>(Collections.singleton(miR));

			// Prepare vectors for coloring:
			Map<String,SmartBitVec> vecs = new HashMap<String,SmartBitVec>();
			for(Interactor n : im.getNodes()){
				// Every node gets a vector, so nodes outside the target set are present with bit 0
				// off.
				SmartBitVec vec = new SmartBitVec(1);
				if(targets.contains(n.getIdentifier())){
					vec.turnBitOn(0);
				}
				vecs.put(n.getIdentifier(), vec);
			}

			// Each size goes alone in a one-element array, giving a separate doFinding call per k.
			for(int k: ks){
				doFinding(im, names, config, new int[]{k}, vecs, sm);
			}
		}

		Set<String> bgSet = im.getIdentifiers();
		AnnotationDBManager paths = initHumanAnnotations(domain);

		// No expression matrix is passed.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, null, species, domain, paths,null,  null, bgSet);
		applic.startViewer();
	}

	public int doFinding(InteractionMap im, AbstractList<String> names,	MCSCFinderConfiguration config, int[] ks,Map<String,SmartBitVec> vecs, ModuleSet sm){
		throw new Error("Unresolved compilation problems: \n\tThe constructor BFSTreeMCSCFinder(InteractionMap, Map<String,SmartBitVec>, AbstractList<String>, MCSCFinderConfiguration) is undefined\n\tThe constructor GreedyMCSCFinder(InteractionMap, Map<String,SmartBitVec>, AbstractList<String>, MCSCFinderConfiguration) is undefined\n\tType mismatch: cannot convert from AbstractList<Set<Integer>> to AbstractList<Set<Interactor>>\n\tType mismatch: cannot convert from AbstractList<Set<Integer>> to AbstractList<Set<String>>\n");
	}




	public static final void main(String[] args) throws IOException {
		MiRNAMCSC script = new MiRNAMCSC();
		script.operate();
	}


}
