/*
 * A named value that tells its listeners each time the value is set, even when the new value
 * equals the old one. The name is fixed at construction, which PropertiesList relies on as its
 * key. Listener support is created only when the first listener registers.
 */
package edu.mitetix.compbio.med.util.property;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSource;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;

public class Property implements ChangeSource
{
  private String _name;
  private Object _value;

  private ChangeSourceImpl _csImpl;

  public Property(String name)
  {
    this._name = name;
    this._value = null;
    this._csImpl = null;
  }

  public Property(String name, Object value)
  {
    this._name = name;
    this._value = value;
    this._csImpl = null;
  }


  public String getName()
  {
    return _name;
  }

  public Object getValue()
  {
    return _value;
  }

  public void setValue(Object obj)
  {
    this._value = obj;
    if( _csImpl != null )
    {
      _csImpl.fireChangeEvent(new ChangeEvent(this));
    }
  }

  public void addChangeListener(ChangeListener cl)
  {
    if( _csImpl == null )
    {
      _csImpl = new ChangeSourceImpl();
    }
    _csImpl.addChangeListener(cl);
  }

  /**
   * Removing a listener before any has been added does nothing.
   */
  public void removeChangeListener(ChangeListener cl)
  {
    if( _csImpl != null )
    {
      _csImpl.removeChangeListener(cl);
    }
  }
}
