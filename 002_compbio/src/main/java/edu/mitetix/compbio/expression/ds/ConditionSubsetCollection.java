package edu.mitetix.compbio.expression.ds;

import java.util.ArrayList;
import java.util.List;

/**
 * The condition subsets of a data set, in the order they were added.
 */
public class ConditionSubsetCollection {

    private ArrayList<ConditionSubset> _subsets = new ArrayList<ConditionSubset>();

    public ConditionSubsetCollection() {
    }

    public void addSubset(ConditionSubset subset) {
        _subsets.add(subset);
    }

    public ConditionSubset getSubset(int index) {
        return _subsets.get(index);
    }

    public int size() {
        return _subsets.size();
    }

    /**
     * @return the subsets that hold the given condition, in the order they were added; empty if
     * none does
     */
    public List<ConditionSubset> getSubsets(String cond) {
        ArrayList<ConditionSubset> res = new ArrayList<ConditionSubset>();
        for (ConditionSubset subset : _subsets) {
            if (subset.getConds().contains(cond))
                res.add(subset);
        }
        return res;
    }
}
