package edu.mitetix.compbio.med.pubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.Property;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.eutils.EUtilitiesServer;

/**
 * PubMed search through PubmedSearch, then PubmedDatabase / PubmedReference.load / PubmedReferenceLoader /
 * EFetchParser as PubmedSearchPanel uses them, against the E-utilities stand-in on a free port of 127.0.0.1,
 * reached as the HTTP proxy (as the mains set it from proxy.host / proxy.port).
 */
public class PubmedSearchTest {

    private static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort" };

    private Map _savedProperties = new HashMap();
    private File _records;

    @Before
    public void startStandIn() throws Exception {
        for (int i = 0; i < PROXY_PROPERTIES.length; i++)
            _savedProperties.put(PROXY_PROPERTIES[i], System.getProperty(PROXY_PROPERTIES[i]));

        // The records shipped with the stand-in, copied out of the class path (it may be a jar)
        _records = File.createTempFile("records", ".txt");
        InputStream in = EUtilitiesServer.class.getResourceAsStream("/eutils/records.txt");
        Files.copy(in, _records.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();

        int port = new EUtilitiesServer(_records.getPath(), null).start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void restoreProperties() {
        for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
            String value = (String) _savedProperties.get(PROXY_PROPERTIES[i]);
            if (value == null)
                System.clearProperty(PROXY_PROPERTIES[i]);
            else
                System.setProperty(PROXY_PROPERTIES[i], value);
        }
        _records.delete();
    }

    /** Authors as PubmedSearchPanel.parseAuthors gives them: a Set. */
    private static PropertiesList query(String authors, String title) {
        PropertiesList list = new PropertiesList();
        if (title != null)
            list.updateProperty(new Property("Title", title));
        if (authors != null)
            list.updateProperty(new Property("Authors", new HashSet(Arrays.asList(authors.split(",")))));
        return list;
    }

    private static Set ids(PubmedSearch ps) {
        Set ids = new TreeSet();
        for (Iterator i = ps.getResults().iterator(); i.hasNext(); )
            ids.add(((PubmedID) i.next()).getAccessionString());
        return ids;
    }

    /**
     * Author "Doe J" and title word "ATM": the two records by Doe J / Doe JA with ATM in the title, not
     * Doe J's network paper (90000003) nor the other ATM-free ones. Then the panel's path: the references
     * load through the loader thread and EFetchParser fills their details from the stand-in's efetch.
     */
    @Test
    public void authorAndTitleWordFindTheMatchingRecords() throws Exception {
        PubmedSearch ps = new PubmedSearch(query("Doe J", "ATM"));
        ps.execute();

        assertTrue(ps.isExecuted());
        assertEquals(2, ps.getNResultsTotal());
        assertEquals(2, ps.getNResults());
        assertEquals(new TreeSet(Arrays.asList(new String[] { "90000001", "90000002" })), ids(ps));

        // The author alone also finds Doe J's paper without ATM in its title
        PubmedSearch byAuthor = new PubmedSearch(query("Doe J", null));
        byAuthor.execute();
        assertEquals(new TreeSet(Arrays.asList(new String[] { "90000001", "90000002", "90000003" })), ids(byAuthor));

        Set references = PubmedDatabase.getInstance().getReferences(new HashSet(ps.getResults()));
        final CountDownLatch loaded = new CountDownLatch(references.size());
        PubmedReferenceLoadListener listener = new PubmedReferenceLoadListener() {
            public void loadComplete(PubmedReferenceLoadEvent e) {
                loaded.countDown();
            }
        };
        for (Iterator i = references.iterator(); i.hasNext(); )
            assertEquals(PubmedReference.STATE_LOADING, ((PubmedReference) i.next()).load(listener));
        // The loader polls every 3 s
        assertTrue("references not loaded in time", loaded.await(20, TimeUnit.SECONDS));

        Map byId = new HashMap();
        for (Iterator i = references.iterator(); i.hasNext(); ) {
            PubmedReference r = (PubmedReference) i.next();
            assertEquals(PubmedReference.STATE_LOADED, r.getState());
            byId.put(r.getAccessionInfo().getAccessionString(), r);
        }
        PubmedReference first = (PubmedReference) byId.get("90000001");
        assertEquals("ATM kinase signalling after DNA double-strand breaks in cultured fibroblasts", first.getTitle());
        assertEquals("Doe", first.getFirstAuthor());
        assertEquals("Mol Cell", first.getJournal());
        assertEquals("2004", first.getYear());
        assertEquals("13", first.getVolume());
        assertEquals("345", first.getFirstPage());
        assertEquals("Doe, ATM kinase signalling after DNA double-strand breaks in cultured fibroblasts, "
                + "Mol Cell 2004 13: p. 345 [90000001]", first.toString());

        PubmedReference second = (PubmedReference) byId.get("90000002");
        assertEquals("Loss of ATM changes the expression of cell-cycle genes", second.getTitle());
        assertEquals("Cohen", second.getFirstAuthor());
        assertEquals("Nucleic Acids Res", second.getJournal());
        assertEquals("2006", second.getYear());
        assertEquals("101", second.getFirstPage());
    }

    /**
     * No hits: the search still counts as executed, with a total of 0 and no results (the panel then
     * shows "No results found.").
     */
    @Test
    public void noHitsGiveAnEmptyExecutedSearch() {
        PubmedSearch ps = new PubmedSearch(query("Doe J", "Israel"));
        ps.execute();

        assertTrue(ps.isExecuted());
        assertEquals(0, ps.getNResultsTotal());
        assertEquals(0, ps.getNResults());
        assertEquals(Collections.EMPTY_SET, ids(ps));
    }

    /**
     * The checks the code makes before and around a search: an empty query is refused, and a search
     * that cannot reach the server throws IllegalStateException (the panel's "Search Failed") and stays
     * unexecuted.
     */
    @Test
    public void emptyQueryAndUnreachableServerAreRefused() throws Exception {
        try {
            new PubmedSearch(new PropertiesList());
            fail("empty query accepted");
        }
        catch (IllegalArgumentException e) {
            // expected
        }

        ServerSocket closed = new ServerSocket(0);
        int deadPort = closed.getLocalPort();
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(deadPort));

        PubmedSearch ps = new PubmedSearch(query("Doe J", "ATM"));
        try {
            ps.execute();
            fail("search through a closed port succeeded");
        }
        catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Problems retrieving search results"));
        }
        assertFalse(ps.isExecuted());
        try {
            ps.getResults();
            fail("results of an unexecuted search");
        }
        catch (IllegalStateException e) {
            // expected
        }
    }
}
