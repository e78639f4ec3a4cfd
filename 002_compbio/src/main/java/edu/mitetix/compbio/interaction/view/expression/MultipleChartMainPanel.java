/*
 * Shows one chart per set in a grid, each plotting the set's average expression profile over the
 * data columns with standard-deviation error bars. Sets and names are parallel arrays indexed
 * together. Every chart shares one y-range so profiles can be compared by eye, and the grid sits
 * in a scroll pane.
 */
package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.gui.display.MultiChartPanel;
import edu.mitetix.compbio.gui.display.PatternDisplayer;
import edu.mitetix.compbio.math.VecCalc;

import java.awt.Color;
import java.awt.Frame;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** a panel showing the average expression profile of each set in a grid of charts */
public class MultipleChartMainPanel extends JPanel {

	private Collection[] _sets = null;
	private String[] _names = null;
	private MatrixData _data = null;

	public MultipleChartMainPanel(Frame owner, MatrixData data, Collection[] sets, String[] names) {
		setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		_data = data;
		_sets = sets;
		_names = names;
		initComponents();
	}

	private void initComponents() {
		int numOfPanels = _sets.length;
		// Grid sizing example: 5 sets give rows = cols = 2, and since 4 < 5, rows becomes 3,
		// making six cells.
		int rows = (int)Math.sqrt(numOfPanels);
		int cols = rows;
		if (rows * cols < numOfPanels) {
			rows++;
		}
		float max = Float.NEGATIVE_INFINITY;
		float min = Float.POSITIVE_INFINITY;
		float[][] patterns = new float[numOfPanels][];
		float[][] errBars = new float[numOfPanels][];
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(_data);
		for (int i=0; i < numOfPanels; i++) {
			// find minimal \ maximal values
			Collection set = _sets[i];
			patterns[i] = mda.getAverageProfile(set);
			errBars[i] = mda.getStds(set);
			float maxErr_i = VecCalc.getMax(errBars[i]);
			// Each set's range is widened by its largest std, so error bars stay inside the shared
			// y-range.
			float min_i = VecCalc.getMin(patterns[i]) - maxErr_i;
			float max_i = VecCalc.getMax(patterns[i]) + maxErr_i;
			if (min_i < min) {
				min = min_i;
			}
			if (max_i > max) {
				max = max_i;
			}
		}

		boolean[] connectivityInfo = new boolean[_sets.length];
		// Every entry is true, and the same array is passed with each pattern.
		Arrays.fill(connectivityInfo, true);
		MultiChartPanel panel = new MultiChartPanel(numOfPanels, rows, cols);
		for (int i = 0; i < numOfPanels; i++) {
			// display the data
			PatternDisplayer disp_i = new PatternDisplayer(min, max, patterns[i].length, _names[i], _names[i]);
			disp_i.setDrawErrBars(true);
			// Charts are placed row-major; for example, i = 4 with cols = 2 goes to row 2, column
			// 0.
			panel.addChart(disp_i, i / cols, i % cols, false);
			disp_i.addPattern(patterns[i], "", errBars[i], connectivityInfo);
			disp_i.colorPatterns(Color.red);
		}
		panel.updateView();
		add(new JScrollPane(panel));
	}
}
