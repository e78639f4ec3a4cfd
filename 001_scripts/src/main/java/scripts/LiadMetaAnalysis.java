/*
 * Combines p-values in three ways and can also load a human gene list as one module for viewing.
 * computeFisher returns Fisher's statistic −2·Σ ln p. computeFisherP and computeZTransP pass the
 * product, or the array with equal weights, to Stat.combinePvals. michael runs both combiners on
 * 18 fixed p-values and prints the results. loadHumanOrthologs sets the species and domain fields,
 * reads a gene list and a background list, builds one module, computes its enrichments and opens
 * the viewer. main calls only michael.
 */
package scripts;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.Stat;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LiadMetaAnalysis extends ScriptBase {
    Map<String, String> params = new HashMap<String, String>();
    Species species = null;
    NCBIGeneDB domain = null;

    public void operate() throws IOException {
        throw new Error(
                "Unresolved compilation problems: \n" +
                        "\tThe constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n" +
                        "\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (float[])\n" +
                        "\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (float[])\n" +
                        "\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (float[])\n" +
                        "\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (float[])\n");
    }

    /**
     * Sums natural logs in float. For p = {0.5, 0.5} the log sum is −1.386 and the statistic is
     * 2.773. A zero p-value adds −Infinity, giving +Infinity. An empty array gives zero, printed
     * as -0.0.
     */
    public float computeFisher(float[] pvals) {
        float sum = 0;
        for (float pval : pvals) {
            sum += Math.log(pval);
        }
        float stat = -2 * sum;

        return stat;
    }

    /**
     * Multiplies in double starting from 1, so an empty array passes product 1 with count 0. For
     * {0.5, 0.5}, the product 0.25 goes in with count 2. Many small values push the product toward
     * zero, and any zero entry makes it exactly 0.
     */
    public float computeFisherP(float[] pvals) {
        double prod = 1;
        for (float pval : pvals) {
            prod *= pval;
        }
        return (float) Stat.combinePvals(prod, pvals.length);
    }

    /**
     * Each p-value is widened to double and given weight 1, so all inputs count equally. The count
     * passed is the array length, which matches both arrays.
     */
    public float computeZTransP(float[] pvals) {
        double[] dArr = new double[pvals.length];
        double[] weights = new double[pvals.length];
        for (int k = 0; k < pvals.length; k++) {
            dArr[k] = pvals[k];
            weights[k] = 1;
        }

        return (float) Stat.combinePvals(dArr, weights, pvals.length);
    }

    public void loadHumanOrthologs() throws IOException {
        species = TaxonomyUniverse.getHuman();
        // Sets the species and domain fields as side effects. Together with the local paths and
        // bgSet, they are passed on to the module set and the SubsetAnalyzer below.
        domain = new NCBIGeneDB(species, getRoot() + "annotation/hsa/Human.gene_info.gz");

        AbstractList<String> humanSet = OutputUtilities.
                readIds(
                        "C:\\Documents and Settings\\Jane Roe\\My Documents\\MSc\\Meta\\human_195_genes.txt");
        // The background list is wrapped in a HashSet, so duplicate IDs collapse and the
        // membership checks inside the enrichment code use a set.
        Set<String> bgSet = new HashSet<String>
                (OutputUtilities.
                        readIds(
                                "C:\\Documents and Settings\\Jane Roe\\My Documents\\MSc\\Meta\\human_1619_genes.txt"));

        InteractionMap im = readInteractionMap("hsaIM.bin");
        DefaultAnnotationDBLoader annotLoader = new DefaultAnnotationDBLoader(getRoot());
        AnnotationDBManager paths = annotLoader.loadDefault(species, bgSet, domain);

        ModuleSet sa = new ModuleSet("Sets");
        // getOrAddInteractors takes the list IDs from im, adding any that are not already there.
        // The module therefore always covers every listed gene, even those the stored map lacks.
        sa.addModule(new Module("277", im, im.getOrAddInteractors(humanSet)));
        im.obtainSymbols(domain);
        // Enrichments are computed against the same background bgSet that loadDefault used when
        // building paths.
        sa.computeEnrichments(paths, bgSet, null);

        // The analyzer gets only this one module set and no expression matrix (null).
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sa}, im, null, species, domain,
                                                      paths, null, null, bgSet);
        applic.startViewer();
    }

    /**
     * Runs both combiners on the same 18 fixed literals, so the two printed values can be compared
     * directly: the Z-transform result first, then the Fisher result.
     */
    public void michael() {
        float[] ps = new float[] {
                0.32064205f,
                0.06876647f,
                0.17042352f,
                0.042052798f,
                0.08548228f,
                0.11550567f,
                0.028526878f,
                0.004000172f,
                0.97351956f,
                0.056730784f,
                0.095953956f,
                0.0011658982f,
                0.06908752f,
                0.17738499f,
                0.014192637f,
                0.04492746f,
                0.023575855f,
                0.27645147f,
                };
        float combinedZ = computeZTransP(ps);
        System.out.println(combinedZ);
        float combinedFisher = computeFisherP(ps);
        System.out.println(combinedFisher);
    }

    /**
     * Runs only the fixed-list comparison in michael, which reads no input file itself.
     */
    public static final void main(String[] args) throws IOException {
        LiadMetaAnalysis script = new LiadMetaAnalysis();
        script.michael();
    }

}
