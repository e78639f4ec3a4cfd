/*
 * Runs a greedy local search over several disjoint node sets of an InteractionMap, adding,
 * removing and moving nodes and merging whole sets, while the subclass's iterate picks each step.
 * The objective curSum adds mate weights over pairs inside one set and, over pairs in different
 * sets, foe weights (or non weights when that pair of sets is flagged 0). Cached sums keep each
 * step cheap to price: an InteractorObserver per node holds its summed weights toward every set, a
 * SetObserver per set holds its totals toward every other set, and a MergeObserver per set pair
 * holds a feasibility flag. Membership changes must go through fireNodeAdded, fireNodeRemoved or
 * fireSetMerge, which update _in, _sets, curSum and all observers together; code that edits _sets
 * any other way must rebuild the observers, as cleanNonContributing does.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.finders.significance.PairwiseWeightSignificanceEvalator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply iterate, both getScore variants and the requiresOptimization, requiresAPs,
 * requiresTracing and doFinalThings hooks; optimize calls them in a fixed order.
 */
public abstract class AbstractMultipleSubsetsExpander {
	protected boolean _printInfo = false;
	/**
	 * Indexed by a pair of mate indexes and true where that pair's weight is missing; the legality
	 * checks compare per-node counts of such pairs against _maxMissingValues as a fraction of the
	 * node's set partners.
	 */
	protected boolean _missingValues[][] = null;
	//weights between mated ids, indexed by mated index
	protected float _mateWeights[][] = null;
	//weights between foe ids, indexed by foe index
	protected float _foeWeights[][] = null; //can be null
	protected float _nonWeights[][] = null; //can be null: similarity between differentiation module and everyone else.
	//maps from all ids to mated ids/foe ids
	protected int _mateIndex2Index[] = null;
	protected int _foeIndex2Index[] = null;
	protected InteractionMap _im = null;
	protected Interactor _ints[];
	/**
	 * _in[i] is the set holding node index i, or -1 while it is unassigned; the fire methods keep
	 * it in step with _sets, and observer sums and candidacy are computed from it.
	 */
	protected int _in[];
	protected float _thres = 0;
	protected InteractorObserver observers[];
	/**
	 * neiObservers[i] holds the observers of the nodes adjacent to node i, so candidacy updates
	 * after a step reach only those neighbors.
	 */
	protected InteractorObserver neiObservers[][];
	/**
	 * Symmetric: [i][j] and [j][i] refer to one shared MergeObserver, and fireSetMerge nulls every
	 * entry of an absorbed set.
	 */
	protected MergeObserver [][] mergeObservers;
	protected SetObserver [] setObservers;
	
	/**
	 * Number of assigned nodes across all sets; raised only when an unassigned node is added, not
	 * when one moves.
	 */
	protected int curSize;
	/**
	 * Best score seen while tracing; otherwise optimize sets it to the final score.
	 */
	protected float curBest;
	/**
	 * Running objective, changed only by the delta each fire method receives.
	 */
	protected double  curSum;
	/**
	 * Maps an absorbed set index to the set that absorbed it; fireSetMerge fills it.
	 */
	protected Map<Integer,Integer> _mergeTargets = null;
	
	/**
	 * Counters for progress output; added also counts moves, because fireNodeAdded handles both.
	 */
	protected int added, kicked, swapped, removed, merged, prohibited;
	protected HashSet<Interactor>[] _sets;
	/**
	 * The result of optimize: under tracing it holds per-set copies taken when the score rose,
	 * otherwise optimize points it at _sets at the end.
	 */
	protected HashSet<Interactor>[] _bestSets = null;
	protected int _bestSize;
	protected int _minSize = 3;
	protected int  _minEffective = 4;
	protected int _maxSize = 100;
	protected Collection<Interactor> _arts[] = null;
	protected ArticulationPoints[] _aps = null;
	protected boolean _allowAdditions = true;
	protected boolean _allowRemovals = true;
	protected boolean _allowMerges = true;
	protected boolean _allowKicks = true;
	protected boolean _allowSwaps = true;
	protected Collection<String> _weightedIds = null;	
	
	protected boolean writeReport = false;
	/**
	 * When true, checkMinimumSizeForRemoval blocks removals from sets that are already at the
	 * _minSize or _minEffective bound.
	 */
	protected boolean _maintainMinimum = false;
	
	public void setMaintainMinimum(boolean flag) {
		_maintainMinimum = flag;
	}

	//Policies for cancelling foe weights between pairs of sets:
	//1. No cancellation: foe weights always apply.
	//2. Positivity cancellation: after a merge, foe weights apply if the foe score exceeds the non score.
	//3. Random thresholds: after a merge, foe weights apply if the pairwise significance 
	//   p-value is below the threshold.
	public enum FoeFlagPolicy {NO_CANCELLATION, POSITIVITY_CANCELLATION, RANDOM_THRESHOLDS; 
							   /**
							    * True for the two policies that consult _foeFlags; uses of flags
							    * and non sums elsewhere are guarded by this or by an equal
							    * comparison with NO_CANCELLATION.
							    */
							   public boolean doCancellation() { if(this!=NO_CANCELLATION) return true; return false;} };	
	protected FoeFlagPolicy  _useDifferentialFoeFlags = FoeFlagPolicy.NO_CANCELLATION;
	protected PairwiseWeightSignificanceEvalator _pairSigEval = null;
	protected double _pairSigThres = 0.05;
		
	/**
	 * Allocated only under a cancelling policy and starting all zero, so every pair of sets begins
	 * on non weights; in this class only fireSetMerge changes a flag.
	 */
	protected int [][] _foeFlags = null; //per pair of sets: 1 if foe weights apply, 0 if non weights apply
	protected int iter = 1;
	protected int _printedIterGap = 10;
	protected boolean _checkAll = false;
	
	public void setMissingValues(boolean [][] missingVals, float maxMissingValues) {
		_missingValues = missingVals;
		_maxMissingValues = maxMissingValues;
	}
	/**
	 * Largest allowed fraction of a node's set partners with a missing weight; the default 1 lets
	 * any fraction pass.
	 */
	float _maxMissingValues = 1f;
	
	public AbstractMultipleSubsetsExpander(InteractionMap im,
																 Collection<String> weightedIds,
																 int [] matesIndex2index,
																 int [] foesIndex2index,
																 float [][] mateWeights,
																 float [][] foeWeights,
																 int minSize, int minEffective, int maxSize) {
		
		_im = im; 
		_weightedIds = weightedIds;
		_mateWeights = mateWeights;
		_foeWeights = foeWeights;
		//maps from all ids to mated ids/foe ids
		_mateIndex2Index = matesIndex2index;
		_foeIndex2Index = foesIndex2index;
		_minSize = minSize;
		_minEffective = minEffective;
		_maxSize = maxSize;
		
	}
	
	/**
	 * When set, the add and move gains and getMergeScore return negative infinity as soon as a
	 * summed term they would add is negative, so such a step ranks below any finite gain.
	 */
	public void setRequirePositivity(boolean flag) { _requirePositivity = flag; }
	protected boolean _requirePositivity = false;
	
	public void setCancelNegativeFoeScores(FoeFlagPolicy flag) {
		_useDifferentialFoeFlags = flag;
	}
	
	protected Collection<String> _bannedFromCleaning = new HashSet<String>();
	public void setBannedFromCleaning(Collection<String> ids) {
		_bannedFromCleaning = ids;
	}

	public void setPairwiseSignificanceEvaluator(PairwiseWeightSignificanceEvalator eval, double threshold){
		_pairSigEval = eval;
		_pairSigThres = threshold;
	}
	
	public void setNonWeights(float [][] nonWeights)	{	_nonWeights = nonWeights;	}
	
	public int[][] getFoeFlags() {	return  _foeFlags;	}	

	public void setMode(boolean allowAdd, boolean allowRemove, boolean allowMerge, boolean allowKicks, boolean allowSwaps) {
		_allowAdditions = allowAdd;
		_allowRemovals = allowRemove;
		_allowMerges = allowMerge;
		_allowKicks = allowKicks;
		_allowSwaps = allowSwaps;
	}
	
	public void setThreshold(float thres) 	{		_thres = thres;	}

	public float getThreshold() { return _thres; }
	
	/**
	 * Also turns on _printInfo; optimize then re-derives every node's and set's sums after each
	 * iteration and throws on drift, a scan quadratic in the node count.
	 */
	public void setCheckAll(boolean flag) {
		_checkAll = flag;
		_printInfo = true;
	}
	
	float getMateWeight(int i, int j) { return _mateWeights[i][j];  }
	
	/**
	 * A null foe matrix makes every foe weight 0, so between-set terms vanish from sums and gains.
	 */
	float getFoeWeight(int i, int j) { 
		if(_foeWeights==null) 
			return 0; 
		return _foeWeights[i][j]; 
	}	

	/**
	 * A null non matrix makes every non weight 0, so pairs flagged 0 contribute nothing.
	 */
	float getNonWeight(int i, int j) { 
		if(_nonWeights==null) 
			return 0; 
		return _nonWeights[i][j]; 
	}	
    
	/**
	 * The map value is unboxed, so asking about a set that was never absorbed throws
	 * NullPointerException.
	 */
	public int getMergeTarget(int set) { return _mergeTargets.get(set); }
	
	protected abstract boolean iterate(int iter);
		
	/**
	 * Copies the seeds, builds all cached structures, then calls iterate until it reports no step
	 * or maxIters is reached; a cancelled progMan returns null. Without tracing the returned array
	 * is _sets, where sets absorbed by merges appear as null entries.
	 */
	public Set<Interactor> [] optimize(Set<Interactor> [] seeds, int maxIters, ProgressManager progMan) {		
		// The seed count fixes the number of set slots for the whole run; merges null slots out
		// but add none.
		if(_useDifferentialFoeFlags.doCancellation())
			_foeFlags = new int[seeds.length][seeds.length];

		_mergeTargets = new HashMap<Integer,Integer>();
		_in = new int[_im.sizeInteractors()];
		_ints = new Interactor[_im.sizeInteractors()];
		observers = new InteractorObserver[_im.sizeInteractors()];		
		neiObservers = new InteractorObserver[_im.sizeInteractors()][];
			
		_sets = new HashSet[seeds.length];
		StringBuffer sbSizes = new StringBuffer();
		for(int k=0;k<seeds.length;k++) {
			sbSizes.append(String.valueOf(seeds[k].size()));
			sbSizes.append(';');
		}
		progMan.setTitle("Initializing optimizer. Sizes:"+sbSizes.toString());
		
		// Each set is a fresh copy, so the removals below and later steps leave the caller's seed
		// collections untouched.
		for(int k=0;k<seeds.length;k++) {
			_sets[k] = new HashSet(seeds[k]);
		}
		
		
		
		// Returning here skips overlap resolution, so the copies come back exactly as seeded.
		if(!requiresOptimization())
			return _sets;
		
		// When seeds overlap, the last seed containing a node wins, as in initObservers.
		for(int k=1;k<seeds.length;k++) {
			for(int j=0;j<k;j++) {
				// Example: if three seeds all hold node x, k=1 drops x from set 0 and k=2 drops it
				// from sets 0 and 1, leaving x only in set 2.
				_sets[j].removeAll(seeds[k]);
			}
		}
		int initialSize = 0;
		for(int k=0;k<seeds.length;k++) {
			initialSize += _sets[k].size();
		}
		
		// Both arrays are allocated even without APs, because writeReport and cleanNonContributing
		// index them.
		_aps = new ArticulationPoints[seeds.length];
		_arts = new Collection[seeds.length];
		if(requiresAPs()) { 
			initAPs(_sets);
		}
		
		if(_printInfo) System.out.println("Initalizing interactor observers...");
		// The original seeds are passed, but initObservers also lets the last seed containing a
		// node win, so _in agrees with the resolved _sets.
		initObservers(_im.getNodes(), seeds);
			
		// The fire methods touch setObservers and mergeObservers only under this same flag, so
		// they stay null when merges are off.
		if(_allowMerges) {
			if(_printInfo) System.out.println("Initializing merge observers...");
			initSetObservers();
			initMergeObservers();
		}
		
		
		System.out.println("Initial size:"+initialSize+" in "+countActiveSets());	
	
		// Computed from scratch once; afterwards curSum moves only by the deltas given to the fire
		// methods, and checkSum can compare the two.
		curSum = calculateSum();

		progMan.setTitle("Starting optimization... (Greedy threshold is "+_thres+")");
		curSize = initialSize; 
		// curBest starts at the seeded score, so under tracing only later improvements write
		// _bestSets entries.
		curBest = getScore();
		iter = 0;
		merged = 0;
		added = removed = kicked = swapped = prohibited = 0;			
	
		if(_checkAll) {
			for(int k=0;k<observers.length;k++)
				observers[k].checkInteractorScores();
			if(this.setObservers!=null)
				 for(int k=0;k<setObservers.length;k++) 
					 if(setObservers[k]!=null)
				         setObservers[k].checkSetScores();
		}
		
		while(iter<maxIters) {			
			// Progress goes out every _printedIterGap iterations, with the default 10 at
			// iterations 0, 10, 20 and so on.
			if((iter%_printedIterGap)==0) { 
				progMan.setTitle("Iteration "+iter+"; Sum:"+curSum+"; Nodes:"+curSize+"; " + 
								 "Sets:"+countActiveSets()+"; Additions:"+added+"; "+
							     "Removals:"+removed+"; Merges:"+merged);
			}
			
			if(progMan.isCancelled())
				return null;
			
			
				
			// A false iterate ends the search unless APs are in use; then one cleaning pass and a
			// retry are made, and the loop still ends if nothing was cleaned or the retry also
			// returns false.
			if(!iterate(iter)) {
				if(!requiresAPs())
					break;
				if(_printInfo) progMan.setTitle("Cleaning...");
				if(!cleanNonContributing())
					break;
				if(!iterate(iter))
					break;
			}
			
			// With _checkAll, every node's and set's cached sums and every missing-value fraction
			// are re-derived after each iteration, and any mismatch throws IllegalStateException.
			if(_checkAll) {
				for(int k=0;k<observers.length;k++)
					observers[k].checkInteractorScores();
				if(this.setObservers!=null)
					for(int k=0;k<setObservers.length;k++)
						if(setObservers[k]!=null)
						setObservers[k].checkSetScores();
			    checkMissingValueFractions();
			}

			iter++;
		}
		
		// Runs before the result is chosen, so any change it makes to _sets shows up in the result
		// when tracing is off.
		doFinalThings();
		
		// With tracing, _bestSets and curBest keep what the fire methods recorded at the best
		// score; without it the current sets are the result.
		if(!requiresTracing()) { 
			curBest = getScore();
			_bestSets = _sets;
			_bestSize = curSize;
		}
		System.out.println("Optimization finished after "+iter+" iters "+
     		added+" additions ("+kicked+" kicked, "+swapped+" swapped)"+removed+" removals and "+
                merged+" merges. Final size:"+_bestSize+" in "+countActiveSets()+" sets. Final score:"+getScore());
		System.out.print("Module sizes:");
		for(int k=0;k<_sets.length;k++)
			if(_sets[k]!=null)
			  System.out.print(_sets[k].size()+";");
		System.out.println();
						
		if(writeReport)
			writeReport("greedy.report");
		
		return _bestSets;			
	}
	
	protected abstract boolean requiresOptimization();
	protected abstract boolean requiresAPs();
	protected abstract boolean requiresTracing();
	protected abstract void doFinalThings();
	
	protected abstract float getScore();
	protected abstract float getScore(double sum, int size);	
	
	/**
	 * Writes, for each set with an ArticulationPoints instance, its members, active nodes and
	 * articulation points, then one tab-separated row per node with its index, mate index,
	 * identifier, symbol, set and, when the set has cached points, whether the node is one of
	 * them.
	 */
	protected void writeReport(String filename) {
		System.out.println("Writing report...");
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
			for(int k=0;k<_arts.length;k++) {
				if(_aps[k]!=null) {
					bw.write("Articulation points for "+k+"\n");
					// _arts[k] is recalculated first so the listed points match the active nodes
					// written next.
					_arts[k] = _aps[k].calculate();
					bw.write(_sets[k].size()+" nodes: "+_sets[k].toString()+"\n");				
					Set active = _aps[k].getActiveNodes();
					bw.write(active.size()+" nodes: "+active.toString()+"\n");
					bw.write(_arts[k].size()+" nodes: "+_arts[k].toString()+"\n");
				}
			}
			bw.write("ID \tExpID \tIdentifier \tSymbol \tSet \t isArt \t selfWeight");
			for(int k=0;k<observers.length;k++) {
				bw.write(String.valueOf(k));
				bw.write('\t');
				bw.write(String.valueOf(_mateIndex2Index[k]));
				bw.write('\t');
				InteractorObserver obs = observers[k];
				bw.write(obs._node.getIdentifier());
				bw.write('\t');
				bw.write(obs._node.getSymbol());
				bw.write('\t');
				bw.write(String.valueOf(obs._meIn));
				bw.write('\t');
				if(obs._meIn!=-1) {
					if(_arts[obs._meIn]!=null)
						bw.write(String.valueOf(_arts[obs._meIn].contains(obs._node)));
				}				
				bw.write('\n');				
			}
		}
		catch(IOException exp) {
			exp.printStackTrace();
		}
		
	}
	
	public float getLastScore() {		return curBest;	}
	
	/**
	 * Builds a fresh ArticulationPoints per non-null set, activates that set's nodes and caches
	 * its articulation points in _arts; null slots are skipped.
	 */
	protected void initAPs(Collection<Interactor>[] sets) {
		for(int k=0;k<_aps.length;k++) {
			if(sets[k]!=null) {
				_aps[k] = new ArticulationPoints(_im);
				_aps[k].setActive(sets[k]);
				_arts[k] = _aps[k].calculate();
			}
		}
	}
	
	/**
	 * Three passes are needed: _in and _ints are filled first because each InteractorObserver
	 * constructor reads _in for every node, and neighbor lists are wired last because they point
	 * at observers that must already exist.
	 */
	protected void initObservers(Collection<Interactor> nodes, Collection<Interactor>[] seeds)
	{
		for(Interactor n : nodes) {
			int ind = n.getIndex();
			_in[ind] = -1;
			for(int k=0;k<seeds.length;k++) {
				// A null seed is skipped, which lets cleanNonContributing pass _sets after merges
				// have nulled slots.
				if(seeds[k]!=null && seeds[k].contains(n)) { 
					_in[ind] = k; 
				}				
			}
			_ints[ind] = n;
		}
		
		for(int k=0;k<_ints.length;k++)  {
			observers[k] = new InteractorObserver(_ints[k]);
		}
		
		for(int k=0;k<_ints.length;k++)
			observers[k].initCandidacy();
		
		// Each node's neighbor observers are looked up once here, so the fire methods reach
		// neighbors without querying the map.
		for(int k=0;k<neiObservers.length;k++) {			
			Set<Interactor> neis = _im.getAdjacentNodes(_ints[k]);
			neiObservers[k] = new InteractorObserver[neis.size()];
			int c = 0;
			for(Interactor nei : neis) {
				neiObservers[k][c++] = observers[nei.getIndex()];
			}
		}		
	}
	
	/**
	 * One SetObserver per live set; each constructor sums InteractorObserver scores, so this must
	 * follow initObservers.
	 */
	protected void initSetObservers() {
		setObservers = new SetObserver[_sets.length];
		for(int i=0;i<_sets.length;i++)
			if(_sets[i]!=null) { 
				setObservers[i] = new SetObserver(i);
			}

	}
	
	/**
	 * The loop includes the diagonal j==i, and each off-diagonal object is stored under both
	 * orders, so an update through either index reaches the same state.
	 */
	protected void initMergeObservers() {
		mergeObservers = new MergeObserver[_sets.length][_sets.length];
		for(int i=0;i<_sets.length;i++)
			if(_sets[i]!=null) { 
				for(int j=i;j<_sets.length;j++) 
					if(_sets[j]!=null) 
						mergeObservers[i][j] = mergeObservers[j][i] = new MergeObserver(i,j);
			}
	}
	
	/**
	 * Applies an addition (node unassigned) or a move (node already in another set) to all
	 * bookkeeping. delta is added to curSum unchecked, so it must equal the true change in the
	 * sum, as getGain gives for this node and set.
	 */
	protected void fireNodeAdded(int ind, int set, float delta) 
	{	
		
		Interactor n = _ints[ind];
		int prevSet = _in[ind];		
		// _in is updated before any observer hears of the step, because neighborRemoved rebuilds
		// candidacy from _in and must already see the new set.
		_in[ind] = set;		
		
		// The moved node's own per-set sums do not depend on where it sits, so only the other
		// observers change.
		for(int k=0;k<observers.length;k++) {
			if(k!=ind) { //every other node
				if(prevSet==-1)
					observers[k].nodeAdded(n, set);
				else
				    observers[k].nodeMoved(n, prevSet, set);
			}
		}
		
		// neighborAdded marks the new set; on a move, neighborRemoved then rebuilds all candidacy
		// from _in, which already includes the new set.
		for(int k=0;k<neiObservers[ind].length;k++) {
			neiObservers[ind][k].neighborAdded(n, set);
			if(prevSet!=-1)
				neiObservers[ind][k].neighborRemoved(n, prevSet);
		}
		
		// Uses _aps[set], which initAPs builds for every non-null set when APs are required.
		if(requiresAPs()) {
			_aps[set].activateNode(n);
			_arts[set] = _aps[set].calculate(); //inefficient!			
			if(prevSet!=-1 && _aps[prevSet]!=null) {
				_aps[prevSet].deactivateNode(n);				
				_arts[prevSet] = _aps[prevSet].calculate(); //inefficient!
			}				
		}
		
		// Only an addition grows curSize; a move keeps the count.
		if(prevSet==-1) curSize++;
		
		observers[ind].meMoved(set);			
		curSum += delta;
		_sets[set].add(n);
		if(prevSet!=-1)
			_sets[prevSet].remove(n);
		
		
		// Under tracing, only the sets that changed are copied into _bestSets.
		if(requiresTracing() && getScore()>curBest) { 
			curBest = getScore(curSum, curSize);
			if(prevSet!=-1)
				_bestSets[prevSet] = new HashSet<Interactor>(_sets[prevSet]);
			_bestSets[set] = new HashSet<Interactor>(_sets[set]);
		}		
		
		// Set observers are told after the InteractorObservers because, when the node enters or
		// leaves a set's own group, the SetObserver rebuilds from those node sums.
		if(_allowMerges) {
			for(int k=0;k<setObservers.length;k++) {
				if(setObservers[k]!=null) {
					if(prevSet!=-1)
						setObservers[k].nodeMoved(n, prevSet, set);
					else 
						setObservers[k].nodeAdded(n,set);					
				}
			}		
					
				
			// For a move, the pair (prevSet,set) gets one nodeMoved call instead of a removal and
			// an addition, which is why k==set and k==prevSet are skipped in the loop; the
			// diagonal observers are notified like any other.
			for(int k=0;k<mergeObservers.length;k++) {
				if(prevSet!=-1) {
					if(mergeObservers[prevSet][k]!=null && k!=set)
				          mergeObservers[prevSet][k].nodeRemoved(ind,prevSet);
				}
				   
				if(mergeObservers[set][k]!=null && k!=prevSet) {
					mergeObservers[set][k].nodeAdded(ind,set);
				}
			}
			if(prevSet!=-1)
				mergeObservers[set][prevSet].nodeMoved(ind,prevSet, set);
		}
		
		added++;
		 
		if(_printInfo) System.out.println("Iteration:"+iter+" Moved "+n+" to "+set+" from "+prevSet+"; New score: "+getScore()+"; delta:"+delta);		
	}
	
	/**
	 * Unassigns a node, which must currently be in a set because _in[ind] is used as an index.
	 * delta is added to curSum as given, so it should equal the node's getRemoveGain.
	 */
	protected void fireNodeRemoved(int ind, float delta) 
	{
		Interactor n = _ints[ind];
		int set = _in[ind];
		
		_in[ind] = -1;		
		for(int k=0;k<observers.length;k++) {
			if(k!=ind) { //every other node
			   observers[k].nodeRemoved(n, set);
			}
		}
		
		
		for(int k=0;k<neiObservers[ind].length;k++) {
			neiObservers[ind][k].neighborRemoved(n, set);
		}
		
		
		// curSize drops by one here, mirroring the increase that only additions make in
		// fireNodeAdded.
		curSize--;
		// Runs while the observer still records the old set, which it marks as a candidate under
		// APs before clearing membership.
		observers[ind].meRemoved();
		
		if(requiresAPs()) {
			_aps[set].deactivateNode(n);
			_arts[set] = _aps[set].calculate(); //inefficient			
		}
		
		curSum += delta;
		_sets[set].remove(n);

		// The score uses the already updated curSum and curSize, so a removal that lifts it past
		// curBest snapshots only the changed set.
		float score = getScore(curSum, curSize);
		
		if(requiresTracing() && score>curBest) {
			curBest = getScore(curSum, curSize);
			_bestSets[set] = new HashSet<Interactor>(_sets[set]);
		
		}
		
		if(_allowMerges) {
			for(int k=0;k<setObservers.length;k++) {
				if(setObservers[k]!=null)
					setObservers[k].nodeRemoved(n,set);
			}
			// Every merge observer in the old set's row, the diagonal included, rechecks
			// feasibility.
			for(int k=0;k<mergeObservers.length;k++) 						
				if(mergeObservers[set][k]!=null)
			        mergeObservers[set][k].nodeRemoved(ind,set);
		}
				
		
		removed++;
		if(_printInfo) System.out.println("Iteration:"+iter+" Removed "+n+" from "+set+"; New score:"+getScore());
	}
	
	/**
	 * Folds set2 into set1 and retires set2: its index stays valid in every array, but its _sets,
	 * setObservers, APs and merge observer entries become null. delta must be the change in the
	 * sum, as this pair's getMergeScore gives.
	 */
	protected void fireSetMerge(int set1, int set2, float delta) {
		_mergeTargets.put(set2, set1);
		
		// set1 absorbs the members first, and set2 is nulled only after its members have been
		// relabeled through it.
		_sets[set1].addAll(_sets[set2]);
		for(Interactor n : _sets[set2]) {
			_in[n.getIndex()] = set1;
			observers[n.getIndex()].setSet(set1);
		}
		_sets[set2] = null;
		
		if(requiresAPs()) {
			_aps[set1].setActive(_sets[set1]); //ouch. This is going to be an extremely expensive call
			_arts[set1] = _aps[set1].calculate();
			
			_aps[set2] = null;
			_arts[set2] = null;
		}
		
		// Node sums toward both sets are rebuilt from _sets: set1 now holds everyone, and set2,
		// being null, gets negative infinity, which the check methods skip.
		for(int k=0;k<observers.length;k++) {
			observers[k].initInteractorScore(set1);
			observers[k].initInteractorScore(set2);
			observers[k].initCandidacy(set1);
			observers[k].initCandidacy(set2);
		}
		
		curSum += delta;
		
		// setObservers[set1] is rebuilt after the node sums above because initSetScores reads
		// them; every other set observer only folds its set2 column into set1.
		setObservers[set2] = null;
		setObservers[set1].initSetScores();
		
		for(int k=0;k<setObservers.length;k++)  
			if(setObservers[k]!=null && k!=set1 && k!=set2) {
				setObservers[k].moveSetScores(set1, set2);			    
			}
		
		// Only pairs (k,set1) whose old flags toward set1 and set2 disagree are decided again;
		// when they agree, the merged set keeps the shared flag.
		if(_useDifferentialFoeFlags.doCancellation()) {		
			int flipped = 0;
			for(int k=0;k<_sets.length;k++) {
				if(_sets[k]==null) continue;
				if(k!=set1 && k!=set2) {
					if(_foeFlags[k][set1]!=_foeFlags[k][set2]) {
						// Example under POSITIVITY_CANCELLATION: a foe total of 2.0 and a non
						// total of 1.5 from the merged set to k give flag 1, so foe weights apply
						// to that pair from now on.
						float newFoeScore = this.setObservers[set1].getFoeScore(k);
						float newNonScore = this.setObservers[set1].getNonScore(k);
															
						boolean pass = false;
						switch(_useDifferentialFoeFlags) {
						    case NO_CANCELLATION:
						    	pass = false;
						    	break;
						    case POSITIVITY_CANCELLATION:
						    	pass = newFoeScore>newNonScore; 
						    	break;
							case RANDOM_THRESHOLDS:
								pass = _pairSigEval.computePValue(_sets[set1],_sets[k])<_pairSigThres;
						}
				
						if(pass) 
							_foeFlags[set1][k] = _foeFlags[k][set1] = 1;						 
						else
						   	_foeFlags[set1][k] = _foeFlags[k][set1] = 0;
						
						flipped++;
					}				
				}
			}
			if(_printInfo) System.out.println("Following merge "+flipped+" flags were adjusted");
		}	
		
		// Observers pairing set1 with another set recompute feasibility, and every observer
		// involving set2 is dropped; j==set2 is skipped because that entry is nulled in the same
		// pass.
		for(int j=0;j<mergeObservers.length;j++) {
			if(j!=set2 && mergeObservers[j][set1]!=null) { 
				mergeObservers[j][set1].mergedSet(set1, set2);
			}
			mergeObservers[set2][j] = mergeObservers[j][set2] = null;
		}
						
		merged++;
		if(_printInfo) System.out.println("Iteration:"+iter+" Merged sets "+set1+" and "+set2);
	}

	
	public InteractorObserver getObserver(int index) 
	{ 
		return observers[index];
	}

	public SetObserver getSetObserver(int index) 
	{ 
		return  setObservers[index];
	}

	protected int countActiveSets() {
		int count = 0;
		for(int k=0;k<_sets.length;k++) {
			if(_sets[k]!=null && !_sets[k].isEmpty())
				count++;
		}
		return count;
	}

	
	/**
	 * Per-node cache, indexed by set, of the summed mate, foe and non weights from this node to
	 * the current members of each set, plus missing-value counts and, under APs, adjacency to each
	 * set. Arrays exist only for the index kinds the node has, so for a node with neither index
	 * the score updates do nothing and the gains are 0.
	 */
	public class InteractorObserver
	{
		protected int _missingValueCount[] = null;
		protected Interactor _node = null;
		protected float _myMateScores[] = null;
		protected float _myFoeScores[] = null;
		protected float _myNonScores[] = null;
		/**
		 * -1 while unassigned; getGain uses it to choose between adding, moving and removing.
		 */
		protected int _meIn = -1;
		/**
		 * Allocated only under APs; an entry turns true when a neighbor joins that set, and also
		 * for the set this node has just left.
		 */
		protected boolean _isCandidate[] = null;
		protected int _mateInd = -1;
		protected int _foeInd = -1;
		
		/**
		 * Reads _in for its own set and fills its sums from all assigned nodes, so _in must be
		 * filled for every node before any observer is built.
		 */
		public InteractorObserver(Interactor node) {
			_node = node;
			_mateInd = _mateIndex2Index[_node.getIndex()];
			_foeInd = _foeIndex2Index[_node.getIndex()];
			
			if(_mateInd!=-1) {
				_myMateScores = new float[_sets.length];
				if(_missingValues!=null)
					_missingValueCount = new int[_sets.length];
			}
			if(_foeInd!=-1) {
				_myFoeScores = new float[_sets.length];
				if(_useDifferentialFoeFlags.doCancellation())
					_myNonScores = new float[_sets.length];
			}
			if(requiresAPs())
				_isCandidate = new boolean[_sets.length];

			_meIn = _in[node.getIndex()];
			initInteractorScores();
		}
		
		public float getMateScore(int set) {
			return _myMateScores[set];
		}
		
		public float getFoeScore(int set) {
			return _myFoeScores[set];
		}
		
		public float getNonScore(int set) {
			return _myNonScores[set];
		}
		
		
		public void setSet(int set) { 
			_meIn = set; 
		}
		
		public int getMissingValueCount(int set) {
			return _missingValueCount[set];
		}		
		
		public void meAdded(int set) {
			setSet(set);
		}
		
		public void meMoved(int set) {
			setSet(set);
		}
		
		/**
		 * Must be called while _meIn still holds the old set, since that index is marked as a
		 * candidate before membership is cleared.
		 */
		public void meRemoved() {
			if(requiresAPs()) {
			   _isCandidate[_meIn] = true;
			}
			_meIn = -1;
		}
		
		//Just calculate information for myself.
		public void initInteractorScore(int set) {
			if(_mateInd==-1 && _foeInd==-1)
				return;
			if(_mateInd!=-1 && (_missingValueCount!=null))
				 _missingValueCount[set] = 0;
			// A retired set is marked with negative infinity: the check methods skip such entries,
			// and a mate gain toward the set becomes negative infinity.
			if(_sets[set]==null) {
				if(_mateInd!=-1)
			       _myMateScores[set] = Float.NEGATIVE_INFINITY;
			    if(_foeInd!=-1) {
			    	_myFoeScores[set] = Float.NEGATIVE_INFINITY;
			    	if(_useDifferentialFoeFlags.doCancellation())
			    		_myNonScores[set] = Float.NEGATIVE_INFINITY;
			    }
				return;
			}
			// Members whose mate (or foe) index equals this node's are skipped below, which leaves
			// out the node itself.
			if(_mateInd!=-1)
		         _myMateScores[set] = 0;
			if(_foeInd!=-1) {
				_myFoeScores[set] = 0;
				if(_useDifferentialFoeFlags.doCancellation())
		    		_myNonScores[set] = 0;
			}
			for(Interactor n : _sets[set]) {
				int otherMateInd = _mateIndex2Index[n.getIndex()];
				int otherFoeInd = _foeIndex2Index[n.getIndex()];
				if(_mateInd!=-1 && otherMateInd!=-1) {
					if(_mateInd!=otherMateInd) {
					   //just add to where I am.
					   _myMateScores[set] += getMateWeight(_mateInd, otherMateInd);
					   if((_missingValueCount!=null) && _missingValues[_mateInd][otherMateInd])
				           _missingValueCount[set] += 1;
					}
				}
				if(_foeInd!=-1 && otherFoeInd!=-1) {
					if(_foeInd!=otherFoeInd) {
				       _myFoeScores[set] += getFoeWeight(_foeInd, otherFoeInd);
					   if(_useDifferentialFoeFlags.doCancellation()) {
						  _myNonScores[set] += getNonWeight(_foeInd, otherFoeInd);
					   }
					}
                }
			}			
		}
		
		/**
		 * Re-derives this node's sums by a full scan of _in and throws IllegalStateException on a
		 * NaN weight, on a cached sum off by more than 0.1, or on any difference in missing
		 * counts. Entries at negative infinity belong to retired sets and are not compared.
		 */
		public void checkInteractorScores() {
			if(_mateInd==-1 && _foeInd==-1)
				return;
			float tempMScores[] = new float[_sets.length];
			float tempFScores[] = new float[_sets.length];
			float tempNScores[] = null;
			int tempMissingValues[] = null;
			
			if(_useDifferentialFoeFlags.doCancellation())
				tempNScores = new float[_sets.length];
			if(_missingValues!=null)
				tempMissingValues = new int[_sets.length];
			
			// The node's own index is excluded, matching how the cached sums are built.
			for(int k=0;k<_in.length;k++) {
				if(_in[k]!=-1 && k!=_node.getIndex()) {
					if(_mateIndex2Index[k]!=-1 && _mateInd!=-1) {
					   float sM = getMateWeight(_mateInd,_mateIndex2Index[k]);
					   if(Float.isNaN(sM))
						  throw new IllegalStateException("Illegal similarity - NaN");
					
					   tempMScores[_in[k]] += sM;
					   if(_missingValues!=null && _missingValues[_mateInd][_mateIndex2Index[k]]) 
						   tempMissingValues[_in[k]]++;
					}
										
					if(_foeIndex2Index[k]!=-1 && _foeInd!=-1) {						
					   float sF = getFoeWeight(_foeInd, _foeIndex2Index[k]);
					   				       				   
					   if(Float.isNaN(sF))
						  throw new IllegalStateException("Illegal similarity - NaN");
					   float sN = Float.NaN;
					   if(_useDifferentialFoeFlags.doCancellation()) {
						  sN = getNonWeight(_foeInd, _foeIndex2Index[k]);
					   }
					   tempFScores[_in[k]] += sF;
					   if(_useDifferentialFoeFlags.doCancellation())
					       tempNScores[_in[k]] += sN;
					}
				}
			}
			for(int k=0;k<tempMScores.length;k++) {
				if(_mateInd!=-1) {
				   if((_myMateScores[k]!=Float.NEGATIVE_INFINITY) && 
					  (java.lang.Math.abs(tempMScores[k]-_myMateScores[k])>0.1)) {	   
					   throw new IllegalStateException("Iteration "+iter+". The "+
							   "InteractorObserver "+k+" of "+
                               _ints[k].toString()+" mate score is bogus:" +
                               _myMateScores[k]+" instead of "+tempMScores[k]+
                               " for set "+k);
				   }
				   if(_missingValues!=null)
					   if(this._missingValueCount[k]!=tempMissingValues[k]) {
						   throw new IllegalStateException("Iteration "+iter+". The InteractorObserver missing value" +
						   		" copunt is bogus "+_missingValueCount[k]+" instead of "+tempMissingValues[k]);
					   }
				}
				if(_foeInd!=-1) {  					
					if((this._myFoeScores[k]!=Float.NEGATIVE_INFINITY) && java.lang.Math.abs(tempFScores[k]-_myFoeScores[k])>0.1) {
					   throw new IllegalStateException("Iteration "+iter+". The InteractorObserver foe score is bogus" +
						  		_myFoeScores[k]+" instead of "+tempFScores[k]);
					}
					if(_useDifferentialFoeFlags.doCancellation()&&(_myNonScores[k]!=Float.NEGATIVE_INFINITY) &&
					   (java.lang.Math.abs(tempNScores[k]-_myNonScores[k])>0.1)) {					
						   throw new IllegalStateException("Iteration "+iter+". The InteractorObserver non score is bogus" +
                                   _myFoeScores[k]+" instead of "+tempFScores[k]);					
					}	
				}
			}			
		}

		/**
		 * Full rebuild over every assigned node except this one; a fresh missing-count array
		 * replaces the previous one.
		 */
		public void initInteractorScores() {
			if(_mateInd==-1 && _foeInd==-1)
				return;
			
			if(_mateInd!=-1) {
				if(_missingValues!=null) 
					this._missingValueCount = new int[_sets.length];
				Arrays.fill(_myMateScores, 0);
			}
			if(_foeInd!=-1) {
				Arrays.fill(_myFoeScores, 0);
				if (_useDifferentialFoeFlags.doCancellation())
					Arrays.fill(_myNonScores, 0);
			}
			for(int k=0;k<_in.length;k++) {
				if(_in[k]!=-1 && k!=_node.getIndex()) {
					if(_mateInd!=-1 && _mateIndex2Index[k]!=-1) {
					   float sM = getMateWeight(_mateInd,_mateIndex2Index[k]);
					   _myMateScores[_in[k]] += sM;
					   if(_missingValues!=null && _missingValues[_mateInd][_mateIndex2Index[k]]) {
						    this._missingValueCount[_in[k]]++;
					   }						
					}
					if(_foeInd!=-1 &&_foeIndex2Index[k]!=-1) {
					   float sF = getFoeWeight(_foeInd, _foeIndex2Index[k]);
					   float sN = Float.NaN;
					   if(_useDifferentialFoeFlags.doCancellation()) {
						  sN = getNonWeight(_foeInd, _foeIndex2Index[k]);
					   }
					   _myFoeScores[_in[k]] += sF;					   
					   if(_useDifferentialFoeFlags.doCancellation()) 
					       _myNonScores[_in[k]] += sN;
					}
				}
			}
		}
		
		/**
		 * Rebuilds every flag from the sets of the adjacent nodes; does nothing without APs.
		 */
		public void initCandidacy() {
			if(requiresAPs()) {
				Arrays.fill(_isCandidate, false);
				for(Interactor n : _im.getAdjacentNodes(_node)) {
					int neiSet = _in[n.getIndex()];
					if(neiSet!=-1)
					   _isCandidate[neiSet] = true;
				}				
			}
		}
		
		/**
		 * Rechecks a single set; a retired set stays false, and the scan stops at the first
		 * neighbor found in the set.
		 */
		public void initCandidacy(int set) {
			if(requiresAPs()) {
				_isCandidate[set] = false;			
				if(_sets[set]==null)
					return;
				for(Interactor n : _im.getAdjacentNodes(_node)) {
					int neiSet = _in[n.getIndex()];
					if(neiSet==set) {
					   _isCandidate[set] = true;
					   break;
					}
				}				
			}
		}
					
		/**
		 * Called when node nei joins set, adding nei's weights to this node's sums for that set. A
		 * weight counts only when both nodes have that index kind, so a foe-only neighbor changes
		 * only foe and non sums.
		 */
		public void nodeAdded(Interactor nei, int set) {
			if(_mateInd==-1 && _foeInd==-1)
				return;
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if(neiMateInd==-1 && neiFoeInd==-1)
				return;
			
			if(neiMateInd!=-1 && _mateInd!=-1) {
				_myMateScores[set] += getMateWeight(_mateInd, neiMateInd);
                if((_missingValues!=null)&&_missingValues[_mateInd][neiMateInd])
                      _missingValueCount[set] += 1;			
			}
			if(neiFoeInd!=-1 && _foeInd!=-1) {
				_myFoeScores[set] += getFoeWeight(_foeInd, neiFoeInd);
				if(_useDifferentialFoeFlags.doCancellation())
					_myNonScores[set] += getNonWeight(_foeInd, neiFoeInd);	
			}
		}
		
		/**
		 * Shifts nei's weight from the from entry to the to entry, keeping the total over sets
		 * unchanged; a mate weight of 0.3 turns entries 1.0 and 2.0 into 0.7 and 2.3.
		 */
		public void nodeMoved(Interactor nei, int from, int to) 
		{
			if(_mateInd==-1 && _foeInd==-1)
				return;
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			if(neiMateInd==-1 && neiFoeInd==-1)
				return;
			if(_mateInd!=-1 && neiMateInd!=-1) {
				float sM = getMateWeight(_mateInd, neiMateInd);
				_myMateScores[from] -= sM;
				_myMateScores[to] += sM;
                if((_missingValues!=null )&&_missingValues[_mateInd][neiMateInd]) {
                     _missingValueCount[to] += 1;
                     _missingValueCount[from] -= 1;
                }
			}
			if(_foeInd!=-1 && neiFoeInd!=-1)  {
				float sF = getFoeWeight(_foeInd, neiFoeInd);
				float sN = Float.NaN;
				if(_useDifferentialFoeFlags.doCancellation()) {
					 sN = getNonWeight(_foeInd, neiFoeInd);
				}
				_myFoeScores[from] -= sF;
				
				if(_useDifferentialFoeFlags.doCancellation())
					_myNonScores[from] -= sN;
				
				_myFoeScores[to] += sF;
				
				if(_useDifferentialFoeFlags.doCancellation())
				     _myNonScores[to] += sN;
			}
		}
		
		/**
		 * Reverses nodeAdded for a neighbor leaving set; the index checks make it do nothing for a
		 * node with neither index.
		 */
		public void nodeRemoved(Interactor nei, int set) 
		{
			int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			if(_mateInd!=-1 && neiMateInd!=-1) { 
				_myMateScores[set] -= getMateWeight(_mateInd, neiMateInd);
                if((_missingValues!=null)&&_missingValues[_mateInd][neiMateInd])
                   _missingValueCount[set] -= 1;
			}
			if(_foeInd!=-1 && neiFoeInd!=-1) {
				_myFoeScores[set] -= getFoeWeight(_foeInd, neiFoeInd);
				if(_useDifferentialFoeFlags.doCancellation())
				   _myNonScores[set] -= getNonWeight(_foeInd, neiFoeInd);				
			}
		}
		
		/**
		 * Adding a neighbor can only create candidacy, so setting one flag is enough.
		 */
		public void neighborAdded(Interactor nei, int set) 
		{
			if(!requiresAPs())
				return;
			_isCandidate[set] = true;
		}
		
		//inefficient but correct
		public void neighborRemoved(Interactor nei, int set) 
		{
			// A removal clears the flag only if no other neighbor remains in that set, which the
			// full rebuild settles.
			if(!requiresAPs()) 
				return;
			initCandidacy();
		}
		
		/**
		 * Change in the objective if this unassigned node joins newSet: its mate sum to newSet
		 * plus its between-set sum to every other live set, using non sums where the pair's flag
		 * is 0. Example with no cancellation: a mate sum of 2.5 and foe sums of -0.5 and 1.0 to
		 * two other sets give 3.0.
		 */
		public float getAddGain(int newSet) 
		{
			if(_mateInd==-1 && _foeInd==-1)
				return 0;
			
			float outScore = 0;
			if(_mateInd!=-1) {
				if(_requirePositivity) {
					if(_myMateScores[newSet]<0) {
						return Float.NEGATIVE_INFINITY;
					}	
				}
				outScore += _myMateScores[newSet];
			}
			if(_foeInd!=-1) {
				for(int k=0;k<_sets.length;k++) {
					if(k!=newSet && _sets[k]!=null) {
						if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[newSet][k]==0) {
							if(_requirePositivity) {
								if(_myNonScores[k]<0) {
									return Float.NEGATIVE_INFINITY;
								}
							}
							outScore += _myNonScores[k];
						}
						else {
							if(_requirePositivity) {
								if(_myFoeScores[k]<0)
									return Float.NEGATIVE_INFINITY;
							}								
							outScore += _myFoeScores[k];
						}
					}
				}
				return outScore;
			}
			
           return outScore;
		}
		/**
		 * Change in the objective if the node leaves its set: its mate sum there and its
		 * between-set sums to the other live sets are all lost. Positivity is not applied, so this
		 * gain is never negative infinity.
		 */
		public float getRemoveGain() 
		{
			if(_mateInd==-1 && _foeInd==-1)
				return 0;
			float outScore = 0;
			if(_mateInd!=-1) 
				outScore -= _myMateScores[_meIn];
			if(_foeInd!=-1) {
				for(int k=0;k<_sets.length;k++) {
					if(k!=_meIn && _sets[k]!=null) {
						if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[_meIn][k]==0)
							outScore -= _myNonScores[k];
						else
							outScore -= _myFoeScores[k];													
					}
				}	
				return outScore;
			}
			 return outScore;
		}			
		
		/**
		 * Change in the objective if the node moves from _meIn to newSet: it stops being
		 * between-set with newSet and starts being between-set with its old set. Example with no
		 * cancellation: mate sums 1.0 (old) and 3.0 (new) and foe sums 0.4 and 0.6 give
		 * -1+3+0.4-0.6 = 2.8.
		 */
		public float getMoveGain(int newSet) 
		{
			if(_mateInd==-1 && _foeInd==-1)
				return 0;
			
			float outScore = 0;
			if(_mateInd!=-1) {
				if(_requirePositivity) {
					if(_myMateScores[newSet]<0) {
						return Float.NEGATIVE_INFINITY;
					}	
				}
				outScore -= _myMateScores[_meIn];
				outScore += _myMateScores[newSet];
			}
			if(_foeInd!=-1) {
				
				if(_myFoeScores[newSet]==0 && _myFoeScores[_meIn]==0 && (_myNonScores==null || (_myNonScores[_meIn]==0 && _myNonScores[newSet]==0)))
					return outScore;
				
				if(_useDifferentialFoeFlags!=FoeFlagPolicy.NO_CANCELLATION && _foeFlags[_meIn][newSet]==0) {
					if(_requirePositivity) {
						if(_myNonScores[_meIn]<0)
                       	  return Float.NEGATIVE_INFINITY;
					}
					outScore += _myNonScores[_meIn];																			
				}
				else  {
					if(_requirePositivity) {
						if(_myFoeScores[_meIn]<0)
	                       	  return Float.NEGATIVE_INFINITY;
					}
					outScore += _myFoeScores[_meIn];					
				}

				if(_useDifferentialFoeFlags!=FoeFlagPolicy.NO_CANCELLATION && _foeFlags[newSet][_meIn]==0) 
					outScore -= _myNonScores[newSet];
				else				
					outScore -= _myFoeScores[newSet];
				
				// Under a cancelling policy, a third set k changes its term only when its flags
				// toward the old and new set differ, switching between foe and non sum.
				if(_useDifferentialFoeFlags!=FoeFlagPolicy.NO_CANCELLATION) {					
					for(int k=0;k<_sets.length;k++) {
						if(k!=_meIn && k!=newSet && _foeFlags[k][newSet]!=_foeFlags[k][_meIn]) {
							if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[k][_meIn]==0)
								outScore -= _myNonScores[k];							
							else {
								outScore -= _myFoeScores[k];
							}
							if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[k][newSet]==0) { 
								if(_requirePositivity) {
									if(_myNonScores[k]<0)
			                       	  return Float.NEGATIVE_INFINITY;
								}
								outScore += _myNonScores[k];
							}						
							else {
								if(_requirePositivity) {
									if(_myFoeScores[k]<0)
			                       	  return Float.NEGATIVE_INFINITY;
								}
								outScore += _myFoeScores[k];
							}
						}
					}	
					return outScore;
				}
			}
			return outScore;
		}
						
		/**
		 * Single entry point for pricing: side equal to the node's current set means removal, an
		 * unassigned node means addition, otherwise a move.
		 */
		public float getGain(int side) 
		{
			if(side==_meIn)
				return getRemoveGain();
			if(_meIn==-1)
				return getAddGain(side);
			else
			   return getMoveGain(side);
		}
		
		public boolean isCandidate(int set) {
			return _isCandidate[set];
		}
		
		public int isIn()
		{
			return _meIn;
		}
	}
	
	
/**
 * For set _group, entry s holds the total weight between group members and set s, found by summing
 * each member of s's InteractorObserver score toward _group; the _group entry itself stays 0.
 * MergeObserver reads its totals from here.
 */
public class SetObserver {
		protected int _group = -1;
	    protected float _myMateScores[] = null;
	    protected float _myFoeScores[] = null;
	    protected float _myNonScores[] = null;
	    
	    public SetObserver(int group) {
	    	_group = group;
	    	
	    	_myMateScores = new float[_sets.length];	    	
	    	_myFoeScores = new float[_sets.length];
	    	if(_useDifferentialFoeFlags.doCancellation())
	    	   _myNonScores = new float[_sets.length];
	    	
	    	initSetScores();
	    }
	    
	    public float getMateScore(int set) { return _myMateScores[set]; }
	    
	    public float getFoeScore(int set) { return _myFoeScores[set]; }
	    
	    public float getNonScore(int set) { return _myNonScores[set]; }
	    	    
		/**
		 * Folds column from into column to and zeroes from; after set2 merges into set1, totals of
		 * 1.2 toward set1 and 0.8 toward set2 become 2.0 toward set1.
		 */
		public void moveSetScores(int to, int from) {
			_myMateScores[to] += _myMateScores[from];
			_myFoeScores[to] += _myFoeScores[from];
			if(_useDifferentialFoeFlags.doCancellation())
			   _myNonScores[to] += _myNonScores[from];
			
			_myMateScores[from] = 0;
			_myFoeScores[from] = 0;
		    if(_useDifferentialFoeFlags.doCancellation())
			   _myNonScores[from] = 0;
		}
		
	    /**
	     * Rebuilds one column from setID's current members; a retired set, or setID equal to
	     * _group, ends at 0.
	     */
	    public void initSetScores(int setID) {
	    	if(_sets[setID]==null) {
	    		_myMateScores[setID] = 0;
		    	_myFoeScores[setID] = 0;	    	
		    	if(_useDifferentialFoeFlags.doCancellation())
		    		 _myNonScores[setID] = 0;	    	
	    		return; 
	    	}
	    	
	    	_myMateScores[setID] = 0;
	    	_myFoeScores[setID] = 0;
	    	if(_useDifferentialFoeFlags.doCancellation())
	    	   _myNonScores[setID] = 0;
	    	
	    	if(setID!=_group) {
	    		for(Interactor n : _sets[setID]) {
	    			int otherMateInd = _mateIndex2Index[n.getIndex()];
					if(otherMateInd!=-1) {
					  _myMateScores[setID] += observers[n.getIndex()].getMateScore(_group);			
					}
					int otherFoeInd = _foeIndex2Index[n.getIndex()];
					if(otherFoeInd!=-1) {
					  _myFoeScores[setID] += observers[n.getIndex()].getFoeScore(_group);	
					  if(_useDifferentialFoeFlags.doCancellation())
						    _myNonScores[setID] += observers[n.getIndex()].getNonScore(_group);
					}	    		
	    		}		
	    		return;
	    	}
	    }
	    
	    /**
	     * Full rebuild over every assigned node outside _group; it reads node sums toward _group,
	     * so those must be current when it runs.
	     */
	    public void initSetScores() {
	    	Arrays.fill(_myMateScores, 0);
	    	Arrays.fill(_myFoeScores, 0);
	    	if(_useDifferentialFoeFlags.doCancellation())
	    	   Arrays.fill(_myNonScores, 0);
	    	
    		for(int k=0;k<_in.length;k++) {
	    		int mateInd = _mateIndex2Index[k];
	    		int foeInd = _foeIndex2Index[k];
	    		if(_in[k]==-1 || _in[k]==_group) continue;
	    		if(mateInd!=-1) {
	    			float sM = observers[k].getMateScore(_group);
	    			_myMateScores[_in[k]] += sM;
	    		}	    			
	    		if(foeInd!=-1) {
	    			float sF = observers[k].getFoeScore(_group);
	    			float sN = Float.NaN;
	    			if(_useDifferentialFoeFlags.doCancellation()) {
	   	     	    	sN = observers[k].getNonScore(_group);
	    			}
				    _myFoeScores[_in[k]] += sF;
				    if(_useDifferentialFoeFlags.doCancellation())
		     		   _myNonScores[_in[k]] += sN;
	    		}   			    
    		}
	    }
	    
	    /**
	     * Re-derives totals from raw pair weights between group members and all nodes outside the
	     * group, then throws if mate totals differ by more than 0.01 or foe and non totals by more
	     * than 0.1. _sets[_group] must be non-null.
	     */
	    public void checkSetScores() {
	    	
	    	float tempMScores[] = new float[_sets.length];
			float tempFScores[] = new float[_sets.length];
			float tempNScores[] = null;
			if(_useDifferentialFoeFlags.doCancellation())
				tempNScores = new float[_sets.length];
	    	
	    	for(Interactor n1 : _sets[_group]) {
	    		int mateInd1 = _mateIndex2Index[n1.getIndex()];
	    		int foeInd1 = _foeIndex2Index[n1.getIndex()];
	    		if(mateInd1==-1 && foeInd1==-1) continue;
	    		for(int k=0;k<_in.length;k++) {
		    		int mateInd2 = _mateIndex2Index[k];
		    		int foeInd2 = _foeIndex2Index[k];
		    		if(_in[k]==-1 || _in[k]==_group) continue;
		    		if(mateInd1!=-1 && mateInd2!=-1) {
		    			float sM = getMateWeight(mateInd1,mateInd2);
		    			tempMScores[_in[k]] += sM;
		    		}	    			
		    		if(foeInd1!=-1 && foeInd2!=-1) {
		    			float sF = getFoeWeight(foeInd1,foeInd2);
		    			float sN = Float.NaN;
		    			if(_useDifferentialFoeFlags.doCancellation()) {
		    	     	    sN = getNonWeight(foeInd1,foeInd2);
		    			}
					    tempFScores[_in[k]] += sF;
					    if(_useDifferentialFoeFlags.doCancellation())
			     		   tempNScores[_in[k]] += sN;
		    		}   			    
	    		}
	    	}
	    	for(int k=0;k<tempMScores.length;k++) {
	    		if((this._myMateScores[k]!=Float.NEGATIVE_INFINITY) && (java.lang.Math.abs(tempMScores[k]-_myMateScores[k])>0.01))
	    			 throw new IllegalStateException("Iteration "+iter+":The SetObserver "+_group+" mate score is bogus: "+_myMateScores[k]+" instead of "+
						 tempMScores[k]+" for set "+k);
	    		if((this._myFoeScores[k]!=Float.NEGATIVE_INFINITY) && java.lang.Math.abs(tempFScores[k]-_myFoeScores[k])>0.1)
					 throw new IllegalStateException("Iteration "+iter+":The SetObserver "+_group+"foe score is bogus: "+_myFoeScores[k]+" instead of "+
							 tempFScores[k]);
	    		if(_useDifferentialFoeFlags.doCancellation() && (this._myNonScores[k]!=Float.NEGATIVE_INFINITY) && (java.lang.Math.abs(tempNScores[k]-_myNonScores[k])>0.1))
	    			 throw new IllegalStateException("Iteration "+iter+":The SetObserver "+_group+" non score is bogus: "+_myNonScores[k]+" instead of "+
							 tempNScores[k]);
	    	}	    	
	    }
	    
	    /**
	     * A node joining _group changes every outside node's sum toward _group, so the whole
	     * observer is rebuilt; a node joining another set only adds its own sum toward _group to
	     * that set's entry.
	     */
	    public void nodeAdded(Interactor nei, int setID) {
	    	int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if(neiMateInd==-1 && neiFoeInd==-1)
				return;

	    	if(setID==_group) {	    		
	    		this.initSetScores();
	    	}
	    	else {
	    		if(neiMateInd!=-1) {
	    			_myMateScores[setID] += observers[nei.getIndex()].getMateScore(_group);
    			}
	    		if(neiFoeInd!=-1) {
	    			_myFoeScores[setID] += observers[nei.getIndex()].getFoeScore(_group);
	    			if(_useDifferentialFoeFlags.doCancellation())
	    		     _myNonScores[setID] += observers[nei.getIndex()].getNonScore(_group);
	    		}
	    	}
	    	// With _checkAll, each addition or removal is verified at once rather than only after
	    	// the iteration.
	    	if(_checkAll)
               checkSetScores();
	    }
	    
	    /**
	     * A move touching _group forces a rebuild; between two other sets, the node's sum toward
	     * _group is shifted from the from entry to the to entry.
	     */
	    public void nodeMoved(Interactor nei, int from, int to) {
	    	int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if(neiMateInd==-1 && neiFoeInd==-1)
				return;
			
	    	if(from==_group || to==_group) {
	    		this.initSetScores();
	    	}
	    	else {
			  if(neiMateInd!=-1) {
				  float sM = observers[nei.getIndex()].getMateScore(_group);			
				  _myMateScores[from] -= sM;
				  _myMateScores[to] += sM;
			  }
			  if(neiFoeInd!=-1) {
				  float sF = observers[nei.getIndex()].getFoeScore(_group);
				  float sN = Float.NaN;
				  if(_useDifferentialFoeFlags.doCancellation())
					  sN = observers[nei.getIndex()].getNonScore(_group);
				  _myFoeScores[from] -= sF;
				  if(_useDifferentialFoeFlags.doCancellation())
				    _myNonScores[from] -= sN;
				  _myFoeScores[to] += sF;
				  if(_useDifferentialFoeFlags.doCancellation())
				    _myNonScores[to] += sN;
			  }
	    	}
	    }

	    /**
	     * Mirrors nodeAdded: leaving _group forces a rebuild, and leaving another set subtracts
	     * the node's sum toward _group from that set's entry.
	     */
	    public void nodeRemoved(Interactor nei, int setID) {
	    	int neiMateInd = _mateIndex2Index[nei.getIndex()];
			int neiFoeInd = _foeIndex2Index[nei.getIndex()];
			
			if(neiMateInd==-1 && neiFoeInd==-1)
				return;
			
	    	if(setID==_group) {
	    		initSetScores();
	    	}
	    	else {
	    		if(neiMateInd!=-1) {
	    			_myMateScores[setID] -= observers[nei.getIndex()].getMateScore(_group);
				}
	    		if(neiFoeInd!=-1) {
	    			_myFoeScores[setID] -= observers[nei.getIndex()].getFoeScore(_group);
	    			if(_useDifferentialFoeFlags.doCancellation())
	    			   _myNonScores[setID] -= observers[nei.getIndex()].getNonScore(_group);
	    		}
	    	}	    	
	    	if(_checkAll)
                checkSetScores();
	    }
	}


	/**
	 * Prices the merge of _group1 and _group2 and tracks whether it is allowed; one object serves
	 * both index orders.
	 */
	protected class MergeObserver
	{
		protected int _group1 = -1;
		protected int _group2 = -1;
		protected boolean _isFeasible = false;
		
		
		public MergeObserver(int group1, int group2) {
			_group1 = group1;
			_group2 = group2;
			
		    initFeasibility();
		} 
		
		/**
		 * The mate total between the two sets becomes within-set weight, and their between-set foe
		 * (or non) total is lost: with no cancellation, a mate total of 1.5 and a foe total of 0.5
		 * give 1.0. Under positivity, a mated member of _group1 with a negative mate sum toward
		 * _group2 vetoes the merge; members of _group2 are not checked.
		 */
		public float getMergeScore() {	
			float outScore = setObservers[_group1].getMateScore(_group2);			
			if(_requirePositivity) {
				for(Interactor n : _sets[_group1]) {
					if(_mateIndex2Index[n.getIndex()]!=-1) {
						if(observers[n.getIndex()].getMateScore(_group2)<0)
							return Float.NEGATIVE_INFINITY;
					}
				}				
			}
			if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[_group1][_group2]==0)
				outScore -= setObservers[_group1].getNonScore(_group2);
			else 
				outScore -= setObservers[_group1].getFoeScore(_group2);
			
			// For a third set whose flags toward the two groups differ, both old terms are removed
			// and the merged set's term is added back: the combined foe total if the pairwise
			// p-value is below _pairSigThres or no evaluator is set, otherwise the combined non
			// total.
			if(_useDifferentialFoeFlags.doCancellation()) {				
				for(int k=0;k<_sets.length;k++) {
					if(_sets[k]!=null && k!=_group1 && k!=_group2 && _foeFlags[k][_group1]!=_foeFlags[k][_group2]) {
						if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[k][_group1]==0)
							outScore -= setObservers[_group1].getNonScore(k);
						else 
							outScore -= setObservers[_group1].getFoeScore(k);
						if(_useDifferentialFoeFlags.doCancellation() && _foeFlags[k][_group2]==0)
							outScore -= setObservers[_group2].getNonScore(k);
						else 
							outScore -= setObservers[_group2].getFoeScore(k);
						
						float newFoeScore = setObservers[_group1].getFoeScore(k)+setObservers[_group2].getFoeScore(k);
						float newNonScore = setObservers[_group1].getNonScore(k)+setObservers[_group2].getNonScore(k);
                       
						boolean pass = true;
						if(_pairSigEval!=null){
							pass =_pairSigEval.computePValue(CollectionUtil.getUnion(_sets[_group1],_sets[_group2]),_sets[k])<_pairSigThres;
						}
						if(pass)  
							outScore += newFoeScore;
						else
							outScore += newNonScore;
					}					
				}
				return outScore;
			}
			return outScore;
		}
		
		public int getFirstGroup() { return _group1; }
		public int getSecondGroup() { return _group2; }
				
		public boolean isFeasible() { return _isFeasible; }
		
				
		public void initLegalMissingValues() {}
		
		/**
		 * Under APs a merge is feasible only when some member of _group1 has _group2 as a
		 * candidate, meaning the sets touch; without APs every pair is feasible.
		 */
		public void initFeasibility() {
			if(requiresAPs()) {
				_isFeasible = false;
				for(Interactor n1 : _sets[_group1]) {
					InteractorObserver obs = observers[n1.getIndex()];
					_isFeasible |= obs.isCandidate(_group2);
				}
		    } 
		    else 
			   _isFeasible = true;
		}
		
		/**
		 * A new member can only make the sets touch, so OR-ing its candidacy into the flag is
		 * enough.
		 */
		public void nodeAdded(int nodeID, int to) {
			if(requiresAPs()) {
				if(_group1==to) {
					_isFeasible |= observers[nodeID].isCandidate(_group2);
				}
				else if(_group2==to) {
					_isFeasible |= observers[nodeID].isCandidate(_group1);
				}
			}
			if(_missingValues!=null) {
				if(_group1==to || _group2==to)
					initLegalMissingValues();
			}
		}
		
		/**
		 * The departed member may have been the only contact between the sets, so feasibility is
		 * recomputed in full.
		 */
		public void nodeRemoved(int nodeID, int from) {
			if(requiresAPs()) {
				if(_group1==from) { 
					initFeasibility();
				}
				else if(_group2==from) {
					initFeasibility();
				}
			}
			if(_missingValues!=null) {
				if(_group1==from || _group2==from) 
					initLegalMissingValues();
			}
		}
		
		/**
		 * Handled as a removal followed by an addition, and only under APs.
		 */
		public void nodeMoved(int nodeId, int from, int to) {
			if(requiresAPs()) {
				nodeRemoved(nodeId, from);
				nodeAdded(nodeId, to);
			}
		}
		
		/**
		 * Only observers that include the absorbing set need new feasibility, since its membership
		 * grew.
		 */
		public void mergedSet(int set1, int set2) {
			if(set1==set2)
				return;
			
			if(_group1==set1 || _group2==set1) {
				initFeasibility();
				initLegalMissingValues(); 
			}
			
		}
		
		/**
		 * Recomputes feasibility from _group1's members and throws IllegalStateException if it
		 * differs from the cached flag; pairs of a set with itself and runs without APs are
		 * skipped.
		 */
		public void checkFeasibility() {
			if(_group1==_group2)
				return;
			if(!requiresAPs())
				return;
			
			boolean tempFeasible1 = false;
			for(Interactor n1 : _sets[_group1]) {
				InteractorObserver obs = observers[n1.getIndex()];
				tempFeasible1 |= obs.isCandidate(_group2);
			}
			boolean tempFeasible2 = false;
			for(Interactor n2 : _sets[_group2]) {
				InteractorObserver obs = observers[n2.getIndex()];
				tempFeasible2 |= obs.isCandidate(_group1);
			}
			if(tempFeasible1!=_isFeasible){
			   throw new IllegalStateException("The merge observer has a bogus feasibility flag");
			}								   
		}		
	}
	
	/**
	 * Runs LeafCleanup on each live set, keeping weighted ids and ids banned from cleaning, and
	 * returns whether anything was removed; without weighted ids it does nothing and returns
	 * false. The removals bypass the fire methods, so curSize is reduced by the count and every
	 * cached structure is rebuilt from _sets.
	 */
	protected boolean cleanNonContributing() {
		if(this._weightedIds==null) 
			return false;
		LeafCleanup cleanup = new LeafCleanup(_im);
		int cleaned = 0;
		for(int k=0;k<_sets.length;k++) {
			if(_sets[k]!=null) {
				Set<Interactor> cleanedInSet = cleanup.retainIntraSetLeaves(_sets[k], 
             		   CollectionUtil.getUnion(_weightedIds,_bannedFromCleaning), _aps[k], 0.05f);
				cleaned += cleanedInSet.size();				
			}			
		}
		if(this._printInfo) System.out.println("Finished cleaning. "+cleaned+" removed");
		
		if(cleaned==0) 
			return false;
		
		curSize -= cleaned;
		if(requiresAPs()) {
			initAPs(_sets);
		}
		if(_printInfo) System.out.println("Initalizing interactor observers...");
		// _sets serves as the seeds here, and initObservers skips its null slots.
		initObservers(_im.getNodes(), _sets);
		curSum = calculateSum();
		if(_allowMerges) {
			if(_printInfo) System.out.println("Initializing merge observers...");
			initSetObservers();
			initMergeObservers();
		}
		return true;
	}
	
	/**
	 * Visits each unordered pair of assigned nodes once (k>j): the same set adds the mate weight,
	 * different sets add the foe weight, or the non weight when that pair of sets is flagged 0.
	 * Example: a and b in set 0 with c in set 1 give mate(a,b)+foe(a,c)+foe(b,c).
	 */
	protected double calculateSum() {
		double outSum = 0;
		for(int j=0;j<_in.length;j++) {
			int mateInd1 = _mateIndex2Index[j];
			int foeInd1 = _foeIndex2Index[j];
			if(_in[j]==-1) continue;
			for(int k=j+1;k<_in.length;k++) {
				int mateInd2 = _mateIndex2Index[k];
				int foeInd2 = _foeIndex2Index[k];
				if(_in[k]==-1) continue;
				
				if(_in[k]==_in[j]) {
					if(mateInd1!=-1 && mateInd2!=-1) {
			          outSum += getMateWeight(mateInd1,mateInd2);
					}
				}
				else {
					if(foeInd1!=-1 && foeInd2!=-1) {
						if(_useDifferentialFoeFlags.doCancellation()&&_foeFlags[_in[k]][_in[j]]==0)
  						   outSum += getNonWeight(foeInd1,foeInd2);
						else
						   outSum  += getFoeWeight(foeInd1,foeInd2);
					}								
				}
			}
		}
		return outSum;
	}
	
	/**
	 * Reports drift beyond 0.1 between curSum and a fresh calculateSum on standard error without
	 * stopping the run.
	 */
	protected void checkSum(String comment) {
		//check if the sum is ok;
		double tempSum = calculateSum();
		if(java.lang.Math.abs(tempSum - curSum)>0.1) {
			System.out.flush();
			System.out.println("After "+kicked+" kicks");
			System.out.println("After "+swapped+" swaps");
			System.err.println(comment+" Iteration"+iter+": The sum has gone bogus. " +
  				         "curSum:"+curSum+"; should be:"+tempSum);					
		}
	}
	
	/**
	 * Returns false for an unassigned node and true when no minimum is kept. Otherwise, with
	 * _minSize 3 and _minEffective 4, a set of 6 nodes with 4 mated members blocks removal of a
	 * mated node (4 is at most 4) but allows removal of an unmated one.
	 */
	protected boolean checkMinimumSizeForRemoval(int node) {
		int set = _in[node];
		if(set==-1)
			return false;
		if(!_maintainMinimum)
			return true;
		if(_sets[set].size()<=_minSize)
			return false;
		int eff = 0;
		if(_mateIndex2Index[node]!=-1) {		
			for(Interactor n : _sets[set]) {
				if(_mateIndex2Index[n.getIndex()]!=-1)
					eff++;
			}			
			if(eff<=_minEffective)
				return false;
			return true;
		}
		else
			return true;
	}	
	
	protected float getCross(int size) {
		// Number of unordered pairs among size items, computed in int before conversion to float:
		// size 4 gives 6.
		return size*(size-1)/2;
	
	}
	
	/**
	 * After the removal, each remaining mated member's missing count toward the set, divided by
	 * its partner count newSize-1, must stay within _maxMissingValues. Example with a bound of 0.5
	 * and a set of 5: a member with 3 missing pairs, one of them with the removed node, gets 2/3
	 * and blocks the removal. Unmated nodes and removals that empty the set always pass.
	 */
	protected boolean checkRemovalLegalMissingValues(int nodeIndex) {
		if(_missingValues==null)
			return true;
		
		int mateInd = _mateIndex2Index[nodeIndex];
		int set = _in[nodeIndex];
		if(mateInd==-1) 
			return true;
		int newSize = this._sets[set].size()-1;//an empty set is allowed
		if(newSize==0)
			return true;

		for(Interactor n : _sets[set]) {
			int otherMateInd = _mateIndex2Index[n.getIndex()];
			if(otherMateInd==-1) continue;

			if(n.getIndex()==nodeIndex) continue;
			// The cached count includes the pair with the node being removed, so one is taken off
			// when that pair is missing.
			int newMissingValues = observers[n.getIndex()].getMissingValueCount(set);
			if(_missingValues[mateInd][otherMateInd])
				newMissingValues--;
			if(((float)newMissingValues)/(newSize-1)> _maxMissingValues)
				return false;
		}
		
		return true;
	}
	
	/**
	 * The joining node's missing count toward the set, over oldSize (its future partner count),
	 * must be within the bound, and so must each mated member's count, plus one if its pair with
	 * the node is missing, over newSize-1. Example with a bound of 0.5 and oldSize 4: a node
	 * missing 3 of its 4 pairs gives 0.75 and is rejected.
	 */
	protected boolean checkAdditionLegalMissingValues(int nodeIndex, int set) {	
		if(_missingValues==null)
			return true;
		
		int oldSize = _sets[set].size();//adding to an empty set is allowed
		if(oldSize==0)
			return true;
		int newSize = oldSize+1;
		int mateInd = _mateIndex2Index[nodeIndex];
		if(mateInd==-1)
			return true;
		float nodeMissing = observers[nodeIndex].getMissingValueCount(set);
		
		if(nodeMissing/oldSize>this._maxMissingValues)
			return false;
		
		for(Interactor n : _sets[set]) {
			int otherMateInd = _mateIndex2Index[n.getIndex()];
			if(otherMateInd==-1) continue;

			int newMissingValues = observers[n.getIndex()].getMissingValueCount(set);
			if(_missingValues[mateInd][otherMateInd])
				newMissingValues++;
			if(((float)newMissingValues)/(newSize-1)>_maxMissingValues)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Each mated member's missing counts toward both sets are added and divided by newSize-1; sets
	 * of 3 and 2 give 4 partners, so a member with 1 and 2 missing pairs scores 0.75.
	 */
	protected boolean checkMergeLegalMissingValues(int set1, int set2) {
		if(_missingValues==null)
			return true;

		int newSize = _sets[set1].size()+_sets[set2].size();
		// A single node in total has no partners to check.
		if(newSize==1)
			return true;

		for(Interactor n : _sets[set1]) {
            if(_mateIndex2Index[n.getIndex()]==-1) continue;
            int newMissingValues = observers[n.getIndex()].getMissingValueCount(set1)+
                                   observers[n.getIndex()].getMissingValueCount(set2);
            if(((float)newMissingValues)/(newSize-1)>_maxMissingValues)
            	return false;
        }
        for(Interactor n : _sets[set2]) {
            if(_mateIndex2Index[n.getIndex()]==-1) continue;
            int newMissingValues = observers[n.getIndex()].getMissingValueCount(set1)+
                                   observers[n.getIndex()].getMissingValueCount(set2);
            if(((float)newMissingValues)/(newSize-1)>_maxMissingValues)
            	return false;
        }				
		
		return true;
	}
	
	/**
	 * Brute-force check over every mated member of every non-empty set; it throws
	 * IllegalStateException when a fraction exceeds _maxMissingValues. The denominator is the set
	 * size minus one, with unmated members included.
	 */
	public void checkMissingValueFractions() {
		if(_missingValues==null) 
			return;
		
		for(int k=0;k<_sets.length;k++) {
			if(_sets[k]==null || _sets[k].isEmpty())
				continue;
			for(Interactor n1 : _sets[k]) {
				int mateInd1 = _mateIndex2Index[n1.getIndex()];
			    if(mateInd1==-1) continue; 
				int thisMissing = 0;
					for(Interactor n2 :_sets[k]) {
						int mateInd2 = _mateIndex2Index[n2.getIndex()];
						if(mateInd2!=-1 && mateInd1!=mateInd2 && _missingValues[mateInd1][mateInd2]) {
							thisMissing++;
						}
					}
					float thisFrac = ((float)thisMissing)/(_sets[k].size()-1);
					if(thisFrac>this._maxMissingValues) {
						throw new IllegalStateException("Iteration "+iter+": Illegal fraction of missing values "+
                                                       "for a gene "+n1.getIdentifier()+" in module "+
  						                               k+" fraction:"+thisFrac);
					}
			}						
		}
	}
	
	
}
