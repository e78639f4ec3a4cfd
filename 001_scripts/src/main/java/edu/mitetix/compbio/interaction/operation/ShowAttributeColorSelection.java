package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.MainWindow;
import edu.mitetix.compbio.interaction.view.dialog.AttributeColorSelectionDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Show the dialog for selecting the attribute to be coloured.
 * 
 */
public class ShowAttributeColorSelection extends AbstractAction {
    private SubsetAnalyzer _applic = null;

    public ShowAttributeColorSelection(SubsetAnalyzer applic, ImageIcon icon) {
        // Empty text: only the icon and the short description identify this action.
        super("", icon);
        _applic = applic;
        super.putValue("ShortDescription",
                       "Show attribute color selection settings");
    }

    /**
     * Shows the dialog by accessing the MainWindow.
     * 
     * @param arg
     *            The event trigering this method call.
     */
    public void actionPerformed(ActionEvent arg) {
        MainWindow mw = _applic.getMainWindow();
        // The dialog comes from the main window, not built here, so it shows the settings held
        // there.
        AttributeColorSelectionDialog acsd = 
            mw.getAttributeColorSelectionDialog(); 
        acsd.setVisible(true);
    }
}
