/*
 * Loads breast-cancer expression matrices and reopens saved DEGAS module sessions for viewing in a
 * SubsetAnalyzer. init fills the shared species, gene-domain and interaction-map fields. Each of
 * the three load…Data methods reads one gzip file into a fresh matrix and prints how many
 * conditions fall in each series. load opens one session archive, then calls loadSessionData for
 * three dataset, algorithm and direction combinations, each adding module sets and matrices to the
 * same analyzer before the viewer starts. main picks operate or load from its first argument.
 */
package scripts.degas;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class CAMBreastCancer extends ScriptBase {
	/**
	 * These three fields stay null until init assigns them.
	 */
	Species species = null;
	NCBIGeneDB domain = null;
	InteractionMap im = null;

	public void init() throws IOException {
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);
		im = readInteractionMap("hsaIM_050608.bin");
		im.reindexInteractors();

		System.out.println("Network size : " + im.sizeInteractors() + " nodes and " + im.sizeInteractions() + " edges");

	}

	public ExtendedDataMatrix loadQ8Data() throws IOException {
		ExtendedDataMatrix Q8 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Reads the gzip text file into Q8, filling missing values by zero estimation; the two
		// boolean flags are passed through unchanged.
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Breast/CAM/avgexpILLU8q.txt.gz", Q8, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

		MatrixDataAnalyzer Q8a = new MatrixDataAnalyzer(Q8);
		// The TreeSet drops repeated series names and sorts them, so each series prints once in
		// alphabetical order; for example, series Tumor, Normal, Tumor print as Normal, then
		// Tumor.
		Set<String> serSet = new TreeSet<>(Arrays.asList(Q8.getConditionSeries()));
		for (String set : serSet) {
			// getIndices with a one-name array finds the conditions in that series, and its length
			// is the count printed.
			System.out.println(set + ": " + Q8a.getIndices(new String[] { set }).length);
		}

		return Q8;
	}

	/**
	 * Same steps as loadQ8Data, applied to the TNRC9 file.
	 */
	public ExtendedDataMatrix loadTNRC9Data() throws IOException {
		ExtendedDataMatrix tnrc9 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Breast/CAM/avgexpILLU.TNRC9.txt.gz", tnrc9, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

		MatrixDataAnalyzer tnrc9a = new MatrixDataAnalyzer(tnrc9);
		Set<String> serSet = new TreeSet<>(Arrays.asList(tnrc9.getConditionSeries()));
		for (String set : serSet) {
			System.out.println(set + ": " + tnrc9a.getIndices(new String[] { set }).length);
		}

		return tnrc9;
	}

	/**
	 * Same steps again, applied to the newavgexp TNRC9 file.
	 */
	public ExtendedDataMatrix loadNewTNRC9Data() throws IOException {
		ExtendedDataMatrix tnrc9 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/Cancer/Breast/CAM/newavgexpILLU.TNRC9.txt.gz", tnrc9, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

		MatrixDataAnalyzer tnrc9a = new MatrixDataAnalyzer(tnrc9);
		Set<String> serSet = new TreeSet<>(Arrays.asList(tnrc9.getConditionSeries()));
		for (String set : serSet) {
			System.out.println(set + ": " + tnrc9a.getIndices(new String[] { set }).length);
		}

		return tnrc9;
	}

	public void operate(String dataset, String alg, String dir) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float, boolean) is undefined\n");
	}

	/**
	 * The first archive opened here supplies the interaction map that loadSessionData later reads
	 * through getInteractionMap.
	 */
	public void load() throws IOException {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		applic.loadSession("sessions/degas/CAM.TNRC9.CUSP.UP.zip", new ProgressManager(false), false);

		loadSessionData(applic, "TNRC9_NEW", "CUSP", "UP");
		loadSessionData(applic, "TNRC9_NEW", "CUSP", "DOWN");
		loadSessionData(applic, "Q8", "CUSP", "UP");

		// Called after all three merges, so every added module set and matrix is already in the
		// analyzer.
		applic.startViewer();
	}

	/**
	 * Builds the path sessions/degas/CAM.<dataset>.<alg>.<dir>.zip and opens it twice, once for
	 * module sets and once for matrices. For TNRC9_NEW, CUSP, DOWN, every loaded name gets the
	 * prefix "TNRC9_NEW.CUSP.DOWN ", which tells sets from different runs apart.
	 */
	public void loadSessionData(SubsetAnalyzer applic, String dataset, String alg, String dir) throws IOException {
		// Module sets are resolved against the analyzer's current interaction map, so a session
		// must already be loaded.
		AbstractList<ModuleSet> downSMs = SubsetAnalyzer.loadModuleSetsFromSession(
				"sessions/degas/CAM." + dataset + "." + alg + "." + dir + ".zip", applic.getInteractionMap(),
				new ProgressManager(false));
		for (ModuleSet sm : downSMs)
			sm.setName(dataset + "." + alg + "." + dir + " " + sm.getName());

		AbstractList<ExtendedDataMatrix> downDatas = SubsetAnalyzer.loadMatrixDatasFromSession(
				"sessions/degas/CAM." + dataset + "." + alg + "." + dir + ".zip",
				new ProgressManager(false));
		for (ExtendedDataMatrix expData : downDatas) {
			expData.setName(dataset + "." + alg + "." + dir + " " + expData.getName());
			applic.addMatrixData(expData);
		}

		applic.addModuleSets(downSMs);
	}

	/**
	 * Usage: CAMBreastCancer new <dataset> <alg> <dir> | CAMBreastCancer load
	 */
	public static final void main(String[] args) throws IOException {
		// args[0] must be new or load, and new also reads args[1] to args[3]. Any other command
		// throws IllegalStateException, and too few arguments throw
		// ArrayIndexOutOfBoundsException.
		CAMBreastCancer script = new CAMBreastCancer();
		String command = args[0];
		if (command.equals("new"))
			script.operate(args[1], args[2], args[3]);
		else if (command.equals("load"))
			script.load();
		else
			throw new IllegalStateException("Unknown command " + command);
	}
}
