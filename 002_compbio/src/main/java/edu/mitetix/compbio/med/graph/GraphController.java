package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.gui.display.SwingWorker;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Turns mouse input on the canvas into model changes and node/edge events. Three separate
 * listeners are attached to the same view, and each one receives every mouse event.
 */
public class GraphController {

  private Graph _graphModel;
  private GraphCanvas _graphView;  
  private int xMargins, yMargins;
  
  private GraphComponentsEventsManager _gcsEM = new GraphComponentsEventsManager();
  /**
   * @param gm the <code>Graph</code> managed by this controller.
   * @param gc the <code>GraphCanvas</code> view handled by this controller.
   */
  public GraphController(Graph gm, GraphCanvas gc) {
    _graphModel = gm;
    _graphView = gc;
    // The margins are read only once, here. Both getModelLocation copies subtract these cached
    // values, so they will not see any later change to the view's margins.
    xMargins = _graphView.getXMargins();
    yMargins = _graphView.getYMargins();
    
    // Activate MouseListeners possibilities: draw selection box controller,
    // drag and select single graph component controller and enter and exit 
    // graph component controller.
    SelectionBoxController sbc = new SelectionBoxController();
    SingleGraphComponentOperationsController sgcoc = new SingleGraphComponentOperationsController();
    GraphComponentsEnterExitController gceec = new  GraphComponentsEnterExitController();
    // A button-1 press starts at most one mode. The selection box starts only when no component is
    // under the point, and the single-component mode starts only when one is.
    _graphView.addMouseListener(sbc);
    _graphView.addMouseMotionListener(sbc);
    _graphView.addMouseListener(sgcoc);
    _graphView.addMouseMotionListener(sgcoc);
    // This one is only a motion listener, so it reports enter and exit during both plain moves and
    // drags.
    _graphView.addMouseMotionListener(gceec);
  }
  
  public void addNodeListener(NodeListener nl) {
    _gcsEM.addNodeListener(nl);
  }
  
  public void removeNodeListener(NodeListener nl){
    _gcsEM.removeNodeListener(nl);
  }
  
  public void addEdgeListener(EdgeListener nl) {
    _gcsEM.addEdgeListener(nl);
  }
  
  public void removeEdgeListener(EdgeListener nl){
    _gcsEM.removeEdgeListener(nl);
  }
  
  /**
   * Draws a rubber-band box from a button-1 press on empty canvas and keeps the selection in step
   * with it while dragging.
   */
  private class SelectionBoxController extends MouseAdapter implements MouseMotionListener {    
    
    private boolean selectionBoxMode = false;
    private boolean ctrlMode = false;
    private Set graphComponentsInSelectionBox = null; 

    /**
     * Mouse pressed: if button 1 is down and no graph component was hit
     * then selection box mode is on.
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
      //only Button 1 activates selection box
      int flags = e.getModifiers(); 
      if ((flags & InputEvent.BUTTON1_MASK) != 0) {
        Point viewClickLoc = e.getPoint();
        //If did not click on a graph component the selection box starts
        GraphComponent newGC = _graphView.getGraphComponentInViewLocation(viewClickLoc);
        if (newGC == null) {
          selectionBoxMode = true;
          _graphView.setSelectionBox(viewClickLoc);
          //ctrl - reverse select or unselect current selection box 
          if ((flags & InputEvent.CTRL_MASK) != 0) {
            ctrlMode = true;
            // The set starts empty for every ctrl drag. In plain mode it stays null, and
            // setSelectedGraphComponents never reads it on that branch.
            graphComponentsInSelectionBox = new HashSet();
          } else {
            ctrlMode = false;
          }
        }
      }
    }
    
    /**
     * Mouse released in this phase ends the selection box phase.
     * If we were in selection box mode then the selection is updated a last
     * time and the selection box is removed.
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {
      if (selectionBoxMode) {
        // The box is updated to the release point first, so a press and release with no drag in
        // between still applies a selection.
        _graphView.setSelectionBox(e.getPoint());
        setSelectedGraphComponents();
        selectionBoxMode = false;        
        // The box is cleared only after the selection has been computed, because that computation
        // reads the current box from the view.
        _graphView.setSelectionBox(null);
        graphComponentsInSelectionBox = null;
      }     
    }

    /**
     * Selection box mode is indicated by mousePressed method.
     * Dragging the mouse drags the selection box accordingly.
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e) {
      if (selectionBoxMode) {
        _graphView.setSelectionBox(e.getPoint());
        setSelectedGraphComponents();
      }
    }

    public void mouseMoved(MouseEvent e) {}
    
    /**
     * In selection box mode:
     * If control key is not pressed then the selected graph components are set
     * as the graph components within the selection box.
     * Otherwise, an XOR operation is performed on the new selected graph components
     * with the previous graph components located in selection box.
     */
    private void setSelectedGraphComponents(){
      //Get new selection box components
      Set graphComponentsInNewSelectionBox = _graphView.getGraphComponentsInSelectionBox();
      //if no contrl - no xor operation just select the new graph components
      if (!ctrlMode) {
        // Plain mode replaces the whole selection with the box contents on every update.
        _graphModel.setSelectedGraphComponents(graphComponentsInNewSelectionBox);
      } else {
        //ctrl - compute xor between new graph components to old ones of selection box 
        //get components in new graph components that did not appear in last one;
        Set onlyInNew = new HashSet(graphComponentsInNewSelectionBox);
        // Ctrl mode toggles only what changed since the last update. With old {A,B} and new {B,C},
        // the differences are {A,C}: C becomes toggled, and A is toggled back. The result is that
        // the box inverts the selection it started from.
        onlyInNew.removeAll(graphComponentsInSelectionBox);
        //get components in last graph components that are not part of new selection box;
        Set onlyInOld = new HashSet(graphComponentsInSelectionBox);
        onlyInOld.removeAll(graphComponentsInNewSelectionBox);
        //change selection of these components
        Set differences = new HashSet(onlyInNew); //at first add original onlyInNew
        differences.addAll(onlyInOld); //Add now onlyInOld (onlyInNew is untouched)
        _graphModel.xorToSelectedGraphComponents(differences);
        //prepare for next operations
        graphComponentsInSelectionBox = graphComponentsInNewSelectionBox;
      }           
    }
  }

  /**
   * Handles a button-1 press on a component: selecting it, dragging the selection, double-click
   * and release notifications, and popup requests.
   */
  private class SingleGraphComponentOperationsController extends MouseAdapter implements MouseMotionListener {

    private boolean _singleGraphComponentMode = false;
    private GraphComponent _graphComponent = null;
    
    /**
     * Start single graph component operation while pressing if the original
     * click with button 1 was on a graph component. With the control key the
     * selection of the component is inverted, otherwise it becomes selected.
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */    
    public void mousePressed(MouseEvent e) {
      Point viewClickLoc = e.getPoint();
      GraphComponent newGraphComponent = _graphView.getGraphComponentInViewLocation(viewClickLoc);
      if (newGraphComponent != null) {        
        //If we clicked on an graph component we union to selection set or we add the graph component to selection set.
        //Only left button can activate mode
        int flags = e.getModifiers();
        if ((flags & InputEvent.BUTTON1_MASK) != 0) {
          _singleGraphComponentMode = true;
          _graphComponent = newGraphComponent;
          //Mark the component as being handled by the user.
          _graphModel.setHandledByUser(_graphComponent);
          //Control for selection changes: ctrl - inverse selection and no ctrl - select only this component
          if ((flags & InputEvent.CTRL_MASK) != 0) {
            _graphModel.xorToSelectedGraphComponents(_graphComponent);
          } else {
            // Without ctrl, a component that is already selected keeps the whole selection, so
            // dragging it moves the group. Otherwise the selection becomes just this component.
            if (!(_graphModel.getSelectedGraphComponents()).contains(_graphComponent)) {
              Set s = new HashSet();
              s.add(_graphComponent);
              _graphModel.setSelectedGraphComponents(s);
            }        
          }
          //Check for double click and notify for every selected component
          if (e.getClickCount() == 2) {
            // The double-click notification goes to every selected component, not only the one
            // that was clicked.
            Iterator iter = _graphModel.getSelectedGraphComponents().iterator();
            //notify listeners that the graph component was double clicked
            while (iter.hasNext()) {
              GraphComponent gc = (GraphComponent)iter.next();
              if (gc instanceof Node) {
                NodeEvent ne = new NodeEvent((Node)gc, gc.getLocation());
                _gcsEM.notifyNodeDoubleClicked(ne);               
              } else {
                if (gc instanceof Edge) {
                  EdgeEvent ee = new EdgeEvent((Edge)gc, gc.getLocation());
                  _gcsEM.notifyEdgeDoubleClicked(ee);
                }
              }
            }
          }
        }
        /* check it it is the popup trigger */
        if (e.isPopupTrigger()) {
          if (newGraphComponent instanceof Node) {
            NodeEvent ne = new NodeEvent((Node)newGraphComponent, getModelLocation(viewClickLoc));
            _gcsEM.notifyNodePopupMenuRequested(ne);            
          } else if (newGraphComponent instanceof Edge) {
            EdgeEvent ee = new EdgeEvent((Edge)newGraphComponent, getModelLocation(viewClickLoc));
            _gcsEM.notifyEdgePopupMenuRequested(ee);
          }          
        }
      }      
    }

    public void mouseReleased(MouseEvent e) {
      //End  of graph component operation
      if (_singleGraphComponentMode) {
        int flags = e.getModifiers();
        if ((flags & InputEvent.BUTTON1_MASK) != 0) {
          // This clears the mark set by setHandledByUser on press.
          _graphModel.setHandledByUser(null);
          _singleGraphComponentMode = false;
          Point modelReleasedLoc = getModelLocation(e.getPoint());
          if (_graphComponent instanceof Node) {
            // During a drag, nodes are moved with setNodeLocation. On release, only the clicked
            // node is set, through setAndNotifyNodeLocation, to the mouse position in model
            // coordinates.
            _graphModel.setAndNotifyNodeLocation((Node)_graphComponent, modelReleasedLoc);
            NodeEvent ne = new NodeEvent((Node)_graphComponent, modelReleasedLoc);
            _gcsEM.notifyNodeReleased(ne);
            _graphView.paintImmediately(_graphView.getVisibleRect());
            // Setting paintCount to -1 stops the Painter loop. Clearing isRunning lets the next
            // drag start a new Painter.
            isRunning = false;
            paintCount = -1;
          } else if (_graphComponent instanceof Edge) {
            EdgeEvent ee = new EdgeEvent((Edge)_graphComponent, modelReleasedLoc);
            _gcsEM.notifyEdgeReleased(ee);
            isRunning = false;
            paintCount = -1;
          }
        }
      }//End  of  handling graph component released.
      /* check it it is the popup trigger */
      if (e.isPopupTrigger()) {
        Point viewClickLoc = e.getPoint();
        GraphComponent newGraphComponent = _graphView.getGraphComponentInViewLocation(viewClickLoc);
        if (newGraphComponent != null) {
          if (newGraphComponent instanceof Node) {
            NodeEvent ne = new NodeEvent((Node)newGraphComponent, getModelLocation(viewClickLoc));
            _gcsEM.notifyNodePopupMenuRequested(ne);            
          } else if (newGraphComponent instanceof Edge) {
            EdgeEvent ee = new EdgeEvent((Edge)newGraphComponent, getModelLocation(viewClickLoc));
            _gcsEM.notifyEdgePopupMenuRequested(ee);
          }  
        }
      }      
    }   

    /**
     * This is the protocol shared with Painter. -1 means stopped, it is set to 1 when a Painter
     * is started, and each drag step adds one. The Painter repaints until its own count catches up.
     */
    volatile int paintCount = -1;
    boolean isRunning = false;
    
    volatile Painter painter;
    // Repaints the view in the background while components are dragged,
    // until paintCount is reset to -1.
    class Painter extends SwingWorker {
      public Object construct() {
        int myCount = 0;
        while (true) {
          // When the Painter has caught up, it polls every 10 ms instead of spinning.
          if (myCount == paintCount && painter == this) {
            try {
              Thread.sleep(10);
              continue;
            }
            catch (InterruptedException ex) {
            }
          }

          // The stop check comes after the catch-up wait, so a Painter that is waiting still
          // notices -1 within about 10 ms.
          if (paintCount == -1 || painter != this)
            break;

          _graphView.repaint();
          myCount++;
        }
        return null;
      }

      public void finished() {
        _graphView.paintImmediately(_graphView.getVisibleRect());
      }
    }
    
    
    /**
     * If button 1 is down the selected graph components are dragged by the same
     * distance from the original graph component that was clicked.
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e) {
      
      if (_singleGraphComponentMode) {
        int flags = e.getModifiers();
        if ((flags & InputEvent.BUTTON1_MASK) != 0) {
          Point modelDragLoc = getModelLocation(e.getPoint());
          // The offset is taken from the clicked component's current position, so each event moves
          // by the change since the last step. For example, if the component is at (100,50) and
          // the mouse is at (110,45), the offset is (10,-5). A selected node at (20,20) then moves
          // to (30,15), which keeps the relative layout.
          Point originalLoc = _graphComponent.getLocation();
          Point diff = new Point();
          diff.setLocation(modelDragLoc.getX() - originalLoc.getX(), modelDragLoc.getY() - originalLoc.getY());

          Iterator i = _graphModel.getSelectedGraphComponents().iterator();
          while (i.hasNext()) {
            GraphComponent gc = (GraphComponent)i.next(); 
            Point newLoc = new Point();
            newLoc.setLocation(gc.getLocation().getX() + diff.getX(),
                gc.getLocation().getY() + diff.getY());
            if (gc instanceof Node) {
              _graphModel.setNodeLocation((Node)gc, newLoc);
              NodeEvent ne = new NodeEvent((Node)gc, newLoc);
              _gcsEM.notifyNodeDragged(ne);
            }
            else {
            if (gc == _graphComponent) {
              _graphModel.setEdgeLocation((Edge)_graphComponent, modelDragLoc);
              EdgeEvent ee = new EdgeEvent((Edge)_graphComponent, modelDragLoc);
              _gcsEM.notifyEdgeDragged(ee);
              }
            }
            // The first drag step starts the background Painter. Later steps only bump paintCount
            // so that it repaints again.
            if (isRunning == false)
            {
              paintCount = 1;
              painter = new Painter();
              isRunning = true;
              painter.start();
            }
            else
            {
              paintCount ++;
            }
          }
        }
      }

    }
    
    public void mouseMoved(MouseEvent e) {}

    /**
     * Converts a view point to model coordinates. With margins (10,20), the view point (110,70)
     * becomes the model point (100,50).
     */
    private Point getModelLocation(Point viewLoc){
      Point modelLoc = new Point(viewLoc);
      modelLoc.translate(-xMargins, -yMargins);
      return modelLoc;
    }
  }  
  
  /**
   * This class checks to see if the view cursor went over a graph component.
   * If so an entered event is fired.
   * When cursor moves out of graph component an exited event is fired for
   * the graph component.
   */
  private class GraphComponentsEnterExitController implements MouseMotionListener {
   
    /**
     * The component that was under the cursor at the last motion event, or null if there was none.
     * It is compared by reference.
     */
    private GraphComponent _cursorOnGraphComponent = null;
    
    /**
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e) {
      checkEnterExit(e.getPoint());      
    }
   
    /**
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent e) {
      checkEnterExit(e.getPoint());      
    }

    /**
     * Checks the view cursor location to see if it reached or left a graph component.
     * 
     * @param viewMouseLoc the location of the <code>MouseEvent</code> that has 
     * occurred.
     */
    private void checkEnterExit(Point viewMouseLoc){
      //Get graph component currently under cursor, null if there is none.
      GraphComponent newGraphComponent = _graphView.getGraphComponentInViewLocation(viewMouseLoc);      
      //If the cached _cursorOnGraphComponent is not null and the cursor is no
      //longer on it, then an exit event has occurred.
      if ((newGraphComponent == null &&  _cursorOnGraphComponent != null) || 
          (newGraphComponent != null && _cursorOnGraphComponent != null && 
              newGraphComponent != _cursorOnGraphComponent)) {
        // When the cursor goes straight from one component to another, the exit for the old one is
        // sent before the enter for the new one.
        if (_cursorOnGraphComponent instanceof Node) {
          NodeEvent ne = new NodeEvent((Node)_cursorOnGraphComponent, 
              getModelLocation(viewMouseLoc));
          _gcsEM.notifyNodeExited(ne);
        } else if (_cursorOnGraphComponent instanceof Edge) {
          EdgeEvent ee = new EdgeEvent((Edge)_cursorOnGraphComponent, 
              getModelLocation(viewMouseLoc));
          _gcsEM.notifyEdgeExited(ee);
        }

      }
      //Now new graph component is not null and was not _cursorOnGraphComponent,
      //so we send an notification message to all listeners
        if (newGraphComponent != null && newGraphComponent != _cursorOnGraphComponent) {
        if (newGraphComponent instanceof Node) {
          NodeEvent ne = new NodeEvent((Node)newGraphComponent, 
              getModelLocation(viewMouseLoc));
          _gcsEM.notifyNodeEntered(ne);
        } else if (newGraphComponent instanceof Edge) {
          EdgeEvent ee = new EdgeEvent((Edge)newGraphComponent, 
              getModelLocation(viewMouseLoc));
          _gcsEM.notifyEdgeEntered(ee);
        }
      }
      //Set for future operations the new graph component to cursor on graph component
      _cursorOnGraphComponent = newGraphComponent;
    }

    /**
     * Converts a location on the <code>GraphCanvas</code> to a location
     * relative to the <code>Graph</code> model by removing the view margins.
     * Thus if the margins are (mx, my) then:
     * model location = (view location) - (mx, my). 
     * @param viewLoc the location of the requested point on <code>GraphCanvas<code>.
     * @return the matching location in the <code>Graph</code> model.
     */
    private Point getModelLocation(Point viewLoc){
      Point modelLoc = new Point(viewLoc);
      modelLoc.translate(-xMargins, -yMargins);
      return modelLoc;
    }

  }
}
