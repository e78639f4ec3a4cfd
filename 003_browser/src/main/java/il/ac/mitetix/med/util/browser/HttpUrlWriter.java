/*
 * Downloads the body of an HTTP URL line by line into a Writer supplied by the caller. The
 * constructor parses the URL, so a malformed string fails early with an exception. execute then
 * opens the connection and rejects any response code other than 200 with an IllegalStateException.
 * It copies every line with a single newline appended and closes both the reader and the supplied
 * writer.
 */
package il.ac.mitetix.med.util.browser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class HttpUrlWriter
{
  URL _url;
  Writer _writer;

  String _proxyHost = null;
  String _proxyPort = null;

  public HttpUrlWriter(String urlString, Writer w)
    throws Exception
  {
    _url = new URL(urlString);
    _writer = w;
  }

  public void execute()
    throws Exception
  {
    System.out.println("opening URL " + _url + "...");
    HttpURLConnection connection = (HttpURLConnection)_url.openConnection();
    int responseCode = connection.getResponseCode();
    if (responseCode != 200)
      throw new IllegalStateException("Problems with HTTP connection.\nHTTP response code: "
        + String.valueOf(responseCode));
    BufferedWriter bw = new BufferedWriter(_writer);
    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    try {
		String line;
		while ((line = br.readLine()) != null)
			bw.write(line + '\n');

      // Closing the BufferedWriter flushes the copied text and also closes the caller's writer, so
      // that writer cannot be reused afterwards.
      bw.close();
    } finally {
      br.close();
    }
  }

  public static void main(String[] args)
    throws Exception
  {
    Properties prop = System.getProperties();
    prop.put("http.proxyHost", System.getProperty("proxy.host", "proxy.university.example"));
    prop.put("http.proxyPort", System.getProperty("proxy.port", "8080"));

    String urlString = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=Genome+Research[ta]+AND+cytoscape[ti]";
    FileWriter fw = new FileWriter(new File("D:\\User\\Projects\\CVSSharp\\src\\pubmed\\eSearchResult.xml"));
    new HttpUrlWriter(urlString, fw).execute();
  }
}
