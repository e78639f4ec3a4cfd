/*
 * Engine section of the prediction dialog: radio buttons choose the inference method and write its
 * name into the model's PredictionConfig, and a properties area shows the matching parameter
 * panel. Switching method first pushes the outgoing panel's edits into its parameter object, then
 * puts in a Gibbs, MI or LBP panel bound to the config's own parameter object; EXACT gets no
 * panel. The dialog calls applySettings to push the shown panel's edits into the config before
 * execution.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class PredictionConfigPanel extends JPanel
{
    private Model _model;
    private Application _applic;
    private JPanel       _pnlMode;
    private JPanel       _pnlProperties;
    private JRadioButton _radioGibbs;
    private JRadioButton _radioModes;    
    private JRadioButton _radioLBP; 
    private JRadioButton _radioExact; 
    private ButtonGroup  _btnRadioGroup;
    /**
     * Panels currently shown in _pnlProperties; applySettings walks this list, so the two must
     * stay in step.
     */
    private Vector<ParametersPanel> _paramPanels;
    private PredictionConfigDialog _parent;
        
    public PredictionConfigPanel(Application applic, PredictionConfigDialog parent,Model model)
    {
    	_paramPanels=new Vector<ParametersPanel>();
    	_parent=null;
    	_model=model;
    	_applic=applic;
    	_parent=parent;
    	initComponents();	    	
    }

	public boolean isDisplayable()
	{
		return true;
	}
 	
    private void initComponents()
    {    	   
        _pnlMode=new JPanel();
        PredictionConfig config=_model.getPredictionConfig();
        setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
        setBorder(new EtchedBorder());

        //Mode
        _radioLBP=new JRadioButton("LBP (recommended)");
        _radioLBP.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {				
				_model.getMaxLogicInDegree();
 				// setMethod also sends parametersChanged to the config's listeners.
 				_model.getPredictionConfig().setMethod("LBP");
 				adjustForMode("LBP");
			}
		});        		
        _radioGibbs=new JRadioButton("Gibbs",true);
        _radioGibbs.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				_model.getPredictionConfig().setMethod("GIBBS");
 				adjustForMode("GIBBS");
 				
			}
		});        		
        _radioModes=new JRadioButton("Modes(MI)");        
        _radioModes.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				_model.getPredictionConfig().setMethod("MI");
 				adjustForMode("MI");
 			
			}
		});        		
        _radioExact=new JRadioButton("Exact");
        _radioExact.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				_model.getPredictionConfig().setMethod("EXACT");
 				adjustForMode("EXACT");
 			}
		});        
        // The LBP and MI buttons are grouped, so selecting one deselects the other.
        _btnRadioGroup=new ButtonGroup();
        _btnRadioGroup.add(_radioLBP);
        _btnRadioGroup.add(_radioModes);
        
     		    // Preselects the button that matches the method stored in the config, so reopening
     		    // the dialog shows the last choice.
     		    _radioLBP.setSelected(config.getMethod()=="LBP");
    	        _radioGibbs.setSelected(config.getMethod()=="GIBBS");
    	        _radioModes.setSelected(config.getMethod()=="MI");
    	        _radioExact.setSelected(config.getMethod()=="EXACT");
        
        _pnlMode.add(_radioLBP);
        _pnlMode.add(_radioModes);
        _pnlMode.setBorder(MetaRegBorderFactory.createTitledBorder("Prediction method"));
        add(_pnlMode);
        _pnlMode.setMaximumSize(new Dimension(350,50));
        _pnlMode.setBorder(BorderFactory.createEtchedBorder());
                        	
        //Properties
        _pnlProperties=new JPanel();
	    // Needs _pnlProperties and _parent already set, because adjustForMode fills the first and
	    // packs the second; _paramPanels is still empty here, so there is nothing to push.
	    adjustForMode(_model.getPredictionConfig().getMethod());
	    add(_pnlProperties,BorderLayout.WEST);	    	
    } 
    
    /**
     * Settings are applied before clearing, or edits in the outgoing panel would be lost. A mode
     * with no branch, such as EXACT, leaves the area empty, and packing the parent resizes the
     * dialog to fit.
     */
    private void adjustForMode(String mode)
    {
    	//Delete existing panels
	    applySettings();    	
	    _paramPanels.clear();
	    _pnlProperties.removeAll();
	    if (mode=="GIBBS")
	    {
	    	 GibbsParametersPanel pnl1=new GibbsParametersPanel(_model.getPredictionConfig().getGibbsParameters());
	    	 _pnlProperties.add(pnl1);
	    	  _paramPanels.add(pnl1);	    	  
	     }
	     else if (mode=="MI")
	     {
 	    	 MIParametersPanel pnl1=new MIParametersPanel(_model.getPredictionConfig().getMiParameters());	    			 	    		
	    	 _pnlProperties.add(pnl1);	
	    	  _paramPanels.add(pnl1);	    	  
	     }
	     else if (mode=="LBP")
	     {
 	    	 LBPParametersPanel pnl1=new LBPParametersPanel(_model.getPredictionConfig().getLBPParameters());	    			 	    		
	    	 _pnlProperties.add(pnl1);	
	    	  _paramPanels.add(pnl1);		    	  
	     }
	    _parent.pack();
	    updateUI();
    }
    
    
    /**
     * With EXACT selected the list is empty, so nothing is applied.
     */
    public void applySettings()
    {
    	Iterator i=_paramPanels.iterator();
    	while (i.hasNext())
    	{
    		ParametersPanel pnl=(ParametersPanel)i.next();
        	pnl.applySettings();    		
    	}
    }
 }
