package scripts.matisse;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;

public class ConfidenceMatisse extends ScriptBase {

    Map<Interaction, Double> weights = null;
    ExtendedDataMatrix expData = null;



    public enum BloodExpressionStudy {
        PERIPHERAL_BLOOD_CELLS, PD, IMMUNE, SU, BOROVECKI, OROURKE, GASCH01, P53, CAUSTON, JELLINSKI, WORKMAN06, ENDOTOXIN, ACUTE, CROHN, MALARIA, HIES, DIABETES, SOJIA, HYPERLIPIDEMIA, HCV, TRAUMA, PLASMALIPID, ALI, MIND
    }

    enum NetworkUsed {
        STRING, BADER, COLLINS
    }

    
    public void writeAverageExpressionValues(ModuleSet sm, AbstractList<ExtendedDataMatrix> datas) throws IOException {
        // This writes to temp.txt in the working directory and overwrites it on each call. There
        // is one row per dataset condition and one column per module, in the order of getModules.
        BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
        bw.write("Set\tCondition");
        for(Module is:sm.getModules()) {
            bw.write("\t"+is.getTitle());
        }
        bw.write("\n");
        for(ExtendedDataMatrix expData:datas) {
            for(int i=0;i<expData.sizeConditions();i++) {
                float[]col = expData.getDataColumn(i);
                bw.write(expData.getName()+"\t"+expData.getConditionTitle(i));
                for(Module is:sm.getModules()) {
                    ArrayList<Float> vals = new ArrayList<Float>();
                    for(String id:is.getNodeIdentifiersWithProperty("Nodes with data")) {
                        int ind = expData.getProbeIndex(id);
                        // Module data nodes without a probe in this matrix are skipped. The
                        // average covers only the nodes that were found.
                        if(ind==-1) {
                            continue;
                        }
                        vals.add(col[ind]);
                    }
                    float[]arr = new float[vals.size()];
                    for(int j=0;j<arr.length;j++) {
                        arr[j] = vals.get(j);
                    }
                    float av = VecCalc.average(arr);
                    bw.write("\t"+av);
                }
                bw.write("\n");
            }
        }
        bw.close();
    }

    public static double computeWilcoxon(float[] vec1, float[] vec2) {
        float[] pooled = new float[vec1.length + vec2.length];
        for(int j=0;j<vec1.length;j++) {
            pooled[j] = vec1[j];
        }
        for(int j=0;j<vec2.length;j++) {
            pooled[vec1.length+j] = vec2[j];
        }
        float[]ranks = VecCalc.calcRanks(pooled);
        float rankSum = 0;
        for(int i=0;i<vec1.length;i++) {
            // The +1 assumes calcRanks returns 0-based ranks, and it turns them into 1-based ones.
            // For vec1={1,2} and vec2={3} the ranks 0 and 1 become 1 and 2, so rankSum is 3. Only
            // the first vec1.length pooled entries belong to vec1.
            rankSum  = rankSum + ranks[i]+1;
        }
        // The int cast drops any fractional part of the rank sum.
        double p = NonParamTests.wilcoxonRankSumTest(vec1.length + vec2.length, vec1.length, (int)rankSum, 3);
        return p;
    }

    public void prepareCaustonNormalized() throws IOException {
        ExtendedDataMatrix caustonData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        loadDataSimple(getRoot() + "expression/sce/YeastArrays/Causton_01.txt", caustonData, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false);
        // Condition 0 is the reference and is left out of the output. A matrix with no conditions
        // makes this size negative.
        String[] newConds = new String[caustonData.sizeConditions() - 1];
        for (int k = 0; k < caustonData.sizeConditions() - 1; k++) {
            newConds[k] = caustonData.getConditionTitle(k + 1);
        }
        float[] ref = caustonData.getDataColumn(0);
        ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        newData.setConditionTitles(newConds);
        for (int k = 0; k < caustonData.sizeProbes(); k++) {
            float[] prof = caustonData.getDataRow(k);
            float[] newProf = new float[caustonData.sizeConditions() - 1];
            for (int j = 0; j < caustonData.sizeConditions() - 1; j++) {
                // This is the log2 ratio against the probe's reference value. For example, 8
                // against 2 gives 2. A zero or negative value yields an infinite or NaN entry.
                newProf[j] = (float) (Math.log(prof[j + 1] / ref[k]) / Math.log(2));
            }
            newData.addRow(caustonData.getProbeId(k), caustonData.getSymbol(k), newProf);
        }
        writeDataTextFile(getRoot() + "expression/sce/Causton01_clean.txt", newData);
    }

    public void prepareJellinskiNormalized() throws IOException {
        ExtendedDataMatrix jelData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        loadDataSimple(getRoot() + "expression/sce/Jellinski00_clean.txt", jelData, true, MissingValueEstimator.EstimationMethod.GENE_AVERAGE, true);
        // The sizes assume exactly three conditions in the ZERO series. With fewer, the fill loops
        // run past the arrays. With more, trailing slots stay empty.
        String[] newConds = new String[jelData.sizeConditions() - 3];
        String[] newSers = new String[jelData.sizeConditions() - 3];
        int count = 0;
        for (int k = 0; k < jelData.sizeConditions(); k++) {
            if (!jelData.getConditionSeries(k).equals("ZERO")) {
                newConds[count] = jelData.getConditionTitle(k);
                newSers[count] = jelData.getConditionSeries(k);
                count++;
            }
        }
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(jelData);
        // The reference is the per-probe average of the ZERO-series columns, and those columns are
        // excluded from the output.
        float[] ref = mda.getAverageColumn("ZERO");
        ExtendedDataMatrix newData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Causton01");
        newData.setConditionTitles(newConds);
        for (int k = 0; k < jelData.sizeProbes(); k++) {
            float[] prof = jelData.getDataRow(k);
            float[] newProf = new float[jelData.sizeConditions() - 3];
            count = 0;
            for (int j = 0; j < jelData.sizeConditions(); j++) {
                if (!jelData.getConditionSeries(j).equals("ZERO")) {
                    newProf[count++] = (float) (Math.log(prof[j] / ref[k]) / Math.log(2));
                }
            }
            newData.addRow(jelData.getProbeId(k), jelData.getSymbol(k), newProf);
        }
        writeDataTextFile(getRoot() + "expression/sce/Jellinski00_clean2.txt", newData);
    }

    public void analyzeDensities() throws IOException {
        SimilarityMatrix<String> simMat = new SimilarityMatrix<String>();
        simMat.readBinary("temp.bin");
        float[] allVals = simMat.getSimilaritiesArray();
        System.out.println("Got " + allVals.length + " similarities");
        Random rand = new Random();
        // Sampling is with replacement, so repeated similarities are possible. The cap keeps the
        // real sample the same size as the synthetic ones.
        if (allVals.length > 50000) {
            float[] tempVals = allVals;
            allVals = new float[50000];
            for (int k = 0; k < 50000; k++) {
                int ind = rand.nextInt(tempVals.length);
                allVals[k] = tempVals[ind];
            }
        }
        NormalDistribution nonDist = new NormalDistribution(-1.1f, 0.3f);
        NormalDistribution mateDist = new NormalDistribution(0.5, 0.3f);
        float pMates = 0.1f;
        float[] nonVals = new float[50000];
        float[] mateVals = new float[50000];
        float[] combVals = new float[50000];
        for (int k = 0; k < nonVals.length; k++) {
            nonVals[k] = (float) nonDist.draw();
            mateVals[k] = (float) mateDist.draw();
            // This is a mixture draw. With probability pMates (0.1) the value comes from the mate
            // distribution, and otherwise from the non-mate one.
            if (rand.nextFloat() > pMates) {
                combVals[k] = (float) nonDist.draw();
            } else {
                combVals[k] = (float) mateDist.draw();
            }
        }
        float[][] vals = {allVals, nonVals, mateVals, combVals};
        DensityPlot dp = new DensityPlot(null, "All similarities", vals, false);
        dp.setVisible(true);
    }

    public void analyzeScores() {
        double[] simVals = new double[1000];
        for (int k = 0; k < simVals.length; k++) {
            // This is a grid on [-1, 1) in steps of 0.002. For example, k=0 gives -1, k=500 gives
            // 0, and k=999 gives 0.998.
            simVals[k] = (float) k / 1000 * 2 - 1;
        }
        NormalDistribution nonDist = new NormalDistribution(0, 0.25);
        NormalDistribution mateDist = new NormalDistribution(0.5, 0.3f);
        float pMates = 0.01f;
        float beta = 0.95f;
        DoubleMixtureWeightingScheme weights = new DoubleMixtureWeightingScheme(new double[]{1}, pMates, beta, mateDist, nonDist);
        double[] w = new double[1000];
        double min = Double.MAX_VALUE;
        double minSim = Double.MAX_VALUE;
        for (int k = 0; k < simVals.length; k++) {
            w[k] = weights.getWeight(0, 0, (float) simVals[k]);
            // The strict comparison keeps the lowest similarity among equal minimum weights.
            if (w[k] < min) {
                min = w[k];
                minSim = simVals[k];
            }
        }
        System.out.println("Minimum is: " + min + " for " + minSim);
        ScatterPlot sp = new ScatterPlot(null, simVals, w);
        sp.setVisible(true);
    }

    public static final void main(String[] args) throws IOException {
        ConfidenceMatisse script = new ConfidenceMatisse();
        if (args.length > 0 && args[0].equals("analyze")) {
            script.analyzeDensities();
        } else if (args.length > 0 && args[0].equals("new")) {
            // Every mode that takes a study needs args[1], and the study must be a
            // BloodExpressionStudy constant name. Otherwise the lookup or the array access throws.
            script.operate(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]));
        } else if (args.length > 0 && args[0].equals("new_random")) {
            // The same study is passed to both calls, so the randomized runs match the real one.
            script.operate(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]));
            script.executeRandom(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]), 0, 99);
        } else if (args.length > 0 && args[0].equals("random")) {
            script.executeRandom(NetworkUsed.STRING, BloodExpressionStudy.valueOf(args[1]), 0, 99);
        } else if (args.length > 0 && args[0].equals("gasch_random")) {
            script.executeRandom(NetworkUsed.COLLINS, BloodExpressionStudy.GASCH01, 0, 99);
        } else if (args.length > 0 && args[0].equals("orourke_random")) {
            script.executeRandom(NetworkUsed.COLLINS, BloodExpressionStudy.OROURKE, 0, 99);
        } else if (args.length > 0 && args[0].equals("prepare")) {
            script.prepareFinalSession();
        } else if (args.length > 0 && args[0].equals("prepare_load")) {
            script.prepareFinalSession();
            script.loadFullSession();
        } else if (args.length > 0 && args[0].equals("gasch")) {
            script.loadGasch01();
        } else if (args.length > 0 && args[0].equals("hier")) {
            script.testHierarchicalClustering();
        } else if (args.length > 0 && args[0].equals("orourke")) {
            script.executeORourke();
        } else if (args.length > 0 && args[0].equals("robust")) {
            script.evaluateRobustness();
        } else if (args.length > 0 && args[0].equals("bias")) {
            script.testNetworkBias();
        } else if (args.length > 0 && args[0].equals("compare_orourke")) {
            double p = TailProbs.probHyperGeometric(58, 30, 17, 13);
            System.out.println(p);
        } else if (args.length > 0 && args[0].trim().equals("website")) {
            System.out.println("Writing website!");
            script.prepareWebsiteMainTable();
            script.writeWebsite();
        } else {
            System.out.println("Loading full session!");
            script.loadFullSession();
        }
    }

    public ModuleSet findMetaModules(ModuleSet sm, InteractionMap im, float thres, float supportThres) {
        ModuleSet smTemp = new ModuleSet("Meta modules");
        // Only set membership is copied. Modules that are never merged are still the caller's
        // objects, and the cleaning and retitling below change them.
        smTemp.addSubsets(sm.getModules());
        sm = smTemp;
        int layer = 0;
        Set<Module> inUnion = new HashSet<Module>();
        // Greedy merging. Each round recomputes Dice overlaps on data nodes and merges only the
        // single most overlapping pair. Merging stops once no pair exceeds thres.
        while (true) {
            OverlapAnalysis oa = new OverlapAnalysis();
            SimilarityMatrix<Module> countMat = new SimilarityMatrix<Module>(sm.getModules());
            SimilarityMatrix<Module> oMat = oa.computeInternalOverlaps(OverlapAnalysis.OverlapCoefficient.DICE, (AnnotatedInteractorSetList) sm, countMat, "Nodes with data");
            float maxOverlap = 0;
            Module bestIS1 = null;
            Module bestIS2 = null;
            for (int i = 0; i < sm.size(); i++) {
                Module is1 = (Module) sm.getSubset(i);
                for (int j = i + 1; j < sm.size(); j++) {
                    Module is2 = (Module) sm.getSubset(j);
                    float ov = oMat.getSimilarity(is1, is2);
                    // The comparison is strict, so with tied overlaps the first pair in index
                    // order wins. If no overlap exceeds 0, the best pair stays null, so thres must
                    // not be negative.
                    if (ov > maxOverlap) {
                        maxOverlap = ov;
                        bestIS1 = is1;
                        bestIS2 = is2;
                    }
                }
            }
            if (maxOverlap > thres) {
                sm.removeSubset(bestIS1);
                sm.removeSubset(bestIS2);
                Module newIS = new Module(bestIS1.getTitle() + "," + bestIS2.getTitle(), im, CollectionUtil.getUnion(bestIS1.getNodes(), bestIS2.getNodes()));
                // A title with no comma marks an unmerged module. Its data nodes are stored under
                // a property named after its title, so every original member stays recorded as its
                // own front. A merged module already holds such properties and copies them all.
                if (bestIS1.getTitle().split(",").length != 1) {
                    for (String prop : bestIS1.getNodePropertyNames()) {
                        newIS.setNodeProperty(bestIS1.getNodesWithProperty(prop), prop);
                    }
                } else {
                    newIS.setNodeProperty(bestIS1.getNodesWithProperty("Nodes with data"), bestIS1.getTitle() + ": " + "Nodes with data");
                }
                if (bestIS2.getTitle().split(",").length != 1) {
                    for (String prop : bestIS2.getNodePropertyNames()) {
                        newIS.setNodeProperty(bestIS2.getNodesWithProperty(prop), prop);
                    }
                } else {
                    newIS.setNodeProperty(bestIS2.getNodesWithProperty("Nodes with data"), bestIS2.getTitle() + ": " + "Nodes with data");
                    newIS.setNodeProperty(bestIS2.getNodesWithProperty("Nodes with data"), "Nodes with data");
                }
                newIS.setNodeProperty(bestIS1.getNodesWithProperty("Nodes with data"), "Nodes with data");
                newIS.setNodeProperty(bestIS2.getNodesWithProperty("Nodes with data"), "Nodes with data");
                inUnion.add(newIS);
                sm.addModule(newIS);
                layer++;
                System.out.println("Layer " + layer + ": " + sm.size());
            } else {
                // Find all support front of sets
                for (Module is : sm.getModules()) {
                    // Support is the number of comma-separated member titles, so an unmerged
                    // module has 1 and a merge of three has 3.
                    int support = is.getTitle().split(",").length;
                    is.setAttribute("Module support",support);
                    im.reindexInteractors();
                    ArticulationPoints aps = new ArticulationPoints(im);
                    aps.setActive(is.getNodes());
                    Set<Interactor> arts = aps.calculate();
                    new MinCut(im, weights);
                    // Now build the support front
                    if (support > 0) {
                        AbstractList<Interactor> nList = new ArrayList<Interactor>();
                        int[] frontSupport = new int[is.size()];
                        int count = 0;
                        for (Interactor n : is.getNodes()) {
                            // A node's front support is the number of node properties that contain
                            // it, including the shared "Nodes with data" property.
                            for (Set<Interactor> front : is.getNodePropertyMap().values()) {
                                if (front.contains(n)) {
                                    frontSupport[count]++;
                                }
                            }
                            nList.add(n);
                            count++;
                        }
                        int[] ranks = VecCalc.sortWithRanks(frontSupport);
                        // The int cast truncates. For example, supportThres 0.5 with 3 merged
                        // members gives 1.5, so the cutoff is 1.
                        int minSupportThres = (int) (supportThres * support);
                        Set<Interactor> cleaned = new HashSet<Interactor>();
                        // Passes repeat until one removes nothing. Each removal changes which
                        // nodes are articulation points, so a node skipped in one pass can become
                        // removable in the next.
                        while (true) {
                            int thisCleaned = 0;
                            for (int k = 0; k < ranks.length; k++) {
                                Interactor n = nList.get(ranks[k]);
                                if (!cleaned.contains(n)) {
                                    // Assumes sortWithRanks sorted frontSupport ascending in place
                                    // and left in ranks[k] the original index of the k-th
                                    // smallest. Under that order the break stops the pass at the
                                    // first node whose support reaches the threshold, because
                                    // every later node has at least as much.
                                    if (frontSupport[k] < minSupportThres) {
                                        // Articulation points are never removed, so cleaning
                                        // cannot split the module's active subgraph.
                                        if (!arts.contains(n)) {
                                            is.removeNode(n);
                                            aps.deactivateNode(n);
                                            // Recomputed after every removal, because removing a
                                            // node can turn other nodes into articulation points.
                                            arts = aps.calculate();
                                            cleaned.add(n);
                                            thisCleaned++;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            if (thisCleaned == 0) {
                                if (cleaned.size() > 0) {
                                    System.out.println("Cleaned " + cleaned.size() + " nodes from " + is.getTitle());
                                }
                                break;
                            }
                        }
                    }
                }
                sm.filterByAttribute("Module support", 2, true);
                sm.addSupportedAttribute("Module support");
                int count = 1;
                for (Module is : sm.getModules()) {
                    // Numbering follows the set's order after filtering, so the M labels are
                    // reassigned on every call.
                    is.setTitle("M" + String.valueOf(count++) + ":" + is.getTitle());
                }
                return (sm);
            }
        }
    }
    
    public void showSizedSimilarityMatrix(ModuleSet sm) {
        SimilarityMatrix<Module> overlapMat = new SimilarityMatrix<Module>(sm.getModules());
        OverlapAnalysis oa = new OverlapAnalysis();
        SimilarityMatrix<Module> simMat = oa.computeInternalOverlaps(OverlapAnalysis.OverlapCoefficient.DICE, (AnnotatedInteractorSetList) sm, overlapMat, "Nodes with data");
        Object[][] toolTips = new String[sm.size()][sm.size()];
        for (int i = 0; i < toolTips.length; i++) {
            // The inner loop starts at i and fills both [i][j] and [j][i], so each pair is
            // computed once. The diagonal holds module sizes.
            for (int j = i; j < toolTips.length; j++) {
                int overlap = CollectionUtil.sizeOverlap(((Module) sm.getSubset(i)).getNodes(), ((Module) sm.getSubset(j)).getNodes());
                toolTips[i][j] = toolTips[j][i] = "Overlap size:" + overlap;
            }
        }
        SimilaityClustering simClust = new SimilaityClustering(2);
        int[] order = simClust.cluster(simMat);
        int[] widths = new int[order.length];
        for (int k = 0; k < order.length; k++) {
            Module is = (Module) sm.getSubset(order[k]);
            // Widths follow display order, not module index. A size of 1 gives width 0, and a size
            // of 20 gives 8.
            widths[k] = (int) (3 * Math.log(is.size()));
        }
        SimilarityMatrixDataViewer<Module> smdv = new SimilarityMatrixDataViewer<Module>(null, null);
        smdv.adjustToMatrix("-", simMat, order, toolTips, null);
        smdv.setRowSpecificWidths(widths);
        smdv.setVisible(true);
    }

    public void loadFullSession() throws IOException {
        SubsetAnalyzer applic = new SubsetAnalyzer(false);
        applic.loadSession("sessions/blood3.zip", new ProgressManager(false), true);
        AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB) applic.getGeneDB());
        applic.setAnnotationDBs(paths);
        // Enrichment needs the annotation databases set just above, and it runs before the viewer
        // opens.
        applic.getSubsetManager(0).computeEnrichments(paths, applic.getActiveBGSet());
        applic.startViewer();
    }
}
