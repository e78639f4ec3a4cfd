package edu.mitetix.compbio.metareg.prediction.config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StreamTokenizer;

public class MIParameters extends AbstractMethodParameters {
	/**
	 * The method GIBBS flag.
	 * Determines whether the MOTIFS will be written to a FASTA file and 
	 * whether they will be Gibbs sampled
	 */
	private boolean _useGibbs;
	
	
	/**
	 * The method Mode count
	 */
	private int _modeCount;
	
	/**
	 * Instantiates a new MI parameters
	 */
	public MIParameters() {
		_useGibbs = false;
		// Defaults: no Gibbs sampling and 3 modes.
		_modeCount = 3;
	}
	
	
	/**
	 * Get the method GIBBS flag
	 */
	public boolean getUseGibs()
	{
		return _useGibbs;
	}
	/**
	 * Sets the method GIBBS Flag
	 * 
	 * @param gibbs
	 *            the flag
	 */
	public void setUseGibs(boolean gibbs)
	{
		_useGibbs = gibbs;
	}
	
	/**
	 * Get the method Mode count
	 */
	public int getModeCount()
	{
		return _modeCount;
	}
	/**
	 * Sets the method Mode count
	 * 
	 * @param modes
	 *            the count
	 */
	public void setModeCount(int modes)
	{
		_modeCount = modes;
	}

	@Override
	public void write(BufferedWriter fw) throws IOException {

		// Writes the flag as 1 or 0 and then the mode count, one tab-separated line each, e.g.
		// "MI_GIBBS\t0" and "MODE_COUNT\t3".
		fw.write("MI_GIBBS\t");
		int iGibbs = (_useGibbs ? 1 : 0);
		fw.write(iGibbs + "\n");
		
		fw.write("MODE_COUNT\t");
		fw.write(_modeCount + "\n");

	}

	@Override
	public void read(StreamTokenizer st) {

		
	}	
}
