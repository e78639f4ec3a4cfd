package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.Logic;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** A wizard for creating update logics.
    The wizard provides operations over the current set of variables,
    such as Max, Min, Sum, Table,...,
    through a defined set of panels, such as the LogicEditorRegulators panel.
    
    @see LogicEditorRegulators
*/
public class LogicEditorWizard extends JDialog {

    /** ( 1st Panel ) The regulators panel.
     */
    private LogicEditorRegulators _pnlRegulators = null;
    
    /** The wizard panel.
     */
    private JPanel _wizard = new JPanel();
    
    /** Apply a dialog.
     */
    private JButton _btnApply = new JButton( new ImageIcon(getClass().getResource("/images/Check.png")) );
    
    /** Cancel a dialog.
     */
    private JButton _btnClose = new JButton( new ImageIcon(getClass().getResource("/images/Delete.png")) );
    
    /** Bottom-wizard panel to set the apply and cancel button.
     */
    private Box _pnlButtons = new Box(BoxLayout.LINE_AXIS);
    
    /** The calling application.
     */
    private Application _applic = null;
    /** The par-environment model.
     */
    private Model _model = null;
    
    /** Determines if pressed Apply or Cancel.
     */
    private boolean _finished = false;
    
    /** The current edited variable
     */
    private Variable _var = null;
    
    /** Creates a new instance of the class. */
    public LogicEditorWizard( Application applic, Model model, Variable var ) {
        // Modal and owned by the main window. setVisible(true) blocks the caller until Apply or
        // Close disposes the dialog, and getScript can be read after that.
        super( applic.getViewManager().getMainWindow(), "Logic Editor Wizard", true );
	_applic = applic;
	_model = model;
	_var = var;
	
	initComponents();
	// Sizes the dialog from its panels' preferred sizes before it is positioned.
	pack();
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Puts the top-left corner at a third of each screen dimension, e.g. (640, 360) on a 1920x1080
	// screen.
	setLocation(screenSize.width/3,screenSize.height/3);
    }
    
    /** Initializes the components of the class. */
    private void initComponents() {
	getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));
	
	// create the wizard panels	
	_pnlRegulators = new LogicEditorRegulators( _applic, _model, _var);
	
	_wizard.add("Regulators", _pnlRegulators);
	
	getContentPane().add(_wizard);
		
	// create the buttons box
	_pnlButtons.add(_btnApply);
	_btnApply.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    // With no tree node selected, the dialog stays open and the panel shows an error.
		    if(_pnlRegulators.readyForApply()){
			_finished = true;
			dispose();
		    }
		}
	    });
	_pnlButtons.add(Box.createHorizontalStrut(10));
	_pnlButtons.add(_btnClose);
	_btnClose.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    _finished = false;
		    dispose();
		}
	    });
	_pnlButtons.setAlignmentX( JComponent.CENTER_ALIGNMENT );
	getContentPane().add( _pnlButtons );
    }
    
    /** Gets the produced script.
     */
    public String getScript() {
	// Null before initComponents has run or when the dialog was not closed with Apply.
	// Otherwise, null means no tree node is selected.
	if ( _pnlRegulators == null || !_finished ) return null;
	return _pnlRegulators.getScript();
    }
    
    /** Sets the current parameters logic to be the given logic.
     */
    public void setLogic(Logic log) {
	// Adds the given logic's tree under the panel's root; nodes already there stay.
	_pnlRegulators.setLogic(log);
	
    }

}
