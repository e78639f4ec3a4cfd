package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.lists.InteractionSourceList;
import edu.mitetix.compbio.interaction.view.lists.StyleConstants;
import edu.mitetix.compbio.med.util.property.PropertiesDescriptionPanel;
import edu.mitetix.compbio.med.util.property.TextualPropertiesDescriptionPanel;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * This panel holds the lists on the bottom of the sub network screen
 */
public class BottomPane extends JTabbedPane implements SubsetListener
{
	//Supported lists:
	public final String PROPERTIES_PANEL = "PROPERTIES_PANEL";
	public final String EDGES_LIST = "EDGES_LIST";
	
	////////////////////
	//Data members:
	
	// Shows interactions that support selected Module
	private InteractionSourceList _intList;
	
	PropertiesDescriptionPanel _propPanel;
	
	private SubsetAnalyzer _applic;
	
	public BottomPane(SubsetAnalyzer applic, PropertiesDescriptionHandler propertiesHandler)
	{
		// Tabs sit below the content and scroll rather than wrap onto several rows.
		super(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
		_applic = applic;
		
		// Create lists
		_intList = new InteractionSourceList();
		
		_propPanel = propertiesHandler.getPropertiesDescriptionPanel();
		
		// Only the textual implementation has a header to hide; other panel types are added as
		// they are.
		if (_propPanel instanceof TextualPropertiesDescriptionPanel)
			((TextualPropertiesDescriptionPanel) _propPanel).setHeaderVisibility(false);

		// Add lists to Tabbed Panel
		super.setFont(super.getFont().deriveFont(8f));
		super.addTab("Properties", _propPanel);
		super.addTab("Sources", _intList);
		// Tab index 1 is "Sources" because it is added second. It stays disabled until a subset is
		// shown, so reordering the tabs changes which tab this disables.
		setEnabledAt(1, false);
		
		StyleConstants.styleTabs(this);
		
		setPreferredSize(new Dimension(400, 150));
	}
	
	public void adjustToSubset(Module subset)
	{
		// Index 1 is the "Sources" tab, matching the constructor.
		setEnabledAt(1, true);
		_intList.adjustToSubset(subset);
	}
	
	/**
	 * Passes the subscription request for special property changed events to the right lists
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		super.addPropertyChangeListener(listener);
		// The JTabbedPane constructor installs its UI through this method before _intList is
		// assigned, so _intList can still be null here.
		if(_intList != null)
		{
			_intList.addPropertyChangeListener(listener);
		}
	}
	
	public String getActiveList()
	{
		// Any other selection, including no selected tab, reports PROPERTIES_PANEL.
		if (super.getSelectedComponent() == _intList)
			return EDGES_LIST;
		else //return properties panel by default
			return PROPERTIES_PANEL;
	}
	
	public void subsetSelected(SubsetEvent e)
	{
		// Assumes the event carries a Module; any other subset type throws ClassCastException.
		adjustToSubset((Module)e.getSubset());
	}
	
	///////////////////////////////////////
	//Dummy event handling
	/** Signals that a new subset was added */
	public void subsetAdded(SubsetEvent e){}
	/** Signals that a subset was removed */
	public void subsetRemoved(SubsetEvent e){}
	/** Signals that an interactor was selected */
	public void interactorSelected(SubsetEvent e){}
	/** Signals that an interaction was selected */
	public void interactionSelected(SubsetEvent e){}
	/** Signals that a function was selected */
	public void functionSelected(SubsetEvent e){}
	/** Signals that new functions were introduced to an interactor in a subset */
	public void functionsUpdated(SubsetEvent e){}
	/** Signals that a TF was selected */
	public void tfSelected(SubsetEvent e){}
	/** Signals that new TFs were introduced to an interactor in a subset */
	public void tfsUpdated(SubsetEvent e){}
	/** Signals that a pathway was selected */
	public void pathwaySelected(SubsetEvent e){}
	/** Signals that a domain was selected */
	public void domainSelected(SubsetEvent e){}
	/** Signals that an interaction source was selected */
	public void interactionSourceSelected(SubsetEvent e){}
	/** Signals that an interactor was introduced to a subset */
	public void interactorAdded(SubsetEvent e){}
	/** Signals that an interactor was removed from a subset */
	public void interactorRemoved(SubsetEvent e){}
	/** Signals that new interactors were introduced to a subset */
	public void interactorsUpdated(SubsetEvent e){}
	/** Signals that an interaction was introduced to a subset */
	public void interactionAdded(SubsetEvent e){}
	/** Signals that an interaction was removed from a subset */
	public void interactionRemoved(SubsetEvent e){}
	/** Signals that new interactions were introduced to a subset */
	public void interactionsUpdated(SubsetEvent e){}
}
