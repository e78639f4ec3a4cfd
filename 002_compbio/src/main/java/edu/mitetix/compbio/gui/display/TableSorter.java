package edu.mitetix.compbio.gui.display;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model in sorted order. Clicking a column header
 * of a table that uses it sorts by that column, ascending; a shift-click sorts descending.
 * Rows are mapped, so editing a sorted row edits the right row of the underlying model.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	protected TableModel _model;

	/**
	 * _indexes[viewRow] is the row of the underlying model shown at viewRow.
	 */
	protected Integer[] _indexes = new Integer[0];

	protected int _sortColumn = -1;
	protected boolean _ascending = true;

	public TableSorter(TableModel model) {
		setModel(model);
	}

	public TableModel getModel() {
		return _model;
	}

	public void setModel(TableModel model) {
		if (_model != null) {
			_model.removeTableModelListener(this);
		}
		_model = model;
		_model.addTableModelListener(this);
		reallocateIndexes();
	}

	/**
	 * Resets the mapping to the model's order, then sorts again by the last sort column.
	 */
	protected void reallocateIndexes() {
		int rows = _model.getRowCount();
		_indexes = new Integer[rows];
		for (int k = 0; k < rows; k++) {
			_indexes[k] = k;
		}
		if (_sortColumn != -1 && _sortColumn < _model.getColumnCount()) {
			sort();
		}
	}

	public void sortByColumn(int column, boolean ascending) {
		_sortColumn = column;
		_ascending = ascending;
		sort();
		fireTableDataChanged();
	}

	@SuppressWarnings("unchecked")
	protected int compareValues(Object o1, Object o2) {
		// Empty cells go last.
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (o1 == null) {
			return 1;
		}
		if (o2 == null) {
			return -1;
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
			return ((Comparable<Object>) o1).compareTo(o2);
		}
		return o1.toString().compareToIgnoreCase(o2.toString());
	}

	/**
	 * A stable sort, so rows with equal values keep their previous order.
	 */
	protected void sort() {
		final int column = _sortColumn;
		Arrays.sort(_indexes, new Comparator<Integer>() {
			public int compare(Integer r1, Integer r2) {
				int res = compareValues(_model.getValueAt(r1, column), _model.getValueAt(r2, column));
				return _ascending ? res : -res;
			}
		});
	}

	/**
	 * Makes clicks on the table's column headers sort by the clicked column.
	 */
	public void addMouseListenerToHeaderInTable(JTable table) {
		final JTable tableView = table;
		tableView.setColumnSelectionAllowed(false);
		JTableHeader th = tableView.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = tableView.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				if (viewColumn == -1) {
					return;
				}
				int column = tableView.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1) {
					boolean ascending = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;
					sortByColumn(column, ascending);
				}
			}
		});
	}

	// TableModel methods, mapped through _indexes

	public int getRowCount() {
		return _indexes.length;
	}

	public int getColumnCount() {
		return _model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return _model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return _model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return _model.getValueAt(_indexes[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		_model.setValueAt(value, _indexes[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return _model.isCellEditable(_indexes[row], column);
	}

	/**
	 * Any change of the underlying model rebuilds the mapping and refreshes the views. Only a
	 * change of the columns is passed on as one, so the views keep their column renderers
	 * otherwise.
	 */
	public void tableChanged(TableModelEvent e) {
		reallocateIndexes();
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}
}
