/*
 * Pairs two gene lists, index 0 for the first species and 1 for the second, as one orthology
 * cluster; the no-argument constructor leaves both null.
 */
package edu.mitetix.compbio.profiles;

import java.util.AbstractList;

public class InParanoidCluster {
    private AbstractList<String>[] _genes = new AbstractList[2];

    public InParanoidCluster(AbstractList<String> genes1, AbstractList<String> genes2) {
        _genes[0] = genes1;
        _genes[1] = genes2;
    }

    public InParanoidCluster() {
    }

    public AbstractList<String> getGenes(int side) {
        return _genes[side];
    }

    public AbstractList<String> getGenes1() {
        return _genes[0];
    }

    public AbstractList<String> getGenes2() {
        return _genes[1];
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SpecA:");
        // Output has the form SpecA:a,b,SpecB:c, with a comma after every gene.
        for (String gene : _genes[0])
            sb.append(gene + ",");
        sb.append("SpecB:");
        for (String gene : _genes[1])
            sb.append(gene + ",");
        return sb.toString();
    }
}
