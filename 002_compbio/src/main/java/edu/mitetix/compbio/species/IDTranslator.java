package edu.mitetix.compbio.species;

import java.util.Collection;
import java.util.Map;

/**
 * Translates identifiers between two naming schemes, one at a time or in bulk.
 */
public interface IDTranslator {
    public String translate(String geneName);
    public String reverseTranslate(String geneName);

    // original id to new id
    public Map<String,String> translate(Collection inIds);

    // new id to value
    public Map<String,String> translateKeys(Map<String,String> ids);

    // key to new value
    public Map<String,String> translateValues(Map<String,String> ids);
}
