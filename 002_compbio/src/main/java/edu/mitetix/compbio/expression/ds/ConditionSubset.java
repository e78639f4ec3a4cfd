/*
 * Holds a description, a type string and a set of condition names, each stored as passed and
 * returned unchanged; the set is kept by reference.
 */
package edu.mitetix.compbio.expression.ds;

import java.util.Set;

public class ConditionSubset {

    private String _description;

    private String _type;

    private Set<String> _conds;

    public ConditionSubset(String desc, String type, Set<String> conds) {
        _description = desc;
        _type = type;
        _conds = conds;
    }

    public String getDescription() {
        return _description;
    }

    public String getType() {
        return _type;
    }

    public Set<String> getConds() {
        return _conds;
    }

}
