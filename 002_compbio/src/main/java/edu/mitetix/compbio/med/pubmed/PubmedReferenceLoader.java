/*
 * Batches PubMed reference loads through a background thread that the constructor starts.
 * loadReferences adds references to a shared pending set. Every three seconds the thread takes and
 * clears that set under the lock, builds one efetch request listing all pending accessions, and
 * hands the response stream and the batch to EFetchParser. A failed batch is printed and dropped,
 * and the thread keeps polling. main runs a sample search and requests loading of each result.
 */
package edu.mitetix.compbio.med.pubmed;

import il.ac.mitetix.med.util.browser.HttpUrlWriter;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.Property;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class PubmedReferenceLoader {
 
	private static final String PREFIX = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&mode=xml&id=";
	
	/**
	 * Pending references are shared between callers and the loader thread and guarded by this
	 * object's monitor. Because this is a set, duplicates by ID collapse until the next drain.
	 */
	private Collection _references = new HashSet();
	
	PubmedReferenceLoader() {
	    new LoaderThread().start();
	}
	
	synchronized void loadReferences(Collection references) {
	    _references.addAll(references);
	}
	
	/**
	 * Copies and clears under the lock, so references queued during a slow fetch wait for the next
	 * cycle instead of being lost.
	 */
	private synchronized Set getReferences() {
	    Set references = new HashSet(_references);
	    _references.clear();
	    
	    return references;
	}
	
	/**
	 * Any fetch or parse failure is rethrown as IllegalStateException, which the loader thread
	 * catches and prints.
	 */
	private void doLoadReferences(Collection references) {
	    if (references.isEmpty())
	        return;
	    
	    try {
			EFetchParser parser = new EFetchParser(references, new BufferedInputStream(new URL(buildFetchString(references)).openStream()));
			parser.execute();
	    }
	    catch (Exception e) {
	        throw new IllegalStateException("Problems retrieving fetch results:\n"+e.getMessage());
	    }
	}
	
	/**
	 * Variant that first saves the efetch response to lastEFetch.xml in the /pubmed resource
	 * directory, then parses that file.
	 */
	private void doLoadReferencesDebug(Collection references) {
	    if (references.isEmpty())
	        return;
	    
	    try {
	        String fetchFileAbsolutePath = new File(PubmedDatabase.class.getResource("/pubmed").getFile()).getAbsolutePath();
	        String fetchFileAbsoluteName = fetchFileAbsolutePath + "/lastEFetch.xml";
	        FileWriter fw = new FileWriter(new File(fetchFileAbsoluteName));
	        
	        new HttpUrlWriter(buildFetchString(references), fw).execute();
	        
			EFetchParser parser = new EFetchParser(references, new FileInputStream(new File(fetchFileAbsoluteName)));
			parser.execute();
	    }
	    catch (Exception e) {
	        throw new IllegalStateException("Problems retrieving fetch results:\n"+e.getMessage());
	    }
	}
	
	/**
	 * Appends each accession and a comma after the prefix, in the collection's iteration order;
	 * accessions A and B give the prefix plus "A,B,".
	 */
	private String buildFetchString(Collection references) {
	    StringBuffer sb = new StringBuffer();
	    sb.append(PREFIX);
	    
	    Iterator i = references.iterator();
	    while (i.hasNext()) {
	        sb.append(((PubmedReference) i.next()).getAccessionInfo().getAccessionString()+",");
	    }
	    
	    return sb.toString();
	}
	
    private class LoaderThread extends Thread {
        
        public void run() {
            // Runs for the life of the process; an interrupted sleep is ignored, so interrupting
            // the thread does not stop it.
            while (true) {
                Set references = getReferences();
                if (!references.isEmpty()) {
                    try {
                        doLoadReferences(references);
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                
                try {
	                Thread.sleep(3000);
                }
                catch (Exception e) { ; }
            }
        }
    }
    
	public static void main(String[] args) {
	    Properties prop = System.getProperties();
	    // Proxy settings come from the proxy.host and proxy.port system properties, with
	    // fallbacks.
	    prop.put("http.proxyHost", System.getProperty("proxy.host", "proxy.example"));
	    prop.put("http.proxyPort", System.getProperty("proxy.port", "8080"));
	    
	    PropertiesList list = new PropertiesList();
	    list.updateProperty(new Property("Title", "Israel"));
	    
	    PubmedSearch ps = new PubmedSearch(list);
	    ps.execute();
	    
	    Collection references = ps.getResults();
	    
	    // Makes sure the loader thread is running
	    PubmedDatabase.getPubmedReferenceLoader();
	    
	    Iterator i = references.iterator();
	    while (i.hasNext()) {
	        // New references start NOT_LOADED, so each one goes through load and prints itself
	        // when its details arrive.
	        PubmedReference reference = new PubmedReference((PubmedID) i.next());
	        if (reference.getState() == PubmedReference.STATE_LOADED)
	            System.out.println("title (no waiting): "+reference.getTitle());
	        else
	            reference.load(new PubmedReferenceLoadListener() {
	                    public void loadComplete(PubmedReferenceLoadEvent e) {
	                       System.out.println(e.getSource());
	                    } });
	    }
	}
}
