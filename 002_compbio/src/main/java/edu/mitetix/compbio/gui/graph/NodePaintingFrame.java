package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.NodeListener;

/**
 * GUI component able to either accept or to initiate adding node listeners.
 *
 */
public interface NodePaintingFrame {
	public void addNodeListener(NodeListener l);
	/**
	 * Has the same signature as java.awt.Component.repaint(), so AWT components already satisfy
	 * it.
	 */
	public void repaint();
	public Graph getGraphView();
}
