/*
 * Computes percentiles of values drawn from matrices: each entry point builds a value vector and
 * hands it to VecCalc. With accurate set the vector covers every cell; otherwise getSampleVec
 * draws DEF_SAMPLE_VEC_SIZE random cells with replacement, or copies the whole matrix when it is
 * smaller.
 */
package edu.mitetix.compbio.math;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.FloatMatrix;

import java.util.Random;

public class PercentileCalc {

	
	///////////////
	/////CONSTS
	static final int DEF_SAMPLE_VEC_SIZE = 2000; //when accurate = false, this is the size of the vector from whom the percentile is calculated;
	
	public static float calcPercentile(int inPer, MatrixData inData, boolean accurate) {
		int rows = inData.sizeProbes();
		int cols = inData.sizeConditions();
		float [] vec;
		if (accurate) {
			// rows*cols equals the cell count, so getSampleVec takes its copy-everything branch.
			vec = getSampleVec(rows*cols, inData);
		}
		else {
			vec = getSampleVec(DEF_SAMPLE_VEC_SIZE, inData);
		}
		return VecCalc.getPercentile(inPer, vec);
	}
	
	public static float[] calcPercentiles(int inFromPer, int inToPer, MatrixData inData, boolean accurate) {
		int rows = inData.sizeProbes();
		int cols = inData.sizeConditions();
		float [] vec;
		if (accurate) {
			vec = getSampleVec(rows*cols, inData);
		}
		else {
			vec = getSampleVec(DEF_SAMPLE_VEC_SIZE, inData);
		}
		return VecCalc.getPercentiles(inFromPer, inToPer, vec);
	}
	
	
	
	
	public static float[] calcPercentiles(int inFromPer, int inToPer, MatrixData [] inData, boolean accurate) {
		float [][]vecs = new float[inData.length][];
		if (!accurate) {
			for (int i=0;i<inData.length;i++) {
				// Each matrix gets an equal share of the sample; with 3 matrices, 2000/3 truncates
				// to 666 each, 1998 values in all.
				vecs[i] = getSampleVec(DEF_SAMPLE_VEC_SIZE/inData.length, inData[i]);
			}
		}
		else {
			int numOfValues=0;
			for (int i=0;i<inData.length;i++) {
				numOfValues += inData[i].sizeProbes()*inData[i].sizeConditions();
			}
			//calculate
			for (int i=0;i<inData.length;i++) {
				vecs[i] = getSampleVec(inData[i].sizeProbes()*inData[i].sizeConditions(), inData[i]);
			}
		}
		return VecCalc.getPercentiles(inFromPer, inToPer, vecs);		
	}
	
	public static float calcPercentile(int inPer, FloatMatrix inData, boolean accurate) {
		float[] vec;

		if (accurate) {
			int rows = inData.countRows();
			int cols = inData.countCols();
			vec = new float[rows*cols];
			for (int i=0;i<rows;i++) {
				for (int j=0;j<cols;j++) {
					// Cells are placed row-major: cell (i, j) lands at i*cols+j.
					vec[i*cols+j] = inData.getValue(i, j);
				}
			}
		}
		else {
			// This sample comes from FloatMatrix itself, so its size does not follow
			// DEF_SAMPLE_VEC_SIZE.
			vec = inData.getSampleVec();
		}

		return VecCalc.getPercentile(inPer, vec);

	}
	/**
	 * @param inData
	 * @return a vector of inSize values sampled from inData. 
	 */
	public static float[] getSampleVec(int inSize, MatrixData inData) {
		Random random = new Random();
		int rows = inData.sizeProbes();
		int cols = inData.sizeConditions();
		int numOfValues = rows*cols;
		float[] res;

		// A matrix with no more cells than requested is copied whole, so the result can be shorter
		// than inSize.
		if (numOfValues <= inSize) {
			//treat entire matrix
			res = new float[numOfValues];
			for (int i=0;i<rows;i++) {
				float[] row_i = inData.getDataRow(i);
				for (int j=0;j<cols;j++) {
					res[i*cols+j] = row_i[j];
				}
			}

			return res;
		}

		numOfValues=inSize;
		//randomly sample
		res = new float[numOfValues];
		for (int i=0;i<numOfValues;i++) {

			// Rows and columns are drawn independently with replacement, so a cell can appear
			// twice; a fresh unseeded Random makes each call's sample differ.
			int row = random.nextInt(rows);
			int col = random.nextInt(cols);
			res[i]=inData.getFloatValue(row, col);

		}

		return res;

	}

}
