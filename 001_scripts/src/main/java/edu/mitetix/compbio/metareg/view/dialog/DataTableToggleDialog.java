/*
 * A toggle dialog that shows the data table of the current model's conditions through one
 * ConditionDataViewer. adjustToModelFrame stores the frame's model, registers the viewer as a
 * listener on that model's conditions manager and loads its condition list. The viewer then works
 * on the model stored in _model. The two update methods push a condition selection or an active
 * variable back to the model and its frame. Hiding the dialog clears the model's active variable
 * and refreshes the selected frame.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.ModelFrame;
import edu.mitetix.compbio.metareg.view.forms.ConditionDataViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.AbstractList;

import javax.swing.JScrollPane;

/**
 * Dialog for representing data table for probesets in model
 * conditions and for present relations between experimental and
 * biological nodes expressed by the individual probesets
 */
public class DataTableToggleDialog extends ToggleDialog {    
    /**
     * Built in the field initializer with this dialog as its owner, so it exists before the
     * constructor adds it to the content pane.
     */
    private ConditionDataViewer _cdv      = new ConditionDataViewer(this);
    private JScrollPane         _scrlPane = null;
    /**
     * Model of the last adjusted frame, or null; the update methods dereference it, so they need a
     * prior adjustToModelFrame with a non-null frame.
     */
    private Model               _model    = null;
    private Application         _applic   = null;
    
    public DataTableToggleDialog(Application applic, Frame owner) {
        super(owner, "Data Table Viewer");        
        _applic = applic;
        getContentPane().add(_cdv,BorderLayout.CENTER);        
        addComponentListener(new MyComponentListener());
        setSize(700, 600);
    }

    /**
     * A null list skips the viewer update but still lays out and redraws the dialog.
     */
    public void adjustToConditionsList(AbstractList<Condition> conds) {
        if (conds!=null) {            
            _cdv.adjustToConditionsList(conds, _model);
        }        
        validate();
        repaint();
    }
    
    public void adjustToModelFrame(ModelFrame frame) {
        if (frame!=null) {            
            _model = frame.getModel();
            _model.getConditionsManager().addConditionsListener(_cdv);            
            // Loads the model's current conditions right away, so the table matches the frame
            // without waiting for a condition event.
            adjustToConditionsList(_model.getConditionsManager().getConditions());
        } else {
            _model = null;
        }        
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
        //locate the dialog on the top right corner
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); 
        setLocation((int)screenSize.getWidth()-getWidth(),30);
    }    

    /**
     * Makes the given condition the current one in the model's conditions manager.
     */
    public void updateConditionSelection(Condition cond) {
        _model.getConditionsManager().setCurrentCondition(cond);        
    }
    
    /**
     * Scrolls the model's frame, found through the view manager by model ID, so that the model's
     * active variable is visible.
     */
    public void updateActiveVariable() {
        _applic.getViewManager().getModelFrame(_model.getID()).scrollVisible(
            _model.getActiveVariable());
    }
    
    private class MyComponentListener implements ComponentListener {

        /**
         * Hiding the table drops the model's active variable and refreshes the selected frame, if
         * there is one, so it no longer shows that variable as active; with no model nothing
         * happens.
         */
        public void componentHidden(ComponentEvent e) {
            if (_model!=null) {                
                _model.clearActiveVariable();
                if (_applic.getViewManager().getSelectedModelFrame()!=null) {                
                    _applic.getViewManager().getSelectedModelFrame().updateUI();
                }
            }
        }
        
        public void componentMoved(ComponentEvent e) {
        
        }
        
        public void componentResized(ComponentEvent e) {
        
        }
        
        public void componentShown(ComponentEvent e) {        

        }     
    }
    
   
    
}
