/*
 * Aligns, evenly spaces, locks and unlocks the nodes selected in a graph panel, reading each
 * Node's location and writing new ones through the panel graph's setNodeLocation. The public
 * methods first copy the graph's selected nodes into a new HashSet, and the private helpers then
 * work only on that copy. Alignment finds one extreme coordinate and moves every node to it,
 * keeping the other coordinate. Distribution sorts the copy with one of the two inner comparators
 * and spaces the nodes, starting from the first node in that order.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.gui.graph.GraphPanel;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodePainter;

import java.awt.Point;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class LayoutHandler {

	/**
	 * Alignment codes accepted by alignSelectedNodes; any other value makes it throw
	 * IllegalArgumentException once at least one node is selected.
	 */
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_BOTTOM = 1;
	public static final int ALIGN_LEFT = 2;
	public static final int ALIGN_RIGHT = 3;

	/**
	 * Axis codes for distributeSelectedNodes; passing an alignment code 0 to 3 there is rejected
	 * by its default branch.
	 */
	public static final int HORIZONTAL_AXIS = 10;
	public static final int VERTICAL_AXIS = 11;
	
	private SubsetAnalyzer _applic = null;
	
	LayoutHandler(SubsetAnalyzer applic) {
		_applic = applic;
	}
	
	public void lockNodeLocation(Node n, GraphPanel gp, boolean lock){
		gp.getGraph().lockNodeLocation(n,lock);

	}

	public void lockSelectedNodesLocations(GraphPanel gp, boolean lock){
		
		Set<Node> selectedNodes = new HashSet<Node>(gp.getGraph().getSelectedNodes());
		
		Iterator<Node> i = selectedNodes.iterator();
		
		while (i.hasNext()) {
			gp.getGraph().lockNodeLocation(i.next(), lock);
		}

	}
	
	/**
	 * Example for ALIGN_TOP: selected nodes at y = 40, 10 and 25 all move to y = 10 and keep their
	 * x. Top and left use the smallest coordinate, bottom and right the largest.
	 */
	public void alignSelectedNodes(GraphPanel gp, int alignDirection) {

		Set<Node> selectedNodes = new HashSet<Node>(gp.getGraph().getSelectedNodes());
		
		// An empty selection returns before the switch, so an unknown direction is ignored here
		// rather than rejected.
		if (selectedNodes.size() == 0)
			return;
			
		switch (alignDirection) {
			
		case LayoutHandler.ALIGN_TOP:
			int minY = calcMinY(selectedNodes);
			setYLocation(minY, selectedNodes, gp);
			break;
			
		case LayoutHandler.ALIGN_BOTTOM:
			int maxY = calcMaxY(selectedNodes);
			setYLocation(maxY, selectedNodes, gp);
			break;
			
		case LayoutHandler.ALIGN_LEFT:
			int minX = calcMinX(selectedNodes);
			setXLocation(minX, selectedNodes, gp);
			break;
			
		case LayoutHandler.ALIGN_RIGHT:
			int maxX = calcMaxX(selectedNodes);
			setXLocation(maxX, selectedNodes, gp);
			break;
			
		default:
			throw new IllegalArgumentException("Illegal value (" + alignDirection + ") for alignment direction.");
		}
	}

	public void distributeSelectedNodes(GraphPanel gp, int axis) {
		
		Set<Node> selectedNodes;
		
		// Only the copy is made while holding the panel's monitor; the moves below run without it.
		synchronized(gp) {
			selectedNodes = new HashSet<Node>(gp.getGraph().getSelectedNodes());
		}
		
		// With fewer than three nodes there is nothing between the ends to space, and with one
		// node the size - 1 divisors below would be zero; an unknown axis goes unchecked in this
		// case.
		if (selectedNodes.size() < 3)
			return;
		
		switch (axis) {
			
		case LayoutHandler.HORIZONTAL_AXIS:
			distributeHorizontally(selectedNodes, gp);
			break;
			
		case LayoutHandler.VERTICAL_AXIS:
			distributeVertically(selectedNodes, gp);
			break;		
			
		default:
			throw new IllegalArgumentException("Illegal value (" + axis + ") for spacing axis.");
		}
	}
	
	/**
	 * Starts from Integer.MAX_VALUE so the first real coordinate replaces it; the three sibling
	 * helpers work the same way, and callers never pass an empty set, which would return the start
	 * value.
	 */
	private int calcMinX(Set<Node> nodes) {
		int minX = Integer.MAX_VALUE;
		Iterator<Node> i = nodes.iterator();
		Point temp;
		while (i.hasNext()) {
			temp = i.next().getLocation();
			minX = Math.min(minX, temp.x);
		}
		return minX;
	}
	
	private int calcMinY(Set<Node> nodes) {
		int minY = Integer.MAX_VALUE;
		Iterator<Node> i = nodes.iterator();
		Point temp;
		while (i.hasNext()) {
			temp = i.next().getLocation();
			minY = Math.min(minY, temp.y);
		}
		return minY;
	}
	
	private int calcMaxX(Set<Node> nodes) {
		int maxX = Integer.MIN_VALUE;
		Iterator<Node> i = nodes.iterator();
		Point temp;
		while (i.hasNext()) {
			temp = i.next().getLocation();
			maxX = Math.max(maxX, temp.x);
		}
		return maxX;
	}
	
	private int calcMaxY(Set<Node> nodes) {
		int maxY = Integer.MIN_VALUE;
		Iterator<Node> i = nodes.iterator();
		Point temp;
		while (i.hasNext()) {
			temp = i.next().getLocation();
			maxY = Math.max(maxY, temp.y);
		}
		return maxY;
	}
	
	private void setXLocation(int newX, Set<Node> nodes, GraphPanel gp) {
		Iterator<Node> i = nodes.iterator();
		Node n;
		while (i.hasNext()) {
			n = i.next();
			Point newLocation = new Point(newX, n.getLocation().y);
			gp.getGraph().setNodeLocation(n, newLocation); 
		}
	}
	
	private void setYLocation(int newY, Set<Node> nodes, GraphPanel gp) {
		Iterator<Node> i = nodes.iterator();
		Node n;
		while (i.hasNext()) {
			n = i.next();
			Point newLocation = new Point(n.getLocation().x, newY);
			gp.getGraph().setNodeLocation(n, newLocation); 
		}
	}
	
	/**
	 * Locations are node centres, and widths come from the painter's minimum dimension. Example: x
	 * = 0, 30, 100 with widths 20, 10, 20 give leftEdge -10, rightEdge 110, jump (120 - 50) / 2 =
	 * 35 and new centres 0, 50, 100.
	 */
	private void distributeHorizontally(Set<Node> nodes, GraphPanel gp) {
		NodePainter np = gp.getNodePainter();
		TreeSet<Node> sortedNodes = new TreeSet<Node>(new HorizontalAxisNodeComparator());
		sortedNodes.addAll(nodes);
		
		Node firstNode = sortedNodes.first();
		int leftEdge = firstNode.getLocation().x - np.getMinimumNodeDimension(firstNode).width/2;
		Node lastNode = sortedNodes.last();
		// Adding 1 before halving rounds up, so an odd width still reaches the node's right
		// border.
		int rightEdge = lastNode.getLocation().x + (np.getMinimumNodeDimension(lastNode).width + 1)/2;
		
		int jump = calcHorizontalJump(leftEdge, rightEdge, sortedNodes, np);
		int nextEdge = leftEdge;
		
		Iterator<Node> i = sortedNodes.iterator();
		Node n;
		int width;
		while (i.hasNext()) {
			n = i.next();
			width = np.getMinimumNodeDimension(n).width;
			Point newLocation = new Point(nextEdge + width/2, n.getLocation().y);
			gp.getGraph().setNodeLocation(n, newLocation);
			// Steps past this node's full width plus one gap, to the left border of the next node.
			nextEdge += width + jump;
		}
	}
	
	/**
	 * Spaces the centres only, ignoring heights. Example: y = 0, 7, 10 give jump 5 and new y 0, 5,
	 * 10; the division truncates, so y = 0, 3, 10, 11 give jump 3 and the last node ends at 9.
	 */
	private void distributeVertically(Set<Node> nodes, GraphPanel gp) {
		TreeSet<Node> sortedNodes = new TreeSet<Node>(new VerticalAxisNodeComparator());
		sortedNodes.addAll(nodes);
		
		int minY = sortedNodes.first().getLocation().y;
		int maxY = sortedNodes.last().getLocation().y;
		
		int nextY = minY;
		int jump = (maxY - minY) / (nodes.size() - 1); 
		
		Iterator<Node> i = sortedNodes.iterator();
		Node n;
		while (i.hasNext()) {
			n = i.next();
			Point newLocation = new Point(n.getLocation().x, nextY);
			gp.getGraph().setNodeLocation(n, newLocation);
			nextY += jump;
		}
	}
	
	// Gap between neighbouring nodes so that all node widths plus the gaps fill leftEdge..rightEdge
	private int calcHorizontalJump(int leftEdge, int rightEdge, Set<Node> sortedNodes, NodePainter np) {
		
		int sum = 0;
		Iterator<Node> i = sortedNodes.iterator();
		Node n;
		while (i.hasNext()) {
			n = i.next();
			sum += np.getMinimumNodeDimension(n).width;
		}
		// The remainder is dropped, and when the widths exceed the span the result is negative, so
		// neighbouring nodes overlap.
		return (rightEdge - leftEdge - sum) / (sortedNodes.size() - 1);
	}

	
	/**
	 * Orders by x truncated to int, then by name; a TreeSet using it keeps only one of two nodes
	 * that share both x and name.
	 */
	private class HorizontalAxisNodeComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			
			if (!(o1 instanceof Node) || !(o2 instanceof Node)) {
				throw new ClassCastException("Illegal argument. Must receive only Nodes.");
			}
			
			Node n1 = (Node) o1, n2 = (Node) o2;
			
			int retVal = (new Integer((int) ((Node) o1).getLocation().getX())).compareTo(new Integer((int) ((Node) o2).getLocation().getX()));
			if (retVal == 0) {
				return n1.getName().compareTo(n2.getName());
			} else { 
				return retVal;
			}
		}
	}

	
	/**
	 * The same ordering as the horizontal comparator, using y instead of x.
	 */
	private class VerticalAxisNodeComparator implements Comparator {
	
		public int compare(Object o1, Object o2) {
			
			if (!(o1 instanceof Node) || !(o2 instanceof Node)) {
				throw new ClassCastException("Illegal argument. Must receive only Nodes.");
			}
			
			Node n1 = (Node) o1, n2 = (Node) o2;
			
			int retVal = (new Integer((int) n1.getLocation().getY())).compareTo(new Integer((int) n2.getLocation().getY()));
			if (retVal == 0) {
				return n1.getName().compareTo(n2.getName());
			} else { 
				return retVal;
			}
		}
	}

}
