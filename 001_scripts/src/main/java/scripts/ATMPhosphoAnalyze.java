/*
 * Prunes each module of an interaction network by dropping nodes without data whose links into the
 * module are not significant. Nodes that hold the module together are never removed.
 */
package scripts;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ATMPhosphoAnalyze extends ScriptBase {

	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	
	public void cleanInsignificantBackNodes(InteractionMap im, ModuleSet sm, float thres) {
		ArticulationPoints ap = new ArticulationPoints(im);
		// go over by module
		for (Module module : sm.getModules()) {
			int removed = 0;
			// back nodes are the nodes without data
			Set<Interactor> back = CollectionUtil.getSubtraction(module.getNodes(), module.getNodesWithProperty("Nodes with data"));
			// get articulation points
			ap.setActive(module.getNodes());			
			Set<Interactor> arts = new HashSet<Interactor>(ap.calculate());
			
			// go over each back node and calculate pval to join
			for (Interactor backNode : back) {
				// Articulation points are kept, because removing one would split the module.
				if (arts.contains(backNode)) {
					continue;
				}
				
				Set<Interactor> neis = im.getAdjacentNodes(backNode);				
				// calculate overlap size
				int overlap = CollectionUtil.sizeOverlap(module.getNodes(), neis);
				// calculate hyper
				float pval = (float) TailProbs.probHyperGeometric(im.sizeInteractors(), module.size(), neis.size(), overlap);
				// remove
				if (pval > thres) {
					// A node with pval above thres is dropped, and the articulation points are
					// recomputed because a removal can turn another node into one.
					module.removeNode(backNode);
					ap.deactivateNode(backNode);
					
					// recalculate articulations
					arts = new HashSet<Interactor>(ap.calculate());
					
					removed ++;
				}
			}						
			
			System.out.println(module.getTitle() + ": " + removed + " back nodes removed");
		}
	}
	
	public static final void main(String[] args) throws IOException {
		ATMPhosphoAnalyze script = new ATMPhosphoAnalyze();
		script.operate();
	}
}
