package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.com.event.ChangeSource;

import java.awt.Graphics;
import java.awt.Point;

/**
 * An interface for an object in charge of managing the visual
 * aspect of an edge (e.g. paint it's name, paint it as directed,
 * etc.). The instantiating class using this interface is in charge
 * of calling <code>paintEdge(Edge,java.awt.Point,java.awt.Point,int)</code>
 * for every edge in the graph being watched by the
 * <code>EdgePainter</code>.
 *
 */
public interface EdgePainter extends ChangeSource {

	/**
	 * Informs the <code>EdgePainter</code> the actual graph
	 * being used.
	 * 
	 * @param graph the graph in use by the <code>EdgePainter</code>
	 */
	public void setGraph (Graph graph);
	
	/**
	 * Initializes the edge painter object for a drawing cycle
	 * of the graph panel.
	 *
	 * @param graphics the graphics object to paint on
	 * @param panelWidth the width of the graph panel
	 * @param panelHeight the height of the graph panel
	 */
	public void initDrawCycle(Graphics graphics, int panelWidth, int panelHeight);

	/**
	 * Paints the given edge relative to the given start and end points.
	 *
	 * @param edge the edge to paint
	 * @param startPoint the edge's start point
	 * @param endPoint the edge's end point
	 * @param thickness amount of pixels
	 */
	public void paintEdge(Edge edge, Point startPoint, Point endPoint, int thickness);
	
	/**
	 * Returns an appropriate connection point on the given
	 * target edge for the given edge.
	 * 
	 * @param targetEdge the edge being connected to
	 * @param edge the edge 
	 * @return an appropriate connection point on the given
	 * target edge for the given edge
	 */
	public Point getConnectionPoint(Edge targetEdge, Edge edge);
	
	/**
	 * Returns whether the given point is in the given edge.
	 * In most cases, this is only any point on the line of
	 * the edge, but this is not enforced and may not be
	 * applicable.
	 *
	 * @param edge the edge which is in question
	 * @param point the point currently in question
	 * @return <code>true</code> if the given point is in
	 * the given edge, <code>false</code> otherwise
	 */
	public boolean contains(Edge edge, Point point);
	
	/**
	 * Returns the tooltip appropriate to the given
	 * point in the given edge.
	 *
	 * @param edge the edge which is in question
	 * @param point the point currently in question
	 * @return the tooltip text for the given point in the given edge
	 */
	public String getToolTipText(Edge edge, Point point);
	
}
