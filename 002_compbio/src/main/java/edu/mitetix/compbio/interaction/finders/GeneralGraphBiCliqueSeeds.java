package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** 
 * Generation of bi-clique seeds in a general graph.
 */
public class GeneralGraphBiCliqueSeeds 
{
	public GeneralGraphBiCliqueSeeds(float minInitialEdge, float minAddedEdge, int minSideSize)
	{
		_minInitialEdge = minInitialEdge;
		_minAddedEdge = minAddedEdge;
		_minSideSize = minSideSize;
	}
	
	/** Generate seeds */
	public AbstractList<Collection<Interactor>[]> generateSeeds(InteractionMap im, SimilarityMatrix weights)
	{
		// Kept in fields for expandPair, so two concurrent calls on one instance would overwrite
		// each other's map and weights.
		_im = im;
		_weights = weights;
		_seedCount = 0;		

		AbstractList<Collection<Interactor>[]> outList = new ArrayList<Collection<Interactor>[]>();
		
		// For every edge in the data
		for (int i = 0; i < weights.size(); i++) //Every pair of potential regulated appears here once!
		{
			// Matrix objects are cast to String; objects with no interactor in the map are
			// skipped.
			Interactor n1 = im.getInteractor((String) weights.getObject(i));
			if (n1 == null)
				continue;
			// Starting at i+1 visits each unordered pair once and never pairs a node with itself.
			for (int j = i+1; j < weights.size(); j++) {
				Interactor n2 = im.getInteractor((String) weights.getObject(j));
				if (n2 == null)
					continue;
			
				float w = weights.getSimilarity(i, j);			

				// Only edges above the initial threshold start a seed
				if (w <= _minInitialEdge)
					continue;
							
				Collection<Interactor>[] seed = expandPair(n1, n2);
		   	
				// Keep seeds with a large enough side
				if (seed[0].size() > _minSideSize || seed[1].size() > _minSideSize )
				{
					// Both comparisons are strict and either side is enough: with _minSideSize 3,
					// a side needs at least 4 nodes.
					outList.add(seed);
				}
			}
		}	
		return outList;
	}
	
	/** Expand a specific pair into a seed biclique */
	private Collection<Interactor>[] expandPair(Interactor n1, Interactor n2)
	{
		// Side boundaries are the parents/targets and expression-data based free nodes
		Set<Interactor> allWithData = _im.getInteractors(_weights.getObjectSet());
		// Candidates are the neighbours of each base node, restricted to nodes that have rows in
		// the weight matrix.
		Set<Interactor> side1 = CollectionUtil.getOverlap(_im.getAdjacentNodes(n1), allWithData);
		Set<Interactor> side2 = CollectionUtil.getOverlap(_im.getAdjacentNodes(n2), allWithData);
	
		// Add base
		side1.add(n1); 
		side2.add(n2);
		
		CollectionUtil.getOverlap(side1, side2);
				
		// Start side selection
		Set<Interactor> out1 = new HashSet<Interactor>();
		out1.add(n1);
		
		Set<Interactor> out2 = new HashSet<Interactor>();
		out2.add(n2);
	
		// Score all candidate pairs across the two sides, then sort them
		float[] scores = new float[side1.size() * side2.size()];
		// Holds one slot per combination of side1 and side2, so a node on both sides can be paired
		// with itself.
		Interactor[][] pairs = new Interactor[side1.size() * side2.size()][2];
		
		int count = 0;
		for (Interactor from1 : side1)
			for (Interactor from2 : side2)
			{
				scores[count] = _weights.getSimilarity(from1.getIdentifier(), from2.getIdentifier());
				pairs[count][0] = from1;
				pairs[count][1] = from2;
				count++;
			}

		int[] ranks = VecCalc.sortWithRanks(scores);	
		
		for (int k = ranks.length-1; k >= 0; k--)
		{
				float score = scores[k];
				
				// A score equal to _minAddedEdge is kept; only scores strictly below it are
				// skipped.
				if (score < _minAddedEdge)
					continue;

				Interactor[] pair = pairs[ranks[k]];
				// Drops the self-pair of a node that is on both sides.
				if (pair[0] == pair[1])
					continue;
				
				// Logic main
				
				boolean in1set1 = out1.contains(pair[0]);
				boolean in1set2 = out2.contains(pair[0]);
				boolean in2set1 = out1.contains(pair[1]);
				boolean in2set2 = out2.contains(pair[1]);
				
				// Invariant: out1 and out2 stay disjoint, with pair[0] only ever added to out1 and
				// pair[1] only to out2; a pair that would break this is ignored.
				if (in1set1)
				{
					if (in2set2 || in2set1)
					{
						// Violating
					}
					else
						out2.add(pair[1]);  // Accept the second
				}
				else if (in2set2)
				{
					if (in1set2) {
						// Violating
					}
					else
						out1.add(pair[0]);  // Accept the first 
				}
				else if (in2set1 || in1set2)
				{
						// Violating
				}			
				else // Accept both
				{
					out1.add(pair[0]); 
					out2.add(pair[1]); 
				}
		}
		
		// Raw generic array, since Java cannot create an array of Collection<Interactor> directly.
		Collection<Interactor>[] ret = new Collection[2];
		ret[0] = out1; ret[1] = out2;
		return ret;
	}

	// Properties
	
	private float _minInitialEdge = Float.NaN;
	
	private float _minAddedEdge = 0;
	
	// Minimal side size of the bi-clique
	private int _minSideSize = 0;
	
	// Internals
	private InteractionMap _im = null;
	
	private SimilarityMatrix _weights = null;
	
	private int _seedCount = 0;
}
