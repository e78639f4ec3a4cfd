/*
 * Acts as a process-wide entry point to PubMed references. getInstance creates one shared instance
 * on first use, getReferences wraps each requested PubmedID in a PubmedReference, and search hands
 * a property list to a PubmedSearch and returns its results.
 */
package edu.mitetix.compbio.med.pubmed;

import edu.mitetix.compbio.med.util.property.PropertiesList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PubmedDatabase implements ReferencesDatabase {
    public static final String SEARCH  = "Search";
    public static final String TITLE = "Title";
    public static final String AUTHORS = "Authors";
    public static final String JOURNAL = "Journal";
    public static final String YEAR = "Year";
    public static final String VOLUME = "Volume";
    public static final String PAGE = "Page";
    public static final String LIMIT = "Limit";

    /**
     * The database and the loader are each created on first request and reused afterwards.
     */
    private static PubmedDatabase _db;
    private static PubmedReferenceLoader _loader;

    public static PubmedDatabase getInstance() {
        if (_db == null) {
            _db = new PubmedDatabase();
        }
        return _db;
    }

    private PubmedDatabase() {
    }

    static PubmedReferenceLoader getPubmedReferenceLoader() {
        if (_loader == null) {
            _loader = new PubmedReferenceLoader();
        }
        return _loader;
    }

    public String getDescription() {
        return "Supplies references from the Pubmed online database.";
    }

    public String getName() {
        return "Pubmed database.";
    }

    public Reference getReference(PubmedID ai) {
        return new PubmedReference(ai);
    }

    /**
     * Checks every element before wrapping it. The first element that is not a PubmedID aborts
     * with IllegalArgumentException, so no partial set is returned.
     */
    public Set getReferences(Set refs) {
        Set references = new HashSet();
        for (Iterator i = refs.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (!(obj instanceof PubmedID)) {
                throw new IllegalArgumentException("Wrong accession info type. Should be a PubmedID.");
            }
            references.add(new PubmedReference((PubmedID) obj));
        }
        return references;
    }

    /**
     * Runs the search to completion before returning its results.
     */
    public Collection search(PropertiesList list) {
        PubmedSearch ps = new PubmedSearch(list);
        ps.execute();
        return ps.getResults();
    }
}
