package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.annot.AnnotationSetSelectionDialog;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The class is installed in the GUI, and brings up the
 * module-creation with specific annotation term
 */
public class AddAnnotationSet extends AbstractAction {

  SubsetAnalyzer _applic;

  /**
   * Create the item for adding a set
   *
   * @param sa                    the parent applic
   * @param icon                  the icon for the button
   */
  public AddAnnotationSet(SubsetAnalyzer sa, ImageIcon icon) {
    super("From an annotation set", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Generate a new module consisting of all the interactions with a selected annotation");
  }

  /**
   * Called when the button is pressed, opens the annotation set
   * selection on a separate thread
   */
  public void actionPerformed(ActionEvent e) {
    // Stops here, on the GUI thread, when no annotation database is loaded, so no thread starts
    // and no progress dialog opens.
    if (_applic.getAnnotationDBs().size() == 0) {
      JOptionPane.showMessageDialog(_applic.getMainWindow(),
                                    "No annotation database is available");
      return;
    }
    Thread thread = new MyOperation();
    thread.start();

    // The thread is started first and hides this dialog itself once the selection dialog has been
    // built.
    _applic.getMainWindow().showProgressDialog
    ("Building dialog...",
     _applic.getActiveModuleSet().getProgressManager());
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Let the user select annotation sets and add a module for each
     */
    public void run() {
      // load all annotations
      AnnotationSetSelectionDialog assd =
        new AnnotationSetSelectionDialog(_applic.getMainWindow(),
                                         _applic.getAnnotationDBs(),
                                         _applic.getActiveBGSet());

      // Hidden before the selection dialog opens so the progress dialog does not stay up while the
      // user picks sets.
      _applic.getMainWindow().hideProgressDialog();

      assd.setVisible(true);

      AbstractList<AnnotationSet> selected = assd.getSelectedSets();
      // Null means nothing was selected, and no module is added.
      if (selected == null) {
        return;
      }

      boolean addToNetwork = false;
      int res = JOptionPane.showConfirmDialog(_applic.getMainWindow(),
                                              "Add nodes that are currently not in the network?");
      // Any other answer, including Cancel or closing the dialog, uses only nodes already in the
      // interaction map.
      if (res == JOptionPane.YES_OPTION) {
        addToNetwork = true;
      }

      InteractionMap im = _applic.getInteractionMap();

      for (AnnotationSet as : selected) {
        Set<Interactor> nodes = null;
        if (addToNetwork) {
          nodes = im.getOrAddInteractors(as.getGenes());
        } else {
          nodes = im.getInteractors(as.getGenes());
        }
        // Adds one module per selected set, named after the set's title.
        Module newIS = new Module(as.getTitle(), im, nodes);
        newIS.setAnnotationDBs(_applic.getAnnotationDBs(),
                               _applic.getActiveBGSet(),
                               null);
        _applic.getActiveModuleSet().addModule(newIS);
      }
    }

  }
}
