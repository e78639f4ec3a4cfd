/*
 * Checks that the GO-namespace overload of buildTANGO passes "annots/fly" for the fly species to
 * the overload that takes a folder. The anonymous subclass overrides that overload to record its
 * dir argument and return null, so no analysis is built.
 */
package edu.mitetix.compbio.interaction.annot;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.annot.go.GoNamespace;
import edu.mitetix.compbio.annot.tango.TangoAnalyzer;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.junit.Test;

public class SubsetManagerTANGOTest {

	/** The GO build hands the species' annotation folder to the folder-based build. */
	@Test
	public void flyUsesTheFlyAnnotations() throws Exception {
		// A one-slot array lets the anonymous class hand back the captured folder, since a
		// captured local must stay effectively final.
		final String[] dirs = new String[1];
		Species fly = TaxonomyUniverse.getFly();
		SubsetManagerTANGO tango = new SubsetManagerTANGO(fly, new ProgressManager()) {
			@Override
			public TangoAnalyzer buildTANGO(AbstractList<Module> sets, Species species, Collection<String> bgSet, float pval,
					String[] props, String dir, boolean[] annotType) {
				dirs[0] = dir;
				return null;
			}
		};
		tango.buildTANGO(new ArrayList<Module>(), fly, new HashSet<String>(), 0.05f, null, GoNamespace.BIOLOGICAL_PROCESS);
		assertEquals("annots/fly", dirs[0]);
	}
}
