package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.promoters.PromoterAnalysisTool;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The class is installed in the GUI, allows to calculate the
 * enrichment using PRIMA
 */
public class ExecutePrima extends AbstractAction {

  SubsetAnalyzer _applic;

  ProgressManager _progManager = new ProgressManager();

  /**
   * Create the item for executing PRIMA
   *
   * @param sa                    the parent applic
   * @param icon                  the icon for the button
   */
  public ExecutePrima(SubsetAnalyzer sa, ImageIcon icon) {
    super("Execute PRIMA", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Execute the PRIMA algorithm on the modules in this module set");
  }

  /**
   * Called when the button is pressed, runs PRIMA on the
   * active module set on a separate thread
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

    // The dialog watches this action's _progManager, which the tool reports to.
    _applic.getMainWindow().showProgressDialog
    ("Computing TF enrichment...",
     _progManager);
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Run the promoter analysis on the active module set
     */
    public void run() {
      // Asked on the worker thread, after the progress dialog is already up.
      int res = JOptionPane.showConfirmDialog(_applic.getMainWindow(),
                                              "Use multiple testing correction?",
                                              "Multiple testing", JOptionPane.YES_NO_OPTION);
      // The correction flag is an int: 1 when Yes is chosen, 0 for No or a closed dialog.
      int correct = 0;
      if (res == JOptionPane.YES_OPTION) {
        correct = 1;
      }
      ModuleSet sm = _applic.getActiveModuleSet();
      _progManager.setTitle("Computing for " + sm.getName());

      PromoterAnalysisTool pat = new PromoterAnalysisTool(sm,
          _applic.getActiveBGSet(),
          0.05F,
          correct, false, "",
          _applic.getSpecies(), _progManager);
      pat.operate();
      // Registered after operate() returns.
      sm.addSupportedAttribute("Lowest PRIMA p-value");
      _applic.getMainWindow().hideProgressDialog();
    }

  }
}
