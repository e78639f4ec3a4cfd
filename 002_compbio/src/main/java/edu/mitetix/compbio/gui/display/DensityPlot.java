/*
 * Shows a non-modal dialog that draws, for one or more rows of numbers, a normalized histogram as
 * a polyline, plus a dashed vertical line at each row's median. Each constructor copies its input
 * into _sorted as doubles and then calls init. init sorts every row, has initDensities bin all
 * rows over one shared min..max range, writes the bin fractions to temp.dens.txt and only then
 * adds the PlotPanel. PlotPanel reads _sorted, _densities, _xs, _min, _max and _maxDens during
 * painting, so all of them must be filled before the panel is created.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A plot of the value distributions of the given data
 *
 */
public class DensityPlot extends JDialog {
    private JPanel _pnlPlot;

    // Show this number of points
    private int _points = 50;
    // This number of marks on the X axis
    private int _marks = 50;

    /**
     * One row per curve, sorted ascending in init; rows may have different lengths.
     */
    private double[][] _sorted = null;
    /**
     * _densities[c][s] is the fraction of row c's values that fall into bin s, so each row sums to
     * 1.
     */
    private double[][] _densities = null;
    /**
     * Left edge of each bin, from _min upward in equal steps; the values also serve as the x-axis
     * tick labels.
     */
    private double[] _xs = null;

    private double _min = 0.0;
    private double _max = 0.0;
    /**
     * Largest bin fraction over all rows; heights are divided by it, so the tallest bin of any
     * curve reaches the top of the plot area.
     */
    private double _maxDens = 0.0;

    /**
     * The curve and median-line colour for row c is _colors[c % _colors.length].
     */
    private Color[] _colors = new Color[] { Color.BLACK, Color.RED, Color.BLUE, Color.CYAN, Color.GREEN };

    /**
     * One pixel drawn, one pixel skipped, used for the median lines.
     */
    private BasicStroke _dashedStroke = 
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_ROUND, 1, new float[] {1, 1}, 0);
            
    public DensityPlot(Frame inParentFrame, String inTitlePostfix, float[][] inData, boolean inIsSym) {
        super(inParentFrame, "Density Plot:" + inTitlePostfix, false);
        if (inIsSym) {// Take only the elements above the diagonal
            // Only entries strictly above the diagonal are kept, giving n*(n-1)/2 values in a
            // single row; for a 4x4 matrix that is 6 values, with the diagonal and lower triangle
            // dropped.
            _sorted = new double[1][(inData.length * (inData.length - 1)) / 2];
            int c = 0 ;            
            for (int i = 0 ; i < inData.length ; i++) {
                for (int j = i + 1 ; j < inData.length ; j++) {
                    _sorted[0][c++] = inData[i][j];
                }
            }
        } else {// Just put all the full matrix values
            // Each matrix row becomes its own curve, and rows keep their own lengths.
            _sorted = new double[inData.length][];
            for (int cl = 0 ; cl < _sorted.length ; cl++) {
                _sorted[cl] = new double[inData[cl].length];
                for (int g = 0 ; g < _sorted[cl].length ; g++) {
                    _sorted[cl][g] = inData[cl][g];
                }
            }
        }

        init();
    }
    
    public DensityPlot(Frame inParentFrame, String inTitlePostfix, float[] inData) {
        super(inParentFrame, "Density Plot:" + inTitlePostfix, false);
        _sorted = new double[1][inData.length];
        for (int g = 0 ; g < inData.length ; g++) {
            _sorted[0][g] = inData[g];
        }
        init();
    }
    
    public DensityPlot(Frame inParentFrame, String inTitlePostfix, double[] inData) {
        super(inParentFrame, "Density Plot:" + inTitlePostfix, false);
        _sorted = new double[1][inData.length];
        for (int g = 0 ; g < inData.length ; g++) {
            _sorted[0][g] = inData[g];
        }
        init();
    }
    
    public DensityPlot(Frame inParentFrame, double[] inData) {
        super(inParentFrame, "Density Plot", false);
        _sorted = new double[1][inData.length];
        for (int g = 0 ; g < inData.length ; g++) {
            _sorted[0][g] = inData[g];
        }
        init();
    }
    
    public DensityPlot(Frame inParent, String inTitlePost, SimilarityMatrix inSimMat) {
        // Goes through the double[] constructor, so a similarity matrix always yields a single
        // curve.
        this(inParent,inTitlePost, inSimMat.getSimilaritiesArray());
    }
    
    
    /**
     * Sorting has to come first, because initDensities takes each row's first and last elements as
     * its min and max, and drawLines takes the middle element as the median.
     */
    private void init() {
        for (int i = 0 ; i < _sorted.length ; i++) {
            Arrays.sort(_sorted[i]);
        }
        initDensities();

        try {
            // One line per row with tab-separated bin fractions; an IOException is ignored, so the
            // dialog still opens.
            BufferedWriter bw = OutputUtilities.openOutput("temp.dens.txt");
            for (int c = 0 ; c < _densities.length ; c++) {
                for (double v : _densities[c]) {
                    bw.write(v + "\t");
                }
                bw.write("\n");
            }
            bw.close();
        } catch (IOException ie) {            
        }

        // The panel is built last, after every field it paints from has been set.
        initComponents();
    }
    
    private void initComponents() {
        _pnlPlot = new PlotPanel();
        getContentPane().add(_pnlPlot);
        setSize(400, 400);
    }
    
    /**
     * Initialize the different densitiy areas depending on the data given.
     */
    private void initDensities() {
        _maxDens = 0.0;
        
        // Every row needs at least one value, because index 0 and length-1 are read for the row's
        // extremes.
        float[] mini = new float[_sorted.length];
        float[] maxi = new float[_sorted.length];

        for (int c = 0 ; c < _sorted.length ; c++) {
            mini[c] = (float) _sorted[c][0];
            maxi[c] = (float) _sorted[c][_sorted[c].length - 1];
        }
        _min = VecCalc.getMin(mini);
        _max = VecCalc.getMax(maxi);
        
        // There are _points-1 intervals, so _xs runs from _min up to _max; for example, min 0 and
        // max 49 give a step of 1. If every value is equal, the step is 0, (v-_min)/step is NaN,
        // the int cast gives 0, and all values land in bin 0.
        double step = (_max - _min) / (_points - 1);
        _xs = new double[_points];
        _densities = new double[_sorted.length][_points];

        double pos = _min;
        for (int s = 0 ; s < _points ; s++) {
            _xs[s] = pos;
            pos += step;
        }

        for (int c = 0 ; c < _sorted.length ; c++) {
            for (int g = 0 ; g < _sorted[c].length ; g++) {
                double v = _sorted[c][g];
                // The index is the floor of the offset divided by the step: with min 0 and step 1,
                // v=3.7 goes to bin 3 and the maximum value 49 goes to bin 49. Rounding can push
                // the maximum one past the end, and the clamp below catches that.
                int ind = (int) ((v - _min) / step);
                if (ind > _points-1) {// Just in case the last value has exceeded the boundaries
                    ind = _points - 1;
                }
                // Each value adds 1/rowLength, so rows of different sizes give comparable curves.
                _densities[c][ind] += 1.0 / _sorted[c].length;
                if (_densities[c][ind] > _maxDens) {
                    _maxDens = _densities[c][ind];
                }
            }
        }
    }
    
    /**
     * Panel where the plot data is drawn
     */
    private class PlotPanel extends DisplayPanel { 
        
        /**
         * Margins in pixels; the large bottom margin leaves room for the vertical tick labels.
         */
        private int margeLeft = 20, margeTop = 5, margeBottom = 50, margeRight = 55;
        
        /**
         * Creates a new instance of PlotPanel
         */
        public PlotPanel() {
            super.setBackground(Color.WHITE);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // The clip is widened to the whole panel so that every later getClipBounds call gives
            // the panel's full size.
            g.setClip(0, 0, getWidth(), getHeight());
            drawAxis(g);
            drawLines(g);

            // Layout is derived from the clip rectangle, which is set to the whole panel above.
            int width = g.getClipBounds().width - (margeLeft + margeRight);
            int height = g.getClipBounds().height - (margeTop + margeBottom);

            // Horizontal spacing between bins; with a 400 px panel, width is 325 and pstep is 6.5,
            // so the last point lands at 49*6.5, a little short of the plot area's right edge.
            double pstep = (double) width / _points;
            
            for (int c = 0 ; c < _sorted.length ; c++) {
                g.setColor(_colors[c % _colors.length]);
                // A fraction of 0 maps to the bottom of the plot area (margeTop+height) and
                // _maxDens maps to margeTop.
                int prevX = g.getClipBounds().x + margeLeft, prevY = 
                    g.getClipBounds().y + margeTop + (int) (height * (1.0 - _densities[c][0] / _maxDens));                
                for (int i = 1 ; i < _xs.length ; i++) {
                    final int posX = g.getClipBounds().x + margeLeft + (int) (i * pstep);
                    final int posY = g.getClipBounds().y + margeTop + (int) (height * (1.0 - _densities[c][i] / _maxDens));
                    
                    g.drawLine(prevX, prevY, posX, posY);
                    prevX = posX ; prevY = posY; 
                }
            }            
        }
        
        /**
         * The general scale on X
         */
        private void drawAxis(Graphics g) {            
            // The axis lies 5 px below the bottom of the plot area, and the ticks reach 4 px
            // either side of it.
            final int y = g.getClipBounds().y + g.getClipBounds().height - margeBottom + 5;
            g.drawLine(g.getClipBounds().x + margeLeft + 5, y, g.getClipBounds().x + margeLeft + g.getClipBounds().width - 5, y); 
            
            int width = g.getClipBounds().width - (margeLeft + margeRight);
            final double pstep = (double) width / _marks;
            // Rotating the font by 90 degrees makes each label run vertically from its tick.
            rotateFont(g,90);
            for (int s = 0 ; s < _marks ; s++) {
                final int posX = g.getClipBounds().x + margeLeft + (int) (s * pstep);
                g.drawLine(posX, y-4, posX, y+4);
                // Tick s shows the edge of bin floor(s/_marks*_points); since rel stays below 1,
                // the index stays below _points, and with both counts at 50, tick s labels _xs[s].
                final double rel = ((double) s)/_marks;
                final int xpos = (int) (rel * _points); 
                g.drawString(String.valueOf(_xs[xpos]), posX, y + 6);
            }
        }
        
        /**
         * Dashed vertical line at the median of each curve
         */
        private void drawLines(Graphics g) {
            // The current stroke is saved and restored afterwards, so the curves drawn later in
            // paint come out solid.
            Stroke basicStroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(_dashedStroke);
            for (int c = 0 ; c < _sorted.length ; c++) {
                // The element at length/2 of the sorted row; for an even length this is the upper
                // middle value, for example index 2 of 4.
                final double median = _sorted[c][_sorted[c].length / 2];
                // The median's position in [0,1] on the same shared min..max scale that was used
                // for binning.
                final double medianRel = (median - _min) / (_max - _min);
                final int width = g.getClipBounds().width - (margeLeft + margeRight);
                final int X = g.getClipBounds().x + margeLeft + (int) (medianRel * width);
                g.setColor(_colors[c % _colors.length]);
                // Runs from 5 px below the top down to the bottom of the plot area.
                g.drawLine(X, g.getClipBounds().y + 5, X, g.getClipBounds().y + g.getClipBounds().height - margeBottom);
                g.setColor(Color.BLACK);
            }
            ((Graphics2D) g).setStroke(basicStroke);
        }
    }
}
