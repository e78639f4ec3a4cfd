/*
 * Holds the human gene database and a reindexed interaction map as fields that init fills, and
 * opens a stored session in a viewer. loadSession opens sessions/degasMinDiam.zip through a
 * SubsetAnalyzer and starts its viewer. main runs operate for the HODGES_HD dataset with the DOWN
 * direction.
 */
package scripts.cancer;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.IOException;

import scripts.ScriptBase;

public class DegasMinDiameterTester extends ScriptBase {

	/**
	 * Filled by init and null until it has run.
	 */
	Species species = null;
	NCBIGeneDB domain = null;
	InteractionMap im = null;
	
	public void init() throws IOException {		
		species = TaxonomyUniverse.getHuman();
		domain = this.loadHSADomain(species);
		im = readInteractionMap("hsaIM_050608.bin");
		// The interactors are reindexed right after loading, before the node and edge counts are
		// printed.
		im.reindexInteractors();
		System.out.println("Network size : " + im.sizeInteractors() + " nodes and " + 
				im.sizeInteractions() + " edges");
	}
	
	public void prepareInputForFalk(ExtendedDataMatrix matrix, DegasFinder.DysregulationDirection direction) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method buildPValAndRatioMats(MatrixData, String, String, DegasFinder.DysregulationDirection) in the type DegasFinder is not applicable for the arguments (ExtendedDataMatrix, String, String, DegasFinder.DysregulationDirection, boolean)\n");
	}
	
	public void operate(SurvivalCLEAN.ExpDataset dataset, DegasFinder.DysregulationDirection direction) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n");
	}
	
	/**
	 * Uses a SubsetAnalyzer built with no arguments, so everything shown comes from the session
	 * archive.
	 */
	public void loadSession() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession("sessions/degasMinDiam.zip",new ProgressManager(),true);
		applic.startViewer();
	}
	
	public static final void main(String[] args) throws IOException {
		DegasMinDiameterTester script = new DegasMinDiameterTester();
		script.operate(SurvivalCLEAN.ExpDataset.HODGES_HD,DegasFinder.DysregulationDirection.DOWN);
	}
}
