package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.biology.Association;
import edu.mitetix.compbio.med.biology.PathwayNode;
import edu.mitetix.compbio.med.biology.Regulation;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.med.graph.GraphEvent;
import edu.mitetix.compbio.med.graph.GraphLayoutListener;
import edu.mitetix.compbio.med.graph.GraphSelectionListener;
import edu.mitetix.compbio.med.graph.GraphTopologyListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * <code>AppSatelliteView</code> is a satellite view to a graph.
 */
public class AppSatelliteView extends JPanel implements GraphTopologyListener, GraphLayoutListener,
		GraphSelectionListener, ChangeListener {

	//----- Fields -----//
	private Application _applic = null;

	private Graph _graphModel=null;
	private GraphColorsController _graphColorsController=null;

	private static final Color bgColor = Color.white;
	private static final Color edgeColor = new Color(0.0f, 0.5f, 0.8f);
	private static final Color nodeColor = new Color(0.2F, 0f, 0.5f);

	//~~~~~ Internal parameters to fit the graph inside the component's boundaries ~~~~~//
	private static final int MARGINS_SIZE = 10;

	private int xTopLeft = 0;
	private int yTopLeft = 0;

	/**
	 * Model units per view pixel. These start at MARGINS_SIZE until the first paint sets real
	 * values.
	 */
	private double xDivider = MARGINS_SIZE;
	private double yDivider = MARGINS_SIZE;
	//~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ ~~~~~ //


	//----- Ctor -----//
	/**
	 * Creates this satellite view.
	 */
	public AppSatelliteView(Application applic) {
		this._applic = applic;
		setBackground(bgColor);
		// toolTipsFlag starts false, so this call takes effect and registers the view for
		// tooltips.
		activateToolTips(true);
		setMinimumSize(new Dimension(50, 50));
	}


	//----- Other methods -----//
	public void setPathway(Model pathway) {

		// Release old model.
		if (_graphModel != null) {
			// Unregister from the old graph and colour controller before replacing them, so they
			// stop triggering repaints of this view.
			_graphModel.removeGraphListener(this);
		}

		if (_graphColorsController != null) {
			_graphColorsController.removeChangeListener(this);
		}

		if (pathway == null) {
			_graphModel=null;
			_graphColorsController=null;
		} else {
			_graphModel = pathway.getGraphModel();
			_graphColorsController = _applic.getViewManager().getGraphColorsController(pathway.getID());

			_graphModel.addGraphListener(this);
			_graphColorsController.addChangeListener(this);
		}

		repaint();
	}

	private boolean toolTipsFlag;

	public void activateToolTips(boolean flag) {
		if (toolTipsFlag != flag) {
			toolTipsFlag = flag;
			// A non-null text, even "", registers the component with Swing's tooltip manager so
			// getToolTipText(MouseEvent) is consulted. Null unregisters it.
			setToolTipText(flag ? "" : null);
		}
	}

	// =============================================================
	//           [Overriden] Component methods
	// =============================================================

	/**
	 * @see java.awt.Component#getMinimumSize()
	 */
	public Dimension getMinimumSize() {
		// Always reports 0x0; the size passed to setMinimumSize in the constructor is not what
		// this returns.
		return new Dimension(0, 0);
	}

	/**
	 * Get tooltip text for mouse event. This method is called by Swing when user stops the
	 * mouse at some location.
	 *
	 * @param	e	mouse event that initiate the call.
	 */
	public String getToolTipText(MouseEvent e) {
		Point mouseLocation = e.getPoint();
		// Hit testing uses the scale from the last paint. Before any paint, the initial dividers
		// apply.
		Node n = getNodeInViewLocation(mouseLocation); // Get component in this location.

		String toolTip = null;

		// User data that is null or not one of the three handled types throws instead of yielding
		// no tooltip.
		if (n != null) {
			Object userData = n.getUserData();

			if (userData instanceof PathwayNode)
				toolTip = ((PathwayNode) userData).getSymbol();
			else if(userData instanceof Regulation)
				toolTip = "Regulation";
			else if(userData instanceof Association)
				toolTip = "Association";
			else
				throw new IllegalStateException("Illegal user data.");
		}

		return toolTip;
	}

	/**
	 * @see javax.swing.JComponent#paintComponent(Graphics)
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Nothing to draw without a graph model.
		if (_graphModel == null) {
			return;
		}

		Rectangle graphArea = _graphModel.getGraphNetArea();

		// Adjust view area to graph area.
		Dimension mine = getSize();

		int width = mine.width - (MARGINS_SIZE * 2);
		// Clamp so a view smaller than both margins still gives a positive divisor. Example: 15 px
		// wide gives 15 - 20 = -5, which becomes 1.
		if (width <= 0) width = 1;

		int height = mine.height - (MARGINS_SIZE * 2);
		if (height <= 0) height = 1;

		// Scale and origin are recomputed on every paint, so they track resizes and graph area
		// changes.
		xTopLeft = graphArea.x;
		yTopLeft = graphArea.y;

		// Example: graph area 1000 wide and view 220 wide give width 200 and divider 5.0. Model x
		// = area.x + 500 then maps to 500 / 5 + 10 = 110.
		xDivider = (double) graphArea.width / width;
		yDivider = (double) graphArea.height / height;

		// Draw graph.
		drawEdges(g);
		drawNodes(g);
	}

	private void drawNodes(Graphics g) {
		Color nbc, nfc;

		Collection nodes = _graphModel.getNodes();

		for (Iterator i = nodes.iterator(); i.hasNext();) {
			Node n = (Node) i.next();
			Point p = getViewLocation(n.getLocation());

			if (_graphColorsController != null) {
				nbc = _graphColorsController.getBgColor(n);
				nfc = _graphColorsController.getFgColor(n);
			}
			else {
				nbc = nodeColor;
				nfc = nodeColor;
			}

			g.setColor(nbc);
			// A 5x5 square spanning x-2..x+2 and y-2..y+2 around the node's view point.
			g.fillRect(p.x-2, p.y-2, 5, 5);
			g.setColor(nfc);
			g.drawRect(p.x-2, p.y-2, 5, 5);
		}
	}

	private void drawEdges(Graphics g) {
		Iterator i = _graphModel.getEdges().iterator();
		while (i.hasNext()) {
			Edge e = (Edge) i.next();
			// Each edge is drawn as two segments, from its first component to its own location and
			// on to its second component.
			Point loc1 = getViewLocation(e.getFirstGraphComponent().getLocation());
			Point loc2 = getViewLocation(e.getLocation());
			Point loc3 = getViewLocation(e.getSecondGraphComponent().getLocation());

			Color ec;
			if (_graphColorsController != null)
				ec = _graphColorsController.getFgColor(e);
			else
				ec = edgeColor;

			g.setColor(ec);
			g.drawLine(loc1.x, loc1.y, loc2.x, loc2.y);
			g.drawLine(loc2.x, loc2.y, loc3.x, loc3.y);

		}
	}


	/**
	 * Changes a location of a point from the model's coordinates to this component's coordinates.
	 * @param pointModelLoc The location of the point to convert.
	 * @return A new point in this component's view coordinates.
	 */
	public Point getViewLocation(Point pointModelLoc) {
		Point rv = new Point(pointModelLoc);
		// view = (model - topLeft) / divider + margin. The int cast truncates toward zero.
		rv.x = (int) ((rv.x -xTopLeft) / xDivider) + MARGINS_SIZE;
		rv.y = (int) ((rv.y -yTopLeft) / yDivider) + MARGINS_SIZE;
		return rv;
	}

	/**
	 * Finds the node nearest to a location in this component's coordinates.
	 * In case no node lies within 5 pixels of the location, null will be returned.
	 * @param pointViewLoc The location in this component's coordinates.
	 * @return The nearest node, or null.
	 */
	public Node getNodeInViewLocation(Point pointViewLoc) {
		if (_graphModel == null) {
			return null;
		}

		// Find (any) node near this location.
		Node node = null;
		// Scans every node. The comparison is strict, so on a tie the node found first is kept.
		double distance = Double.MAX_VALUE; // Infinity.

		for (Iterator i = _graphModel.getNodes().iterator(); i.hasNext();) {
			Node tempNode = (Node) i.next();
			Point tempViewLoc = getViewLocation(tempNode.getLocation());
			double tempDistance = tempViewLoc.distance(pointViewLoc);

			if (tempDistance < distance) {
				node = tempNode;
				distance = tempDistance;
			}
		}

		// Handle success in finding a suitable node.
		if (node != null && distance <= 5) {
		 	return node;
		}
		else {
			return null;
		}
	}


	// =============================================================
	//           GraphTopologyListener methods
	// =============================================================

    public void graphChanged(GraphEvent e) {
        repaint();
    }

    public void graphNodeAdded(GraphEvent e) {
        repaint();
    }

    public void graphNodeRemoved(GraphEvent e) {
        repaint();
    }

    public void graphEdgeAdded(GraphEvent e) {
        repaint();
    }

    public void graphEdgeRemoved(GraphEvent e) {
        repaint();
    }


	// =============================================================
	//           GraphLayoutListener methods
	// =============================================================

	public void graphNodeMoved(GraphEvent e) {
		repaint();
	}

	public void graphEdgeMoved(GraphEvent e) {
		repaint();
	}
	public void graphNodeLocationLocked(GraphEvent e) {
		repaint();
	}

	public void graphNodeLocationUnlocked(GraphEvent e) {
		repaint();
	}

	public void graphDimensionChanged(GraphEvent e) {
		repaint();
	}




	// =============================================================
	//        GraphSelectionListener  methods
	// =============================================================

    public void graphNodeSelected(GraphEvent e) {
        repaint();
    }

    public void graphNodeUnselected(GraphEvent e) {
        repaint();
    }

    public void graphEdgeSelected(GraphEvent e) {
        repaint();
    }

    public void graphEdgeUnselected(GraphEvent e) {
        repaint();
    }

    public void graphEdgeFirstGCChanged(GraphEvent e) {
        repaint();
    }

    public void graphEdgeSecondGCChanged(GraphEvent e) {
        repaint();
    }

    // =============================================================
    //        ChangeListener  methods
    // =============================================================
	public void changeOccurred(ChangeEvent e) {
		repaint();
	}
}
