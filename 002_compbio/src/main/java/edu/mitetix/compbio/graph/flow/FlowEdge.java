package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.med.graph.Edge;

/**
 * Represents an edge of a flow graph
 */
public class FlowEdge extends Edge{
	
	private float _capacity = 0;
	private float _flow = 0;
	private FlowNode _source = null;
	private FlowNode _target = null;

	/**
	 * Capacity defaults to 0. The edge is always created directed, from n1 to n2.
	 */
	public FlowEdge(FlowNode n1, FlowNode n2, boolean directed, Object userData) {
		super("", n1, n2, true, userData);
		_source = n1;
		_target = n2;
		
	}
	/**
	 * @param n1 The source node
	 * @param n2 The target node
	 * @param capacity The capacity of the edge
	 * @param userData Any data structure associated with the edge
	 */
	public FlowEdge(FlowNode n1, FlowNode n2, float capacity, Object userData) {
		super("", n1, n2, true, userData);
		_source = n1;
		_target = n2;
		_capacity = capacity;
		
	}
	
	/**
	 * @param capacity The capacity of the edge
	 */
	public void setCapacity(float capacity) {
		_capacity = capacity;
	}
	/**
	 * @return The Capacity of the edge
	 */
	public float getCapacity() {
		return _capacity;
	}
	
	
	/**
	 * @param flow The flow on the edge (from source to target)
	 */
	public void setFlow(float flow) {
		_flow = flow;
	}
	
	
	/**
	 * @return the flow on the edge, from source to target
	 */
	public float getFlow() {
		return _flow;
	}
	
	
	/**
	 * @param   change increase or decrease to the flow
	 */
	public void updateFlow(float change) {
		_flow += change;
	}
	
	
	/**
	 * Clears the flow on the edge.
	 */
	public void clearFlow() {
		_flow = 0;
	}
	
	
	public FlowNode getSource() {
		return _source;
	}
	
	public FlowNode getTarget() {
		return _target;
	}
	
	
	
	
	
	
	/**
	 * Calculates whether the link can be crossed in the residual sense
	 * @param from The node from which to check for the residual link
	 * @return true if the link is residual
	 */
	public boolean isResidual(FlowNode from) {
		// From the source end, the edge is residual while flow is below capacity. From any other
		// node it is residual while flow is positive, since that flow can be undone.
		if (_source == from) {
			if (_flow < _capacity) return true;
			return false;
		}
		
		
		if (_flow > 0) return true;
		
		return false;
		
	}
	
	
	
	/**
	 * @param from The node from which to traverse the edge
	 * @return residual capacity from the node set as "from", 0 if the link is not residual.
	 */
	public float getResidualCapacity(FlowNode from) {
		// Example: capacity 5 and flow 2 give 3 forward and 2 backward.
		if (_source == from)
			return _capacity - _flow;
		
		return _flow;
		
	}
	
	
	/**
	 * Push-relabel admissibility: the label of from must be exactly one above the other end's
	 * label, and the edge must be residual from from.
	 */
	public boolean isAdmissible(FlowNode from) {
		FlowNode to = (FlowNode)getOtherGraphComponent(from);
		
		if (from.getLabel() != to.getLabel() + 1) 
			return false;
		
		return isResidual(from);
	}
	
	
	
	
	public String toString() {
		return new StringBuilder(String.valueOf(_source.getName())).append("-->").append(_target.getName()).toString();
	}


	/**
	 * Exact float equality, so a flow that only nearly reaches capacity does not count.
	 */
	public boolean isSaturated() {
		if (_capacity == _flow)
			return true;
		
		return false;
		
	}
	
	
	
}
