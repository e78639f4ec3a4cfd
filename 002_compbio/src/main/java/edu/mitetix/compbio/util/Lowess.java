/*
 * Builds a smoothing curve from two paired arrays of positive values. Each pair becomes x, the
 * mean of the two logs, and y, log(norm) minus log(base). The pairs are sorted and averaged over
 * sliding windows of consecutive points. normalize takes a value into log space, finds the window
 * whose center is nearest, and subtracts that window's mean y. printToFile writes each center and
 * its mean as a tab-separated line. The constructor fills both arrays that the other methods read.
 */
package edu.mitetix.compbio.util;

import edu.mitetix.compbio.math.VecCalc;

import java.io.FileWriter;

public class Lowess
{                           
    private float[] windowCenters;
    private float[] funcValues;
    
    private final int MIN_WIN_SIZE = 50;
    
    // all array elements MUST be positive for log (remove error data points)
    public Lowess(float[] inNormArr, float[] inBaseArr) 
    {    
        float[] xArr = new float[inNormArr.length];
        float[] yArr = new float[inNormArr.length];
        
        for (int i = 0; i < xArr.length; i++)
        {
            float logBase = (float)Math.log(inBaseArr[i]);
            float logNorm = (float)Math.log(inNormArr[i]);                        
            xArr[i] = (float)( (logBase + logNorm)/2.0 );
            yArr[i] = logNorm - logBase;
        }
        VecCalc.sort(xArr, yArr);
        
        // 5% win
        int windowSize = (int) (0.05*xArr.length);
        if (windowSize < MIN_WIN_SIZE)
            windowSize = MIN_WIN_SIZE;
        if (windowSize > xArr.length)
            windowSize = xArr.length;
        
        System.out.println("Window size = " + windowSize);
        int windows = xArr.length - windowSize  + 1;
        windowCenters = new float[windows];
        funcValues = new float[windows];

        // fill window data
        for (int i = 0; i < windows; i++)
        {
            for (int j = 0; j < windowSize; j++)
            {
                windowCenters[i] += xArr[i+j];
                funcValues[i] += yArr[i+j];
            }
            windowCenters[i] /= windowSize;
            funcValues[i] /= windowSize;
        }
    }
    
    public void printToFile(String outFileName)
    {
        try (FileWriter out = new FileWriter(outFileName))
        {
            for (int i = 0; i < windowCenters.length; i++)
                out.write( windowCenters[i] + "\t" +  funcValues[i] + "\n");
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not write " + outFileName, e);
        }
    }
    
    // assumes that inXValue is positive. no other checks are made !
    public float normalize(float inXValue)
    {
        float logX = (float)Math.log(inXValue);
        int closestWindow = 0;
        float curDistance = Math.abs(logX - windowCenters[0]);

        for (int i = 1; i < windowCenters.length; i++)
        {
            float distance = Math.abs(logX - windowCenters[i]);
            if (distance < curDistance)
            {
                closestWindow = i;
                curDistance = distance;
            }
        }
        
        // For example, a nearest-window mean of 0.2 returns exp(logX - 0.2), about 0.82 times the
        // input.
        return (float) Math.exp(logX - funcValues[closestWindow]);
    }
}
