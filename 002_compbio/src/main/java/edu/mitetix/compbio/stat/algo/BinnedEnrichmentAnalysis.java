package edu.mitetix.compbio.stat.algo;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *  Assesses statistical enrichment of query in bins, according to its association with the average of the bins.
 *  The evaluation function for each gene is the bin to which belongs.
 *  We perform random selections from the bins,  according to the number of times the query genes falls in each of them.
 */

public class BinnedEnrichmentAnalysis  {

    private float _exp = Float.NaN;
    private float _averageBin = Float.NaN;

    /**
     * Returns the fraction of the iters random samples that score at least as high as the query.
     * Each sample draws from every bin as many members as the query has in that bin.
     */
    public <T> float analyze (Set<T>[] bins, GeneGroupEvaluator eval, Collection<T> query, int iters) {
	int over = 0;
	int[][]  indices = new int[bins.length][];
	AbstractList[]  binLists = new AbstractList[bins.length];
	float     binSum = 0;
	for (int k=0;k<bins.length;k++) {
	    int queryInBin = CollectionUtil.sizeOverlap (query, bins[k]);
	    // Bins are numbered from 1 here. Two query genes in the first bin and one in the third
	    // give binSum 2*1+1*3 = 5, and an average of 5/3.
	    binSum += ((k+1)*queryInBin);
	    indices[k] = new int[queryInBin];
	    binLists[k] = new ArrayList<T>(bins[k]);
	}
	// Query genes outside all bins still count in the denominator.
	_averageBin = binSum/((float)query.size());

	float   queryScore = eval.evaluate (query);
	float   sum = 0;
	for (int iter=0;iter<iters;iter++) {
	    // Samples go into a set, so a member drawn from two overlapping bins counts once.
	    Set  sample   = new HashSet();
	    for (int k=0;k<bins.length;k++) {
		RandomSampler.drawRandomIndices (binLists[k].size(),  indices[k]);
		for (int j=0;j<indices[k].length;j++) 
		    sample.add (binLists[k].get (indices[k][j]));
	    }
		
	    float   thisScore = eval.evaluate (sample);
	    if (thisScore>=queryScore)
		over++;
	    sum += thisScore;
	}
	// When iters is zero, both this mean and the returned fraction are NaN.
	_exp = sum/((float)iters);

	return ((float)over)/((float)iters);
    }


    public float getExpected() {
	return (_exp);
    }

    /** The average bin that the query is located at */
    public float getAverageBin() {
	return (_averageBin);
    }

    /**
     * Weights each bin's score by the number of query genes in it, then divides by the query size.
     */
    public <T> float getBinnedAverage (Set<T>[] bins, GeneGroupEvaluator eval, Collection<T> query) {
	float[]  binAvs = new float[bins.length];
	float    sum = 0;
	for (int k=0;k<binAvs.length;k++) {
	    binAvs[k]  = eval.evaluate(bins[k]);
	    int queryInBin = CollectionUtil.sizeOverlap(query, bins[k]);
	    sum += (binAvs[k]*queryInBin);
	}
	float av = sum/query.size();
	return (av);
    }
	    
}
