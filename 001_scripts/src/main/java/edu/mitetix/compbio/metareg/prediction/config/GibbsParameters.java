package edu.mitetix.compbio.metareg.prediction.config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StreamTokenizer;

public class GibbsParameters implements MethodParameters {
	/**
	 * The method GibbsN
	 */
	private int _gibbsN;
	
	/**
	 * The method GibbsT
	 */
	private int _gibbsT;
	
	/**
	 * Instantiates a new Gibbs parameters
	 */
	public GibbsParameters() {
		// Defaults: N = 1000, T = 100000.
		_gibbsN = 1000;
		_gibbsT = 100000;
	}
	
	
	
	public GibbsParameters(int n, int t)
	{
		_gibbsN = n;
		_gibbsT = t;
	}
	
	
	/**
	 * Get the method GibbsN
	 */
	public int getN()
	{
		return _gibbsN;
	}
	
	/**
	 * Sets the method GibbsN
	 * 
	 * @param n
	 *            the value
	 */
	public void setN(int n)
	{
		_gibbsN = n;
	}
	
	/**
	 * Get the method GibbsT
	 */
	public int getT()
	{
		return _gibbsT;
	}
	
	/**
	 * Sets the method GibbsT
	 * 
	 * @param t
	 *            the value
	 */
	public void setT(int t)
	{
		_gibbsT = t;
	}

	/**
	 * Writes one tab-separated key/value line per setting, e.g. "GIBBS_N\t1000".
	 */
	@Override
	public void write(BufferedWriter fw) throws IOException {
		
		fw.write("GIBBS_N\t");
		fw.write(_gibbsN + "\n");
		
		fw.write("GIBBS_T\t");
		fw.write(_gibbsT + "\n");
	}

	@Override
	public void read(StreamTokenizer st) {

		
	}
	
}
