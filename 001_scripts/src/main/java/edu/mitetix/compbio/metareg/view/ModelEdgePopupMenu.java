/*
 * Popup menu for a graph edge with one check item that shows and toggles whether the edge is
 * highlighted. adjustForEdge must be called before the menu is shown. It records the edge and
 * reads the edge's highlight state from the model frame the view manager reports as selected.
 * Choosing the item writes the new state back to that same selected frame.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.gui.graph.EdgePopupMenu;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

class ModelEdgePopupMenu extends EdgePopupMenu {    
    private Application            _applic;
    private ModelID _id=null;
    /**
     * Edge the menu was last adjusted for. It is null until adjustForEdge runs, and the action
     * handler passes it on as it is.
     */
    private Edge _edge=null;
    private EdgePopupMenuListener pml = new EdgePopupMenuListener();
    private JCheckBoxMenuItem mHighLight;
    
    public ModelEdgePopupMenu(Application a) {
        _applic=a;
        initComponents();
    }

    /**
     * Creates the menu items and adds them to this menu.
     */
    private void initComponents()
    {
    		mHighLight = new JCheckBoxMenuItem("Highlight", false);
    		mHighLight.addActionListener(pml);
    		add(mHighLight);
        
    }
    
    public void adjustForEdge(Edge e) {
    		_edge=e;
    		mHighLight.setSelected(_applic.getViewManager().getSelectedModelFrame().isEdgeHighlighed(_edge));      

    		adjustInfoPagesMenu();
    		adjustReferencesMenu();
    }
    
    private void adjustInfoPagesMenu() {
    }
    
    private void adjustReferencesMenu() {
    }
    
    private class EdgePopupMenuListener implements ItemListener, ActionListener {
    		
    		public void actionPerformed(ActionEvent e) {
    			Object source = e.getSource();
    			if (source == mHighLight) {
    				_applic.getViewManager().getSelectedModelFrame().setEdgeHighlighted(_edge, mHighLight.isSelected());
    			}    					 
    		}

    		public void itemStateChanged(ItemEvent e) {
    		}
    }

}
