/*
 * Builds an in-memory lookup from one ID column to the second column of a gzipped, tab-separated
 * table, keeping only rows whose first field equals a given taxon ID. The constructor fills the
 * map once. translate(String) is the single lookup that the collection and map methods call for
 * each entry. Two static helpers write and read a separate key-to-Integer table in the same tab
 * format.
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
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class IPIGeneIDTranslator {
    private HashMap map;

    public IPIGeneIDTranslator(String filename, int idColumn, int taxaID) {
        map = new HashMap();
        BufferedReader br = null;
        try {
            GZIPInputStream zis = new GZIPInputStream(new FileInputStream(filename));
            br = new BufferedReader(new InputStreamReader(zis));

            // the first line is skipped
            String line = br.readLine();
            String[] tokens = null;
            StringTokenizer st = null;

            int linecount = 0;
            while(line != null) {
                line = br.readLine();
                // Progress goes to standard output every 10000 lines as 1, 10001, 20001 and so on,
                // because linecount is incremented before it is printed.
                if(linecount++ % 10000 == 0) {
                    System.out.println(linecount);
                }
                if(line == null) {
                    break;
                }

                // StringTokenizer merges consecutive tabs, so an empty field shifts every later
                // column one place to the left.
                st = new StringTokenizer(line, "\t");

                String key = "";
                String value = "";

                // A non-numeric first field throws NumberFormatException, which the IOException
                // handler below does not catch, so the constructor fails.
                int taxa = Integer.parseInt(st.nextToken());
                if(taxa != taxaID) {
                    continue;
                }

                // Columns count from 1 with the taxon as column 1, so the first token here is
                // column 2. For the row 7, A, B, C with taxaID 7 and idColumn 4, value is A and
                // key is C. With idColumn 2 the key takes column 2 and value stays empty.
                int count = 2;
                while(st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if(count == idColumn) {
                        key = token;
                    } else if(count == 2) {
                        value = token;
                    }
                    count++;
                }

                // A row that never reached idColumn keeps an empty key and is not stored; a later
                // row with the same key replaces the earlier value.
                if(key != "") {
                    map.put(key, value);
                }
            }
        } catch(IOException exp) {
           System.err.println("Error reading translation table " + filename);
           exp.printStackTrace();
        } finally {
            OutputUtilities.closeQuietly(br);
        }
    }
    // original id to new id
    public Map translate(Collection inIds) {
        Map outMap = new HashMap();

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

    /**
     * Keys without a translation are dropped, and two keys that translate to the same new ID keep
     * only one of their values.
     */
    public Map translateKeys(Map inIds) {
        Map outIds = new HashMap();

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

    /**
     * Looks up each value rather than each key; the key is kept, and entries whose value has no
     * translation are left out.
     */
    public Map translateValues(Map inIds) {
        Map outIds = new HashMap();

        Iterator i = inIds.keySet().iterator();

        while(i.hasNext()) {
            String oldKey = (String)i.next();
            String oldValue = (String)inIds.get(oldKey);
            String newValue = translate(oldValue);

            if(newValue != null) {
                outIds.put(oldKey, newValue);
            }
        }

        return outIds;
    }


    public String translate(String id) {
        return (String)map.get(id);
    }

    /**
     * Every value in ids must be an Integer, or the cast throws ClassCastException; each entry
     * becomes one key, tab, value line.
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

    /**
     * Reads the format storeTranslation writes: the first tab field is the key and the second is
     * parsed as an Integer. Lines with a single field are skipped, and a non-numeric second field
     * throws NumberFormatException.
     */
    public static Map readTranslation(String filename) {
        Map outMap = new HashMap();

        BufferedReader br = null;

        try {
            br = OutputUtilities.openInput(filename);

            String line = br.readLine();
            while(line != null) {
                StringTokenizer st = new StringTokenizer(line, "\t");
                String key = st.nextToken();
                if(st.hasMoreTokens()) {
                    Integer value = Integer.valueOf(st.nextToken());
                    outMap.put(key, value);
                }

                line = br.readLine();
            }
        } catch(IOException exp) {
            System.err.println("Error writing translation map");
        } finally {
            OutputUtilities.closeQuietly(br);
        }

        return outMap;
    }
}
