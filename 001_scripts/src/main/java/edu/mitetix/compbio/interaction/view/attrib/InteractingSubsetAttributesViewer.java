/*
 * Shows, in a dialog, the attribute values of the currently followed module's nodes as a matrix,
 * with one row per node and one column per attribute set of the application's attribute manager.
 * adjustToInteractingSubset switches which module is followed and moves the SubsetListener
 * registration to it. Showing the dialog, or a change to the module's nodes, calls updatePanel,
 * which fills the matrix on a background thread while the main window shows a progress dialog. The
 * finished matrix is then handed to the viewer on the event thread. A right click on the viewer
 * opens a menu of the module's node property names.
 */
package edu.mitetix.compbio.interaction.view.attrib;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionsFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This is a SimpleExpViewer for the attributes of the selected subset. It gets the same layout of the 
 * IPFrame Panel, but lacks the expression data. 
 *
 */
public class InteractingSubsetAttributesViewer extends JDialog implements SubsetListener
{
	SimpleMatrixDataViewer _smdv = null;
	AttribsManager _attribManager = null;
	/**
	 * The module being shown; it stays null until the first adjust call with a module.
	 */
	Module _is = null;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	SubsetAnalyzer _applic = null;
	
	String _filterProp = null;	
	/**
	 * Rebuilt for each new module, because its items list that module's property names.
	 */
	PropertySelectionPopupMenu _propMenu = null;
	
	public InteractingSubsetAttributesViewer(Frame owner, SubsetAnalyzer applic)
	{
		super(owner, "Data Viewer");
		
		_applic = applic;
		
		_attribManager = _applic.getAttribsManager();
		
		_smdv = new SimpleMatrixDataViewer(owner);
		_smdv.addMouseListener(new MyMouseListener());
		
		_smdv.hideToolbarItem( SimpleMatrixDataViewer.ToolBarItem.EXT_VALS_TOOL );		
		getContentPane().add(_smdv, BorderLayout.CENTER);
	
		setSize(700, 400);
	}
	
	public void adjustToInteractingSubset(Module module)
	{
		// Returning when the module is already shown avoids registering this listener twice and
		// rebuilding the panel for nothing.
		if (module == null || module == _is)
		    return;
		
        setTitle("Attributes Viewer for " + module.getTitle());
      	        
        // Stop listening to the previously shown subset
        if (_is != null)
            _is.removeSubsetListener( this );
        
        _is = module;
        
        // The panel is refreshed only while the dialog is visible; a hidden dialog is filled
        // later, when setVisible(true) is called.
        if (_is != null && super.isVisible())
            updatePanel();
        
		_is.addSubsetListener(this);
			
		validate();
		repaint();
			
		_propMenu = new PropertySelectionPopupMenu();
		
		// Switching modules resets the property filter to the whole module.
		_filterProp = null;
	}

	void updatePanel()
    {
        // Nothing runs without a module or an attribute manager; the progress dialog is shown
        // after the thread starts and is hidden by that thread when it ends.
        if (_is == null)
            return;
        
        if (_attribManager != null)
        {
            Thread thread = new PanelUpdateThread();
            thread.start();
            
            _applic.getMainWindow().showProgressDialog( "Updating attributes..." );
        }   
    }
	
	
	public boolean hasDataToShow()
	{
		// True only when an attribute manager exists and holds at least one set.
		if (_attribManager != null && _attribManager.size() > 0)
			return true;
		
		return false;
	}

	public void adjustToInteractionPerspectiveFrame(
			InteractionsFrame frame) {
	
		
		if (frame != null)
			adjustToInteractingSubset(frame.getModule());
		
	}
	
	public void setVisible(boolean b)
	{
		// Making the dialog visible triggers a refresh, and every call, whether showing or hiding,
		// moves the dialog to (20, 30).
		super.setVisible(b);

		if (b)			
		    updatePanel();
					
		Toolkit tk = Toolkit.getDefaultToolkit ();
	    Dimension screenSize =	tk.getScreenSize ();

		
		setLocation(20, 30);
	}

	/**
	 * ********************************************************************* * 
	 * Events handling
	 * **********************************************************************
	 */
	public void subsetSelected(SubsetEvent se) {
		// Follows the newly selected module; the cast expects the event to carry a Module.
		adjustToInteractingSubset((Module)se.getSubset());
	}
	public void subsetAdded(SubsetEvent se) {
		
	}
	public void subsetRemoved(SubsetEvent se) {
		
	}
	public void interactorSelected(SubsetEvent se) {
		
	}
	public void interactionSelected(SubsetEvent se) {
		
		
	}
	public void functionSelected(SubsetEvent se) {
		
		
	}
	public void functionsUpdated(SubsetEvent se) {
		
		
	}
	public void tfSelected(SubsetEvent se) {
		
		
	}
	public void tfsUpdated(SubsetEvent se) {
		
		
	}
	/**
	 * Pathway and domain selection only repaint; they do not rebuild the matrix.
	 */
	public void pathwaySelected(SubsetEvent se) {
		
		repaint();
		
	}

	public void domainSelected(SubsetEvent se) {
		repaint();
	}
	
	public void interactionSourceSelected(SubsetEvent se) {
		
	}

	/**
	 * Any change to the module's node list rebuilds the whole matrix.
	 */
	public void interactorAdded(SubsetEvent se) {
		updatePanel();
	}
	public void interactorRemoved(SubsetEvent se) {
		updatePanel();
	}

	public void interactorsUpdated(SubsetEvent se) {
		updatePanel();
	}

	public void interactionAdded(SubsetEvent se) {
		
		
	}
	public void interactionRemoved(SubsetEvent se) {
		
		
	}
	public void interactionsUpdated(SubsetEvent se) {
		
	}
	
	/**
	 * Runs off the event thread, so building the matrix does not block the interface.
	 */
	private class PanelUpdateThread extends Thread
	{
		public void run()
		{
		    ExtendedDataMatrix matToView = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		    
	        for (Interactor n: _is.getNodes())
	        {  
	        	
	        	// Each profile has one slot per attribute set, in getAllSetNames order, and a node
	        	// missing from a set keeps NaN there; e.g. with sets A and B, a node found only in
	        	// B gives the row [NaN, b]. The column titles come from getSetNamesArray.
	        	float [] prof = new float[_attribManager.size()];
	        	
	        	int k=0;
	        	
	        	for (String setName : _attribManager.getAllSetNames() )
	        	{
	        		AttribSet attribSet = _attribManager.getAttribSet( setName );
	        		prof[k] = Float.NaN;
	        		if (attribSet.contains( n.getIdentifier() ))
	        			prof[k] = attribSet.getAttrib( n.getIdentifier() );
	        		k++;
	        	}
	        	
	        	matToView.addRow( n.getIdentifier(), n.getSymbol(), prof);
                	       	    
	        }
                    

            matToView.setConditionTitles( _attribManager.getSetNamesArray() );  
            
		    // The viewer is cleared and refilled in one step on the event thread, so overlapping
		    // updates leave one matrix in it.
		    SwingUtilities.invokeLater(new Runnable() {
		        public void run() {
		            _smdv.clear();
		            _smdv.addMatrix(matToView, SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex());
		        }
		    });
             		        
		    // Called as soon as the refill is scheduled, not after it has run.
		    _applic.getMainWindow().hideProgressDialog();
		}
	}

    /**
     * This is the popup menu that enables the selection of a node property to filter the displayed nodes by
     *
     */
    class PropertySelectionPopupMenu extends JPopupMenu 
    {
        /**
         * Built from _is, so a module must already be set; the "All subset" item clears the
         * filter, each property item sets it, and both then refresh the panel.
         */
        public PropertySelectionPopupMenu()
        {
            // The property options
            add( new JMenuItem(new AbstractAction("All subset") {
                
                public void actionPerformed(ActionEvent arg0) 
                {               
                    _filterProp  = null;
                    updatePanel();
                }}) );
            
            addSeparator();
            
            for (final String prop : _is.getNodePropertyNames())
                add( new JMenuItem(new AbstractAction(prop) {
                    
                    public void actionPerformed(ActionEvent arg0) 
                    {               
                        _filterProp = prop;
                        updatePanel();
                    }}) );
        }
    }
    
    class MyMouseListener extends MouseAdapter
    {       
        public void mouseClicked(MouseEvent evt) 
        {
            super.mouseClicked(evt);
            
            // Only a right-button click (BUTTON3) opens the property menu, at the click position
            // within the viewer.
            if (evt.getButton() == MouseEvent.BUTTON3)
            {
                _propMenu.show(_smdv, evt.getX(), evt.getY());
            }
        }       
    }

}
