/*
 * Changes which pathway components a PathwayGraphWithHiddenComponents shows: it hides components,
 * takes them out of the hidden state, and expands edges or edge nodes by adding their endpoint
 * components. Expansion picks a single location next to the source component with
 * calcNewNodeLocation, adds components there with addPathwayComponent, and reports the edges it
 * handled in a PathwayComponentsOperationResult holding succeeded and failed sets. Graph
 * components point back to their pathway data through getUserData, which the methods cast to
 * PathwayComponent or PathwayEdge. Selection-based hiding copies the selection under the pathway's
 * monitor before acting on it.
 */
package edu.mitetix.compbio.metareg.graph;

import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.biology.PathwayComponentsOperationResult;
import edu.mitetix.compbio.med.biology.PathwayEdge;
import edu.mitetix.compbio.med.biology.PathwayGraph;
import edu.mitetix.compbio.med.biology.PathwayGraphWithHiddenComponents;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TopologyHandler   {

    /**
     * Selects which end of each PathwayEdge doExpandPathwayEdges adds; any other value throws, but
     * only once a non-hidden edge is reached.
     */
    private static final int FIRST_COMPONENT = 100;
    private static final int SECOND_COMPONENT = 101;

    /**
     * Added to a new node's position by calcNewNodeLocation, and only when the adjacent component
     * lies in the left or top half of the graph.
     */
    private static final int ADJACENT_NODE_OFFSET_X = 0;
    private static final int ADJACENT_NODE_OFFSET_Y = 0;


    private Application _applic;

    TopologyHandler(Application applic) {
        _applic = applic;
    }

    /**
     * Adds the chosen endpoint of each edge near gc and sorts the edges into succeeded and failed.
     * A null edge set yields null rather than an empty result. Hidden edges fail. An endpoint that
     * is not yet showing is added and counts as a success unless addPathwayComponent returns null.
     * An endpoint already showing while the edge is not records gc itself as a success. Edges
     * whose endpoint and edge both show end up in neither set.
     */
    private PathwayComponentsOperationResult doExpandPathwayEdges(GraphComponent gc, Set pathwayEdges, PathwayGraphWithHiddenComponents pathway, int componentIndex) {
        if (pathwayEdges == null) {
            return null;
        }

        Set expansionSucceededPCs = new HashSet();
        Set expansionFailedPCs = new HashSet();

        // Every endpoint added here shares this one location, computed once from gc.
        Point nodesLocation = calcNewNodeLocation(gc, pathway);

        Set addedGraphComponents = new HashSet();
        for (Iterator i = pathwayEdges.iterator() ; i.hasNext() ; ) {
            PathwayEdge edge = (PathwayEdge) i.next();

            if (pathway.isHidden(edge)) {
                expansionFailedPCs.add(edge);
            } else {

                PathwayComponent pc;
                switch (componentIndex) {
                    case FIRST_COMPONENT :
                        pc = edge.getFirstPathwayComponent();
                        break;
                    case SECOND_COMPONENT :
                        pc = edge.getSecondPathwayComponent();
                        break;
                    default :
                        throw new IllegalArgumentException("Illegal component index.");
                }

                if (!pathway.isShowing(pc)) {
                    GraphComponent addedGC = pathway.addPathwayComponent(pc, nodesLocation);
                    if (addedGC == null) {
                        expansionFailedPCs.add(edge);
                    } else {
                        addedGraphComponents.add(addedGC);

                        expansionSucceededPCs.add(edge);
                    }
                } else if (!pathway.isShowing(edge)) {
                    addedGraphComponents.add(gc);

                    expansionSucceededPCs.add(edge);
                }

            }
        }

        updateRequiredPathwayEdges(addedGraphComponents, pathway);

        return new PathwayComponentsOperationResult(expansionSucceededPCs, expansionFailedPCs);
    }

    /**
     * Treats the node's user data as the PathwayEdge the node stands for, so a node carrying
     * anything else throws ClassCastException. The edge succeeds only when neither endpoint is
     * hidden, and both endpoints are then added.
     */
    public PathwayComponentsOperationResult expandRegulationNode(Node regNode, PathwayGraphWithHiddenComponents pathway) {

        PathwayEdge pe = (PathwayEdge) regNode.getUserData();
        Set addedGraphComponents = new HashSet();
        Set operationSucceededRegulations = new HashSet();
        Set operationFailedRegulations = new HashSet();

        Point nodesLocation = calcNewNodeLocation(regNode, pathway);

        PathwayComponent firstPC = pe.getFirstPathwayComponent();
        PathwayComponent secondPC = pe.getSecondPathwayComponent();

        if (pathway.isHidden(firstPC) || pathway.isHidden(secondPC)) {
            operationFailedRegulations.add(pe);
        } else {

            // Both endpoints go to the same point, so they start out placed on top of one another.
            addedGraphComponents.add(pathway.addPathwayComponent(firstPC, nodesLocation));
            addedGraphComponents.add(pathway.addPathwayComponent(secondPC, nodesLocation));

            updateRequiredPathwayEdges(addedGraphComponents, pathway);

            operationSucceededRegulations.add(pe);
        }

        return new PathwayComponentsOperationResult(operationSucceededRegulations, operationFailedRegulations);
    }


    /**
     * Follows the same steps as expandRegulationNode, applied to an association node.
     */
    public PathwayComponentsOperationResult expandAssociationNode(Node assNode, PathwayGraphWithHiddenComponents pathway) {

        PathwayEdge pe = (PathwayEdge) assNode.getUserData();
        Set addedGraphComponents = new HashSet();
        Set operationSucceededAssociations = new HashSet();
        Set operationFailedAssociations = new HashSet();

        Point nodesLocation = calcNewNodeLocation(assNode, pathway);

        PathwayComponent firstPC = pe.getFirstPathwayComponent();
        PathwayComponent secondPC = pe.getSecondPathwayComponent();

        if (pathway.isHidden(firstPC) || pathway.isHidden(secondPC)) {
            operationFailedAssociations.add(pe);
        } else {

            addedGraphComponents.add(pathway.addPathwayComponent(firstPC, nodesLocation));
            addedGraphComponents.add(pathway.addPathwayComponent(secondPC, nodesLocation));

            updateRequiredPathwayEdges(addedGraphComponents, pathway);

            operationSucceededAssociations.add(pe);
        }

        return new PathwayComponentsOperationResult(operationSucceededAssociations, operationFailedAssociations);
    }


    /**
     * The component's user data must be a PathwayComponent; the pathway itself does the hiding.
     */
    public void hideGraphComponent(GraphComponent gc, PathwayGraphWithHiddenComponents pathway) {
        pathway.hidePathwayComponent((PathwayComponent)gc.getUserData());
    }

    public void hideSelectedGraphComponents(PathwayGraphWithHiddenComponents pathway) {
        Set selectedGCs;

        // The selection is copied under the pathway's monitor and the hiding runs outside it, so
        // any selection changes caused by hiding do not disturb this loop.
        synchronized (pathway) {
            selectedGCs = new HashSet(pathway.getGraphModel().getSelectedGraphComponents());
        }

        for (Iterator i = selectedGCs.iterator() ; i.hasNext() ; ) {
            GraphComponent gc = (GraphComponent) i.next();
            hideGraphComponent(gc, pathway);
        }

    }

    /**
     * Does nothing for a component that is not hidden. Otherwise it calls removePathwayComponent
     * on the pathway and then, for an edge, puts the edge back between its endpoints when both of
     * them have graph components.
     */
    public void stopHidingPathwayComponent(PathwayComponent pc, PathwayGraphWithHiddenComponents pathway, boolean isRestoreToNeighbors) {
        if (!pathway.isHidden(pc)) {
            return;
        }

        pathway.removePathwayComponent(pc);

        // When restoring to neighbours is requested and addToNeighbors returns true, the edge
        // re-add below is skipped.
        if (isRestoreToNeighbors && addToNeighbors(pc, pathway)) {
            return;
        }

        if (pc instanceof PathwayEdge) {
            // The edge goes into a fresh set because addMissingPathwayEdges removes entries from
            // the set it receives.
            Set pathwayEdges = new HashSet();
            pathwayEdges.add(pc);

            Set addedGraphComponents = addMissingPathwayEdges(pathwayEdges, pathway);

            updateRequiredPathwayEdges(addedGraphComponents, pathway);
        }

    }

    private boolean addToNeighbors(PathwayComponent pc, PathwayGraphWithHiddenComponents pathway) {

        Set pathwayComponents = new HashSet();

        pathwayComponents.add(pc);

        return false;
    }

    public Set getUndisplayedRegulations(GraphComponent gc, PathwayGraph pathway) {
        Set dbRegs = new HashSet();

        return dbRegs;
    }

    public Set getUndisplayedAssociations(Node n, PathwayGraph pathway) {
        return new HashSet();
    }


    private void updateRequiredPathwayEdges(Set addedGraphComponents, PathwayGraph pathway) {
        if (!addedGraphComponents.isEmpty()) {
            getPathwayComponents(addedGraphComponents);
        }
    }

    /**
     * Maps each graph component to its user data; components that share user data collapse into
     * one entry.
     */
    private Set getPathwayComponents(Set graphComponents) {
        Set pathwayComponents = new HashSet();
        for (Iterator i = graphComponents.iterator() ; i.hasNext() ; ) {
            pathwayComponents.add(((GraphComponent)i.next()).getUserData());
        }

        return pathwayComponents;
    }

    /**
     * Adds each given edge the pathway does not already hold, but only when both of its endpoints
     * already have graph components; an edge with a missing endpoint is skipped without notice.
     * The passed set is modified in place.
     */
    private Set addMissingPathwayEdges(Set pathwayEdges, PathwayGraph pathway) {
        Set addedGraphComponents = new HashSet();

        Set existingPathwayEdges = pathway.getAllPathwayEdges();

        // Keep only the edges that are not yet part of the pathway
        pathwayEdges.removeAll(existingPathwayEdges);

        for (Iterator i = pathwayEdges.iterator() ; i.hasNext() ; ) {
            PathwayEdge temp = (PathwayEdge) i.next();

            GraphComponent firstGC = pathway.getGraphComponentByPathwayComponent(temp.getFirstPathwayComponent());
            GraphComponent secondGC = pathway.getGraphComponentByPathwayComponent(temp.getSecondPathwayComponent());


            if ((firstGC != null) && (secondGC != null)) {
                // Add pathway component but don't set location
                GraphComponent gc = pathway.addPathwayComponent(temp, null);
                if (gc != null) {
                    addedGraphComponents.add(gc);
                }
            }
        }

        return addedGraphComponents;
    }


    /**
     * Copies the adjacent component's location, leaving the original Point unchanged, and adds
     * each offset only below the graph's midpoint on that axis. For example, with a graph width of
     * 800, x 300 gets ADJACENT_NODE_OFFSET_X added while x 500 is kept as is.
     */
    private Point calcNewNodeLocation(GraphComponent adjacentGraphComponent, PathwayGraph pathway) {
        Point loc = new Point(adjacentGraphComponent.getLocation());
        Dimension graphDim = pathway.getGraphModel().getGraphDimension();

        loc.x += (loc.x < (graphDim.width / 2)) ? ADJACENT_NODE_OFFSET_X : 0;
        loc.y += (loc.y < (graphDim.height / 2)) ? ADJACENT_NODE_OFFSET_Y : 0;

        return loc;
    }

}
