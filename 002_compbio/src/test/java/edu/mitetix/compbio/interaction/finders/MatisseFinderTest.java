/*
 * Checks that MatisseFinder recovers a planted co-expressed module. The test builds a 30-gene ring
 * plus random chords, generates expression in which M0..M5 follow one pattern, and runs the finder
 * with a Pearson analysis over all probe ids. It then compares each module's identifier set with
 * the planted genes. The static name and plantedData helpers are reused by
 * MultiClassMatisseExecuterTest.
 */
package edu.mitetix.compbio.interaction.finders;

import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatisseFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 30 genes on a ring with random chords; genes M0..M5 form a path in the ring and share one
	 * noisy profile, the others have independent random profiles. MATISSE must return exactly
	 * M0..M5 as a module, and no module may take in another gene.
	 */
	@Test
	public void findsPlantedCoexpressedModule() throws Exception {
		// The fixed seed makes the chords and profiles reproducible; the chords draw from rnd
		// before plantedData does.
		Random rnd = new Random(7);
		int conds = 30, genes = 30;
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (int k = 0; k < genes; k++)
			im.addInteractionSource(name(k), name((k + 1) % genes), src, false, "-");
		for (int k = 0; k < 15; k++) {
			// Endpoints range over 6..29, so chords never touch M0..M5. Equal endpoints are
			// skipped to avoid self-loops.
			int a = 6 + rnd.nextInt(genes - 6), b = 6 + rnd.nextInt(genes - 6);
			if (a != b)
				im.addInteractionSource(name(a), name(b), src, false, "-");
		}

		ExtendedDataMatrix data = plantedData(rnd, conds, genes);

		MatisseFinder matisse = new MatisseFinder(tmp.getRoot() + "/matisse", data.getProbeIds(), 10, 0.95f);
		matisse.findModules(im, new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION), data);

		Set<String> planted = new HashSet<String>();
		for (int k = 0; k < 6; k++)
			planted.add(name(k));
		List<Set<String>> modules = new ArrayList<Set<String>>();
		for (AnnotatedInteractorSet module : matisse.getModules().getModules())
			modules.add(module.getNodeIdentifiers());
		// contains needs an exact set match, so a module with one gene missing or one extra gene
		// fails.
		assertTrue("modules: " + modules, modules.contains(planted));
		for (Set<String> module : modules)
			assertTrue("module outside the planted genes: " + module, planted.containsAll(module));
	}

	/**
	 * Genes M0..M5 share one noisy profile over conds conditions; the other genes have independent
	 * random profiles.
	 */
	static ExtendedDataMatrix plantedData(Random rnd, int conds, int genes) {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "expr");
		String[] titles = new String[conds];
		for (int c = 0; c < conds; c++)
			titles[c] = "c" + c;
		data.setConditionTitles(titles);
		float[] pattern = new float[conds];
		for (int c = 0; c < conds; c++)
			pattern[c] = (float)rnd.nextGaussian() * 2;
		for (int k = 0; k < genes; k++) {
			float[] row = new float[conds];
			for (int c = 0; c < conds; c++)
				row[c] = k < 6 ? pattern[c] + 0.3f * (float)rnd.nextGaussian() : 2 * (float)rnd.nextGaussian();
			data.addRow(name(k), name(k), row);
		}
		return data;
	}

	static String name(int k) {
		// k < 6 takes the M prefix, so name(3) is "M3" and name(6) is "G6"; no gene is named
		// G0..G5.
		return (k < 6 ? "M" : "G") + k;
	}
}
