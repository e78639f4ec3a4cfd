/*
 * Accepts every ID as a reference and gives the constructor value for every pair, so averages and
 * minima over pairs equal that constant.
 */
package edu.mitetix.compbio.algorithm;

public class ConstantSimilarityAnalysis extends AbstractSimilarityAnalysis {
	private float _const = 0;
	
	
	
	
	public ConstantSimilarityAnalysis(float val) {
		super();
		this._const = val;
	}

	@Override
	public float getSimilarity(String id1,String id2) {
		return _const;
	}

	@Override
	public boolean setReference(String id1) {
		return true;
	}

	@Override
	public float getSimilarity(String id2) {
		return _const;
	}

}
