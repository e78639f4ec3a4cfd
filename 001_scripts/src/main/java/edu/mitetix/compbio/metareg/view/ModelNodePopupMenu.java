/*
 * Builds the right-click menu for a model variable's graph node and carries out the chosen action
 * against the application and the model. The menu items are created once, in the constructor.
 * adjustForNode is called for each popup and rebuilds the menu around one node. When an item
 * fires, the shared inner listener reads that stored node and its Variable user data. Actions
 * include editing the variable in the main window's shared dialog, removing it from the model,
 * locking the node's location through the graph manager, and showing web information for its gene.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.gui.graph.NodePopupMenu;
import edu.mitetix.compbio.med.biology.Association;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ReferencesMenu;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.simulation.SimulationMenu;
import edu.mitetix.compbio.metareg.view.dialog.EditVariableDialog;
import edu.mitetix.compbio.species.NodeWebInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The popup menu for variables, aka nodes.
 */
class ModelNodePopupMenu extends NodePopupMenu{
  private Application _applic;
  private Model _model = null;
  private Node _node = null;
  /**
   * One listener instance handles every item and tells them apart by comparing the event source to
   * the item fields.
   */
  private NodePopupMenuListener pml = new NodePopupMenuListener();

  private JMenuItem mExpandRegulations;
  private JMenuItem mExpandAssociations;


  private JMenuItem mExpandToEdge;
  private JMenuItem mHide;
  private JMenuItem mEdit;
  private JMenuItem mInfo;
  private JMenuItem mPerturbed;

  private JCheckBoxMenuItem mLockLocation;
  private JMenuItem mRemove;

  public ModelNodePopupMenu(Application applic, Model model){
    super();
    _applic = applic;
    _model = model;
    initComponents();
  }

  /**
   * Items are built once and reused, so each gets its listener exactly once here, not on every
   * popup.
   */
  private void initComponents(){
    mEdit = new JMenuItem("Edit Variable...");
    mEdit.addActionListener(pml);

    mLockLocation = new JCheckBoxMenuItem("Lock Location", false);
    mLockLocation.addItemListener(pml);

    mRemove = new JMenuItem("Remove Node");
    mRemove.addActionListener(pml);

    mPerturbed = new JCheckBoxMenuItem("Perturbed", false);
    mPerturbed.addActionListener(pml);

    mInfo = new JMenuItem("Web Info");
    mInfo.addActionListener(pml);
  }

  /**
   * Must run before the menu is shown, because the listener relies on the _node stored here. The
   * node's user data is cast to Variable below, so a node carrying anything else throws
   * ClassCastException.
   */
  public void adjustForNode(Node n){
    /* Retrieve node and its status information. */
    _node = n;
    // Clears the items left from the previous node so the menu is rebuilt from scratch. The
    // Simulation and References submenus are new objects on each call.
    removeAll();
    Object userData = _node.getUserData();

    add(mEdit);
    addSeparator();

    // Lock Location can only be used while the layout manager is running for this model. Its check
    // state mirrors the node's current lock.
    mLockLocation.setEnabled(_applic.getLayoutManager().isRunning(
        _model.getID()));
    mLockLocation.setSelected(_node.getLocationLock());
    add(mLockLocation);
    addSeparator();

    add(mRemove);

    addSeparator();
    // Simulation section:
    add( new SimulationMenu( ( Variable )userData ) );
    // References section:
    addSeparator();
    // The References submenu stays in the menu but is greyed out when the variable has no
    // references.
    JMenu refMenu = new ReferencesMenu( ( Variable )userData );
    if( ((Variable)userData).getReferences().isEmpty() ){
      refMenu.setEnabled( false );
    }
    add( refMenu );

    addSeparator();
    add(mInfo);
  }

  private class NodePopupMenuListener implements ItemListener, ActionListener{

    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // The variable comes from whichever node adjustForNode stored last.
      Variable var = (Variable)(_node.getUserData());

      /* Menu item for expanding the regulation network */
      if (source == mExpandRegulations || source == mExpandAssociations){

      }

      else if (source == mExpandToEdge){
        boolean isAssociation = _node.getUserData() instanceof Association;

      }
      else if (source == mHide){
        _applic.getGraphManager().hideGraphComponent(_node, _model.getID());
      }

      else if (source == mEdit){
    	System.out.println("Editing...");
    	// The main window holds one edit dialog, which is refilled with this variable, set to
    	// non-maximized and refreshed before it is brought up.
    	EditVariableDialog ve = 
    		_applic.getViewManager().getMainWindow().getEditVariableDialog();
    	ve.adjustForVariable(var);
    	try {
			ve.setMaximum(false);
	    	ve.updateUI();
		} catch (PropertyVetoException exp) {
			exp.printStackTrace();
		}
    	_applic.getViewManager().getMainWindow().showEditVariableFrame();
      }
      else if (source == mRemove){
    	System.out.println("Remove...");
    	// removeVariable returns true when the removal touched a table logic. In that case the
    	// user is warned to revalidate the logics. Otherwise nothing is shown.
    	boolean res = _model.removeVariable(var);
    	if(res)
    	{
    		JOptionPane.showMessageDialog( _applic.getViewManager().getMainWindow(), 
    				"The removal affected a table logic. Please validate the logics");
    	}
      }
      else if (source == mInfo){
        // Web info is looked up by the model's species together with the variable's gene name.
        NodeWebInfo.showInfo(_model.getSpecies(), var.getGeneName());
      }
      else if (source == mPerturbed){
    	System.out.println("Setting perturbation...");
    	_model.getSimulationManager().setPerturbed(var, mPerturbed.isSelected());
      }
    }

    public void itemStateChanged(ItemEvent e) {
      Object source = e.getSource();
      if (source == mLockLocation){
        // Only the lock checkbox sends item events. SELECTED locks the node in this model and
        // DESELECTED unlocks it.
        boolean lockFlag = (e.getStateChange() == ItemEvent.SELECTED);
        _applic.getGraphManager().lockNodeLocation(_node, _model.getID(),
              lockFlag);
      }
    }
  }
}
