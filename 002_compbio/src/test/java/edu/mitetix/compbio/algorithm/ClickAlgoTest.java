package edu.mitetix.compbio.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClickAlgoTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * ClickAlgo writes its input into its base folder and runs click.exe there: the CLICK stand-in
	 * from the checkout (../stubs, seen from the module folder the tests run in). Rows a0..a7 follow
	 * one profile, b0..b7 another (each with a small row-specific deviation); n varies with neither.
	 */
	@Test
	public void coexpressedGroupsGetTheirOwnClusters() throws Exception {
		String base = _tmp.getRoot().getPath() + "/";
		Files.createSymbolicLink(new File(base + "click.exe").toPath(), new File("../stubs/click.pl").getAbsoluteFile().toPath());
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c0", "c1", "c2", "c3", "c4", "c5"});
		float[] a = {1, 2, 3, 4, 5, 6};
		float[] b = {3, -1, 4, -2, 5, -3};
		for (int k = 0; k < 8; k++) {
			float[] ra = a.clone(), rb = b.clone();
			ra[k % 6] += 0.5f;
			rb[k % 6] -= 0.5f;
			data.addRow("a" + k, "A" + k, ra);
			data.addRow("b" + k, "B" + k, rb);
		}
		data.addRow("n", "N", new float[] {1, -1, -1, 1, 1, -1});

		ClickAlgo click = new ClickAlgo(base);
		click.getInputStorage().setParamVal(ClickAlgo.INPUT_EXP_HOMOGENEITY, 0.5f);
		click.getInputStorage().setParamVal(MatrixDataAlgo.MATRIX_INPUT, data);
		assertTrue(click.getErrMsg(), click.operate());

		int[] clusters = click.getProbeToClustMap();
		int ca = clusters[data.getProbeIndex("a0")], cb = clusters[data.getProbeIndex("b0")];
		assertTrue(ca > 0 && cb > 0);
		assertNotEquals(ca, cb);
		for (int k = 0; k < 8; k++) {
			assertEquals(ca, clusters[data.getProbeIndex("a" + k)]);
			assertEquals(cb, clusters[data.getProbeIndex("b" + k)]);
		}
		assertEquals(0, clusters[data.getProbeIndex("n")]);
		assertEquals(2, click.getClustCount());
		assertEquals(1, click.getSongletonsCount());
	}

	/**
	 * A CLICK that writes a lot to its error stream (more than a pipe holds) before clustering
	 * must still finish: its stderr is drained while it runs.
	 */
	@Test(timeout = 60000)
	public void chattyErrorStreamDoesNotBlockTheRun() throws Exception {
		String base = _tmp.getRoot().getPath() + "/";
		File exe = new File(base + "click.exe");
		Files.write(exe.toPath(), ("#!/bin/sh\nyes 'click: warning' | head -n 20000 >&2\nexec perl "
				+ new File("../stubs/click.pl").getAbsolutePath() + " \"$@\"\n").getBytes());
		exe.setExecutable(true);
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c0", "c1", "c2", "c3"});
		for (int k = 0; k < 16; k++) {
			data.addRow("r" + k, "R" + k, new float[] {k % 2, 1, 2 + k % 3, 3});
		}

		ClickAlgo click = new ClickAlgo(base);
		click.getInputStorage().setParamVal(ClickAlgo.INPUT_EXP_HOMOGENEITY, 0.5f);
		click.getInputStorage().setParamVal(MatrixDataAlgo.MATRIX_INPUT, data);
		assertTrue(click.getErrMsg(), click.operate());
	}
}
