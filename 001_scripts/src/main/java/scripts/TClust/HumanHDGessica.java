/*
 * A runnable script built on ScriptBase whose main creates an instance and calls operate, which
 * throws a java.lang.Error on every call, so a run ends with that Error before any work is done.
 * The class holds no fields and keeps no state between calls. convertOrfs has an empty body and is
 * not reached from main.
 */
package scripts.TClust;

import java.io.IOException;

import scripts.ScriptBase;

@SuppressWarnings({ "unchecked", "unused" })
public class HumanHDGessica extends ScriptBase{
    
	// The body throws a java.lang.Error unconditionally. Error is unchecked, so the declared
	// IOException never comes from here, and callers that catch only IOException or Exception will
	// not intercept it.
	public void operate() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe method readKEGGFormat(String, String, String, Map<String,String>) in the type PathwaysDB is not applicable for the arguments (String, String, String)\n\tThe method loadCollapsedData(String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod, OutputUtilities.CompressionType) in the type ScriptBase is not applicable for the arguments (String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod)\n\tPROB_WEIGHTS_MATISSE cannot be resolved or is not a field\n\tSUM_GREEDY cannot be resolved or is not a field\n\tDEGENERATE_REGULATION_STRATEGY cannot be resolved or is not a field\n\tHEAVIEST_SUBGRAPH_SEEDS cannot be resolved or is not a field\n\tPROB_WEIGHTS_MATISSE cannot be resolved or is not a field\n\tSUM_GREEDY cannot be resolved or is not a field\n\tDEGENERATE_REGULATION_STRATEGY cannot be resolved or is not a field\n\tHEAVIEST_SUBGRAPH_SEEDS cannot be resolved or is not a field\n\tThe method initHumanAnnotations(GeneDB) in the type ScriptBase is not applicable for the arguments (HashSet)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method setAnnotationDBs(AnnotationDBManager) is undefined for the type ModuleSet\n\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, HashSet) is undefined\n");
	}
	
	// Returns at once without side effects; nothing in this class calls it.
	public void convertOrfs() throws IOException{
            
	}	
	
	// The command-line arguments are ignored. Because operate throws an Error that main does not
	// catch, the Error propagates out of main and ends the run.
	public static final void main(String s[]) throws IOException{                 
		HumanHDGessica c = new HumanHDGessica();
		c.operate();
	}
	
}
