/*
 * Builds undirected weighted graphs over the interactors of a reference map and stores them in a
 * compact binary form. buildCustomGraph takes edge weights from a precomputed matrix and keeps an
 * edge when its absolute weight passes a fixed cutoff or a cutoff derived from a wanted fraction
 * of edges. buildSimpleGraph instead sets each node as the reference of the SimilarityAnalysis and
 * asks it for the similarity to every earlier node. writeGraph and readGraph store and restore
 * edges as records of (int index, int index, float weight).
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.graph.WeightedLightGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.stat.NormalDistribution;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SimilarityGraphBuilder {

	public static final String FIXED_THRESHOLD    = "Fixed Threshold";
	public static final String FRACTION_THRESHOLD = "Fraction Threshold"; 

	/**
	 * Number of edges added by the most recent build; each build resets it to zero.
	 */
	private int _edgeCount = 0;
	private SimilarityAnalysis _ca;

	public SimilarityGraphBuilder(SimilarityAnalysis ca) {
		_ca = ca;
	}

	/**
	 * index2index maps an interactor index to its row and column in weights, where -1 means no
	 * row; such nodes are still added to the graph but get no edges. Any thresholdType other than
	 * FRACTION_THRESHOLD uses threshold as a fixed cutoff on the absolute weight.
	 */
	public WeightedLightGraph buildCustomGraph(InteractionMap refMap, int[] index2index, 
			float[][] weights, double threshold, 
			String thresholdType, int effectiveSize) {
		System.out.println("Building similarity graph...");
		WeightedLightGraph simGraph = new WeightedLightGraph();
		String[] ids = new String[refMap.sizeInteractors()];
		refMap.getIdentifiers().toArray(ids);
		Interactor[] nodes = new Interactor[refMap.sizeInteractors()];
		_edgeCount = 0;
		ArrayList<Interactor> list = new ArrayList<Interactor>(refMap.getNodes());
		int allCount = 0;
		boolean initedNodes = false;
		
		float sum  = 0.0f;
		float ssum = 0.0f;
		float mean = 0.0f;
		float std  = 0.0f;
		
		// In fraction mode the incoming threshold is the wanted fraction of pairs to keep. A first
		// pass gathers the sum and the sum of squares of the absolute weights, and this fills
		// nodes in the same list order as the second pass.
		if (thresholdType.equals(FRACTION_THRESHOLD)) {
			initedNodes = true;
			System.out.println("Choosing the edge weight threshold");
			for(int i=0; i<list.size(); i++) {
				if(i%100 == 0) System.out.print('.');
				Interactor n1 = list.get(i);
				nodes[i] = n1;
				int ind1 = index2index[n1.getIndex()]; 
				if (ind1 == -1) {
					continue;
				}

				boolean res = _ca.setReference(n1.getIdentifier());
				if (!res) {
					continue;
				}
				// Only earlier nodes are visited, so each unordered pair is counted once.
				for (int j = 0; j < i; j++) {
					Interactor n2 = nodes[j];
					if(n2 == null || n1 == n2) 
						continue;

					int ind2 = index2index[n2.getIndex()]; 
					if (ind2 == -1) {
						continue;
					}
					
					// collect edge weight statistics
					double weight = Math.abs(weights[ind1][ind2]);
					sum += weight;
					ssum += (weight*weight);
					allCount++;
				}
			}
			// Scales the fraction to the pairs that were actually seen. For example, with
			// effectiveSize 100 there are 4950 pairs; if 2475 were counted, accountedFrac is 0.5
			// and a wanted 0.01 becomes 0.02.
			float accountedFrac = (float)allCount/(effectiveSize*(effectiveSize-1)/2);
			threshold = threshold/accountedFrac;
			// A fraction above 1 cannot be met, so the cutoff drops to 0 and every nonzero weight
			// is kept.
			if (threshold > 1) {
				threshold = 0;
			} else {
				mean = sum/allCount;
				// The standard deviation comes from E[w^2] minus mean squared, which fits a normal
				// curve to the absolute weights.
				std  = (float)Math.sqrt((ssum/allCount)-(mean*mean));
				// need to transform the <threshold> to be the top X percentile of values for the given 
				// normal distribution curve...
				// let Z = inv(P);
				NormalDistribution wDist = new NormalDistribution(mean, std);
				NormalDistribution.drawMany();
				// note that this is 1-threshold since we want to keep the top X percentile and not the bottom
				threshold = wDist.approxInvPhi(1.0 - threshold);
			}
			System.out.println("Chosen the threshold " + threshold);
		}

		// The second pass adds the nodes and edges, reusing the node order from the first pass
		// when there was one.
		allCount = 0;
		for(int i=0; i<list.size(); i++) {
			if(i%100 == 0) System.out.print('.');
			Interactor n1;
			if (initedNodes) {
				n1 = nodes[i];
			} else {
				n1 = list.get(i);
				nodes[i] = n1;
			}
			simGraph.addNode(n1);

			int ind1 = index2index[n1.getIndex()]; 
			if (ind1 == -1) {
				continue;
			}

			boolean res = _ca.setReference(n1.getIdentifier());
			if (!res) {
				continue;
			}
			for (int j = 0; j < i; j++) {
				Interactor n2 = nodes[j];

				int ind2 = index2index[n2.getIndex()]; 
				if (ind2 == -1) {
					continue;
				}
				if(n2 == null || n1 == n2) 
					continue;

				double weight = weights[ind1][ind2];
				// The cutoff is applied to the absolute value, but the stored edge keeps the
				// signed weight.
				if (Math.abs(weight) > threshold) {
					simGraph.addEdge(n1, n2, new Float(weight));
					_edgeCount++;
				}
				allCount++;
			}
		}

		float perc = (float) _edgeCount / (list.size() * (list.size() - 1) / 2);
		System.out.println("\nSimilarity graph has " + simGraph.sizeNodes() + " nodes; " + _edgeCount + " edges; " +
				perc + " percent");

		return simGraph;
	}

	/**
	 * An edge is added only when the similarity is not NaN and strictly above threshold. Nodes
	 * whose reference cannot be set still appear in the graph, without edges of their own as
	 * reference.
	 */
	public WeightedLightGraph buildSimpleGraph(InteractionMap refMap, float threshold) {
		System.out.println("Building similarity graph...");
		WeightedLightGraph simGraph = new WeightedLightGraph();
		String[] ids = new String[refMap.sizeInteractors()];
		refMap.getIdentifiers().toArray(ids);
		Interactor[] nodes = new Interactor[refMap.sizeInteractors()];
		_edgeCount = 0;
		ArrayList list = new ArrayList<Interactor>(refMap.getNodes());
		for(int i=0; i<list.size(); i++) {
			if(i%100 == 0) System.out.print('.');
			Interactor n1 = (Interactor)list.get(i);
			nodes[i] = n1;
			simGraph.addNode(n1);
			boolean res = _ca.setReference(n1.getIdentifier());
			if(!res) continue;
			for(int j=0; j<i; j++) {
				Interactor n2 = nodes[j];
				if(n2 == null || n1 == n2) 
					continue;

				float sim = _ca.getSimilarity(n2.getIdentifier());
				if(!Float.isNaN(sim) && sim>threshold) {
					simGraph.addEdge(n1, n2, sim);
					_edgeCount++;
				}
			}
		}
		System.out.println("\nSimilarity graph has " + simGraph.sizeNodes() + " nodes; " + _edgeCount + " edges");
		return simGraph;
	}

	/**
	 * Each record is two ints and a float, written big-endian by DataOutputStream, so every record
	 * takes 12 bytes. The edge data is cast to Float.
	 */
	public void writeGraph(String filename, GraphInterface graph) {
		System.out.println("Writing similarity graph to " + filename + "...");
		try (DataOutputStream bw = new DataOutputStream(new FileOutputStream(filename))) {
			Iterator i = graph.getNodes().iterator();
			while(i.hasNext()) {
				Interactor n1 = (Interactor)i.next();
				Iterator j = graph.getAdjacentNodes(n1).iterator();
				while(j.hasNext()) {
					Interactor n2 = (Interactor)j.next();
					// The adjacency is seen from both ends, so keeping only pairs with the smaller
					// index first writes each edge once.
					if(n1.getIndex()>n2.getIndex()) continue; // each undirected edge is stored once.

					int ind1 = n1.getIndex();
					int ind2 = n2.getIndex();
					float sim = (Float)graph.getEdgeData(n1,n2);
					bw.writeInt(ind1);
					bw.writeInt(ind2);
					bw.writeFloat(sim);
				}
			}
		} catch (IOException exp) {
			System.err.println("Error reading similarity graph"); 
			throw new RuntimeException("Could not write similarity graph to " + filename, exp);
		}
	}

	/**
	 * Reads 12-byte records until an EOFException. A partial trailing record is dropped. Nodes are
	 * created on first mention, so nodes without edges are not restored.
	 */
	public WeightedGraph readGraph(String filename, InteractionMap refMap) {
		System.out.println("Read similarity graph from " + filename + "...");
		WeightedGraph outGraph = new WeightedLightGraph();
		int edgeCount = 0;
		try (DataInputStream br = new DataInputStream(new FileInputStream(filename))) {

			boolean EOF = false;
			while(!EOF) {
				try {
					int ind1 = br.readInt();
					int ind2 = br.readInt();
					float sim = br.readFloat();

					Interactor n1 = refMap.getNode(ind1);
					Interactor n2 = refMap.getNode(ind2);

					if(!outGraph.containsNode(n1))
						outGraph.addNode(n1);
					if(!outGraph.containsNode(n2))
						outGraph.addNode(n2);
					outGraph.addEdge(n1, n2, sim);
					edgeCount++;
				} catch (EOFException eofExp) {
					EOF = true;
				}
			}

		} catch (IOException exp) {
			System.err.println("Error reading similarity graph"); 
			throw new RuntimeException("Could not read similarity graph from " + filename, exp);
		}
		System.out.println("Finished reading " + edgeCount + " edges!");
		return outGraph;
	}

}
