package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.lists.DomainsList;
import edu.mitetix.compbio.interaction.view.lists.PromotersList;
import edu.mitetix.compbio.interaction.view.lists.StyleConstants;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * This panel holds the lists of sequence elements 
 */
public class ElementsPanel extends JTabbedPane
{
	//Supported lists:
	public final String TFS_LIST = "TFS_LIST";
	public final String DOMAINS_LIST = "DOMAINS_LIST";

	////////////////////
	//Data members:
	
	// Shows TFs
	private PromotersList _tfList;
	
	// Shows domains
	private DomainsList _domainList=null;
	
	private SubsetAnalyzer _applic; //reference to main application
	
	public ElementsPanel(SubsetAnalyzer applic)
	{
		super(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
		_applic = applic;
		
		// Create lists
		_tfList = new PromotersList();
		// Created even when the Pfam tab is not added, so adjustToSubset and listener forwarding
		// can always use it.
		_domainList=new DomainsList(_applic);
		
		// Add lists to Tabbed Panel
		super.setFont(super.getFont().deriveFont(8f));
		
		super.addTab("PRIMA", _tfList);
		// The Pfam tab exists only in advanced mode; otherwise PRIMA is the only tab.
		if (MatisseMode.isAdvanced())
			super.addTab("Pfam", _domainList);

		this.setBorder(MetaRegBorderFactory.createTitledBorder("Sequence elements"));
		
		StyleConstants.styleTabs(this);
		
		// Stays disabled until adjustToSubset is first called.
		this.setEnabled(false); //initially disabled
	}
	
	public void adjustToSubset(Module subset)
	{
		this.setEnabled(true);
		_tfList.adjustToSubset(subset);
		_domainList.adjustToSubset(subset);
	}
	
	/**
	 * Passes the subscription request for special property changed events to the correct lists
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		super.addPropertyChangeListener(listener);
		// The JTabbedPane constructor calls this method before the lists are assigned, hence the
		// null checks.
		if(_tfList != null)
			_tfList.addPropertyChangeListener(listener);
		
		if(_domainList!=null)
			_domainList.addPropertyChangeListener(listener);
	}
	
	public String getActiveList()
	{
		// Any tab other than PRIMA reports DOMAINS_LIST, even when no Pfam tab was added.
		if (super.getSelectedComponent() == _tfList) //TF list?
			return TFS_LIST;
		else //return domains list by default
			return DOMAINS_LIST;
	}
	
	public void updateTFs()
	{
		_tfList.updateList();
	}

}
