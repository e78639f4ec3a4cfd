package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.util.URLHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * A cell editor that shows the cell as a button. Pressing it opens the editor's URL with the
 * cell value appended, e.g. a search URL followed by a gene name. The value itself is not
 * changed.
 */
public class ButtonEditor extends DefaultCellEditor {

	protected JButton _button;
	protected String _url = "";
	protected Object _value;

	public ButtonEditor(JCheckBox checkBox) {
		super(checkBox);
		_button = new JButton();
		_button.setOpaque(true);
		_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Editing stops before the page opens, so the table shows the cell normally again.
				fireEditingStopped();
				if (_value != null) {
					URLHandler.displayURL(_url + _value);
				}
			}
		});
	}

	public void setUrl(String inUrl) {
		_url = inUrl;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		_value = value;
		_button.setText(value == null ? "" : value.toString());
		_button.setForeground(table.getSelectionForeground());
		_button.setBackground(table.getSelectionBackground());
		return _button;
	}

	@Override
	public Object getCellEditorValue() {
		return _value;
	}
}
