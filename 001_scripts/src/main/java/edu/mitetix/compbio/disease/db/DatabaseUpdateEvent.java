/*
 * Adds the object's state before an update. Only the new object is null-checked, so the prior one
 * may be null.
 */
package edu.mitetix.compbio.disease.db;

import unnamed.PCDBObject;

public class DatabaseUpdateEvent extends DatabaseEvent {

	private PCDBObject _pcdbObjectBefore;
	
	public DatabaseUpdateEvent(Object source, PCDBObject pcdbObject,
			PCDBObject pcdbObjectBefore) throws NullPointerException {
		super(source, pcdbObject);
		_pcdbObjectBefore = pcdbObjectBefore;
	}

	public PCDBObject getOldPCDBObject() {
		return _pcdbObjectBefore;
	}
}
