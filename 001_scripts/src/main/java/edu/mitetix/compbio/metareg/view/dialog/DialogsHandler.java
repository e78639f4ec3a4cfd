package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.gui.display.ProgressDialog;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.species.Species;

import java.awt.Component;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * ****************************************************
 * This class handles the opening and closing of UI dialogs.
 * It also takes care of file opening and saving.
 * ****************************************************
 */
public class DialogsHandler {

    // Members.
    private Application _applic;
    private JFrame _mainWindow;
    // File oerations related members (open, save etc.).
    private MainFileChooser     _fileChooser;

    // Progress dialog (to be used when necessary).
    private ProgressDialog _progress;
    /// ///////////////////////////////////////////////////////////////////////////////////////////
    // FUnctions.
    /// ///////////////////////////////////////////////////////////////////////////////////////////

    public DialogsHandler(Application applic, JFrame mainWindow) {
        _applic = applic;
        _mainWindow = mainWindow;

        // One progress dialog is created here and reused by every show/hide call below.
        _progress = new ProgressDialog(_mainWindow, false);

        // Init the file chooser dialog. See MainFileChooser for more details.
        _fileChooser = new MainFileChooser(_applic);
    }

 
    public Vector showModelInfoDialog(String sName, String sAuthor, Species species) {
        // Returns whatever getModelInfo yields once the dialog has been built.
        return new ModelInfoDialog(_mainWindow, true, _applic,sName, sAuthor, species).getModelInfo();
    }
    
    public Vector showResultsInfoDialog(String sName) {
        return new ResultsInfoDialog(_mainWindow, true, sName).getSetInfo();
    }    
 

    // Show the file open dialog. Return the selected file.
    public File showFileOpenDialog() {
        // Reapplied on every call because the shared chooser may have been reconfigured since the
        // last use.
        _fileChooser.adjustToSharpPathwayFilesSelection();
        if (_fileChooser.showOpenDialog(_mainWindow) == javax.swing.JFileChooser.APPROVE_OPTION) {
            return _fileChooser.getSelectedFile();
        }
        // Null means the user cancelled, or the chooser closed without approval.
        return null;
    }

    //Show the file open dialog. Return the selected file
    public File showFileOpenDialog(String path) {
        _fileChooser.adjustToSharpPathwayFilesSelection();
        // Sets the starting directory only for this and later uses of the shared chooser.
        _fileChooser.setCurrentDirectory(new File(path));
        if (_fileChooser.showOpenDialog(_mainWindow) == javax.swing.JFileChooser.APPROVE_OPTION) {
            return _fileChooser.getSelectedFile();
        }
        return null;
    }


    public void showFileNotOpenedDialog() {
        String title = "Could not open file";
        String msg = "Problems occured while opening the requested file!"
                + " Operation cancelled.";
        JOptionPane.showMessageDialog(_mainWindow, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    // Show the file save dialog. Return the selected file.
    public File showFileSaveDialog(String fileName) {
        _fileChooser.adjustToSharpPathwayFilesSelection();
        // Preset the fileName saving dialog with a name?
        if (fileName != null) {
            _fileChooser.setSelectedFile(new File(fileName));
        }

        // Continue with the fileName chooser.
        if (_fileChooser.showSaveDialog(_mainWindow) == javax.swing.JFileChooser.APPROVE_OPTION) {
            // The file may already exist; callers confirm overwriting separately through
            // showFileOverwriteDialog.
            return _fileChooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Show the file overwrite dialog. Make the user choose between overwrite and
     * some other stuff.
     */
    public int showFileOverwriteDialog() {
        String title = "Overwrite file?";
        String msg = "File already exists. Do you want to overwrite it?";
        // Returns YES_OPTION, NO_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the window is
        // closed.
        return JOptionPane.showConfirmDialog(_mainWindow, msg, title,
                javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
    }

    public void showFileNotSavedDialog() {
        String title = "File not saved";
        String msg = "Problems occured while trying to save pathway! Operation cancelled.";
        JOptionPane.showMessageDialog(_mainWindow, msg, title, JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Notify that the selected save file is occupied by another
     * open (and probably modified) model.
     */
    public void showFileIsInUseDialog() {
        String title = "File is in use";
        String msg = "The selected file is in use by another pathway.";
        JOptionPane.showMessageDialog(_mainWindow, msg, title, javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    /**
     * This is called when trying to close a ModelFrame frame which had its model changed.
     */
    public int showSaveBeforeClosingDialog() {
        // @todo Move messages into a resource file.
        String title = "Closing pathway...";
        String msg = "Pathway graph was changed. Save before closing?";
        // Same return values as the overwrite dialog; callers must treat CLOSED_OPTION like cancel
        // or handle it explicitly.
        return JOptionPane.showConfirmDialog(_mainWindow, msg, title, javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
    }


    /**
     * This is called when Show the dialog about SharpPathway application.
     */
    public void showHelpAboutDialog() {
        // @todo Move messages into a resource file.
        new HelpAboutDialog(_mainWindow, true);
    }

    // Show error message dialog.
    public void showErrorMessageDialog(String title, String msg) {
        JOptionPane.showMessageDialog(_mainWindow, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The overloads that take a parent center on that component instead of the main window.
     */
    public void showErrorMessageDialog(Component parent, String title, String msg) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    // Show information message dialog.
    public void showInformationMessageDialog(String title, String msg) {
        JOptionPane.showMessageDialog(_mainWindow, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public void showInformationMessageDialog(Component parent, String title, String msg) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    // Show warning message dialog.
    public boolean showDoYouWishToContinueWarningDialog(String title, String msg) {
        // @todo Move messages into a resource file.
        Object[] options = {"Yes", "Cancel"};
        // With custom options, the result is the index of the chosen button, or CLOSED_OPTION (-1)
        // when the window is closed. YES_OPTION is 0, which matches "Yes". Cancel or closing
        // returns false.
        int selectedValue = JOptionPane.showOptionDialog(_mainWindow, msg + "\nDo you wish to continue?", title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        if (selectedValue == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }


    // Show warning message dialog.
    public boolean showDoYouWishToContinueWarningDialog(Component parent, String title, String msg) {
        // @todo Move messages into a resource file.
        Object[] options = {"Yes", "Cancel"};
        // Same index rule as the main-window overload above.
        int selectedValue = JOptionPane.showOptionDialog(parent, msg + "\nDo you wish to continue?", title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        if (selectedValue == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }





    /// ///////////////////////////////////////////////////////////////////////////////////////////
    // Progress, used for long processes.
    /// ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * All the progress dialogs are handled by the ProgressDialog object.
     * This shows it with a short text explaining what is going on.
     */
    public void showProgressDialog(String title) {
        // The text is set before showing, so the first paint already has the title.
        _progress.setText(title);
        _progress.setVisible(true);
    }

    /**
     * Hide any progress dialog.
     */
    public void hideProgressDialog() {
        // Queued on the event thread, so a task that ends before its modal dialog shows still closes it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _progress.setVisible(false);
            }
        });
    }


    /**
     * Indeterminate progress is something that we only know that it is
     * going on. Basically just an animated scroll bar.
     */
    public void startProgressIndeterminate() {
        // Use for tasks whose length is unknown; pair with stopProgressIndeterminate.
        _progress.startProgressIndeterminate();
    }


    /**
     * End the indeterminate progress.
     */
    public void stopProgressIndeterminate() {
        // Also on the event thread, as tasks end it from their own thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _progress.stopProgressIndeterminate();
            }
        });
    }


    /**
     * Set the text shown in the progress dialog.
     * @param title - text to show.
     */
    public void setProgressTitle(String title) {
        _progress.setText(title);
    }

}
