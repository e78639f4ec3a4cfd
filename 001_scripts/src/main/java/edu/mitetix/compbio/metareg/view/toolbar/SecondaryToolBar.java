package edu.mitetix.compbio.metareg.view.toolbar;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.ActionsHandler;
import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.FlowLayout;

import javax.swing.JToolBar;

/**
 * Holds the conditions and results toolbars side by side, with no gaps. It cannot be dragged off.
 */
@SuppressWarnings("serial")
public class SecondaryToolBar extends JToolBar {
	private Application _applic;
	private Model _model = null;

	private ConditionsToolBar _ctp = null;	
	private ResultsToolBar _rtp = null; 
	
	private ActionsHandler _ah = null;
	
	public SecondaryToolBar(Application applic, ActionsHandler ah) {
		this._ah = ah;
		this._applic = applic;		
		setFloatable(false);
		
		initComponents();
	}
	

	/**
	 * Initializes the components of the ToolBar
	 */
	private void initComponents() {
		
		// Create a flow layout
		/////////////////////////
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
						
		// Create the Conditions ToolBar
		// and add it to this ToolBar
		/////////////////////////////////
		_ctp = new ConditionsToolBar(_applic, _ah);		
		add(_ctp);
		
		// Create the Results ToolBar
		// and add it to this ToolBar
		/////////////////////////////////////////////////
		_rtp = new ResultsToolBar(_applic);
		add(_rtp);

	}

	/**
	 * Adjust all Secondary ToolBar's components to a new ModelFrame selection
	 * 
	 * @param modelFrame
	 *            New ModelFrame selection
	 */
	public void adjustToModelFrame(ModelFrame modelFrame) {
		// Both children must be told, since each keeps its own model reference for its listeners.
		_ctp.adjustToModelFrame(modelFrame);		
		_rtp.adjustToModelFrame(modelFrame);
	}
}
