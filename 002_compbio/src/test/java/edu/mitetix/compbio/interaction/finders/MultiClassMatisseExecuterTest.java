/*
 * Runs MultiClassMatisseExecuter on the MatisseFinderTest ring, without chords, and on its planted
 * data, then checks that M0..M5 come back as a module. Setters for class combinations, fixed ids,
 * output sizes and a two-normal mixture all precede findModules. Only the presence of the planted
 * set is asserted; modules holding other genes are not checked.
 */
package edu.mitetix.compbio.interaction.finders;

import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.stat.NormalDistribution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class MultiClassMatisseExecuterTest {

	/**
	 * With no class combinations (0) and no predefined profile, the fixed mates are searched by
	 * plain correlation: genes M0..M5 form a path in a ring of 30 and share one noisy profile, and
	 * come back as a module.
	 */
	@Test
	public void findsModuleWithoutClassCombinations() {
		// With no chords drawn first, plantedData here consumes the seed-7 stream from its start,
		// so its profiles differ from those in MatisseFinderTest.
		Random rnd = new Random(7);
		int conds = 30, genes = 30;
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (int k = 0; k < genes; k++)
			im.addInteractionSource(MatisseFinderTest.name(k), MatisseFinderTest.name((k + 1) % genes), src, false, "-");

		ExtendedDataMatrix data = MatisseFinderTest.plantedData(rnd, conds, genes);

		MultiClassMatisseExecuter matisse = new MultiClassMatisseExecuter(true);
		matisse.setMaxClassCombis(0);
		// Every probe id is fixed, and the second argument is left null.
		matisse.setFixedIds(data.getProbeIds(), null);
		matisse.setOutputSizeConstraints(2, 2, 10);
		// One component centres on 0.8, near the correlation of about 0.98 between planted rows;
		// the other centres on 0, where independent profiles fall.
		matisse.setMixture(new NormalDistribution(0.8, 0.2), new NormalDistribution(0, 0.2), 0.1f);
		matisse.findModules(im, new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION), data);

		Set<String> planted = new HashSet<String>();
		for (int k = 0; k < 6; k++)
			planted.add(MatisseFinderTest.name(k));
		List<Set<String>> modules = new ArrayList<Set<String>>();
		for (AnnotatedInteractorSet module : matisse.getModules().getModules())
			modules.add(module.getNodeIdentifiers());
		assertTrue("modules: " + modules, modules.contains(planted));
	}
}
