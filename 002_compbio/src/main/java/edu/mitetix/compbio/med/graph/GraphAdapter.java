package edu.mitetix.compbio.med.graph;

/**
 * An adapter class for graph listener.  This allows to implement a new listener while implementing only
 * the events of interest.
 */
public abstract class GraphAdapter implements GraphListener {
    /**
     * Empty body: subclasses override only when they need change events.
     */
    public void graphChanged(GraphEvent e) {
    }
}
