package edu.mitetix.compbio.med.biology;

/**
 * Listener interface for changes in the pathway graph.
 * 
 * @see PathwayGraph
 */
public interface PathwayGraphListener {
	/**
	 * Notify this listener that a pathway component was added to the pathway
	 * graph.
	 * 
	 * @param pge
	 *            the event representing the addition
	 */
	public void componentAdded(PathwayGraphEvent pge);

	/**
	 * Notify this listener that a pathway component was removed from the
	 * pathway graph.
	 * 
	 * @param pge
	 *            the event representing the removal
	 */
	public void componentRemoved(PathwayGraphEvent pge);
}
