/*
 * Shows an editable table of an expression matrix's conditions and writes edited cells back into
 * the matrix's series arrays only when Apply is pressed. Each row holds a condition's index and
 * title, followed by one column per named series. initData builds both the cell array _values and
 * the header array _headers. The JTable is backed directly by _values, so cell edits, the "Set
 * selected" fill and Apply all read and write the same array. Adding a series changes the matrix
 * at once and then rebuilds the table through updateList.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SeriesOrganizer extends JDialog {

	/**
	 * Matrix whose condition titles and series lists are shown; Add series changes it immediately,
	 * while Apply copies table values into it.
	 */
	protected ExtendedDataMatrix _expData = null;

	protected JTable _tbl = null;

	/**
	 * Row-major cells: column 0 is the 1-based condition number, column 1 the condition title, and
	 * columns from 2 on hold series values in getSeriesListNames order.
	 */
	protected Object[][] _values = null;
	protected String[] _headers = null;

	protected JComboBox cmbSerName = null;

	public SeriesOrganizer(Frame owner, ExtendedDataMatrix expData) {
		super(owner, "Expression series organizer");
		_expData = expData;
		initComponents();
		pack();

	}

	protected void initComponents() {
		_values = initData();

		_tbl = new JTable(_values, _headers);

		_tbl.setAutoscrolls(true);
		_tbl.setCellSelectionEnabled(true);

		JScrollPane tableScroll = new JScrollPane(_tbl);
		tableScroll.setOpaque(false);

		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		getContentPane().add(tableScroll);
		// Closing the window frame does nothing; only the Apply and Close buttons dispose the
		// dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		final JButton btnSetSeries = new JButton("Set selected",
				new ImageIcon(getClass().getResource("/images/edit16.png")));
		btnSetSeries.setMaximumSize(new Dimension(100, 35));
		btnSetSeries.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setSeriesForSelectedRows();
			}
		});

		final JButton btnAddSeries = new JButton("Add series",
				new ImageIcon(getClass().getResource("/images/Plus16.png")));
		btnAddSeries.setMaximumSize(new Dimension(100, 35));
		btnAddSeries.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				addSeries();
			}
		});

		final JButton btnApply = new JButton("Apply",
				new ImageIcon(getClass().getResource("/images/Check.png")));
		btnApply.setMaximumSize(new Dimension(100, 35));
		btnApply.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// For each condition row k, series column count starts at 2 and follows the series
				// names in the same iteration order initData used, so the second series name
				// receives _values[k][3].
				for (int k = 0; k < _expData.sizeConditions(); k++) {
					int count = 2;

					for (String serName : _expData.getSeriesListNames()) {
						_expData.getConditionSeriesList(serName)[k] = (String) _values[k][count++];
					}
				}

				dispose();

			}
		});

		final JButton btnClose = new JButton("Close",
				new ImageIcon(getClass().getResource("/images/Delete.png")));
		btnClose.setMaximumSize(new Dimension(100, 35));
		btnClose.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				dispose();

			}
		});

		JPanel buttonsBox = new JPanel(new GridLayout(2, 2));
		buttonsBox.add(btnAddSeries);
		buttonsBox.add(btnSetSeries);
		buttonsBox.add(btnApply);
		buttonsBox.add(btnClose);
		getContentPane().add(buttonsBox);

		_tbl.getTableHeader().setReorderingAllowed(false);

		pack();
	}

	protected void updateList() {
		_values = initData();

		// Back the table by _values again so cell edits stay visible to Apply.
		_tbl.setModel(new JTable(_values, _headers).getModel());
	}

	protected Object[][] initData() {
		// Two leading columns plus one per series, e.g. 4 conditions and 3 series give a 4 x 5
		// array and 5 headers.
		Object[][] outData = new Object[_expData.sizeConditions()][2 + _expData
				.getSeriesListNames().size()];

		_headers = new String[2 + _expData.getSeriesListNames().size()];

		_headers[0] = "#";
		_headers[1] = "Sample";

		int count = 2;

		for (String serName : _expData.getSeriesListNames()) {
			_headers[count++] = serName;
		}

		for (int k = 0; k < _expData.sizeConditions(); k++) {

			outData[k][0] = k + 1;
			outData[k][1] = _expData.getConditionTitle(k);

			count = 2;

			for (String serName : _expData.getSeriesListNames()) {
				String ser = _expData.getConditionSeriesList(serName)[k];
				// Null series entries appear as empty strings so every series cell holds a String,
				// which Apply casts back.
				outData[k][count++] = ((ser == null) ? "" : ser);
			}
		}

		return outData;
	}

	protected void setSeriesForSelectedRows() {
		String serName = JOptionPane
				.showInputDialog("Please enter the name of the series");

		// A cancelled prompt changes no cells.
		if (serName == null) {
			return;
		}

		// Selected rows and columns form a bounding set, so isCellSelected filters out pairs that
		// were not actually chosen when the selection is irregular.
		for (int row : _tbl.getSelectedRows()) {
			for (int col : _tbl.getSelectedColumns()) {
				if (_tbl.isCellSelected(row, col)) {
					_values[row][col] = serName;
				}

			}
		}

		// Cells changed directly in the backing array fire no model events, so the table is
		// repainted to show them.
		_tbl.repaint();
	}

	protected void addSeries() {
		String newName = JOptionPane.showInputDialog(this,
				"Please enter the name of the new condition parameter");

		if (newName == null) {
			return;
		}

		// The new series starts with one null entry per condition, which initData shows as blank
		// cells.
		String[] empty = new String[_expData.sizeConditions()];

		_expData.addConditionSeriesList(newName, empty);

		updateList();

	}

}
