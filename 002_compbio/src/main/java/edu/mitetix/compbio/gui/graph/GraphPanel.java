/*
 * Shows a Graph on a scrollable GraphCanvas, with popup menus for nodes, edges and empty canvas
 * and an optional toolbar whose toggle button starts and stops a layout thread. initPanel builds
 * the canvas through setGraph, adds the toolbar if requested, attaches a right-click listener for
 * the canvas menu, then creates a GraphController and registers MyPanelController so that node and
 * edge popup requests open this panel's menus. The flags set by showToolBar and
 * setPerformInitialSpread are read while initPanel builds the canvas, and listeners passed to
 * addNodeListener or addEdgeListener before then are dropped. The inner MyGraphController turns
 * mouse presses, drags and moves into selection changes, component moves and node or edge events,
 * which GraphComponentsEventsManager sends on to its registered listeners.
 */
package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.gui.display.DisplayPanel;
import edu.mitetix.compbio.interaction.view.LayoutManager;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.EdgeEvent;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.EdgePainter;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphCanvas;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.GraphController;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.med.graph.NodePainter;
import edu.mitetix.compbio.med.layout.SpringsAndGravityWithClasses;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * With the no-argument constructor nothing is built, so initPanel must run before any method that
 * touches _graphView or _graphController.
 */
public class GraphPanel extends DisplayPanel implements NodePaintingFrame {
    /**
     * Resource path prefix that createToolBar joins with an icon file name and resolves through
     * getClass().getResource.
     */
    protected String imageDir = "/images/";
	/**
	 * Reported as the panel's own preferred size and used as the lower bound of the canvas's
	 * preferred size.
	 */
	private static final Dimension DEFAULT_SIZE = new Dimension(250, 250);
	private NodePopupMenu _nodePopupMenu = null;
	private EdgePopupMenu _edgePopupMenu = null;
	private CanvasPopupMenu _canvasPopupMenu = null;
	private NodePainter _nodePainter;
	private EdgePainter _edgePainter;
	private GraphCanvas _graphView;
	private Graph _graph;
	private GraphController _graphController;
	private JToolBar _toolBar;
	/**
	 * Read by initPanel, so it must be set before initPanel for the toolbar to appear when the
	 * panel is built; afterwards showToolBar adds or removes the bar directly.
	 */
	private boolean _showToolBar = false;
	/**
	 * Read only inside setGraph, so setPerformInitialSpread has an effect only if it is called
	 * before initPanel.
	 */
	private boolean _performInitialSpread = false;
	/**
	 * Owns the automatic layout thread that the toolbar toggle button starts and stops.
	 */
	private LayoutManager _graphLayoutManager;
	
	public GraphPanel() {
	    _graphLayoutManager = new LayoutManager();
	}
	
	/**
	 * initPanel runs before _graphLayoutManager is assigned; this works because the toolbar button
	 * reads that field only when it is clicked.
	 */
	public GraphPanel(Graph graph, NodePopupMenu npm, EdgePopupMenu epm, 
					CanvasPopupMenu cpm, NodePainter np, EdgePainter ep) {
		initPanel(graph, np, ep);
		setPopUps(npm, epm, cpm);
		_graphLayoutManager = new LayoutManager();
	}
	
	/**
	 * Any menu may be null, and the matching popup method then does nothing.
	 */
	public void setPopUps(NodePopupMenu npm, EdgePopupMenu epm, CanvasPopupMenu cpm) {
		_nodePopupMenu = npm;
		_edgePopupMenu = epm;
		_canvasPopupMenu = cpm;
	}

	public GraphCanvas getGraphCanvas() {
		return _graphView;
	}

	/**
	 * setGraph must come first, because the mouse listener and the controller below both need the
	 * canvas it creates.
	 */
	public void initPanel(Graph graph, NodePainter np, EdgePainter ep) {
		_graph = graph;
		setLayout(new BorderLayout());
		setGraph(graph, np, ep);
		if (_showToolBar) {
			if (_toolBar == null) {
				createToolBar();
			}
			add(_toolBar, BorderLayout.NORTH);
		}
		// Handles only right clicks on empty canvas; popups for nodes and edges come through the
		// controller's listener path instead.
		_graphView.addMouseListener(new MyMouseListener());
		setGraphController(graph);
	}

	/**
	 * @return Returns the _graph.
	 */
	public Graph getGraph() {
		return _graph;
	}

	private void setGraph(Graph graph, NodePainter np, EdgePainter ep) {
		_graph = graph;
		// The canvas's preferred size is floored at DEFAULT_SIZE and then shrunk; e.g. a base size
		// of 100x400 gives max(100,250)-10 = 240 by max(400,250)-30 = 370.
		_graphView = new GraphCanvas(graph) {
			public Dimension getPreferredSize() {
				Dimension superPreferredSize = super.getPreferredSize();
				return new Dimension(
					Math.max(superPreferredSize.width, DEFAULT_SIZE.width) - 10,
					Math.max(superPreferredSize.height, DEFAULT_SIZE.height) - 30);
			}
		};
		// Resets the canvas's UI delegate so it picks up the current look and feel.
		_graphView.updateUI();
		_nodePainter = np;
		_graphView.setNodePainter(_nodePainter);
		_edgePainter = ep;
		_graphView.setEdgePainter(_edgePainter);
		
		// Wrapping the canvas in a scroll pane is what lets scrollVisible and scrollToCenter work
		// through scrollRectToVisible.
		JScrollPane _scrollPane = new JScrollPane(_graphView);
		_scrollPane.setBackground(Color.WHITE);
		add(_scrollPane, BorderLayout.CENTER);

		// When enabled, the graph is handed to a SpringsAndGravityWithClasses instance and then
		// passed to LayoutManager.spreadGraph before it is first shown.
		if (_performInitialSpread) {
			SpringsAndGravityWithClasses sag =
				new SpringsAndGravityWithClasses(null);
				sag.setGraphModel(_graph);
				LayoutManager.spreadGraph(_graph);
		}
	}
	
	/**
	 * Asks the viewport to show a 400x400 box centred on the node's location; a node at (500,300)
	 * gives the box (300,100,400,400).
	 */
	public void scrollVisible(Node node) {
		Point p = node.getLocation();
		Rectangle rect = new Rectangle(p.x - 200, p.y - 200, 400, 400);
		_graphView.scrollRectToVisible(rect);
	}

	/**
	 * The canvas origin within its parent plus half its size; a canvas at x=0 that is 800 wide
	 * gives x=400 and a box starting at 200.
	 */
	public void scrollToCenter() {
		// center of the canvas
		int x = _graphView.getX() + _graphView.getWidth()/2;
		int y = _graphView.getY() + _graphView.getHeight()/2;
		Point p = new Point(x,y);
		Rectangle rect = new Rectangle(p.x - 200, p.y - 200, 400, 400);
		_graphView.scrollRectToVisible(rect);
	}
	
	/**
	 * MyPanelController is registered here first, so popup requests reach this panel's menus;
	 * later addNodeListener calls only append further listeners.
	 */
	private void setGraphController(Graph graph) {
		_graphController = new GraphController(graph, _graphView);
		MyPanelController pfc = new MyPanelController(this);
		_graphController.addNodeListener(pfc);
		_graphController.addEdgeListener(pfc);
	}
	
	/**
	 * The menu is adjusted for the node before it is shown at the node's view location, and
	 * nothing happens if either the menu or the node is null.
	 */
	public void popupNodeMenu(Node n) {
		if (_nodePopupMenu != null && n != null) {
			_nodePopupMenu.adjustForNode(n);
			Point loc = _graphView.getNodeViewLocation(n);
			_nodePopupMenu.show(_graphView, loc.x, loc.y);
		}
	}
	
	public void popupEdgeMenu(Edge e) {
		if (_edgePopupMenu != null && e != null) {
			_edgePopupMenu.adjustForEdge(e);
			Point loc = _graphView.getEdgeViewLocation(e);
			_edgePopupMenu.show(_graphView, loc.x, loc.y);
		}
	}
	
	/**
	 * The point is used as-is in canvas coordinates, both to adjust the menu and to place it.
	 */
	public void popupCanvasMenu(Point p) {
		if (_canvasPopupMenu != null && p != null) {
			_canvasPopupMenu.adjustForPoint(p);
			_canvasPopupMenu.show(_graphView, p.x, p.y);
		}
	}

	public NodePainter getNodePainter() {
		return _nodePainter;
	}
	
	/**
	 * Before initPanel the controller is null, so the listener is discarded rather than kept for
	 * later.
	 */
	public void addNodeListener(NodeListener nl) {
		if (_graphController != null) {
			_graphController.addNodeListener(nl);
		}
	}
	
	/**
	 * Unlike addNodeListener this uses the controller directly, so initPanel must already have
	 * run.
	 */
	public void removeNodeListener(NodeListener nl) {
		_graphController.removeNodeListener(nl);
	}
	
	public void addEdgeListener(EdgeListener el) {
		if (_graphController != null) {
			_graphController.addEdgeListener(el);
		}
	}
	
	public void removeEdgeListener(EdgeListener el) {
		_graphController.removeEdgeListener(el);
	}
	
	//////////////////// @overrides //////////////////////

	public Dimension getPreferredSize() {
		// The panel always asks for 250x250 whatever the graph's extent; the scroll pane covers
		// larger graphs.
		return DEFAULT_SIZE;
	}
	
	//////////////////// main controller //////////////////////

	/**
	 * Handles mouse events on the canvas, updates the graph and notifies
	 * node/edge listeners.
	 */
	private class MyGraphController {
		private Graph _graph;
		private GraphCanvas _gc;
		/**
		 * View-to-model offsets read once in the constructor; getModelLocation subtracts them from
		 * every pointer position.
		 */
		private int xMargins;
		private int yMargins;
		/**
		 * Shared by all three mouse handlers below, so every node and edge event reaches the same
		 * listener lists.
		 */
		private GraphComponentsEventsManager _gcsEM;
		
		public MyGraphController(Graph graph, GraphCanvas gc) {
			super();
			_gcsEM = new GraphComponentsEventsManager();
			_graph = graph;
			_gc = gc;
			xMargins = _gc.getXMargins();
			yMargins = _gc.getYMargins();
			
			// Both the selection-box and single-component handlers see every press, but the first
			// acts only when nothing is under the pointer and the second only when something is,
			// so each left press drives exactly one of them.
			SelectionBoxController sbc = new SelectionBoxController();
			SingleGraphComponentOperationsController sgcoc =
				new SingleGraphComponentOperationsController();
			GraphComponentsEnterExitController gceec =
				new GraphComponentsEnterExitController();
			_gc.addMouseListener(sbc);
			_gc.addMouseMotionListener(sbc);
			_gc.addMouseListener(sgcoc);
			_gc.addMouseMotionListener(sgcoc);
			_gc.addMouseMotionListener(gceec);
		}

		public void addNodeListener(NodeListener nl) {
			_gcsEM.addNodeListener(nl);
		}

		public void removeNodeListener(NodeListener nl) {
			_gcsEM.removeNodeListener(nl);
		}

		public void addEdgeListener(EdgeListener nl) {
			_gcsEM.addEdgeListener(nl);

		}

		public void removeEdgeListener(EdgeListener nl) {
			_gcsEM.removeEdgeListener(nl);
		}

		// ////////////////////innerClasses//////////////
		private class SelectionBoxController extends MouseAdapter implements MouseMotionListener {
			/**
			 * Set by a left press on empty space and cleared on release; drags change the box only
			 * while it is set.
			 */
			private boolean selectionBoxMode = false;
			private boolean ctrlMode = false;
			/**
			 * In Ctrl mode, the components the box covered at the previous update; it starts empty
			 * at the press and is reset to null on release.
			 */
			private Set graphComponentsInSelectionBox = null;
			
			public void mousePressed(MouseEvent e) {
				int flags = e.getModifiers();
				if ((flags & InputEvent.BUTTON1_MASK) != 0) { 
					// User is trying to change the selection
					Point viewClickLoc = e.getPoint();
					GraphComponent newGC =
						_gc.getGraphComponentInViewLocation(viewClickLoc);
					if (newGC == null) {
						// There's no graph component where clicked
						selectionBoxMode = true;
						// Anchors the box at the press point; later calls to setSelectionBox pass
						// the moving opposite corner.
						_gc.setSelectionBox(viewClickLoc);
						if ((flags & InputEvent.CTRL_MASK) != 0) {
							// Multiple Selection Mode
							ctrlMode = true;
							graphComponentsInSelectionBox =
								new HashSet();
						} else { // Ordinary Selection Box
							ctrlMode = false;
						}
					}
				}
			}

			/**
			 * Without Ctrl the selection is replaced by the box contents. With Ctrl only the
			 * symmetric difference between the old and new box contents is toggled: old {A,B} and
			 * new {B,C} give {C} and {A}, so C is toggled as it enters, A is toggled back as it
			 * leaves, and B is left alone.
			 */
			private void setSelectedGraphComponents() {
				Set graphComponentsInNewSelectionBox = 
					_gc.getGraphComponentsInSelectionBox();
				if (!ctrlMode) {// Ordinary Selection Rectangle
					_graph.setSelectedGraphComponents(graphComponentsInNewSelectionBox);
				}
				else {
					// in set A but not in B:
					Set onlyInNew =
						new HashSet(graphComponentsInNewSelectionBox);
					onlyInNew.removeAll(graphComponentsInSelectionBox);

					// in set B but not in A: 
					Set onlyInOld = 
						new HashSet(graphComponentsInSelectionBox);
					onlyInOld.removeAll(graphComponentsInNewSelectionBox);

					// union: 
					Set differences = new HashSet(onlyInNew);
					differences.addAll(onlyInOld);
					_graph.xorToSelectedGraphComponents(differences);
					// The new contents become the baseline for the next drag step, so each
					// component toggles once on entering and once on leaving.
					graphComponentsInSelectionBox =
						graphComponentsInNewSelectionBox;
				}
			}

			/**
			 * Applies the final corner before clearing the box and resetting the state, so the
			 * next press starts fresh.
			 */
			public void mouseReleased(MouseEvent e) {
				if (selectionBoxMode) {
					_gc.setSelectionBox(e.getPoint());
					setSelectedGraphComponents();
					selectionBoxMode = false;
					_gc.setSelectionBox(null);
					graphComponentsInSelectionBox = null;
				}
			}

			/**
			 * The selection is recomputed on every drag step so that it follows the box as it
			 * changes.
			 */
			public void mouseDragged(MouseEvent e) {
				if (selectionBoxMode) {
					_gc.setSelectionBox(e.getPoint());
					setSelectedGraphComponents();
				}
			}

			public void mouseMoved(MouseEvent e) {
				// Do nothing
			}
		}

		private class SingleGraphComponentOperationsController extends MouseAdapter implements MouseMotionListener {
			private boolean _singleGraphComponentMode = false;
			private GraphComponent _graphComponent = null; 

			/**
			 * A left press on a component marks it as handled by the user and selects it (Ctrl
			 * toggles it instead); a second click in a row also fires a double-click event
			 * carrying the model location.
			 */
			public void mousePressed(MouseEvent e) {
				Point viewClickLoc = e.getPoint();
				GraphComponent newGraphComponent = 
					_gc.getGraphComponentInViewLocation(viewClickLoc);
				if (newGraphComponent != null) {
					int flags = e.getModifiers(); // Does this always work?
					if ((flags & InputEvent.BUTTON1_MASK) != 0) { // left mouse button
						// Call off selection box mode
						_singleGraphComponentMode = true;
						_graphComponent = newGraphComponent;
						// Cleared again on the left-button release in mouseReleased.
						_graph.setHandledByUser(_graphComponent);
						if ((flags & InputEvent.CTRL_MASK) != 0) { // With Ctrl
							// XOR the graph component from the current selected GCs
							_graph.xorToSelectedGraphComponents(_graphComponent);
						} else { // No Ctrl - select only the current graph component
							Set s = new HashSet();
							s.add(_graphComponent);
							_graph.setSelectedGraphComponents(s);
						}
						// notify the double-click listeners
						if (e.getClickCount() == 2) {
							if (_graphComponent instanceof Node) {
								NodeEvent ne = new NodeEvent(
										(Node)_graphComponent, 
										getModelLocation(viewClickLoc));
									_gcsEM.notifyNodeDoubleClicked(ne);
							} else if (_graphComponent instanceof Edge) {
								EdgeEvent ee = new EdgeEvent(
										(Edge)_graphComponent, 
									getModelLocation(viewClickLoc));
								_gcsEM.notifyEdgeDoubleClicked(ee);
							}
						}
					}
					
					// The popup trigger is checked on both press and release because, in Swing,
					// platforms differ on which of the two events reports it.
					if (e.isPopupTrigger()) {
						if (newGraphComponent instanceof Node) {
							NodeEvent ne = new NodeEvent(
								(Node)newGraphComponent, 
								getModelLocation(viewClickLoc));
							_gcsEM.notifyNodePopupMenuRequested(ne);
						} else if (newGraphComponent instanceof Edge) {
							EdgeEvent ee = new EdgeEvent(
								(Edge)newGraphComponent, 
								getModelLocation(viewClickLoc));
							_gcsEM.notifyEdgePopupMenuRequested(ee);
						}
					}
				} else {
					// Pressing on empty space ends single mode, so later drags do not move the
					// component picked last.
					_singleGraphComponentMode = false;
				}
			}
		
			public void mouseReleased(MouseEvent e) {
				if (_singleGraphComponentMode) {
					int flags = e.getModifiers(); // Does this always work?
					if ((flags & InputEvent.BUTTON1_MASK) != 0) { // left mouse button
						_graph.setHandledByUser(null);
						_singleGraphComponentMode = false;
					}
				}
				// The component is looked up again at the release point rather than reusing
				// _graphComponent.
				if (e.isPopupTrigger()) {
					Point viewClickLoc = e.getPoint();
					GraphComponent newGraphComponent = 
						_gc.getGraphComponentInViewLocation(viewClickLoc);
					if (newGraphComponent != null) {
						if (newGraphComponent instanceof Node) {
							NodeEvent ne = new NodeEvent(
								(Node)newGraphComponent, 
								getModelLocation(viewClickLoc));
							_gcsEM.notifyNodePopupMenuRequested(ne);
						} else if (newGraphComponent instanceof Edge) {
							EdgeEvent ee = new EdgeEvent(
								(Edge)newGraphComponent, 
								getModelLocation(viewClickLoc));
							_gcsEM.notifyEdgePopupMenuRequested(ee);
						}
					}
				}
			}
			
			public void mouseDragged(MouseEvent e) {
				if (_singleGraphComponentMode) {
					int flags = e.getModifiers(); // Does this always work?
					if ((flags & InputEvent.BUTTON1_MASK) != 0) { // left mouse button
						// User is trying to move a graph component
						Point modelDragLoc = getModelLocation(e.getPoint());
						if (_graphComponent instanceof Node) {
							_graph.setNodeLocation(
								(Node)_graphComponent, modelDragLoc);
							NodeEvent ne = new NodeEvent(
								(Node)_graphComponent, modelDragLoc);
							_gcsEM.notifyNodeDragged(ne);
						} else if (_graphComponent instanceof Edge) {
							_graph.setEdgeLocation(
								(Edge)_graphComponent, modelDragLoc);
							EdgeEvent ee = new EdgeEvent(
								(Edge)_graphComponent, modelDragLoc);
							_gcsEM.notifyEdgeDragged(ee);
						}
					}
				}
			}
			
			public void mouseMoved(MouseEvent e) {
				// Do nothing
			}

			private Point getModelLocation(Point viewLoc) {
				// Works on a copy, so the event's own point is left unchanged.
				Point modelLoc = new Point(viewLoc);
				modelLoc.translate(-xMargins, -yMargins);
				return modelLoc;
			}
		}

		private class GraphComponentsEnterExitController implements MouseMotionListener {
			/**
			 * The component the pointer was over at the previous motion event, or null for empty
			 * canvas.
			 */
			private GraphComponent _cursorOnGraphComponent = null;
			
			public void mouseDragged(MouseEvent e) {
				checkEnterExit(e.getPoint());
			}
		
			public void mouseMoved(MouseEvent e) {
				checkEnterExit(e.getPoint());
			}
		
			/**
			 * Moving straight from A to B fires an exit for A and then an enter for B; A to empty
			 * fires only the exit, empty to A only the enter, and staying on A fires nothing.
			 */
			private void checkEnterExit(Point viewMouseLoc) {
				GraphComponent newGraphComponent =
					_gc.getGraphComponentInViewLocation(viewMouseLoc);
				if ((newGraphComponent == null && _cursorOnGraphComponent != null) ||
					(newGraphComponent != null && _cursorOnGraphComponent != null &&
					 newGraphComponent != _cursorOnGraphComponent)) { // exited
					if (_cursorOnGraphComponent instanceof Node) {
						NodeEvent ne = new NodeEvent(
							(Node)_cursorOnGraphComponent, 
							getModelLocation(viewMouseLoc));
						_gcsEM.notifyNodeExited(ne);
					} else if (_cursorOnGraphComponent instanceof Edge) {
						EdgeEvent ee = new EdgeEvent(
							(Edge)_cursorOnGraphComponent, 
							getModelLocation(viewMouseLoc));
						_gcsEM.notifyEdgeExited(ee);
					}
				}
				if (newGraphComponent != null &&
					newGraphComponent != _cursorOnGraphComponent) { // entered
					if (newGraphComponent instanceof Node) {
						NodeEvent ne = new NodeEvent(
							(Node)newGraphComponent, getModelLocation(viewMouseLoc));
						_gcsEM.notifyNodeEntered(ne);
					} else if (newGraphComponent instanceof Edge) {
						EdgeEvent ee = new EdgeEvent(
							(Edge)newGraphComponent, getModelLocation(viewMouseLoc));
						_gcsEM.notifyEdgeEntered(ee);
					}
				}
				// Updated on every motion event, including drags, so the next check compares
				// against the latest position.
				_cursorOnGraphComponent = newGraphComponent;
			}
			
			private Point getModelLocation(Point viewLoc) {
				Point modelLoc = new Point(viewLoc);
				modelLoc.translate(-xMargins, -yMargins);
				return modelLoc;
			}
		}
	} // end of class controller

	/**
	 * Keeps the node and edge listeners:<BR> adds and removes node listeners,<BR>
	 * adds and removes edge listeners,<BR> notifies all node listeners and all edge listeners.<BR>
	 */
	private class GraphComponentsEventsManager {
		
		/**
		 * Listeners are notified in the order they were added; addElement does not reject
		 * duplicates, and removeElement removes only the first match.
		 */
		Vector /* of NodeListener */_nodeListeners = new Vector();
		Vector /* of EdgeListener */_edgeListeners = new Vector();

		public GraphComponentsEventsManager() {
			super();
		}

		/**
		 * add a node listener to the listeners vector
		 */
		public void addNodeListener(NodeListener nl) {
			// Null listeners are ignored both here and in the three methods below.
			if (nl != null)
				_nodeListeners.addElement(nl);
		}

		/**
		 * remove a node listener from the listeners vector (if exists)
		 */
		public void removeNodeListener(NodeListener nl) {
			if (nl != null)
				_nodeListeners.removeElement(nl);
		}

		/**
		 * add a edge listener to the listeners vector
		 */
		public void addEdgeListener(EdgeListener el) {
			if (el != null)
				_edgeListeners.addElement(el);
		}

		/**
		 * remove a edge listener from the listeners vector
		 */
		public void removeEdgeListener(EdgeListener el) {
			if (el != null)
				_edgeListeners.removeElement(el);
		}

		/**
		 * Each notify method walks the Vector with an Enumeration and calls the same callback on
		 * every listener; the isEmpty check returns before any enumeration is created.
		 */
		void notifyNodeEntered(NodeEvent ne) {
			if (_nodeListeners.isEmpty())
				return;
			Enumeration en = _nodeListeners.elements();
			while (en.hasMoreElements()) {
				NodeListener nl = (NodeListener) en.nextElement();
				nl.nodeEntered(ne);
			}
		}

		void notifyNodeExited(NodeEvent ne) {
			if (_nodeListeners.isEmpty())
				return;
			Enumeration en = _nodeListeners.elements();
			while (en.hasMoreElements()) {
				NodeListener nl = (NodeListener) en.nextElement();
				nl.nodeExited(ne);
			}
		}

		void notifyNodeDragged(NodeEvent ne) {
			if (_nodeListeners.isEmpty())
				return;
			Enumeration en = _nodeListeners.elements();
			while (en.hasMoreElements()) {
				NodeListener nl = (NodeListener) en.nextElement();
				nl.nodeDragged(ne);
			}
		}

		void notifyNodeDoubleClicked(NodeEvent ne) {
			if (_nodeListeners.isEmpty())
				return;
			Enumeration en = _nodeListeners.elements();
			while (en.hasMoreElements()) {
				NodeListener nl = (NodeListener) en.nextElement();
				nl.nodeDoubleClicked(ne);
			}
		}

		/**
		 * Reached from both press and release popup triggers, so listeners may receive one or two
		 * requests per gesture depending on the platform.
		 */
		void notifyNodePopupMenuRequested(NodeEvent ne) {
			if (_nodeListeners.isEmpty())
				return;
			Enumeration en = _nodeListeners.elements();
			while (en.hasMoreElements()) {
				NodeListener nl = (NodeListener) en.nextElement();
				nl.nodePopupMenuRequested(ne);
			}
		}

		void notifyEdgeEntered(EdgeEvent ee) {
			if (_edgeListeners.isEmpty())
				return;
			Enumeration en = _edgeListeners.elements();
			while (en.hasMoreElements()) {
				EdgeListener nl = (EdgeListener) en.nextElement();
				nl.edgeEntered(ee);
			}
		}

		void notifyEdgeExited(EdgeEvent ee) {
			if (_edgeListeners.isEmpty())
				return;
			Enumeration en = _edgeListeners.elements();
			while (en.hasMoreElements()) {
				EdgeListener nl = (EdgeListener) en.nextElement();
				nl.edgeExited(ee);
			}
		}

		void notifyEdgeDragged(EdgeEvent ee) {
			if (_edgeListeners.isEmpty())
				return;
			Enumeration en = _edgeListeners.elements();
			while (en.hasMoreElements()) {
				EdgeListener nl = (EdgeListener) en.nextElement();
				nl.edgeDragged(ee);
			}
		}

		void notifyEdgeDoubleClicked(EdgeEvent ee) {
			if (_edgeListeners.isEmpty())
				return;
			Enumeration en = _edgeListeners.elements();
			while (en.hasMoreElements()) {
				EdgeListener nl = (EdgeListener) en.nextElement();
				nl.edgeDoubleClicked(ee);
			}
		}

		/**
		 * Edge listeners are kept separately from node listeners, so a listener registered for one
		 * kind receives no events of the other.
		 */
		void notifyEdgePopupMenuRequested(EdgeEvent ee) {
			if (_edgeListeners.isEmpty())
				return;
			Enumeration en = _edgeListeners.elements();
			while (en.hasMoreElements()) {
				EdgeListener nl = (EdgeListener) en.nextElement();
				nl.edgePopupMenuRequested(ee);
			}
		}

	} // End of InnerClass Comp

	/**
	 * Only the two popup callbacks do anything; the remaining methods have empty bodies that
	 * satisfy the NodeListener and EdgeListener interfaces.
	 */
	private class MyPanelController implements NodeListener, EdgeListener {
		private GraphPanel _panel;
		public MyPanelController(GraphPanel p) {
			_panel = p;
		}

		public void nodeDoubleClicked(NodeEvent e) {

		}

		public void nodePopupMenuRequested(NodeEvent e) {
			// Takes the node from the event and opens this panel's node menu at the node's view
			// location.
			Node n = e.getSource();
			_panel.popupNodeMenu(n);
		}

		public void nodeDragged(NodeEvent e) {

		}
		

		public void nodeEntered(NodeEvent e) {

		}

		public void nodeExited(NodeEvent e) {

		}

		public void edgeDoubleClicked(EdgeEvent e) {

		}

		public void edgePopupMenuRequested(EdgeEvent e) {
			// Takes the edge from the event and opens the edge menu at the edge's view location.
			Edge ed = e.getSource();
			_panel.popupEdgeMenu(ed);
		}

		public void edgeExited(EdgeEvent e) {

		}

		public void edgeEntered(EdgeEvent e) {

		}

		public void edgeDragged(EdgeEvent e) {

		}


		/**
		 * Empty body that satisfies the NodeListener interface.
		 */
		public void nodeReleased(NodeEvent ne) {

		}

	}

	private class MyMouseListener implements MouseListener {
		
		public void mouseClicked(MouseEvent arg0) {

			// Only a right-button click on empty canvas opens the canvas menu; a click on a node
			// or edge is left to the controller's popup path.
			if (arg0.getButton() == MouseEvent.BUTTON3) {
				if (_graphView.getGraphComponentInViewLocation(arg0.getPoint())
						== null) {
						popupCanvasMenu(arg0.getPoint());
				}
			}
			System.out.println(arg0.getPoint());
		}

		public void mouseEntered(MouseEvent arg0) {

		}

		public void mouseExited(MouseEvent arg0) {

		}

		public void mousePressed(MouseEvent arg0) {
		}

		public void mouseReleased(MouseEvent arg0) {
		}

	}
	
	// 	 ==========================================================================
	private void createToolBar() {
		// The bar is fixed in place, and its one toggle button starts the layout thread on _graph
		// when selected and stops it when deselected.
		_toolBar = new JToolBar();
		_toolBar.setFloatable(false);

		// add buttons to the toolbar ...
		JToggleButton autoLayout = (JToggleButton) _toolBar.add(new
				JToggleButton(new ImageIcon(this.getClass().getResource(imageDir +
				"StartAutoLayout24.gif"))));
		// The tooltip always describes the action the next click will take, and the listener below
		// flips it on every change.
		autoLayout.setToolTipText("Start Automatic Layout");
		autoLayout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton btn = (JToggleButton)e.getSource();
				boolean autoLayout = btn.isSelected();
				if (autoLayout) {
					btn.setToolTipText("Stop Automatic Layout");
					// Passes this panel into the layout thread together with the graph.
					_graphLayoutManager.startLayoutThread(_graph, null, GraphPanel.this);
				} else {
					btn.setToolTipText("Start Automatic Layout");
					_graphLayoutManager.stopLayoutThread(_graph);
				}
				// Repaints so that the button and canvas reflect the new state at once.
				repaint();				
			}
		});
		
	}
	// 	 ==========================================================================
	public void showToolBar(boolean show) {
		// Hiding removes the bar but keeps it for reuse; showing creates it lazily. The flag is
		// stored so that a later initPanel honours it.
		if (!show) {
			if (_toolBar != null) {
				remove(_toolBar);
			}
		} else {
			if (_toolBar == null) {
				createToolBar();
			}
			add(_toolBar, BorderLayout.NORTH);
		}
		_showToolBar = show;
	}

	public Graph getGraphView() {
		// Returns the model graph, the same object as getGraph; the canvas itself comes from
		// getGraphCanvas.
		return _graph;
	}
	// 	 ==========================================================================
	public void setPerformInitialSpread(boolean initialSpread) {
		// Must be called before initPanel, because setGraph is the only place that reads this
		// flag.
		_performInitialSpread = initialSpread;
	}
	// 	 ==========================================================================
	public boolean saveImageToFile(String inFileName, int jpgQuality, int format) {
		// Delegates to the canvas, so initPanel must have run.
		return _graphView.saveImageToFile(inFileName, jpgQuality, format);
	}
	// 	 ==========================================================================
	public void addExtrenalBtnToToolbar(JButton inBtn) {
		// Creates the bar if needed but does not attach it; the button appears only once
		// showToolBar(true) or initPanel with the toolbar flag set adds the bar to the panel.
		if (_toolBar == null) {
			createToolBar();
		}
		_toolBar.add(inBtn);
	}
}
