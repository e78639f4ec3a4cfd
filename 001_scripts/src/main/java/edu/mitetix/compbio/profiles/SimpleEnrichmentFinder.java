/*
 * Finds presence/absence patterns that are over-represented in a gene set. computeMapping gives
 * each gene the id of its binary profile pattern, and computeCounts builds a histogram of a gene
 * collection over those ids. computeEnrichment compares the set's histogram with the
 * whole-database histogram using a hypergeometric tail test. It stores the significant bins in
 * parallel arrays, which the getters return.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.math.TailProbs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SimpleEnrichmentFinder
{
	protected PhylogeneticProfileDB _profiles;

	protected StringBuffer sb = new StringBuffer();

	/**
	 * Maps gene id to an Integer bin id; bin ids index _bins and every counts array.
	 */
	protected Map _map = new TreeMap();

	protected Map _binMap = new TreeMap();

	protected ArrayList _bins = new ArrayList();

	protected int[] _totalCounts = null;

	protected double[] _calcedPvals = null;

	protected String[] _calcedBins = null;

	protected int[] _calcedSetCount = null, _calcedTotalCount = null;

	public SimpleEnrichmentFinder()
	{
	}

	public SimpleEnrichmentFinder(PhylogeneticProfileDB profiles)
	{
		_profiles = profiles;
		computeMapping(_profiles, _map, _bins);
		_totalCounts = computeCounts(_profiles.getIdentifiers());
	}

	/**
	 * Genes missing from _map are skipped, and an id listed twice is counted twice.
	 */
	protected int[] computeCounts(Collection ids)
	{
		int[] outCounts = new int[_bins.size()];
		for (Iterator iter = ids.iterator(); iter.hasNext();)
		{
			String geneid = (String) iter.next();

			Integer gid = (Integer) _map.get(geneid);
			if (gid == null) continue;

			int binid = gid.intValue();
			outCounts[binid]++;
		}
		return outCounts;
	}

	public int computeEnrichment(Collection ids, double threshold)
	{
		int[] setCounts = computeCounts(ids);
		int totalSet = getTotalCount(setCounts);
		int totalTotal = getTotalCount(_totalCounts);
		computeFrequencies(_totalCounts);
		ArrayList bins = new ArrayList();
		ArrayList pvals = new ArrayList(), counts = new ArrayList(), totalCounts = new ArrayList();
		double pval;
		for (int k = 0; k < setCounts.length; k++)
		{
			// Arguments passed: database size, genes in this bin overall, set size, and set genes
			// in this bin.
			pval = TailProbs.probHyperGeometric(totalTotal, _totalCounts[k], totalSet, setCounts[k]);
			// The threshold is split across bins: with 0.05 and 10 bins, a bin needs p < 0.005.
			if (pval < threshold/setCounts.length)
			{
				bins.add(_bins.get(k));
				pvals.add(new Double(pval));
				counts.add(new Integer(setCounts[k]));
				totalCounts.add(new Integer(_totalCounts[k]));
			}
		}
		// Results from any previous call are replaced; the getters return null before the first
		// call.
		_calcedBins = new String[bins.size()];
		bins.toArray(_calcedBins);
		_calcedPvals = new double[bins.size()];
		_calcedSetCount = new int[bins.size()];
		_calcedTotalCount = new int[bins.size()];
		for (int k = 0; k < bins.size(); k++)
		{
			_calcedPvals[k] = ((Double) pvals.get(k)).doubleValue();
			_calcedSetCount[k] = ((Integer) counts.get(k)).intValue();
			_calcedTotalCount[k] = ((Integer) totalCounts.get(k)).intValue();
		}
		return bins.size();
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

	private double[] computeFrequencies(int[] counts)
	{
		int total = getTotalCount(counts);
		double[] freqs = new double[counts.length];
		for (int k = 0; k < counts.length; k++)
			freqs[k] = (double) counts[k] / total;
		return freqs;
	}

	private int getTotalCount(int[] counts)
	{
		int total = 0;
		for (int k = 0; k < counts.length; k++)
			total += counts[k];
		return total;
	}

	private double[] computeExpectedCounts(int[] setCounts, int[] totalCounts)
	{
		// Example: bin totals [30, 70] and a set of 10 genes give expected counts [3, 7].
		double[] totalFreqs = computeFrequencies(totalCounts);
		int setSum = getTotalCount(setCounts);
		double[] outCounts = new double[setCounts.length];
		for (int k = 0; k < setCounts.length; k++)
			outCounts[k] = totalFreqs[k] * setSum;
		return outCounts;
	}

	private double computePearsonStatistic(int[] O, double[] E)
	{
		double out = 0;
		for (int k = 0; k < O.length; k++)
			out += (O[k] - E[k]) * (O[k] - E[k]) / E[k];
		return out;
	}

	/**
	 * Bin ids follow order of first appearance: genes A "101", B "011" and C "101" map to 0, 1 and
	 * 0, and bins gets "101" then "011". sb is only padded here, with one '0' per species and only
	 * while empty.
	 */
	public void computeMapping(PhylogeneticProfileDB db, Map geneMap, Collection bins)
	{
		if (sb.length() == 0)
			for (int k = 0; k < db.getSpecies().length; k++)
				sb.append('0');
		Map binMap = new HashMap();
		int count = 0;
		for (Iterator iter = db.getIdentifiers().iterator(); iter.hasNext();)
		{
			String geneid = (String) iter.next();
			float[] profile = db.getProfile(geneid);
			String bin = DataMatrixBasedDB.convertToBinaryProfile(profile);
			if (!binMap.containsKey(bin))
			{
				geneMap.put(geneid, new Integer(count));
				binMap.put(bin, new Integer(count));
				bins.add(bin);
				count++;
			}
			else
				geneMap.put(geneid, binMap.get(bin));
		}
	}
}
