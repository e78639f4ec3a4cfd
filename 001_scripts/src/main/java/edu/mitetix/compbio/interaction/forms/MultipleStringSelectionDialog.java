/*
 * Modal dialog that lets the user pick several strings from a list. A caller constructs it, calls
 * setVisible(true), which blocks because the dialog is modal, and then reads getSelected. Pressing
 * the check button or double-clicking the list copies the highlighted strings and closes the
 * dialog.
 */
package edu.mitetix.compbio.interaction.forms;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class MultipleStringSelectionDialog extends JDialog
{
	private JList _lstStrings = null;
	private AbstractList<String> _selected = null;
	private JButton _btnDone = null;
	private AbstractList<String> _strings = null;

	public MultipleStringSelectionDialog(Frame owner, String title, AbstractList<String> names)
	{
		super(owner, title, true);
		_strings = names;
		initComponents();

		this.setLocation(300, 200);
	}

	private void initComponents()
	{
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.PAGE_AXIS));

		_lstStrings = new JList(_strings.toArray());
		_lstStrings.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_lstStrings.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me)
			{
				super.mouseClicked(me);
				// A double-click confirms the current selection, which includes the row that was
				// just clicked.
				if (me.getClickCount() > 1)
				{
					updateSelected();
					dispose();
				}
			}
		});
		this.getContentPane().add(new JScrollPane(_lstStrings));

		_btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
		_btnDone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				updateSelected();
				dispose();
			}
		});
		this.getContentPane().add(_btnDone);

		this.pack();
	}

	/**
	 * Maps the selected row indices back into _strings. The result therefore follows list order,
	 * not the order of clicking; for example, picking rows 3 and then 1 gives [row 1, row 3].
	 */
	private void updateSelected()
	{
		_selected = new ArrayList<String>();
		for (int sel: _lstStrings.getSelectedIndices())
			_selected.add(_strings.get(sel));
	}

	/**
	 * Stays null when the dialog is closed without confirming, so callers must check for null.
	 */
	public AbstractList<String> getSelected()
	{
		return _selected;
	}
}
