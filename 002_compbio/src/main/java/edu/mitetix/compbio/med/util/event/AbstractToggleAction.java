/*
 * A Swing action that flips a boolean state each time it fires and keeps chosen action properties
 * in step with that state. Subclasses register on/off value pairs with putToggleValues and supply
 * their own work in doActionPerformed. actionPerformed calls that work only after the state, the
 * toggle property and every registered pair have been updated. setToggleState changes the state
 * from code without running the subclass work.
 */
package edu.mitetix.compbio.med.util.event;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class AbstractToggleAction extends AbstractAction
{
    public static final String PROPERTY_TOGGLE = "Toggle";

    private boolean _toggleState;

    /**
     * Each value is a two-element array holding the on value at index 0 and the off value at index
     * 1, so with the state false the second element is put. The map is created on the first
     * registration.
     */
    private Map/*<String (property key), Object[] (value)>*/ _toggleValuesMap;


    public AbstractToggleAction()
    {
        super();
        _toggleState = false;
    }

    public AbstractToggleAction(String name)
    {
        super(name);
        _toggleState = false;
    }

    public AbstractToggleAction(String name, Icon icon)
    {
        super(name, icon);
        _toggleState = false;
    }

    public synchronized boolean getToggleState()
    {
        return _toggleState;
    }

    protected void putToggleValues(String propertyName, Object onValue, Object offValue)
    {
        if( _toggleValuesMap == null )
        {
            _toggleValuesMap = new HashMap();
        }
        _toggleValuesMap.put(propertyName, new Object[]{onValue, offValue} );
        resetToggleValues();
    }

    private void resetToggleValues()
    {
        if( _toggleValuesMap == null )
            return;

        Iterator i = _toggleValuesMap.keySet().iterator();
        while( i.hasNext() )
        {
            String key = (String)i.next();
            putValue(key, ((Object[])_toggleValuesMap.get(key))[_toggleState ? 0 : 1] );
        }
    }

    public synchronized void setToggleState(boolean b)
    {
        // Setting the current state again returns early, so nothing is put and no property change
        // is seen.
        if( _toggleState == b )
            return;

        _toggleState = b;
        putValue( PROPERTY_TOGGLE, new Boolean(_toggleState) );
        resetToggleValues();
    }

    public void actionPerformed(ActionEvent e)
    {
        _toggleState = !_toggleState;
        putValue( PROPERTY_TOGGLE, new Boolean(_toggleState) );
        resetToggleValues();
        doActionPerformed(e);
    }

    protected abstract void doActionPerformed(ActionEvent e);
}
