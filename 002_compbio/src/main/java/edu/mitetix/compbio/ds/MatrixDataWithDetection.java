package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.InputMissmatchException;

/**
 * A matrix data which also holds detection calls ('P', 'M' or 'A') for its measurements, with
 * the fractions of each call per probe and per condition.
 */
public interface MatrixDataWithDetection extends MatrixData {

	/** Prepares the matrix of the per-probe call fractions; call before adding detection rows. */
	public void initializeDetCallsProbeStat();

	/** Prepares the per-condition call fractions for the given number of conditions. */
	public void initializeDetCallsCondStat(int numOfConds);

	/**
	 * Adds the detection calls of a probe, one per condition, in the order the rows were added.
	 */
	public void addDetectionRow(char[] detectionRow, String probeId) throws InputMissmatchException;

	/** @return the detection calls of the row, null if there are none. */
	public char[] getDetectionRow(int row);

	/**
	 * Sets the per-condition call fractions from the P, M and A counts of each condition.
	 */
	public void setDetCallsCondStat(int[][] countMatrix);

	public void setDetCallsCondStat(float[][] detectionCallsCondSum);

	/** @return the fraction of calls of kind col (P, M, A) in condition cond. */
	public float getDetCondStat(int cond, int col);

	/** @return the P, M and A fractions of the row. */
	public float[] getDetProbeStatRow(int row);

	public AttributeMatrix getDetectionCallsPercentagesMatrix();
}
