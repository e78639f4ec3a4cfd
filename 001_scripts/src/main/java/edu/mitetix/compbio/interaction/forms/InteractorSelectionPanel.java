/*
 * Lets the user pick a subset of an interaction map's interactors by moving them between two
 * lists. The left list shows every node of the map sorted by symbol. The right list shows the
 * chosen ones. The add and remove buttons edit the shared _selected set and then rebuild the right
 * list from it. Callers read the result through getSelected, and they call updateAllList when the
 * map's nodes change.
 */
package edu.mitetix.compbio.interaction.forms;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InteractorSelectionPanel extends JPanel
{
	private Box _pnlLeft = new Box(BoxLayout.PAGE_AXIS);
	private JLabel _lblAll = new JLabel("All");
	private JList _lstAll;
	private Box _pnlMiddle = new Box(BoxLayout.PAGE_AXIS);
	private JButton _btnAdd;
	private JButton _btnRemove;
	private Box _pnlRight = new Box(BoxLayout.PAGE_AXIS);
	private JLabel _lblSelected = new JLabel("Selected");
	private JList _lstSelected;

	private InteractionMap _im;
	/**
	 * Ordered by Interactor symbol through InteractorComparator. A TreeSet uses the comparator for
	 * equality, so two interactors with the same symbol count as one entry and the second is never
	 * added.
	 */
	private Set _selected = new TreeSet(new InteractorComparator());

	public InteractorSelectionPanel(InteractionMap im)
	{
			_im = im;
			this.initComponents();
	}

	private void initComponents()
	{
		// Set panel layout
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		// Left panel containing list of all interactors
		_lblAll.setForeground(Color.BLUE);
		_pnlLeft.add(_lblAll);
		DefaultListModel allModel = new DefaultListModel();
		_lstAll = new JList(allModel);
		_lstAll.setVisibleRowCount(10);
		_lstAll.setFixedCellWidth(60);
		_lblAll.setLabelFor(_lstAll);
		_lstAll.setMinimumSize(new Dimension(60, 100));
		_pnlLeft.add(new JScrollPane(_lstAll));

		// Middle panel with buttons
		_btnAdd = new JButton(new ImageIcon(getClass().getResource("/images/right.gif")));
		_btnAdd.setAlignmentX(JButton.CENTER_ALIGNMENT);
		_btnAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addInteractors();
			}
		});
		_pnlMiddle.add(_btnAdd);
		_btnRemove = new JButton(new ImageIcon(getClass().getResource("/images/left.gif")));
		_btnRemove.setAlignmentX(JButton.CENTER_ALIGNMENT);
		_btnRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removeInteractors();
			}
		});
		_pnlMiddle.add(_btnRemove);

		// Right panel containing selected interactors
		_lblSelected.setForeground(Color.BLUE);
		_pnlRight.add(_lblSelected);
		DefaultListModel selectedModel = new DefaultListModel();
		_lstSelected = new JList(selectedModel);
		_lstSelected.setFixedCellWidth(80);
		_lstSelected.setVisibleRowCount(10);
		_lblSelected.setLabelFor(_lstSelected);
		_lstSelected.setMinimumSize(new Dimension(60, 100));
		_pnlRight.add(new JScrollPane(_lstSelected));

		// Fill panel
		this.add(_pnlLeft);
		this.add(Box.createHorizontalStrut(8));
		this.add(_pnlMiddle);
		this.add(Box.createHorizontalStrut(8));
		this.add(_pnlRight);

		// Runs last because it needs _lstAll to exist. The left list starts filled, and the right
		// list starts empty.
		updateAllList();
	}

	/**
	 * Returns the live set rather than a copy. Changes a caller makes here are not shown in the
	 * right list until an add or remove rebuilds it.
	 */
	public Set getSelected()
	{
		return _selected;
	}

	public void updateAllList()
	{
		// Sorts the map's nodes into a fresh set on each call, so the list follows the current
		// map. Nodes that share a symbol collapse to one row.
		Set nodes = new TreeSet(new InteractorComparator());
		nodes.addAll(_im.getNodes());
		_lstAll.setListData(nodes.toArray());
	}

	/**
	 * Interactors that are already selected are ignored by the set. For example, adding A and B
	 * when A is already chosen leaves {A, B}.
	 */
	void addInteractors()
	{
		Object[] sel = _lstAll.getSelectedValues();
		for (int k = 0; k < sel.length; ++k)
			_selected.add(sel[k]);
		updateSelectedList();
	}

	/**
	 * Removing an interactor that is not in the set does nothing. The right list is then rebuilt
	 * in symbol order.
	 */
	void removeInteractors()
	{
		Object[] sel = _lstSelected.getSelectedValues();
		for (int k = 0; k < sel.length; ++k)
			_selected.remove(sel[k]);
		updateSelectedList();
	}

	private void updateSelectedList()
	{
		_lstSelected.setListData(_selected.toArray());
	}

	/**
	 * Casts both arguments to Interactor and compares their symbols as strings. Both sets that use
	 * it must therefore hold only Interactor objects.
	 */
	private class InteractorComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Interactor inter1 = (Interactor) o1;
			Interactor inter2 = (Interactor) o2;
			return inter1.getSymbol().compareTo(inter2.getSymbol());
		}
	}
}
