/*
 * Holds a whole translation table in a HashMap, built either from a tab-separated file, plain or
 * gzipped, or from a caller's map, and answers every IDTranslator lookup from it. The collection
 * and map methods each call translate(String) per entry, and reverseTranslate scans the map for a
 * matching value. A static helper writes a key-to-Integer map out as tab-separated lines.
 */
package edu.mitetix.compbio.species;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class PreloadIDTranslator implements IDTranslator {
    private HashMap<String,String> map;

    public PreloadIDTranslator(String filename) {
        this(filename, 1, 2, false);
    }
    
    public PreloadIDTranslator(Map map) {
       this.map = new HashMap<String,String>();
       // The entries are copied, so later changes to the argument do not reach this translator.
       this.map.putAll(map);
    }
    
    public Map<String,String> getMapping() {
       // Returns the internal map itself, so changes made through it alter later translations.
       return map;
    }

    public PreloadIDTranslator(String filename, int keyColumn, int valueColumn, boolean GZipped) {
        map = new HashMap<String,String>();
        BufferedReader br = null;
        try {

            if(!GZipped) {
                br = OutputUtilities.openInput(filename);
            } else {
                GZIPInputStream zis = new GZIPInputStream(new FileInputStream(filename));
                br = new BufferedReader(new InputStreamReader(zis));
            }

            String line = "";
            String[] tokens = null;

            // No header line is skipped here, so the first line of the file becomes an entry too.
            while(line != null) {
                line = br.readLine();
                if(line == null) {
                    break;
                }

                tokens = line.split("\t");
                // Columns are 1-based. A line too short for either column is skipped, and a
                // repeated key keeps the value from its last line.
                if((keyColumn> tokens.length) || (valueColumn > tokens.length)) {
                   continue;
                }

                map.put(tokens[keyColumn-1], tokens[valueColumn-1]);
            }
         } catch(IOException exp) {
            // A read error is only logged; the constructor still finishes, holding the rows read
            // so far.
            System.err.println("Error reading translation table " + filename);
         } finally {
            OutputUtilities.closeQuietly(br);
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
            // Only this method filters out empty values and the --- placeholder; translateKeys and
            // translateValues drop nothing but missing entries.
            if((value != null) && (!value.equals("")) && (!value.equals("---"))) {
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
    
    @Override
    public String reverseTranslate(String query) {
       // Scans the entries in turn; when several keys share the value, HashMap iteration order
       // decides which key is returned.
       Iterator i = map.keySet().iterator();
       while(i.hasNext()) {
          String key = (String)i.next();
          String value = map.get(key);
          if(value.equals(query)) {
             return key;
          }
       }

       return null;
    }

    /**
     * Every value must be an Integer or the cast throws ClassCastException. Because the writer is
     * closed explicitly before finally, the quiet close there matters only when writing fails.
     */
    public static void storeTranslation(String filename, Map ids) {
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter( new FileWriter(filename) );

            Iterator i = ids.keySet().iterator();
            while(i.hasNext()) {
                String key = (String)i.next();
                String value = ((Integer)ids.get(key)).toString();

                String line = key + "\t" + value + "\n";
                bw.write(line);
            }
            bw.close();
        } catch(IOException exp) {
            System.err.println("Error writing translation map");
        } finally {
            OutputUtilities.closeQuietly(bw);
        }
    }
}
