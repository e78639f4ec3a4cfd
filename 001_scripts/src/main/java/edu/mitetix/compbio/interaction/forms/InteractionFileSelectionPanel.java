/*
 * Lets the user name an interaction network file and pick its format and compression, then loads
 * it into a new InteractionMap. The panel has three rows: the file name with a browse button, the
 * format choice and the compression choice. doLoad reads both combo-box indexes and hands the file
 * to the matching parser. It then shows the node and edge counts, calls obtainSymbols with the
 * gene domain and fires a FILE_LOADED property change. getInteractionMap returns the map from the
 * latest doLoad, or null before the first.
 */
package edu.mitetix.compbio.interaction.forms;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.parsers.EntrezGeneInteractionsParser;
import edu.mitetix.compbio.interaction.parsers.KEGGParser;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.interaction.view.dialog.InteractionSourceDetailsDialog;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel used to select the interaction file
 * 
 */
public class InteractionFileSelectionPanel extends JPanel {

    private JLabel _lblFile = new JLabel("File:");
    private JTextField _txtFileName = new JTextField();
    private JLabel _lblType = new JLabel("Type:");
    private JComboBox _cmbFormat;
    private JLabel _lblCompression = new JLabel("Compression:");
    private JComboBox _cmbComperssion;
    private JButton _btnBrowseFile = new JButton("Browse...");
    private Box _pnlTop = new Box(BoxLayout.LINE_AXIS);
    private Box _pnlFileType = new Box(BoxLayout.LINE_AXIS);
    private Box _pnlCompression = new Box(BoxLayout.LINE_AXIS);
    private Species _species = null;
    private GeneDB _domain = null;
    private InteractionMap _im = null;
    private Frame _owner;
    private AnalyzerSettings _settings;

    /**
     * Creates a new instance of InteractionFileSelectionPanel
     *
     * @param owner the owner frame
     * @param settings the analyzer settings
     * @param species the selected species
     * @param domain the gene domain
     */
    public InteractionFileSelectionPanel(Frame owner, AnalyzerSettings settings, Species species, GeneDB domain) {
        _domain = domain;
        _species = species;
        _owner = owner;
        _settings = settings;
        initComponents();
    }

    public InteractionMap getInteractionMap() {
        return _im;
    }

    public void initComponents() {
        // Three rows in one column with 5-pixel horizontal and 8-pixel vertical gaps, one row per
        // Box added at the end.
        setLayout(new GridLayout(3, 1, 5, 8));

        //File name chooser
        _lblFile.setForeground(Color.BLUE);
        _pnlTop.add(Box.createHorizontalStrut(8));
        _pnlTop.add(_lblFile);
        _pnlTop.add(Box.createHorizontalStrut(8));
        _txtFileName.setColumns(40);
        _pnlTop.add(_txtFileName);
        _pnlTop.add(Box.createHorizontalStrut(8));
        _pnlTop.add(_btnBrowseFile);
        _pnlFileType.add(Box.createHorizontalStrut(8));
        _btnBrowseFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doBrowse();
            }
        });

        //File format selection
        _lblType.setForeground(Color.BLUE);
        _pnlFileType.add(Box.createHorizontalStrut(8));
        _pnlFileType.add(_lblType);
        _pnlFileType.add(Box.createHorizontalStrut(8));
        // doLoad reads this combo by index, so the entry order must match its switch: 0 SIF, 1
        // KEGG, 2 Entrez Gene.
        _cmbFormat = new JComboBox(new String[]{"SIF file", "KEGG file", "Entrez Gene file"});
        _pnlFileType.add(_cmbFormat);
        _pnlFileType.add(Box.createHorizontalStrut(8));
        // An empty label and a trailing strut pad the row after the combo box.
        _pnlFileType.add(new JLabel());
        _pnlFileType.add(Box.createHorizontalStrut(8));

        //File compression selection
        _lblCompression.setForeground(Color.BLUE);
        _pnlCompression.add(Box.createHorizontalStrut(8));
        _pnlCompression.add(_lblCompression);
        _pnlCompression.add(Box.createHorizontalStrut(8));
        // Index order matters here too: 0 uncompressed, 1 ZIP, 2 GZIP.
        _cmbComperssion = new JComboBox(new String[]{"None", "ZIP", "GZIP"});
        _pnlCompression.add(_cmbComperssion);
        _pnlCompression.add(Box.createHorizontalStrut(8));
        _pnlCompression.add(new JLabel());
        _pnlCompression.add(Box.createHorizontalStrut(8));

        add(_pnlTop);
        add(_pnlFileType);
        add(_pnlCompression);
    }

    /**
     * Asks SubsetAnalyzer for a file to load, passing the settings, the Output Folder key and
     * network.txt as the default name. A null result leaves the text field unchanged.
     */
    void doBrowse() {
        String current = _txtFileName.getText();
        if (current == null) {
            current = "network.txt";
        }
        String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _owner, _settings, AnalyzerSettings.OUTPUT_FOLDER, "network.txt");
        if (filename != null) {
            _txtFileName.setText(filename);
        }
    }

    public boolean doLoad() {
        // A new map, named by the file path, replaces the previous one before parsing. After a
        // failed load, getInteractionMap still returns this new, possibly partly filled map.
        _im = new InteractionMap(_txtFileName.getText());

        OutputUtilities.CompressionType comp = OutputUtilities.CompressionType.UNCOMPRESSED;
        if (_cmbComperssion.getSelectedIndex() == 1) {
            comp = OutputUtilities.CompressionType.ZIP;
        } else if (_cmbComperssion.getSelectedIndex() == 2) {
            comp = OutputUtilities.CompressionType.GZIP;
        }

        try {
            switch (_cmbFormat.getSelectedIndex()) {
                case 0:
                    SIFParser parser = new SIFParser();
                    int res = parser.parseInteractionFile(_txtFileName.getText(), comp, _im, _txtFileName.getText());
                    // A result of 0 from the SIF parser counts as a failed load, with no message
                    // shown here.
                    if (res == 0) {
                        return false;
                    }

                    //ask for source
                    for (InteractionSource source : _im.getAllInteractionSources()) {
                        JOptionPane.showMessageDialog(_owner, "Please specify the source for the " + source.getType() + " interactions");
                        InteractionSourceDetailsDialog isdd = new InteractionSourceDetailsDialog(_owner, source);
                        isdd.setVisible(true);
                    }
                    break;
                case 1:
                    // Unlike the SIF case, the KEGG and Entrez Gene branches check no result, so
                    // only an IOException makes them fail.
                    KEGGParser kp = new KEGGParser();
                    kp.parseInteractionFile(_txtFileName.getText(), comp, _im, "RegNet");
                    break;
                case 2:
                    EntrezGeneInteractionsParser egip = new EntrezGeneInteractionsParser();
                    egip.parseInteractionFile(_txtFileName.getText(), comp, _im, _species);
                    break;
            }

        } catch (IOException exp) {
            JOptionPane.showMessageDialog(_owner, "Error loading file:" + exp.getMessage());
            exp.printStackTrace();
            return false;
        }

        JOptionPane.showMessageDialog(_owner, "Loaded an interaction network with " +
                _im.sizeInteractors() + " nodes and " + _im.sizeInteractions() + " edges");        
        // Symbol lookup runs only after the counts message, on the fully parsed map.
        _im.obtainSymbols(_domain);

        // Both values are null, which Swing does not treat as an unchanged value, so listeners for
        // FILE_LOADED are still notified.
        firePropertyChange("FILE_LOADED", null, null);
        return true;
    }
}
