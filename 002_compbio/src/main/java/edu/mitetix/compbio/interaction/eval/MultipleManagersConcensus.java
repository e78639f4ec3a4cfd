/*
 * Builds consensus modules from several module sets, which are clusterings of the same
 * interactors, by finding clusters from different sets that share many interactors. getOverlaps
 * runs the main pipeline: buildSolutions indexes every cluster, buildUniverse keeps interactors
 * found in enough sets, buildVectors encodes each cluster as bits over that universe,
 * mergeSolutions pairs clusters, and extendSolutions with uniteRedundancies grows and collapses
 * the combinations before buildMergedSubset turns each into a Module. getExtendedPairwiseOverlaps
 * and uniteOverlaps do simpler pairwise merging. The module-set list is read by index throughout,
 * including by the inner classes.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetComparator;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class MultipleManagersConcensus
{
	/**
	 * Module sets read by position; that position is the set number stored in every
	 * ClusteringSolution and used by toString and buildMergedSubset to look the set up again.
	 */
	private AbstractList _sms = null;
	/**
	 * Caps getExtendedPairwiseOverlaps, which returns as soon as its list holds more than this
	 * many merged modules, that is at 1001.
	 */
	private int MAX_SIZE = 1000;
	
	public MultipleManagersConcensus(AbstractList sms)
	{
		_sms = sms;
	}
	
	/**
	 * Merges in place any two modules in cands whose interactor overlap is strictly greater than
	 * minOverlap, repeating until a full scan finds no such pair, so merged results can merge
	 * again.
	 */
	public void uniteOverlaps(AbstractList cands,int minOverlap)
	{
		boolean found = true;
        SubsetComparator sc = new SubsetComparator();
		while(found)
		{
			found = false;
			for(int i = 0;i < cands.size();i++)
			{
				Module is1 = (Module)cands.get(i);
				for(int j = i + 1;j < cands.size();j++)
				{
					Module is2 = (Module)cands.get(j);
					int overlapSize = sc.computeInteractorOverlap(is1,is2);
					if(overlapSize > minOverlap)
					{
						// Both inputs leave the list before the merged one is appended, so indices
						// shift; the breaks restart the scan from the top. Each merge shortens the
						// list by one, so at most size minus one merges occur.
						cands.remove(is1);
						cands.remove(is2);
						System.out.println("Uniting " + is1.getTitle() + " with " + is2.getTitle());
						// The merged title joins both titles with ';' and the merged module takes
						// the first module's interaction map.
						Module isMerged = mergeSubsets(is1,is2,is1.getTitle() + ";" + is2.getTitle(),
                                is1.getInteractionMap());
						cands.add(isMerged);
						found = true;
						break;
					}
				}
				if(found) break;
			}
		}
	}
	
	/**
	 * Wraps cluster i of module set k as solutions[k][i], so one row per module set with one entry
	 * per cluster.
	 */
	public ClusteringSolution[][] buildSolutions()
	{
		ClusteringSolution[][] solutions = new ClusteringSolution[_sms.size()][];
		for(int k = 0;k < solutions.length;k++)
		{
		    ModuleSet sm = (ModuleSet)_sms.get(k);
			solutions[k] = new ClusteringSolution[sm.size()];
			for(int i = 0;i < solutions[k].length;i++)
			{
				solutions[k][i] = new ClusteringSolution(k,i,sm.getSubset(i));
			}
		}
		return solutions;
	}
	
	/**
	 * Records, for each interactor, which module sets contain it in any cluster, and keeps those
	 * found in at least minSets distinct sets. Kept interactors are also added to useHash, the
	 * caller's membership set. Example: a node in clusters of sets 0 and 2 with minSets 2 is kept;
	 * one only in set 1 is not.
	 */
	public Interactor[] buildUniverse(int minSets,Set<Interactor> useHash)
	{
		HashMap<Interactor,Set<Integer>> used = new HashMap<Interactor,Set<Integer>>();
		for(int k = 0;k < _sms.size();k++)
		{
		    ModuleSet sm = (ModuleSet)_sms.get(k);
			for(int i = 0;i < sm.size();i++)
			{
				Module is = sm.getSubset(i);
				for(Iterator<Interactor> j = is.getNodes().iterator();j.hasNext();)
				{
				    Interactor n = j.next();
					// A set of indices counts each module set once, however many of its clusters
					// hold the node.
					if(!used.containsKey(n)) used.put(n,new TreeSet<Integer>());
					used.get(n).add(k);
				}
			}
		}
		ArrayList<Interactor> list = new ArrayList<Interactor>();
        // Output order follows HashMap iteration; buildVectors assigns bit positions from the
        // returned array, so that same array must be passed on.
        for(Interactor n : used.keySet())
		{
			Set set = used.get(n);			
			if(set.size() >= minSets)
			{
				list.add(n);
				useHash.add(n);
			}
		}
		Interactor[] out = new Interactor[list.size()];
		list.toArray(out);
		return out;
	}
	
	/**
	 * Returns consensus modules, each built from clusters of different module sets that share at
	 * least coreSize universe interactors. Nodes supported by fewer than minOverlaps of the
	 * combined clusters are dropped from each result.
	 */
	public AbstractList getOverlaps(int coreSize,int minSets,int minOverlaps)
	{
		/* Solution array */
		ClusteringSolution[][] solutions = buildSolutions();
		System.out.println("Processed " + solutions.length + " solution sets");
		/* Build universe */
		HashSet used = new HashSet();
		Interactor[] u = buildUniverse(minSets,used);
		System.out.println("Universe Size " + u.length);
		/* Build all vectors */
		SortedMap vectors = buildVectors(solutions,u,used);
		System.out.println("Generated bit vectors ");
		/* Create the core solutions */
		SortedMap merged = mergeSolutions(vectors,u,coreSize);
		System.out.println("Merged size:" + merged.size());
		/* Merge up */
		for(int k = 3;k <= minSets;k++)
		{
			merged = extendSolutions(vectors,merged,u,coreSize);
			System.out.println("Merged size for" + k + ":" + merged.size());
			uniteRedundancies(merged);			
		}
		/* Convert to module sets */
		ArrayList outList = new ArrayList();
		int count = 0;
		// Result modules are named "0", "1", ... in the TreeMap's key order.
		for(Iterator i = merged.keySet().iterator();i.hasNext();)
		{
			ClusteringSolutionArray arr = (ClusteringSolutionArray)i.next();
			Module is = buildMergedSubset(count + "",arr.getArray(),minOverlaps);
			count++;
			outList.add(is);
		}
		return outList;
	}
	
	/**
	 * Merges every pair of clusters from two differently named module sets whose overlap is at
	 * least minOverlap, naming results by a running counter and passing im to each merged module.
	 * Results are not merged further.
	 */
	public AbstractList getExtendedPairwiseOverlaps(InteractionMap im,int minOverlap)
	{
		ArrayList outList = new ArrayList();
		ArrayList cands = new ArrayList();
		int count = 0;
		SubsetComparator sc = new SubsetComparator();
		for(int i = 0;i < _sms.size();i++)
		{
		    ModuleSet sm1 = (ModuleSet)_sms.get(i);
			
			for(int j = i + 1;j < _sms.size();j++)
			{
			    ModuleSet sm2 = (ModuleSet)_sms.get(j);
				// Covers both null names and equal names; such pairs are skipped with a message on
				// standard error.
				if(sm1.getName() == sm2.getName() || (sm1.getName() != null && sm1.getName().equals(sm2.getName())))
				{
					System.err.println("Trying to compare the same subset");
					continue;
				}
				/* Build the clusters */
				for(int k1 = 0;k1 < sm1.size();k1++)
				{
					Module is1 = sm1.getSubset(k1);
					for(int k2 = 0;k2 < sm2.size();k2++)
					{
						Module is2 = sm2.getSubset(k2);
						int overlapSize = sc.computeInteractorOverlap(is1,is2);
						if(overlapSize >= minOverlap)
						{							
							// Each input module is tagged under its set's name with title plus
							// size; this is done before merging so the merged module copies both
							// tags. The inputs themselves keep the tags.
							is1.setAttribute(sm1.getName(),is1.getTitle() + String.valueOf(is1.size()));
							is2.setAttribute(sm2.getName(),is2.getTitle() + String.valueOf(is2.size()));							
							Module is = mergeSubsets(is1,is2,String.valueOf(count++),im);
							outList.add(is);
							if(outList.size() > MAX_SIZE)
								return outList;
						}
					}
				}
			}
		}
		return outList;
	}
	
	/**
	 * Builds a module over the union of both node sets, carrying both modules' data and
	 * attributes, with shared nodes marked "Intersection Node". On equal attribute keys the second
	 * module's value wins, as it is copied last.
	 */
	private Module mergeSubsets(Module is1,Module is2,String name,InteractionMap im)
	{
	    HashSet union = new HashSet(is1.getNodes());
		union.addAll(is2.getNodes());
	    HashSet overlap = new HashSet(is1.getNodes());
		overlap.retainAll(is2.getNodes());
		Module is = new Module(name,im,union);
		is.addData(is1.getData(),is1.getDataSettings());
		is.addData(is2.getData(),is2.getDataSettings());
		is.getAttributeMap().putAll(is1.getAttributeMap());
		is.getAttributeMap().putAll(is2.getAttributeMap());
		is.setNodeProperty(overlap,"Intersection Node");
		return is;
	}
	
	/**
	 * Gives one bit per universe node at its position in u, so every index used lies in
	 * [0, u.length). Nodes outside the universe are skipped.
	 */
	private SortedMap buildVectors(ClusteringSolution[][] solutions,Interactor[] u,HashSet used)
	{
		SortedMap outMap = new TreeMap();
		// Maps each universe interactor to its bit index; skipping nodes absent from used keeps
		// pos.get from being asked about a node outside u when used holds exactly the universe.
		HashMap<Interactor,Integer> pos = new HashMap<Interactor,Integer>();
		for(int k = 0;k < u.length;k++) pos.put(u[k],k);
		for(int k = 0;k < solutions.length;k++)
		{
			for(int i = 0;i < solutions[k].length;i++)
			{
				BitVector bv = new BitVector(u.length);
				Module is = solutions[k][i].getSet();
				for(Iterator j = is.getNodes().iterator();j.hasNext();)
				{
				    Interactor n = (Interactor)j.next();
					if(!used.contains(n)) continue;
					bv.turnOn(pos.get(n));
				}
				// Keys are ClusteringSolutions, so the TreeMap orders entries by set number then
				// cluster index; mergeSolutions and extendSolutions depend on that order.
				outMap.put(solutions[k][i],bv);
			}
		}
		return outMap;
	}
	
	/**
	 * Compares every pair of clusters from different module sets and keeps those whose vectors
	 * share at least sizeK bits, mapping the pair to the vector of shared bits. The pass is
	 * quadratic in the number of clusters.
	 */
	private SortedMap mergeSolutions(SortedMap mapping,Interactor[] u,int sizeK)
	{		
		SortedMap outMap = new TreeMap();
		ArrayList keys = new ArrayList(mapping.keySet());
		System.out.println("Will merge " + keys.size() + " subsets");
		// Scratch buffer reused by every getOverlap call to collect common indices without a fresh
		// allocation per pair.
		int[] temp = new int[u.length];
		for(int k = 0;k < keys.size();k++)
		{
			if(k % 10 == 0) System.out.println(k + ";" + outMap.size() + " solutions already");
			ClusteringSolution cs1 = (ClusteringSolution)keys.get(k);			
			BitVector[] vecs = new BitVector[2];
			vecs[0] = (BitVector)mapping.get(cs1);
			for(int j = k + 1;j < keys.size();j++)
			{
				ClusteringSolution cs2 = (ClusteringSolution)keys.get(j);
				if(cs1.getSetNumber() == cs2.getSetNumber()) continue;
				vecs[1] = (BitVector)mapping.get(cs2);
				int[] overlap = getOverlap(vecs,sizeK,temp);
				if(overlap != null)
				{
					/* Create cluster array */
				    ClusteringSolutionArray arr = new ClusteringSolutionArray(new ClusteringSolution[] {cs1,cs2});
					// cs1 comes before cs2 in key order, so each stored pair is sorted ascending,
					// which extendSolutions assumes.
					outMap.put(arr,new BitVector(u.length,overlap));					
				}
			}
		}
		return outMap;
	}
	
	/**
	 * Grows each current combination by one cluster that sorts after its last member and comes
	 * from a set not yet in it. The candidate is kept if its vector shares at least sizeK bits
	 * with the combination's vector, which already holds only bits common to all members.
	 */
	private SortedMap extendSolutions(Map mapping,Map curSolutions,Interactor[] u,int sizeK)
	{
		SortedMap outMap = new TreeMap();
		int count = 0;
		for(Iterator i = curSolutions.keySet().iterator();i.hasNext();)
		{
			if(count++ % 50 == 0) System.out.println(count);
			ClusteringSolutionArray curSolArr = (ClusteringSolutionArray)i.next();
			BitVector solVec = (BitVector)curSolutions.get(curSolArr);
			ClusteringSolution[] curSol = curSolArr.getArray();
			for(Iterator j = mapping.keySet().iterator();j.hasNext();)
			{
				ClusteringSolution cs = (ClusteringSolution)j.next();
				// Adding only later clusters keeps arrays ascending and builds each combination in
				// one order only.
				if(cs.compareTo(curSol[curSol.length - 1]) <= 0) continue;
				boolean ruledOut = false;
				for(int k = 0;k < curSol.length;k++)
				{
					if(cs.getSetNumber() == curSol[k].getSetNumber())
					{
						ruledOut = true;
						break;
					}
				}
				if(ruledOut) continue;
				BitVector csVec = (BitVector)mapping.get(cs);
				int[] overlap = solVec.overlap(csVec);
				if(overlap.length >= sizeK)
				{
					/* Create a bigger solution set */
					ClusteringSolution[] newSol = new ClusteringSolution[curSol.length + 1];
					for(int k = 0;k < curSol.length;k++)
						newSol[k] = curSol[k];
					newSol[newSol.length - 1] = cs;
					ClusteringSolutionArray arr = new ClusteringSolutionArray(newSol);
					outMap.put(arr,new BitVector(u.length,overlap));
				}
			}
		}
		return outMap;
	}
	
	/**
	 * Builds one module over the union of the given clusters, copying their data and attributes,
	 * tagging each cluster's nodes with "Cluster:[set,cluster]", and marking nodes in every
	 * cluster as "Intersection Node". Then it drops nodes present in fewer than minOverlaps
	 * clusters.
	 */
	private Module buildMergedSubset(String name,ClusteringSolution[] sols,int minOverlaps)
	{
		/* Build the subset */
		HashSet union = new HashSet(sols[0].getSet().getNodes());
		HashSet overlap = new HashSet(sols[0].getSet().getNodes());
		for(int k = 1;k < sols.length;k++)
		{
			union.addAll(sols[k].getSet().getNodes());
			overlap.retainAll(sols[k].getSet().getNodes());
		}
		ArrayList nodeList = new ArrayList(union);
		int[] counts = new int[union.size()];
		Module is = new Module(name,sols[0].getSet().getInteractionMap(),union);
		String studies = "";
        String clusters = "";
		/* Add all the data and the attributes -- keep count how many times */
		for(int k = 0;k < sols.length;k++)
		{
		    ModuleSet sm = (ModuleSet)_sms.get(sols[k].getSetNumber());
			is.addData(sols[k].getSet().getData(),sols[k].getSet().getDataSettings());
			is.getAttributeMap().putAll(sols[k].getSet().getAttributeMap());
			Map<String,Comparable> attribMap = sols[k].getSet().getAttributeMap();
			for(Iterator<String> i = attribMap.keySet().iterator();i.hasNext();)
			{
				String attrib = i.next();
				// Besides the plain copy, in which a later cluster overwrites an earlier one's
				// value for the same key, each attribute is also stored under a key prefixed with
				// its cluster's label so none is lost.
				is.getAttributeMap().put(sols[k].toString() + ":" + attrib,attribMap.get(attrib));
			}
			is.setNodeProperty(sols[k].getSet().getNodes(),"Cluster:" + sols[k].toString());
			studies = studies + sm.getName() + ";";
            clusters = clusters + sols[k].toString() + ",";
			// Every node of a cluster is in union, so indexOf always finds it; counts[ind] ends as
			// the number of clusters holding that node.
			for(Iterator<Interactor> j=sols[k].getSet().getNodes().iterator();j.hasNext();)
			{
			    Interactor n = j.next();
				int ind = nodeList.indexOf(n);
				counts[ind]++;
			}
		}
		/* Remove all that have low support */
		for(int k = 0;k < counts.length;k++)
		{
			// Example: with three clusters and minOverlaps 3, a node found in two of them is
			// removed.
			if(counts[k] < minOverlaps)
				is.removeNode((Interactor)nodeList.get(k));
		}
		is.setAttribute("Supported By",studies);
        is.setAttribute("Clusters",clusters);
		is.setNodeProperty(overlap,"Intersection Node");
		return is;		
	}
	
	/**
	 * Groups the combinations by identical overlap vector and replaces the map's contents with one
	 * entry per distinct vector, keyed by the union of that group's clusters.
	 */
	private void uniteRedundancies(Map solutions)
	{
		Iterator i = solutions.keySet().iterator();
		SortedMap reverseMap = new TreeMap();
		while(i.hasNext())
		{
		    ClusteringSolutionArray csa = (ClusteringSolutionArray)i.next();
			BitVector vec = (BitVector)solutions.get(csa);
			if(!reverseMap.containsKey(vec))
				reverseMap.put(vec,new ArrayList());
			((ArrayList)reverseMap.get(vec)).add(csa);
		}
		// The grouping pass has finished iterating, so clearing the map here cannot disturb its
		// iterator.
		solutions.clear();
		i = reverseMap.keySet().iterator();
		while(i.hasNext())
		{
		    BitVector vec = (BitVector)i.next();
			ArrayList sols = (ArrayList)reverseMap.get(vec);
			solutions.put(mergeSols(sols),vec);
			if(vec == null)
			{
				int i1 = 0;
			}
		}
	}
	
	/**
	 * The TreeSet both drops clusters shared by several combinations and sorts the result
	 * ascending.
	 */
	private ClusteringSolutionArray mergeSols(ArrayList sols)
	{
		TreeSet outSet = new TreeSet();
		for(int k = 0;k < sols.size();k++)
		{
		    ClusteringSolutionArray csa = (ClusteringSolutionArray)sols.get(k);
			outSet.addAll(Arrays.asList(csa.getArray()));
		}
		ClusteringSolution[] arr = new ClusteringSolution[outSet.size()];
		outSet.toArray(arr);
		return new ClusteringSolutionArray(arr);
	}
	
	/**
	 * Collects the indices set in every vector and returns them ascending, or null if fewer than
	 * min. Example: with bits {0,2,3} and {2,3,4}, the common indices are {2,3}; for min 3 this
	 * gives null.
	 */
	private int[] getOverlap(BitVector[] vecs,int min,int[] temp)
	{		
		int count = 0;
		for(int k = 0;k < temp.length;k++)
		{
			boolean broke = false;
			for(int j = 0;j < vecs.length;j++)
			{
				if(!vecs[j].isOn(k))
				{
					broke = true;
					break;
				}
			}
			if(!broke) temp[count++] = k;
		}
		if(count < min) return null;
		int[] out = new int[count];
		for(int k = 0;k < out.length;k++) out[k] = temp[k];
		return out;		
	}
	
	/**
	 * One cluster identified by its module set index and its cluster index in that set; its label
	 * "[setName,cluster]" is read from the module-set list.
	 */
	private class ClusteringSolution implements Comparable
	{
		private int _set;
		private int _cluster;
		private Module _is;
		
		public ClusteringSolution(int set,int cluster,Module is)
		{
			_set = set;
			_cluster = cluster;
			_is = is;
		}
		
		public int getSetNumber()
		{
			return _set;
		}
		
		public int getCluster()
		{
			return _cluster;
		}
				
		public Module getSet()
		{
			return _is;
		}
		
		public String toString()
		{
		    ModuleSet sm = (ModuleSet)_sms.get(_set);
			return "[" + sm.getName() + "," + _cluster + "]";
		}
		
		/**
		 * Orders by set number, then by cluster index within a set.
		 */
		public int compareTo(Object other)
		{
		    ClusteringSolution osol = (ClusteringSolution)other;
			if(getSetNumber() > osol.getSetNumber()) return 1;
			if(getSetNumber() < osol.getSetNumber()) return -1;
			if(getCluster() > osol.getCluster()) return 1;
			if(getCluster() < osol.getCluster()) return -1;
			return 0;
		}
	}

	/**
	 * A combination of clusters used as a TreeMap key, where compareTo decides which combinations
	 * count as the same.
	 */
	private class ClusteringSolutionArray implements Comparable
	{
		private ClusteringSolution[] _arr;
		
		public ClusteringSolutionArray(ClusteringSolution[] arr)
		{
			_arr = arr;
		}
		
		public ClusteringSolution[] getArray()
		{
			return _arr;
		}
		
		public boolean equals(Object other)
		{
			if(compareTo(other) == 0) return true;
			return false;
		}
		
		/**
		 * A shorter array sorts first; arrays of equal length compare element by element.
		 */
		public int compareTo(Object other)
		{
			ClusteringSolutionArray _otherArr = (ClusteringSolutionArray)other;
			if(_arr.length > _otherArr.getArray().length) return 1;
			if(_arr.length < _otherArr.getArray().length) return -1;
			for(int k = 0;k < _arr.length;k++)
			{
				int cur = _arr[k].compareTo(_otherArr._arr[k]);
				if(cur != 0) return cur;
			}
			return 0;
		}
	}	
	
	/**
	 * A fixed-size bit set over universe indices that also keeps its number of set bits.
	 */
	private class BitVector implements Comparable
	{
		private boolean[] _vec;
		/**
		 * Number of true entries; turnOn and turnOff change it only when a bit actually flips, so
		 * repeated calls leave it accurate.
		 */
		private int _count = 0;
		
		public BitVector(int size)
		{
			_vec = new boolean[size];
			_count = 0;
		}
		
		public BitVector(int size,int[] indices)
		{
			this(size);
			for(int k = 0;k < indices.length;k++)
				turnOn(indices[k]);
		}
		
		public void turnOn(int bit)
		{
			if(!_vec[bit])
			{
				_vec[bit] = true;
				_count++;
			}
		}
		
		public void turnOff(int bit)
		{
			if(_vec[bit])
				_count--;
			_vec[bit] = false;
		}
		
		public int getCount()
		{
			return _count;
		}
		
		public boolean isOn(int bit)
		{
			return _vec[bit];
		}
		
		/**
		 * Returns, in ascending order, indices set in both vectors; other must be at least as long
		 * as this one.
		 */
		public int[] overlap(BitVector other)
		{
			ArrayList<Integer> outList = new ArrayList<Integer>();
			for(int k = 0;k < _vec.length;k++)
			{
				if(_vec[k])
				{
					if(other.isOn(k))
					{
						outList.add(Integer.valueOf(k));
					}
				}
			}
			int[] outVec = new int[outList.size()];
			for(int k = 0;k < outList.size();k++)
			{
				outVec[k] = outList.get(k).intValue();
			}
			return outVec;
		}
		
		public HashSet buildSet(Object[] objs)
		{
			HashSet outSet = new HashSet();
			for(int k = 0;k < _vec.length;k++)
				outSet.add(objs[k]);
			return outSet;
		}
		
		public boolean equals(Object other)
		{
			BitVector otherV = (BitVector)other;
			if(_count != otherV.getCount()) return false;
			if(_count < otherV.getCount()) return false;
			for(int k = 0;k < _vec.length;k++)
			{
				if(_vec[k] != otherV._vec[k])
				return false;
			}
			return true;
		}
		
		/**
		 * Orders by bit count, then at the first differing index the vector with the bit set ranks
		 * higher. Example: {0} versus {1} returns 1.
		 */
		public int compareTo(Object other)
		{
			BitVector otherV = (BitVector)other;
			if(_count > otherV.getCount()) return 1;
			if(_count < otherV.getCount()) return -1;
			for(int k = 0;k < _vec.length;k++)
			{
				if(_vec[k] && !otherV._vec[k]) return 1;
				if(!_vec[k] && otherV._vec[k]) return -1;
			}
			return 0;
		}
	}
}
