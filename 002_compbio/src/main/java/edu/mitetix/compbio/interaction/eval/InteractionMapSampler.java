package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.interaction.algo.ConstrainedDenseCluster;
import edu.mitetix.compbio.interaction.algo.SimilarityGraphBuilder;
import edu.mitetix.compbio.interaction.ranking.GeneRanking;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * An implementation of a set sampler. The sampler is defined to have
 * an InteractionMap. It then has methods for drawing various kinds of sets from
 * that interaction map.
 */
public class InteractionMapSampler {
	protected static Random _rand = new Random();

	protected InteractionMap _im = null;

	/**
	 * Constructor. Holds a reference to the InteractionMap.
	 * 
	 * @param im
	 *            The interaction map to work on.
	 */
	public InteractionMapSampler(InteractionMap im) {
		_im = im;
	}

	/**
	 * Draws a connected subgraph of given size.
	 * 
	 * @param size
	 *            The number of nodes for the connected subgraph.
	 * @return The nodes in the subgraph.
	 */
	public Interactor[] drawConnected(int size) {
		int intCount = _im.sizeInteractors();
		Interactor[] ints = new Interactor[intCount];
		_im.getNodes().toArray(ints);
		int[] indices = new int[size];
		Interactor[] sample = new Interactor[size];
		int attempt = 0;
		System.out.println("Randomly drawing a connected component with " + size
				+ " nodes.");
		do {
			// Rejection sampling: uniform random index sets are redrawn until checkConnectivity
			// accepts them. There is no attempt limit.
			if (attempt % 100 == 0 && attempt > 0)
				System.out.println("Attempt " + attempt);
			attempt++;
			RandomSampler.drawRandomIndices(intCount, indices);
		} while (!checkConnectivity(ints, indices));
		for (int k = 0; k < indices.length; k++)
			sample[k] = ints[indices[k]];
		return sample;
	}

	/**
	 * Draws a subgraph which is dense with respect to the input SimilarityAnalysis
	 * object. The subgraph is created by using the ConstrainedDenseCluster method to
	 * create a single dense cluster with the given input size.
	 * 
	 * @param size
	 *            The number of nodes in the subgraph to draw.
	 * @param simAna
	 *            The similarity analysis defining the similarities among nodes.
	 * @param graphThres
	 *            The threshold to use for the similarity matrix.
	 * 
	 * @return The nodes in this subgraph.
	 */
	public Interactor[] drawCorrelated(int size, SimilarityAnalysis simAna, float graphThres) {
		// First build a similarity graph
		SimilarityGraphBuilder sgb = new SimilarityGraphBuilder(simAna);
		WeightedGraph wg = sgb.buildSimpleGraph(_im, graphThres);

		// Then cluster it
		AbstractList<AnnotatedInteractorSet> comps = null;
		ConstrainedDenseCluster sdc = new ConstrainedDenseCluster(wg, _im, size,
				size, true, Float.NEGATIVE_INFINITY, "Density Criterion");
		sdc.setMaxClusters(1);
		// setMaxClusters(1) must come before getClusters(). Only the first cluster is used, and
		// get(0) requires at least one to be found.
		comps = sdc.getClusters();
		Set<Interactor> comp = comps.get(0).getNodes();
		Interactor[] out = new Interactor[comp.size()];
		comp.toArray(out);
		return out;
	}

	/**
	 * Draws a subgraph by taking the most highly ranked nodes, with respect to the
	 * gene ranking.
	 * 
	 * @param size
	 *            The number of nodes to draw, that is the size of the final
	 *            subgraph.
	 * @param gRanking
	 *            The gene ranking to use.
	 * 
	 * @return The nodes in the final subgraph.
	 */
	public Interactor[] drawHighlyRanked(int size, GeneRanking gRanking) {
		// Get connected components
		AbstractList concons = GraphUtilities.getConnectedComponents(_im);
		Set comp = new HashSet();
		Iterator j = concons.iterator();
		while (j.hasNext()) {
			Set cc = (Set) j.next();
			// Only the largest connected component is trimmed; on ties the first one found is
			// kept. If it already has no more than size nodes, it is returned whole.
			if (cc.size() > comp.size())
				comp = cc;
		}
		// Maintain reference articulation point object
		ArticulationPoints ap = new ArticulationPoints(_im);
		ap.setActive(comp);

		// Then process the nodes in the tree
		// Build the tree
		Iterator i = comp.iterator();
		int[] ranks = gRanking.getRanking();
		TreeMap sortTree = new TreeMap();
		while (i.hasNext()) {
			Interactor n = (Interactor) i.next();
			int rank = ranks[n.getIndex()];
			// The rank is negated so the TreeMap's ascending order visits the largest rank value
			// first. For example, ranks 5, 3 and 9 give keys -5, -3 and -9, so the node with rank
			// 9 is tried for removal first.
			RankTreeKey key = new RankTreeKey(n.getIndex(), -rank);
			RankTreeNode value = new RankTreeNode(n.getIndex(), n);
			sortTree.put(key, value);
		}
		// Get the next node, and remove it from the network, if this
		// does not disconnect the network. Iterate
		Set<Interactor> aps = null;
		RankTreeKey key = null;
		RankTreeNode node = null;
		// Trims the component one node at a time until exactly size nodes remain, keeping it
		// connected throughout.
		while (comp.size() > size) {
			if (comp.size() % 100 == 0)
				System.out.println(comp.size());
			// Re-calculate and cache articulation points
			aps = ap.calculate();
			// Pick next node to remove
			int retries = 0;
			Interactor minNode = null;
			i = sortTree.keySet().iterator();
			while (minNode == null) {
				key = (RankTreeKey) i.next();
				node = (RankTreeNode) sortTree.get(key);
				Interactor n = node.node;
				// Articulation points are skipped because removing one would split the component.
				// This loop relies on at least one non-articulation node remaining. A connected
				// set of two or more nodes always has one.
				if (aps.contains(n))
					retries++;
				else {
					minNode = n;
					break;
				}
			}
			// Remove node
			sortTree.remove(key);
			comp.remove(minNode);
			ap.deactivateNode(minNode);
		}
		// Prepare final results
		Interactor[] out = new Interactor[comp.size()];
		comp.toArray(out);
		return out;
	}

	/**
	 * Samples the input interaction map, drawing sets of defined sizes uniformly at
	 * random. The sets are then tested with the given SubgraphEvaluator.
	 * 
	 * @param eval
	 *            The subgraph evaluator to measure sets randomly drawn from the
	 *            matrix.
	 * @param sizes
	 *            The sizes of the subgraph sets to draw.
	 * @param iters
	 *            The number of random draws for each size.
	 * @param progMan The progress manager to handle eventual cancel or advancement
	 * @param connectivity If true, sets are drawn contained in one connected component.
	 *            
	 * @return Returns, for each index, the result of iters draws of sets with size
	 *         the i'th element in the sizes array to draw, which are then treated
	 *         with the eval argument.
	 */
	public float[][] sampleWithEvaluation(SubgraphEvaluator eval, int[] sizes,
			int iters, ProgressManager progMan, boolean connectivity) {
		float[][] out = new float[sizes.length][iters];
		int intCount = _im.sizeInteractors();
		Interactor[] ints = new Interactor[intCount];
		_im.getNodes().toArray(ints);
		progMan.resetProgress();
		progMan.setTitle("Randomly drawing sets...");

		// Start drawing and evaluating
		for (int j = 0; j < sizes.length; j++) {
			progMan.setTitle("Randomly drawing sets with size = " + sizes[j]);
			int size = sizes[j];
			int[] indices = new int[size];
			Interactor[] sample = new Interactor[size];
			for (int iter = 0; iter < iters; iter++) {
				// Cancelling returns null and drops all rows computed so far.
				if (progMan.isCancelled())
					return null;
				// Each draw adds an equal share, so progress reaches 1 after all draws. For
				// example, 3 sizes with 10 iters add 1/30 each.
				progMan.incProgress(1f / (sizes.length * iters));
				// The draw
				if (!connectivity) {
					// The same sample array is refilled on every iteration of this size. An
					// evaluator that keeps the array will see it overwritten.
					RandomSampler.drawRandomIndices(intCount, indices);
					for (int k = 0; k < indices.length; k++)
						sample[k] = ints[indices[k]];
				} else {
					// A new array is returned on every draw here. The result is limited to
					// connected sets no larger than the largest component.
					sample = drawConnectedFast(size);
				}
				// The evaluation
				out[j][iter] = eval.evaluate(sample, size);
			}
		}
		return out;
	}

	protected boolean checkConnectivity(Interactor[] ints, int[] indices) {
		HashSet cons = new HashSet();
		for (int k = 0; k < indices.length; k++)
			cons.add(ints[indices[k]]);
		boolean are = GraphUtilities.areConnected(_im, cons);
		if (are)
			GraphUtilities.areConnected(_im, cons);
		return are;
	}

	/**
	 * This method draws a connected set of given size from the interaction map
	 * using a blind hill-climbing strategy, which gives, if possible, connected
	 * sub-graphs of any size between 0 and N, where N is the size of the biggest
	 * connected component in the graph.
	 */
	public Interactor[] drawConnectedFast(int size) {
		return drawConnectedFast(size, new ArrayList());
	}

	public Interactor[] drawConnectedFast(int size, Collection nodes2ignore) {
		// Algorithm sketch:
		// 0) Choose starting point at random
		// 1) From current point, choose a neighbor at random; add to node set
		// 2) If not yet of size restriction, goto step 1
		// 3) ... else, finished; return
		HashSet<Interactor> cur = new HashSet<Interactor>();
		// With size 0 no edge is drawn, so this is the only case that does not need the map to
		// have edges.
		if (size == 0)
			return new Interactor[0];

		// Only returns once a single walk reaches exactly size nodes. There is no retry limit, so
		// a size no walk can reach keeps this looping.
		while (true) {
			cur.clear();
			// 0) Choose starting edge at random
			Interaction e = (Interaction) drawObject(_im.getEdges());
			Interactor n1 = e.getSource();
			Interactor n2 = e.getTarget();
			// Walks never start on an edge touching an ignored node. This keeps connected draws
			// disjoint from earlier ones.
			if (nodes2ignore.contains(n1) || nodes2ignore.contains(n2))
				continue;
			cur.add(n1);
			if (size > 1)
				cur.add(n2);
			// Neighbor set
			HashSet<Edge> neis = new HashSet<Edge>();
			// Add neighbors to bag
			neis.addAll(n1.getConnectingEdges());
			neis.addAll(n2.getConnectingEdges());
			// Taboo set for those already traversed elements
			HashSet<Edge> taboo = new HashSet<Edge>();
			taboo.add(e);
			while (cur.size() < size) {
				if (neis.isEmpty()) {
					break;
				}
				// 1) Choose a neighbor edge at random
				Interaction cand = (Interaction) drawObject(neis);
				neis.remove(cand);
				// An edge already traversed has been removed from neis here, so it is never tried
				// again in this walk, even one dropped by the ignore checks below.
				if (taboo.contains(cand))
					continue;
				taboo.add(cand);
				// Add new node to list; add new edges to list
				if (cur.contains(cand.getSource())) {
					if (nodes2ignore.contains(cand.getTarget())) {
						continue;
					}
					cur.add(cand.getTarget());
					neis.addAll(cand.getTarget().getConnectingEdges());
				} else if (cur.contains(cand.getTarget())) {
					if (nodes2ignore.contains(cand.getSource())) {
						continue;
					}
					cur.add(cand.getSource());
					neis.addAll(cand.getSource().getConnectingEdges());
				} else
					throw new IllegalStateException("Shouldn't be here");
				// Only keep newer edges in neighbor/traversal list
				neis.removeAll(taboo);
			}// 3) Nothing to do
			if (cur.size() == size) {
				Interactor[] out = new Interactor[cur.size()];
				cur.toArray(out);
				return out;
			}
			// Otherwise the walk got stuck; start over from a new edge
		}
	}

	/**
	 * Uniform pick by walking the iterator, so each call costs time linear in the collection size.
	 * Returns null for an empty collection.
	 */
	protected Object drawObject(Collection set) {
		if (set.isEmpty())
			return null;
		// Pick element at random
		int ind = (int) (Math.random() * set.size());
		Iterator i = set.iterator();
		for (int j = 0; j < ind; j++)
			i.next();
		return i.next();
	}

	/**
	 * Generates randomized subsets for the given interactor set lists, and returns
	 * these randomized sets in a new AnnotatedInteractorSetList object. The
	 * randomized interactor sets have the same size as reference interactor sets.
	 * 
	 * @param ref
	 *            The AnnotatedInteractorSetList object providing the reference
	 *            sizes.
	 * @param connected
	 *            If specified as true, connected subsets are drawn, if false, any
	 *            sub-set of the interactor pool is drawn.
	 * @param progMan
	 *            A progress manager object showing the progress of the randomization
	 *            process.
	 * 
	 * @return An annotated interactor set list with sizes equal to the input list.
	 */
	public <T extends AnnotatedInteractorSet> AnnotatedInteractorSetList<AnnotatedInteractorSet> randomizeSubsets(
			AnnotatedInteractorSetList<T> ref, boolean connected, ProgressManager progMan) {
		AnnotatedInteractorSetList out = new AnnotatedInteractorSetList<AnnotatedInteractorSet>();
		progMan.setProgress(0f);
		int count = 0;
		for (T is : ref.getModules()) {
			progMan.setTitle("Randomizing overlapping for " + is.getTitle());
			// Progress is set before each module is processed, so it reports the fraction already
			// done.
			progMan.setProgress(count++ / (float) ref.size());
			// Do the randomization
			Set<Interactor> set = null;
			if (connected == false) {
				set = drawSimple(is.size());
			} else {
				set = new HashSet(Arrays.asList(drawConnectedFast(is.size())));
			}
			AnnotatedInteractorSet newIs = new AnnotatedInteractorSet(_im,
					"Randomized" + is.getTitle(), set);
			out.addModule(newIs);
		}
		return out;
	}

	/**
	 * Generates randomized, possibly overlapping, subsets for the sizes provided in the given
	 * integer array, drawn as in randomizeSubsets for a reference list.
	 */
	public AnnotatedInteractorSetList<AnnotatedInteractorSet> randomizeSubsets(int[] sizes,
			boolean connected, ProgressManager progMan) {
		AnnotatedInteractorSetList<AnnotatedInteractorSet> out = new AnnotatedInteractorSetList<AnnotatedInteractorSet>(
				"Random subsets");
		for (int i = 0; i < sizes.length; i++) {
			progMan.setProgress(i / (float) sizes.length);
			Set<Interactor> set = connected ? new HashSet(Arrays.asList(drawConnectedFast(sizes[i])))
					: drawSimple(sizes[i]);
			out.addModule(new AnnotatedInteractorSet(_im, "Randomized" + i, set));
		}
		return out;
	}

	/**
	 * Generates randomized subsets for the given subset lists. The randomized
	 * interactor sets have the same size as reference interactor sets.
	 * 
	 * @param sm
	 *            The AnnotatedInteractorSetList object providing the reference
	 *            sizes.
	 * @param connected
	 *            If specified as true, connected subsets are drawn, if false, any
	 *            sub-set of the interactor pool is drawn.
	 * @param progMan
	 *            A progress manager object showing the progress of the randomization
	 *            process.
	 * 
	 * @return An interactor set list with sizes equal to the input list.
	 */
	public AnnotatedInteractorSetList<AnnotatedInteractorSet> randomizeNonOverlappingSubsets(
			AnnotatedInteractorSetList sm, boolean connected,
			ProgressManager progMan) {
		int[] sizes = new int[sm.size()];
		for (int k = 0; k < sm.size(); k++)
			sizes[k] = sm.getSubset(k).size();
		return randomizeNonOverlappingSubsets(sizes, connected, progMan);
	}

	/**
	 * Generates randomized subsets for the sizes provided in the given integer
	 * array. If the connected flag is not set, this method uses a variant of the
	 * simple draw algorithm, which draws nodes uniformly randomly from the pool of
	 * possible nodes. If connection is set to true, it uses the drawConnectedFast()
	 * method of this class.
	 * 
	 * @param sizes
	 *            The sizes of the randomized subsets.
	 * @param connected
	 *            Determines the randomization method as described above.
	 * @return The randomized subsets in a subset list.
	 */
	public AnnotatedInteractorSetList<AnnotatedInteractorSet> randomizeNonOverlappingSubsets(
			int[] sizes, boolean connected, ProgressManager progMan) {
		AnnotatedInteractorSetList<AnnotatedInteractorSet> out = new AnnotatedInteractorSetList<AnnotatedInteractorSet>(
				"Random subsets");
		// The full-population, if we are taking unconnected networks
		HashSet<Interactor> ignored = new HashSet();
		// used is created once and shared by all sizes below, not reset per subset.
		boolean[] used = null;
		Interactor[] ints = null;
		if (connected == false) {
			used = new boolean[_im.sizeInteractors()];
			ints = new Interactor[_im.sizeInteractors()];
			_im.getNodes().toArray(ints);
		}
		// Randomized the required sizes
		for (int i = 0; i < sizes.length; i++) {
			progMan.setTitle(i + "/" + sizes.length
					+ " Randomizing non-overlapping size " + sizes[i]);
			progMan.setProgress(i / (float) sizes.length);
			Interactor[] set = null;
			Set<Interactor> s = null;
			// On failure, null is returned and any subsets drawn so far are discarded.
			if (sizes[i] > _im.getNodes().size() - ignored.size()) {
				System.err.println("Not enough nodes left");
				return null;
			}
			if (connected == false) {
				s = (new HashSet<Interactor>());
				for (int k = 0; k < sizes[i]; k++) {
					int ind = RandomSampler.drawRandomIndex(used);
					s.add(ints[ind]);
				}
			} else {
				// Draw connected
				set = drawConnectedFast(sizes[i], ignored);
				s = new HashSet(Arrays.asList(set));
			}
			// Update list to ignore future nodes
			ignored.addAll(s);
			AnnotatedInteractorSet is = new AnnotatedInteractorSet(_im,
					"Randomized" + i, s);
			out.addModule(is);
		}
		return out;
	}

	/**
	 * Draws a random set from the interactors available to this object. This
	 * implementation is a simple implementation, which uniformly chooses nodes
	 * randomly from the whole interaction map.
	 * 
	 * @param size
	 *            The size of the set to draw.
	 * @return The nodes of the subset drawn.
	 */
	public Set drawSimple(int size) {
		// Mark selected
		Interactor[] ints = new Interactor[_im.sizeInteractors()];
		// A fresh used array is made on each call, so separate calls may return overlapping sets.
		boolean[] used = new boolean[_im.sizeInteractors()];

		_im.getNodes().toArray(ints);
		Set s = new HashSet<Interactor>();
		for (int k = 0; k < size; k++) {
			int ind = RandomSampler.drawRandomIndex(used);
			s.add(ints[ind]);
		}
		return s;
	}

	// ==========================================================
	// I N T E R N A L C L A S S E S
	// ==========================================================
	private class RankTreeKey implements Comparable {
		int index;

		int value;

		public RankTreeKey(int index, int rank) {
			this.index = index;
			this.value = rank;
		}

		/**
		 * Keys with the same index compare as 0 before ranks are looked at, so one node never sits
		 * in the tree twice. Distinct nodes with equal rank are ordered by index, so both stay in
		 * the tree.
		 */
		public int compareTo(Object other) {
			RankTreeKey key = (RankTreeKey) other;
			if (key.index == index)
				return 0;
			if (value != key.value)
				return (value > key.value ? 1 : -1);
			if (index != key.index)
				return (index > key.index ? 1 : -1);
			return 0;
		}

		public boolean equals(Object other) {
			RankTreeKey key = (RankTreeKey) other;
			if (key.index == index)
				return true;
			return false;
		}

		public String toString() {
			return "[" + index + "," + value + "]";
		}
	}

	private class RankTreeNode {
		int index;

		Interactor node;

		RankTreeNode(int index, Interactor n) {
			this.index = index;
			this.node = n;
		}

		public String toString() {
			return "[" + index + "," + node + "]";
		}
	}

}
