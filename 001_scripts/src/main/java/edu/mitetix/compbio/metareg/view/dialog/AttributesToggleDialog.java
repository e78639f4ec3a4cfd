/*
 * A toggle dialog that shows the attribute editor for one condition at a time. Each call to
 * adjustToCondition rebuilds its content for the given condition, and a change of model frame
 * leaves that content as it is.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.ModelFrame;
import edu.mitetix.compbio.metareg.view.forms.ConditionAttribEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JScrollPane;

/**
 * Dialog for representing condition attributes    
 */
public class AttributesToggleDialog extends ToggleDialog { 
    private ConditionAttribEditor _cae = null;
    private JScrollPane           _jsp = null;
    
    public AttributesToggleDialog(Frame owner) {
        super(owner, "Condition Attributes Editor");              
        setSize(250, 250);
    }
    
    /**
     * Clears the content first, so at most one editor is shown; a null condition leaves the dialog
     * empty. The editor is built for this one condition and its model, and validate and repaint
     * lay out and redraw the changed content.
     */
    public void adjustToCondition(Condition cond) {
        getContentPane().removeAll();
        if (cond!=null) {
            Model _model = cond.getModel();
            _cae = new ConditionAttribEditor(_model,new Condition[]{cond});
            _cae.setSize(200, 200);            
            getContentPane().add(_cae,BorderLayout.NORTH);        
        }    
        validate();
        repaint();        
    }

    /**
     * The content follows only the current condition, so a change of model frame has no effect
     * here.
     */
    public void adjustToModelFrame(ModelFrame frame) {
        //do nothing
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
        //locate the dialog on the top right corner
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); 
        // Pins the dialog to the top-right of the screen, e.g. a 1920-wide screen and the 250-wide
        // dialog give x 1670, y 30.
        setLocation((int)screenSize.getWidth()-getWidth(),30);
    }
    
}
