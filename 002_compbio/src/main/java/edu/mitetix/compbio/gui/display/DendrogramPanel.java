/*
 * Draws a binary TreeNode as a dendrogram, either with leaves on the right (VERTICAL) or along the
 * bottom (HORIZONTAL), and adds leaf labels, a distance scale, a distance tooltip and click
 * selection of a subtree. drawDisplay lays out the tree rectangle from the margins, leaf spacing
 * and depth scale, then drawTree recurses over the nodes. During that recursion each node's screen
 * position goes into nodeToPxlPosMap and each leaf's position into the next Leaf slot. Label
 * drawing, mouse hit-testing and tooltips all read those positions afterwards, so they reflect the
 * most recent paint. Labels named through highlight are drawn in the marking colour, and one
 * clicked subtree is kept in subTree2ColorMap with the group colour.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.util.StringOps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class DendrogramPanel extends DisplayPanel implements ItemMarker {


    protected TreeNode tree; /// the tree to display
    protected Leaf[] leafNodes; /// the Leaves of the tree, in the order in which they are displayed in the panel. extract from {@link #tree}
    protected int leafListInd; /// a temp index for the the leafNodes array

    /**
     * Colour for each node whose subtree is drawn specially; in vertical mode a node's colour
     * stays in effect for all its descendants unless they have their own entry.
     */
    protected Hashtable<TreeNode, Color> subTree2ColorMap = new Hashtable<TreeNode, Color>();
    /**
     * Screen (x, y) of every node from the last drawTree call, cleared at the start of each one;
     * click selection depends on it, so nothing is selectable before the first paint.
     */
    protected Hashtable<TreeNode, Point2D.Float> nodeToPxlPosMap = new Hashtable<TreeNode, Point2D.Float>();
    public static final int MIN_SCALE_POS = 20;

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Tree rectangle from the last drawDisplay; it stays null until the first paint, and until
     * then the tooltip handler does nothing.
     */
    private Rectangle curTreeRect;
    private Object[] leafLabels;
    private int orientation = VERTICAL;


    public static final int MIN_LEFT_MARGINS = 50;
    public static final int SMALL_GAP = 5;
    public static final int MIN_TOP_MARGINS = 50;
    public static final int MAX_TREE_DEPTH_SCALE = 30;
    /**
     * treeDepth * treeDepthScale is kept at or below this, capping the pixel depth of the tree.
     */
    public static final int MAX_TREE_DEPTH = 500;
    public static final int SCALE_POS = 20;
    public static final int MIN_NAMES_SPACE = 100;

    private int leftMargins = MIN_LEFT_MARGINS;
    private int topMargins = MIN_TOP_MARGINS;
    private int leafSpace = 10;
    private int treeDepth;
    private int leafCount;
    private int treeDepthScale = MAX_TREE_DEPTH_SCALE;


    /**
     * Leaf labels to draw in itemMarkingColor; it only grows through highlight until resetMarks
     * empties it.
     */
    private HashSet highlightedItems = new HashSet();
    private Color itemMarkingColor = Color.red ;
    private Color definedGroupColor = Color.cyan ;


    public DendrogramPanel() {
    }

    /**
     * Shrinks treeDepthScale one pixel at a time from 30 until depth times scale fits 500: depth
     * 20 gives 30*20=600, so the scale ends at 25 (25*20=500). A depth above 500 drives the scale
     * down to 0.
     */
    public DendrogramPanel(TreeNode inTree, Object[] inLeafStrings, int inTreeOrientation) {
        this.setBackground(Color.WHITE);
        this.setLayout(new BorderLayout());
        this.tree = inTree;
        this.leafLabels = inLeafStrings;
        setLeafLabels(inLeafStrings);
        orientation = inTreeOrientation;
        leafCount = tree.getLeafCount();
        treeDepth = tree.getLevel();

        while (treeDepth * treeDepthScale > MAX_TREE_DEPTH)
            treeDepthScale--;
        inTree.getOrderedLeafLabels();

    }

    public void init(TreeNode inTree, Object[] inLeafStrings, int inTreeOrientation) {
        this.setBackground(Color.WHITE);
        this.tree = inTree;
        leafLabels = inLeafStrings;
        setLeafLabels(inLeafStrings);
        orientation = inTreeOrientation;
        leafCount = tree.getLeafCount();
        treeDepth = tree.getLevel();

        // Same fit as in the constructor, starting again from MAX_TREE_DEPTH_SCALE.
        treeDepthScale = MAX_TREE_DEPTH_SCALE;
        while (treeDepth * treeDepthScale > MAX_TREE_DEPTH)
            treeDepthScale--;
    }


    /**
     * Builds one Leaf per label, in the order the drawing recursion will later fill in positions;
     * a null array leaves leafNodes unchanged, and each element must be non-null because toString
     * is called on it.
     */
    public void setLeafLabels(Object[] inLeafStrings) {
        if (inLeafStrings == null)
            return;
        leafNodes = new Leaf[inLeafStrings.length];
        for (int i = 0; i < inLeafStrings.length; i++) {
            leafNodes[i] = new Leaf(inLeafStrings[i].toString(), 0, 0);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension res = new Dimension(0, 0);

        if (tree == null)
            return res;
        // 1 is VERTICAL. With 8 leaves, leafSpace 10 and topMargins 50 the height is 8*10+100=180;
        // with level 10 and scale 30 the width is 5+270+50=325, plus 100 when labels exist.
        if (orientation == 1) {
            res.height = leafCount * leafSpace + (2 * topMargins);
            res.width = SMALL_GAP + (tree.getLevel() - 1) * treeDepthScale + leftMargins;
            if (leafLabels != null)
                res.width += MIN_NAMES_SPACE;
        } else { //orientation == HORIZONTAL

            // Horizontal mode swaps the roles: leaves span the width and depth fills the height,
            // with room for labels added below.
            res.width = leafCount * leafSpace + (2 * topMargins);
            res.height = 5 + (treeDepth - 1) * treeDepthScale + topMargins;
            if (leafLabels != null)
                res.height += MIN_NAMES_SPACE;

        }
        return res;
    }


    @Override
    protected void drawDisplay(Graphics g) {

        /// first find the tree main rectangle
        /// then define the scale rectangle (according to the predefined MIN_SCALE_POS and the tree rect)
        /// than we recursively draw the tree
        /// and after it we draw the scale line

        Rectangle treeRect = new Rectangle();
        treeRect.x = leftMargins;
        treeRect.y = topMargins;  /// start from there ,at the top - left side
        Rectangle scaleRect;
        // The root sits one level above the leaves, so depth in pixels uses level minus one: level
        // 10 at scale 30 is 270 pixels.
        int pxlTreeDepth = (treeDepth - 1) * treeDepthScale; /// depth in pixels
        int pxlTreeSpan = leafCount * leafSpace; /// orthogonal span in pixels
        if (orientation == VERTICAL) {
            treeRect.width = pxlTreeDepth;
            treeRect.height = pxlTreeSpan;
            // The scale sits MIN_SCALE_POS above the tree; with the default top margin of 50 its y
            // is 30, which passes the MIN_SCALE_POS check in drawTree.
            scaleRect = new Rectangle(treeRect.x, treeRect.y - MIN_SCALE_POS, treeRect.width, treeRect.y - MIN_SCALE_POS);
        } else  // orientation == HORIZONTAL
        {
            treeRect.height = pxlTreeDepth;
            treeRect.width = pxlTreeSpan;
            // In horizontal mode the scale sits MIN_SCALE_POS to the left of the tree instead.
            scaleRect = new Rectangle(treeRect.x - MIN_SCALE_POS, treeRect.y, treeRect.x - MIN_SCALE_POS, treeRect.height);
        }
        // Stored so tooltips and clicks can map mouse positions back onto the tree.
        curTreeRect = treeRect;
        drawTree(g, orientation, treeRect, scaleRect);

    }

    /**
     * Draw a line with the length of the data, with information about each side of the line
     *
     * @param g         graphics
     * @param pxlBounds The rectanlge defininf the line position to draw the scale
     */
    private void drawScale(Graphics g, int inDirection, float rangeStart, float rangeEnd, Rectangle pxlBounds) {
        if (inDirection == HORIZONTAL) {
            int rightEdgePxls = pxlBounds.x + pxlBounds.width;
            g.drawLine(pxlBounds.x, pxlBounds.y, rightEdgePxls, pxlBounds.y);
            g.drawLine(pxlBounds.x, pxlBounds.y + 2, pxlBounds.x, pxlBounds.y - 2);
            g.drawLine(rightEdgePxls, pxlBounds.y + 2, rightEdgePxls, pxlBounds.y - 2);
            DisplayPanel.rotateFont(g, -90);
            g.drawString(StringOps.floatToStr(rangeEnd, 3), rightEdgePxls + 2, pxlBounds.y - 2);
            g.drawString(StringOps.floatToStr(rangeStart, 3), pxlBounds.x + 2, pxlBounds.y - 2);
            DisplayPanel.rotateFont(g, 0);

        } else  // direction == VERTICAL
        {
            int bottomEdgePxls = pxlBounds.y + pxlBounds.height;
            g.drawLine(pxlBounds.x, pxlBounds.y, pxlBounds.x, bottomEdgePxls);
            g.drawLine(pxlBounds.x - 2, pxlBounds.y, pxlBounds.x + 2, pxlBounds.y);
            g.drawLine(pxlBounds.x - 2, bottomEdgePxls, pxlBounds.x + 2, bottomEdgePxls);
            g.drawString(StringOps.floatToStr(rangeStart, 3), pxlBounds.x - 30, pxlBounds.y - 2);
            g.drawString(StringOps.floatToStr(rangeEnd, 3), pxlBounds.x - 30, bottomEdgePxls - 2);

        }


    }


    /**
     * Draw a tree structure in a pre-specified <i>bounds</i>
     *
     * @param g         graphics
     * @param direction
     * @param treeRect  classes calling this method should pass a rectanle width 0 dimensions IF we need to draw only the tree
     * @param scaleRect classes calling this method should pass a rectanle width 0 dimensions IF we do NOT need to draw the scale
     */
    public void drawTree(Graphics g, int direction, Rectangle treeRect, Rectangle scaleRect) {
        // Leaves are laid out from the rectangle's size, not from the leafSpace field; the integer
        // division needs a tree with at least one leaf.
        if (treeRect == null)
            return;
        int scalePos = 0;
        int scaleDir;
        if (direction == VERTICAL) {
            int leafsPxlPos = treeRect.x + treeRect.width;
            int treeDepthPxls = treeRect.width;
            int leafSpace = treeRect.height / tree.getLeafCount();
            int leftMostLeafPxls = treeRect.y;
            // Positions are rebuilt from scratch so nodes that are no longer drawn don't keep
            // stale entries.
            nodeToPxlPosMap.clear();
            drawRecursiveVerticaly(g, leafsPxlPos, leftMostLeafPxls, treeDepthPxls, leafSpace, tree);
            if (leafNodes != null) {
                // Labels are drawn only here, so horizontal mode draws no leaf labels.
                drawLeafStrings(g);
            }
            // The scale runs across the depth axis, which is horizontal when leaves are stacked
            // vertically.
            scaleDir = HORIZONTAL;
            if (scaleRect != null)
                scalePos = scaleRect.y;
        } else // direction == HORIZONTAL
        {
            int leafsPxlPos = treeRect.y + treeRect.height;
            int treeDepthPxls = treeRect.height;
            int leafSpace = treeRect.width / tree.getLeafCount();
            int leftMostLeafPxls = treeRect.x;
            nodeToPxlPosMap.clear();
            drawRecursiveHorizontaly(g, leafsPxlPos, leftMostLeafPxls, treeDepthPxls, leafSpace, tree);
            scaleDir = VERTICAL;
            if (scaleRect != null)
                scalePos = scaleRect.x;
        }


        if (scaleRect != null) {
            // The root end of the scale shows (getLeftRightDis()+1)/2 and the leaf end shows 0,
            // the same mapping getDistanceInPos uses for tooltips.
            if (scalePos >= MIN_SCALE_POS)
                drawScale(g, scaleDir, (tree.getLeftRightDis() + 1.0f) / 2.0f
                        , 0.0f, scaleRect);

        }

    }

    /**
     * @param g              graphics
     * @param inLeavesPxlPos position of all the leaves
     * @param inTreeTop      Treetop that starts from the upper left  corner inside the treeRect
     * @param inTreeMag      magnitude of the tree depth
     * @param inVertMag      orthogonal magnitude (or: Vertical magnitude)
     * @param inTree         Tree to draw
     */
    protected void drawRecursiveVerticaly(Graphics g, int inLeavesPxlPos, int inTreeTop, float inTreeMag, int inVertMag,
                                          TreeNode inTree) {

        // The colour is set before recursing into the children and restored after both, so
        // descendants inherit it.
        Color specialCol = subTree2ColorMap.get(inTree);
        Color origCol = null;
        if (specialCol != null) {
            origCol = g.getColor();
            g.setColor(specialCol);
        }

        Point2D.Float nodePos = inTree.getRelativePos();
        if (inTree.isLeaf()) {
            int leafX = inLeavesPxlPos;
            // Relative x counts leaves from 1, so leaf 3 with top 50 and spacing 10 lands at row
            // 50+10*2=70.
            int leafY = (int) (inTreeTop + inVertMag * (nodePos.x - 1));
            nodeToPxlPosMap.put(inTree, new Point2D.Float(leafX, leafY));
            if (leafNodes != null) {
                leafNodes[leafListInd].pxlX = leafX;
                leafNodes[leafListInd].pxlY = leafY;
                leafListInd++;
                // Wraps to 0 after the last slot, so the next full redraw fills leafNodes from the
                // start again in visiting order (left child before right).
                if (leafListInd >= leafNodes.length)
                    leafListInd = 0;

            }
        } else {

            Point2D.Float leftPos = inTree.getLeft().getRelativePos();
            Point2D.Float rightPos = inTree.getRight().getRelativePos();

            /// first draw the UPPER Horizontal line of this Vertical rectangle
            int leftX = (int) (inTreeTop + inVertMag * leftPos.x - (inVertMag));
            int leftY = (int) (inLeavesPxlPos - leftPos.y * inTreeMag);
            int rightX = (int) (inTreeTop + inVertMag * rightPos.x - (inVertMag));
            int rightY = (int) (inLeavesPxlPos - rightPos.y * inTreeMag);

            int thisY = (int) (inLeavesPxlPos - nodePos.y * inTreeMag);
            int thisX = (int) (inTreeTop + nodePos.x * inVertMag - (inVertMag));

            // Each child gets a horizontal branch from its own depth to this node's depth, and
            // then a vertical bar joins the two branches at this node's depth.
            g.drawLine(leftY, leftX, thisY, leftX);
            g.drawLine(rightY, rightX, thisY, rightX);
            g.drawLine(thisY, leftX, thisY, rightX);

            // Stored as real screen (x, y): depth pixel first, then row.
            nodeToPxlPosMap.put(inTree, new Point2D.Float(thisY, thisX));

            drawRecursiveVerticaly(g, inLeavesPxlPos, inTreeTop, inTreeMag, inVertMag, inTree.getLeft()); /// the first inTreeTop==inTop
            drawRecursiveVerticaly(g, inLeavesPxlPos, inTreeTop, inTreeMag, inVertMag, inTree.getRight());

        }
        // Restores the caller's colour so the special colour doesn't leak into siblings.
        if (origCol != null) g.setColor(origCol);
    }

    /**
     * @param inLeafsPxlPos  position of all the leaves
     * @param inTreeLeftEdge the LEFT boundry that contains all the pixels belonging to this tree
     * @param inTreeMag      magnitude of the tree depth
     * @param inHorizMag     horizontal magnitude (!)
     * @param inTree         Tree to draw
     */
    protected void drawRecursiveHorizontaly(Graphics g, int inLeafsPxlPos, int inTreeLeftEdge, float inTreeMag, int inHorizMag,
                                            TreeNode inTree) {

        // In this mode the colour from subTree2ColorMap is replaced before any line is drawn, so
        // line colours come from the children's values or black.
        Color specialCol = subTree2ColorMap.get(inTree);
        Color origCol = null;
        if (specialCol != null) {
            origCol = g.getColor();
            g.setColor(specialCol);
        }
        // Leaves share one y (the bottom edge) and take x from their relative position, as in the
        // vertical case but with the axes swapped.
        Point2D.Float nodePos = inTree.getRelativePos();
        if (inTree.isLeaf()) {

            int leafX = (int) (inTreeLeftEdge + inHorizMag * (nodePos.x - 1));   /// relative x counts leaves from 1
            int leafY = Math.round(inLeafsPxlPos);
            nodeToPxlPosMap.put(inTree, new Point2D.Float(leafX, leafY));
            if (leafNodes != null) {
                if (leafListInd < 0)
                    return;
                leafNodes[leafListInd].pxlX = leafX;
                leafNodes[leafListInd].pxlY = leafY;
                leafListInd++;
                if (leafListInd >= leafNodes.length)
                    leafListInd = 0;

            }
        } else {

            Point2D.Float leftPos = inTree.getLeft().getRelativePos();
            Point2D.Float rightPos = inTree.getRight().getRelativePos();

            /// first draw the LEFT Horizontal line of this Vertical rectangle
            int leftX = (int) (inTreeLeftEdge + inHorizMag * leftPos.x) - inHorizMag;
            int leftY = (int) (inLeafsPxlPos - leftPos.y * inTreeMag);
            int rightX = (int) (inTreeLeftEdge + inHorizMag * rightPos.x) - inHorizMag;
            int rightY = (int) (inLeafsPxlPos - rightPos.y * inTreeMag);

            int thisY = (int) (inLeafsPxlPos - nodePos.y * inTreeMag);
            int thisX = (int) (inTreeLeftEdge + inHorizMag * nodePos.x) - inHorizMag;

            // A child whose value is a Color draws its own vertical branch in that colour;
            // otherwise the branch is black.
            if (inTree.getLeft().getValue() != null && inTree.getLeft().getValue() instanceof Color)
                g.setColor((Color) inTree.getLeft().getValue());
            else g.setColor(Color.BLACK);
            g.drawLine(leftX, leftY, leftX, thisY);
            if (inTree.getRight().getValue() != null && inTree.getRight().getValue() instanceof Color)
                g.setColor((Color) inTree.getRight().getValue());
            else g.setColor(Color.BLACK);
            g.drawLine(rightX, rightY, rightX, thisY);
            // The crossbar joining both children is always black.
            g.setColor(Color.BLACK);
            g.drawLine(leftX, thisY, rightX, thisY);
            nodeToPxlPosMap.put(inTree, new Point2D.Float(thisX, thisY));
            // The right child is visited before the left here, so leafNodes is filled in the
            // opposite order from the vertical layout.
            drawRecursiveHorizontaly(g, inLeafsPxlPos, inTreeLeftEdge, inTreeMag, inHorizMag, inTree.getRight()); /// the first inTreeLeftEdge==inLeft
            drawRecursiveHorizontaly(g, inLeafsPxlPos, inTreeLeftEdge, inTreeMag, inHorizMag, inTree.getLeft());

        }

        if (origCol != null) g.setColor(origCol);
    }


    /**
     * Draw each leaf label in the position near to its leaf
     *
     * @param g    graphics
     */
    protected void drawLeafStrings(Graphics g) {
        // Restoring the incoming colour after the loop keeps the marking colour from leaking into
        // later drawing.
        Color defColor = g.getColor();
        for (int i = 0; i < leafNodes.length; i++) {
            // Matching is by label text, so every leaf that shares a highlighted label is
            // coloured.
            if (highlightedItems.contains(leafNodes[i].label)) {
                g.setColor(itemMarkingColor);
            } else
                g.setColor(defColor);
            // Text is offset 5 pixels right and down from the leaf point.
            g.drawString(leafNodes[i].label, leafNodes[i].pxlX + 5, leafNodes[i].pxlY + 5);
        }
        g.setColor(defColor);

    }

    @Override
    protected void updateTooltipSettings(MouseEvent me) {
        if (curTreeRect == null)
            return;
        String toolTipTxt = "";
        Point pxlPos = me.getPoint();
        int pxlXpos = me.getPoint().x;
        int pxlYPos = me.getPoint().y;

        if (curTreeRect.contains(pxlPos)) {
            float relativePos;

            // The leaf edge maps to 0 and the root edge to 1: with x=50, width 270 and mouse at
            // 185, relativePos is 1-135/270=0.5.
            if (orientation == VERTICAL)
                relativePos = 1 - ((float) pxlXpos - curTreeRect.x) / curTreeRect.width;
            else
                relativePos = 1 - ((float) pxlYPos - curTreeRect.y) / curTreeRect.height;

            float distance = getDistanceInPos(relativePos);
            toolTipTxt += "Distance is " + StringOps.floatToStr(distance, 3);
        }

        // Outside the tree rectangle the text is empty, which clears the tooltip.
        setToolTipText(toolTipTxt);
    }

    private float getDistanceInPos(float relativePos) {
        // -2 marks a position outside the tree; contains() on curTreeRect keeps tooltip calls
        // inside the range.
        if (relativePos < 0 || relativePos > 1)
            return -2;
        // Linear between 0 at the leaves and (getLeftRightDis()+1)/2 at the root, matching the
        // scale labels.
        return (tree.getLeftRightDis() + 1.0f) / 2.0f * relativePos;
    }


    public int getLeftMargins() {
        return leftMargins;
    }

    public int getTopMargins() {
        return topMargins;
    }

    /**
     * Values below the minimum are ignored silently, keeping room for the scale.
     */
    public void setLeftMargins(int inMargins) {
        if (inMargins >= MIN_LEFT_MARGINS)
            leftMargins = inMargins;
    }

    public void setTopMargins(int inMargins) {
        if (inMargins >= MIN_TOP_MARGINS)
            topMargins = inMargins;
    }

    public static int getMIN_LEFT_MARGINS() {
        return MIN_LEFT_MARGINS;
    }

    public static int getMIN_TOP_MARGINS() {
        return MIN_TOP_MARGINS;
    }

    public int getLeafSpace() {
        return leafSpace;
    }

    /**
     * No range check; the new spacing changes the preferred size and the tree span on the next
     * paint.
     */
    public void setLeafSpace(int inLeafSpace) {
        this.leafSpace = inLeafSpace;
    }


    /**
     * @param inIDStrs set of items IDs (=Names) to highlight
     * @return the number of items that were highlighted.
     */
    @Override
    public int highlight(Set<String> inIDStrs) {
        // Adds matching labels to the existing marks rather than replacing them; duplicate labels
        // in leafNodes each count as a hit. Nothing is repainted here.
        int hits = 0;
        if (leafNodes == null)
            return 0;

        for (int i = 0; i < leafNodes.length; i++) {
            if (inIDStrs.contains(leafNodes[i].label)) {
                highlightedItems.add(leafNodes[i].label);
                hits++;
            }
        }

        return hits;
    }

    @Override
    public void resetMarks() {
        highlightedItems.clear();
    }

    @Override
    public void setMarkingColor(Color inColor) {
        itemMarkingColor = inColor;
    }

    @Override
    protected void handleMouseClicked(MouseEvent me) {
        // Only an event whose modifiers are exactly the right button is ignored.
        boolean rightButton = me.getModifiers() == MouseEvent.BUTTON3_MASK;

        if (rightButton)
            return;
        // The old selection is dropped before the bounds test, so a click outside the tree also
        // clears it, without a repaint.
        subTree2ColorMap.clear();

        Point pxlPos = me.getPoint();
        int pxlXpos = me.getPoint().x;
        int pxlYPos = me.getPoint().y;
        if (!curTreeRect.contains(pxlPos))
            return;

        /// the criteria for selecting is the distance from the line

        ArrayList<TreeNode> allNodes = tree.getInOrderNodesList();
        TreeNode closest = null;

        // Chooses the nearest bar on the root side of the click whose children span the click
        // along the leaf axis. Horizontal example: root bar at y=60 over x 55..125, child bar at
        // y=150 over x 55..85, click (70,170): distances 110 and 20, so the child wins.
        for (TreeNode node : allNodes) {
            if (node.isLeaf())
                continue;
            Point2D.Float nodePos = nodeToPxlPosMap.get(node);
            if (nodePos == null)
                continue;
            Point2D.Float leftPos = nodeToPxlPosMap.get(node.getLeft());
            Point2D.Float rightPos = nodeToPxlPosMap.get(node.getRight());

            // Start with the leaf axis of horizontal mode (x); vertical mode overrides it with y.
            float childrenRangeMax = Math.max(leftPos.x, rightPos.x);
            float childrenRangeMin = Math.min(leftPos.x, rightPos.x);

            float posToCompare = pxlXpos;

            if (orientation == VERTICAL) {
                childrenRangeMax = Math.max(leftPos.y, rightPos.y);
                childrenRangeMin = Math.min(leftPos.y, rightPos.y);
                posToCompare = pxlYPos;
            }


            // The click must fall between the two children along the leaf axis, inclusive.
            if (posToCompare < childrenRangeMin || posToCompare > childrenRangeMax)
                continue;

            // Depth distance from this node's bar to the click; it is positive when the click is
            // on the leaf side of the bar.
            float dist = pxlYPos - nodePos.y;
            if (orientation == VERTICAL)
                dist = pxlXpos - nodePos.x;

            // Bars lying on the leaf side of the click are skipped, because only ancestors above
            // the click count.
            if (dist < 0)
                continue;

            if (closest == null) {
                closest = node;
                continue;
            }

            float prevDist = pxlYPos - nodeToPxlPosMap.get(closest).y;
            if (orientation == VERTICAL)
                prevDist = pxlXpos - nodeToPxlPosMap.get(closest).x;

            // A strictly smaller distance wins, so on a tie the node found first in the in-order
            // list stays selected.
            if (dist < prevDist) {
                closest = node;
            }
        }

        if (closest != null)
            highlightSubtree(closest);

    }

    /**
     * Keeps at most one selected subtree, coloured with definedGroupColor, and repaints to show
     * it.
     */
    public void highlightSubtree(TreeNode node) {
        subTree2ColorMap.clear();
        subTree2ColorMap.put(node, definedGroupColor);
        repaint();
    }

    /**
     * Finds the entry coloured with definedGroupColor; since highlightSubtree and clicks clear the
     * map first, there is at most one.
     */
    public TreeNode getSelectedSubtree() {
        if (subTree2ColorMap.isEmpty())
            return null;
        Set<TreeNode> keys = subTree2ColorMap.keySet();
        for (TreeNode node : keys) {
            // Other colours in the map are not treated as a selection.
            if (subTree2ColorMap.get(node).equals(definedGroupColor)) {
                return node;
            }
        }
        return null;

    }

    /**
     * A temporary class for holding the tree leaf data
     */
    private class Leaf implements Serializable {
        /**
         * Label text plus the leaf's screen position, which stays 0,0 until the drawing recursion
         * fills it in.
         */
        String label;
        int pxlX;
        int pxlY;

        public Leaf(String inLabel, int inPxlX, int inPxlY) {
            label = inLabel;
            pxlX = inPxlX;
            pxlY = inPxlY;
        }
    }


}
