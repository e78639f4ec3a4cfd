/*
 * Holds an ordered list of conditions as a Swing list model and relays condition events. Direct
 * adds fire both list-data and condition events. Events received as a listener update the list,
 * report every row as changed, and are re-broadcast to this model's own listeners. The selection
 * and observation callbacks do nothing.
 */
package edu.mitetix.compbio.metareg.conditions;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * Conditions list model.
 * <br/>
 * This class contains a list of Conditions. It is a list model
 * for using in a standard graphical list component and implements the ConditionsListener
 * interface, so it can register for condition-added-removed events.
 */
public class ConditionsList extends AbstractListModel implements Serializable, ConditionsListener
{
	protected ConditionsEventHandler _ceHandler = new ConditionsEventHandler();
	protected AbstractList<Condition> _set = new ArrayList();
		
	protected Condition _currentCond = null;
		
	public boolean addCondition(Condition cond)
	{
		if (cond == null) {
			return false;
		}
		// ArrayList.add always returns true, so this branch is always taken. This model's
		// list-data listeners and its condition listeners are told of the new row.
		if (_set.add(cond))
		{
			fireIntervalAdded(this,getIndex(cond),getIndex(cond));
			_ceHandler.conditionAdded(new ConditionsEvent(this,cond,null));
			return true;
		}
		return false;
		
	}
			
	public boolean remove(Condition cond)
	{
		// The index is taken before removal because the condition can no longer be found
		// afterwards. An absent condition gives -1, but then remove returns false and no event
		// fires. Only list-data listeners are told, not condition listeners.
		int index = getIndex(cond);
		if (_set.remove(cond))
		{
			fireIntervalRemoved(this,index,index);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Linear scan by equals, so the first equal element wins; for [a, b, a], getIndex(a) is 0. A
	 * null or absent condition gives -1.
	 */
	public int getIndex(Condition cond)
	{
		if (cond == null) { return -1;
		}
	 	int count=0;
		for(Iterator i=_set.iterator();
			i.hasNext();)
		{
			if (cond.equals((Condition)i.next()))
			{
				return count;
			}
			else
			{
				count++;
			}
		}
		
		return -1;
	}
				
	public boolean contains(Condition cond)
	{
		return _set.contains(cond);
	}
	
	public int getSize()
	{
		return _set.size();
	}
	
	public int size()
	{
	    return _set.size();
	}
	
	public Condition getElementAt(int index)
	{
	    // The valid range is 0 to size-1; with three conditions, index 3 throws.
	    if ((index < 0)||(index >= _set.size()))
	    {
	        throw new IllegalArgumentException("Illegal index.");   
	    }
	    int count=0;
	    for(Iterator i=_set.iterator();
	    	i.hasNext();)
	    {
	        Condition cond = (Condition)i.next();
	        if (count++ == index)
	        {
	            return cond;
	        }
	    }
	    
	    throw new IllegalStateException("This line should not be reached.");
	}
		
	public Iterator iterator()
	{
	    return _set.iterator();
	}
	
	public void conditionAdded(ConditionsEvent ce)
	{
		_set.add(ce.getCondition());
		// Reports every row, 0 to size, as changed rather than a single inserted row.
		super.fireContentsChanged(this,0,_set.size());
		_ceHandler.conditionAdded(ce);
	}
	
	public void conditionRemoved(ConditionsEvent ce)
	{
		_set.remove(ce.getCondition());
		super.fireContentsChanged(this,0,_set.size());
		_ceHandler.conditionRemoved(ce);
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce)
	{
		
	}
	
	public void observationAdded(ConditionsEvent ce)
	{
		
	}
	
	public void observationRemoved(ConditionsEvent ce)
	{
		
	}
	
	public void conditionSelected(ConditionsEvent ce)
	{
		
	}
	
	public Vector<Condition> getConditions()
	{
		// Returns a copy, so changes to the vector do not alter this model.
		return new Vector<Condition>(_set);
	}
	
	public void addConditionsListener(ConditionsListener sl)
	{
		_ceHandler.addConditionsListener(sl);
	}
	
	public void removeConditionsListener(ConditionsListener sl)
	{
		_ceHandler.removeConditionsListener(sl);
	}
}
