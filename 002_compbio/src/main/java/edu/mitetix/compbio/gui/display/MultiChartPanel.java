package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * A panel showing several charts in a grid of rows and columns.
 */
public class MultiChartPanel extends DisplayPanel {

	/**
	 * The chart in each grid cell, [row][column]; null for an empty cell.
	 */
	protected Chart[][] _charts;
	protected int _rows, _cols;

	/**
	 * @param inNumOfCharts the number of charts that will be added
	 * @param inRows the number of grid rows
	 * @param inCols the number of grid columns
	 */
	public MultiChartPanel(int inNumOfCharts, int inRows, int inCols) {
		// The grid must have room for every chart; extra rows are added if it has not.
		_cols = Math.max(1, inCols);
		_rows = Math.max(inRows, (inNumOfCharts + _cols - 1) / _cols);
		_charts = new Chart[_rows][_cols];
		setLayout(new GridLayout(_rows, _cols));
		setBackground(Color.WHITE);
	}

	/**
	 * Places the chart in the given cell, replacing any chart there.
	 *
	 * @param inUpdateView whether to lay out the panel now; when adding many charts, pass false
	 * and call updateView once at the end.
	 */
	public void addChart(Chart inChart, int inRow, int inCol, boolean inUpdateView) {
		_charts[inRow][inCol] = inChart;
		if (inUpdateView) {
			updateView();
		}
	}

	/**
	 * Lays the charts out in their cells, row by row, and repaints.
	 */
	public void updateView() {
		removeAll();
		for (int r = 0; r < _rows; r++) {
			for (int c = 0; c < _cols; c++) {
				if (_charts[r][c] != null) {
					add(_charts[r][c]);
				} else {
					JPanel empty = new JPanel();
					empty.setOpaque(false);
					add(empty);
				}
			}
		}
		revalidate();
		repaint();
	}
}
