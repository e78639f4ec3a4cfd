/*
 * JList over a ConditionsCheckList that draws each element, a check box, as its own cell and
 * toggles it on double click; single selection lets getSelectedCondition read the highlighted
 * condition.
 */
package edu.mitetix.compbio.metareg.conditions;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ConditionsCheckListView extends JList {

	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public ConditionsCheckListView(ConditionsCheckList model) {
		super(model);

		setCellRenderer(new CellRenderer());

		// Double click toggles the check box under the mouse
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Single clicks only change the list selection.
				if (e.getClickCount() < 2)
					return;

				int index = locationToIndex(e.getPoint());

				if (index != -1) {
					ConditionsCheckList ccl = (ConditionsCheckList) getModel();
					JCheckBox checkbox = (JCheckBox) getModel().getElementAt(index);

					// Toggling fires the box's item listener, which updates the shared state map;
					// repaint is needed because the model fires no change event.
					checkbox.setSelected(!checkbox.isSelected());
					repaint();
				}
			}
		});

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public String getToolTipText(MouseEvent event) {
		// Returning null turns off tool tips for all cells.
		return null;
	}

	protected Condition getSelectedCondition() {
		ConditionsCheckList model = (ConditionsCheckList) getModel();

		// With nothing selected, the index is -1 and getConditionAt throws.
		return model.getConditionAt(getSelectedIndex());
	}

	protected class CellRenderer implements ListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// The value is the model's check box itself, reused as the renderer component after
			// restyling.
			JCheckBox checkbox = (JCheckBox) value;
			checkbox.setBackground(isSelected ? getSelectionBackground() : getBackground());
			checkbox.setForeground(isSelected ? getSelectionForeground() : getForeground());
			checkbox.setEnabled(isEnabled());
			checkbox.setFont (getFont());
			checkbox.setFocusPainted(false);
			checkbox.setBorderPainted(true);
			checkbox.setBorder(isSelected ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			return checkbox;
		}
	}

	void CheckAllConditions (){
		ConditionsCheckList model = (ConditionsCheckList) getModel();
		
		model.CheckAllConditions();
	}
}
