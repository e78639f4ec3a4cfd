/*
 * Base for builders that keep a PropertiesList together with an ordered key list and tell
 * ChangeListeners when that order changes. Listener support is created on the first
 * addChangeListener, so setPropertiesOrder fires events only after a listener has been added.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class SimplePropertiesListBuilder implements PropertiesListBuilder{
    protected LinkedList _propertiesOrder = new LinkedList();
    protected HashSet _invisibleProperties = new HashSet();
    protected PropertiesList _propertiesList = new PropertiesList();
    protected ChangeSourceImpl _csImpl = null;
    
    public PropertiesList getPropertiesList(){
		return _propertiesList;
    }

    /**
     * Moves the given keys to the front in the given order and keeps the other keys after them;
     * order [a,b,c] with [c,x] becomes [c,x,a,b].
     */
    public void setPropertiesOrder(List orderedKeys){
      Iterator i = orderedKeys.iterator();
      while(i.hasNext()){
	    _propertiesOrder.remove((String)i.next());
      }
      _propertiesOrder.addAll(0, orderedKeys);
      //will add any keys not explicitly ordered here after (automatically).
      _propertiesList.setPropertiesOrder(_propertiesOrder);
      //notify listeners
      if(_csImpl != null){
    	  _csImpl.fireChangeEvent(new ChangeEvent(this));
      }
    }
    
    /* ChangeSource implementation: */
    public void addChangeListener(ChangeListener cl){
	if(_csImpl == null){
	    _csImpl = new ChangeSourceImpl();
	}
	_csImpl.addChangeListener(cl);
    }
    public void removeChangeListener(ChangeListener cl){
	if(_csImpl != null){
	    _csImpl.removeChangeListener(cl);
	}
    }
}
