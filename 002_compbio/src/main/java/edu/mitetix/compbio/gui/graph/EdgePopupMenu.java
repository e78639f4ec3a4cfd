package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.med.graph.Edge;

import javax.swing.JPopupMenu;

/**
 * A popup menu representing the edge itself.
 * Specifies no options at the moment.
 *
 */
public abstract class EdgePopupMenu extends JPopupMenu {

	/**
	 * adjust to the edge where it's called.
	 * @param n the edge to adjust for.
	 */
	public abstract void adjustForEdge(Edge n);
}
