package edu.mitetix.compbio.graph;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.Node;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static graph algorithms over med.graph Graphs, FastMaskedGraphs and adjacency maps:
 * connectivity, shortest paths and distances, cycles and topological order, cores and density.
 * Where direction matters, an edge leads from its first to its second component.
 */
public class GraphUtilities {

	/*------------------------------------------------------------------
	 * Neighbourhoods
	 *------------------------------------------------------------------*/

	/**
	 * The nodes joined to n by an edge that is not ignored (in either direction).
	 */
	private static Set<Node> neighbours(Node n, Collection ignoredEdges) {
		Set<Node> out = new LinkedHashSet<Node>();
		for (Iterator i = n.getConnectingEdges().iterator(); i.hasNext();) {
			Edge e = (Edge)i.next();
			if (ignoredEdges != null && ignoredEdges.contains(e))
				continue;
			GraphComponent other = e.getOtherGraphComponent(n);
			if (other instanceof Node && other != n)
				out.add((Node)other);
		}
		return out;
	}

	/**
	 * The targets of n's outgoing edges.
	 */
	private static Set<Node> successors(Node n) {
		Set<Node> out = new LinkedHashSet<Node>();
		for (Iterator i = n.getOutgoingEdges().iterator(); i.hasNext();) {
			GraphComponent other = ((Edge)i.next()).getSecondGraphComponent();
			if (other instanceof Node)
				out.add((Node)other);
		}
		return out;
	}

	/**
	 * For each node not ignored, the list of its neighbours that are not ignored.
	 *
	 * @param reverse  with directed, map each node to the sources of its incoming edges
	 * @param directed follow edges only in their direction; otherwise both ways
	 * @param ignored  nodes left out, may be null
	 */
	public static Map<Node, AbstractList<Node>> getGraphAdjacencies(Graph g, boolean reverse,
			boolean directed, Collection ignored) {
		Map<Node, AbstractList<Node>> out = new LinkedHashMap<Node, AbstractList<Node>>();
		for (Object o : g.getNodes()) {
			Node n = (Node)o;
			if (ignored != null && ignored.contains(n))
				continue;
			Set<Node> neis = new LinkedHashSet<Node>();
			if (!directed || !reverse)
				for (Iterator i = n.getOutgoingEdges().iterator(); i.hasNext();)
					addEndpoint(neis, ((Edge)i.next()).getSecondGraphComponent(), n, ignored);
			if (!directed || reverse)
				for (Iterator i = n.getIncomingEdges().iterator(); i.hasNext();)
					addEndpoint(neis, ((Edge)i.next()).getFirstGraphComponent(), n, ignored);
			out.put(n, new ArrayList<Node>(neis));
		}
		return out;
	}

	private static void addEndpoint(Set<Node> neis, GraphComponent gc, Node self, Collection ignored) {
		if (gc instanceof Node && gc != self && (ignored == null || !ignored.contains(gc)))
			neis.add((Node)gc);
	}

	/**
	 * For each center, the nodes of each target collection that lie within maxDist steps of it
	 * (the center itself excluded).
	 *
	 * @param directed follow edges only in their direction
	 * @return one map (center to its nodes) per target collection
	 */
	public static Map[] getNeighboursByMaxDist(Graph g, Collection centers, Collection[] targets,
			int maxDist, boolean directed) {
		Map[] out = new Map[targets.length];
		for (int k = 0; k < targets.length; k++)
			out[k] = new HashMap();
		for (Object o : centers) {
			if (!(o instanceof Node))
				continue;
			Node center = (Node)o;
			Set<Node> reached = new HashSet<Node>();
			Set<Node> level = Collections.singleton(center);
			Set<Node> seen = new HashSet<Node>(level);
			for (int d = 0; d < maxDist && !level.isEmpty(); d++) {
				Set<Node> next = new HashSet<Node>();
				for (Node n : level)
					for (Node nei : directed ? successors(n) : neighbours(n, null))
						if (seen.add(nei))
							next.add(nei);
				reached.addAll(next);
				level = next;
			}
			for (int k = 0; k < targets.length; k++) {
				Set<Node> inTarget = new HashSet<Node>(reached);
				inTarget.retainAll(targets[k]);
				out[k].put(center, inTarget);
			}
		}
		return out;
	}

	/*------------------------------------------------------------------
	 * Connectivity
	 *------------------------------------------------------------------*/

	/**
	 * The nodes reachable from start through the allowed nodes, not crossing ignored edges,
	 * start included.
	 *
	 * @param allowed      may be null for all nodes
	 * @param ignoredEdges may be null
	 */
	public static Set<Node> getConnectedComponent(Graph g, Node start, Collection allowed, Collection ignoredEdges) {
		Set<Node> out = new LinkedHashSet<Node>();
		Deque<Node> todo = new ArrayDeque<Node>();
		out.add(start);
		todo.add(start);
		while (!todo.isEmpty()) {
			Node n = todo.poll();
			for (Node nei : neighbours(n, ignoredEdges)) {
				if (allowed != null && !allowed.contains(nei))
					continue;
				if (out.add(nei))
					todo.add(nei);
			}
		}
		return out;
	}

	public static Set<Node> getConnectedComponent(Graph g, Node start) {
		return getConnectedComponent(g, start, null, null);
	}

	/**
	 * The connected components of the graph.
	 */
	public static <N extends Node> AbstractList<Set<N>> getConnectedComponents(Graph g) {
		return getConnectedComponents(g, (Collection<N>)g.getNodes(), null);
	}

	/**
	 * The connected components of the subgraph induced by the nodes, without the ignored edges.
	 *
	 * @param ignoredEdges may be null
	 */
	@SuppressWarnings("unchecked")
	public static <N extends Node> AbstractList<Set<N>> getConnectedComponents(Graph g,
			Collection<? extends N> nodes, Collection ignoredEdges) {
		AbstractList<Set<N>> out = new ArrayList<Set<N>>();
		Set<N> allowed = new LinkedHashSet<N>(nodes);
		Set<N> done = new HashSet<N>();
		for (N n : allowed) {
			if (done.contains(n))
				continue;
			Set<N> comp = (Set<N>)(Set)getConnectedComponent(g, n, allowed, ignoredEdges);
			done.addAll(comp);
			out.add(comp);
		}
		return out;
	}

	/**
	 * Whether the nodes induce a connected subgraph (true for zero or one node).
	 */
	public static boolean areConnected(Graph g, Set nodes) {
		if (nodes.size() < 2)
			return true;
		Node start = (Node)nodes.iterator().next();
		return getConnectedComponent(g, start, nodes, null).size() == nodes.size();
	}

	/**
	 * Whether an edge joins the nodes: from n1 to n2, or with ignoreDirection in either
	 * direction.
	 */
	public static boolean areConnected(Graph g, Node n1, Node n2, boolean ignoreDirection) {
		for (Iterator i = n1.getOutgoingEdges().iterator(); i.hasNext();)
			if (((Edge)i.next()).getSecondGraphComponent() == n2)
				return true;
		if (ignoreDirection)
			for (Iterator i = n1.getIncomingEdges().iterator(); i.hasNext();)
				if (((Edge)i.next()).getFirstGraphComponent() == n2)
					return true;
		return false;
	}

	/**
	 * The connected components of the subgraph of the FastMaskedGraph induced by the nodes marked
	 * in the mask.
	 */
	public static AbstractList<Set<Integer>> getConnectedComponents(FastMaskedGraph fmg, boolean[] mask) {
		AbstractList<Set<Integer>> out = new ArrayList<Set<Integer>>();
		boolean[] done = new boolean[mask.length];
		for (int s = 0; s < mask.length; s++) {
			if (!mask[s] || done[s])
				continue;
			Set<Integer> comp = new HashSet<Integer>();
			Deque<Integer> todo = new ArrayDeque<Integer>();
			done[s] = true;
			todo.add(s);
			while (!todo.isEmpty()) {
				int n = todo.poll();
				comp.add(n);
				for (int nei : fmg.getNeis(n))
					if (mask[nei] && !done[nei]) {
						done[nei] = true;
						todo.add(nei);
					}
			}
			out.add(comp);
		}
		return out;
	}

	/**
	 * The nodes of the graph that remain after removing nodes with fewer than n neighbours until
	 * none is left, split into connected components (each a set of at least n+1 nodes).
	 *
	 * @param undirectedOnly use only undirected edges
	 * @param ignoredEdges   may be null
	 */
	public static AbstractList<Set<Node>> findMaximalConnectedNCores(Graph g, int n, boolean undirectedOnly,
			Collection ignoredEdges) {
		Set<Edge> ignored = new HashSet<Edge>();
		if (ignoredEdges != null)
			ignored.addAll(ignoredEdges);
		if (undirectedOnly)
			for (Object o : g.getEdges())
				if (((Edge)o).isDirected())
					ignored.add((Edge)o);

		Set<Node> core = new HashSet<Node>((Collection<Node>)g.getNodes());
		Map<Node, Set<Node>> neis = new HashMap<Node, Set<Node>>();
		for (Node node : core)
			neis.put(node, neighbours(node, ignored));
		Deque<Node> todo = new ArrayDeque<Node>();
		for (Node node : core)
			if (neis.get(node).size() < n)
				todo.add(node);
		while (!todo.isEmpty()) {
			Node node = todo.poll();
			if (!core.remove(node))
				continue;
			for (Node nei : neis.get(node)) {
				Set<Node> neiNeis = neis.get(nei);
				neiNeis.remove(node);
				if (core.contains(nei) && neiNeis.size() < n)
					todo.add(nei);
			}
		}
		AbstractList<Set<Node>> out = new ArrayList<Set<Node>>();
		Set<Node> done = new HashSet<Node>();
		for (Node node : core) {
			if (done.contains(node))
				continue;
			Set<Node> comp = getConnectedComponent(g, node, core, ignored);
			done.addAll(comp);
			out.add(comp);
		}
		return out;
	}

	/**
	 * The fraction of node pairs joined by an edge: edges within the nodes / (k(k-1)/2); 0 for
	 * fewer than two nodes.
	 */
	public static float computeDensity(GraphInterface gi, Collection nodes) {
		int k = nodes.size();
		if (k < 2)
			return 0;
		int edges = 0;
		for (Object n : nodes) {
			if (!gi.containsNode(n))
				continue;
			for (Object nei : gi.getAdjacentNodes(n))
				if (nei != n && nodes.contains(nei))
					edges++;
		}
		// Each inner edge was counted from both of its ends.
		return (edges / 2f) / (k * (k - 1) / 2f);
	}

	/*------------------------------------------------------------------
	 * Distances and shortest paths
	 *------------------------------------------------------------------*/

	/**
	 * BFS distances from source over the adjacency map, for the targets reached (the source
	 * itself is not listed).
	 */
	public static Map<Node, Integer> computeDistancesFromNode(Map<? extends Node, ? extends Collection<? extends Node>> adj,
			Node source, Collection<? extends Node> targets) {
		Map<Node, Integer> out = new HashMap<Node, Integer>();
		Set<Node> toFind = new HashSet<Node>(targets);
		toFind.remove(source);
		Set<Node> seen = new HashSet<Node>();
		seen.add(source);
		List<Node> level = new ArrayList<Node>();
		level.add(source);
		int dist = 0;
		while (!level.isEmpty() && !toFind.isEmpty()) {
			dist++;
			List<Node> next = new ArrayList<Node>();
			for (Node n : level) {
				Collection<? extends Node> neis = adj.get(n);
				if (neis == null)
					continue;
				for (Node nei : neis)
					if (seen.add(nei)) {
						next.add(nei);
						if (toFind.remove(nei))
							out.put(nei, dist);
					}
			}
			level = next;
		}
		return out;
	}

	/**
	 * BFS distances from source, moving only through the allowed nodes (source included);
	 * indexed by node, Integer.MAX_VALUE where not reached.
	 */
	public static int[] computeDistancesFromNode(FastMaskedGraph fmg, int source, Set<Integer> allowed) {
		int[] dists = new int[fmg.sizeNodes()];
		Arrays.fill(dists, Integer.MAX_VALUE);
		dists[source] = 0;
		Deque<Integer> todo = new ArrayDeque<Integer>();
		todo.add(source);
		while (!todo.isEmpty()) {
			int n = todo.poll();
			for (int nei : fmg.getNeis(n))
				if (dists[nei] == Integer.MAX_VALUE && allowed.contains(nei)) {
					dists[nei] = dists[n] + 1;
					todo.add(nei);
				}
		}
		return dists;
	}

	/**
	 * A shortest path from source to the nearest of the targets over the adjacency map: the
	 * nodes from the target reached back to the source, both included; null when no target is
	 * reachable.
	 */
	public static AbstractList<Node> computeShortestPath(Map<? extends Node, ? extends Collection<? extends Node>> adj,
			Node source, Set<? extends Node> targets) {
		Map<Node, Node> parent = new HashMap<Node, Node>();
		parent.put(source, null);
		Deque<Node> todo = new ArrayDeque<Node>();
		todo.add(source);
		while (!todo.isEmpty()) {
			Node n = todo.poll();
			if (targets.contains(n)) {
				AbstractList<Node> path = new ArrayList<Node>();
				for (Node p = n; p != null; p = parent.get(p))
					path.add(p);
				return path;
			}
			Collection<? extends Node> neis = adj.get(n);
			if (neis == null)
				continue;
			for (Node nei : neis)
				if (!parent.containsKey(nei)) {
					parent.put(nei, n);
					todo.add(nei);
				}
		}
		return null;
	}

	/**
	 * As computeShortestPath with buffers, allocating its own.
	 */
	public static AbstractList<Integer> computeShortestPath(FastMaskedGraph fmg, int source, Set<Integer> targets) {
		return computeShortestPath(fmg, source, targets, new HashMap<Integer, Integer>(),
				new HashSet<Integer>(), new HashSet<Integer>(), new HashSet<Integer>(), new ArrayList<Integer>());
	}

	/**
	 * A shortest path (BFS by levels) from source to the nearest of the targets: the nodes from
	 * the target reached back to the source, both included. The given collections are cleared
	 * and used as working space, so repeated calls allocate nothing; outPath receives the path
	 * and is returned, or null when no target is reachable.
	 */
	public static AbstractList<Integer> computeShortestPath(FastMaskedGraph fmg, int source, Set<Integer> targets,
			Map<Integer, Integer> traceBack, Set<Integer> level, Set<Integer> nextLevel, Set<Integer> done,
			AbstractList<Integer> outPath) {
		traceBack.clear();
		level.clear();
		nextLevel.clear();
		done.clear();
		outPath.clear();
		level.add(source);
		done.add(source);
		Integer found = targets.contains(source) ? Integer.valueOf(source) : null;
		while (found == null && !level.isEmpty()) {
			for (int n : level) {
				for (int nei : fmg.getNeis(n)) {
					if (fmg.isHidden(nei) || !done.add(nei))
						continue;
					traceBack.put(nei, n);
					nextLevel.add(nei);
					if (found == null && targets.contains(nei))
						found = nei;
				}
				if (found != null)
					break;
			}
			level.clear();
			level.addAll(nextLevel);
			nextLevel.clear();
		}
		if (found == null)
			return null;
		for (Integer p = found; p != null; p = traceBack.get(p))
			outPath.add(p);
		return outPath;
	}

	/*------------------------------------------------------------------
	 * Cycles and order (edges lead from first to second component)
	 *------------------------------------------------------------------*/

	/**
	 * Whether the subgraph induced by the nodes, without the ignored ones, has a directed cycle.
	 */
	public static boolean hasCycles(Graph g, Set nodes, Set ignored) {
		Set<Node> allowed = new LinkedHashSet<Node>();
		for (Object o : nodes)
			if (ignored == null || !ignored.contains(o))
				allowed.add((Node)o);
		return kahnOrder(allowed, Collections.<Node>emptySet()).size() < allowed.size();
	}

	/**
	 * The nodes of the graph in topological order, the incoming edges of the feedback nodes left
	 * out (so that they break the cycles).
	 *
	 * @throws IllegalStateException when cycles remain
	 */
	public static ArrayList getTopologicalSort(Graph g, Set feedbackNodes) {
		Set<Node> all = new LinkedHashSet<Node>((Collection<Node>)g.getNodes());
		ArrayList<Node> order = kahnOrder(all, feedbackNodes == null ? Collections.emptySet() : feedbackNodes);
		if (order.size() < all.size())
			throw new IllegalStateException("The graph has cycles that the feedback set does not break");
		return order;
	}

	/**
	 * Kahn's algorithm on the allowed nodes; edges into cut nodes do not count. The result is
	 * shorter than the node set when a cycle remains.
	 */
	private static ArrayList<Node> kahnOrder(Set<Node> allowed, Set cut) {
		Map<Node, Integer> inDegree = new HashMap<Node, Integer>();
		for (Node n : allowed)
			inDegree.put(n, 0);
		for (Node n : allowed)
			for (Node succ : successors(n))
				if (allowed.contains(succ) && !cut.contains(succ))
					inDegree.put(succ, inDegree.get(succ) + 1);
		Deque<Node> ready = new ArrayDeque<Node>();
		for (Node n : allowed)
			if (inDegree.get(n) == 0)
				ready.add(n);
		ArrayList<Node> order = new ArrayList<Node>();
		while (!ready.isEmpty()) {
			Node n = ready.poll();
			order.add(n);
			for (Node succ : successors(n)) {
				if (!allowed.contains(succ) || cut.contains(succ))
					continue;
				int d = inDegree.get(succ) - 1;
				inDegree.put(succ, d);
				if (d == 0)
					ready.add(succ);
			}
		}
		return order;
	}

	/**
	 * The strongly connected components (Kosaraju, iterative).
	 */
	private static List<Set<Node>> stronglyConnectedComponents(Graph g) {
		List<Node> nodes = new ArrayList<Node>((Collection<Node>)g.getNodes());
		// First pass: finishing order
		List<Node> finished = new ArrayList<Node>();
		Set<Node> visited = new HashSet<Node>();
		for (Node s : nodes) {
			if (!visited.add(s))
				continue;
			Deque<Object[]> stack = new ArrayDeque<Object[]>();
			stack.push(new Object[] {s, successors(s).iterator()});
			while (!stack.isEmpty()) {
				Object[] top = stack.peek();
				Iterator<Node> it = (Iterator<Node>)top[1];
				if (it.hasNext()) {
					Node next = it.next();
					if (visited.add(next))
						stack.push(new Object[] {next, successors(next).iterator()});
				} else {
					finished.add((Node)top[0]);
					stack.pop();
				}
			}
		}
		// Second pass: on the reversed edges, in reverse finishing order
		List<Set<Node>> out = new ArrayList<Set<Node>>();
		Set<Node> assigned = new HashSet<Node>();
		for (int k = finished.size() - 1; k >= 0; k--) {
			Node s = finished.get(k);
			if (!assigned.add(s))
				continue;
			Set<Node> comp = new HashSet<Node>();
			Deque<Node> todo = new ArrayDeque<Node>();
			todo.add(s);
			while (!todo.isEmpty()) {
				Node n = todo.poll();
				comp.add(n);
				for (Iterator i = n.getIncomingEdges().iterator(); i.hasNext();) {
					GraphComponent pred = ((Edge)i.next()).getFirstGraphComponent();
					if (pred instanceof Node && assigned.add((Node)pred))
						todo.add((Node)pred);
				}
			}
			out.add(comp);
		}
		return out;
	}

	private static boolean hasSelfLoop(Node n) {
		for (Iterator i = n.getOutgoingEdges().iterator(); i.hasNext();)
			if (((Edge)i.next()).getSecondGraphComponent() == n)
				return true;
		return false;
	}

	/**
	 * The nodes that lie on a directed cycle.
	 */
	public static Set<Node> getNodesOnCycle(Graph g) {
		Set<Node> out = new HashSet<Node>();
		for (Set<Node> comp : stronglyConnectedComponents(g))
			if (comp.size() > 1 || hasSelfLoop(comp.iterator().next()))
				out.addAll(comp);
		return out;
	}

	/**
	 * The edges that lie on a directed cycle: those within one strongly connected component.
	 */
	public static Set<Edge> getEdgesOnCycle(Graph g) {
		Map<Node, Set<Node>> compOf = new HashMap<Node, Set<Node>>();
		for (Set<Node> comp : stronglyConnectedComponents(g))
			for (Node n : comp)
				compOf.put(n, comp);
		Set<Edge> out = new HashSet<Edge>();
		for (Object o : g.getEdges()) {
			Edge e = (Edge)o;
			GraphComponent first = e.getFirstGraphComponent();
			GraphComponent second = e.getSecondGraphComponent();
			if (first == second || (compOf.get(first) != null && compOf.get(first) == compOf.get(second)))
				out.add(e);
		}
		return out;
	}

	/**
	 * A smallest set of nodes whose removal leaves no directed cycle, found by trying all sets
	 * of the nodes on cycles in increasing size (exponential in their number).
	 */
	public static Set<Node> getFeedbackSetExhaustive(Graph g) {
		List<Node> candidates = new ArrayList<Node>(getNodesOnCycle(g));
		Set allNodes = g.getNodes();
		for (int size = 0; size <= candidates.size(); size++) {
			int[] combo = new int[size];
			for (int k = 0; k < size; k++)
				combo[k] = k;
			while (true) {
				Set<Node> removed = new HashSet<Node>();
				for (int ind : combo)
					removed.add(candidates.get(ind));
				if (!hasCycles(g, allNodes, removed))
					return removed;
				// Next combination in lexicographic order
				int pos = size - 1;
				while (pos >= 0 && combo[pos] == candidates.size() - size + pos)
					pos--;
				if (pos < 0)
					break;
				combo[pos]++;
				for (int k = pos + 1; k < size; k++)
					combo[k] = combo[k - 1] + 1;
			}
		}
		return new HashSet<Node>(candidates);
	}

	/**
	 * The nodes without outgoing edges; with directedOnly undirected edges do not count as
	 * outgoing.
	 */
	public static AbstractList<Node> computeSinks(Graph g, boolean directedOnly) {
		AbstractList<Node> out = new ArrayList<Node>();
		for (Object o : g.getNodes()) {
			Node n = (Node)o;
			boolean sink = true;
			for (Iterator i = n.getOutgoingEdges().iterator(); i.hasNext();) {
				Edge e = (Edge)i.next();
				if (!directedOnly || e.isDirected()) {
					sink = false;
					break;
				}
			}
			if (sink)
				out.add(n);
		}
		return out;
	}

	/*------------------------------------------------------------------
	 * Changes
	 *------------------------------------------------------------------*/

	/**
	 * Removes the node from the graph together with its edges (from an InteractionMap through
	 * its own bookkeeping).
	 */
	public static void removeNode(Graph g, Node n) {
		if (g instanceof InteractionMap) {
			((InteractionMap)g).removeInteractor((Interactor)n);
			return;
		}
		for (Object e : new ArrayList<Object>(n.getConnectingEdges()))
			g.removeEdge((Edge)e);
		g.removeNode(n);
	}
}
