package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.com.event.ChangeSource;

import java.awt.Color;

/**
 * Interface of color controllers. user that sets different color schema to nodes and edges inherit from this class and
 * implements all methods that enable the display of the graphics.
 * 
 * @see GraphCanvas
 */
public interface GraphColorsController extends ChangeSource {

	/**
	 * 
	 * Method getNodeFgColor. Get node foreground color
	 * 
	 * @return Color Node foreground color
	 * 
	 */
	public Color getNodeFgColor();

	/**
	 * 
	 * Method getNodeBgColor. Get node background color
	 * 
	 * @return Color node background color
	 * 
	 */
	public Color getNodeBgColor();

	/**
	 * 
	 * Method getEdgeFgColor. Get Edge foreground color
	 * 
	 * @return Color edge foreground color
	 * 
	 */
	public Color getEdgeFgColor();

	/**
	 * 
	 * Method getEdgeBgColor. Get edge background color
	 * 
	 * @return Color edge background color
	 * 
	 */
	public Color getEdgeBgColor();

	/**
	 * 
	 * Method setGraphModel. Set the graph model
	 * 
	 * @param graph
	 *            graph model
	 * 
	 */
	public void setGraphModel(Graph graph);

	/**
	 * Method getFgColor.
	 * 
	 * @param node
	 *            node to get color
	 * @return Color node foreground color
	 */
	public Color getFgColor(Node node);

	/**
	 * Method getBgColor.
	 * 
	 * @param node
	 *            node to get color
	 * @return Color node background color
	 */
	public Color getBgColor(Node node);

	/**
	 * 
	 * Method getFgColor. Get edge foreground color
	 * 
	 * @param edge
	 *            edge to get color
	 * @return Color edge foreground color
	 */
	public Color getFgColor(Edge edge);

	/**
	 * 
	 * Method getBgColor. Get edge background color
	 * 
	 * @param edge
	 *            edge to get color
	 * @return Color edge background color
	 */
	public Color getBgColor(Edge edge);
}
