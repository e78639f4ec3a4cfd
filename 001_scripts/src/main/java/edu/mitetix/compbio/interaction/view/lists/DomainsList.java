/*
 * Panel listing the protein domains enriched in a module's genes, computed by the analyzer's
 * domain database, with a counts column. adjustToSubset recomputes the enrichment and fills both
 * the table and a parallel list _links that holds each row's DomainData. Selecting a row fires
 * DOMAIN_SELECTED with that row's DomainData, and double-clicking a domain name opens a web page
 * for it. The domain column uses DomainCell as both renderer and editor, so clicks there reach a
 * live label.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.genedb.DomainData;
import edu.mitetix.compbio.gui.display.TableSorter;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.species.NodeWebInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class DomainsList extends JPanel
{
	//====================================================================================================================
	// contansts	
	public static final String DOMAIN_SELECTED = "DOMAIN_SELECTED";
	//====================================================================================================================
	// members
	private MyTableModel _tableModel = null;
	private JTable       _tblDomains = null;
	/**
	 * One DomainData per table row, in the same order; every row lookup depends on the two being
	 * cleared and filled together.
	 */
	private ArrayList _links = new ArrayList();
	private ArrayList _domainIDs = new ArrayList(); 
	private JScrollPane _jsp = null;
	private TableSorter _sorter = null;
	private SubsetAnalyzer _applic = null;
	private Module _is = null;
	/**
	 * Last row the domain editor was opened on; openBrowser falls back to it when the table has no
	 * selection.
	 */
	private int _selRow = -1; 
	
	
	public DomainsList(SubsetAnalyzer applic)
	{
		super();
		_applic = applic;
		String[] titles = new String[] {"Domain","P-value"};
		_tableModel = new MyTableModel(titles);
		_tblDomains = new JTable(_tableModel);
		
		StyleConstants.styleTable( _tblDomains );
		
		ListSelectionModel rowSM = _tblDomains.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() 
		{
		    public void valueChanged(ListSelectionEvent e)	
		    {
		        //Ignore extra messages.
		        if (e.getValueIsAdjusting()) return;

		        ListSelectionModel lsm =
		            (ListSelectionModel)e.getSource();
		        if (lsm.isSelectionEmpty()) 
		        {
		        	//no rows are selected	        
		        } 
		        else 
		        {
		            // Only the lowest selected index is used as the row into _links, so a
		            // multi-row selection reports a single domain.
		            int selectedRow = lsm.getMinSelectionIndex();
		            firePropertyChange(DOMAIN_SELECTED, null, _links.get(selectedRow));
		        }
		    }
		});
		// Two separate DomainCell objects are made, one to draw cells and one to edit them; Swing
		// only paints renderer labels, so the double-click listener works through the editor's
		// label.
		_tblDomains.getColumnModel().getColumn(0).setCellRenderer(new DomainCell());		
		_tblDomains.getColumnModel().getColumn(0).setCellEditor(new DomainCell());
		_jsp = new JScrollPane(_tblDomains);
		add( _jsp );
		setPreferredSize( new Dimension( 150, 100 ) );
		setMinimumSize( new Dimension( 150, 100 ) );
		addComponentListener( new MySelfListener() );	
		_tblDomains.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );	
	}
	//====================================================================================================================
	public void adjustToSubset (Module is)
	{
		_tableModel.clear();
		_links.clear();
		// The table and _links are cleared before these checks, so a null module or a missing
		// domain database leaves an empty list, and _is keeps its previous module.
		if (is == null)
			return;
		if ( _applic.getProtDomainDB() == null )
			return;

		// compute the enriched domains of the module genes, then list each domain with its set/total counts
		_applic.getProtDomainDB().calculateEnrichedDomains(is.getNodeIdentifiers(),0.05f);	
		for (int k=0;k<_applic.getProtDomainDB().getDomains().length;k++)
		{
			DomainData d = _applic.getProtDomainDB().getDomains()[k];
			// A set count of 3 and a total count of 40 give the text 3/40, which fills the column
			// headed P-value.
			Object counts = ""+_applic.getProtDomainDB().getSetCounts()[k]+"/"+ _applic.getProtDomainDB().getTotalCounts()[k];
			Object[] row = new Object[] { d.getDomainShortName(), counts };
			_tableModel.addRow(row);
			_links.add(d); 
		}
		_is = is;
	}
	//====================================================================================================================
	private class MyTableModel extends DefaultTableModel
	{
		// Constructor
		public MyTableModel(String[] titles)
		{
			super(titles,0);
		}
		/**
		 * Only the domain column is editable, which lets a click open DomainCell as an editor
		 * there.
		 */
		public boolean isCellEditable(int row, int column)
		{
			if (column == 0) 
				return true;
			return false;
		}
		public void clear()
		{
			// Removes row 0 until no rows remain, firing one removal event per row.
			while (super.getRowCount() > 0)
				super.removeRow(0);
		}
	}	
	//====================================================================================================================
	/**
	 * Keeps the scroll pane sized to the panel
	 */
	private class MySelfListener implements ComponentListener
	{
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}
		public void componentResized(ComponentEvent e) 
		{
			_jsp.setPreferredSize(getSize());
			updateUI();
		}
		public void componentShown(ComponentEvent e) 
		{
			_jsp.setPreferredSize(getSize());
			updateUI();
		}
	}
	//====================================================================================================================
	private void openBrowser()
	{
		// A current table selection takes precedence; otherwise the row last opened in the editor
		// is used, and with neither, nothing opens.
		if (_tblDomains.getSelectedRow() != -1)
			_selRow = _tblDomains.getSelectedRow();
		if (_selRow == -1)
			return;
		DomainData d = (DomainData)_links.get(_selRow);
		if (d == null)
			return;
        // The link is the domain's ID appended to a fixed Pfam accession lookup address.
        String link = "http://www.sanger.ac.uk/cgi-bin/Pfam/getacc?"+d.getDomainID();
        NodeWebInfo.openBrowser(link);
	}
	private void updateSelectedRow(int row)
	{
		// Selecting the edited row means a click on a domain name also fires DOMAIN_SELECTED
		// through the selection listener.
		_tblDomains.getSelectionModel().setSelectionInterval(row, row);
	}
	//====================================================================================================================
	private class DomainCellMouseListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event) 
		{
			super.mouseClicked(event);
			// A single click only starts editing; two or more clicks in one gesture open the
			// browser.
			if (event.getClickCount() > 1)
				openBrowser();
        } 
	}
	//====================================================================================================================
	private class DomainCell extends AbstractCellEditor implements TableCellEditor,TableCellRenderer 
	{
		private JLabel _lbl = new JLabel();
		private Object _value = null;
		private DomainCellMouseListener _listener;
		
		public DomainCell()
		{
			super();
			_listener = new DomainCellMouseListener();
			_lbl.addMouseListener(_listener);
			_lbl.setBackground(Color.WHITE);
			_lbl.setOpaque(true);
			_lbl.setForeground(Color.blue);
			_lbl.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
			_lbl.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );				
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) 
		{
			Color foreground = table.getForeground();
			Color background = table.getBackground();
			Font font = table.getFont();
			table.getModel();
    		if (isSelected) 
    		{
    			_lbl.setForeground(table.getSelectionForeground());
    			_lbl.setBackground(table.getSelectionBackground());
    		} 
    		else 
    		{
    			_lbl.setForeground(foreground != null ? foreground : table.getForeground());
    			_lbl.setBackground(background != null ? background : table.getBackground());
    		}
            _lbl.setFont(font != null ? font : table.getFont());
            // The view row indexes _links directly, matching the order in which adjustToSubset
            // added rows.
            DomainData d = (DomainData)_links.get(row);
    		_lbl.setText((String)value);
    		if (d != null)
    			_lbl.setToolTipText( d.getDomainLongName() );
    		_lbl.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );	
    		return _lbl;
		}
		
		public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column) 
		{
			_lbl.setText((String)value);
			// The value is kept so getCellEditorValue returns the text unchanged; editing never
			// alters the model.
			_value = value;
			updateSelectedRow( row );
			_selRow = row;
			return _lbl;
		}
	
		public Object getCellEditorValue()
		{
			return _value;
		}
	}
	//====================================================================================================================
}
