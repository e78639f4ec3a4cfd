package il.ac.mitetix.med.util.browser;

import java.io.IOException;

/**
 * Displays URLs for the rest of the code, handing on to BrowserHandler
 * (which supports Windows only and throws IllegalStateException elsewhere).
 */
public class Browser
{
  /**
   * Prepares the browser: makes BrowserHandler detect the operating system.
   */
  public static void init()
  {
    try {
      Class.forName(BrowserHandler.class.getName());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e + "");
    }
  }

  /**
   * Displays the given URL.
   *
   * @param url A string representation of a URL.
   * @throws IOException if the URL could not be handed to the system.
   */
  public static void displayURL(String url)
    throws IOException
  {
    // BrowserHandler reports an unsupported system or a failed launch as IllegalStateException.
    try {
      BrowserHandler.displayUrlString(url);
    }
    catch (IllegalStateException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Displays the given URL; the system handler chooses the window, so the name is not used.
   *
   * @param url A string representation of a URL.
   * @param namedWindow the name of the window the caller would like the URL shown in.
   * @throws IOException if the URL could not be handed to the system.
   */
  public static void displayURL(String url, String namedWindow)
    throws IOException
  {
    displayURL(url);
  }
}
