package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directed flow network with a designated source and sink.
 */
public class FlowGraph extends Graph{
	
	
	

	private Graph _residualGraph = null; 
	
	private FlowNode _source = null;
	private FlowNode _sink = null;
	
	
	/**
	 * Initializes empty graph 
	 */
	public FlowGraph(String name) {
		super("Flow graph");
		
		buildResidual();
		
	}
	
	
	/**
	 * Constructs a flow graph from a weighted graph, using the edge weights as capacities and
	 * adding a source and a sink node.
	 * @param graph The weighted graph to turn into a flow graph, note that all weights MUST be non-negative!
	 * @param nodes The set of nodes to include in the new flow graph
	 * @param directed Whether the graph is directed or not
	 * @param sourceConnections A map from nodes (of the original graph) to weights for link from the source
	 * @param sinkConnections A map from nodes (of the original graph) to weights for links to the sink 
	 */
	public FlowGraph(WeightedGraph graph, Collection nodes, boolean directed, Map sourceConnections,
			Map sinkConnections) {
		
		super("Flow graph");
		
		
		// Every node of the weighted graph gets a flow node, but only nodes in nodes receive
		// edges; the others stay isolated.
		HashMap node2flowNode = new HashMap();
		Iterator i = graph.getNodes().iterator();
		while(i.hasNext()) {
			Node n = (Node)i.next();
			FlowNode newNode = new FlowNode(n.getName(), n.getLocation(), n);
			addNode(newNode);
			node2flowNode.put(n, newNode);
		}
		
		
		
		i = graph.getNodes().iterator();
		while(i.hasNext()) {
			Node n = (Node)i.next();
			if (!nodes.contains(n))
				continue;
			FlowNode n1 = (FlowNode)node2flowNode.get(n);
			Iterator j = graph.getAdjacentNodes(n).iterator();
			
			
			while(j.hasNext()) {
				Node nei = (Node)j.next();
				if (!nodes.contains(nei)) {
					continue;
				}
				
				
				FlowNode n2 = (FlowNode)node2flowNode.get(nei);
				float weight = graph.getWeight(n, nei);
				FlowEdge e = new FlowEdge(n1, n2, weight, null);
				
				
				// Adds one directed edge for each adjacency seen from n. When undirected, the
				// reverse direction gets the same capacity.
				addEdge(e); e.getSource().addEdge(e); e.getTarget().addEdge(e);
				if (!directed && !graph.getAdjacentNodes(nei).contains(n)) {
					e = new FlowEdge(n2, n1, weight, null);
					addEdge(e); e.getSource().addEdge(e); e.getTarget().addEdge(e);
				}
			}
		}
		
		
		
		//Set source and sink
		_source = new FlowNode("Source", new Point(0,0), null);
		_sink = new FlowNode("Sink", new Point(0,0), null);
		
		addNode(_source); addNode(_sink);
		
		
		//Connect the source to nodes that have weights from source
		i = sourceConnections.keySet().iterator();
		while (i.hasNext()) {
			Node n = (Node)i.next();
			FlowNode sn = (FlowNode)node2flowNode.get(n);
			float weight = (Float)sourceConnections.get(n);
		
			FlowEdge e = new FlowEdge(_source, sn, weight, null);
			addEdge(e); e.getSource().addEdge(e); e.getTarget().addEdge(e);
		}
		
		
		i = sinkConnections.keySet().iterator();
		while (i.hasNext()) {
			Node n = (Node)i.next();
			FlowNode sn = (FlowNode)node2flowNode.get(n);
			float weight = (Float)sinkConnections.get(n);
		
			FlowEdge e = new FlowEdge(sn, _sink, weight, null);
			addEdge(e); e.getSource().addEdge(e); e.getTarget().addEdge(e);
		}
		
		
	}
	
	
	
	
	/**
	 * The source must already be a node of this graph.
	 */
	public void setSource(FlowNode source) {
		if (!getNodes().contains(source))
			throw new IllegalStateException("The graph does not contain the specified source node");
		
		_source = source;
	}
	
	public void setSink(FlowNode sink) {
		if (!getNodes().contains(sink))
			throw new IllegalStateException("The graph does not contain the specified sink node");
		
		_sink = sink;
	}
	
	public FlowNode getSource() {
		return _source;
	}
	
	public FlowNode getSink() {
		return _sink;
	}
	
	
	 
	public void buildResidual() {
		_residualGraph = new Graph("Residual");
	}
	

	
	
	/**
	 * Clears all flow from the nodes and edges of the graph 
	 */
	public void clearFlow() {
		// Resets flow on every edge, and excess and label on every node.
		Iterator i = getEdges().iterator();
		FlowEdge e;
		
		while(i.hasNext()) {
			e = (FlowEdge)i.next();
			e.clearFlow();
		}
		
		i = getNodes().iterator();
		FlowNode n;
		while(i.hasNext()) {
			n = (FlowNode)i.next();
			n.clearFlow();
		}
	}
	
	
	/**
	 * Expects a "[nodes]\tN" line before any edge, then an optional "[edges]" marker, then
	 * "from\tto\tcapacity" lines with integer indices and capacities. Nodes are named 0..N-1. Node
	 * 0 becomes the source and node N-1 the sink. Returns null on an I/O error.
	 */
	public FlowNode[] read(String filename) {
		try (BufferedReader br = OutputUtilities.openInput(filename)) {
			String line = br.readLine();
			FlowNode[] nodes = null;
			
			while (line != null) {
				String[] toks = line.split("\t");
				if (toks[0].equals("[nodes]")) {
					//nodes
					
					int node_count = Integer.parseInt(toks[1]);
					nodes = new FlowNode[node_count];
					for (int k = 0; k < node_count; k++) {
						nodes[k] = new FlowNode(String.valueOf(k), new Point(0,0), null);
						addNode(nodes[k]);
					}
				}
				
				else {
					if (toks[0].equals("[edges]")) {
						//do nothing
					} else {
						//this is an edge
						FlowNode n1 = nodes[Integer.parseInt(toks[0].trim())];
						FlowNode n2 = nodes[Integer.parseInt(toks[1].trim())];
						int capacity = Integer.parseInt(toks[2].trim());
						
						FlowEdge e = new FlowEdge(n1, n2, capacity, null);
						
						n1.addEdge(e);
						n2.addEdge(e);
						
						addEdge(e);
						
						
					}
				}
				line = br.readLine();
			}
			
			_source = nodes[0];
			_sink = nodes[nodes.length-1];
			return nodes;
			
		} catch (IOException exp) {
			System.err.println("Error reading graph");
			exp.printStackTrace();
			
		}
		return null;
		
	}
	
	public Set getSaturatedEdges() {
		Iterator i = getEdges().iterator();
		Set outSet = new HashSet();
		
		while(i.hasNext()) {
			FlowEdge e = (FlowEdge)i.next(); 
			if (e.isSaturated())
				outSet.add(e);
		}
		
		return outSet;
	}
	
	
	/**
	 * For test purposes 
	 * @param args
	 */
	public static final void main(String[] args) {
		FlowGraph fg = new FlowGraph("Test");
		FlowNode[] nodes = fg.read("sampleGraph.txt");
		
		MaxFlowAlgorithm mfa = new PushRelabelAlgorithm(fg);
		
		mfa.calculateFlows();
		
		System.out.println(new StringBuilder("Max flow found:").append(mfa.getMaxFlowValue()).toString());
	}


	public String toString() {
		return new StringBuilder("Flow graph with ").append(getNodes().size()).append(" nodes and ").append(getEdges().size()).
		append(" edges").toString();
	}
	
	
	/**
	 * Maps the flow nodes found from the source back to their original nodes through user data;
	 * source and sink are excluded.
	 */
	public Set getOriginalSourceCut() {
		HashSet outSet = new HashSet();
		// The nodes the source reaches along residual edges (forward below capacity, backward with flow)
		Set flowCut = new HashSet();
		LinkedList todo = new LinkedList();
		List neis = new LinkedList();
		flowCut.add(_source);
		todo.add(_source);
		while (!todo.isEmpty()) {
			((FlowNode)todo.removeFirst()).getResidualNeis(neis);
			for (Object nei : neis)
				if (flowCut.add(nei))
					todo.add(nei);
		}
		Iterator i = flowCut.iterator();
		while (i.hasNext()) {
			FlowNode fn = (FlowNode)i.next();
			if ((fn.getUserData() != null) && (fn.getUserData() instanceof Node))
				outSet.add(fn.getUserData());
		}
		
		return outSet;
		
	}
	
	
}
