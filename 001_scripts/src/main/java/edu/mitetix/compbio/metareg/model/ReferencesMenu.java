/*
 * Builds a Swing menu titled References with one item per reference of a Variable, labelled with
 * first author and year joined by a comma. Choosing an item opens the matching PubMed abstract in
 * a browser. Each item gets its own listener that holds its reference.
 */
package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.pubmed.PubmedReference;
import edu.mitetix.compbio.species.NodeWebInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ReferencesMenu extends JMenu
{
    //
    // Constructors
    //
    public ReferencesMenu(Variable var)
    {
        super("References");
        _var = var;
        initComponents();
    }
    
    private void initComponents()
	{
        // Clearing first lets the menu be rebuilt without duplicating items.
        removeAll();

		for(Iterator i=_var.getReferences().iterator(); i.hasNext(); )
		{
		    // Every reference is cast to PubmedReference, so a Variable holding another Reference
		    // type throws ClassCastException here.
		    PubmedReference ref = (PubmedReference)i.next();
		    String name = ref.getFirstAuthor() + "," + ref.getYear();
		    JMenuItem mItem = new JMenuItem(name);
		    mItem.addActionListener(new ReferencesPopupMenuListener(ref));
		    add(mItem);
		}
	}
    
    //
    // Data members
    //
    private Variable _var;

	private class ReferencesPopupMenuListener implements ItemListener, ActionListener
	{
		private PubmedReference _ref = null;
		
		public ReferencesPopupMenuListener(PubmedReference ref)
		{
			_ref = ref; 
		}

		public void itemStateChanged(ItemEvent e)
		{
		}

		public void actionPerformed(ActionEvent e) 
		{
			// The reference's accession info is appended as the record id in the PubMed query.
			NodeWebInfo.openBrowser("http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&list_uids="+ _ref.getAccessionInfo().toString());
		}
	};    
}
