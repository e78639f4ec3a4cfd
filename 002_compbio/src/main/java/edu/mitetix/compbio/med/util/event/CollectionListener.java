/*
 * Callbacks that receive notice when an object joins or leaves a collection.
 */
package edu.mitetix.compbio.med.util.event;

public interface CollectionListener
{
   public void objectAdded(CollectionEvent ce);

   public void objectRemoved(CollectionEvent ce);
}
