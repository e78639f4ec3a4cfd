/*
 * Turns a square score matrix into a profile-similarity matrix. computeCOPs correlates every pair
 * of rows, keeps the raw correlations in _profileCorrs, and maps each correlation through two
 * thresholds to a weighted score stored in the returned matrix. getProfileCorrelations is only
 * filled once computeCOPs has run.
 */
package edu.mitetix.compbio.emap;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.math.VecCalc;

/**
Calculate correlation of profiles (c.o.p score).
 */
public class COPScoreAnalysis {
    
    private SimilarityMatrix<String> _sScores = null;
    private SimilarityMatrix<String> _profileCorrs = null;
    
    public COPScoreAnalysis(SimilarityMatrix<String> sScores) {
        _sScores = sScores;
    }
    
    /**
    Returns a similarity matrix whose rows and columns are the rows of the
    original matrix, holding the raw pearson correlations computed by the
    last call to computeCOPs.
     */
    public SimilarityMatrix<String> getProfileCorrelations() {
        return _profileCorrs;
    }
    
    /**
     * meanMates and meanFoes are the upper and lower correlation cut-offs. Each call rebuilds both
     * result matrices over the same objects as the input.
     */
    public SimilarityMatrix<String> computeCOPs(float meanMates, float meanFoes) {
        SimilarityMatrix<String> sim = new SimilarityMatrix<String>(_sScores.getObjects());
        _profileCorrs = new SimilarityMatrix<String>(_sScores.getObjects());
        
        for (int i = 0; i < _sScores.size(); i++) {
            for (int j = 0; j < _sScores.size(); j++) {
                float corr = VecCalc.calcCorrelationCoefficient(_sScores.getDataRow(i), _sScores.getDataRow(j));
                
                float sc = 0.0f;
                float cop = 0.0f;
                
                _profileCorrs.setSimilarity(i, j, corr);
                
                // A NaN correlation leaves cop at 0.
                if (!Float.isNaN(corr)) {
                    if (corr > meanMates) {
                        sc = 1.0f;
                    } else if (corr < meanFoes) {
                        sc = -1.0f;
                    } else {
                        // Between the cut-offs the score ramps linearly from -1 at meanFoes to 1
                        // at meanMates. With meanFoes=-0.5, meanMates=0.5 and corr=0.2,
                        // sc=-1+2*(0.7/1.0)=0.4.
                        sc = -1.0f + 2 * ((corr-meanFoes) / (meanMates - meanFoes));                        
                    }
                    
                    // magnitude factor, capped at 1
                    float mag = Math.min(1.0f, corr / 2.5f);
                    // Continuing the example, mag=0.08 and cop=0.04*1.4*0.08=0.00448. Below
                    // meanFoes, sc+1 is 0, so cop is 0.
                    cop = (corr * corr) * (sc + 1) * mag;
                }
                sim.setSimilarity(i,j, cop);
                sim.setSimilarity(j,i, cop);
            }
        }
        
        return sim;
    }
    
    public static final void main(String[] args) {
    }
}
