/*
 * Callback interface through which a receiver is handed each AlgoOutputEvent.
 */
package edu.mitetix.compbio.events;

public interface AlgoOutputListener {
	public void onOutput(AlgoOutputEvent event);
}
