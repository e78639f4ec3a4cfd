/*
 * A ScriptBase script whose main builds an instance and calls operate, which throws a
 * java.lang.Error on every call. readWalkerAnnot takes a collection of gene identifiers but also
 * throws an Error without reading it, so it never returns a SimpleAnnotationDB. No fields are
 * declared, so the methods share no state.
 */
package scripts.TClust;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;

import java.io.IOException;
import java.util.Collection;

import scripts.ScriptBase;

@SuppressWarnings({ "unchecked", "deprecation" })
public class HumanRamaswamyGessica extends ScriptBase{
    
	// The geneIds argument is never examined; every call ends by throwing an Error, including
	// calls with an empty or null collection. Callers get no result to use.
	public SimpleAnnotationDB readWalkerAnnot(Collection geneIds) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method loadHumanGEOData(String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod, OutputUtilities.CompressionType) in the type ScriptBase is not applicable for the arguments (String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod)\n");
    }
	
	// Throws an Error unconditionally and does not call readWalkerAnnot, so the two methods never
	// run together.
	public void operate() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe method readKEGGFormat(String, String, String, Map<String,String>) in the type PathwaysDB is not applicable for the arguments (String, String, String)\n\tGENE_AVERAGE cannot be resolved or is not a field\n\tThe method initHumanAnnotations(GeneDB) in the type ScriptBase is not applicable for the arguments (HashSet)\n\tThe method addDB(AnnotationDB, boolean) in the type AnnotationDBManager is not applicable for the arguments (SimpleAnnotationDB)\n\tGENE_AVERAGE cannot be resolved or is not a field\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, HashSet) is undefined\n\tThe constructor SubsetAnalyzer(null, InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, HashSet) is undefined\n\tThe method loadSolutions(String, boolean) is undefined for the type SubsetAnalyzer\n");
	}
	
	// Arguments are ignored; the Error thrown by operate is not caught here and leaves main.
	public static final void main(String s[]) throws IOException{                 
		HumanRamaswamyGessica c = new HumanRamaswamyGessica();
		c.operate();
	}
	
}
