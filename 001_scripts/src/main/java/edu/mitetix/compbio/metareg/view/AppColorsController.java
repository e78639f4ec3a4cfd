/*
 * Supplies the colors for painting graph nodes and edges, choosing each from the element's lock
 * state, whether it is selected, and the type of its user data, and tells registered change
 * listeners when those colors may have changed. setGraphModel attaches the controller to one graph
 * at a time and caches that graph's set of selected components. Each graph or selection event
 * re-reads that set and fires a ChangeEvent, so anything painting with these colors can query the
 * getters again. With no graph model the set is null, and no element is treated as selected.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.biology.Association;
import edu.mitetix.compbio.med.biology.PathwayEdge;
import edu.mitetix.compbio.med.biology.ProteinsComplex;
import edu.mitetix.compbio.med.biology.ProteinsFamily;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.med.graph.GraphEvent;
import edu.mitetix.compbio.med.graph.GraphSelectionListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;

import java.awt.Color;
import java.util.Set;

/**
 * <code>AppColorsController</code> provides the colors for painting a graph,
 * and signals changes in these colors.
 *
 */
public class AppColorsController implements GraphColorsController, GraphSelectionListener {

	protected static final Color NODE_FG_COLOR = new Color(0.2f, 0f, 0.5f);
	protected static final Color NODE_BG_COLOR = new Color(215, 215, 255);

	protected static final Color FAMILY_NODE_FG_COLOR = new Color(0,135,75);
	protected static final Color FAMILY_NODE_BG_COLOR = new Color(247,234,147);

	protected static final Color COMPLEX_NODE_FG_COLOR = new Color(0,135,75);
	protected static final Color COMPLEX_NODE_BG_COLOR = new Color(173,252,129);

	protected static final Color LOCKED_NODE_FG_COLOR = Color.red;

	protected static final Color EDGE_NODE_FG_COLOR = new Color(146,38,127);

	protected static final Color SELECTED_NODE_BG_COLOR = new Color(190, 170, 200);

	protected static final Color EDGE_LINE_COLOR = new Color(0.0f, 0.5f, 0.8f);
	protected static final Color EDGE_CENTER_COLOR =  new Color(0.0f, 0.5f, 0.8f);
	protected static final Color ASSOCIATION_EDGE_COLOR = new Color(0,135,75);

	protected static final Color SELECTED_EDGE_COLOR  =  new Color(130, 20, 180);


	private Application _applic;
	private Graph _graphModel = null;
	/**
	 * Holds the current graph's selected components and is refreshed on every graph event; it
	 * stays null until a model is set, and the color getters then skip the selection check.
	 */
	private Set _selectedGraphComponents = null;

	protected  ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();


	public AppColorsController(Application applic) {
		this._applic = applic;
	}

	// =============================================================
	//                     GraphColorsController methods
	// =============================================================

	public void setGraphModel(Graph graphModel) {
		// Unhook from the previous graph first so its events stop reaching this controller;
		// passing null leaves the controller detached with no selection.
		if (_graphModel != null) {
			_graphModel.removeGraphListener(this);
			_selectedGraphComponents = null;
		}

		_graphModel = graphModel;

		if (_graphModel != null) {
			_graphModel.addGraphListener(this);
			_selectedGraphComponents = _graphModel.getSelectedGraphComponents();
		}
	}


	public void addChangeListener(ChangeListener listener) {
		_changeSourceImpl.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		_changeSourceImpl.removeChangeListener(listener);
	}

	/**
	 * Forwards the event to every listener added through addChangeListener.
	 */
	protected void changeOccurred(ChangeEvent e) {
		_changeSourceImpl.fireChangeEvent(e);
	}


	public Color getNodeFgColor() {
		return NODE_FG_COLOR;
	}

	public Color getNodeBgColor() {
		return NODE_BG_COLOR;
	}

	/**
	 * The default edge foreground is the center color and the background is the line color; both
	 * constants hold the same RGB value.
	 */
	public Color getEdgeFgColor() {
		return EDGE_CENTER_COLOR;
	}

	public Color getEdgeBgColor() {
		return EDGE_LINE_COLOR;
	}

	public Color getFgColor(Node n) {
		Color rv=null;
		// The checks run in order, so locking wins over type: for example, a locked node whose
		// user data is a ProteinsFamily gets LOCKED_NODE_FG_COLOR, not FAMILY_NODE_FG_COLOR.
		if(n.getLocationLock()==true)
		    rv = LOCKED_NODE_FG_COLOR;
		else if(n.getUserData() instanceof ProteinsComplex)
			rv = COMPLEX_NODE_FG_COLOR;
		else if(n.getUserData() instanceof ProteinsFamily)
			rv = FAMILY_NODE_FG_COLOR;
		else if(n.getUserData() instanceof PathwayEdge)
			rv = EDGE_NODE_FG_COLOR;
		else {
			rv = NODE_FG_COLOR;
		}
		return rv;
	}


	public Color getBgColor(Node n) {
		Color rv = null;
		// Selection wins over type, so a selected complex node gets SELECTED_NODE_BG_COLOR; the
		// location lock plays no part in the background.
		if(_selectedGraphComponents!=null && _selectedGraphComponents.contains(n))
			rv=SELECTED_NODE_BG_COLOR;
		else if(n.getUserData() instanceof ProteinsComplex)
			rv = COMPLEX_NODE_BG_COLOR;
		else if(n.getUserData() instanceof ProteinsFamily)
			rv = FAMILY_NODE_BG_COLOR;
		else {
			rv = NODE_BG_COLOR;
		}
		return rv;
	}

	public Color getFgColor(Edge e) {
		Color rv = null;
		// A selected edge gets the same color for foreground and background, and so does an
		// Association edge; only other unselected edges take the center color here and the line
		// color in getBgColor.
		if(_selectedGraphComponents!=null && _selectedGraphComponents.contains(e))
			rv=SELECTED_EDGE_COLOR;
		else if (e.getUserData() instanceof Association)
			rv = ASSOCIATION_EDGE_COLOR;
		else
			rv = EDGE_CENTER_COLOR;
		return rv;
	}

	public Color getBgColor(Edge e) {
		Color rv = null;
		if(_selectedGraphComponents!=null && _selectedGraphComponents.contains(e))
			rv=SELECTED_EDGE_COLOR;
		else if (e.getUserData() instanceof Association)
			rv = ASSOCIATION_EDGE_COLOR;
		else
			rv = EDGE_LINE_COLOR;
		return rv;
	}

	// =============================================================
	//                    GraphSelectionListener methods
	// =============================================================

	public void graphChanged(GraphEvent e) {
		// Events arrive only from the graph registered in setGraphModel. The whole selection set
		// is fetched again instead of being patched from the event, then listeners are notified.
		_selectedGraphComponents = _graphModel.getSelectedGraphComponents();
		changeOccurred(new ChangeEvent(this));
	}

	/**
	 * Same refresh as graphChanged: re-read the selection, then signal a color change.
	 */
	public void graphEdgeSelected(GraphEvent e) {
		_selectedGraphComponents = _graphModel.getSelectedGraphComponents();
		changeOccurred(new ChangeEvent(this));
	}

	public void graphEdgeUnselected(GraphEvent e) {
		_selectedGraphComponents = _graphModel.getSelectedGraphComponents();
		changeOccurred(new ChangeEvent(this));
	}

	public void graphNodeSelected(GraphEvent e) {
		_selectedGraphComponents = _graphModel.getSelectedGraphComponents();
		changeOccurred(new ChangeEvent(this));
	}

	public void graphNodeUnselected(GraphEvent e) {
		_selectedGraphComponents = _graphModel.getSelectedGraphComponents();
		changeOccurred(new ChangeEvent(this));
	}
}
