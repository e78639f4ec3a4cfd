package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.com.event.ChangeSource;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * setGraph and initDrawCycle must come before paintNode, contains or getToolTipText, because they
 * provide the graph, graphics and margins. Being a change source lets containers drop cached
 * layouts when a painter changes.
 */
public interface NodePainter extends ChangeSource {
	// gets the graph model to paint.
	void setGraph(Graph g);
	
	// starts a draw cycle: g is to be used for drawing, the margins translate model to view coordinates.
	void initDrawCycle(Graphics g, int xMargin, int yMargin);

	// answers the question of "how much area each node needs".
	// a null result means this painter does not want to deal with the node at all -
	// this is only valid when we have a composite object
	Dimension getMinimumNodeDimension(Node n);

	// gets the node and the area (in model coords) to paint it in, and paints the node.
	// a null area lets the painter choose the area itself.
	void paintNode(Node n, Rectangle modelDrawArea, int scale);

	// used to calculate the end point of an edge on the border of a node. Written in model coords
	Point getConnectionPoint(Edge e, Node n);
	
	//  returns true iff the point (in view coordinates) colides with the painted node.
	boolean contains(Node n, Point pointViewLoc);
	
	// returns the tooltip text for the point, or null if there is none.
	// point in view coordinates!
	String getToolTipText(Node n, Point pointViewLoc);	
	
}
