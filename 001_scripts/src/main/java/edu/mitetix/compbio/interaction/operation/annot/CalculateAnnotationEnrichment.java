package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The class is installed in the GUI, allows to calculate the
 * enrichment of the modules with a given annotation
 */
public class CalculateAnnotationEnrichment extends AbstractAction {

  SubsetAnalyzer _applic;

  ProgressManager _progManager = new ProgressManager();

  /**
   * Selects the scope: 0 is all module sets, 1 is the active set, 2 is selected node attributes in
   * the active set.
   */
  int _option = -1;

  /**
   * Create the item for calculating annotation enrichment
   *
   * @param sa                    the parent applic
   * @param icon                  the icon for the button
   * @param option                0 - all module sets, 1 - this module set,
   *                              2 - selected node attributes in this module set
   */
  public CalculateAnnotationEnrichment(SubsetAnalyzer sa, ImageIcon icon,
                                       int option) {
    super(getName(option), icon);
    _applic = sa;
    _option = option;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Calculate the enrichment of a select annotation");
  }

  /**
   * Calculate the name of the item
   */
  private static String getName(int option) {
    if (option == 0) {
      return "All module sets";
    }
    if (option == 1) {
      return "This module set";
    }
    if (option == 2) {
      return "Selected node attributes in this module set";
    }

    // Any other option gets the label "-".
    return "-";
  }

  /**
   * Called when the button is pressed, runs the enrichment
   * calculation on a separate thread
   */
  public void actionPerformed(ActionEvent e) {
    // check if background is empty, if yes - display warning
    if ((_applic.getActiveBGSet() == null) || (_applic.getActiveBGSet().isEmpty())) {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),
                                    "The background set is empty");
      return;

    }
    Thread thread = new MyOperation();
    thread.start();

    // Uses this action's own manager, which the loop over all module sets updates.
    _applic.getMainWindow().showProgressDialog
    ("Computing annotation enrichment...",
     _progManager);
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Compute the enrichments according to the selected option
     */
    public void run() {
      // If the attribute selection is cancelled, the progress dialog is hidden here and nothing is
      // computed.
      if ((_option) == 2) {
        // let the user select the node attributes
        PropertySelectionDialog psd =
          new PropertySelectionDialog(_applic.getMainWindow(),
                                      _applic.getActiveModuleSet().getAllNodeProperties());
        psd.setVisible(true);
        if (psd.getSelected() == null) {
          _applic.getMainWindow().hideProgressDialog();
          return;
        }
        // The chosen attributes are passed as an array; the other options pass null instead.
        String[] props = new String[psd.getSelected().size()];
        psd.getSelected().toArray(props);

        ModuleSet sm = _applic.getActiveModuleSet();
        sm.computeEnrichments(_applic.getAnnotationDBs(),
                              _applic.getActiveBGSet(),
                              props);
      } else if ((_option) != 1) {
        for (int k = 0; k < _applic.getSubsetManagers().length; k++) {
          ModuleSet sm = _applic.getSubsetManager(k);
          _progManager.setTitle("Computing for " + sm.getName());
          // Progress is the fraction of sets finished before this one, e.g. with 4 sets it shows
          // 0, 0.25, 0.5 and 0.75.
          _progManager.setProgress((float) k / (float) _applic.getSubsetManagers().length);
          sm.computeEnrichments(_applic.getAnnotationDBs(),
                                _applic.getActiveBGSet(), null);
        }
      } else {
        ModuleSet sm = _applic.getActiveModuleSet();
        sm.computeEnrichments(_applic.getAnnotationDBs(),
                              _applic.getActiveBGSet(), null);
      }
      // Refreshed before hiding so the new enrichment attributes are listed.
      _applic.getMainWindow().updateSupportedSubsetAttributes();
      _applic.getMainWindow().hideProgressDialog();
    }

  }
}
