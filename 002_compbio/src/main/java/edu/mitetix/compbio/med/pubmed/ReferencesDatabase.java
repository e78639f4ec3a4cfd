package edu.mitetix.compbio.med.pubmed;

import java.util.Set;

/**
 * Defines the basic structure of a database of references, providing lookup of
 * references by their accession info.
 */
public interface ReferencesDatabase
{
    Reference getReference(PubmedID accessionInfo);
    /**
     * Looks up several references at once by their accession infos.
     */
    Set getReferences(Set accessionInfos);
}
