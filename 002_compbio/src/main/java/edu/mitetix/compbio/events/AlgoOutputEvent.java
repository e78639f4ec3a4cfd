/*
 * Carries one piece of algorithm output text with started and finished flags, both false until set
 * and changeable after construction.
 */
package edu.mitetix.compbio.events;

public class AlgoOutputEvent {
	
	private String text;
	private boolean started = false;
	private boolean finished = false;
	
	public AlgoOutputEvent(String inText) {
		text = inText;
	}
	
	public String getText() {
		return text;
	}
	
	public boolean isFinished() { return finished; };
	public boolean isStarted() { return started; };
	
	public void setFinished(boolean b) { finished = b; };
	public void setStarted(boolean b) { started = b; };

}
