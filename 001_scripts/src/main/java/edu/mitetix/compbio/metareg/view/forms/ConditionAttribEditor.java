/*
 * Shows the attributes that a group of conditions all share with equal values, as a two-column
 * table of variable and number, and writes every edit straight into each of those conditions.
 * updateValues builds the shared rows. CondAttribTableModel holds them as two parallel lists and
 * mirrors each add, remove or change into the conditions, and setConditions swaps in a new group.
 * The variable column is edited through a combo box filled once from the model's variable list.
 * Open cell edits are stopped before the rows change, so a pending value lands in the row and
 * conditions it was typed for.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.VariableList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class ConditionAttribEditor extends JPanel implements ConditionsListener {
	
	Model _model = null;
	Condition[] _conds = null;
	VariableList _varlist;

	
	JComboBox _varCB; //for choosing variables
	

	JButton _btnAdd;
	JButton _btnRemove;
	JButton _btnCancel;
	JPanel _pnlButtons;
	JPanel _pnlTable;
	
	JTable _tblTable;
	JScrollPane _tblScrollPane;
	CondAttribTableModel _tableModel;


	public ConditionAttribEditor(Model model, Condition[] conds) {
		_model = model;
		_conds = conds;

		// The variable list must be set before initComponents, because both the combo box and the
		// table model are filled from it.
		_varlist = _model.getVariableList(); 
		initComponents();
		// With no conditions there is nothing to write into, so the buttons start disabled;
		// setConditions enables them again.
		if (_conds == null || _conds.length == 0) {
			_btnAdd.setEnabled(false);
			_btnRemove.setEnabled(false);
		}
		
	}
	
	private void initComponents() {
		_pnlTable = new JPanel();
		_pnlButtons = new JPanel();

		_btnAdd = new JButton("",new ImageIcon("images/RowInsertAfter24.gif"));
		_btnAdd.setToolTipText("Add an attribute");
		_btnRemove = new JButton("",new ImageIcon("images/RowDelete24.gif"));
		_btnRemove.setToolTipText("Remove the selected attribute");
		_btnCancel = new JButton();
		
		_btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addRow();
			}
		});
		_pnlButtons.add(_btnAdd,BorderLayout.NORTH);
		
		
		_btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeRow();
			}
		});
		_pnlButtons.add(_btnRemove,BorderLayout.NORTH);

		// These two vectors become the table model's own lists, so rows the model adds later grow
		// them directly.
		Vector<Variable> vars = new Vector<Variable>();
		Vector<Number> values = new Vector<Number>();
		updateValues(vars, values);
		
		_tableModel = new CondAttribTableModel(vars, values, _model.getVariableList());
		_tblTable = new JTable(_tableModel);
		_tblTable.setCellSelectionEnabled(false);
		_tblTable.setColumnSelectionAllowed(false);
		_tblTable.setRowSelectionAllowed(true);
		_tblTable.setToolTipText("Edit the attributes");
		_tblTable.setBackground(Color.CYAN);
		_tblTable.setEnabled(true);
		_tblTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		_tblTable.setPreferredScrollableViewportSize(new Dimension(200,200));

		//build the variable combo box used as the editor of the first column
		initMenus();
        // Column 0 holds Variable objects, so the combo box hands a Variable back to setValueAt.
        TableColumn varColumn = _tblTable.getColumnModel().getColumn(0);
        varColumn.setCellEditor(new DefaultCellEditor(_varCB));
		_tblScrollPane = new JScrollPane(_tblTable);
		_tblScrollPane.setPreferredSize(new Dimension(200,150));
		_pnlTable.add(_tblScrollPane);
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		_pnlButtons.setPreferredSize(new Dimension(200,40));
		add(_pnlButtons,BorderLayout.SOUTH);
		_pnlTable.setPreferredSize(new Dimension(200,175));
		add(_pnlTable,BorderLayout.CENTER);

	}
	
	/**
	 * stopCellEditing makes JTable call setValueAt while the row still holds the value being
	 * edited, so the edit is committed before the model adds a row.
	 */
	void addRow() {
		//stop editing
		if(_tblTable.getCellEditor() != null)
			_tblTable.getCellEditor().stopCellEditing();

		_tableModel.addBlankRow();
	}

	/**
	 * Only the selected row is removed; with no selection getSelectedRow is -1 and nothing
	 * happens.
	 */
	void removeRow() {
		//stop editing
		if(_tblTable.getCellEditor() != null)
			_tblTable.getCellEditor().stopCellEditing();


		if (_tblTable.getSelectedRow()>-1) {
			_tableModel.removeRow( _tblTable.getSelectedRow());
		}
	}
	
	/**
	 * Fills the two given lists in parallel with the shared attributes. Example: conditions {A=1,
	 * B=2} and {A=1, B=3, C=5} give the single row A=1. B is dropped because its values differ,
	 * and C because the first condition lacks it. Values are compared with equals, so Integer 1
	 * and Double 1.0 count as different. Row order follows the HashMap's key order. With null or
	 * no conditions, both lists stay empty.
	 */
	private void updateValues(AbstractList<Variable> vars,
			AbstractList<Number> values) {
		//keep only the attributes shared, with equal values, by all conditions
		if (_conds != null && _conds.length > 0) {
			Map<Variable,Number> atts = new HashMap<Variable,Number>();
			// The code works on a copy, so removing keys below leaves the first condition's own
			// map untouched.
			atts.putAll(_conds[0].getAttributes());
			
			
			for (int k=1;k<_conds.length;k++) {
				Condition cond = _conds[k];
				// Keys are removed through the iterator, which is the only way to drop them during
				// this loop without a ConcurrentModificationException.
				for (Iterator i = atts.keySet().iterator();i.hasNext();) {
				  	Variable var = (Variable) i.next();
				  	if (!cond.isAttribed(var)){

				    	i.remove();
						
				  	} else {
				  		if (!cond.getAttribute(var).equals(atts.get(var))) {
				  			i.remove();
				  		}
				  	}
				}
			}
			
			for (Variable var : atts.keySet()) {
				vars.add(var);
				Number value = atts.get(var);
				values.add(value);
			}
		}
	}

	/**
	 * Row i is _vars[i] with _values[i]. Every change here is made to both lists and to each
	 * condition in _conds, so the table and the conditions stay in step.
	 */
	class CondAttribTableModel extends AbstractTableModel {
		AbstractList<Variable> _vars;
		AbstractList<Number> _values;
		
		public CondAttribTableModel(AbstractList<Variable> vars, AbstractList<Number> values, VariableList varlist) {
			_vars = vars;
			_values = values;
			// Sets the enclosing editor's _varlist, which addBlankRow reads to pick a free
			// variable.
			_varlist = varlist;
		}
		
		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			// Both lists are kept at the same length, so either one gives the row count.
			return _values.size();
		}
		
	    public boolean isCellEditable(int row, int col) {
		        return true;
      }

		@Override
		public Class getColumnClass(int col) {
			if (_values.size() > 0 && getValueAt(0,col) != null) {
				return getValueAt(0, col).getClass();
			} else {
				return String.class;
			}
		}
		
		
		public Object getValueAt(int row, int col) {
			if (col == 0) {
				return _vars.get(row);
			} 
			
			return _values.get(row);

		}
		
		public void setValueAt(Object value,int row,int col) {
			// Edits that arrive for a row index past the end of the lists are dropped.
			if (row > _values.size()-1)
				return;
			if (col == 0) {
				// Changing the variable moves the row's value from the old variable to the new one
				// in each condition.
				Variable newVar = (Variable)value;
				Variable oldVar = _vars.get(row);
				for(int k=0;k<_conds.length;k++) {
					_conds[k].removeAttribute(oldVar);
					_conds[k].addAttribute(newVar, _values.get(row));
				}
				_vars.set(row, newVar);
				return;
			}

			// A value that is not a Number is ignored, and the row keeps its old value.
			if (col == 1 && value instanceof Number) {
				Variable var = _vars.get(row);
				Number newVal = (Number)value;
				for(int k=0;k<_conds.length;k++) {
					_conds[k].removeAttribute(var);
					_conds[k].addAttribute(var, newVal);
				}
				_values.set(row,newVal);

				return;
			}

		}

		public String getColumnName(int col) {
			if (col == 0) {
				return "Variable";
			} else {
				return "Value";
			}
		}
		
		/**
		 * A new row uses the first variable of the list that has no row yet, with value 0, and
		 * writes it into every condition. It does nothing with no conditions or when every variable
		 * of the list already has a row.
		 */
		void addBlankRow() {
			if (_conds == null || _conds.length==0) {
				return;
			}
			Variable var = null;
			// Example: with the variable list [A, B, C] and rows for A and C, the new row gets B.
			for (int k=0;k<_varlist.size() && var == null;k++) {
				if (!_vars.contains(_varlist.getElementAt(k)))
					var = (Variable)_varlist.getElementAt(k);
			}
			if (var == null) {
				return;
			}
			_vars.add(var);
			_values.add(new Integer(0));
			
			for(int k=0;k<_conds.length;k++) {
				_conds[k].addAttribute(var, new Integer(0));
			}
						
			fireTableDataChanged();

		}
		
		/**
		 * index must be a valid row; the editor's removeRow only passes the table's selected row.
		 */
		void removeRow(int index) {
			if (_conds == null || _conds.length == 0) {
				return;
			}

			Variable var = _vars.get(index);
			_vars.remove(index);
			_values.remove(index);
			
			for(int k=0;k<_conds.length;k++) {
				_conds[k].removeAttribute(var);
			}
			
			fireTableDataChanged();
			
			
		}
		
		/**
		 * Replaces the lists without firing a table event; setConditions refreshes the table
		 * itself afterwards.
		 */
		public void setValues(AbstractList<Variable> vars,
				AbstractList<Number> values)
		{
			_vars = vars;
			_values = values;
		}

		
	}
		
	
	
	/**
	 * Adds each variable in the list at the time of the call; this must run before column 0 is
	 * given its editor.
	 */
	private void initMenus() {
		DefaultComboBoxModel cb = new DefaultComboBoxModel();
		for (Iterator j = _varlist.iterator();j.hasNext();) {
			Variable var = (Variable) j.next();
			cb.addElement(var);
		}
		_varCB = new JComboBox(cb);
		
	}

	public void conditionAdded(ConditionsEvent ce) {
		
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
		
	}

	public void conditionRemoved(ConditionsEvent ce) {
		
	}

	/**
	 * Only selection events act here: the table switches to the single selected condition.
	 */
	public void conditionSelected(ConditionsEvent ce) {
		if(_tblTable.getCellEditor() != null)
			_tblTable.getCellEditor().stopCellEditing();

		setConditions(new Condition[]{ce.getCondition()});
	}

	/**
	 * A null array clears the table and disables both buttons. Any other array, even an empty one,
	 * enables them; addBlankRow and removeRow then return early when it is empty.
	 */
	public void setConditions(Condition[] conds) {
		if(_tblTable.getCellEditor() != null)
			_tblTable.getCellEditor().stopCellEditing();

		_conds = conds;

		if (conds == null) {
			_tableModel.setValues(new Vector<Variable>(), new Vector<Number>());
			_btnAdd.setEnabled(false);
			_btnRemove.setEnabled(false);
		} else {
			AbstractList<Variable> vars = new Vector<Variable>();
			AbstractList<Number> values = new Vector<Number>();
			updateValues(vars, values);
			_tableModel.setValues(vars,values);
			_btnAdd.setEnabled(true);
			_btnRemove.setEnabled(true);
		}

		// Clearing the selection keeps an old row index from pointing into the new rows.
		_tblTable.clearSelection();
		_tblTable.updateUI();
	}

	public void observationAdded(ConditionsEvent ce) {
		
	}

	public void observationRemoved(ConditionsEvent ce) {
		
	}
	

}
