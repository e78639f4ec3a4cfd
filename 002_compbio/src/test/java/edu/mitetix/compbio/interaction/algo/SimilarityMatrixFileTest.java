/*
 * Tests that a similarity matrix file writes pairwise correlations, taken from a correlation
 * analysis over a three-row expression matrix, for a list of identifiers and reads them back
 * through row and column masks. createAndLoad writes the matrix before loading it, because loading
 * reads what creation wrote. Reading too short a file and writing into a missing folder both
 * surface as RuntimeException.
 */
package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertArrayEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimilarityMatrixFileTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Writes to the fixed name "sims" in the temporary folder, so a later SimilarityMatrixFile on
	 * the same path reads this output. Both masks are all true with one entry per identifier, so
	 * the whole square comes back.
	 */
	private float[][] createAndLoad(CorrelationType type, String... ids) throws Exception {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c0", "c1", "c2", "c3"});
		data.addRow("a", "A", new float[] {1, 2, 3, 4});
		data.addRow("b", "B", new float[] {4, 3, 2, 1});
		// Row c is a permutation of a, so Spearman gives ranks 1,3,2,4 against 1,2,3,4: squared
		// rank differences sum to 2, and 1 - 6·2/(4·15) = 0.8.
		data.addRow("c", "C", new float[] {1, 3, 2, 4});
		SimilarityMatrixFile file = new SimilarityMatrixFile(new File(_tmp.getRoot(), "sims").getPath(),
				new SimpleCorrelationAnalysis(data, type));
		file.createMatrix(ids);
		boolean[] all = new boolean[ids.length];
		Arrays.fill(all, true);
		return file.loadMatrix(all, all);
	}

	@Test
	public void entriesAreTheCorrelationsOfTheProfiles() throws Exception {
		// "x" has no data row, so its row and column are expected to be NaN, while a against its
		// reversal b gives -1.
		float[][] sims = createAndLoad(CorrelationType.PEARSON_CORRELATION, "a", "b", "x");
		assertArrayEquals(new float[] {1, -1, Float.NaN}, sims[0], 1e-6f);
		assertArrayEquals(new float[] {-1, 1, Float.NaN}, sims[1], 1e-6f);
		assertArrayEquals(new float[] {Float.NaN, Float.NaN, Float.NaN}, sims[2], 1e-6f);
	}

	/** Spearman reads precomputed ranks by data row, so c and a must not be read as rows a and b. */
	@Test
	public void rankedEntriesFollowTheIdentifiersRows() throws Exception {
		float[][] sims = createAndLoad(CorrelationType.SPEARMAN_CORR, "c", "a");
		assertArrayEquals(new float[] {1, 0.8f}, sims[0], 1e-6f);
		assertArrayEquals(new float[] {0.8f, 1}, sims[1], 1e-6f);
	}

	/** A file shorter than the masks ask for is an error, not a zero-padded matrix. */
	@Test(expected = RuntimeException.class)
	public void fileShorterThanTheMasksFails() throws Exception {
		// The analysis here wraps an empty matrix, so the failure can only come from the
		// two-by-two file written just before.
		createAndLoad(CorrelationType.PEARSON_CORRELATION, "a", "b");
		boolean[] three = {true, true, true};
		new SimilarityMatrixFile(new File(_tmp.getRoot(), "sims").getPath(), new SimpleCorrelationAnalysis(
				new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m"), CorrelationType.PEARSON_CORRELATION))
				.loadMatrix(three, three);
	}

	/** A matrix that cannot be written, here into a missing folder, is an error. */
	@Test(expected = RuntimeException.class)
	public void writingIntoAMissingFolderFails() throws Exception {
		// The "none" subfolder is never created.
		new SimilarityMatrixFile(new File(_tmp.getRoot(), "none/sims").getPath(), new SimpleCorrelationAnalysis(
				new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m"), CorrelationType.PEARSON_CORRELATION))
				.createMatrix(new String[0]);
	}
}
