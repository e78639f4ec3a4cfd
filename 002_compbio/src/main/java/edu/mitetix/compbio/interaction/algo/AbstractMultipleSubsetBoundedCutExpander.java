/*
 * Grows and reshapes several disjoint node sets of an interaction graph by local search. The
 * search keeps a running objective: mate weights between nodes in the same set, plus foe weights
 * between nodes in different sets. optimize copies the seeds and gives each node to at most one
 * set. It then builds one InteractorObserver per node, one SetObserver per set and, when merges
 * are allowed, one MergeObserver per pair of sets. Each observer caches partial sums, so a
 * subclass's iterate step can read the gain of an addition, removal, move or merge without
 * rescanning. The subclass applies each chosen step through fireNodeAdded, fireNodeRemoved or
 * fireSetMerge, which update the membership arrays, the running sum and every observer in a fixed
 * order.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.algo.MinCut;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the search step, the score and three switches: whether to optimize at all,
 * whether articulation points and cut weights are kept, and whether best sets are tracked during
 * the search. The inner observers read the outer arrays directly, so they are only meaningful
 * after optimize has built them.
 */
public abstract class AbstractMultipleSubsetBoundedCutExpander {
	protected boolean _printInfo = false;

	/**
	 * Rows and columns are mate indexes taken from _mateIndex2Index, not node indexes.
	 */
	protected float[][] _mateWeights = null;
	/**
	 * May be null; getFoeWeight then treats every foe weight as 0.
	 */
	protected float[][] _foeWeights = null;

	/**
	 * Maps a node index to its row in the weight matrix, or -1 when the node has no row; a node
	 * with no mate row and no foe row is ignored by all score updates.
	 */
	protected int[] _mateIndex2Index = null;
	protected int[] _foeIndex2Index = null;

	protected InteractionMap _im = null;

	/**
	 * Node by index, filled by initObservers.
	 */
	protected Interactor[] _ints;
	/**
	 * Set number of each node by index, or -1 when the node is in no set.
	 */
	protected int[] _in;
	protected InteractorObserver[] observers;
	protected InteractorObserver[][] neiObservers;
	protected MergeObserver[][] mergeObservers;
	protected SetObserver[] setObservers;

	/**
	 * Number of nodes currently placed in some set.
	 */
	protected int curSize;

	protected float curBest;

	/**
	 * Kept up to date by adding the caller's delta in each fire method; calculateSum recomputes it
	 * from scratch.
	 */
	protected double curSum; //Up to numerics

	// Statistics:
	protected int added;
	protected int moved;
	protected int kicked;
	protected int swapped;
	protected int removed;
	protected int merged;
	protected int prohibited;

	// The sets of the algorithms are kept here:
	protected HashSet<Interactor>[] _sets;
	// The best sets:
	protected HashSet<Interactor>[] _bestSets = null;

	protected int _bestSize;

	/**
	 * Floor used by checkMinimumSizeForRemoval: a set at or below this size gives up no node.
	 */
	protected int _minSize = 3;

	/**
	 * Floor on the count of members with a mate row, applied in checkMinimumSizeForRemoval.
	 */
	protected int _minEffective = 4;

	protected int _maxSize = 100;

	/**
	 * Articulation points of each set, recomputed whenever that set changes.
	 */
	protected Collection<Interactor>[] _arts = null;

	protected ArticulationPoints[] _aps = null;

	protected MinCut _minCutAlg = null;

	protected boolean _allowAdditions = true;
	protected boolean _allowRemovals = true;
	protected boolean _allowMerges = true;
	protected boolean _allowKicks = true;
	protected boolean _allowSwaps = true;

	/**
	 * Identifiers that doClean never removes; when null, cleanNonContributing does nothing.
	 */
	protected Collection<String> _weightedIds = null;

	protected int iter = 1;

	protected int _printedIterGap = 10;

	// For debugging purposes:
	protected boolean _checkAll = false;

	/**
	 * When set, the gain methods return negative infinity if the relevant score is negative.
	 */
	protected boolean _requirePositivity = false;

	protected Collection<String> _bannedFromCleaning = new HashSet<String>();

	protected Map<Interaction, Double> _edgeWeights = null;

	/**
	 * isMinCutEssential and doClean compare min cuts against this with <, so a NaN bound makes
	 * both comparisons false.
	 */
	protected double _cutWeightBound = Double.NaN;

	public AbstractMultipleSubsetBoundedCutExpander(InteractionMap im,
			Collection<String> weightedIds, int[] matesIndex2index, int[] foesIndex2index,
			float[][] mateWeights, float[][] foeWeights,
			int minSize, int minEffective, int maxSize,
			Map<Interaction, Double> edgeWeights, double cutWeightBound) {
		_im = im;
		_weightedIds = weightedIds;

		_mateWeights = mateWeights;
		_foeWeights = foeWeights;

		_mateIndex2Index = matesIndex2index;
		_foeIndex2Index = foesIndex2index;

		_minSize = minSize;
		_minEffective = minEffective;
		_maxSize = maxSize;

		_edgeWeights = edgeWeights;

		// The min-cut helper is built once and reused by isMinCutEssential and doClean.
		_minCutAlg = new MinCut(_im, _edgeWeights);

		_cutWeightBound = cutWeightBound;
	}

	public void setRequirePositivity(boolean flag) {
		_requirePositivity = flag;
	}

	public void setBannedFromCleaning(Collection<String> ids) {
		_bannedFromCleaning = ids;
	}

	public void setMode(boolean allowAdd, boolean allowRemove,
			boolean allowMerge, boolean allowKicks, boolean allowSwaps) {
		_allowAdditions = allowAdd;
		_allowRemovals = allowRemove;
		_allowMerges = allowMerge;
		_allowKicks = allowKicks;
		_allowSwaps = allowSwaps;
	}

	public void setCheckAll(boolean flag) {
		// Consistency checks are noisy to debug, so enabling them also turns on progress printing.
		_checkAll = flag;
		_printInfo = true;
	}

	/**
	 * Indexes are mate rows, not node indexes; callers translate through _mateIndex2Index first.
	 */
	float getMateWeight(int i, int j) {
		return _mateWeights[i][j];
	}

	float getFoeWeight(int i, int j) {
		if (_foeWeights == null) {
			return 0;
		}
		return _foeWeights[i][j];
	}

	/**
	 * Returns NaN until optimize has created the set observers.
	 */
	public double getMinCutWeight(int set) {
		if (setObservers == null) {
			return Double.NaN;
		}
		return setObservers[set].getMinCutWeight();
	}

	/**
	 * Returns null if the progress manager reports cancellation, and the seed copies as they are
	 * if requiresOptimization is false. Otherwise it loops until iterate returns false or maxIters
	 * is reached, and returns _bestSets. With articulation points on, a failed step triggers one
	 * cleaning pass and one retry of the same iteration.
	 */
	public Set<Interactor>[] optimize(Set<Interactor>[] seeds, int maxIters, ProgressManager progMan) {
		// First, index:
		_in = new int[_im.sizeInteractors()];
		_ints = new Interactor[_im.sizeInteractors()];
		observers = new InteractorObserver[_im.sizeInteractors()];
		neiObservers = new InteractorObserver[_im.sizeInteractors()][];
		_sets = new HashSet[seeds.length];

		StringBuffer sbSizes = new StringBuffer();
		for (int k = 0; k < seeds.length; k++) {
			sbSizes.append(String.valueOf(seeds[k].size()));
			sbSizes.append(';');
		}
		progMan.setTitle("Initializing optimizer. Sizes:"+sbSizes.toString());
		// Initialize the sets:
		for (int k = 0; k < seeds.length; k++) {
			_sets[k] = new HashSet<Interactor>(seeds[k]);
		}

		// This return comes before overlap removal, so overlapping seeds come back with their
		// overlap intact.
		if (!requiresOptimization()) {
			return _sets;
		}

		// When seeds overlap, the last seed containing a node wins, as in initObservers.
		for (int k = 1; k < seeds.length; k++) {
			for (int j = 0; j < k; j++) {
				_sets[j].removeAll(seeds[k]);
			}
		}
		// Counted after overlaps are removed, so each node is counted once.
		int initialSize = 0;
		for (int k = 0; k < seeds.length; k++) {
			initialSize += _sets[k].size();
		}

		_aps = new ArticulationPoints[seeds.length];
		_arts = new Collection[seeds.length];

		if (requiresAPs()) {
			initAPs(_sets);
		}

		if (_printInfo) {
			System.out.println("Initalizing interactor observers...");
		}
		// The original seeds are passed, but the last-seed-wins rule in initObservers gives the
		// same membership as the cleaned _sets.
		initObservers(_im.getNodes(), seeds);

		if (_allowMerges) {
			if (_printInfo) {
				System.out.println("Initializing merge observers...");
			}
			initMergeObservers();
		}

		// Set observers read the interactor observers' scores, so they must be built after
		// initObservers.
		initSetObservers();

		System.out.println("Initial size:" + initialSize + " in "
				+ countActiveSets());

		// Recomputed in full once _in is final, and kept incrementally from then on.
		curSum = calculateSum();
		progMan.setTitle("Starting optimization...");
		curSize = initialSize;

		curBest = getScore();

		iter = 0;
		added = removed = kicked = swapped = prohibited = 0;

		if (_checkAll) {
			for (int k = 0; k < observers.length; k++) {
				observers[k].checkInteractorScores();
			}
			if (setObservers!=null) {
				for(int k=0; k<setObservers.length; k++) {
					if (setObservers[k]!=null) {
						setObservers[k].checkSetScores();
					}
				}
			}
		}

		// Each pass runs one subclass step. A false return ends the search, unless articulation
		// points are in use; then a cleaning pass may remove nodes and the same iteration is tried
		// once more.
		while (iter < maxIters) {
			if (iter % _printedIterGap == 0) {
				progMan.setTitle("Iteration " + iter + "; Sum:" + curSum
						+ "; Nodes:" + curSize + "; Sets:"
						+ countActiveSets() + "; Additions:" + added
						+ "; Moves:" + moved+ "; Removals:" + removed
						+ "; Merges:" + merged);
			}
			if (progMan.isCancelled()) {
				return null;
			}
			if (!iterate(iter)) {
				if (!requiresAPs()) {
					break;	
				}
				// else try to clean:
				if (_printInfo) {
					progMan.setTitle("Cleaning...");
				}
				if (!cleanNonContributing()) {
					break;
				}
				// The retry uses the same iteration number, and the loop stops if it also fails.
				if (!iterate(iter)) {
					break;
				}
				// else go on optimizing;
			}
			if (_checkAll) {
				for (int k = 0; k < observers.length; k++) {
					observers[k].checkInteractorScores();
				}
				if (setObservers != null) {
					for(int k=0; k<setObservers.length; k++) {
						if (setObservers[k]!=null) {
							setObservers[k].checkSetScores();
						}
					}
				}
			}
			iter++;
		}

		doFinalThings();

		// Without tracing, the final sets are taken as the best. With tracing, _bestSets holds the
		// snapshots taken in the fire methods.
		if (!requiresTracing()) {
			curBest = getScore();
			_bestSets = _sets;
			_bestSize = curSize;
		}

		System.out.println("Optimization finished after " + iter + " iters "
				+ added + " additions/" + moved + " moves (" + kicked
				+ " kicked, " + swapped + " swapped)"+removed
				+ " removals and " + merged
				+ " merges. Final size:" + _bestSize + " in "
				+ countActiveSets() + " sets. Final score:" + getScore());
		System.out.print("Module sizes:");
		for(int k=0; k<_sets.length; k++) {
			if (_sets[k]!=null) {
				System.out.print(_sets[k].size()+";");
			}
		}
		System.out.println();
		return _bestSets;
	}

	public float getLastScore() {
		return curBest;
	}

	/**
	 * Builds one articulation-point tracker per non-null set, limited to that set's members.
	 */
	protected void initAPs(Collection<Interactor>[] sets) {
		for (int k = 0; k < _aps.length; k++) {
			if (sets[k] != null) {
				_aps[k] = new ArticulationPoints(_im);
				_aps[k].setActive(sets[k]);
				_arts[k] = _aps[k].calculate();
			}
		}
	}

	/**
	 * Works in four passes, and the order matters. _in must be complete before any
	 * InteractorObserver is built, because each constructor sums weights over _in. Cut weights
	 * come next, and the neighbour arrays last, because they point at the finished observers.
	 */
	protected void initObservers(Collection<Interactor> nodes,
			Collection<Interactor>[] seeds) {
		for (Interactor n : nodes) {
			int ind = n.getIndex();
			_in[ind] = -1;
			for (int k = 0; k < seeds.length; k++) {
				if ((seeds[k] != null) && (seeds[k].contains(n))) {
					// The loop runs over every seed, so a later seed overwrites an earlier one for
					// a shared node.
					_in[ind] = k;
				}
			}
			_ints[ind] = n;
		}
		for (int k = 0; k < _ints.length; k++) {
			observers[k] = new InteractorObserver(_ints[k]);
		}
		for (int k = 0; k < _ints.length; k++) {
			observers[k].initCutWeights();
		}
		for (int k = 0; k < neiObservers.length; k++) {
			Set<Interactor> neis = _im.getAdjacentNodes(_ints[k]);
			neiObservers[k] = new InteractorObserver[neis.size()];
			int c = 0;
			for (Interactor nei: neis ) {
				neiObservers[k][c++] = observers[nei.getIndex()];
			}
		}
	}

	protected void initSetObservers() {
		setObservers = new SetObserver[_sets.length];
		for (int i = 0; i < _sets.length; i++) {
			if (_sets[i] != null) {
				setObservers[i] = new SetObserver(i);
			}
		}
	}

	/**
	 * One instance is shared by [i][j] and [j][i], and diagonal entries [i][i] are created as
	 * well.
	 */
	protected void initMergeObservers() {
		mergeObservers = new MergeObserver[_sets.length][_sets.length];
		for (int i = 0; i < _sets.length; i++) {
			if (_sets[i] != null) {
				for (int j = i; j < _sets.length; j++) {
					if (_sets[j] != null) {
						mergeObservers[i][j] = mergeObservers[j][i] = new MergeObserver(
								i, j);
					}
				}
			}
		}

	}

	/**
	 * Handles both an addition (the node was in no set) and a move (prevSet is not -1). delta is
	 * the caller's score change and is trusted as is. _in is updated first so observers see the
	 * new membership. Set observers run after _sets and _in change, as SetObserver.nodeMoved
	 * expects.
	 */
	protected void fireNodeAdded(int ind, int set, float delta) {
		Interactor n = _ints[ind];
		int prevSet = _in[ind];
		_in[ind] = set;
		for (int k = 0; k < observers.length; k++) {
			// A node's own scores exclude itself, so it gets meMoved instead of nodeAdded or
			// nodeMoved.
			if (k == ind) {
				continue;
			}
			if (prevSet==-1) {
				observers[k].nodeAdded(n, set);
			} else {
				observers[k].nodeMoved(n, prevSet, set);
			}
		}
		// Only graph neighbours carry edge weight toward this node, so only they update their cut
		// weights.
		for(int k=0; k<neiObservers[ind].length; k++) {
			neiObservers[ind][k].neighborAdded(n, set);
			if (prevSet!=-1) {
				neiObservers[ind][k].neighborRemoved(n, prevSet);
			}
		}
		if (requiresAPs()) {
			_aps[set].activateNode(n);
			_arts[set] = _aps[set].calculate();
			if ((prevSet != -1) && (_aps[prevSet] != null)) {
				_aps[prevSet].deactivateNode(n);
				_arts[prevSet] = _aps[prevSet].calculate();
			}
		}
		if (prevSet == -1) {
			curSize++;
		}
		observers[ind].meMoved(set);

		curSum += delta;
		_sets[set].add(n);
		if (prevSet != -1) {
			_sets[prevSet].remove(n);
		}
		// Only the sets that changed are copied into the best snapshot; the other entries of
		// _bestSets stay as they were.
		if (requiresTracing() && (getScore() > curBest)) {
			curBest = getScore(curSum, curSize);
			_bestSets[set] = new HashSet<Interactor>(_sets[set]);
			if (prevSet != -1) {
				_bestSets[prevSet] = new HashSet<Interactor>(_sets[prevSet]);
			}
		}

		for (int k = 0; k < setObservers.length; k++) {
			if (setObservers[k] != null) {
				if (prevSet!=-1) {
					setObservers[k].nodeMoved(n, prevSet, set);
				} else {
					setObservers[k].nodeAdded(n, set);
				}
			}
		}

		if (_allowMerges) {
			// Pairs involving prevSet lose the node and pairs involving set gain it. The pair of
			// the two sets is skipped in both cases and handled once below by nodeMoved.
			for (int k = 0; k < mergeObservers.length; k++) {
				if ((prevSet!=-1)&&(mergeObservers[prevSet][k] != null)&&(k!=set)) {
					mergeObservers[prevSet][k].nodeRemoved(ind, prevSet);
				}
				if ((mergeObservers[set][k] != null) && (k!=prevSet)) {
					mergeObservers[set][k].nodeAdded(ind, set);
				}
			}
			if ((prevSet!=-1)) {
				mergeObservers[set][prevSet].nodeMoved(ind, prevSet, set);
			}
		}
		if (prevSet!=-1) {
			moved++;
		} else {
			added++;
		}
		if (_printInfo) {
			System.out.println("Iteration:" + iter + " Moved " + n + " to "
					+ set + " from " + prevSet + "; New score: " + getScore()+"; delta:"+delta);
		}
	}

	/**
	 * Precondition: the node is in a set, which is read from _in before _in is cleared. This
	 * mirrors fireNodeAdded: observers first, then the running sum and _sets, then the tracing
	 * snapshot, the set observers and the merge observers.
	 */
	protected void fireNodeRemoved(int ind, float delta) {
		Interactor n = _ints[ind];
		int set = _in[ind];
		_in[ind] = -1;
		for (int k = 0; k < observers.length; k++) {
			if (k == ind) {
				continue;
			}
			observers[k].nodeRemoved(n, set);
		}
		for(int k=0; k<neiObservers[ind].length; k++) {
			neiObservers[ind][k].neighborRemoved(n, set);
		}

		curSize--;

		// meRemoved recomputes the node's cut weight toward its old set using _meIn, so it must
		// run before _meIn is cleared.
		observers[ind].meRemoved();

		if (requiresAPs()) {
			_aps[set].deactivateNode(n);
			_arts[set] = _aps[set].calculate();
		}
		curSum += delta;
		_sets[set].remove(n);
		float score = getScore(curSum, curSize);
		if (requiresTracing()&&(score > curBest)) {
			curBest = getScore(curSum, curSize);
			_bestSets[set] = new HashSet<Interactor>(_sets[set]);
		}
		
		for(int k=0; k<setObservers.length; k++) {
			if (setObservers[k]!=null) {
				setObservers[k].nodeRemoved(n, set);
			}
		}
		
		if (_allowMerges) {
			for(int k=0; k<mergeObservers.length; k++) {
				if (mergeObservers[set][k] != null) {
					mergeObservers[set][k].nodeRemoved(ind, set);
				}
			}
		}

		removed++;
		if (_printInfo) {
			System.out.println("Iteration:" + iter + " Removed " + n + " from "
					+ set + "; New score:" + getScore());
		}
	}

	/**
	 * @param set1
	 * @param set2
	 * @param delta
	 *            The score change of the merge
	 */
	protected void fireSetMerge(int set1, int set2, float delta) {
		_sets[set1].addAll(_sets[set2]);
		// The loop walks set2's members before the set is nulled, so each moved node gets set1 in
		// _in and in its observer.
		for (Interactor n : _sets[set2]) {
			_in[n.getIndex()] = set1;
			observers[n.getIndex()].setSet(set1);
		}
		// Nulling set2 before rescoring makes initInteractorScore mark set2 with negative
		// infinity, which the check routines skip.
		_sets[set2] = null;
		if (requiresAPs()) {
			_aps[set1].setActive(_sets[set1]);
			_arts[set1] = _aps[set1].calculate();
			_aps[set2] = null;
			_arts[set2] = null;
		}
		for (int k = 0; k < observers.length; k++) {
			observers[k].initInteractorScore(set1);
			observers[k].initInteractorScore(set2);
			observers[k].initCutWeight(set1);
			observers[k].initCutWeight(set2);
		}

		curSum += delta;

		setObservers[set2] = null;
		setObservers[set1].initSetScores();
		// Other sets only need their totals toward set2 added to their totals toward set1; no
		// rescan is needed.
		for (int k = 0; k < setObservers.length; k++) {
			if ((setObservers[k]!=null) && (k!=set1) && (k!=set2)) {
				setObservers[k].moveSetScores(set1, set2);
			}
		}
		
		// Observers pairing with set1 rebuild their cut weights, and the row and column of set2
		// are cleared.
		for (int j = 0; j < mergeObservers.length; j++) {
			if (mergeObservers[j][set1]!=null) {
				mergeObservers[j][set1].mergedSet(set1, set2);
			}
			mergeObservers[j][set2] = mergeObservers[set2][j] = null;
		}
		merged++;
		if (_printInfo) {
			System.out.println("Iteration:" + iter + " Merged sets " + set1
					+ " and " + set2);
		}
	}

	/**
	 * For one set (_group), holds the total mate and foe weight between that set and every other
	 * set. Each entry is the sum, over the other set's members with a row, of that member's score
	 * toward _group. The entry for _group itself stays 0.
	 */
	public class SetObserver {
		protected int _group = -1;

		protected float[] _myMateScores = null;
		protected float[] _myFoeScores = null;

		protected Set<Interactor> _cut = null;
		protected double _cutWeight = 0;

		public SetObserver(int group) {
			_group = group;
			_myMateScores = new float[_sets.length];
			_myFoeScores = new float[_sets.length];
			initSetScores();
			initTree();
		}

		/**
		 * Empty here; it runs after each full rescoring, so an override can rebuild any derived
		 * structure.
		 */
		public void initTree() {
		}

		public Set<Interactor> getMinCut() {
			return _cut;
		}

		public double getMinCutWeight() {
			return _cutWeight;
		}

		public float getMateScore(int set) {
			return _myMateScores[set];
		}

		public float getFoeScore(int set) {
			return _myFoeScores[set];
		}

		/**
		 * Used after a merge. For example, with mate totals 2 for to and 3 for from, the result is
		 * 5 and 0.
		 */
		public void moveSetScores(int to, int from) {
			_myMateScores[to] += _myMateScores[from];
			_myFoeScores[to] += _myFoeScores[from];

			_myMateScores[from] = 0;
			_myFoeScores[from] = 0;
		}

		/**
		 * Unlike InteractorObserver.initInteractorScore, a null set gets 0 here rather than
		 * negative infinity.
		 */
		public void initSetScores(int set) {
			if (_sets[set] == null) {
				_myMateScores[set] = 0;
				_myFoeScores[set] = 0;
				return;
			}
			_myMateScores[set] = 0;
			_myFoeScores[set] = 0;
			if (set!=_group) {
				for (Interactor n : _sets[set]) {
					int otherMateInd = _mateIndex2Index[n.getIndex()];
					if (otherMateInd!=-1) {
						_myMateScores[set]+=observers[n.getIndex()].getMateScore(_group);
					}
					int otherFoeInd = _foeIndex2Index[n.getIndex()];  
					if (otherFoeInd!=-1) {
						_myFoeScores[set]+=observers[n.getIndex()].getFoeScore(_group);
					}
				}
			}
		}

		/**
		 * Full rebuild driven by _in. It relies on the interactor observers' scores toward _group
		 * being current.
		 */
		public void initSetScores() {
			Arrays.fill(_myMateScores, 0);
			Arrays.fill(_myFoeScores, 0);
			for (int k = 0; k < _in.length; k++) {
				int mateInd = _mateIndex2Index[k];
				int foeInd = _foeIndex2Index[k];
				if ((_in[k] != -1) && (_in[k] != _group)) {
					if (mateInd != -1) {
						float sM = observers[k].getMateScore(_group);
						_myMateScores[_in[k]] += sM;
					}
					if (foeInd != -1) {
						float sF = observers[k].getFoeScore(_group);
						_myFoeScores[_in[k]] += sF;
					}
				}
			}
		}

		/**
		 * Recomputes the totals from the raw weights over every pair of own member and outside
		 * member. It throws if a total differs by more than 0.01 (mate) or 0.1 (foe), and skips
		 * entries marked negative infinity.
		 */
		public void checkSetScores() {
			float[] tempMScores = new float[_sets.length];
			float[] tempFScores = new float[_sets.length];
			for (Interactor n1: _sets[_group]) {
				int mateInd1 = _mateIndex2Index[n1.getIndex()];
				int foeInd1 = _foeIndex2Index[n1.getIndex()];
				if ((mateInd1==-1)&&(foeInd1==-1)) {
					continue;
				}
				for(int k=0; k<_in.length; k++) {
					int mateInd2 = _mateIndex2Index[k];
					int foeInd2 = _foeIndex2Index[k];
					if ((_in[k] != -1) && (_in[k] != _group)) {
						if ((mateInd1!=-1)&&(mateInd2!=-1)) {
							float sM = getMateWeight(mateInd1, mateInd2);
							tempMScores[_in[k]] += sM;
						}
						if ((foeInd1!=-1)&&(foeInd2!=-1)) {
							float sF = getFoeWeight(foeInd1, foeInd2);
							float sN = Float.NaN;
							tempFScores[_in[k]] += sF;
						}
					}
				}
			}
			for(int k=0; k<tempMScores.length; k++) {
				if ((_myMateScores[k]!=Float.NEGATIVE_INFINITY)&&(Math.abs(tempMScores[k]-_myMateScores[k])>0.01)) {
					throw new IllegalStateException("Iteration "+iter+":"+"The SetObserver "+_group+" mate score is bogus: "+_myMateScores[k]+" instead of "+tempMScores[k]+" for set "+k);
				}
				if ((_myFoeScores[k]!=Float.NEGATIVE_INFINITY)&&(Math.abs(tempFScores[k]-_myFoeScores[k])>0.1)) {
					throw new IllegalStateException("Iteration "+iter+":"+"The SetObserver "+_group+"foe score is bogus: "+_myFoeScores[k]+" instead of "+tempFScores[k]);
				}
			}
		}

		/**
		 * A node entering _group changes every outside node's score toward _group, so the whole
		 * table is rebuilt. A node entering another set just adds its own score toward _group.
		 */
		public void nodeAdded(Interactor nei, int set) {
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if ((neiMateInd==-1)&&(neiFoeInd==-1)) {
				return;
			}
			if (set == _group) {
				initSetScores();
				initTree();
			} else {
				if (neiMateInd!=-1) {
					_myMateScores[set]+=observers[nei.getIndex()].getMateScore(_group);
				}
				if (neiFoeInd!=-1) {
					_myFoeScores[set]+=observers[nei.getIndex()].getFoeScore(_group);
				}
			}
			if (_checkAll) {
				checkSetScores();
			}
		}

		/**
		 * When neither endpoint is _group, the node's score toward _group is shifted from the old
		 * set's total to the new one.
		 */
		public void nodeMoved(Interactor nei, int from, int to) {
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if ((neiMateInd==-1)&&(neiFoeInd==-1)) {
				return;
			}
			// The observer class has to call this function after the member has been added to the new set:
			if ((from==_group) || (to==_group)) {
				initSetScores();
				initTree();
			} else {
				if (neiMateInd != -1) {
					float sM = observers[nei.getIndex()].getMateScore(_group);
					_myMateScores[from]-=sM;
					_myMateScores[to]+=sM;
				}
				if (neiFoeInd != -1) {
					float sF = observers[nei.getIndex()].getFoeScore(_group);
					_myFoeScores[from]-=sF;
					_myFoeScores[to]+=sF;
				}
			}
		}

		/**
		 * Mirror of nodeAdded: leaving _group forces a rebuild, and leaving another set subtracts
		 * the node's score toward _group.
		 */
		public void nodeRemoved(Interactor nei, int set) {
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if ((neiMateInd==-1)&&(neiFoeInd==-1)) {
				return;
			}
			if (set == _group) {
				initSetScores();
				initTree();
			} else {
				if (neiMateInd!=-1) {
					_myMateScores[set]-=observers[nei.getIndex()].getMateScore(_group);
				}
				if (neiFoeInd!=-1) {
					_myFoeScores[set]-=observers[nei.getIndex()].getFoeScore(_group);
				}
			}
			if (_checkAll) {
				checkSetScores();
			}
		}
	}

	/**
	 * Scores merging two sets. The cut weight is the total edge weight from the first group to the
	 * second: NaN when there is no edge, and 0 when articulation points are off.
	 */
	protected class MergeObserver {
		protected int _group1 = -1;
		protected int _group2 = -1;

		protected double _cutWeight = Double.NaN;

		public MergeObserver(int group1, int group2) {
			_group1 = group1;
			_group2 = group2;
			initCutWeight();
		}

		/**
		 * Merging turns cross-set foe pairs into same-set pairs and adds the mate pairs, so the
		 * gain is mate total minus foe total. For example, 4 and 1 give 3. With positivity on, any
		 * member with a mate row and a negative mate score toward the other group gives negative
		 * infinity.
		 */
		public float getMergeScore() {
			float outScore = setObservers[_group1].getMateScore(_group2);
			if (_requirePositivity) {
				for(Interactor n: _sets[_group1]) {
					if ((_mateIndex2Index[n.getIndex()]!=-1)&&(observers[n.getIndex()].getMateScore(_group2)<0)) {
						return Float.NEGATIVE_INFINITY;
					} 
				}
				return outScore-setObservers[_group1].getFoeScore(_group2);
			} else {
				return outScore-setObservers[_group1].getFoeScore(_group2);
			}
		}
		
		public int getFirstGroup() {
			return _group1;
		}

		public int getSecondGroup() {
			return _group2;
		}

		public double getCutWeight() {
			return _cutWeight;
		}

		public void initCutWeight() {
			if (requiresAPs()) {
				_cutWeight = sumCutWeight();
			} else {
				_cutWeight = 0;
			}
		}

		/**
		 * Sums the first group's per-node cut weights toward the second, skipping NaN weights.
		 * The sum is NaN when every weight is NaN.
		 */
		private double sumCutWeight() {
			double sum = Double.NaN;
			for (Interactor n1 : _sets[_group1]) {
				InteractorObserver obs = observers[n1.getIndex()];
				double w = obs.getCutWeight(_group2);
				if (!Double.isNaN(w)) {
					if (Double.isNaN(sum)) {
						sum = 0;
					}
					sum += w;
				}
			}
			return sum;
		}

		/**
		 * Adds the new member's edge weight toward the opposite group. A NaN total starts at 0
		 * first, so edges of 0.5 and 1 on an empty cut give 1.5.
		 */
		public void nodeAdded(int nodeID, int to) {
			if (requiresAPs() && (_group1 == to || _group2 == to)) {
				double w = observers[nodeID].getCutWeight(_group1 == to ? _group2 : _group1);
				if (!Double.isNaN(w)) {
					if (Double.isNaN(_cutWeight)) {
						_cutWeight = 0;
					}
					_cutWeight += w;
				}
			}
		}

		/**
		 * A removal can bring the total back to NaN, which a subtraction cannot express, so the
		 * sum is rebuilt.
		 */
		public void nodeRemoved(int nodeID, int from) {
			if (requiresAPs()) {
				if (_group1 == from) {
					initCutWeight();
				} else if (_group2 == from) {
					initCutWeight();
				}
			}
		}

		/**
		 * Both groups change, so the cut weight is rebuilt in full.
		 */
		public void nodeMoved(int nodeId, int from, int to) {
			if (requiresAPs()) {
				initCutWeight();
			}
		}

		public void mergedSet(int set1, int set2) {
			if (set1 == set2) {
				return;
			}
			// This function is called AFTER the merge has occurred
			if ((_group1 == set1) || (_group2 == set1)) {
				initCutWeight();
			}
		}

		/**
		 * Double.compare treats two NaNs as equal, so an edgeless pair passes; other values must
		 * match exactly.
		 */
		public void checkCutWeight() {
			if (_group1==_group2) {
				return;
			}
			if (!requiresAPs()) {
				return;
			}
			if (Double.compare(sumCutWeight(), _cutWeight) != 0) {
				throw new IllegalStateException("The merge observer has a bogus cut weight");
			}
		}
	}

	public InteractorObserver getObserver(int index) {
		return observers[index];
	}

	public SetObserver getSetObserver(int index) {
		return setObservers[index];
	}

	protected int countActiveSets() {
		int count = 0;
		for (int k = 0; k < _sets.length; k++) {
			if ((_sets[k] != null) && (!_sets[k].isEmpty())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Per-node cache. Entry s of the score arrays is the mate or foe weight between this node and
	 * the members of set s, excluding the node itself. A score array exists only when the node has
	 * a row of that kind. _cutWeight[s] is the node's total edge weight into s, or NaN when it has
	 * no edge there.
	 */
	public class InteractorObserver {
		protected Interactor _node = null;

		protected float[] _myMateScores = null;
		protected float[] _myFoeScores = null;

		protected int _meIn = -1;

		protected double[] _cutWeight = null;

		protected int _mateInd = -1;
		protected int _foeInd = -1;

		/**
		 * Cached result of isMinCutEssential. Any change to the node's own set marks it dirty.
		 */
		protected boolean minCutEssential = false;
		protected boolean minCutEssentialDirty = true;

		public InteractorObserver(Interactor node) {
			_node = node;
			_mateInd = _mateIndex2Index[_node.getIndex()];
			_foeInd = _foeIndex2Index[_node.getIndex()];
			// want to save memory
			if (_mateInd == -1) {

			} else {
				_myMateScores = new float[_sets.length];
			}
			if (_foeInd == -1) {

			} else {
				_myFoeScores = new float[_sets.length];
			}
			if (requiresAPs()) {
				_cutWeight = new double[_sets.length];
			}
			// Reads _in, so every node's membership must be set before construction.
			_meIn = _in[node.getIndex()];
			initInteractorScores();
		}

		public Interactor getNode() {
			return _node;
		}

		/**
		 * Valid only for nodes with a mate row; otherwise the array is null.
		 */
		public float getMateScore(int set) {
			return _myMateScores[set];
		}

		public float getFoeScore(int set) {
			return _myFoeScores[set];
		}

		public void setSet(int set) {
			_meIn = set;
		}

		/**
		 * @param set - the node was added to set, AFTER the addition
		 */
		public void meAdded(int set) {
			setSet(set);
		}

		/**
		 * @param set - the node was moved to set, AFTER the move 
		 */
		public void meMoved(int set) {
			setSet(set);
		}

		public void meRemoved() {
			if (requiresAPs()) {
				initCutWeight(_meIn);
			}
			_meIn = -1;
		}

		/**
		 * A null set is marked negative infinity, which the gain and check code skip. Matching row
		 * indexes are skipped so the node does not count itself.
		 */
		public void initInteractorScore(int set) {
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return;
			}
			if (_sets[set] == null) {
				if (_mateInd != -1) {
					_myMateScores[set] = Float.NEGATIVE_INFINITY;
				}
				if (_foeInd != -1) {
					_myFoeScores[set] = Float.NEGATIVE_INFINITY;
				}
				return;
			}
			if (_mateInd != -1) {
				_myMateScores[set] = 0;
			}
			if (_foeInd != -1) {
				_myFoeScores[set] = 0;
			}
			for (Interactor n : _sets[set]) {
				int otherMateInd = _mateIndex2Index[n.getIndex()];
				int otherFoeInd = _foeIndex2Index[n.getIndex()];
				if ((_mateInd != -1) && (otherMateInd != -1)
						&& (_mateInd != otherMateInd)) {
					_myMateScores[set] += getMateWeight(_mateInd, otherMateInd);
				}
				if ((_foeInd != -1) && (otherFoeInd != -1)
						&& (_foeInd != otherFoeInd)) {
					_myFoeScores[set] += getFoeWeight(_foeInd, otherFoeInd);
				}
			}
		}

		/**
		 * Recomputes the scores from _in and the raw weights, and throws on a NaN weight or on a
		 * gap over 0.1.
		 */
		public void checkInteractorScores() {
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return;
			}
			float[] tempMScores = new float[_sets.length];
			float[] tempFScores = new float[_sets.length];
			for (int k = 0; k < _in.length; k++) {
				if ((_in[k] != -1) && (k != _node.getIndex())) {
					if ((_mateIndex2Index[k] != -1) && (_mateInd != -1)) {
						float sM = getMateWeight(_mateInd, _mateIndex2Index[k]);
						if (Float.isNaN(sM)) {
							throw new IllegalStateException(
									"Illegal similarity - NaN");
						}
						tempMScores[_in[k]] += sM;
					}
					if ((_foeIndex2Index[k] != -1) && (_foeInd != -1)) {
						float sF = getFoeWeight(_foeInd, _foeIndex2Index[k]);
						if (Float.isNaN(sF)) {
							throw new IllegalStateException(
									"Illegal similarity - NaN");
						}
						tempFScores[_in[k]] += sF;
					}
				}
			}
			for (int k = 0; k < tempMScores.length; k++) {

				if ((_mateInd != -1)
						&& (_myMateScores[k] != Float.NEGATIVE_INFINITY)
						&& (Math.abs(tempMScores[k] - _myMateScores[k]) > 0.1)) {
					throw new IllegalStateException("Iteration " + iter + ". "
							+ "The InteractorObserver " + k + " of "
							+ _ints[k].toString() + " mate score is bogus:"
							+ _myMateScores[k] + " instead of "
							+ tempMScores[k] + " for set " + k);
				}

				if ((_foeInd != -1)
						&& (_myFoeScores[k] != Float.NEGATIVE_INFINITY)
						&& (Math.abs(tempFScores[k] - _myFoeScores[k]) > 0.1)) {
					throw new IllegalStateException(
							"Iteration "
									+ iter
									+ ". "
									+ "The InteractorObserver foe score is bogus"
									+ _myFoeScores[k] + " instead of "
									+ tempFScores[k]);
				}

			}
		}

		public void initInteractorScores() {
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return;
			}
			if (_mateInd != -1) {
				Arrays.fill(_myMateScores, 0);
			}
			if (_foeInd != -1) {
				Arrays.fill(_myFoeScores, 0);
			}
			for (int k = 0; k < _in.length; k++) {
				if ((_in[k] != -1) && (k != _node.getIndex())) {
					if ((_mateInd != -1) && (_mateIndex2Index[k] != -1)) {
						float sM = getMateWeight(_mateInd, _mateIndex2Index[k]);
						_myMateScores[_in[k]] += sM;
					}
					if ((_foeInd != -1) && (_foeIndex2Index[k] != -1)) {
						float sF = getFoeWeight(_foeInd, _foeIndex2Index[k]);
						_myFoeScores[_in[k]] += sF;
					}
				}
			}
		}

		/**
		 * Each connecting edge must have an entry in _edgeWeights. Edges to nodes outside every
		 * set are ignored.
		 */
		public void initCutWeights() {
			if (requiresAPs()) {
				Arrays.fill(_cutWeight, Double.NaN);
				for (Interaction e: (Set<Interaction>) _node.getConnectingEdges()) {
					Interactor nei = (Interactor) e.getOtherGraphComponent(_node);
					int neiSet = _in[nei.getIndex()];
					double w = _edgeWeights.get(e).doubleValue();
					if (neiSet != -1) {
						if (Double.isNaN(_cutWeight[neiSet])) {
							_cutWeight[neiSet] = 0;
						}
						_cutWeight[neiSet] += w;
					}
				}
			}
			minCutEssentialDirty=true;
		}

		public void initCutWeight(int set) {
			if (requiresAPs()) {
				_cutWeight[set] = Double.NaN;
				if (_sets[set]!=null) {
					for(Interaction e: (Set<Interaction>) _node.getConnectingEdges()) {
						Interactor nei = (Interactor) e.getOtherGraphComponent(_node);
						int neiSet = _in[nei.getIndex()];
						if (neiSet == set) {
							double w = _edgeWeights.get(e).doubleValue();
							if (Double.isNaN(_cutWeight[neiSet])) {
								_cutWeight[neiSet] = 0;
							}
							_cutWeight[neiSet] += w;
						}
					}
				}
			}
			minCutEssentialDirty = true;
		}

		/**
		 * Marks the min-cut cache dirty when the node's own set gains a member, even if neither
		 * node has weight rows.
		 */
		public void nodeAdded(Interactor nei, int set) {
			if (set == _meIn) {
				minCutEssentialDirty = true;
			}
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return;
			}
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];

			if ((neiMateInd == -1) && (neiFoeInd == -1)) {
				return;
			}
			if ((neiMateInd != -1) && (_mateInd != -1)) {
				_myMateScores[set] += getMateWeight(_mateInd, neiMateInd);
			}
			if ((neiFoeInd != -1) && (_foeInd != -1)) {
				_myFoeScores[set] += getFoeWeight(_foeInd, neiFoeInd);
			}
		}

		public void nodeMoved(Interactor nei, int from, int to) {
			if ((from == _meIn) || (to == _meIn)) {
				minCutEssentialDirty = true;
			}
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return;
			}
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];

			if ((neiMateInd == -1) && (neiFoeInd == -1)) {
				return;
			}
			if ((_mateInd != -1) && (neiMateInd != -1)) {
				float sM = getMateWeight(_mateInd, neiMateInd);
				_myMateScores[from] -= sM;
				_myMateScores[to] += sM;
			}
			if ((_foeInd != -1) && (neiFoeInd != -1)) {
				float sF = getFoeWeight(_foeInd, neiFoeInd);
				_myFoeScores[from] -= sF;
				_myFoeScores[to] += sF;
			}
		}

		/**
		 * The weight-row checks below make an early return for row-less nodes unnecessary.
		 */
		public void nodeRemoved(Interactor nei, int set) {
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			if (set == _meIn) {
				minCutEssentialDirty = true;
			}
			
			if ((_mateInd != -1) && (neiMateInd != -1)) {
				_myMateScores[set] -= getMateWeight(_mateInd, neiMateInd);
			}
			if ((_foeInd != -1) && (neiFoeInd != -1)) {
				_myFoeScores[set] -= getFoeWeight(_foeInd, neiFoeInd);
			}
		}
		
		public void neighborAdded(Interactor nei, int set) {
			if (!requiresAPs()) {
				return;
			}
			
			Interaction e = _im.getInteraction(_node, nei);
			if (e!=null) {
				double w = _edgeWeights.get(e).doubleValue();
				if (Double.isNaN(_cutWeight[set])) {
					_cutWeight[set] = 0;
				}
				_cutWeight[set] += w;
			}
		}
		
		/**
		 * The total may need to go back to NaN, so all cut weights are recomputed.
		 */
		public void neighborRemoved(Interactor nei, int set) {
			if (!requiresAPs()) {
				return;
			}
			initCutWeights();
		}

		/**
		 * Gain of adding this outside node to newSet: its mate total toward newSet plus its foe
		 * totals toward every other live set, since those pairs become cross-set pairs. For
		 * example, mate 2 with foe 1 and 0.5 gives 3.5.
		 */
		public float getAddGain(int newSet) {
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return 0;
			}
			float outScore = 0;
			if (_mateInd != -1) {
				if (_requirePositivity) {
					if (_myMateScores[newSet]<0) {
						return Float.NEGATIVE_INFINITY;
					}
				}
				outScore += _myMateScores[newSet];
			}
			if (_foeInd != -1) {
				for (int k = 0; k < _sets.length; k++) {
					if ((k != newSet) && (_sets[k] != null)) {
						if (_requirePositivity) {
							if (_myFoeScores[k]<0) {
								return Float.NEGATIVE_INFINITY;
							}
						}
						outScore += _myFoeScores[k];
					}
				}
			}
			return outScore;
		}

		/**
		 * Exact negation of the add gain for the node's current set.
		 */
		public float getRemoveGain() {
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return 0;
			}
			float outScore = 0;
			if (_mateInd != -1) {
				outScore -= _myMateScores[_meIn];
			}
			if (_foeInd != -1) {
				for (int k = 0; k < _sets.length; k++) {
					if ((k != _meIn) && (_sets[k] != null)) {
						outScore -= _myFoeScores[k];
					}
				}
			}
			return outScore;
		}

		/**
		 * Mate: loses the total toward the old set and gains the total toward newSet. Foe: pairs
		 * in the old set become cross-set (gain) and pairs in newSet become same-set (loss). For
		 * example, mate 2 old and 3 new, foe 1 old and 0.5 new, give -2+3+1-0.5 = 1.5.
		 */
		public float getMoveGain(int newSet) {
			if ((_mateInd == -1) && (_foeInd == -1)) {
				return 0;
			}
			float outScore = 0;
			if (_mateInd != -1) {
				if (_requirePositivity) {
					if (_myMateScores[newSet]<0) {
						return Float.NEGATIVE_INFINITY;
					}
				}
				outScore -= _myMateScores[_meIn];
				outScore += _myMateScores[newSet];
			} 
			if (_foeInd != -1) {
				if (_requirePositivity) {
					if (_myFoeScores[_meIn]<0) {
						return Float.NEGATIVE_INFINITY;
					}
				}
				outScore += _myFoeScores[_meIn];
				outScore -= _myFoeScores[newSet];
			}
			return outScore;
		}

		/**
		 * Passing the node's own set asks for removal; -1 as the current set means an addition,
		 * and anything else is a move.
		 */
		public float getGain(int side) {
			if (side == _meIn) {
				return getRemoveGain();
			} else if (_meIn == -1) {
				return getAddGain(side);
			} else {
				return getMoveGain(side);
			}
		}

		public double getCutWeight(int set) {
			return _cutWeight[set];
		}

		public int isIn() {
			return _meIn;
		}

		/**
		 * The node is taken out of its set, Stoer–Wagner runs on the rest, and the node is put
		 * back. It is essential when the remaining min cut falls below the bound. Sets of two or
		 * fewer nodes are not tested and count as non-essential. The set must not be iterated
		 * while this runs.
		 */
		public boolean isMinCutEssential() {
			if (!minCutEssentialDirty) {
				return minCutEssential;
			}
			minCutEssential=false;
			minCutEssentialDirty=false;
			if ((_meIn!=-1)&&(_sets[_meIn].size()>2)) {
				_sets[_meIn].remove(_node);
				_minCutAlg.findMinCutStoyerWagner(_sets[_meIn]);
				_sets[_meIn].add(_node);
				if (_minCutAlg.getLastMin()<_cutWeightBound) {
					minCutEssential=true;
				}
			}
			return minCutEssential;
		}
		
		/**
		 * Overrides the cache and clears the dirty flag, so no cut is computed until another
		 * change marks it dirty.
		 */
		public void setMinCutEssential(boolean minCutEssential) {
			this.minCutEssential = minCutEssential;
			this.minCutEssentialDirty=false;
		}
		
		public boolean isMinCutEssentialDirty() {
			return minCutEssentialDirty;
		}
	}

	/**
	 * For example, with _minSize 3 a set of 3 gives up nothing. With size 5 and _minEffective 4, a
	 * mate-row node is kept when 4 members have mate rows. Nodes without a mate row only need the
	 * size test.
	 */
	protected boolean checkMinimumSizeForRemoval(int node) {
		int set = _in[node];
		if (set==-1) {
			return false;
		}
		if (_sets[set].size() <= _minSize) {
			return false;
		} else {
			int eff = 0;
			if (_mateIndex2Index[node]!=-1) {
				for (Interactor n : _sets[set]) {
					if (_mateIndex2Index[n.getIndex()] != -1) {
						eff++;
					}
				}
				if (eff <= _minEffective) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	protected float getCross(int size) {
		// Integer arithmetic before the float conversion; size 4 gives 6.
		return (size * (size - 1)) / 2;
	}

	/**
	 * Visits each unordered pair once (k > j), adding the mate weight for a same-set pair and the
	 * foe weight for a cross-set pair. Nodes in no set contribute nothing.
	 */
	protected double calculateSum() {
		double outSum = 0;
		for (int j = 0; j < _in.length; j++) {
			int mateInd1 = _mateIndex2Index[j];
			int foeInd1 = _foeIndex2Index[j];
			if (_in[j] == -1) {
				continue;
			}
			for (int k = j + 1; k < _in.length; k++) {
				int mateInd2 = _mateIndex2Index[k];
				int foeInd2 = _foeIndex2Index[k];
				if (_in[k] == -1) {

				} else {
					if (_in[k] == _in[j]) {
						if ((mateInd1 == -1) || (mateInd2 == -1)) {

						} else {
							outSum += getMateWeight(mateInd1, mateInd2);
						}
					} else {
						if ((foeInd1 != -1) && (foeInd2 != -1)) {
							outSum += getFoeWeight(foeInd1, foeInd2);
						}
					}
				}
			}
		}
		return outSum;

	}

	/**
	 * Only reports a gap over 0.1 on the error stream; it does not throw.
	 */
	protected void checkSum(String comment) {
		double tempSum = calculateSum();

		if (Math.abs(tempSum - curSum) > 0.1) {
			System.out.flush();
			System.out.println("After " + kicked+" kicks");
			System.out.println("After " + swapped+" swaps");
			System.err.println(comment + " Iteration" + iter
					+ ": The sum has gone bogus. curSum:" + curSum
					+ "; should be:" + tempSum);
		}

	}

	/**
	 * Removes nodes from the given set in place and returns them. Identifiers in ids are never
	 * candidates. A candidate goes if it is not an articulation point and its neighbours show too
	 * little overlap with the target nodes. Passes repeat until one removes nothing.
	 */
	public Set<Interactor> doClean(Set<Interactor> nodes, Set<String> ids, ArticulationPoints aps, float pvalThres) {
		Set<Interactor> targetNodes = _im.getNodes(ids);

		HashSet<Interactor> removed = new HashSet<Interactor>();
		
		// Neighbour sets are taken once from the starting members, so later removals do not shrink
		// them.
		Set[] neiSets = new Set[nodes.size()];
		Interactor[] arr = new Interactor[nodes.size()];
		int count=0;

		for(Interactor n: nodes) {
			if (ids.contains(n.getIdentifier())) {
				continue;
			}
			neiSets[count]=CollectionUtil.getOverlap(_im.getAdjacentNodes(n), nodes);
			
			arr[count]=n;
			count++;
		}
		
		boolean[] deleted=new boolean[neiSets.length];
		Arrays.fill(deleted, false);

		Set<Interactor> art=null; 
		if (aps!=null) {
			art=aps.calculate();
		}
		boolean found=true;
		while (found) {
			found=false;
			for (int k=0; k<count; k++) {
				if (deleted[k]) {
					continue;
				}
				if ((art==null)||(!(art.contains(arr[k])))) {
					boolean deleteNode=false;
					int overlap=CollectionUtil.sizeOverlap(targetNodes, neiSets[k]);
					// Fewer than two target neighbours is dropped without a test. Otherwise the
					// hypergeometric tail from graph size, target count, neighbourhood size and
					// overlap must not exceed the threshold.
					if (overlap<2) {
						deleteNode=true;
					} else {
						double pval=TailProbs.probHyperGeometric(_im.sizeInteractors(), targetNodes.size(), neiSets[k].size(), overlap);
						if (pval>pvalThres) {
							deleteNode=true;
						}
					}
					if (deleteNode) {
						nodes.remove(arr[k]);
						// A removal is undone if the remaining set's min cut falls below the
						// bound; with one node or fewer left, no cut is checked.
						if (nodes.size()>1) {
							_minCutAlg.findMinCutStoyerWagner(nodes);
							if (_minCutAlg.getLastMin()<_cutWeightBound) {
								nodes.add(arr[k]);
								continue;
							}
						}
						deleted[k]=true;
						removed.add(arr[k]);
						if (aps!=null) {
							aps.deactivateNode(arr[k]);  
							art=aps.calculate();
						}
						found=true;
					}
				}
			}
		}
		return removed;
	}

	/**
	 * Returns false when there are no weighted ids or nothing was removed, which ends the search
	 * in optimize. Otherwise every derived structure is rebuilt from the cleaned _sets, with
	 * observers before set observers.
	 */
	protected boolean cleanNonContributing() {
		if (_weightedIds == null) {
			return false;
		}
		new LeafCleanup(_im);
		int cleaned = 0;
		for (int k = 0; k < _sets.length; k++) {
			if (_sets[k] != null) {
				// Banned identifiers are protected in the same way as weighted ones.
				Set<Interactor> cleanedInSet = doClean(_sets[k],
						CollectionUtil.getUnion(_weightedIds, _bannedFromCleaning),
						_aps[k], 0.05f);
				cleaned += cleanedInSet.size();
			}
		}
		if (_printInfo) {
			System.out.println("Finished cleaning. " + cleaned + " removed");
		}
		if (cleaned == 0) {
			return false;
		}
		
		curSize -= cleaned;
		if (requiresAPs()) {
			initAPs(_sets);
		}
		if (_printInfo) {
			System.out.println("Initalizing interactor observers...");
		}
		initObservers(_im.getNodes(), _sets);
		curSum = calculateSum();
		initSetObservers();
		if (_allowMerges) {
			if (_printInfo) {
				System.out.println("Initializing merge observers...");
			}
			initMergeObservers();
		}

		return true;
	}

	/**
	 * Returning false reports that no step was taken; optimize then stops or tries cleaning.
	 */
	protected abstract boolean iterate(int iteration);

	/**
	 * When false, optimize returns the seed copies without searching.
	 */
	protected abstract boolean requiresOptimization();

	/**
	 * Gates articulation points, cut weights, min-cut checks and cleaning.
	 */
	protected abstract boolean requiresAPs();

	/**
	 * When true, the fire methods copy improved sets into _bestSets, which must already exist by
	 * then.
	 */
	protected abstract boolean requiresTracing();

	protected abstract float getScore();

	protected abstract float getScore(double sum, int size);

	/**
	 * Called once after the loop, before the best sets are chosen.
	 */
	protected abstract void doFinalThings();
}
