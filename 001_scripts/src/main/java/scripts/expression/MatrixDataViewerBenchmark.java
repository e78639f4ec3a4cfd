/*
 * Benchmarks the expression viewer on one gzip-compressed matrix whose missing values are filled
 * by zero estimation. Two random condition-series annotations are added, and a 50-node module is
 * built from the first 50 probes, with a random 20 of them tagged as a subset. The viewer starts
 * on that module, and its default top and bottom values are then adjusted.
 */
package scripts.expression;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.IOException;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;

public class MatrixDataViewerBenchmark extends ScriptBase {
    public void operate() throws IOException {
        Species species = TaxonomyUniverse.getHuman();
        GeneDB domain = loadHSADomain(species);

        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple(getRoot() + "expression/hsa/ALI/GSE10474.txt.gz", expData, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false,
                OutputUtilities.CompressionType.GZIP);
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
        mdn.normalizePow(2);

        String []newSers1 = new String[expData.sizeConditions()];
        String [] newSers2 = new String[expData.sizeConditions()];
        Random rand = new Random();
        for (int k=0; k < newSers1.length; k++) {
            // The label range grows with the column index: columns 0-9 get nextInt(1), always
            // "Ser0", while column 25 draws from "Ser0" to "Ser2". The same rule applies to the
            // second list.
            newSers1[k] = "Ser" + rand.nextInt(k/10  + 1);
            newSers2[k] = "ABC" + rand.nextInt(k/10 + 1);
        }
        expData.addConditionSeriesList("Some param", newSers1);
        expData.addConditionSeriesList("Another param", newSers2);

        ModuleSet sm = new ModuleSet();
        InteractionMap im = new InteractionMap("-");
        Module module = new Module("1", im);
        // This step needs at least 50 probes in the matrix.
        for (int k=0; k < 50; k++) {
            module.addNode(im.getOrAddInteractor(expData.getProbeId(k)));
        }
        // Marks 20 of the 50 nodes, chosen at random, with the "Subset" property.
        module.setNodeProperty(RandomSampler.drawSubset(module.getNodes(), 20), "Subset");
        sm.addModule(module);

        Set<String> bgSet = expData.getProbeIdsSet();

        SubsetAnalyzer applic = new SubsetAnalyzer(
                new ModuleSet[] {sm},
                im, expData, species, domain, null,
                null,
                null, bgSet);
        applic.startViewer();
        // The defaults are set only after startViewer, through the main window that the analyzer
        // exposes at that point.
        applic.getMainWindow().getInteractingSubsetDataViewer().getViewer().setDefaultTopGEVal(10);
        applic.getMainWindow().getInteractingSubsetDataViewer().getViewer().setDefaultBottomGEVal(6);
    }

    public static final void main(String args[]) throws IOException {
        MatrixDataViewerBenchmark script = new MatrixDataViewerBenchmark();
        script.operate();
    }
}
