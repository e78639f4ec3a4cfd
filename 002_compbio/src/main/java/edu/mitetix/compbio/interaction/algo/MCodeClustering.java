/*
 * Finds densely connected groups of interactors in an interaction map in stages that share the
 * weights and complexes fields. Each node gets a weight from the densest k-core of its closed
 * neighborhood. Complexes then grow outward from the heaviest remaining seed through neighbors
 * whose weight stays within a fraction VWP of the seed's. Complexes without a 2-core are dropped.
 * Optional fluffing then adds the neighborhoods of members whose own neighborhood density exceeds
 * t, and an optional haircut trims each complex to its 2-core.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.LightGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class MCodeClustering {
    private LightGraph _lg = null;
    private Map<Object, Float> _weights = null;
    private AbstractList<Set<Object>> _complexes = null;
    private float _VWP = (float) 0.5;
    private float _t = (float) 0.5;
    private boolean _fluff = true;
    private boolean _haircut = true;

    /**
     * The stages must run in this order: buildComplexes reads _weights from obtainWeights, and
     * filter, fluff and haircut each work on the list built before them. _complexes is assigned
     * only here, so getComplexes needs a prior call.
     */
    public void cluster(InteractionMap im, float VWP, float t,
            boolean fluff, boolean haircut) {
        _lg = new LightGraph(im);
        _VWP = VWP;
        _t = t;
        _fluff = fluff;
        _haircut = haircut;
        obtainWeights();
        buildComplexes();
        filter();
        fluff();
        haircut();
    }

    public AbstractList<Set<Interactor>> getComplexes() {
        AbstractList<Set<Interactor>> outList = new ArrayList<Set<Interactor>>();
        for (Set<Object> complex : _complexes) {
            Set<Interactor> tempSet = new HashSet<Interactor>();
            for (Object o : complex) {
                // Every stored node is cast to Interactor.
                tempSet.add((Interactor) o);
            }
            outList.add(tempSet);
        }
        return outList;
    }

    private void obtainWeights() {
        System.out.println("Calculating  weights...");
        _weights = new HashMap<Object, Float>();
        for (Object n : _lg.getNodes()) {
            Set<Object> neighborhood = new HashSet<Object>(_lg.getAdjacentNodes(n));
            neighborhood.add(n);
            float maxDensity = 0;
            int maxK = -1;
            // Ties go to the larger k because of >=. Example: a node with two neighbors forming a
            // triangle has density 1.0 for both k = 1 and k = 2, so maxK is 2 and its weight is
            // 2.0.
            for (int k = 1; k < neighborhood.size(); k++) {
                float density = getNeighborhoodDensity(neighborhood, k);
                if (density >= maxDensity) {
                    maxDensity = density;
                    maxK = k;
                }
            }

            // A node whose k-cores are all empty keeps maxK at -1 and gets no weight;
            // buildComplexes never adds unweighted nodes to a complex.
            if(maxK != -1 && maxDensity != 0f) {
                float weight = maxK * maxDensity;
                _weights.put(n, weight);
            }
        }
    }

    /**
     * Density is defined as the number of edges in the maximal k-core of the neighborhood divided
     * by the number of possible edges in that k-core (between every
     * pair of nodes in the k-core).
     * @param neighborhood the nodes to compute the k-core of
     * @param k the core degree
     * @return the density of the k-core
     */
    private float getNeighborhoodDensity(Set<Object> neighborhood, int k) {
        Map<Object, Set<Object>> kcore = identifyKCore(neighborhood, k);

        int edges = 0;
        for (Object nei : kcore.keySet()) {
            edges += kcore.get(nei).size();
        }
        // Summing neighbor-set sizes counts each edge twice, and n(n - 1) is twice the number of
        // pairs, so the ratio lies between 0 and 1. An empty core gives 0/0, which is NaN and
        // fails the >= test in obtainWeights.
        return (float) edges / (kcore.size() * (kcore.size() - 1));
    }

    /**
     * Restricts adjacency to the given set, then repeatedly drops nodes with fewer than k inner
     * neighbors, also removing them from the others' sets, until a full sweep drops nothing; the
     * surviving map is the maximal k-core with its internal adjacency.
     */
    private Map<Object, Set<Object>> identifyKCore(Set<Object> neighborhood, int k) {
        Map<Object, Set<Object>> innerNeis = new HashMap<Object, Set<Object>>();
        for(Object nei : neighborhood) {
            Set<Object> neineis = _lg.getAdjacentNodes(nei);
            innerNeis.put(nei, CollectionUtil.getOverlap(neineis, neighborhood));
        }

        while(!innerNeis.isEmpty()) {
            boolean foundToRemove = false;
            // Iterates over a copy of the keys because entries are removed inside the loop.
            for(Object nei : new ArrayList<Object>(innerNeis.keySet())) {
                if(innerNeis.get(nei).size() < k) {
                    foundToRemove = true;
                    innerNeis.remove(nei);
                    for(Object tempNei : innerNeis.keySet()) {
                        innerNeis.get(tempNei).remove(nei);
                    }
                }
            }
            if(!foundToRemove) {
                break;
            }
        }
        return innerNeis;
    }

    private void buildComplexes() {
        System.out.println("Building complexes...");
        _complexes = new ArrayList<Set<Object>>();
        Object[] ns = new Object[_weights.size()];
        float[] weights = new float[_weights.size()];
        int k = 0;
        for(Object n : _weights.keySet()) {
            ns[k] = n;
            // Weights are negated so that the ascending sort puts the heaviest nodes first.
            weights[k] = -_weights.get(n);
            k++;
        }
        Set<Object> used = new HashSet<Object>();
        int[] ranks = VecCalc.sortWithRanks(weights);
        Map<Object, Integer> n2rank = new HashMap<Object, Integer>();
        SortedMap<Integer, Object> rank2n = new TreeMap<Integer, Object>();
        // Afterwards the code reads weights[rank] as a node's weight, treating weights as sorted
        // into rank order, and negating again restores positive values. rank2n's first key is then
        // the heaviest node not yet placed in a complex.
        for(k = 0; k < ranks.length; k++) {
            Object n = ns[ranks[k]];
            n2rank.put(n, k);
            rank2n.put(k, n);
            weights[k] = -weights[k];
        }
        // Take the highest weight node, and start from it as a seed.
        while(!rank2n.isEmpty()) {
            Object s = rank2n.values().iterator().next();
            int srank = n2rank.get(s);
            float initWeight = weights[srank];
            Set<Object> curComplex = new HashSet<Object>();
            AbstractList<Object> toExamine = new ArrayList<Object>();
            toExamine.add(s);
            // Nodes are taken from the front of toExamine, so the complex grows breadth-first from
            // the seed.
            while(!toExamine.isEmpty()) {
                Object n = toExamine.iterator().next();
                toExamine.remove(n);
                if(used.contains(n)) continue;
                if(!n2rank.containsKey(n)) continue;
                int nrank = n2rank.get(n);
                // Example with VWP = 0.5 and a seed weighing 4: the cutoff is 2, so a neighbor
                // weighing 2.5 joins and one weighing 1.5 is skipped. A skipped node is not marked
                // used and can later join another complex or seed its own.
                if(weights[nrank] < initWeight * (1 - _VWP)) {
                    // too far from the seed weight
                    continue;
                }

                // we add this vertex to the complex.
                curComplex.add(n);
                used.add(n);
                rank2n.remove(nrank);
                toExamine.addAll(CollectionUtil.getSubtraction(_lg.getAdjacentNodes(n), used));
            }
            _complexes.add(curComplex);
        }
    }

    private void filter() {
        Iterator<Set<Object>> i = _complexes.iterator();
        while(i.hasNext()) {
            Set<Object> complex = i.next();
            // A complex with no 2-core, such as a single node or a tree, is discarded.
            if(identifyKCore(complex, 2).isEmpty()) {
                i.remove();
            }
        }
    }

    private void fluff() {
        if (!_fluff) {
            return;
        }
        for(Set<Object> complex : _complexes) {
            // Loops over a snapshot because addAll grows the complex; nodes added by fluffing are
            // not themselves examined, and a node may end up in more than one complex.
            for(Object n : complex.toArray()) {
                Set<Object> neighborhood = new HashSet<Object>(_lg.getAdjacentNodes(n));
                neighborhood.add(n);
                int edges = 0;
                for(Object nei : neighborhood) {
                    edges += CollectionUtil.sizeOverlap(_lg.getAdjacentNodes(nei), neighborhood);
                }
                // Same double-counted density as getNeighborhoodDensity, but over the whole closed
                // neighborhood. Example: a node with three neighbors and one edge among them has 4
                // edges, counted as 8, over 4 * 3 = 12, giving about 0.67, which exceeds t = 0.5.
                float density = (float)edges / (neighborhood.size() * (neighborhood.size() - 1));
                if (density > _t) {
                    complex.addAll(neighborhood);
                }
            }
        }
    }

    private void haircut() {
        if (!_haircut) {
            return;
        }
        for(Set<Object> complex : _complexes) {
            // Keeps only members with at least two neighbors inside the complex after repeated
            // trimming.
            Map<Object, Set<Object>> my2core = identifyKCore(complex, 2);
            complex.retainAll(my2core.keySet());
        }
    }
}
