/*
 * Loads brain miRNA expression and splits six region series in every possible way into a chosen
 * group and the rest. For each split it keeps miRNAs that a one-sided t-test marks as up and whose
 * group values clear a ratio threshold after one extreme value per group is skipped. Each
 * non-empty result becomes a module named after the chosen regions. All modules are opened in a
 * viewer with mouse gene annotations and every probe id as background.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

/**
 * <p>
 * Cluster miRNAs in the brain
 * </p>
 */
public class MiRNABrainAnalysis extends ScriptBase {

	/**
	 * The operating part of the script, called from "main".
	 *
	 * @throws java.io.IOException in case there is a problem reading the
	 *         given expression files
	 */
	public void operate() throws IOException {

		/* Internal loading params : */
		float pThres = (float) 0.05;
		float ratioThres = (float) 1.5;
		// Used as an index into the sorted group values, so this many extreme values are skipped
		// at one end of each group.
		int outliers = 1; // number of outliers to forgive

		ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		loadDataSimple(getRoot() + "expression/mmu/miRNA/Brain/miRNA.WT.txt", mRNA, true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);

		String[] serNames = new String[]{"Cerebellum_WT", "Cortex_WT", "Hippocampus_WT", "Olfactory_bulb_WT", "Striatum_WT",
				"Substantia_nigra_WT"};
		// Prints each condition with its series so the names in serNames can be checked against
		// the file.
		for (int k = 0; k < mRNA.sizeConditions(); k++) {
			System.out.println(mRNA.getConditionTitle(k) + "\t" + mRNA.getConditionSeries(k));
		}

		// 2^6 - 1 = 63; comb runs from 1 to 62, leaving out the empty choice and the choice of all
		// six, so both groups always hold a series.
		int combNumber = (int) Math.pow(2,serNames.length) - 1;

		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION,TTestAnalysis.Direction.UP_REGULATED);

		ModuleSet sm = new ModuleSet();
		InteractionMap im = new InteractionMap("-");

		// Each bit of comb selects a series for the first group; the rest form the second group
		for (int comb = 1; comb < combNumber; comb++) {			
			AbstractList<String> sers1 = new ArrayList<String>();
			AbstractList<String> sers2 = new ArrayList<String>();
			StringBuffer sbName = new StringBuffer();

			for (int i = 0; i < serNames.length; i++) {
				// Tests bit i of comb. Example: comb 5, binary 000101, puts Cerebellum_WT and
				// Hippocampus_WT in the first group and names the module
				// "Cerebellum_WT|Hippocampus_WT".
				if (((int) (comb / Math.pow(2,i))) % 2 == 1) {
					if (!sers1.isEmpty()) {
						sbName.append("|");
					}
					sers1.add(serNames[i]);
					sbName.append(serNames[i]);
				} else {
					sers2.add(serNames[i]);
				}
			}

			String[] serArr1 = new String[sers1.size()];
			sers1.toArray(serArr1);
			String[] serArr2 = new String[sers2.size()];
			sers2.toArray(serArr2);

			// Up-regulated t-test with no multiple-testing correction, cut at p 0.05.
			AbstractList<String> ids = tta.getDifferentiallyExpressed(mRNA, serArr1, serArr2, pThres);
			Set<String> clusterIDs = new HashSet<String>();

			for (String id : ids) {
				float[] prof = mRNA.getDataRow(mRNA.getProbeIndex(id));
				int[] inds1 = mda.getIndices(serArr1);
				int[] inds2 = mda.getIndices(serArr2);
				float[] vals1 = new float[inds1.length];
				float[] vals2 = new float[inds2.length];
				for (int i = 0; i < vals1.length; i++) {
					vals1[i] = prof[inds1[i]];
				}
				for (int i = 0; i < vals2.length; i++) {
					vals2[i] = prof[inds2[i]];
				}
				VecCalc.sort(vals1);
				VecCalc.sort(vals2);
				// Each group needs more than outliers values, or these reads go out of bounds.
				float perc1 = vals1[outliers];
				float perc2 = vals2[vals2.length - outliers - 1];
				// Example: 3.0 over 1.5 gives 2.0, above 1.5, so the id is kept; a ratio of
				// exactly 1.5 is not.
				float ratio = perc1 / perc2;
				if (ratio > ratioThres) {
					clusterIDs.add(id);
				}
			}

			// Empty clusters make no module.
			if (clusterIDs.size() >= 1) {
				sm.addModule(new Module(sbName.toString(), im, (im.getOrAddInteractors(clusterIDs))));
			}
		}


		Species mouse = TaxonomyUniverse.getMouse();
		NCBIGeneDB domain = new NCBIGeneDB(mouse);
		AnnotationDBManager paths = (new DefaultAnnotationDBLoader(getRoot())).loadMouseAnnotations(domain);

		// Every probe id serves as the background set.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, mRNA, mouse, domain, paths, null, null,mRNA.getProbeIdsSet());
		applic.startViewer();
	}

	/**
	 * Entry point
	 *
	 * @param args String[] expecting nothing at the moment
	 * @throws IOException if there was a problem reading or writing
	 *         miRNA/network/expression - related files.
	 */
	public static final void main(String[] args) throws IOException {
		MiRNABrainAnalysis script = new MiRNABrainAnalysis();
		script.operate();
	}
}
