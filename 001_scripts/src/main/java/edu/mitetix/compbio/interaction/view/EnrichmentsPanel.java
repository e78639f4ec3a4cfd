package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.lists.AnnotationList;
import edu.mitetix.compbio.interaction.view.lists.FunctionsList;
import edu.mitetix.compbio.interaction.view.lists.StyleConstants;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;
import edu.mitetix.compbio.pathway.AnnotationDBManager;

import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * This panel holds the lists of annotations 
 */
public class EnrichmentsPanel extends JTabbedPane
{
	////////////////////
	//Data members:
	
	// Shows functions
	private FunctionsList _funcList;
	
	// Shows annotations from the annotation DBs
	private AnnotationList _pathList;
	
	private SubsetAnalyzer _applic;
	
	public EnrichmentsPanel(SubsetAnalyzer applic)
	{
		super(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
		_applic = applic;
		
		// Create lists
		_funcList =  new FunctionsList();
		_pathList = new AnnotationList(_applic);
		
		// Covers annotation DBs that already exist at construction; setAnnotationDBs handles ones
		// supplied later.
		if (applic.getAnnotationDBs() != null)
			applic.getAnnotationDBs().addAnnotationListener(_pathList);

		// Add lists to Tabbed Panel
		super.setFont(super.getFont().deriveFont(8f));
		super.addTab("TANGO", _funcList);
		super.addTab("Active", _pathList);

		
		this.setBorder(MetaRegBorderFactory.createTitledBorder("Annotations"));
		
		StyleConstants.styleTabs(this);
				
		// Stays disabled until adjustToSubset is first called.
		this.setEnabled(false); //initially disabled
	}
	
	public void adjustToSubset(Module subset)
	{
		this.setEnabled(true);
		_funcList.adjustToSubset(subset);
		_pathList.adjustToSubset(subset);
	}
	
	/**
	 * Passes the subscription request for special property changed events to the correct lists
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		super.addPropertyChangeListener(listener);
		// The JTabbedPane constructor calls this method before the lists are assigned, hence the
		// null checks.
		if(_funcList != null)
		{
			_funcList.addPropertyChangeListener(listener);
		}
		
		if(_pathList != null)
		{
			_pathList.addPropertyChangeListener(listener);
		}
	}
	
	public void updateFunctions()
	{
		_funcList.updateList();
	}
	
	public void setAnnotationDBs(AnnotationDBManager annots)
	{
		// A null manager is ignored and no listener is registered.
		if(annots != null) //register as listener to annotation DBs
		{
			annots.addAnnotationListener(_pathList);
		}
	}

}
