package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Collection;
import java.util.HashSet;

public class GreedyMultipleSubsetExpander extends AbstractMultipleSubsetsExpander
{		
	/* For the controlling class */
	protected boolean _requireConnectivity = true;
	
	/* Iterative algo parameters */
	protected float highAffNeiDelta = 0;
	protected int highAffNeiInd = -1, highAffNeiSet = -1, highAffKickInd = -1;
	protected float highAffKickDelta = 0, highAffSwapDelta = 0;
	protected int highAffSwapInd = -1;
	protected float lowAffMemberDelta = 0;
	protected int lowAffMemberInd = -1, lowAffMemberSet = -1;
	
	/* Best merge data */
	protected float bestMergeScore = Float.NaN;
	protected int bestMergeGroup1 = -1, bestMergeGroup2 = -1;
	
	protected GreedyType _method = GreedyType.AVERAGE_GREEDY;
	
	protected HashSet<Interactor> _bannedKicks = new HashSet<Interactor>();
	
	/**
	 * The constructor that takes the basic network and the clusters
	 * 
	 * @param im the affinity map to pick interactions from
	 * @param ids the interactors to use (affinities below for them should be provided!!!!).
	 * Should be set beforehand so that proteins could be reused (no reindexing)
	 * @param mateIndex2Index the mapping of interactor indices to mate weight indices
	 * @param foeIndex2Index the mapping of interactor indices to foe weight indices
	 * @param mateWeights the matrix of mate affinities 
	 * @param foeWeights the matrix of foe affinities 
	 * @param minSize the minimum size of a cluster
	 * @param minEffective the minimum effective size of a cluster
	 * @param maxSize the maximum size of cluster
	 * @param method which greedy method to use
	 * @param requireConnectivity whether addition moves require connectivity 
	 */
	public GreedyMultipleSubsetExpander(InteractionMap im, Collection<String> ids,
			int[] mateIndex2Index, int[] foeIndex2Index, float[][] mateWeights, float[][] foeWeights,
			int minSize, int minEffective, int maxSize, GreedyType method,
			boolean requireConnectivity)
	{			
		super(im, ids, mateIndex2Index, foeIndex2Index, mateWeights, foeWeights, minSize, minEffective, maxSize);
		_method = method;
		_requireConnectivity = requireConnectivity;
	}

	/**
	 * Tries one move per call in the order add, remove, merge; a later kind is tried only if no
	 * earlier kind was accepted. Returns true once a move is taken, including an add whose kick or
	 * swap was refused and rolled back.
	 */
	@Override
	protected boolean iterate(int iterNumber)
	{
		boolean banProblem = false;
		
		// First of all scan for negative - clever removals / swaps
		if (_useDifferentialFoeFlags.doCancellation()) {
			// The score change from flipping foe flags is added to curSum so later acceptance
			// tests compare against the updated sum.
			double updateDiff = updateFoeFlags();			
			curSum += updateDiff;
		}

		// Use additions
		if (_allowAdditions) {
			calculateHighestAffinityNei();
			if (acceptAddMove()) {
				// Read before the add, since the add changes _in for this node. -1 means it was in
				// no set.
				int prevSet = _in[highAffNeiInd];
				// Only the node's own part of the gain is credited here. The kick or swap part is
				// credited when that node is moved. At most one of the two deltas is nonzero.
				fireNodeAdded(highAffNeiInd, highAffNeiSet, highAffNeiDelta - highAffKickDelta - highAffSwapDelta);				
				if (highAffSwapInd != -1) {					
					boolean legalSwap = _arts[highAffNeiSet] == null || (!_arts[highAffNeiSet].contains(_ints[highAffSwapInd])); // check articulation constraints
					// Perform the swap
					if (requiresAPs()) {
						// This will affect only if we previously were removed, see the method
						legalSwap &= observers[highAffSwapInd].isCandidate(prevSet);
					}
					if (legalSwap) {
						legalSwap = checkRemovalLegalMissingValues(highAffSwapInd);
					}
					if (legalSwap) {
						if (_printInfo) System.out.println("Swapping " + _ints[highAffSwapInd].getSymbol() + " with " + _ints[highAffNeiInd].getSymbol());
						// The swapped-out member goes into the set the added node left.
						fireNodeAdded(highAffSwapInd, prevSet, highAffSwapDelta);
						removed--;
						added--;
						swapped++;
					}
					else {
						if (_printInfo) System.out.println("Prohibited swapping out of " + _ints[highAffSwapInd].getSymbol());
						// The refusal is undone by returning the added node to prevSet, or
						// removing it if it had none, with the negated gain. The banned member is
						// not offered for kicks or swaps again until a removal or merge clears the
						// list.
						_bannedKicks.add(_ints[highAffSwapInd]);
						if (prevSet==-1)
							fireNodeRemoved(highAffNeiInd, -(highAffNeiDelta - highAffSwapDelta));
						else
							fireNodeAdded(highAffNeiInd, prevSet, -(highAffNeiDelta - highAffSwapDelta));
						prohibited++;
						banProblem = true;
					}
				}
				else if (highAffKickInd != -1) {
					boolean legalKick = _arts[highAffNeiSet] == null || (!_arts[highAffNeiSet].contains(_ints[highAffKickInd])); // check articulation constraints
					// Perform the kick
					if (legalKick) {
						legalKick = checkRemovalLegalMissingValues(highAffKickInd);
					}
					if (legalKick) {
						if (_printInfo) System.out.println("Kicking out " + _ints[highAffKickInd].getSymbol());
						fireNodeRemoved(highAffKickInd, highAffKickDelta);	
						removed--;
						kicked++;
					}
					else {
						if (_printInfo) System.out.println("Prohibited kicking out of " + _ints[highAffKickInd].getSymbol());
						_bannedKicks.add(_ints[highAffKickInd]);
						if (prevSet==-1)
							fireNodeRemoved(highAffNeiInd, -(highAffNeiDelta - highAffKickDelta));
						else
							fireNodeAdded(highAffNeiInd, prevSet, -(highAffNeiDelta - highAffKickDelta));
						prohibited++;
						banProblem = true;
					}
				}
				return true;
			}
		}
		// Use removals
		if (_allowRemovals) {
			// THRESHOLD_GREEDY never removes, because acceptRemoveMove always rejects it. No
			// search is run.
			if (_method.equals(GreedyType.THRESHOLD_GREEDY))
				lowAffMemberDelta = -1;
			else
				calculateLowestAffinityMember();

			if (acceptRemoveMove()){
				fireNodeRemoved(lowAffMemberInd, lowAffMemberDelta);
				// The set contents changed, so earlier refusals may no longer hold.
				_bannedKicks.clear();
				return true;
			}
		}
		// Use merges
		if (_allowMerges) {
			calculateBestMergeMove();
			if (acceptMergeMove()){
				fireSetMerge(bestMergeGroup1, bestMergeGroup2, bestMergeScore);
				_bannedKicks.clear();
				return true;
			}
		}
		return false;
	}
	

	
	@Override
	protected void doFinalThings() {
		// First of all scan for negative - clever removals / swaps
		if (_useDifferentialFoeFlags.doCancellation()) {
			double updateDiff = updateFoeFlags();			
			curSum += updateDiff;
		}
		
	}
	
	/**
	 * Updates the FoE flags expected by the differential FoE policy,
	 * used only in that policies!
	 * 
	 * @return the score that is gained (or rather lost) with this update (yes, it may be a loss)
	 */
	protected double updateFoeFlags() {
		// Only pairs whose flag flips add to the sum. For example, sumF=3 and sumN=1 with flag 0
		// sets the flag and adds 2.
		double outSum = 0;
		int flipped = 0;
		int up = 0, down = 0;
		for (int i=0;i<_sets.length;i++) {
			// Empty or null sets take no part, so their flags are left as they are.
			if (_sets[i] == null || _sets[i].isEmpty()) continue;
			for (int j=i+1;j<_sets.length;j++) {
				if (_sets[j] == null || _sets[j].isEmpty()) continue;
				// Get the sums, maybe this is a good candidate
				float sumF = setObservers[i].getFoeScore(j);
				float sumN = setObservers[i].getNonScore(j);
				boolean pass = false;
				switch (_useDifferentialFoeFlags) {					
					case NO_CANCELLATION: { 
						pass = false; break;
					}
					case POSITIVITY_CANCELLATION: {
						pass = sumF > sumN;
						break;
					}
					case RANDOM_THRESHOLDS: { 
						pass = sumF > sumN && (_pairSigEval.computePValue(_sets[i], _sets[j]) < _pairSigThres);
						break;
					}
				}
				float delta = 0;
				if (pass && _foeFlags[i][j] == 0) {
					// Both entries are written so the matrix stays symmetric.
					_foeFlags[j][i] = _foeFlags[i][j] = 1;
					delta = sumF - sumN;
					flipped++;
				}
				else if (!pass && _foeFlags[i][j] == 1) {
					_foeFlags[j][i] = _foeFlags[i][j] = 0;
					delta = sumN - sumF;
					flipped++;
				}
				/* Should never happen */
				if (_useDifferentialFoeFlags == FoeFlagPolicy.POSITIVITY_CANCELLATION && delta < 0) {
					throw new IllegalStateException("Negative delta when the positivity cancellation is used!");					
				}
				outSum += delta;
				// up and down count every non-empty pair after the update, not only the flipped
				// ones.
				if (_foeFlags[i][j] == 1) up++;
				else down++;
			}
		}
		
		if (_printInfo) {
			if (flipped > 0) {			
				System.out.println("Flipped " + flipped + " flags! Score increased by: " + outSum + "; now up:" + up + " down:" + down +
						"; criteroin " +_useDifferentialFoeFlags.toString());
			}
		}
		
		return outSum;
	}
	
	@Override
	protected boolean requiresOptimization() {
		return !_method.equals(GreedyType.NO_GREEDY);
	}
	
	@Override
	protected boolean requiresAPs() {
		if (_requireConnectivity)
			if ((_method.equals(GreedyType.AVERAGE_GREEDY) || (_method.equals(GreedyType.SUM_GREEDY))))
				return true;
		return false;
	}
	
	@Override
	protected boolean requiresTracing() {
		return false;
	}
	
	/**
	 * Accept the addition move if it qualifies according to the best 
	 * 
	 * @return
	 */
	protected boolean acceptAddMove() {
		if (highAffNeiSet == -1) return false;  // Forbidden moves or no feasible moves at all
		// A full target set can only be joined if a kick or swap was chosen for it.
		if (_sets[highAffNeiSet].size() >= _maxSize) {
			if (highAffKickInd == -1 && highAffSwapInd == -1) {
				throw new IllegalStateException("Illegal state in the greedy algorithm");					
			}						
		}
			
		if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
			// The sum after the add, divided by getCross of the size one larger, must beat
			// curBest.
			if ((highAffNeiInd != -1) && (((curSum + highAffNeiDelta) / getCross(curSize+1)) > curBest)) 
				return true;
			else return false;				
		}
		else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
			// Gain per current member must exceed _thres. curSize of 0 gives an infinite or NaN
			// ratio.
			if (highAffNeiDelta / curSize > _thres) 
				return true;
			else return false;				
		}
		else if (_method.equals(GreedyType.SUM_GREEDY)) {
			if (highAffNeiDelta > _thres) 
				return true;
			else return false;				
		}
		throw new IllegalStateException("Shouldn't be here");
	}
	
	/**
	 * Accept the removal move of it qualifies according to the best 
	 * 
	 * @return
	 */
	protected boolean acceptRemoveMove() {
		if (lowAffMemberSet == -1) return false; // forbidden moves or no non-articulation points
		// With _maintainMinimum, a set at or below _minSize keeps its members.
		if (_maintainMinimum && _sets[lowAffMemberSet].size() <= _minSize) return false;
			
		if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
			if ((lowAffMemberInd != -1) && (((curSum + lowAffMemberDelta) / getCross(curSize-1)) > curBest)) 
				return true;
			else return false;				
		} 
		else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
			return false;
		}
		else if (_method.equals(GreedyType.SUM_GREEDY)) {						
			if (lowAffMemberDelta > _thres) 
				return true;
			else return false;				
		}
		throw new IllegalStateException("Shouldn't be here");
	}
	
	/** 
	 * Accepts the merge move
	 * 
	 * @return
	 */
	protected boolean acceptMergeMove() {		
		// Strictly above _thres. The search only records scores above 0.
		if (bestMergeScore > _thres) 
			return true;
		else return false;				
	}

	@Override
	protected float getScore() {
		return getScore(curSum, curSize);
	}
	
	/**
	 * Computes the score of the given sum and count according to the greedy method
	 * 
	 * @return
	 */
	@Override
	protected float getScore(double sum, int count)	{
		if (_method.equals(GreedyType.SUM_GREEDY))
			return (float) sum;
		// NO_GREEDY falls through to NaN. A count of 0 gives an infinite or NaN average.
		if (_method.equals(GreedyType.AVERAGE_GREEDY))
			return (float) sum/count;
		else if (_method.equals(GreedyType.THRESHOLD_GREEDY))
			return (float) sum/count;
		return Float.NaN;
	}
	
	/**
	 * Calculates the highest affinity neighbour to pick up
	 * 
	 */
	protected void calculateHighestAffinityNei() {
		if (_printInfo) System.out.println("Checking addition moves...");		
		// The best starts at 0, so only strictly positive gains are recorded. On a tie the earlier
		// candidate is kept.
		highAffNeiInd = -1; highAffNeiSet = -1; highAffNeiDelta = 0;
		highAffKickInd = -1; highAffKickDelta = 0;
		
		for (int potentialAdded=0;potentialAdded<observers.length;potentialAdded++)	{
			// Removal constraints apply only to nodes that are already in a set
			if (_in[potentialAdded] != -1) {
				if (_arts[_in[potentialAdded]]!=null && _arts[_in[potentialAdded]].contains(_ints[potentialAdded]))
					continue; // Can't remove this guy
				if (!checkMinimumSizeForRemoval(potentialAdded)) continue; // consistency of the minimum set size constraint
				if (_missingValues != null && !checkRemovalLegalMissingValues(potentialAdded)) continue;
			}
			if (_mateIndex2Index[potentialAdded] != -1 || _foeIndex2Index[potentialAdded] != -1) { // Ignore the total adiaphorous guys of the net
				for (int target = 0; target < _sets.length; target++) {
					if (_sets[target] == null || observers[potentialAdded].isIn() == target) continue;
					if (requiresAPs() && !observers[potentialAdded].isCandidate(target)) continue;
					float additionGain = observers[potentialAdded].getGain(target);
					// Pruning is done on the plain gain, before any kick or swap gain is added.
					if (additionGain < highAffNeiDelta) continue; // This is 'plain' greedy, adding in the most beneficial set [in case of tie pick first one]
					int kickOrSwapInd = -1; float maxKickOrSwapGain = -Float.MAX_VALUE;
					boolean bestIsSwap = false;
					
					if (_sets[target].size() >= _maxSize) {
						// Adding to a full set needs a negative gain. A gain of 0 or more is
						// skipped, and nothing is kicked for it.
						if (additionGain < 0) continue; // Otherwise won't change the set at all
						if (_allowKicks || _allowSwaps) {
							for (Interactor n : _sets[target]) {
								if (_bannedKicks.contains(n)) continue; // not to re-generate lots of no-no attempts
								if (_arts[target]!=null && _arts[target].contains(n))
									continue; // Can't remove this guy
								int potentialRemoved = n.getIndex();
								float removeGain = observers[potentialRemoved].getGain(target);															

								if (_mateIndex2Index[potentialRemoved] != -1 || _foeIndex2Index[potentialRemoved] != -1) { // ignore the adiaphorous stuff
									if (_mateIndex2Index[potentialRemoved] != -1 && _mateIndex2Index[potentialAdded] != -1) {																		
										// The removed member loses its pairing with the new node,
										// so their mate weight comes off the kick gain.
										removeGain -= getMateWeight(_mateIndex2Index[potentialRemoved], _mateIndex2Index[potentialAdded]);
									}

									// Foe weights count only when the added node leaves another
									// set. The flag for that set pair decides whether nonWeights
									// or foeWeights apply.
									if (_in[potentialAdded] != -1 && // Don't use FoE weights when adding by kicking something not from the same set!! 
											_foeIndex2Index[potentialRemoved] != -1 && _foeIndex2Index[potentialAdded] != -1 && _foeWeights != null) {
										if (_useDifferentialFoeFlags.doCancellation() && 
												_foeFlags[_in[potentialAdded]][target]==0)
											removeGain += _nonWeights[_foeIndex2Index[potentialRemoved]][_foeIndex2Index[potentialAdded]];
										else
											removeGain += _foeWeights[_foeIndex2Index[potentialRemoved]][_foeIndex2Index[potentialAdded]];
									}
								}
								
								float swapGain = 0;
								if (_allowSwaps && _in[potentialAdded]!=-1) { // Pick up a neighbour from involved clusters
									// A swap moves the removed member into the added node's old
									// set, so its gain is for that set.
									swapGain = observers[potentialRemoved].getGain(_in[potentialAdded]);								
									if (_mateIndex2Index[potentialRemoved] != -1 || _foeIndex2Index[potentialRemoved] != -1) { // ignore the adiaphorous stuff
										if (_mateIndex2Index[potentialRemoved] != -1 && _mateIndex2Index[potentialAdded] != -1) {																					
											swapGain -= getMateWeight(_mateIndex2Index[potentialRemoved], _mateIndex2Index[potentialAdded]);
										}
										if (_in[potentialAdded] != -1 &&
												_foeIndex2Index[potentialRemoved] != -1 && _foeIndex2Index[potentialAdded] != -1 && _foeWeights != null) {
											if (_useDifferentialFoeFlags.doCancellation() && 
													_foeFlags[_in[potentialAdded]][target]==0)
												swapGain += _nonWeights[_foeIndex2Index[potentialRemoved]][_foeIndex2Index[potentialAdded]];
											else
												swapGain += _foeWeights[_foeIndex2Index[potentialRemoved]][_foeIndex2Index[potentialAdded]];
										}
									}									
								}
								
								// A swap is preferred only when moving the member gains more than
								// 0. Otherwise the member is simply kicked.
								if (_allowSwaps && swapGain > 0) {
									// See if we get a better swapment...
									if ((additionGain + removeGain + swapGain) > highAffNeiDelta &&
											(removeGain + swapGain) > maxKickOrSwapGain) {
										maxKickOrSwapGain = removeGain + swapGain;
										kickOrSwapInd = potentialRemoved;
										bestIsSwap = true;
									}
								}
								else {
									if ((additionGain + removeGain) > highAffNeiDelta && 
											removeGain > maxKickOrSwapGain) {
										maxKickOrSwapGain = removeGain;
										kickOrSwapInd = potentialRemoved;
										bestIsSwap = false;
									}
								}
							}//for							
						}
						if (kickOrSwapInd == -1) continue; // Cant kick off no one!						
						// The best kick or swap gain is folded in, so the comparison below uses
						// the combined gain.
						additionGain += maxKickOrSwapGain; // Picked by an assumption...
					}

					// If we have the highest affinity neighbour, update dynamic structures
					if (additionGain > highAffNeiDelta && 
							checkAdditionLegalMissingValues(potentialAdded, target)) {
						highAffNeiInd = potentialAdded; 
						highAffNeiDelta = additionGain;
						highAffNeiSet = target;
						// The kick and swap fields are reset so at most one of them describes the
						// chosen move.
						highAffKickInd = -1; // FIXME: However, should we compare this one with the best simple add move??
						highAffSwapInd = -1;
						highAffKickDelta = 0; highAffSwapDelta = 0;
						if (bestIsSwap && kickOrSwapInd != -1) {
							highAffSwapInd = kickOrSwapInd;
							highAffSwapDelta = maxKickOrSwapGain;
						}
						else if (kickOrSwapInd != -1) {
							highAffKickInd = kickOrSwapInd;
							highAffKickDelta = maxKickOrSwapGain;
						}
					}
				}//for				
			}
		}
	}
	
	/**
	 * Calculates the membership with lowest affinity for removal due Greedy algo
	 * 
	 */
	protected void calculateLowestAffinityMember() {
		if (_printInfo) System.out.println("Checking removal moves...");				
		lowAffMemberInd = -1; lowAffMemberSet = -1; lowAffMemberDelta = 0;
		for (int k=0; k<observers.length; k++) {
			// Only assigned members with weights, and not articulation points of their set, are
			// considered.
			if (_in[k] != -1 && (_mateIndex2Index[k] != -1 || _foeIndex2Index[k] != -1) &&
					(_arts[_in[k]]==null || (!_arts[_in[k]].contains(_ints[k]))) && // May change among iterations
					checkMinimumSizeForRemoval(k)) {
				float gain = observers[k].getGain(_in[k]);
				// Picks the largest strictly positive removal gain, despite the method name.
				if (gain > lowAffMemberDelta && checkRemovalLegalMissingValues(k)) { //  consistency of the missing values constraint
					lowAffMemberInd = k; lowAffMemberDelta = gain; lowAffMemberSet = _in[k];
				}
			}				
		}
	}
	
	/**
	 * Calculates the  best set to merge with another cluster
	 * 
	 */
	protected void calculateBestMergeMove() {
		if (_printInfo) System.out.println("Checking merge moves...");		
		bestMergeScore = 0; bestMergeGroup1 = -1; bestMergeGroup2 = -1;
		for (int i=0;i<mergeObservers.length;i++) {
			for (int j=i+1;j<mergeObservers.length;j++) {
				// Pairs are skipped when the [j][i] observer is null. The [i][j] observer is then
				// assumed present.
				if (mergeObservers[j][i] == null) continue;
				if (!mergeObservers[i][j].isFeasible()) continue;
				// A merge that would exceed _maxSize is never taken.
				if (_sets[i].size() + _sets[j].size() > _maxSize) continue;
				float score = mergeObservers[i][j].getMergeScore();
				if (score > bestMergeScore && checkMergeLegalMissingValues(i, j)) {
					bestMergeScore = score;
					bestMergeGroup1 = i; bestMergeGroup2 = j;
				}
			}
		}
	}

}
