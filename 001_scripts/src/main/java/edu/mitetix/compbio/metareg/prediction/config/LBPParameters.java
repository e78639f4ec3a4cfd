package edu.mitetix.compbio.metareg.prediction.config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StreamTokenizer;

public class LBPParameters implements MethodParameters {
	/**
	 * The method cross-validation setting.
	 */
	private boolean _crossValidate;
	
	/**
	 * Instantiates a new LBP parameters
	 */
	public LBPParameters() {
		// Cross-validation is off by default.
		_crossValidate = false;
	}
	
	
	/**
	 * Get the method cross-validation setting
	 */
	public boolean getCrossValidate()
	{
		return _crossValidate;
	}
	/**
	 * Sets the method cross-validation setting
	 * 
	 * @param crossValidate
	 *            the flag
	 */
	public void setCrossValidate(boolean crossValidate)
	{
		_crossValidate = crossValidate;
	}

	@Override
	public void write(BufferedWriter fw) throws IOException {

		// The flag is written as 1 or 0, e.g. "CV\t0" for the default.
		fw.write("CV\t");
		int iCV = (_crossValidate ? 1 : 0);
		fw.write(iCV + "\n");

	}

	@Override
	public void read(StreamTokenizer st) {

		
	}	
}
