/*
 * Builds, for each node group cc, modules of graph nodes whose bit vectors in _sets together hold
 * every universe element at least its required count in _multiCover, with a configured number of
 * elements allowed to fall short. For each seed, findSpecific grows a BFS tree from the seed
 * nodes, recording per element the nodes that hold it (bestPoints). It may enlarge the seed into a
 * connected core through the DPSeedComputer dynamic program and decides which elements to give up
 * on. It then adds candidate nodes in NodeComparator order, linking each to the module by a BFS
 * parent path or _pdc back pointers. The arrays levels, bfsParent, bfsChildren, bfsDone and
 * coverage are shared state: each BFS resets and refills them, and findSpecific, the comparator
 * and the DP read them afterwards, so a BFS must run first and a new BFS wipes the previous tree.
 */
package edu.mitetix.compbio.interaction.cover.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.finders.degas.PrecomputedDiameterCoverage;
import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BFSTreeMCSCFinder extends AbstractMCSCFinder{

	/**
	 * Marks nodes already settled by the current BFS; it is reset at the start of each BFS so that
	 * a node is expanded at most once.
	 */
	protected boolean[] bfsDone = null;
	/**
	 * BFS depth of each node from the roots (roots are 0), and -1 for nodes the latest BFS did not
	 * reach; the comparator, getThrown and the parent-level check in findSpecific read it.
	 */
	protected int[] levels = null;
	/**
	 * Cached count of non-thrown elements a node holds, -1 until computeCoverage fills it; each
	 * BFS resets it, so counts made under an earlier thrown set are not reused.
	 */
	protected int[] coverage = null;
	/**
	 * Tree children per node from the latest BFS, null for nodes never expanded; the DP and
	 * computeBestPointers walk the tree through it.
	 */
	protected Set<Integer>[] bfsChildren = null;
	/**
	 * Tree parent per node, -1 for roots and unreached nodes, so walking parents from any reached
	 * node ends at a root.
	 */
	protected int[] bfsParent = null;
	/**
	 * Created anew in findSpecific for the DP algorithms and reused by the iterative enlargement
	 * loop there.
	 */
	protected DPSeedComputer dpComputer;
	
	public static final boolean DEBUG = false;
	
	
	public BFSTreeMCSCFinder(FastMaskedGraph fmg, SmartBitVec[] sets,
			AbstractList<String> univ, MCSCFinderConfiguration config, PrecomputedDiameterCoverage pdc) {
		super(fmg, sets, univ, config, pdc);
		// Each per-node array is sized to the node count once and refilled by every BFS, so it is
		// indexed by graph node index.
		bfsDone = new boolean[fmg.sizeNodes()];
		levels = new int[fmg.sizeNodes()];
		coverage = new int[fmg.sizeNodes()];
		bfsChildren = new Set[fmg.sizeNodes()];
		bfsParent = new int[fmg.sizeNodes()];
		
		
	}

	
	/**
	 * Counts the non-thrown elements node ind holds and caches the count in coverage[ind]; a node
	 * without a set gets 0. Example: bits on for elements 0, 2 and 3 with element 2 thrown gives
	 * 2.
	 */
	public void computeCoverage(int ind,boolean[] thrown){
		
		coverage[ind] = 0;
		if (_sets[ind]!=null) 
			for(int k=0;k<thrown.length;k++){
				if (!thrown[k] && _sets[ind].isBitOn(k))
					coverage[ind]++;
			}
		
		
	}
	

	/**
	 * Multi-root BFS that fills the shared tree arrays and appends, per element k, the nodes
	 * holding it in settling order to bestPoints[k] (the caller supplies one list per element). A
	 * list stops growing once treeCover[k] reaches _multiCover[k]. Returns whether at most the
	 * allowed number of elements stay short.
	 */
	public boolean computeBFSTree2(Set<Integer> rootIndices, List<Integer> bestPoints[]){
		
		Arrays.fill(levels, -1);
		Arrays.fill(coverage, -1);
		Arrays.fill(bfsChildren, null);
		Arrays.fill(bfsParent, -1);

		Set<Integer> level = new HashSet<Integer>();
		for (int rootInd:rootIndices){
			levels[rootInd] = 0;
			level.add(rootInd);
		}
		
		Set<Integer> next_level = new HashSet<Integer>();
		Set<Integer> visited = new HashSet<Integer>();
		
		Arrays.fill(bfsDone, false);
		
		int levelCount=0;
		
		int[] treeCover = new int[_univ.size()];
		boolean[] full = new boolean[_univ.size()];
		boolean[] thrown = new boolean[_univ.size()];
		Arrays.fill(thrown, false);
		
		while(!level.isEmpty()){
			int length = level.size();
			Integer[] arr = new Integer[level.size()];
			level.toArray(arr);
			
			
			// Within a level, nodes holding more still-needed elements are settled first, so they
			// reach bestPoints before an element fills up.
			sortByPotentialCounts(arr,treeCover,_multiCover,thrown);
			
			for(int i=0;i<length;i++){
				Integer curNode = arr[i];
				
				// Hidden roots and nodes already settled are skipped here.
				if (bfsDone[curNode] || _fmg.isHidden(curNode))
					continue;
				bfsDone[curNode] = true;
				levels[curNode] = levelCount;
				visited.add(curNode);
				
				if (_sets[curNode] != null) 
					for(int k=0;k<_univ.size();k++)
						if (_sets[curNode].isBitOn(k) && !full[k]){
							treeCover[k]++;
							bestPoints[k].add(curNode);
							
						}//if required

				
				bfsChildren[curNode] = new HashSet<Integer>();
				for(Integer nei : _fmg.getNeis(curNode)){
					if (bfsDone[nei] || _fmg.isHidden(nei))
						continue;
					// A neighbor in the same level is not made a child, so nodes at equal depth
					// never point at each other.
					if (!level.contains(nei)) {
						bfsChildren[curNode].add(nei);
						// If several nodes of this level share an unsettled neighbor, the last one
						// processed becomes its parent.
						bfsParent[nei] = curNode;
						
						next_level.add(nei);
					}
				}
				// full is refreshed after every node rather than once per level, so an element's
				// list stops right when its count is met.
				int insufficient = 0;
				for(int k=0;k<treeCover.length;k++)
					if (treeCover[k]>=_multiCover[k])
						full[k] = true;
					else
						insufficient++;
							
					// With BFS_TREE_WITH_CLEANUP the search stops as soon as the shortfall is
					// within the allowance, leaving later nodes at level -1 with no parent.
					if ( _config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_CLEANUP)  && insufficient <= _config.getAllowedMisCovers())
						return true;
			}
			next_level.removeAll(visited);
			
			// Swapping and clearing reuses the two sets instead of allocating new ones each level.
			Set<Integer> temp = level;
			level = next_level;
			next_level = temp;
			next_level.clear();
			
			levelCount+=1;
		}
		int insufficient = 0;
		for(int k=0;k<treeCover.length;k++)
			if (treeCover[k]>=_multiCover[k])
				full[k] = true;
			else 
				insufficient++;
		// Final shortfall check over the whole reachable tree.
		if ( insufficient > _config.getAllowedMisCovers()){
			return false;
		}
		return true;
		
	}

	/**
	 * Single-root variant. The root is settled up front at level 0, and all its elements are
	 * counted even past the required count. Neighbors get their level, parent and set counts when
	 * discovered, so the root's children are level 1. Each level is ordered by average neighbor
	 * gain and each node's neighbors by their own gain.
	 */
	public boolean computeBFSTree(int rootInd, List<Integer> bestPoints[]){
		
		Arrays.fill(levels, -1);
		Arrays.fill(coverage, -1);
		Arrays.fill(bfsChildren, null);
		Arrays.fill(bfsParent, -1);
		
		
		levels[rootInd] = 0;
		
		ArrayList<Integer> level = new ArrayList<Integer>();
		level.add(rootInd);
		ArrayList<Integer> next_level = new ArrayList<Integer>();
		
		Arrays.fill(bfsDone, false);
		
		bfsDone[rootInd] = true;
		
		int levelCount=1;
		
		int[] treeCover = new int[_univ.size()];
		boolean[] full = new boolean[_univ.size()];
		
		if (_sets[rootInd]!=null) 
			for(int k=0;k<_univ.size();k++)
				if (_sets[rootInd].isBitOn(k)){
					treeCover[k]++;
					bestPoints[k].add(rootInd);
				}
		
		
		boolean[] thrown = new boolean[_multiCover.length];
		Arrays.fill(thrown, false);
		
		
		while(!level.isEmpty()){
			// Nodes whose unsettled neighbors promise more still-needed elements expand first and
			// so claim those neighbors as children.
			sortByNeighborhoodCoverage(level,treeCover,_multiCover,thrown);
			for(int j=0;j<level.size();j++){
				Integer curNode = level.get(j);
				
				
				int[] neis = _fmg.getNeis(curNode);
				sortByPotentialCounts(neis,treeCover,_multiCover,thrown);
				
				for (int i=0;i<neis.length;i++){	
					
					int nei = neis[i];
					if (bfsDone[nei] || _fmg.isHidden(nei))
						continue;
					
					levels[nei] = levelCount;
					if (bfsChildren[curNode] == null)
						bfsChildren[curNode] = new HashSet<Integer>();
					bfsChildren[curNode].add(nei);
					bfsParent[nei] = curNode;
					
					
					next_level.add(nei);
					bfsDone[nei] = true;
									
					SmartBitVec vec = _sets[nei];
					if (vec != null) 
						for(int k=0;k<_univ.size();k++)
							if (!full[k] && vec.isBitOn(k)){
								treeCover[k]++;
								bestPoints[k].add(nei);
							}//if required
					
				}
				
			}
			int insufficient = 0;
			for(int k=0;k<treeCover.length;k++)
				if (treeCover[k]>=_multiCover[k])
					full[k] = true;
				else
					insufficient++;
			// Here the early exit needs a shortfall strictly below the allowance and is checked
			// only after a whole level.
			if (_config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_CLEANUP)  && insufficient<_config.getAllowedMisCovers())
				return true;
			
			ArrayList<Integer> temp = level;
			level = next_level;
			next_level = temp;
			next_level.clear();
			
			levelCount+=1;
		}
		int insufficient = 0;
		for(int k=0;k<treeCover.length;k++)
			if (treeCover[k]>=_multiCover[k])
				full[k] = true;
			else 
				insufficient++;
		if ( insufficient > _config.getAllowedMisCovers()){
			return false;
		}
		return true;

		
	}

	
	
	
	
	/**
	 * For each seed of the node group cc, builds a module with findSpecific and keeps it only if
	 * curCover meets the required counts within the allowed mis-covers; a kept module goes through
	 * doCleanUp, is recorded with addEntry and is appended to out.
	 */
	@Override
	protected void findInComponent(int[] cc,int[] multiCover,AbstractList<Set<Integer>> out) {
		
		
		Collection<Set<Integer>> seeds = computeSeeds(cc);
		
		// _multiCover gets its own copy of the required counts for the rest of the search.
		_multiCover = multiCover.clone();
		// Each node adds at most one to an element's count, so a group with fewer nodes than the
		// largest required count cannot meet it; e.g. 3 nodes and a required count of 4 yields no
		// modules.
		if (cc.length < VecCalc.getMax(_multiCover))
			return;
		
		int count=0;
		for(Set<Integer> seedSet : seeds){
		
			// A fresh count per seed, since findSpecific accumulates into curCover.
			int[] curCover = new int[_univ.size()];
			
			HashSet<Integer> seed = new HashSet<Integer>();
			seed.addAll(seedSet);			
			Set<Integer> module = findSpecific(cc,multiCover,curCover,seed);
			if (module!=null)
				if (meetsMultiCover(curCover,_multiCover,_config.allowedMisCovers)){
					doCleanUp(module, curCover, seed);
					
					// Checked only when assertions are enabled.
					assert numConnectedComponents(module) <= _config.getSeedSize() : "" + numConnectedComponents(module) + " " + _config.getSeedSize();
					addEntry(curCover,seed);
					out.add(module);
					count++;
				}

		}
	}
	
	
	//seed may hold either a single root or multiple roots
	public Set<Integer> findSpecific(int[] nodes,int[] multiCover,int[] curCover,Set<Integer> seed){
		
		// Builds one module for seed in four steps: run the BFS, choose a core, decide the thrown
		// elements, then add candidates until the counts are met. Returns null when the BFS, the
		// DP or the thrown limit fails. curCover is filled in place with the module's per-element
		// counts.
		List<Integer>[] thisBestPoints = new List[_univ.size()];
		for(int k=0;k<_univ.size();k++)
			thisBestPoints[k] = new ArrayList<Integer>();
		
		boolean isGood = computeBFSTree2(seed, thisBestPoints);
		if (!isGood){
			return null;
		}
		
		int[] coreCoverage = new int[_univ.size()];
		int totalCoverage = 0;
		
		
		Set<Integer> core = null;
		
		// In the DP modes the core is the seed plus bound-1 tree nodes forming a connected subtree
		// with the most summed bits, where bound is the smallest required count; e.g. multiCover
		// [2,3] gives bound 2, a single root plus one node. It is null when no subtree that large
		// exists.
		if (_config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP) || _config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP_ITERATIVE)){
			Set<Integer>[] seedSets;
			int bound  = VecCalc.getMin(multiCover);
			seedSets = new Set[bound];
			int[] seedCoverages = new int[bound];
			dpComputer = new DPSeedComputer();
			dpComputer.computeDPSeed(seed, bound, seedSets, seedCoverages);
			core = seedSets[bound-1];
			if (core == null)
				return null;
			
		}else
			core = seed;

		for(Integer root : core){
			if (_sets[root] == null) continue;
			for(int k=0;k<coreCoverage.length;k++){
				coreCoverage[k]+= _sets[root].getBit(k);
				totalCoverage+= _sets[root].getBit(k);
			}
		}
		
		// Need left after the core, clamped at 0; e.g. required 3 with the core holding the
		// element twice leaves 1.
		int[] leftToCover = new int[_univ.size()];
		for(int k=0;k<coreCoverage.length;k++)
			leftToCover[k] = Math.max(0,_multiCover[k]-coreCoverage[k]);
		
		
		// The iterative mode keeps growing the core by the smallest remaining need, adding that
		// many nodes per round, and recomputes need. It stops when every need is 0 or no larger
		// connected subtree exists.
		if (_config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP_ITERATIVE)){
			int bound = VecCalc.getMin(leftToCover);
			while(bound>0){
			Set<Integer>[] seedSets;
			seedSets = new Set[bound+1];
			int[] seedCoverages = new int[bound+1];
			dpComputer.computeDPSeed(core, bound+1, seedSets, seedCoverages);
			Set<Integer> newCore = seedSets[bound];
			if (newCore != null){
				core = newCore;
			}else
				break;	
			for(int k=0;k<coreCoverage.length;k++){
				int newCoverage = 0;
				for(Integer root : core){
					if (_sets[root] == null) continue;
					
					newCoverage+= _sets[root].getBit(k);
				}
				leftToCover[k] = Math.max(0,_multiCover[k]-newCoverage);
				}
				bound = VecCalc.getMin(leftToCover);
			}

		}
		
		boolean[] thrown = new boolean[_univ.size()];
		Arrays.fill(thrown, false);
		int numThrown = 0;
		// An element whose BFS list holds fewer nodes than its remaining need cannot be met from
		// the tree and is thrown.
		for (int k=0;k<_univ.size();k++){
			if (thisBestPoints[k].size()<leftToCover[k]){
				thrown[k] = true;
				numThrown++;
			}
		}
				
		if (numThrown > _config.getAllowedMisCovers()){
			return null;
		}
		
		
		
		//Lower number of mis-covers...
		if (_config.allowedMisCovers>0 && numThrown < _config.getAllowedMisCovers())
			getThrown(thisBestPoints, coreCoverage, numThrown,thrown);
		// Candidates are the nodes listed for non-thrown elements; the TreeSet keeps each node
		// once in NodeComparator order. coverage is computed before insertion because the
		// comparator reads it.
		TreeSet<Integer> candSet = new TreeSet<Integer>(new NodeComparator());
		
		for(int k=0;k<thisBestPoints.length;k++){
			if (thrown[k]) continue;
			for(int j=0;j<thisBestPoints[k].size();j++){
				int node = thisBestPoints[k].get(j);
				if (coverage[node]==-1)
					computeCoverage(node,thrown);
				candSet.add(node);
				
				
			}
		}
		Set<Integer> module = new HashSet<Integer>();
		
		
		// The core enters the module first, and its sets seed curCover.
		for (Integer root : core){
			module.add(root);
			if (_sets[root] != null)
				_sets[root].addToCounts(curCover);
		}
		int unnecessary = 0;
		
		// Candidates come only from bestPoints lists, which receive only nodes with a non-null
		// set, so vec below is not null.
		for(Integer n : candSet){
			
			if (meetsMultiCover(curCover, _multiCover,_config.allowedMisCovers))
				break;
			
			SmartBitVec vec = _sets[n];
			
			// A candidate that adds nothing to any unmet, non-thrown element is skipped.
			if (getPotentialCountImprovement(vec.getBits(),curCover,_multiCover,thrown)==0) continue;
			
			int point = n;
			boolean done = false;
			
			// A candidate with a module neighbor one level closer to the roots joins alone, which
			// keeps the module connected.
			for(Integer nei : _fmg.getNeis(n))
			if (module.contains(nei) && levels[nei] == levels[n]-1){
				if (!module.contains(n) ){
					module.add(n);
					vec.addToCounts(curCover);}
				done = true; break;
			}//for nei
			
			
			// Otherwise a connecting path is added: through _pdc back pointers when present, else
			// the whole BFS parent chain up to a root.
			if (!done){
				if (_pdc != null){
					addIntelligently(module,core,point,curCover,thrown);
				}else{
					// walk up the BFS tree towards the root, adding the path
					while(point != -1){
						int ind = point;
						point = bfsParent[ind];
						// Nodes already in the module are passed over, but the walk still
						// continues to the root.
						if (module.contains(ind)) continue;
						
						module.add(ind);
						vec = _sets[ind];
						if (vec != null){ 							
							// unnecessary tallies path nodes that add no needed element or have no
							// set.
							if (getPotentialCountImprovement(vec.getBits(),curCover,_multiCover,thrown)==0)
								unnecessary++;
							vec.addToCounts(curCover);}
						else
							unnecessary++;
						
					}//while point!=-1
					}//else pdc==null
				}//if !done
			
			}//for candidate nodes
		
		return module;
	}//Find in sub-tree
	
	/**
	 * Adds point, then recurses into one back pointer for the first core root for which _pdc
	 * reports any. It picks the pointer with the largest gain; ties go to the later one, and nodes
	 * without a set are skipped. Recursion stops at a node already in the module, or at one for
	 * which no root reports pointers, and that node is not added.
	 */
	public void addIntelligently(Set<Integer> module, Collection<Integer> core, int point, int[] curCover,boolean[] thrown){
		
		if (module.contains(point)) return;
		
		for(Integer root : core){
			Set<Integer> bps = _pdc.getBackPointers(_config.getLevelsOfNodes(), root, point, levels[point]) ;
			
			
			if (bps.size() > 0){
				module.add(point);
				SmartBitVec pointVec = _sets[point];
				if (pointVec!=null)
					pointVec.addToCounts(curCover);
				int max=0;
				Integer maxBp=bps.iterator().next();
				
				
				
				for (Integer bp : bps)
				{
					SmartBitVec vec = _sets[bp];
					if (vec==null) continue;
					int count = vec.getPotentialCountImprovement(curCover,_multiCover,thrown); 
					if (count>=max){
						max = count;
						maxBp = bp;
					}
				}//for bps							
				
				addIntelligently(module,core,maxBp,curCover,thrown);
				return;
			}///if point
			
		}//for core
		
		
	}
	
	
	/**
	 * Spends the rest of the mis-cover allowance, changing thrown in place. Elements whose
	 * farthest listed node lies deepest in the BFS go first, the least needy first within a depth,
	 * and then the depth steps down by one. Example: maxDists [3,1,3] with allowance 2 and none
	 * thrown throws elements 0 and 2 in one round.
	 */
	public void getThrown(List<Integer>[] thisBestPoints,int[] coreCoverage,int numThrown,boolean[] thrown)
	{
		
		int[] maxDists = new int[_univ.size()];
		
		for(int k=0;k<thisBestPoints.length;k++){
			for(int j=0;j<thisBestPoints[k].size();j++){
				
				Integer node = thisBestPoints[k].get(j);
			
				// An element with an empty list keeps depth 0.
				if (levels[node]>maxDists[k])
					maxDists[k] = levels[node];
				
			}//for
			
				
		}//outer
		ArrayList<Integer> candidates = new ArrayList<Integer>();
		
		int max = 0;
		for(int i=0;i<maxDists.length;i++){
			if (maxDists[i] > max){
				max = maxDists[i];
				candidates.clear();
				candidates.add(i);
			}else if (maxDists[i] == max){
				candidates.add(i);
			}						
		}
		
		int level = max;
		
		while(numThrown<_config.getAllowedMisCovers()){
		
			int toThrow = _config.getAllowedMisCovers()-numThrown;
			
			Integer[] cands = new Integer[candidates.size()];
			candidates.toArray(cands);		
			sortElementsByNeed(cands,coreCoverage,_multiCover,thrown);
			
			// At most toThrow elements are thrown per depth.
			for(int k=0;k<Math.min(toThrow,cands.length);k++){
				thrown[cands[k]] = true;
				numThrown++;
			}
			
			level--;
			
			candidates.clear();
			for(int i=0;i<maxDists.length;i++){
				if (maxDists[i] == level){
					candidates.add(i);					
					}						
			}
		}

	}
	
	
	/**
	 * Sorts elems by ascending need, the coverage still missing; thrown elements count as 0.
	 */
	private void sortElementsByNeed(Integer[] elems, int[] counts, int[] maxCount, boolean[] thrown){
		int[] scores = new int[elems.length];
		for(int i=0;i<elems.length;i++){
			int k = elems[i];
			if (!thrown[k])
				scores[i] = Math.max(0, maxCount[k]-counts[k]);
		}
		int[] ranks = VecCalc.quickSortWithRanks(scores);
		Integer[] output = new Integer[elems.length];
		for(int i=0;i<ranks.length;i++)
			output[i] = elems[ranks[i]];
		System.arraycopy(output, 0, elems, 0, elems.length);
	}
	
	/**
	 * Counts elements that vec holds, that are not thrown and are still below maxCount; e.g. vec
	 * holding elements 0 and 1, counts [2,0] and maxCount [2,1] gives 1.
	 */
	public int getPotentialCountImprovement (boolean[] vec, int[] counts, int[] maxCount,boolean[] thrown){
		int out = 0;
		for(int k=0;k<counts.length;k++){
			if (!thrown[k]&&vec[k] && counts[k]<maxCount[k]) out++;
		}
		return out;
	}
	
	
	/**
	 * Returns the member with a set and the largest gain (the first wins ties) and removes it from
	 * list; returns -1 and leaves list unchanged when no member has a set.
	 */
	public int popBestNode(Set<Integer> list,int[] counts,int[] maxCounts,boolean[] thrown){
		int max = -1;
		int maxScore = -1;
		for(Integer i : list){
			if (_sets[i]!=null){
				int score = getPotentialCountImprovement(_sets[i].getBits(),counts,maxCounts,thrown);
				if (score > maxScore){
					max = i;
					maxScore = score;
				}//if improved
			}//if not null
		}//for
		
		list.remove(max);
		return max;
	}

	/**
	 * Copies into an int[] to reuse the int overload, then writes the new order back into list.
	 */
	public void sortByPotentialCounts(Integer[] list,int[] counts,int[] maxCounts,boolean[] thrown){
		int[] duplicate = new int[list.length];
		for(int i=0;i<list.length;i++){
			duplicate[i] = list[i];
		}
		sortByPotentialCounts(duplicate,counts,maxCounts,thrown);
		for(int i=0;i<list.length;i++){
			list[i] = duplicate[i];
		}
	}
	
	
	/**
	 * Reorders list in place by gain, highest first, with nodes lacking a set scoring 0; ranks are
	 * read from the end to reverse the ascending order.
	 */
	public void sortByPotentialCounts(int[] list,int[] counts,int[] maxCount,boolean[] thrown){
		int[] scores = new int[list.length];
				
		for(int i=0;i<scores.length;i++){
			if (_sets[list[i]]!=null)
				scores[i] = getPotentialCountImprovement(_sets[list[i]].getBits(),counts,maxCount,thrown);
		}
		
		int[] ranks = VecCalc.quickSortWithRanks(scores);
		int[] output = new int[list.length];
		
		for(int i=0;i<ranks.length;i++){
			output[i] = list[ranks[ranks.length-i-1]];
		}
		
		for(int i=0;i<output.length;i++){
			list[i] = output[i];
		}

	}

	
	/**
	 * Scores each node by the average gain over its unsettled, visible neighbors that have sets,
	 * then orders list highest first; a node with no such neighbor divides 0 by 0 and scores NaN.
	 */
	public void sortByNeighborhoodCoverage(ArrayList<Integer> list,int[] counts,int[] maxCounts,boolean[] thrown){
		float scores[] = new float[list.size()];
		Arrays.fill(scores,0f);
		for(int i=0;i<scores.length;i++){
			float count = 0;
			for(int nei : _fmg.getNeis(list.get(i))){
				if (!bfsDone[nei] && !_fmg.isHidden(nei) &&_sets[nei] != null){
					scores[i]+=getPotentialCountImprovement(_sets[nei].getBits(),counts,maxCounts,thrown);
					count+=1;}
			}
			scores[i]= scores[i]/count;
		}
		int[] ranks = VecCalc.sortWithRanks(scores);
		int[] output = new int[list.size()];
		
		for(int i=0;i<ranks.length;i++){
			output[i] = list.get(ranks[ranks.length-i-1]);
		}
		
		for(int i=0;i<output.length;i++){
			list.set(i,output[i]);
		}
		
	}
	
	
	/**
	 * Walks the BFS tree down from the core's children level by level, appending each node that
	 * holds a not-yet-full element to bestPoints. Returns true once every element reaches
	 * leftToCover, false if the tree runs out first. Every core node needs bfsChildren from the
	 * latest BFS.
	 */
	public boolean computeBestPointers(Collection<Integer> core, AbstractList<List<Integer>> bestPoints,int[] leftToCover){
		int[] covered = new int[_univ.size()];
		Set<Integer> level = new HashSet<Integer>();
		for (Integer root : core)
			level.addAll(bfsChildren[root]);
		Set<Integer> next_level = new TreeSet<Integer>();
		
		Set<Integer> seen = new TreeSet<Integer>();
		
		seen.addAll(core);
		
		boolean[] full = new boolean[_univ.size()];
		
		while(!level.isEmpty()){
			for(Integer n : level){
				SmartBitVec vec = _sets[n];
 				if (vec!=null)
					for(int k=0;k<_univ.size();k++)
						if (!full[k] && vec.isBitOn(k)){
							covered[k]++;
							bestPoints.get(k).add(n);
						}
				if (bfsChildren[n]!=null)
					next_level.addAll(bfsChildren[n]);
			}
			boolean allCovered = true;
			for(int k=0;k<covered.length;k++)
				if (covered[k]>=leftToCover[k]){
					full[k] = true;
				}else{
					allCovered = false;
				}
			if (allCovered)
				return true;
			
			// seen keeps the core and earlier levels from being walked again.
			seen.addAll(level);
			level.clear();
			level.addAll(next_level);
			level.removeAll(seen);			
			next_level.clear();			
		}
		
		return false;
	}
	
	
	
	/**
	 * Seeds come from the configured fixed starting points if any, else from the start-point mode;
	 * each seed is a set of node indices.
	 */
	private Set<Set<Integer>> computeSeeds(int[] cc) {
		Set<Set<Integer>> seeds = new HashSet<Set<Integer>>();
		
		if (_config.getFixedStartingPoints() == null){
			
			switch(_config.getStartPoints()){
			
			case BEST_NODES:
				seeds = findMaxCoverage(cc);
				break;
			
			case BEST_K:
				// When the group has no more nodes than K, BEST_K falls through to ALL_NODES and
				// every node becomes a singleton seed.
				if (cc.length> _config.getBestKStartingPoints()){
					seeds = findBestCoverage(cc, _config.getBestKStartingPoints());
					break;
				}
				//no break here. if number of starting points is too small
			
			case ALL_NODES:
	
				seeds = new HashSet<Set<Integer>>();
				for(int k=0;k<cc.length;k++)
					seeds.add(Collections.singleton(cc[k]));
				break;
				
			case MULTIPLE_NODES:
				seeds = findBestMultipleNodeSeeds(cc,_config.getBestKStartingPoints(),_config.getSeedSize());
				break;
				
			}// switch
			
		}else {
			seeds = _config.getFixedStartingPoints().keySet();
		}
		
		
		return seeds;
	}
	
	
    /**
     * Dynamic program over the BFS tree that, for each size, picks the connected extension of a
     * root set with the largest summed bit count.
     */
    public class DPSeedComputer {

    	 // Dynamic programming over the BFS tree: outSets[s] holds the best connected
    	 // extension of initial by s+1 levels of children, outCoverages[s] its coverage (-1 if none)
    	 public void computeDPSeed(Collection<Integer> initial,
    			 int bound,Collection<Integer>[] outSets,int[] outCoverages){
    		 if (bound<=0) return;
    		 
    		int myCoverage = 0;
    		HashSet<Integer> children = new HashSet<Integer>();
    		
    		// myCoverage sums bits per node, so an element held by two nodes counts twice;
    		// children collects the tree children of initial not already in it.
    		for(Integer r : initial){
    			myCoverage += _sets[r] == null ? 0: _sets[r].getBitsOn();
    			
    			if (bfsChildren[r] != null)
					for(int n : bfsChildren[r]){
						if (!initial.contains(n))
							children.add(n);
					}
    			
    		}
    		outSets[0] = new HashSet<Integer>(initial);
    		outCoverages[0] = myCoverage;
    		    		
    		int sizeChildren = children.size();
    		
    		// With no children or bound 1 only index 0 is filled, and higher entries keep whatever
    		// the caller put there.
    		if (sizeChildren<=0 || bound<=1) 
    			return;
    		
    		//creating space for kids
    		Collection<Integer>[][] childSets = new Set[sizeChildren][];
        	int[][] childCoverages = new int[sizeChildren][];
    		int i=0;
    		// childSets[i][k] is the best subtree rooted at child i with k+1 nodes, from a
    		// recursive call one size smaller; -1 marks sizes the child cannot reach.
    		for(int child:children){
    			childSets[i] = new Set[bound-1];
    			childCoverages[i] = new int[bound-1];
    			Arrays.fill(childCoverages[i], -1);
    			
    			computeDPSeed(Collections.singleton(child),bound-1,
    					childSets[i],childCoverages[i]);
    			i++;
    			
    		}          
    		
    		
    		// bestCoverages[i][j] is the best coverage using j nodes from children 0..i, -1 if
    		// impossible. bestInds[i][j-1] is how many nodes child i adds beyond itself in that
    		// best choice, -1 when child i is skipped.
    		int[][] bestInds = new int[sizeChildren][bound],
    				bestCoverages = new int[sizeChildren][bound+1];
			for(i=0;i<bestInds.length;i++){
				Arrays.fill(bestInds[i],-1);
				Arrays.fill(bestCoverages[i],-1);
			}
			
			bestCoverages[0][0] = 0;
			//Simple for the first child: Just itself
			for(int j=0;j<childCoverages[0].length;j++){         
				bestCoverages[0][j+1] = childCoverages[0][j];
				if (childCoverages[0][j] == -1)
					bestInds[0][j]= -1; 
				else
					bestInds[0][j] = j;	
    		}
			
        	for(i=1;i<sizeChildren;i++){    		
        		
        		bestCoverages[i][0] = 0;
        		
        		for(int j=1;j<=bound;j++){
        			
        			
        			// Starting from the value without child i means child i is used only when it
        			// strictly improves the sum.
        			int curMax = bestCoverages[i-1][j]; // If you just skip on that one...
        			
        			int bestInd=-1;
        			
					for(int k=0;k<j;k++){
						
						// Child sizes are tried in increasing order, and a child that cannot reach
						// size k cannot reach larger sizes either, hence break.
						if (childCoverages[i].length <=k) break;
						if (childCoverages[i][k] == -1) break;
						if (bestCoverages[i-1][j-k-1]==-1) continue;
						
						
						
						// Keep only best
						int thisSum = childCoverages[i][k]+bestCoverages[i-1][j-k-1];
						if (thisSum > curMax){
							curMax = thisSum;
							bestInd = k;
						}
									
					}
					
        			bestCoverages[i][j] = curMax;
        			bestInds[i][j-1] = bestInd;
        			
        			
        		}//for j        		
        		
        	}//for i 
        	
        	
        	// Each size is rebuilt by walking the children from last to first, subtracting the
        	// nodes each one used. Example, bound 3: root r (2 bits) with children a (3 bits,
        	// leaf) and b (1 bit, child c with 4 bits), a indexed first. Size 1 gives {r,a} with
        	// 5; size 2 gives {r,b,c} with 7, beating {r,a,b} with 6.
        	for(int subtreeSize = 1;subtreeSize<bound;subtreeSize++){
        		//Zoom back to find out the way
        		
        		outCoverages[subtreeSize] = myCoverage +
        			bestCoverages[sizeChildren-1][subtreeSize];
        		
        		int residue = subtreeSize;
        		Set<Integer> bestSet = new HashSet<Integer>();
        		bestSet.addAll(initial);
        		for (int j=sizeChildren-1;j>=0;j--){
        			if (bestInds[j][residue-1]!=-1){
        				bestSet.addAll(childSets[j][bestInds[j][residue-1]]);
        				residue -= bestInds[j][residue-1]+1;
        				if (residue<0)
        					throw new IllegalStateException("Something is wrong with the residual!");
        				if (residue==0) break;
        			}
        		}
        		// A size whose walk does not use up exactly its node count gets coverage -1 and no
        		// set.
        		if (residue == 0)
        			outSets[subtreeSize] = bestSet;
        		else
        			outCoverages[subtreeSize] = -1;
        	}

    	 }
    	 
    	 
    }

	/**
	 * Orders candidates by higher cached coverage when both nodes have one, otherwise by more bits
	 * on, then by the deeper node, then by the smaller index. It returns 0 only for the same
	 * index, so distinct nodes never merge in the TreeSet.
	 */
	private class NodeComparator implements Comparator<Integer> {

		@Override
		public int compare(Integer o1, Integer o2) {
			
			
			int ind1 = o1;
			int ind2 = o2;

			if (_sets[ind1]!=null && _sets[ind2]!=null){
				if (coverage[ind1]!=-1 && coverage[ind2]!=-1){
					if (coverage[ind1]>coverage[ind2])
						return -1;
					if (coverage[ind1]<coverage[ind2])
						return 1;					
				}else{
					int myBitsOn = _sets[ind1].getBitsOn();
					int otherBitsOn = _sets[ind2].getBitsOn();
					
					if (myBitsOn > otherBitsOn)
						return -1;
					if (myBitsOn < otherBitsOn)
						return 1;					
				}
				
			}//if not null
			
			//If they're equal, go for the one farther from the root...
			if (levels[ind1] < levels[ind2])
				return 1;
			if (levels[ind1] > levels[ind2])
				return -1;
			
			if (ind1 < ind2) return -1;
			if (ind1 > ind2) return 1;
			
			
			
			return 0;
			
		}
		
}


	
}
