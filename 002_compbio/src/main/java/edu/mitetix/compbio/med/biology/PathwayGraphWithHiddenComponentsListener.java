package edu.mitetix.compbio.med.biology;

/**
 * An interface that listens to the hiding of pathway components.
 * 
 * @see PathwayGraph
 * @see PathwayGraphEventsHandler
 */
public interface PathwayGraphWithHiddenComponentsListener extends
		PathwayGraphListener {
	/**
	 * Notify this listener that a pathway component was hidden from the pathway
	 * graph.
	 * 
	 * @param pge
	 *            the event representing the hiding.
	 */
	public void componentHidden(PathwayGraphEvent pge);
}
