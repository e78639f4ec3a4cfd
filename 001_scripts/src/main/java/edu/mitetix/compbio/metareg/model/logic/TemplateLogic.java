package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A value that has an empty logic. Instances of this class act as templates for
 * other logics. Template groups are used to mark instances as possible inputs
 * for other logics, which are not permitted to be different from the template.
 * (Most common example is the instances under the same node in an inheritance
 * hierarchy)
 */
public class TemplateLogic extends Logic {

    /**
     * The groups of the template logic, by name.
     */
    protected SortedMap<String, Set<Variable>> _groups;

    /**
     * Instantiates a new template logic.
     * 
     * @param i_model
     *                the i_model
     */
    public TemplateLogic(Model i_model) {
        super(i_model);
        // TreeMap keeps group names sorted, so getGroupNames iterates them in order.
        _groups = new TreeMap<String, Set<Variable>>();
        setType("template");
    }

    /**
     * Adds an empty group with the name <code>group</code>.
     * 
     * @param group
     *                group name
     */
    public void addEmptyGroup(String group) {
        // Replaces any existing group of that name with an empty one. Members are held in a
        // TreeSet, so they must be mutually comparable.
        _groups.put(group, new TreeSet<Variable>());
    }

    /**
     * Adds a variable to a group, creating the group if needed.
     * 
     * @param group
     *                the group
     * @param var
     *                the var
     */
    public void addToGroup(String group, Variable var) {
        if (!_groups.containsKey(group))
            addEmptyGroup(group);

        _groups.get(group).add(var);
    }

    /**
     * Returns the names of all the groups in this logic.
     * 
     * @return a set of all group names
     */
    public Set<String> getGroupNames() {
        // Live key view, so groups added later show up in it.
        return _groups.keySet();
    }

    /**
     * Returns a set of all the instances in the group named <code>group</code>.
     * 
     * @param group
     *                group name
     * @return a set of the instances
     */
    public Set<Variable> getGroupMembers(String group) {
        // Returns null for an unknown group name. The set returned is the stored one, so changing
        // it alters the group.
        return _groups.get(group);
    }

    public int evaluate(Map values) throws IllegalStateException {

        // Templates carry no logic of their own, so every evaluation yields 1.
        return 1;
    }

    public boolean isInGroup(String group, Variable var) {
        if (!_groups.containsKey(group)) {
            // An unknown group counts as not containing the variable.
            return false;
        }
        return _groups.get(group).contains(var);
    }

    @Override
    protected void refreshCardinality() {

    }

    @Override
    public boolean isBogus() {
        
        return false;
    }
}
