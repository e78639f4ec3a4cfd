/*
 * Computes a maximum flow on a FlowGraph with the relabel-to-front form of push-relabel.
 * calculateFlows first calls preprocess, which saturates every source edge to build a preflow. It
 * then walks the inner nodes in list order, discharging each one. When a discharge raises a node's
 * label, that node moves to the front of the list and the walk resumes just after it. The sink's
 * final excess is the flow value. The auxList buffer is shared as the output list by both
 * preprocess and lift.
 */
package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.graph.GraphUtilities;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PushRelabelAlgorithm implements MaxFlowAlgorithm {

	private FlowGraph _graph = null;

	private FlowNode _source = null;

	private FlowNode _sink = null;

	private int _n = 0;

	private int _m = 0;

	private List auxList = new LinkedList();

	private float _maxFlow = 0.0F;

	public PushRelabelAlgorithm(FlowGraph graph) {
		super();
		setGraph(graph);
	}

	public void setGraph(FlowGraph graph) {
		_graph = graph;
		_n = _graph.getNodes().size();
		_m = _graph.getEdges().size();
		_source = _graph.getSource();
		_sink = _graph.getSink();

	}

	public void calculateFlows() {

		preprocess();

		List l = new LinkedList(_graph.getNodes());
		l.remove(_source);
		l.remove(_sink);

		int curInd = 0;

		// init neighbor iterator
		Iterator i = l.iterator();
		while (i.hasNext())
			((FlowNode) i.next()).initCurrentEdge();

		// Requires at least one node other than the source and sink; otherwise get(0) throws
		// IndexOutOfBoundsException.
		FlowNode curNode = (FlowNode) l.get(curInd);
		while (curNode != null) {


			int oh = curNode.getLabel();
			discharge(curNode);
			
			// A raised label moves the node to index 0, and the increment below sets curInd to 1,
			// so the scan continues with the node right after it. For example, in [a,b,c] a
			// relabel of c gives [c,a,b] and a is examined next.
			if (curNode.getLabel() > oh) {
				l.remove(curNode);
				l.add(0, curNode);
				curInd = 0;
			}

			curInd++;
			if (curInd >= l.size())
				curNode = null;
			else
				
				curNode = (FlowNode) l.get(curInd);

		}

		
		_maxFlow = _sink.getExcess();


	}

	/**
	 * Create a pre flow : all outgoing edges in source are filled to capacity
	 */
	private void preprocess() {
		// A source label of n keeps source edges from becoming admissible back toward the source
		// until inner labels exceed n.
		_source.setLabel(_n);
		_source.getOutgoingEdges(auxList);
		Iterator i = auxList.iterator();

		while (i.hasNext()) {
			FlowEdge e = (FlowEdge) i.next();

			// saturate e
			float cap = e.getCapacity();
			e.setFlow(cap);

			e.getTarget().setExcess(cap);
			// The source excess becomes the negative of its total outgoing capacity.
			_source.updateExcess(-cap);
		}
	}

	private void discharge(FlowNode n) {

		if (n.getExcess() == 0.0F)
			return;

		// Each pass either relabels and rewinds the edge iterator when it is exhausted, pushes
		// along an admissible current edge, or advances to the next edge.
		while (n.getExcess() > 0.0F) {

			if (n.getCurrentEdge() == null) {
				lift(n);
				// re init iterator
				n.initCurrentEdge();
				continue;
			}

			if (n.getCurrentEdge().isAdmissible(n)) {
				push(n.getCurrentEdge(), n);
				continue;
			}

			n.advanceEdgeIterator();
		}
	}

	public float getMaxFlowValue() {
		return _maxFlow;
	}

	public Set getSourceCut() {
		return _graph.getOriginalSourceCut();
	}

	public Set getSinkCut() {

		HashSet outSet = new HashSet();
		// Collects the sink's component reached over all nodes through saturated edges, copied
		// into a new HashSet.
		outSet.addAll(GraphUtilities.getConnectedComponent(_graph, _sink, _graph
				.getNodes(), _graph.getSaturatedEdges()));
		return outSet;
	}

	public Set getCut() {
		return null;
	}

	private void lift(FlowNode n) {
		// calculate minimal curLabel of residual neighbor
		int minLabel = Integer.MAX_VALUE;

		n.getResidualNeis(auxList);
		Iterator i = auxList.iterator();
		while (i.hasNext()) {
			FlowNode nei = (FlowNode) i.next();
			minLabel = nei.getLabel() < minLabel ? nei.getLabel() : minLabel;
		}

		// The new label is one more than the lowest label among residual neighbours, so at least
		// one edge becomes admissible.
		n.setLabel(minLabel + 1);

	}

	private void push(FlowEdge e, FlowNode from) {

		// d(u,v)<-min{eU,cf(u,v)}
		float eU = from.getExcess();
		float cfUV = e.getResidualCapacity(from);
		// The pushed amount is the smaller of the excess and the residual capacity; for example,
		// excess 3 and residual 5 push 3.
		float dUV = eU < cfUV ? eU : cfUV;

		// update flow
		if (e.getFirstGraphComponent() == from)
			e.updateFlow(dUV);
		else
			e.updateFlow(-dUV);

		// update excess
		from.updateExcess(-dUV);
		FlowNode to = (FlowNode) e.getOtherGraphComponent(from);
		to.updateExcess(dUV);

	}

	private boolean hasResidual(FlowNode u, FlowNode v) {
		Iterator i = u.getConnectingEdges().iterator();
		while (i.hasNext()) {
			FlowEdge e = (FlowEdge) i.next();
			if (e.isResidual(u))
				return true;
		}
		return false;
	}
}
