package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.finders.filter.OverlapFilter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A named list of annotated interactor sets (modules), with the names of the set attributes the
 * list supports (the attributes its sets carry and that are shown for them).
 */
public class AnnotatedInteractorSetList<T extends AnnotatedInteractorSet> {
    protected String _name = "";
    protected AbstractList<T> _sets = new ArrayList<T>();
    protected AbstractList<String> _attribs = new ArrayList<String>();

    public AnnotatedInteractorSetList() {
    }

    public AnnotatedInteractorSetList(String name) {
        _name = name;
    }

    /**
     * The sets are put in directly, not through addModule, which a subclass may extend with
     * fields that are not set yet while this constructor runs.
     */
    public AnnotatedInteractorSetList(AbstractList<T> sets) {
        for (T set : sets)
            if (!_sets.contains(set))
                _sets.add(set);
    }

    public AnnotatedInteractorSetList(AbstractList<T> sets, String name) {
        this(sets);
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /*------------------------------------------------------------------
     * The sets
     *------------------------------------------------------------------*/

    public T addModule(T subset) {
        _sets.add(subset);
        return subset;
    }

    /**
     * Adds the sets that are not in the list yet, each through addModule.
     */
    public void addSubsets(Collection<? extends T> sets) {
        for (T set : new ArrayList<T>(sets))
            if (!_sets.contains(set))
                addModule(set);
    }

    /**
     * The live list of sets.
     */
    public AbstractList<T> getModules() {
        return _sets;
    }

    public T getSubset(int index) {
        return _sets.get(index);
    }

    /**
     * The first set with this title, or null.
     */
    public T getSubset(String title) {
        for (T set : _sets)
            if (set.getTitle().equals(title))
                return set;
        return null;
    }

    /**
     * The position of the first set holding the interactor, or -1.
     */
    public int getSubsetIndex(Interactor n) {
        for (int k = 0; k < _sets.size(); k++)
            if (_sets.get(k).containsNode(n))
                return k;
        return -1;
    }

    public Iterator<T> subsetIterator() {
        return _sets.iterator();
    }

    public int size() {
        return _sets.size();
    }

    public void clear() {
        _sets.clear();
    }

    public boolean removeSubset(T subset) {
        return _sets.remove(subset);
    }

    public void removeSubsets(Collection<? extends T> subsets) {
        _sets.removeAll(new HashSet<T>(subsets));
    }

    /**
     * Keeps only the sets with this title.
     */
    public void retainSubset(String title) {
        AbstractList<T> toRemove = new ArrayList<T>();
        for (T set : _sets)
            if (!set.getTitle().equals(title))
                toRemove.add(set);
        removeSubsets(toRemove);
    }

    /**
     * The sets from the largest to the smallest.
     */
    public AbstractList<T> getSubsetsSortedBySize() {
        AbstractList<T> out = new ArrayList<T>(_sets);
        Collections.sort(out, new Comparator<T>() {
            public int compare(T a, T b) {
                return b.size() - a.size();
            }
        });
        return out;
    }

    public Set<Interactor> getAllInteractors() {
        Set<Interactor> out = new HashSet<Interactor>();
        for (T set : _sets)
            out.addAll(set.getNodes());
        return out;
    }

    public Set<String> getAllIdentifiers() {
        Set<String> out = new HashSet<String>();
        for (T set : _sets)
            out.addAll(set.getNodeIdentifiers());
        return out;
    }

    /**
     * The node property names used in any of the sets, sorted.
     */
    public Set<String> getNodeProperties() {
        Set<String> out = new TreeSet<String>();
        for (T set : _sets)
            out.addAll(set.getNodePropertyNames());
        return out;
    }

    /**
     * Adds a copy of each set of the other list, titled with the prefix, with its node
     * properties, attributes and custom scores, and takes over the other list's supported
     * attributes. The copies are AnnotatedInteractorSets, so a list of a narrower set type joins
     * through its own join (as ModuleSet does).
     */
    @SuppressWarnings("unchecked")
    public void join(AnnotatedInteractorSetList<? extends AnnotatedInteractorSet> other, String prefix) {
        for (AnnotatedInteractorSet set : other.getModules()) {
            AnnotatedInteractorSet copy = new AnnotatedInteractorSet(set.getInteractionMap(),
                    prefix + set.getTitle(), new HashSet<Interactor>(set.getNodes()));
            copy.setNodeProperties(set.getNodePropertyMap());
            copy.setAttributes(new java.util.HashMap<String, Comparable>(set.getAttributeMap()));
            for (String key : set.getCustomScoreNames())
                copy.addCustomScores(key, set.getCustomScores(key));
            addModule((T)copy);
        }
        addSupportedAttributes(other.getSupportedAttribs());
    }

    /*------------------------------------------------------------------
     * Filters
     *------------------------------------------------------------------*/

    /**
     * Removes the sets with fewer than minSize or more than maxSize nodes.
     *
     * @return the number of sets removed
     */
    public int filterBySize(int minSize, int maxSize) {
        AbstractList<T> toRemove = new ArrayList<T>();
        for (T set : _sets)
            if (set.size() < minSize || set.size() > maxSize)
                toRemove.add(set);
        removeSubsets(toRemove);
        return toRemove.size();
    }

    /**
     * Keeps the sets whose numeric attribute is at least thres (keepAbove) or at most thres
     * (otherwise); sets without a numeric value for it are removed.
     *
     * @return the number of sets removed
     */
    public int filterByAttribute(String attrib, float thres, boolean keepAbove) {
        AbstractList<T> toRemove = new ArrayList<T>();
        for (T set : _sets) {
            Object val = set.getAttribute(attrib);
            if (!(val instanceof Number)) {
                toRemove.add(set);
                continue;
            }
            float f = ((Number)val).floatValue();
            if (keepAbove ? !(f >= thres) : !(f <= thres))
                toRemove.add(set);
        }
        removeSubsets(toRemove);
        return toRemove.size();
    }

    /**
     * Removes sets that overlap (by the coefficient, at or above thres) a set with a higher value
     * of the merit attribute, which every set must carry.
     *
     * @return the number of sets removed
     */
    @SuppressWarnings("unchecked")
    public int filterOverlaps(OverlapAnalysis.OverlapCoefficient coef, float thres, String meritAttrib) {
        int before = _sets.size();
        new OverlapFilter(thres, meritAttrib, null, coef).filter((AnnotatedInteractorSetList)this);
        return before - _sets.size();
    }

    /*------------------------------------------------------------------
     * Supported attributes
     *------------------------------------------------------------------*/

    /**
     * A name already supported is not added again.
     */
    public void addSupportedAttribute(String attrib) {
        if (!_attribs.contains(attrib))
            _attribs.add(attrib);
    }

    public void addSupportedAttributes(Collection<String> attribs) {
        for (String attrib : attribs)
            addSupportedAttribute(attrib);
    }

    /**
     * The live list of supported attribute names.
     */
    public AbstractList<String> getSupportedAttribs() {
        return _attribs;
    }
}
