package edu.mitetix.compbio.stat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FDRPvalueCorrectionAlgoTest {

	/**
	 * The first set of main. By hand, m = 5, sorted p times m / rank:
	 * 0.006176699*5/1 = 0.030883495, 0.021347893*5/2 = 0.0533697325, 0.035624784*5/3 = 0.05937464,
	 * 0.077808047*5/4 = 0.09726005875, 0.191776040*5/5 = 0.19177604; already increasing, so these
	 * are the q-values (main prints the same).
	 */
	@Test
	public void benjaminiHochbergByHand() {
		double[] q = FDRPvalueCorrectionAlgo.correctPvalues(
				new double[] {0.077808047, 0.035624784, 0.021347893, 0.191776040, 0.006176699});
		assertArrayEquals(new double[] {0.09726005875, 0.05937464, 0.0533697325, 0.19177604, 0.030883495}, q, 1e-12);
	}

	/**
	 * A larger p whose scaled value is smaller lowers the q-values below it (0.04*3/3 = 0.04 beats
	 * 0.03*3/2 = 0.045); tied p-values get one q-value; the caller's array is left as it was.
	 */
	@Test
	public void monotoneTiedAndInputKept() {
		double[] p = {0.01, 0.04, 0.03};
		assertArrayEquals(new double[] {0.03, 0.04, 0.04}, FDRPvalueCorrectionAlgo.correctPvalues(p), 1e-12);
		assertArrayEquals(new double[] {0.01, 0.04, 0.03}, p, 0);
		// Ties: 0.01*3/2 = 0.015 caps 0.01*3/1 = 0.03, so both 0.01s get 0.015.
		assertArrayEquals(new double[] {0.5, 0.015, 0.015},
				FDRPvalueCorrectionAlgo.correctPvalues(new double[] {0.5, 0.01, 0.01}), 1e-12);
		assertArrayEquals(new float[] {0.03f, 0.04f, 0.04f},
				FDRPvalueCorrectionFloat.correctPvalues(new float[] {0.01f, 0.04f, 0.03f}), 1e-7f);
	}

	/** No p-values (e.g. no set passed the filter) give no q-values, in both precisions. */
	@Test
	public void emptyInputGivesEmptyResult() {
		assertArrayEquals(new double[0], FDRPvalueCorrectionAlgo.correctPvalues(new double[0]), 0);
		assertArrayEquals(new float[0], FDRPvalueCorrectionFloat.correctPvalues(new float[0]), 0f);
	}
}
