/*
 * Describes a species by taxon ID and scientific name, with an optional set of aliases; equality,
 * hashing and ordering all use only the taxon ID.
 */
package edu.mitetix.compbio.species;

import java.util.HashSet;
import java.util.Set;

public class Species implements Comparable {
    private int _taxaID = 0;
    private String _scientificName = null;
    private HashSet _aliases = null;

    public Species(int id, String scientificName) {
        _taxaID = id;
        _scientificName = scientificName;
    }

    /**
     * Leaves the taxon ID at 0, so every species built this way equals every other species built
     * this way.
     */
    public Species(String scientificName) {
        _scientificName = scientificName;
    }

    public int getTaxaID() {
        return _taxaID;
    }

    public String getName() {
        return _scientificName;
    }

    public void setAliases(Set aliases) {
        // Copies the given set; getAliases returns that copy itself, and returns null until this
        // method has been called.
        _aliases = new HashSet(aliases);
    }

    public Set getAliases() {
        return _aliases;
    }

    @Override
    public String toString() {
        return _scientificName;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Species)) {
            return false;
        }

        Species o = (Species) other;
        if (o == null) {
            return false;
        }

        if (o.getTaxaID() == this.getTaxaID()) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return _taxaID;
    }

    @Override
    public int compareTo(Object other) {
        // Because of the cast, comparing with anything other than a Species throws
        // ClassCastException.
        Species o = (Species) other;
        if (_taxaID > o._taxaID) {
            return 1;
        } else if (_taxaID < o._taxaID) {
            return -1;
        }

        return 0;
    }
}
