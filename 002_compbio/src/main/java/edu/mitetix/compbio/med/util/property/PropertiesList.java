/*
 * An ordered collection of named properties that forwards every change, whether its own or a
 * contained property's, to its listeners with itself as the source. Properties live in a map keyed
 * by name, while a separate key list fixes display order. Removing a property leaves its key in
 * that list and the iterator skips such keys, so a removed name that is added again returns to its
 * old position. Listener support is created on the first addChangeListener call, and until then
 * changes fire nothing.
 */
package edu.mitetix.compbio.med.util.property;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSource;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PropertiesList implements ChangeListener, ChangeSource
{
  private String _header;

  private HashMap _properties;
  private LinkedList _propertiesOrder;

  private ChangeSourceImpl _csImpl;

  public PropertiesList()
  {
    _header = null;

    _properties = new HashMap();
    _propertiesOrder = new LinkedList();

    _csImpl = null;
  }

  /**
   * Replacing a property of the same name first stops listening to the old instance, so its later
   * changes no longer reach this list's listeners; a new name is appended to the end of the order.
   */
  public void updateProperty(Property p)
  {
    String key = p.getName();
    if( _properties.containsKey(key) )
    {
      ((Property)_properties.get(key)).removeChangeListener(this);
    }
    _properties.put(key, p);
    if( !_propertiesOrder.contains(key) )
    {
      _propertiesOrder.add(key);
    }
    p.addChangeListener(this);
    if( _csImpl != null )
    {
      _csImpl.fireChangeEvent(new ChangeEvent(this));
    }
  }

  public Property removeProperty(String key)
  {
    Property removedProperty = (Property)_properties.remove(key);
    if( removedProperty != null )
    {
      removedProperty.removeChangeListener(this);

      if( _csImpl != null )
      {
        _csImpl.fireChangeEvent(new ChangeEvent(this));
      }
    }
    return removedProperty;
  }

  public Property getProperty(String key)
  {
    Object obj = _properties.get(key);
    return (obj==null ? null : (Property)obj);
  }

  public void setHeader(String header)
  {
    this._header = header;
    if( _csImpl != null )
    {
      _csImpl.fireChangeEvent(new ChangeEvent(this));
    }
  }

  public String getHeader()
  {
    return _header;
  }

  /**
   * Moves the given keys to the front in the given order and keeps the rest in their old order.
   * For example, order [a, b, c] with [c, x] gives [c, x, a, b], and x is skipped when iterating
   * until a property named x exists.
   */
  public void setPropertiesOrder(List orderedKeys)
  {
    Iterator i = orderedKeys.iterator();
    while( i.hasNext() )
    {
      this._propertiesOrder.remove((String)i.next());
    }
    this._propertiesOrder.addAll(0, orderedKeys);

    if( _csImpl != null )
    {
      _csImpl.fireChangeEvent(new ChangeEvent(this));
    }
  }

  public int size()
  {
    return _properties.size();
  }

  public boolean isEmpty()
  {
     if( _properties.size() == 0 )
        return true;
     return false;
  }

  public void addChangeListener(ChangeListener cl)
  {
     if( _csImpl == null )
     {
        _csImpl = new ChangeSourceImpl();
     }
     _csImpl.addChangeListener(cl);
  }

  public void removeChangeListener(ChangeListener cl)
  {
     if( _csImpl != null )
     {
       _csImpl.removeChangeListener(cl);
     }
  }

  public void changeOccurred(ChangeEvent e)
  {
    if( _csImpl != null )
    {
      _csImpl.fireChangeEvent(new ChangeEvent(this));
    }
  }


  /**
   * The iterator walks the key list live: removing properties leaves that list untouched, but
   * adding a new name or reordering during iteration changes the LinkedList under it, which then
   * throws ConcurrentModificationException.
   */
  public Iterator iterator()
  {
    return new PropertiesListIterator();
  }

  class PropertiesListIterator implements Iterator
  {
    private Iterator/*<String>*/ _keysIterator;
    private String currentKey;
    private String nextKey;

    PropertiesListIterator()
    {
      _keysIterator = _propertiesOrder.iterator();
      currentKey = null;
      nextKey = null;
    }

    public boolean hasNext()
    {
      if( nextKey != null )
      {
        return true;
      }
      // skip ordered keys whose properties were removed
      while( _keysIterator.hasNext() )
      {
        nextKey = (String)_keysIterator.next();
        if( _properties.containsKey(nextKey) )
          return true;
      }
      nextKey = null;
      return false;
    }

    public Object next()
    {
      // Returns null instead of throwing when nothing is left.
      if( !hasNext() )
      {
        return null;
      }
      currentKey = nextKey;
      nextKey = null;
      return (Property)_properties.get(currentKey);
    }

    public void remove()
    {
      if( currentKey != null )
      {
        PropertiesList.this.removeProperty(currentKey);
        currentKey = null;
      }
    }
  }

  public void clearProperties()
  {
    // Empties the map and stops listening to its properties. No change event fires and the key order is kept.
    Iterator i = _properties.values().iterator();
    while( i.hasNext() )
    {
      ((Property)i.next()).removeChangeListener(this);
    }
    _properties.clear();
  }
}
