/*
 * Runs ClickSimilarity on a two-element matrix and checks the parameter file it leaves in the
 * working directory.
 */
package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClickSimilarityTest {

	/** Click is told to read the matrix just written into the working directory and write beside it. */
	@Test
	public void paramsPointAtTheWorkingDirectory() throws Exception {
		try {
			// Any exception from operate is ignored, because only the parameter file is checked.
			new ClickSimilarity(new SimilarityMatrix<String>(Arrays.asList("a", "b")), 0.5f).operate();
		} catch (Exception noClickHere) {
		}
		try {
			List<String> params = Files.readAllLines(Paths.get("clickSimParams.txt"));
			// The fourth and sixth lines of the parameter file must hold the absolute input and
			// output paths.
			assertEquals(new File("tempSimIn").getAbsolutePath(), params.get(3).trim());
			assertEquals(new File("tempSimOut").getAbsolutePath(), params.get(5).trim());
		} finally {
			// The files are removed even when an assertion fails, so a later run does not find
			// them already there.
			Files.deleteIfExists(Paths.get("clickSimParams.txt"));
			Files.deleteIfExists(Paths.get("tempSimIn.sim"));
		}
	}
}
