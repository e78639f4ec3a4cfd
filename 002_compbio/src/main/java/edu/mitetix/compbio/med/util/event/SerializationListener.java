/*
 * Callbacks that are told when an object has been read, written or changed.
 */
package edu.mitetix.compbio.med.util.event;

public interface SerializationListener
{
   public void objectRead(SerializationEvent se);

   public void objectWritten(SerializationEvent se);

   public void objectChanged(SerializationEvent se);
}
