package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.interaction.Interaction;

import java.awt.Color;

/**
 * An interface for getting the color of a given interaction.
 */
public interface InteractionColorHandler {

    /**
     * Get the color used for presenting the given interaction.
     * @param i
     * @return
     */
    public Color getColor(Interaction i);

    /**
     * Check if interaction should be visible of hidden (eg filtered out).
     * @param i
     * @return
     */
    public boolean isVisible(Interaction i);

    /**
     * Check whether interaction should be presented as dashed (eg for reduced confidence)
     * @param i
     * @return
     */
    public boolean isDashed(Interaction i);

}
