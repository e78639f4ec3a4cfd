package edu.mitetix.compbio.metareg.view.color;

import java.awt.Color;

/**
 * ***************************************************
 * This class holds the color settings in SharpPathway:
 * the foreground, background and highlight colors for Nodes graph,
 * and whether nodes are colored by their type.
 * ****************************************************
 */
public class ColoringManager {

    /**
     * These defaults use the same values as Constants.NODE_FG_COLOR and NODE_BG_COLOR; keep both
     * in step. The float form gives RGB (51, 0, 128).
     */
    private Color   _nodeFG     = new Color(0.2f, 0, 0.5f);     // Default is violet.
    private Color   _nodeBG     = new Color(215, 215, 255);   // Default is light blue.
    /**
     * There is no setter, so the highlight color stays orange.
     */
    private Color   _nodeHigh   = Color.ORANGE;

    private boolean _nodeTypeColoring = false;

    public ColoringManager() {
        
    }

    /// Accessors.
    public Color getNodeForegroundColor() {
        return _nodeFG;
    }

    public Color getNodeBackgroundColor() {
        return _nodeBG;
    }
    
    public Color getNodeHighlightColor() {
        return _nodeHigh;
    }

    /**
     * The value is stored as given, with no null check.
     */
    public void setNodeForegroundColor(Color col) {
        _nodeFG = col;
    }

    public void setNodeBackgroundColor(Color col) {
        _nodeBG = col;
    }


    // Should we make the colors depend on the type of nodes in the graph?
    public boolean getNodeTypeColoringState() {
        return _nodeTypeColoring;
    }

    public void setNodeTypeColoringState(boolean state) {
        _nodeTypeColoring = state;
    }
}
