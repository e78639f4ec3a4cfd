/*
 * Randomly swaps entries of a similarity matrix in place while keeping each row's total close to
 * that of a reference matrix, using an annealing-style acceptance rule. Each iteration swaps the
 * values at two random index pairs and updates four cached row sums incrementally rather than
 * recomputing them. A swap is accepted if the squared distance to the reference sums does not
 * grow, or otherwise with a probability set by the temperature. Accepted and rejected counts cover
 * the last call only.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.Random;

public class SimilarityMatrixPermuter
{
    private SimilarityMatrix _simMat = null;
    
    private float _temp = 0;
    
    private float[] _orgRowSums = null;
    
    private float[] _curRowSums = null;
    
    
    private int _accepted = 0;
    
    private int _denied = 0;

    public void permute(SimilarityMatrix orgMat, SimilarityMatrix simMat, float temp, int iters)
    {
        _accepted = 0;
        _denied = 0;
        
        this._simMat = simMat;
        this._temp = temp;

        _orgRowSums = new float[simMat.size()];
        _curRowSums = new float[simMat.size()];
        float energy = 0;
        for (int k=0; k<simMat.size(); k++)
        {
            // _curRowSums is the cache all later steps read; it matches simMat only because each
            // accepted swap updates both.
            _orgRowSums[k] = orgMat.getTotalElementSimilarity(k);
            _curRowSums[k] = simMat.getTotalElementSimilarity(k);
            float diff = (_orgRowSums[k]-_curRowSums[k]);
            energy += diff*diff;
        }
        
        int[] inds = new int[4];
        float[] newSums = new float[4];
        Random rand = new Random();
        for (int iter=0; iter<iters; iter++)
        {
            // pick four random array indices
            RandomSampler.drawRandomIndices(simMat.size(), inds);
            
            
            // compute the discord of the four rows affected by the change
            float oldThisDiscord = 0;
            for (int k=0; k<4; k++)
            {
                float diff = _orgRowSums[inds[k]]-_curRowSums[inds[k]];
                oldThisDiscord += diff*diff;
            }
            
            // val1 at (inds[0], inds[1]) is replaced by val2, so rows inds[0] and inds[1] change
            // by val2-val1 and the other two by the opposite; val1 = 0.2, val2 = 0.8 adds 0.6 to
            // the first two and takes 0.6 from the last two.
            float val1 = _simMat.getSimilarity(inds[0], inds[1]);
            float val2 = _simMat.getSimilarity(inds[2], inds[3]);
            
            // compute new row sums and check whether new discord (distance between original and this) is smaller
            newSums[0] = _curRowSums[inds[0]] + (val2-val1);
            newSums[1] = _curRowSums[inds[1]] + (val2-val1);
            newSums[2] = _curRowSums[inds[2]] + (val1-val2);
            newSums[3] = _curRowSums[inds[3]] + (val1-val2);

            float newThisDiscord = 0;
            for (int k=0; k<4; k++)
            {
                float diff = _orgRowSums[inds[k]]-newSums[k];
                newThisDiscord += diff*diff;
            }
            
            // if the new discord is not larger, accept the permutation
            // if not, accept it with probability exp{-(newDiscord-oldDiscord)/T}
            boolean pass = true;
            if (newThisDiscord > oldThisDiscord)
            {
                // A rise of 0.5 at temp 1 is accepted with probability exp(-0.5), about 0.61.
                double probAccept = Math.exp(-(newThisDiscord-oldThisDiscord)/_temp);
                double randProb = rand.nextDouble();
                if (randProb > probAccept)
                    pass = false;
            }
            if (pass)
            {
                _accepted++;
                _simMat.setSimilarity(inds[0], inds[1], val2);
                _simMat.setSimilarity(inds[2], inds[3], val1);
                for (int k=0; k<4; k++)
                    _curRowSums[inds[k]] = newSums[k];
                energy += newThisDiscord-oldThisDiscord;
            }
            else
            {
                _denied++;
            }
        }
    }
    
    
    
    public int getAccepted()
    {
        return this._accepted;
    }
    
    public int getDenied()
    {
        return this._denied;
    }
    
}
