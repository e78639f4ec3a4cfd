package edu.mitetix.compbio.interaction.cover.algo;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.finders.degas.PrecomputedDiameterCoverage;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the Minimum Co-Scored SubNetwork (multi-cover) finders: finds, in every connected
 * component of the graph, small sets of nodes whose vectors cover each element of the universe
 * as many times as the multi-cover vector asks (up to the allowed mis-covers). It keeps, for
 * every module found, its coverage and the seed it was grown from.
 */
public abstract class AbstractMCSCFinder {

	protected FastMaskedGraph _fmg;
	/** The vector of each node, indexed by node index; null for nodes without one */
	protected SmartBitVec[] _sets;
	/** The elements to cover */
	protected AbstractList<String> _univ;
	protected MCSCFinderConfiguration _config;
	protected PrecomputedDiameterCoverage _pdc;
	/** How many times each element has to be covered */
	protected int[] _multiCover;
	/** The connected components of the graph, as of the last find */
	protected int[][] _ccs;

	protected AbstractList<Integer> _minCovers = new ArrayList<Integer>();
	protected AbstractList<Integer> _maxCovers = new ArrayList<Integer>();
	protected AbstractList<Float> _averageCovers = new ArrayList<Float>();
	protected AbstractList<int[]> _covers = new ArrayList<int[]>();
	protected AbstractList<Set<Integer>> _seeds = new ArrayList<Set<Integer>>();

	public AbstractMCSCFinder(FastMaskedGraph fmg, SmartBitVec[] sets, AbstractList<String> univ,
			MCSCFinderConfiguration config, PrecomputedDiameterCoverage pdc) {
		_fmg = fmg;
		_sets = sets;
		_univ = univ;
		_config = config;
		_pdc = pdc;
	}

	/**
	 * Finds modules in the given component and adds them to out; each module added is followed
	 * (or preceded) by one addEntry call with its coverage and seed.
	 */
	protected abstract void findInComponent(int[] cc, int[] multiCover, AbstractList<Set<Integer>> out);

	/**
	 * Runs the search over every connected component.
	 * @param multiCover - how many times each element has to be covered
	 * @return the modules, as sets of node indices, in the order of the get*Covers and getSeeds lists
	 */
	public AbstractList<Set<Integer>> find(int[] multiCover) {
		_multiCover = multiCover;
		_minCovers.clear();
		_maxCovers.clear();
		_averageCovers.clear();
		_covers.clear();
		_seeds.clear();

		AbstractList<Set<Integer>> out = new ArrayList<Set<Integer>>();
		_ccs = _fmg.getConnectedComponents();
		for (int[] cc : _ccs) {
			if (cc.length == 0)
				continue;
			findInComponent(cc, multiCover, out);
		}
		return out;
	}

	/**
	 * @return true when at most allowedMisCovers elements are covered fewer times than required
	 */
	public static boolean meetsMultiCover(int[] counts, int[] multiCover, int allowedMisCovers) {
		int misses = 0;
		for (int k = 0; k < multiCover.length; k++) {
			if (counts[k] < multiCover[k]) {
				misses++;
				if (misses > allowedMisCovers)
					return false;
			}
		}
		return true;
	}

	/**
	 * @return how many times the module covers each element
	 */
	public int[] computeCoverage(Set<Integer> module) {
		int[] coverage = new int[_univ.size()];
		for (Integer n : module) {
			if (_sets[n] != null)
				_sets[n].addToCounts(coverage);
		}
		return coverage;
	}

	/**
	 * Records the coverage and the seed of a module just found.
	 */
	protected void addEntry(int[] coverage, Set<Integer> seed) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		float sum = 0;
		for (int c : coverage) {
			min = Math.min(min, c);
			max = Math.max(max, c);
			sum += c;
		}
		if (coverage.length == 0) {
			min = 0;
			max = 0;
		}
		_minCovers.add(min);
		_maxCovers.add(max);
		_averageCovers.add(coverage.length == 0 ? 0f : sum / coverage.length);
		_covers.add(coverage.clone());
		_seeds.add(new HashSet<Integer>(seed));
	}

	/**
	 * Removes the nodes that the module does not need: a node outside the seed goes when the
	 * module still meets the multi-cover without it and, if connectivity is used, does not
	 * split into more connected components. Nodes are tried by increasing degree inside the
	 * module, then by fewer bits on. SIMPLE_GREEDY does no clean up; algorithms that require
	 * clean up repeat the pass until nothing is removed, the others make one pass.
	 * The coverage is updated in place.
	 */
	protected void doCleanUp(Set<Integer> module, int[] coverage, Set<Integer> seed) {
		if (_config.getAlgorithm() == MCSCFinderConfiguration.Algorithm.SIMPLE_GREEDY)
			return;

		boolean repeat = _config.getAlgorithm().requiresCleanUp();
		boolean removed = true;
		while (removed) {
			removed = false;
			Integer[] order = new Integer[module.size()];
			module.toArray(order);
			final int[] degrees = new int[_fmg.sizeNodes()];
			for (Integer n : order) {
				for (int nei : _fmg.getNeis(n)) {
					if (module.contains(nei))
						degrees[n]++;
				}
			}
			Arrays.sort(order, new Comparator<Integer>() {
				public int compare(Integer o1, Integer o2) {
					if (degrees[o1] != degrees[o2])
						return degrees[o1] - degrees[o2];
					return getBitsOn(o1) - getBitsOn(o2);
				}
			});

			for (Integer n : order) {
				if (seed.contains(n))
					continue;
				SmartBitVec vec = _sets[n];
				int[] without = coverage.clone();
				if (vec != null)
					without = vec.subtractFromCounts(without);
				if (!meetsMultiCover(without, _multiCover, _config.getAllowedMisCovers()))
					continue;
				if (_config.isUseConnectivity()) {
					int before = numConnectedComponents(module);
					module.remove(n);
					if (numConnectedComponents(module) > before) {
						module.add(n);
						continue;
					}
				} else {
					module.remove(n);
				}
				System.arraycopy(without, 0, coverage, 0, coverage.length);
				removed = true;
			}
			if (!repeat)
				break;
		}
	}

	/**
	 * @return the number of connected components the module forms in the graph
	 */
	public int numConnectedComponents(Set<Integer> module) {
		Set<Integer> seen = new HashSet<Integer>();
		int count = 0;
		for (Integer start : module) {
			if (seen.contains(start))
				continue;
			count++;
			AbstractList<Integer> queue = new ArrayList<Integer>();
			queue.add(start);
			seen.add(start);
			for (int i = 0; i < queue.size(); i++) {
				for (int nei : _fmg.getNeis(queue.get(i))) {
					if (module.contains(nei) && seen.add(nei))
						queue.add(nei);
				}
			}
		}
		return count;
	}

	/**
	 * @return a singleton seed for each node of the component with the most bits on
	 */
	protected Set<Set<Integer>> findMaxCoverage(int[] cc) {
		Set<Set<Integer>> out = new HashSet<Set<Integer>>();
		int max = -1;
		for (int n : cc) {
			if (_fmg.isHidden(n) || _sets[n] == null)
				continue;
			int bits = _sets[n].getBitsOn();
			if (bits > max) {
				max = bits;
				out.clear();
			}
			if (bits == max)
				out.add(Collections.singleton(n));
		}
		return out;
	}

	/**
	 * @return singleton seeds for the k nodes of the component with the most bits on
	 */
	protected Set<Set<Integer>> findBestCoverage(int[] cc, int k) {
		Set<Set<Integer>> out = new HashSet<Set<Integer>>();
		for (Integer n : sortByBitsOn(cc)) {
			if (out.size() >= k)
				break;
			out.add(Collections.singleton(n));
		}
		return out;
	}

	/**
	 * Grows a seed of seedSize nodes from each of the k nodes of the component with the most bits
	 * on, adding each time the neighbor of the seed with the greatest gain toward the multi-cover.
	 */
	protected Set<Set<Integer>> findBestMultipleNodeSeeds(int[] cc, int k, int seedSize) {
		Set<Set<Integer>> out = new HashSet<Set<Integer>>();
		int count = 0;
		for (Integer start : sortByBitsOn(cc)) {
			if (count++ >= k)
				break;
			Set<Integer> seed = new HashSet<Integer>();
			seed.add(start);
			int[] counts = computeCoverage(seed);
			while (seed.size() < seedSize) {
				int best = -1;
				int bestGain = -1;
				for (Integer n : seed) {
					for (int nei : _fmg.getNeis(n)) {
						if (seed.contains(nei) || _fmg.isHidden(nei) || _sets[nei] == null)
							continue;
						int gain = _sets[nei].getPotentialCountImprovement(counts, _multiCover);
						if (gain > bestGain) {
							bestGain = gain;
							best = nei;
						}
					}
				}
				if (best == -1)
					break;
				seed.add(best);
				_sets[best].addToCounts(counts);
			}
			out.add(seed);
		}
		return out;
	}

	private AbstractList<Integer> sortByBitsOn(int[] cc) {
		AbstractList<Integer> nodes = new ArrayList<Integer>();
		for (int n : cc) {
			if (!_fmg.isHidden(n) && _sets[n] != null)
				nodes.add(n);
		}
		Collections.sort(nodes, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return getBitsOn(o2) - getBitsOn(o1);
			}
		});
		return nodes;
	}

	private int getBitsOn(int n) {
		return _sets[n] == null ? 0 : _sets[n].getBitsOn();
	}

	public AbstractList<Integer> getMinCovers() {
		return _minCovers;
	}

	public AbstractList<Integer> getMaxCovers() {
		return _maxCovers;
	}

	public AbstractList<Float> getAverageCovers() {
		return _averageCovers;
	}

	public AbstractList<int[]> getCovers() {
		return _covers;
	}

	public AbstractList<Set<Integer>> getSeeds() {
		return _seeds;
	}
}
