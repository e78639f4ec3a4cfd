/*
 * Builds a Swing panel where each condition title from the data matrix becomes a table row with a
 * Use flag and editable reference and test names. The table model reads and writes directly into
 * parallel arrays indexed by row. Every cell edit calls UpdateConds, which rebuilds the sorted set
 * of names, offers new names in the shared combo, reports them to the owning dialog and refreshes
 * both views. That set also backs the base-condition list. isValid, setDefaults and
 * getConditionRelativities read or fill the same arrays.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DataExpsPanel
	extends JPanel {

	private Frame _owner;
	private ExtendedDataMatrix _gedb;
	private MainDataImportDialog _main;

	private Box _pnlRefTest = new Box(BoxLayout.PAGE_AXIS);

	private JTable _tblExps;
	private ExpTableModel _reftestModel;
	/**
	 * Shared by the Ref and Test editors; entries are only ever added, by UpdateConds, never
	 * removed.
	 */
	private DefaultComboBoxModel _comboModel;

	private JPanel _pnlBase = new JPanel();
	private AbstractListModel _baseModel;
	private JList _lstBase = new JList();

	private Box _pnlButtons = new Box(BoxLayout.LINE_AXIS);
	private JButton _btnUseAll = new JButton("Select all");
	private JButton _btnUseNone = new JButton("UnSelect all");

	private Vector _baseConds = new Vector();

	//arrays backing the table display
	private boolean[] _uses;
	/**
	 * Same length as _experiments and indexed by table row; "" means no name has been entered,
	 * which isValid treats as missing.
	 */
	private String[] _references;
	private String[] _tests;
	private String[] _headers;
	private String[] _experiments;

	/**
	 * Sorted union of the non-empty Ref and Test names; BaseListModel reads it by index, so list
	 * order is the set's sort order.
	 */
	private SortedSet _conds = new TreeSet();

	DataExpsPanel(Frame owner, ExtendedDataMatrix gedb, MainDataImportDialog main) {
		_owner = owner;
		_gedb = gedb;
		_main = main;
		initComponents();
		setSize(500, 400);
	}

	private void initComponents() {

		String[] headers = {
			"Experiments",
			"Use",
			"Ref",
			"Test"
		};

		_experiments = _gedb.getConditionTitles();
		_references = new String[_experiments.length];
		_uses = new boolean[_experiments.length];
		_tests = new String[_experiments.length];

		// Every row starts in use with empty names, so isValid returns false until names are typed
		// or setDefaults runs.
		for (int k = 0; k < _experiments.length; k++) {
			_references[k] = "";
			_tests[k] = "";
			_uses[k] = true;
		}

		// The row count is fixed to the number of conditions; cell values live in the arrays
		// because getValueAt and setValueAt are overridden.
		_reftestModel = new ExpTableModel(headers, _experiments.length);
		_tblExps = new JTable(_reftestModel);

		TableColumn titleColumn = _tblExps.getColumnModel().getColumn(0);
		TableColumn useColumn = _tblExps.getColumnModel().getColumn(1);

		TableColumn refColumn = _tblExps.getColumnModel().getColumn(2);
		TableColumn testColumn = _tblExps.getColumnModel().getColumn(3);

		_comboModel = new DefaultComboBoxModel();
		JComboBox combo = new JComboBox(_comboModel);

		// One combo instance serves both columns, so a name typed in one column appears in the
		// other's list once UpdateConds adds it.
		combo.setEditable(true);
		refColumn.setCellEditor(new DefaultCellEditor(combo));
		testColumn.setCellEditor(new DefaultCellEditor(combo));

		_tblExps.setAutoscrolls(true);
		_tblExps.setBackground(Color.getHSBColor(50, 50, 50));
		_tblExps.setEnabled(true);

		JScrollPane _jspExps = new JScrollPane(_tblExps);

		_jspExps.setPreferredSize(new Dimension(450, 140));
		_pnlRefTest.setBorder(MetaRegBorderFactory.createTitledBorder("Experiments"));
		_pnlRefTest.add(_jspExps);

		// Components stack top to bottom: the table, the Select/UnSelect buttons, then the
		// base-condition list.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(_pnlRefTest);

		initButtonsPanel();

		add(_pnlButtons);

		initBasePanel();

		add(_pnlBase);
	}

	private void initBasePanel() {

		_baseModel = new BaseListModel();
		_lstBase = new JList(_baseModel);
		JScrollPane _jspBase = new JScrollPane(_lstBase);

		_pnlBase.setLayout(new BoxLayout(_pnlBase, BoxLayout.PAGE_AXIS));
		_jspBase.setPreferredSize(new Dimension(350, 100));
		_jspBase.setMaximumSize(new Dimension(350, 100));
		_pnlBase.add(_jspBase);
		_pnlBase.setBorder(MetaRegBorderFactory.createTitledBorder("Base condition"));
		_pnlBase.setPreferredSize(new Dimension(350, 100));
	}

	private void setUseAll() {
		for (int k = 0; k < _uses.length; k++) {
			_uses[k] = true;
		}
		// A full refresh is needed because isCellEditable reads _uses, so the editable state of
		// every row changes along with the checkboxes.
		_reftestModel.fireTableDataChanged();
	}

	private void setUseNone() {
		for (int k = 0; k < _uses.length; k++) {
			_uses[k] = false;
		}
		_reftestModel.fireTableDataChanged();
	}

	private void initButtonsPanel(
		) {
		_btnUseAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DataExpsPanel.this.setUseAll();
			}
		}
		);
		_pnlButtons.add(_btnUseAll);

		_btnUseNone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DataExpsPanel.this.setUseNone();
			}
		}
		);
		_pnlButtons.add(_btnUseNone);

		// initBasePanel runs afterwards and sets this panel's preferred size to 350x100, replacing
		// this value.
		_pnlBase.setPreferredSize(new Dimension(250, 40));
	}

	public String getBaseCondition() {
		// JList returns null when nothing is selected.
		return (String) _lstBase.getSelectedValue();
	}

	/**
	 * MAP_CONDITION_NAME ->
	 * Vector(
	 *   Vector("OTHER_CONDITION_NAME",REFERENCE_COLUMN_NUMBER,RELATIVE)
	 *   ...
	 * )
	 */
	public Map getConditionRelativities() {
		// Keys come from _conds, so a name becomes a key only after UpdateConds has seen it, and a
		// name with no used row maps to an empty Vector.
		Map out = new TreeMap();
		Iterator i = _conds.iterator();
		while (i.hasNext()) {
			out.put(i.next(),new Vector());
		}
		// Each used row adds two mirrored entries; for row 3 with Ref "WT" and Test "heat",
		// out["WT"] gets ["heat", 3, false] and out["heat"] gets ["WT", 3, true].
		for(int k=0;k<_experiments.length;k++) {
			if (_uses[k]) {
				Vector new_entry = new Vector();
				new_entry.addElement(_tests[k]);
				new_entry.addElement(new Integer(k));
				new_entry.addElement(false);
				((Vector) out.get(_references[k])).addElement(new_entry);
				new_entry = new Vector();
				new_entry.addElement(_references[k]);
				new_entry.addElement(new Integer(k));
				new_entry.addElement(true);
				((Vector) out.get(_tests[k])).addElement(new_entry);
			}
		}

		return out;
	}

	public boolean isValid(
		) {
		// Rows whose Use flag is off are skipped, so a table with no used rows is valid.
		for (int k = 0; k < _experiments.length; k++) {
			if (_uses[k]) {
				if ("".equals(_tests[k])) {
					return false;
				}
				if ("".equals(_references[k])) {
					return false;
				}
			}
		}
		return true;
	}

	public void setDefaults() {
		String ref = "WT_CONDITION";
		// Each row gets the fixed reference name and uses its own title as the test name.
		// UpdateConds must run before the selection so the reference name is already in the base
		// list.
		for (int k = 0; k < _experiments.length; k++) {
			_references[k] = ref;
			_tests[k] = _experiments[k];
		}
		UpdateConds();
		_lstBase.setSelectedValue(ref, true);
	}

	private void UpdateConds() {
		// The copy of the previous names, together with the combo lookup, means a name is added
		// and reported to the dialog once. Adding it to old_conds stops a name that repeats in
		// later rows from being reported again within this pass.
		TreeSet old_conds = (TreeSet) ((TreeSet) _conds).clone();
		_conds.clear();
		for (int i = 0; i < _reftestModel.getRowCount(); i++) {
			String cond1 = (String) _reftestModel.getValueAt(i, 2);
			if (cond1 != null && !cond1.equals("")) {
				_conds.add(cond1);
				if (!old_conds.contains(cond1) && _comboModel.getIndexOf(cond1) < 0) {
					_comboModel.addElement(cond1);
					_main.conditionAdded(cond1);
					old_conds.add(cond1);
				}
			}
			String cond2 = (String) _reftestModel.getValueAt(i, 3);
			if (cond2 != null && !cond2.equals("")) {
				_conds.add(cond2);
				if (!old_conds.contains(cond2) && _comboModel.getIndexOf(cond2) < 0) {
					_comboModel.addElement(cond2);
					_main.conditionAdded(cond2);
					old_conds.add(cond2);
				}
			}

		}
		// BaseListModel fires no change events, so both views are refreshed explicitly here.
		_lstBase.updateUI();
		_tblExps.updateUI();
	}

	class ExpTableModel
		extends DefaultTableModel {

		public ExpTableModel(String headers[], int rows) {
			super(headers, rows);
		}

		@Override
		public boolean isCellEditable(int row, int col) {

			// The title column is read-only and the other columns are editable only while the row
			// is in use, so after Use is unchecked, the Select all button is the way to re-enable
			// that row.
			if (col == 0) {
				return false;
			}

			return DataExpsPanel.this._uses[row];
		}

		public Class getColumnClass(int col) {
			switch (col) {
				case 0:
					return String.class;
				case 1:
					// Boolean makes JTable draw and edit this column as a checkbox.
					return Boolean.class;
				case 2:
					return String.class;
				default:
					return String.class;
			}
		}

		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0:
					return _experiments[row];
				case 1:
					return _uses[row];
				case 2:
					return _references[row];
				case 3:
					return _tests[row];
				default:
					return null;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			switch (col) {
				case 0:
					_experiments[row] = (String) value;
					break;
				case 1:
					_uses[row] = ((Boolean) value).booleanValue();
					break;
				case 2:
					_references[row] = (String) value;
					break;
				case 3:
					_tests[row] = (String) value;
					break;
			}
			// Any column edit, including a Use toggle, triggers a full UpdateConds rebuild.
			if (col < 4) {
				UpdateConds();
			}

		}

	}

	class BaseListModel
		extends AbstractListModel {

		public BaseListModel() {
			super();
		}

		public int getSize() {
			return _conds.size();
		}

		public Object getElementAt(int index) {
			// The set is copied to an array on each call, giving the element at that position in
			// sorted order.
			return _conds.toArray()[index];

		}

	}

	/**
	 * Renders a Boolean cell as a toggle button pressed when the value is true; a null value would
	 * fail in the unboxing.
	 */
	private class checkCellRenderer
		extends JToggleButton
		implements TableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Boolean enable = (Boolean) value;
			setSelected(enable.booleanValue());
			return this;
		}

		public checkCellRenderer() {
			super();
			setToolTipText("Use the condition");
		}

	}

	/**
	 * Edits a Boolean cell with a toggle button whose pressed state is returned as the new value;
	 * actionPerformed ends the edit.
	 */
	private class checkCellEditor
		extends AbstractCellEditor
		implements TableCellEditor, ActionListener {

		private JToggleButton chk;

		public checkCellEditor() {
			this.chk = new JToggleButton();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			Boolean enable = (Boolean) value;
			chk.setSelected(enable.booleanValue());
			return chk;
		}

		public Object getCellEditorValue() {
			return chk.isSelected();
		}

		public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
			fireEditingStopped();
		}
	}

}
