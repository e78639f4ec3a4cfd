/*
 * Turns a module solution into one boolean participation vector per node identifier, with one slot
 * per module in iteration order, plus a count of its set slots. A score between two identifiers
 * comes from the modules they share: that count, the module count and both totals go to a
 * hypergeometric tail probability, and its negative natural log is returned. processSolution must
 * run before any lookup, as the constructor does. setReference caches one node's vector and total
 * for repeated single-argument queries.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.AbstractSimilarityAnalysis;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.TailProbs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Similarity between nodes based on their shared participation in the modules of a solution,
 * scored as the negative log of a hypergeometric tail probability.
 */
public class ModuleParticipationSimilarity extends AbstractSimilarityAnalysis {

    /** Total participation of the reference node */
    private int _refSum = 0;

    /** 
     * Module participation vector for the reference node 
     */
    private boolean[] _refVec = null;

    /** Maps each node to a boolean vector of its module participation */
    private Map _vecMap = new HashMap();

    /** Map each node to its total participation */
    private Map _totalMap = new HashMap();

    public ModuleParticipationSimilarity(ModuleSet solution) {
        processSolution(solution);
    }

    public Set getIdentifiers() {
        // Only nodes that appear in at least one module are keys, and the map's own key set is
        // returned, not a copy.
        return _vecMap.keySet();
    }

    public void processSolution(ModuleSet solution) {
        int index = 0;
        // index advances once per module, so vector slot k marks membership in the k-th module the
        // iterator returns; each vector has solution.size() slots.
        for (Iterator moduleIter = solution.getModules().iterator(); moduleIter.hasNext(); index++) {
            Module module = (Module) moduleIter.next();
            for (Iterator nodeIter = module.getNodes().iterator(); nodeIter.hasNext();) {
                Interactor node = (Interactor) nodeIter.next();
                boolean[] vec = (boolean[]) _vecMap.get(node.getIdentifier());
                if (vec == null) {
                    vec = new boolean[solution.size()];
                    _vecMap.put(node.getIdentifier(), vec);
                }
                // A node listed twice in one module sets the same slot, so it is counted once.
                vec[index] = true;
            }
        }
        for (Iterator moduleIter = _vecMap.keySet().iterator(); moduleIter.hasNext();) {
            String id = (String) moduleIter.next();
            boolean[] vec = (boolean[]) _vecMap.get(id);
            int sum = 0;
            for (index = 0; index < vec.length; index++) {
                if (vec[index]) {
                    sum++;
                }
            }
            _totalMap.put(id, sum);
        }
    }

    public float getSimilarity(String id1, String id2) {
        Integer isum1 = (Integer) _totalMap.get(id1);
        Integer isum2 = (Integer) _totalMap.get(id2);
        // Unknown identifiers get total 0, which makes the scoring overload return 0 before it
        // touches their null vectors.
        int sum1 = (isum1 == null) ? 0 : isum1.intValue();
        int sum2 = (isum2 == null) ? 0 : isum2.intValue();
        boolean[] vec1 = (boolean[]) _vecMap.get(id1);
        boolean[] vec2 = (boolean[]) _vecMap.get(id2);
        return getSimilarity(sum1, sum2, vec1, vec2);
    }

    public boolean setReference(String id1) {
        Integer isum1 = (Integer) _totalMap.get(id1);
        _refSum = (isum1 == null) ? 0 : isum1.intValue();
        _refVec = (boolean[]) _vecMap.get(id1);
        // Returns true even for an unknown identifier; every later single-argument score is then
        // 0.
        return true;
    }

    public float getSimilarity(String id2) {
        boolean[] vec2 = (boolean[]) _vecMap.get(id2);
        Integer isum2 = (Integer) _totalMap.get(id2);
        int sum2 = (isum2 == null) ? 0 : isum2.intValue();
        return getSimilarity(_refSum, sum2, _refVec, vec2);
    }

    public float getSimilarity(int total1, int total2, boolean[] vec1, boolean[] vec2) {
        // Example: a node in no module scores 0. Otherwise both counts the modules holding both
        // nodes, and a tail probability of 0.01 becomes about 4.61 while 1 becomes 0.
        if (total1 == 0 || total2 == 0) {
            return 0;
        }
        int both = 0;
        for (int index = 0; index < vec1.length; index++) {
            if (vec1[index] && vec2[index]) {
                both++;
            }
        }
        double pval = TailProbs.probHyperGeometric(vec1.length, total1, total2, both);
        return (float) -Math.log(pval);
    }

}
