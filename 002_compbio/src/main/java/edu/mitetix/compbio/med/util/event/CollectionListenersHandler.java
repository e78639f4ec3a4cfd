/*
 * Keeps a set of collection listeners and relays each added or removed event to all of them.
 */
package edu.mitetix.compbio.med.util.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CollectionListenersHandler
{
   /**
    * Because this is a set, registering the same listener twice still delivers each event to it
    * once, and delivery order is unspecified.
    */
   private Set/*<CollectionListener>*/ _listeners;

   public CollectionListenersHandler()
   {
      _listeners = new HashSet();
   }

   public void addCollectionListener(CollectionListener cl)
   {
      _listeners.add(cl);
   }

   public void removeCollectionListener(CollectionListener cl)
   {
      _listeners.remove(cl);
   }

   public void objectAdded(CollectionEvent ce)
   {
      // Dispatch iterates a copy, so a listener that adds or removes listeners while being called
      // affects only later events, not this loop.
      Set/*<CollectionListener>*/ s = new HashSet(_listeners);

      Iterator i = s.iterator();
      while( i.hasNext() )
      {
         CollectionListener cl = (CollectionListener)i.next();
         cl.objectAdded(ce);
      }
   }

   public void objectRemoved(CollectionEvent ce)
   {
      Set/*<CollectionListener>*/ s = new HashSet(_listeners);

      Iterator i = s.iterator();
      while( i.hasNext() )
      {
         CollectionListener cl = (CollectionListener)i.next();
         cl.objectRemoved(ce);
      }
   }
}
