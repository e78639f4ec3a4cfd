/*
 * Maps clone IDs to gene IDs by scanning a gzipped cluster file, whose path is resolved against
 * the working directory, once per call. Translate reads one cluster after another through
 * readCluster and keeps only the clone IDs that were asked for, each paired with its cluster's
 * gene ID. translateKeys uses that result to re-key a caller's map. Nothing is kept between calls,
 * so each call rereads the whole file.
 */
package edu.mitetix.compbio.species;

import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

public class CloneIDTranslator {
    public Map Translate(Collection cloneIds) {
        String filename = "data/human_clusters.gz";

        // Duplicate IDs in cloneIds collapse here; the set is used only to test each clone ID read
        // from the file.
        Set setIds = new TreeSet(cloneIds);
        setIds.contains("3873865");

        Map cloneMap = new HashMap();
        FileInputStream fis = null;
        GZIPInputStream zis = null;
        BufferedReader br = null;
        try {
            File clustersFile = new File(filename);
            try {
                fis = new FileInputStream(clustersFile);
                zis = new GZIPInputStream(fis);
                br = new BufferedReader(new InputStreamReader(zis));
            } catch(IOException exp) {
                System.err.println("Error opening " + filename);
                return null;
            }

            // readCluster returns null at end of file or on a read error at the start of a
            // cluster, and either case ends the scan.
            while(true) {
                ArrayList cluster = readCluster(br);
                if(cluster == null) {
                    break;
                }

                Iterator i = cluster.iterator();
                // readCluster adds the gene ID before it returns any list, so the first element is
                // always present; a clone ID found in several clusters keeps the gene of the last
                // cluster read.
                String geneId = (String)i.next();
                while(i.hasNext()) {
                    String cloneId = (String)i.next();
                    if(setIds.contains(cloneId)) {
                        cloneMap.put(cloneId, geneId);
                    }
                }
            }
        } catch(OutOfMemoryError exp) {
            // Running out of memory stops the scan, and the pairs collected so far are still
            // returned.
            System.out.println("Out of memory : " + cloneMap.size());
        } finally {
            try {
                // Closing the reader also closes the gzip and file streams under it; the file
                // stream is closed directly only when the reader was never built.
                if(br != null) {
                    br.close();
                } else if(fis != null) {
                    fis.close();
                }
            } catch(IOException exp) {
                System.err.println("Error closing " + filename);
            }
        }

        return cloneMap;
    }

    /**
     * Reads one cluster: field 0 of the first line, then field 1 of each following line, until a
     * line equal to //, a line with fewer than two tab fields, or end of file. For the lines G1,
     * x\tC1, x\tC2, // it returns [G1, C1, C2]. The stopping line is consumed, so after a short
     * line the next call starts on the line after it.
     */
    private ArrayList readCluster(BufferedReader br) {
        ArrayList out = new ArrayList();

        // the first column of the cluster's first line holds the gene id

        String line = "";

        try {
            line = br.readLine();
            if(line == null) {
                return null;
            }

            String[] contents = Strings.split(line, "\t");
            out.add(contents[0]);

        } catch(IOException exp) {
            System.out.println("Error reading cloneIds : " + exp.getMessage());
            return null;
        }

        // read clone Ids
        while((line != null) && (!line.equals("//"))) {
            try {
                line = br.readLine();
                if((line == null) || (line.equals("//"))) {
                    break;
                }

                String[] contents = Strings.split(line, "\t");
                if(contents.length < 2) {
                    break;
                }

                out.add(contents[1]);
            } catch(IOException exp) {
                System.out.println("Error reading cloneIds : " + exp.getMessage());
                break;
            }
        }

        return out;
    }

    /**
     * Replaces each key of inIds with its gene ID and keeps the value. Keys with no gene are
     * dropped, and when two keys share a gene only one value survives. If the cluster file cannot
     * be opened, the result is empty.
     */
    public Map translateKeys(Map inIds) {
        Map translateMap = Translate(inIds.keySet());

        Map outIds = new HashMap();
        if(translateMap == null) {
            return outIds;
        }
        Iterator i = inIds.keySet().iterator();

        while(i.hasNext()) {
            String oldKey = (String)i.next();
            String newKey = (String)translateMap.get(oldKey);

            if(newKey != null) {
                outIds.put(newKey, inIds.get(oldKey));
            }
        }

        return outIds;
    }
}
