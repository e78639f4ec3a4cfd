/*
 * Wraps a species as an integer ID from 0 to N_SPECIES - 1, checked when built from an int and
 * copied unchecked from another Species, which already passed that check; instances are ordered by
 * ID.
 */
package edu.mitetix.compbio.med.biology;

import java.io.Serializable;

/**
 * Holder of a species class.
 */
public class Species implements Comparable, Serializable {
    /**
	 * Default class SUID
	 */
    private static final long serialVersionUID = 1L;
    
    /**
     * Species Identities
     */
    public static final int H_SAPIENS = 0;
    public static final int S_CEREVISIAE = 1;
    public static final int D_MELANOGASTER = 2;
    public static final int M_MUSCULUS = 3;
    /**
     * N_SPECIES counts the species and is not itself a valid ID.
     */
    public static final int N_SPECIES = 4;
    
    /**
     * The species ID
     * @serial
     */
    private int _speciesID;

    public Species(int s) {
        // For example, -1 or 4 is rejected.
        if (s < 0 || s >= N_SPECIES)
            throw new IllegalArgumentException("Illegal species number ("
                    + s + ").");

        _speciesID = s;
    }

    public Species(Species s) {
        _speciesID = s._speciesID;
    }
    
    public int getID() {
        return _speciesID;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) {
        if (other instanceof Species) {
            // IDs lie in 0..3, so the difference cannot overflow; comparing ID 1 with ID 3 gives
            // -2.
            return _speciesID - ((Species) other)._speciesID;
        }

        // Non-Species objects are ordered by the difference of hash codes instead.
        return hashCode() - other.hashCode();
    }
}
