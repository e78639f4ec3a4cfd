package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * this panel is used to define the path of process
 * files. It contains a text box that has the path. One can set the path manually
 * or use a browse button to select the path
 *
 */
public class PredictionPathPanel extends Box {
    private JTextField _txtPath;
    private Application _applic = null;

    public PredictionPathPanel(Application applic) {
        super(BoxLayout.LINE_AXIS);
        _applic = applic;
        this.initComponents();
    }

    private void initComponents() {
        _txtPath = new JTextField();
        // The field starts from the MetaReg.InferencePath application property.
        _txtPath.setText(_applic.getProperty("MetaReg.InferencePath"));
        JLabel lblPath = new JLabel("Temporary file path:");
        lblPath.setForeground(Color.BLUE);
        this.add(lblPath);
        this.add(_txtPath);
        JButton btnBrowse = new JButton("...");
        // setAction replaces the button's text with the action name, so both are "..." to keep the
        // label.
        btnBrowse.setAction(new AbstractAction("...") {
            public void actionPerformed(ActionEvent arg0) {
                browseDir();
            }
        });
        this.add(btnBrowse);
    }

    void browseDir() {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens in the working directory. Cancelling leaves the current text
        // unchanged.
        chooser.setCurrentDirectory(new File("."));
        chooser.setDialogTitle("Prediction path directory");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        _txtPath.setText(chooser.getSelectedFile().getPath());
    }

    /**
     * Returns the field text as typed, which may be empty or not an existing directory.
     */
    public String getSelectedPath() {
        return _txtPath.getText();
    }
}
