/*
 * Shows one table row per condition column from the data matrix, where the user picks a reference
 * and a test condition name for each. A base condition is chosen from a list below the table. The
 * table model reads and writes the three parallel arrays `_experiments`, `_references` and
 * `_tests` directly. Every edit calls `UpdateConds`, which rebuilds the sorted set of distinct
 * condition names, adds any new name to the shared combo editor and reports it to `_main`.
 * `getConditionRelativities` and `isComplete` later read the same arrays, so the panel's state is
 * exactly what the table shows.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class RelativitiesPanel
	extends JPanel {
	
	/* graphic members */
	private Frame _owner;

	/**
	 * Holds the scrolled experiments table under the "Experiments" border.
	 */
	private Box _pnlRefTest = new Box(BoxLayout.Y_AXIS);
	private JTable _tblExps;
	private ExpTableModel _reftestModel;
	private DefaultComboBoxModel _comboModel;

	private JPanel _pnlBase = new JPanel();
	private JList _lstBase = new JList();

	private Box _pnlButtons = new Box(BoxLayout.X_AXIS);
	
	/* data members */
	private ExtendedDataMatrix _data;
	private MainDataImportDialog _main;
	/**
	 * Parallel to `_experiments`: index k is the reference and test chosen for column k. An empty
	 * string means no choice has been made yet.
	 */
	private String[] _references;
	private String[] _tests;
	private String[] _experiments;
	
	/* distinct condition names used in the ref and test columns */
	private SortedSet _conds = new TreeSet();

	/* ctor */
	RelativitiesPanel (Frame owner, ExtendedDataMatrix gedb, MainDataImportDialog main){
		_owner = owner;
		_data = gedb;
		_main = main;
		initComponents();
		setSize(500, 400);
	}

	private void initComponents(){

		// first table
		String[] headers = new String[]{"Table Column", "Ref", "Test"};

		// initialization blocks
		_experiments = _data.getConditionTitles();
		// Both arrays start filled with "" so that `isComplete` reports false until every row is
		// set, and the table shows blank cells rather than nulls.
		_references = new String[_experiments.length];
		_tests = new String[_experiments.length];
		for (int k = 0; k < _experiments.length; k++){
			_references[k] = "";
			_tests[k] = "";
		}

		// The model holds `_experiments.length` rows, but its cell values come from the arrays,
		// not from `DefaultTableModel`'s own storage.
		_reftestModel = new ExpTableModel (headers, _experiments.length);
		_tblExps = new JTable(_reftestModel);

		TableColumn refColumn = _tblExps.getColumnModel().getColumn(1);
		TableColumn testColumn = _tblExps.getColumnModel().getColumn(2);

		_comboModel = new DefaultComboBoxModel();
		// One editable combo backs the editors of both the Ref and Test columns. A name typed in
		// either column is added to `_comboModel` by `UpdateConds` and becomes a choice in both.
		JComboBox combo = new JComboBox(_comboModel);
		combo.setEditable(true);
		refColumn.setCellEditor(new DefaultCellEditor(combo));
		testColumn.setCellEditor(new DefaultCellEditor(combo));

		_tblExps.setAutoscrolls(true);
		_tblExps.setBackground(Color.getHSBColor(50,50,50));
		_tblExps.setEnabled(true);
		JScrollPane _jspExps = new JScrollPane (_tblExps);
		_jspExps.setPreferredSize(new Dimension (450, 140));

		_pnlRefTest.setBorder(MetaRegBorderFactory.createTitledBorder("Experiments"));
		_pnlRefTest.add(_jspExps);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(_pnlRefTest);
		initButtonsPanel();
		add(_pnlButtons);
		initBasePanel();
		add(_pnlBase);
	}
	
	private void initBasePanel() {
		
		// Replaces the list created at field initialisation. `_conds` is normally empty at this
		// point, and `UpdateConds` later swaps in a filled model.
		_lstBase = new JList(new Vector(_conds));
		JScrollPane _jspBase = new JScrollPane(_lstBase);
		
		_pnlBase.setLayout(new BoxLayout(_pnlBase, BoxLayout.Y_AXIS));
		_jspBase.setPreferredSize(new Dimension(350,100));
		_jspBase.setMaximumSize(new Dimension(350,100));
		_pnlBase.add(_jspBase);
		_pnlBase.setBorder(MetaRegBorderFactory.createTitledBorder("Base condition"));
		_pnlBase.setPreferredSize(new Dimension(350,100));
	}
	
	private void initButtonsPanel() {
		_pnlBase.setPreferredSize(new Dimension(250,40));
	}
	
	public String getBaseCondition() {
		// Returns null when no base condition is selected.
		return (String) _lstBase.getSelectedValue();
	}

	/**
	 * Builds a map keyed by condition name from `_conds`. Each value lists [other condition,
	 * column index, flag] for every row where the key appears; the flag is false when the key is
	 * the reference and true when it is the test. Example: row 0 with ref "WT_CONDITION" and test
	 * "A" adds ["A", 0, false] under "WT_CONDITION" and ["WT_CONDITION", 0, true] under "A".
	 * Because the keys come from `_conds`, `UpdateConds` must already have seen the current
	 * values.
	 */
	public Map getConditionRelativities(){
		Map out = new TreeMap();
		
		// Initialize map
		for (Iterator i = _conds.iterator(); i.hasNext();){
			out.put(i.next(), new Vector());
		}

		for (int k = 0; k < _experiments.length; k++) {
			Vector new_entry = new Vector();
			new_entry.addElement(_tests[k]);
			new_entry.addElement(new Integer(k));
			new_entry.addElement(false);
			((Vector)out.get(_references[k])).addElement(new_entry);
			Vector new_entry2 = new Vector();
			new_entry2.addElement(_references[k]);
			new_entry2.addElement(new Integer(k));
			new_entry2.addElement(true);
			((Vector)out.get(_tests[k])).addElement(new_entry2);
		}
		return out;
	}
	
	/**
	 * With zero experiment columns the loop does not run and the panel counts as complete.
	 */
	public boolean isComplete(){
		for (int k = 0; k < _experiments.length; k++) {
			if ("".equals(_tests[k])){
				return false;
			}
			if ("".equals(_references[k])){
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets each row's reference to one shared condition and its test to that row's own column
	 * title.
	 */
	public void setDefaults(){
		String ref = "WT_CONDITION";
		for (int k = 0; k < _experiments.length; k++) {
			_references[k] = ref;
			_tests[k] = _experiments[k];
		}
		UpdateConds();
		// Selection is set after `UpdateConds` because that method installs a new list model,
		// which clears any earlier selection.
		_lstBase.setSelectedValue(ref, true);
	}

	private void UpdateConds() {
		// The copy of the previous names decides which names are new. New names are added to it as
		// well, so a name that appears in several rows is added to the combo and reported to
		// `_main` only once per call.
		TreeSet old_conds = (TreeSet)((TreeSet)_conds).clone();
		_conds.clear();
		for (int i = 0; i < _reftestModel.getRowCount(); i++){
			String cond = (String)_reftestModel.getValueAt(i, 1);
			if (cond != null && !cond.equals("")) {
				_conds.add(cond);
				if (!old_conds.contains(cond) && _comboModel.getIndexOf(cond) < 0) {
					_comboModel.addElement(cond);
					_main.conditionAdded(cond);
					old_conds.add(cond);
				}
			}
			String cond2 = (String)_reftestModel.getValueAt(i, 2);
			if (cond2 != null && !cond2.equals("")) {
				_conds.add(cond2);
				if (!old_conds.contains(cond2) && _comboModel.getIndexOf(cond2) < 0) {
					_comboModel.addElement(cond2);
					_main.conditionAdded(cond2);
					old_conds.add(cond2);
				}
			}
		}
		DefaultListModel dlm = new DefaultListModel();
		for (Iterator i = _conds.iterator(); i.hasNext();){
			dlm.addElement(i.next());
		}
		// Rebuilding the list from the sorted `_conds` keeps the base-condition choices in
		// alphabetical order and drops names no longer used in any row.
		_lstBase.setModel(dlm);
		_lstBase.updateUI();
		_tblExps.updateUI();
	}

	class ExpTableModel
		extends DefaultTableModel {

		/**
		 * Column 0 shows the column titles and cannot be edited; columns 1 and 2 can.
		 */
		public ExpTableModel (String[] headers, int rowCount){
			super (headers, rowCount);
		}

		public boolean isCellEditable(int row, int col){
			if (col == 0){
				return false;
			}
			return true;
		}

		public Class getColumnClass(int col){
			return String.class;
		}

		public Object getValueAt(int row, int col){
			// rows are table rows. first is 0
			switch (col){
				case 0: // experiment names
					return _experiments[row];
				case 1: // references
					return _references[row];
				case 2: // tests
					return _tests[row];
				default:
					return null;
			}
		}

		public void setValueAt(Object value, int row, int col){
			switch (col){
				case 0: // experiment names
					_experiments[row] = (String)value;
					break;
				case 1: // references
					_references[row] = (String)value;
					break;
				case 2: // tests
					_tests[row] = (String)value;
					break;
			}
			// Holds for every column the table uses, so each cell edit refreshes the condition
			// set, the combo choices and the base list.
			if (col < 4){
				UpdateConds();
			}
		}
	}
}
