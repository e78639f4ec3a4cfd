/*
 * Greedily builds clusters over the indices of a similarity matrix, then refines them by moving
 * single nodes. Each node has a ScoreObserver summing its similarity to the cluster being built;
 * nodes join while their score reaches _t times the cluster size, and members leave while their
 * score is below it. Finished scores are stored per cluster, and the moving phase shifts nodes to
 * the cluster with the highest average score.
 */
package edu.mitetix.compbio.graph.cast;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class CastClustering {

	private float _t;
	private ScoreObserver[] _observers;
	private SimilarityMatrix _simMat;
	/**
	 * Cluster index per node, or -1 while unassigned; the candidate and member searches key on it.
	 */
	private int[] _in;
	private int[] _setSizes = null; // Fast access memory for the cluster size
	private int _maxMoveIters = 10000; // Maximal number of moving iterations
														// of
														// the calculation
	// ProgressManager:
	private ProgressManager _progMan = new ProgressManager();

	/**
	 * Constructor:
	 * 
	 * @param t
	 *            The CAST algorithm threshold.
	 */
	public CastClustering(float t) {
		_t = t;
	}

	/**
	 * Allow setting the new progress manager
	 * 
	 * @param progMan
	 */
	public void setProgressManager(ProgressManager progMan) {
		_progMan = progMan;
	}

	/**
	 * Do the clustering!
	 * 
	 * @param simMat
	 *            The similarity matrix.
	 * @return A cluster per container cell.
	 */
	public AbstractList<Collection<Object>> cluster(SimilarityMatrix simMat) {
		AbstractList<Collection<Object>> outList = new ArrayList<Collection<Object>>();
		_simMat = simMat;
		_observers = new ScoreObserver[simMat.size()];
		_in = new int[simMat.size()];
		Arrays.fill(_in, -1);
		// Create the score observers:
		for (int k = 0; k < simMat.size(); k++) {
			_observers[k] = new ScoreObserver(k);
		}
		// Nodes still unplaced; with 10 nodes and 4 left, progress reads 0.6.
		int unassigned = _simMat.size();
		int clustID = 0;
		while (unassigned > 0) {
			_progMan.setProgress(((float) (_simMat.size() - unassigned))
					/ _simMat.size());
			HashSet<Object> curSet = new HashSet<Object>();
			resetScores();
			int bestAdd = getBestScoreCandidate(clustID);
			// Dummy:
			int added = 1;
			int removed = 1;
			// Both counters start at 1 so a pass always runs; building ends when a full
			// add-then-remove pass changes nothing.
			while (added > 0 || removed > 0) {
				added = 0;
				removed = 0;
				// Adding:
				while (bestAdd != -1
						&& _observers[bestAdd].getScore() >= _t
								* curSet.size()) {
					// On the empty set the bound is 0, so the lowest free index joins first, since
					// all scores are zero. For example, with _t = 0.5 and two members,
					// similarities of 0.6 and 0.5 sum to 1.1 >= 1.0, so the candidate joins.
					curSet.add(_simMat.getObject(bestAdd));
					// Clearing the flag excludes the node from candidate searches; the +1 counts
					// its own membership, and every observer then adds its similarity to the new
					// member.
					_observers[bestAdd].setUsed(false);
					_observers[bestAdd].incScore();
					for (int k = 0; k < _observers.length; k++) {
						_observers[k].incScore(bestAdd);
					}
					_in[bestAdd] = clustID;
					bestAdd = getBestScoreCandidate(clustID);
					added++;
				}
				// Removing:
				int bestRemove = getWorstScoreMember(clustID);
				while (curSet.size() > 1
						&& bestRemove != -1
						&& _observers[bestRemove].getScore() < _t
								* curSet.size()) {
					// At least one member always stays; a dropped node is flagged available again,
					// so a later add step may take it back.
					curSet.remove(_simMat.getObject(bestRemove));
					_observers[bestRemove].setUsed(true);
					_observers[bestRemove].decScore();
					for (int k = 0; k < _observers.length; k++) {
						_observers[k].decScore(bestRemove);
					}
					_in[bestRemove] = -1;
					bestRemove = getWorstScoreMember(clustID);
					removed++;
				}
			}
			// The cluster is complete:
			for (int k = 0; k < _observers.length; k++) {
				// Each observer keeps one total per finished cluster; storeScore grows its array
				// so the moving phase can index every clustID.
				_observers[k].storeScore(clustID);
			}
			outList.add(curSet);
			unassigned -= curSet.size();
			clustID++;
		}
		// The moving iterations:
		// Init the set sizes array:
		_setSizes = new int[outList.size()];
		for (int k = 0; k < _setSizes.length; k++) {
			_setSizes[k] = outList.get(k).size();
		}
		// Start the moving iterations
		System.out.println("Starting moving...");
		int moveIter = 0;
		// Makes at most one move per iteration, then rescans from node 0; it stops when no node
		// prefers another cluster or after _maxMoveIters moves.
		while (moveIter < _maxMoveIters) {
			boolean moveFound = false;
			for (int k = 0; k < _observers.length; k++) {
				int hClust = _observers[k].getHighScoreCluster();
				if (hClust != -1 && hClust != _in[k]) {
					Object node = _simMat.getObject(k);
					// Correct all observers for the change
					for (int j = 0; j < _observers.length; j++) {
						// Shifts node k's similarity from the old cluster's total to the new one
						// in every observer.
						_observers[j].decScore(k, _in[k]);
						_observers[j].incScore(k, hClust);
					}
					// Move the node:
					Collection oldCluster = outList.get(_in[k]);
					oldCluster.remove(node);
					_setSizes[_in[k]]--;
					_in[k] = hClust;
					Collection<Object> newCluster = outList.get(_in[k]);
					_setSizes[_in[k]]++;
					newCluster.add(node);
					moveFound = true;
					// No more moves for this iteration:
					break;
				}
			}
			if (moveFound) {
				moveIter++;
			} else {
				break;
			}
		}
		System.out.println("CAST performed " + moveIter + " moving iterations");
		return outList;
	}

	private void resetScores() {
		// Set all scores to zero:
		for (int k = 0; k < _observers.length; k++) {
			_observers[k].resetScore();
		}
	}

	/**
	 * Returns the highest-scoring free node, with ties going to the lowest index, or -1 if no node
	 * is free.
	 */
	private int getBestScoreCandidate(int clustID) {
		// Initialize the max:
		float max = Float.NEGATIVE_INFINITY;
		int maxId = -1;
		for (int k = 0; k < _observers.length; k++) {
			if (_observers[k].isUsed() && _in[k] == -1 && 
					_observers[k].getScore() > max) {
				max = _observers[k].getScore();
				maxId = k;
			}
		}
		return maxId;
	}

	/**
	 * Returns the lowest-scoring member of clustID, with ties going to the lowest index, or -1 if
	 * it has no members.
	 */
	private int getWorstScoreMember(int clustID) {
		// Initialize the min:
		float min = Float.POSITIVE_INFINITY;
		int minId = -1;
		for (int k = 0; k < _observers.length; k++) {
			if (_in[k] == clustID && _observers[k].getScore() < min) {
				min = _observers[k].getScore();
				minId = k;
			}
		}
		return minId;
	}

	private class ScoreObserver {
		private boolean _used = false;
		private int _nodeId = 0;
		private float _score = (float) 0.0;
		private float[] _scores;

		public ScoreObserver(int nodeId) {
			_scores = new float[10];
			_nodeId = nodeId;
			_used = true;
		}

		public void resetScore() {
			_score = (float) 0.0;
		}

		public float getScore() {
			return _score;
		}

		public void incScore() {
			_score += (float) 1.0;
		}

		public void incScore(int newNode) {
			_score += _simMat.getSimilarity(_nodeId, newNode);
		}

		public void incScore(int node, int cluster) {
			_scores[cluster] += _simMat.getSimilarity(_nodeId, node);
		}

		public void decScore() {
			_score -= (float) 1.0;
		}

		public void decScore(int newNode) {
			_score -= _simMat.getSimilarity(_nodeId, newNode);
		}

		public void decScore(int node, int cluster) {
			_scores[cluster] -= _simMat.getSimilarity(_nodeId, node);
		}

		public boolean isUsed() {
			return _used;
		}

		public void setUsed(boolean flag) {
			_used = flag;
		}

		public void storeScore(int cluster) {
			while (cluster >= _scores.length) {
				float[] old = _scores;
				_scores = new float[_scores.length * 2];
				for (int k = 0; k < old.length; k++) {
					_scores[k] = old[k];
				}
			}
			_scores[cluster] = _score;
		}

		public float getScore(int cluster) {
			return _scores[cluster];
		}

		/**
		 * The average for each non-empty cluster is _scores[k]/_setSizes[k]; for example, 3.0 over
		 * 4 members is 0.75. Only averages above 0 count, so -1 means no average is positive.
		 */
		public int getHighScoreCluster() {
			// Initialize the max:
			float max = (float) 0.0;
			int maxVal = -1;
			for (int k = 0; k < _setSizes.length; k++) {
				if (_setSizes[k] > 0) {
					float score = _scores[k] / _setSizes[k];
					if (score > max) {
						max = score;
						maxVal = k;
					}
				}
			}
			return maxVal;
		}
	}
}
