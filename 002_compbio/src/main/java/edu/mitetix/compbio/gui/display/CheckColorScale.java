package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A color scale whose entries are added one by one, each a colored square and a label with a
 * check box beside it. Further controls (e.g. a radio button) can be added to an entry's row.
 * The colors and labels given to the constructor may be null: the entries added later are the
 * ones shown.
 */
public class CheckColorScale extends ColorScale {

	private static final int SQUARE_SIZE = 15;

	/**
	 * Entry label -> its check box.
	 */
	private Map<String, JCheckBox> _checks = new HashMap<String, JCheckBox>();

	/**
	 * Entry label -> its row panel.
	 */
	private Map<String, JPanel> _rows = new HashMap<String, JPanel>();

	/**
	 * Listeners that every check box gets, including those of entries added later.
	 */
	private ArrayList<ActionListener> _checkListeners = new ArrayList<ActionListener>();

	/**
	 * Set by setPreferredSize, which then overrides the size computed from the rows.
	 */
	private Dimension _setPrefSize = null;

	public CheckColorScale(Color[] inColors, String[] inLabels, String inHeading, String inAdditionalText, int inSpacing) {
		super(inColors == null ? new Color[0] : inColors, inLabels == null ? new String[0] : inLabels,
				inHeading, inAdditionalText, inSpacing);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}

	/**
	 * Adds a row with a square of the given color, the label and a selected check box. Adding a
	 * label that is already present does nothing.
	 */
	public void addEntry(Color inColor, String inLabel) {
		if (_checks.containsKey(inLabel)) {
			return;
		}
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);

		JCheckBox check = new JCheckBox("", true);
		check.setOpaque(false);
		check.setToolTipText("Show " + inLabel);
		for (ActionListener l : _checkListeners) {
			check.addActionListener(l);
		}
		row.add(check);

		JLabel label = new JLabel(inLabel, new SquareIcon(inColor), JLabel.LEFT);
		row.add(label);

		_checks.put(inLabel, check);
		_rows.put(inLabel, row);
		add(row);
		revalidate();
	}

	/**
	 * Adds a control, preceded by a text label, to the end of the row of the given entry.
	 * Returns false if there is no such entry.
	 */
	public boolean addControlToEntry(String inEntryLabel, Component inControl, String inControlLabel) {
		JPanel row = _rows.get(inEntryLabel);
		if (row == null) {
			return false;
		}
		if (inControlLabel != null) {
			row.add(new JLabel(inControlLabel));
		}
		if (inControl instanceof JComponent) {
			((JComponent) inControl).setOpaque(false);
		}
		row.add(inControl);
		revalidate();
		return true;
	}

	/**
	 * The listener is added to all present check boxes and to those of entries added later.
	 */
	public void addListenerToAllChecks(ActionListener inListener) {
		_checkListeners.add(inListener);
		for (JCheckBox check : _checks.values()) {
			check.addActionListener(inListener);
		}
	}

	/**
	 * Whether the check box of the entry is selected. A label with no entry counts as selected,
	 * so items are shown until their entry is unchecked.
	 */
	public boolean isSelected(String inLabel) {
		JCheckBox check = _checks.get(inLabel);
		if (check == null) {
			return true;
		}
		return check.isSelected();
	}

	/**
	 * The label of the entry the check box belongs to, or null if it belongs to none.
	 */
	public String getCheckBoxLabel(JCheckBox inCheck) {
		for (Map.Entry<String, JCheckBox> e : _checks.entrySet()) {
			if (e.getValue() == inCheck) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public void setPreferredSize(Dimension inSize) {
		super.setPreferredSize(inSize);
		_setPrefSize = inSize;
	}

	@Override
	public Dimension getPreferredSize() {
		if (_setPrefSize != null) {
			return _setPrefSize;
		}
		Dimension d = getLayout().preferredLayoutSize(this);
		return new Dimension(Math.max(d.width, 100), d.height + 10);
	}

	/**
	 * The colored square drawn before each entry label.
	 */
	private static class SquareIcon implements Icon {
		private Color _color;

		SquareIcon(Color inColor) {
			_color = inColor;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(_color);
			g.fillRect(x + 1, y + 1, SQUARE_SIZE - 1, SQUARE_SIZE - 1);
			g.setColor(Color.BLACK);
			g.drawRect(x, y, SQUARE_SIZE, SQUARE_SIZE);
		}

		public int getIconWidth() {
			return SQUARE_SIZE + 1;
		}

		public int getIconHeight() {
			return SQUARE_SIZE + 1;
		}
	}
}
