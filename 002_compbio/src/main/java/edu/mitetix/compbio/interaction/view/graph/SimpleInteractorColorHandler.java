package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.interaction.Interactor;

import java.awt.Color;

/**
 * Paints every interactor alike: black text on a pale yellow rectangle with a thin gray border.
 * Subclasses override the methods to color interactors individually.
 */
public class SimpleInteractorColorHandler implements InteractorColorHandler {

    protected static final Color NODE_FG_COLOR = Color.BLACK;
    protected static final Color NODE_BG_COLOR = new Color(255, 255, 200);
    protected static final Color NODE_BORDER_COLOR = Color.GRAY;

    public Color getFgColor(Interactor i) {
        return NODE_FG_COLOR;
    }

    public Color getBgColor(Interactor i) {
        return NODE_BG_COLOR;
    }

    public Color getBorderColor(Interactor i) {
        return NODE_BORDER_COLOR;
    }

    public boolean isBorderWide(Interactor i) {
        return false;
    }

    public boolean isOval(Interactor i) {
        return false;
    }
}
