/*
 * Carries the source of a database notification and, for object events, the affected PCDBObject.
 */
package edu.mitetix.compbio.disease.db;

import unnamed.PCDBObject;

public class DatabaseEvent {

	private Object _source;

	private PCDBObject _pcdbObject;

	// Constructor method for DatabaseEvent
	public DatabaseEvent(Object source) {
		_source = source;
	}

	// Constructor method for DatabaseEvent
	public DatabaseEvent(Object source, PCDBObject pcdbObject) throws NullPointerException {
		// Only this form rejects a null object. The one-argument form leaves it null.
		this(source);
		if (pcdbObject == null) {
			throw new NullPointerException(" Null PCDBObject passed to DatabaseEvent");
		}
		_pcdbObject = pcdbObject;
	}

	public Object getSource() {
		return _source;
	}

	public PCDBObject getPCDBObject() {
		return _pcdbObject;
	}
}
