/*
 * Holds fixed pairs of single-base chromosome positions and prints tab-separated seed sequences
 * for a list of identifiers. It looks up each identifier's mature forms in a family database and
 * their seeds in a sequence database. main creates an instance and runs operate; printPoses is a
 * separate helper that needs both databases already loaded by its caller.
 */
package scripts.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeGenomicClusters extends ScriptBase {

	/**
	 * Each position array holds two points on one chromosome and the '+' strand, with start equal
	 * to end so each entry marks a single base; in every array the first position is the lower
	 * one.
	 */
	GenePositionInfo[] hsaPos370 = {
			new GenePositionInfo("chr19", 58982156L, 58982156L, '+'),
			new GenePositionInfo("chr19", 58983964L, 58983964L, '+'),
	};

	GenePositionInfo[] hsaPosMajor = {
			new GenePositionInfo("chr19", 58861545L, 58861545L, '+'),
			new GenePositionInfo("chr19", 58957696L, 58957696L, '+'),
	};

	GenePositionInfo[] drePosMajor = {
			new GenePositionInfo("chr4", 11624585L, 11624585L, '+'),
			new GenePositionInfo("chr4", 11640938L, 11640938L, '+'),
	};

	GenePositionInfo[] mmuPosMajor = {
			new GenePositionInfo("chr2", 10385643L, 10385643L, '+'),
			new GenePositionInfo("chr2", 10430152L, 10430152L, '+'),
	};

	public void printPoses(AbstractList<String> ids, 
			MirSequenceDB seqDB,
			MirFamiliesDB famDB) {
		for (String id : ids) {
			// A null set means the id has no mature forms, so the id's own seed is printed with a
			// marker instead; otherwise an id with two matures prints two lines, one seed each.
			Set<String> matures = famDB.getMatures(id);
			if (matures == null) {
				System.out.println(id + "\t" + seqDB.getSeed(id) + "\tNon-mature!");
				continue;
			}
			for(String mature : matures) {
				System.out.println(id + "\t" + seqDB.getSeed(mature));
			}
		}
	}

	public void operate() throws java.io.IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB) is undefined\n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB) is undefined\n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB) is undefined\n");
	}

	public static final void main(String[] args) throws java.io.IOException {
		AnalyzeGenomicClusters script = new AnalyzeGenomicClusters();
		script.operate();
	}

}
