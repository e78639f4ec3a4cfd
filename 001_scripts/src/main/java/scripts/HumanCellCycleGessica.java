/*
 * Loads a saved human cell-cycle module set and opens it in the viewer, or tests whether hub
 * interactors are enriched for chosen annotation gene sets. load reads the module sets, picks hubs
 * from the first set by three degree criteria, adds them as an extra "Hubs" module and then starts
 * the viewer. analyzeHubEnrichments bins interactors by degree once, then asks
 * analyzeCorrectedEnrichment to compare the hubs with five annotation sets. For each set it prints
 * a hypergeometric p-value and a degree-binned random p-value. Both paths read the shared fields,
 * which start null and must be assigned first. main only calls prepareMurray, and that method
 * throws an Error.
 */
package scripts;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.HubExtractor;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.DegreeDistributionEvaluator;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.stat.algo.BinnedEnrichmentAnalysis;
import edu.mitetix.compbio.stat.algo.GeneGroupEvaluator;
import edu.mitetix.compbio.stat.algo.OverlapEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class HumanCellCycleGessica extends ScriptBase {
    CorrelationType corrType = CorrelationType.DOT_PRODUCT;
    /**
     * species, domain, paths and bgSet go unchanged into the SubsetAnalyzer in load.
     * analyzeCorrectedEnrichment calls bgSet.size() as one of its first steps, so a null bgSet
     * stops it there with a NullPointerException.
     */
    Species species = null;
    AnnotationDBManager paths = null;
    NCBIGeneDB domain = null;
    InteractionMap im = null;
    /**
     * analyzeHubEnrichments builds its degree bins from origMap, not from im. origMap must
     * therefore be set before that method runs, even when im is already loaded.
     */
    InteractionMap origMap = null;
    HashSet<String> bgSet = null;

    public void generateForYonit() throws IOException {
        throw new Error(
                "Unresolved compilation problems: \n" +
                        "\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
                        "\tThe method loadCollapsedData(String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod, OutputUtilities.CompressionType) in the type ScriptBase is not applicable for the arguments (String, String, ExtendedDataMatrix, boolean, null)\n");
    }

    public void operate() throws IOException {
        throw new Error(
                "Unresolved compilation problems: \n" +
                        "\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
                        "\tThe method loadCollapsedData(String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod, OutputUtilities.CompressionType) in the type ScriptBase is not applicable for the arguments (String, String, ExtendedDataMatrix, boolean, null)\n" +
                        "\tThe method initHumanAnnotations(GeneDB) in the type ScriptBase is not applicable for the arguments (HashSet<String>, NCBIGeneDB)\n");    }

    /**
     * adjData always goes to the analyzer, while expData is optional: null just skips adding it.
     * startViewer comes last, so the viewer opens only after the hub module, the BP ontology
     * mapping and any extra matrix are attached.
     */
    public void load(ExtendedDataMatrix adjData, ExtendedDataMatrix expData)
            throws IOException {
        SubsetAnalyzer applic = new SubsetAnalyzer(null, im, adjData,
                species, domain, paths, null, null, bgSet);

        // The module sets come from the saved session file. The set at index 0 is the one that
        // gets the hub module and the display name below.
        applic.loadModuleSets("sessions/WhitfieldNew2REDONE.session", false, true);
        ModuleSet sm = applic.getSubsetManager(0);

        // Extract hubs by degree size, degree rank and degree p-value
        HubExtractor he = new HubExtractor(
        		new HubExtractor.HubCriterion[] { HubExtractor.HubCriterion.DEGREE_SIZE,
        						     HubExtractor.HubCriterion.DEGREE_RANK,
        							 HubExtractor.HubCriterion.DEGREE_PVAL },
        		new float[] { 7, 5, 0.05f });
        // Criteria and thresholds pair by array index: DEGREE_SIZE with 7, DEGREE_RANK with 5 and
        // DEGREE_PVAL with 0.05. Only the keys of the returned map are kept, so whatever extract
        // maps each hub to is dropped.
        Set<Interactor> hubs = he.extract(sm).keySet();

        // The hub module is built on the same interaction map im as the analyzer. It gets its
        // annotation databases and the bgSet background before it is added to sm.
        Module hubsIS = new Module("Hubs", im, hubs);
        hubsIS.setAnnotationDBs(paths, bgSet);

        sm.addModule(hubsIS);

        // _bpmapping is a field inherited from ScriptBase and is passed on as is.
        applic.setBPOntMapping(_bpmapping);

        if (expData != null) {
            expData.setName("Original data");
            applic.addMatrixData(expData);
        }

        int k = 1;
        sm.setName("Human cell cycle");

        applic.startViewer();
    }

    /**
     * The 40 degree bins are computed once and reused for all five categories, so every category's
     * random test draws from the same binning. Each gene set is found by database name and then
     * annotation-set name.
     */
    public void analyzeHubEnrichments(Set<Interactor> hubs) {
        // Hubs are turned into identifier strings so they can be overlapped with the string gene
        // sets from the annotation databases.
        Set<String> hubNames = InteractionMap.getIdentifiers(hubs);
        // Now create a set of bins according to degree
        DegreeDistributionEvaluator dde = new DegreeDistributionEvaluator();
        Set[] bins = dde.binInteractorsIntoEqualSizeBins(origMap,
                DegreeDistributionEvaluator.DegreeType.GENERAL_DEGREE, 40, true);

        BinnedEnrichmentAnalysis bea = new BinnedEnrichmentAnalysis();

        System.out.println("*-*-*- Oncogenes -*-*-*");
        Set<String> oncogenes = paths.getDB("Oncogenes").getAnnotationSet("Oncogene").getGenes();
        analyzeCorrectedEnrichment(hubNames, oncogenes, dde, bea, bins);
        // Cell-cycle enrichment?
        System.out.println("*-*-*- Cell cycle -*-*-*");
        Set<String> cellcyle = paths.getDB("GO biological process").getAnnotationSet("cell cycle").getGenes();
        analyzeCorrectedEnrichment(hubNames, cellcyle, dde, bea, bins);
        // transcription factor activity?
        System.out.println("*-*-*- Transcription factor activity -*-*-*");
        Set<String> tfs = paths.getDB("GO molecular function").getAnnotationSet("transcription factor activity").getGenes();
        analyzeCorrectedEnrichment(hubNames, tfs, dde, bea, bins);
        // transcription cofactor activity?
        System.out.println("*-*-*- Transcription cofactor activity -*-*-*");
        Set<String> cotfs = paths.getDB("GO molecular function").getAnnotationSet("transcription cofactor activity").getGenes();
        analyzeCorrectedEnrichment(hubNames, cotfs, dde, bea, bins);
        //protein kinase activity?
        System.out.println("*-*-*- Protein kinase activity -*-*-*");
        Set<String> kinases = paths.getDB("GO molecular function").getAnnotationSet("protein kinase activity").getGenes();
        analyzeCorrectedEnrichment(hubNames, kinases, dde, bea, bins);
    }

    /**
     * Prints two enrichment estimates for one gene set among the hubs. The first is an analytic
     * hypergeometric tail against bgSet. The second comes from BinnedEnrichmentAnalysis over the
     * degree bins with 10000 iterations, followed by the observed and expected overlap.
     */
    public void analyzeCorrectedEnrichment(Set<String> hubNames, Set<String> special, DegreeDistributionEvaluator dde,
            BinnedEnrichmentAnalysis bea, Set[] bins) {
        int numberSpecialHubs = CollectionUtil.sizeOverlap(special, hubNames);
        // Arguments are population size bgSet.size(), successes special.size(), draws
        // hubNames.size() and observed overlap. special.size() counts all genes in the set,
        // including any outside bgSet, and that difference is printed separately on the next
        // lines.
        float pvalSpecialHubs = (float) TailProbs
                .probHyperGeometric(bgSet.size(), special.size(), hubNames.size(),
                        numberSpecialHubs);
        System.out.println("Total special:" + special.size());
        System.out.println("Special in bgSet:" + CollectionUtil.sizeOverlap(special, bgSet));
        System.out.println("Special p-val:" + pvalSpecialHubs);
        // The cast turns the hub count into a float before multiplying, so no integer division
        // truncates the result. For example, 200 hubs, 500 special genes and a 10000 background
        // give 10.0 expected; 3·5/10 gives 1.5 instead of 1.
        float expSpecialHubs = (float) hubNames.size() * special.size() / bgSet.size();
        System.out.println("Special expected:" + expSpecialHubs);
        // The same OverlapEvaluator serves the random analysis and the observed count, so both
        // measure overlap with the special set in the same way.
        GeneGroupEvaluator specialOverlapEval = new OverlapEvaluator(special);
        System.out.println("Random degree-preserving analysis of specials within hubs:");
        System.out.println("p-val:" + bea.analyze(bins, specialOverlapEval, hubNames, 10000));
        System.out.println("Found:" + specialOverlapEval.evaluate(hubNames));
        // getExpected is read after analyze, because it reports the value from the run that just
        // finished.
        System.out.println("Expected:" + bea.getExpected());
    }

    public void findAnew(ExtendedDataMatrix adjData, ExtendedDataMatrix expData)
            throws IOException {
        throw new Error(
                "Unresolved compilation problems: \n" +
                        "\tMatisseType cannot be resolved or is not a field\n" +
                        "\tThe method add(ModuleSet) in the type AbstractList<ModuleSet> is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n" +
                        "\tThe constructor CustomWeightManager(AnnotatedInteractorSetList<AnnotatedInteractorSet>, String, SimilarityMatrix<String>, double[]) is undefined\n" +
                        "\tThe method find(InteractionMap, AnnotatedInteractorSetList<AnnotatedInteractorSet>) in the type RandomFinder is not applicable for the arguments (InteractionMap, ModuleSet)\n" +
                        "\tThe method find(InteractionMap, AnnotatedInteractorSetList<AnnotatedInteractorSet>) in the type RandomFinder is not applicable for the arguments (InteractionMap, ModuleSet)\n");
    }

    public void convertOrfs() throws IOException {
    }

    /**
     * A new instance is made per run. prepareMurray always throws, so main never returns normally.
     */
    public static final void main(String[] args) throws IOException {
        HumanCellCycleGessica c = new HumanCellCycleGessica();
         c.prepareMurray();
    }

	public void extractCycling() throws IOException {
        throw new Error(
                "Unresolved compilation problems: \n" +
                        "\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
                        "\tThe method loadCollapsedData(String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod, OutputUtilities.CompressionType) in the type ScriptBase is not applicable for the arguments (String, String, ExtendedDataMatrix, boolean, null)\n");
    }

    public void prepareMurray() throws IOException {
        throw new Error(
                "Unresolved compilation problems: \n" +
                        "\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
                        "\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
    }

}
