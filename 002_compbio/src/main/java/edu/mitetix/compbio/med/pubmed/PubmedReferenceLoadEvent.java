/*
 * Event passed to load listeners, carrying the PubmedReference whose details were just set.
 */
package edu.mitetix.compbio.med.pubmed;

public class PubmedReferenceLoadEvent {

    private PubmedReference _source;
    
    public PubmedReferenceLoadEvent(PubmedReference source) {
        super();
        
        _source = source;
    }
    
    public PubmedReference getSource() {
        return _source;
    }
}
