/*
 * Runs a PubMed esearch query built from a PropertiesList and keeps the returned IDs. The
 * constructor ensures a Limit property exists. execute turns every other property into a
 * URL-encoded, field-tagged term and joins the terms with AND. It then appends retmax from the
 * limit, opens the URL and feeds the stream to ESearchParser. The results, their count and the
 * total hit count are readable only after execute succeeds; before that the getters throw
 * IllegalStateException.
 */
package edu.mitetix.compbio.med.pubmed;

import edu.mitetix.compbio.med.util.StreamLineParserAutomaton;
import il.ac.mitetix.med.util.browser.HttpUrlWriter;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.Property;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PubmedSearch {

    /**
     * Used when the list has no Limit property; it is sent as retmax and also passed to
     * ESearchParser.
     */
    private static final int DEFAULT_LIMIT = 50;
    
    private static final String PUBMED_INTERSECTION_OPERATOR = "AND";
    
    /**
     * A plus sign stands for a space in the query string, so "+AND+" joins terms and "+" joins
     * tokens within a term.
     */
    private static final String PUBMED_SEPARATOR = "+";
    private static final String PUBMED_TAG_PREFIX = "[";
    private static final String PUBMED_TAG_POSTFIX = "]";
    /**
     * Space is the only separator handed to the tokenizer.
     */
    private static final int[] INPUT_SEPARATORS = new int[] { ' ' };
    
    /**
     * Maps property names to PubMed field tags. A property name absent here, other than Search or
     * Limit, yields the tag "[null]", because appending a null Object writes "null".
     */
    private static final Map _termsToTagsMapping;
    static {
        _termsToTagsMapping = new HashMap();
        _termsToTagsMapping.put("Title", "ti");
        _termsToTagsMapping.put("Authors", "au");
        _termsToTagsMapping.put("Journal", "ta");
        _termsToTagsMapping.put("Year", "dp");
        _termsToTagsMapping.put("Volume", "vi");
        _termsToTagsMapping.put("Page", "pg");
    }
        
	private static final String PREFIX =
	    "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=";
	private PropertiesList _list;
	private Collection _results = null;
	private int _nResultsTotal = -1;       // -1 means not executed
	private boolean _isExecuted = false;
	
	/**
	 * Rejects a null or empty list. The list is stored as given, so setLimit writes the Limit
	 * property into the caller's own list.
	 */
	PubmedSearch(PropertiesList list) {
	    super();
	    
	    if ((list == null) || (list.isEmpty()))
	        throw new IllegalArgumentException("Illegal Properties "
	                +"list. Cannot perform pubmed search.");

	    _list = list;
	    if (_list.getProperty("Limit") == null) setLimit(DEFAULT_LIMIT);
	}
	
	int getLimit() {
	    // Assumes Limit holds an Integer, as setLimit stores it; any other value type fails the
	    // cast.
	    return ((Integer) _list.getProperty("Limit").getValue()).intValue();
	}
	
	void setLimit(int limit) {
	    _list.updateProperty(new Property("Limit", new Integer(limit)));
	}
	
    /**
     * Example: Authors {Doe J} and Title ATM give "Doe+J[au]+AND+ATM[ti]&retmax=50" after the
     * prefix, with term order following the list's iteration.
     */
    private String buildSearchString() throws Exception {
        StringBuffer term = new StringBuffer();
        
        String intersectionOperatorTerm = PUBMED_SEPARATOR+PUBMED_INTERSECTION_OPERATOR
        +PUBMED_SEPARATOR;
        Iterator i = _list.iterator();
        while (i.hasNext()) {
            Property property = (Property) i.next();
            String propertyName = property.getName();
            
            if (propertyName.equals("Limit"))
                continue;
            
            // Each author becomes a separate conjunction term
            if (propertyName.equals("Authors")) {
                // Authors must hold a Collection; each element becomes its own tagged term, so
                // several authors are ANDed together.
                Iterator it = ((Collection) property.getValue()).iterator();
                while (it.hasNext()) {
                    term.append(buildPropertyTerm(new Property("Authors", it.next())));
                    term.append(intersectionOperatorTerm);
                }
                
                continue;
            }
            
            term.append(buildPropertyTerm(property));
            term.append(intersectionOperatorTerm);
        }
        
        // Drop the trailing operator
        int length = term.length();
        // Every term, including the last, was followed by the operator, so removing one operator
        // length leaves just the joined terms.
        term.delete(length-intersectionOperatorTerm.length(), length);
        
        term.append("&retmax=");
        term.append(getLimit());
        
        return PREFIX+term;
    }

    private String buildPropertyTerm(Property property) throws Exception {
        StringBuffer sb = new StringBuffer();
        
        String propertyName = property.getName();
        // The value's toString is tokenized and encoded, so non-string values such as a numeric
        // year also work.
        sb.append(parse(property.getValue().toString()));
        
        // A free "Search" term carries no field tag
        if (!"Search".equals(propertyName)) {
            sb.append(PUBMED_TAG_PREFIX);
            sb.append(_termsToTagsMapping.get(propertyName));
            sb.append(PUBMED_TAG_POSTFIX);
        }
        
        return sb.toString();
    }
    
    /**
     * Each token is URL-encoded as UTF-8, and the tokens are joined with '+' after the trailing
     * one is removed; "Doe J" becomes "Doe+J". Characters such as '&' become percent escapes, so
     * they can't split the query.
     */
    private String parse(String text) throws Exception {
        StreamLineParserAutomaton automaton = new StreamLineParserAutomaton();
        automaton.setReader(new StringReader(text));
        automaton.setSeparators(INPUT_SEPARATORS);
        String[] tokens = automaton.parseStream();
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tokens.length; i++)
            sb.append(URLEncoder.encode(tokens[i], "UTF-8")+PUBMED_SEPARATOR);
        sb.deleteCharAt(sb.length()-1);
        
        return sb.toString();
    }
    
    /**
     * Any failure, including an unparsed response, surfaces as IllegalStateException with the
     * cause's message. _isExecuted is set only after success, so a failed run leaves the getters
     * unusable.
     */
    void execute() {
        try {
            doExecute();
        }
        catch (Exception e) {
            throw new IllegalStateException("Problems retrieving search results:\n"+e.getMessage());
        }
        
        _isExecuted = true;
    }
    
	private void doExecute() throws Exception {
	    ESearchParser eSearchParser = new ESearchParser(
	            new BufferedInputStream(
	                    new URL(buildSearchString()).openStream()
	            ),
	            getLimit()
	    );
	    eSearchParser.execute();
	    
	    // Results and the total are stored only when the parser reports that it processed the
	    // response.
	    if (eSearchParser.isProcessed()) {
	        _results = eSearchParser.getResults();
	        _nResultsTotal = eSearchParser.getNResultsTotal();
	    }
	    else
	        throw new IllegalStateException("Problems parsing ESearch result.");
	}
	
	/**
	 * Variant that saves the raw esearch response to lastESearch.xml under the /pubmed resource
	 * directory, then parses it from that file.
	 */
	private void doExecuteDebug() throws Exception {
        String searchFileAbsolutePath = new File(PubmedDatabase.class.getResource("/pubmed").getFile()).getAbsolutePath();
        String searchFileAbsoluteName = searchFileAbsolutePath + "/lastESearch.xml";
        FileWriter fw = new FileWriter(new File(searchFileAbsoluteName));
        
        new HttpUrlWriter(buildSearchString(), fw).execute();

        ESearchParser eSearchParser = new ESearchParser(
                new FileInputStream(new File(searchFileAbsoluteName)),
                getLimit()
        );
	    eSearchParser.execute();
	    
	    if (eSearchParser.isProcessed()) {
	        _results = eSearchParser.getResults();
	        _nResultsTotal = eSearchParser.getNResultsTotal();
	    }
	    else
	        throw new IllegalStateException("Problems parsing ESearch result.");
	}

	boolean isExecuted() {
	    return _isExecuted;
	}
	
	Collection getResults() {
	    if (!isExecuted())
	        throw new IllegalStateException("Search not executed yet.");

	    return _results;
	}
	
	/**
	 * Number of IDs returned by this query, as opposed to getNResultsTotal, the total hit count
	 * reported by the parser.
	 */
	int getNResults() {
	    if (!isExecuted())
	        throw new IllegalStateException("Search not executed yet.");
	    
	    return _results.size();
	}
	
	int getNResultsTotal() {
	    if (!isExecuted())
	        throw new IllegalStateException("Search not executed yet.");
	    
	    return _nResultsTotal;
	}
	
    /**
     * The entry point delegates to main3, a sample author-and-title search that prints the
     * returned accessions or a no-results line.
     */
    public static void main(String[] args) {
        main3(args);
    }

    public static void main3(String[] args) {
        
	    Properties prop = System.getProperties();
	    prop.put("http.proxyHost", System.getProperty("proxy.host", "proxy.example"));
	    prop.put("http.proxyPort", System.getProperty("proxy.port", "8080"));
	    
	    PropertiesList list = new PropertiesList();
	    list.updateProperty(new Property("Authors", Collections.singleton("Doe J")));
	    list.updateProperty(new Property("Title", "ATM"));
	    
	    PubmedSearch ps = new PubmedSearch(list);
	    ps.execute();
        Collection results = ps.getResults();
        if (!results.isEmpty()) {
            System.out.println("Id List:");
            Iterator i = ps.getResults().iterator();
            while (i.hasNext())
                System.out.println(((PubmedID) i.next()).getAccessionString());
        }
        else
            System.out.println("No results found.");
    }

}
