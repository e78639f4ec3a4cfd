package edu.mitetix.compbio.med.pubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * ISSN lookup against the table shipped as /pubmed/ISSN2JournalTitle.txt.
 */
public class JournalHandlerTest {

    /**
     * Known ISSNs give the journal title of their row, again on a second (cached) lookup.
     */
    @Test
    public void knownIssnGivesItsJournalTitle() {
        JournalHandler jh = new JournalHandler();
        assertEquals("Genome research", jh.getJournalTitle("1088-9051"));
        assertEquals("Genome research", jh.getJournalTitle("1088-9051"));
        assertEquals("Nucleic acids research", jh.getJournalTitle("0305-1048"));
        assertEquals("PLoS computational biology", jh.getJournalTitle("1553-734X"));
    }

    /**
     * An ISSN not in the table gives null, also when asked again (the miss is cached); so does the
     * header row's first column.
     */
    @Test
    public void unknownIssnGivesNull() {
        JournalHandler jh = new JournalHandler();
        assertNull(jh.getJournalTitle("0000-0000"));
        assertNull(jh.getJournalTitle("0000-0000"));
        assertNull(jh.getJournalTitle("ISSN"));
        assertEquals("Cell", jh.getJournalTitle("0092-8674"));
    }
}
