/*
 * Reads one similarity matrix twice from tab-delimited files, once with a header row and row
 * labels and once with bare values, and checks that each read replaces the values looked up by
 * name.
 */
package edu.mitetix.compbio.ds;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;

public class SimilarityMatrixTest {

	@Test
	public void readsValuesFilesWithAndWithoutLabels() throws Exception {
		File labelled = File.createTempFile("simvals", ".txt");
		File plain = File.createTempFile("simvals", ".txt");
		labelled.deleteOnExit();
		plain.deleteOnExit();
		FileWriter fw = new FileWriter(labelled);
		fw.write("\ta\tb\na\t1\t0.5\nb\t0.5\t1\n");
		fw.close();
		fw = new FileWriter(plain);
		// This file has no labels, so its cells map to a and b by their position in the
		// constructor's list.
		fw.write("1\t0.25\n0.25\t1\n");
		fw.close();

		SimilarityMatrix<String> mat = new SimilarityMatrix<String>(Arrays.asList("a", "b"));
		mat.readTabDelimitedValues(labelled.getPath(), true);
		assertEquals(0.5f, mat.getSimilarity("a", "b"), 1e-6);
		assertEquals(1f, mat.getSimilarity("b", "b"), 1e-6);
		mat.readTabDelimitedValues(plain.getPath(), false);
		assertEquals(1f, mat.getSimilarity("a", "a"), 1e-6);
		assertEquals(0.25f, mat.getSimilarity("b", "a"), 1e-6);
	}
}
