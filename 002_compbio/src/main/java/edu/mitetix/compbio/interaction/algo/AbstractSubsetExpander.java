/*
 * Grows and shrinks a subset of interactors to raise a score built from the pairwise values in
 * _sims; subclasses choose the moves in iterate and define the score in getScore. optimize builds
 * the per-node state: the membership flags in _in, an InteractorObserver per node, and for each
 * node the observers of its graph neighbours. Each observer tracks the node's summed value to the
 * current members and whether the node touches the subset. Subclasses apply a move through
 * fireNodeAdded or fireNodeRemoved, which keep the flags, observers, articulation points, curSize
 * and curSum in step. With tracing, the subset with the best average pair value is kept in
 * _bestSet.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Basic functionality for maximizing-expansion of subsets of genes in a graph.
 *
 */
public abstract class AbstractSubsetExpander {

    /**
     * Indexed by interactor index on both axes; observers skip NaN entries.
     */
    protected float[][] _sims = null;
    protected InteractionMap _im = null;
    protected Interactor[] _ints;
    protected boolean[] _in;
    protected float _thres = 0;
    protected InteractorObserver[] observers;
    protected InteractorObserver[][] neiObservers;
    /**
     * curSize counts members; curSum is the sum of _sims over member pairs and then moves by the
     * values passed to the fire methods.
     */
    protected int curSize;
    protected float curBest;
    protected float curSum;

    protected int added;
    protected int removed;
    protected HashSet _set;
    protected HashSet _bestSet = null;
    protected int _minSize = 3;
    protected ArticulationPoints _ap = null;

    public AbstractSubsetExpander(InteractionMap im, float[][] sims, int minSize) {
        _im = im;
        _sims = sims;
        _minSize = minSize;

    }

    public void setThreshold(float thres) {
        _thres = thres;
    }

    public float getThreshold() {
        return _thres;
    }

    public Set optimize(Set seed, int maxIters) {
        // Every per-node array is sized by the map's interactor count, indexed by
        // Interactor.getIndex, and rebuilt on each call, so no state carries over from a previous
        // run.
        _in = new boolean[_im.sizeInteractors()];
        _ints = new Interactor[_im.sizeInteractors()];
        observers = new InteractorObserver[_im.sizeInteractors()];
        neiObservers = new InteractorObserver[_im.sizeInteractors()][];
        _set = new HashSet();
        _set.addAll(seed);

        // We dont always expect an optimization.
        if (!requiresOptimization()) {
            // Without optimization the seed comes back as a new, unchanged set.
            return _set;
        }

        if (requiresAPs()) {
            // The articulation point tracker starts with exactly the seed active, and the fire
            // methods keep it in step.
            _ap = new ArticulationPoints(_im);
            _ap.setActive(seed);
        }

        initObservers(_im.getNodes(), seed);

        curSum = 0;
        // Each member pair is summed once as _sims[j][k] with j below k; members 2, 5 and 7 add
        // _sims[2][5], _sims[2][7] and _sims[5][7].
        for (int j = 0; j < _in.length; j++) {
            if (_in[j]) {
                for (int k = j + 1; k < _in.length; k++) {
                    if (_in[k]) {
                        float sim = _sims[j][k];
                        curSum += sim;
                    }
                }
            }
        }
        curSize = seed.size();
        // With tracing, the seed's score is the first best value, so a run that never improves
        // returns a copy of the seed.
        curBest = getScore();
        _bestSet = new HashSet(_set);
        int iter = 1;
        added = 0;
        removed = 0;
        // At most maxIters - 1 rounds run, and the loop stops at the first round in which iterate
        // reports no change.
        for (iter = 1; iter < maxIters; iter++) {

            boolean iterFinished = !iterate(iter);
            if (iterFinished) {
                break;
            }
        }

        if (!requiresTracing()) {
            // Without tracing, the result is the working set as it stands after the last round.
            _bestSet = _set;
        }
        System.out.println("Optimization finished after " + iter + " iters " + added + " additions " + removed + " removals. Final size:" + _bestSet.size());
        return _bestSet;
    }

    /**
     * Operates a single iteration. 
     * @param iteration
     * @return true if any change was done. Breaks  the iterations if returns false. 
     */
    protected abstract boolean iterate(int iteration);

    /**
     * Some expanders don't need optimization of the given set. 
     * @return 
     */
    protected abstract boolean requiresOptimization();
    
    /**
     * Requires "artcultation points" calculation.
     * @return 
     */
    protected abstract boolean requiresAPs();
    
    /**
     * Requires keeping the best solution
     * @return 
     */
    protected abstract boolean requiresTracing();

    /**
     * The current score of the subgraph-in-action.
     * @return 
     */
    protected abstract float getScore();

    /**
     * Initilizing observer classes for  the nodes. 
     * @param nodes
     * @param seed
     */
    protected void initObservers(Collection<Interactor> nodes, Collection<Interactor> seed) {
        // The membership flags and the index table are filled for all nodes before any observer is
        // built, because each InteractorObserver constructor reads _in to set its score and
        // candidacy.
        for (Interactor n : nodes) {
            if (seed.contains(n)) {
                _in[n.getIndex()] = true;
                _set.add(n);
            } else {
                _in[n.getIndex()] = false;
            }

            _ints[n.getIndex()] = n;

        }

        // init individunal observers classes
        for (int k = 0; k < _ints.length; k++) {
            observers[k] = new InteractorObserver(_ints[k]);
        }

        // now, init neighbors
        for (int k = 0; k < neiObservers.length; k++) {
            // neiObservers[k] holds the shared observers of k's graph neighbours, so later
            // notifications need no map lookup.
            Set neis = _im.getAdjacentNodes(_ints[k]);
            neiObservers[k] = new InteractorObserver[neis.size()];
            int c = 0;
            for (Iterator j = neis.iterator(); j.hasNext();) {
                Interactor nei = (Interactor) j.next();
                neiObservers[k][c++] = observers[nei.getIndex()];
            }
        }
    }     
    
  
    protected void fireNodeAdded(int ind, float value) {
        Interactor n = _ints[ind];
        _in[ind] = true;
        // Every other observer adds its value to n to its score, and each graph neighbour of n
        // becomes a candidate because it now touches the subset.
        for (int k = 0; k < observers.length; k++) {
            if (k != ind) {
                observers[k].nodeAdded(n);
            }
        }
        for (int k = 0; k < neiObservers[ind].length; k++) {
            neiObservers[ind][k].neighborAdded(n);
        }
        if (requiresAPs()) {
            _ap.activateNode(n);
        }
        curSize++;
        // n's own observer recomputes its score by a full scan over the members.
        observers[ind].meAdded();
        // value is added as given, so the caller passes the change in the pair sum that this move
        // causes.
        curSum += value;
        _set.add(n);


        // Now, determine if this is the best.
        if (requiresTracing()) {
            // Compares the average value per member pair; for example, curSum 3 over 3 members,
            // which form 3 pairs, gives 1.0.
            if (curSum / getCross(curSize) > curBest) {
                curBest = curSum / getCross(curSize);
                _bestSet = new HashSet(_set);
            }
        }

        added++;
    }

    protected void fireNodeRemoved(int ind, float value) {
        Interactor n = _ints[ind];
        _in[ind] = false;
        for (int k = 0; k < observers.length; k++) {
            if (k != ind) {
                observers[k].nodeRemoved(n);
            }
        }
        for (int k = 0; k < neiObservers[ind].length; k++) {
            // A neighbour rescans its adjacency rather than dropping candidacy, since it may still
            // touch other members.
            neiObservers[ind][k].neighborRemoved(n);
        }
        curSize--;
        observers[ind].meRemoved();
        if (requiresAPs()) {
            _ap.deactivateNode(n);
        }
        // value is added, not subtracted, so for a removal the caller passes the change already
        // signed.
        curSum += value;
        _set.remove(n);
        // Now, determine if this is the best.
        if (requiresTracing()) {
            if (curSum / getCross(curSize) > curBest) {
                curBest = curSum / getCross(curSize);
                _bestSet = new HashSet(_set);
            }
        }
        removed++;
    }
    
     /**
     * A protected class observing events for a given interactor.
     */
    protected class InteractorObserver {

        protected Interactor _node = null;
        /**
         * Sum of _sims from this node to the current members other than itself.
         */
        protected float _score = 0;
        protected boolean _meIn = false;
        /**
         * Set when a graph neighbour is a member; meRemoved also sets it, and meAdded leaves it
         * unchanged.
         */
        protected boolean _isCandidate = false;

        /**
         * The constructor receiving the interactor itself.
         * @param node
         */
        public InteractorObserver(Interactor node) {
            _node = node;
            // Reads _in, so the flags must be filled before the observers are built.
            this._meIn = _in[node.getIndex()];
            initScore();
            if (!this._meIn) {
                // Members start with _isCandidate false.
                initCandidacy();
            }
        }

        /**
         * Loading the current scoring schema. 
         */
        public void meAdded() {
            _meIn = true;
            initScore();
        }

        public void meRemoved() {
            _meIn = false;
            // A node that was just removed is marked as a candidate without checking its
            // neighbours.
            _isCandidate = true;
            initScore();
        }

        /**
         * Initilizes the score according to the observed interactor state
         * (In/Out of the subset)
         */
        public void initScore() {
            _score = 0;
            // A full pass over all indices; nodeAdded and nodeRemoved keep the score current
            // between these rescans.
            for (int k = 0; k < _in.length; k++) {
                if (_in[k] && k != _node.getIndex()) {
                    float s = _sims[_node.getIndex()][k];
                    if (!Float.isNaN(s)) {
                        _score += s;
                    }
                }
            }
        }

        /**
         * Initializes candiateship flag of teh new node.
         */
        protected void initCandidacy() {
            _isCandidate = false;
            for (Iterator i = _im.getAdjacentNodes(_node).iterator(); i.hasNext();) {
                Interactor n = (Interactor) i.next();
                if (_in[n.getIndex()]) {
                    _isCandidate = true;
                    break;
                }
            }
        }

        /**
         * Updates the score regarding a new cahnge in the current network.
         * @param nei
         */
        public void nodeAdded(Interactor nei) {
            // One value is added or removed per event, so the score matches a fresh initScore as
            // long as each event is fired exactly once.
            float s = _sims[_node.getIndex()][nei.getIndex()];
            if (!Float.isNaN(s)) {
                _score += s;
            }
        }

        public void nodeRemoved(Interactor nei) {
            float s = _sims[_node.getIndex()][nei.getIndex()];
            if (!Float.isNaN(s)) {
                _score -= s;
            }
        }

        public void neighborAdded(Interactor nei) {
            _isCandidate = true;
        }

        public void neighborRemoved(Interactor nei) {
            initCandidacy();
        }

        public float getGain() {
            // For an outside node, the gain of adding it is its summed value to the members; for a
            // member, the gain of removing it is the negation. Values 0.2 and 0.5 to two members
            // give +0.7 outside and -0.7 inside.
            if (!_meIn) {
                return _score;
            } else {
                return (-_score);
            }
        }

        public boolean isCandidate() {
            return _isCandidate;
        }

        public boolean isIn() {
            return _meIn;
        }
    }
    
    /**
     * Calculating number of possible pairs.
     * @param size
     * @return 
     */
    float getCross(int size) {
        // size*(size-1) is always even, so the integer division is exact: size 4 gives 6, and
        // sizes 0 and 1 give 0.
        return ((size) * (size - 1)) / 2;
    }
}
