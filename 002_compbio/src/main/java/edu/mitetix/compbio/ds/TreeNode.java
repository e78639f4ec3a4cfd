/*
 * Builds binary trees, such as clustering results, where a node with no children is a leaf and its
 * value is the label. Leaf count, node count and level are cached fields. They change only when
 * updateSizeInfo runs, and it reads the children's cached values, so it must run bottom-up after
 * the shape changes. The child and parent setters do not link the nodes both ways and do not
 * update these counts. The tree can be printed, listed in order, reduced to its leaf labels left
 * to right, or written as a Newick string.
 */
package edu.mitetix.compbio.ds;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

public class TreeNode implements Serializable {
    /**
     * Distance between the two subtrees, used by toNewickString and printTree.
     */
    private float leftRightDis;
    private TreeNode parent;
    private TreeNode left;
    private TreeNode right; 
    private Object value;
    private Point2D.Float relativePos;
    
    /**
     * Cached values valid only after updateSizeInfo; a new node starts as a single leaf with both
     * counts at 1.
     */
    private int leafCount;
    private int nodeCount;
    
    //The bottom rows are level 1 (leaves rows)
    private int level = 1;
    
    
	public TreeNode(){
		right=null;
		left=null;
		parent=null;
		nodeCount = 1;
		leafCount = 1;
		leftRightDis=0;
	}
	
	public void print(){
		printTree(this);
	}
	
	public boolean isLeaf(){
		if (left==null && right==null) return true;
		return false;
	}
	
	/**
	 * Simple order print of a hierarchical tree
	 * @param tree
	 */
	private void printTree(TreeNode tree)
	{
		if (tree!=null)
		{
			System.out.println("value = "+tree.getValue()+" LR dis= "+tree.getLeftRightDis()+"\n");
			System.out.println("-> Left:\n---------\n");
			printTree(tree.left);
			System.out.println("-> Right:\n---------\n");
			printTree(tree.right);
		}
	}
	
    /**
     * An inner node needs both children here. Example: a node over two leaves gets leafCount 2,
     * nodeCount 3 and level 2.
     */
    public void updateSizeInfo() {
    	if (isLeaf()) {
    		leafCount = 1;
    		nodeCount = 1;
    		level = 1;
    	} else {
    		leafCount = left.getLeafCount() + right.getLeafCount();
    		nodeCount = left.getNodeCount() + right.getNodeCount() + 1;
    		level = 1 + Math.max(left.getLevel(), right.getLevel());
    	}
    }
	public TreeNode getLeft() {
		return left;
	}
	public float getLeftRightDis() {
		return leftRightDis;
	}
	public TreeNode getParent() {
		return parent;
	}
	public TreeNode getRight() {
		return right;
	}
	/**
	 * @return the leafCount in the three that has this node has root.
	 */
	public int getLeafCount() {
		return leafCount;
	}
	
    /**
     * @return the nodeCount in the three that has this node as a root.
     */
    public int getNodeCount() {
        return nodeCount;
    }
    
	public void setLeft(TreeNode node) {
		this.left = node;
	}
	public void setLeftRightDis(float f) {
		leftRightDis=f;
	}
	public void setParent(TreeNode node) {
		this.parent = node;
	}
	public void setRight(TreeNode node) {
		this.right = node;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object object) {
		value = object;
	}
	
	/**
	 * Lists the left subtree, then the node, then the right subtree. For ((a,b),c) the order is a,
	 * the inner node, b, the root, c.
	 */
	public ArrayList<TreeNode> getInOrderNodesList() {
		return getInOrderNodesList(this);
		
	}
	
	/**
	 * @param inNode
	 */
	private ArrayList<TreeNode> getInOrderNodesList(TreeNode inNode) {
		
		ArrayList<TreeNode> res = new ArrayList<TreeNode>();

		if (inNode == null)
			return res;

		if (inNode.isLeaf()) {
			res.add(inNode);
			return res;
		}

		res = getInOrderNodesList(inNode.getLeft());
		res.add(inNode);
		ArrayList<TreeNode> rightList = getInOrderNodesList(inNode.getRight());
		int rightListLength = rightList.size();
		for (int i = 0 ; i < rightListLength ; i++) {
			res.add(rightList.get(i));
		}
		
		return res;
		
	}

	public Point2D.Float getRelativePos( ) {
		return relativePos;
	}

	public void setRelativePos(Point2D.Float float1) {
		relativePos = float1;
	}

    public int getLevel() {
        return level;
    }
    
	/**
	 * Leaves print their value and inner nodes print "(left,right)" recursively, with no
	 * distances; a leaf with a null value throws.
	 */
	public String toString() {
		if (isLeaf()) return value.toString();
		
		float halfDis = leftRightDis / 2f;
		return "(" + left.toString()  + "," + right.toString() + ")";
	}
	
	/** Returns a Newick formatted string representing this tree.
	 * @param inLeafLabels
	 * @return
	 */
	public String toNewickString(Object[] inLeafLabels, boolean includeDist) {
		// An Integer leaf value is used as an index into inLeafLabels when labels are given;
		// otherwise the value's own text is used.
		if (isLeaf()) {
			if (inLeafLabels != null && value instanceof Integer) {
				return inLeafLabels[((Integer)value).intValue()].toString();
			} else {
				return value.toString();
			}
		}
		
		String distAdd = "";
		// Both children get the same branch length, (d+1)/2. For example, d=3 gives ":2.0", so two
		// leaves a and b become "(a:2.0,b:2.0)".
		if (includeDist) distAdd = ":" + (leftRightDis + 1f) / 2f;
		return "(" + left.toNewickString(inLeafLabels, includeDist) + distAdd + "," + right.toNewickString(inLeafLabels, includeDist) + distAdd + ")";
	}
	
	/**
	 * Gathers the leaf texts left to right. For ((a,b),c) the result is [a, b, c].
	 */
	public ArrayList<String> getOrderedLeafLabels() {
		ArrayList<String> res = new ArrayList<String>();
		
		if (isLeaf()) {
			res.add(toString());
			return res;
		}
			
	    ArrayList<String> resLeft=left.getOrderedLeafLabels();
	    ArrayList<String> resRight=right.getOrderedLeafLabels();
	    res.addAll(resLeft);
	    res.addAll(resRight);
	    return res;
	}

}
