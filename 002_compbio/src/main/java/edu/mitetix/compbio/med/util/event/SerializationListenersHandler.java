/*
 * Keeps a set of serialization listeners and relays read, written and changed events to each of
 * them, with one method per callback.
 */
package edu.mitetix.compbio.med.util.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SerializationListenersHandler
{
   /**
    * Duplicate registrations collapse to one entry, and the order in which listeners are called is
    * unspecified.
    */
   private Set/*<SerializationListener>*/ _listeners;

   public SerializationListenersHandler()
   {
      _listeners = new HashSet();
   }

   public void addSerializationListener(SerializationListener sl)
   {
      _listeners.add(sl);
   }

   public void removeSerializationListener(SerializationListener sl)
   {
      _listeners.remove(sl);
   }

   public void objectRead(SerializationEvent ce)
   {
      // Iterates a snapshot, so listeners may register or remove listeners during the callback
      // without breaking the loop; such changes apply from the next event.
      Set/*<SerializationListener>*/ s = new HashSet(_listeners);

      Iterator i = s.iterator();
      while( i.hasNext() )
      {
         SerializationListener sl = (SerializationListener)i.next();
         sl.objectRead(ce);
      }
   }

   public void objectWritten(SerializationEvent ce)
   {
      Set/*<SerializationListener>*/ s = new HashSet(_listeners);

      Iterator i = s.iterator();
      while( i.hasNext() )
      {
         SerializationListener sl = (SerializationListener)i.next();
         sl.objectWritten(ce);
      }
   }

   public void objectChanged(SerializationEvent ce)
   {
      Set/*<SerializationListener>*/ s = new HashSet(_listeners);

      Iterator i = s.iterator();
      while( i.hasNext() )
      {
         SerializationListener sl = (SerializationListener)i.next();
         sl.objectChanged(ce);
      }
   }
}
