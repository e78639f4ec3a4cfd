/*
 * Grows or shrinks a node set by one move per iterate call, using the gain each observer reports.
 * A removal of a member that is not an articulation point is tried before an addition of a
 * candidate neighbour. The GreedyType chooses the acceptance rules and the score, and iterate
 * returns false once neither move qualifies.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;

import java.util.Collection;

public class GreedyExpander extends AbstractSubsetExpander {

	protected float highAffNeiValue = 0;
	protected int highAffNeiInd = -1;
	
	protected float lowAffMemberValue = 0;
	protected int lowAffMemberInd = -1;
	
	protected GreedyType _method = GreedyType.AVERAGE_GREEDY; 
	
	
	public GreedyExpander(InteractionMap im,float[][] sims,int minSize,GreedyType method) {
		super(im,sims,minSize);
		_method = method;
	}

	/**
	 * Make a single move
	 * @return True if a move was made, false if no more moves are available
	 */
	@Override
	protected boolean iterate(int iterNumber)  {
		//Find the best available move, either addition or removal of a member
		calculateHighestAffinityNei();

		// Removal is only weighed above the minimum size and never for THRESHOLD_GREEDY.
		// Articulation points are recomputed for the current set, so a removal cannot disconnect
		// it.
		if (curSize > _minSize && _method != GreedyType.THRESHOLD_GREEDY) {
			//Find non articulation member with the lowest affinity
			_ap.setActive(_set);
			calculateLowestAffinityMember(_ap.calculate());
		}else {//No removal considered
			// These sentinels reject removal in every mode: the index check fails for
			// AVERAGE_GREEDY, -1 > 0 fails for SUM_GREEDY, and THRESHOLD_GREEDY never removes.
			lowAffMemberValue = -1;
			lowAffMemberInd = -1;
		}
		
		//Apply the move if possible 
		if (acceptRemoveMove()) {
			fireNodeRemoved(lowAffMemberInd,lowAffMemberValue);
			return true;
		}else if (acceptAddMove()) {
			fireNodeAdded(highAffNeiInd,highAffNeiValue);
			return true;
		}else {
			return false;
		}
	}


	@Override
	protected boolean requiresOptimization() {
		return !_method.equals(GreedyType.NO_GREEDY);
	}
	
	@Override
	protected boolean requiresAPs() {
		if (_method.equals(GreedyType.AVERAGE_GREEDY) || _method.equals(GreedyType.SUM_GREEDY)) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	protected boolean requiresTracing() {
		return false;
	}     

	protected boolean acceptAddMove() {
		if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
			//Accept if average is better
			if (highAffNeiInd != -1 && (curSum + highAffNeiValue)/getCross(curSize + 1) > curBest) {
				return true;
			}else {
				return false;
			}
		}else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
				// Average gain per current member must exceed _thres; for example, gain 3 with 4
				// members gives 0.75.
				if (highAffNeiValue/curSize > _thres) {
					return true;
				}else {
					return false;
				}
		}else if (_method.equals(GreedyType.SUM_GREEDY)) {
				if (highAffNeiValue > 0) {
					return true;
				}else {
					return false;
				}
		}else {
			throw new IllegalStateException("Shouldn't be here");
		}
	}
	
	protected boolean acceptRemoveMove() {
		if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
			//Accept if average is better
			if (lowAffMemberInd != -1 && (curSum + lowAffMemberValue)/getCross(curSize - 1) > curBest) {
				return true;
			}else {
				return false;
			}
		}else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
				return false;
		}else if (_method.equals(GreedyType.SUM_GREEDY)) {
				if (lowAffMemberValue > 0) {
					return true;
				}else {
					return false;
				}
		}else {
			throw new IllegalStateException("Shouldn't be here");
		}
	}
	

	@Override
	protected float getScore() {
		if (_method.equals(GreedyType.SUM_GREEDY)) {
			return curSum;
		}else if (_method.equals(GreedyType.AVERAGE_GREEDY)) {
			// With curSize 0, float division yields NaN or infinity rather than throwing.
			return curSum/curSize;
		}else if (_method.equals(GreedyType.THRESHOLD_GREEDY)) {
			return curSum/curSize;
		}else {
			return Float.NaN;
		}
	}
	
	
	protected void calculateHighestAffinityNei() {
		//Find best candidate for addition: linear running time
		highAffNeiInd = -1;
		highAffNeiValue = 0.0f;
		for (int k = 0; k < observers.length; k++) {
			// This skips members and non-candidates, so only candidates outside the set are
			// scored.
			if (!(observers[k].isIn() || observers[k].isCandidate()) || observers[k].isIn()) {
				continue;
			}
			float gain = observers[k].getGain();
			// Starting from 0 means only strictly positive gains are picked; otherwise the index
			// stays -1.
			if (gain > highAffNeiValue) {
				highAffNeiInd = k;
				highAffNeiValue = gain;
			}			
		}
	}

	
	protected void calculateLowestAffinityMember(Collection articulation) {
		//Find worst member to remove: linear running time
		lowAffMemberInd = -1;
		lowAffMemberValue = 0.0f;
		for (int k = 0; k < observers.length; k++) {
			// Articulation points are skipped so that removing the chosen member keeps the set
			// connected.
			if (articulation.contains(_ints[k])) {
				continue;
			}
			if (!observers[k].isIn()) {
				continue;//Not a member
			}
			float gain = observers[k].getGain();
			if (observers[k].isIn() && gain > lowAffMemberValue) {
				lowAffMemberInd = k;
				lowAffMemberValue = gain;
			}
		}
	}
	
}
