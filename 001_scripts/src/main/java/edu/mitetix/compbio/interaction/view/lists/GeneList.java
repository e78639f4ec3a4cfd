/*
 * Lists the nodes of the current module in a sortable table, with one row per interactor and one
 * extra column per custom score name, and colors each gene cell through a color handler built for
 * that module. The panel registers itself as the module's subset listener. Interactor and
 * interaction additions, removals and updates rebuild the rows through adjustToSubset. Function,
 * TF, pathway and domain selections only repaint so the colors can change, and selecting a subset
 * moves the listener to that module. Selecting a row fires GENE_SELECTED with that row's
 * Interactor.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.graph.InteractorColorHandler;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractorColorHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class GeneList extends JPanel implements SubsetListener {
	public static final String GENE_SELECTED = "GENE_SELECTED";	
	private SortableTablePanel _tblGenes = null;
	private InteractorColorHandler _colorHandler= null;
	private SubsetAnalyzer _applic;
	private Module _is =null;
	private JScrollPane _jsp =null;
	
	public GeneList(SubsetAnalyzer applic) {
		_applic = applic; 
		
		initTable(new String[]{"Genes"});					
		_jsp = new JScrollPane(_tblGenes);	
		add(_jsp);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));		
		addComponentListener(new MySelfListener());
		
		setPreferredSize(new Dimension(100, 400));
		setMinimumSize(new Dimension(100, 400));

		repaint();
	}
	
	/**
	 * Builds a new table with the given headers and no rows, then attaches the row-selection
	 * listener and the coloring renderer. It replaces _tblGenes, so a later caller must also put
	 * the new table into the scroll pane, as adjustToSubset does.
	 */
	public void initTable(String[] titles) {
		_tblGenes = new SortableTablePanel(titles,new Object[0][titles.length],null, 0, true);
		StyleConstants.styleTable(_tblGenes.getTable());

	   	ListSelectionModel rowSM = _tblGenes.getTable().getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting())
					return;

				//Ignore extra messages.
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty()) {
					// With several rows selected, only the lowest index is reported. The old value
					// is null, so the event fires on every settled selection change.
					int selectedRow = lsm.getMinSelectionIndex();					
					firePropertyChange(GENE_SELECTED,null,_tblGenes.getData()[selectedRow][0]);
				}
			}
		});		
				
		TableColumn col = _tblGenes.getTable().getColumnModel().getColumn(0);
		col.setCellRenderer(new MyCellRenderer());
		_tblGenes.getTable().setDefaultRenderer(String.class,new MyCellRenderer());
				
		_tblGenes.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));		
	}
		
	/**
	 * A null module is ignored and the current rows stay. The listener leaves the previous module
	 * first; interactor events pass _is itself, so it is removed and then added back.
	 */
	public void adjustToSubset(Module is) {
		if (is == null)
			return;
		
		if (_is!=null)
			_is.removeSubsetListener(this);
		
		_is = is;
		_is.addSubsetListener(this);
				
		//Prepare table data
		Set<Interactor> nodes = is.getNodes();
		Object nodeArr[][] = new Object[nodes.size()][1+_is.getCustomScoreNames().size() ];
		
		int count =0;		
		String[] titles = new String[1+_is.getCustomScoreNames().size()];
		titles[0] = "Genes";
		int titleCount =1;
		for (String title: _is.getCustomScoreNames()) {
			titles[titleCount++] = title;
		}
		
		for (Interactor n:nodes){
			nodeArr[count][0]=n;
			for (int j=1; j<titles.length; j++){
				// Column j holds the score named titles[j] for this node, so the column order
				// follows the iteration order of getCustomScoreNames.
				nodeArr[count][j] = _is.getCustomScores(titles[j]).get(n);
			}
			count++;
		}		
		_colorHandler = new ExtendedInteractorColorHandler(is, null);
		is.addSubsetListener(this);

		//Rebuild the table only when the columns changed
		if (titles.length==1 && _tblGenes.getTable().getColumnCount()==1) {	
			_tblGenes.setData(nodeArr);
		}
		else {
			initTable(titles);
			_tblGenes.setData(nodeArr);
			_jsp.setViewportView(_tblGenes);
		}
	}
		
	private class MySelfListener implements ComponentListener {

		public void componentHidden(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
			// Giving the table the panel's current size as its preferred size lets it fill the
			// panel after a resize.
			_tblGenes.setPreferredSize(getSize());
			updateUI();
		}

		public void componentShown(ComponentEvent e) {
			_tblGenes.setPreferredSize(getSize());
			updateUI();
		}
		
	}

    private class MyCellRenderer extends DefaultTableCellRenderer {
                
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				   boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected,
			                   hasFocus, row, column);

			//If no gene selected, all will seem the same..
			if (comp==null || _colorHandler==null)
				return comp;

			// Column zero holds the Interactor objects placed by adjustToSubset. The handler picks
			// the background, the border color, and whether the border is 2 pixels wide or absent.
			Interactor inter = (Interactor)value;
			comp.setBackground(_colorHandler.getBgColor(inter));			
			
			if (comp instanceof JLabel) {
				((JLabel)comp).setBorder(BorderFactory.createLineBorder(
						_colorHandler.getBorderColor(inter), _colorHandler.isBorderWide(inter)?2:0));
			}
			
			// The foreground is set on every call because DefaultTableCellRenderer reuses one
			// component for all cells.
			if (isSelected) {
				comp.setForeground(Color.WHITE);
			}
			else {
				comp.setForeground(Color.BLACK);
			}
			return comp;
		}
    }

	public void subsetSelected(SubsetEvent se) {
		adjustToSubset((Module)(Object)se.getSubset());
	}

	public void subsetAdded(SubsetEvent se) {}
	public void subsetRemoved(SubsetEvent se) {	}
	public void interactorSelected(SubsetEvent se) {}
	public void interactionSelected(SubsetEvent se) {}
	public void functionSelected(SubsetEvent se) {
		renderAgain();
	}
	public void functionsUpdated(SubsetEvent se) {}
	public void tfSelected(SubsetEvent se) {
		renderAgain();
	}
	public void tfsUpdated(SubsetEvent se) {}
	public void pathwaySelected(SubsetEvent se) {
		renderAgain();
	}
	public void domainSelected(SubsetEvent se) {
		renderAgain();
	}
	public void interactorAdded(SubsetEvent se) {
		adjustToSubset(_is);
	}
	public void interactorRemoved(SubsetEvent se) {
		adjustToSubset(_is);
	}
	public void interactorsUpdated(SubsetEvent se) {
		adjustToSubset(_is);
	}
	public void interactionAdded(SubsetEvent se) {
		adjustToSubset(_is);
	}
	public void interactionRemoved(SubsetEvent se) {
		adjustToSubset(_is);
	}
	public void interactionsUpdated(SubsetEvent se) {
		adjustToSubset(_is);
	}
	
	private void renderAgain() {
		_tblGenes.repaint();
	}
	
	public void interactionSourceSelected(SubsetEvent se) {}	
}
