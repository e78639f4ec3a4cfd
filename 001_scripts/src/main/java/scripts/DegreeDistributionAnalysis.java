/*
 * Counts edges of a FastMaskedGraph that are missing from an InteractionMap, and writes a degree
 * histogram of an InteractionMap to a tab-separated file. The two methods share no state, and main
 * only constructs the script and calls operate.
 */
package scripts;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.eval.DegreeDistributionEvaluator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class DegreeDistributionAnalysis extends ScriptBase {
	
	public DegreeDistributionAnalysis() {
	}

	@Override
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor SGDGeneDB() is undefined\n");
	}
	
	/**
	 * Walks every node and each entry of its neighbour array, so a graph edge is counted once per
	 * direction that getNeis reports it; e.g. node 0 with neighbours 1 and 2, where the map lacks
	 * 0-2, adds 1.
	 */
	public int compareEdges(InteractionMap im, FastMaskedGraph fmg){
		int dEdges=0;
		for (int i=0;i<fmg.sizeNodes();i++){
			Interactor n1 = fmg.getNode(i);
			int[] neis = fmg.getNeis(i);
			for (int j=0;j<neis.length;j++){
				Interactor n2 = fmg.getNode(neis[j]);
				if (!im.edgeExists(n1, n2))
					dEdges++;
			}
		}
		return dEdges;
	}
	
	public void writeDistribution(InteractionMap im) throws IOException {
		DegreeDistributionEvaluator dde = new DegreeDistributionEvaluator();
		int[] dist = dde.extractDistribution(im, DegreeDistributionEvaluator.DegreeType.GENERAL_DEGREE);
		// The output goes to degrees.txt in the working directory, replacing any earlier file;
		// each line holds an index k and dist[k].
		BufferedWriter bw = new BufferedWriter(new FileWriter("degrees.txt"));
		for (int k=0;k<dist.length;k++)
			bw.write(k+"\t"+dist[k]+"\n");
		bw.close();
	}
	public static void main(String[] args) throws IOException {
		DegreeDistributionAnalysis script = new DegreeDistributionAnalysis();
		script.operate();
	}

}
