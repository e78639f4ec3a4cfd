/*
 * Builds a ring of genes g0..g29 with g24 as a hub, and 24 samples split into 12 Good and 12 Poor.
 * DegasFinder is run for upward dysregulation and must return two modules in order. Each value is
 * 9 + 0.1k, plus a small offset in Good samples or 2 where a Poor sample marks the gene up. The
 * working directory is the temporary root, under which a "degas" folder is made first.
 */
package edu.mitetix.compbio.interaction.finders.degas;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DegasFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * On a ring of 30 genes with a hub, in each of 12 Poor samples genes 0..5 but one are up, and
	 * genes 17..23 but two of 18..22 are up. At k=5 the first round finds 0..5, gene 0 among them;
	 * the second, with those genes masked, finds 17..23.
	 */
	@Test
	public void secondModuleRoundFindsAnotherModule() throws Exception {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (int k = 0; k < 30; k++)
			im.addInteractionSource("g" + k, "g" + (k + 1) % 30, src, false, "-");
		// With its ring neighbours g23 and g25, the hub g24 has seven edges.
		for (int k : new int[] { 9, 11, 13, 26, 28 })
			im.addInteractionSource("g24", "g" + k, src, false, "-");
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "d");
		String[] titles = new String[24], sers = new String[24];
		for (int s = 0; s < 24; s++) {
			titles[s] = "S" + s;
			sers[s] = s < 12 ? "Good" : "Poor";
		}
		data.setConditionTitles(titles);
		// Twelve offsets, one per Good sample, are scaled by 0.15, so Good values stay within
		// ±0.225 of the baseline.
		float[] z = { -1.5f, -1, -0.5f, 0, 0.5f, 1, 1.5f, -1.2f, 1.2f, -0.3f, 0.3f, 0 };
		for (int k = 0; k < 30; k++) {
			float[] row = new float[24];
			for (int s = 0; s < 24; s++) {
				// For Poor sample s = 12, gene 0 (12 % 6) is down, and genes 20 and 21 (18 + 2, 18
				// + 3) are down. That leaves g1..g5 and g17, g18, g19, g22, g23 up.
				boolean up = (k <= 5 && k != s % 6)
						|| (k >= 17 && k <= 23 && k != 18 + s % 5 && k != 18 + (s + 1) % 5);
				row[s] = 9 + k * 0.1f + (s < 12 ? 0.15f * z[s] : up ? 2 : 0);
			}
			data.addRow("g" + k, "g" + k, row);
		}
		// Series labels must match the "Default series", "Good" and "Poor" strings given to the
		// finder.
		data.setConditionSeries(sers);
		data.setActiveSeriesList("Default series");
		DegasFinder finder = new DegasFinder("d", 5, 5, 1, 3, 0, 0.05f, Float.NEGATIVE_INFINITY, DegasAlgorithm.EXTENDING_GREEDY_TWICE, 30,
				DysregulationDirection.UP, "Default series", "Good", "Poor", 2, 1, 1f, true, false, false, null, null, RandomizationAlgorithm.SHUFFLE);
		tmp.newFolder("degas");
		finder.setWorkingDirPath(tmp.getRoot().getPath() + "/");
		finder.findModules(im, null, data);

		List<Set<String>> found = new ArrayList<Set<String>>();
		for (Module m : finder.getAllModules().getModules())
			found.add(new TreeSet<String>(m.getNodeIdentifiers()));
		// TreeSet sorts each module's identifiers as strings, so the expected text is stable. The
		// list keeps the order in which modules were found.
		assertEquals("[[g0, g1, g2, g3, g4, g5], [g17, g18, g19, g20, g21, g22, g23]]", found.toString());
	}
}
