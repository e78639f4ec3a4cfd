/*
 * Builds a path network 1-2-3-4-5-6 with a similarity for each edge. It checks how tryImreIdea
 * splits it into modules and that the input map keeps all its edges.
 */
package scripts;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.ModuleSet;

import java.util.Arrays;

import org.junit.Test;

public class ReactomeTest {

	/** Edges below the threshold split the modules but stay in the caller's network. */
	@Test
	public void tryImreIdeaKeepsCallersNetwork() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		String[] ids = { "1", "2", "3", "4", "5", "6" };
		for (int k = 0; k < ids.length - 1; k++)
			im.addInteractionSource(ids[k], ids[k + 1], src, false, "-");
		SimilarityMatrix<String> sim = new SimilarityMatrix<String>(Arrays.asList(ids));
		for (int k = 0; k < ids.length - 1; k++)
			sim.setSimilarity(ids[k], ids[k + 1], k == 2 ? 0.1f : 0.9f);

		ModuleSet sm = new Reactome().tryImreIdea(im, sim, 0.5f, 3);

		assertEquals(2, sm.size());
		// All five path edges remain in im afterwards.
		assertEquals(5, im.getEdges().size());
	}
}
