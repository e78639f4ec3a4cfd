/*
 * Holds one x axis with one or more y series read by position. Plots come from raw arrays, from
 * binning or cumulative counting of values, or from merging plots, where mergeXs forms the sorted
 * distinct union of x values and deductYs aligns each plot's first series to it. Later methods
 * filter, transform or fill the arrays in place and write them as tab-delimited text.
 */
package edu.mitetix.compbio.interaction.eval.results;

import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class Plot {

	public static final String PVALS_PLOT = "P-Values Plot";
	public static final String COVERAGE_PLOT = "Coverage Plot";
	private float[] _xs = null;
	/**
	 * Series j's value at _xs[k] is _ys[j][k].
	 */
	private float[][] _ys = null;

	public Plot(Collection<Plot> plots) {
		Plot[] psArray = new Plot[plots.size()];
		plots.toArray( psArray );
		merge(psArray);
	}

	public Plot(Plot[] plots) {
		merge(plots);
	}

	/**
	 * _xs must be set first, since deductYs sizes and aligns each series from it.
	 */
	private void merge(Plot[] plots) {
		_xs = mergeXs(plots);
		_ys = new float[plots.length][];
		for (int k = 0; k < plots.length; k++) {
			_ys[k] = deductYs(plots[k]);
		}
	}

	/**
	 * Keeps both arrays without copying; getters also return them directly, so in-place changes
	 * are shared with callers.
	 */
	public Plot(float[] xs, float[] ys) {
		_xs = xs;
		_ys = new float[][] { ys };
	}

	public float[] getXs() {
		return _xs;
	}

	public float[][] getYs() {
		return _ys;
	}

	public int sizeXs() {
		return _xs.length;
	}

	public int sizeSeries() {
		return _ys.length;
	}

	/**
	 * Returns sorted distinct values of all rows: {3,1} and {1,2} give {1,2,3}; no values give an
	 * empty array.
	 */
	public static float[] mergeXs(float[][] input) {
		int total = getTotalPoints(input);
		if (total == 0) {
			return new float[0];
		}
		float[] vals = new float[total];
		int count = 0;
		for (int k = 0; k < input.length; k++) {
			for (int j = 0; j < input[k].length; j++) {
				vals[count++] = input[k][j];
			}
		}
		Arrays.sort(vals);
		float prevValue = Float.NEGATIVE_INFINITY;
		int distCount = 0;
		float[] outLong = new float[total];
		for (int k = 0; k < vals.length; k++) {
			// Nothing has been seen before the first value, so nothing is emitted before it.
			if (vals[k] != prevValue && k > 0) {
				outLong[distCount++] = prevValue;
			}
			prevValue = vals[k];
		}
		// The last run has no following value, so it is emitted here; total is nonzero, so
		// prevValue is real.
		outLong[distCount++] = prevValue;
		float[] out = new float[distCount];
		for (int k = 0; k < distCount; k++) {
			out[k] = outLong[k];
		}
		return out;
	}

	private float[] mergeXs(Plot[] plots) {
		float[][] xs = new float[plots.length][];
		for (int k = 0; k < plots.length; k++) {
			xs[k] = plots[k].getXs();
		}
		return mergeXs(xs);
	}

	private static int getTotalPoints(float[][] plots) {
		int count = 0;
		for (int k = 0; k < plots.length; k++) {
			count += plots[k].length;
		}
		return count;
	}

	public void transformXs(DataTransformation trans) {
		for (int k = 0; k < _xs.length; k++) {
			_xs[k] = trans.transformValue(_xs[k]);
		}
	}

	/** filter Xs that are outside of [min,max] */
	public void retainXs(float min, float max) {
		// Bounds are inclusive; the first pass counts survivors so new arrays can be sized before
		// the aligned copy.
		int count = 0;
		for (int k = 0; k < _xs.length; k++) {
			if (_xs[k] >= min && _xs[k] <= max) {
				count++;
			}
		}
		float[] newX = new float[count];
		float[][] newY = new float[_ys.length][];
		for (int k = 0; k < _ys.length; k++) {
			newY[k] = new float[count];
		}
		count = 0;
		for (int k = 0; k < _xs.length; k++) {
			if (_xs[k] >= min && _xs[k] <= max) {
				newX[count] = _xs[k];
				for (int j = 0; j < _ys.length; j++) {
					newY[j][count] = _ys[j][k];
				}
				count++;
			}
		}
		_xs = newX;
		_ys = newY;
	}

	/**
	 * Walks the merged axis with one pointer over the other plot's sorted xs; ranks maps each
	 * sorted position back to an index in its first y series. Merged xs before its first or after
	 * its last point, or between points, get NaN.
	 */
	private float[] deductYs(Plot plot) {
		float[] ys = new float[_xs.length];
		float[] otherXs = plot.getXs().clone();
		int[] ranks = VecCalc.sortWithRanks(otherXs);
		int curP = 0; // current reading pointer.
		for (int cur = 0; cur < _xs.length; cur++) {
			float thisX = _xs[cur];
			if (curP >= otherXs.length) {
				ys[cur] = Float.NaN; // Beyond last value in plot
			} else {
				float otherX = otherXs[curP];
				// All points sharing this x are consumed and the last one's y is kept.
				if (otherX == thisX) {
					// Coincident value in other plot
					while (curP < otherXs.length && otherX == thisX) {
						ys[cur] = plot.getYs()[0][ranks[curP]];
						curP++;
						if (curP < otherXs.length) {
							otherX = otherXs[curP];
						}
					}
				} else if (otherX < thisX) {
					// do nothing, ys[cur] is left unchanged.
				} else {
					ys[cur] = Float.NaN; // No value of the other plot at this x
				}
			}
		}
		return ys;
	}

	public void writeTabDelimited(String filename) throws IOException {
		writeTabDelimited(filename, null, null);
	}

	public void writeTabDelimited(String filename, String xHeader,
			String[] yHeaders) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		// Write header
		if (xHeader != null && yHeaders != null) {
			bw.write(xHeader);
			bw.write('\t');
			for (int j = 0; j < _ys.length; j++) {
				bw.write(yHeaders[j]);
				bw.write('\t');
			}
		}
		bw.write('\n');

		// Write values
		for (int k = 0; k < _xs.length; k++) {
			bw.write(String.valueOf(_xs[k]));
			bw.write('\t');
			for (int j = 0; j < _ys.length; j++) {
				// NaN cells are left empty, keeping one tab after every column.
				if (!Float.isNaN(_ys[j][k])) {
					bw.write(String.valueOf(_ys[j][k]));
				}
				bw.write('\t');
			}
			bw.write('\n');
		}
		bw.close();
	}

	/**
	 * Replaces all series with two: series 0, with values above 1 clamped to 1 in place, and
	 * approxInvPhi of a mean 0, deviation 1 distribution applied to each.
	 */
	public void addNEDPlot() {
		NormalDistribution nd = new NormalDistribution(0, 1);
		NormalDistribution.drawMany();
		// assume pvals plot in y0

		float[] ys = _ys[0];
		float[] neds = new float[ys.length];

		for (int k = 0; k < ys.length; k++) {
			// Values above 1 will not be converted properly in NED. Conver to
			// 1.
			if (ys[k] > 1) {
				ys[k] = 1;
			}
			neds[k] = (float) nd.approxInvPhi(ys[k]);
		}

		_ys = new float[2][];
		_ys[0] = ys;
		_ys[1] = neds;
	}

	/**
	 * Sorts distrib in place and needs a value. min and max round to the nearest multiple of step,
	 * plus one step: step 0.1, min 0.23, max 0.87 give minScale 0.3, maxScale 1.0, 8 bins.
	 */
	public static Plot generateBinning(float[] distrib, float step) {
		Arrays.sort(distrib);
		float min = distrib[0];
		float max = distrib[distrib.length - 1];

		float minScale = (float) (min - Math.IEEEremainder(min, step)) + step;
		float maxScale = (float) (max - Math.IEEEremainder(max, step)) + step;
		int bins = Math.round((maxScale - minScale) / step) + 1;

		float[] xs = new float[bins];
		float[] ys = new float[bins];

		xs[0] = minScale;
		// Initialize x bins.
		for (int k = 1; k < bins; k++) {
			xs[k] = xs[k - 1] + step;
		}

		int curBin = -1;
		for (int k = 0; k < distrib.length; k++) {
			// Bin k covers [minScale-step+k*step, minScale+k*step), so xs[k] is its upper end:
			// 0.87 lands in bin 6, x 0.9.
			int bin = (int) ((distrib[k] - (minScale - step)) / step);
			ys[bin] += 1;
		}

		float culm = 0;
		// Turns counts into running fractions, so the last entry is 1.
		for (int k = 0; k < xs.length; k++) {
			float temp = ys[k];
			ys[k] = (culm + temp) / distrib.length;
			culm += temp;
		}
		return new Plot(xs, ys);
	}

	/**
	 * Forward-fills NaNs per series; NaNs before the first real value stay NaN.
	 */
	public void fillNaNsWithPrevious() {
		for (int k = 0; k < _ys.length; k++) {
			float[] ys = _ys[k];
			float prev = Float.NaN;
			for (int j = 0; j < ys.length; j++) {
				if (Float.isNaN(ys[j])) {
					ys[j] = prev;
				} else {
					prev = ys[j];
				}
			}
		}

	}

	/**
	 * Writes each plot as an X line and a Y line holding only its first series.
	 */
	public static void writeAll(Plot[] plots, String filename) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
		for (int k = 0; k < plots.length; k++) {
			Plot p = plots[k];
			bw.write("X:\t");
			for (int j = 0; j < p.sizeXs(); j++) {
				bw.write(String.valueOf(p.getXs()[j]));
				bw.write('\t');
			}
			bw.write('\n');

			bw.write("Y:\t");
			for (int j = 0; j < p.sizeXs(); j++) {
				bw.write(String.valueOf(p.getYs()[0][j]));
				bw.write('\t');
			}
			bw.write('\n');
		}
		bw.close();
	}
	
	/**
	 * Sorts covs in place and needs a value, since the closing point is stored unchecked. y is
	 * values up to x over total, last forced to 1: {2,1,1}, total 3, gives (1, 2/3), (2, 1).
	 */
	public static Plot generateAccumulatedPlot(float[] covs, int total) {
    	
        Arrays.sort(covs);
        float prevPval = 0;
        int binCount = 0;
        float xLong[] = new float[covs.length];
        float yLong[] = new float[covs.length];
        for (int k = 0; k < covs.length; k++) {
            // k>0 stops the initial 0 from being emitted; at a new value's first index, k counts
            // all earlier values.
            if (covs[k] != prevPval && k > 0) {
                xLong[binCount] = prevPval;
                yLong[binCount] = k/(float)total;
                binCount++;
            }
            prevPval = covs[k];
        }
        xLong[binCount] = prevPval;
        yLong[binCount] = 1;
        binCount++;

        float xs[] = new float[binCount];
        float ys[] = new float[binCount];
        for (int k = 0; k < binCount; k++) {
            xs[k] = xLong[k];
            ys[k] = yLong[k];
        }
        return new Plot(xs, ys);
	}
}
