package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * Generates a random network from a given one by swapping the endpoints of pairs of edges
 * (a-b, c-d become a-d, c-b), which keeps the degree of every node. Only the edges of one
 * interaction type are rewired; the other edges and all the nodes are copied as they are.
 */
public class InteractionMapRewirer {

	private Random _rand = new Random();

	/**
	 * @param im - the network to randomize; it is not changed
	 * @param type - the type of the edges to rewire
	 * @param steps - the number of swap attempts; an attempt that would create a self loop or
	 * an existing edge is skipped
	 * @param directed - keep sources as sources and targets as targets (in and out degrees);
	 * otherwise edges are rewired as undirected
	 * @param name - the name of the new network
	 * @return the randomized network
	 */
	public InteractionMap generateRandom(InteractionMap im, InteractionType type, int steps, boolean directed, String name) {
		InteractionMap out = new InteractionMap(name);
		for (Interactor n : im.getNodes()) {
			Interactor newN = out.getOrAddInteractor(n.getIdentifier());
			newN.setSymbol(n.getSymbol());
			newN.setDescription(n.getDescription());
		}

		AbstractList<Interaction> edges = new ArrayList<Interaction>();
		AbstractList<String[]> pairs = new ArrayList<String[]>();
		HashSet<String> keys = new HashSet<String>();
		for (Interaction e : im.getEdges()) {
			String id1 = e.getSource().getIdentifier();
			String id2 = e.getTarget().getIdentifier();
			keys.add(getKey(id1, id2, directed));
			if (e.hasType(type)) {
				edges.add(e);
				pairs.add(new String[] {id1, id2});
			} else {
				addEdge(out, e, id1, id2, e.isDirected());
			}
		}

		if (pairs.size() > 1) {
			for (int step = 0; step < steps; step++) {
				String[] pair1 = pairs.get(_rand.nextInt(pairs.size()));
				String[] pair2 = pairs.get(_rand.nextInt(pairs.size()));
				String a = pair1[0], b = pair1[1];
				String c = pair2[0], d = pair2[1];
				// undirected edges may be swapped in either orientation
				if (!directed && _rand.nextBoolean()) {
					c = pair2[1];
					d = pair2[0];
				}
				if (a.equals(b) || a.equals(c) || a.equals(d) || b.equals(c) || b.equals(d) || c.equals(d))
					continue;
				String newKey1 = getKey(a, d, directed);
				String newKey2 = getKey(c, b, directed);
				if (keys.contains(newKey1) || keys.contains(newKey2))
					continue;

				keys.remove(getKey(a, b, directed));
				keys.remove(getKey(c, d, directed));
				keys.add(newKey1);
				keys.add(newKey2);
				pair1[0] = a;
				pair1[1] = d;
				pair2[0] = c;
				pair2[1] = b;
			}
		}

		for (int k = 0; k < edges.size(); k++) {
			Interaction e = edges.get(k);
			addEdge(out, e, pairs.get(k)[0], pairs.get(k)[1], directed && e.isDirected());
		}
		out.reindexInteractors();
		return out;
	}

	/**
	 * Adds an edge between id1 and id2 carrying all the sources of e.
	 */
	private void addEdge(InteractionMap out, Interaction e, String id1, String id2, boolean directed) {
		for (int k = 0; k < e.sizeSources(); k++) {
			out.addInteractionSource(id1, id2, e.getSource(k), directed, e.getSourceRef(k));
		}
	}

	private String getKey(String id1, String id2, boolean directed) {
		if (!directed && id1.compareTo(id2) > 0)
			return id2 + "\t" + id1;
		return id1 + "\t" + id2;
	}
}
