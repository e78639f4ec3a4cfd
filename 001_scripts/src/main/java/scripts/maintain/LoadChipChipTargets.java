/*
 * Builds maps from a set or factor name to a set of gene identifiers. The identifiers come from
 * three sources: the chip-chip files listed in a summary table, an ETS value matrix and a TFBS hit
 * list. initTargetSets loads each listed file, translates mouse IDs to human IDs, and converts
 * Ensembl IDs or symbols to GeneDB identifiers. It merges everything into the caller's targetSets
 * and set2tf maps, with later sources overwriting earlier keys through putAll. It then trims every
 * set to an optional restriction set.
 */
package scripts.maintain;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class LoadChipChipTargets extends ScriptBase {

	public LoadChipChipTargets() {
	}

	/**
	 * Reads ets.txt as a matrix whose columns are factors and whose rows are probes; a probe id
	 * may join several gene ids with "-". Every id known to GeneDB goes into bgSet, whatever its
	 * value. It joins column j's set only when the row value there is below 0.001. For example,
	 * probe "A-B" with 0.0005 in column j adds both A and B, if known, to that set.
	 */
	public static Map<String,Set<String>> loadETSSets(GeneDB domain, Set<String> bgSet) throws IOException {
		Map<String,Set<String>> out = new HashMap<String,Set<String>>();
		ExtendedDataMatrix expMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		loadDataSimple(getRoot() + "chip-chip/hsa/ETS/ets.txt", expMat, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		for (int j=0; j<expMat.sizeConditions(); j++) {
			String tf = expMat.getConditionTitle(j);
			Set<String> set = new HashSet<String>();

			for (int k=0; k<expMat.sizeProbes(); k++) {
				for (String id : expMat.getProbeId(k).split("-")) {
					GeneDBEntry entry = domain.getEntry(id);
					if (entry==null)
						continue;

					bgSet.add(entry.getIdentifier());

					float [] prof = expMat.getDataRow(k);
					if (prof[j]<0.001)
						set.add(entry.getIdentifier());
				}
			}


			// Each column title must resolve in GeneDB, or getEntry returns null and getName
			// throws. Two titles with the same name leave only the last set.
			String name = domain.getEntry(tf).getName();

			out.put(name,set);

		}
		return out;
	}

	/**
	 * Summary table columns are: 0 set name, 1 file name (blank skips the row), 2 species, 3 the
	 * MULTIPLE flag, 4 factor name and 5 ID type.
	 */
	public static void initTargetSets(Map<String,Set<String>> targetSets, Map<String,String> set2tf, GeneDB domain, Set<String> restrict) throws IOException {
		String [][] table = OutputUtilities.readStringTable(getRoot()+"chip-chip/chip-sum.txt", true);

		for (int k=0;k<table.length;k++) {
			if (!table[k][1].equals("")) {
				String filename = getRoot()+"chip-chip/"+table[k][1];
				System.out.println(filename);

				Map<String, Set<String>> maps = new HashMap<String, Set<String>>();
				Map<String,String> thisSet2TF = new HashMap<String,String>();

				if (table[k][3].equals("MULTIPLE")) {
					// A MULTIPLE file holds many sets, keyed by column 2, and each set name is
					// used as its own factor name.
					Map<String, Set<String>> thisMap = TranslationUtilities.loadMultiMapping(filename,"\t",2,1);
					maps.putAll(thisMap);

					for (String key : thisMap.keySet())
						thisSet2TF.put(key,key);

				} else {

					maps.put(table[k][0], new HashSet<String>(OutputUtilities.readIds(filename)));
					thisSet2TF.put(table[k][0],table[k][4]);
				}

				for (String key : maps.keySet()) {

					if (table[k][2].equals("Mouse")) {
						// Mouse IDs go from mouse gene ID to mouse Ensembl, then to the human
						// Ensembl homolog, then to the human gene ID. This runs before the ID-type
						// steps below, so those steps see the translated IDs.
						Map<String,String> humanEns2LL = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ens45s2Gene.txt");
						Map<String,String> mouse2human = TranslationUtilities.loadMapping(getRoot()+"homology/Ensembl/v42/Human_Mouse.v42_homologs.ensembl.txt"," ",2,1);
						Map<String,String> mouseLL2Ens = TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/Ensembl_v45/Mm.LLid-Ensid.v45.txt"," ",1,2);

						Map<String,String> pipe1 = TranslationUtilities.buildPipe(mouseLL2Ens, mouse2human);
						Map<String,String> pipe2 = TranslationUtilities.buildPipe(pipe1, humanEns2LL);

						Collection<String> translated = TranslationUtilities.translate(maps.get(key), pipe2);
						maps.put(key,new HashSet<String>(translated));
					}

					if (table[k][5].equals("Ensembl")) {
						PreloadIDTranslator ens2ll = new PreloadIDTranslator(TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ensembl_v45/Hs.Ensid-LLid.v45.txt"," ",1,2));
						// Only the translated values are kept, and collecting them into a set
						// merges duplicates.
						Collection<String> translated = ens2ll.translate(maps.get(key)).values();
						maps.put(key,new HashSet<String>(translated));
					}

					if (table[k][5].equals("Symbols")) {
						Set<String> transSet = new HashSet<String>();
						// Symbols unknown to GeneDB are dropped from the set.
						for (String sym : maps.get(key)) {
							GeneDBEntry entry = domain.getEntry(sym);
							if (entry == null)
								continue;

							transSet.add(entry.getIdentifier());

						}
						maps.put(key,transSet);
					}
				}


				set2tf.putAll(thisSet2TF);
				targetSets.putAll(maps);

			}
		}


		// Special set: ETS
		HashSet<String> etsBG = new HashSet<String>();
		Map<String,Set<String>> etsMap = loadETSSets(domain, etsBG);
		targetSets.putAll(etsMap);
		for (String tf : etsMap.keySet())
			set2tf.put(tf, tf);

		// Adding TFs from TFBS

		BufferedReader brTFBS = OutputUtilities.openInput(getRoot()+"annotation/hsa/tfbs-sites/hitList5000.txt");
		// Each hit line gives a factor in column 0 and a target gene in column 1.
		String [] toksTFBS = new String[3];
		String line = "";

		try {
			while (line != null) {
				line = brTFBS.readLine();
				if (line == null)
					break;

				Strings.splitIntoBuffer(line, "\t", toksTFBS);
				String tf = null;
				// A new factor name gets an empty set and maps to itself. A name already in set2tf
				// keeps its existing set and gains the target.
				if (!set2tf.containsKey(toksTFBS[0])) {
					set2tf.put(toksTFBS[0],toksTFBS[0]);
					targetSets.put(toksTFBS[0],new HashSet<String>());
				}
				else
					tf = set2tf.get(toksTFBS[0]);

				targetSets.get(toksTFBS[0]).add(toksTFBS[1]);
			}
		} finally {
			brTFBS.close();
		}

		// The restriction applies after all sources, so it also trims the ETS and TFBS sets and
		// any sets present before the call.
		if (restrict!=null) {
			for (String key : targetSets.keySet())
				targetSets.get(key).retainAll(restrict);

		}
	}
}
