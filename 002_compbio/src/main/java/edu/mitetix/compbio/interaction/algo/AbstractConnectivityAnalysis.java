/*
 * Estimates connectivity among interactors of an interaction map. The two estimate methods take
 * the fast graph from _sp and rewire it repeatedly with RandomRewirer. After each rewiring they
 * count adjacencies among the chosen nodes, then divide by the number of rewirings to give an
 * expected adjacency. The binning and gene set methods read the distance matrix from getDistances
 * instead. _sp is read but never assigned here, so it must be set before either estimate method
 * runs.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Common methods for connectivity analysis algorithms.
 *
 */
public abstract class AbstractConnectivityAnalysis implements ConnectivityAnalysis {

    protected InteractionMap _im =null;
    protected ShortestPaths _sp;
    protected Set<Interactor> _nodes;



    public AbstractConnectivityAnalysis(InteractionMap im, Set<Interactor> nodes) {
        _im=im;
        _nodes=nodes;
    }


    public float[][] binDistances() {
        SimilarityMatrix sims =getDistances();
        return binDistances(sims);
    }


    /**
     * Creates a random biaprtite simialrity in which the sets are ids1, ids2
     * @param ids1
     * @param ids2
     * @param iters
     * @param mciters
     * @param maintainDirected
     * @return 
     */
    public NonSymmetricSimilarityMatrix estimateRandomBiPartite(Set<String> ids1, Set<String> ids2, int iters,  int mciters, boolean maintainDirected) {
        FastMaskedGraph fmg = _sp.getFastGraph();
        NonSymmetricSimilarityMatrix outMat = null;
        // Rows come from ids1 and columns from ids2; each adjacency from an ids1 node to an ids2
        // node adds 1.
        outMat= new NonSymmetricSimilarityMatrix(ids1,ids2);
        RandomRewirer rewirer = new RandomRewirer(fmg,maintainDirected);
        for (int iter=0; iter<iters;iter++) {
            rewirer.rewire(mciters);
            // Indices run over every interactor of the map, and indices with no node in the fast
            // graph are skipped.
            for (int i=0; i<_im.sizeInteractors();i++) {
                if (fmg.getNode(i)!=null) {
                    int[] neis = fmg.getNeis(i);
                    Interactor n1 =fmg.getNode(i);
                    if (ids1.contains(n1.getIdentifier())) {
                        for (int j=0; j<neis.length; j++) {
                             Interactor n2 =fmg.getNode(neis[j]);
                             if (ids2.contains(n2.getIdentifier())) {
                                float prev =outMat.getSimilarity(n1.getIdentifier(), n2.getIdentifier());
                                outMat.setSimilarity(n1.getIdentifier(), n2.getIdentifier(), prev+1);
                            }
                        }

                    }
                }
            }
        }

        // Dividing by iters gives the average per rewiring; for example, 3 counts over 4 rewirings
        // gives 0.75. With iters of 0 the loop never runs and the factor is infinite.
        outMat.scaleSimilarity(1/(float)iters);
        return outMat;
    }

    /**
     * Estimates the expected adjacency between node pairs over randomly rewired graphs.
     */
    public SimilarityMatrix estimateRandom(int iters,  int mciters, boolean maintainDirected, boolean useIdentifiers) {
        FastMaskedGraph fmg = _sp.getFastGraph();
        SimilarityMatrix outMat = null;
        if (useIdentifiers) {
            outMat = new SimilarityMatrix(InteractionMap.getIdentifiers(_nodes));
        } else {
            outMat = new SimilarityMatrix(_nodes);
        }

        RandomRewirer rewirer = new RandomRewirer(fmg,maintainDirected);        
        for (int iter=0; iter<iters;iter++) {
            rewirer.rewire(mciters);
            // Progress is printed at rounds 0, 1000, 2000 and so on.
            if ((iter%1000) ==0) {
                System.out.println("Rewire "+iter+"/"+iters);
            }
            for (int i=0; i<_im.sizeInteractors();i++) {
                if (fmg.getNode(i)!=null) {
                    int[] neis = fmg.getNeis(i);
                    Interactor n1 =fmg.getNode(i);
                    // Membership is tested on the Interactor objects even when the matrix is keyed
                    // by identifiers.
                    if (_nodes.contains(n1)) {
                        for (int j=0; j<neis.length; j++) {
                             Interactor n2 =fmg.getNode(neis[j]);
                             if (_nodes.contains(n2)) {
                                float prev =useIdentifiers ? outMat.getSimilarity(n1.getIdentifier(), n2.getIdentifier()) : outMat.getSimilarity(n1, n2);
                                if (useIdentifiers) {
                                    // Each adjacency adds half, so a pair found in both endpoints'
                                    // neighbour lists gains 1 per rewiring, and a pair seen from
                                    // one side only gains 0.5.
                                    outMat.setSimilarity(n1.getIdentifier(), n2.getIdentifier(), prev+0.5f);
                                } else {
                                      outMat.setSimilarity(n1, n2, prev+0.5f);
                                }
                            }
                        }

                    }
                }
            }
        }
        
        outMat.scaleSimilarity(1/(float)iters);
        return outMat;
    }

   
    
    public float[] calculateInterGeneSetConnectivities(Collection geneSets) {
        // Each gene set's genes are mapped to interactors and scored by their average entry in the
        // distance matrix; scores follow the collection's iteration order.
        SimilarityMatrix simMat =getDistances(); 
        Iterator setIter = geneSets.iterator();
        float[] outScores = new float[geneSets.size()];
        int count=0;
        while (setIter.hasNext()) {
            GeneSet gs = (GeneSet)setIter.next();
            Collection set = _im.getInteractors(gs.getGeneIds());
            double av = simMat.getAverageSimilarity(set);
            outScores[count++]=(float)av;
        }
        return outScores;
    }
   
    public static float[][] binDistances(SimilarityMatrix sims) {
        // Row 0 holds the 20 bin lower edges 0, 0.05, up to 0.95, built by repeated float addition
        // and so approximate; row 1 holds the counts.
        float[][] bins = new float[2][20];
        float bin=0;
        for (int k=0; k<bins[0].length; k++) {
            bins[0][k]=bin;
            bin+=0.05f;
        }
        for (int i=0; i<sims.size(); i++) {
            // Only pairs with i below j are counted, so each unordered pair counts once and the
            // diagonal never.
            for (int j=i+1; j<sims.size(); j++) {
                float sim = sims.getSimilarity(i, j);
                // Infinite distances go to the last bin and exact zeros to the first.
                if (sim==Float.POSITIVE_INFINITY) {
                    bins[1][bins[1].length-1]=bins[1][bins[1].length-1]+1;
                } else if (sim==0) {
                      bins[1][0]=bins[1][0]+1;

                } else {
                    // Truncation picks the bin. For example, 0.12/0.05 = 2.4 gives bin 2. Distances
                    // of 0.95 and above, such as hop counts, share the last bin.
                    int binK = Math.min((int) (sim/0.05f), bins[1].length-1);
                    bins[1][binK]=bins[1][binK]+1;
                }
            }
        }
        return bins;
    }
    
}
