package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.util.property.Property;

import java.util.Iterator;
import java.util.Set;

/**
 * PropertiesListBuilder which creates properties for an interacting subset (module): its title,
 * sizes, the number of nodes with each node property, and its attributes.
 * Not thread-safe.
 */
public class InteractingSubsetPropertiesListBuilder extends SimplePropertiesListBuilder {
    // The subset whose properties are currently being displayed.
    private AnnotatedInteractorSet _currentSubset = null;

    /**
     * The fixed rows come first; node properties and attributes follow in their own order.
     */
    public InteractingSubsetPropertiesListBuilder() {
        super();
        _propertiesOrder.add("Title");
        _propertiesOrder.add("Nodes");
        _propertiesOrder.add("Edges");
        _propertiesList.setPropertiesOrder(_propertiesOrder);
    }

    /**
     * Updates the list of properties, to be displayed later
     * @param object should be an instance of AnnotatedInteractorSet (e.g. Module)
     */
    public void adjustForObject(Object object) {
        if (!(object instanceof AnnotatedInteractorSet)) {
            throw new IllegalArgumentException("This PropertiesListBuilder only supports interacting subset objects.");
        }
        _currentSubset = (AnnotatedInteractorSet)object;
        updatePropertiesList();
        if (_csImpl != null) {
            _csImpl.fireChangeEvent(new ChangeEvent(this));
        }
    }

    /**
     * Rebuilds all rows, since node properties and attributes differ between subsets.
     */
    private void updatePropertiesList() {
        _propertiesList.clearProperties();
        _propertiesList.setHeader(_currentSubset.getTitle());
        _propertiesList.updateProperty(new Property("Title", _currentSubset.getTitle()));
        _propertiesList.updateProperty(new Property("Nodes", String.valueOf(_currentSubset.size())));
        _propertiesList.updateProperty(new Property("Edges", String.valueOf(countInnerEdges())));
        for (String prop : _currentSubset.getNodePropertyNames()) {
            _propertiesList.updateProperty(new Property("Property: " + prop,
                    String.valueOf(_currentSubset.sizeWithProperty(prop))));
        }
        for (String attrib : _currentSubset.getAttributeNames()) {
            Object val = _currentSubset.getAttribute(attrib);
            _propertiesList.updateProperty(new Property(attrib, val == null ? "-" : val.toString()));
        }
    }

    /**
     * Counts the interactions with both ends in the subset, each once.
     */
    private int countInnerEdges() {
        Set<Interactor> nodes = _currentSubset.getNodes();
        int count = 0;
        for (Interactor n : nodes) {
            for (Iterator i = n.getOutgoingEdges().iterator(); i.hasNext();) {
                Interaction e = (Interaction)i.next();
                if (nodes.contains(e.getTarget()))
                    count++;
            }
        }
        return count;
    }
}
