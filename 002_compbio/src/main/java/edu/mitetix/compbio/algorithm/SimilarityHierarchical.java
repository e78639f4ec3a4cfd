/*
 * Builds an agglomerative clustering tree from a similarity matrix: similarities are negated into
 * dissimilarities, the closest pair of active clusters is merged again and again until one
 * remains, and each merge rewrites the kept cluster's row and column with a Lance–Williams style
 * update whose coefficients depend on the linkage type. Call operate first; it fills the tree, the
 * leaf order and, if tracking was switched on beforehand, one silhouette score per merge, which
 * the getters then return. When the tree is complete, a post-order pass gives every node a
 * relative drawing position.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;

import java.awt.geom.Point2D;
import java.util.AbstractList;
import java.util.ArrayList;

public class SimilarityHierarchical
{
    public static final float EPSILON = 0.0001f;
    

    public static final String LINKAGE_INPUT = "Linkage";
    public static final int    VERTICAL      = 0;
    public static final int    HORIZONTAL    = 1;
    
    public static final int COMPLETE_LINKAGE = 0;
    public static final int SINGLE_LINKAGE   = 1;
    public static final int AVERAGE_LINKAGE  = 2;

    /**
     * One of the three linkage constants below; init gives any value other than SINGLE_LINKAGE or
     * COMPLETE_LINKAGE a gamma of 0.
     */
    protected int      hierarchicalLinkage;
    protected TreeNode resTree;
    protected int      numOfFreeNodes;

    /**
     * Slot i holds the current cluster whose distances are row i of dissims; a merge keeps the
     * result in the lower slot and empties the higher one.
     */
    protected TreeNode[] nodes;
    /**
     * Update coefficients: the new distance to cluster i is alpha1*d1 + alpha2*d2 + gamma*|d1 -
     * d2|.
     */
    protected float alpha1;
    protected float alpha2;
    protected float gamma;
    protected int   orderPos;
    protected int   size;
    protected int[] order;
    /**
     * Current cluster dissimilarities; a merge replaces the kept slot's row with a new array and
     * copies it into that column of every active row.
     */
    private float[][] dissims;
    private boolean[] usedCells;
    protected boolean     trackSilhouettes = false;
    protected float[] silhouettes = null;
    
    private SimilarityMatrix _simMat = null;

    public SimilarityHierarchical(SimilarityMatrix simMat, int linkageType)
    {
        _simMat = simMat;
        hierarchicalLinkage = linkageType;
    }
    
    public void setTrackSilhouettes(boolean flag)
    {
        trackSilhouettes = flag;
    }
    
    public float[] getSilhouettes()
    {
        return silhouettes;
    }

    public int[] getLeafsOrder()
    {
        return order;
    }
    
    public TreeNode getResTree()
    {
        return resTree;
    }

    /**
     * Joins clusters node1num and node2num, where operate always passes node1num < node2num, and
     * reads their distance before any row changes. Both slots are marked inactive first so the
     * update loop skips them, and node1num is reactivated at the end to hold the new node.
     */
    protected void merge(int node1num, int node2num)
    {
        float disBetweenNodes = dissims[node1num][node2num];
        usedCells[node1num] = false;
        usedCells[node2num] = false;
        TreeNode temp2      = nodes[node1num];
        TreeNode temp1      = nodes[node2num];
        int temp1Size = 0, temp2Size = 0;
        if (temp1 != null) temp1Size = temp1.getLeafCount();
        if (temp2 != null) temp2Size = temp2.getLeafCount();
        
        // With 3 leaves under node1num and 1 under node2num, alpha1 = 0.75 and alpha2 = 0.25, so
        // distances 2 and 6 give 0.75*2 + 0.25*6 = 3.
        if (hierarchicalLinkage == AVERAGE_LINKAGE)
        {
            // alpha1 weighs distances from node1num (temp2), alpha2 those from node2num (temp1)
            alpha1 = temp2Size / (float)(temp1Size + temp2Size);
            alpha2 = temp1Size / (float)(temp1Size + temp2Size);
        }

        TreeNode newNode = new TreeNode();
        newNode.setLeftRightDis(disBetweenNodes);
        newNode.setParent(null);
        temp1.setParent(newNode);
        temp2.setParent(newNode);
        newNode.setLeft(temp1);
        newNode.setRight(temp2);
        newNode.setValue(-1);
        newNode.updateSizeInfo();

        numOfFreeNodes--;

        float[] newDists = new float[size];

        for (int i = 0; i < size; i++)
        {
            if (usedCells[i])
            {
                float dis1 = dissims[node1num][i];
                float dis2 = dissims[node2num][i];
                // With 0.5, 0.5 and gamma -0.5 this yields the smaller distance (2 and 5 give 3.5
                // - 1.5 = 2); with gamma +0.5 it yields the larger (3.5 + 1.5 = 5).
                newDists[i] = alpha1 * dis1 + alpha2 * dis2 + gamma *
                    java.lang.Math.abs(dis1 - dis2);
            }
        }
        newDists[node1num] = Float.POSITIVE_INFINITY;
        dissims[node1num] = newDists;
        // Mirrors the new row into column node1num so active rows stay symmetric; row node2num is
        // left as it was and never read again because its slot is inactive.
        for (int i = 0; i < size; i++)
        {
            if (usedCells[i])
            {
                dissims[i][node1num] = dissims[node1num][i];
            }
        }
        nodes[node1num] = newNode;
        nodes[node2num] = null;
        usedCells[node1num] = true;
    }

    /**
     * Picks the coefficients for the linkage type, allocates a size-by-size zero matrix with every
     * slot active, and resets the leaf order.
     */
    private void init()
    {
        if (hierarchicalLinkage == SINGLE_LINKAGE)
        {
            alpha1 = (float) 0.5;
            alpha2 = (float) 0.5;
            gamma = -(float)0.5;
        }
        else if (hierarchicalLinkage == COMPLETE_LINKAGE)
        {
            alpha1 = (float) 0.5;
            alpha2 = (float) 0.5;
            gamma = (float)0.5;
        }
        else
        {
            gamma = 0f;
        }

        this.size = _simMat.size();
        dissims = new float[size][];
        usedCells = new boolean[size];
        for (int k =0; k<size; k++)
        {
            dissims[k] = new float[size];
            for (int j = 0; j < size; j++)
            {
                dissims[k][j] = 0F;
            }
            usedCells[k] = true;
            
        }

        this.numOfFreeNodes = size;
        nodes = new TreeNode[size];
        order = new int[size];
        orderPos = 0;
    }

    /**
     * Returns true once one root remains; false for an empty matrix or when no active pair has a
     * dissimilarity below positive infinity.
     */
    public boolean operate()
    {
        init();

        for (int i = 0; i < _simMat.size(); i++)
        {
            TreeNode newNode = new TreeNode();
            newNode.setLeft(null);
            newNode.setRight(null);
            
            newNode.setValue(_simMat.getObject(i));
            
            ArrayList tempReal2D = new ArrayList(_simMat.size());
            for (int j = 0; j < this.size; j++)
            {
                float sim = _simMat.getSimilarity(i, j);
                float dissim = 0F;
                // A NaN similarity becomes dissimilarity 0; any other value is negated, so the
                // most similar pair has the smallest dissimilarity.
                if (!Float.isNaN(sim))
                {
                    dissim =  -1f*sim;
                }
                dissims[i][j] = dissim;
            }           
            
            nodes[i] = newNode;
        }

        if (trackSilhouettes)
        {
            silhouettes = new float[nodes.length];
        }
        int move = 0;
        
        while (numOfFreeNodes > 1)
        {
            float minDissim = Float.POSITIVE_INFINITY;
            int  minDissimNode1 = -1, minDissimNode2= -1;
            
            for (int i=0; i<size; i++)
            {
                if (usedCells[i])
                {
                    for (int j = i+1; j<size; j++)
                    {
                        if (usedCells[j] && dissims[i][j] < minDissim)
                        {
                            minDissim = dissims[i][j];
                            minDissimNode1 = i;
                            minDissimNode2 = j;
                        }
                    }
                }
            }
                        
            if (minDissimNode1 == -1 || minDissimNode2 == -1)
            {
                return false;
            }
            merge(minDissimNode1, minDissimNode2);
            
            if (trackSilhouettes)
            {
                silhouettes[move++] = computeSilhouette();
            }
               
        }

        if (nodes.length == 0 || nodes[0] == null)
        {
            return false;
        }

        // Merges keep the lower slot and slot 0 can never be the higher one, so the last remaining
        // cluster is always at index 0.
        resTree = nodes[0];
        process(resTree, resTree.getLeftRightDis());
        return true;
    }

    /**
     * Post-order walk: leaves get x positions 1, 2, 3 and so on with y 0, and their matrix index
     * is appended to order, so order lists leaves left to right as drawn. An internal node sits
     * midway between its children in x, with y its left-right distance scaled against the root's:
     * root 0.5 and node -0.2 give y = 0.8 / 1.5, about 0.53, and the root itself gets y 1.
     */
    private void process(TreeNode node, float inRootLeftRightDis)
    {
        float nodeX, nodeY;

        if (node.isLeaf())
        {
            order[orderPos++] = _simMat.getIndex(node.getValue());
            nodeX = orderPos;
            nodeY = 0;
        }
        else
        {
            process(node.getLeft(), inRootLeftRightDis);
            process(node.getRight(), inRootLeftRightDis);

            Point2D.Float leftPos = node.getLeft().getRelativePos();
            Point2D.Float rightPos = node.getRight().getRelativePos();
            nodeX = (leftPos.x + rightPos.x) / 2.0f;
            
            float range = inRootLeftRightDis + 1;
            if (range == 0.0f) range = EPSILON;
            nodeY = (node.getLeftRightDis() + 1f) / range;

        }
        node.setRelativePos(new Point2D.Float(nodeX, nodeY));
    }

    
    /**
     * Scores the current partition into active clusters. For each leaf, b is its highest average
     * similarity to another cluster and a its average similarity within its own cluster, with NaN
     * counted as 0; each leaf adds (b - a) / max(b, a), and the negated sum is divided by the
     * total object count. With a = 0.8 and b = 0.5 a leaf adds -0.375, raising the result by 0.375
     * / n.
     */
    public float computeSilhouette()
    {
        // build cluster-list from treeNodes
        ArrayList nodeList = new ArrayList();
        for (int k = 0; k < nodes.length; k++) 
        {
            if (usedCells[k]) 
            {
                TreeNode node = nodes[k];
                AbstractList leaves = getLeaves(node);
                nodeList.add(leaves);
            }
        }
        
        // With a single active cluster there is no other cluster to compare against.
        if (nodeList.size() < 2)
        {
            return 0F;
        }
        float csSum = 0;
        for (int i=0; i< nodeList.size(); i++)
        {
            AbstractList leaves1 = (AbstractList) nodeList.get(i);
            
            //find largest average similarity (as bs) between cluster[i]
            //to another cluster[j]
            float[] bs = new float[leaves1.size()];
            for (int k=0; k<bs.length; k++)
            {
                bs[k] = Float.NEGATIVE_INFINITY;
            }
            
            for (int j=0; j<nodeList.size(); j++)
            {
                if (i==j)
                {
                    continue;
                }
                AbstractList leaves2 = (AbstractList) nodeList.get(j);
                float[] temp = _simMat.getAverageSimilarities(leaves1, leaves2);
                //find largest bs                
                for (int k=0; k<bs.length; k++)
                {
                    if (temp[k]>bs[k])
                    {
                        bs[k] = temp[k];
                    }
                }
            }
            
            float[] as = _simMat.getAverageSimilarities(leaves1);
            for (int k=0; k<as.length; k++)
            {
                if (Float.isNaN(as[k]))
                {
                    as[k] = 0F;
                }
                csSum += (bs[k] - as[k])/(bs[k] > as[k]? bs[k] : as[k]); 
            }
        }
        
        return - (csSum / (float) nodes.length);
    }
    
    
    /**
     * Collects the values of all leaves under node, left subtree before right.
     */
    private AbstractList getLeaves(TreeNode node)
    {
        AbstractList outList = new ArrayList();
        getLeaves(node, outList);
        return outList;
    }

    private void getLeaves(TreeNode node, AbstractList list) 
    {
        if (node.isLeaf()) 
        {
            list.add(node.getValue());
            return;
        }
        if (node.getLeft() != null) getLeaves(node.getLeft(), list);
        if (node.getRight() != null) getLeaves(node.getRight(), list);
    }
    
    
}
