/*
 * Tests whether interaction types are over- or under-represented among certain edges, by comparing
 * observed counts with counts from randomized module sets. The edges are those inside modules,
 * those between modules, or those joining two node properties within a module. Either analyze or
 * analyzeInterProperties stores the map, module list and type list in fields and counts the real
 * edges. It then runs _randomIters randomizations through InteractionMapSampler and recounts each
 * one with the same counting method. Each observed count is ranked among the sorted random counts
 * to give a one-tailed p-value, and the mean random count is kept as the expected value. Results
 * stay in _stats, _pvals and _expected until the next analysis replaces them, and their shape
 * depends on which analysis ran last.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InteractionTypeEnrichmentAnalysis {
	/**
	 * Row labels for the all-edges analysis; row 0 holds inside counts and row 1 holds between
	 * counts, matching the order returned by computeAllEdgesStats.
	 */
	private String [] _titles = new String [] { "Inside edges", "Between edges" };
	
	private InteractionMap _im = null;
	private AnnotatedInteractorSetList _sm = null;
	private InteractionType [] _types = null;
	
	/**
	 * Shaped [titles][types] after analyze and [types][subsets] after analyzeInterProperties; the
	 * getters return these arrays directly and return null before any analysis.
	 */
	private float [][] _pvals = null;
	private int [][] _stats = null;
	private float[][] _expected = null;
	
	/**
	 * Sets the p-value resolution: with 1000 iterations the smallest reachable p-value is 1/1000.
	 */
	private int _randomIters = 1000;
	private ProgressManager _progMan;
	private boolean _connectedBG = false;
	
	public InteractionTypeEnrichmentAnalysis(boolean connectedBG) { 
		_connectedBG = connectedBG;
	}
	
	public void analyze(ModuleSet sm, 
			InteractionMap im, ProgressManager progManager) {
		_im = im;
		_sm = sm;
				
		// The order of this array fixes the type column (or row) index in every result array.
		_types = InteractionType.getAllTypes();
		
		// _im and _sm must already be set, since generateSubsetMap sizes its rows from _im.
		_stats = computeAllEdgesStats(_sm);		
		
		_progMan = progManager;		
		computeAllEdgesPValues();
	}

	public void analyzeInterProperties(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm,
							String prop1, String prop2,
							InteractionMap im, ProgressManager progMan) {
		_sm = sm;
		_im = im;
		_types = InteractionType.getAllTypes();
		_progMan = progMan;

		_stats = computeInterPropertyStats(sm, prop1, prop2);
		computeInterPropertyPValues(prop1, prop2);
	}

	private void computeAllEdgesPValues() {
		InteractionMapSampler sampler = new InteractionMapSampler(_im);
		
		int [][][] rands = new int[_titles.length][_types.length][_randomIters];
		
		if (_progMan != null)
			_progMan.setTitle("Generating random modules...");
				
		for (int iter = 0; iter < _randomIters; iter++) {
			
			if (_progMan != null)
				_progMan.setProgress((float)iter/(float)_randomIters);
			
			AnnotatedInteractorSetList<AnnotatedInteractorSet> randomSM = 
				sampler.randomizeNonOverlappingSubsets(_sm, _connectedBG, _progMan);
						
			int [][] randStats = computeAllEdgesStats(randomSM);
			
			for (int i = 0; i < _titles.length; i++)
				for (int j = 0; j < _types.length; j++)
					rands[i][j][iter] = randStats[i][j];
		}
		
		_pvals = new float[_titles.length][_types.length];
		_expected = new float[_titles.length][_types.length];
		
		for (int i = 0; i < _titles.length; i++)
			for (int j = 0; j < _types.length; j++) {
				int[] curRands = rands[i][j];
				// curRands is the same array as rands[i][j], so this sort is what makes the binary
				// search below valid.
				Arrays.sort(curRands);
				
				int pos = Arrays.binarySearch(rands[i][j], _stats[i][j]); 
				
				// A missing value gives -(insertion point)-1, which becomes insertion point + 1; a
				// found value gives an index of one match, which becomes that index + 1.
				pos = pos >= 0 ? pos + 1 : -pos;
				
				// Picks the tail the observed count lies in. Example with 1000 iterations: an
				// observed count above every random count gives pos 1001, so above is 0, is raised
				// to 1, and p is 0.001.
				if (pos > _randomIters/2) {
					int above = _randomIters - pos + 1;
					if (above == 0)
						above = 1;
					
					_pvals[i][j] = (float)above/(float)_randomIters;				
				}
				else {
					int below = pos;  
					// An observed count below every random count gives pos 1, so p is again 0.001;
					// a match at index 9 gives pos 10 and p 0.01.
					if (below < 1) 
						below = 1;
					_pvals[i][j] = (float)below/(float)_randomIters;
				}			
				// The mean of the random counts; sorting does not change it.
				_expected[i][j] = VecCalc.average(curRands);
			}		
	}
	
	private void computeInterPropertyPValues(String prop1, String prop2) {		
		InteractionMapSampler sampler = new InteractionMapSampler(_im);
		
		// Indexed [type][subset][iteration], matching the layout returned by
		// computeInterPropertyStats.
		int [][][] rands = new int[_types.length][_sm.size()][_randomIters];
		
		if (_progMan != null)
			_progMan.setTitle("Generating random modules...");
				
		for (int iter = 0; iter < _randomIters; iter++) {			
			if (_progMan != null)
				_progMan.setProgress((float)iter/(float)_randomIters);
			
			AnnotatedInteractorSetList<AnnotatedInteractorSet> randomSM = 
				sampler.randomizeSubsets(_sm, _connectedBG, _progMan);
			
			// assign the properties to random nodes of the random module set,
			// keeping the real property sizes
			for (int j = 0; j < _sm.size(); j++) {
				AnnotatedInteractorSet is = _sm.getSubset(j);
				AnnotatedInteractorSet randIS = randomSM.getSubset(j);
				
				int size1 = is.getNodesWithProperty(prop1).size();
				int size2 = is.getNodesWithProperty(prop2).size();
				
				// Drawing the union first and then splitting it keeps the two random property
				// groups disjoint and the same sizes as the real groups.
				Set second = RandomSampler.drawSubset(randIS.getNodes(),size1+size2);
				
				Set first = RandomSampler.drawSubset(second, size1);
				second.removeAll(first);
				
				randIS.setNodeProperty(first, prop1);
				randIS.setNodeProperty(second, prop2);
			}
			
			int [][] randStats = computeInterPropertyStats(randomSM, prop1, prop2);
			
			for (int i = 0; i < _types.length; i++)
				for (int j = 0; j < _sm.size(); j++)
					rands[i][j][iter] = randStats[i][j];
		}
		
		_pvals = new float[_types.length][_sm.size()];
		_expected = new float[_types.length][_sm.size()];
		
		for (int i = 0; i < _types.length; i++)
			for (int j = 0; j < _sm.size(); j++) {
				int[] curRands = rands[i][j];
				Arrays.sort(curRands);
				
				int pos = Arrays.binarySearch(rands[i][j], _stats[i][j]); 
				
				// Uses the same rank and tail rule as computeAllEdgesPValues.
				pos = pos >= 0 ? pos + 1 : -pos;
				
				if (pos > _randomIters/2) {
					int above = _randomIters - pos + 1;
					if (above == 0)
						above = 1;
					
					_pvals[i][j] = (float)above/(float)_randomIters;				
				}
				else {
					int below = pos;  
					if (below < 1) 
						below = 1;
					_pvals[i][j] = (float)below/(float)_randomIters;
				}			
				_expected[i][j] = VecCalc.average(curRands);
			}						
	}

	public float[][] getPValues() {
		return _pvals;
	}
	
	public int[][] getCounts() {
		return _stats;
	}
	
	public float[][] getExpected() { return _expected; }
	
	private int[][] computeAllEdgesStats(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm) {		
		boolean [][] subsetMap = generateSubsetMap(sm);
		
		int totals[] = new int[_types.length]; 
		int insides[] = new int[_types.length];
		int betweens[] = new int[_types.length];

		boolean myTypes[] = new boolean[_types.length];
		
		int totalInsides = 0;
		
		// An edge counts as inside if both ends share some subset. It counts as between if the
		// ends never share a subset but each end lies in some subset.
		for (Interaction e : _im.getEdges()) {			
			int ind1 = e.getSource().getIndex();
			int ind2 = e.getTarget().getIndex();
			
			boolean inside = false;
			boolean touchFirst = false, touchSecond = false;
			for (int k = 0; k < sm.size(); k++) {
				if (subsetMap[ind1][k] && subsetMap[ind2][k]) {
					inside = true;
					totalInsides++;
				}
				else if (subsetMap[ind1][k]) 
					touchFirst = true;
				else if (subsetMap[ind2][k])
					touchSecond = true;
			}
			
			boolean between = ! inside && touchFirst && touchSecond;
			
			// Reset for each edge so that several sources of the same type add only one count for
			// that type.
			Arrays.fill(myTypes, false);
			
			for (int k = 0; k < e.getSources().size(); k++) {
				InteractionSource source = e.getSource(k);
				
				int typeInd = -1;
				// A linear lookup; a source whose type is not in _types gives -1 and is skipped.
				for (int j = 0; j < _types.length; j++) 
					if (_types[j].equals(source.getType())) {
						typeInd = j;
						break;
					}
				
				if (typeInd != -1 && ! myTypes[typeInd]) {
					totals[typeInd]++;
					if (inside)
						insides[typeInd]++;
					if (between)
						betweens[typeInd]++;
					myTypes[typeInd] = true;
				}
			}			
		}
		
		return new int[][] { insides, betweens };
	}
	
	private int [][] computeInterPropertyStats(AnnotatedInteractorSetList<AnnotatedInteractorSet> sm,
												String prop1, String prop2) {
		boolean [][] subsetMap = generateSubsetMap(sm);
		
		int betweens[][] = new int[_types.length][sm.size()]; 
	
		boolean myTypes[] = new boolean[_types.length];
		
		Iterator i = _im.getEdgeIterator();
		while (i.hasNext()) {
			Interaction e = (Interaction) i.next();			
			Interactor n1 = e.getSource();
			Interactor n2 = e.getTarget();			

			int ind1 = n1.getIndex();
			int ind2 = n2.getIndex();			
			
			for (int k = 0; k < sm.size(); k++) {
				// Only subsets containing both ends are considered, so one edge can be counted
				// once for each subset it lies inside.
				if (! subsetMap[ind1][k] || ! subsetMap[ind2][k])
					continue;
				
				AnnotatedInteractorSet is = sm.getSubset(k);
				Set propSet1 = is.getNodesWithProperty(prop1);
				Set propSet2 = is.getNodesWithProperty(prop2);
				
				boolean is11 = propSet1.contains(n1);
				boolean is12 = propSet1.contains(n2);
				boolean is21 = propSet2.contains(n1);
				boolean is22 = propSet2.contains(n2);
				
				// True when either orientation joins a prop1 node to a prop2 node; a node holding
				// both properties can satisfy this on its own side.
				if ((is11 && is22) || (is12 && is21)) {
					// between edge
					Arrays.fill(myTypes, false);

					for (int j = 0; j < e.getSources().size(); j++) {
						InteractionSource source = e.getSource(j);
						
						int typeInd = -1;
						for (int l = 0; l < _types.length; l++) 
							if (_types[l].equals(source.getType())) {
								typeInd = l;
								break;
							}
						
						if (typeInd != -1 && ! myTypes[typeInd]) {
							betweens[typeInd][k]++;
							myTypes[typeInd] = true;
						}
					}
				}
			}
		}		
		
		return betweens;
	}
	
	/**
	 * Rows are indexed by Interactor.getIndex(), so every node index must be below
	 * _im.sizeInteractors(), and _im must be set first.
	 */
	private <T extends AnnotatedInteractorSet> boolean[][] generateSubsetMap(
			AnnotatedInteractorSetList<T> sm) {
		boolean[][] subsetMap = new boolean [_im.sizeInteractors()][sm.size()];
		
		for (int k = 0; k < sm.size(); k++) {						
			Iterator j = sm.getSubset(k).getNodes().iterator();
			
			while (j.hasNext()) {
				Interactor n = (Interactor) j.next();
				subsetMap[n.getIndex()][k] = true;
			}
		}
		return subsetMap;
	}
	
	/**
	 * Also overwrites _im and _sm as a side effect. It returns the edges whose two ends share at
	 * least one subset.
	 */
	public Set<Interaction> getAllInteractionsInModuleSet(
			ModuleSet sm, InteractionMap im) {
		_im = im;
		_sm = sm;
		
		Set<Interaction> outSet = new HashSet<Interaction>();
		
		boolean [][] subsetMap = generateSubsetMap(sm);	
		
		for (Interaction e : _im.getEdges()) {			
			int ind1 = e.getSource().getIndex();
			int ind2 = e.getTarget().getIndex();

			for (int k = 0; k < sm.size(); k++) {
				if (subsetMap[ind1][k] && subsetMap[ind2][k]) {
					outSet.add(e);
					// One shared subset is enough; the set would ignore a repeated add in any
					// case.
					break;
				}
			}
		}		
		
		return outSet;
	}

}
