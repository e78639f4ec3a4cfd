/*
 * Fills a square weight matrix over a list of string ids by asking the subclass for getWeight at
 * each pair of positions. The pair's similarity is passed when isSimilarityUsed is true, and NaN
 * otherwise. The ProgressManager is updated and polled once per row. The similarity analysis gets
 * each row id as its reference before that row's columns are queried.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * Abstract weighting scheme implementing some capabilites of more complex
 * weighting schemes.
 *
 */
public abstract class AbstractPairwiseWeightingScheme implements PairwiseWeightingSceme {
    
    /**
     * Is similarity used in the weighting scheme.
     * @return 
     */
    protected abstract boolean isSimilarityUsed();
    
    /**
     * Generic weight matrix calculation procedure.
     * @param ids
     * @param simAna
     * @param progMan
     * @return 
     */
    public float[][] getWeightMatrix(AbstractList ids, SimilarityAnalysis simAna, ProgressManager progMan) {
        // Preview optional similarity by weight plot
        boolean preview=false;
        // Every ordered pair gets a weight, the diagonal included, and indices follow the list's
        // iteration order.
        float[][] weightMat = new float[ids.size()][ids.size()];
        float[][] simMat = null;
        if (preview) {
            simMat = new float[ids.size()][ids.size()];
        }
        Iterator i= ids.iterator();
        int indI=0;
        int  previewSize=1000;
        // preview is fixed to false, so the preview arrays have length 0 and simMat stays null.
        if (!preview) {
            previewSize=0;
        }
        float[] previewSs= new float[previewSize];
        float[] previewWs= new float[previewSize];
        int count=0;
        while(i.hasNext()) {
            
            // Allow canceling
            progMan.setProgress((float)indI/ids.size());
            // A cancelled run returns null rather than a partial matrix, so callers must check for
            // it.
            if (progMan.isCancelled()) {
                return null;
            }
            // end alow canceling
            
            String id1 = (String)i.next();
            
            // Optional for similarity based approaches.
            if (isSimilarityUsed()) {
                // The reference must be set before getSimilarity is called for this row's columns.
                simAna.setReference(id1);
            }
            
            Iterator j =ids.iterator();
            int indJ=0;
            while (j.hasNext()) {
                float sim =Float.NaN;
                String id2 = (String)j.next();
                if (isSimilarityUsed()) {
                    sim = simAna.getSimilarity(id2);                
                }
                float  w=(float)getWeight(indI, indJ, sim);
                // A NaN weight stops the whole computation with an IllegalStateException.
                if (Float.isNaN(w)) {
                    sim = simAna.getSimilarity(id2);
                    w=(float)getWeight(indI, indJ, sim);
                    throw new IllegalStateException("NaN weight found");
                }
                weightMat[indI][indJ]=w;
                // Optinal preview        
                if (preview) {
                    simMat[indI][indJ]=sim;
                }
                if (count<previewSize) {
                    previewWs[count]=w;
                    previewSs[count++]=sim;
                }
                indJ++;
            }
            indI++;
        }
        if (preview) {
            System.out.println("Previewing...");
            new ScatterPlot(null, previewSs,previewWs).setVisible(true);
            OutputUtilities.writeTwoMatrices("comp.mat.txt", ids, weightMat, simMat);
        }
                
        return weightMat;
    }

    
}
