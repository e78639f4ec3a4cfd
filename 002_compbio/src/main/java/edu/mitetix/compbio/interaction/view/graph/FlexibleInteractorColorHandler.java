/*
 * Node color handler that overrides the background color for each interactor identifier.
 * Interactors without an override fall back to the inherited coloring.
 */
package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.interaction.Interactor;

import java.awt.Color;
import java.util.Collection;
import java.util.Hashtable;

public class FlexibleInteractorColorHandler extends SimpleInteractorColorHandler {


    private Hashtable<String, Color> colorMap = new Hashtable<String, Color>();




    public void setInteractorsBgColor(Collection<String> inInteractors, Color inBgColor) {
        for (String interactorID : inInteractors) {
            // A later call for the same ID replaces its color. A null color throws
            // NullPointerException because Hashtable rejects null values.
            colorMap.put(interactorID, inBgColor);
        }
    }



    @Override
    public Color getBgColor(Interactor n) {
        Color res = colorMap.get(n.getIdentifier());
        // A null result here means no override was recorded for this ID.
        if (res == null) {
            res = super.getBgColor(n);
        }
        return res;
    }
}
