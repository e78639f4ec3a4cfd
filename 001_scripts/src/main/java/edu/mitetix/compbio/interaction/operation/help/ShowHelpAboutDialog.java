/*
 * Swing action, labelled "About..." with the given icon, that opens the about dialog over the
 * analyzer's main window.
 */
package edu.mitetix.compbio.interaction.operation.help;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.HelpAboutDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/** This operation shows the about dialog. */
public class ShowHelpAboutDialog extends AbstractAction {

    /**
     * Source of the main window that owns the dialog; set once by the constructor.
     */
    SubsetAnalyzer _applic = null;

    public ShowHelpAboutDialog(SubsetAnalyzer sa, ImageIcon icon) {
	super("About...", icon);
	_applic = sa;
	super.putValue(SHORT_DESCRIPTION, "Show the about dialog");
    }

    public void actionPerformed(ActionEvent event) {
	// A new dialog is built on each invocation rather than reused, so nothing carries over between
	// openings.
	HelpAboutDialog had = new HelpAboutDialog(_applic.getMainWindow(), true);
	had.setVisible(true);
    }

}
