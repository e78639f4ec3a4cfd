/*
 * Stress-tests the greedy multiple-subset expander on random inputs. Each of 1000 iterations
 * builds a random 100-node graph, three random score matrices and a symmetric random missing-value
 * mask, starts from one singleton set per node, optimizes and prints the final sets. The first
 * IllegalStateException ends the run without the success message.
 */
package scripts;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.AbstractMultipleSubsetsExpander;
import edu.mitetix.compbio.interaction.algo.GreedyMultipleSubsetExpander;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * This class performs greedy optimization benchmarks.
 *
 */

public class GreedyOptimizationBenchmark extends ScriptBase {
    /**
     * The graph is replaced on every buildToyGraph call, and rand is shared by all the random
     * matrix builders.
     */
    InteractionMap im = new InteractionMap("Toy Graph");
    AbstractList<String> _ids = null;
    Random rand = new Random();
    
    
    /**
     * Nodes are named "n0" to "n(size-1)". Each unordered pair gets an edge with probability
     * edgeDensity, and all edges share one source. Interactors are reindexed once every
     * interaction has been added.
     */
    public void buildToyGraph(int size, float edgeDensity) {
        im = new InteractionMap("-");
        for (int k=0; k<size; k++) {
            im.addInteractor(new Interactor("n" + k));
        }
        InteractionSource source = new InteractionSource("-", "-", 
                InteractionType.PROTEIN_PROTEIN,
                "-", "-", "-", "-");
        Random random = new Random();
        for (int i=0; i<size; i++)
            for (int j=i+1; j<size; j++) {
                if (random.nextFloat()<edgeDensity)
                    im.addInteractionSource("n" + i, "n" + j, source, false, "-");
            }
        im.reindexInteractors();
    }

    /**
     * Only the cells with i ≤ j, diagonal included, are set directly; each value is uniform in
     * [-5, 5), e.g. nextFloat 0.9 gives 10×0.4 = 4.0.
     */
    public SimilarityMatrix buildRandomMatrix(int size) {
        String[] ns = new String[size];
        for (int k=0; k<size; k++)
            ns[k] = "n"+k;
        float[][] dists = new float[ns.length][ns.length];
        SimilarityMatrix simMat = new SimilarityMatrix(ns, dists);
        for (int i=0; i<simMat.size(); i++)
            for (int j=i; j<simMat.size(); j++)
                simMat.setSimilarity(i, j,  10f*(rand.nextFloat()-0.5f));
        return simMat;
    }
    
    /**
     * The mask is symmetric, and its diagonal is always false.
     */
    public boolean[][] buildRandomBooleans(int size) {
        boolean[][] flags = new boolean[size][size];
        for (int i=0; i<size; i++) {
            for (int j=i+1; j<size; j++)
                flags[i][j] = flags[j][i] = rand.nextBoolean();
            flags[i][i] = false;
        }
        return flags;
    }

    /**
     * Every entry keeps Java's default value of 0.
     */
    public SimilarityMatrix buildZeroMatrix(int size) {
        String[] ns = new String[size];
        for (int k=0; k<size; k++)
            ns[k] = "n"+k;
        float[][] dists = new float[ns.length][ns.length];
        SimilarityMatrix simMat = new SimilarityMatrix(ns, dists);
        return simMat;
    }
    
    public void operate() {
        
        int iters = 1000;
        int size = 100;
        int maxSetSize = 20;
        
        for (int iter=0; iter<iters; iter++) {

            buildToyGraph(size, 0.25f);
            SimilarityMatrix matesMat = buildRandomMatrix(size);
            SimilarityMatrix foesMat = buildRandomMatrix(size);
            SimilarityMatrix nonMat = buildRandomMatrix(size);
            boolean[][] missingVals = buildRandomBooleans(size);

            // Optimization starts from one singleton set for each interactor index.
            Set[] sets = new HashSet[size];
            for (int k=0; k<size; k++) {
                sets[k] = new HashSet<Interactor>();
                sets[k].addAll(Arrays.asList(new Interactor[]{im.getInteractor(k)}));
            }
            // The identity mapping is passed for both index translations, so matrix rows line up
            // one-to-one with interactor indices.
            int[] index2index = new int[size];
            for (int k=0; k<index2index.length; k++)
                index2index[k] = k;

            GreedyMultipleSubsetExpander greedy = new GreedyMultipleSubsetExpander(im, _ids, 
                index2index, index2index, 
                matesMat.getSimilarities(), foesMat.getSimilarities(), 0, 0, 
                    maxSetSize, GreedyType.SUM_GREEDY, true);
            greedy.setCancelNegativeFoeScores(AbstractMultipleSubsetsExpander.FoeFlagPolicy.NO_CANCELLATION);
            greedy.setCheckAll(true);
            greedy.setNonWeights(nonMat.getSimilarities());
            greedy.setMode(true, true, true, true, true);
            greedy.setMissingValues(missingVals, 1.1f);

            try {
                sets = greedy.optimize(sets, 100, new ProgressManager(true));
            } catch (IllegalStateException exp) {
                System.out.println("Benchmark failed!!!!!!!!!!!1!");
                exp.printStackTrace(System.out);
                try {
                    sets = greedy.optimize(sets, 100, new ProgressManager(true));
                } catch (IllegalStateException e) {                    
                }

                return;
            }

            System.out.println("Final sets:");
            for (int k=0; k<sets.length; k++){
                // Null entries are skipped, and a line break is printed only after a set that has
                // members.
                if (sets[k]==null) continue;
                Iterator i = sets[k].iterator();
                while (i.hasNext())
                    System.out.print(i.next() + ",");
                if (!sets[k].isEmpty())
                    System.out.println();
            }
        }
        System.out.println("Benchmark finished successfully");
    }
    
    public static final void main(String[] args) {
        GreedyOptimizationBenchmark spb = new GreedyOptimizationBenchmark();
        spb.operate();
    }
}
