/*
 * Mirrors an interactor set as a drawable graph. Each Interactor becomes a Node that carries the
 * interactor as user data, and each Interaction becomes an Edge. Two maps from data object to
 * graph element are kept in step with the graph. The pivot-set constructor places nodes at stored
 * positions or at random points, then adds only edges whose two endpoints are in the set.
 * SubsetListener callbacks and updateInteractors keep the graph aligned with later changes to that
 * set. Nodes must exist before edges, because edge creation looks up both endpoint nodes in the
 * node map.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.SimpleInteractorSet;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.view.graph.InteractorColorHandler;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** View over an interaction dataset.
 * The view adds layout-related information, which does not pertain to the data. */
public class InteractionPerspectiveView extends Graph implements SubsetListener {

	private HashMap<Interactor,Node> _inter2node = new HashMap<Interactor,Node>();
	private HashMap<Interaction,Edge> _inter2edge = new HashMap<Interaction,Edge>();
	/**
	 * Read by isHidden. In this class it is only changed by removeInteractor, which drops a
	 * removed node from it.
	 */
	private HashSet _hiddenNodes = new HashSet();
	private HashSet _hiddenEdges = new HashSet();
	/**
	 * Pivot set: its membership decides which interactions may become edges and which nodes
	 * survive updateInteractors.
	 */
	private SimpleInteractorSet _is = null;
	private InteractorColorHandler _colorHandler = null;
	/** each node is an Interactor object, an edge is an Interaction object
	 * @param name of the perspective
	 * @param im constraining set
	 * @param is the interactors set as pivot for the perspective
	 */
	public InteractionPerspectiveView ( String name, InteractionMap im, SimpleInteractorSet is ) {
		super(name);
        _is = is;
		// Nodes are added before any edge, so addInteraction can find both endpoint nodes.
		Iterator i = _is.getNodes().iterator();
		while (i.hasNext()) {
			Interactor inter = (Interactor)i.next();
			if (!is.getPositions().containsKey(inter)) {
				addInteractor(inter);
			}
			else {
				addInteractor(inter, is.getPositions().get(inter));
			}
		}
		// edges:
		i = _is.getInteractionMap().edgesIterator();
		// Interactions with an endpoint outside the pivot set are skipped inside addInteraction.
		while (i.hasNext()) {
			Interaction inter = (Interaction)i.next();
			addInteraction(inter);
		}
	}

	public void setColorHandler(InteractorColorHandler colorHandler) {
		_colorHandler = colorHandler;
	}

	public InteractorColorHandler getColorHandler() {
		return _colorHandler;
	}

	/** the contained supergraph has been changed - update the current subgraph accordingly */
	private void updateInteractors() {
		// add new nodes, then remove deleted nodes:
		Iterator i = _is.getNodes().iterator();
		while (i.hasNext()) {
			Interactor inter = (Interactor)i.next();
			if (_inter2node.containsKey(inter)) {
				continue;
			}
			addInteractor(inter);
		}
		// The key set is copied because removeInteractor shrinks _inter2node, and iterating the
		// live key set while removing would throw ConcurrentModificationException.
		i = (new HashSet<Interactor>(_inter2node.keySet())).iterator();
		while (i.hasNext()) {
			Interactor inter = (Interactor)i.next();
			if (!_is.containsNode(inter)) {
				removeInteractor(inter);
			}
		}
		// edges:
		i = _is.getInteractionMap().edgesIterator();
		while (i.hasNext()) {
			Interaction inter = (Interaction)i.next();
			// Existing interactions are skipped so a resync never creates a second Edge for the
			// same Interaction.
			if (_inter2edge.containsKey(inter)) {
				continue;
			}
			addInteraction(inter);
		}
		// This is also a copy, for the same reason. An edge is dropped as soon as either endpoint
		// has left the pivot set.
		i = (new HashSet<Interaction>(_inter2edge.keySet())).iterator();
		while (i.hasNext()) {
			Interaction inter = (Interaction)i.next();
			if (!_is.containsNode(inter.getSource()) ||
					!_is.containsNode(inter.getTarget())) {
				removeInteraction(inter);
			}
		}
	}

	/** add an interactor to the graph at the given location */
	public void addInteractor(Interactor inter, Point p) {
		// Repeated adds are ignored, so the first location given for an interactor is kept.
		if (_inter2node.containsKey(inter)) {
			return;
		}
		// The interactor is stored as the node's user data, which lets getInteractors(Set<Node>)
		// cast it back.
		Node node = createNode(inter.getSymbol(), p, inter);
		node.setColor(inter.getColor());
		addNode(node);
		_inter2node.put(inter,node);
	}

	public Set<Interactor> getInteractors(Set<Node> nodes) {
		Set<Interactor> out = new HashSet<Interactor>();
		for (Node n : nodes) {
			// This assumes every node was created by this view, since the cast would fail for
			// foreign user data.
			out.add((Interactor)n.getUserData());
		}
		return out;
	}

	/** add an interactor to the graph at a random location */
	public void addInteractor(Interactor inter) {
		// Each coordinate lies in 0..99; for example, Math.random() returning 0.537 gives 53.
		Point p = new Point((int)(Math.random()*100),(int)(Math.random()*100));
		addInteractor(inter, p);
	}

	/** does NOT remove the interactor from the core set */
	public void removeInteractor(Interactor inter) {
		Node n = _inter2node.get(inter);
		if (n == null) {
			return;
		}
		// _inter2edge is not touched here; interactorRemoved prunes the entries for interactions
		// that touch the interactor.
		GraphUtilities.removeNode(this, n);
		_hiddenNodes.remove(n);
		_inter2node.remove(inter);
	}

	public void removeInteraction(Interaction inter) {
		Edge e = _inter2edge.get(inter);
		if (e == null) {
			return;
		}
		removeEdge(e);
		_inter2edge.remove(inter);
	}

	public void addInteraction(Interaction inter) {
		// This check means the endpoint node lookups below only run for interactions whose
		// endpoints are both in the pivot set.
		if (!_is.containsNode(inter.getSource()) ||
				!_is.containsNode(inter.getTarget())) {
			return;
		}
		Edge edge = createEdge(inter.toString(), _inter2node.get(inter.getSource()),
				_inter2node.get(inter.getTarget()), inter.isDirected(), null, inter);
		// The edge is registered on both endpoint nodes as well as on the graph itself.
		_inter2node.get(inter.getSource()).addOutgoingEdge(edge);
		_inter2node.get(inter.getTarget()).addIncomingEdge(edge);
		addEdge(edge);
		_inter2edge.put(inter,edge);
	}

	/**
	 * Every interaction gets an edge with no membership check. Each endpoint must therefore be
	 * among the map's nodes, or the lookups below return null.
	 */
	public InteractionPerspectiveView ( InteractionMap im ) {
		super(im.getName());
		Iterator i = im.nodesIterator();
		while (i.hasNext()) {
			Interactor inter = (Interactor)i.next();
			Node node = createNode(inter.getSymbol(), inter.getLocation(), inter);
			node.setColor(inter.getColor());
			addNode(node);
			_inter2node.put(inter,node);
		}
		i = im.edgesIterator();
		while (i.hasNext()) {
			Interaction inter = (Interaction)i.next();
			Edge edge = createEdge(inter.toString(), _inter2node.get(inter.getSource()),
					_inter2node.get(inter.getTarget()), inter.isDirected(), null, inter);
			_inter2node.get(inter.getSource()).addOutgoingEdge(edge);
			_inter2node.get(inter.getTarget()).addIncomingEdge(edge);
			addEdge(edge);
			_inter2edge.put(inter,edge);
		}
	}

	public Node getNode(Interactor inter) {
		return _inter2node.get(inter);
	}

	/**
	 * Returns the live key set of the node map, so it changes as interactors are added or removed.
	 */
	public Set getInteractors() {
		return _inter2node.keySet();
	}

	/** @return Set<Interactor> the interactors whose ID (gene ID most likely) is inID */
	public Set<Interactor> getInteractors(String inID) {
		// Linear scan over all interactors. Several interactors may share one identifier, and none
		// matching gives an empty set; a null inID throws NullPointerException.
		Set allInteractors = getInteractors();
		HashSet<Interactor> res = new HashSet<Interactor>();
		Iterator iter = allInteractors.iterator();
		while (iter.hasNext()) {
			Interactor next = (Interactor)iter.next();
			if (inID.equals(next.getIdentifier())) {
				res.add(next);
			}
		}
		return res;
	}

	public boolean isHidden(Node inter) {
		return _hiddenNodes.contains(inter);
	}

	public boolean isHidden(Edge inter) {
		return _hiddenEdges.contains(inter);
	}

	// not implemented
	public void subsetSelected(SubsetEvent se) {}
	public void subsetAdded(SubsetEvent se) {}
	public void subsetRemoved(SubsetEvent se) {}
	public void interactorSelected(SubsetEvent se) {}
	public void interactionSelected(SubsetEvent se) {}
	public void functionSelected(SubsetEvent se) {}
	public void functionsUpdated(SubsetEvent se) {}
	public void tfSelected(SubsetEvent se) {}
	public void tfsUpdated(SubsetEvent se) {}
	public void pathwaySelected(SubsetEvent se) {}
	public void domainSelected(SubsetEvent se) {}
	public void interactionSourceSelected(SubsetEvent se) {}

	public void interactorAdded(SubsetEvent se) {
		Interactor inter = se.getInteractor();
		// The interactor's own location is used here, not the stored positions; an interactor
		// already present is ignored.
		addInteractor(inter, inter.getLocation());
	}

	public void interactorRemoved(SubsetEvent se) {
		Interactor inter = se.getInteractor();
		if (!_inter2node.containsKey(inter)) {
			return;
		}
		removeInteractor(inter);
		// Only mapping entries for interactions touching the removed interactor are deleted; their
		// Edge objects are not passed to removeEdge here.
		for (Iterator<Interaction> it = _inter2edge.keySet().iterator(); it.hasNext();) {
			Interaction edgeInter = it.next();
			if (inter.equals(edgeInter.getSource()) || inter.equals(edgeInter.getTarget())) {
				it.remove();
			}
		}
	}

	public void interactorsUpdated(SubsetEvent se) {
		updateInteractors();
	}

	public void interactionAdded(SubsetEvent se) {
		Interaction inter = se.getInteraction();
		// Guards against adding a duplicate edge for an interaction that is already shown.
		if (_inter2edge.containsKey(inter)) {
			return;
		}
		addInteraction(inter);
	}

	public void interactionRemoved(SubsetEvent se) {
		Interaction inter = se.getInteraction();
		Edge e = _inter2edge.get(inter);
		if (e == null) {
			return;
		}
		removeEdge(e);
		_inter2edge.remove(inter);
	}

	/**
	 * Both interactor and interaction updates trigger the same full resync of nodes and edges.
	 */
	public void interactionsUpdated(SubsetEvent se) {
		updateInteractors();
	}
}
