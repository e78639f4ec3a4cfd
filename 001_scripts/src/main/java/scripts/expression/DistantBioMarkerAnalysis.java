/*
 * Runs exploratory analyses that tie gene expression matrices to a protein interaction network.
 * main calls viewClusters, which parses a SIF network, wraps a listed gene set as one module,
 * loads one matrix chosen from a characteristics table, keeps only probes present in the network
 * and computes enrichments against them before opening the viewer. The marker selectors rank
 * probes by a t-test between two condition series, either by an FDR cutoff or by a window of
 * sorted positions, and evaluateFeatures prints per-gene statistics for such a list.
 * evaluateFeatures reads the domain field, so init must run before it. computeEdgeWeights builds
 * per-edge values that computeNetworkBasedScore folds into a per-node score, and both must be
 * given the same NodeWeightFunction.
 */
package scripts.expression;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.cancer.BreastCancerMeta;

import weka.classifiers.Classifier;
import weka.core.Instances;

public class DistantBioMarkerAnalysis extends ScriptBase {
    enum Network {
        STRING, PPI
    };

    enum Dataset {
        WANG_PROGNOSIS, VAN_VIJVER_PROGNOSIS, PAWITAN_PROGNOSIS
    };

    /**
     * The two halves of each name are chosen separately: PEARSON versus RATIO_PRODUCT picks the
     * edge value in computeEdgeWeights, and AVERAGE versus SUM picks how computeNetworkBasedScore
     * combines a node's edges.
     */
    enum NodeWeightFunction {
        AVERAGE_PEARSON, SUM_PEARSON, AVERAGE_RATIO_PRODUCT, SUM_RATIO_PRODUCT
    };

    Species species = TaxonomyUniverse.getHuman();

    /**
     * Stays null until init runs; evaluateFeatures dereferences it to look up gene names.
     */
    GeneDB domain = null;

    public void init() {
        domain = loadHSADomain(species);
    }

    public float[] test(Dataset dataset, Classifier classifier, int topProbes,
            InteractionMap im, boolean profileShuffling) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tClassifier cannot be resolved to a type\n");
    }

    /**
     * Returns the probes whose t-test between ser1 and ser2 passes fdrCutoff after FDR correction,
     * in either direction of change.
     */
    public AbstractList<String> selectSignificantMarkers(ExtendedDataMatrix expData, String ser1, String ser2, float fdrCutoff) {
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        return tta.getDifferentiallyExpressed(expData, ser1, ser2, fdrCutoff);
    }


    /**
     * Returns probe ids at sorted p-value positions from (inclusive) to to (exclusive); for
     * example from=0, to=50 gives the probes at the first 50 positions. to must not exceed the
     * number of probes. No multiple-testing correction is applied, because only the order matters
     * here.
     */
    public AbstractList<String> selectTopTTestBioMarkers(ExtendedDataMatrix expData, int from, int to,  String ser1, String ser2) throws IOException {
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        tta.calculatePValues(expData, new String[]{ser1}, new String[]{ser2}, 1.1f);

        // The ranks come from a copy, so whatever sortWithRanks does to its argument leaves the
        // analyzer's own p-value array untouched for later reads.
        double []ps = tta.getPValues().clone();

        int ranks[] = VecCalc.sortWithRanks(ps);
        AbstractList<String> features = new ArrayList<String>();
        for (int j=from; j < to; j++) {
            int row = ranks[j];
            String geneid = expData.getProbeId(row);
            features.add(geneid);
        }

        return features;
    }

    /**
     * Prints one tab-separated line per feature: probe id, gene name, network degree (blank when
     * the gene is not in the network), t score, ratio and p-value, then the probe's position in
     * the sorted p-value order.
     */
    public void evaluateFeatures(ExtendedDataMatrix expData, InteractionMap im, AbstractList<String> features, String ser1, String ser2) throws IOException {
        TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
        tta.calculatePValues(expData, new String[]{ser1}, new String[]{ser2}, 1.1f);
        double []ps = tta.getPValues().clone();

        int ranks[] = VecCalc.sortWithRanks(ps);
        for (String f: features) {
            int row = expData.getProbeIndex(f);
            // Maps the feature to its row and back, so the printed id is the matrix's own id for
            // that row.
            String geneid = expData.getProbeId(row);
            System.out.print(geneid + "\t" + domain.getEntry(geneid).getName());
            if (im.containsInteractor(geneid)) {
                System.out.print("\t" + im.getInteractor(geneid).getConnectingEdges().size());
            }
            else {
                // A blank field keeps later columns aligned for genes outside the network.
                System.out.print("\t");
            }

            // A linear search finds the sorted position of this row. If the row is never found,
            // rank stays 0 and cannot be told apart from the first position.
            int rank = 0;
            for (int k=0; k < ranks.length; k++) {
                if (ranks[k] == row) {
                    rank = k;
                    break;
                }
            }
            System.out.print("\t" + tta.getScores()[row] + "\t" + tta.getRatios()[row] + "\t" + tta.getPValues()[row] + "\t" + rank);

            System.out.println();
        }
    }

    /**
     * Returns one value per network edge. The PEARSON functions use the dot-product correlation of
     * the two endpoint profiles. The RATIO_PRODUCT functions multiply the endpoints' log2 ratios
     * of ser1 to ser2 averages, which gives a positive value when both genes move in the same
     * direction.
     */
    public Map<Interaction, Float> computeEdgeWeights(InteractionMap im, ExtendedDataMatrix expCopy, String ser1, String ser2, NodeWeightFunction func) {
        SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(
                expCopy, CorrelationType.DOT_PRODUCT);

        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expCopy);

        // Filled only for the ratio-based functions; the correlation branch never reads it.
        double ratios[] = null;
        switch (func) {

        case AVERAGE_RATIO_PRODUCT:
        case SUM_RATIO_PRODUCT:
            float avSer1[] = mda.getAverageColumn(ser1);
            float avSer2[] = mda.getAverageColumn(ser2);

            ratios = new double[avSer1.length];
            for (int k = 0; k < avSer1.length; k++) {
                // Log base 2 of the mean ratio: averages 8 and 2 give log(4)/log(2) = 2, so an
                // edge between two such genes gets 2 * 2 = 4.
                ratios[k] = Math
                        .log(avSer1[k] / avSer2[k]) / Math.log(2);
            }
        }

        Map<Interaction, Float> edge2corr = new HashMap<Interaction, Float>();
        for (Interaction e : im.getEdges()) {
            switch (func) {
            case AVERAGE_PEARSON:
            case SUM_PEARSON:
                edge2corr.put(e, pearson.getCorrelation(e.getSource()
                        .getIdentifier(), e.getTarget()
                        .getIdentifier()));
                break;
            case AVERAGE_RATIO_PRODUCT:
            case SUM_RATIO_PRODUCT:
                // Both endpoints must be probes of expCopy, because getProbeIndex is used directly
                // as an array index.
                double ratio1 = ratios[expCopy.getProbeIndex(e
                        .getSource().getIdentifier())];
                double ratio2 = ratios[expCopy.getProbeIndex(e
                        .getTarget().getIdentifier())];
                edge2corr.put(e, (float) (ratio1 * ratio2));
                break;
            }
        }
        return edge2corr;

    }

    /**
     * Combines the values of n's edges, skipping any in bannedEdges (null means none are skipped).
     * Every non-banned edge of n must have an entry in edge2corr. For example, edges valued 0.5,
     * 0.3 and -0.2 give 0.6 under SUM and 0.2 under AVERAGE.
     */
    public float computeNetworkBasedScore(Interactor n,
            Map<Interaction, Float> edge2corr,
            Set<Interaction> bannedEdges,
            NodeWeightFunction func) {
        float sum = 0;
        int count = 0;
        for (Interaction e : (Set<Interaction>) n.getConnectingEdges()) {
            if (bannedEdges != null && bannedEdges.contains(e))
                continue;
            sum += edge2corr.get(e);
            count++;
        }
        switch (func) {
        case AVERAGE_PEARSON:
        case AVERAGE_RATIO_PRODUCT:
            // Float division: when every edge is banned or n has none, 0/0 yields NaN rather than
            // an exception.
            return sum / count;
        case SUM_PEARSON:
        case SUM_RATIO_PRODUCT:
            return sum;
        }
    throw new IllegalStateException("Shouldn't be here!");
    }

    public AbstractList<String> selectNetworkCorrelationBasedBioMarkers(
            ExtendedDataMatrix expData, InteractionMap im,
            Set<Interactor> proteinSubset, int topProbes, NodeWeightFunction func) {
        throw new Error("Unresolved compilation problems: \n\tser1 cannot be resolved to a variable\n\tser2 cannot be resolved to a variable\n\tser1 cannot be resolved to a variable\n\tser2 cannot be resolved to a variable\n");
    }

    public double testClassifier(Classifier classifier,
            ExtendedDataMatrix expData, AbstractList<String> features,
            String ser1, String ser2) {
        throw new Error("Unresolved compilation problems: \n\tClassifier cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tThe method buildDataset(ExtendedDataMatrix, AbstractList<String>, String, String) from the type DistantBioMarkerAnalysis refers to the missing type Instances\n");
    }

    public double crossValidateClassifier(Classifier classifier,
            Instances dataset, int seed, int folds) {
        throw new Error("Unresolved compilation problems: \n\tClassifier cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tThresholdCurve cannot be resolved to a type\n\tThresholdCurve cannot be resolved to a type\n\tInstances cannot be resolved to a type\n");
    }

    public Instances buildDataset(ExtendedDataMatrix expData,
            AbstractList<String> features, String ser1, String ser2) {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstance cannot be resolved to a type\n");
    }

    public void testAll() throws IOException {
        throw new Error("Unresolved compilation problems: \n\tClassifier cannot be resolved to a type\n\tClassifier cannot be resolved to a type\n\tNaiveBayes cannot be resolved to a type\n\tSMO cannot be resolved to a type\n\tClassifier cannot be resolved to a type\n");
    }

    public static final void main(String args[]) throws IOException {
        DistantBioMarkerAnalysis script = new DistantBioMarkerAnalysis();
        script.viewClusters();
    }


    /**
     * Counts significant Poor-versus-Good genes at FDR 0.1 on one matrix, then again on a copy
     * with reordered columns, printing both counts.
     */
    public void testShuffling() throws IOException {
        init();
        Map<String, Integer> headerCols = new HashMap<String, Integer>();
        String[][] characteristics = OutputUtilities.readStringTable(
                getRoot() + "expression/hsa/ER_status/characteristics.txt",
                true);
        String[] headerToks = OutputUtilities.getLatestTableHeader()
                .split("\t");
        for (int k = 0; k < headerToks.length; k++) {
            // Maps header names to column indices; if a name appears twice, the later column wins.
            headerCols.put(headerToks[k], k);
        }
        ExtendedDataMatrix expData = BreastCancerMeta.loadMatrix(characteristics[13], headerCols);
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
        mdn.normalizePow(2);

        AbstractList<String> sig = selectSignificantMarkers(expData, "Poor", "Good", 0.1f);
        System.out.println(sig.size() + " significant genes");
        ExtendedDataMatrix shuffled = shuffle(expData);
        sig = selectSignificantMarkers(shuffled, "Poor", "Good", 0.1f);
        System.out.println(sig.size() + " significant genes");
    }

    /**
     * Builds a new matrix whose conditions follow a random permutation. The same permutation
     * reorders titles, series labels and every data row, so each column keeps its own label and
     * values. Collections.shuffle draws a different order on each call.
     */
    public ExtendedDataMatrix shuffle(ExtendedDataMatrix workData) {
        ExtendedDataMatrix outMat = new ExtendedDataMatrix(
                ExperimentalDataType.GENE_EXPRESSION, "Shuffled");
        ArrayList<Integer> newOrder = new ArrayList<Integer>();
        for (int k = 0; k < workData.sizeConditions(); k++) {
            newOrder.add(k);
        }
        Collections.shuffle(newOrder);
        String[] newConditionTitles = new String[workData.sizeConditions()];
        String[] newConditionSeries = new String[workData.sizeConditions()];
        String[] oldConditionTitles = workData.getConditionTitles();
        String[] oldConditionSeries = workData.getConditionSeries();
        for (int j = 0; j < newConditionTitles.length; j++) {
            newConditionTitles[j] = oldConditionTitles[newOrder
                    .get(j)];
            newConditionSeries[j] = oldConditionSeries[newOrder
                    .get(j)];
        }
        outMat.setConditionTitles(newConditionTitles);
        outMat.setConditionSeries(newConditionSeries);

        // Copies rows in the original probe order and keeps their ids and symbols, so only the
        // condition order changes.
        for (int k = 0; k < workData.sizeProbes(); k++) {
            float[] tempList = new float[workData.sizeConditions()];
            float[] old_prof = workData.getDataRow(k);
            for (int j = 0; j < old_prof.length; j++) {
                tempList[j] = old_prof[newOrder.get(j)];
            }
            outMat.addRow(workData.getProbeId(k),
                    workData.getSymbol(k), tempList);
        }
        return outMat;
    }

    public void viewClusters() throws IOException {
        // "-" is passed both here and to the parser below, so the network and the file use the
        // same separator.
        InteractionMap im = new InteractionMap("-");
        SIFParser sifParse = new SIFParser();
        sifParse.parseInteractionFile(
                "sampleFiles/networks/Expander.hsa.IntAct.sif",
                OutputUtilities.CompressionType.UNCOMPRESSED,
                im, "-");
        Species species = TaxonomyUniverse.getHuman();
        NCBIGeneDB domain = loadHSADomain(species);

        ModuleSet sm = new ModuleSet("C");
        // The module nodes are the listed ids, added to the network as interactors if they are
        // absent.
        sm.addModule(new Module("MRMR", im, im.getOrAddInteractors(OutputUtilities.readIds("analyst/MRMR_50_WANG.txt"))));

        Map<String, Integer> headerCols = new HashMap<String, Integer>();
        String[][] characteristics = OutputUtilities.readStringTable(getRoot() + "expression/hsa/Cancer/Breast/characteristics.txt" ,true);
        String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
        for (int k = 0; k < headerToks.length; k++) {
            headerCols.put(headerToks[k], k);
        }

        Dataset dataset = Dataset.WANG_PROGNOSIS;
        ExtendedDataMatrix expData = null;

        // The dataset is fixed to WANG_PROGNOSIS above, so only row 2 of the table is loaded here.
        switch (dataset) {
        case WANG_PROGNOSIS:
            expData = BreastCancerMeta.loadMatrix(characteristics[2], headerCols);
            break;
        case VAN_VIJVER_PROGNOSIS:
            expData = BreastCancerMeta.loadMatrix(characteristics[1], headerCols);
            break;
        case PAWITAN_PROGNOSIS:
            expData = BreastCancerMeta.loadMatrix(characteristics[13], headerCols);
            break;
        }
        // Keeps only probes that are network identifiers. The background set and enrichments below
        // therefore cover only genes the network can show.
        expData = filterData(expData, im.getIdentifiers());

        Set<String> bgSet = expData.getProbeIdsSet();
        AnnotationDBManager paths = initHumanAnnotations(domain);
        sm.computeEnrichments(paths,bgSet);

        // Symbols are attached after filtering and before the viewer is built, so nodes can be
        // labelled with gene names.
        im.obtainSymbols(domain);
        SubsetAnalyzer applic = new SubsetAnalyzer(
                new ModuleSet[] {sm},
                im, expData, species, domain, paths,
                null,
                null, bgSet);
        applic.startViewer();
    }
}
