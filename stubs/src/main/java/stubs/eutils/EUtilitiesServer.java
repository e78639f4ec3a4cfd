// Stand-in for NCBI E-utilities (eutils.ncbi.nlm.nih.gov: esearch.fcgi, efetch.fcgi), an outside server.
// Serves PubMed records and protein sequences read from local files; also answers as the HTTP proxy.
package stubs.eutils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on 127.0.0.1 answering the E-utilities requests the project sends. It works
 * both when addressed directly and as the HTTP proxy the programs set (http.proxyHost), since a
 * proxied request carries the absolute URI and only its path and query are read.
 * <p>
 * esearch.fcgi (db=pubmed) searches the records by the ANDed clauses of term, each a value with an
 * optional field tag: [au] author, [ti] title words, [ta] journal (abbreviation, full title or
 * ISSN), [dp] publication date, [vi] volume, [pg] page; an untagged clause matches words of any
 * field. efetch.fcgi gives db=pubmed records as PubmedArticleSet XML and db=protein sequences as
 * FASTA.
 * <p>
 * The records file uses MEDLINE-style lines "TAG - value": PMID starts a record, then TI, AB, AU
 * (one per author, "LastName Initials"), CN (collective author), TA, JT, IS, DP, VI, PG. Lines
 * starting with '#' are comments; lines starting with a space continue the previous field.
 */
public class EUtilitiesServer {
	private static final int DEFAULT_RETMAX = 20;
	private static final Pattern TAGGED_CLAUSE = Pattern.compile("^(.*?)\\s*\\[(\\w+)\\]$");

	/** Records by PMID, in file order. */
	private Map<String, Record> _records = new LinkedHashMap<String, Record>();
	/** FASTA entries by accession as written, each { header, sequence }. */
	private Map<String, String[]> _proteins = new LinkedHashMap<String, String[]>();

	/**
	 * One PubMed record. Fields hold the values of the MEDLINE tags; AU and CN may repeat.
	 */
	private static class Record {
		private Map<String, List<String>> _fields = new HashMap<String, List<String>>();
		/** The tag of the line read last, which a continuation line extends. */
		private String _lastTag;

		private void add(String tag, String value) {
			List<String> values = _fields.get(tag);
			if (values == null) {
				values = new ArrayList<String>();
				_fields.put(tag, values);
			}
			values.add(value);
		}

		private void append(String text) {
			List<String> values = _fields.get(_lastTag);
			values.set(values.size() - 1, values.get(values.size() - 1) + " " + text);
		}

		private String get(String tag) {
			List<String> values = _fields.get(tag);
			return (values == null) ? null : values.get(0);
		}

		private List<String> getAll(String tag) {
			List<String> values = _fields.get(tag);
			return (values == null) ? Collections.<String>emptyList() : values;
		}
	}

	public EUtilitiesServer(String recordsFile, String proteinsFile) throws IOException {
		loadRecords(recordsFile);
		if (proteinsFile != null)
			loadProteins(proteinsFile);
	}

	private void loadRecords(String fileName) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileName, StandardCharsets.UTF_8));
		Record record = null;
		String line;
		while ((line = br.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			if (Character.isWhitespace(line.charAt(0))) {
				if (record != null && record._lastTag != null)
					record.append(line.trim());
				continue;
			}
			int dash = line.indexOf('-');
			if (dash == -1)
				throw new IOException("Illegal record line: " + line);
			String tag = line.substring(0, dash).trim();
			String value = line.substring(dash + 1).trim();
			if (tag.equals("PMID")) {
				record = new Record();
				_records.put(value, record);
			}
			else if (record == null)
				throw new IOException("Field before the first PMID: " + line);
			record.add(tag, value);
			record._lastTag = tag;
		}
		br.close();
	}

	private void loadProteins(String fileName) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileName, StandardCharsets.UTF_8));
		String header = null;
		StringBuilder sequence = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			if (line.charAt(0) == '>') {
				addProtein(header, sequence);
				header = line.substring(1);
				sequence = new StringBuilder();
			}
			else
				sequence.append(line);
		}
		addProtein(header, sequence);
		br.close();
	}

	private void addProtein(String header, StringBuilder sequence) {
		if (header == null)
			return;
		String accession = header.split("\\s+")[0];
		_proteins.put(accession, new String[] { header, sequence.toString() });
	}

	/**
	 * Binds 127.0.0.1:port (0 picks a free port) and starts serving. Returns the bound port.
	 */
	public int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/entrez/eutils/esearch.fcgi", this::handleESearch);
		server.createContext("/entrez/eutils/efetch.fcgi", this::handleEFetch);
		server.start();
		return server.getAddress().getPort();
	}

	private static Map<String, String> parseQuery(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq == -1)
				continue;
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private void handleESearch(HttpExchange exchange) throws IOException {
		Map<String, String> params = parseQuery(exchange);
		String term = params.get("term");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<eSearchResult>");
		if (!"pubmed".equals(params.get("db"))) {
			xml.append("<ERROR>Invalid db name specified: ").append(escape(params.get("db"))).append("</ERROR>");
		}
		else if (term == null || term.trim().length() == 0) {
			xml.append("<ERROR>Empty term and query_key - nothing todo</ERROR>");
		}
		else {
			int retmax = params.containsKey("retmax") ? Integer.parseInt(params.get("retmax").trim()) : DEFAULT_RETMAX;
			List<String> hits = search(term);
			xml.append("<Count>").append(hits.size()).append("</Count>");
			List<String> shown = hits.subList(0, Math.min(retmax, hits.size()));
			xml.append("<RetMax>").append(shown.size()).append("</RetMax><RetStart>0</RetStart>");
			xml.append("<IdList>");
			for (String pmid : shown)
				xml.append("<Id>").append(pmid).append("</Id>");
			xml.append("</IdList>");
			xml.append("<QueryTranslation>").append(escape(term)).append("</QueryTranslation>");
		}
		xml.append("</eSearchResult>\n");
		send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	/**
	 * Gives the PMIDs of the records matching every clause of term, newest (highest PMID) first.
	 */
	private List<String> search(String term) {
		List<String> hits = new ArrayList<String>();
		String[] clauses = term.trim().split("\\s+AND\\s+");
		for (Map.Entry<String, Record> entry : _records.entrySet()) {
			boolean matches = true;
			for (int i = 0; i < clauses.length && matches; i++)
				matches = matchesClause(entry.getValue(), clauses[i].trim());
			if (matches)
				hits.add(entry.getKey());
		}
		hits.sort((a, b) -> Long.compare(Long.parseLong(b), Long.parseLong(a)));
		return hits;
	}

	private boolean matchesClause(Record record, String clause) {
		Matcher m = TAGGED_CLAUSE.matcher(clause);
		if (!m.matches())
			return containsWords(allWords(record), clause);

		String value = m.group(1).trim().toLowerCase();
		String tag = m.group(2).toLowerCase();
		if (tag.equals("au")) {
			List<String> authors = new ArrayList<String>(record.getAll("AU"));
			authors.addAll(record.getAll("CN"));
			for (String author : authors)
				if (matchesAuthor(author.toLowerCase(), value))
					return true;
			return false;
		}
		if (tag.equals("ti"))
			return containsWords(words(record.get("TI")), value);
		if (tag.equals("ta"))
			return value.equalsIgnoreCase(record.get("TA")) || value.equalsIgnoreCase(record.get("JT"))
				|| value.equalsIgnoreCase(record.get("IS"));
		if (tag.equals("dp"))
			return record.get("DP") != null && record.get("DP").toLowerCase().startsWith(value);
		if (tag.equals("vi"))
			return value.equalsIgnoreCase(record.get("VI"));
		if (tag.equals("pg")) {
			String pages = record.get("PG");
			return pages != null && (value.equalsIgnoreCase(pages) || value.equalsIgnoreCase(pages.split("-")[0]));
		}
		// A field this stand-in does not index matches nothing
		return false;
	}

	/**
	 * "Doe" matches any author named Doe; "Doe J" matches Doe J, Doe JA, ...
	 */
	private static boolean matchesAuthor(String author, String query) {
		query = query.replaceAll("\\s+", " ");
		if (author.equals(query) || author.startsWith(query + " "))
			return true;
		return query.indexOf(' ') != -1 && author.startsWith(query);
	}

	private static boolean containsWords(Set<String> words, String text) {
		Set<String> wanted = words(text);
		return !wanted.isEmpty() && words.containsAll(wanted);
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<String>();
		if (text == null)
			return words;
		for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
			if (word.length() != 0)
				words.add(word);
		return words;
	}

	private static Set<String> allWords(Record record) {
		Set<String> words = new HashSet<String>();
		for (List<String> values : record._fields.values())
			for (String value : values)
				words.addAll(words(value));
		return words;
	}

	private void handleEFetch(HttpExchange exchange) throws IOException {
		Map<String, String> params = parseQuery(exchange);
		String db = params.get("db");
		List<String> ids = new ArrayList<String>();
		if (params.get("id") != null)
			for (String id : params.get("id").split(","))
				if (id.trim().length() != 0)
					ids.add(id.trim());

		if ("pubmed".equals(db)) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<PubmedArticleSet>\n");
			for (String id : ids) {
				Record record = _records.get(id);
				if (record != null)
					appendArticle(xml, id, record);
			}
			xml.append("</PubmedArticleSet>\n");
			send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
		}
		else if ("protein".equals(db) && "fasta".equals(params.get("rettype"))) {
			StringBuilder fasta = new StringBuilder();
			for (String id : ids) {
				String[] protein = findProtein(id);
				if (protein == null)
					continue;
				fasta.append('>').append(protein[0]).append('\n');
				for (int i = 0; i < protein[1].length(); i += 70)
					fasta.append(protein[1], i, Math.min(i + 70, protein[1].length())).append('\n');
				fasta.append('\n');
			}
			if (fasta.length() == 0)
				send(exchange, 400, "text/plain; charset=UTF-8", "Error: Failed to retrieve sequence for id " + ids + "\n");
			else
				send(exchange, 200, "text/plain; charset=UTF-8", fasta.toString());
		}
		else
			send(exchange, 400, "text/plain; charset=UTF-8", "Error: unsupported db/rettype: " + db + "/" + params.get("rettype") + "\n");
	}

	/**
	 * Finds an accession as written or without its version, e.g. "NP_900001" finds "NP_900001.1".
	 */
	private String[] findProtein(String id) {
		if (_proteins.containsKey(id))
			return _proteins.get(id);
		for (Map.Entry<String, String[]> entry : _proteins.entrySet())
			if (entry.getKey().replaceFirst("\\.\\d+$", "").equals(id))
				return entry.getValue();
		return null;
	}

	private static void appendArticle(StringBuilder xml, String pmid, Record r) {
		xml.append("<PubmedArticle>\n<MedlineCitation Status=\"MEDLINE\">\n");
		xml.append("<PMID>").append(pmid).append("</PMID>\n");
		xml.append("<Article>\n<Journal>\n");
		element(xml, "ISSN", r.get("IS"));
		xml.append("<JournalIssue>\n");
		element(xml, "Volume", r.get("VI"));
		if (r.get("DP") != null) {
			xml.append("<PubDate>");
			element(xml, "Year", r.get("DP").split("\\s+")[0]);
			xml.append("</PubDate>\n");
		}
		xml.append("</JournalIssue>\n");
		element(xml, "Title", r.get("JT"));
		xml.append("</Journal>\n");
		element(xml, "ArticleTitle", r.get("TI"));
		if (r.get("PG") != null) {
			xml.append("<Pagination>");
			element(xml, "MedlinePgn", r.get("PG"));
			xml.append("</Pagination>\n");
		}
		if (r.get("AB") != null) {
			xml.append("<Abstract>");
			element(xml, "AbstractText", r.get("AB"));
			xml.append("</Abstract>\n");
		}
		xml.append("<AuthorList>\n");
		for (String author : r.getAll("AU")) {
			int space = author.lastIndexOf(' ');
			xml.append("<Author>");
			element(xml, "LastName", (space == -1) ? author : author.substring(0, space));
			if (space != -1)
				element(xml, "Initials", author.substring(space + 1));
			xml.append("</Author>\n");
		}
		for (String collective : r.getAll("CN")) {
			xml.append("<Author>");
			element(xml, "CollectiveName", collective);
			xml.append("</Author>\n");
		}
		xml.append("</AuthorList>\n</Article>\n");
		if (r.get("TA") != null) {
			xml.append("<MedlineJournalInfo>");
			element(xml, "MedlineTA", r.get("TA"));
			xml.append("</MedlineJournalInfo>\n");
		}
		xml.append("</MedlineCitation>\n</PubmedArticle>\n");
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value == null)
			return;
		xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">");
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * Usage: EUtilitiesServer port recordsFile [proteinsFastaFile]. Lines starting with '#' in the FASTA
	 * file are comments.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: EUtilitiesServer <port> <records file> [<proteins FASTA file>]");
			System.exit(1);
		}
		EUtilitiesServer server = new EUtilitiesServer(args[1], (args.length > 2) ? args[2] : null);
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("E-utilities stand-in listening on 127.0.0.1:" + port + " ("
			+ server._records.size() + " records, " + server._proteins.size() + " proteins)");
	}
}
