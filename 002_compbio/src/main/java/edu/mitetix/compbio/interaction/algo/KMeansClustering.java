package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.Random;

/**
 * K means clustering.
 * 
 */
public class KMeansClustering {

    protected int[] probeToClustMap;

    protected int numOfClusters = 0;

    protected int[] clusterSizes;

    private boolean printInfo = false;

    public static final int SINGLETON_FLAG = 7000;

    private float[] dist;

    private float[][] meanPattern;

    private float sumOfDistances;

    private int vectorSize;

    private int numOfVecs;

    private float[] sourceNewMeanPattern;

    private float[] destNewMeanPattern;

    private float[] distIfMoved;

    private static Random random = new Random();

    private float[] means;

    private float[] stds;

    protected MatrixData data;

    protected SimpleCorrelationAnalysis corrAna;

    /**
     * Constructor
     * 
     * @param data
     *            data denoting the expression levels of n conditions for m
     *            probes.
     * @param k
     *            number of clusters
     * @param ca
     *            similarity measure
     * 
     */
    public KMeansClustering(MatrixData data, int k,
                            SimpleCorrelationAnalysis ca) {
        this.data = data;
        numOfClusters = k;
        corrAna = ca;
    }

    /**
     * Perform k-means clustering. <br>
     * 
     * return true if succeed
     */
    public boolean operate(ProgressManager progMan) {
        int iterations = 0;

        vectorSize = data.sizeConditions();
        numOfVecs = data.sizeProbes();

        // progMan is used without a null check, here and in iterate.
        progMan.setTitle("Building initial solution...");

        if (!init())
            return false;

        progMan.setTitle("iteration:" + iterations);
        while (iterate(progMan)) {
            progMan.setTitle("iteration:" + iterations);
            iterations++;
        }
        progMan.setTitle("Completed all iterations...");
        return true;
    }

    /**
     * Returns the total distance if vector vecNum moved to clusterNum, and leaves the new means
     * and distances in the move buffers. Distance is negative similarity, so lower is better.
     */
    private float calcSumOfDistances(int vecNum, int clusterNum) {
        int currentCluster = probeToClustMap[vecNum];
        float[] dataRow = data.getDataRow(vecNum);

        for (int j = 0; j < vectorSize; j++) {
            // Moving the only member would empty its cluster and divide by zero below. Infinity
            // makes such a move never win.
            if (clusterSizes[currentCluster] == 1) {
                return Float.POSITIVE_INFINITY;
            }
            // Incremental mean update. A source mean of 2 over 3 rows (sum 6) with a moved value
            // of 3 becomes (6-3)/2 = 1.5. A destination mean of 4 over 1 row becomes (4+3)/2 =
            // 3.5.
            sourceNewMeanPattern[j] = (meanPattern[currentCluster][j]
                    * clusterSizes[currentCluster] - dataRow[j])
                    / (clusterSizes[currentCluster] - 1);
            destNewMeanPattern[j] = (meanPattern[clusterNum][j]
                    * clusterSizes[clusterNum] + dataRow[j])
                    / (clusterSizes[clusterNum] + 1);
        }

        // Only rows in the source or destination cluster, plus the moved row, get a new distance.
        // All other rows keep dist[j].
        for (int j = 0; j < numOfVecs; j++) {
            distIfMoved[j] = dist[j];
            if (j != vecNum) {
                float[] vec_j = data.getDataRow(j);
                if (probeToClustMap[j] == clusterNum)
                    distIfMoved[j] = -corrAna.getSimilarity(vec_j,
                            destNewMeanPattern, means[j], stds[j]);
                if (probeToClustMap[j] == currentCluster)
                    distIfMoved[j] = -corrAna.getSimilarity(vec_j,
                            sourceNewMeanPattern, means[j], stds[j]);

            } else {
                float[] vec = data.getDataRow(vecNum);
                distIfMoved[j] = -corrAna.getSimilarity(vec, destNewMeanPattern,
                        means[j], stds[j]);
            }
        }
        return VecCalc.sum(distIfMoved);
    }

    /**
     * Per-row mean and std are computed once and passed to every similarity call.
     */
    private void initMeansAndStds() {
        means = new float[numOfVecs];
        stds = new float[numOfVecs];
        for (int k = 0; k < numOfVecs; k++) {

            float[] vec = data.getDataRow(k);
            means[k] = VecCalc.average(vec);
            stds[k] = VecCalc.calcStd(vec);

        }
    }

    /**
     * Init internal structures.
     * 
     */
    private boolean init() {
        // initialize feilds
        initMeansAndStds();

        dist = new float[numOfVecs];
        distIfMoved = new float[numOfVecs];
        clusterSizes = new int[numOfClusters + 1];
        probeToClustMap = new int[numOfVecs];
        sourceNewMeanPattern = new float[vectorSize];
        destNewMeanPattern = new float[vectorSize];

        meanPattern = new float[numOfClusters][vectorSize];
        sumOfDistances = 0;

        // clear the meanPatterns
        for (int i = 0; i < numOfClusters; i++) {
            clusterSizes[i] = 0;
            for (int j = 0; j < vectorSize; j++) {
                meanPattern[i][j] = 0;
            }
        }

        // if failed to create initial solution return false
        if (!createInitialSolution())
            return false;

        // building clusters for initial solution
        for (int i = 0; i < numOfVecs; i++) {
            int cluster = probeToClustMap[i];
            clusterSizes[cluster]++;

            float[] vec_i = data.getDataRow(i);
            for (int k = 0; k < vectorSize; k++) {
                meanPattern[cluster][k] += vec_i[k];
            }
        }
        // A cluster with no members keeps a zero mean pattern.
        for (int i = 0; i < numOfClusters; i++) {
            if (clusterSizes[i] == 0)
                continue;
            for (int j = 0; j < vectorSize; j++) {
                meanPattern[i][j] /= clusterSizes[i];
            }
        }

        for (int i = 0; i < numOfVecs; i++) {

            dist[i] = -corrAna.getSimilarity(data.getDataRow(i),
                    meanPattern[probeToClustMap[i]], means[i], stds[i]);
            sumOfDistances += dist[i];
        }

        return true;
    }

    /**
     * One pass over all vectors. Each vector in turn is tried in every other
     * cluster and the total distance sum is calculated for each such move.
     * The best move of the vector is realized if its distance sum is lower
     * than the current one.
     * 
     * @return if the distance sum improved during the pass
     */
    protected boolean iterate(ProgressManager progMan) {
        int minSodVec = 0, minSodClust = 0;
        float newSod;
        float prevSod = sumOfDistances;

        // One vector is tried in every other cluster. minSodVec is therefore always i when a move
        // is taken.
        for (int i = 0; i < numOfVecs; i++) {
            progMan.setProgress(((float) i) / (float) numOfVecs);
            float minSumOfDistances = Float.POSITIVE_INFINITY;

            for (int j = 0; j < numOfClusters; j++) {

                if (j != probeToClustMap[i]) {
                    newSod = calcSumOfDistances(i, j);
                    if (newSod < minSumOfDistances) {
                        minSumOfDistances = newSod;
                        minSodVec = i;
                        minSodClust = j;

                    }
                }
            }
            // The single best move is only taken if it lowers the current total.
            if (minSumOfDistances < sumOfDistances) { // realize single move
                // refill the move buffers for the best move found
                calcSumOfDistances(minSodVec, minSodClust);
                // realize moving the vector from cur_clust to min_sod_clust
                int curCluster = probeToClustMap[minSodVec];
                for (int j = 0; j < vectorSize; j++) {
                    meanPattern[curCluster][j] = sourceNewMeanPattern[j];
                    meanPattern[minSodClust][j] = destNewMeanPattern[j];
                }

                // realize the new distances
                for (int j = 0; j < dist.length; j++)
                    dist[j] = distIfMoved[j];
                // realize altering the cluster sizes
                clusterSizes[curCluster]--;
                clusterSizes[minSodClust]++;
                // realize altering a change in the partition
                probeToClustMap[minSodVec] = minSodClust;
                sumOfDistances = minSumOfDistances;

            }
        }
        // operate keeps calling iterate until a whole pass brings no improvement.
        if (sumOfDistances < prevSod)
            return true;
        else
            return false;
    }

    /**
     * Create the initial solution.
     * 
     */
    private boolean createInitialSolution() {
        int rand1, rand2;
        int vec1, vec2;

        // Epsilon is the 10th smallest of 100 random pair distances, about the 10th percentile.
        // Pairs may repeat or pair a row with itself.
        float[] distances = new float[100]; // sample 100 couples
        for (int i = 0; i < 100; i++) {
            rand1 = random.nextInt();
            rand2 = random.nextInt();
            vec1 = Math.abs(rand1 % numOfVecs);
            vec2 = Math.abs(rand2 % numOfVecs);
            distances[i] = VecCalc.distance(data.getDataRow(vec1), data
                               .getDataRow(vec2));
        }
        // sort distances by ascending order
        for (int i = 0; i < 99; i++) {
            for (int j = i + 1; j < 100; j++) {
                if (distances[j] < distances[i]) {
                    float temp = distances[j];
                    distances[j] = distances[i];
                    distances[i] = temp;
                }
            }
        }
        // set epsilon to the 10th smallest sampled distance
        float epsilon = distances[9];

        int clusters[] = new int[numOfClusters];
        int counter = 0;

        // sample the vectors to find at least numOfclusters vectors, such that
        // for any two such vectors, the distance between them is not lower
        // than epsilon.
        for (int i = 0; (i < numOfVecs) && (counter < numOfClusters); i++) {
            boolean isQualified = true;

            float[] vec_i = data.getDataRow(i);
            // check distance between the selected vectors in clusters[], and
            // vector i;
            // if distance is lower than epsilon, disqualify this vector.
            // otherwise, qualify.
            for (int j = 0; j < counter; j++) {
                float[] meanPattern_j = data.getDataRow(clusters[j]);
                final float distance = VecCalc
                        .distance(vec_i, meanPattern_j);
                if (distance < epsilon) {
                    isQualified = false;
                    break;
                }
            }
            if (isQualified) {
                clusters[counter] = i;
                counter++;
            }
        }
        // If too few rows qualify, unused rows are added in row order until k seeds exist.
        if (counter < numOfClusters) {
            for (int i = 0; (i < numOfVecs) && (counter < numOfClusters); i++) {
                boolean isAssigned = false;
                // check if the vector has already been selected for one of the
                // initial clusters
                for (int j = 0; j < counter; j++) {
                    if (clusters[j] == i) {
                        isAssigned = true;
                        break;
                    }
                }
                if (!isAssigned) {
                    clusters[counter] = i;
                    counter++;
                }
            }
        }

        // Assign each vector to the closest initial cluster
        for (int i = 0; i < numOfVecs; i++) {

            float[] vec_i = data.getDataRow(i);
            float minDistance = Float.POSITIVE_INFINITY;
            int closestCluster = 0;
            for (int j = 0; j < numOfClusters; j++) {
                float[] clusterVec = data.getDataRow(clusters[j]);
                float distance = VecCalc.distance(clusterVec, vec_i);
                if (distance < minDistance) {
                    minDistance = distance;
                    closestCluster = j;
                }
            }
            probeToClustMap[i] = closestCluster;
        }
        // This method always reports success, so operate fails only if this returns false.
        return true;
    }

    /**
     * Returns the internal array itself. Each entry is a cluster index from 0 to k-1.
     */
    public int[] getProbeToClustMap() {
        return probeToClustMap;
    }

    public int getClustCount() {
        return numOfClusters;
    }

    public AnnotatedInteractorSetList<AnnotatedInteractorSet> constructSubsets(
            InteractionMap im) {
        AnnotatedInteractorSetList<AnnotatedInteractorSet> sm = 
                new AnnotatedInteractorSetList<AnnotatedInteractorSet>("K-means with k="
                + numOfClusters);

        AnnotatedInteractorSet[] iss = new AnnotatedInteractorSet[numOfClusters];

        for (int clust = 0; clust < numOfClusters; clust++) {
            iss[clust] = new AnnotatedInteractorSet(im, "k-means:" + clust);
            sm.addModule(iss[clust]);
        }

        // Probes with no matching interactor are skipped, so some sets may end up empty.
        for (int i = 0; i < probeToClustMap.length; i++) {
            Interactor n = im.getInteractor(data.getProbeId(i));

            if (n != null) {
                int clust = probeToClustMap[i];
                iss[clust].addNode(n);
            }
        }

        return sm;
    }
}
