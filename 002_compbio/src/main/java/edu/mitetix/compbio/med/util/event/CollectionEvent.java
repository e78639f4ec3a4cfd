/*
 * Carries the collection that changed and the object added to it or removed from it, for
 * collection listeners.
 */
package edu.mitetix.compbio.med.util.event;

public class CollectionEvent
{
   private Object _source;

   private Object _object;


   public CollectionEvent(Object src, Object obj)
   {
      _source = src;
      _object = obj;
   }


   public Object getSource()
   {
      return _source;
   }

   public Object getObject()
   {
      return _object;
   }
}
