package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.gui.events.HistColumnClickedEvent;
import edu.mitetix.compbio.gui.events.HistColumnClickedListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * A bar chart of named columns. Clicking a column sends a HistColumnClickedEvent, telling
 * whether the right button was used, to the registered listeners.
 */
public class Histogram extends DisplayPanel {

	protected static final int COLUMN_WIDTH = 30;
	protected static final int COLUMN_GAP = 10;
	protected static final int SIDE_MARGIN = 40;
	protected static final int TOP_MARGIN = 30;
	protected static final int BOTTOM_MARGIN = 40;
	protected static final int PLOT_HEIGHT = 200;

	protected String _heading;
	protected String[] _colNames;
	protected float[] _values;
	protected Color _barColor = new Color(70, 110, 200);

	protected ArrayList<HistColumnClickedListener> _listeners = new ArrayList<HistColumnClickedListener>();

	/**
	 * @param inHeading the title drawn above the bars
	 * @param inColNames the column names, one per value
	 * @param inValues the column heights; negative values are drawn as 0
	 */
	public Histogram(String inHeading, String[] inColNames, float[] inValues) {
		_heading = inHeading;
		_colNames = inColNames;
		_values = inValues;
		setBackground(Color.WHITE);
		setToolTipText("");
	}

	public void addColumnClickedListener(HistColumnClickedListener inListener) {
		_listeners.add(inListener);
	}

	public void removeColumnClickedListener(HistColumnClickedListener inListener) {
		_listeners.remove(inListener);
	}

	protected float getMaxValue() {
		float max = 0;
		for (float v : _values) {
			if (v > max) {
				max = v;
			}
		}
		return max;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(2 * SIDE_MARGIN + _values.length * (COLUMN_WIDTH + COLUMN_GAP),
				TOP_MARGIN + PLOT_HEIGHT + BOTTOM_MARGIN);
	}

	/**
	 * The index of the column at the given x position, or -1 between or outside the columns.
	 */
	protected int getColumnAt(int x) {
		int rel = x - SIDE_MARGIN;
		if (rel < 0) {
			return -1;
		}
		int ind = rel / (COLUMN_WIDTH + COLUMN_GAP);
		if (ind >= _values.length || rel % (COLUMN_WIDTH + COLUMN_GAP) >= COLUMN_WIDTH) {
			return -1;
		}
		return ind;
	}

	@Override
	protected void drawDisplay(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int baseY = TOP_MARGIN + PLOT_HEIGHT;
		float max = getMaxValue();

		g.setColor(Color.BLACK);
		if (_heading != null) {
			g.drawString(_heading, SIDE_MARGIN, TOP_MARGIN - 10);
		}
		g.drawLine(SIDE_MARGIN - 5, baseY, SIDE_MARGIN + _values.length * (COLUMN_WIDTH + COLUMN_GAP), baseY);
		g.drawLine(SIDE_MARGIN - 5, TOP_MARGIN, SIDE_MARGIN - 5, baseY);
		g.drawString(String.valueOf(max), 2, TOP_MARGIN + fm.getAscent());

		for (int k = 0; k < _values.length; k++) {
			int x = SIDE_MARGIN + k * (COLUMN_WIDTH + COLUMN_GAP);
			// All bars share one scale, so the highest value fills the plot height.
			int h = (max <= 0 || _values[k] <= 0) ? 0 : (int) (PLOT_HEIGHT * _values[k] / max);
			g.setColor(_barColor);
			g.fillRect(x, baseY - h, COLUMN_WIDTH, h);
			g.setColor(Color.BLACK);
			g.drawRect(x, baseY - h, COLUMN_WIDTH, h);
			String name = _colNames[k];
			// Names wider than a column are cut to fit; the tooltip shows the full name.
			while (name.length() > 1 && fm.stringWidth(name) > COLUMN_WIDTH + COLUMN_GAP) {
				name = name.substring(0, name.length() - 1);
			}
			g.drawString(name, x, baseY + fm.getAscent() + 3);
		}
	}

	@Override
	protected void updateTooltipSettings(MouseEvent me) {
		int ind = getColumnAt(me.getX());
		setToolTipText(ind == -1 ? null : _colNames[ind] + ": " + _values[ind]);
	}

	@Override
	protected void handleMouseClicked(MouseEvent me) {
		int ind = getColumnAt(me.getX());
		if (ind == -1) {
			return;
		}
		HistColumnClickedEvent e = new HistColumnClickedEvent(this, _colNames[ind], SwingUtilities.isRightMouseButton(me));
		for (HistColumnClickedListener l : _listeners) {
			l.columnClicked(e);
		}
	}
}
