/*
 * Base panel for enrichment tables: it stacks a message label above a sortable table and shows one
 * or the other. adjustToSubset stores the module and calls the subclass's updateList, which either
 * fills the table or sets the message. The table starts hidden, with the label reading Enrichments
 * not computed.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Module;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An abstract base class for enrichment lists in the subset analyzer 
 */
public abstract class EnrichmentsList extends JPanel
{
	//====================================================================================================================
	// members
	protected Module _is = null;
	protected JLabel _lbl = null;
	protected SortableTablePanel _pnlTable = null;
	//====================================================================================================================
	protected EnrichmentsList()
	{
		super();
		this.setLayout( new BoxLayout( this ,BoxLayout.PAGE_AXIS ) );
		// getHeaders is called from this constructor, so a subclass override runs before that
		// subclass's own fields are initialised and must not depend on them.
		String[] titles = getHeaders();
		Object[][] data = new Object[0][];
		_lbl = new JLabel("Enrichments not computed");
		_lbl.setForeground(new Color(100,0,0));
		
		_pnlTable = new SortableTablePanel(titles, data, null, 0, true);
		
		StyleConstants.styleTable( _pnlTable.getTable() );
		_pnlTable.setVisible(false);
		// Column reordering is disabled, so columns keep the order getHeaders gives.
		_pnlTable.getTable().getTableHeader().setReorderingAllowed(false);
		
		this.add(_lbl);
		this.add( _pnlTable );

		setPreferredSize( new Dimension( 150, 150 ) );
		setMinimumSize( new Dimension( 150, 150 ) );
		addComponentListener( new MySelfListener() );	
		_pnlTable.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
	}
	//====================================================================================================================
	public String[] getHeaders()
	{
		// Three columns, matching the three values per row that AnnotationList writes.
		return new String[] {"Category","p-value","Fraction"}; 
	}

	public void adjustToSubset (Module is)
	{
		// The module is stored before updateList runs because updateList reads _is; a null module
		// is passed on for the subclass to handle.
		_is = is;
		updateList();
	}
	
	public abstract void updateList();
	//====================================================================================================================
	/**
	 * Keeps the table panel sized to the list panel
	 */
	protected class MySelfListener implements ComponentListener
	{
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}
		public void componentResized(ComponentEvent e) 
		{
			_pnlTable.setPreferredSize(getSize());
			updateUI();
		}
		public void componentShown(ComponentEvent e) 
		{
			_pnlTable.setPreferredSize(getSize());
			updateUI();
		}
	}
	//====================================================================================================================
}
