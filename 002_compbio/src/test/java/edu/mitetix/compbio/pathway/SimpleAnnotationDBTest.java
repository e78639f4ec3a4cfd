package edu.mitetix.compbio.pathway;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The annotation files the enrichment reads: gene/set pair tables, GMT and boolean matrices, and
 * the database's own tab-delimited and binary copies.
 */
public class SimpleAnnotationDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String text) throws Exception {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
		return f.getPath();
	}

	private static Map<String, Set<String>> sets(AnnotationDB db) {
		Map<String, Set<String>> out = new TreeMap<String, Set<String>>();
		for (AnnotationSet set : db.getAnnotationSets())
			out.put(set.getTitle(), new HashSet<String>(set.getGenes()));
		return out;
	}

	private static Set<String> genes(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	@Test
	public void formatsReadTheSameSets() throws Exception {
		// Pairs with the set in column 3; the short row is skipped.
		SimpleAnnotationDB pairs = SimpleAnnotationDB.loadAnnotationDB(
				file("g1\tx\tP\ng2\tx\tP\ng2\tx\tQ\nshort\n"), "db", 1, 3, null);
		Map<String, Set<String>> expected = new TreeMap<String, Set<String>>();
		expected.put("P", genes("g1", "g2"));
		expected.put("Q", genes("g2"));
		assertEquals(expected, sets(pairs));
		assertEquals(expected, sets(SimpleAnnotationDB.loadGMTFile(file("P\tdesc\tg1\tg2\nQ\tdesc\tg2\n"), "db", null)));
		// Boolean matrix: a set with no member is dropped, a non-number is not membership.
		assertEquals(expected, sets(SimpleAnnotationDB.loadFromBooleanMatrix("db",
				file("gene\tP\tQ\tE\ng1\t1\tno\t0\ng2\t1\t2\t0\n"), CompressionType.UNCOMPRESSED)));

		String tab = new File(tmp.getRoot(), "db.txt").getPath();
		pairs.writeTabDelimited(tab);
		assertEquals(expected, sets(SimpleAnnotationDB.loadAnnotationDB(tab, "db", 1, 2, null)));
		String bin = new File(tmp.getRoot(), "db.bin").getPath();
		pairs.setDBRelevantGenes(genes("g1", "g2", "g3"));
		pairs.writeBinary(bin);
		SimpleAnnotationDB back = new SimpleAnnotationDB("db");
		back.readBinary(bin);
		assertEquals(expected, sets(back));
		assertEquals(genes("g1", "g2", "g3"), back.getDBRelevantGenes());
	}

	@Test
	public void otherSpeciesKeepsGenesItsDatabaseDoesNotKnow() throws Exception {
		// "Load local annotation DB" under "Other species" hands over its empty SimpleGeneDB.
		SimpleAnnotationDB db = SimpleAnnotationDB.loadAnnotationDB(file("g1\tribosome\ng2\tribosome\ng2\tproteasome\n"),
				"local", 1, 2, new SimpleGeneDB(new Species(-1, "Other species")));
		Map<String, Set<String>> expected = new TreeMap<String, Set<String>>();
		expected.put("proteasome", genes("g2"));
		expected.put("ribosome", genes("g1", "g2"));
		assertEquals(expected, sets(db));
	}
}
