/*
 * Callbacks for database notifications; updates get the prior object too.
 */
package edu.mitetix.compbio.disease.db;

public interface DatabaseListener {

	public void filterChanged(DatabaseEvent event);

	public void objectInserted(DatabaseEvent event);

	public void objectUpdated(DatabaseUpdateEvent event);

	public void objectDeleted(DatabaseEvent event);
}
