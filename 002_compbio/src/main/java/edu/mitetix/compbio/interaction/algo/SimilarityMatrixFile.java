package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores an n-by-n similarity matrix as consecutive big-endian floats in row-major order, one row
 * per identifier.
 */
public class SimilarityMatrixFile
{
    private CorrelationAnalysis _ca = null;
    
    private String _filename;
    
    private String[] _allIds;
    
    private MatrixData _data;

    public SimilarityMatrixFile(String filename, CorrelationAnalysis ca)
    {
        this._filename = filename;
        this._data = ca.getData();
        this._ca = ca;
    }
    
    /**
     * @return the similarity matrix loaded from file, restricted to the masked rows and columns
     */
    public float[][] loadMatrix(boolean[] mask1, boolean[] mask2)
    {
        // The output dimensions are the numbers of true entries in each mask.
        int size1=0;
        for (int i=0; i<mask1.length; i++)
            if (mask1[i])
                size1++;
        int size2=0;
        for (int j=0; j<mask2.length; j++)
            if (mask2[j])
                size2++;
        return loadMatrix(mask1, mask2, size1, size2);
    }

    public float[][] loadMatrix(boolean[] mask1, boolean[] mask2, int size1, int size2)
    {
        // mask1.length * mask2.length floats are read, so the mask lengths must match the row and
        // column counts in the file. A read error, such as a file shorter than that, throws.
        float[][] outMat = new float[size1][size2];
        try (DataInputStream fis1 = new DataInputStream(new FileInputStream(_filename)))
        {
            int countI = 0;
            for(int i = 0; i < mask1.length; i++)
            {
                int countJ = 0;
                for(int j = 0; j < mask2.length; j++)
                {
                    // every entry is read so that unmasked ones are skipped in the file
                    float val = fis1.readFloat();
                    if (mask1[i] && mask2[j])
                    {
                        outMat[countI][countJ++] = val;    
                    }
                }
                // Output rows advance only for kept rows; columns restart at 0 on every row.
                if (mask1[i])
                    countI++;
            }
        }
        catch (IOException exp)
        {
            System.err.println("Error reading similarity matrix");
            exp.printStackTrace();
            throw new RuntimeException("Could not read similarity matrix from " + _filename, exp);
        }
        return outMat;
    }

    public void createMatrix(String[] ids)
    {
        this._allIds = ids;

        float[] means = new float[ids.length];
        float[] stds = new float[ids.length];
        float[][] profs = new float[ids.length][];
        int[] inds = new int[ids.length];
        try (DataOutputStream fos = new DataOutputStream(new FileOutputStream(_filename)))
        {
            // Writes ids.length squared floats, row by row, with NaN wherever either id has no
            // profile in the data. Progress is printed every 50 rows.
            for (int k=0; k<ids.length; k++)
            {
                profs[k] = _ca.getProfile(ids[k]);
                inds[k] = _data.getProbeIndex(ids[k]);
            }
            for (int k=0; k<ids.length; k++)
            {
                if ((k % 50) == 0)
                    System.out.println(k);
                for (int j=0; j<ids.length; j++) 
                {
                    if ((profs[k] == null) || (profs[j] == null))
                        fos.writeFloat(Float.NaN);
                    else
                    {
                        float p = _ca.computeCoef(profs[k], profs[j], inds[k], inds[j]);
                        fos.writeFloat(p);
                    }
                }
            }
        }
        catch (IOException exp)
        {
            System.err.println("Error writing similarity matrix");
            exp.printStackTrace();
            throw new RuntimeException("Could not write similarity matrix to " + _filename, exp);
        }
    }
    
}
