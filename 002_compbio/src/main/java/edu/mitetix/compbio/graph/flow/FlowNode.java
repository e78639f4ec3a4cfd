package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.util.Iterator;
import java.util.List;

/**
 * Node that holds the excess and label used by push-relabel, plus a current-edge pointer over its
 * connecting edges.
 */
public class FlowNode extends Node {

	
	
	/**
	 * The excess flow this node contains
	 */
	protected float _excess = 0;
	
	/**
	 * The label for the preflow-push algorithm 
	 */
	protected int _label = 0;
	
	
	private Iterator eIter = null;
	private FlowEdge curEdge = null;
	
	
	
	/**
	 * Creates a new flow node with the given name in the given location
	 * @param name Node's name
	 * @param p Node's location
	 * @param userData Anything needed to associate with the node (traversal algorithm=>visited flag etc)
	 */
	public FlowNode(String name, Point p, Object userData) {
		super(name, p, userData);
		eIter=null;
		curEdge=null;
	}
	
	
	/**
	 * Requires at least one connecting edge, since next() on an empty iterator throws
	 * NoSuchElementException.
	 */
	public void initCurrentEdge() {
		eIter = getConnectingEdges().iterator();
		curEdge = eIter.hasNext() ? (FlowEdge)eIter.next() : null;
	}
	
	public FlowEdge getCurrentEdge() {
		return curEdge;
	}
	
	/**
	 * Must follow initCurrentEdge. Yields null once every connecting edge has been passed.
	 */
	public void advanceEdgeIterator() {
		if (eIter.hasNext())
			curEdge = (FlowEdge)eIter.next();
		else
			curEdge = null;
	}
	
	
	public void setExcess(float excess) {
		_excess = excess;
	}
	
	
	public float getExcess() {
		return _excess;
	}
	
	
	public void updateExcess(float update) {
		_excess += update;
	}
	
	
	public int getLabel() {
		return _label;
	}
	
	
	public void setLabel(int label) {
		this._label = label;
	}
	
	
	public void updateLabel(int update) {
		_label += update;
	}
	
	
	/**
	 * Resets the label too, not just the excess.
	 */
	public void clearFlow() {
		_label = 0;
		_excess = 0;
	}
	
	
	
	
	/**
	 * Returns all outgoing neighbors of this node into outList 
	 * @param outList The list to place the outgoing neis into 
	 */
	public void getOutgoingNeighbours(List outList) {
		// Only edges where this node is the first component count as outgoing; incoming edges are
		// skipped.
		outList.clear();
		Iterator i = super.getConnectingEdges().iterator();
		Edge e;
		while (i.hasNext()) {
			e = (Edge)i.next();
			if (e.getFirstGraphComponent() == this)
				outList.add(e.getSecondGraphComponent());
		}
	}
	
	
	
	public void getOutgoingEdges(List outList) {
		outList.clear();
		Iterator i = super.getConnectingEdges().iterator();
		Edge e;
		while (i.hasNext()) {
			e = (Edge)i.next();
			if (e.getFirstGraphComponent() == this)
				outList.add(e);
		}
	}
	
	/**
	 * Returns all neighbor nodes for which the edges are residual 
	 * @param outList
	 */
	public void getResidualNeis(List outList) {
		// Uses isResidual, so backward edges that carry flow are included as well.
		outList.clear();
		Iterator i = super.getConnectingEdges().iterator();
		FlowEdge e;
		while (i.hasNext()) {
			e = (FlowEdge)i.next();
			if (e.isResidual(this))
				outList.add(e.getOtherGraphComponent(this));
		}
	}
	
	
	
	/**
	 * Returns all residual edges of this node 
	 * @param outList
	 */
	public void getResidualEdges(List outList) {
		outList.clear();
		Iterator i = super.getConnectingEdges().iterator();
		FlowEdge e;
		while (i.hasNext()) {
			e = (FlowEdge)i.next();
			if (e.isResidual(this))
				outList.add(e);
		}
	}
	
	
	public String toString() {
		return new StringBuilder(String.valueOf(getName())).append(";excess:").append(_excess).append(";label:").append(_label).toString();
	}
	
}
