/*
 * Right-click menu for a model canvas that offers one item, "Add Variable...". The caller records
 * the clicked location with adjustForPoint before the menu is used. Choosing the item creates an
 * empty variable in the model of the selected frame. It then loads that variable and the recorded
 * point into the main window's shared variable editor and shows the editor.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.view.dialog.EditVariableDialog;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ModelCanvasPopupMenu extends JPopupMenu{

        
    private Application _applic;
    private ModelID _id = null;
    /**
     * Stays null until adjustForPoint is called, and null is what gets passed as the insertion
     * point if the item is chosen before that call.
     */
    private Point _p= null;
    
    private CanvasPopupMenuListener pml = new CanvasPopupMenuListener();
        
    private JMenuItem mAdd;
        
    /** Creates a new instance of ModelCanvasPopupMenu */
    public ModelCanvasPopupMenu( Application applic ){
        _applic = applic;

        initComponents();
    }
    
    private void initComponents(){
        mAdd = new JMenuItem( "Add Variable...", new ImageIcon( "images/NewVar.gif" ) );
        mAdd.addActionListener( pml );
        add( mAdd );       
    }
    
    public void adjustForPoint( Point p ){
        _p = p;
    }
    
    private class CanvasPopupMenuListener implements ItemListener , ActionListener{
        
        public void actionPerformed( ActionEvent e ){
            Object source = e.getSource();
            if ( source == mAdd ){
                ModelFrame _frame = _applic.getViewManager().getSelectedModelFrame();
                
                ModelID model_id = _frame.getID();
                Model _model = _applic.getGraphManager().getModel(model_id);
                // The variable is created in the model before any editing, so the editor works on
                // a variable that already belongs to that model.
                Variable var = _model.createEmptyVariable();
                
                EditVariableDialog var_edit = 
                _applic.getViewManager().getMainWindow().getEditVariableDialog();
                var_edit.adjustForVariable(var);
                // The recorded click location becomes the insertion point for the new variable.
                var_edit.getVariablePropertiesEditor().setInsertionPoint( ModelCanvasPopupMenu.this._p);
                
                try{
                  // Restores the editor to normal size in case it was left maximized. A veto of
                  // that change is printed and the editor is shown anyway.
                  var_edit.setMaximum(false);
                  var_edit.updateUI();                     
                 }
                catch( PropertyVetoException exp){exp.printStackTrace();}
                
                // Removes the editor from the desktop pane, adds it back, makes it visible and
                // activates it.
                _applic.getViewManager().getMainWindow().showEditVariableFrame();
            }
        };
            
        public void itemStateChanged( ItemEvent e ) {
        };
    }
}
