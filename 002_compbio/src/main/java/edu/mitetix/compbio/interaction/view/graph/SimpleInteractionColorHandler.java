package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.interaction.Interaction;

import java.awt.Color;

/**
 * Shows every interaction as a solid line of the default edge color, or of the Color kept as
 * the interaction's user data. Subclasses override the methods to color, dash or hide
 * interactions individually.
 */
public class SimpleInteractionColorHandler implements InteractionColorHandler {

    protected static final Color EDGE_LINE_COLOR = new Color(0.0f, 0.5f, 0.8f);

    public Color getColor(Interaction i) {
        if (i.getUserData() instanceof Color)
            return (Color) i.getUserData();
        return EDGE_LINE_COLOR;
    }

    public boolean isVisible(Interaction i) {
        return true;
    }

    public boolean isDashed(Interaction i) {
        return false;
    }
}
