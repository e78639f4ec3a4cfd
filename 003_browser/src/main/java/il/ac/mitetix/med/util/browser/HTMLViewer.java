/*
 * Builds a read-only HTML text pane inside a scroll pane and seeds its document with a single
 * home-page link. Activated links go through HyperlinkListenerImpl to BrowserHandler, so they open
 * outside the viewer. The constructor fully initializes the components, and callers then place the
 * scroll pane from getJComponent into their own container. main does exactly that in a frame,
 * after setting the HTTP proxy properties.
 */
package il.ac.mitetix.med.util.browser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLViewer
{

  private JEditorPane _editorPane;
  private JScrollPane _editorScrollPane;

  public HTMLViewer()
  {
    initComponents();
  }

  public JComponent getJComponent()
  {
    return _editorScrollPane;
  }

  private void initComponents()
    {
        JTextPane pane = new JTextPane();
        // The pane stays non-editable because JEditorPane only fires hyperlink events in that
        // state, and the listener added at the end relies on them.
        pane.setEditable(false);
        HTMLEditorKit edkit = new HTMLEditorKit();
        pane.setContentType("text/html");
        HTMLDocument doc = (HTMLDocument)edkit.createDefaultDocument();
        pane.setDocument(doc);
        // Inserts the anchor under the BODY element. The action finds its target editor from the
        // event source, so the event below must carry this pane.
        HTMLEditorKit.InsertHTMLTextAction inserter =
				new HTMLEditorKit.InsertHTMLTextAction(null,
                "<A href=\"http://www.university.example\">Home</A>",
				HTML.Tag.BODY,HTML.Tag.A);
        inserter.actionPerformed(new ActionEvent(pane,
                ActionEvent.ACTION_PERFORMED, null));
        String cont=null;
        try {
            // Reads back the plain document text and prints it, so only the link text appears, not
            // its markup. Failures are only printed.
            cont = doc.getText(0,doc.getLength());
            System.out.println(cont);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }


        _editorPane = pane;

		_editorScrollPane = new JScrollPane(_editorPane);
		_editorScrollPane.setVerticalScrollBarPolicy(
                                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		_editorScrollPane.setPreferredSize(new Dimension(250, 145));
		_editorScrollPane.setMinimumSize(new Dimension(10, 10));

        _editorPane.addHyperlinkListener(new HyperlinkListenerImpl());
    }

  public static void main(String[] args)
  {
    Properties prop = System.getProperties();
    prop.put("http.proxyHost", System.getProperty("proxy.host", "proxy.university.example"));
    prop.put("http.proxyPort", System.getProperty("proxy.port", "8080"));


    JFrame frame = new JFrame();
    frame.setSize(600, 600);
    frame.getContentPane().add(new HTMLViewer().getJComponent());
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setVisible(true);
  }
  class Hyperactive implements HyperlinkListener {
      public void hyperlinkUpdate(HyperlinkEvent e) {
          if (e.getEventType()== HyperlinkEvent.EventType.ACTIVATED)
          {
            JEditorPane pane = (JEditorPane)e.getSource();
            try {
              BrowserHandler.displayUrlString(e.getURL().toExternalForm());
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
          }
      }
  }
}
