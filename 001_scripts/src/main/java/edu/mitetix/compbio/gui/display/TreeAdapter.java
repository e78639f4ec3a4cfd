/*
 * Converts a binary pal tree into a TreeNode tree with positions for drawing. The constructor runs
 * adaptTree, which walks the tree recursively. Leaves take consecutive x positions and y 0, and
 * their names are recorded in left-to-right order. Each internal node sits at the midpoint of its
 * two children, one step above the taller subtree. A final pass divides every y by the root's y.
 * Nodes in the gained set are colored red and those in the lost set blue.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.TreeNode;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Set;

import pal.tree.Node;
import pal.tree.Tree;

/**
Adjust a pal.tree.Tree into a TreeNode
 */
public class TreeAdapter {

	private TreeNode outTree = null;
	private Tree _tree=null;
    private int _orderpos=0;
	private ArrayList _speciesOrder;
	private Set _gainedNodes;
	private Set _lostNodes;
	
    public TreeAdapter(Tree tree,Set gainedNodes,Set lostNodes) {
        _tree = tree;
        _gainedNodes=gainedNodes;
        _lostNodes=lostNodes;
        adaptTree();
    }

	public TreeNode getTreeNode() {
		return outTree;
	}
	
	public String[] getSpeciesOrder() {
		String[] order = new String[_speciesOrder.size()];
		_speciesOrder.toArray(order);
		return order;
	}
	
    public void adaptTree() {
    	_speciesOrder = new ArrayList();
        outTree = new TreeNode();
        Node root= _tree.getRoot();
        adaptNode(outTree,root,null);
        scaleY(outTree,outTree.getRelativePos().getY());
    }
    
    /**
     * Returns the node's level: 0 for a leaf, else one more than its higher child. Internal nodes
     * store y as level+1, so a parent of two leaves has level 1 and y 2, which scaling by a root y
     * of 2 turns into 1.
     */
    private int adaptNode(TreeNode outNode,Node node, TreeNode parent) {
        outNode.setParent(parent);
        int level=0;
        float nodeX;float nodeY;
        if (node.isLeaf()) {
            _speciesOrder.add(node.getIdentifier().getName());
            nodeX=_orderpos++;nodeY=0;
        }
        else {
            TreeNode leftChild = new TreeNode(); 
            // Only the first two children of a node are converted.
            int left = adaptNode(leftChild,node.getChild(0),outNode);
            TreeNode rightChild = new TreeNode(); 
            int right = adaptNode(rightChild,node.getChild(1),outNode);
            outNode.setLeft(leftChild);
            outNode.setRight(rightChild);
            
            level=(left>right?left:right)+1;
            Point2D.Float leftPos = outNode.getLeft().getRelativePos();
            Point2D.Float rightPos = outNode.getRight().getRelativePos();
            
            nodeX=(leftPos.x+rightPos.x)/2;
            nodeY=level+1;
        }
    	if (_gainedNodes.contains(node)) {
    		outNode.setValue(Color.RED);
    	}
    	// This is checked after the gained set, so a node in both ends up blue.
    	if (_lostNodes.contains(node)) {
    		outNode.setValue(Color.BLUE);
    	}
        outNode.setRelativePos(new Point2D.Float(nodeX,nodeY));
        outNode.updateSizeInfo();
        return level;
    }

    private void scaleY(TreeNode node,double range) {
        Point2D.Float pos = node.getRelativePos();
        pos.setLocation(pos.getX(),pos.getY()/range);
        if (node.isLeaf()) {
        } else {
            scaleY(node.getLeft(),range);
            scaleY(node.getRight(),range);
        }        
    }

}
