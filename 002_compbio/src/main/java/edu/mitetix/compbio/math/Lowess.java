/*
 * Fits a moving-average curve of log ratio against mean log intensity from paired arrays, then
 * rescales new values by the curve at the nearest window center. The constructor fills
 * windowCenters and funcValues, which printToFile and normalize only read; normalize also
 * remembers its last chosen window between calls.
 */
package edu.mitetix.compbio.math;

import java.io.FileWriter;

public class Lowess {

	private float [] windowCenters;
	private float[] funcValues;
	
	/**
	 * -1 means no window chosen yet, so normalize searches from index 0.
	 */
	private int prevSelectedWindowInd = -1;
	
	private final int MIN_WIN_SIZE=50;
	

	
	public Lowess(float [] inNormArr, float [] inBaseArr) {
		
		//calculate xArr and yArr (M=log(Rn~)-log(Rb),A=1/2(log(Rb)+log(Rn~))
		float [] xArr = new float[inNormArr.length];
		float [] yArr = new float[inNormArr.length];
		
		for(int i=0; i < xArr.length; i++)
		{
			float logBase = (float)Math.log(inBaseArr[i]);
			float logNorm = (float)Math.log(inNormArr[i]);
			
			xArr[i] = (float)(0.5*(logBase + logNorm));
			yArr[i] = logNorm - logBase;
		}
		
		//sort xArr & yArr:[xArrSorted,yArrSorted] = sort(xArr,yArr, ascending)
		VecCalc.sort(xArr,yArr);
		
		//binSize = floor(mySize * 0.05)
		int windowSize = (int)(0.05 * xArr.length);
		
		//window=max(50,binSize)
		if (windowSize < MIN_WIN_SIZE) {
			windowSize = MIN_WIN_SIZE;
		}
		// Window size is 5% of the points, raised to at least 50, then capped at the point count;
		// 400 points give 20, raised to 50, while 30 points give 30 and a single window.
		if (windowSize > xArr.length) {
			windowSize = xArr.length;
		}
		
		System.out.println("Window size = " + windowSize);
		
		//for i=1:mySize-window+1
		int windows = (xArr.length - windowSize) + 1;
		// With n points and window w there are n-w+1 overlapping windows, each shifted by one
		// point from the previous.
		windowCenters = new float[windows];
		funcValues = new float[windows];
		for(int i=0; i < windows; i++)
		{
			for(int j=0; j < windowSize; j++)
			{
				windowCenters[i] += xArr[i + j];
				funcValues[i] += yArr[i + j];
			}
			windowCenters[i] /= (float)windowSize;
			funcValues[i] /= (float)windowSize;
		}
		
		
		
	}

	
	public void printToFile(String outFileName) {
		
		try (FileWriter out = new FileWriter(outFileName)) {
			for(int i=0; i < windowCenters.length; i++)
			{
				out.write(windowCenters[i] + "\t" + funcValues[i] + "\n");
				
			}
			out.flush();
			out.close();
			
		}
		catch(Exception e) {
			throw new RuntimeException("Could not write " + outFileName, e);
		}
		
		
		
	}

	
	/**
	 * 
	 * @param inXValue the value to normalize
	 * @param inStartFromPrevWinIndex - set to true if the function is called with ascending values (to increase performance)
	 * @return the normalized value
	 */
	public float normalize(float inXValue, boolean inStartFromPrevWinIndex) {
		
		float logX = (float)Math.log(inXValue);
		
		int startInd=0;
		// Resuming from the previous window only gives the nearest center when inputs ascend
		// across calls, since the search never moves below startInd.
		if (inStartFromPrevWinIndex && prevSelectedWindowInd >= 0) {
			startInd = prevSelectedWindowInd;
		}
		
		int closestWindow = startInd;
		float curDistance = Math.abs(logX - windowCenters[startInd]);
		
		// The scan stops at the first center no closer than the best so far; if it reaches the end
		// without stopping, prevSelectedWindowInd keeps its old value.
		for (int i=(startInd+1); i < windowCenters.length; i++) {
			
			float distance = Math.abs(logX-windowCenters[i]);
			if (distance < curDistance) {
				curDistance = distance;
				closestWindow=i;
			}
			else {
				prevSelectedWindowInd = closestWindow;
				break;
			}
		}
		
		// Subtracting the window's log ratio in log space divides the value by its exponential; a
		// ratio of log 2 halves it.
		return (float)Math.exp(logX - funcValues[closestWindow]);
	}
	
}
