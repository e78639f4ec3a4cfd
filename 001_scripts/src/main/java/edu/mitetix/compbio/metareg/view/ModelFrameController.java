/*
 * Routes mouse events on a model frame's graph to that frame. A popup request on a node or an edge
 * asks the frame to show the matching context menu, and every other node or edge event is ignored.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.EdgeEvent;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.ModelID;

public class ModelFrameController implements NodeListener, EdgeListener{

  private Application _applic;
  private ModelFrame _frame;
  private ModelID _id;

  public ModelFrameController(Application applic, ModelFrame frame){
    _applic = applic;
    _frame = frame;
    // The model ID is read once from the frame, when the controller is built.
    _id = _frame.getID();
  }
  
  public void nodeDoubleClicked(NodeEvent e) {
  }

  public void nodePopupMenuRequested(NodeEvent e) {
    // The node that raised the popup request is handed to the frame, which shows its node menu for
    // it.
    Node n = e.getSource();
    _frame.popupNodeMenu(n);
  }

  public void nodeDragged(NodeEvent e) {
  }

  public void nodeEntered(NodeEvent e) {
  }

  public void nodeExited(NodeEvent e) {
  }

  public void nodeReleased(NodeEvent e) {
  }

  public void edgeDoubleClicked(EdgeEvent e) {
  }

  public void edgePopupMenuRequested(EdgeEvent e) {
    // The edge works the same way as a node: it is passed straight to the frame's edge menu.
    Edge ed = e.getSource();
    _frame.popupEdgeMenu(ed);
  }

  public void edgeExited(EdgeEvent e) {
  }

  public void edgeEntered(EdgeEvent e) {
  }

  public void edgeDragged(EdgeEvent e) {
  }

}
