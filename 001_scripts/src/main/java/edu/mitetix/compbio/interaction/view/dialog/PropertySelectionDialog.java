/*
 * Modal dialog that lists the given property strings in a one-column table with multi-row
 * selection and returns the chosen ones through getSelected. Double-clicking or pressing the check
 * button runs finalizeSelection. It checks the selection count against an optional expected count,
 * copies the selected names into _selected and disposes the dialog. The cancel button disposes
 * without copying. Callers make the dialog visible, which blocks while it is modal, and then read
 * getSelected.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * A dialog for the selection of properties from a given collection
 */
public class PropertySelectionDialog extends JDialog
{
	/**
	 * Holds the table of properties
	 */
	private SortableTablePanel _tblSubsets = null;
	
	/**
	 * Holds the properties to choose from
	 */
	private Collection<String> _props = null;
	
	/**
	 * Two buttons for ending this
	 */
	private JButton _btnDone = null;
	private JButton _btnCancel = null;
	
	/**
	 * The selected properties
	 */
	private AbstractList<String> _selected = null;
	
	/**
	 * If not -1, this is the desired number of selections
	 */
	private int _expectedCount = -1;
	
	/**
	 * The parent for the warning message shown when the selection count is wrong.
	 */
	private Frame _owner = null;
	
	public PropertySelectionDialog(Frame owner, Collection<String> props)
	{
		super(owner, "Selection dialog", true);
		_owner = owner;
		_props = props;
		initComponents();
		setLocation(400, 100);
		setMaximumSize(new Dimension(300, 500));
	}
	
	/**
	 * Set a constraint on the number of allowed selections
	 */
	public void setExpectedCount(int count)
	{
		// Must be called before the dialog is shown to affect finalizeSelection; passing -1
		// removes the constraint.
		_expectedCount = count;
	}
	
	private void initComponents()
	{
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		
		// Rows follow the collection's iteration order, one property per row.
		Object[][] data = new Object[_props.size()][1];
		int count = 0;
		for (String prop : _props)
		{
			data[count++][0] = prop;
		}
		
		_tblSubsets = new SortableTablePanel(new String[] { "Property" }, data, null, 0, true);
		_tblSubsets.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_tblSubsets.getTable().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click finalizes with whatever rows are selected at that moment, under
				// the same count check as the check button.
				if (e.getClickCount() >= 2)
				{
					finalizeSelection();
				}
			}});
		
		getContentPane().add(_tblSubsets);
		
		Box boxButtons = new Box(BoxLayout.LINE_AXIS);
		
		_btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
		_btnDone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				finalizeSelection();
			}});
		
		boxButtons.add(_btnDone);
		
		_btnCancel = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));
		_btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}});
		
		boxButtons.add(_btnCancel);
		
		getContentPane().add(boxButtons);
		
		pack();
		setMinimumSize(new Dimension(200, 250));
	}
	
	private void finalizeSelection()
	{
		if(_expectedCount != -1)
		{
			// Verify number of selections
			int count = _tblSubsets.getTable().getSelectedRows().length;
			// Example: with an expected count of 2 and three rows selected, the message asks for 2
			// rows, and the dialog stays open with its selection intact.
			if (count != _expectedCount)
			{
				JOptionPane.showMessageDialog(_owner, "Please select " + _expectedCount + " rows");
				return;
			}
		}
		updateSelected();
		dispose();
	}
	
	/**
	 * Updates the selected list according to the selected table rows
	 */
	private void updateSelected()
	{
		_selected = new ArrayList<String>();
		int[] sels = _tblSubsets.getTable().getSelectedRows();
		Object[][] data = _tblSubsets.getData();
		for (int k=0; k<sels.length; ++k)
		{
			// The table's selected row indices index the panel's data array. The cast holds
			// because every cell was filled from the String collection.
			_selected.add((String)data[sels[k]][0]);
		}
	}
	
	/**
	 * Provide the selected properties
	 */
	public AbstractList<String> getSelected()
	{
		// Returns null if the dialog was cancelled, closed from its window or never finalized.
		return _selected;
	}
}
