/*
 * Loads a gzipped, tab-separated table into a map from a chosen column to the second column,
 * keeping only the rows of one taxon, and answers all IDTranslator lookups from that map. The
 * constructor does the whole read. The collection and map methods each call translate(String) per
 * entry, and reverseTranslate scans the same map in the other direction.
 */
package edu.mitetix.compbio.species;

import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class NCBIGeneIDTranslator implements IDTranslator {
    private HashMap<String,String> map;

    public NCBIGeneIDTranslator(String filename, int idColumn, int taxaID) {
        map = new HashMap<String,String>();
        // try-with-resources closes the reader and both streams even when reading fails partway;
        // any rows read before an IOException stay in the map.
        try (FileInputStream fis = new FileInputStream(filename);
             GZIPInputStream zis = new GZIPInputStream(fis);
             BufferedReader br = new BufferedReader(new InputStreamReader(zis))) {
            // the first line is skipped
            String line = br.readLine();
            String[] tokens = null;

            int linecount = 0;
            // One 20-slot buffer is reused for every line. idColumn indexes it directly, with slot
            // 0 read as the taxon and slot 1 as the value.
            String[] toks = new String[20];
            while(line != null) {
                line = br.readLine();
                // Progress prints 1, 10001, 20001 and so on, since the count is incremented before
                // it is printed.
                if(linecount++ % 10000 == 0) {
                    System.out.println(linecount);
                }
                if(line == null) {
                    break;
                }

                Strings.splitIntoBuffer(line, "\t", toks);
                int taxa = Integer.parseInt(toks[0]);
                if(taxa != taxaID) {
                    continue;
                }

                String key = toks[idColumn];
                String value = toks[1];
                // Empty keys and the placeholder - are skipped; a later row with the same key
                // overwrites the earlier value.
                if((!key.equals("")) && (!key.equals("-"))) {
                    map.put(key, value);
                }
            }
        } catch(IOException exp) {
           System.err.println("Error reading translation table " + filename);
           exp.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see edu.mitetix.compbio.species.IDTranslator#translate(java.util.Collection)
     */
    @Override
    public Map<String,String> translate(Collection inIds) {
        Map<String,String> outMap = new HashMap<String,String>();

        Iterator i = inIds.iterator();
        while(i.hasNext()) {
            String key = (String)i.next();
            String value = translate(key);

            if(value != null) {
                outMap.put(key, value);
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

        Iterator i = inIds.keySet().iterator();
        while(i.hasNext()) {
            String oldKey = (String)i.next();
            String newKey = translate(oldKey);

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

        Iterator i = inIds.keySet().iterator();

        while(i.hasNext()) {
            String oldKey = (String)i.next();
            String oldValue = inIds.get(oldKey);
            String newValue = translate(oldValue);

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
        return map.get(id);
    }
    
    /**
     * Writes the current map through TranslationUtilities; an IOException is passed on to the
     * caller.
     */
    public void storeTranslation(String filename) throws IOException {
        TranslationUtilities.storeTranslation(filename, map);
    }
    
    @Override
    public String reverseTranslate(String id) {
       // Scans every entry in turn. When several keys share the value, HashMap iteration order
       // decides which key is returned, and a null id throws NullPointerException.
       for(Object key:map.keySet()) {
          String value = map.get(key);
          if(id.equals(value)) {
             return (String)key;
          }
       }
       return null;
    }


}
