/*
 * Writes a six-node weighted graph in the [nodes]/[edges] text format, reads it through
 * GoldbergMaxDensity into a WeightedLightGraph, and checks the densest component.
 */
package edu.mitetix.compbio.graph.flow;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.graph.WeightedLightGraph;

import java.io.File;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GoldbergMaxDensityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 4-clique with a 2-node tail, all edges of weight 0.1: the clique is the densest part.
	 */
	@Test
	public void fractionalWeightsGiveTheClique() throws Exception {
		File f = tmp.newFile("graph.txt");
		PrintWriter pw = new PrintWriter(f);
		pw.println("[nodes]\t6");
		pw.println("[edges]");
		// Measured as total weight per node, the clique 0-3 has 6 edges over 4 nodes, giving 0.6 /
		// 4 = 0.15. The whole graph has 8 edges over 6 nodes, giving 0.8 / 6, about 0.133, so the
		// tail lowers the density.
		int[][] edges = {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 5}};
		for (int[] e : edges)
			pw.println(e[0] + "\t" + e[1] + "\t0.1");
		pw.close();

		GoldbergMaxDensity gmd = new GoldbergMaxDensity();
		WeightedGraph graph = new WeightedLightGraph();
		gmd.read(f.getPath(), graph);
		Set densest = gmd.getDensestComponent(graph);

		// Nodes are compared by their string form in a sorted set, so the check does not depend on
		// the node type or on iteration order.
		Set<String> names = new TreeSet<String>();
		for (Object n : densest)
			names.add(n.toString());
		assertEquals("[0, 1, 2, 3]", names.toString());
	}
}
