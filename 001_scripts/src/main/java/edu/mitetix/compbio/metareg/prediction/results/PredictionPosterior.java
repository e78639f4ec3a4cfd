/*
 * Holds a mixture posterior for one variable as parallel arrays of weights, component means and
 * variances, from which the predicted value and its distance to an observation are computed.
 */
package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.model.Variable;

/**
 * This class contains the posterior distribution prediction for a metaregression variable in a given 
 * results set
 * 
 *
 */
public class PredictionPosterior {
	private Variable _var;
	private float[] _dist;
	private float[] _means;
	private float[] _variances;
	
	public PredictionPosterior(Variable var,float[] dist,float[] means,float[] variances) {
		_var=var;
		_dist=dist;
		_means=means;
		_variances=variances;
	}
	
	public float[] getDistribution() {
		return _dist;
	}
	
	public float[] getMeans() {
		return _means;
	}
	
	public float[] getVariances() {
		return _variances;
	}
	
	public Variable getVariable() {
		return _var;
	}

	public void setVariable(Variable var) {
		_var=var;
	}
	
	public Number getPredicted() {
		if (_dist==null) {
			return null;
		}
		double exp=0;
		// The prediction is the weighted mean of the component means: weights {0.25, 0.75} and
		// means {2, 4} give 0.5 + 3 = 3.5. The loop runs over the means, so the weight array must
		// be at least as long.
		for (int k=0;k<_means.length;k++) {
			exp+=_dist[k]*_means[k];
		}
		return new Float(exp);
		
	}
	
	public Number getDiscrepancy(Number observed) {
		if (_dist==null || observed==null)
			return null;
		
		// Create distributions
		double p=0;
		//  Calculate EXP[P(x|l)]=Fi(l)=Sum(ni* Fi(l))
		double exp=0;
		for (int k=0;k<_dist.length;k++) {
			NormalDistribution n_dist=new NormalDistribution(_means[k],_variances[k]);
			p+=_dist[k] * n_dist.pdf(observed.floatValue());
			exp+=_dist[k] * _means[k];
		}
		double sign=0;
		if (exp > observed.floatValue()) { // Predicted higher then observed
			sign=-1;
		}
		else {
			sign=1;
		}
		// The result is the observation minus the mixture mean; with the numbers above, an
		// observation of 5 gives 1.5 and one of 3 gives -0.5.
		double dis= observed.floatValue()-exp;
		return new Float(dis);		
	}
	
	
}
