/*
 * Event whose single flag, fixed at construction, tells listeners whether the change was a
 * preprocessing change.
 */
package edu.mitetix.compbio.events;

public class GEDataChangedEvent {

	private boolean preprocChange;


	public GEDataChangedEvent(boolean isPreprocChange) {
		preprocChange = isPreprocChange;
	}

	public boolean isPreprocChange() { return preprocChange; };
}
