package edu.mitetix.compbio.med.pubmed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;

/**
 * Parsing of EFetch PubMed records into the references' details.
 */
public class EFetchParserTest {

    /**
     * A title with inline markup (italics) is read whole, not only up to the end of the markup.
     */
    @Test
    public void titleWithInlineMarkupIsReadWhole() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<PubmedArticleSet>\n<PubmedArticle>\n"
                + "<MedlineCitation Status=\"MEDLINE\">\n<PMID>90000001</PMID>\n<Article>\n"
                + "<ArticleTitle>Role of <i>ATM</i> in DNA repair.</ArticleTitle>\n</Article>\n"
                + "</MedlineCitation>\n</PubmedArticle>\n</PubmedArticleSet>\n";
        PubmedReference reference = new PubmedReference(new PubmedID("90000001"));
        new EFetchParser(Collections.singleton(reference), new ByteArrayInputStream(xml.getBytes("UTF-8"))).execute();

        assertEquals(PubmedReference.STATE_LOADED, reference.getState());
        assertEquals("Role of ATM in DNA repair", reference.getTitle());
    }
}
