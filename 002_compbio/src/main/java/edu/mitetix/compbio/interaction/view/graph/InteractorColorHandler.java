package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.interaction.Interactor;

import java.awt.Color;

/**
 * Supplies per-interactor colors and shape choices for node painting.
 */
public interface InteractorColorHandler {

    /**
     * Obtains the foreground color to be used when painting the given interactor.
     *
     * @param i the Interactor to color-paint.
     * @return
     */
    public Color getFgColor(Interactor i);

    /**
     * Obtains the background color to be used when painting the given interactor.
     *
     * @param i the Interactor to color-paint.
     * @return
     */
    public Color getBgColor(Interactor i);


    /**
     * Obtains the border color to be used when painting the given interactor.
     *
     * @param i the Interactor to color-paint.
     * @return
     */
    public Color getBorderColor(Interactor i);


    /**
     * Should the border color be presented in a wide way (eg with outer border)
     *
     * @return the value of borderWide.
     */
    public boolean isBorderWide(Interactor i);


    /**
     * Should the shape (shape of interactor icon) be oval or rectangle? 
     *
     * @return true if the shape is oval.
     */
    public boolean isOval(Interactor i);
}
