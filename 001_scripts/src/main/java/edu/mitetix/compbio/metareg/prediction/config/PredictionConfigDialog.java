/*
 * Modal dialog that stacks the engine panel, a subset-focus panel and a temporary-path panel in
 * one column above Execute and Close buttons. Execute copies each panel's settings into the
 * model's PredictionConfig and the application properties, and only when a path has been entered
 * does it start a PredictionExecuter and close. Closing by button or by the window frame also
 * applies the settings first, so choices made in the panels are kept even without running a
 * prediction.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.prediction.execution.PredictionExecuter;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Dialog which appears before MetaReg executes an inference task
 *
 */
public class PredictionConfigDialog extends JDialog {

	private Model _model;
	private Application _applic;
	private PredictionConfigPanel _pnlConfig;
	private PredictionGeneralPanel _pnlGeneral;
	private PredictionPathPanel    _pnlPath;
	private Box _pnlButtons;

	/**
	 * pack runs after initComponents so the window is sized to the panels it has just added.
	 */
	public PredictionConfigDialog(Frame owner, Application applic,Model model) {
		super(owner,"Prediction Execution",true);
 		_model=model;
 		_applic=applic;
		
 		initComponents();
		pack();
 	}


	/**
	 * Reports displayable in every case, whatever the native window state.
	 */
	public boolean isDisplayable()
	{
		return true;
	}
	
	
    private void initComponents()
    {
    	// Closing through the window frame goes through closeDialog, so settings are applied just
    	// as with the Close button.
    	addWindowListener(new WindowAdapter() {
    			@Override
    			public void windowClosing(WindowEvent e) {
    				closeDialog();
    			}
    		});

    	 	    	
    	_pnlConfig=new PredictionConfigPanel(_applic,this,_model);    	    	
 		_pnlGeneral=new PredictionGeneralPanel(_applic.getViewManager().getMainWindow(), _model);
 		_pnlGeneral.setBorder(MetaRegBorderFactory.createTitledBorder("Subset Focus"));
 		_pnlButtons=new Box(BoxLayout.LINE_AXIS);
 		// Lets the anonymous listener reach the dialog's application field.
 		final PredictionConfigDialog o=this;
 		JButton _btnExecute=new JButton(new ImageIcon(this.getClass().getResource("/images/Check.png")));
 		_btnExecute.addActionListener(new ActionListener() {		
			
			public void actionPerformed(ActionEvent e) {
				boolean res=applySettings();
				
				// A blank path has already shown an error, so the dialog stays open and nothing
				// runs.
				if (!res) return;
				// The prediction starts before the dialog closes; closeDialog then applies the
				// settings a second time.
				PredictionExecuter ie=new PredictionExecuter(o._applic,_model);				
				ie.executePrediction();
				closeDialog();
			}
		});
 		
 		JButton _btnClose=new JButton(new ImageIcon(this.getClass().getResource("/images/Delete.png")));
 		_btnClose.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent arg0) {
				closeDialog();				
			}
		});
 		
 		_btnExecute.setAlignmentX(0.5f);
 		_btnExecute.setMaximumSize(new Dimension(80,30));
 		 		
 		 _btnClose.setAlignmentX(0.5f);
 		_btnClose.setMaximumSize(new Dimension(80,30));

 		_pnlButtons.add(_btnExecute);
 		_pnlButtons.add(Box.createHorizontalStrut(10));
 		_pnlButtons.add(_btnClose);
 		_pnlButtons.setAlignmentX(0.5f);
 		
 		_pnlButtons.setMinimumSize(new Dimension(500,50));
    	    	
    	
    	_pnlConfig.setBorder(MetaRegBorderFactory.createTitledBorder("Engine"));    	

    	_pnlPath=new PredictionPathPanel(_applic);
    	getContentPane().setLayout(new GridBagLayout());    	    	    	
    	GridBagConstraints c=new GridBagConstraints();
    	c.gridx=0;
    	c.fill=GridBagConstraints.BOTH;
    	
        // The panels sit at rows 0 to 2 of a single column and stretch both ways; the subset panel
        // gets 50 pixels of extra internal height.
        c.gridy=0;
     	getContentPane().add(_pnlConfig,c);
   	 	c.gridy=1;
       	c.ipady=50;
   	 	getContentPane().add(_pnlGeneral,c);
       	c.gridy=2;
    	c.ipady=0;
   	 	getContentPane().add(_pnlPath,c);

       	// The button row keeps its own size instead of stretching.
       	c.fill=GridBagConstraints.NONE;
 		c.gridy=3;
       	getContentPane().add(_pnlButtons,c);
 		
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();
        setLocation((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);    	
    }


       
	/**
	 * Returns false and changes nothing when the path is blank after trimming. Otherwise it
	 * applies the engine and subset panels, then stores the untrimmed path in the config and in
	 * the MetaReg.InferencePath property.
	 */
	private boolean applySettings()
	{
	    	
	    	if (_pnlPath.getSelectedPath().trim().equals(""))
	    	{
	    		_applic.getViewManager().showErrorMessageDialog("Prediction execution", "Please specify a temporary file path!");
	    		return false;	    		
	    	}
 	    	
	    	_pnlConfig.applySettings();
	    	_pnlGeneral.applySettings();
	    	_model.getPredictionConfig().setPath(_pnlPath.getSelectedPath());
	    	_applic.setProperty("MetaReg.InferencePath", _pnlPath.getSelectedPath());	    	
  		
	    	return true;
	}

	private void closeDialog()
	{
		// The result is ignored, so with a blank path the error is shown and the dialog still
		// closes.
		applySettings();
    	dispose();
	}
	
}
