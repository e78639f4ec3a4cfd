package edu.mitetix.compbio.gui.graph;

import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * A popup menu representing the canvas itself.
 * Specifies no options at the moment.
 *
 */
public abstract class CanvasPopupMenu extends JPopupMenu {

	/**
	 * adjust to the place in the canvas where it's called.
	 * @param pt a point in the canvas's coordinate system (i.e. NOT the proper (0,0) point of the canvas.)
	 */
	public abstract void adjustForPoint(Point pt);
}
