/*
 * Right-click menu for a single graph node. It offers expanding or removing that node's expanded
 * interactions in advanced mode, plus one entry per web site NodeWebInfo supports for the species,
 * which opens info for the node's identifier. Callers must call adjustForNode before showing it:
 * that sets _node, which every action reads, and enables the expansion items according to current
 * counts. Site icons are looked up by exact site name in _site2icon.
 */
package edu.mitetix.compbio.interaction.view.richgraph;

import edu.mitetix.compbio.gui.graph.NodePopupMenu;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.species.NodeWebInfo;
import edu.mitetix.compbio.species.Species;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class InteractionNodePopupMenu extends NodePopupMenu {
	private Species _species = null;
	private Node _node = null; // event source
	private Module _is = null; // interaction set
	private JMenuItem _expand;
	private JMenuItem _removeExpanded;
	/**
	 * Maps a site name to its menu icon; a site without an entry gets a null icon.
	 */
	private HashMap _site2icon = new HashMap();

	public InteractionNodePopupMenu(Module is, Species species) {
		_species = species;
		_is = is;
		_site2icon.put("GeneCards", new ImageIcon(this.getClass().getResource(
				"/images/genecards16.png")));
		_site2icon.put("KEGG sce:", new ImageIcon(this.getClass().getResource(
				"/images/kegg16.png")));
		_site2icon.put("KEGG hsa:", new ImageIcon(this.getClass().getResource(
				"/images/kegg16.png")));
		_site2icon.put("CYGD", new ImageIcon(this.getClass().getResource(
				"/images/cygd16.png")));
		_site2icon.put("Entrez Gene", new ImageIcon(this.getClass()
				.getResource("/images/ncbi16.png")));
		_site2icon.put("SGD", new ImageIcon(this.getClass().getResource(
				"/images/sgd16.png")));
		_site2icon.put("GermOnline", new ImageIcon(this.getClass()
				.getResource("/images/germonline16.png")));
		_site2icon.put("GRID Yeast", new ImageIcon(this.getClass()
				.getResource("/images/yeastgrid16.png")));

		initComponents();
	}

	private void initComponents() {
		_expand = new JMenuItem(new ExpandInteractionsAction());
		// Both items are created in every mode so adjustForNode can enable them even when they are
		// not added to the menu.
		_removeExpanded = new JMenuItem(new RemoveExpanddedInteractionsAction());
		if (MatisseMode.isAdvanced()) {
			add(_expand);
			add(_removeExpanded);
			addSeparator();
		}
		Iterator i = NodeWebInfo.getSupportedWebSites(_species).iterator();
		while (i.hasNext()) {
			String website = (String) i.next();
			JMenuItem jmi = new JMenuItem(new OpenWebInfoAction(website,
					(ImageIcon) _site2icon.get(website)));
			add(jmi);
		}
	}

	/**
	 * Expand is enabled only when the interaction map has interactions of this interactor not yet
	 * shown among the module's nodes. "Remove Expanded" is enabled only when this interactor has
	 * expanded interactors.
	 */
	public void adjustForNode(Node n) {
		_node = n;
		Interactor inter = (Interactor) n.getUserData();
		int count = _is.getInteractionMap().sizeUndisplayedInteractions(inter,
				_is.getNodes());
		_expand.setEnabled(count != 0);
		count = _is.sizeExpandedInteractors(inter);
		_removeExpanded.setEnabled(count != 0);
	}

	private class RemoveExpanddedInteractionsAction extends AbstractAction {
		public RemoveExpanddedInteractionsAction() {
			super("Remove Expanded");
		}

		public void actionPerformed(ActionEvent e) {
			// Relies on adjustForNode having set _node; the module removes only this interactor's
			// expanded interactions.
			_is.removeExpandedInteractions((Interactor) _node.getUserData());
		}
	}

	private class ExpandInteractionsAction extends AbstractAction {
		public ExpandInteractionsAction() {
			super("Expand Interactions");
		}

		public void actionPerformed(ActionEvent e) {
			_is.expandInteractions((Interactor) _node.getUserData());
		}
	}

	private class OpenWebInfoAction extends AbstractAction {
		private String _website = "";

		public OpenWebInfoAction(String website, ImageIcon icon) {
			super(website, icon);
			_website = website;
		}

		public void actionPerformed(ActionEvent e) {
			// Guards against a click before any node has been set by adjustForNode.
			if (_node == null) {
				return;
			}
			NodeWebInfo.showInfo(_species, ((Interactor) _node.getUserData())
					.getIdentifier(), _website);
		}
	}
}
