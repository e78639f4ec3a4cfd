/*
 * Recursively splits a node set along weighted minimum cuts, appending to list each part whose cut
 * weight is at or above cutThres.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.Map;
import java.util.Set;

public class MinCutSplitter {

    public void splitNodesWithMinCut(InteractionMap im,
            Map<Interaction, Double> weights, Set<Interactor> nodes,
            AbstractList<Set<Interactor>> list, double cutThres, int minSize) {
        MinCut cut = new MinCut(im, weights);
        Set<Interactor> minCut = cut.findMinCutStoyerWagner(nodes);
        double cutWeight = cut.getLastMin();
        cutWeight = cut.getLastMin();
        // A side smaller than minSize is dropped rather than split or kept, so the union of list
        // can be smaller than the input nodes.
        if (cutWeight >= cutThres) {
            list.add(nodes);
        } else {
            if (minCut.size() >= minSize) {
                splitNodesWithMinCut(im, weights, minCut, list, cutThres, minSize);
            }
            Set<Interactor> rest = CollectionUtil.getSubtraction(nodes, minCut);
            if (rest.size() >= minSize) {
                splitNodesWithMinCut(im, weights, rest, list, cutThres, minSize);
            }
        }
    }

}
