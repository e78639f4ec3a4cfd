/*
 * Finds miRNAs with similar seeds. loadBGSet reads a sorted set of human miRNA ids from an
 * expression file. extractSimilarSeedPairs takes seeds from a chip sequence table and links each
 * pair of those ids whose seeds are equal or share a 6-mer. The result is a map from each linked
 * id to the set of its partners, filled in both directions.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class SeedSimilarityGraphAnalysis extends ScriptBase {

	Species species = null;
	NCBIGeneDB domain = null;
	Set<String> bgSet = null;
	AnnotationDBManager paths = null;

	/**
	 * Reads the first line as a header and keeps first-column ids starting with "hsa-" or "HS_".
	 * Each id has "star" turned into "*", is lowercased, cut at the first '.' and has '_' replaced
	 * by '-', so "HS_12.1" becomes "hs-12".
	 */
	public Set<String> loadBGSet() throws IOException {
		Set<String> bgSet = new TreeSet<String>();
		BufferedReader br = null;
		br = OutputUtilities.openInput(getRoot() + "expression/hsa/miRNA/y030707 miRNA to Igor.txt");
		String line = br.readLine();
		String[] toks = line.split("\t");
		int condCount = toks.length;
		while (line != null) {
			line = br.readLine();
			if (line == null) break;
			toks = line.split("\t");
			if (toks[0].startsWith("hsa-") || toks[0].startsWith("HS_")) {
				String miRNAid = toks[0].replace("star", "*");
				bgSet.add(miRNAid.toLowerCase().split("\\.")[0].replace('_', '-'));
			}
		}
		br.close();
		return bgSet;
	}

	public static Map<String, Set<String>> extractSimilarSeedPairs(Set<String> bgSet) throws IOException {
		Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
		//	 get seeds
		Map<String, String> singleSeedMap = new HashMap<String, String>();
		// The seed is the 7 characters at indexes 1 to 7 of column 2, so each sequence needs at
		// least 8 characters; a later row for the same id replaces its seed.
		String[][] mirnaCharacteristics = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/miRNA chip sequences.txt", true);
		for (int k = 0; k < mirnaCharacteristics.length; k++) {
			String seed = mirnaCharacteristics[k][2].substring(1,8);
			singleSeedMap.put(mirnaCharacteristics[k][0].toLowerCase().split("\\.")[0], seed);
		}
		// Only ids found both in bgSet and in the sequence table are compared; the j < i loop
		// visits each unordered pair once.
		AbstractList<String> miRNAList = new ArrayList<String>(CollectionUtil.getOverlap(bgSet, singleSeedMap.keySet()));
		for (int i = 0; i < miRNAList.size(); i++) {
			String id1 = miRNAList.get(i);
			String seed1 = singleSeedMap.get(id1);
			for (int j = 0; j < i; j++) {
				String id2 = miRNAList.get(j).replace('_', '-');
				String seed2 = singleSeedMap.get(id2);
				if (seed1.equals(seed2)) {
					// Links are stored both ways, so an id appears as a key only if it has at
					// least one partner.
					CollectionUtil.addToMultiMap(id1, id2, outMap);
					CollectionUtil.addToMultiMap(id2, id1, outMap);
				} else {
					// look for 6-mers
					boolean match = false;
					// The two 6-mers of seed1 (without its last or without its first letter) are
					// searched anywhere in seed2. For example, AGCUUAU and GCUUAUC share GCUUAU at
					// a one-letter shift, so they are linked. Because both seeds have 7 letters,
					// this covers a shared prefix, a shared suffix and shifts either way, which
					// makes the test symmetric.
					String s1 = seed1.substring(0, 6);
					if (seed2.indexOf(s1) != -1) {
						match = true;
					}
					String s2 = seed1.substring(1, 7);
					if (seed2.indexOf(s2) != -1) {
						match = true;
					}
					if (match) {
						CollectionUtil.addToMultiMap(id1, id2, outMap);
						CollectionUtil.addToMultiMap(id2, id1, outMap);
					}
				}
			}
		}
		return outMap;
	}

	@Override
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}

	public static final void main(String[] args) throws IOException {
		SeedSimilarityGraphAnalysis script = new SeedSimilarityGraphAnalysis();
		script.operate();
	}	

}
