/*
 * Reads an ESearch XML result and collects the total hit count plus PubMed ids up to a limit.
 * Parsing is a state machine in which each inner handler, on seeing the element it waits for,
 * installs the next handler on the parser's reader in the middle of the parse. Normal results go
 * from the begin state to Count and then to IdList, which alternates with an Id handler for each
 * id. A phrase with no hits goes from begin to ERROR, then ErrorList, then PhraseNotFound. Each
 * path ends by installing a plain DefaultHandler, so the rest of the document is ignored, and
 * getResults throws unless one of these paths finished.
 */
package edu.mitetix.compbio.med.pubmed;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ESearchParser {
    /**
     * Set only at the points where parsing reaches a finished state, and getResults checks it.
     */
    private boolean _isProcessed = false;
    private Collection _results;
    private int _nResultsTotal;
    /**
     * Upper bound on the number of ids read. The Id list handler expects the smaller of this and
     * the total count.
     */
    private int _limit;
    /**
     * Kept as a field because the state handlers use it to swap the reader's content handler
     * during the parse.
     */
    private SAXParser _parser;
    private InputStream _inputStream;

    ESearchParser(InputStream is, int limit) {
        _inputStream = is;
        _limit = limit;
    }

    /**
     * Failures in parser setup and in parsing, including the SAXExceptions thrown by the state
     * handlers, are rethrown as IllegalStateException with the cause's message.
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
            _parser.parse(_inputStream, new StateBeginHandler());
        } catch (Exception e) {
            throw new IllegalStateException("Problems while parsing search results:\n" + e.getMessage());
        }
    }

    boolean isProcessed() {
        return _isProcessed;
    }

    /**
     * Returns an empty set for PhraseNotFound or a zero count. Otherwise it holds the ids read
     * before the expected number was reached.
     */
    Collection getResults() {
        if (!_isProcessed) {
            throw new IllegalStateException("XML document not processed correctly.");
        }
        return _results;
    }

    /**
     * Stays zero until a Count element has been parsed, and the processed flag does not guard it.
     */
    int getNResultsTotal() {
        return _nResultsTotal;
    }

    private class StateBeginHandler extends DefaultHandler {

        /**
         * Ignores every element until ERROR or Count opens, and whichever comes first decides the
         * path.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if ("ERROR".equals(qName)) {
                _parser.getXMLReader().setContentHandler(new StateErrorTagHandler());
            } else if ("Count".equals(qName)) {
                _parser.getXMLReader().setContentHandler(new StateCountTagHandler());
            }
        }

    }

    private class StateErrorTagHandler extends DefaultHandler {

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if ("ErrorList".equals(qName)) {
                _parser.getXMLReader().setContentHandler(new StateErrorListTagHandler());
            }
        }

    }



    private class StateErrorListTagHandler extends DefaultHandler {
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // A PhraseNotFound entry means no hits, so results become an empty set and parsing is
            // finished. Other entries in the error list keep this state waiting.
            if ("PhraseNotFound".equals(qName)) {
                _results = new HashSet();
                _isProcessed = true;
                _parser.getXMLReader().setContentHandler(new DefaultHandler());
            }
        }

    }

    private class StateCountTagHandler extends DefaultHandler {
        boolean _isCountProcessed = false;
        /**
         * Only the first text chunk is read as the count, so for example " 135 " trims to 135. A
         * zero count finishes parsing with an empty set. Otherwise the handler waits for IdList.
         */
        public void characters(char[] ch,int start, int length) throws SAXException {
            if (_isCountProcessed) {
                return;
            }

            try {
                _nResultsTotal = Integer.parseInt(new String(ch, start, length).trim());
            } catch (Exception e) {
                throw new SAXException("Illegal Count tag syntax: should be an integer.");
            }
            _results = new HashSet();
            _isCountProcessed = true;
            if (_nResultsTotal == 0) {
                _isProcessed = true;
                _parser.getXMLReader().setContentHandler(new DefaultHandler());
            }
        }

        /**
         * Reaching the document end in this state means there was no count text, or no IdList
         * followed a non-zero count.
         */
        public void endDocument() throws SAXException {
            throw new SAXException("Illegal Count tag syntax.");
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // A child element before any count text means the Count element did not hold a plain
            // integer.
            if (!_isCountProcessed) {
                throw new SAXException("Illegal Count tag syntax.");
            }

            if ("IdList".equals(qName)) {
                _parser.getXMLReader().setContentHandler(new StateIdListTagHandler());
            }
        }
    }

    private class StateIdListTagHandler extends DefaultHandler {
        private int _nProcessed = 0;
        /**
         * Fixed when the handler is built, after the count was read. With limit 20 and 135 hits it
         * expects 20 ids, and with limit 20 and 7 hits it expects 7.
         */
        private int _nExpected = Math.min(_limit,_nResultsTotal);

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Whitespace between Id elements is allowed, and any other text directly inside IdList
            // is rejected.
            if (new String(ch, start, length).trim().length() == 0) {
                return;
            }
            throw new SAXException("Illegal IdList tag syntax.");
        }

        public void endDucument(String namespaceURI, String localName, String qName) throws SAXException {
            throw new SAXException("Illegal IdList tag syntax.");
        }

        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Any end tag other than Id is an error, including IdList closing before the expected
            // count.
            if (!"Id".equals(qName)) {
                throw new SAXException("Illegal IdList tag syntax");
            }

            ++_nProcessed;
            // Once the expected number of ids is reached, the rest of the document is ignored.
            if (_nProcessed == _nExpected) {
                _isProcessed = true;
                _parser.getXMLReader().setContentHandler(new DefaultHandler());
            }
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if (!"Id".equals(qName)) {
                throw new SAXException("Illegal IdList tag syntax.");
            }

            // Passes itself along so the Id handler can hand control back, and counting continues
            // in this same object.
            _parser.getXMLReader().setContentHandler(new StateIdTagHandler(this));
        }
    }

    private class StateIdTagHandler extends DefaultHandler {
        private StateIdListTagHandler _siltHandler;

        private StateIdTagHandler(StateIdListTagHandler handler) {
            _siltHandler = handler;
        }

        /**
         * The first text chunk is taken as the whole id. Control then returns to the list handler,
         * which receives the Id end tag and counts it. Because results are a set, a repeated id is
         * counted each time but stored once.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            PubmedID id = new PubmedID(new String(ch,start,length).trim());
            _results.add(id);
            _parser.getXMLReader().setContentHandler(_siltHandler);
        }

        public void endDocument() throws SAXException {
            throw new SAXException("Illegal Id tag syntax.");
        }

        /**
         * An end tag reaching this handler means the Id element closed without any text.
         */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            throw new SAXException("Illegal Id tag syntax.");
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            throw new SAXException("Illegal Id tag syntax.");
        }

    }


}
