/*
 * Clusters the matrix rows into K groups with k-means, using a k-d tree over the rows so that
 * whole subtrees can be given to one center at once. operate reads K, then calls init to build the
 * tree and seed the centers by a farthest-point rule. It then calls iterate until the summed
 * squared error stops dropping or the pass cap is hit. Each iterate resets the accumulators in
 * initIteration, lets filter walk the tree and prune centers per node, and then recomputes centers
 * as means and scores them. After the loop the cluster labels and sizes are shifted to be 1-based.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.kdtree.HRect;
import edu.mitetix.compbio.util.kdtree.KDNode;
import edu.mitetix.compbio.util.kdtree.KDTree;

import java.util.Random;

/**
 * This is suppose to be KMEAN algorithm.
 */
public class KMeansAlgo extends ClusteringAlgo
{
	
    /**
     * Key of the integer input that holds K, which is limited to 1 through MAX_CLUSTS.
     */
    public static final String INPUT_CLUST_NUMBER = "Number of clusters (K)";
    public static final int MAX_CLUSTS =1000;
    /**
     * Upper bound on the improvement passes that operate runs after init.
     */
    public static final int MAX_ITERATIONS = 300;
    private static Random random = new Random();
    /**
     * Built once in init and reused by every iterate call; its nodes carry the point count,
     * coordinate sums, sum of squares and bounding rectangle of their subtree.
     */
    KDTree kdTree;

    // First index is cluster index. Second is attributes.
    private float [][] clusterVector;
    private int vectorSize;
    private int numOfVecs;
    /**
     * Per-cluster coordinate sums of the assigned rows, the per-cluster sum of squared norms, and
     * the squared error of each cluster; initIteration rebuilds all three before each pass.
     */
    private float[][] sumOfPointsInCluster;
    private float[] sumSqrForCluster;
    private float[] valueOfCluster;
    /**
     * Lowest total squared error seen so far; it starts at Float.MAX_VALUE so that the first pass
     * always counts as an improvement.
     */
    private float solutionValue;

    protected void defineInputConstraints()
    {
        super.defineInputConstraints();
        // K is required and must lie in 1..MAX_CLUSTS.
        input.setIntegerParam(INPUT_CLUST_NUMBER, 1, MAX_CLUSTS, true);
    }

    protected boolean extractInput()
    {
        if (!super.extractInput())
        {
            return false;
        }
        // init and every later step size their arrays from this value.
        numOfClusters = input.getIntVal(INPUT_CLUST_NUMBER);
        return true;
    }

    public boolean operate()
    {
        boolean superRes = super.operate();
        if (!superRes)
        {
            return false;
        }
        
        if (cancelled.getValue())
        {
            // Stop if the algorithm was cancelled.
            return false;
        }
        
        long timeBeforeInit = System.currentTimeMillis();
        if (!init())
        {
            return false;
        }
        
        if (cancelled.getValue())
        {
            // Stop if the algorithm was cancelled.
            return false;
        }
        
        long timeAfterInit = System.currentTimeMillis();
        System.out.println(" time to init: " + (timeAfterInit - timeBeforeInit));

        int count = 0;
        int iterations = 0;
        fireOutStreamText("Improving initial solution...");
        // iterate() is evaluated before the cap check, so it runs once more on the pass that
        // reaches MAX_ITERATIONS; the loop also ends as soon as a pass fails to lower the error.
        while (iterate() && iterations < MAX_ITERATIONS)
        {
            if (cancelled.getValue())
            {
                // Stop if the algorithm was cancelled.
                return false;
            }
            iterations++;
            fireOutStreamText("Completed " + iterations + " iterations...");
            
        }
        long timeEnd = System.currentTimeMillis();
        System.out.println("OverallTime :" + (timeEnd - timeBeforeInit));
        fireOutStreamText("Completed all iterations...");

        // Shift cluster indices and sizes to be 1-based.
        for (int j = 0; j < numOfVecs; j++)
        {
            // Rows were labeled 0..K-1 during filtering; adding one gives labels 1..K.
            probeToClustMap[j]++;
        }
        // Walking down from the top shifts each size one slot up without overwriting it; for K = 3
        // the sizes [5,2,4,0] become [0,5,2,4], and slot 0 is left unused.
        for (int j = numOfClusters; j > 0; j--)
        {
            clusterSizes[j] = clusterSizes[j - 1];
        }
        clusterSizes[0] = 0;

        fireOutStreamText("Done");
        return true;
    }

    /**
     * Build the k-d tree and the initial cluster vectors.
     */
    protected boolean init()
    {
        vectorSize = matrix.sizeConditions();
        numOfVecs = matrix.sizeProbes();
        clusterVector = new float [numOfClusters][vectorSize];
        solutionValue = Float.MAX_VALUE;
        kdTree = new KDTree(matrix);
        createInitialSolution();
        return true;
    }

    /**
     * Initialize iteration vars
     */
    protected boolean initIteration()
    {
        // One extra slot lets operate shift the sizes to 1-based indices without reallocating.
        clusterSizes = new int [numOfClusters + 1];
        probeToClustMap = new int [numOfVecs];
        sumSqrForCluster = new float [numOfClusters];
        // The accumulators must start at zero on each pass because updateCentersVars only adds to
        // them.
        sumOfPointsInCluster = new float[numOfClusters][vectorSize];
        valueOfCluster = new float [numOfClusters];
        return true;
    }

    /**
     * Compute new cluster centers and test for convergence.
     *
     * @return true if the solution improved, false otherwise.
     */
    protected boolean iterate()
    {
        initIteration();
        // Every center starts as a candidate at the root, and filter narrows the list per subtree.
        int[] candidateCenter = new int [numOfClusters];
        for(int i = 0; i < numOfClusters; i++)
        {
            candidateCenter[i] = i;
        }
        filter(kdTree.getRoot(), candidateCenter, numOfClusters);
            
        for(int i = 0; i < numOfClusters; i++)
        {
            // A cluster that received no rows keeps its previous center, which also avoids a
            // division by zero.
            if(clusterSizes[i] > 0)
            {
                for(int j = 0; j < vectorSize; j++)
                {
                    // new center for i'th cluster
                    clusterVector[i][j] = sumOfPointsInCluster[i][j] / clusterSizes[i];
                }
            }
        }
        float solVal = 0;
        for(int i = 0; i < numOfClusters; i++)
        {
            float cDotC = 0;
            float cDotSumC = 0;
            for(int j = 0; j < vectorSize; j++)
            {
                cDotC += clusterVector[i][j] * clusterVector[i][j];
                cDotSumC += clusterVector[i][j] * sumOfPointsInCluster[i][j];
            }
            // Squared error without revisiting rows: the sum of |x - c|^2 equals sum |x|^2 - 2
            // c·sum x + n|c|^2. For 1-D points 1 and 3 with center 2 this gives 10 - 2·8 + 2·4 =
            // 2, which matches 1 + 1.
            valueOfCluster[i] = sumSqrForCluster[i] - 2 * cDotSumC + clusterSizes[i] * cDotC; 
            solVal += valueOfCluster[i];
        }
        // Only a strict decrease counts; an equal or larger error returns false and ends the loop
        // in operate, although clusterVector has already been updated by then.
        if (solutionValue > solVal)
        {
            solutionValue = solVal;
            return true;
        }
        
        return false;
    }
    
    /**
     * Filtering algorithm over the k-d tree.
     */
    void filter(KDNode node, int[] candidates, int numOfCandidats)
    {
        // With one candidate left, every row in this subtree goes to it, so the node's precomputed
        // sums are added in one step instead of visiting each row.
        if(numOfCandidats == 1)
        {
            updateCentersVars(node, node.getSumOfPoints(), node.getSumOfSquares(), node.getNumPoints(), candidates[0]);
            return;
        }
        float minDistToMidpoint = Float.POSITIVE_INFINITY;
        int ClostestCanIndexInCandidatsArray = 0;
        // A node holding one row is a leaf. Its row goes to the nearest remaining candidate, and
        // the first candidate wins ties because the comparison is strict.
        if(node.getNumPoints() == 1) // leaf
        {
            for(int j = 0; j < numOfCandidats; j++)
            {
                // FIXME check for ties
                float dist = VecCalc.distance(clusterVector[candidates[j]], node.getKey());
                if(dist < minDistToMidpoint)
                {
                    minDistToMidpoint = dist;
                    ClostestCanIndexInCandidatsArray = j;
                }
            }
            updateCentersVars(node, node.getSumOfPoints(), node.getSumOfSquares(), 1, candidates[ClostestCanIndexInCandidatsArray]);
            return;
        }
        
        // compute mid point of hyper rectangle
        float[] midPoint = new float[vectorSize];
        for(int i = 0; i < vectorSize; i++)
        {
            // The midpoint of the node's bounding box is used to pick the one candidate that is
            // always kept.
            midPoint[i] = (node.getBoundingRec().getMin()[i] + node.getBoundingRec().getMax()[i]) / 2;
        }
            
        // get closest candidat to mid point
        for(int j = 0; j < numOfCandidats; j++)
        {
            // FIXME check for ties
            float dist = VecCalc.distance(clusterVector[candidates[j]], midPoint);
            if(dist < minDistToMidpoint)
            {
                minDistToMidpoint = dist;
                ClostestCanIndexInCandidatsArray = j;
            }
        }
        
        // build new set of candidates (remove the ones that are far from this node)
        int[] newCands = new int[numOfCandidats];
        int countNewCand = 0;
        // The candidate closest to the midpoint always stays. Any other candidate stays only if
        // isFarther does not show it to be no closer than that one across the whole box.
        for(int j = 0; j < numOfCandidats; j++)
        {
            if(j == ClostestCanIndexInCandidatsArray || !isFarther(clusterVector[candidates[j]],  clusterVector[candidates[ClostestCanIndexInCandidatsArray]], node.getBoundingRec()))
            {
                newCands[countNewCand++] = candidates[j];
            }
        }
        // Both children get the same reduced list, which can only shrink further down.
        filter(node.getLeft(), newCands, countNewCand);
        filter(node.getRight(), newCands, countNewCand);
    }
    
    /**
     * Assigns all points of the node to the given center and adds their sums to it.
     */
    private void updateCentersVars(KDNode node, float[] sumOfPoints, float sumOfSquares, int numOfPoints, int centerIndex)
    {
        // Labels every row under the node, then folds the node's totals into the center's
        // accumulators; numOfPoints is passed separately so that the leaf case can force a count
        // of one.
        assignPointsToCenter(node, centerIndex);
        clusterSizes[centerIndex] = clusterSizes[centerIndex] + numOfPoints;
        sumSqrForCluster[centerIndex] = sumSqrForCluster[centerIndex] + sumOfSquares;
        for(int i = 0; i < vectorSize; i++)
        {
            sumOfPointsInCluster[centerIndex][i] = sumOfPointsInCluster[centerIndex][i] + sumOfPoints[i]; 
        }
    }
    
    private void assignPointsToCenter(KDNode node, int centerIndex)
    {
        // Recurses down to one-row nodes, so labeling costs time in proportion to the subtree size
        // even though the sums are added in one step.
        if(node.getNumPoints() == 1) // leaf
        {
            probeToClustMap[node.getKeyIndex()] = centerIndex;
        }
        else
        {
            assignPointsToCenter(node.getLeft(), centerIndex);
            assignPointsToCenter(node.getRight(), centerIndex);
        }
    }

    /**
     * Returns true if point1 is no closer than point2 to any point of the bounding rectangle.
     */
    private boolean isFarther(float[] point1, float[] point2, HRect boundingRec)
    {
        // compute distance between the extreme rectangle vertex and both points
        float dist1 = 0;
        float dist2 = 0;
        for(int i = 0; i < vectorSize; i++)
        {
            // On each axis it takes the box face that favors point1 most: the max face when point1
            // lies above point2, otherwise the min face. If point1 is still no closer at that
            // vertex, it is no closer anywhere in the box. In 1-D with box [0,4], point1 = -3 and
            // point2 = 1 give vertex 0 and squared distances 9 and 1, so point1 is farther and is
            // dropped.
            float u = point1[i] - point2[i];
            float v;
            if(u > 0)
            {
                v = boundingRec.getMax()[i];
            }
            else
            {
                v = boundingRec.getMin()[i];
            }
            dist1 += (point1[i] - v) * (point1[i] - v);
            dist2 += (point2[i] - v) * (point2[i] - v);
        }
        // Ties count as farther, so a center that is equidistant at the vertex is pruned.
        if(dist1 >= dist2)
        {
            return true;
        }
        return false;
    }

    /**
     * Seed cluster vectors with a distant pair of rows, then with the rows farthest from the chosen seeds.
     */
    private boolean createInitialSolution()
    {
        int max1 = 0;
        int max2 = 0;
        float maxDist = Float.NEGATIVE_INFINITY;
        
        // Samples 100 random row pairs and keeps the most distant pair as the first two seeds.
        for (int i = 0; i < 100; i++)
        {
            int tmp1 = random.nextInt();
            int tmp2 = random.nextInt();
            // The remainder has a magnitude below numOfVecs, so its absolute value is a valid row
            // index even when nextInt is negative.
            int index1 = Math.abs(tmp1 % numOfVecs);
            int index2 = Math.abs(tmp2 % numOfVecs);
            float dist = VecCalc.distance(matrix.getDataRow(index1), matrix.getDataRow(index2));
            if (dist > maxDist)
            {
                maxDist = dist;
                max1 = index1;
                max2 = index2;
            }
        }

        System.arraycopy(matrix.getDataRow(max1), 0, clusterVector[0], 0, vectorSize);
        // With K = 1 only the first row of the pair is used.
        if(numOfClusters >= 2)
        {
            System.arraycopy(matrix.getDataRow(max2), 0, clusterVector[1], 0, vectorSize);
        }
        // Each further seed is the row whose nearest already-chosen seed is farthest away, which
        // spreads the seeds over the data.
        for(int counter = 2; counter < numOfClusters; counter++)
        {
            float maxDistance = Float.NEGATIVE_INFINITY;
            int newSeedIndex = 0;
            for(int i = 0; i < numOfVecs; i++)
            {
                float[] vec_i = matrix.getDataRow(i);
                float minDistFromCluster = Float.POSITIVE_INFINITY;
                for(int j = 0; j < counter; j++)
                {
                    float distance = VecCalc.distance(vec_i, clusterVector[j]);
                    if(distance < minDistFromCluster) 
                    {
                        minDistFromCluster = distance;
                    }
                }
                if(minDistFromCluster > maxDistance) 
                {
                    maxDistance = minDistFromCluster;
                    newSeedIndex = i;
                }
            }
            System.arraycopy(matrix.getDataRow(newSeedIndex), 0, clusterVector[counter], 0, vectorSize);
        }
        return true;
    }
    
    /**
     * Create cluster vectors from distinct randomly chosen rows.
     */
    private boolean createInitialSolutionAtRandom()
    {
        int[] centersIndex = new int[numOfClusters];
        int randomIndex =0;

        // Picks K distinct rows; the retry loop needs at least K rows (numOfVecs >= K) to keep
        // finding fresh indices.
        for(int i=0;i<numOfClusters;i++){
            boolean foundDuplicates=false;
            do{
                foundDuplicates=false;
                randomIndex = random.nextInt(numOfVecs);
                for(int j=0; j<i; j++){
                	if(randomIndex==centersIndex[j]){
                		foundDuplicates=true;
                	}
                }
            }
            while(foundDuplicates==true);
            centersIndex[i]= randomIndex;
            System.arraycopy(matrix.getDataRow(randomIndex), 0, clusterVector[i], 0, vectorSize);
        }
        return true;
    }

	
}
