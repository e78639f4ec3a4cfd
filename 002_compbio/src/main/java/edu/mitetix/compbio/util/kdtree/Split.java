/*
 * Holds the dimension and coordinate at which a KDNode divides points; values at or below go left.
 */
package edu.mitetix.compbio.util.kdtree;

public class Split {
    int dim;
    float value;

    public int getDim() {
        return dim;
    }

    public float getValue() {
        return value;
    }

    public Split(int dim, float value) {
        this.dim = dim;
        this.value = value;
    }
}
