/*
 * Runs an interaction-network and expression analysis in a fixed order. operate loads an
 * interaction map from a binary file into im, then expression data into expData, and only then
 * calls analyzeTscoreMATISSE. main does not use operate; it builds an instance and calls
 * loadSession on its own.
 */
package scripts;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.pathway.AnnotationDBManager;

import java.io.IOException;
import java.util.Set;

public class WillenAnalyze extends ScriptBase{
	
	/**
	 * Shared state for the analysis methods; all four start null, and operate assigns im and then
	 * expData.
	 */
	InteractionMap im = null;
	ExtendedDataMatrix expData = null;
	AnnotationDBManager paths = null;
	Set<String> bgSet = null;
	
	public ExtendedDataMatrix loadData() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, ExtendedDataMatrix, boolean)\n");
	}
	
	public void operate() throws IOException{
		im = readInteractionMap("hsaIM_050707.bin");
		expData = loadData();
		analyzeTscoreMATISSE();
	}
	
	public void analyzeTscoreMATISSE() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe constructor OverlapFilter(float, String, String[]) is undefined\n\tThe method add(ModuleSet) in the type AbstractList<ModuleSet> is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n");
	}
	
	public void loadSession() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method loadSession(String, ProgressManager, boolean) in the type SubsetAnalyzer is not applicable for the arguments (String, ProgressManager)\n");
	}
	
	public static final void main(String[] args) throws IOException{
		WillenAnalyze script = new WillenAnalyze();
		script.loadSession();
	}
}
