package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders cells as links: blue underlined text. Marked values are painted on the marking color,
 * and values given to colorBackground on their own color. The table's cursor takes this
 * renderer's cursor while the mouse is over a cell it renders.
 */
public class LinkRenderer extends DefaultTableCellRenderer {

	private Collection<String> _marked = new ArrayList<String>();
	private Color _markingColor = Color.RED;
	private Map<Object, Color> _specialBg = new HashMap<Object, Color>();

	public LinkRenderer(final JTable table) {
		table.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				int col = table.columnAtPoint(e.getPoint());
				int row = table.rowAtPoint(e.getPoint());
				if (row != -1 && col != -1 && table.getCellRenderer(row, col) == LinkRenderer.this) {
					table.setCursor(getCursor());
				} else {
					table.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
	}

	/**
	 * The values to mark. The collection is kept, not copied, so later changes to it show.
	 */
	public void setMarked(Collection<String> inMarked) {
		_marked = inMarked;
	}

	public void setMarkingColor(Color inColor) {
		_markingColor = inColor;
	}

	public void resetMarks() {
		_marked.clear();
	}

	/**
	 * Cells with any of the given values get the given background, unless marked.
	 */
	public void colorBackground(Collection<Object> vals, Color inCol) {
		for (Object val : vals) {
			_specialBg.put(val, inCol);
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String text = (value == null) ? "" : value.toString();
		setText("<html><u><font color=\"blue\">" + text + "</font></u></html>");
		// Marking takes precedence over the special colors, which take precedence over selection.
		if (_marked.contains(text)) {
			setBackground(_markingColor);
		} else if (value != null && _specialBg.containsKey(value)) {
			setBackground(_specialBg.get(value));
		} else if (isSelected) {
			setBackground(table.getSelectionBackground());
		} else {
			setBackground(Color.WHITE);
		}
		return this;
	}
}
