/*
 * Prints a graph tiled across a grid of pages. The constructor makes a private copy of the graph
 * by serializing it and reading it back, shifts that copy so its content starts at the origin, and
 * works out the page grid from the PageFormat's imageable area. It also binds the node and edge
 * painters to the copy, using simple painters when none are given. The printing system then calls
 * print once per page index. print maps the index to a tile in row-major order, translates the
 * Graphics so the tile lands on the imageable area, and draws edges and then nodes. Neighbouring
 * tiles repeat one inch of graph.
 */
package edu.mitetix.compbio.med.graph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Set;

public class GraphPrinter implements Printable {
    /**
     * Java printing units are points, 72 to the inch; the overlap repeats one inch between
     * neighbouring pages, and the margins passed to the painters are half an inch.
     */
    private static final int ONE_INCH = 72;
    private static final int H_OVERLAP = ONE_INCH;
    private static final int V_OVERLAP = ONE_INCH;
    private static final int X_MARGINS = ONE_INCH / 2;
    private static final int Y_MARGINS = ONE_INCH / 2;

    private Graph _graphClone = null;
    /**
     * Set once by calculatePrintingVars in the constructor; print relies on these and does not
     * read its own PageFormat argument.
     */
    private int nPagesH, nPagesV, pageHeight, pageWidth, pageCornerX,
            pageCornerY;

    // public methods:
    public GraphPrinter(Graph gm, PageFormat pf, NodePainter np, EdgePainter ep)
            throws PrinterAbortException {
        // A null graph or PageFormat aborts printing before any work is done.
        if (gm == null)
            throw new PrinterAbortException("GraphModel cannot be null.");
        if (pf == null)
            throw new PrinterAbortException("PageFormat cannot be null.");
        // Cloning must come first, because calculatePrintingVars and the painters both read
        // _graphClone.
        if (!cloneGraphModel(gm))
            throw new PrinterAbortException("Could not clone graphModel.");
        calculatePrintingVars(pf);
        _nodePainter = (np == null) ? new SimpleNodePainter() : np;
        _edgePainter = (ep == null) ? new SimpleEdgePainter() : ep;
        _nodePainter.setGraph(_graphClone);
        _edgePainter.setGraph(_graphClone);
    }

    // private methods:
    private void calculatePrintingVars(PageFormat pf) {
        pageCornerX = (int) pf.getImageableX();
        pageCornerY = (int) pf.getImageableY();
        pageHeight = (int) pf.getImageableHeight();
        pageWidth = (int) pf.getImageableWidth();
        Dimension graphSize = _graphClone.getGraphDimension();
        int graphWidth = graphSize.width + H_OVERLAP;
        int graphHeight = graphSize.height + V_OVERLAP;

        // The graph size is padded by one overlap first. Each page after the first adds pageWidth
        // minus 72 of new width. Example: graph width 1000 gives 1072, and pageWidth 540 gives 1 +
        // ceil(532 / 468) = 3 pages, whose tiles start at x = 0, 468 and 936. This needs an
        // imageable size above 72 points.
        if (graphWidth < pageWidth)
            nPagesH = 1;
        else
            nPagesH = 1
                    + ((int) Math
                            .ceil(((double) graphWidth - pageWidth) / (pageWidth - H_OVERLAP)));
        if (graphHeight < pageHeight)
            nPagesV = 1;
        else
            nPagesV = 1
                    + ((int) Math
                            .ceil(((double) graphHeight - pageHeight) / (pageHeight - V_OVERLAP)));
        System.out.println("Graph Dimension: " + graphWidth + " X "
                + graphHeight);
        System.out.println("Page Dimension: " + pageWidth + " X " + pageHeight);
        System.out.println("Number of pages: " + nPagesH + " X " + nPagesV);
        System.out.println("-------------------");
    }

    /**
     * A serialization round trip gives a copy independent of gm, so later edits to gm don't change
     * the printout. If writing or reading fails, the method returns false and the constructor
     * aborts.
     */
    private boolean cloneGraphModel(Graph gm) {
        byte[] ba;
        ba = cloneIntoByteArray(gm);
        if (ba == null)
            return false;
        if (!cloneFromByteArray(ba))
            return false;
        shiftGraphToTopLeft();
        return true;
    }

    /**
     * Example: if the net area starts at (150, 80), everything moves by (-150, -80), so tile (0,
     * 0) begins at the graph's leftmost and topmost content.
     */
    private void shiftGraphToTopLeft() {
        Rectangle graphArea = _graphClone.getGraphNetArea();
        _graphClone.shiftGraph(-graphArea.x, -graphArea.y);
    }

    private boolean cloneFromByteArray(byte[] byteArray) {
        ByteArrayInputStream bin = null;
        ObjectInputStream oin = null;
        boolean returnValue = false;
        try {
            bin = new ByteArrayInputStream(byteArray);
            oin = new ObjectInputStream(bin);
            // Any exception here, including a failed cast, prints a stack trace and leaves
            // returnValue false.
            _graphClone = (Graph) oin.readObject();
            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (Exception e) {
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (Exception e) {
                }
            }
        }
        return returnValue;
    }

    private byte[] cloneIntoByteArray(Graph gm) {
        ByteArrayOutputStream bout = null;
        ObjectOutputStream oout = null;
        byte[] byteArray = null;
        try {
            bout = new ByteArrayOutputStream();
            oout = new ObjectOutputStream(bout);
            oout.writeObject(gm);
            oout.flush();
            // Taken only after the flush above, so the array holds the whole stream; on any
            // exception the array stays null.
            byteArray = bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oout != null) {
                try {
                    oout.close();
                } catch (Exception e) {
                }
            }
            if (bout != null) {
                try {
                    bout.close();
                } catch (Exception e) {
                }
            }
        }
        return byteArray;
    }

    public int getNumberOfPages() {
        return nPagesH * nPagesV;
    }

    // printable implementation:
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // Returning NO_SUCH_PAGE once the index reaches the tile count tells the printing system
        // where the document ends.
        if (pageIndex >= nPagesH * nPagesV)
            return Printable.NO_SUCH_PAGE;
        Rectangle area = calculateGraphAreaForPage(pageIndex);
        translateGraphics(g, area);
        drawGraph(g);
        return Printable.PAGE_EXISTS;
    }

    /**
     * Edges are drawn first so nodes paint over the ends of their edges.
     */
    private void drawGraph(Graphics g) {
        drawEdges(g);
        drawNodes(g);
    }

    private void drawNodes(Graphics g) {
        _nodePainter.initDrawCycle(g, X_MARGINS, Y_MARGINS);
        Set nodes = _graphClone.getNodes();
        Node n;
        Iterator iter = nodes.iterator();
        while (iter.hasNext()) {
            n = (Node) iter.next();
            _nodePainter.paintNode(n, null, 1);
        }
    }

    private void drawEdges(Graphics g) {
        _edgePainter.initDrawCycle(g, X_MARGINS, Y_MARGINS);
        Set edges = _graphClone.getEdges();
        Edge e;
        Iterator iter = edges.iterator();
        while (iter.hasNext()) {
            e = (Edge) iter.next();
            Point loc1 = calcConnectionPoint(e, e.getFirstGraphComponent());
            Point loc2 = calcConnectionPoint(e, e.getSecondGraphComponent());
            _edgePainter.paintEdge(e, loc1, loc2, 1);
        }
    }

    /**
     * An edge can end on a node or on another edge; each painter computes the attachment point.
     * Any other component falls back to a copy of its location.
     */
    private Point calcConnectionPoint(Edge e, GraphComponent gc) {
        if (gc instanceof Node)
            return _nodePainter.getConnectionPoint(e, (Node) gc);
        if (gc instanceof Edge)
            return _edgePainter.getConnectionPoint(e, (Edge) gc);
        return new Point(gc.getLocation());
    }

    /**
     * Net effect: the graph point (area.x, area.y) is drawn at the imageable corner (pageCornerX,
     * pageCornerY).
     */
    private void translateGraphics(Graphics g, Rectangle area) {
        g.translate(-area.x, -area.y);
        g.translate(pageCornerX, pageCornerY);
    }

    /**
     * Row-major: with 3 pages across, index 4 gives row 1 and column 1, so the tile's corner is
     * (pageWidth - 72, pageHeight - 72).
     */
    private Rectangle calculateGraphAreaForPage(int pageNum) {
        int VPageNum = pageNum / nPagesH;
        int HPageNum = pageNum - VPageNum * nPagesH;
        int topCornerX = HPageNum * (pageWidth - H_OVERLAP);
        int topCornerY = VPageNum * (pageHeight - V_OVERLAP);
        System.out.print("PAGE NUMBER " + pageNum + ": ");
        System.out.println("(" + topCornerX + "," + topCornerY + ") - ("
                + (topCornerX + pageWidth) + ","
                + (topCornerY + pageHeight) + ")");
        System.out.println("-------------------");
        return new Rectangle(topCornerX, topCornerY, pageWidth, pageHeight);
    }

    // private members:
    private NodePainter _nodePainter = null;
    private EdgePainter _edgePainter = null;

    /**
     * Drops the copy and the painters; print must not be called afterwards, because it
     * dereferences them.
     */
    public void cleanup() {
        _graphClone = null;
        _nodePainter = null;
        _edgePainter = null;
    }

}
