package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.med.graph.Node;

import javax.swing.JPopupMenu;

/**
 * A popup menu representing the node itself.
 * Specifies no options at the moment.
 *
 */
public abstract class NodePopupMenu extends JPopupMenu {

	/**
	 * adjust to the node where it's called.
	 * @param n the node to adjust for.
	 */
	public abstract void adjustForNode(Node n);
}
