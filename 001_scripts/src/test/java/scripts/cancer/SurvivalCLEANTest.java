/*
 * Holds two tests for SurvivalCLEAN. The first builds a network, an expression matrix with planted
 * up-regulated genes and a small KEGG database, then runs a DegasFinder on them. The second writes
 * GSE8894 files under the temporary data root and checks how the two lung loaders divide the
 * samples.
 */
package scripts.cancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DysregulationDirection;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder.RandomizationAlgorithm;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

import scripts.DataRootFolder;

public class SurvivalCLEANTest {

	/**
	 * DataRootFolder points SysbioSystem's DataRoot at this folder for each test, and the lung
	 * loaders below read their files from there.
	 */
	@Rule
	public DataRootFolder tmp = new DataRootFolder();

	/**
	 * The finder as findSubnetworks sets it up, for WANG_BREAST (no KEGG pathway): 30 genes on a
	 * ring with chords and a hub; in each of 12 Poor samples genes 1001..1006 but one (a different
	 * one per sample) are up, nothing else moves. k=5 needs all six, so that is the module found;
	 * k=6 is reached by no node and has no solution. The pathway scores of the other algorithms
	 * give no score without a pathway.
	 */
	@Test
	public void findsPlantedModuleForDatasetWithoutPathway() throws Exception {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		// Links genes 1001..1030 in a ring: node k joins k+1, and the modulo joins node 29 back to
		// node 0.
		for (int k = 0; k < 30; k++)
			im.addInteractionSource(id(k), id((k + 1) % 30), src, false, "-");
		// The chords add shortcuts across the ring, and node 24 (gene 1025) appears in four of
		// them, which makes it the hub.
		int[][] chords = { { 8, 20 }, { 10, 25 }, { 12, 17 }, { 14, 28 }, { 22, 27 }, { 24, 9 }, { 24, 11 }, { 24, 13 }, { 24, 16 } };
		for (int[] c : chords)
			im.addInteractionSource(id(c[0]), id(c[1]), src, false, "-");

		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Wang");
		String[] titles = new String[24];
		String[] sers = new String[24];
		for (int s = 0; s < 24; s++) {
			titles[s] = "S" + s;
			sers[s] = s < 12 ? "Good" : "Poor";
		}
		data.setConditionTitles(titles);
		float[] z = { -1.5f, -1, -0.5f, 0, 0.5f, 1, 1.5f, -1.2f, 1.2f, -0.3f, 0.3f, 0 };
		for (int k = 0; k < 30; k++) {
			float[] row = new float[24];
			for (int s = 0; s < 24; s++)
				row[s] = 9 + k * 0.1f + (s < 12 ? 0.15f * z[s] : (k < 6 && k != s % 6) ? 2 : 0);
			data.addRow(id(k), id(k), row);
		}
		data.setConditionSeries(sers);

		SurvivalCLEAN script = new SurvivalCLEAN();
		SimpleAnnotationDB kegg = new SimpleAnnotationDB("KEGG Pathways");
		// The script's paths are replaced with this two-set database before the dataset's pathway
		// is looked up by its keggname.
		kegg.addAnnotationSet(new SimpleAnnotationSet("hsa05200", "Pathways in cancer", new HashSet<String>(Arrays.asList(id(0), id(1), id(10)))));
		kegg.addAnnotationSet(new SimpleAnnotationSet("hsa05016", "Huntington's disease", new HashSet<String>(Arrays.asList(id(20), id(21)))));
		script.paths = new AnnotationDBManager();
		script.paths.addDB(kegg, false);

		SurvivalCLEAN.ExpDataset dataset = SurvivalCLEAN.ExpDataset.WANG_BREAST;
		String[] serParams = SurvivalCLEAN.getSeriesNames(dataset);
		data.setActiveSeriesList(serParams[0]);
		AnnotationSet pathway = script.paths.getDB("KEGG Pathways").getAnnotationSet(dataset.keggname);
		// The fifth argument is (int)(0.25f * 12) = 3, a quarter of the 12 samples in each series.
		DegasFinder finder = new DegasFinder(dataset + "-UP", 5, 6, 1, (int)(0.25f * 12), 3, 0.05f, Float.NEGATIVE_INFINITY, DegasAlgorithm.EXTENDING_GREEDY_TWICE, 30,
				DysregulationDirection.UP, serParams[0], serParams[1], serParams[2], 1, 1, 0.05f, true, false, false, pathway, script.getDiseasedPathways(), RandomizationAlgorithm.SHUFFLE);
		// The degas subfolder is created in advance under the root that setWorkingDirPath points
		// at; that path is given a trailing slash.
		tmp.newFolder("degas");
		finder.setWorkingDirPath(tmp.getRoot().getPath() + "/");
		finder.findModules(im, null, data);

		Set<String> planted = new HashSet<String>(Arrays.asList(id(0), id(1), id(2), id(3), id(4), id(5)));
		List<Set<String>> found = new ArrayList<Set<String>>();
		for (Module m : finder.getAllModules().getModules())
			found.add(m.getNodeIdentifiers());
		assertTrue("modules: " + found, found.contains(planted));

		Set<Interactor> nodes = im.getInteractors(planted);
		assertTrue(Float.isNaN(DegasFinder.scoreModuleHypergeometric(nodes, pathway, im)));
		assertTrue(Float.isNaN(DegasFinder.computePathwayRank(nodes, pathway, script.getDiseasedPathways(), im)));
	}

	/**
	 * GSE8894 serves two datasets: characteristics rows 0 to 61 are SON_ADENO and the rows after
	 * them SON_SCC, so the sample of row 61 is labelled in the adenocarcinoma dataset only.
	 */
	@Test
	public void sonDatasetsShareNoSample() throws Exception {
		// There are 70 samples. Each one is a matrix column and a characteristics row in the same
		// order, starting with GSM0.
		int n = 70;
		StringBuilder matrix = new StringBuilder("ID");
		StringBuilder chars = new StringBuilder("Sample\tc1\tc2\tc3\tc4\tSurvival\n");
		for (int s = 0; s < n; s++) {
			matrix.append("\tGSM").append(s);
			// Even samples get survival 12 and odd samples 60. The assertions show that 12 is
			// labelled Poor and 60 Good, so GSM61 is Good and GSM62 is Poor.
			chars.append("GSM").append(s).append("\t-\t-\t-\t-\t").append(s % 2 == 0 ? "12" : "60").append("\n");
		}
		matrix.append("\n");
		for (String probe : new String[] { "p1", "p2" }) {
			matrix.append(probe);
			for (int s = 0; s < n; s++)
				matrix.append("\t").append(8 + s % 3);
			matrix.append("\n");
		}
		tmp.write("expression/hsa/Cancer/Lung/GSE8894_characteristics.txt", chars.toString());
		// The matrix is stored gzipped under the data root, while the characteristics file is
		// plain text.
		try (Writer w = OutputUtilities.openGZipOutput(tmp.path() + "expression/hsa/Cancer/Lung/GSE8894.txt.gz")) {
			w.write(matrix.toString());
		}

		// Both loaders read the same two files. Each labels only its own range of characteristics
		// rows and leaves the other samples without a series.
		ExtendedDataMatrix adeno = SurvivalCLEAN.loadSonAdeno();
		ExtendedDataMatrix scc = SurvivalCLEAN.loadSonSCC();

		int row61 = adeno.getConditionIndex("GSM61");
		assertEquals("Good", adeno.getConditionSeries(row61));
		assertNull(scc.getConditionSeries(scc.getConditionIndex("GSM61")));
		assertEquals("Poor", scc.getConditionSeries(scc.getConditionIndex("GSM62")));
		assertNull(adeno.getConditionSeries(adeno.getConditionIndex("GSM62")));
	}

	/**
	 * Maps index k to the gene ID 1001 + k, for example 0 to "1001" and 29 to "1030".
	 */
	private static String id(int k) {
		return String.valueOf(1001 + k);
	}
}
