/*
 * Partitions the vectors of a similarity matrix into a fixed number of clusters by greedy
 * relocation. operate first picks mutually dissimilar center vectors and assigns every vector to
 * its most similar center. It then makes repeated passes that move a vector whenever its average
 * similarity to another cluster beats its average similarity to its own. clusterSizes, clusters,
 * probeToClustMap and totalDist are four views of the same assignment, and each move updates all
 * of them together. constructSubsets and getClusters read that state, so their results reflect the
 * clustering only after operate has run.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class KMeansSimilarity {
    protected int numOfClusters = 0;
    protected int[] clusterSizes;
    public static final int SINGLETON_FLAG = 7000;
    /**
     * clusters[c][v] is true exactly when probeToClustMap[v] equals c.
     */
    public boolean clusters[][];
    /**
     * totalDist[v] is the sum of similarities from vector v to the other members of its cluster,
     * excluding itself; it is 0 for a vector alone in its cluster.
     */
    private double[] totalDist;
    protected int[] probeToClustMap;
    private int numOfVecs;
    private static Random random = new Random();
    protected SimilarityMatrix simMat;
    /**
     * Raw matrix read directly by calcRelocationScore; the other methods go through
     * simMat.getSimilarity.
     */
    protected float[][] sims;



    public KMeansSimilarity(SimilarityMatrix simMat, final int k) {
        this.simMat = simMat;
        this.sims = simMat.getSimilarities();
        numOfClusters = k;
    }


    /**
     * Returns false when init fails or when the passes do not settle within the limit, and true
     * once a pass moves nothing. The limit counts passes after the first: with k = 3, iterations
     * reaches 31 on the 32nd call to iterate, and the method returns false right after that call
     * whatever its movement count.
     */
    public boolean operate(ProgressManager progMan) {
    	
        int i = 0;
        // numOfVecs must be set before init, which sizes every array from it.
        numOfVecs = simMat.size();
        if(!init())
            return false;
        int iterations = 0;
        i = iterate(progMan);

        while (i > 0) {
            iterations++;
            i = iterate(progMan);
            if (iterations > numOfClusters * 10) { // too many iterations
                System.out.println("Exceeded iteration threshold...");
                return false;
            }
        }
        System.out.println("Completed all iterations...");
        return true;
    }

    
    /**
     * Scores moving vecNum to newCluster as its mean similarity to the target's members minus its
     * mean similarity to the rest of its current cluster. Example: similarities 0.8 and 0.6 to a
     * two-member target give 0.7; totalDist 0.9 in a four-member source gives 0.9 / 3 = 0.3; the
     * score is 0.4, which is positive, so iterate would move the vector.
     */
    private double calcRelocationScore(int vecNum, int newCluster) {
        int currentCluster = probeToClustMap[vecNum];
        int sourceSize = clusterSizes[currentCluster];
        // A vector alone in its cluster is never moved, so a nonempty cluster never becomes empty
        // through relocation.
        if(sourceSize < 2) return Double.NEGATIVE_INFINITY; // can't remove
        // An empty target makes the division below 0/0, which is NaN; NaN never compares greater
        // than maxScore in iterate, so empty clusters never gain members.
        int targetSize = clusterSizes[newCluster];

        double newTargetSum = 0;
        // vecNum is not in newCluster here, because iterate never passes the current cluster, so
        // its own entry is not summed.
        for(int i = 0; i < clusters[newCluster].length; i++) {
            if(clusters[newCluster][i]) {
                newTargetSum += sims[vecNum][i];
            }
        }
        return newTargetSum / (double)targetSize - totalDist[vecNum] / (double)(sourceSize - 1);
    }


    /**
     * Allocates the cluster structures, builds the initial assignment of vectors to clusters
     * and computes for each vector its total similarity to the members of its cluster.
     */
    private boolean init() {

        clusterSizes = new int[numOfClusters];
        clusters = new boolean[numOfClusters][numOfVecs];
        totalDist = new double[numOfVecs];
        probeToClustMap = new int[numOfVecs];
        for(int i = 0; i < numOfClusters; i++) {
            clusterSizes[i] = 0;
            clusters[i] = new boolean[numOfVecs];
        }
       
        if(!createInitialSolution())
            return false;

        // totalDist is built from scratch only here; afterwards iterate maintains it
        // incrementally.
        for(int i = 0; i < numOfVecs; i++) {
            int clusterID = probeToClustMap[i];
            // The sum skips the vector's own entry, although its cluster flag is already set.
            if(clusterSizes[clusterID] > 1) {
                totalDist[i] = 0;
                for(int k = 0; k < clusters[clusterID].length; k++) {
                    if(k != i && clusters[clusterID][k]) {
                        totalDist[i] += sims[i][k];
                    }
                }                
            }
            else {
                totalDist[i] = 0;
            }
        }
        return true;
    }

    protected int iterate(ProgressManager progMan) {
       
        int maxScoreClust = 0;
        int movements = 0;
        // Moves apply immediately, so later vectors in the same pass are scored against the
        // updated clusters.
        for(int i = 0; i < numOfVecs; i++) {
            // Progress is reported per vector within a pass, so it runs from 0 toward 1 again on
            // every pass.
            progMan.setProgress((float)i / (float)numOfVecs);

            double maxScore = Double.NEGATIVE_INFINITY;
            for(int j = 0; j < numOfClusters; j++) {
                if(j != probeToClustMap[i]) { // current cluster
                    double score = calcRelocationScore(i, j);
                    if(score > maxScore) {
                        maxScore = score;
                        maxScoreClust = j;
                    }
                }
            }
            // Only a strictly positive gain moves a vector, which also rejects the case with no
            // other cluster (k = 1), where maxScore stays negative infinity. maxScoreClust is read
            // only past this check, so it always holds a value set for this vector in this pass.
            if(maxScore <= 0)
                continue;
            // reallocate
            movements++;
            int curCluster = probeToClustMap[i];
            probeToClustMap[i] = maxScoreClust;


            // Flags change before the totalDist updates so the loops below see the vector already
            // out of its old cluster and in the new one; the k != i test keeps its own flag out of
            // the new sum.
            clusters[curCluster][i] = false;
            clusters[maxScoreClust][i] = true;

            // the object totalDist is changing
            for(int k = 0; k < clusters[curCluster].length; k++) {
                if(clusters[curCluster][k]) {
                    // Each remaining member of the old cluster loses its similarity to the moved
                    // vector.
                    totalDist[k] -= simMat.getSimilarity(i,k);
                }
            }
            // The moved vector's sum is rebuilt from its new cluster while each new co-member
            // gains the same similarity, keeping both sides of every pair consistent.
            totalDist[i] = 0;
            for(int k = 0; k < clusters[maxScoreClust].length; k++) {
                if(k != i && clusters[maxScoreClust][k]) {
                    float delta = simMat.getSimilarity(i,k);
                    totalDist[k] += delta;
                    totalDist[i] += delta;
                }
            }

            // Sizes must match the flags, because calcRelocationScore for later vectors divides by
            // them.
            clusterSizes[curCluster]--;
            clusterSizes[maxScoreClust]++;
        }
        return movements;
    }



    /**
     * Always returns true, so init's failure path is never taken through this call.
     */
    private boolean createInitialSolution() {
        // Sample similarities of random pairs of vectors and take a low value from the
        // sorted sample as the threshold for dissimilar centers.
        float[] similarities = new float[1000];
        // Draws 1000 random pairs; a draw where both picks coincide leaves that slot at 0, which
        // still takes part in the sort. Math.abs of the remainder keeps each index in 0 to
        // numOfVecs - 1.
        for(int i = 0; i < similarities.length; i++) {
            int rand1 = random.nextInt();
            int rand2 = random.nextInt();
            int vec1 = Math.abs(rand1 % numOfVecs);
            int vec2 = Math.abs(rand2 % numOfVecs);
            if(vec1 == vec2) continue;
            similarities[i] = simMat.getSimilarity(vec1, vec2);
        }
        java.util.Arrays.sort(similarities);
        // After the ascending sort, index 50 is about the 5th percentile of the sample, so two
        // vectors count as dissimilar only when their similarity is at most this low value.
        float epsilon = similarities[50];

        // We will greedily select the initial centroids for the clusters, making sure no
        // two centers are similar.
        int[] centers = new int[numOfClusters];
        int counter = 0;
        // Vectors are scanned in index order, so vector 0 always becomes the first center when k
        // and numOfVecs are positive; each later vector qualifies only if its similarity to every
        // chosen center is at most epsilon.
        for(int i = 0; i < numOfVecs && counter < numOfClusters; i++) {
            boolean isQualified = true;
            for(int j = 0; j < counter; j++) {
                float sim = simMat.getSimilarity(i,centers[j]);
                if(sim > epsilon) {
                    isQualified = false;
                    break;
                }
            }
            if(isQualified) {
                centers[counter] = i;
                counter++;
            }
        }
        
        // we failed to produce enough centers - so just take the first vectors that
        // are not centers yet for the remaining ones.
        if(counter < numOfClusters) {
            // Fills the remaining slots with the lowest-index vectors not already chosen.
            for(int i = 0; i < numOfVecs && counter < numOfClusters; i++) {
                boolean isAssigned = false;
                for(int j = 0; j < counter; j++) {
                    if(centers[j] == i) {
                        isAssigned = true;
                        break;
                    }
                }
                if(!isAssigned) {
                    centers[counter] = i;
                    counter++;
                }
            }
        }

        // now we just allocate each node to its closest example as center
        for(int i = 0; i < numOfVecs; i++) {
            // Each vector joins the cluster of its most similar center; with equal similarities
            // the strict > keeps the lowest cluster index.
            float maxSimilarity = Float.NEGATIVE_INFINITY;
            int closestCluster = 0;
            for(int j = 0; j < numOfClusters; j++) {
                float sim = simMat.getSimilarity(i,centers[j]);
                if(sim > maxSimilarity) {
                    maxSimilarity = sim;
                    closestCluster = j;
                }
            }
            probeToClustMap[i] = closestCluster;
            clusters[closestCluster][i] = true;
            clusterSizes[closestCluster]++;
        }

        return true;
    }

    public int[] getProbeToClustMap() {
        return probeToClustMap;
    }

    public int getClustCount() {
        return numOfClusters;
    }

    /**
     * Clusters left empty get mapping -1 and no set, so output sets are numbered densely while
     * their names keep the cluster index; for example, "k-means:2" is the second set when cluster
     * 1 is empty.
     */
    public AnnotatedInteractorSetList<AnnotatedInteractorSet> constructSubsets(InteractionMap im) {
        AnnotatedInteractorSetList<AnnotatedInteractorSet> sm = new AnnotatedInteractorSetList<AnnotatedInteractorSet>();
        AnnotatedInteractorSet[] iss = new AnnotatedInteractorSet[numOfClusters];
        int[] mapping = new int[numOfClusters];
        
        int count = 0;
        for (int i = 0; i < numOfClusters; i++) {
            if (clusterSizes[i] == 0) {
                mapping[i] = -1;
                continue;
            }
            mapping[i] = count++;
            iss[mapping[i]] = new AnnotatedInteractorSet(im, "k-means:"+i);
            sm.addModule(iss[mapping[i]]);
        }


        // Matrix entries may be Interactor objects or identifier strings resolved through im; any
        // other type throws, and an entry is skipped when getInteractor returns null.
        for (int i = 0; i < probeToClustMap.length; i++) {
            Object elem = simMat.getObject(i);
            Interactor n = null;
            if (elem instanceof Interactor) {
                n = (Interactor) elem;
            } else if (elem instanceof String) {
                n = im.getInteractor((String) elem);
            } else {
                throw new IllegalStateException("Unrecognized interactor entity");
            }
            if (n != null) {
                int clust = probeToClustMap[i];
                iss[mapping[clust]].addNode(n);
            }
        }
        return sm;
    }



    /**
     * Uses the same dense renumbering as constructSubsets, but collects the raw matrix objects
     * without resolving them to interactors.
     */
    public AbstractList<Set<Object>> getClusters() {
        AbstractList<Set<Object>> out = new ArrayList<Set<Object>>();

        Set[] iss = new Set[numOfClusters];
        int[] mapping = new int[numOfClusters];
        
        int count = 0;
        for (int i = 0; i < numOfClusters; i++) {
            if (clusterSizes[i] == 0) {
                mapping[i] = -1;
                continue;
            }
            mapping[i] = count++;
            iss[mapping[i]] = new HashSet<Object>();
            out.add(iss[mapping[i]]);
            
        }


        for (int i = 0; i < probeToClustMap.length; i++) {
            Object elem = simMat.getObject(i);
            
            int clust = probeToClustMap[i];
            iss[mapping[clust]].add(elem);
            
        }
        return out;
    }
}
