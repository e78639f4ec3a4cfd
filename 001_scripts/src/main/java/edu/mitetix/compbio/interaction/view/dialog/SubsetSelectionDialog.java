/*
 * Modal dialog that lists modules with their sizes in a sortable table. When the check button is
 * pressed, it keeps the modules of the selected rows for the caller. Callers read getSelected
 * after the dialog closes.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Module;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SubsetSelectionDialog extends JDialog {

	private SortableTablePanel _table = null;
	private AbstractList<Module> _sets = null;
	private JButton _btnDone = null;

	/**
	 * Stays null unless the check button is pressed, e.g. when the dialog is closed from the
	 * window frame.
	 */
	private AbstractList<Module> _selected = null;

	public SubsetSelectionDialog(Frame owner, AbstractList<Module> sets) {
		super(owner, "Subset selection", true);
		_sets = sets;

		initComponents();

		setLocation(300, 200);
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {
		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		// Each row holds the module itself in column 0, so updateSelected can recover it by row,
		// and its size in column 1.
		Object[][] data = new Object[_sets.size()][2];

		for (int k = 0; k < _sets.size(); k++) {
			data[k][0] = _sets.get(k);
			data[k][1] = _sets.get(k).size();
		}

		_table = new SortableTablePanel(new String[] { "Module", "Size" }, data,
				null, -1, true);
		_table.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		getContentPane().add(new JScrollPane(_table));

		_btnDone = new JButton(new ImageIcon(getClass().getResource(
				"/images/Check.png")));
		_btnDone.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				updateSelected();
				dispose();
			}

		});

		getContentPane().add(_btnDone);

		this.setSize(150, 300);
	}

	@SuppressWarnings("unchecked")
	private void updateSelected() {
		_selected = new ArrayList();

		// Selected row indices index the table panel's data array, whose column 0 is cast back to
		// Module.
		int[] sels = _table.getTable().getSelectedRows();

		for (int k = 0; k < sels.length; k++)
			_selected.add((Module) _table.getData()[sels[k]][0]);
	}

	public AbstractList<Module> getSelected() {
		return _selected;
	}
}
