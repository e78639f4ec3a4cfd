package edu.mitetix.compbio.med.graph;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import edu.mitetix.compbio.gui.display.DisplayPanel;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.PSGraphics2D;

/**
 * The graph canvas is the basic class that is being used for drawing graphs.
 * It draws the graph according to the node and edge painters that are being
 * registered to it. Therefore it is possible to have several graph canvases for
 * one graph.
 * 
 * @see Graph
 * @see DisplayPanel
 */
public class GraphCanvas extends DisplayPanel implements GraphTopologyListener,
		GraphLayoutListener, GraphSelectionListener, ChangeListener, Scrollable {

	// background color of the graph canvas
	private final static Color bgColor = Color.white;

	/**
	 * Color of the selection box outline; the box is drawn last, so it sits above nodes and edges.
	 */
	private final static Color selectionBoxColor = Color.darkGray;

	/** _graphModel = The Graph that the Graph canvas draws */
	private Graph _graphModel;

	private NodePainter _nodePainter = null;

	private EdgePainter _edgePainter = null;

	/**
	 * View coordinates are model coordinates plus these margins. They are not final:
	 * savePNGExternal sets both to 20 while it draws, and restores them afterwards.
	 */
	private int X_MARGINS = 100;

	private int Y_MARGINS = 50;

	private boolean toolTipsFlag = false;

	private boolean selectionBoxOn = false;

	private Point sbFirstCorner;

	private Point sbSecondCorner;

	boolean dirty = false; // Off-screen image flag

	protected Image offscreen; // Off-screen image used for double-buffering

	protected Dimension offscreensize; // Off-screen image's size

	protected Graphics offgraphics; // Graphics of the off-screen image

	/**
	 * Zoom factor used by getPreferredSize; setPrintScale keeps it equal to printScale.
	 */
	protected double scale;

	protected double inc;

	final double MIN_SCALE = 0.2;

	protected int printScale = 1;

	/**
	 * Create a new GraphCanvas to display gm
	 * 
	 * @param gm
	 *            The graph to be displayed
	 */
	public GraphCanvas(Graph gm) {
		// Must be set before the painter setters, which hand _graphModel to each painter.
		_graphModel = gm;
		// Passing null installs the simple painters, so neither painter field is null after
		// construction.
		setNodePainter(null);
		setEdgePainter(null);

		setBackground(bgColor);
		setOpaque(true);
		activateToolTips(true);
		// The canvas registers for model events; each handler below repaints or revalidates.
		_graphModel.addGraphListener(this);

		scale = printScale;
		inc = 0.05;
	}

	/**
	 * Sets both the scale handed to the painters and the zoom used for the preferred size, so a
	 * value of 3 triples the drawing and the reported size.
	 */
	public void setPrintScale(int scale) {
		printScale = scale;
		this.scale = scale;
	}

	/**
	 * Set the node painter to be used to draw the graph on the canvas.
	 * Switching node painters to null will switch the node painter to the
	 * SimpleNodePainter.
	 * 
	 * @param np
	 *            The NodePainter to be used by the GraphCanvas
	 */
	public void setNodePainter(NodePainter np) {
		// Detach from the old painter first, so a replaced painter no longer triggers repaints of
		// this canvas.
		if (_nodePainter != null) {
			_nodePainter.removeChangeListener(this);
		}
		if (np == null) {
			_nodePainter = new SimpleNodePainter();
		} else {
			_nodePainter = np;
		}
		_nodePainter.setGraph(_graphModel);
		_nodePainter.addChangeListener(this);
		repaint();
	}

	/**
	 * Set the edge painter to be used to draw the graph on the canvas. Switching
	 * edge painters to null will switch the edge painter to the
	 * SimpleEdgePainter.
	 * 
	 * @param ep
	 *            The EdgePainter to be used by the GraphCanvas
	 */
	public void setEdgePainter(EdgePainter ep) {
		if (_edgePainter != null) {
			_edgePainter.removeChangeListener(this);
		}
		if (ep == null) {
			_edgePainter = new SimpleEdgePainter();
		} else {
			_edgePainter = ep;
		}
		_edgePainter.setGraph(_graphModel);
		_edgePainter.addChangeListener(this);
		repaint();
	}

	/**
	 * Corners are view coordinates. The first non-null point anchors both corners, and later
	 * points move only the second. Null hides the box but keeps the old corners.
	 */
	public void setSelectionBox(Point newViewLocation) {
		if (newViewLocation == null) {	// remove Selection Box !!
			selectionBoxOn = false;
		} else if (selectionBoxOn) {
			sbSecondCorner = newViewLocation;
		} else {
			selectionBoxOn = true;
			sbSecondCorner = newViewLocation;
			sbFirstCorner = newViewLocation;
		}
	}

	/**
	 * Returns null, not an empty set, when no box is shown. Nodes and edges are both tested by
	 * their model location.
	 */
	public Set getGraphComponentsInSelectionBox() {
		if (!selectionBoxOn) {
			return null;
		}
		Set sbGraphComponents = new HashSet();
		// Normalizes the box for any drag direction and shifts it into model coordinates. Example:
		// corners (150,80) and (120,200) with default margins give x=20, y=30, width 30, height
		// 120. Rectangle.contains excludes the right and bottom borders, so a zero-width or
		// zero-height box selects nothing.
		Rectangle modelSelectionBox = new Rectangle(Math.min(sbFirstCorner.x, sbSecondCorner.x)
				- X_MARGINS, Math.min(sbFirstCorner.y, sbSecondCorner.y) - Y_MARGINS, Math
				.abs(sbSecondCorner.x - sbFirstCorner.x), Math.abs(sbSecondCorner.y - sbFirstCorner.y));

		Set graphComponents = _graphModel.getGraphComponents();
		Iterator i = graphComponents.iterator();
		while (i.hasNext()) {
			GraphComponent gc = (GraphComponent) i.next();
			if (modelSelectionBox.contains(gc.getLocation())) {
				sbGraphComponents.add(gc);
			}
		}
		return sbGraphComponents;
	}

	public int getXMargins() {
		return X_MARGINS;
	}

	public int getYMargins() {
		return Y_MARGINS;
	}

	/**
	 * Turn tool tips on or off on the graph canvas
	 * 
	 * @param flag
	 *            Tool tips status to be set to true or false
	 */
	public void activateToolTips(boolean flag) {
		if (toolTipsFlag != flag) {
			toolTipsFlag = flag;
			// Swing shows tool tips only for components with non-null text. The empty string turns
			// them on, and getToolTipText(MouseEvent) supplies the real text for each point.
			String ttt = (flag) ? "" : null;
			setToolTipText(ttt);
		}
	}

	public String getToolTipText(MouseEvent e) {
		String toolTip = null;
		Point mouseLocation = e.getPoint();
		// A node under the mouse wins over an edge; a null result shows no tip.
		GraphComponent gc = getGraphComponentInViewLocation(mouseLocation);
		if (gc != null) {
			if (gc instanceof Node) {
				toolTip = _nodePainter.getToolTipText((Node) gc, mouseLocation);
			} else if (gc instanceof Edge) {
				toolTip = _edgePainter.getToolTipText((Edge) gc, mouseLocation);
			}
		}

		return toolTip;
	}

	/**
	 * Get the preferred size of the graph panel.
	 * 
	 * @return The preferred size of the graph panel.
	 */
	public Dimension getPreferredSize() {
		Dimension temp = _graphModel.getGraphDimension();
		// Margins are added on both sides before scaling, and the int fields truncate the product.
		// Example: a 400x300 graph at scale 3 gives 1800x1200.
		Dimension d = new Dimension(temp.width + 2 * X_MARGINS, temp.height + 2 * Y_MARGINS);

		d.width *= scale;
		d.height *= scale;

		return d;
	}

	/**
	 * Paint the graph on the graphics g.
	 * 
	 * @param g
	 *            The graphics on which to paint the graph.
	 */
	public void paintComponent(Graphics g) {
		// On screen, painting uses the current print scale, normally 1.
		paintComponent(g, printScale);
	}

	/**
	 * Paint the graph on the graphics g.
	 * 
	 * @param g
	 *            The graphics on which to paint the graph.
	 */
	public void paintComponent(Graphics g, int scale) {
		super.paintComponent(g);

		boolean refresh = false;
	    Dimension d = getSize();
		// Create the off-screen image if it doesn't exist or
		// its size has changed
		if ((offscreen == null) || (d.width != offscreensize.width) || (d.height != offscreensize.height)) {
			// The buffer is allocated at scale times the component size, but g draws it unscaled
			// at the origin.
			offscreen = createImage(scale * d.width, scale * d.height);
			offscreensize = new Dimension(d.width * scale, d.height * scale);
			refresh = true;
		}
		if (refresh) {
			// Release the old buffer's Graphics before replacing it.
			if (offgraphics != null) {
				offgraphics.dispose();
			}
			offgraphics = offscreen.getGraphics();
			offgraphics.setFont(getFont());
		}
		// The buffer is reused between paints, so it is cleared completely each time.
		offgraphics.setColor(this.getBackground());
		offgraphics.fillRect(0, 0, scale * d.width, scale * d.height);
		// Nodes are drawn both before and after the edges; the second pass puts the nodes over the
		// edge ends. The PNG exports repeat this order.
		drawNodes(offgraphics, scale);
		drawEdges(offgraphics, scale);
		drawNodes(offgraphics, scale);
		// Painted last so the selection box stays on top.
		drawSelectionBox(offgraphics, scale);

		g.drawImage(offscreen, 0, 0, null); // Draw the off-screen image
	}

	private void drawSelectionBox(Graphics g, int scale) {
		if (!selectionBoxOn)
			return;
		g.setColor(selectionBoxColor);
		// Box corners are view coordinates, so only the scale applies, not the margins.
		g.drawRect(
			scale * Math.min(sbFirstCorner.x, sbSecondCorner.x),
			scale * Math.min(sbFirstCorner.y, sbSecondCorner.y),
			scale * Math.abs(sbSecondCorner.x - sbFirstCorner.x),
			scale * Math.abs(sbSecondCorner.y - sbFirstCorner.y));
	}

	/**
	 * Draw all the nodes of the graph on the graphics g. The drawing position of
	 * the node is taken directly from the _graphModel. The margins parameters
	 * moves the location of the drawing and does not represent actuall margins.
	 * 
	 * @param g
	 *            The graphics on which to draw the nodes.
	 */
	public void drawNodes(Graphics g, int scale) {
		drawNodes(g, _graphModel.getNodes(), scale);
	}

	/**
	 * Draw all the given nodes of the graph on the graphics g. The drawing
	 * position of the node is taken directly from the _graphModel. The margins
	 * parameters moves the location of the drawing and does not represent actuall
	 * margins.
	 * 
	 * @param g
	 *            The graphics on which to draw the nodes.
	 * @param nodes
	 *            The nodes to be drawn.
	 */
	private void drawNodes(Graphics g, Collection nodes, int scale) {
		// The painter gets the Graphics and margins only here, because paintNode receives no
		// Graphics. initDrawCycle must therefore run before any paintNode.
		_nodePainter.initDrawCycle(g, X_MARGINS, Y_MARGINS);
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Node n = (Node) iter.next();
			_nodePainter.paintNode(n, null, scale);
		}
	}

	private void drawNode(Graphics g, Node n, int scale) {
		_nodePainter.initDrawCycle(g, X_MARGINS, Y_MARGINS);
		_nodePainter.paintNode(n, null, scale);
	}

	/**
	 * Draw all the edges of the graph on the graphics g.
	 * 
	 * @param g
	 *            The graphics on which to draw the edges.
	 */
	private void drawEdges(Graphics g, int scale) {
		_edgePainter.initDrawCycle(g, X_MARGINS, Y_MARGINS);
		Set edges = _graphModel.getEdges();
		Iterator iter = edges.iterator();
		while (iter.hasNext()) {
			Point loc1, loc2;
			Edge e = (Edge) iter.next();
			// Each end's connection point comes from the painter for that end's type, so an edge
			// can attach to another edge.
			loc1 = calcConnectionPoint(e, e.getFirstGraphComponent());
			loc2 = calcConnectionPoint(e, e.getSecondGraphComponent());
			_edgePainter.paintEdge(e, loc1, loc2, scale);
		}
	}

	/**
	 * Calculate the point at which the edge e connects to the graph component gc,
	 * as given by the node or edge painter.
	 * 
	 * @param e
	 *            The edge being connected
	 * @param gc
	 *            The graph component the edge connects to
	 * @return the connection point
	 */
	public Point calcConnectionPoint(Edge e, GraphComponent gc) {
		// A component that is neither Node nor Edge falls back to a copy of its location. A null
		// gc reaches that fallback and throws NullPointerException.
		if (gc instanceof Node) {
			return _nodePainter.getConnectionPoint(e, (Node) gc);
		} else if (gc instanceof Edge) {
			return _edgePainter.getConnectionPoint(e, (Edge) gc);
		}
		return new Point(gc.getLocation());
	}

	/**
	 * Get the in view (dependendent on the margins) location of the given node.
	 * 
	 * @param n
	 *            The node for which to calculate the in view location.
	 * @return the in the view location of the node
	 */
	public Point getNodeViewLocation(Node n) {
		Point rv = new Point(n.getLocation());
		// Example: model (10,5) with default margins gives view (110,55).
		rv.translate(X_MARGINS, Y_MARGINS);
		return rv;
	}

	/**
	 * Get the in view (dependendent on the margins) location of the given edge.
	 * 
	 * @param e
	 *            The edge for which to calculate the in view location.
	 * @return the in the view location of the edge
	 */
	public Point getEdgeViewLocation(Edge e) {
		Point rv = new Point(e.getLocation());
		rv.translate(X_MARGINS, Y_MARGINS);
		return rv;
	}

	/**
	 * Get the node that is drawn on the in veiw location pointViewLoc.
	 * 
	 * @param pointViewLoc
	 *            View coordinates of the point for which the user wants to find
	 *            the node in it
	 * @return The node that pointViewLoc is in, or null of pointViewLoc is not in
	 *         any node.
	 */
	public Node getNodeInViewLocation(Point pointViewLoc) {
		if (_nodePainter == null) {
			return null;
		}
		Point pointModelLoc = new Point(pointViewLoc);
		pointModelLoc.translate(-X_MARGINS, -Y_MARGINS);
		Node temp;
		Iterator i = _graphModel.getNodes().iterator();
		Node inViewNode = null;
		// All nodes are scanned. When nodes overlap, the last match in the set's iteration order
		// is returned.
		while (i.hasNext()) {
			temp = (Node) i.next();
			if (_nodePainter.contains(temp, pointViewLoc)) {
				inViewNode = temp;
			}
		}
		return inViewNode;
	}

	/**
	 * Get the edge that is drawn on the in veiw location pointViewLoc.
	 * 
	 * @param pointViewLoc
	 *            View coordinates of the point for which the user wants to find
	 *            the edge in it
	 * @return The edge that pointViewLoc is in, or null of pointViewLoc is not in
	 *         any edge.
	 */
	public Edge getEdgeInViewLocation(Point pointViewLoc) {
		if (_edgePainter == null) {
			return null;
		}
		Point pointModelLoc = new Point(pointViewLoc);
		pointModelLoc.translate(-X_MARGINS, -Y_MARGINS);
		Edge temp;

		// Compute the closest edges to the mouse in view location
		// and of the closest edges, take the first that is
		// in the view location of the mouse

		Set closestEdges = new HashSet();
		// Starts above any real distance, so the first edge always becomes the closest.
		double distance = Double.MAX_VALUE;
		double tempDistance;
		Point tempModelLoc;
		Iterator i = _graphModel.getEdges().iterator();
		while (i.hasNext()) {
			temp = (Edge) i.next();
			tempModelLoc = temp.getLocation();
			// Compares each edge's model location with the mouse's model location.
			tempDistance = tempModelLoc.distance(pointModelLoc);
			// Exact ties are all kept; a strictly nearer edge replaces the whole set.
			if (tempDistance == distance) {
				closestEdges.add(temp);
			} else if (tempDistance < distance) {
				closestEdges.clear();
				closestEdges.add(temp);
				distance = tempDistance;
			}
		}

		// Only the nearest edges are hit-tested with the view point. If none contains it, the
		// result is null even when a farther edge does. An empty graph also gives null.
		i = closestEdges.iterator();
		while (i.hasNext()) {
			temp = (Edge) i.next();
			if (_edgePainter.contains(temp, pointViewLoc)) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * Get the graph component that is drawn on the in view location pointViewLoc.
	 * 
	 * @param pointViewLoc
	 *            View coordinates of the point for which the user wants to find
	 *            the graph component in it.
	 * @return The graph component that pointViewLoc is in, or null of pointViewLoc
	 *         is not in any graph component.
	 */
	public GraphComponent getGraphComponentInViewLocation(Point pointViewLoc) {
		// Nodes take priority over edges at the same point.
		Node temp = getNodeInViewLocation(pointViewLoc);
		if (temp != null) {
			return temp;
		}
		return getEdgeInViewLocation(pointViewLoc);
	}

	// ---------------------------------------------------------
	//	 		Repaint Methods (Event Handling with 
	//					Graph Event Listeners)
	// --------------------------------------------------------

	public void graphChanged(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeAdded(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeRemoved(GraphEvent e) {
		this.repaint();
	}

	public void graphEdgeAdded(GraphEvent e) {
		this.repaint();
	}

	public void graphEdgeRemoved(GraphEvent e) {
		this.repaint();
	}

	public void graphEdgeFirstGCChanged(GraphEvent e) {
		this.repaint();
	}

	public void graphEdgeSecondGCChanged(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeMoved(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeLocationLocked(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeLocationUnlocked(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeSelected(GraphEvent e) {
		this.repaint();
	}

	public void graphEdgeMoved(GraphEvent e) {
		this.repaint();
	}

	public void graphNodeUnselected(GraphEvent e) {
		this.repaint();
	}

	public void graphEdgeSelected(GraphEvent e) {
		this.repaint();

	}

	public void graphEdgeUnselected(GraphEvent e) {
		this.repaint();
	}

	public void graphDimensionChanged(GraphEvent e) {
		// A dimension change alters getPreferredSize, so revalidate lets an enclosing scroll pane
		// resize; repaint alone would not.
		this.revalidate();
	}

	/**
	 * Fired by the node and edge painters this canvas listens to.
	 */
	public void changeOccurred(ChangeEvent e) {
		this.repaint();
	}

	/**
	 * Returns the preferred size of the viewport for a view component. Implementing abstract method in Scrollable
	 * interface
	 * 
	 * @return preferred size of viewport
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * Indicates what increment should be use to scroll a single unit.
	 * Implementing abstract method in Scrollable interface
	 * 
	 * @return the unit increment in pixels
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Fixed 20-pixel step in either orientation.
		return 20;
	}

	/**
	 * Indicates what increment should be use to scroll a "block" unit.
	 * Implementing abstract method in Scrollable interface
	 * 
	 * @return a third of the visible height or width, depending on the orientation
	 *            (SwingConstants.VERTICAL/HORIZONTAL)
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL) {
			// Example: a visible area 600 pixels high scrolls by 200.
			return visibleRect.height / 3;
		} else // SwingConstants.HORIZONTAL
		{
			return visibleRect.width / 3;
		}
	}

	/**
	 * Returns boolean value indicating tracking of the viewport's width.
	 * Implementing abstract method in Scrollable interface
	 */
	public boolean getScrollableTracksViewportWidth() {
		// False keeps the canvas at its preferred size inside a viewport, so scroll bars appear
		// instead of the canvas shrinking.
		return false;
	}

	/**
	 * Returns boolean value indicating tracking of the viewport's height.
	 * Implementing abstract method in Scrollable interface
	 */
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	// ---------------------------------------------------------
	//	 		Image Generation Methods 
	//							
	// --------------------------------------------------------

	public boolean saveImageToFile(String inFileName, int jpgQuality, int format) {
		try {
			// Format indexes FORMAT_NAMES; an index out of range returns false without writing
			// anything.
			if (format < 0 || format >= FORMAT_NAMES.length) {
				return false;
			}

			String fileName = inFileName;

			// The format name is appended only when the file name does not already end with it.
			if (!fileName.endsWith(FORMAT_NAMES[format])) {
				fileName += FORMAT_NAMES[format];

			}
			// 2 = EPS, 1 = PNG, anything else = JPEG
			if (format == 2) {
				saveAsEPS(fileName);
			} else if (format == 1) {
				savePNGSchema(fileName);
			} else {
				saveJPEGSchema(fileName, jpgQuality);
			}
			// Failures in any of the save methods, and a null file name, return false.
			return true;
		} catch (Exception e) {
			System.out.println("exception" + e + " " + e.getMessage());
			e.printStackTrace();
			return false;
		}

	}

	// create EPS file from graphics
	protected void saveAsEPS(String inFileName) {
		try {
			// Make a Properties object and give information.
			Properties p = new Properties();

			p.setProperty("PageSize", "A3");
			p.setProperty("Orientation", "Landscape");
			System.out.println(p.toString());
			// The page uses the component's current on-screen size; print renders it through the
			// Swing painting path.
			VectorGraphics g = new PSGraphics2D(new File(inFileName), this.getSize());
			g.setProperties(p);

			g.startExport();
			print(g);
			g.endExport();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception in saving eps file");
			throw new RuntimeException(e);
		}
	}

	public void savePNGSchema(String inFileName) throws IOException {

		// This also sets scale, so the preferred size below is triple the normal size and the
		// drawing matches it. The selection box is not drawn.
		setPrintScale(3);
		try {
			int w = getPreferredSize().width;
			int h = getPreferredSize().height;

			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D) image.getGraphics();

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			drawNodes(g, printScale);
			drawEdges(g, printScale);
			drawNodes(g, printScale);

			image.flush();

			ImageIO.write(image, "png", new File(inFileName));
			image.flush();
		} finally {
			// Restores scale 1, not whatever value was set before the call.
			setPrintScale(1);
		}
	}

	public void savePNGExternal(String inFileName, int scale, int minX, int minY, int maxX, int maxY)
			throws IOException {

		setPrintScale(scale);
		// These margins are 20 while the image is drawn; the previous values are restored on
		// return.
		int oldYMargins = Y_MARGINS;
		int oldXMargins = X_MARGINS;
		Y_MARGINS = 20;
		X_MARGINS = 20;
		try {
			// Image size is the margin plus maxX and maxY.
			BufferedImage image = new BufferedImage(X_MARGINS + maxX, Y_MARGINS + maxY,
					BufferedImage.TYPE_INT_RGB);

			Graphics2D g = (Graphics2D) image.getGraphics();

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, X_MARGINS + maxX, Y_MARGINS + maxY);
			drawNodes(g, printScale);
			drawEdges(g, printScale);
			drawNodes(g, printScale);

			image.flush();

			ImageIO.write(image, "png", new File(inFileName));
			image.flush();
		} finally {
			Y_MARGINS = oldYMargins;
			X_MARGINS = oldXMargins;
			setPrintScale(1);
		}
	}

	/** Generate an image of the graph and save it to the file fileName. */
	protected void saveJPEGSchema(String inFileName, int quality) throws Exception {
		try {
			int w;
			int h;

			// The JPEG uses the component's current size. A zero width or height makes the
			// BufferedImage constructor throw, and that exception is passed on.
			w = getWidth();
			System.out.println("Width = " + w);

			h = getHeight();
			System.out.println("Height = " + h);

			BufferedImage thumbImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics2D = thumbImage.createGraphics();
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			paint(graphics2D);

			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(inFileName));
			try {
				JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
				JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(thumbImage);

				// Quality is clamped to 0..100 and then mapped to the encoder's 0.0..1.0 range: 75
				// gives 0.75, and 150 gives 1.0.
				quality = Math.max(0, Math.min(quality, 100));

				param.setQuality((float) quality / 100.0f, false);
				encoder.setJPEGEncodeParam(param);
				encoder.encode(thumbImage);

				out.flush();
			} finally {
				out.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
