package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;
import edu.mitetix.compbio.med.util.property.Property;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * VariablePropertiesListBuilder can turn a Variable object into a
 * PropertiesList object describing the Variable.
 *
 */
public class VariablePropertiesListBuilder
    implements PropertiesListBuilder
{
    // Property key names
    public static final String PROPERTY_NAME = "Name";
    public static final String PROPERTY_TYPE = "Type";
    public static final String PROPERTY_CARDINALITY = "Cardinality";
    public static final String PROPERTY_LOGIC = "Logic";
    public static final String PROPERTY_DESC = "Description";


    // New Variable Object members
    // _propertiesOrder is the order in which the property keys will be used
    // in the PropertiesList object.
    private LinkedList _propertiesOrder = new LinkedList();
    /**
     * Keys in this set are skipped when the list is refreshed.
     */
    private HashSet _invisibleProperties = new HashSet();

    // Other Members
    private Variable _currentVariable = null;
    private PropertiesList _propertiesList = new PropertiesList();
    /**
     * Created on the first addChangeListener call. Until then no events are fired.
     */
    private ChangeSourceImpl _csImpl = null;
    
    /**
     * Create a VariablePropertiesListBuilder.
     */
    public VariablePropertiesListBuilder()
    {
        _propertiesOrder.add(PROPERTY_NAME);
        _propertiesOrder.add(PROPERTY_TYPE);
        _propertiesOrder.add(PROPERTY_CARDINALITY);
        _propertiesOrder.add(PROPERTY_LOGIC);
        _propertiesOrder.add(PROPERTY_DESC);
        _propertiesList.setPropertiesOrder(_propertiesOrder);
    }
    
    /**
     * Set object to display.
     * @param o Object
     */
    public void adjustForObject(Object o) 
    {
        // Any other object type throws IllegalArgumentException and leaves the current variable
        // unchanged.
        if (!(o instanceof Variable))
        {
            throw new IllegalArgumentException("This PropertiesListBuilder only supports Variable objects.");
        }
        
        Variable variable = (Variable)o;

        _currentVariable = variable;
        updatePropertiesList();
        
        // Fire change event to update widget with new properties list when we
        // switch objects.
        if (_csImpl != null)
        {
            _csImpl.fireChangeEvent(new ChangeEvent(this));
        }
        
    }

    /**
     * Get object to display.
     * @return the associated PropertiesList
     */
    public PropertiesList getPropertiesList()
    {
        return _propertiesList;
    }

    /**
     * Turn on or off visibility of a property.
     *
     * @param key String key of the property
     * @param flag Set the property value to visible?
     */
    public void setPropertyVisible(String key, boolean flag)
    {
        // If visibility turned on and currently in the invisible set, remove it
        if (flag && _invisibleProperties.contains(key))
        {
            // Events fire only on a real change. Calling again with the current flag does nothing.
            _invisibleProperties.remove(key);
            if (_currentVariable != null)
            {
                updatePropertiesList();
            }
            
            if (_csImpl != null)
            {
                _csImpl.fireChangeEvent(new ChangeEvent(this));
            }
        }
        // If visibility turned off and not in set, add to set
        else if (!flag && !_invisibleProperties.contains(key))
        {
            _invisibleProperties.add(key);
            _propertiesList.removeProperty(key);
            updatePropertiesList();
            
            if (_csImpl != null)
            {
                _csImpl.fireChangeEvent(new ChangeEvent(this));
            }
        }
    }

    /**
     * Check if a property is visible using the property's key.
     *
     * @param key String key of the property
     * @return True if the property is to be displayed, false if hidden.
     */
    public boolean isPropertyVisible(String key)
    {
        return !(_invisibleProperties.contains(key));
        
    }

    /**
     * Move the given property keys to the start of the properties order.
     *
     * @param orderedKeys List of property keys, in order.
     */
    public void setPropertiesOrder(List orderedKeys)
    {
        // Remove the properties in the new list from the old list, then add
        // the list to the start of the old list (to preserve relative order
        // of non-moved elements).
        Iterator i = orderedKeys.iterator();
        while (i.hasNext())
        {
            // LinkedList.remove drops only the first occurrence of each key. Keys that were not in
            // the order are simply added.
            _propertiesOrder.remove((String)i.next());
        }
        // For example, the default order with [Logic, Type] becomes Logic, Type, Name,
        // Cardinality, Description.
        _propertiesOrder.addAll(0, orderedKeys);

        // Update PropertiesList with new order of keys
        _propertiesList.setPropertiesOrder(_propertiesOrder);
        
        // Fire an event to update viewers of changes in properties order
        if (_csImpl != null)
        {
            _csImpl.fireChangeEvent(new ChangeEvent(this));
        }
    }


    /**
     * Updates the properties list with the current variable's data.
     */
    private void updatePropertiesList()
    {
        // Requires a current variable with a non-null logic. The header is set regardless of the
        // visibility settings.
        _propertiesList.setHeader(_currentVariable.getFullName());

        // Hidden keys are skipped here; setPropertyVisible removes them from the list.
        // Description is in the order but is never filled here.
        if (!_invisibleProperties.contains(PROPERTY_NAME))
        {
            _propertiesList.updateProperty(new Property(PROPERTY_NAME, _currentVariable.getComment()));
        }
        
	if (!_invisibleProperties.contains(PROPERTY_LOGIC))
        {
            _propertiesList.updateProperty(new Property(PROPERTY_LOGIC, 
                                                        String.valueOf(_currentVariable.getLogic().getScript())));
        }

	if (!_invisibleProperties.contains(PROPERTY_CARDINALITY))
        {
            _propertiesList.updateProperty(new Property(PROPERTY_CARDINALITY, 
                                                        String.valueOf(_currentVariable.getCardinality())));
        }
	if (!_invisibleProperties.contains(PROPERTY_TYPE))
        {
            _propertiesList.updateProperty(new Property(PROPERTY_TYPE, 
                                                        _currentVariable.TypeToDescription()));
	}

    }
    
    /**
     * Add a change listener. Whenever the properties list changes or the
     * ordering of the properties changes, the listener will be notified.
     * @param cl the ChangeListener to add
     */
    public void addChangeListener(ChangeListener cl)
    {
        if (_csImpl == null)
        {
            _csImpl = new ChangeSourceImpl();
        }
        _csImpl.addChangeListener(cl);
    }

    /**
     * Remove a change listener.
     * @param cl the ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener cl)
    {
        // Removing a listener before any was added does nothing.
        if (_csImpl != null)
        {
            _csImpl.removeChangeListener(cl);
        }
    }
}
