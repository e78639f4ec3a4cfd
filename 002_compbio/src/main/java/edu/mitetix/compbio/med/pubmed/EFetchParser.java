/*
 * Reads an EFetch XML stream of PubMed articles and fills in details on the references whose ids
 * were passed in. execute builds a SAX parser and feeds the stream to an inner content handler,
 * which tracks the open element names in a shared stack. When one of a fixed set of element names
 * opens at exactly its expected root-to-element path, a small handler object is chosen. Its text
 * is buffered until that element closes, and the handler then writes it into the details of the
 * current article. For each article the PMID handler must run first, since it picks the reference
 * that the later handlers write into, and the details are attached when PubmedArticle closes.
 */
package edu.mitetix.compbio.med.pubmed;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EFetchParser {
    /**
     * Each array is the full element path from the document root to one handled element. A handler
     * is used only when the open-element stack equals its array exactly, so the same element name
     * at another depth or under another parent is ignored.
     */
    private static final String[] PMID_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","PMID"};
    private static final String[] ISSN_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","Journal","ISSN"};

    private static final String[] MEDLINE_TA_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","MedlineJournalInfo","MedlineTA"};
    private static final String[] VOLUME_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","Journal","JournalIssue","Volume"};
    private static final String[] YEAR_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","Journal","JournalIssue","PubDate","Year"};
    private static final String[] MEDLINE_DATE_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","Journal","JournalIssue","PubDate","MedlineDate"};
    private static final String[] ARTICLE_TITLE_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","ArticleTitle"};
    private static final String[] MEDLINE_PGN_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","Pagination","MedlinePgn"};
    private static final String[] START_PAGE_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","Pagination","StartPage"};
    private static final String[] LAST_NAME_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","AuthorList","Author","LastName"};
    private static final String[] COLLECTIVE_NAME_TAG_STACK_ITEMS = new String[]{"PubmedArticleSet","PubmedArticle","MedlineCitation","Article","AuthorList","Author","CollectiveName"};

    /**
     * Holds the references still waiting for a match. Each PMID match removes one, so an id that
     * appears twice in the results fails the second time.
     */
    private Set _references;
    private SAXParser _parser;
    private InputStream _inputStream;
    /**
     * Holds the names of all currently open elements, with the root at index 0. The content
     * handler and every field handler's path check share it.
     */
    private Stack _tagStack = new Stack();

    /**
     * Copies the references into a new set, so removals during parsing leave the caller's
     * collection untouched.
     */
    EFetchParser(Collection references, InputStream is) {
        _references = new HashSet(references);
        _inputStream = is;
    }

    /**
     * Makes a single pass over the stream. It builds a fresh parser with external general entities
     * turned off, then parses. Setup failures and parse failures each become an
     * IllegalStateException carrying the underlying message.
     */
    void execute() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _parser = factory.newSAXParser();
        } catch (Exception e) {
            throw new IllegalStateException("Problems while creating parser:\n" + e.getMessage());
        }

        try {
            _parser.parse(_inputStream, new EFetchContentHandler());
        } catch (Exception e) {
            throw new IllegalStateException("Problems while parsing fetch results:\n" + e.getMessage());
        }

    }

    /**
     * Keeps at most one active field handler and one text buffer at a time. Both are cleared at
     * every end tag except that of a child inside the handled element.
     */
    private class EFetchContentHandler extends DefaultHandler {
        /**
         * Set when a handled element opens at its expected path and cleared when that element
         * closes. While it is non-null, all text is appended to the buffer, including text inside
         * child markup.
         */
        private CharactersHandler _charactersHandler = null;
        /**
         * Created on the first text chunk, so it stays null for an element with no text. Most
         * field handlers check for that null.
         */
        private StringBuffer _textBuffer = null;
        /**
         * Chosen by the PMID handler and reset when PubmedArticle closes.
         */
        private PubmedReference _currentReference = null;
        private PubmedReferenceDetails _currentReferenceDetails = null;
        /**
         * Counts the LastName and CollectiveName entries seen in the current article, so only the
         * first one sets the first author.
         */
        private int _nAuthors = 0;

        /**
         * SAX may split one text node into several calls, so chunks are appended rather than
         * replacing the buffer.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {

            if (_charactersHandler == null) {
                return;
            }

            if (_textBuffer == null) {
                _textBuffer = new StringBuffer();
            }

            _textBuffer.append(ch,start,length);
        }

        public void endDucument(String namespaceURI, String localName, String qName) throws SAXException {
            if (!_tagStack.empty()) {
                throw new SAXException("Premature end of document.");
            }
        }

        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Every end tag pops the stack, which keeps it in step with the push in startElement.
            if (!qName.equals(_tagStack.pop())) {
                throw new IllegalStateException("Illegal tag structure.");
            }
            // A child of the handled element closed; keep collecting until the element itself ends.
            if (_charactersHandler != null && _tagStack.size() >= _charactersHandler.getTagStackItems().length) {
                return;
            }
            // Reached when the handled element itself closes. For ArticleTitle (path length 5)
            // containing an i child, closing the i leaves 5 names and collection goes on, while
            // closing ArticleTitle leaves 4 and the text is processed here.
            if (_charactersHandler != null) {
                _charactersHandler.processCharacters(_textBuffer);
            }
            // Handler and buffer are cleared on every end tag that gets this far, so text from
            // unrelated elements never accumulates.
            _charactersHandler = null;
            _textBuffer = null;
            // Closing an article hands its details to the reference picked by PMID. It then resets
            // the per-article state, including the author count, for the next article.
            if ("PubmedArticle".equals(qName)) {
                _currentReference.setPubmedReferenceDetails(_currentReferenceDetails);
                _currentReference = null;
                _currentReferenceDetails = null;
                _nAuthors = 0;
            }
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // Every element is pushed, handled or not, so paths stay accurate for later checks.
            _tagStack.push(qName);

            // Inside a handled element, child markup keeps the current handler and its text
            if (_charactersHandler != null) {
                return;
            }

            // The candidate handler is picked by element name only; the path check below decides
            // whether it is kept.
            if ("PMID".equals(qName)) {
                _charactersHandler = new PMIDHandler();
            } else if ("ISSN".equals(qName)) {
                _charactersHandler = new ISSNHandler();
            } else if ("MedlineTA".equals(qName)) {
                _charactersHandler = new MedlineTAHandler();
            } else if ("Volume".equals(qName)) {
                _charactersHandler = new VolumeHandler();
            } else if ("Year".equals(qName)) {
                _charactersHandler = new YearHandler();
            } else if ("MedlineDate".equals(qName)) {
                _charactersHandler = new MedlineDateHandler();
            } else if ("ArticleTitle".equals(qName)) {
                _charactersHandler = new ArticleTitleHandler();
            } else if ("MedlinePgn".equals(qName)) {
                _charactersHandler = new MedlinePgnHandler();
            } else if ("StartPage".equals(qName)) {
                _charactersHandler = new StartPageHandler();
            } else if ("LastName".equals(qName)) {
                _charactersHandler = new LastNameHandler();
            } else if ("CollectiveName".equals(qName)) {
                _charactersHandler = new CollectiveNameHandler();
            }

            // Only handle the tag when it appears at the expected position in the document
            if (_charactersHandler != null && !_charactersHandler.isTagStackCompatible()) {
                _charactersHandler = null;
            }
        }

        private class PMIDHandler extends CharactersHandler {

            protected void processCharacters(StringBuffer sb) {
                // A current reference that is still set means a second PMID at the article-id path
                // arrived before PubmedArticle closed.
                if (_currentReference != null) {
                    throw new IllegalStateException("Should have finished with " +
                        "Previous Pubmed reference by now.");
                }

                // Normalize the id through integer parsing before matching it
                String ai = new String(new Integer(sb.toString()).toString());
                // Searches the pending references one by one. For example, text "00123" is
                // normalized to "123" and matches a reference whose accession string is "123", and
                // that match is removed from the pending set.
                for (Iterator i = _references.iterator(); i.hasNext(); ) {
                    PubmedReference r = (PubmedReference) i.next();
                    if (r.getAccessionInfo().getAccessionString().equals(ai)) {
                        _currentReference = r;
                        _references.remove(r);
                        break;
                    }
                }
                // No pending reference matched, so the id was never requested or was already used
                // by an earlier article.
                if (_currentReference == null) {
                    throw new IllegalStateException("Results include references with " +
                        "PubmedIDs not included in the input.");
                }
                // Creates fresh details for this article, and later handlers in the same article
                // write into them.
                _currentReferenceDetails = new PubmedReferenceDetails();
            }

            protected String[] getTagStackItems() {
                return PMID_TAG_STACK_ITEMS;
            }
        }

        private class ISSNHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                // Fills the journal only if nothing is set yet. MedlineTA always overwrites, so
                // within one article a MedlineTA value replaces an ISSN stored before it.
                if ((sb != null) && (_currentReferenceDetails.getJournal() == null)) {
                    _currentReferenceDetails.setJournal(new String(sb));
                }
            }

            protected String[] getTagStackItems() {
                return ISSN_TAG_STACK_ITEMS;
            }
        }

        private class MedlineTAHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                if (sb != null) {
                    _currentReferenceDetails.setJournal(new String(sb));
                }
            }

            protected String[] getTagStackItems() {
                return MEDLINE_TA_TAG_STACK_ITEMS;
            }
        }

        private class VolumeHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                if (sb != null) {
                    _currentReferenceDetails.setVolume(new String(sb));
                }
            }

            protected String[] getTagStackItems() {
                return VOLUME_TAG_STACK_ITEMS;
            }
        }

        private class YearHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                // Stores the text as it is, unlike MedlineDate, which keeps only its first word.
                _currentReferenceDetails.setYear(new String(sb));
            }

            protected String[] getTagStackItems() {
                return YEAR_TAG_STACK_ITEMS;
            }
        }

        private class MedlineDateHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                // Keeps the text before the first space as the year, so "1998 Dec-1999 Jan" gives
                // "1998". Text without a space, such as "1998-1999", leaves the year unchanged.
                int index = sb.indexOf(" ");
                if (index != -1) {
                    _currentReferenceDetails.setYear(sb.substring(0,index));
                }
            }

            protected String[] getTagStackItems() {
                return MEDLINE_DATE_TAG_STACK_ITEMS;
            }
        }

        private class ArticleTitleHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                if (sb == null || sb.length() == 0) {
                    return;
                }

                // Drops one trailing period, so "Gene control." is stored as "Gene control".
                if (sb.charAt(sb.length() - 1) == '.') {
                    _currentReferenceDetails.setTitle(sb.substring(0,sb.length() - 1));
                } else {
                    _currentReferenceDetails.setTitle(new String(sb));
                }
            }

            protected String[] getTagStackItems() {
                return ARTICLE_TITLE_TAG_STACK_ITEMS;
            }
        }

        private class MedlinePgnHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                if (sb == null) {
                    return;
                }

                // Keeps the first page of a range by cutting from the first hyphen, so "123-45"
                // gives "123". Text without a hyphen is stored whole. The buffer is edited in
                // place, and endElement discards it right after this call.
                int endIndex = sb.indexOf("-");
                if (endIndex != -1) {
                    sb.delete(endIndex,sb.length());
                }
                _currentReferenceDetails.setFirstPage(new String(sb));
            }

            protected String[] getTagStackItems() {
                return MEDLINE_PGN_TAG_STACK_ITEMS;
            }
        }

        private class StartPageHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                // Stores the text whole. Whichever of MedlinePgn and StartPage is processed later
                // in an article sets the first page.
                if (sb != null) {
                    _currentReferenceDetails.setFirstPage(new String(sb));
                }
            }

            protected String[] getTagStackItems() {
                return START_PAGE_TAG_STACK_ITEMS;
            }
        }

        private class LastNameHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                if (sb == null) {
                    return;
                }

                // The author counter is shared with CollectiveNameHandler, so the first author is
                // the first LastName or CollectiveName in the article's author list.
                if (_nAuthors == 0) {
                    _currentReferenceDetails.setFirstAuthor(new String(sb));
                }
                ++_nAuthors;
            }

            protected String[] getTagStackItems() {
                return LAST_NAME_TAG_STACK_ITEMS;
            }
        }

        private class CollectiveNameHandler extends CharactersHandler {
            protected void processCharacters(StringBuffer sb) {
                if (sb == null) {
                    return;
                }

				// Follows the same rule as LastNameHandler: only the first name of either kind
				// sets the first author.
				if (_nAuthors == 0) {
                    _currentReferenceDetails.setFirstAuthor(new String(sb));
                }
                ++_nAuthors;

            }

            protected String[] getTagStackItems() {
                return COLLECTIVE_NAME_TAG_STACK_ITEMS;
            }
        }

        /**
         * Base for the field handlers. Each subclass supplies its element path and what to do with
         * the collected text, which is null when the element had no text.
         */
        private abstract class CharactersHandler {
            /**
             * Returns true only when the stack holds exactly the path, compared name by name from
             * the root. It is called in startElement right after the push, so the handled element
             * is the top entry.
             */
            private boolean isTagStackCompatible() {
                String[] tagStackItems = getTagStackItems();
                if (tagStackItems.length != _tagStack.size()) {
                    return false;
                }

                for (int i = 0; i < tagStackItems.length; i++) {
                    if (!tagStackItems[i].equals(_tagStack.elementAt(i))) {
                        return false;
                    }
                }
                return true;
            }

            protected abstract void processCharacters(StringBuffer sb);

            protected abstract String[] getTagStackItems();
        }
    }
}
