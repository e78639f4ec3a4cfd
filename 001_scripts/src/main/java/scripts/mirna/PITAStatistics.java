/*
 * Loads four human PITA6 prediction sets from one directory, differing only in the second and
 * third boolean arguments, and times the loading. It then writes the target count of each set per
 * miRNA to pita_stats.txt. The columns follow the id in the order topDB, topFlankDB, allDB,
 * allFlankDB.
 */
package scripts.mirna;

import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.PITAParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

public class PITAStatistics extends ScriptBase {

	public void operate() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		String root = "gagadata/interactions/hsa/miRNA/PITA6/";
		PITAParser pp = new PITAParser();
		// Elapsed time is printed in whole seconds; integer division turns 2500 ms into 2.
		long start = Calendar.getInstance().getTimeInMillis();
		MiRNATargetDB topDB = pp.loadPITA6Predictions(species, root, true, false, true);
		MiRNATargetDB topFlankDB = pp.loadPITA6Predictions(species, root, true, true, true);
		MiRNATargetDB allDB = pp.loadPITA6Predictions(species, root, false, false, true);
		MiRNATargetDB allFlankDB = pp.loadPITA6Predictions(species, root, false, true, true);
		long end = Calendar.getInstance().getTimeInMillis();
		System.out
				.println("Loading took " + ((end - start) / 1000) + " seconds");
		BufferedWriter bw = OutputUtilities.openOutput("pita_stats.txt");
		// Rows cover only miRNAs found in allDB or allFlankDB; a miRNA present only in a top set
		// gets no row.
		for (String mir : CollectionUtil.getUnion(allDB.getMiRNAs(), allFlankDB
				.getMiRNAs())) {
			// An absent miRNA gets an empty set, so its count prints as 0.
			Set<String> topTargets = topDB.containsMiRNA(mir) ? topDB.getTargets(mir) : new HashSet<String>();
			Set<String> allTargets = allDB.containsMiRNA(mir) ? allDB.getTargets(mir) : new HashSet<String>();
			Set<String> topFlankTargets = topFlankDB.containsMiRNA(mir) ? topFlankDB.getTargets(mir) : new HashSet<String>();
			Set<String> allFlankTargets = allFlankDB.containsMiRNA(mir) ? allFlankDB.getTargets(mir) : new HashSet<String>();
			bw.write(mir + "\t" + topTargets.size() + "\t" + topFlankTargets.size() + "\t" +  allTargets.size() + "\t" + allFlankTargets.size() + "\n");
		}
		bw.close();
	}

	public static final void main(String[] args) throws IOException {
		PITAStatistics script = new PITAStatistics();
		script.operate();
	}

}
