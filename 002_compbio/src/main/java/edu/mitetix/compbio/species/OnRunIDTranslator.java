/*
 * Translates IDs by rereading a tab-separated text file, plain or gzipped, on each call instead of
 * holding a map. translate(Collection) does the scan. translateKeys and translateValues each make
 * one scan for all their IDs and then re-key or re-value the caller's map. translate(String) wraps
 * one ID in a list and makes a full scan of its own. Optional StringManipulator objects rewrite
 * keys and values as they are read.
 */
package edu.mitetix.compbio.species;

import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

// Reads the translation text file anew on every call;
// it is not an efficient function.

public class OnRunIDTranslator implements IDTranslator {
    /**
     * Settings fixed at construction: the file, the key and value column positions, and whether
     * the file is gzip-compressed.
     */
    private String _filename;
    private int _keyColumn;
    private int _valueColumn;
    private boolean _gzipped;
    
    /**
     * Either manipulator may be null, which leaves that column unchanged.
     */
    private StringManipulator _keyManip = null;
    private StringManipulator _valueManip = null;

    public OnRunIDTranslator(String filename) {
        // columns are 1-based
        this(filename, 1, 2, false, null, null);
    }

    public OnRunIDTranslator(String filename, int keyColumn, int idColumn) {
        // columns are 1-based
        this(filename, keyColumn, idColumn, false, null, null);
    }

    public OnRunIDTranslator(String filename, int keyColumn, int valueColumn,
                              boolean GZipped, StringManipulator keyManip,
                              StringManipulator valueManip) {
        _filename = filename;
        _keyColumn = keyColumn;
        _valueColumn = valueColumn;
        _gzipped = GZipped;

        _keyManip = keyManip;
        _valueManip = valueManip;
    }

    // inIds = ids that should be translated
    // outIds = inId -> value

    // algorithm: first copy ids to a set
    // then scan through the text file, removing each id once found
    /* (non-Javadoc)
     * @see edu.mitetix.compbio.species.IDTranslator#translate(java.util.Collection)
     */
    @Override
    public Map<String,String> translate(Collection inIds) {
        Set<String> tempIds = new HashSet<String>(inIds);
        Map<String,String> outMap = new HashMap<String,String>();
        BufferedReader br = null;
        try {

            if(!_gzipped) {
                br = OutputUtilities.openInput(_filename);
            } else {
                GZIPInputStream zis = new GZIPInputStream(new FileInputStream(_filename));
                br = new BufferedReader(new InputStreamReader(zis));
            }

            // the first line is skipped
            String line = br.readLine();

            while(line != null) {
                line = br.readLine();
                if(line == null) {
                    break;
                }

                // String.split drops trailing empty fields, so an empty last column counts as
                // missing. For the line A, B, empty with value column 3, toks has length 2 and the
                // value becomes null.
                String[] toks = line.split("\t");
                if(toks.length < _keyColumn) {
                    continue;
                }

                String key = toks[_keyColumn-1];

                // value may be missing
                String value = null;
                if(_valueColumn-1 < toks.length)
                	value = toks[_valueColumn-1];

                // normalization of strings
                if(_keyManip != null) {
                    // The key is compared with inIds after it has been manipulated, so callers
                    // must pass IDs already in that form.
                    key = _keyManip.manipulate(key);
                }

                if(_valueManip != null) {
                    value = _valueManip.manipulate(value);
                }

                // Because a found ID is removed, the first line carrying a key wins and later
                // lines with the same key are ignored; the scan still reads to the end of the
                // file.
                if(tempIds.contains(key)) {
                    outMap.put(key, value);
                    tempIds.remove(key);
                }
             }
         } catch(IOException exp) {
            // An IOException ends the scan early, and the pairs found before it are still
            // returned.
            System.err.println("Error reading translation table " + _filename);
            exp.printStackTrace();
         } finally {
            if(br != null) {
                try {
                    br.close();
                } catch(IOException closeExp) {
                    closeExp.printStackTrace();
                }
            }
         }

         return outMap;
    }

    /* (non-Javadoc)
     * @see edu.mitetix.compbio.species.IDTranslator#translateKeys(java.util.Map)
     */
    @Override
    public Map<String,String> translateKeys(Map<String,String> inIds) {
         Map<String,String> outIds = new HashMap<String,String>();
         // One scan covers every key. A key mapped to a null value, from a missing column, is
         // dropped like one with no translation.
         Map<String,String> translateMap = translate(inIds.keySet());

         Iterator i = inIds.keySet().iterator();

         while(i.hasNext()) {
             String oldKey = (String)i.next();
             String newKey = translateMap.get(oldKey);

             if(newKey != null) {
                 outIds.put(newKey, inIds.get(oldKey));
             }
         }

         return outIds;
    }

    /* (non-Javadoc)
     * @see edu.mitetix.compbio.species.IDTranslator#translateValues(java.util.Map)
     */
    @Override
    public Map<String,String> translateValues(Map<String,String> inIds) {
        Map<String,String> outIds = new HashMap<String,String>();

        // Distinct values are collected first, so all of them are looked up in a single pass over
        // the file.
        Map<String,String> translateMap = translate(new HashSet(inIds.values()));
        Iterator i = inIds.keySet().iterator();

        while(i.hasNext()) {
            String oldKey = (String)i.next();
            String oldValue = inIds.get(oldKey);

            String newValue = translateMap.get(oldValue);
            if(newValue != null) {
                outIds.put(oldKey, newValue);
            }
        }

        return outIds;
    }

    /* (non-Javadoc)
     * @see edu.mitetix.compbio.species.IDTranslator#translate(java.lang.String)
     */
    @Override
    public String translate(String id) {
        // Each single-ID call costs a full pass over the file; translate(Collection) handles many
        // IDs in one pass.
        AbstractList<String> tempList = new ArrayList<String>();
        tempList.add(id);

        return translate(tempList).get(id);
    }

    @Override
    public String reverseTranslate(String id) {
       // Always throws IllegalStateException; this class gives no value-to-key lookup.
       throw new IllegalStateException("Reverse translation is not supported for Online converters");
    }

}
