/*
 * Maps a graph node to a color taken from one attribute value, which comes either from a condition
 * column of the main expression matrix or from a custom score of the currently selected module.
 * getColor looks the value up by the current attribute name and type, then converts it through a
 * shared gradient color range. setColoringEnabled, setAttribute and updateColorRange notify every
 * registered AttributeColorListener so that views can redraw.
 */
package edu.mitetix.compbio.interaction.view.attrib;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.gui.display.expTable.CustomGradientColorRange;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class that supplies colors for nodes that reflect attributes, either expression data columns or custom scores.
 *
 */
public class AttributeColorHandler
{
    public static enum AttributeType {EXPRESSION_CONDITION, SUBSET_CUSTOM_SCORE};
    
    protected SubsetAnalyzer applic = null;
    protected boolean coloringEnabled = false;
    /**
     * Holds either the name of an expression condition or the key of a custom score map, depending
     * on attribType.
     */
    protected String attribute = null;  
    protected AttributeType attribType = AttributeType.EXPRESSION_CONDITION;
    protected Set<AttributeColorListener> listeners = new HashSet<AttributeColorListener>();
    protected CustomGradientColorRange colRange = null; 
    
    public AttributeColorHandler(SubsetAnalyzer applic)
    {
        this.applic = applic;
        
        // The default stops put -1 at yellow, 0 at white and 1 at blue.
        colRange = new CustomGradientColorRange("Attribte", 1, new float[]{-1,0,1}, new Color[]{Color.yellow, Color.white, Color.blue});
    }
    
    /**
     * Returns the color that the given node should be colored by in the interaction graph. 
     * If no color has to be used (no attribute is selected), the method returns null. 
     * Otherwise, returns the proper color for the node, or null if not attribute for the given module is available
     */
    public Color getColor(Interactor n)
    {
        // With coloring off, every node gets null whatever the type or attribute is.
        if (!coloringEnabled)
            return null;
        
        switch (attribType)
        {
        case EXPRESSION_CONDITION:
        {       
            ExtendedDataMatrix expData = applic.getMainMatrixData();
            
            if (expData == null)
                return null;
            
            // An unknown condition name and a node without a probe in the matrix both yield null
            // rather than an error, so unmatched nodes stay uncolored.
            int condInd = expData.getConditionIndex( attribute );
            
            if (condInd == -1) // TODO: maybe an error here. 
                return null;
            
            int probeInd = expData.getProbeIndex( n.getIdentifier() );
            
            if (probeInd == -1)
                return null;        
            
            float[] prof = expData.getDataRow( probeInd );
            
            // A NaN cell also yields null, so missing measurements leave the node uncolored.
            if (Float.isNaN(prof[condInd]))
                return null;        
            
            return colRange.getColor( prof[condInd] );      
        }
        
        case SUBSET_CUSTOM_SCORE:
        {
            // Scores come from the module of the currently selected frame, not from any module
            // passed in; a node that is missing from that score map gets null.
            Module module = applic.getMainWindow().getSelectedIPFrame().getModule();
            
            Map<Interactor,Float> scores = module.getCustomScores( attribute );
            
            if (scores == null)
                return null;
            
            if (!scores.containsKey(n))
                return null;
            
            return colRange.getColor( scores.get(n).floatValue() );
        }
        }
        
        // Reached only when attribType matches neither case.
        return Color.YELLOW;
    }
    

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }


    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
        
        for (AttributeColorListener l: listeners)
            l.colorSettingsChanged();
    }


    public String getAttribute() {
        return attribute;
    }


    public void setAttribute(String attribute) {
        this.attribute = attribute;
        
        for (AttributeColorListener l: listeners)
            l.colorSettingsChanged();
    }

    public AttributeType getAttribType() {
        return attribType;
    }


    /**
     * Only the field changes here; unlike the other setters, no listener is notified.
     */
    public void setAttribType(AttributeType attribType) {
        this.attribType = attribType;        
    }
        
    public void addListener(AttributeColorListener listener)
    {
        listeners.add( listener );
    }
    
    public void removeListener(AttributeColorListener listener)
    {
        listeners.remove( listener );
    }
    
    public CustomGradientColorRange getColorRange() {
        return colRange;
    }

    /**
     * Updates the same range object that getColorRange returns, so any holder of it sees the new
     * stops and colors, and then notifies listeners.
     */
    public void updateColorRange(float ranges[], Color[] colors)
    {
        this.colRange.setRanges( ranges );
        this.colRange.setColors( colors );
        
        for (AttributeColorListener l: listeners)
            l.colorSettingsChanged();        
    }
}
