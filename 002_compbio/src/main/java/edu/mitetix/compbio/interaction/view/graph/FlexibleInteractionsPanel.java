/*
 * Interaction graph panel that lets callers give chosen interactors their own background colors.
 * The constructor accepts only the flexible node color handler, which the parent stores as
 * _nodeColors. setBgColor casts that field back to the flexible type to record the colors.
 */
package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.SimpleInteractorSet;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;

import java.awt.Color;
import java.awt.Frame;
import java.util.Collection;

public class FlexibleInteractionsPanel extends InteractionsPanel {

    /**
     * The flexible handler passed here is what lets the cast in setBgColor succeed.
     */
    public FlexibleInteractionsPanel(Frame refFrame, SimpleInteractorSet is, InteractionPerspectiveView ipv, GeneDB domain, FlexibleInteractorColorHandler colorHandler, InteractionColorHandler edgeColorHandler)
    {
         super(refFrame, is, ipv, domain, colorHandler, edgeColorHandler);
    }


    /**
     * Sets new background color to the specified interactors.
     *
     * @param inInteractorIDs
     * @param inCol
     */
    public void setBgColor(Collection<String> inInteractorIDs, Color inCol) {
        ((FlexibleInteractorColorHandler)_nodeColors).setInteractorsBgColor(inInteractorIDs, inCol);
    }



}
