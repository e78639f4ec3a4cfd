package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.math.VecCalc;

import java.awt.Point;
import java.util.Random;

/**
 * this algorithm takes a matrix of probe expression levels through several
 * conditions and clusters the probes into a fixed number of clusters using a
 * SOM algorithm.
 *
 */

public class SOMAlgo extends ClusteringAlgo {
  /**
   * the number of clusters in the x dimension
   */
  public static final String INPUT_SOMK = "SOM K";

  /**
   * the number of clusters in the y dimension (the total number of clusters is
   * k*l)
   */
  public static final String INPUT_SOML = "SOM L";

  /**
   * the number of iterations along the curriculum
   */
  public static final String INPUT_ITERATIONS = "Iterations";

  /**
   * default number of iterations along the curriculum
   */
  public static final int DEFAULT_NUM_OF_ITERATIONS = 20000;

  /**
   * default number of clusters in the x dimension
   */
  private static final int DEFAULT_SOMK = 3;

  /**
   * default number of clusters in the y dimension
   */
  private static final int DEFAULT_SOML = 6;

  /**
   * the radius (learning property)
   */
  private static final float INITIAL_RADIUS = 3.0f;

  /**
   * number of iterations along the curriculum
   */
  private int numOfIterations = DEFAULT_NUM_OF_ITERATIONS;

  /**
   * number of clusters in the x dimension
   */
  private int somK = DEFAULT_SOMK;

  /**
   * number of clusters in the y dimension
   */
  private int somL = DEFAULT_SOML;

  /**
   * length of probe expression vector
   */
  private int vectorSize;

  /**
   * total number of probes
   */
  private int numOfVecs;

  /**
   * total number of SOM nodes, k*l
   */
  private int numOfClusters;

  /**
   * nodes in the grid
   */
  private SOMNode[] gridPoints;

  /**
   * Created unseeded in init(), so initial references and sample order differ from run to run.
   */
  private Random random;

  /**
   * node in a grid
   */
  private class SOMNode {
    /**
     * location in the 2d grid
     */
    Point location;

    /**
     * expression vector of the node
     */
    float[] reference;

    /**
     * Constructor
     */
    SOMNode(int inVesSize) {
      location = new Point();
      reference = new float[inVesSize];
    }
  }

  protected void defineInputConstraints() {
    super.defineInputConstraints();
    input.setIntegerParam(INPUT_SOMK, 1, 100, true);
    input.setIntegerParam(INPUT_SOML, 1, 100, true);
    input.setIntegerParam(INPUT_ITERATIONS, 1, 1000000, true);
  }

  protected boolean extractInput() {
    if(!super.extractInput())
      return false;

    somK = input.getIntVal(INPUT_SOMK);
    somL = input.getIntVal(INPUT_SOML);
    numOfIterations = input.getIntVal(INPUT_ITERATIONS);

    // init() sizes gridPoints from this product, so extractInput must run before init. The input
    // limits allow up to 100*100 nodes.
    numOfClusters = somK * somL;
    return true;
  }

  /**
   * Finds the node with the shortest euclidean distance between its expression
   * vector and the expression vector of the specified probe.
   * @param chosenVec - Index of probe.
   * @return Index of node with the shortest distance.
   */
  private int getNearestNode(int chosenVec) {
    float[] vec1 = matrix.getDataRow(chosenVec);
    float[] vec2 = gridPoints[0].reference;
    float minDist = VecCalc.distance(vec1, vec2);
    float dist;
    int nearestNode = 0;

    for (int i = 1; i < numOfClusters; i++) {
      vec2 = gridPoints[i].reference;
      dist = VecCalc.distance(vec1, vec2);
      if (dist < minDist) {
        minDist = dist;
        nearestNode = i;
      }
    }
    return nearestNode;
  }

  /**
   * Scales all node vectors by a learning function proportional to its distance
   * from the current best node.
   * @param iteration - the number of the iteration.
   * @param chosenSample - Index of requested probe.
   * @param inNode - Winning node.
   */
  private void scaleNeighbours(int iteration, int chosenSample, int inNode) {
    float learn;
    float curVal, newVal;

    // Every node is visited. Nodes outside the radius get a learning value of 0 and stay
    // unchanged.
    for (int i = 0; i < numOfClusters; i++) {
      learn = calcLearningFunction(iteration, inNode, i);
      for (int k = 0; k < vectorSize; k++) {
        curVal = gridPoints[i].reference[k];
        newVal = curVal + learn * (matrix.getFloatValue(chosenSample, k) - curVal);
        gridPoints[i].reference[k] = newVal;
      }
    }
  }

  /**
   * Calculates the value of the learning function for the current node (depends
   * on how far the node is from the winning one). The learning function falls
   * as a function of the iteration and the distance of the grid.
   * @param iteration - The number of the current iteration.
   * @param node1 - The winning node.
   * @param node2 - The current node.
   * @return The learning function according to how far the current node is from
   * the winning one.
   */
  private float calcLearningFunction(int iteration, int node1, int node2) {
    float dist = getGridDistance(node1, node2);
    // The radius shrinks linearly from just under INITIAL_RADIUS to exactly 0 at the last
    // iteration. With 20000 iterations, iteration 0 gives 2.99985. The winner always has grid
    // distance 0, so it is always updated.
    float radius = INITIAL_RADIUS * (1f - (float) (iteration + 1) / numOfIterations);
    if (dist <= radius) {
      // The rate starts at 0.02 and decays. With 20000 iterations, iteration 10000 gives
      // 400/1020000, about 0.00039.
      return (0.02f * numOfIterations) / (numOfIterations + 100 * iteration);
    }
    else {
      return 0f;
    }
  }

  /**
   * Calculates the distance between the locations of 2 nodes in the grid.
   *
   * @param node1
   *            Index of 1st node.
   * @param node2
   *            Index of 2nd node.
   * @return Distance in the grid.
   */
  private float getGridDistance(int node1, int node2) {
    float dist = 0.0f;
    int difX = gridPoints[node1].location.x - gridPoints[node2].location.x;
    int difY = gridPoints[node1].location.y - gridPoints[node2].location.y;

    // Euclidean distance on integer grid coordinates, so diagonal neighbours are sqrt(2) apart.
    dist = difX * difX + difY * difY;
    return (float) Math.sqrt(dist);
  }

  public boolean operate() {
    if(!super.operate())
      return false;

    if(!init())
      return false;

    if(cancelled.getValue()) {
      errMsg = "Operation cancelled";
      return false;
    }

    fireOutStreamText("Performing iterations...");
    int rSample, node;
    for (int i = 0; i < numOfIterations; i++) {
      if(cancelled.getValue()) {
        errMsg = "Operation cancelled";
        return false;
      }
      // Probes are drawn uniformly with replacement. With zero probes, nextInt throws
      // IllegalArgumentException, which is not caught here.
      rSample = random.nextInt(numOfVecs);
      node = getNearestNode(rSample);
      scaleNeighbours(i, rSample, node);
    }
    for (int i = 0; i < numOfVecs; i++) {
      //classifications start from class 1
      probeToClustMap[i] = getNearestNode(i) + 1;
    }
    fireOutStreamText("Done");
    return true;
  }

  /**
   * Initiate arrays and calculate initial references for SOM grid (Each node's
   * reference is initialized to random values between the minimal and maximal
   * values of the data).
   */
  private boolean init() {
    numOfVecs = matrix.sizeProbes();
    vectorSize = matrix.sizeConditions();

    fireOutStreamText("Initializing Algorithm...");

    probeToClustMap = new int[numOfVecs];
    gridPoints = new SOMNode[numOfClusters];
    random = new Random();

    // Global minimum and maximum over all values. Each reference starts uniform in [minVal,
    // maxVal).
    float maxVal = Float.NEGATIVE_INFINITY;
    float minVal = Float.POSITIVE_INFINITY;
    for (int i = 0; i < numOfVecs; i++) {
      float[] vec_i = matrix.getDataRow(i);
      float max_i = VecCalc.getMax(vec_i);
      float min_i = VecCalc.getMin(vec_i);
      if (max_i > maxVal)
        maxVal = max_i;
      if (min_i < minVal)
        minVal = min_i;
    }

    // init all grid points vectors randomly
    for (int i = 0; i < numOfClusters; i++) {
      gridPoints[i] = new SOMNode(vectorSize);
      for (int j = 0; j < vectorSize; j++) {
        gridPoints[i].reference[j] = minVal + random.nextFloat() *
            (maxVal - minVal);
      }
    }

    //set positions of all nodes in the grid
    int pos = 0;
    // Node pos = i*somL + j gets x = i in [0, somK) and y = j in [0, somL).
    for (int i = 0; i < somK; i++) {
      for (int j = 0; j < somL; j++) {
        gridPoints[pos].location.x = i;
        gridPoints[pos].location.y = j;
        pos++;
      }
    }
    return true;
  }
}
