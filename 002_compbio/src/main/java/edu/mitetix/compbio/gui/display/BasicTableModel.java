package edu.mitetix.compbio.gui.display;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over an array of rows and an array of column names. At most one column, the
 * editable column, accepts edits; by default no cell is editable.
 */
public class BasicTableModel extends AbstractTableModel {

	protected String[] _columns = new String[0];
	protected Object[][] _rows = new Object[0][];
	protected int _editableColumn = -1;

	/**
	 * Replaces the column names, which also sets the number of columns.
	 */
	public void setColumns(String[] inColumns) {
		_columns = inColumns;
		fireTableStructureChanged();
	}

	/**
	 * Replaces the rows. The array is used as given, not copied; null clears the table.
	 */
	public void setRows(Object[][] inRows) {
		_rows = (inRows == null) ? new Object[0][] : inRows;
		fireTableDataChanged();
	}

	/**
	 * Makes the given column the only editable one; -1 makes none editable.
	 */
	public void setEditableColumn(int inCol) {
		_editableColumn = inCol;
	}

	public int getRowCount() {
		return _rows.length;
	}

	public int getColumnCount() {
		return _columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return _columns[column];
	}

	public Object getValueAt(int row, int column) {
		return _rows[row][column];
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		_rows[row][column] = value;
		fireTableCellUpdated(row, column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == _editableColumn;
	}
}
