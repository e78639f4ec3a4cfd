/*
 * Builds an agglomerative clustering tree over the rows or columns of the input matrix. operate
 * calls initParams, which sets the update coefficients for the chosen linkage and, through
 * calcPriorOrder, sets aside constant vectors as singletons and sorts the rest. It then makes one
 * leaf per remaining vector, each with a dissimilarity list held in dissimHash and indexed in step
 * with nodes. The main loop repeatedly merges the closest pair, and merge rewrites every list so
 * its indices keep matching nodes. Finally process walks the single root to fill the leaf order
 * and each node's relative drawing position.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.math.VecCalc;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;

public class HierarchicalAlgo extends MatrixDataAlgo {
   /**
    * Divisor used by process when the root's merge distance plus one is exactly zero.
    */
   public static final float EPSILON = 0.0001f;

   public static final String LINKAGE_INPUT = "Linkage";
   public static final String DIRECTION_INPUT = "Direction";
   public static final String SIM_TYPE_INPUT = "Similarity measurement";

   public static final int VERTICAL = 0;
   public static final int HORIZONTAL = 1;

   public static final int COMPLETE_LINKAGE = 0;
   public static final int SINGLE_LINKAGE = 1;
   public static final int AVERAGE_LINKAGE = 2;

   public enum SimMeasurement {
      PEARSON_CORRELATION, SPEARMAN_CORRELATION, EUCLIDEAN_DIST
   }

   protected int hierarchicalLinkage;
   protected SimMeasurement simType;
   protected TreeNode resTree;
   protected int numOfVecs;
   protected int numOfFreeNodes;
   protected int vectorSize;

   protected ArrayList nodes;

   /**
    * Coefficients of the update d(new,k) = alpha1*d(left,k) + alpha2*d(right,k) + gamma*|d(left,k)
    * - d(right,k)| applied in merge; initParams fixes them for single and complete linkage, and
    * merge recomputes the alphas on every merge for average linkage.
    */
   protected float alpha1;
   protected float alpha2;
   protected float gamma;

   /**
    * Next free slot in order; process advances it once per leaf.
    */
   protected int orderPos;
   protected int[] order;

   /**
    * Indices of vectors with zero standard deviation, which are left out of the tree; priorOrder
    * holds the rest, sorted by score.
    */
   protected int[] singletons;
   protected int[] priorOrder;
   protected int vecDirection;

   /**
    * Maps each free TreeNode to its dissimilarity list, whose entry k is the distance to the node
    * at index k of nodes.
    */
   private Hashtable dissimHash = new Hashtable();

   protected void defineInputConstraints() {
      super.defineInputConstraints();
      input.setIntegerParam(DIRECTION_INPUT, VERTICAL, HORIZONTAL, true);
      input.setIntegerParam(LINKAGE_INPUT, COMPLETE_LINKAGE, AVERAGE_LINKAGE,
            true);
      input.setGeneralParam(SIM_TYPE_INPUT, true);
   }

   protected boolean extractInput() {
      if (!super.extractInput())
         return false;
      vecDirection = input.getIntVal(DIRECTION_INPUT);
      hierarchicalLinkage = input.getIntVal(LINKAGE_INPUT);
      simType = (SimMeasurement) input.getVal(SIM_TYPE_INPUT);
      return true;
   }

   public int [] getLeafsOrder() {
      return order;
   }

   public TreeNode getResTree() {
      return resTree;
   }

   /**
    * Joins the nodes at the two indices under a new parent and replaces both of them with that
    * single node in nodes and in every dissimilarity list.
    */
   protected void merge(int node1num, int node2num) {
      ArrayList node1Dissim = (ArrayList) dissimHash.get(nodes.get(node1num));
      float disBetweenNodes = ((Float) node1Dissim.get(node2num)).floatValue();
      int firstToRemove;
      int secondToRemove;
      if (node1num < node2num) {
         firstToRemove = node2num;
         secondToRemove = node1num;
      }
      else {
         firstToRemove = node1num;
         secondToRemove = node2num;
      }

      TreeNode node_i;
      ArrayList node_iDissim;
      // Both merged nodes are still in the list here, so their own dissimilarity lists are trimmed
      // too. That keeps leftDissim and rightDissim aligned with the remaining nodes.
      for (int i = 0; i < numOfFreeNodes; ++i) {
         node_i = (TreeNode) nodes.get(i);
         node_iDissim = (ArrayList) dissimHash.get(node_i);
         node_iDissim.remove(firstToRemove);
         node_iDissim.remove(secondToRemove);
      }

      // The larger index goes first; removing the smaller one first would shift the other node
      // down by one.
      TreeNode rightNode = (TreeNode) nodes.remove(firstToRemove);
      TreeNode leftNode = (TreeNode) nodes.remove(secondToRemove);

      //update alpha1 and alpha2, in case of single or complete linkage are
      // constants...
      int leftSize = leftNode.getLeafCount();
      int rightSize = rightNode.getLeafCount();
      // For average linkage each side is weighted by its share of leaves; e.g. a left node with 3
      // leaves and a right node with 1 give alpha1 = 0.75 and alpha2 = 0.25.
      if (hierarchicalLinkage == AVERAGE_LINKAGE) {
         alpha1 = (float) leftSize / (leftSize + rightSize);
         alpha2 = (float) rightSize / (leftSize + rightSize);
      }

      TreeNode newNode = new TreeNode();
      newNode.setLeftRightDis(disBetweenNodes);
      newNode.setParent(null);
      leftNode.setParent(newNode);
      rightNode.setParent(newNode);
      newNode.setLeft(leftNode);
      newNode.setRight(rightNode);
      newNode.setValue(new Integer(-1));
      newNode.updateSizeInfo();

      // After the decrement, numOfFreeNodes - 1 equals the number of nodes still in the list; e.g.
      // 5 free nodes lose two and keep 3 while the count becomes 4. So the loops below cover
      // exactly the remaining nodes, and the new node takes the last index.
      --numOfFreeNodes;
      ArrayList newNodeDissim = new ArrayList();
      dissimHash.put(newNode, newNodeDissim);

      ArrayList leftDissim = (ArrayList) dissimHash.get(leftNode);
      ArrayList rightDissim = (ArrayList) dissimHash.get(rightNode);
      float dis1;
      float dis2;
      for (int i = 0; i < numOfFreeNodes - 1; ++i) {
         dis1 = ((Float) leftDissim.get(i)).floatValue();
         dis2 = ((Float) rightDissim.get(i)).floatValue();
         newNodeDissim.add(new Float(alpha1 * dis1 + alpha2 * dis2 + gamma
               * Math.abs(dis1 - dis2)));
      }
      // The new node's distance to itself goes last, matching its place at the end of nodes; the
      // pair search never reads it because it only looks at j > i.
      newNodeDissim.add(new Float(Float.POSITIVE_INFINITY));

      // Each remaining node gets its distance to the new node appended at the end, so every list
      // stays aligned with nodes.
      for (int i = 0; i < numOfFreeNodes - 1; ++i) {
         node_i = (TreeNode) nodes.get(i);
         node_iDissim = (ArrayList) dissimHash.get(node_i);
         node_iDissim.add(newNodeDissim.get(i));
      }

      nodes.add(newNode);
   }

   private void initParams() {
      // With these coefficients the update yields min(d1, d2) for single linkage, e.g. 0.5*2 +
      // 0.5*6 - 0.5*4 = 2, and max(d1, d2) for complete linkage.
      if (hierarchicalLinkage == SINGLE_LINKAGE) {
         alpha1 = 1f / 2;
         alpha2 = 1f / 2;
         gamma = -1f / 2;
      }
      else if (hierarchicalLinkage == COMPLETE_LINKAGE) {
         alpha1 = 1f / 2;
         alpha2 = 1f / 2;
         gamma = 1f / 2;
      }
      else {// AVERAGE_LINKAGE
         gamma = 0;
      }

      if (vecDirection == HORIZONTAL) {
         numOfVecs = matrix.sizeProbes();
         vectorSize = matrix.sizeConditions();
      }
      else {// VERTICAL
         numOfVecs = matrix.sizeConditions();
         vectorSize = matrix.sizeProbes();
      }

      // Must run before nodes and order are sized, because it sets numOfFreeNodes to the count of
      // non-constant vectors.
      calcPriorOrder();

      nodes = new ArrayList(numOfFreeNodes);
      order = new int[numOfFreeNodes];
      orderPos = 0;
   }

   /**
    * Returns a value where smaller means more alike: similarities and correlations are negated,
    * while Euclidean distance is used as is. A SimilarityMatrix is read directly, whatever the
    * direction and similarity type.
    */
   private float getDissimilarityFromData(int vec1num, int vec2num) {
      if (matrix instanceof SimilarityMatrix) { // a similarity matrix
         return -1
               * ((SimilarityMatrix) matrix).getSimilarities()[vec1num][vec2num];
      }

      // we have to calculate dissimilarity using the data matrix

      float vec1[];
      float vec2[];
      // consider the direction of calculation
      if (vecDirection == HORIZONTAL) { // regard rows as vectors
         vec1 = matrix.getDataRow(vec1num);
         vec2 = matrix.getDataRow(vec2num);
      }
      else { // regard columns as vectors
         vec1 = matrix.getDataColumn(vec1num);
         vec2 = matrix.getDataColumn(vec2num);
      }

      if (simType == SimMeasurement.PEARSON_CORRELATION)
         return (-1 * VecCalc.calcCorrelationCoefficient(vec1, vec2));
      else if (simType == SimMeasurement.EUCLIDEAN_DIST)
         return (VecCalc.distance(vec1, vec2));
      else
         return (-1 * VecCalc.calcSpearmanCorrelation(vec1, vec2));
   }

   public boolean operate() {
      if (!super.operate()) // handles basic problems and validates parameters
         return false;

      if (cancelled.getValue()) {
         errMsg = "Operation cancelled";
         return false;
      }

      initParams();

      if (cancelled.getValue()) {
         errMsg = "Operation cancelled";
         return false;
      }

      // Leaf i holds the original index priorOrder[i], so positions in nodes follow the sorted
      // prior order rather than matrix order. Each leaf's list holds its distances to every leaf,
      // itself included.
      for (int i = 0; i < numOfFreeNodes; ++i) {
         TreeNode newNode = new TreeNode();
         newNode.setValue(new Integer(priorOrder[i]));
         ArrayList newNodeDissim = new ArrayList(numOfFreeNodes);
         dissimHash.put(newNode, newNodeDissim);

         for (int j = 0; j < numOfFreeNodes; ++j) {
            float dissim = getDissimilarityFromData(priorOrder[i], priorOrder[j]);
            newNodeDissim.add(new Float(dissim));
         }
         
         nodes.add(newNode);
      }

      ArrayList node_iDissim;
      while (numOfFreeNodes > 1) {
         if (cancelled.getValue()) {
            errMsg = "Operation cancelled";
            return false;
         }
         float minDissim = Float.POSITIVE_INFINITY;
         float dissim_ij;
         int minDissimNode1 = 0;
         int minDissimNode2 = 0;
         // Only pairs with j > i are scanned, so diagonal entries are never picked; because the
         // comparison is strict, the first pair met wins a tie.
         for (int i = 0; i < numOfFreeNodes - 1; ++i) {
            node_iDissim = (ArrayList) dissimHash.get(nodes.get(i));

            for (int j = i + 1; j < numOfFreeNodes; ++j) {
               dissim_ij = ((Float) node_iDissim.get(j)).floatValue();
               if (dissim_ij < minDissim) {
                  minDissim = dissim_ij;
                  minDissimNode1 = i;
                  minDissimNode2 = j;
               }
            }
         }

         merge(minDissimNode1, minDissimNode2);

      }//end big while
      
      // Zero free nodes means every vector was constant, so there is no tree and order stays
      // unfilled.
      if (numOfFreeNodes == 0) {
         resTree = null;
         return true;
      }
      resTree = (TreeNode) nodes.get(0);
      // The root's merge distance scales every node height in process.
      process(resTree, resTree.getLeftRightDis());
      return true;
   }

   /**
    * Scores each vector with VecCalc.getMaxInd. Constant vectors, those with zero standard
    * deviation, get a score of -1 so that they go to singletons instead.
    */
   protected void calcPriorOrder() {
      int[] tmpOrder = new int[numOfVecs];
      int[] tmpScore = new int[numOfVecs];
      int counter = numOfVecs;
      float[] vec_i;

      // first calculate the prior order and score
      for (int i = 0; i < numOfVecs; ++i) {
         // consider the direction of calculation
         if (vecDirection == HORIZONTAL) // regard rows as vectors
            vec_i = matrix.getDataRow(i);
         else
            // regard columns as vectors
            vec_i = matrix.getDataColumn(i);

         tmpScore[i] = VecCalc.getMaxInd(vec_i);
         if (VecCalc.calcStd(vec_i) == 0) {
            tmpScore[i] = -1;
            --counter;
         }

         tmpOrder[i] = i;
      }

      // build singletons and updated prior order and score
      singletons = new int[numOfVecs - counter];
      priorOrder = new int[counter];
      int[] score = new int[counter];
      int pos = 0;
      for (int i = 0; i < numOfVecs; ++i) {
         if (tmpScore[i] < 0) {
            // pos counts the vectors kept so far, so i - pos counts the singletons so far; e.g.
            // scores [2, -1, 0, -1] put vector 1 at singletons[0] and vector 3 at singletons[1].
            singletons[i - pos] = tmpOrder[i];
         }
         else {
            priorOrder[pos] = tmpOrder[i];
            score[pos] = tmpScore[i];
            ++pos;
         }
      }

      // arrange prior order according to prior score... (Bubble...)
      int tmp;
      // Exchange sort into ascending score, swapping indices and scores together so they stay
      // paired.
      for (int i = 0; i < counter - 1; ++i)
         for (int j = i + 1; j < counter; ++j)
            if (score[i] > score[j]) {
               tmp = priorOrder[i];
               priorOrder[i] = priorOrder[j];
               priorOrder[j] = tmp;

               tmp = score[i];
               score[i] = score[j];
               score[j] = tmp;
            }
      numOfFreeNodes = counter;
   }

   /**
    * Post-order walk: each leaf is written to order and placed at x = its 1-based position with y
    * = 0, and an internal node sits midway between its children's x. Its y is (own distance + 1) /
    * (root distance + 1), so the root gets 1; e.g. a root at 0.5 and a node at -0.2 give 0.8 / 1.5
    * ≈ 0.53.
    */
   private void process(TreeNode node, float inRootLeftRightDis) {
      float nodeX, nodeY;

      if (node.isLeaf()) {
         order[orderPos++] = ((Integer) node.getValue()).intValue();
         nodeX = orderPos;
         nodeY = 0;
      }
      else {
         process(node.getLeft(), inRootLeftRightDis);
         process(node.getRight(), inRootLeftRightDis);
         Point2D.Float leftPos = node.getLeft().getRelativePos();
         Point2D.Float rightPos = node.getRight().getRelativePos();
         nodeX = (leftPos.x + rightPos.x) / 2;

         float range = inRootLeftRightDis + 1;
         // A root distance of exactly -1, possible with negated similarities or correlations,
         // would otherwise make the divisor zero.
         if (range == 0) // to avoid dividing by zero
            range = EPSILON;
         nodeY = (node.getLeftRightDis() + 1) / range;
      }// end else

      node.setRelativePos(new Point2D.Float(nodeX, nodeY));
   }

   public int[] getSingletons() {
      return singletons;
   }
}
