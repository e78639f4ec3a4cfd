package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * A multiple subset bounded cut expander that uses a greedy algorithm to
 * improve the score of the subsets.
 * </p>
 * In each iteration the best addition move (optionally combined with kicking
 * or swapping out a member of a full set) is tried first, then the best
 * removal move and then the best merge of two sets. Moves are accepted
 * according to the selected greedy method (SUM_GREEDY, AVERAGE_GREEDY or
 * THRESHOLD_GREEDY); NO_GREEDY disables the optimization.
 * </p>
 * When connectivity is required and the method is SUM_GREEDY or
 * AVERAGE_GREEDY, articulation points are tracked so that moves that break
 * the connectivity of a set are avoided.
 */
public class GreedyMultipleSubsetBoundedCutExpander extends
        AbstractMultipleSubsetBoundedCutExpander {

    /**
     * The variable specifying whether subgraph connectivity should be required
     */
    protected boolean _requireConnectivity = true;

    /*
     * Variables for the algorithm execution
     */
    /**
     * The change in sum of weights for addition of the highest affinity node
     */
    protected float highAffNeiDelta = 0;
    /**
     * The index of the highest affinity neighbor
     */
    protected int highAffNeiInd = -1;
    /**
     * The set of the highest affinity neighbor
     */
    protected int highAffNeiSet = -1;
    /**
     * The index of the element with the highest affinity that we should kick
     * out of addition to the highest affinity neighbor
     */
    protected int highAffKickInd = -1;
    /**
     * The effect on the sum of weights resulting from kicking the highest
     * affinity element
     */
    protected float highAffKickDelta = 0;
    /**
     * The index of the element with the highest affinity that we should swap
     * out of addition to the highest affinity neighbor
     */
    protected int highAffSwapInd = -1;
    /**
     * The expected effect of the swap
     */
    protected float highAffSwapDelta = 0;
    /**
     * The variable specifying the change in sum of weights for removal of the
     * lowest affinity member
     */
    protected float lowAffMemberDelta = 0;
    /**
     * The index of the lowest affinity member
     */
    protected int lowAffMemberInd = -1;
    /**
     * The set of the lowest affinity member
     */
    protected int lowAffMemberSet = -1;
    /**
     * The change in sum of merging the best pair of sets in this iteration
     */
    protected float bestMergeScore = Float.NaN;
    /**
     * The group number of the first group of the best merged pair
     */
    protected int bestMergeGroup1 = -1;
    /**
     * The group number of the second group of the best merged pair
     */
    protected int bestMergeGroup2 = -1;

    /*
     * Configurable aspects of the algorithm
     */
    /**
     * The method used for the optimization (maximization) of the subgraph
     * score
     */
    protected GreedyType _method = GreedyType.AVERAGE_GREEDY;

    /**
     * The nodes that are currently banned from being kicked or swapped out
     */
    protected HashSet<Interactor> _bannedKicks = new HashSet<Interactor>();

    /**
     * Constructor that defines the expander elements.
     *
     * @param im            the interaction map
     * @param ids           the ids of the initial interactors
     * @param method        the chosen method for the greedy algorithm
     * @param requireConnectivity whether the subsets are required to stay connected
     * @param edgeWeights   the edge weights
     * @param treeWeightBound the bound on the cut weight
     */
    public GreedyMultipleSubsetBoundedCutExpander(
            InteractionMap im,
            Collection<String> ids,
            int[] mateIndex2Index,
            int[] foeIndex2Index,
            float[][] mateWeights,
            float[][] foeWeights,
            int minSize,
            int minEffective,
            int maxSize,
            GreedyType method,
            boolean requireConnectivity,
            Map<Interaction, Double> edgeWeights,
            double treeWeightBound) {
        super(im, ids, mateIndex2Index, foeIndex2Index, mateWeights, foeWeights, minSize, minEffective, maxSize, edgeWeights, treeWeightBound);
        _edgeWeights = edgeWeights;
        _method = method;
        _requireConnectivity = requireConnectivity;
    }


    @Override
    protected boolean iterate(int iterNumber) {
        boolean banProblem = false;
		/*
         * Handling the addition move
		 */
        if (_allowAdditions) {
            calculateHighestAffinityNei();

            if (acceptAddMove()) {
                // Read before the addition so the swapped-out member can go to the added node's
                // former set. The value is -1 if that node was outside all sets.
                int prevSet = _in[highAffNeiInd];

                // highAffNeiDelta already includes the kick or swap gain (see the addition at
                // 515), so only the plain addition part is reported here. For example, an addition
                // gain of 3 plus a kick gain of 1 gives highAffNeiDelta 4, and 3 is passed.
                fireNodeAdded(highAffNeiInd, highAffNeiSet, highAffNeiDelta - highAffKickDelta - highAffSwapDelta);

                if (highAffSwapInd != -1) {
                    //Check for legality of swapping removal
                    //swapping is only legal if we do not swap out an articulation point
                    boolean legalSwap = (_arts[highAffNeiSet] == null || !_arts[highAffNeiSet].contains(_ints[highAffSwapInd]));
                    // When articulation points are tracked, the swapped-out member's cut weight in
                    // its new set must also be defined.
                    if (requiresAPs())
                        legalSwap &= !Double.isNaN(observers[highAffSwapInd].getCutWeight(prevSet));

                    if (legalSwap) {
                        if (_printInfo) {
                            System.out.println("Swapping " +
                                    _ints[highAffSwapInd].getSymbol() +
                                    " with " + _ints[highAffNeiInd].getSymbol());
                        }

                        fireNodeAdded(highAffSwapInd, prevSet, highAffSwapDelta);

                        // The counters are adjusted so the combined add and remove is recorded
                        // under swapped.
                        removed--;
                        if (prevSet == -1)
                            added--;
                        else
                            moved--;
                        swapped++;
                    } else {
                        if (_printInfo) {
                            System.out.println("Prohibited swapping out of " +
                                    _ints[highAffSwapInd].getSymbol());
                        }

                        // The member is banned so the next search skips it. The addition is undone
                        // by returning the node to prevSet, or by removing it if it came from
                        // outside all sets, with the negated addition delta.
                        _bannedKicks.add(_ints[highAffSwapInd]);
                        if (prevSet == -1)
                            fireNodeRemoved(highAffNeiInd, -(highAffNeiDelta - highAffSwapDelta));
                        else
                            fireNodeAdded(highAffNeiInd, prevSet, -(highAffNeiDelta - highAffSwapDelta));
                        prohibited++;
                        // Keeps the ban list for the next iteration. Returning true lets the loop
                        // retry without this member.
                        banProblem = true;
                    }
                } else if (highAffKickInd != -1) {
                    //Check for legality of kicking removal
                    //kicking is only legal if we do not kick an articulation point
                    boolean legalKick = (_arts[highAffNeiSet] == null || !_arts[highAffNeiSet].contains(_ints[highAffKickInd]));

                    if (legalKick) {
                        if (_printInfo) {
                            System.out.println("Kicking out " +
                                    _ints[highAffKickInd].getSymbol());
                        }

                        fireNodeRemoved(highAffKickInd, highAffKickDelta);
                        removed--;
                        kicked++;
                    } else {
                        if (_printInfo) {
                            System.out.println("Prohibited kicking out of " +
                                    _ints[highAffKickInd].getSymbol());
                        }

                        _bannedKicks.add(_ints[highAffKickInd]);
                        if (prevSet == -1)
                            fireNodeRemoved(highAffNeiInd, -(highAffNeiDelta - highAffKickDelta));
                        else
                            fireNodeAdded(highAffNeiInd, prevSet, -(highAffNeiDelta - highAffKickDelta));
                        prohibited++;
                        banProblem = true;
                    }
                }
                // Bans last only until the next accepted move. Every successful add, remove or
                // merge clears them.
                if (!banProblem)
                    _bannedKicks.clear();
                return true;
            }
        }
        /*
         * Handling the removal move
		 */
        if (_allowRemovals) {
            // Threshold greedy never removes, since acceptRemoveMove always refuses it, so the
            // search is skipped.
            if (_method.equals(GreedyType.THRESHOLD_GREEDY))
                lowAffMemberDelta = -1;
            else
                calculateLowestAffinityMember();

            if (acceptRemoveMove()) {
                fireNodeRemoved(lowAffMemberInd, lowAffMemberDelta);
                _bannedKicks.clear();
                return true;
            }
        }
        /*
         * Handling the merge move
         */
        if (_allowMerges) {
            calculateBestMergeMove();

            if (acceptMergeMove()) {
                fireSetMerge(bestMergeGroup1, bestMergeGroup2, bestMergeScore);
                _bannedKicks.clear();
                return true;
            }
        }

        return false;
    }

    @Override
    protected void doFinalThings() {
    }

    @Override
    protected boolean requiresOptimization() {
        // NO_GREEDY disables the optimization entirely.
        return !_method.equals(GreedyType.NO_GREEDY);
    }

    @Override
    protected boolean requiresAPs() {
		/*
		 * If we require connectivity and have sum or average greedy options,
		 * we require APs
		 */
        if (_requireConnectivity &&
                (_method.equals(GreedyType.AVERAGE_GREEDY) ||
                        _method.equals(GreedyType.SUM_GREEDY)))
            return true;
        return false;
    }

    @Override
    protected boolean requiresTracing() {
        return false;
    }

    /**
     * This method determines whether we should do the addition of the highest
     * affinity neighbor at the moment
     *
     * @return <code>true</code> if we should do the addition of the highest
     * affinity neighbor
     */
    protected boolean acceptAddMove() {
        // -1 means the search found no addition move this round.
        if (highAffNeiSet == -1)
            return false;
        // The search never picks a full target without a kick or swap, so reaching this state
        // means the bookkeeping is inconsistent.
        if (_sets[highAffNeiSet].size() >= _maxSize &&
                highAffKickInd == -1 && highAffSwapInd == -1) {
            throw new IllegalStateException("Illegal state in the greedy algorithm");
        }

        if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
            if (highAffNeiInd == -1)
                return false;
            // Accept only if the projected score with one more node beats the best score so far.
            if (((curSum + highAffNeiDelta) / getCross((curSize + 1))) > curBest) {
                return true;
            }
            return false;
        } else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
            // For a positive curSize, this accepts exactly the positive deltas.
            if (highAffNeiDelta / curSize > 0)
                return true;
            return false;
        } else if (_method.equals(GreedyType.SUM_GREEDY)) {
            if (highAffNeiDelta > 0)
                return true;
            return false;
        }

        throw new IllegalStateException("Shouldn't be here");
    }

    /**
     * This method determines whether we can do the removal of the lowest
     * affinity member (according to the method)
     *
     * @return <code>true</code> if we should remove the lowest affinity member
     */
    protected boolean acceptRemoveMove() {
        if (lowAffMemberSet == -1)
            return false;

        if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
            if (lowAffMemberInd == -1)
                return false;
            // Accept only if the projected score with one node fewer beats the best score so far.
            if (((curSum + lowAffMemberDelta) / getCross((curSize - 1))) > curBest) {
                return true;
            }
            return false;
        } else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
            return false;
        } else if (_method.equals(GreedyType.SUM_GREEDY)) {
            // Sum greedy removes only when the removal strictly raises the sum.
            if (lowAffMemberDelta > 0) {
                return true;
            }
            return false;
        }

        throw new IllegalStateException("Shouldn't be here");
    }

    /**
     * This method determines whether we can do the merge of the best pair of
     * sets at this iteration
     *
     * @return <code>true</code> if we should do the merge
     */
    protected boolean acceptMergeMove() {
        // The search resets bestMergeScore to 0, so this is false when no merge was found and true
        // only for a strictly improving merge.
        if (bestMergeScore > 0)
            return true;
        return false;
    }


    @Override
    protected float getScore() {
        return getScore(curSum, curSize);
    }

    /**
     * This method calculates the score of the graph with specified sum of edges
     * and specified number of nodes according to the current selected method
     *
     * @param sum   the sum of weights of edges in the subgraph
     * @param count the number of nodes in the subgraph
     * @return the score of the subgraph
     */
    @Override
    protected float getScore(double sum, int count) {
        // Sum greedy scores the raw sum. Average and threshold use sum/count, for example 6 over 4
        // nodes gives 1.5. Other methods yield NaN.
        if (_method.equals(GreedyType.SUM_GREEDY))
            return (float) sum;
        else if (_method.equals(GreedyType.AVERAGE_GREEDY))
            return (float) sum / count;
        else if (_method.equals(GreedyType.THRESHOLD_GREEDY))
            return (float) sum / count;
        return Float.NaN;
    }

    /**
     * This method calculates the next highest affinity neighbor (and the
     * member to kick or swap out if the target set is full) according to the
     * gains of the observers and the cut weight bound
     */
    protected void calculateHighestAffinityNei() {
        if (_printInfo) {
            System.out.println("Checking addition moves...");
        }
        highAffNeiInd = -1;
        highAffNeiSet = -1;
        // Starting at 0 means only moves with a strictly positive total gain are ever selected.
        highAffNeiDelta = 0.0f;
        highAffKickInd = -1;
        highAffKickDelta = 0.0f;

        //For each node
        for (int potentialAdded = 0; potentialAdded < observers.length; potentialAdded++) {
            Interactor potentialNode = _ints[potentialAdded];

            int legalRemoval = -1;
            //Check we can remove it
            if (_in[potentialAdded] != -1) {
                // An articulation point of its current set cannot be moved out.
                if ((_arts[_in[potentialAdded]] != null && _arts[_in[potentialAdded]].contains(potentialNode)))
                    continue;
                if (!checkMinimumSizeForRemoval(potentialAdded))
                    continue;

                // legalRemoval is -1 for a node outside all sets, 0 for a member whose exit is
                // still unchecked, 1 if the minimum-cut check passed and 2 if it failed.
                legalRemoval = 0;
            }

            //Only consider nodes that are mates or foes
            if (_mateIndex2Index[potentialAdded] == -1 && _foeIndex2Index[potentialAdded] == -1)
                continue;

		    /*
             * Then for each set
		     */
            for (int target = 0; target < _sets.length; target++) {
                //Check validity of this target set
                if (observers[potentialAdded].isIn() == target)
                    continue;

                int prevSet = _in[potentialAdded];

                //The cut weight of the target set after the addition
                double cutWeight = observers[potentialAdded].getCutWeight(target);

                //Check validity of the cut weight
                if (requiresAPs() && Double.isNaN(cutWeight))
                    continue;

                //Check that this is a legal move
                if (cutWeight < _cutWeightBound)
                    continue;
                if (_sets[target] == null)
                    continue;
                //The gain of moving the node into the target set
                float additionGain = observers[potentialAdded].getGain(target);
                // Candidates whose plain gain is below the current best are dropped before kick or
                // swap gains are considered.
                if (additionGain < highAffNeiDelta)
                    continue;

                int kickOrSwapInd = -1;
                float maxKickOrSwapGain = -Float.MAX_VALUE;
                boolean bestIsSwap = false;
                //Check kick if we need to kick
                if (_sets[target].size() >= _maxSize) {
                    // For a full set, only nonnegative plain addition gains are considered.
                    if (additionGain < 0)
                        continue;

                    if (_allowKicks || _allowSwaps) {
                        for (Interactor n : _sets[target]) {
                            int potentialRemoved = n.getIndex();
                            if (_bannedKicks.contains(n))
                                continue;
                            if ((_arts[target] != null && _arts[target].contains(n)))
                                continue;

                            //Calculate the kick gain
                            float removeGain = observers[potentialRemoved].getGain(target);

                            // Corrects the removal gain for the pair weight between the removed
                            // member and the incoming node, since the two would no longer share
                            // the set.
                            if (_mateIndex2Index[potentialRemoved] != -1 || _foeIndex2Index[potentialRemoved] != -1) {
                                if (_mateIndex2Index[potentialRemoved] != -1 &&
                                        _mateIndex2Index[potentialAdded] != -1)
                                    removeGain -= getMateWeight(_mateIndex2Index[potentialRemoved],
                                            _mateIndex2Index[potentialAdded]);
                                if (prevSet != -1 &&
                                        _foeIndex2Index[potentialRemoved] != -1 &&
                                        _foeIndex2Index[potentialAdded] != -1 &&
                                        _foeWeights != null)
                                    removeGain += _foeWeights[_foeIndex2Index[potentialRemoved]][_foeIndex2Index[potentialAdded]];
                            }

                            // A swap is only possible when the incoming node leaves a set, because
                            // that set is where the removed member goes.
                            float swapGain = 0.0f;
                            if (_allowSwaps && prevSet != -1) {
                                //Calculate the swap gain (score if swapped)
                                swapGain = observers[potentialRemoved].getGain(prevSet);

                                if (_mateIndex2Index[potentialRemoved] != -1 || _foeIndex2Index[potentialRemoved] != -1) {
                                    if (_mateIndex2Index[potentialRemoved] != -1 &&
                                            _mateIndex2Index[potentialAdded] != -1)
                                        swapGain -= getMateWeight(_mateIndex2Index[potentialRemoved],
                                                _mateIndex2Index[potentialAdded]);
                                    if (_foeIndex2Index[potentialRemoved] != -1 &&
                                            _foeIndex2Index[potentialAdded] != -1 &&
                                            _foeWeights != null)
                                        swapGain += _foeWeights[_foeIndex2Index[potentialRemoved]][_foeIndex2Index[potentialAdded]];
                                }
                            }

                            // A swap is preferred whenever it adds positive gain. Either way, the
                            // combined move must beat the current best total.
                            if (_allowSwaps && swapGain > 0) {
                                if ((additionGain + removeGain + swapGain) <= highAffNeiDelta)
                                    continue;

                                if ((removeGain + swapGain > maxKickOrSwapGain)) {
                                    maxKickOrSwapGain = removeGain + swapGain;
                                    kickOrSwapInd = potentialRemoved;
                                    bestIsSwap = true;
                                }
                            } else {
                                if ((additionGain + removeGain) <= highAffNeiDelta)
                                    continue;

                                if ((removeGain > maxKickOrSwapGain)) {
                                    maxKickOrSwapGain = removeGain;
                                    kickOrSwapInd = potentialRemoved;
                                    bestIsSwap = false;
                                }
                            }
                        }
                    }
                    // A full set with no eligible member to kick or swap out cannot take the node.
                    if (kickOrSwapInd == -1)
                        continue;

                    // The total now includes the kick or swap gain, so it competes with plain
                    // additions on equal terms.
                    additionGain += maxKickOrSwapGain;
                }

                if (additionGain > highAffNeiDelta) {
                    // A node leaving a set of more than two members is accepted only if the
                    // remaining set keeps a minimum cut of at least _cutWeightBound. Sets of two
                    // or fewer skip the check. The check runs at most once per candidate node,
                    // because legalRemoval no longer equals 0 afterwards, and a failed check ends
                    // the search over target sets for this node.
                    if (legalRemoval == 0 && _sets[prevSet].size() > 2) {
                        //Check that the previous set keeps its cut weight within the bound without the node
                        _sets[prevSet].remove(_ints[potentialAdded]);
                        _minCutAlg.findMinCutStoyerWagner(_sets[prevSet]);
                        _sets[prevSet].add(_ints[potentialAdded]);

                        if (_minCutAlg.getLastMin() < _cutWeightBound) {
                            legalRemoval = 2;
                            break;
                        } else {
                            legalRemoval = 1;
                        }
                    }

                    highAffNeiInd = potentialAdded;
                    highAffNeiDelta = additionGain;
                    highAffNeiSet = target;
                    highAffKickInd = -1;
                    highAffSwapInd = -1;
                    highAffKickDelta = 0.0f;
                    highAffSwapDelta = 0.0f;

                    if (bestIsSwap && kickOrSwapInd != -1) {
                        highAffSwapInd = kickOrSwapInd;
                        highAffSwapDelta = maxKickOrSwapGain;
                    } else if (kickOrSwapInd != -1) {
                        highAffKickInd = kickOrSwapInd;
                        highAffKickDelta = maxKickOrSwapGain;
                    }
                }
            }
        }
    }

    /**
     * This method calculates the member with the highest gain from removal.
     * Members that are articulation points, members that are essential to the
     * minimum cut and members whose removal would violate the minimum size
     * requirement are ignored
     */
    protected void calculateLowestAffinityMember() {
        if (_printInfo) {
            System.out.println("Checking removal moves...");
        }
        lowAffMemberInd = -1;
        lowAffMemberSet = -1;
        lowAffMemberDelta = 0.0f;

        // The search keeps the single member with the highest positive removal gain over all sets.
        for (int k = 0; k < observers.length; k++) {
            if (_in[k] == -1)
                continue;
            //Only consider nodes that are mates or foes
            if (_mateIndex2Index[k] == -1 && _foeIndex2Index[k] == -1)
                continue;
            //Check the articulation point criteria
            if ((_arts[_in[k]] != null && _arts[_in[k]].contains(_ints[k])))
                continue;

            //Check the minimum size requirement
            if (!checkMinimumSizeForRemoval(k))
                continue;

            float gain = observers[k].getGain(_in[k]);
            // Members essential to the minimum cut are never removed. Gain must be strictly
            // positive, because the delta starts at 0.
            if (gain > lowAffMemberDelta && !observers[k].isMinCutEssential()) {
                lowAffMemberInd = k;
                lowAffMemberDelta = gain;
                lowAffMemberSet = _in[k];
            }
        }
    }

    /**
     * This method calculates the best merge possible at the given iteration
     * by the merge score, considering only merges that respect the maximum size
     * and the cut weight bound
     */
    protected void calculateBestMergeMove() {
        if (_printInfo) {
            System.out.println("Checking merge moves...");
        }
        bestMergeScore = 0.0f;
        bestMergeGroup1 = -1;
        bestMergeGroup2 = -1;

        // Each unordered pair of sets is examined once. A pair is skipped if the merged size
        // exceeds _maxSize or its cut weight is undefined or below the bound.
        for (int i = 0; i < mergeObservers.length; i++) {
            for (int j = i + 1; j < mergeObservers.length; j++) {
                if (mergeObservers[j][i] == null)
                    continue;
                if (Double.isNaN(mergeObservers[i][j].getCutWeight()))
                    continue;
                if (_sets[i].size() + _sets[j].size() > _maxSize)
                    continue;
                if (mergeObservers[i][j].getCutWeight() < _cutWeightBound)
                    continue;

                float score = mergeObservers[i][j].getMergeScore();
                if (score > bestMergeScore) {
                    bestMergeScore = score;
                    bestMergeGroup1 = i;
                    bestMergeGroup2 = j;
                }
            }
        }
    }
}
