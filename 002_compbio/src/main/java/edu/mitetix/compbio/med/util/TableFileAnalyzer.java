/*
 * Reads a delimited text file into a header row and a map keyed on each data line's first token.
 * The constructor does all the work: it opens the file, takes the first line that the parser turns
 * into tokens as the headers, converts each later line into a record, and closes the file even
 * when parsing throws. The first 20 lines read are also kept as raw text, and repeated ids collect
 * their rows in a Set.
 */
package edu.mitetix.compbio.med.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TableFileAnalyzer  {
	
	protected File _file;
	protected FileReader _fr;
	protected BufferedReader _br;
	protected int _nCurrentLine;
	protected StreamLineParserAutomaton _automaton;
	protected int[] _characterSeparators;
	protected String[] _headers;
	/**
	 * Values are a String[] for an id seen once, or a Set of String[] once that id repeats, so
	 * callers must check the type.
	 */
	protected Map _records;
	/**
	 * At most 20 raw lines, counting header and skipped lines, in file order.
	 */
	private Vector _rawData;
	
	/**
	 * Throws IllegalArgumentException for a file that does not exist; after it returns, headers,
	 * records and raw data are all filled.
	 */
	public TableFileAnalyzer(File f, int[] separators) throws Exception {
		this._file = null;
		this._fr = null;
		this._br = null;
		this._nCurrentLine = 0;
		this._automaton = new StreamLineParserAutomaton();
		this._characterSeparators = null;
		this._headers = null;
		this._records = null;
		
		if (!f.exists())
			throw new IllegalArgumentException("File " + f + " not valid.");
			
		this._file = f;
		
		this._automaton.setSeparators(separators);
		
		this.analyzeFile();
	}
	
	public Vector getRawData() {
		return this._rawData;
	}
	
	protected void openFile() throws IOException {
		System.out.println("Opening file " + _file);
		
		this._fr = new FileReader(_file);
		this._br = new BufferedReader(this._fr);
	}
	
	protected void processHeaderLine() throws Exception {
		String line = null;
		
		if (this._rawData == null) {
			this._rawData = new Vector();
		}
			
		// Lines the parser turns into null are skipped until a header is found; they still count
		// toward the 20 raw lines.
		while ((this._headers == null) && (((line = this.readLine()) != null))) {
			this._automaton.setReader(new StringReader(line));
			this._headers = this._automaton.parseStream();
			
			if (_rawData.size() < 20) {			
				this._rawData.add(line);				
			}
		}
		
		// A null line here means the file ended before any line yielded headers.
		if (line == null)
			throw new IllegalStateException("Could not read header line.");
	}
	
	protected void processDataLines() throws Exception {
		String line = null;
		
		while ((line = this.readLine()) != null) {
			this._automaton.setReader(new StringReader(line));
			final String[] tokens = this._automaton.parseStream();
			
			if (this._rawData.size() < 20) {			
				this._rawData.add(line);
			}
			
			if (tokens == null)
				continue;
			
			this.processTokens(tokens);
		}
	}
	
	/**
	 * Pads or cuts each row to the header length: with headers a,b,c the tokens x,y give
	 * {x,y,null}, and tokens w,x,y,z give {w,x,y}.
	 */
	protected void processTokens(String[] tokens) throws Exception {
		/* Lines may have fewer tokens than the header,
		 * so they are extended with nulls */
		String[] new_tokens = new String[this._headers.length];
		for(int k = 0; k < new_tokens.length; k++) {
			if (k < tokens.length) {
				new_tokens[k] = tokens[k];
			} else {
				new_tokens[k] = null;
			}
		}
		
		Set recordSet = null;
		
		/* First token is the id. */
		final String id = tokens[0];
		
		if (id == null) {
			throw new IllegalArgumentException("Id in line " +
					this._nCurrentLine + " is null.");
		}
		
		/* Check for multiple entries.
		 * If we have 1 entry, the id will be mapped to a String[] in the map.
		 * If we have more than 1 entry, the id will be mapped to a Set of these arrays in the
		 * map. */
		if (this._records.containsKey(id)) {
			// On the second row for an id its single array moves into a new HashSet; arrays
			// compare by identity, so rows with identical content are all kept.
			if (this._records.get(id) instanceof String[]) {
				recordSet = new HashSet();
				recordSet.add(this._records.get(id));
				this._records.put(id, recordSet);
			} else {
				recordSet = (Set) this._records.get(id);
			}
			
			recordSet.add(new_tokens);
		} else {
			this._records.put(id, new_tokens);
		}
	}
	
	public String[] getHeaders() {
		return this._headers;
	}
	
	public Map getRecords() {
		return this._records;
	}
	
	/**
	 * The file is closed on both the normal and the failing path before any exception is rethrown.
	 */
	protected void analyzeFile() throws Exception {
		try {
			openFile();
			processFile();
			closeFile();
		} catch(Exception exception) {
			closeFile();
			throw exception;
		}
	}
	
	protected void closeFile() {
		// The parser is dropped on close, so an instance can analyse its file only once.
		this._automaton = null;
		if (_br != null) {
			try { _br.close(); } catch(Exception e) {}
			this._br = null;
		}
		if (_fr != null) {
			try { _fr.close(); } catch(Exception e) {}
			this._fr = null;
		}
	}
	
	protected String readLine() throws Exception {
		// Counted before the read, so this is the 1-based number of the line just read and is the
		// number quoted in the null-id error.
		this._nCurrentLine++;
		return this._br.readLine();
	}
	
	protected void processFile() throws Exception {
		this.processHeaderLine();
		// The record map is created only after the header is found, so the header line never
		// becomes a record.
		this._records = new HashMap();
		this.processDataLines();
	}	

}
