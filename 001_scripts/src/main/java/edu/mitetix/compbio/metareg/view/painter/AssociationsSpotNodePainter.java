package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.biology.Association;
import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.biology.PathwayGraphEvent;
import edu.mitetix.compbio.med.biology.PathwayGraphWithHiddenComponentsListener;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Paints a node as a small box with a centred spot whenever some of its associations are not
 * displayed. Per-node counts are cached lazily and cleared when the graph changes or the bound
 * model reports an added, removed or hidden component.
 */
public class AssociationsSpotNodePainter 
		implements AppNodePainter, PathwayGraphWithHiddenComponentsListener {
	
	protected static final Color SPOT_COLOR = new Color(0,135, 75);
	protected static final Color NODE_BG_COLOR = new Color(215, 215, 255);

	private Application _applic; 
	/** @invariant _applic != null */

	private Model _pathway = null;
	/** @invariant (graph == null) ==> _pathway == null
	 * @encodes model bound to the current graph 
	 */

	private GraphColorsController _colorsController = null;
	/** @invariant (graph == null) ==> _colorsController == null
	 * @encodes GraphColorsController object that controlls coloring of the current graph */

	private GraphColorsControllerChangeListener _colorsControllerListener = new GraphColorsControllerChangeListener();
	/** @invariant _colorsControllerListener != null */

	protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();
	/** @invariant _changeSourceImpl != null */

	private int _xMargins;
	/** @invariant _xMargins == x-margins used for repersenting model coordinates in 
	 * current drawing of the model */

	private int _yMargins;
	/** @invariant _yMargins == y-margins used for repersenting model coordinates in 
	 * current drawing of the model */
	
	private Set _selectedNodes;
	
	private Set _markedGraphComponents;

	private Graphics _myGraphics = null;
	/** @invariant (initialized) ==> _myGraphics == associated Graphics object.
     * 
     * @readonly(forClient)
     */

	private Map/*<GraphNode, Integer>*/ _missingAssosNumbers = new HashMap();
	/** @invariant _missingAssosNumbers == a map that returns for each GraphNode corresponding to Pathway Component the 
	 * number of missing related Pathway Components.
     * 
     * @readonly(forClient)
     */

	private Map/*<GraphNode, Integer>*/ _hiddenAssosNumbers = new HashMap();
	/** @invariant _hiddenAssosNumbers == a map that returns for each GraphNode corresponding to Pathway Component the 
	 * number of missing related hidden Pathway Components.
     * 
     * @readonly(forClient)
     */

	private Map/*<GraphNode, Rectangle>*/ _actualNodeAreas = new HashMap();
	/** @invariant ( initialized ) ==> _actualNodeAreas == a map that returns for each GraphNode
     * the rectangular area where it is currently painted in the associated graphics object in view
     * coordinates.
     * 
     * @readonly(forClient)
     */
	

	public AssociationsSpotNodePainter(Application applic) {
		super();
		_applic = applic;
	}

	/**
	 * Detaches from the previous colors controller and model before binding new ones, so events
	 * from an old graph no longer reach this painter. The caches are cleared because the counts
	 * belong to one graph.
	 */
	public void setGraph(Graph gm) {
		if (_colorsController != null) _colorsController.removeChangeListener(_colorsControllerListener);
		if (_pathway != null) _pathway.removePathwayGraphListener(this);
		
		if (gm == null) {
			_pathway = null;
			_colorsController = null;
		}
		else {
			// The model must be looked up first because the colors controller is keyed by the
			// model's ID.
			_pathway = _applic.getGraphManager().getModel(gm);
			_colorsController = _applic.getViewManager().getGraphColorsController(_pathway.getID());
			_colorsController.addChangeListener(_colorsControllerListener);
			_pathway.addPathwayGraphListener(this);
		}
		_missingAssosNumbers.clear();
		_hiddenAssosNumbers.clear();
		_actualNodeAreas.clear();
		
	}
	
	/**
	 * Clears the recorded areas, so contains() only hits nodes painted during this cycle.
	 */
	public void initDrawCycle(Graphics g, int xMargin, int yMargin) {
		_myGraphics = g;
		_xMargins = xMargin;
		_yMargins = yMargin;
		_actualNodeAreas.clear();
	}

	public Dimension getMinimumNodeDimension(Node n) {
		// A 6x6 area is requested only for nodes with at least one undisplayed association; null
		// otherwise.
		if (countMissingAssos(n) > 0) return new Dimension(6, 6);
		else return null;
	}

	public void paintNode(Node n, Rectangle modelDrawArea, int scale) {
		if (modelDrawArea == null) {
			// nothing to show when no associations are missing
			if (countMissingAssos(n) == 0){
				// A null area is recorded so contains() reports no hit for an unpainted node.
				_actualNodeAreas.put(n, null);
				return;
			}
			
			Point nodeModelLoc = n.getLocation();  
			// With a node at (10,10), the area is (8,8) to (14,14), which sits one pixel off
			// centre toward the bottom right.
			modelDrawArea = new Rectangle(nodeModelLoc.x - 2, nodeModelLoc.y - 2,
					6, 6);
		}
		
		Point viewDrawAreaLoc = new Point(modelDrawArea.x, modelDrawArea.y);
		// Margins turn model coordinates into view coordinates; scale is not applied here.
		viewDrawAreaLoc.translate(_xMargins, _yMargins);
		Rectangle viewDrawArea = new Rectangle(
				viewDrawAreaLoc.x,
				viewDrawAreaLoc.y,
				modelDrawArea.width,
				modelDrawArea.height);
		
		// The area is stored before drawing, so hit-testing matches what is painted.
		_actualNodeAreas.put(n, viewDrawArea);
		
		// now it is safe to paint on the graphics object
		Color bg = calcBgColor(n);
		_myGraphics.setColor(bg);
		_myGraphics.drawRect(viewDrawArea.x, viewDrawArea.y, viewDrawArea.width, viewDrawArea.height);
		_myGraphics.fillRect(viewDrawArea.x, viewDrawArea.y, viewDrawArea.width, viewDrawArea.height);
		if (countMissingAssos(n) > 0){  
	    	 Color fg = calcFgColor(n);
	    	 _myGraphics.setColor(fg);
	    	 // For a 6x6 area at (8,8), the 3x3 spot starts at (10,10).
	    	 int spotX = viewDrawArea.x + viewDrawArea.width/2 - 1;
	    	 int spotY = viewDrawArea.y + viewDrawArea.height/2 - 1; 
	    	 // The spot is outlined when every undisplayed association is hidden, and filled when
	    	 // at least one is not hidden.
	    	 if (countMissingAssos(n) == countHiddenAssos(n))
	    		 _myGraphics.drawRect(spotX, spotY, 3, 3);
	    	 else _myGraphics.fillRect(spotX, spotY, 3, 3);
		}
	}
	
	
	public boolean contains(Node n, Point pointViewLoc) {
		// first, handle the case when graphics object is not ready yet
		if (_myGraphics == null) return false;
		
		Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
		if (viewNodeArea == null) return false;
		if (viewNodeArea.contains(pointViewLoc)) return true;
		else return false;
	}

	public Point getConnectionPoint(Edge e, Node n) {
		Point result = n.getLocation();
		return new Point(result);
	}

	public String getToolTipText(Node n, Point pointViewLoc) {
		// Even a count of zero yields text, e.g. "0 more associations.". With 3 missing and 1
		// hidden the text is "3 more associations (1 hidden).".
		int num = this.countMissingAssos(n);
		String hiddenPart = "";
    	if (this.countHiddenAssos(n) > 0) hiddenPart = " ("+this.countHiddenAssos(n)+" hidden)";
		return num+" more associations"+hiddenPart+".";
	}

	public void addChangeListener(ChangeListener cl) {
		_changeSourceImpl.addChangeListener(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		_changeSourceImpl.removeChangeListener(cl);
	}

	protected void changeOccurred(ChangeEvent e) {
		_changeSourceImpl.fireChangeEvent(e);
	}
	
	/**
	 * A cache miss recomputes both counts, since calcCaches writes both maps.
	 */
	private int countMissingAssos(Node n){
		if (!_missingAssosNumbers.containsKey(n)) calcCaches(n);
		return ((Integer)_missingAssosNumbers.get(n)).intValue();
	}

	private int countHiddenAssos(Node n){
		if (!_hiddenAssosNumbers.containsKey(n)) calcCaches(n);
		return ((Integer)_hiddenAssosNumbers.get(n)).intValue();
	}
	
	/**
	 * Requires a bound graph (_pathway non-null) and a PathwayComponent as the node's user data.
	 * An association counts as hidden if it or its other component is hidden.
	 */
	private void calcCaches(Node n){
		// calculate first how many assoses are missing
		Set missingAssos = _applic.getGraphManager().getUndisplayedAssociations(n, _pathway.getID());
		_missingAssosNumbers.put(n, new Integer(missingAssos.size()));
		
		// now check how many missing assoses are hidden
		int hiddenCount = 0;
		for (Iterator iterator = missingAssos.iterator(); iterator.hasNext();) {
			Association assoc = (Association) iterator.next();
			if (_pathway.isHidden(assoc) || _pathway.isHidden(assoc.getOtherPathwayComponent((PathwayComponent)n.getUserData())))
				hiddenCount += 1;
		}
		_hiddenAssosNumbers.put(n, new Integer(hiddenCount));
	}
	
	/**
     * Returns the color of the spot drawn on this graphic node.
     * @return  The color of the spot drawn on this graphic node.
     */
    private Color calcFgColor(Node n) {
    	return SPOT_COLOR;
    }

    /**
     * Returns the background color of this graphic node.
     * @return  The background color of this graphic node.
     */
    private Color calcBgColor(Node n) {
    	// Falls back to the default colour while no graph is bound.
    	if (_colorsController == null) return NODE_BG_COLOR;
    	return _colorsController.getBgColor(n);
    	
    }
	
	/**
	 * Relays colour changes to this painter's listeners.
	 */
	private class GraphColorsControllerChangeListener implements ChangeListener {
		public void changeOccurred(ChangeEvent e) {
			_changeSourceImpl.fireChangeEvent(e);
		}
	}

	public void componentAdded(PathwayGraphEvent e) {
		// Only the missing counts are cleared. The hidden count is rewritten whenever
		// countMissingAssos recomputes the node, which paintNode and getToolTipText call first.
		_missingAssosNumbers.clear();
		changeOccurred(new ChangeEvent(this));
	}

	public void componentRemoved(PathwayGraphEvent e) {
		_missingAssosNumbers.clear();
		_hiddenAssosNumbers.clear();
		changeOccurred(new ChangeEvent(this));
	}

	public void componentHidden(PathwayGraphEvent e) {
		_missingAssosNumbers.clear();
		_hiddenAssosNumbers.clear();
		changeOccurred(new ChangeEvent(this));
	}

}
