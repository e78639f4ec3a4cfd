/*
 * Builds a regulatory Model from a set of interactors in an interaction graph. The set is first
 * widened with the neighbours returned by GraphUtilities, and every non-null interactor in it
 * becomes a Variable that owns an empty TemplateLogic. Each graph edge joining two mapped
 * interactors then becomes an input to the target variable's logic. The edge is filed under
 * "repressors" or "activators" by the reference of its first source.
 */
package edu.mitetix.compbio.metareg.model.inter;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.TemplateLogic;

import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InteractionModelFactory {

	public Model constructModel(Set inters, InteractionMap im, int cardinality, String type, int extend) {
		Model model = new Model("AutoModel");

		int count = 0;

		// Only one node collection is passed, so only the first result map is read; the casts
		// below require its keys to be interactors and its values collections of them.
		Map closeNeis = GraphUtilities.getNeighboursByMaxDist(im, inters, new Collection[] { im.getNodes() }, extend,
				false)[0];

		Iterator i = closeNeis.keySet().iterator();
		while (i.hasNext()) {
			Interactor center = (Interactor) i.next();
			Collection neis = (Collection) closeNeis.get(center);
			// Neighbours go straight into the caller's set, so the set passed in is changed by
			// this call.
			inters.addAll(neis);
		}
		i = inters.iterator();
		HashMap map = new HashMap();
		while (i.hasNext()) {
			Interactor inter = (Interactor) i.next();
			if (inter == null) {
				continue;
			}

			// Ids run consecutively from 0 in the set's iteration order, and skipped null entries
			// use up no id.
			Variable var = new Variable(model, count++, inter.getSymbol(), type, cardinality, inter
					.getIdentifier());
			var.setLogic(new TemplateLogic(model));
			model.addVariable(var);
			// count has already been incremented, so the variables sit in one row at y=20 with
			// x=20, 40, 60 and so on.
			model.addPathwayComponent(var, new Point(count * 20, 20));
			map.put(inter, var);
		}
		int[] compIds = new int[model.getVariables().size()];
		// Gathers the graph indices of the mapped interactors so the interaction map can return
		// the edges among them.
		i = map.keySet().iterator();
		count = 0;
		while (i.hasNext()) {
			Interactor n = (Interactor) i.next();
			compIds[count++] = n.getIndex();
		}
		int[] edgeIds = im.getConnectingEdgeIndicesArray(compIds);
		for (int k = 0; k < edgeIds.length; k++) {
			Interaction inter = im.getEdge(edgeIds[k]);
			Variable fromVar = (Variable) map.get(inter.getFirstGraphComponent());
			Variable toVar = (Variable) map.get(inter.getSecondGraphComponent());
			// An edge with an endpoint that has no variable is ignored.
			if (fromVar == null || toVar == null) {
				continue;
			}
			TemplateLogic tLog = (TemplateLogic) toVar.getLogic();
			// A source reference of "N" marks a repressor and any other value an activator; in
			// both cases the regulator also becomes an input.
			if (inter.getSource(0).getReference().equals("N")) {
				tLog.addToGroup("repressors", fromVar);
			} else {
				tLog.addToGroup("activators", fromVar);
			}
			tLog.addInput(fromVar);
		}
		return model;
	}
}
