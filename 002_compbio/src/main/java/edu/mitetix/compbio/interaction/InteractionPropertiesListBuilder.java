package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.util.property.Property;

/**
 * Shows the sources of one interaction as property rows Source1 to Source6.
 */
public class InteractionPropertiesListBuilder extends SimplePropertiesListBuilder {
    private Interaction _currentInteraction = null;
    private GeneDB _domain = null;
    
    
    public InteractionPropertiesListBuilder() {
        super();
        
        
        // There are six fixed rows, so sources past the sixth are never shown.
        _propertiesOrder.add("Source1");
        _propertiesOrder.add("Source2");
        _propertiesOrder.add("Source3");
        _propertiesOrder.add("Source4");
        _propertiesOrder.add("Source5");
        _propertiesOrder.add("Source6");
        _propertiesList.setPropertiesOrder(_propertiesOrder);
    }
    
    /** Set whether the value displayed in the <code>propertyKey</code> property row should be shown.
     */
    public void setPropertyVisible(String propertyKey, boolean visible) {
        // A change event fires only when visibility actually changes, so repeated calls do
        // nothing.
        if (visible && _invisibleProperties.contains(propertyKey)) {
            // Set it to visible and fire the change event
            _invisibleProperties.remove(propertyKey);
            if (_currentInteraction != null) {
                updatePropertiesList();
            }
            if (_csImpl != null) {
                _csImpl.fireChangeEvent(new ChangeEvent(this));
            }
        } else if ((!visible) && (!_invisibleProperties.contains(propertyKey))) {
            // Set it to invisible and fire the change event
            _invisibleProperties.add(propertyKey);
            if (_currentInteraction != null) {
                updatePropertiesList();
            }
            if (_csImpl != null) {
                _csImpl.fireChangeEvent(new ChangeEvent(this));
            }
        }
    }
    
    /** Returns is the value displayed in the <code>propertyKey</code> property row should be shown.
     */
    public boolean isPropertyVisible(String propertyKey) {
        return !_invisibleProperties.contains(propertyKey);
    }
    
    
    /** Sets this builder adjust itself to work on <code>o</code>.
     */
    public void adjustForObject(Object o) throws IllegalArgumentException {
        // Anything other than an Interaction is rejected, including null.
        if (!(o instanceof Interaction)) {
            throw new IllegalArgumentException("This PropertiesListBuilder only supports Interaction objects.");
        }
        Interaction interaction = (Interaction)o;
        _currentInteraction = interaction;
        
        // The current InteractionSource order might have changed.
        // Update the properties list
        updatePropertiesList();
        
        if (_csImpl != null) {
            _csImpl.fireChangeEvent(new ChangeEvent(this));
        }
    }
    
    /** Updates the current properties list according to the current interaction.
     */
    private void updatePropertiesList() {
        // Iterate over all the InteractionSources.
        for (int k = 0; k < _propertiesOrder.size(); k++) {
            // Rows past the source count and hidden rows are removed. For example, with 2 sources,
            // Source1 and Source2 are updated and Source3 to Source6 are removed.
            if (k > (_currentInteraction.sizeSources() - 1) || _invisibleProperties.contains("Source" + (k+1))) {
                _propertiesList.removeProperty("Source" + (k+1));
            } else {
                _propertiesList.updateProperty(new Property("Source" + (k+1),
                        buildString(k)));
            }
        }
        
        // Now, the _propertiesList is updated
    }
    
    /**
     * Format is type;source;comment plus " pathway";method;reference. Null or empty parts are
     * skipped with their separator.
     */
    private String buildString(int count) {
        StringBuffer outStr = new StringBuffer();
        
        outStr.append(_currentInteraction.getSource(count).getType().toString());
        
        String source = _currentInteraction.getSource(count).getSource();
        if (source != null && !source.equals(""))
            outStr.append(";" +
                    _currentInteraction.getSource(count).getSource());
        
        String pathway = _currentInteraction.getSource(count).getComment();
        if (pathway != null && !pathway.equals(""))
            outStr.append(";" +
                    pathway +
                    " pathway");
        
        String method = _currentInteraction.getSource(count).getMethod();
        if (method != null && !method.equals(""))
            outStr.append(";" +
                    method);
        
        String ref = _currentInteraction.getSource(count).getReference();
        if (ref != null && !ref.equals(""))
            outStr.append(";" +
                    ref);
        
        return outStr.toString();
    }
}
