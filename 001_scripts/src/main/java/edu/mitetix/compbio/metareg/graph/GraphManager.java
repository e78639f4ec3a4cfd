/*
 * Keeps a registry of Model objects keyed by ModelID and routes graph operations on them to
 * helpers. Callers register a model with manageModel and then refer to it by id. Each operation
 * resolves the id with getModel and passes the model on: to TopologyHandler for hiding, restoring
 * and undisplayed-link queries, to LayoutHandler for locking, aligning and distributing nodes, or
 * straight to the Model for its regulations and associations. Both handlers are built in the
 * constructor from the same Application and live until shutDown clears them, so shutDown must be
 * the last call.
 */
package edu.mitetix.compbio.metareg.graph;

import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GraphManager   {


    private Application _applic;

    /**
     * Each manager builds its own handlers, and all of them share the same Application.
     */
    private TopologyHandler _topologyHandler;
    private LayoutHandler _layoutHandler;

    /**
     * Registry of managed models keyed by their own getID(); manageModel keeps at most one model
     * per id.
     */
    private HashMap<ModelID, Model> _pathwaysMap;

    public GraphManager(Application applic) {

        _pathwaysMap = new HashMap();

        _applic = applic;
        _topologyHandler = new TopologyHandler(_applic);
        _layoutHandler = new LayoutHandler(_applic);
    }

    /**
     * Holds no pending work of its own, so it reports readiness to quit unconditionally.
     */
    public boolean prepareForShutdown() {
        return true;
    }

    public void shutDown() {
        System.out.println("GraphManager is quitting...");

        // Drops the references to the handlers and the application; after this, any hide, lock,
        // align or distribute call on this manager fails on the null handler.
        _layoutHandler = null;
        _topologyHandler = null;

        _applic = null;
    }


    /**
     * Registers a model under model.getID(). A null model is rejected, and so is a second model
     * whose id is already present, so an existing entry is never overwritten; call unmanageModel
     * first to replace one.
     */
    public void manageModel(Model model) {
        if (model == null) {
            throw new IllegalArgumentException("PathwayGraph is null and cannot be used.");
        }

        ModelID id = model.getID();
        if (_pathwaysMap.containsKey(id)) {
            throw new IllegalArgumentException("PathwayID is already present in the datasets mapping.");
        }

        _pathwaysMap.put(id, model);
    }

    /**
     * Removes the entry for id. A null or unknown id throws instead of being ignored, so calling
     * unmanage twice for the same id surfaces as an exception.
     */
    public void unmanageModel(ModelID id) {
        if (id == null) {
            throw new IllegalArgumentException("ID is null and cannot be used.");
        }

        if (!_pathwaysMap.containsKey(id)) {
            throw new IllegalArgumentException("PathwayID is not present in the pathways mapping.");
        }

        _pathwaysMap.remove(id);
    }

    /**
     * Looks the model up by id and throws IllegalArgumentException for a null or unregistered id
     * rather than returning null.
     */
    public Model getModel(ModelID id) {
        if (id != null && _pathwaysMap.containsKey(id)) {
            return _pathwaysMap.get(id);
        } else {
            throw new IllegalArgumentException("Illegal PathwayID.");
        }
    }

    /**
     * Returns the HashMap's live key view, not a copy. It reflects later manageModel and
     * unmanageModel calls, and removing an id from it removes that model from the registry.
     */
    public Set<ModelID> getAllModelIDs() {
        return _pathwaysMap.keySet();
    }

    /**
     * Scans every registered model for the one whose graph model is this exact Graph instance,
     * compared with == rather than equals. Unlike the ModelID overload, it returns null when
     * nothing matches.
     */
    public Model getModel(Graph gm) {
        for (Iterator i = _pathwaysMap.values().iterator() ; i.hasNext() ; ) {
            Model temp = (Model) i.next();
            if (temp.getGraphModel() == gm) {
                return temp;
            }
        }

        return null;
    }

    /**
     * Builds a fresh Model without registering it; pass it to manageModel so the id-based methods
     * can find it.
     */
    public Model createNewModel() {
        Model model = new Model();

        return model;
    }

    /**
     * The id is resolved before anything is hidden, so an unknown id throws and leaves the
     * topology untouched.
     */
    public void hideGraphComponent(GraphComponent gc, ModelID id) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        _topologyHandler.hideGraphComponent(gc, pathway);
    }

    public void stopHidingPathwayComponent(PathwayComponent pc, ModelID id, boolean isRestoreToNeighbors) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No model found for ModelID = " + id);
        }

        _topologyHandler.stopHidingPathwayComponent(pc, pathway, isRestoreToNeighbors);
    }


    /**
     * Answered by the model itself rather than by a handler.
     */
    public Set getAllRegulations(GraphComponent gc, ModelID id) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        return pathway.getAllRegulations(gc);
    }

    public Set getAllAssociations(Node n, ModelID id) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        return pathway.getAllAssociations(n);
    }

    /**
     * Delegated to the topology handler together with the resolved model.
     */
    public Set getUndisplayedRegulations(GraphComponent gc, ModelID id) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        return _topologyHandler.getUndisplayedRegulations(gc, pathway);
    }

    public Set getUndisplayedAssociations(Node n, ModelID id) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        return _topologyHandler.getUndisplayedAssociations(n, pathway);
    }

    /**
     * Layout calls pass the Model where LayoutHandler expects a PathwayGraph;
     * distributeSelectedNodes casts it back to Model to read its id.
     */
    public void lockNodeLocation(Node n, ModelID id, boolean isLocked) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        _layoutHandler.lockNodeLocation(n, pathway, isLocked);
    }

    public void lockSelectedNodesLocations(ModelID id, boolean isLocked) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        _layoutHandler.lockSelectedNodesLocations(pathway, isLocked);
    }

    /**
     * alignDirection must be one of LayoutHandler's ALIGN_ constants. Any other value makes the
     * handler throw IllegalArgumentException, but only when at least one node is selected.
     */
    public void alignSelectedNodes(ModelID id, int alignDirection) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        _layoutHandler.alignSelectedNodes(pathway, alignDirection);
    }

    /**
     * axis must be LayoutHandler.HORIZONTAL_AXIS or VERTICAL_AXIS; a selection of fewer than three
     * nodes leaves the layout unchanged whatever the axis.
     */
    public void distributeSelectedNodes(ModelID id, int axis) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        _layoutHandler.distributeSelectedNodes(pathway, axis);
    }

    public void hideSelectedGraphComponents(ModelID id) {
        Model pathway = getModel(id);
        if (pathway == null) {
            throw new IllegalArgumentException("No pathway found for PathwayID = " + id);
        }

        _topologyHandler.hideSelectedGraphComponents(pathway);
    }



}
