package edu.mitetix.compbio.med.graph;

/**
 * Listens to changes in the topology of a graph: nodes and edges added or
 * removed, and edges whose first or second item changed.
 */
public interface GraphTopologyListener extends GraphListener {

    /**
     * One callback per kind of topology change, so a listener can react to nodes and edges
     * separately.
     */
    abstract public void graphNodeAdded(GraphEvent ge);

    abstract public void graphNodeRemoved(GraphEvent ge);

    abstract public void graphEdgeAdded(GraphEvent ge);

    abstract public void graphEdgeRemoved(GraphEvent ge);

    /**
     * the first item of an edge changed.
     */
    abstract public void graphEdgeFirstGCChanged(GraphEvent ge);

    /**
     * as graphEdgeFirstGCChanged, but relative to the second item.
     */
    abstract public void graphEdgeSecondGCChanged(GraphEvent ge);

}
