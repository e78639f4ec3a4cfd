package edu.mitetix.compbio.metareg.prediction.results;

/**
 * Normal density with the given mean and standard deviation; for mean 0 and sd 1, pdf(0) is about
 * 0.3989. An sd of 0 gives a non-finite result.
 */
public class NormalDistribution {
	double _mean=0;
	double _sd=0;
	
	public NormalDistribution(float mean,double sd) {
		_mean=mean;
		_sd=sd;
	}
	
	/**
	 * Calculates the value of the normal pdf for the given value
	 * @param value the value to calculate
	 * @return the normal pdf probability of the input value
	 */
	public double pdf(double value) {
		double term1=(1) / (Math.sqrt(2 * Math.PI) * _sd ); 
		double exponent=Math.pow(value-_mean,2) / (2*Math.pow(_sd,2));
		double term2=Math.exp(-exponent);
		return term1 * term2;
	}
}
