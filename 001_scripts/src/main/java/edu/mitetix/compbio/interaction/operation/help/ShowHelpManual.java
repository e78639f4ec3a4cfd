/*
 * Swing action that opens the user manual at a fixed web address through the Browser helper, and
 * shows a message box when that fails.
 */
package edu.mitetix.compbio.interaction.operation.help;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import il.ac.mitetix.med.util.browser.Browser;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/** This operation opens the user manual in a browser. */
public class ShowHelpManual extends AbstractAction {
    
    /**
     * Used only to parent the error message box to the main window.
     */
    SubsetAnalyzer _applic = null;
    
    public ShowHelpManual(SubsetAnalyzer sa, ImageIcon icon) {
        super("Access user manual", icon);
        _applic = sa;
        super.putValue(SHORT_DESCRIPTION, "Show the about dialog");
    }
    
    public void actionPerformed(ActionEvent event) {
        String url = "http://docs.example/manual/";
        try {
            Browser.displayURL(url);
        } catch (IOException exp) {
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "Unable to open manual at: " + url);
            exp.printStackTrace();
        }
    }
    
}
