package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The class is installed in the GUI, allows to calculate the
 * enrichment of the best p-value for each module
 */
public class CalculateLowestAnnotationPvalue extends AbstractAction {

  SubsetAnalyzer _applic;

  ProgressManager _progManager = new ProgressManager();

  int _option = -1;

  /**
   * Create the item for calculating the lowest p-value
   *
   * @param sa                    the parent applic
   * @param icon                  the icon for the button
   */
  public CalculateLowestAnnotationPvalue(SubsetAnalyzer sa, ImageIcon icon) {
    super("Calculate lowest p-value in each module", icon);
    _applic = sa;

    super.putValue(Action.SHORT_DESCRIPTION,
        "Calculate the lowest p-value of an annotation in every module");
  }

  /**
   * Called when the button is pressed, goes over all
   * modules of the active module set on a separate thread
   */
  public void actionPerformed(ActionEvent e) {
    // check if background is empty, if yes - display warning
    if ((_applic.getActiveBGSet() == null) || (_applic.getActiveBGSet().isEmpty())) {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),
                                    "The background set is empty");
      return;
    }
    // Checked after the background, so an empty background is reported first.
    if (_applic.getActiveModuleSet() == null) {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),
                                    "No module set is selected");
      return;
    }

    Thread thread = new MyOperation();
    thread.start();

    _applic.getMainWindow().showProgressDialog
    ("Computing annotation enrichment...",
     _progManager);
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Set the lowest p-value of the active database as a module attribute
     */
    public void run() {
      // Works on the active annotation database only.
      int dbID = _applic.getAnnotationDBs().getActiveID();
      // The attribute name includes the database name, so each database gets its own attribute.
      String annotName = "Lowest p-value for " + _applic.getAnnotationDBs().getActiveDB().getDBName();
      double lowest;
      for (Module is :
          _applic.getActiveModuleSet().getModules()) {
        // NaN marks modules with no annotation data for this database, so every module still gets
        // the attribute.
        lowest = Double.NaN;
        if (is.getAnnotationData(dbID) != null) {
          lowest = is.getAnnotationData(dbID).getLowestPValue();
        }
        is.setAttribute(annotName, lowest);
      }
      // Registered once, after every module has a value.
      _applic.getActiveModuleSet().addSupportedAttribute(annotName);
      _applic.getMainWindow().updateSupportedSubsetAttributes();
      _applic.getMainWindow().hideProgressDialog();
    }

  }
}
