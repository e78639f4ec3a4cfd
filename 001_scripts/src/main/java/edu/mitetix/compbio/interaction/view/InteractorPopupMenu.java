/*
 * Builds the node popup for an interaction network. In advanced mode it first offers listing,
 * expanding and removing expanded interactions of the node, then one web-lookup item per site the
 * species supports. adjustForNode records the clicked node and enables expand and remove according
 * to counts taken from the module. Every action later reads that stored node's Interactor user
 * data.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.gui.graph.NodePopupMenu;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.view.dialog.InteractionListDialog;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.species.NodeWebInfo;
import edu.mitetix.compbio.species.Species;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * Node popup menu specific for interactions networks
 */
public class InteractorPopupMenu extends NodePopupMenu {
	
	private Species _species = null;
	private Node _node = null;
	private Module _is = null;
	/**
	 * These are created in every mode so adjustForNode can always update their enabled state, even
	 * when they are not added to the menu.
	 */
	private JMenuItem _expand, _listEdges, _removeExpanded;
	
	/**
	 * Site labels without a key here map to null, giving an item with no icon.
	 */
	private HashMap<String,ImageIcon> _site2icon = new HashMap<String,ImageIcon>();
	
	public InteractorPopupMenu(Module is, Species species) {
		super();
		_species = species;
		
		_is = is;
		
		_site2icon.put("GeneCards",new ImageIcon(getClass().getResource("/images/genecards16.png")));
		_site2icon.put("KEGG sce:",new ImageIcon(getClass().getResource("/images/kegg16.png")));
		_site2icon.put("KEGG hsa:",new ImageIcon(getClass().getResource("/images/kegg16.png")));
		_site2icon.put("CYGD",new ImageIcon(getClass().getResource("/images/cygd16.png")));
		_site2icon.put("Entrez Gene",new ImageIcon(getClass().getResource("/images/ncbi16.png")));
		_site2icon.put("SGD",new ImageIcon(getClass().getResource("/images/sgd16.png")));
		_site2icon.put("GermOnline",new ImageIcon(getClass().getResource("/images/germonline16.png")));
		_site2icon.put("GRID Yeast",new ImageIcon(getClass().getResource("/images/yeastgrid16.png")));
		
		
		initComponents();
	}
	
	private void initComponents() {
		_expand = new JMenuItem(new ExpandInteractionsAction());
		_removeExpanded = new JMenuItem(new RemoveExpanddedInteractionsAction());
		_listEdges = new JMenuItem(new ListInteractionAction());
		
		// The separator divides the module actions from the web links that follow.
		if(MatisseMode.isAdvanced()) {
			add(_listEdges);
			add(_expand);
			add(_removeExpanded);
			addSeparator();
		}
		
		Iterator i = NodeWebInfo.getSupportedWebSites(_species).iterator();
		while(i.hasNext()) {
			String website = (String)i.next();
			
			JMenuItem jmi = new JMenuItem(new OpenWebInfoAction(website,_site2icon.get(website)));
			add(jmi);
		}
	}
	
	/**
	 * Shows a dialog listing the interactions of the selected node
	 */
	private class ListInteractionAction extends AbstractAction {
		public ListInteractionAction() {
			super("Show interaction List");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Requires adjustForNode to have been called first; the dialog has no owner and lists
			// the edges connecting the node's interactor.
			InteractionListDialog ild = new InteractionListDialog(null,((Interactor)_node.getUserData()).getConnectingEdges());
			ild.setVisible(true);
		}
	}
	
	/**
	 * Expands the interactions of the selected node into the module
	 */
	private class ExpandInteractionsAction extends AbstractAction {
		public ExpandInteractionsAction() {
			super("Expand Interactions");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Acts on the module passed to the constructor, using the interactor of the last node
			// given to adjustForNode.
			_is.expandInteractions((Interactor)_node.getUserData());
		}
	}
	
	/**
	 * Removes the interactions expanded from the selected node
	 */
	private class RemoveExpanddedInteractionsAction extends AbstractAction {
		public RemoveExpanddedInteractionsAction() {
			super("Remove Expanded");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			_is.removeExpandedInteractions((Interactor)_node.getUserData());
		}
	}
	
	public void adjustForNode(Node n) {
		_node = n;
		
		Interactor inter = (Interactor)n.getUserData();
		
		// Counts the node's interactions that lead outside the module's displayed nodes; for
		// example, 3 hidden partners enable Expand and 0 disables it.
		int count = _is.getInteractionMap().sizeUndisplayedInteractions(inter,_is.getNodes());
		_expand.setEnabled(count!=0);
		
		// Remove Expanded is enabled only while the module reports interactors expanded from this
		// node.
		count = _is.sizeExpandedInteractors(inter);
		_removeExpanded.setEnabled(count!=0);
		
	}
	
	private class OpenWebInfoAction extends AbstractAction {
		private String _website = "";
		public OpenWebInfoAction(String website, ImageIcon icon) {
			super(website, icon);
			_website = website;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if(_node==null) return;
			// The lookup uses the interactor's identifier, and nothing happens until a node has
			// been set.
			NodeWebInfo.showInfo(_species,((Interactor)_node.getUserData()).getIdentifier(),_website);
		}
	}
}
