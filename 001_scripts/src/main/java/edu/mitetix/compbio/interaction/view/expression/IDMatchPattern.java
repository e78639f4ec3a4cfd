/*
 * Swing panel offering three ways to replace the probe ids of an expression matrix with symbols.
 * They are: keep the ids as they are, translate through a mapping file chosen by platform name, or
 * translate through a file the user picks. The platform list is read once, at build time, from
 * GPL_platforms.txt under the SysbioSystem root. processData works at call time: it resolves the
 * chosen platform to its mapping file name through the same table, or takes the typed path. It
 * then loads symbols into the matrix and copies them over the probe ids.
 */
package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.TranslationUtilities;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import scripts.SysbioSystem;

/**
 * GUI for matching genes with patterns
 */

public class IDMatchPattern extends JPanel {

    private JRadioButton _rbNoMatching;
    private JRadioButton _rbFixedMatching;
    private JRadioButton _rbCustomMatching;
    JTextField _txtFile = new JTextField();
    JComboBox _cmbPlatform;

    Frame _owner;

    /**
     * C'tor - Build GUI
     *
     * @param owner parent frame for file chooser dialog
     */

    public IDMatchPattern(Frame owner) {
        // Kept as the parent window for the file chooser opened by the "Select file" button.
        _owner = owner;
        initComponents();
    }

    private void initComponents() {
        //// Options
        _rbNoMatching = new JRadioButton("File contains main identifer", true);
        _rbFixedMatching = new JRadioButton("Select platform:");
        _rbCustomMatching = new JRadioButton("Select conversion file:");

        // group them
        ButtonGroup grpOpts = new ButtonGroup();
        grpOpts.add(_rbNoMatching);
        grpOpts.add(_rbFixedMatching);
        grpOpts.add(_rbCustomMatching);

        // layout
        JPanel pnlOpts = new JPanel();
        pnlOpts.setLayout(new GridLayout(3, 1));
        pnlOpts.add(_rbNoMatching);

        Box platformBox = new Box(BoxLayout.LINE_AXIS);
        // Must run after _rbFixedMatching is created, because a load failure disables that button.
        buildPlatformCombo();
        platformBox.add(_rbFixedMatching);
        platformBox.add(_cmbPlatform);
        pnlOpts.add(platformBox);

        Box fileBox = new Box(BoxLayout.LINE_AXIS);
        fileBox.add(_rbCustomMatching);
        fileBox.add(_txtFile);
        _txtFile.setColumns(40);
        JButton btnSelectFile = new JButton("Select file");
        btnSelectFile.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent arg0) {
                JFileChooser jfc = new JFileChooser();
                // Pre-fills the chooser with network.txt; if the user cancels, the text field
                // keeps its earlier path.
                jfc.setSelectedFile(new File("network.txt"));
                int res = jfc.showOpenDialog(_owner);
                if (res != JFileChooser.APPROVE_OPTION)
                    return;
                // set file name
                _txtFile.setText(jfc.getSelectedFile().getPath());
            }
        });
        fileBox.add(btnSelectFile);
        pnlOpts.add(fileBox);

        setLayout(new FlowLayout());
        add(pnlOpts);
    }

    /**
     * Builds and loads the platform combo
     */

    private void buildPlatformCombo() {
        Vector platforms = new Vector();
        try {
            // Column index 2 is the third column, per the inline note; its values become the combo
            // entries.
            platforms.addAll(TranslationUtilities.loadColumn(SysbioSystem.getRoot() + "expression/GEO/GPL_platforms.txt", 2)); // 3rd col
        } catch (IOException exp) {
            exp.printStackTrace();
            // On failure the combo holds only this message and the platform option is disabled,
            // leaving only the other two choices usable.
            platforms.add("Error loading plaforms file");
            _rbFixedMatching.setEnabled(false); // can't be used
        }
        _cmbPlatform = new JComboBox(platforms);
    }


    /**
     * Annotate the matrix
     * <p>
     * Note: in-place
     *
     * @param data original data
     * @return annotated matrix
     */
    public ExtendedDataMatrix processData(ExtendedDataMatrix data) {

        // Otherwise the matrix is changed in place, and the same object is returned in every case.
        if (_rbNoMatching.isSelected()) {
            return data;
        }

        String file = _txtFile.getText();

        // For the platform option the typed path is ignored. The selected name is translated from
        // column 2 to column 3 of the platform table and prefixed with gagadata/.
        if (_rbFixedMatching.isSelected()) {
            // set translation file
            PreloadIDTranslator fileMap = new PreloadIDTranslator(SysbioSystem.getRoot() + "expression/GEO/" +
                    "GPL_platforms.txt", 2, 3, false);
            // 2 = platform name, 3 = file map
            file = "gagadata/" + fileMap.translate((String) _cmbPlatform.getSelectedItem());
        }

        // annotate
        data.obtainSymbols(file, 1, 2, false); // first column, 2nd column, no header
        // copy symbol to probe id
        for (int k = 0; k < data.sizeProbes(); k++) {
            // Every one of the sizeProbes() rows gets the symbol at the same index as its new
            // probe id.
            data.setProbeId(k, data.getSymbol(k));
        }

        return data;
    }
}
