/*
 * Callback notified by PubmedReference after its details are set.
 */
package edu.mitetix.compbio.med.pubmed;

public interface PubmedReferenceLoadListener {
    
    public void loadComplete(PubmedReferenceLoadEvent e);
    
}
