/*
 * Runs DEGAS once with fixed inputs: the human interaction network read from a binary file and the
 * tongue expression dataset. It searches for down-regulated modules, comparing the "Normal" series
 * against the "Tumor" series. Nothing is written or returned from here.
 */
package scripts.degas;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;

import scripts.ScriptBase;
import scripts.cancer.SurvivalCLEAN;

public class SimpleDEGAS extends ScriptBase {

	public void operate() throws IOException {
		Species species = TaxonomyUniverse.getHuman();

		InteractionMap im = readInteractionMap("hsaIM_050608.bin");
		// The interactors are re-indexed right after reading and before the map is given to the
		// finder.
		im.reindexInteractors();

		ExtendedDataMatrix expData = SurvivalCLEAN.loadEstiloTongue();
		
		DegasFinder degas = new DegasFinder("DEGAS1", 35, 35, 5, 8, 0, 0.05f, 1.4f, DegasAlgorithm.CUSP_STAR, 30, DysregulationDirection.DOWN, "Default series", "Normal", "Tumor", 1, 1, 0.05f, true, false, false, null, null, RandomizationAlgorithm.PERMUTE);
		// The conversion maps Affymetrix HG-U133 probe IDs to Entrez gene IDs.
		degas.setConversion(StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE));

		degas.findModules(im,null,expData);
	}
	
	public static final void main(String[] args) throws IOException {
		SimpleDEGAS script = new SimpleDEGAS();
		script.operate();
	}

}
