/*
 * Entry point that creates the script and calls operate. operate's whole body throws
 * java.lang.Error with a fixed message, so a run always ends with that Error.
 */
package scripts;

import java.io.IOException;

public class HumanGessica extends ScriptBase {

    /**
     * No statement runs before the throw. No files are opened, no ScriptBase state changes, and
     * the declared IOException is never raised from here.
     */
    public void operate() throws IOException {
        throw new Error("Unresolved compilation problems: \n" +
				"\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
				"\tPROB_WEIGHTS_MATISSE cannot be resolved or is not a field\n" +
				"\tSUM_GREEDY cannot be resolved or is not a field\n" +
				"\tDEGENERATE_REGULATION_STRATEGY cannot be resolved or is not a field\n" +
				"\tBEST_NEIS_SEEDS cannot be resolved or is not a field\n" +
				"\tHEAVIEST_SUBGRAPH_SEEDS cannot be resolved or is not a field\n" +
				"\tPROB_WEIGHTS_MATISSE cannot be resolved or is not a field\n" +
				"\tSUM_GREEDY cannot be resolved or is not a field\n" +
				"\tDEGENERATE_REGULATION_STRATEGY cannot be resolved or is not a field\n" +
				"\tBEST_NEIS_SEEDS cannot be resolved or is not a field\n" +
				"\tALL_NEIS_SEEDS cannot be resolved or is not a field\n" +
				"\tThe constructor ProfileKMeansFinder(int) is undefined\n" +
				"\tThe method initHumanAnnotations(GeneDB) in the type ScriptBase is not applicable for the arguments (HashSet, Species, PathwaysDB)\n" +
				"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
				"\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n" +
				"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
				"\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n" +
				"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
				"\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n" +
				"\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
				"\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n" +
				"\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, HashSet) is undefined\n" +
				"\tThe method setCustomSims(SimilarityMatrix[]) is undefined for the type SubsetAnalyzer\n" +
				"\tThe method setCustomWeights(CustomWeightManager[]) in the type SubsetAnalyzer is not applicable for the arguments (double[][])\n" +
				"");    }

    public void convertOrfs() throws IOException {
    }

    public static final void main(String[] args) throws IOException {
        // Each run uses a fresh instance. The Error from operate is not caught, so it spreads out
        // of main and ends the run abnormally.
        HumanGessica c = new HumanGessica();
        c.operate();
    }
}
