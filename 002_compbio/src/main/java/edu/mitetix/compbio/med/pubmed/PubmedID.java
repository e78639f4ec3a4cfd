/*
 * Value type for a PubMed accession string. Equality and hashing follow the string, so two
 * instances with the same text act as the same set member or map key.
 */
package edu.mitetix.compbio.med.pubmed;

public class PubmedID {
    private String _accessionString;

    public PubmedID(String as) {
        _accessionString = as;
    }

    String getAccessionString() {
        return _accessionString;
    }

    public String toString() {
        return _accessionString;
    }

    /**
     * Compares by string only, so new PubmedID("123") equals another new PubmedID("123").
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PubmedID)) {
            return false;
        }

        return _accessionString.equals(((PubmedID) obj)._accessionString);

    }

    public int hashCode() {
        return _accessionString.hashCode();
    }
}
