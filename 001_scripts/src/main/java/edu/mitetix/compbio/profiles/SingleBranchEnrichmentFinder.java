/*
 * Tests, for each tree branch, whether genes in a set are enriched for a gain or a loss on that
 * branch compared with all genes. The constructor counts background losses (profile value 1) and
 * gains (value 2) per branch from the ProfileTreeAdapter. computeEnrichment counts the same for
 * the given ids, runs a hypergeometric tail test per branch and state, and keeps the significant
 * hits in parallel arrays that the getters read. A threshold set by setThreshold applies to later
 * computeEnrichment calls.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.math.TailProbs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import pal.tree.Node;

public class SingleBranchEnrichmentFinder
{
	protected ProfileTreeAdapter _adapter;
	/**
	 * Row 0 holds per-branch loss counts and row 1 gain counts, taken over all database genes.
	 */
	protected int[][] _totalCollapsed = null;
	protected double[] _calcedPvals = null;
	protected String[] _calcedBins = null;
	protected int[] _calcedSetCount = null, _calcedTotalCount = null;
	protected String[] _calcedState = null;
	/**
	 * Child nodes of the significant gain branches, and below them of the loss branches, from the
	 * last computeEnrichment call.
	 */
	protected Node[] _gainedNodes = null;
	protected Node[] _lostNodes = null;
	protected double _threshold = 0.05;

	public SingleBranchEnrichmentFinder(ProfileTreeAdapter adapter)
	{
		_adapter = adapter;
		_totalCollapsed = new int[2][];
		for (int state = 0; state < 2; state++){
			_totalCollapsed[state] = new int[_adapter.getBranchCount()];
			collapse(_adapter.getProfiles().getIdentifiers(), state+1, _totalCollapsed[state]);
		}
	}

	public void setThreshold(double threshold){
		_threshold = threshold;
	}
	
	public int computeEnrichment(Collection ids)
	{
		int[][] setCollapsed = new int[2][];
		int[] totalSet = new int[2];
		for (int state = 0; state < 2; state++)
		{
			setCollapsed[state] = new int[_adapter.getBranchCount()];
			// state + 1 maps row 0 to value 1 (loss) and row 1 to value 2 (gain); totalSet gets
			// the number of set genes that have a branch profile.
			totalSet[state] = collapse(ids, state + 1, setCollapsed[state]);
		}
		// The universe is every identifier in the database, including those without a branch
		// profile.
		int totalTotal = _adapter.getProfiles().getIdentifiers().size();
		
		ArrayList bins = new ArrayList();
		ArrayList pvals = new ArrayList(), 
					counts = new ArrayList(), 
					totalCounts = new ArrayList(),
					states = new ArrayList();
		ArrayList nodes = new ArrayList(), xnodes = new ArrayList();
		double pval;
		int gained = 0;
		for (int state = 0; state < setCollapsed.length; state++)
		for (int k = 0; k < setCollapsed[state].length; k++)
		{
			pval = TailProbs.probHyperGeometric(totalTotal, _totalCollapsed[state][k], totalSet[state], setCollapsed[state][k]);
			// The threshold is halved, split between the two states rather than across branches:
			// 0.01 allows p < 0.005.
			if (pval < _threshold/setCollapsed.length)
			{
				// Bins hold branch indexes as strings; all loss hits come first, then gain hits,
				// each in branch order.
				bins.add(String.valueOf(k));
				pvals.add(new Double(pval));
				nodes.add(_adapter.getBranchChild(k));
				counts.add(new Integer(setCollapsed[state][k]));
				totalCounts.add(new Integer(_totalCollapsed[state][k]));
				states.add((state == 0) ? "Loss" : "Gain");
				if (state == 1) gained++;
			}
		}
		_calcedBins = new String[bins.size()];
		bins.toArray(_calcedBins);
		_calcedPvals = new double[bins.size()];
		_calcedSetCount = new int[bins.size()];
		_calcedTotalCount = new int[bins.size()];
		_calcedState = new String[bins.size()];
		// gained sizes the gain array and the remaining hits are losses, so the two node arrays
		// together match the hit count.
		_gainedNodes = new Node[gained];
		_lostNodes = new Node[bins.size()-gained];
		
		int gCount = 0, lCount = 0;
		for (int k = 0; k < bins.size(); k++)
		{
			_calcedPvals[k] = ((Double) pvals.get(k)).doubleValue();
			_calcedSetCount[k] = ((Integer) counts.get(k)).intValue();
			_calcedTotalCount[k] = ((Integer) totalCounts.get(k)).intValue();
			_calcedState[k] = (String)states.get(k);
			if (_calcedState[k].equals("Gain"))
			{
				_gainedNodes[gCount++] = (Node) nodes.get(k);
			} else {
				_lostNodes[lCount++] = (Node) nodes.get(k);
			}
		}
		return bins.size();
	}

	/**
	 * Counts, per branch, the distinct genes whose profile carries value, and returns how many
	 * distinct genes with a non-null profile were seen.
	 */
	private int collapse(Collection ids, int value, int[] out)
	{
		Iterator iter = ids.iterator();
		int withProfile = 0;
		HashSet seen = new HashSet();
		while (iter.hasNext())
		{
			String id = (String) iter.next();
			int[] prof = _adapter.getBranchProfile(id);
			// Each gene id counts once. Genes sharing a cached array from
			// ProfileTreeAdapter, including the shared all-zero profile, each count.
			if (seen.contains(id)) continue;
			seen.add(id);
			if (prof == null)
				continue;
			for (int k = 0; k < prof.length; k++)
				out[k] += (prof[k] == value) ? 1 : 0;
			withProfile++;
		}
		return withProfile;
	}

	/**
	 * Sums a count array; computeEnrichment takes its totals from collapse instead.
	 */
	private int getTotalCount(int[] counts)
	{
		int total = 0;
		for (int k = 0; k < counts.length; k++)
			total += counts[k];
		return total;
	}

	public String[] getBins()
	{
		return _calcedBins;
	}

	public double[] getPValues()
	{
		return _calcedPvals;
	}

	public int[] getSetCounts()
	{
		return _calcedSetCount;
	}

	public int[] getTotalCounts()
	{
		return _calcedTotalCount;
	}
	
	public Node[] getGainedTreeNodes()
	{
		return _gainedNodes;
	}
	
	public Node[] getLostTreeNodes()
	{
		return _lostNodes;
	}
	
	public String[] getStates()
	{
		return _calcedState;
	}
}
