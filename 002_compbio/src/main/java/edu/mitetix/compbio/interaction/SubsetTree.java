/*
 * Keeps Module objects in a tree whose inner nodes are named groups and whose leaves each wrap one
 * Module, starting from a root that holds the given modules directly. Children sit in a TreeMap
 * keyed by name, so they iterate in name order and a second child with the same name replaces the
 * first. Grouping takes two steps: the chosen modules or nodes are first removed from the tree,
 * then placed under a new group node added to the root.
 */
package edu.mitetix.compbio.interaction;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Representing and manipulating the InteractorSet tree
 */
public class SubsetTree {
    /**
     * Replaced by the constructor and by clear, so the tree always has a root.
     */
    private SubsetTreeNode _root = new SubsetTreeNode("Modules");

    public class SubsetTreeNode implements Comparable {
	/**
	 * Set only for leaves; a leaf has null _name and null _children, so isLeaf, getName and
	 * toString test _leaf first.
	 */
	Module _leaf = null;
	String _name = null;
	SortedMap<String,SubsetTreeNode> _children = null; // allows for multiple groupings
  
	public SubsetTreeNode (String name) { 
	    _name = name;
	    _children = new TreeMap<String,SubsetTreeNode> ();
	}
	// leaf
	public SubsetTreeNode (Module leaf) {
	    _leaf = leaf;
	}
	// create a simple tree structure
	public SubsetTreeNode (String name, Collection<Module> leaves) {
	    _name = name;
	    _children = new TreeMap<String,SubsetTreeNode> ();
	    for (Iterator i = leaves.iterator(); i.hasNext(); ) {
	      	Module leaf = (Module)i.next();
	      	// Leaves are keyed by module title, so of two modules with the same title only the
	      	// later one stays.
	      	_children.put(leaf.getTitle(), new SubsetTreeNode(leaf));
	    }
	}

	public SubsetTreeNode (Collection<SubsetTreeNode> children, String name) {
    	_name = name;
    	_children = new TreeMap<String,SubsetTreeNode> ();
    	for (Iterator<SubsetTreeNode> i = children.iterator(); i.hasNext(); ) {
    	    SubsetTreeNode child = i.next();
    	    _children.put(child.getName(), child);
    	}
	}
  
	public void addChild(SubsetTreeNode child) {
    	_children.put(child.getName(), child);
	}

	/**
	 * Returns the live key set, so it reflects later additions and removals.
	 */
	public Set<String> getGroupNames() { // returns group names (only for non-leafs)
    	return _children.keySet();
	}
  
	public String getName() {
    	if (_leaf != null) return _leaf.getTitle();
    	return _name;
	}
  
	public boolean isLeaf() {
    	if (_leaf != null) return true;
    	return false;
	}
  
	public SortedMap<String,SubsetTreeNode> getChildren() {
    	return _children;
	}

	public Module getSubset() { return _leaf; }
  
	/**
	 * Searches the whole subtree and removes every leaf equal to is, using the iterator's remove
	 * so the loop can go on; returns true if at least one leaf was removed.
	 */
	public boolean removeFromSubtree(Module is) {
    	if (_leaf != null) return false;
    	boolean found = false;
    	for (Iterator<SubsetTreeNode> i = _children.values().iterator(); i.hasNext(); ) {
      		SubsetTreeNode child = i.next();
      		if (child.isLeaf()) {
    			if (child.getSubset().equals(is)) {
    	  			found = true;
    	  			i.remove();
    			}
      		} else {
    			found |= child.removeFromSubtree(is);
      		}
    	}
    	return found;
  	}
  
  	/**
  	 * Removes by name, so a different child that shares the node's name is removed as well.
  	 */
  	public boolean removeFromSubtree(SubsetTreeNode node) {
	    if (_leaf != null) return false;
	    // only direct children are checked
	    if (_children.remove(node.getName()) != null) return true;
	    return false;
  	}
  
  	public String toString() {
      	if (_leaf != null) return _leaf.getTitle();
      	return _name + " [" + _children.size() + "]";
  	}
  
  	/**
  	 * Compares toString results, so groups compare as text such as "Modules [3]" and leaves by
  	 * title.
  	 */
  	public int compareTo(Object other) {
      	String name1 = this.toString();
      	String name2 = other.toString();
      	return name1.compareTo(name2);
  	}
    }

    public SubsetTree(String name, AbstractList<Module> sets) {
		_root = new SubsetTreeNode(name, sets);
    }
  
    public void clear() {
		_root = new SubsetTreeNode("Modules");
    }
   
    /**
     * Counts modules found, not leaves removed: a module held by two leaves counts once.
     */
    public int removeSubsets(Collection<Module> sets) {
		int removed = 0;
		for (Iterator<Module> i = sets.iterator(); i.hasNext(); ) {
	    	Module is = i.next();
	    	removed += remove(is)? 1: 0;
		}
		return removed;
    }
  
    /**
     * A node below the root's direct children is not found and counts as not removed.
     */
    public int removeNodes(Collection<SubsetTreeNode> nodes) {
		int removed = 0;
		for (Iterator<SubsetTreeNode> i = nodes.iterator(); i.hasNext(); ) {
	    	SubsetTreeNode node = i.next();
	    	removed += remove(node)? 1: 0;
		}
		return removed;
    }
  
    public boolean remove(Module is) {
		return _root.removeFromSubtree(is);
    }
  
    public boolean remove(SubsetTreeNode stn) {
		return _root.removeFromSubtree(stn);
    }
  
    /**
     * Removal comes first so the modules are not also left in their old places once the new group
     * sits under the root; a new group whose name matches an existing root child replaces it.
     */
    public SubsetTreeNode groupSubsets(Collection<Module> sets, String name) {
		removeSubsets(sets);
		SubsetTreeNode newNode = new SubsetTreeNode(name, sets);
		_root.addChild(newNode);
		return newNode;
    }
  
    /**
     * The nodes move as whole subtrees under the new group, keeping their own children.
     */
    public SubsetTreeNode groupNodes(Collection<SubsetTreeNode> nodes, String name) {
		removeNodes(nodes);
		SubsetTreeNode newNode = new SubsetTreeNode(nodes, name);
		_root.addChild(newNode);
		return newNode;
    }
  
    public Set<String> getRootGroups() {
		return _root.getGroupNames();
    }

    public Map<String,SubsetTreeNode> getRootChildren() {
		return _root.getChildren();
    }

    public SubsetTreeNode getRoot() { return _root; }
}
