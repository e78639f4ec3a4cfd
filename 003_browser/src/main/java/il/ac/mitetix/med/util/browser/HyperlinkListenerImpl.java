/*
 * Listens for hyperlink events and, only when a link is activated, passes its URL in external form
 * to BrowserHandler.displayUrlString. Any error is printed, not rethrown.
 */
package il.ac.mitetix.med.util.browser;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkListenerImpl
                        implements HyperlinkListener {
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType()== HyperlinkEvent.EventType.ACTIVATED) {
            try {
              BrowserHandler.displayUrlString(e.getURL().toExternalForm());
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
        }
    }
}
