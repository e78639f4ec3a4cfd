/*
 * Finds a maximum-density subgraph by binary-searching a density guess g and solving a
 * max-flow/min-cut problem for each guess. buildDegrees caches weighted degrees in node iteration
 * order. buildFlowGraph gives each working node a source edge of capacity m and a sink edge of
 * capacity m + 2g − degree. A non-empty PushRelabelAlgorithm source cut raises the lower bound,
 * and the search stops when the bounds are closer than 1/(n(n−1)).
 */
package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.graph.WeightedLightGraph;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GoldbergMaxDensity {
	protected WeightedGraph _graph;
	protected int _n = 0;
	protected int _m = 0;
	
	protected float _g = 1f;
	protected float[] _ds = null;
	
	
	protected float _l = 0;
	protected float _u = 0;
	
	
	protected FlowGraph _fg = null;
	
	protected Set _V = null;
	
	
	public Set getDensestComponent(WeightedGraph graph) {
		_graph = graph;
		
		_n = _graph.sizeNodes();
		// Total edge weight rounded up to int serves as the density upper bound and as the source
		// capacity.
		_m = (int)Math.ceil(_graph.getTotalEdgeWeight());
		
		_l = 0;
		_u = _m;
		
		_V = new HashSet(_graph.getNodes());
		
		buildDegrees();
		
		// For n=4 the stopping width is 1/12; with n of 0 or 1 the int product is 0, the float
		// division gives infinity, the loop is skipped and all nodes are returned.
		float interval = 1f/(_n*(_n-1));
		
		Set S = null;
		Set best = _V;
		//Binary search on the density guess
		while (_u-_l >= interval) {
			// With m=10 the first guess is 5, and the next is 2.5 or 7.5.
			_g = (_u + _l)/2f;
			
			buildFlowGraph();
			
			PushRelabelAlgorithm pra = new PushRelabelAlgorithm(_fg);
			pra.calculateFlows();
			
			S = pra.getSourceCut();
			// The source node is dropped so that only graph nodes decide whether the cut is empty.
			S.remove(_fg.getSource());
			// An empty source side means no subset reaches density g, so g becomes the upper
			// bound; otherwise the found set is kept as the best so far.
			if (S.size() == 0) 
				_u = _g;
			else {
				_l = _g;
				best = S;
			}
			
		}
		
		_V = best;
		return _V;
	}
	
	
	protected void buildDegrees() {
		_ds = new float[_n];
		int count = 0;
		Iterator i = _graph.getNodes().iterator();
		while (i.hasNext()) {
			// _ds is filled in getNodes() order, and buildFlowGraph reads it back in that same
			// order, so the node set must not change in between.
			_ds[count++] = _graph.getWeightedDegree(i.next());
		}
		
	}
	
	
	protected void buildFlowGraph() {
		Map sourceWs = new HashMap();
		Map sinkWs = new HashMap();
		
		Float M = (float)_m;
		Float g = _g;
		Iterator i = _graph.getNodes().iterator();
		Object n;
		float sinkW;
		int count = 0;
		while (i.hasNext()) {
			n = i.next();
			//Degrees are indexed in the graph's node order
			float degree = _ds[count++];
			if (!_V.contains(n)) //Only nodes in the working set should be included 
				continue; 
			
			
			sourceWs.put(n, M);
			
			// For example, m=10, g=2.5 and degree 4 give a sink capacity of 11.
			sinkW = _m + 2*_g - degree;
			sinkWs.put(n, sinkW);
			
		}
		
		// Passing false marks the graph undirected, so FlowGraph adds a reverse edge wherever the
		// graph lists only one direction.
		_fg = new FlowGraph(_graph, _V, false, sourceWs, sinkWs);
			
		
	}
	
	
	
	
	public Node[] read(String filename, WeightedGraph graph) {
		try {
			BufferedReader br = OutputUtilities.openInput(filename);
			String line = br.readLine();
			Node[] nodes = null;
			
			while (line != null) {
				// The file holds a "[nodes]\tcount" line, an "[edges]" line that is skipped, then
				// "i\tj\tweight" lines; the nodes line must come first or the array is still null.
				String[] toks = line.split("\t");
				if (toks[0].equals("[nodes]")) {
					//nodes
					
					int node_count = Integer.parseInt(toks[1]);
					nodes = new Node[node_count];
					for (int k = 0; k < node_count; k++) {
						nodes[k] = new Node(String.valueOf(k), new Point(0,0), String.valueOf(k));
						graph.addNode(nodes[k]);
					}
				}
				
				else {
					if (toks[0].equals("[edges]")) {
						//do nothing
					} else {
						//this is an edge
						Node n1 = nodes[Integer.parseInt(toks[0].trim())];
						Node n2 = nodes[Integer.parseInt(toks[1].trim())];
						Float w = Float.valueOf(toks[2].trim());
						
						graph.addEdge(n1, n2, w);
						
						
					}
				}
				line = br.readLine();
			}
			br.close();
			
			return nodes;
			
		} catch (IOException exp) {
			System.err.println("Error reading graph");
			exp.printStackTrace();
			
		}
		return null;
		
	}
	
	
	/**
	 * Returns the last midpoint tried, not a density recomputed from the returned set.
	 */
	public float getDensity() {
		return _g;
	}
	
	
	
	public static final void main(String[] args) {
		GoldbergMaxDensity gmd = new GoldbergMaxDensity();
		WeightedGraph G = new WeightedLightGraph();
		Map<String, Node> nodeMap = new HashMap<String, Node>();
		Node[] nodes = gmd.read("sampleGraph.txt", G);
		
		Set densest = gmd.getDensestComponent(G);
		
		
		System.out.println(new StringBuilder("The densest component is:").append(densest).toString());
		System.out.println(new StringBuilder("density:").append(gmd.getDensity()).toString());
	}
	
	
	
	
}
