/*
 * Cuts a clustering tree into subtrees: walking down from the root, it keeps the first node on
 * each path that is a leaf or whose left-right distance is at most the threshold.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.TreeNode;

import java.util.HashSet;

public class TreeNodeSplitter
{
    private TreeNode           tree;
    /**
     * Never cleared, so subtrees from earlier calls remain in the set.
     */
    private HashSet<TreeNode> subTrees = new HashSet<TreeNode>();
    private float minLeftRightDis = 0;
    
    public TreeNodeSplitter(TreeNode inTree)
    {
        this.tree = inTree;
    }
    
    public void splitTree(float minLeftRightDis)
    {
        this.minLeftRightDis = minLeftRightDis;
        splitTree(this.tree);
    }
    
    public void splitTree(TreeNode tree)
    {
        if (tree.isLeaf() || tree.getLeftRightDis()<=this.minLeftRightDis) 
        {
            subTrees.add(tree);
            return;
        }
        splitTree(tree.getLeft());
        splitTree(tree.getRight());
    }
    
    
    public HashSet<TreeNode> getSubTrees()
    {
        return subTrees;
    }
}
