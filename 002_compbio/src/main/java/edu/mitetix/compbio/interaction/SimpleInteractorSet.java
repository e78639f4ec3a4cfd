/*
 * A titled set of Interactor nodes bound to an InteractionMap, with a per-node Point map for
 * layout. The node set is held by reference: the three-argument constructor keeps the caller's
 * set, getNodes hands out that same set and setNodes swaps it, so changes made through any of them
 * are shared. Lookups by identifier scan the nodes one by one, while containsInteractor(String)
 * and containsInteractionType go through the map to resolve names or to walk its edges.
 */
package edu.mitetix.compbio.interaction;

import java.awt.Point;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SimpleInteractorSet implements InteractorSet, Comparable{
    protected String _title;
    protected Set<Interactor> _nodes;
    protected InteractionMap _im;
    /**
     * Starts empty and getPositions returns this same map, so callers fill and read it directly.
     */
    protected Map<Interactor, Point> _positions = new HashMap<Interactor, Point>();

    public SimpleInteractorSet(InteractionMap im) { this (im,"", new HashSet<Interactor>()); }
    public SimpleInteractorSet(InteractionMap im, String title) { this (im,title, new HashSet<Interactor>()); }
    public SimpleInteractorSet(InteractionMap im, String title, Set<Interactor> nodes) {
		_im = im;
		_title = title;
		_nodes = nodes;
    }
    
    public void addNode(Interactor n){
		_nodes.add(n);
    }

    public void removeNode(Interactor n) {
		_nodes.remove(n);
    }
    
    public Set<Interactor> getNodes() {
		return _nodes;
    }
    
    public Set<Interactor> getNodes(Collection<String> names) { // return the subset for given names.
		HashSet<Interactor> outSet = new HashSet<Interactor>();
		for (Iterator<Interactor> i=_nodes.iterator(); i.hasNext();) {
		    Interactor n = i.next();
		    if (names.contains(n.getIdentifier()))
		    	outSet.add(n);
		}
		return outSet;
    }
	
    public int size(){
		return _nodes.size();
    }

    public void setTitle(String title){
		_title = title;
    }

    public boolean isEmpty() { return _nodes.isEmpty(); }

    public void setNodes(Set<Interactor> nodes) {
		_nodes = nodes;
    }

    public boolean containsNode(Interactor node) {
		return _nodes.contains(node);
    }

    public String getTitle() { return _title; }

    public Set<String> getNodeIdentifiers() {
		Set<String> outList = new HashSet<String>();
		for (Iterator<Interactor> i=_nodes.iterator(); i.hasNext();) {
		    Interactor n = i.next();
		    outList.add(n.getIdentifier());
		}
		return outList;
    }

	/**
	 * Keeps only identifiers also present in ids, in the set's iteration order.
	 */
	public ArrayList<String> getNodeIdentifiers(Collection<String> ids) {
		ArrayList<String> outList = new ArrayList<String>();
		for (Iterator<Interactor> i=_nodes.iterator(); i.hasNext();) {
		    Interactor n = i.next();
		    String id = n.getIdentifier();
		    if (!ids.contains(id))
		    	continue;
		    outList.add(id);
		}
		return outList;
    }

    public AbstractList<String> getGeneSymbols() {
		ArrayList<String> outList = new ArrayList<String>();
		for (Iterator i = _nodes.iterator(); i.hasNext();) {
		    Interactor n = (Interactor)i.next();
		    outList.add(n.getSymbol());
		}
		return outList;
    }

    /**
     * Copies the identifiers into a new list, so its order follows set iteration and edits to it
     * do not touch the nodes.
     */
    public AbstractList<String> getGeneIds() { 
		return new ArrayList<String>(getNodeIdentifiers());
    }

    public String toString() { return _title; }

    public InteractionMap getInteractionMap() {
		return _im;
    }

    /**
     * Orders sets by title alone; an object that is not a SimpleInteractorSet throws
     * ClassCastException, and two sets with equal titles compare as equal.
     */
    public int compareTo(Object other) {
		SimpleInteractorSet o = (SimpleInteractorSet)other;
		return _title.compareTo(o._title);
    }

    public Map<Interactor, Point> getPositions() {
		return _positions;
    }

    /**
     * Returns the symbol of the first node met whose identifier equals inID, or null if none
     * matches.
     */
    public String getGeneSymbol(String inID) {
		for (Iterator i =_nodes.iterator(); i.hasNext();) {
		    Interactor n = (Interactor)i.next();         
		    if (n.getIdentifier().equals(inID)) {
		    	return n.getSymbol();
		    }
		}
		return null;
    }

    public String getName(){
		return _title;
    }
    
    public void setName(String inName){
		_title = inName;
    }

    public boolean containsInteractor(String name){
		//check if Set contains a Interactor with the given name/id
		Interactor inter = _im.getInteractor(name);
		// A name the map does not know cannot be a member, so false comes back without checking
		// the nodes.
		if (inter == null){
			return false;
		}
		// test if the given Interactor is a member
		return _nodes.contains(inter);
    }

    public boolean containsInteractor(Interactor n){
		//check if Set contains a Interactor.
		// test if the given Interactor is a member
		return _nodes.contains(n);
    }

    /**
     * Walks every edge of the whole map, not just this set's, and accepts an edge only when both
     * endpoints are members; cost grows with the map's edge count.
     */
    public boolean containsInteractionType(InteractionType type) {
		// check if set (graphComponent) contains an Edge (Interaction) of type inType
		for (Iterator<Interaction> i = _im.getEdges().iterator(); i.hasNext();) {
		    Interaction inter = i.next(); 
		    if ( _nodes.contains(inter.getFirstGraphComponent()) &&
			_nodes.contains(inter.getSecondGraphComponent()) )
				if (inter.hasType(type))
			    	return true;
		}
		return false;
    }

    /**
     * Counts members whose identifier is in ids; nodes A, B, C with ids {B, C, D} give 2.
     */
    public int getEffectiveSize(Collection<String> ids) {
		int count = 0;
		for (Iterator<Interactor> i = _nodes.iterator(); i.hasNext();)
		    if (ids.contains(i.next().getIdentifier()))
		    	count += 1;
		return count;
    }
}
