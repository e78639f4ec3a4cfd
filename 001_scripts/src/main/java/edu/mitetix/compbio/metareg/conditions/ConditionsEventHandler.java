/*
 * Keeps a set of ConditionsListener objects and passes each condition or observation event on to
 * all of them. Each public notify method copies the set and calls the matching listener method on
 * every member. Adding an equal listener twice has no effect, and calls happen in hash order, so
 * no listener can rely on being notified before another.
 */
package edu.mitetix.compbio.metareg.conditions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConditionsEventHandler
{
    /**
     * Raw set; each element is cast to ConditionsListener when an event is dispatched.
     */
    private Set _listeners = new HashSet();
    
    public void addConditionsListener(ConditionsListener pgl)
    {
        _listeners.add(pgl);
    }
    
    public void removeConditionsListener(ConditionsListener pgl)
    {
        _listeners.remove(pgl);
    }
 
    public void conditionAdded(ConditionsEvent ce)
    {
        // Iterating a copy lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException; such changes take effect from the next event.
        Set s = new HashSet(_listeners);
        for(Iterator i=s.iterator();
            i.hasNext();)
        {
            ConditionsListener cl =
                (ConditionsListener)i.next();
            cl.conditionAdded(ce);
        }
    }
    
    public void conditionRemoved(ConditionsEvent ce)
    {
        Set s = new HashSet(_listeners);
        for(Iterator i=s.iterator();
            i.hasNext();)
        {
            ConditionsListener pgl = 
                (ConditionsListener)i.next();
            pgl.conditionRemoved(ce);
        }
    }
    
   /**
    * Forwards to conditionLoadingSessionFinished, the one listener method whose name differs from
    * the notify method.
    */
   public void conditionSession(ConditionsEvent ce)
    {
        Set s = new HashSet(_listeners);
        for(Iterator i=s.iterator();
            i.hasNext();)
        {
            ConditionsListener pgl = 
                (ConditionsListener)i.next();
            pgl.conditionLoadingSessionFinished(ce);
        }
    }
    
    public void observationAdded(ConditionsEvent ce)
    {
        Set s = new HashSet(_listeners);
        for(Iterator i=s.iterator();
            i.hasNext();)
        {
            ConditionsListener pgl = 
                (ConditionsListener)i.next();
            pgl.observationAdded(ce);
        }
    }
    
    public void observationRemoved(ConditionsEvent ce)
    {
        Set s = new HashSet(_listeners);
        for(Iterator i=s.iterator();
            i.hasNext();)
        {
            ConditionsListener pgl = 
                (ConditionsListener)i.next();
            pgl.observationRemoved(ce);
        }
    }
    
    public void conditionSelected(ConditionsEvent ce)
    {
        Set s = new HashSet(_listeners);
        for(Iterator i=s.iterator();
            i.hasNext();)
        {
            ConditionsListener pgl = 
                (ConditionsListener)i.next();
            pgl.conditionSelected(ce);
        }
    }
}
