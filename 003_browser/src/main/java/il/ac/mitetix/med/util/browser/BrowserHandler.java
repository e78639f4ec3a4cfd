package il.ac.mitetix.med.util.browser;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens URLs with the OS default handler; only Windows is supported.
 */
public class BrowserHandler
{
  public static final int UNKNOWN_OS = 0;
  public static final int WINDOWS_OS = 1;
  public static final int MAC_OS = 2;
  public static final int UNIX_OS = 3;

  private static int osType = UNKNOWN_OS;

  // Class Initialization
  static {
    String osName = null;

    // Determine the os that we're running on
    osName = System.getProperty("os.name");
    System.out.println("os.name = " + osName);

    // A missing os.name counts as unknown, so every display request throws.
    if (osName == null)	{
      osType = UNKNOWN_OS;
    }
    else if (osName.startsWith("Windows")) {
      osType = WINDOWS_OS;
    }
    else {
      // Make sure we don't call processes on this type of OS
      osType = UNKNOWN_OS;
    }
  }

  /**
   * Displays the specified URL using the system's default handler.
   *
   * For Windows, this is performed by passing the string "rundll32
   * url.dll,FileProtocolHandler http://..."
   *
   * @param urlString A string representation of a URL.
   * @throws IllegalArgumentException if a null url is given.
   * @throws IllegalStateException if the current operating system is not supported
   * or the command could not be executed.
   */
  public static void displayUrlString(String urlString)
  {
    // Rejected before parsing so a null never reaches the URL constructor.
    if (urlString == null) {
      throw new IllegalArgumentException("A request to display a null url was received.");
    }

    // Process the parameter and build a URL instance from it
    String urlName = processUrlString(urlString);

    if (osType == WINDOWS_OS) {
      // Runtime.exec splits the command on whitespace and does not wait, so errors inside rundll32
      // are never reported here.
      try {
        // Build the command line
        String commandLine =  new StringBuffer("rundll32 url.dll,FileProtocolHandler ")
                                .append(urlName).toString();

        // Execute the command
        Runtime.getRuntime().exec(commandLine);
      }
      catch (SecurityException se) {
        throw new IllegalStateException("Security Exception: " + se);
      }
      catch (Exception e) {
        // Checked failures such as an IOException from exec surface as unchecked
        // IllegalStateException.
        throw new IllegalStateException(e+"");
      }
    }
    else {
      throw new IllegalStateException("Display of URLs is not supported for the current operating system.");
    }
  }

  /**
   * Ensures that the String urlString refers to a valid URL, and returns
   * its external form.
   *
   * @param urlString A string representation of a URL.
   * @return The external form of the URL represented by the given string.
   * @throws IllegalArgumentException if the string is not a valid URL.
   */
  private static String processUrlString(String urlString)
  {
    // Parsing and re-serialising ensures only a well-formed URL reaches the command line;
    // malformed input becomes IllegalArgumentException.
    try {
      URL temp = new URL(urlString);

      // Return the external form of the URL
      return temp.toExternalForm();
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException("Exception creating URL (" + urlString + "): " + e);
    }
  }
}
