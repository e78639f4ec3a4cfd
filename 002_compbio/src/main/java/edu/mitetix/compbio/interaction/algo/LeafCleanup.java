package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Prunes non-query nodes that add little to connecting query nodes.
 */
public class LeafCleanup {

    private InteractionMap _im = null;

    public LeafCleanup(final InteractionMap im) {
        _im = im;
    }

    /**
     * Removes non-query nodes with fewer than two edges until none remain. Each removal can create
     * new leaves, hence the outer loop. Nodes are collected first and removed after the scan.
     * Returns the removal count.
     */
    public int retainLeaves(Set<String> ids) {
        int removed = 0;
        AbstractList<Interactor> delList = new ArrayList<Interactor>();
        while (true) {
            delList.clear();
            Iterator i = _im.nodesIterator();
            while (i.hasNext()) {
                Interactor n = (Interactor) i.next();
                if (!ids.contains(n.getIdentifier())
                        && n.getConnectingEdges().size() < 2) {
                    delList.add(n);
                }
            }
            if (delList.isEmpty()) {
                _im.reindexInteractors();
                return removed;
            }
            _im.removeInteractors(delList);
            removed += delList.size();
        }
    }

    /**
     * Strips from the given set of nodes all nodes that are deemed insignificant. Query nodes are ignored.
     * For every other node, the number of its neighbors (within the nodes set) that are query nodes is counted.
     * If this number is smaller than two, the node is removed from the nodes set. Otherwise the hypergeometric
     * probability of the observed overlap, given the number of query nodes and the size of the network, is calculated.
     * If the p-value is not significant enough (greater than the threshold), the node is removed from the nodes set.
     * Articulation points, when given, are never removed.
     * The procedure continues removing nodes until no node can be thrown away.
     * @param nodes The nodes set to strip insignificant neighbors from.
     * @param ids Query nodes' ids
     * @param aps Articulation points calculator, or null.
     * @param pvalThres P-value threshold. Any hypergeometric p-value higher than this will result in node deletion.
     * @return The set of removed nodes.
     */

    public Set<Interactor> retainIntraSetLeaves(Set<Interactor> nodes, Set<String> ids,
            ArticulationPoints aps, float pvalThres) {
        // Neighborhoods are restricted to the nodes set.
        Set<Interactor> targetNodes = _im.getNodes(ids);
        HashSet<Interactor> removed = new HashSet<Interactor>();
        // Sized to all nodes, but only the first count slots are filled because query nodes are
        // skipped.
        Set[] neiSets = new Set[nodes.size()];
        Interactor[] arr = new Interactor[nodes.size()];
        int count = 0;
        for (Interactor n : nodes) {
            if (ids.contains(n.getIdentifier())) {
                // ignore query nodes
                continue;
            }
            // Computed once. This stays valid because overlap counts only query neighbors, and
            // query nodes are never removed.
            neiSets[count] = CollectionUtil.getOverlap(_im.getAdjacentNodes(n), nodes);

            arr[count] = n;

            count++;
        }
        boolean[] deleted = new boolean[neiSets.length];
        java.util.Arrays.fill(deleted, false);

        Set<Interactor> art = null;
        if(aps != null) {
            art = aps.calculate();
        }
        boolean found = true;
        while (found) {
            // Iterate until no node in the set is removed by one of the conditions.
            found = false;
            for (int k = 0; k < count; k++) {
                if (deleted[k]) {
                    // already removed, skip node
                    continue;
                }
                if(art != null && art.contains(arr[k])) {
                    // this is an articulation point, DO NOT DELETE
                    continue;
                }
                
                boolean deleteNode = false;
                int overlap = CollectionUtil.sizeOverlap(targetNodes, neiSets[k]);
                if (overlap < 2) {
                    // fewer than two query neighbors
                    deleteNode = true;
                } else {
                    // Arguments: network size, query node count, neighbors within the set, and
                    // query neighbors among them.
                    double pval = TailProbs.probHyperGeometric(
                            _im.sizeInteractors(), targetNodes.size(), neiSets[k].size(), overlap);
                    if (pval > pvalThres) {
                        deleteNode = true;
                    }
                }
                if (deleteNode) {
                    deleted[k] = true;
                    nodes.remove(arr[k]);
                    removed.add(arr[k]);
                    if(aps != null) {
                        aps.deactivateNode(arr[k]);
                        // Recomputed because a deletion can turn other nodes into articulation
                        // points.
                        art = aps.calculate();
                    }
                    found = true;
                }
            }
        }
        return removed;
    }

}
