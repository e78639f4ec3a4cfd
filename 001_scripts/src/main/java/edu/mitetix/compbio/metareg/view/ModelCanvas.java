/*
 * Graph canvas used for model views, with a setter that changes its background colour.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphCanvas;

import java.awt.Color;

public class ModelCanvas extends GraphCanvas{
    
    /**
     * The field is static, so each call to setBGColor replaces the value for every ModelCanvas
     * instance.
     */
    private static Color bgColor = Color.white;
    
    /**
     * Creates a new instance of ModelCanvas
     */
    public ModelCanvas( Graph gm ){
        super( gm );
    }
    
   
    public void setBGColor( java.awt.Color color ){
        bgColor = color;
        this.setBackground( color );
    }
    
   
}
