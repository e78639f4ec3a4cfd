/*
 * Holds a script whose main reads tab-separated parameters from a file and passes them to operate,
 * plus tryImreIdea, which splits an interaction graph into modules by dropping low-similarity
 * edges and keeping the larger connected components.
 */
package scripts;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Reactome extends ScriptBase
{

	public void operate(Map<String,String> params) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type SIFParser is not applicable for the arguments (String, boolean, InteractionMap, String)\n\tMatisseType cannot be resolved or is not a field\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method writeList(String) is undefined for the type Module\n\tThe constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, double[]) is undefined\n\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, null, null, null, null, HashSet<String>) is undefined\n");
	}

    public static final void main(String[] args) throws IOException {
        Reactome script = new Reactome();
        Map<String,String> params = readParameters("reactome.params");
        script.operate(params);
	}

    // Removes edges whose similarity is below the threshold and turns the remaining connected components into modules
    public ModuleSet tryImreIdea(InteractionMap im, SimilarityMatrix weightMat, float thres, int minSize) {
    	// Edges are removed from a copy of im, so the caller's map keeps them.
    	im = im.getCopy();
    	// Similarity is looked up by the identifiers of both ends; edges scoring exactly thres are
    	// kept.
    	HashSet<Interaction> edgesToRemove = new HashSet<Interaction>();
    	for(Interaction e : im.getEdges()) {
    		float sim = weightMat.getSimilarity(e.getSource().getIdentifier(), e.getTarget().getIdentifier());
    		if (sim<thres) {
    			edgesToRemove.add(e);
    		}
    	}
    	im.removeInteractions(edgesToRemove);
    	AbstractList<Set<Interactor>> comps = GraphUtilities.getConnectedComponents(im);
    	
    	ModuleSet sm = new ModuleSet("Imre");
    	// Module names are the 1-based component index among all components, so skipped components
    	// leave gaps: sizes 5, 2, 4 with minSize 3 give modules "1" and "3".
    	for(int k=0;k<comps.size();k++) {
    		if (comps.get(k).size()<minSize) {
    			continue;
    		}
    		// Each module is built on the pruned copy, not the caller's map, and gets its own copy
    		// of the component's node set.
    		sm.addModule(new Module(""+(k+1), im, new HashSet<Interactor>(comps.get(k))));
    	}
    	return sm;
    }

    
    /**
     * Each line is split on tabs and the first two fields become key and value; lines without a
     * tab are skipped, extra fields are ignored, and a repeated key keeps its last value.
     */
    public static Map<String,String> readParameters(String paramFile) throws IOException {
    	Map<String,String> params = new HashMap<String,String>();
    	BufferedReader br = OutputUtilities.openInput(paramFile);
    	try {
    	for(String line = br.readLine();line!=null;line=br.readLine()) {
    		String[] toks = line.split("\t");
    		if (toks.length>1) {
    			params.put(toks[0], toks[1]);
    		}
    	}
    	} finally {
    		// The reader is closed in finally so it is released even when reading fails.
    		br.close();
    	}
    	return params;
    }

	public void writeAttribs(String mdir, ModuleSet ms, SimilarityMatrix adm, MatrixData manualCorr, CorrelationType mannualCorrType) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method computeTotalCustomScore(SimilarityMatrix) is undefined for the type ModuleSet\n\tThe method computeCorrelations(CorrelationAnalysis) is undefined for the type ModuleSet\n");
	}
}
