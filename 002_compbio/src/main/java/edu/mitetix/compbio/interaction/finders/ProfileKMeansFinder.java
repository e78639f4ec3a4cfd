/*
 * Clusters expression profiles into _k groups with k-means and returns the resulting subsets as
 * modules; the given name is kept in _name and also prefixes the finder title.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.KMeansClustering;

public class ProfileKMeansFinder extends AbstractModuleFinder {
	
	protected int _k;
	protected String _name;
	
	public ProfileKMeansFinder(String name, int k) {
		super("Expression k-means " + name);
		_name = name;
		_k = k;
	}

	@Override
	protected void doFind(InteractionMap im,
            SimilarityAnalysis simAna, MatrixData data) { 
		// simAna must be a SimpleCorrelationAnalysis, or the cast throws ClassCastException.
		KMeansClustering kmeansAlg = new KMeansClustering(
				data, _k, (SimpleCorrelationAnalysis)simAna);
		kmeansAlg.operate(progMan);
		_sa = kmeansAlg.constructSubsets(im);
	}

}
