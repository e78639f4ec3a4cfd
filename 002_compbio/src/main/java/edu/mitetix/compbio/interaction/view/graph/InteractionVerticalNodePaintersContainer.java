package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodePainter;
import edu.mitetix.compbio.med.graph.VerticalNodePaintersContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * * A sub-class of the original Node Painters Container that handles the new
 * way to paint the nodes.
 */
public class InteractionVerticalNodePaintersContainer
        extends VerticalNodePaintersContainer {

    public InteractionVerticalNodePaintersContainer(boolean addFrame) {
        super(addFrame);
    }


    /**
     * Fills with the graphics' current color, which paintNode sets to the background first.
     */
    protected void clearFrame(Rectangle viewFrame, int scale, Interactor n) {

        _myGraphics.fillRect(scale * viewFrame.x, scale * viewFrame.y,
                scale * viewFrame.width, scale * viewFrame.height);
    }

    /**
     * Paint the node. This is done by calling the relevant painters on sub areas
     * of the node where they have requested to draw.
     * <p/>
     * assumptions: 1. When receiving a list of requests, the requests are in the same
     * order as this painter's list of painters. thus we can pair them
     * in a sequential manner.
     */
    @Override
    public void paintNode(Node n, Rectangle modelDrawArea, int scale) {

        Interactor inter = (Interactor)n.getUserData();


        // A null minimum size records a null area for the node and draws nothing.
        Dimension minimumDim = getMinimumNodeDimension(n);

             if (minimumDim == null)
            {
                _actualNodeAreas.put(n, null);
                return;
            }
        
        // Only paint - if want to paint
        LinkedList subDimensions = (LinkedList)_requestedSubDimensions.get(n);
        // Without requested sub-dimensions nothing is painted or recorded.
        if (subDimensions == null)
            return;
        
        if (modelDrawArea == null)
        {
            // Use the node location and minimmum area
            
            // Node location is in the middle so calc the middle coords but
            // convert to upper left coordinates
            Point center = n.getLocation();
            // Converts the center location to the upper-left corner. A node at (100, 50) with a
            // 40x20 minimum gives the rectangle (80, 40, 40, 20).
            int modelDrawAreaX = center.x - minimumDim.width/2;
            int modelDrawAreaY = center.y - minimumDim.height/2;

            modelDrawArea = new Rectangle(modelDrawAreaX, modelDrawAreaY,
                                            minimumDim.width, minimumDim.height);
        }
                    
        // Handle extra width by giving items their preferred sizes and then
        // dividing the remaining width according to preferred size.
        int extraWidth = modelDrawArea.width - minimumDim.width;
        
        // The sub-areas where the painters paint in model coords...
        LinkedList subDrawAreas = calcSubDrawAreas(modelDrawArea, subDimensions, extraWidth);
        // Both areas are stored before drawing so later lookups see this paint's layout.
        _actualSubAreas.put(n, subDrawAreas);
        
        // Calc the area in view coords and keep it
        Rectangle viewDrawArea = calcViewArea(modelDrawArea);
        _actualNodeAreas.put(n, viewDrawArea);
        
        // Clear the area around and give default decoration
        Color bg = calcBgColor(n);
        _myGraphics.setColor(bg);
        clearFrame(viewDrawArea, scale, inter);

        // Add frame only if necessary
        if (_addFrame)
        {
            Color fg = calcFgColor(n);
            _myGraphics.setColor(fg);
            drawFrame(viewDrawArea, scale);
        }
        
        // Iterate over painters and areas and call the relevant paint on the area
        ListIterator iPainters = _subNodePainters.listIterator();
        ListIterator iAreas = subDrawAreas.listIterator();
        // Painters and areas are paired in order, so there must be at least as many areas as
        // painters.
        while (iPainters.hasNext())
        {
            NodePainter np = (NodePainter)iPainters.next();
            Rectangle area = (Rectangle)iAreas.next();
            
            // Validate that painter has a large enough area to paint in.
            if (area != null)
            {
                np.paintNode(n, area, scale);
            }
        }

    }   
    
}
