package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.gui.graph.EdgePopupMenu;
import edu.mitetix.compbio.med.graph.Edge;

/**
 * An Edge Popup Menu is a popup menu that is activated when an edge is right clicked.
 * It is dynamically adjusted to fit the click.
 * 
 */
public class InteractionEdgePopupMenu extends EdgePopupMenu
{
         
	/**
	 * Leaves the menu the same for every edge.
	 */
	@Override
	public void adjustForEdge(Edge e)
	{
	}
}
