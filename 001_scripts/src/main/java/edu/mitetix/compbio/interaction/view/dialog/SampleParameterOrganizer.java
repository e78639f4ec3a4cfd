/*
 * Dialog that shows an expression matrix's conditions as rows, each with a row number, the sample
 * title and one editable column per sample parameter series, and writes edits back into the
 * matrix. _values is both the table's backing store and the source that updateExpressionDataset
 * copies into the matrix's per-condition series arrays. Adding a parameter first commits pending
 * edits, then adds an empty series to the matrix, then rebuilds _values, _headers and the table
 * model from the matrix. Apply commits and disposes; Close disposes without committing.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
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
import javax.swing.WindowConstants;

/**
 * Offers table view for managing sample parameters
 */
public class SampleParameterOrganizer extends JDialog
{
	protected ExtendedDataMatrix _expData = null;
	protected JTable _tbl = null;
	/**
	 * Rows are conditions. Column 0 holds the 1-based index, column 1 the title, and columns from
	 * 2 onward the series in getSeriesListNames order.
	 */
	protected Object[][] _values = null;
	protected String[] _headers = null;
	protected JComboBox cmbSerName = null;
	
	public SampleParameterOrganizer(Frame owner, ExtendedDataMatrix expData)
	{
		super(owner, "Expression series organizer");
		_expData = expData;
		initComponents();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();
        // initComponents has already packed the dialog, so getSize returns the packed size used
        // here to centre it on screen.
        setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);
        pack();
	}
	
	protected void initComponents()
	{
		// initData also fills _headers, so it must run before the table is built.
		_values = initData();
		// This constructor backs the table with _values itself, so cell edits land in _values,
		// which updateExpressionDataset reads.
		_tbl = new JTable(_values, _headers);
		_tbl.setAutoscrolls(true);
		_tbl.setCellSelectionEnabled(true);
		JScrollPane tableScroll = new JScrollPane(_tbl);
		tableScroll.setOpaque(false);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		getContentPane().add(tableScroll);
		// The window's close button does nothing, so the dialog is left only through Apply or
		// Close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JButton btnSetSeries = new JButton("Set selected", new ImageIcon(getClass().getResource("/images/edit16.png")));
		btnSetSeries.setMaximumSize(new Dimension(100, 35));
		btnSetSeries.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setSeriesForSelectedRows();
			}});
		
		JButton btnAddSeries = new JButton("Add parameter", new ImageIcon(getClass().getResource("/images/Plus16.png")));
		btnAddSeries.setMaximumSize(new Dimension(100, 35));
		btnAddSeries.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addSampleParameter();
			}});
		
		JButton btnApply = new JButton("Apply", new ImageIcon(getClass().getResource("/images/Check.png")));
		btnApply.setMaximumSize(new Dimension(100, 35));
		btnApply.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updateExpressionDataset();
				dispose();
			}});
		
		JButton btnClose = new JButton("Close", new ImageIcon(getClass().getResource("/images/Delete.png")));
		btnClose.setMaximumSize(new Dimension(100, 35));
		btnClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}});
		
		JPanel buttonsBox = new JPanel(new GridLayout(2, 2));
		
		
		buttonsBox.add(btnAddSeries);
		buttonsBox.add(btnSetSeries);
		buttonsBox.add(btnApply);
		buttonsBox.add(btnClose);
		
		getContentPane().add(buttonsBox);
		
		// Column reordering is disabled so that view column indices stay equal to the _values
		// column indices that setSeriesForSelectedRows writes to.
		_tbl.getTableHeader().setReorderingAllowed(false);
		
		pack();
	}
	
	protected void updateExpressionDataset()
	{
		for (int k=0; k<_expData.sizeConditions(); ++k)
		{
			// Series columns start after the number and title columns and must follow the same
			// name order that initData used to build them.
			int count = 2;
			for (String serName : _expData.getSeriesListNames())
			{
				// Example: with series names X then Y, condition k takes X from _values[k][2] and
				// Y from _values[k][3].
				_expData.getConditionSeriesList(serName)[k] = (String)_values[k][count++];
			}
		}
	}
	
	protected void updateList()
	{
		_values = initData();
		// A temporary JTable builds a model backed by the new _values, so later edits again land
		// in the array that updateExpressionDataset reads.
		_tbl.setModel(new JTable(_values, _headers).getModel());
	}
	
	protected Object[][] initData()
	{
		Object[][] outData = new Object[_expData.sizeConditions()][2 + _expData.getSeriesListNames().size()];
		_headers = new String[2 + _expData.getSeriesListNames().size()];
		_headers[0] = "#";
		_headers[1] = "Sample";
		int count = 2;
		for (String serName : _expData.getSeriesListNames())
		{
			_headers[count++] = serName;
		}
		for (int k=0; k<_expData.sizeConditions(); ++k)
		{
			outData[k][0] = k+1;
			outData[k][1] = _expData.getConditionTitle(k);
			count = 2;
			for (String serName : _expData.getSeriesListNames())
			{
				String ser = _expData.getConditionSeriesList(serName)[k];
				// Null series entries are shown as empty strings, so committing the table writes
				// "" back where the matrix had null.
				outData[k][count++] = (ser == null) ? "" : ser;
			}
		}
		
		return outData;
	}
	
	protected void setSeriesForSelectedRows()
	{
		String serName = JOptionPane.showInputDialog("Please enter the name of the sample parameter");
		// Cancelling the input box returns null and leaves the table unchanged.
		if (serName == null) return;
		for (int row : _tbl.getSelectedRows())
		{
			for (int col : _tbl.getSelectedColumns())
			{
				if (_tbl.isCellSelected(row, col))
				{
					// Writes straight into _values. The table shows the change after the repaint,
					// but the matrix sees it only after Apply or after a parameter is added.
					_values[row][col] = serName;
				}
			}
		}
		_tbl.repaint();
	}
	
	protected void addSampleParameter()
	{
		String newName = JOptionPane.showInputDialog(this, "Please enter the name of the new sample parameter");
		if (newName == null) return;
		// Commits the current edits first, because updateList rebuilds _values from the matrix and
		// would otherwise drop them.
		updateExpressionDataset();
		// A new array of nulls, which initData shows as empty cells.
		String[] empty = new String[_expData.sizeConditions()];
		_expData.addConditionSeriesList(newName, empty);
		updateList();
	}
}
