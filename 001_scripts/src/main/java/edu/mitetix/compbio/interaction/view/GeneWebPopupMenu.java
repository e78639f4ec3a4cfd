/*
 * Builds a popup menu with one item per web site that the species supports. Each item opens that
 * site's page for the gene most recently passed to adjustForGene. The constructor fills the
 * label-to-icon map before initComponents reads it. Every item shares the menu's species and its
 * current identifier.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.species.NodeWebInfo;
import edu.mitetix.compbio.species.Species;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class GeneWebPopupMenu extends JPopupMenu {
	private Species _species = null;
	private String _id = null;
	
	/**
	 * Keys must equal the site labels returned for the species; a label with no key maps to null,
	 * and its item then shows text only.
	 */
	private HashMap _site2icon = new HashMap();
	
	
	public GeneWebPopupMenu(Species species) {
		super();
		_species = species;
	
		
		_site2icon.put("GeneCards",new ImageIcon(getClass().getResource("/images/genecards16.png")));
		_site2icon.put("KEGG sce:",new ImageIcon(getClass().getResource("/images/kegg16.png")));
		_site2icon.put("KEGG hsa:",new ImageIcon(getClass().getResource("/images/kegg16.png")));
		_site2icon.put("CYGD",new ImageIcon(getClass().getResource("/images/cygd16.png")));
		_site2icon.put("NCBI Gene",new ImageIcon(getClass().getResource("/images/ncbi16.png")));
		_site2icon.put("SGD",new ImageIcon(getClass().getResource("/images/sgd16.png")));
		_site2icon.put("GermOnline",new ImageIcon(getClass().getResource("/images/germonline16.png")));
		_site2icon.put("GRID Yeast",new ImageIcon(getClass().getResource("/images/yeastgrid16.png")));
		
		
		initComponents();
	}

	private void initComponents() {
		Iterator i = NodeWebInfo.getSupportedWebSites(_species).iterator();
		while(i.hasNext()) {
			String website = (String)i.next();
			
			// Items appear in the iteration order of the supported-site collection returned for
			// the species.
			JMenuItem jmi = new JMenuItem(new OpenWebInfoAction(website,(ImageIcon)_site2icon.get(website)));
			add(jmi);
		}
	}
	
	/**
	 * @param id identifier of the gene the menu refers to
	 */
	public void adjustForGene(String id) {
		_id = id;
	}
	
	private class OpenWebInfoAction extends AbstractAction {
		private String _website = "";
		public OpenWebInfoAction(String website, ImageIcon icon) {
			super(website, icon);
			_website = website;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clicks made before any gene identifier has been set do nothing.
			if(_id==null) return;
			NodeWebInfo.showInfo(_species,_id,_website);
		}
	}
}
