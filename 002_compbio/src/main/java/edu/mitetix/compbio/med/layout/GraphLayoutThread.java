package edu.mitetix.compbio.med.layout;

import edu.mitetix.compbio.gui.graph.NodePaintingFrame;
import edu.mitetix.compbio.med.graph.Graph;

/**
 * Base for layout threads. Subclasses such as SpringsAndGravity use the graph model and frame from
 * run(), so set both before start(). stopRunning() ends the work.
 */
public abstract class GraphLayoutThread extends Thread {

    protected Graph _graphModel;
    protected NodePaintingFrame _frame;

    /**
     * @return Returns the frame.
     */
    public NodePaintingFrame getFrame() {
        return _frame;
    }

    /**
     * @param frame The frame to set.
     */
    public void setFrame(NodePaintingFrame frame) {
        _frame = frame;
    }

    /**
     * @return Returns the graphModel.
     */
    public Graph getGraphModel() {
        return _graphModel;
    }

    /**
     * @param graphModel The graphModel to set.
     */
    public void setGraphModel(Graph graphModel) {
        _graphModel = graphModel;
    }

    /**
     * The stopRunning() method stops the work of the graph layout thread.
     *
     */
    public abstract void stopRunning();

}
