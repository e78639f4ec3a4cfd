package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.gui.display.MultiChartPanel;
import edu.mitetix.compbio.gui.display.PatternDisplayer;
import edu.mitetix.compbio.math.VecCalc;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Display of multiple patterns on the same chart
 */

public class MultipleChartDialog extends JDialog {

    private Collection _sets[] = null;
    private String _names[] = null;
    private MatrixData _data = null;
    protected MultiChartPanel _panel = null;
    protected JToolBar _toolbar = null;

    /**
     * C'tor - Build GUI
     *
     * @param owner owner frame for dialog
     * @param data  matrix data of the patterns
     * @param sets  collection of sets to be compared
     * @param names collection of names for the sets
     */
    public MultipleChartDialog(Frame owner, MatrixData data, Collection[] sets, String[] names) {
        // Non-modal, so the owner stays usable while the charts are shown.
        super(owner, "Multiple Patterns", false);
        _data = data;
        _sets = sets;
        _names = names;
        initComponents();
        pack();
    }

    private void initComponents() {
        // format
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

        // toolbar
        _toolbar = createToolBar();
        _toolbar.setAlignmentX(LEFT_ALIGNMENT);
        getContentPane().add(_toolbar);

        // One chart per set; _names must have at least as many entries as _sets.
        final int numOfPanels = _sets.length;

        // selects the closest shape
        int rows = (int) Math.sqrt(numOfPanels);
        // The grid starts as a square of floor(sqrt(n)) and grows by one row, then one column,
        // when that is too small. For n=5: 2x2=4 < 5, so the grid is 3 rows by 2 columns.
        int cols = rows;
        if (rows * cols < numOfPanels) {
            rows++;
        }
        if (rows * cols < numOfPanels) {
            cols++;
        }

        // pre-analyze to find the min & max so display patterns linearly
        float max = Float.NEGATIVE_INFINITY;
        float min = Float.POSITIVE_INFINITY;
        float[][] patterns = new float[numOfPanels][];
        float[][] errBars = new float[numOfPanels][];
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(_data);
        for (int i = 0; i < numOfPanels; i++) {
            Collection set = _sets[i];
            patterns[i] = mda.getAverageProfile(set);
            errBars[i] = mda.getStds(set);

            // Widens the range by the largest std so error bars stay inside the axes. For example,
            // a profile of 1..3 with max std 0.5 gives 0.5..3.5.
            float maxErr_i = VecCalc.getMax(errBars[i]);

            float min_i = VecCalc.getMin(patterns[i]) - maxErr_i;
            float max_i = VecCalc.getMax(patterns[i]) + maxErr_i;

            // update min and max
            if (min_i < min) {
                min = min_i;
            }
            if (max_i > max) {
                max = max_i;
            }
        }


        // used for display of error bars
        boolean[] connectivityInfo = new boolean[_sets.length];
        // All true, so every point of each pattern is treated as connected when drawing.
        Arrays.fill(connectivityInfo, true);

        _panel = new MultiChartPanel(numOfPanels, rows, cols);
        for (int i = 0; i < numOfPanels; i++) {
            PatternDisplayer disp_i = new PatternDisplayer(min, max, patterns[i].length, new String[]{_names[i]}, _names[i], "");
            disp_i.setDrawErrBars(true);

            // Charts are placed row by row. With cols=2, chart i=3 goes to row 1, column 1.
            _panel.addChart(disp_i, i / cols, i % cols, false);

            disp_i.addPattern(patterns[i], "", errBars[i], connectivityInfo);
            disp_i.colorPatterns(Color.red);
        }
        _panel.updateView();

        // add to gui
        add(new JScrollPane(_panel));
    }

    /**
     * Creates standard toolbar for the dialog
     *
     * @return built toolbar
     */

    protected JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        // save image
        JButton saveImage = (JButton) toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/Camera.png"))));
        saveImage.setToolTipText("Save Image");
        saveImage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveImage();
            }
        });
        return toolBar;
    }


    /**
     * Save visualiztion screenshot to file
     */
    public void saveImage() {
        JFileChooser jfc = new JFileChooser();
        int returnVal = jfc.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                this._panel.saveImageToFile(jfc.getSelectedFile().getPath(), 70, MultiChartPanel.PNG);
            } catch (Exception exp) {
                System.err.println("Error saving...");
                exp.printStackTrace();
            }
        }
    }
}
