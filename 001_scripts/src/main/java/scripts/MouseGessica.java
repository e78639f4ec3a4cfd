/*
 * Entry point whose main calls operate, and operate throws an Error with a fixed message on every
 * call; convertOrfs has an empty body and is not called by main, so a run does no work before the
 * Error.
 */
package scripts;

import java.io.IOException;

public class MouseGessica extends ScriptBase {
    
    public void convertOrfs() throws IOException {
    }
    
    public void operate() throws IOException {
        
        throw new Error("Unresolved compilation problems: \n" +
"	The method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n" +
"	MatisseType cannot be resolved or is not a field\n" +
"	The method addDB(AnnotationDB, boolean) in the type AnnotationDBManager is not applicable for the arguments (PathwaysDB)\n" +
"	Type mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
"	The constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, HashSet) is undefined\n" +
"	The constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, double[]) is undefined\n");
    }
    
    public static final void main(String[] args) throws IOException {
        MouseGessica c = new MouseGessica();
        // The Error thrown by operate is not caught here and leaves main.
        c.operate();
    }
}
