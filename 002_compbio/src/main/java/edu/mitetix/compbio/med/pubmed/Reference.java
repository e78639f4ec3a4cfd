package edu.mitetix.compbio.med.pubmed;

/**
 * The most basic common interface of references. It does not refer to specific
 * reference fields, only to general identification of the reference.
 */
public interface Reference
{
    /**
     * The PubMed identifier of this reference.
     */
    PubmedID getAccessionInfo();
}
