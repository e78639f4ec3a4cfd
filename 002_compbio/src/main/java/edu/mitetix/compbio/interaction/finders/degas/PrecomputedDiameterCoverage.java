package edu.mitetix.compbio.interaction.finders.degas;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * For every active node, records how many conditions its BFS neighbourhood covers at each radius
 * up to MAX_DIAMETER.
 */
public class PrecomputedDiameterCoverage {

	/**
	 * Bounds every BFS, and per-node result arrays have MAX_DIAMETER + 1 entries indexed by
	 * radius.
	 */
	protected final int MAX_DIAMETER = 10; // assumed diameter. farther than
											// that, all other indicators are
											// high
											// enough so we won't bother
											// computing

	protected final int CACHE_SIZE = 50;

	protected Map<Interactor, int[]> covers; // for each node, a vector of how

	// many conditions it covers within some range
	// d
	protected Map<Integer, Set<Integer>> coverSet;

	protected Map<Interactor, int[]> totals;

	protected SmartBitVec[] vecs; // the condition vectors

	protected int allowedMisCovers;

	protected InteractionMap im;

	protected FastMaskedGraph fmg;

	public boolean isComputed;
	public int stopRadius;

	// for each root, the distance of every node from that root
    public Map<Integer, int[]> levels;

	/**
	 * The cache must be built after fmg is set, because DistanceCache sizes its arrays from
	 * fmg.sizeNodes().
	 */
	public PrecomputedDiameterCoverage(InteractionMap im,
			SmartBitVec[] compsToVecs, int allowedMisCovers) {
		this.im = im;
		this.fmg = new FastMaskedGraph(im);
		this.vecs = compsToVecs;
		this.allowedMisCovers = allowedMisCovers;
		isComputed = false;
		cache = new DistanceCache(CACHE_SIZE);
	}

	/**
	 * im stays null here, so compute() relies on the given graph.
	 */
	public PrecomputedDiameterCoverage(FastMaskedGraph graph,
			SmartBitVec[] compsToVecs, int allowedMisCovers) {
		this.fmg = graph;
		this.vecs = compsToVecs;
		this.allowedMisCovers = allowedMisCovers;
		isComputed = false;
		cache = new DistanceCache(CACHE_SIZE);
	}

	/**
	 * stopRadius only shrinks while roots are processed, so later roots may explore fewer levels
	 * and the results depend on node order.
	 */
	public void compute(int maxK, int minNumRoots) {
		System.currentTimeMillis();

		covers = new HashMap<Interactor, int[]>();
		totals = new HashMap<Interactor, int[]>();

		if (fmg == null)
			fmg = new FastMaskedGraph(im);
		Interactor[] nodes = fmg.getActiveNodes();

		// BFS from each node
		int[] level = new int[fmg.sizeNodes()];
		int[] nextLevel = new int[fmg.sizeNodes()];

		// Masked nodes have null vectors; the first non-null vector's size is taken as the number
		// of conditions for every node.
		int numConds = 0;
		for (SmartBitVec v : vecs) {
			if (v != null) {
				numConds = v.size();
				break;
			}
		}
		int[] cover = new int[numConds];
		HashMap<Integer, Integer> rootsWithCoverage = new HashMap<Integer, Integer>();
		int i;
		for (i = 0; i <= MAX_DIAMETER; i++) {
			rootsWithCoverage.put(i, 0);
		}

		stopRadius = MAX_DIAMETER;

		for (Interactor starter : nodes) {
			Set<Integer> visited = new HashSet<Integer>();

			// compute the cover for starter by BFS.. TO DO - check that we need
			// index+1
			int[] curResult = new int[MAX_DIAMETER + 1]; // index i
			// corresponds to
			// coverage
			// within
			// distance
			// <=i
			int[] curTotal = new int[MAX_DIAMETER + 1];
			// -1 marks radii not reached, either because the BFS stopped early or ran out of
			// nodes.
			Arrays.fill(curResult, -1);
			Arrays.fill(curTotal, -1);
			int levelIter = 0;
			int nextLevelIter = 0;
			level[levelIter++] = starter.getIndex();
			// Colours are reset per root: 0 unseen, 2 queued, 1 expanded.
			for (Interactor n : fmg.getNodes()) {
				if (n == null)
					continue;

				n.setColor(0);
			}
			Arrays.fill(cover, 0);
			int total = 0;

			int curMinCover = 0;

			int nLevel = 0;
			int numNodes = 0;
			while (levelIter > 0) {
				for (int k = 0; k < levelIter; k++) {
					numNodes++;
					int nInd = level[k];
					Interactor n = fmg.getNode(nInd);

					visited.add(n.getIndex());
					n.setColor(1);

					for (int neiInd : fmg.getNeis(nInd)) {
						Interactor nei = fmg.getNode(neiInd);
						// Only unseen nodes are queued, so no node enters nextLevel twice and the
						// arrays never overflow.
						if (nei.getColor() <= 0 && !fmg.isHidden(neiInd)) {
							nei.setColor(2);

							nextLevel[nextLevelIter++] = neiInd;
						}
					}

					// A null condition vector adds nothing to cover or total.
					SmartBitVec v = vecs[nInd];
					if (v != null) {
						// unite to cover
						v.addToCounts(cover);
						total += v.getBitsOn();

					}
				}
				// check what we've covered
				boolean raised = false;
				// Leaves curMinCover as the largest c with at least size - allowedMisCovers
				// conditions covered by c or more nodes. For example, with cover [3,2,2,0,4] and 1
				// allowed miss, this gives 2.
				do {
					int above = 0;
					for (int k = 0; k < cover.length; k++) {
						if (cover[k] > curMinCover) {
							above++;
						}
					}

					raised = false;

					if (above >= numConds - allowedMisCovers) {

						curMinCover++; // TODO might not be the best..
						raised = true;
					}
				} while (raised);

				curResult[nLevel] = curMinCover;
				curTotal[nLevel] = total;
				// Once maxK is reached, a larger radius cannot give a smaller diameter, so later
				// entries stay -1.
				if (curResult[nLevel] >= maxK) {
					rootsWithCoverage.put(nLevel, +rootsWithCoverage
							.get(nLevel) + 1);
					if (stopRadius > nLevel) {

						int goodRoots = 0;
						for (int lvl = 0; lvl <= nLevel; lvl++) {
							goodRoots += rootsWithCoverage.get(lvl);
						}
						// The search radius is tightened only after minNumRoots roots reach maxK
						// within nLevel.
						if (goodRoots >= minNumRoots) {
							stopRadius = nLevel;
						}
					}

					break; // can't go farther out than this
										// to get a better result
				}

				// prepare for next level
				for (int j = 0; j < nextLevelIter; j++) {
					level[j] = nextLevel[j];
				}
				levelIter = nextLevelIter;
				nextLevelIter = 0;

				nLevel++;
				if (nLevel > MAX_DIAMETER)
					break;
				if (nLevel > stopRadius)
					break;
			}

			covers.put(starter, curResult);
			totals.put(starter, curTotal);

			numNodes = 0;
		}

		isComputed = true;

		System.currentTimeMillis();

	}

	/**
	 * Returns up to number singleton seeds, each mapped to the smallest radius at which it reaches
	 * coverage k.
	 */
	public Map<Set<Integer>, Integer> getBestStartingPoints(int k, int number) {
		int maxTotal = 0;
		for (int[] vec : totals.values()) {
			maxTotal = Math.max(maxTotal, VecCalc.getMax(vec));
		}

		AbstractList<Interactor> nodeList = new ArrayList<Interactor>();
		AbstractList<Integer> combinedList = new ArrayList<Integer>();
		AbstractList<Integer> diamList = new ArrayList<Integer>();
		AbstractList<Integer> totalsList = new ArrayList<Integer>();

		for (Interactor n : covers.keySet()) {
			int[] coverVec = covers.get(n);
			int[] totalVec = totals.get(n);

			int minDiam = -1;
			int minTotal = -1;

			for (int i = 0; i < coverVec.length; i++) {
				if (coverVec[i] >= k) {
					minDiam = i;
					minTotal = totalVec[i];
					break;
				}
			}

			if (minDiam == -1) {
				continue;
			}

			nodeList.add(n);
			// Orders by radius first, then by larger total. Because totals never exceed maxTotal,
			// radii never overlap; with maxTotal 9, radius 1 and total 7 gives 3, while radius 2
			// and total 0 gives 20.
			combinedList.add(minDiam * (maxTotal + 1) - minTotal);
			diamList.add(minDiam);
			totalsList.add(minTotal);
		}

		// get best
		int[] scores = new int[combinedList.size()];
		for (int i = 0; i < scores.length; i++) {
			scores[i] = combinedList.get(i);
		}
		Integer[] ranks = VecCalc.smallestKWithRanks(scores, number);

		Map<Set<Integer>, Integer> startingPoints = new HashMap<Set<Integer>, Integer>();
		for (int i = 0; i < ranks.length; i++) {
			startingPoints.put(Collections.singleton(nodeList.get(ranks[i])
					.getIndex()), diamList.get(ranks[i]));
		}

		return startingPoints;
	}

	/**
	 * Starts from the number candidates with the most bits on. Each one is grown greedily to m
	 * nodes, or to all candidates when there are fewer, adding the candidate whose coverage
	 * overlaps least with the union so far.
	 */
	public Map<Set<Integer>, Integer> getBestMultiNodeStartingPoints(int k,
			int number, int m) {

		Set<Integer> candidateNodes = new HashSet<Integer>();
		int minDiam = getCandidateNodes(k, number, candidateNodes);

		int[] coverages = new int[candidateNodes.size()];
		Integer[] interactors = new Integer[candidateNodes.size()];

		candidateNodes.toArray(interactors);
		// each candidate's coverage is the set of conditions its own vector has on
		coverSet = new HashMap<Integer, Set<Integer>>();
		for (int i = 0; i < coverages.length; i++) {
			SmartBitVec vec = vecs[interactors[i]];
			coverSet.put(interactors[i], new HashSet<Integer>());
			if (vec == null) {
				coverages[i] = 0;
			} else {
				coverages[i] = vec.getBitsOn();
				for (int c = 0; c < vec.size(); c++) {
					if (vec.isBitOn(c))
						coverSet.get(interactors[i]).add(c);
				}
			}
		}
		// contains indices to interactors array, sorted
		int[] ranks = VecCalc.quickSortWithRanks(coverages);

		Set<Integer> candidates = new HashSet<Integer>();

		for (int i = 0; i < number && i < ranks.length; i++) {
			candidates.add(interactors[ranks[ranks.length - i - 1]]);
		}

		Map<Set<Integer>, Integer> output = new HashMap<Set<Integer>, Integer>();
		for (Integer candidate : candidates) {
			Set<Integer> currentSet = new HashSet<Integer>();
			currentSet.add(candidate);

			Set<Integer> currentCoverage = new HashSet<Integer>();
			currentCoverage.addAll(coverSet.get(candidate));
			for (int i = 1; i < m; i++) {
				int bestIntersection = Integer.MAX_VALUE;
				Integer toAdd = null;
				for (Integer candidateNode : candidateNodes) {
					if (currentSet.contains(candidateNode))
						continue;

					Set<Integer> candidateCoverage = new HashSet<Integer>();

					// sampled estimate of the intersection size
					int intersectionSize = approximateIntersection(
							coverSet.get(candidateNode), currentCoverage, 25);
					if (intersectionSize < bestIntersection) {
						bestIntersection = intersectionSize;
						toAdd = candidateNode;
					}
				}
				if (toAdd == null)
					break;
				currentSet.add(toAdd);
				currentCoverage.addAll(coverSet.get(toAdd));
			}

			Set<Integer> resultingSet = new HashSet<Integer>();
			for (Integer i : currentSet) {
				resultingSet.add(i);
			}

			output.put(resultingSet, minDiam);
		}

		return output;
	}

	/**
	 * Collects nodes that reach k at the smallest radius any node reaches it. The radius is
	 * widened one step at a time until number nodes are found or a step adds none, and the final
	 * radius is returned.
	 */
	private int getCandidateNodes(int k, int number,
			Set<Integer> candidateNodes) {
		int minDiam = Integer.MAX_VALUE;
		for (Interactor n : covers.keySet()) {
			int[] arr = covers.get(n);

			for (int i = 0; i <= Math.min(minDiam, arr.length - 1); i++) {
				if ((i == minDiam) && (arr[i] >= k)) {
					candidateNodes.add(n.getIndex());
					continue;
				}
				if ((i < minDiam) && (arr[i] >= k)) {
					minDiam = i;
					candidateNodes.clear();
					candidateNodes.add(n.getIndex());
					break;
				}
			}
		}

		boolean added = true;
		while ((candidateNodes.size() < number) && added
				&& minDiam < MAX_DIAMETER) {
			minDiam = minDiam + 1;
			added = false;

			for (Interactor s : covers.keySet()) {
				// Clamps to the last entry for radii beyond the stored array.
				if (covers.get(s)[Math.min(minDiam, covers.get(s).length - 1)] >= k) {
					added = true;
					candidateNodes.add(s.getIndex());
					if (candidateNodes.size() > 2 * number)
						break;
				}
			}
		}

		// Falls back to single-node seeds when widening alone gave too few candidates.
		if (candidateNodes.size() < number) {
			// get best single node seeds:
			Map<Set<Integer>, Integer> bestSeeds = getBestStartingPoints(k,
					number);
			for (Set<Integer> s : bestSeeds.keySet()) {
				candidateNodes.add(fmg.getNode(s.iterator().next()).getIndex());
			}
		}

		return minDiam;
	}

	/**
	 * Samples param elements of s1 with replacement and scales the hit rate to s1's size. For
	 * example, 5 hits in 25 samples of 100 elements gives 20, with integer truncation.
	 */
	private int approximateIntersection(Set<Integer> s1, Set<Integer> s2,
			int param) {
		if (s1.isEmpty())
			return 0;
		Integer[] s1Array = new Integer[s1.size()];
		s1.toArray(s1Array);
		int count = 0;
		for (int i = 0; i < param; i++) {
			int index = (int) (Math.random() * s1.size());
			if (s2.contains(s1Array[index])) {
				count++;
			}
		}
		return (count * s1.size()) / param;
	}

	/**
	 * One line per node: its symbol, then cover(total) for each radius, with -1 for radii not
	 * reached.
	 */
	public void writeTabDelimited(String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		try {
			for (Interactor n : covers.keySet()) {
				bw.write(n.getSymbol());
				int[] res = covers.get(n);
				int[] totalVec = totals.get(n);
				for (int k = 0; k < res.length; k++) {
					bw.write("\t" + res[k] + "(" + totalVec[k] + ")");
				}

				bw.write("\n");
			}
		} finally {
			bw.close();
		}
	}

	/**
	 * Results from an earlier compute() no longer match the new vectors until compute() runs
	 * again.
	 */
	public void setVecs(SmartBitVec[] newVecs) {
		this.vecs = newVecs;
		isComputed = false;
	}

	/**
	 * Returns the neighbors of node that lie one level closer to root.
	 **/
	public Set<Integer> getBackPointers(
			Map<Integer, Map<Integer, Set<Integer>>> nodesAtLevel, int root,
			int node, int level) {
		if (node == root) {
			return new HashSet<Integer>();
		}

		Set<Integer> out = new HashSet<Integer>();

		Map<Integer, Set<Integer>> nodeLevels = nodesAtLevel.get(root);
		if (nodeLevels == null)
			return out;

		// Passing -1 reads the level from levels, which getLevelsOfNodes must already have filled
		// for root.
		if (level == -1) {
			level = levels.get(root)[node];
		}
		if (!nodeLevels.containsKey(level - 1))
			return out;
		Set<Integer> candidates = nodeLevels.get(level - 1);
		for (int nei : fmg.getNeis(node)) {
			out.add(nei);
		}
		out.retainAll(candidates);

		return out;
	}

	/**
	 * Replaces levels. Every seed of every seed set gets its own distance array and a
	 * level-to-nodes map.
	 */
	public Map<Integer, Map<Integer, Set<Integer>>> getLevelsOfNodes(
			Map<Set<Integer>, Integer> seeds) {
		//Id of starting point => array containing the level of all other nodes
		levels = new HashMap<Integer, int[]>();

		//first index -> starting point,
		//second index -> level
		//	Set<Integer> value -> set of nodes at this level
		Map<Integer, Map<Integer, Set<Integer>>> out = new HashMap<Integer, Map<Integer, Set<Integer>>>();
		for (Set<Integer> seedSet : seeds.keySet()) {
			for (Integer seed : seedSet) {
				levels.put(seed, new int[fmg.sizeNodes()]);
				//for each starting point, initialize its map of nodes at each level
				out.put(seed, new HashMap<Integer, Set<Integer>>());
				Map<Integer, Set<Integer>> lvlMap = out.get(seed);
				int[] distances = fmg.getDistancesFromNode(seed);
				for (int i = 0; i < distances.length; i++) {
					//if level i is not yet mapped, a set is created for it
					if (!lvlMap.keySet().contains(distances[i])) {
						lvlMap.put(distances[i], new HashSet<Integer>());
					}
					//node i is mapped to level distances[i]
					lvlMap.get(distances[i]).add(i);
					//levels.get(seed)[i] : distance from seed node to node i
					levels.get(seed)[i] = distances[i];
				}
			}
		}
		return out;
	}

	/**
	 * Returns -1 when node appears at no level.
	 */
	public int getLevel(Map<Integer, Map<Integer, Set<Integer>>> nodesAtLevel,
			int root, int node) {
		if (node == root)
			return 0;
		Map<Integer, Set<Integer>> nodeLevels = nodesAtLevel.get(root);
		for (int i : nodeLevels.keySet()) {
			if (nodeLevels.get(i).contains(node))
				return i;
		}
		return -1;
	}

	/**
	 * Gives the nodes within distance of root that are also in targetSet.
	 */
	public Set<Integer> getNearestNodes(
			Map<Integer, Map<Integer, Set<Integer>>> nodesAtLevel, int root,
			int distance, Collection<Integer> targetSet) {
		Set<Integer> outSet = new HashSet<Integer>();
		Map<Integer, Set<Integer>> nodeLevels = nodesAtLevel.get(root);
		if (nodeLevels == null)
			return outSet;
		// Levels beyond the farthest node from root are absent
		for (int i = 0; i <= distance && nodeLevels.containsKey(i); i++) {
			outSet.addAll(nodeLevels.get(i));
		}
		outSet.retainAll(targetSet);
		return outSet;
	}

	public DistanceCache cache;

	public int[] getDistancesFromNode(
			Map<Integer, Map<Integer, Set<Integer>>> nodesAtLevel, int root,
			Set<Integer> cc) {
		return fmg.getDistancesFromNode(root);
	}

	/**
	 * Clock-replacement cache of distance arrays, keyed by node index.
	 */
	public class DistanceCache {
		int[][] cache; // cache[i] holds the distances from node indices[i]
		// to all others
		int[] keys; // keys[idx] is the cache slot holding idx, or -1
		int[] indices; // indices[i] is the node whose distances are in cache[i]

		boolean[] used;

		int clockHand;

		public int cacheHits = 0;
		public int cacheMisses = 0;
		public int evictions = 0;

		public DistanceCache(int cacheSize) {
			cache = new int[cacheSize][fmg.sizeNodes()];
			// Null rows mark empty frames for findCacheFrame.
			Arrays.fill(cache, null);

			keys = new int[fmg.sizeNodes()];
			Arrays.fill(keys, -1);

			indices = new int[cacheSize];
			Arrays.fill(indices, -1);

			used = new boolean[cacheSize];

			clockHand = 0;
		}

		public int[] get(int key) {
			if (keys[key] != -1) {
				cacheHits++;
				// The cached array itself is returned, so callers must not modify it.
				int[] toReturn = cache[keys[key]];
				used[keys[key]] = true;
				return toReturn;
			}
			cacheMisses++;
			int[] distances = fmg.getDistancesFromNode(key);

			// Picking a frame may evict another node, so keys[key] is assigned only afterwards.
			int loc = findCacheFrame();
			keys[key] = loc;
			cache[loc] = distances;
			indices[loc] = key;
			used[loc] = true;

			return cache[loc];
		}

		/**
		 * Second-chance clock: an empty frame is taken first. Otherwise used bits are cleared
		 * until an unused frame is found, which happens within two sweeps.
		 */
		public int findCacheFrame() {
			while (true) {
				if (cache[clockHand] == null) {
					// empty frame
					int toReturn = clockHand;
					clockHand = (clockHand + 1) % cache.length;
					return toReturn;
				}
				if (!used[clockHand]) { // frame found
					evictions++;

					// Clearing the evicted node's key makes its next get() a miss.
					keys[indices[clockHand]] = -1;
					indices[clockHand] = -1;
					cache[clockHand] = null;

					int toReturn = clockHand;
					clockHand = (clockHand + 1) % cache.length;
					return toReturn;
				}
				used[clockHand] = false;
				clockHand = (clockHand + 1) % cache.length;
			}
		}
	}
}
