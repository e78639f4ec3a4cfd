package scripts.pheno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Mutual information of two binned profiles: for two equal profiles it is the entropy of the bins.
 */
public class AnalyzePombeTest {

	@Test
	public void mutualInformationOfEqualProfilesIsTheirEntropy() {
		// Bins 0, 0, 0, 2 on both sides: entropy of (3/4, 1/4) is 0.811 bits.
		float[] prof = new float[] { -3f, -3f, -3f, 3f };
		float[] res = new AnalyzePombe().computeMutualInformation(prof, prof.clone(), -2.5f, 2.0f, 0.0);
		assertEquals(0.8113f, res[0], 1e-3f);
		assertEquals(0f, res[1], 0f);
	}
}
