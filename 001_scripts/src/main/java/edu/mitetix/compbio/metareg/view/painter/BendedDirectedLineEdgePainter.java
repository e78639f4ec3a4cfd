/*
 * Paints each directed, bended edge through the superclass and marks it with a small red dot at
 * the edge's location when the graph manager reports regulations for it that the current model
 * does not display. The dot is hollow when every such regulation is hidden and filled otherwise.
 * Per-edge counts are cached in an inner listener registered on the current model, and model
 * events clear those caches. setGraph must run before painting or tooltips, because the count
 * lookup reads _model. Highlighted edges are drawn in red through calcLineColor.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.gui.graph.SimpleBendedEdgePainter;
import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.biology.PathwayGraphEvent;
import edu.mitetix.compbio.med.biology.PathwayGraphWithHiddenComponentsListener;
import edu.mitetix.compbio.med.biology.Regulation;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;

import java.awt.Color;
import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BendedDirectedLineEdgePainter 
        extends SimpleBendedEdgePainter implements AppEdgePainter {

    protected Application _applic;
    /** @invariant _applic != null */

    protected UndisplayedRegsManager _undisplayedRegsManager = new UndisplayedRegsManager();
    /** @invariant _undisplayedRegsManager != null */

    private Model _model;
    /** @invariant _model == Metareg Model of the graph model. 
     * @encodes Model associated with _graphModel
     * @readonly(forClient) */
	
	private Set _highlightedEdges = new HashSet(); 
	/** @invariant _highlightedEdges contains the edges that supposed to be highlighted.
	 */

	public BendedDirectedLineEdgePainter(Application applic) {
        super();
        _applic = applic;
    }

	public boolean isEdgeHighlighed(Edge e) {
		return _highlightedEdges.contains(e);
	}

	public void setGraph(Graph gm) {
		_graphModel = gm;
		
		// Detaches the listener from the previous model first, so that model's events no longer
		// clear this painter's caches.
		if (_model != null) _model.removePathwayGraphListener(_undisplayedRegsManager);
		if (gm == null) _model = null;
		else {
			_model = _applic.getGraphManager().getModel(gm);
			_model.addPathwayGraphListener(_undisplayedRegsManager);
		}
		// Counts cached for the previous graph are dropped, so the new model's edges are recounted
		// on first use.
		_undisplayedRegsManager.clearUndisplayedRegsNumbers();
	}

	public void setEdgeHighlighted(Edge e, boolean state){
		if (state) _highlightedEdges.add(e);
		else _highlightedEdges.remove(e);
	}
	
    /**
     * Keeps two caches keyed by Edge. A missing cache entry triggers calcCaches, which fills both
     * maps at once.
     */
    private class UndisplayedRegsManager implements PathwayGraphWithHiddenComponentsListener {
		protected Map/*<Edge, Integer>*/ _missingRegsNumbers = new HashMap();
		/** @invariant _missingRegsNumbers == a map that returns for each Edge 
		 * the number of missing related regulations.
	     * 
	     * @readonly(forClient)
	     */
	
		protected Map/*<Edge, Integer>*/ _hiddenRegsNumbers = new HashMap();
		/** @invariant _hiddenRegsNumbers == a map that returns for each Edge 
		 * the number of missing hidden related regulations.
	     * @readonly(forClient)
	     */
	
		private int countMissingRegs(Edge e){
			// Refilling here also refreshes the hidden count. So after componentAdded clears only
			// this map, the next count lookup brings both maps up to date.
			if (!_missingRegsNumbers.containsKey(e)) calcCaches(e);
			return ((Integer)_missingRegsNumbers.get(e)).intValue();
		}
	
		private int countHiddenRegs(Edge e){
			if (!_hiddenRegsNumbers.containsKey(e)) calcCaches(e);
			return ((Integer)_hiddenRegsNumbers.get(e)).intValue();
		}
		
		void clearMissingRegsNumbers(){
			_missingRegsNumbers.clear();
		}
		
		void clearHiddenRegsNumbers(){
			_hiddenRegsNumbers.clear();
		}

		void clearUndisplayedRegsNumbers(){
			clearMissingRegsNumbers();
			clearHiddenRegsNumbers();
		}
	
    	public void componentAdded(PathwayGraphEvent e) {
    		clearMissingRegsNumbers();
    	}
	
    	public void componentRemoved(PathwayGraphEvent e) {
    		clearUndisplayedRegsNumbers();
    	}
	
		public void componentHidden(PathwayGraphEvent e) {
			clearUndisplayedRegsNumbers();
		}
		
		/**
		 * Asks the graph manager for the edge's undisplayed regulations in the current model. It
		 * stores their number, then counts how many of them are hidden.
		 */
		private void calcCaches(Edge e){
			// calculate first how many regs are missing
			Set missingRegs = _applic.getGraphManager().getUndisplayedRegulations(e, _model.getID());
			_missingRegsNumbers.put(e, new Integer(missingRegs.size()));
			
			// now check how many missing regs are hidden
			int hiddenCount = 0;
			for (Iterator iterator = missingRegs.iterator(); iterator.hasNext();) {
				Regulation reg = (Regulation) iterator.next();
				// A regulation counts as hidden if it is hidden itself or if the component at its
				// other end is hidden. That other end is found relative to the PathwayComponent
				// held as the edge's user data.
				if (_model.isHidden(reg) || _model.isHidden(reg.getOtherPathwayComponent((PathwayComponent)e.getUserData()))) hiddenCount += 1;
			}
			_hiddenRegsNumbers.put(e, new Integer(hiddenCount));
		}
    }

    public void paintEdge(Edge e, Point connectionNode1, Point connectionNode2, int scale) {
    	// Without both connection points neither the line nor the dot is drawn.
    	if ((connectionNode1 == null) || (connectionNode2 == null)) return;
    	
    	super.paintEdge(e, connectionNode1, connectionNode2, scale);
    	// The edge's location is copied and shifted by the drawing margins, turning model
    	// coordinates into view coordinates.
    	Point center = new Point(e.getLocation());
    	center.translate(_xMargins, _yMargins);
    	if (_undisplayedRegsManager.countMissingRegs(e) > 0){
    		_myGraphics.setColor(Color.red);
    		
    		// For example, 3 missing and 3 hidden give a hollow 2x2 oval, while 3 missing and 1
    		// hidden give a filled one.
    		if (_undisplayedRegsManager.countMissingRegs(e) == _undisplayedRegsManager.countHiddenRegs(e)) _myGraphics.drawOval(center.x - 1, center.y - 1, 2, 2); 
    		else _myGraphics.fillOval(center.x - 1, center.y - 1, 2, 2);
    	}
    }

    public String getToolTipText(Edge e, Point pointViewLoc) {
        int num = _undisplayedRegsManager.countMissingRegs(e); 
        // Returns null when nothing is missing. For example, 4 missing with 2 hidden gives "4 more
        // regulations (2 hidden).".
        if (num > 0){
        	String hiddenPart = "";
        	if (_undisplayedRegsManager.countHiddenRegs(e) > 0) hiddenPart = " ("+_undisplayedRegsManager.countHiddenRegs(e)+" hidden)";
        	return num+" more regulations"+hiddenPart+".";
        } else {
        	return null;
        }
    }

	protected Color calcLineColor(Edge e){
		// Highlight state comes only from setEdgeHighlighted, and highlighted edges draw red
		// instead of the default line color.
		if (!_highlightedEdges.contains(e)) return EDGE_LINE_COLOR;
		else return Color.RED;
	}

}
