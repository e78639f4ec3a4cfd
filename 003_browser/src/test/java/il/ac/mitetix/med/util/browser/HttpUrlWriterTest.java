/*
 * Runs HttpUrlWriter against a local HTTP server that is started before each test and stopped
 * after it. One path serves two CRLF-separated lines, which must come out joined by "\n" with a
 * trailing newline. Another answers 404, which must raise an IllegalStateException naming the code
 * and leave the writer empty.
 */
package il.ac.mitetix.med.util.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpUrlWriterTest
{
  private HttpServer _server;
  private String _base;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, and _base reads the chosen port back, so tests
    // never depend on a fixed port.
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    _server.createContext("/page", exchange -> {
      byte[] body = "first line\r\nsecond line".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(body);
      }
    });
    _server.createContext("/missing", exchange -> {
      // A length of -1 sends no body, so the 404 carries only its status line and headers.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    _server.start();
    _base = "http://127.0.0.1:" + _server.getAddress().getPort();
  }

  @After
  public void stopServer()
  {
    _server.stop(0);
  }

  @Test
  public void copiesWhatTheUrlServesLineByLine() throws Exception
  {
    StringWriter w = new StringWriter();
    new HttpUrlWriter(_base + "/page", w).execute();
    assertEquals("first line\nsecond line\n", w.toString());
  }

  @Test
  public void refusesAResponseOtherThan200() throws Exception
  {
    StringWriter w = new StringWriter();
    try {
      new HttpUrlWriter(_base + "/missing", w).execute();
      fail("a 404 was copied");
    }
    catch (IllegalStateException e) {
      assertTrue(e.getMessage().contains("404"));
    }
    assertEquals("", w.toString());
  }
}
