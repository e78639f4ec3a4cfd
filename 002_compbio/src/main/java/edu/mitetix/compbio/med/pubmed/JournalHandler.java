package edu.mitetix.compbio.med.pubmed;

import edu.mitetix.compbio.med.util.TableFileAnalyzer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps an ISSN to a journal title using a tab-separated resource loaded once per class.
 */
public class JournalHandler {
    private static final String ISSN_FILENAME = "/pubmed/ISSN2JournalTitle.txt";
    private static final int[] SEPARATORS = new int[]{9};

    private static Map _issnRecords;

    static {
        try {
            // Copied to a temporary file because the resource may sit inside an archive, where it
            // has no path of its own on disk. Any failure here makes the first
            // use of the class fail with an initializer error.
            File tmpFile = File.createTempFile("ISSN2JournalTitle", ".txt");
            tmpFile.deleteOnExit();
            try (InputStream in = JournalHandler.class.getResourceAsStream(ISSN_FILENAME);
                    OutputStream out = new FileOutputStream(tmpFile)) {
                in.transferTo(out);
            }
            TableFileAnalyzer tfa = new TableFileAnalyzer(tmpFile,SEPARATORS);
            _issnRecords = tfa.getRecords();
        } catch (Exception e) {

            throw new IllegalStateException("Problems loading ISSN file.");

        }
    }

    private Map _issnToJournalTitles = new HashMap();

    public JournalHandler() {
    }

    public synchronized String getJournalTitle(String issn) {
        // Misses are cached as null, so containsKey, not get, separates a cached miss from an
        // unseen ISSN.
        if (_issnToJournalTitles.containsKey(issn)) {
            Object obj = _issnToJournalTitles.get(issn);
            return (obj == null ? null : (String) obj);
        }

        if (_issnRecords.containsKey(issn)) {
            // Uses the first record found for the ISSN and reads the title from its second column;
            // an ISSN with a single row maps to its row, one with several rows to a Set of them.
            Object records = _issnRecords.get(issn);
            String title = ((String[])(records instanceof Set ? ((Set) records).iterator().next() : records))[1];
            _issnToJournalTitles.put(issn,title);
            return title;
        }

        _issnToJournalTitles.put(issn,null);
        return null;
    }

    public static void main(String[] args) {
        JournalHandler jh = new JournalHandler();
        System.out.println("1088-9051: " + jh.getJournalTitle("1088-9051"));
    }
}
