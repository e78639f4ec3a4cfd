/*
 * Modal dialog that wraps an InteractionFileSelectionPanel with a single check-mark button.
 * Pressing the button runs the panel's load and, on success, takes the loaded map and closes the
 * dialog. Until then getInteractionMap returns the empty map, named by an empty string, that the
 * constructor creates, so it never returns null.
 */
package edu.mitetix.compbio.interaction.forms;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.species.Species;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog allowing to import an interaction-file
 * 
 */
public class InteractionImportDialog extends JDialog {

    private InteractionMap _im;
    private InteractionFileSelectionPanel _pnlFile;
    private JPanel _pnlButtons;
    private Species _species = null;
    private GeneDB _domain = null;
    private Frame _owner = null;
    private AnalyzerSettings _settings = null;

    /**
     * Creates a new instance of InteractionImportDialog
     * 
     * @param owner the owner frame
     * @param settings the analyzer settings
     * @param species the selected species
     * @param domain the gene domain
     */
    public InteractionImportDialog(Frame owner, AnalyzerSettings settings, Species species, GeneDB domain) {
        super(owner, "Import interaction network", true);
        _owner = owner;
        _im = new InteractionMap("");
        _species = species;
        _domain = domain;
        _settings = settings;
        initComponents();

        // Packing first gives the dialog its real size, which the centering below needs.
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = this.getSize();
        // Centers the dialog on screen: for a 1920x1080 screen and a 600x200 dialog the corner
        // lands at (660, 440). This runs after initComponents, so it overrides the fixed location
        // set there.
        this.setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);
    }

    private void initComponents() {
        _pnlFile = new InteractionFileSelectionPanel(_owner, _settings, _species, _domain);
        _pnlButtons = new JPanel();

        JButton btnLoad = new JButton(new ImageIcon(this.getClass().getResource("/images/Check.png")));
        btnLoad.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doDone();
            }
        });

        _pnlButtons.add(btnLoad);

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

        getContentPane().add(Box.createVerticalStrut(10));
        getContentPane().add(_pnlFile);
        getContentPane().add(Box.createVerticalStrut(10));
        getContentPane().add(_pnlButtons);

        setLocation(200, 150);
    }

    /**
     * On failure the dialog stays open for another try and adds a general error message to any the
     * panel has shown. On success the map is taken, and dispose then closes the dialog.
     */
    void doDone() {
        boolean res = _pnlFile.doLoad();
        if (!res) {
            JOptionPane.showMessageDialog(this, "Error reading the file");
        } else {
            _im = _pnlFile.getInteractionMap();
            dispose();
        }
    }

    public InteractionMap getInteractionMap() {
        return _im;
    }
}
