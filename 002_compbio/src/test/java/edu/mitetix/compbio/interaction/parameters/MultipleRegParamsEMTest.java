/*
 * Fills a 40-gene similarity matrix with pair values drawn from a three-way mixture and runs
 * MultipleRegParamsEM with the means held. The mates mean must stay at 0.6 and the stds must
 * return near 0.1. setInitial and setUpdateMode are called before run.
 */
package edu.mitetix.compbio.interaction.parameters;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class MultipleRegParamsEMTest {

	/**
	 * Pair similarities drawn around 0.6 (mates), -0.6 (foes) and 0 (non-mates), all with std 0.1.
	 * Started from the right means and std 0.3, updating only the stds and probabilities brings
	 * the std back near 0.1.
	 */
	@Test
	public void estimatesStdsWithMeansHeld() {
		Random rnd = new Random(3);
		int n = 40;
		List<String> ids = new ArrayList<String>();
		for (int k = 0; k < n; k++)
			ids.add("g" + k);
		SimilarityMatrix<String> sims = new SimilarityMatrix<String>(ids);
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++) {
				// u < 0.1 makes a mate and 0.1..0.2 a foe, so about 78 of the 780 pairs are mates.
				double u = rnd.nextDouble();
				double mean = u < 0.1 ? 0.6 : u < 0.2 ? -0.6 : 0;
				sims.setSimilarity(i, j, (float) (mean + 0.1 * rnd.nextGaussian()));
			}
		double[] regs = new double[n];
		// Every gene gets the same value 1.
		Arrays.fill(regs, 1);

		MultipleRegParamsEM em = new MultipleRegParamsEM(sims, regs);
		em.setInitial(new NormalDistribution(0.6, 0.3), new NormalDistribution(-0.6, 0.3), new NormalDistribution(0, 0.3), 0.1, 0.1);
		// The first flag is false, which keeps the means; the 1e-9 tolerance on the mates mean
		// checks this.
		em.setUpdateMode(false, true, true);
		em.run(new ProgressManager());

		assertEquals(0.6, em.getMatesDistribution().getExp(), 1e-9);
		assertEquals(0.1, em.getMatesDistribution().getStd(), 0.03);
		assertEquals(0.1, em.getNonMatesDistribution().getStd(), 0.03);
	}
}
