/*
 * Keeps a six-entry name/value property list in step with the analyzer's loaded interaction
 * network and matrix data, in the fixed order set up by the constructor. adjustForObject and
 * setPropertyVisible rebuild entries from the analyzer. When a change-event helper is set, they
 * also notify its listeners. Visibility is tracked through the inherited set of hidden keys.
 * Hiding removes one entry at once, while showing re-runs the full refresh, so the entry returns
 * with current values.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.util.property.Property;

/**
properties list builder for general tab
 */
public class GeneralPropertiesListBuilder extends SimplePropertiesListBuilder {    
    private SubsetAnalyzer _applic = null;
    
    public GeneralPropertiesListBuilder(SubsetAnalyzer applic) {
        _applic = applic;
        
        // These six keys are the only ones the refresh writes, and this list fixes their order.
        _propertiesOrder.add("Interaction Network");
        _propertiesOrder.add("Nodes");
        _propertiesOrder.add("Edges");
        _propertiesOrder.add("Matrix Data");
        _propertiesOrder.add("Expression patterns");
        _propertiesOrder.add("Expression conditions");
        
        _propertiesList.setPropertiesOrder(_propertiesOrder);
    }
    
    /**
     * The argument is not used. Every call refreshes all entries from the analyzer, whatever
     * object is passed.
     */
    public void adjustForObject(Object o) {
        updatePropertiesList();
        if (_csImpl != null) {
            _csImpl.fireChangeEvent(new ChangeEvent(this));
        }        
    }
    
    /**
     * Each group shows real values when its data is loaded, and "Not Loaded" with "-" placeholders
     * otherwise. The analyzer getters are re-queried on every line. Hidden keys are skipped, so a
     * refresh leaves them out of the list.
     */
    private void updatePropertiesList() {
        // Network and matrix data are tested separately, so either group can show values while the
        // other shows placeholders.
        boolean imFound = (_applic.getInteractionMap() != null);
        
        if (imFound) {
            updateProperty("Interaction Network",_applic.getInteractionMap().getName());
            updateProperty("Nodes",String.valueOf(_applic.getInteractionMap().sizeInteractors()));
            updateProperty("Edges",String.valueOf(_applic.getInteractionMap().sizeInteractions()));
        } else {
            updateProperty("Interaction Network","Not Loaded");
            updateProperty("Nodes","-");
            updateProperty("Edges","-");
        }
        
        boolean expFound = (_applic.getMainMatrixData() != null);
        
        if (expFound) {
            updateProperty("Matrix Data",_applic.getMainMatrixData().getName());
            updateProperty("Expression patterns",String.valueOf(_applic.getMainMatrixData().sizeProbes()));
            updateProperty("Expression conditions",String.valueOf(_applic.getMainMatrixData().sizeConditions()));
        } else {
            updateProperty("Matrix Data","Not Loaded");
            updateProperty("Expression patterns","-");
            updateProperty("Expression conditions","-");            
        }            
    }

    /**
     * Sets key to value in the list unless key is hidden; setPropertyVisible removes hidden keys.
     */
    private void updateProperty(String key, String value) {
        if (!_invisibleProperties.contains(key)) {
            _propertiesList.updateProperty(new Property(key,value));
        }
    }

    /**
     * Only a real change acts and fires an event. Showing a visible key or hiding a hidden one
     * does nothing.
     */
    public void setPropertyVisible(String key,boolean flag) {
        if (flag && _invisibleProperties.contains(key)) {
            _invisibleProperties.remove(key);
            updatePropertiesList();
            if (_csImpl != null) {
                _csImpl.fireChangeEvent(new ChangeEvent(this));
            }            
        } else
        if (!flag && !_invisibleProperties.contains(key)) {
            _invisibleProperties.add(key);
            _propertiesList.removeProperty(key);
            if (_csImpl != null) {
                _csImpl.fireChangeEvent(new ChangeEvent(this));
            }            
        }
    }
    
    public boolean isPropertyVisible(String key) {
        return !_invisibleProperties.contains(key);
    }
    
}
