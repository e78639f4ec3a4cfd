/*
 * Fills missing (NaN) entries of a similarity matrix in place by k-nearest-neighbour imputation.
 * Neighbours come from a distance matrix, either supplied through setDistanceMatrix or built by
 * computeDistanceMatrix from how alike two rows' known values are. Each missing pair takes the
 * mean or median of known values from rows nearest to either side. Those values are gathered in a
 * copy before being written back.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;

import java.util.AbstractList;
import java.util.ArrayList;

public class SimilarityMatrixKNN<T>
{
    public enum ImputationMethod { BY_MEAN, BY_MEDIAN };
    
    private SimilarityMatrix<T> _simMat = null;
    
    private SimilarityMatrix<T> _distMat = null;
    
    private ImputationMethod _method = null;
    
    /**
     * A null method leaves every imputed value NaN, since impute matches only the two enum
     * constants.
     */
    public SimilarityMatrixKNN(SimilarityMatrix<T> simMat, ImputationMethod method)
    {
        this._simMat = simMat;
        this._method = method;
    }
    
    public void setDistanceMatrix(SimilarityMatrix<T> distMat)
    {
        this._distMat = distMat;
    }
    
    public void impute(int k)
    {
        // Built once and kept, so later calls reuse it even after _simMat has been filled in.
        if (_distMat == null)
        {
            _distMat = computeDistanceMatrix(_simMat);
        }
        
        // Imputed values go into this copy, so every estimate draws only on the values _simMat
        // held before this call.
        SimilarityMatrix<T> tempMat = _simMat.getCopy();
        int[][] ranks = new int[_simMat.size()][];
        for (int i=0; i<_simMat.size(); i++)
        {
            float[] distsI = _distMat.getSimilarities()[i];
            ranks[i] = VecCalc.sortWithRanks(distsI);
            // Only j < i is visited, so ranks[j] was already filled in an earlier pass of the
            // outer loop.
            for (int j=0; j<i; j++)
            {
                if (!Float.isNaN(tempMat.getSimilarity(i,j)))
                    continue;
                // Up to k values come from rows near i, and the second loop stops at 2k in total;
                // with k = 3 and only 2 found near i, up to 4 come from rows near j.
                AbstractList<Float> vals = new ArrayList<Float>();
                // find k nearest neighbours of i with known values for j
                for (int ind : ranks[i])
                {
                    if (!Float.isNaN(_simMat.getSimilarity(ind,j)))
                        vals.add(_simMat.getSimilarity(ind,j));
                    if (vals.size() >= k)
                        break;
                }
                // find k nearest neighbours of j with known values for i
                for (int ind : ranks[j])
                {
                    if (!Float.isNaN(_simMat.getSimilarity(ind,i)))
                        vals.add(_simMat.getSimilarity(ind,i));
                    if (vals.size() >= 2*k)
                        break;
                }
                float imp = Float.NaN;
                if (_method == ImputationMethod.BY_MEAN)
                    imp = AverageEvaluator.computeAverage(vals);
                else if (_method == ImputationMethod.BY_MEDIAN)
                    imp = MedianEvaluator.computeMedian(vals);
                tempMat.setSimilarity(i, j, imp);
            }
        }
        
        // Only pairs with j > i are checked and copied here, whereas the loop above wrote pairs
        // with j < i.
        for (int i=0; i<_simMat.size(); i++)
        {
            for (int j=i+1; j<_simMat.size(); j++)
            {
                if (Float.isNaN(_simMat.getSimilarity(i, j)))
                    _simMat.setSimilarity(i, j, tempMat.getSimilarity(i,j));
            }
        }
    }
    
    public static <T> SimilarityMatrix<T> computeDistanceMatrix(SimilarityMatrix<T> simMat)
    {
        SimilarityMatrix<T> distMat = new SimilarityMatrix<T>(simMat.getObjects());
        for (int i=0; i<simMat.size(); i++)
        {
            float[] vec1 = simMat.getSimilarities()[i];
            for (int j=i+1; j<simMat.size(); j++)
            {
                float[] vec2 = simMat.getSimilarities()[j];
                // root of the summed squared differences over entries known in both, divided by their count
                float sum = 0;
                int count = 0;
                for (int k=0; k<vec1.length; k++) {
                    if (!Float.isNaN(vec1[k]) && !Float.isNaN(vec2[k])) {
                        sum += (vec1[k] - vec2[k])*(vec1[k] - vec2[k]);
                        count++;
                    }
                }
                // With no column known in both rows, count is 0 and the result is NaN; differences
                // 1 and 2 over two columns give sqrt(5)/2, about 1.12.
                float dist = (float)Math.sqrt(sum) / count;
                distMat.setSimilarity(i, j, dist);
            }
            distMat.setSimilarity(i, i, 0);
        }
        
        return distMat;
    }
}
