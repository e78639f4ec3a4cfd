package edu.mitetix.compbio.gui.dialog;

import edu.mitetix.compbio.gui.display.ColorScale;
import edu.mitetix.compbio.util.StringOps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.AbstractList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Preview table of annotation data with a color legend marking the role of
 * each cell.
 */
public class AnnotationPreviewPanel extends JPanel {

	
	final private static Color LABEL_CELL_COLOR = Color.ORANGE;

	final private static Color DIFF_LABEL_CELL_COLOR = Color.cyan;
	
	final private static Color DEAD_CELL_COLOR = Color.GRAY;
	
	final private static Color SAMPLE_ID_CELL_COLOR = Color.YELLOW;
	
	final private static Color VAR_CELL_COLOR = Color.PINK;
	
	final private static Color SAMPLE_NAME_CELL_COLOR = Color.GREEN;
	
	final private static Color ERROR_CELL_COLOR = Color.RED;



	// index of the sample id column
	private int _sampleIdCol = 0;
	
	// index of the comparison column
	private int _compLabelCol = 1;

	// index of the col where the cont data starts from
	private int _firstDataCol = 1;

	// index of the row where the exp data starts going down
	private int _firstDataRow = 1;

	//tab, comma
	private String _delim = "\t";
	
	private int _headerRow = 0;

	/**
	 * Indices of header columns whose name contains any non-empty forbidden name. Rebuilt by
	 * updateForbiddenCols.
	 */
	private int[] _forbiddenCols;

	private int[] _legalConds;

	private String _missingValEst = "";

	private AbstractList _missingValueIndicators;

	


	private JTable _tblAnn;

	private MyTableModel _tableModel;


	public AnnotationPreviewPanel() {
		initComponents();



	}


	
	/**
	 * Stores the layout settings, rebuilds the forbidden columns and reloads the preview model.
	 */
	public void adjustForData(Vector data,
			AbstractList inMissingValIndicators, int sampleIdCol,
			int firstDataCol, int firstDataRow,int diffExpColNum,  String delim, int headerRow,
			String[] forbiddenColNames, int[] legalCondsIndices, boolean success, String missingValEst) {

		_firstDataCol = firstDataCol;
		_firstDataRow = firstDataRow;
		_compLabelCol = diffExpColNum;
		_sampleIdCol = sampleIdCol;
		_delim = delim;
		_headerRow = headerRow;
		_missingValueIndicators = inMissingValIndicators;
		_missingValEst = missingValEst;

		// This needs _headerRow and _delim already set above, because it splits the header line
		// with them.
		updateForbiddenCols(forbiddenColNames, data);
		_legalConds = legalCondsIndices;
		_tableModel.adjustForAnnotData(data);
		// JTable ignores setModel with the model it already has, and MyTableModel fires no events.
		// Swapping through a blank model forces the table to re-read columns and rows.
		_tblAnn.setModel(new DefaultTableModel());
		_tblAnn.setModel(_tableModel);


		_tblAnn.updateUI();
		updateUI();


	}

	public Object getValueAt(int row, int col) {
		return _tableModel.getValueAt(row, col);
	}


	private void updateForbiddenCols(String[] forbiddenColNames, Vector data) {

		Vector forbidden = new Vector();
		
		String [] headerRow = StringOps.split((String)data.get(_headerRow), _delim);

		for (int i=0;i<headerRow.length;i++){

			// go over all cols headers
			// check if illegal
			boolean legal = true;
			for (int j = 0; j < forbiddenColNames.length; j++) {
				// Empty names are skipped because indexOf of an empty string matches every header.
				if (forbiddenColNames[j].equals(""))
					continue;
				// This is a substring match; e.g. "ID" also marks a column headed "SampleID".
				if (headerRow[i]
						.indexOf(forbiddenColNames[j]) >= 0) {
					legal= false;
					
				}
			}

			// remember if illegal
			
			if (!legal)
				forbidden.add(new Integer(i));

		}

		// put a list on a plane array;
		_forbiddenCols = new int[forbidden.size()];
		for (int i = 0; i < _forbiddenCols.length; i++)
			_forbiddenCols[i] = ((Integer) forbidden.get(i)).intValue();

	}

	private void initComponents() {
		
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		_tableModel = new MyTableModel();
		_tblAnn = new JTable(_tableModel);

		_tblAnn.setEnabled(false);
		_tblAnn.setAutoscrolls(true);
		_tblAnn.setDefaultRenderer(String.class, new MyCellRenderer());

		JScrollPane _jspExp = new JScrollPane(_tblAnn);

		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

		add(_jspExp);

		Dimension dim = new Dimension(550,150);
		_jspExp.setMinimumSize(dim);
		_jspExp.setMaximumSize(dim);
		_jspExp.setPreferredSize(dim);
		
		
		// legend
		Color []colors = new Color[5];
		colors[0]= LABEL_CELL_COLOR;
		colors[1]= DIFF_LABEL_CELL_COLOR;
		colors[2]= SAMPLE_ID_CELL_COLOR;
		colors[3]= VAR_CELL_COLOR;
		colors[4]= ERROR_CELL_COLOR;
		String [] labels = new String[5];
		labels[0]= "Label data";
		labels[1]="Column of comparison";
		labels[2]= "Sample ID";
		labels[3]="Variable name";
		labels[4]="Error";
		ColorScale cScale = (ColorScale)add(new ColorScale(colors, labels, "","",2));
		cScale.setBackground(getBackground());

	}



	/**
	 * Returns false only for columns listed in _forbiddenCols. A null or empty list includes every
	 * column.
	 */
	private boolean isColIncluded(int colNum) {

		// there are no excluded cols
		if (_forbiddenCols == null)
			return true;

		if (_forbiddenCols.length == 0)
			return true;

		// the column is excluded if it is one of the forbidden ones
		boolean res=true;
		for (int i = 0; i < _forbiddenCols.length; i++)
			if (colNum==_forbiddenCols[i])
				res = false;
		
		return res;
		
	}
	
	
	private boolean isColDetection(int colNum){
		
		for (int i=0;i<_legalConds.length;i++){
			if (colNum== _legalConds[i]+1)
				return true;
		}
		
		return false;
	}
	
	
	//--------------------table models------------------------

	
	private class MyTableModel implements TableModel {

		/**
		 * A read-only view over raw lines. Each line is split with _delim on every access, and
		 * listeners are ignored, so new data reaches the table only through setModel.
		 */
		Vector _raw = null;
		
	
		public MyTableModel() {
		}

		public void adjustForAnnotData(Vector raw){
			_raw= raw;
		}
	
		/**
		 * The column count comes from the header line, capped at 8. It is 5 when there is no data
		 * or the header entry is not a String.
		 */
		public int getColumnCount() {

		
			if (_raw!= null ){
				
				// normally there should be one header row
			
				if (_raw.get(_headerRow) instanceof String){
				
					// return the lengh of the header row
					String [] headers = StringOps.split((String)_raw.get(_headerRow),_delim);
					if (headers.length >8)
						return 8;
					else
						return headers.length;
					
				}
			}
			
			return 5;
		}


		/**
		 * The preview is capped at 30 rows.
		 */
		public int getRowCount() {
			
			if (_raw== null)
				return 0;
			else
				if (_raw.size()>30)
					return 30;
				else
					return _raw.size();
		}

		/**
		 * Returns null past the last row, for non-String rows and for columns past the end of a
		 * split line, so short lines show blank cells.
		 */
		public Object getValueAt(int row, int col) {
			
			if (_raw== null)
				return null;
			
			// overflow
			if (row>= _raw.size())
				return null;

			// if the data are not a string
			if (!(_raw.get(row) instanceof String))
				return null;
				
			// now cast to string the desired row, and split to find cell
			String [] line = StringOps.split((String)_raw.get(row),_delim);
			
			if (col>= line.length)
				return null;
			
			String res = line[col];
			
			return res;
		}

		public boolean isCellEditable(int param, int int0) {
			
			return false;
		}

		public Class getColumnClass(int column) {
			
			return String.class;
		}

		public void setValueAt(Object value, int row, int col) {
			
			return;
		}

		public String getColumnName(int column) {
			
			// Headers are 1-based column numbers; e.g. column 0 shows as "1".
			return String.valueOf(column+1);
		}

		public void addTableModelListener(TableModelListener l) {
			
			return;
		}

		public void removeTableModelListener(TableModelListener l) {
			
			return;
		}
	}




	
	private class MyCellRenderer extends DefaultTableCellRenderer {
		public MyCellRenderer() {
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

			// The first matching rule wins: error text, data cells, sample id, header names,
			// sample id header, comparison header, then gray. A forbidden data column stays gray,
			// and a sample id column inside the data range gets the label color, not yellow.
			Color cell_col= DEAD_CELL_COLOR;
						
			// mark all error cells
			if (value != null && value.toString().startsWith("Error:"))
				cell_col = ERROR_CELL_COLOR;
			// mark included data cells
			else if (row>=_firstDataRow 
					&& column>=_firstDataCol 
					&& column< _tableModel.getColumnCount()){
				if (isColIncluded(column)){
					cell_col = LABEL_CELL_COLOR;
				}
			}
			// mark the col of ID if it is in a row that correstapnd with 
			// data row
			else if (column==_sampleIdCol 
					&& row>=_firstDataRow){
				
				cell_col= SAMPLE_ID_CELL_COLOR;
			
			// mark strings in the header row which are names of conditions
			}else if (column>=_firstDataCol
					&& column< _tableModel.getColumnCount() 
					&& row== _headerRow
					&& column!= _compLabelCol){
				
				cell_col= VAR_CELL_COLOR;

			// mark the header of the sample id column
			}else if (column==_sampleIdCol 
					&& row== _headerRow){
							
					cell_col= SAMPLE_NAME_CELL_COLOR;
					
			// mark the header of the comparison column
			}else if (column==_compLabelCol 
					&& row== _headerRow){
							
					cell_col= DIFF_LABEL_CELL_COLOR;
					
			}
				comp.setBackground(cell_col);
				return comp;
			
		}

		

		
	}

}
