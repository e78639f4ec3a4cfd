package edu.mitetix.compbio.med.pubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Parsing of ESearch results as the E-utilities send them.
 */
public class ESearchParserTest {

    /**
     * An indented result, with line breaks between the IdList tag and each Id, gives its ids.
     */
    @Test
    public void indentedResultGivesItsIds() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<eSearchResult>\n"
                + "\t<Count>2</Count>\n\t<RetMax>2</RetMax>\n\t<RetStart>0</RetStart>\n"
                + "\t<IdList>\n\t\t<Id>90000002</Id>\n\t\t<Id>90000001</Id>\n\t</IdList>\n"
                + "</eSearchResult>\n";
        ESearchParser parser = new ESearchParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), 20);
        parser.execute();

        assertTrue(parser.isProcessed());
        assertEquals(2, parser.getNResultsTotal());
        Set ids = new TreeSet();
        for (Iterator i = parser.getResults().iterator(); i.hasNext(); )
            ids.add(((PubmedID) i.next()).getAccessionString());
        assertEquals(new TreeSet(Arrays.asList(new String[] { "90000001", "90000002" })), ids);
    }
}
