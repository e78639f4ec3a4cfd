package edu.mitetix.compbio.interaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An interactor set with annotations: named node properties (each a group of its nodes, e.g.
 * "Nodes with data" or "Seed"), set attributes (name to value, e.g. a score or a p-value) and
 * custom node scores (name to a score per node).
 */
public class AnnotatedInteractorSet extends SimpleInteractorSet {
    protected Map<String, Set<Interactor>> _props = new HashMap<String, Set<Interactor>>();
    protected Map<String, Comparable> _attributes = new HashMap<String, Comparable>();
    protected Map<String, Map<Interactor, Float>> _customScores = new HashMap<String, Map<Interactor, Float>>();

    public AnnotatedInteractorSet(InteractionMap im) { super(im); }
    public AnnotatedInteractorSet(InteractionMap im, String title) { super(im, title); }
    public AnnotatedInteractorSet(InteractionMap im, String title, Set<Interactor> nodes) {
		super(im, title, nodes);
    }

    /**
     * Adds the node and gives it the property.
     */
    public void addNode(Interactor n, String prop) {
		addNode(n);
		setNodeProperty(n, prop);
    }

    public void addNodes(Collection<Interactor> nodes) {
		_nodes.addAll(nodes);
    }

    /**
     * Adds the nodes and gives them the property.
     */
    public void addNodes(Collection<Interactor> nodes, String prop) {
		addNodes(nodes);
		setNodeProperty(nodes, prop);
    }

    /**
     * Also drops the node from the properties and the custom scores.
     */
    public void removeNode(Interactor n) {
		super.removeNode(n);
		for (Set<Interactor> propNodes : _props.values())
		    propNodes.remove(n);
		for (Map<Interactor, Float> scores : _customScores.values())
		    scores.remove(n);
    }

    public void removeNodes(Collection<Interactor> nodes) {
		for (Interactor n : new HashSet<Interactor>(nodes))
		    removeNode(n);
    }

    /*------------------------------------------------------------------
     * Node properties
     *------------------------------------------------------------------*/

    /**
     * Adds the node to the property's group, creating the property when new.
     */
    public void setNodeProperty(Interactor n, String prop) {
		Set<Interactor> propNodes = _props.get(prop);
		if (propNodes == null) {
		    propNodes = new HashSet<Interactor>();
		    _props.put(prop, propNodes);
		}
		propNodes.add(n);
    }

    /**
     * Adds the nodes to the property's group, creating the property when new (also when the
     * collection is empty).
     */
    public void setNodeProperty(Collection<Interactor> nodes, String prop) {
		Set<Interactor> propNodes = _props.get(prop);
		if (propNodes == null) {
		    propNodes = new HashSet<Interactor>();
		    _props.put(prop, propNodes);
		}
		propNodes.addAll(nodes);
    }

    /**
     * Gives the node every property of the collection.
     */
    public void setNodeProperties(Interactor n, Collection<String> props) {
		for (String prop : props)
		    setNodeProperty(n, prop);
    }

    /**
     * Replaces all properties by copies of the given groups.
     */
    public void setNodeProperties(Map<String, Set<Interactor>> props) {
		_props = new HashMap<String, Set<Interactor>>();
		for (Map.Entry<String, Set<Interactor>> entry : props.entrySet())
		    _props.put(entry.getKey(), new HashSet<Interactor>(entry.getValue()));
    }

    /**
     * Removes the property from all nodes.
     */
    public void clearNodeProperty(String prop) {
		_props.remove(prop);
    }

    /**
     * The live group of the property, or an empty set when no node has it.
     */
    public Set<Interactor> getNodesWithProperty(String prop) {
		Set<Interactor> propNodes = _props.get(prop);
		if (propNodes == null)
		    return new HashSet<Interactor>();
		return propNodes;
    }

    /**
     * One group per property, in the order given.
     */
    @SuppressWarnings("unchecked")
    public Set<Interactor>[] getNodesWithProperties(String[] props) {
		Set<Interactor>[] out = new Set[props.length];
		for (int k = 0; k < props.length; k++)
		    out[k] = getNodesWithProperty(props[k]);
		return out;
    }

    public Set<String> getNodeIdentifiersWithProperty(String prop) {
		Set<String> out = new HashSet<String>();
		for (Interactor n : getNodesWithProperty(prop))
		    out.add(n.getIdentifier());
		return out;
    }

    public boolean hasProperty(String prop, Interactor n) {
		Set<Interactor> propNodes = _props.get(prop);
		return propNodes != null && propNodes.contains(n);
    }

    public int sizeWithProperty(String prop) {
		return getNodesWithProperty(prop).size();
    }

    /**
     * The property names, sorted.
     */
    public Set<String> getNodePropertyNames() {
		return new TreeSet<String>(_props.keySet());
    }

    /**
     * The live map from property name to its group of nodes.
     */
    public Map<String, Set<Interactor>> getNodePropertyMap() {
		return _props;
    }

    /**
     * The same map with the nodes given by their symbols.
     */
    public Map<String, Set<String>> getNodePropertyMapForSymbols() {
		Map<String, Set<String>> out = new HashMap<String, Set<String>>();
		for (Map.Entry<String, Set<Interactor>> entry : _props.entrySet()) {
		    Set<String> symbols = new HashSet<String>();
		    for (Interactor n : entry.getValue())
		    	symbols.add(n.getSymbol() == null || n.getSymbol().equals("") ? n.getIdentifier() : n.getSymbol());
		    out.put(entry.getKey(), symbols);
		}
		return out;
    }

    /**
     * The names of the properties the node has.
     */
    public Set<String> getNodeProperties(Interactor n) {
		Set<String> out = new TreeSet<String>();
		for (Map.Entry<String, Set<Interactor>> entry : _props.entrySet())
		    if (entry.getValue().contains(n))
		    	out.add(entry.getKey());
		return out;
    }

    /*------------------------------------------------------------------
     * Attributes
     *------------------------------------------------------------------*/

    public void setAttribute(String name, Comparable value) {
		_attributes.put(name, value);
    }

    /**
     * Null when the attribute is not set.
     */
    public Comparable getAttribute(String name) {
		return _attributes.get(name);
    }

    /**
     * The live attribute map.
     */
    public Map<String, Comparable> getAttributeMap() {
		return _attributes;
    }

    /**
     * Keeps the given map itself, not a copy.
     */
    public void setAttributes(Map<String, Comparable> attributes) {
		_attributes = attributes;
    }

    public Set<String> getAttributeKeys() {
		return _attributes.keySet();
    }

    /**
     * The attribute names, sorted.
     */
    public Set<String> getAttributeNames() {
		return new TreeSet<String>(_attributes.keySet());
    }

    /*------------------------------------------------------------------
     * Custom scores
     *------------------------------------------------------------------*/

    /**
     * Stores a score per node under the name; scores already stored under it are replaced for
     * the given nodes.
     */
    public void addCustomScores(String name, Map<Interactor, Float> scores) {
		Map<Interactor, Float> stored = _customScores.get(name);
		if (stored == null) {
		    stored = new HashMap<Interactor, Float>();
		    _customScores.put(name, stored);
		}
		stored.putAll(scores);
    }

    /**
     * Null when no scores are stored under the name.
     */
    public Map<Interactor, Float> getCustomScores(String name) {
		return _customScores.get(name);
    }

    public Set<String> getCustomScoreNames() {
		return _customScores.keySet();
    }
}
