/*
 * Tracks one layout-thread slot per model ID, and starts and stops springs-and-gravity layout
 * threads for those IDs. An ID must first be registered with managePathway. Its map value is null
 * while it is idle and holds the running GraphLayoutThread otherwise, so isRunning only tests for
 * non-null. startLayoutThread and unmanagePathway each stop any existing thread first, and
 * shutDown stops every thread before it drops the application reference.
 */
package edu.mitetix.compbio.metareg.layout;

import edu.mitetix.compbio.med.layout.GraphLayoutThread;
import edu.mitetix.compbio.med.layout.SpringsAndGravity;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LayoutManager {

    private Application _applic;

    /**
     * Keys are ModelID; values are a GraphLayoutThread, or null for an ID that is registered but
     * idle.
     */
    private HashMap _layoutsMap;

    public LayoutManager(Application applic) {
        super();

        _layoutsMap = new HashMap();

        _applic = applic;
    }

    public boolean prepareForShutdown() {
        return true;
    }

    public void shutDown() {
        System.out.println("LayoutManager is quitting...");

        stopAllLayoutThreads();

        // After this, startLayoutThread would dereference a null application, so no layout can be
        // started once shut down.
        _applic = null;
    }

    public void managePathway(ModelID id) {
        if (id == null) {
            throw new IllegalArgumentException("ID is null and cannot be used.");
        }

        if (_layoutsMap.containsKey(id)) {
            throw new IllegalArgumentException("PathwayID is already present " + "in the layouts mapping.");
        }

        _layoutsMap.put(id, null);
    }

    public void unmanagePathway(ModelID id) {

        if (id == null) {
            throw new IllegalArgumentException("ID is null and cannot be used.");
        }

        if (!_layoutsMap.containsKey(id)) {
            throw new IllegalArgumentException("PathwayID is not present " + "in the layouts mapping.");
        }

        // The thread must be stopped before the key is removed, because stopLayoutThread rejects
        // IDs that are no longer in the map.
        stopLayoutThread(id);
        _layoutsMap.remove(id);
    }

    public Set getAllPathwayIDs() {
        // This is the map's live key view, so it reflects later registrations and removals.
        return _layoutsMap.keySet();
    }

    public GraphLayoutThread getLayoutThread(ModelID id) {

        if ((id == null) || (!_layoutsMap.containsKey(id))) {
            throw new IllegalArgumentException("Illegal PathwayID.");
        }

        return (GraphLayoutThread) _layoutsMap.get(id);
    }

    public boolean isRunning(ModelID id) {

        if ((id == null) || (!_layoutsMap.containsKey(id))) {
            throw new IllegalArgumentException("Illegal PathwayID.");
        }

        if (_layoutsMap.get(id) != null) {
            return true;
        } else {
            return false;
        }
    }

    public void startLayoutThread(ModelID id) {

        if ((id == null) || (!_layoutsMap.containsKey(id))) {
            throw new IllegalArgumentException("Illegal PathwayID.");
        }

        // Stopping first keeps at most one layout thread per ID; the call returns at once when
        // none is running.
        stopLayoutThread(id);

        _applic.getGraphManager().getModel(id);

        GraphLayoutThread layoutThread;

        layoutThread = new SpringsAndGravity();

        // Frame and graph model are set before start() so the thread has both from its first step.
        layoutThread.setFrame(_applic.getViewManager().getModelFrame(id));
        layoutThread.setGraphModel(_applic.getGraphManager().getModel(id).getGraphModel());

        layoutThread.start();

        _layoutsMap.put(id, layoutThread);

        System.out.println("Layout thread started for pathwayID " + id + ".");
    }

    public void stopLayoutThread(ModelID id) {

        if ((id == null) || (!_layoutsMap.containsKey(id))) {
            throw new IllegalArgumentException("Illegal PathwayID.");
        }

        GraphLayoutThread layoutThread;

        layoutThread = (GraphLayoutThread) _layoutsMap.get(id);

        if (layoutThread == null) {
            return;
        }

        layoutThread.stopRunning();

        try {
            // Waits at most 100 ms for the thread to end; the slot is cleared below whether or not
            // it finished in time.
            layoutThread.join(100);

            System.out.println("Layout thread for pathwayID " + id +
                    " was stopped.");
        } catch (Exception e) {
            System.err.println("*** While waiting for layout thread to join: " + e);
        }

        _layoutsMap.put(id, null);
    }

    public void stopAllLayoutThreads() {

        Set IDs = getAllPathwayIDs();

        Iterator iterator = IDs.iterator();

        while (iterator.hasNext()) {
            ModelID id = (ModelID) iterator.next();

            if (_layoutsMap.get(id) != null) {
                stopLayoutThread(id);

                // Restarts the scan from the first key after each stop. Stopped IDs now map to
                // null and are skipped, so the loop ends after a pass that finds no running
                // thread.
                iterator = IDs.iterator();
            }
        }
    }
}
