/*
 * Builds a Swing panel that turns its form fields into a PropertiesList query, runs it through
 * PubmedSearch and lists the PubmedReference objects that PubmedDatabase returns for the hits. The
 * Search button sets a status label and calls search. search checks the input, executes the query
 * and rewrites the label with counts. It then loads each reference with the shared load listener,
 * which widens and heightens the list as text arrives. Double-clicking an entry opens its URL
 * through Browser, and getSelectedReferences reads the selection back. main shows the panel alone
 * in a frame.
 */
package edu.mitetix.compbio.med.pubmed;

import il.ac.mitetix.med.util.browser.Browser;
import edu.mitetix.compbio.med.util.property.PropertiesList;
import edu.mitetix.compbio.med.util.property.Property;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * JPanel with integrated UI for searching Pubmed and entering bibliographic information.
 */
public class PubmedSearchPanel extends JPanel
{
    /**
     * Passed to String.split, so it is read as a regular expression; a plain comma has no special
     * meaning there.
     */
    private static final String AUTHORS_SEPARATOR = ",";

    /**
     * Constructs a new PubmedSearchPanel.
     */
    public PubmedSearchPanel()
    {
        initComponents();

        // Must come after initComponents, because _lstResults is created there and is null before
        // it.
        _lstResults.addMouseListener(new ReferenceListMouseListener());

        //Wait for reference data to be loaded from PubMed and increase
        //results window width if neccessary
        _loadListener = new PubmedReferenceLoadListener() {
            public void loadComplete(PubmedReferenceLoadEvent e)
            {
                // The cast holds only while the list keeps a DefaultListCellRenderer, which a
                // JList uses unless another renderer is set. The renderer's font metrics measure
                // the text the way the list will draw it.
                DefaultListCellRenderer renderer = (DefaultListCellRenderer)_lstResults.getCellRenderer();
                FontMetrics fm = renderer.getFontMetrics(renderer.getFont());
                Dimension d =_lstResults.getPreferredSize();
                // Width is the larger of the current width and the new text width plus 10. For
                // example, 300 and 350 give 360. Height is one row height times the item count, so
                // 16 times 25 items gives 400.
                _lstResults.setPreferredSize(new Dimension(
                        (int)Math.max(d.getWidth(), fm.stringWidth(e.getSource().toString()) + 10),
                        (int)(renderer.getPreferredSize().getHeight() * _lstResults.getModel().getSize())
                        ));
                // Changing the preferred size alone does not redo the layout, so revalidate lets
                // the scroll pane pick up the new size and repaint shows it.
                _lstResults.revalidate();
                _lstResults.repaint();
            }
        };
    }

    /**
     * Returns References selected from the results.
     */
    public Set getSelectedReferences()
    {
        // getSelectedValues returns the selected items in index order; an empty selection gives an
        // empty array and so an empty set.
        Object[] selected = _lstResults.getSelectedValues();
        // A HashSet drops the on-screen order, and any item that equals another is kept once.
        Set s = new HashSet();
        for (int i = 0; i < selected.length; i++)
            s.add(selected[i]);
        return s;
    }

    /**
     * Performs search at PubMed and updates the results window with references
     * matching the search.
     */
    private void search()
    {
        // Translate form fields data to properties
        PropertiesList list = buildPropertiesList();
        // Only fields with at least one character are added, so an all-blank form stops here
        // without any network call.
        if (list.isEmpty()) {
            JOptionPane.showMessageDialog(null,
            		"No fields were filled in.",
					"Cannot perform search",
					JOptionPane.INFORMATION_MESSAGE);
            _lblResults.setText("");
            return;
        }

        // Perform search
        PubmedSearch ps = new PubmedSearch(list);
        // If this fails, the method returns before the old results are cleared. The label is
        // cleared so "Searching..." does not stay.
        try {
        	// The whole query is sent here; any exception it throws, not only network errors,
        	// leads to the same dialog.
        	ps.execute();
        }
        catch (Exception e) {        	
            JOptionPane.showMessageDialog(null,
            		"Check your network connection and internet proxy settings.",
					"Search Failed",
					JOptionPane.ERROR_MESSAGE);
            _lblResults.setText("");
        	return;
        }

        // Update search results
        _lstResults.setModel(new DefaultListModel());
        // A null preferred size lets the list compute its own size again, so the width kept from
        // an earlier search does not carry over; loadComplete then grows it again from this base.
        _lstResults.setPreferredSize(null);

        // The total can exceed the count actually returned. For example, a total of 250 with 20
        // returned gives "Found 250 references (only first 20 are shown):".
        int nResultsTotal = ps.getNResultsTotal();
        int nResults = ps.getNResults();
        // With no hits, the list stays empty after the new model set above.
        if (nResultsTotal == 0) {
            _lblResults.setText("No results found.");
            return;
        }
        _lblResults.setText(
                "Found " +
                nResultsTotal +
                " references" +
                (nResultsTotal == nResults ? "" : (" (only first " + nResults + " are shown)")) +
                ":"
                );

        // Translate search results to references
        Set references = PubmedDatabase.getInstance().getReferences(new HashSet(ps.getResults()));

        // Load the references
        List loaded = new ArrayList();
        try {
	        // Each reference reports completion to _loadListener, which resizes the list. One
	        // failure stops the loop; the references loaded before it are still shown.
	        for (Iterator i = references.iterator(); i.hasNext(); ) {
	            PubmedReference reference = (PubmedReference)i.next();
	            // The reference is added to loaded only after load returns without throwing, so
	            // loaded never holds the reference that failed.
	            reference.load(_loadListener);
	            loaded.add(reference);
	        }
        }
        catch (Exception e) {
            // The references loaded before the failure are shown. The "Found ..." label set
            // earlier stays, so it can count more references than the list shows.
            _lstResults.setListData(loaded.toArray());
            JOptionPane.showMessageDialog(null,
            		"Check your network connection and internet proxy settings.",
					"Search Failed",
					JOptionPane.ERROR_MESSAGE);
        	return;
        }
        // Display loaded references
        _lstResults.setListData(references.toArray());
    }

    /**
     * Builds a PropertiesList form fields of search panel.
     * The properties are checked for empty or null values.
     */
    private PropertiesList buildPropertiesList()
    {
        // Each non-empty field becomes one Property under a fixed key; Authors is stored as a Set
        // of names, the rest as raw strings. A field of only spaces still has length above zero,
        // so it is sent as typed.
        PropertiesList list = new PropertiesList();

        String search = _tfSearch.getText();
        if (search != null && search.length() != 0)
            list.updateProperty(new Property("Search", search));

        String title = _tfTitle.getText();
        if (title != null && title.length() != 0)
            list.updateProperty(new Property("Title", title));

        String authors = _tfAuthors.getText();
        // The check is on the raw text, so an entry such as "," still adds an Authors property,
        // with an empty set.
        if (authors != null && authors.length() != 0)
            list.updateProperty(new Property("Authors", parseAuthors(authors)));

        String journal = _tfJournal.getText();
        if (journal != null && journal.length() != 0)
            list.updateProperty(new Property("Journal", journal));

        String year = _tfYear.getText();
        if (year != null && year.length() != 0)
            list.updateProperty(new Property("Year", year));

        String volume = _tfVolume.getText();
        if (volume != null && volume.length() != 0)
            list.updateProperty(new Property("Volume", volume));

        String page = _tfPage.getText();
        if (page != null && page.length() != 0)
            list.updateProperty(new Property("Page", page));

        return list;
    }

    /**
     * Parses authors property value and returns the authors set.
     */
    private Set parseAuthors(String authors)
    {
        // Example: "Brown G, Smith, Doe J" gives {"Brown G", "Smith", "Doe J"}, and "Smith,,Smith"
        // gives {"Smith"}, since empty pieces are skipped and repeats collapse in the set.
        Set s = new HashSet();
        // split drops trailing empty strings, and the length check below skips the empty strings
        // it keeps in the middle or at the start.
        String[] arr = authors.split(AUTHORS_SEPARATOR);
        for (int i = 0; i < arr.length; i++) {
            String author = arr[i].trim(); //author names are kept without surrounding whitespace
            if (author.length() != 0)
                s.add(author);
        }
        return s;
    }

    /**
     * This inner class provides mouse listening behavior to the references
     * list. It detects a double click on a reference in the list and opens
     * the reference URL in the browser.
     */
    private class ReferenceListMouseListener extends MouseAdapter
    {
        /**
         * Only double clicks act. A single click is left to the list's normal selection handling.
         */
        public void mouseClicked(MouseEvent e)
        {
            //If list is empty, do nothing
            if (_lstResults.getModel().getSize() == 0)
                return;

            if (e.getClickCount() == 2) {
                // locationToIndex returns the nearest cell, so a double click in the blank space
                // below the last entry opens the last reference.
                int index = _lstResults.locationToIndex(e.getPoint());
                // The cast needs every list element to be a PubmedReference, which search ensures
                // by filling the list only with references.
                PubmedReference reference = (PubmedReference)_lstResults.getModel().getElementAt(index);
                try {
                    Browser.displayURL(reference.getUrlString());
                }
                catch (IOException ioe) {
                    // The IOException is turned into an unchecked exception so it can leave
                    // mouseClicked, whose signature declares no checked exceptions.
                    throw new IllegalStateException("Could not open reference URL.");
                }
            }
        }
    }

    public static void main(String[] args)
    {
        // Sets the standard Java HTTP proxy properties from the proxy.host and proxy.port system
        // properties, falling back to the given defaults when they are absent. These must be set
        // before the first search opens a connection.
        Properties prop = System.getProperties();
        prop.put("http.proxyHost", System.getProperty("proxy.host", "proxy.example"));
        prop.put("http.proxyPort", System.getProperty("proxy.port", "8080"));

        // Set the look and feel to the default look and feel of the system.
        try {
            // If the system look and feel cannot be set, the trace is printed and the frame opens
            // with the default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // pack sizes the frame from the panel's preferred sizes, so it has to follow adding the
        // panel.
        frame.getContentPane().add(new PubmedSearchPanel());
        frame.pack();
        frame.show();
    }

    /**
     * Holds loader listener that listens for load completion of pubmed references in
     * results panel.
     */
    private PubmedReferenceLoadListener _loadListener;

    private javax.swing.JButton _btnClear;
    private javax.swing.JButton _btnSearch;
    private javax.swing.JLabel _lblAuthors;
    private javax.swing.JLabel _lblJournal;
    private javax.swing.JLabel _lblPage;
    private javax.swing.JLabel _lblResults;
    private javax.swing.JLabel _lblSearch;
    private javax.swing.JLabel _lblTitle;
    private javax.swing.JLabel _lblVolume;
    private javax.swing.JLabel _lblYear;
    private javax.swing.JList _lstResults;
    private javax.swing.JPanel _pnlAuthors;
    private javax.swing.JPanel _pnlButtons;
    private javax.swing.JPanel _pnlIssue;
    private javax.swing.JPanel _pnlJournal;
    private javax.swing.JPanel _pnlPage;
    private javax.swing.JPanel _pnlQuery;
    private javax.swing.JPanel _pnlResults;
    private javax.swing.JPanel _pnlSearch;
    private javax.swing.JPanel _pnlTitle;
    private javax.swing.JPanel _pnlVolume;
    private javax.swing.JPanel _pnlYear;
    private javax.swing.JScrollPane _spResults;
    private javax.swing.JTextField _tfAuthors;
    private javax.swing.JTextField _tfJournal;
    private javax.swing.JTextField _tfPage;
    private javax.swing.JTextField _tfSearch;
    private javax.swing.JTextField _tfTitle;
    private javax.swing.JTextField _tfVolume;
    private javax.swing.JTextField _tfYear;
    private javax.swing.ButtonGroup buttonGroup1;

    /**
     * Builds two stacked titled panels, Search above Results. Each query row is a small panel
     * holding a 60-pixel label and a text field, with Year, Vol and Page sharing one row in
     * _pnlIssue. The results list sits inside a scroll pane, so the preferred size set in
     * loadComplete becomes scrollable area and not window size. Tooltips are set on the row
     * panels, not on the text fields.
     */
    private void initComponents()
    {
        buttonGroup1 = new javax.swing.ButtonGroup();
        _pnlQuery = new javax.swing.JPanel();
        _pnlSearch = new javax.swing.JPanel();
        _lblSearch = new javax.swing.JLabel();
        _tfSearch = new javax.swing.JTextField();
        _pnlTitle = new javax.swing.JPanel();
        _lblTitle = new javax.swing.JLabel();
        _tfTitle = new javax.swing.JTextField();
        _pnlAuthors = new javax.swing.JPanel();
        _lblAuthors = new javax.swing.JLabel();
        _tfAuthors = new javax.swing.JTextField();
        _pnlJournal = new javax.swing.JPanel();
        _lblJournal = new javax.swing.JLabel();
        _tfJournal = new javax.swing.JTextField();
        _pnlIssue = new javax.swing.JPanel();
        _pnlYear = new javax.swing.JPanel();
        _lblYear = new javax.swing.JLabel();
        _tfYear = new javax.swing.JTextField();
        _pnlVolume = new javax.swing.JPanel();
        _lblVolume = new javax.swing.JLabel();
        _tfVolume = new javax.swing.JTextField();
        _pnlPage = new javax.swing.JPanel();
        _lblPage = new javax.swing.JLabel();
        _tfPage = new javax.swing.JTextField();
        _pnlButtons = new javax.swing.JPanel();
        _btnSearch = new javax.swing.JButton();
        _btnClear = new javax.swing.JButton();
        _pnlResults = new javax.swing.JPanel();
        _lblResults = new javax.swing.JLabel();
        _spResults = new javax.swing.JScrollPane();
        _lstResults = new javax.swing.JList();
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        _pnlQuery.setLayout(new javax.swing.BoxLayout(_pnlQuery, javax.swing.BoxLayout.Y_AXIS));
        _pnlQuery.setBorder(new javax.swing.border.TitledBorder("Search"));
        _pnlSearch.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(1, 1, 10, 1)));
        _pnlSearch.setToolTipText("Enter search terms (reference searched must match all of the terms)");
        _lblSearch.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblSearch.setText("Search:");
        _lblSearch.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlSearch.add(_lblSearch);
        _tfSearch.setPreferredSize(new java.awt.Dimension(360, 20));
        _pnlSearch.add(_tfSearch);
        _pnlQuery.add(_pnlSearch);
        _pnlTitle.setToolTipText("Enter words from title");
        _lblTitle.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblTitle.setText("Title:");
        _lblTitle.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlTitle.add(_lblTitle);
        _tfTitle.setPreferredSize(new java.awt.Dimension(360, 20));
        _pnlTitle.add(_tfTitle);
        _pnlQuery.add(_pnlTitle);
        _pnlAuthors.setToolTipText("Enter authors' names, comma separated (e.g. Brown G, Smith, Doe J)");
        _lblAuthors.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblAuthors.setText("Authors:");
        _lblAuthors.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlAuthors.add(_lblAuthors);
        _tfAuthors.setPreferredSize(new java.awt.Dimension(360, 20));
        _pnlAuthors.add(_tfAuthors);
        _pnlQuery.add(_pnlAuthors);
        _pnlJournal.setToolTipText("Enter journal name");
        _lblJournal.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblJournal.setText("Journal:");
        _lblJournal.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlJournal.add(_lblJournal);
        _tfJournal.setPreferredSize(new java.awt.Dimension(360, 20));
        _pnlJournal.add(_tfJournal);
        _pnlQuery.add(_pnlJournal);
        _pnlYear.setToolTipText("Enter year of publishing");
        _lblYear.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblYear.setText("Year:");
        _lblYear.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlYear.add(_lblYear);
        _tfYear.setPreferredSize(new java.awt.Dimension(67, 20));
        _pnlYear.add(_tfYear);
        _pnlIssue.add(_pnlYear);
        _pnlVolume.setToolTipText("Enter journal volume");
        _lblVolume.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblVolume.setText("Vol:");
        _lblVolume.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlVolume.add(_lblVolume);
        _tfVolume.setPreferredSize(new java.awt.Dimension(67, 20));
        _pnlVolume.add(_tfVolume);
        _pnlIssue.add(_pnlVolume);
        _pnlPage.setToolTipText("Enter first page of reference");
        _lblPage.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblPage.setText("Page:");
        _lblPage.setPreferredSize(new java.awt.Dimension(60, 16));
        _pnlPage.add(_lblPage);
        _tfPage.setPreferredSize(new java.awt.Dimension(67, 20));
        _pnlPage.add(_tfPage);
        _pnlIssue.add(_pnlPage);
        _pnlQuery.add(_pnlIssue);
        _pnlButtons.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 1, 1, 1)));
        _btnSearch.setText("Search");
        _btnSearch.setPreferredSize(new java.awt.Dimension(80, 26));
        _btnSearch.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _btnSearchActionPerformed(evt);
            }
        });
        _pnlButtons.add(_btnSearch);
        _btnClear.setText("Clear");
        _btnClear.setPreferredSize(new java.awt.Dimension(80, 26));
        _btnClear.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _btnClearActionPerformed(evt);
            }
        });
        _pnlButtons.add(_btnClear);
        _pnlQuery.add(_pnlButtons);
        add(_pnlQuery);
        _pnlResults.setLayout(new javax.swing.BoxLayout(_pnlResults, javax.swing.BoxLayout.Y_AXIS));
        _pnlResults.setBorder(new javax.swing.border.TitledBorder("Results"));
        _lblResults.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        _lblResults.setMinimumSize(new java.awt.Dimension(200, 20));
        _lblResults.setPreferredSize(new java.awt.Dimension(200, 20));
        _lblResults.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        _pnlResults.add(_lblResults);
        _spResults.setPreferredSize(new java.awt.Dimension(320, 131));
        _spResults.setViewportView(_lstResults);
        _pnlResults.add(_spResults);
        add(_pnlResults);
    }

    /**
     * Only the seven query fields are emptied; the results list and the results label keep the
     * last search.
     */
    private void _btnClearActionPerformed(java.awt.event.ActionEvent evt)
    {
        _tfAuthors.setText("");
        _tfJournal.setText("");
        _tfPage.setText("");
        _tfSearch.setText("");
        _tfTitle.setText("");
        _tfVolume.setText("");
        _tfYear.setText("");
    }

    private void _btnSearchActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Every path through search replaces this text, either with a message or with an empty
        // string.
        _lblResults.setText("Searching...");
        search();
    }
}
