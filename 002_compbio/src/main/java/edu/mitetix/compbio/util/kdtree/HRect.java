/*
 * Holds an axis-aligned box as min and max corner arrays, the bounds of a kd-tree node; getMaxDim
 * and getMaxLength scan the extents max[i]-min[i] for the widest side.
 */
package edu.mitetix.compbio.util.kdtree;

import java.util.Arrays;

public class HRect  {
	protected float[] min;
	protected float[] max;

	protected HRect(int ndims) {
		min = new float[ndims];
		max = new float[ndims];
	}

	/**
	 * Clones both corners, so narrowing one bound of a child box leaves the parent's arrays
	 * intact.
	 */
	protected HRect(float[] min, float[] max) {
		this.min = min.clone();
		this.max = max.clone();
	}
	public float[] getMin() {
		return min;
	}
	public void setMin(float[] min) {
		this.min = min;
	}
	public float[] getMax() {
		return max;
	}
	public void setMax(float[] max) {
		this.max = max;
	}

	public String toString() {
		return Arrays.toString(min) + "\n" + Arrays.toString(max) + "\n";
	}

	int getMaxDim() {
		float max_length = max[0] - min[0];
		int max_dim = 0;
		// Strict > keeps the first widest dimension: extents 3,5,5 give 1.
		for (int i = 1; i < max.length; i++) {
			float length = max[i] - min[i];
			if (length > max_length) {
				max_length = length;
				max_dim = i;
			}
		}
		return max_dim;
	}

	float getMaxLength(){
		float max_length = max[0] - min[0];
		for (int i = 1; i < max.length; i++) {
			float length = max[i] - min[i];
			if (length > max_length) {
				max_length = length;			}
		}
		return max_length;

	}


}
