/*
 * Contains only an entry point, and its whole body throws java.lang.Error with a fixed multi-line
 * message. Launching the class therefore always ends with that Error, and no analysis runs.
 */
package scripts;

public class HSAComplexAnalyze {

    public static final void main(String[] args) {
        // Error is unchecked, so main needs no throws clause. Nothing runs before the throw, so no
        // file is read and no object is built. The message is one constant concatenated string.
        throw new Error("Unresolved compilation problems: \n" +
				"\tThe method parseInteractionFile(String, String, String, String, boolean, InteractionMap, GeneDB) in the type BINDParser is not applicable for the arguments (String, String, String, boolean, InteractionMap, NCBIGeneDB)\n" +
				"\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
				"\tThe method removeAbundantSources(int, boolean) in the type InteractionMap is not applicable for the arguments (int)\n" +
				"\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, ExtendedDataMatrix)\n" +
				"\tThe method computeBranchEnrichment(ProfileTreeAdapter) is undefined for the type ModuleSet\n" +
				"\tThe method computePhyloCorrelations(PhylogeneticProfileDB) is undefined for the type ModuleSet\n" +
				"\tThe method buildTANGO(String, HashSet, float) is undefined for the type ModuleSet\n" +
				"\tThe method updateEnrichmentData(TangoAnalyzer, float) is undefined for the type ModuleSet\n" +
				"\tThe constructor SubsetAnalyzer(ModuleSet, InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, null, null, ProfileTreeAdapter) is undefined\n");  }

}
