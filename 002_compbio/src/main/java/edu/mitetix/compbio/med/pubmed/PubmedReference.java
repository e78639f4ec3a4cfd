/*
 * Represents one PubMed article, keyed by its PubmedID, and loads its bibliographic fields lazily.
 * The first load call queues the reference on the shared reference loader and moves the state from
 * not loaded to loading. When details arrive through setPubmedReferenceDetails, the state becomes
 * loaded and every registered listener gets an event naming this reference. Until then the field
 * getters throw IllegalStateException, while the description methods and toString fall back to the
 * PMID text.
 */
package edu.mitetix.compbio.med.pubmed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PubmedReference implements Reference {

    /**
     * load only moves NOT_LOADED to LOADING, and setPubmedReferenceDetails sets LOADED.
     */
    public static final int STATE_NOT_LOADED = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;

    /**
     * PubMed abstract page address; getUrlString replaces ADD_ACCESSION_HERE with the accession.
     */
    private static final String URL_TEMPLATE = "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve"
            +"&db=PubMed&list_uids=ADD_ACCESSION_HERE"
            +"&dopt=Abstract";
    
    private PubmedID _id;
    private PubmedReferenceDetails _details = null;
    private int _state = STATE_NOT_LOADED;
    private PubmedReferenceLoadListenersHandler _listenersHandler = new PubmedReferenceLoadListenersHandler();
    
    public PubmedReference(PubmedID id) {
        super();
        
        _id = id;
    }

    public PubmedID getAccessionInfo() {
        return _id;
    }
    
    public synchronized int getState() {
        return _state;
    }
    
    /**
     * Package-private entry point for delivering parsed details. The state change takes this
     * object's monitor, so it waits for any running load call and can't be overwritten by that
     * call's switch to LOADING. Listeners are notified on the calling thread, outside the lock.
     */
    void setPubmedReferenceDetails(PubmedReferenceDetails details) {
        _details = details;
        synchronized (this) {
            _state = STATE_LOADED;
        }
        
        _listenersHandler.loadComplete(new PubmedReferenceLoadEvent(this));
    }
    
    /**
     * Each field getter requires STATE_LOADED and otherwise throws IllegalStateException; the
     * value may still be null when the details lack that field.
     */
    public String getTitle() {
        if (_state != STATE_LOADED)
            throw new IllegalStateException("Reference not loaded yet.");
        
        return _details.getTitle();
    }
    
    public String getFirstAuthor() {
        if (_state != STATE_LOADED)
            throw new IllegalStateException("Reference not loaded yet.");
        
        return _details.getFirstAuthor();        
    }

    public String getJournal() {
        if (_state != STATE_LOADED)
            throw new IllegalStateException("Reference not loaded yet.");
        
        return _details.getJournal();  
    }

    public String getYear() {
        if (_state != STATE_LOADED)
            throw new IllegalStateException("Reference not loaded yet.");
        
        return _details.getYear();    
    }
    
    public String getVolume() {
        if (_state != STATE_LOADED)
            throw new IllegalStateException("Reference not loaded yet.");
        
        return _details.getVolume();    
    }

    public String getFirstPage() {
        if (_state != STATE_LOADED)
            throw new IllegalStateException("Reference not loaded yet.");
        
        return _details.getFirstPage();    
    }

    /**
     * Queues loading only from NOT_LOADED, so a second call while LOADING just adds another
     * listener. The reference is wrapped in a one-element set because the loader takes
     * collections. Returns the resulting state, LOADING or LOADED.
     */
    public synchronized int load(PubmedReferenceLoadListener prll) {
        if (_state != STATE_LOADED)     // If loaded - do nothing - your listener will never get called
            _listenersHandler.addPubmedReferenceLoadListener(prll);
        
        if (_state == STATE_NOT_LOADED) {
            Set references = new HashSet();
            references.add(this);
            PubmedDatabase.getPubmedReferenceLoader().loadReferences(references);
            _state = STATE_LOADING;
        }
        
        return _state;
    }
    
    /**
     * With details, gives the author and the journal, each followed by a comma and skipped when
     * null, then the year and a period. For example, author Doe J, no journal and year Y give "Doe
     * J, Y.". Before loading, gives "PMID: " plus the accession.
     */
    public String getShortDescription() {
        if (_state == STATE_LOADED) {
            String firstAuthor = _details.getFirstAuthor();
            String journal = _details.getJournal();

            return ((firstAuthor == null) ? "" : (firstAuthor+", "))
            +((journal == null) ? "" : (journal+", "))
            +_details.getYear()+".";
        }
        
        return "PMID: "+_id.getAccessionString();
    }
    
    public String getLongDescription() {
        return toString();
    }
    
    /**
     * Returns null for a null or empty accession. Otherwise returns the template with its
     * placeholder replaced through a regular-expression replaceAll.
     */
    public String getUrlString() {
        String accession = _id.getAccessionString();
        if ((accession == null) || (accession.length() == 0))
            return null;
        else
            return URL_TEMPLATE.replaceAll("ADD_ACCESSION_HERE", accession);
    }
    
    /**
     * The loaded form is the optional author, the title, the journal string from
     * buildFullJournalString and the accession in brackets. The unloaded form matches
     * getShortDescription.
     */
    public String toString() {
        if (_state == STATE_LOADED) {
            String firstAuthor = _details.getFirstAuthor();
            
            return ((firstAuthor == null) ? "" : (firstAuthor+", "))
            +_details.getTitle()+", "
            +buildFullJournalString()+" ["+_id.getAccessionString()+"]";
        }
        
        return "PMID: "+_id.getAccessionString();
    }
    
    /**
     * Joins journal, year, volume and first page, skipping null parts; journal J, year Y, volume
     * 12 and page 34 give "J Y 12: p. 34".
     */
    private String buildFullJournalString() {
        String volume = _details.getVolume();
        String firstPage = _details.getFirstPage();
        String journal = _details.getJournal();
        
        return ((journal == null) ? "" : (journal+" "))
        +_details.getYear()
        +((volume == null) ? "" : (" "+volume))
        +((firstPage == null) ? "" : (": p. "+firstPage));
    }
    
    /**
     * Equality and hashing use only the ID, so the hash sets in load and in the loader keep one
     * entry per PubmedID.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PubmedReference == false)
            return false;

        return _id.equals(((PubmedReference) obj)._id);
    }
    
    public int hashCode() {
        return _id.hashCode();
    }

    //////////////////////// Nested classes ///////////////////////////////////////
    
    private class PubmedReferenceLoadListenersHandler {
        
        private Set _listeners = new HashSet();
        
        private void addPubmedReferenceLoadListener(PubmedReferenceLoadListener prll) {
            _listeners.add(prll);
        }
        
        private void removePubmedReferenceLoadListener(PubmedReferenceLoadListener prll) {
            _listeners.remove(prll);
        }
        
        /**
         * Iterates over a copy, so a listener that adds or removes listeners during its callback
         * does not disturb the loop.
         */
        private void loadComplete(PubmedReferenceLoadEvent e) {
            
            Set listeners = new HashSet(_listeners);
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                PubmedReferenceLoadListener prll = (PubmedReferenceLoadListener) i.next();
                prll.loadComplete(e);
            }
        }
        
    }
}
