/*
 * Base for algorithms whose main input is a matrix. It declares a required matrix parameter, pulls
 * the matrix out of the input before running, and formats the current inputs as text lines for
 * display.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.MatrixData;

import java.util.ArrayList;

/**
 * Base class for algorithms that operate on matrix data.
 * 
 *
 */
public class MatrixDataAlgo extends Algorithm
{
    public final static String MATRIX_INPUT = "Matrix data";
    protected MatrixData matrix;
    
    protected void defineInputConstraints()
    {
        input.setGeneralParam(MATRIX_INPUT, true);
    }
    
    protected boolean extractInput()
    {
        // Fails unless the input reports ready and a non-null matrix is present.
        if (input.isInputReady())
        {
            matrix = (MatrixData) input.getVal(MATRIX_INPUT);
            if (matrix == null)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        
        return true;
    }
 
    
    /**
     * Builds one "name: value" line per input entry, in the order getEntryNames returns them. The
     * matrix entry shows its name rather than its contents, and a null value leaves just "name: ".
     */
    public ArrayList getInfo()
    {
        ArrayList res = new ArrayList();
        String [] entries = input.getEntryNames();           
        for (int i = 0; i < entries.length; i++)
        {
            String sup = entries[i] + ": ";
            Object val;
            if (entries[i].equals(MATRIX_INPUT))
            {
                val = matrix.getName();
            }
            else
            {
                val = input.getVal(entries[i]);
            }
                
            if (val != null)
            {
                sup += val.toString();
            }
            
            res.add(sup);
        }
        return res;          
    }

}
