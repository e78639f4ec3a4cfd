package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GiGAFinder {

	private Map<Interactor,RankedInteractor> allRanked = new HashMap<Interactor, RankedInteractor>();
	private InteractionMap im = null;
	private AbstractList<Interactor> rankedList = null;


	/**
	 * Ranks follow the order of rankedIds, with 0 best. Ids missing from the map are skipped
	 * without using a rank, so ranks stay contiguous. A repeated id overwrites its map entry but
	 * appears twice in rankedList.
	 */
	public GiGAFinder(AbstractList<String> rankedIds,InteractionMap im) {
		super();
		this.im = im;
		rankedList = new ArrayList<Interactor>();
		int count = 0;
		for (String id : rankedIds) {
			Interactor n = im.getInteractor(id);
			if (n == null) {
				continue;
			}
			allRanked.put(n,new RankedInteractor(n,count));
			rankedList.add(n);
			count++;
		}
	}

	/**
	 * Ordered by rank alone, so a TreeSet treats two entries with the same rank as one element.
	 */
	private class RankedInteractor implements Comparable {
		Interactor n;
		int rank;//0 is best
		
		public RankedInteractor(Interactor n, int rank) {
			super();
			this.n = n;
			this.rank = rank;
		}
		@Override
		public int compareTo(Object arg0) {
			RankedInteractor other = (RankedInteractor)arg0;
			if (rank < other.rank) {
				return -1;
			}else if (rank > other.rank) {
				return 1;
			}else {
				return 0;
			}
		}
		@Override
		public String toString() {
			return n.toString() + "|" + rank;
		}
	}
	
	/**
	 * Neighbours outside the ranked list are left out. The result iterates best rank first.
	 */
	public TreeSet<RankedInteractor> getNeis(Interactor n) {
		TreeSet<RankedInteractor> out = new TreeSet<RankedInteractor>();
		Set<Interactor> neis = im.getAdjacentNodes(n);
		for (Interactor nei : neis) {
			RankedInteractor ri = allRanked.get(nei);
			if (ri == null) {
				continue;
			}
			out.add(ri);
		}
		return out;
	}
	
	/**
	 * Seeds from the best unseen node and grows by always adding the best-ranked frontier
	 * neighbour. If the frontier empties first, it restarts from the next unseen seed. Example,
	 * size 3: seed A whose only neighbour B has no other neighbours gives {A,B}, then a restart.
	 * The result can be smaller than size once every node is seen.
	 */
	public Set<Interactor> executeGiGA(int size) {
		HashSet<Interactor> out = new HashSet<Interactor>();
		//Set of already seen in this run of this attempt
		TreeSet<RankedInteractor> seen = new TreeSet<RankedInteractor>();
		while (out.size() < size && (seen.size() < allRanked.size())) {//Continue until all are in connected set of size size or we already seen all nodes
			
			//Get most highly ranked
			int count = 0;
			// The outer loop condition guarantees an unseen node exists, even with repeated
			// ranked ids.
			while (seen.contains(allRanked.get(rankedList.get(count)))) {
				count++;
			}
			//reinit for a new GiGA run
			out.clear();
			TreeSet<RankedInteractor> level = getNeis(rankedList.get(count));
			seen.add(allRanked.get(rankedList.get(count)));
			out.add(rankedList.get(count));
			while (!level.isEmpty() && (out.size() < size)) {
				out.add(level.first().n);
				seen.add(level.first());
				level.addAll(getNeis(level.first().n));
				// Drops the node just added and every node visited in any earlier attempt.
				level.removeAll(seen);
			}
		}
		return out;
	}
}
