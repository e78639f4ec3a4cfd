package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.StringForComp;
import edu.mitetix.compbio.expression.ds.AnnotationSupplier;
import edu.mitetix.compbio.expression.ds.MeasurementAnnotationSupplier;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.CustomGradientColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.math.PercentileCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OrderedHash;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An advanced and easy to use viewer for matrix data
 * 
 */

public class SimpleMatrixDataViewer extends DisplayPanel implements ActionListener, ItemMarker {

    /**
     * the location of the image files for displaying the matrix output
     */
    protected String imageDir = "/images/";

    /**
     * <p>
     * If there is only one matrix present in this component, the matrix is
     * horizontally drawn. However if there are more matrices, they are combined
     * together either horizontally or vertically. This member defines whether
     * the matrices are to be combined horizontally or vertically.
     * </p>
     */
    private boolean vertMatOrder = false;

    /**
     * <p>
     * Defines whether the matrices are combined horizontally or vertically in
     * the case that the component is composed from multiple matrices.
     * </p>
     * 
     * @param inVertMatOrder
     *            whether the matrices are combined vertically. In case that the
     *            component is composed from multiple matrices, this parameter
     *            defines whether they are combined vertically (if set to
     *            <code>true</code>) or horizontally (if set to
     *            <code>false</code>).
     */
    public void setVertMatOrder(boolean inVertMatOrder) {

	vertMatOrder = inVertMatOrder;
    }

    /**
     * Retrurns the images directory
     * 
     * @return the directory in which the icon file are located
     */
    public String getImageDir() {

	return imageDir;
    }

    /**
     * Sets the directory in which the icon files are located
     * 
     * @param imageDir
     *            the directory in which the icon file are located
     */
    public void setImageDir(String imageDir) {

	this.imageDir = imageDir;
    }

    /**
     * Enumeration of possible actions reported to the listeners of this panel
     * 
     * 
     */
    public enum ActionType {

	/**
	 * The main panel was resized
	 */
	PANEL_RESIZED
    }

    /**
     * Enumeration of the default color ranges used in the data viewer
     * 
     * 
     */
    public enum DefaultColorType {
	/**
	 * These indices are the keys of the color lookup table and must stay distinct.
	 */
	EXPRESSION(1), TF(0), GO(2), CUSTOM(99), PHYLOGENY(12), DETECTION_CALL(
		15);

	private int ind;

	private DefaultColorType(int ind) {

	    this.ind = ind;
	}

	/**
	 * Returns the index of the current color type. The index is used for
	 * identifying matrices in the {@link MDVColorLookUpTable} class.
	 * 
	 * @return the index of the current color type.
	 */
	public int getIndex() {

	    return ind;
	}
    };

    public enum GeneAnnotationConfig {

	PROBE_SYMBOL, PROBE_ONLY, PROBE_ANNOTATION, SYMBOL_ANNOTATION
    };

    /**
     * Inner class for responding for actions in the color panel
     * 
     * 
     */
    protected class ColorPanelListener implements ActionListener {

	/**
	 * The cast below requires that the color table hold a CustomGradientColorRange under the
	 * CUSTOM index.
	 */
	public void actionPerformed(ActionEvent _e) {

	    // Obtain the source color panel
	    ColorThresholdsPanel cpt = (ColorThresholdsPanel) _e.getSource();

	    // Obtain the values and colors in it
	    AbstractList<Float> values = cpt.getValues();
	    AbstractList<Color> colors = cpt.getColors();

	    // Transform the values and colors to respective arrays
	    float[] ranges = new float[values.size()];
	    Color[] colorArr = new Color[values.size()];
	    // The thresholds panel is expected to return as many colors as values, since colors are
	    // read with the value indices.
	    for (int k = 0; k < ranges.length; k++) {
		ranges[k] = values.get(k);
		colorArr[k] = colors.get(k);
	    }

	    // Update the custom color range
	    ((CustomGradientColorRange) _col
		    .getColorByType(DefaultColorType.CUSTOM.getIndex()))
		    .setRanges(ranges);
	    ((CustomGradientColorRange) _col
		    .getColorByType(DefaultColorType.CUSTOM.getIndex()))
		    .setColors(colorArr);

	    System.out.println("Color change!");

	    // Redraw the displayed content
	    if (_pnlData != null) {

		recomputeMatrixColors();
		// Only the cached cell colors are recomputed; the viewer is then repainted without being
		// rebuilt.
		_pnlData.doPaint();
	    }
	    repaint();
	}
    };

    /**
     * Enumeration of the buttons contained in the toolbar
     * 
     * 
     */
    public enum ToolBarItem {

	/**
	 * The indices must stay distinct; the toolbar itself is driven by the enum constants, not by
	 * the indices.
	 */
	EXT_VALS_TOOL(8), FIT_FRAME_TOOL(3), PROP_DOWN_TOOL(5), PROP_UP_TOOL(4), RESET_TOOL(
		0), SAVE_IMAGE_TOOL(7), SWITCH_PAT_TOOL(6), ZOOM_IN_TOOL(1), ZOOM_OUT_TOOL(
		2),
	VALS_RANGE_TOOL(9),
	COLOR_THRESHOLDS_TOOL(10),
	SORT_BY_SYMBO_TOOL(11);

	private int ind = -1;

	private ToolBarItem(int _ind) {

	    ind = _ind;
	}

	/**
	 * Obtains the enumeration index that corresponds the to the current
	 * item
	 * 
	 * @return the enumeration index that corresponds the to the current
	 *         item
	 */
	public int getIndex() {

	    return ind;
	}
    }

    /**
     * The Annotation supplier for rows
     */
    private AnnotationSupplier _annotator = null;

    /**
     * The annotation supllier for the matrix cells
     */
    private MeasurementAnnotationSupplier _cellAnnotation = null;

    /**
     * The color lookup table used in the view
     */
    private MDVColorLookUpTable _col = null;

    /**
     * The order in which the columns are presented
     */
    private AbstractList<String>[] _condOrder = new ArrayList[0];

    /**
     * The locaion of the color scale to be drawn
     */
    private MatrixDataViewer.ColorScaleLocation _cScaleLoc = MatrixDataViewer.ColorScaleLocation.SOUTH;
    /**
     * The matrices that are presented
     */
    private MatrixData[] _data = new MatrixData[0];

    /**
     * The array of color type identifiers identifying the color types used for
     * the different matrices
     */
    private int[] _colorTypes = new int[0];

    /**
     * The scroll panel in which the data are shown
     */
    private JScrollPane _dataScrollPane;

    /**
     * The data structure defining the genes to be presented
     */
    private HashMap<String, GeneData> _geneDataMap = new HashMap<String, GeneData>();

    /**
     * The genes to be presented
     */
    private AbstractList<GeneData> _genes = null;

    /**
     * The accompanying data interface
     */
    private MDVInterface _mdvi = null;

    /**
     * Defines whether response to mouse clicks should be carried out. <br>
     * <code>true</code> means response to mouse clicks are carried out and
     * <code>false</code>means there is no response
     */
    private boolean _mouseClickResFlag = true;

    /**
     * The parent frame
     */
    private Frame _parent = null;

    /**
     * The percentile boundaries of the table
     */
    private float[] _percAproxVals = null;

    /**
     * The main data panel in which the matrices or matrix is presented
     */
    private MatrixDataViewer _pnlData = null;

    /**
     * The color of each gene (as a color array)
     */
    private Color[] _probeColorArr = null;

    /**
     * The color table that defines the colors of each of the matrix probes
     */
    private Map<String, Color> _probeColors = null;

    /**
     * The order of the probes genes to be presented
     */
    private AbstractList<String>[] _probeOrder = new ArrayList[0];

    /**
     * The probes to be presented
     */
    private AbstractList<String> _probes = null;

    /**
     * The data defining the columns to be presented
     */
    private AbstractList<PropertyData> _props = null;

    /**
     * If set to <code>true</code> the display is to contain row annotations and
     * if set to <code>false</code> the display is expected not to be presented
     */
    private boolean _rowAnnotFlag = true;

    /**
     * Defines whether the column labels are drawn from top to bottom
     */
    private boolean _flipPropLabels = false;

    /**
     * Indicates whether scrolling is to be used with the displayed content in
     * the case that it is to big for the display
     */
    private boolean _scrollFlag = true;

    /**
     * The data defining each series
     */
    private AbstractList<SeriesData> _series = null;

    /**
     * The data defining the matrices to be presented
     */
    private AbstractList<MatVecData> _mats = null;

    /**
     * Defines whether series labels are to be presented
     */
    private boolean _seriesLabelsFlag = true;

    /**
     * Maps each series index to the index of the matrix the series belongs to
     */
    private AbstractList<Integer> _seriesMat = null;

    /**
     * Defines whether a toolbar is to be presented
     */
    private boolean _showToolBarFlag = true;

    /**
     * The top tool bar
     */
    private JToolBar _toolBar = null;

    /**
     * The text field for the extream values
     */
    private JTextField _extValsText = null;

    /**
     * The text field for the maximal value to be displayed
     */
    private JTextField _maxValText = null;

    /**
     * The text field for the minimal value to be displayed
     */
    private JTextField _minValText = null;

    /**
     * The collection of hidden toolbar items
     */
    private HashSet<ToolBarItem> _hiddenToolBarItems = new HashSet<ToolBarItem>();

    /**
     * In the case that caching o matrix colors is used
     */
    private boolean _useCaching = true;

    /**
     * Indicates whether the top and bottom gap values are to be set
     * automatically. If 'false' the existing gaps are maintained and of 'true'
     * they are automatically computed.
     */
    private boolean autocomputeGaps = true;

    /**
     * In the case that the pattern scale is to be atomatically computed
     */
    protected boolean autocomputePatternScale = true;

    /**
     * Maximal number of values till caching stops being used
     */
    public int maxSizeForCaching = 80000;

    /**
     * Color of paint for cells that are missing a value
     */
    private Color missingValueColor = null;

    /**
     * The extreme value of the top level GE
     */
    private float topGEVal = 3.2f;

    /**
     * The extreme value of the bottom level GE
     */
    private float bottomGEVal = -3.2f;

    /**
     * The default top end of the expression scale
     */
    private float defaultTopGEVal = 3.2f;

    /**
     * The default bottom end of the expression scale
     */
    private float defaultBottomGEVal = -3.2f;

    /**
     * The zoom factor of the diplayed content. If set to 1 the original scale
     * defined by the contained matrices is kept, if set to 2 the displayed
     * content is twice as big as the original, if set to 3 it is three times as
     * big, and so on
     */
    private float zoomFactor = 1;

    /**
     * The number of series to be presented if the series are to be presented
     * vertically and each series requires only one rectangular of vertical
     * height
     */
    private int verticalSeriesLevels = 5;

    /**
     * The levels by vertical distance of each vertical series
     */
    private int verticalSeriesGap = 11;

    /**
     * The way that data should be drawn
     */
    private MatrixDataViewer.ViewMode viewMode = MatrixDataViewer.ViewMode.HEATMAP;

    /**
     * Defines the painting of figure is to be suppressed while it is being
     * built (<code>true</code>) or actually perfomed (<code>false</code>)
     */
    protected boolean suppressPainting = false;

    /**
     * Indicates whether the green-black-red or the yellow-blue color table is
     * to be used
     */
    private boolean _useYellowBlueColorScheme = false;

    /**
     * A gap ib pixels to be maintained between the matrix to draw (or matrices)
     * and the top of the frame
     */
    protected int upperGap = 100;

    /**
     * A gap ib pixels to be maintained between the rows and the left of the
     * frame (or right in the case of hebrew characters)
     */
    protected int sidedGap = 100;

    /**
     * The listeners to response to actions performed on this viewer
     */
    protected Set<ActionListener> actionListeners = new HashSet<ActionListener>();

    /**
     * The currently defined annotation type
     */
    private GeneAnnotationConfig geneAnnotationConfig = GeneAnnotationConfig.PROBE_SYMBOL;

    /**
     * The color used for marking genes
     */
    private Color geneMarkingColor = Color.orange;

    /**
     * The currently marked genes
     */
    private ArrayList<String> _markedGenes = new ArrayList<String>();

    /**
     * <p>
     * Constructs a new instance based on a given parent frame.
     * </p>
     * 
     * @param i_parent
     *            the parent frame.
     */
    public SimpleMatrixDataViewer(Frame i_parent) {

	_parent = i_parent;
	initColLookUpTable();
    }

    /**
     * Ignores the events reported by the data panel.
     */
    public void actionPerformed(ActionEvent event) {
    }

    /**
     * 
     * <p>
     * Registers the listener with this panel and also with the data panel, if
     * one exists.
     * </p>
     * 
     */
    @Override
    synchronized public void addComponentListener(ComponentListener l) {

	super.addComponentListener(l);
	// The listener reaches only the current data viewer. Viewers built later do not receive it,
	// except through setExtreamVals.
	if (_pnlData != null) {

	    _pnlData.addComponentListener(l);
	}
    }

    /**
     * Appends an additional matrix to those presented by this component.
     * 
     * @param pos
     *            not used; the matrix is always appended after the existing
     *            matrices.
     * @param data
     *            the data structure. It defines the values in the expression
     *            matrix.
     * @param colorType
     *            The index of matrices defining the color table for them.
     * @param rowOrder
     *            the specified order in which the rows are to appear
     * @param colOrder
     *            the specified order in which the columns are to appear
     */
    public void addMatrix(int pos, MatrixData data, int colorType,
	    AbstractList<String> rowOrder, AbstractList<String> colOrder) {

	// pos is ignored, and the matrix is always appended after the existing ones.
	insertMatrix(_data.length, data, colorType, rowOrder, colOrder);
    }

    /**
     * Appends an additional matrix to those presented by this component.
     * 
     * @param data
     *            the data structure. It defines the values in the expression
     *            matrix.
     * @param colorType
     *            The index of matrices defining the color table for them.
     */
    public void addMatrix(MatrixData data, int colorType) {

	insertMatrix(_data.length, data, colorType, null, null);
    }

    /**
     * <p>
     * Build the new genes data accroding to the current main data matrix.
     * </p>
     * 
     * @return the genes corresponding to the data matrix.
     */
    private AbstractList<GeneData> buildGenes() {

	_genes = new ArrayList<GeneData>();
	_probes = new ArrayList<String>();

	// Build color array
	HashSet<String> usedProbes = new HashSet<String>();
	if (_probeColors != null) {
	    _probeColorArr = new Color[getTotalProbeCount()];
	}

	int probeCount = 0;
	// Each matrix lists its probes in _probeOrder[mat] when one is set, otherwise in its own
	// natural order. Rows of all matrices are stacked in matrix order.
	for (int mat = 0; mat < _data.length; mat++) {

	    // Go over the probes in the data
	    int sizeProbes = (_probeOrder[mat] == null) ? _data[mat]
		    .sizeProbes() : _probeOrder[mat].size();
	    for (int k = 0; k < sizeProbes; k++) {

		// Retrieve the probe ID
		String probeId = (_probeOrder[mat] == null) ? _data[mat]
			.getProbeId(k) : _probeOrder[mat].get(k);

		// Check that the probe is not duplicate
		if (_data.length > 1) {

		    // Probes are de-duplicated only when more than one matrix is shown. The first matrix
		    // that holds a probe defines its row, its symbol and its position in the color array.
		    if (usedProbes.contains(probeId)) {

			continue;
		    } else {

			usedProbes.add(probeId);
		    }
		}

		// Obtain the probe symbol (deduced in the case that the
		// probe matrix exists)
		int ind = _data[mat].getProbeIndex(probeId);
		String geneSymbol = "";
		// A probe listed in a row order but absent from the matrix gets an empty symbol instead of
		// a lookup with index -1.
		if (ind != -1) {

		    geneSymbol = _data[mat].getSymbol(ind);
		}

		// Defines name and annotation of the probe according to the
		// currently defined configuration
		GeneData gene;
		String left = null;
		String right = null;
		// left is the row label and right is the row annotation. For PROBE_ONLY the annotation is
		// an empty string when an annotator is set and null otherwise. For the annotation modes it
		// stays null without an annotator.
		switch (geneAnnotationConfig) {
		case PROBE_SYMBOL:

		    left = probeId;
		    right = geneSymbol;
		    break;
		case PROBE_ONLY:

		    left = probeId;
		    if (_annotator != null) {

			right = "";
		    }
		    break;
		case PROBE_ANNOTATION:

		    left = probeId;
		    if (_annotator != null) {

			right = _annotator.getAnnotation(probeId);
		    }
		    break;
		case SYMBOL_ANNOTATION:

		    left = geneSymbol;
		    if (_annotator != null) {

			right = _annotator.getAnnotation(probeId);
		    }
		    break;
		}

		// The running row counter, not the probe's index in its matrix, is the gene's position, so
		// rows stay contiguous after duplicates are skipped.
		gene = new GeneData(left, probeCount, probeCount, right, null);
		if (_probeColors != null) {

		    _probeColorArr[probeCount] = _probeColors.get(probeId);
		}
		_genes.add(gene);
		_probes.add(probeId);
		_geneDataMap.put(probeId, gene);
		probeCount++;
	    }
	}

	return _genes;
    }

    /**
     * <p>
     * Build the new mat-vec data accroding to the current main data matrix.
     * </p>
     * 
     * @return the mat-vec data corresponding to the data matrix.
     */
    private AbstractList<MatVecData> buildMatData(MDVColorLookUpTable col) {

	// Initialize
	Vector<MatVecData> mat_data = new Vector<MatVecData>();

	// # row & col
	int rows = _genes.size();
	// This must run after buildGenes and buildProps, since rows come from _genes and _probes and
	// columns from _props.
	int cols = _props.size();
	Integer[][] condColumns = new Integer[_data.length][cols];

	// Go over the genes rows...
	for (int k = 0; k < rows; k++) {

	    // Create new vector and set its name
	    MatVecData vec_data = new MatVecData(k, _props.size());

	    // Iterate over the columns
	    for (int p = 0; p < cols; p++) {

		// Initialize the variables used in each iteration.
		PropertyData prop = _props.get(p);
		int mat = getMatIndByPos(k, p);
		int condColumn = conditionColumn(condColumns, mat, p, prop);
		// The value row is looked up by probe ID rather than by position, because the displayed
		// row order may differ from the matrix's own order and the probe may not exist in this
		// matrix at all.
		int rowInd = _data[mat].getProbeIndex(_probes.get(k));

		ColorRange colRange = col.getColorByType(_colorTypes[mat]);
		colRange.getColor(1);

		// Initialize the profile vector according to the
		// type of graph that should be built.
		float[] prof = null;
		Color cell_color = missingValueColor;

		float f = Float.NaN;
		int debug = 0;
		if (rowInd < 0) {

		    debug = 1;
		}

		if (mat == 1) {

		    debug = 1;
		}
		// A rowInd of -1 means this matrix has no such probe. The cell then keeps the NaN value
		// and missingValueColor.
		if ((rowInd != -1) && (condColumn != -1)) {

		    if (mat == 1) {

			debug = 1;
		    }
		    // Read the next value and paint.
		    prof = _data[mat].getDataRow(rowInd);
		    // NaN and infinite values are both treated as missing, so they never reach the color
		    // range.
		    if (!Float.isInfinite(prof[condColumn])
			    && !Float.isNaN(prof[condColumn])) {

			f = prof[condColumn];
			cell_color = colRange.getColor(f);
		    }
		}

		// Add the current data to the current vector.
		vec_data.setValue(p, f);
		vec_data.set(p, cell_color);

		// Cell annotations are looked up by probe ID and column name, so they follow the displayed
		// order.
		if (_cellAnnotation != null) {

		    vec_data.setAnnotation(p, _cellAnnotation
			    .getMeasurementAnnotation(_probes.get(k), _props
				    .get(p).getName()));
		}
	    }

	    // Add this vector to the vector's vector.
	    mat_data.add(vec_data);
	}

	return mat_data;
    }

    /**
     * <p>
     * Build the new columns' configuration (series, names) both for single
     * and multiple matrices representation.
     * </p>
     */
    private void buildProps() {

	// Decler the vectors that keep the series.
	_props = new Vector<PropertyData>();
	_series = new Vector<SeriesData>();
	_seriesMat = new Vector<Integer>();

	HashSet<String> usedProps = new HashSet<String>();

	int serID = 0;

	for (int mat = 0; mat < _data.length; mat++) {

	    // Add the first new serie.
	    SeriesData ser = new SeriesData(_data[mat].getName(), serID, serID++,
		    0, _colorTypes[mat]);
	    // Every matrix opens its own series, named after the matrix. If the first column already
	    // belongs to a named series, this matrix-named series is closed at once with zero
	    // properties. _seriesMat gets one entry per series, in the same order as _series.
	    _series.add(ser);
	    _seriesMat.add(new Integer(mat));

	    String prevSeries = null;
	    int sizeProps = (_condOrder[mat] == null) ? _data[mat]
		    .sizeConditions() : _condOrder[mat].size();
	    int curAdded = 0;
	    for (int k = 0; k < sizeProps; k++) {

		int ind;
		String condName = (_condOrder[mat] == null) ? _data[mat]
			.getConditionTitle(k) : _condOrder[mat].get(k);
		// Columns are de-duplicated by title only when more than one matrix is shown. The first
		// matrix that holds a title keeps it, and later matrices skip that column.
		if (_data.length > 1) {

		    if (usedProps.contains(condName)) {

			continue;
		    } else {
			usedProps.add(condName);
		    }
		}

		// If there was a previous series, but the current column does
		// not belong to any series...
		if ((prevSeries != null)
			&& (_data[mat].getConditionSeries(condName) == null)) {

		    // Set curr series's properties #.
		    ser.setNumberOfProperties(curAdded);

		    // Open new series.
		    curAdded = 0;
		    // Java evaluates arguments left to right, so the first two arguments both get the
		    // current serID and only then is it incremented. For example, with serID 2 both ids
		    // are 2 and the next series gets 3. This branch must stay ahead of the next one: it
		    // catches the case of a previous series followed by a column with no series, and that
		    // keeps the equals call below from running on a null series name.
		    ser = new SeriesData("", serID, serID++, 0, _colorTypes[mat]);
		    _series.add(ser);
		    _seriesMat.add(new Integer(mat));

		} else
		// Did not belong to the previous series...
		if (((prevSeries == null) && _data[mat]
			.getConditionSeries(condName) != null)
			|| ((prevSeries != null) && !_data[mat]
				.getConditionSeries(condName).equals(prevSeries))) {

		    // Set curr series's properties #.
		    ser.setNumberOfProperties(curAdded);

		    // Open new series.
		    curAdded = 0;
		    // The next column opens a new series when it starts one after series-less columns, or
		    // when its series name differs from the previous column's. The count closed above
		    // belongs to the series that just ended.
		    ser = new SeriesData(_data[mat].getConditionSeries(condName),
			    serID, serID++, 0, _colorTypes[mat]);
		    _series.add(ser);
		    _seriesMat.add(new Integer(mat));
		}

		ind = _data[mat].getConditionIndex(condName);
		PropertyData prop = new PropertyData(condName, k, ind,
			condName, null, ser);
		_props.add(prop);
		curAdded++;
		prevSeries = _data[mat].getConditionSeries(condName);
	    }

	    // Set # of properties in the current series === the last one.
	    ser.setNumberOfProperties(curAdded);
	}
    }

    /**
     * <p>
     * Changes the length of the condition titles.
     * </p>
     */
    public void changePropLen(boolean ileft) {

	if (_pnlData != null) {

	    _pnlData.changePropLen(ileft);
	    _pnlData.revalidate();
	}
    }

    /**
     * Deletes all the data that is currently contained
     */
    public void clear() {

	// Clearing leaves no matrices, so the rebuild shows only the toolbar, if it is enabled.
	_data = new MatrixData[0];
	_colorTypes = new int[0];
	_probeOrder = new AbstractList[0];
	_condOrder = new AbstractList[0];
	_percAproxVals = null;
	initComponents();
    }

    /**
     * <p>
     * Creates the tool bar and adds it at the top of the panel.
     * </p>
     */
    public void generateToolBar() {

	_toolBar = createToolBar();
	_toolBar.setVisible(true);
	_toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
	this.add(_toolBar, BorderLayout.NORTH);
    }

    /**
     * Creates a new tool bar with the required buttons
     * 
     * @return a new tool bar with the required buttons
     */
    public JToolBar createToolBar() {

	JToolBar toolBar = new JToolBar();
	toolBar.setFloatable(false);
	URL add = null;

	// Add a reset button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.RESET_TOOL)) {

	    JButton resetBtn = (JButton) toolBar.add(new JButton(
		    new ImageIcon(getClass().getResource(
			    imageDir + "reset.gif"))));
	    resetBtn.setToolTipText("Reset Size");
	    resetBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.reset();
			_pnlData.revalidate();
		    }
		    repaint();
		    fireViewerResized();
		}
	    });

	}

	// Add a zoom in button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.ZOOM_IN_TOOL)) {

	    JButton zoomInBtn = (JButton) toolBar.add(new JButton(new ImageIcon(
		    getClass().getResource(imageDir + "zoomin.gif"))));
	    zoomInBtn.setToolTipText("Zoom In");
	    zoomInBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.zoomIn();
			_pnlData.revalidate();
			repaint();
			fireViewerResized();
		    }
		}
	    });

	    // Add a horizontal zoom in button
	    JButton zoomInHBtn = (JButton) toolBar.add(new JButton(new ImageIcon(
		    getClass().getResource(imageDir + "zoomInHoriz.gif"))));
	    zoomInHBtn.setToolTipText("Horizontal Zoom In");
	    zoomInHBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.zoomInH();
			_pnlData.revalidate();
			repaint();
			fireViewerResized();
		    }
		}
	    });

	    // Add a vertical zoom in button
	    JButton zoomInVBtn = (JButton) toolBar.add(new JButton(
		    new ImageIcon(getClass().getResource(
			    imageDir + "zoomInVert.gif"))));
	    zoomInVBtn.setToolTipText("Vertical Zoom In");
	    zoomInVBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.zoomInV();
			_pnlData.revalidate();
			repaint();
			fireViewerResized();
		    }
		}
	    });
	}

	// Ass a zoom out button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.ZOOM_OUT_TOOL)) {

	    JButton zoomOutBtn = (JButton) toolBar
		    .add(new JButton(
			    new ImageIcon(getClass()
				    .getResource(
					    imageDir
						    + "zoomout.gif"))));
	    zoomOutBtn.setToolTipText("Zoom Out");
	    zoomOutBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.zoomOut();
			_pnlData.revalidate();
			fireViewerResized();
		    }
		}
	    });

	    // Add a horizontal zoom out button
	    JButton zoomOutHBtn = (JButton) toolBar.add(new JButton(
		    new ImageIcon(getClass().getResource(
			    imageDir + "zoomOutHoriz.gif"))));
	    zoomOutHBtn.setToolTipText("Horizontal Zoom Out");
	    zoomOutHBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.zoomOutH();
			_pnlData.revalidate();
			repaint();
			fireViewerResized();
		    }
		}
	    });

	    // Add a vertical zoom out button
	    JButton zoomOutVBtn = (JButton) toolBar.add(new JButton(
		    new ImageIcon(getClass().getResource(
			    imageDir + "zoomOutVert.gif"))));
	    zoomOutVBtn.setToolTipText("Vertical Zoom Out");
	    zoomOutVBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    if (_pnlData != null) {

			_pnlData.zoomOutV();
			_pnlData.revalidate();
			repaint();
			fireViewerResized();
		    }
		}
	    });
	}

	// Fit to frame button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.FIT_FRAME_TOOL)) {

	    JButton fitBtn = (JButton) toolBar.add(new JButton(new ImageIcon(
		    getClass().getResource(imageDir + "fitFrame.gif"))));
	    fitBtn.setToolTipText("Fit To Frame");
	    fitBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent _e) {

		    if (_pnlData != null) {

			_pnlData.fitToFrame();
			_pnlData.revalidate();
			fireViewerResized();
		    }
		}
	    });
	}

	// Shorter condition titles button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.PROP_UP_TOOL)) {

	    JButton leftBtn = (JButton) toolBar
		    .add(new JButton(
			    new ImageIcon(getClass()
				    .getResource(
					    imageDir
						    + "Up24.gif"))));
	    leftBtn.setToolTipText("Shorten condition title");
	    leftBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent _e) {

		    if (_pnlData != null) {

			_pnlData.changePropLen(false);
			_pnlData.revalidate();
			fireViewerResized();
		    }
		}
	    });
	}

	// Longer condition titles button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.PROP_DOWN_TOOL)) {

	    JButton rightBtn = (JButton) toolBar
		    .add(new JButton(new ImageIcon(getClass().getResource(
			    imageDir + "Down24.gif"))));
	    rightBtn.setToolTipText("Elongate condition title");
	    rightBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent _e) {

		    if (_pnlData != null) {

			_pnlData.changePropLen(true);
			_pnlData.revalidate();
			fireViewerResized();
		    }
		}
	    });
	}

	// Switch pattern button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.SWITCH_PAT_TOOL)) {

	    JButton swichBicPatternBtn = (JButton) toolBar
		    .add(new JButton(
			    new ImageIcon(getClass()
				    .getResource(
					    imageDir
						    + "RowDelete24.gif"))));
	    swichBicPatternBtn.setToolTipText("Switch Pattern");
	    swichBicPatternBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent _e) {

		    if (_pnlData != null) {

			switch (_pnlData.getViewMode()) {

			case HEATMAP:
			    _pnlData
				    .setViewMode(MatrixDataViewer.ViewMode.PATTERN);
			    break;
			case PATTERN:
			    _pnlData
				    .setViewMode(MatrixDataViewer.ViewMode.AVERAGEROW);
			    break;
			case AVERAGEROW:
			    _pnlData.setViewMode(MatrixDataViewer.ViewMode.HEATMAP);
			    break;
			}

			_pnlData.revalidate();
			fireViewerResized();
		    }
		}
	    });
	}

	// Add an image saving button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.SAVE_IMAGE_TOOL)) {

	    JButton saveImage = (JButton) toolBar
		    .add(new JButton(new ImageIcon(getClass().getResource(
			    imageDir + "Camera.png"))));
	    saveImage.setToolTipText("Save Image");
	    saveImage.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent _e) {

		    saveImage();
		}
	    });

	    // The color thresholds panel is added only when the save image button is shown, since this
	    // check is nested inside that one.
	    if (!_hiddenToolBarItems.contains(ToolBarItem.COLOR_THRESHOLDS_TOOL)) {

		ArrayList<Float> values = new ArrayList<Float>();
		values.add(defaultBottomGEVal);
		// The middle threshold is the midpoint rounded to three decimals. With -3.2 and 3.2 it is
		// 0.0; with -3.2 and 4.0 it is 0.4.
		float midGEVal = Math.round(1000.0 * (defaultBottomGEVal + defaultTopGEVal) / 2.0) / 1000f;
		values.add(midGEVal);
		values.add(defaultTopGEVal);
		ArrayList<Color> colors = new ArrayList<Color>();
		colors.add(Color.GREEN);
		colors.add(Color.BLACK);
		colors.add(Color.RED);
		ColorThresholdsPanel ctp = new ColorThresholdsPanel(values,
			colors);
		ctp.addActionListener(new ColorPanelListener());

		toolBar.add(ctp);

	    }
	}

	// Sort by symbol button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.SORT_BY_SYMBO_TOOL)) {

	    JToggleButton sortBtn = (JToggleButton) toolBar
		    .add(new JToggleButton(new ImageIcon(getClass()
			    .getResource(imageDir + "sortAZ.gif"))));
	    sortBtn.setToolTipText("Sort by symbol");
	    sortBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent _e) {

		    // The toggle state only picks the tooltip. sortBySymbol runs on every click.
		    JToggleButton btn = (JToggleButton) _e.getSource();
		    boolean selected = btn.isSelected();

		    if (_pnlData != null) {

			sortBySymbol();
		    }

		    if (selected) {

			btn.setToolTipText("Undo sort by symbol");

		    } else {

			btn.setToolTipText("Sort by symbol");
		    }
		}
	    });
	}

	// Add a minimal / maximal values alternation button.
	if (!_hiddenToolBarItems.contains(ToolBarItem.EXT_VALS_TOOL)) {

	    // The horizontal slider runs from 0 to 30 percent and starts at 5.
	    JSlider slider = (JSlider) toolBar.add(new JSlider(0, 0, 30, 5));
	    slider.setMaximumSize(new Dimension(150, 30));
	    slider.setToolTipText("<html>Color intensity <br>" + "(% extream values ignored)</html>");
	    slider.setMajorTickSpacing(5);
	    slider.setPaintLabels(true);

	    slider.addChangeListener(new ChangeListener() {

		public void stateChanged(ChangeEvent e) {

		    JSlider source = (JSlider) e.getSource();
		    // The percentiles are applied only once the knob is released, not on every
		    // intermediate value.
		    if (!source.getValueIsAdjusting()) {

			int perc = source.getValue();
			setExtreamValsPerc(perc);
		    }
		}
	    });

	    // This applies the slider's starting value at once, so the colors match the slider before
	    // any user action.
	    setExtreamValsPerc(5);
	}

	else if (!_hiddenToolBarItems.contains(ToolBarItem.VALS_RANGE_TOOL)) {

	    // The explicit GE range fields appear only when the percentile slider is hidden.
	    toolBar.add(new JLabel("   GE Range:  "));

	    // Add a minimal value button.
	    _minValText = (JTextField) toolBar.add(new JTextField(5));
	    _minValText.setMaximumSize(new Dimension(70, 25));

	    toolBar.add(new JLabel("  to  "));

	    _maxValText = (JTextField) toolBar.add(new JTextField(5));
	    _maxValText.setMaximumSize(new Dimension(70, 25));

	    JButton setBtn = (JButton) toolBar.add(new JButton("set"));
	    setBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    try {

			float bottom = Float
				.parseFloat(_minValText.getText());
			float top = Float.parseFloat(_maxValText.getText());
			// A reversed range is rejected here with a message. Equal ends pass through.
			if (top < bottom) {

			    JOptionPane.showMessageDialog(null,
				    "Illegal GE range");
			    return;
			}

			setExtreamVals(bottom, top);

		    } catch (NumberFormatException nfe) {

			JOptionPane.showMessageDialog(null, "Illegal GE range");
		    }
		}
	    });

	    JButton resetBtn = (JButton) toolBar.add(new JButton("reset"));
	    resetBtn.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent e) {

		    // Reset restores the default range and clears both text fields.
		    setExtreamVals(defaultBottomGEVal, defaultTopGEVal);
		    _minValText.setText("");
		    _maxValText.setText("");
		}
	    });
	}

	return toolBar;
    }

    public void enableMouseClickResponse(boolean _inEnable) {

	_mouseClickResFlag = _inEnable;
    }

    /**
     * Rows are sorted by the annotation the data interface shows for each gene, and the result
     * becomes the row order of matrix 0. When no data panel exists, nothing changes.
     */
    public void sortBySymbol() {

	// Check if a shared data panel exists or not
	if (_pnlData == null) {

	    return;
	}

	// Initialize the genes data
	int size = _mdvi.sizeGenes();
	StringForComp[] symbols = new StringForComp[size];
	for (int i = 0; i < size; i++) {

	    symbols[i] = new StringForComp(_mdvi.getGeneAnnotation(i));
	}

	// Compute the new order
	int[] newOrder = VecCalc.sortWithRanks(symbols);

	// Translate the sort result to a new order on the probes
	ArrayList<String> order = new ArrayList<String>();
	// Display positions refer to this list, which follows the row order built in buildGenes.
	AbstractList<GeneData> displayGenes = _mdvi.getGenes();
	for (int i = 0; i < size; i++) {

	    // newOrder[i] is taken as the display index of the gene at rank i. Its name is the probe
	    // ID that goes into the new order.
	    String probeId = displayGenes.get(newOrder[i]).getName();
	    order.add(probeId);
	}

	// Set the new probe order
	setProbeOrder(0, order);
	// setProbeOrder has already rebuilt the whole panel through initComponents.
	revalidate();
    }

    /**
     * <p>
     * Fits the displayed matrix to the frame.
     * </p>
     */
    public void fitToFrame() {

	if (_pnlData != null) {

	    _pnlData.fitToFrame();
	}
    }

    /**
     * <p>
     * Returns the default color lookup table.
     * </p>
     */
    public MDVColorLookUpTable getColorLookUpTable() {

	return _col;
    }

    /**
     * <p>
     * Returns a data module panel.
     * </p>
     */
    private MatrixDataViewer getDataModulePanel() {

	// If there is no data module, regenerate it.
	if (_mdvi == null) {

	    // Check if there are any matrices
	    if ((_data == null) || (_data.length == 0)) {

		return null;
	    }

	    // Build the genes data
	    buildGenes();
	    // Without any genes, no viewer is built and callers see a null _pnlData.
	    if (_genes.size() == 0) {

		return null;
	    }

	    // Build the columns data according to the presented matrices
	    buildProps();

	    // Build the MatVec data
	    _mats = buildMatData(_col);

	    // Build the MDVInterface
	    _mdvi = new SimpleMDVInterface(_genes, _props, _series, _mats,
		    new HashSet<String>());

	    // Set the marked genes
	    for (String marked : _markedGenes) {

		_mdvi.markGene(marked);
	    }
	}

	// A cached _mdvi is reused without rebuilding, so it has to be cleared to null whenever data,
	// order or colors change.
	if ((_mdvi.sizeProperties() == 0) || (_mdvi.sizeGenes() == 0)) {

	    return null;
	}

	// Generate the matrix module panel itself according to the collected
	// arguments
	MatrixDataViewer mp = new MatrixDataViewer(_mdvi, _col, this);
	// Painting stays suppressed while the many setters below configure the new viewer. The last
	// step restores the viewer-wide suppressPainting setting.
	mp.setSuppressPainting(true);

	// Set colors, zoom factor
	mp.setWidthZoomFactor(zoomFactor);
	// Should the column names be flipped?
	mp.setDrawPropLabelsTopToBottom(_flipPropLabels);
	// Set the zoom factor
	mp.setHeightZoomFactor(zoomFactor);

	// Mouse clicks are not handled externally
	mp.setRespondToMouseClickExternaly(false);

	mp.setVerticalSeriesLevels(verticalSeriesLevels);
	mp.setVerticalSeriesGap(verticalSeriesGap);

	// Update the display gaps automatically according to the maximal
	// labels lengths
	updateGaps(mp);

	mp.setGenesHighlightColor(geneMarkingColor);

	// Set an indication for whether labels should be drawn
	mp.setDrawSeriesLabelsFlag(_seriesLabelsFlag);
	mp.setColorScaleLoc(_cScaleLoc);
	mp.setDrawRowAnnotsFlag(_rowAnnotFlag);
	// If necessary, set the color array.
	if (_probeColors != null) {

	    mp.setGeneColors(_probeColorArr);
	}

	// Set an indication about using caching or not
	mp.setCachingEnabled(_useCaching);

	// Automatically compute the paramaters for the pattern data
	// visualization
	if (autocomputePatternScale) {

	    // The pattern scale starts at -1 to 1, and each column's mean plus or minus one standard
	    // deviation can only widen it. NaN cells are left out of the sums.
	    float minVal = -1;
	    float maxVal = 1;
	    for (int k = 0; k < _data.length; k++) {

		for (int j = 0; j < _data[k].sizeConditions(); j++) {

		    float avg = 0;
		    float avg2 = 0;
		    int count = 0;
		    for (int l = 0; l < _data[k].sizeProbes(); l++) {

			float val = _data[k].getDataRow(l)[j];
			if (!Float.isNaN(val)) {

			    avg += val;
			    avg2 += val * val;
			    count++;
			}
		    }

		    // This is the population variance, E[x^2] - E[x]^2. For values 1, 2 and 3 the mean is
		    // 2 and the variance is 14/3 - 4 = 0.667.
		    avg /= count;
		    double prop_V = (avg2 / count) - avg * avg;
		    float std = (float) Math.sqrt(prop_V);
		    if ((avg + std) > maxVal) {

			maxVal = avg + std;
		    }
		    if ((avg - std) < minVal) {

			minVal = avg - std;
		    }
		}
	    }

	    // A 10% margin is added to both ends. With the untouched -1..1 range this gives -1.1..1.1,
	    // length 2.2, frac 0.5 and a scale of 1/2.2 = 0.4545.
	    minVal *= 1.1;
	    maxVal *= 1.1;

	    // frac is the share of the span below zero. A zero length keeps frac at 1 instead of
	    // dividing by zero.
	    float length = Math.abs(minVal) + Math.abs(maxVal);
	    float frac = 1f;
	    if (length != 0) {

		frac = Math.abs(minVal) / length;
	    }

	    mp.setPatternParameters(1f / length, frac);
	}

	mp.setViewMode(viewMode);
	mp.setSuppressPainting(suppressPainting);

	return mp;
    }

    /**
     * <p>
     * Returns left margins.
     * </p>
     */
    public int getLeftMargins() {

	if (_pnlData != null) {

	    return _pnlData.getSidedGap();

	} else {

	    return 0;
	}
    }

    /**
     * <p>
     * Returns the prefered size of the whole matrix.
     * </p>
     * 
     * @return the prefered size of the whole matrix.
     */
    public Dimension getMatrixDim() {

	if (_pnlData != null) {

	    return _pnlData.getMatrixPrefDim();

	} else {

	    return null;
	}
    }

    /**
     * Returns the color of painting applied to missing values in the matrix
     * (Cells o Nan values)
     * 
     * @return the color of painting applied to missing values
     */
    public Color getMissingValueColor() {

	return missingValueColor;
    }

    /**
     * <p>
     * Returns the prefered dimension of the matrix cube.
     * </p>
     */
    public Dimension getPrefCubeDim() {

	// 11 is the preferred cube size at zoom factor 1
	float prefCubeWidth = _pnlData.getWidthZoomFactor()
		* 11f;
	// 11 pixels per cell at zoom 1, truncated. For example, a zoom of 1.5 gives 16 by 16. This
	// requires a data panel to exist.
	float prefCubeHeight = _pnlData.getHeightZoomFactor()
		* 11f;
	Dimension res = new Dimension((int) prefCubeWidth,
		(int) prefCubeHeight);

	return res;
    }

    /**
     * <p>
     * Returns right margins (left in case of hebrew).
     * </p>
     */
    public int getSideMargins() {

	if (_pnlData != null) {

	    return _pnlData.getSidedGap();

	} else {

	    return 0;
	}
    }

    /**
     * Returns the tool bar, creating it if it does not exist yet
     */
    public JToolBar getToolBar() {

	if (_toolBar == null) {

	    _toolBar = createToolBar();
	}

	return _toolBar;
    }

    /**
     * <p>
     * Returns top margins.
     * </p>
     */
    public int getTopMargins() {

	if (_pnlData != null) {

	    return _pnlData.getUpperGap();

	} else {

	    return 0;
	}
    }

    /**
     * Returns the total number of probes summed over all presented matrices
     * 
     * @return the total number of probes summed over all presented matrices
     */
    private int getTotalProbeCount() {
	// Duplicate probe IDs are counted here, while buildGenes skips them, so the color array sized
	// from this count is never shorter than the number of genes. For example, two matrices of 3
	// probes that share 1 give 6 here and 5 genes.
	HashSet<String> usedProbes = new HashSet<String>();
	int count = 0;
	for (int mat = 0; mat < _data.length; mat++) {

	    // Go over the probes in the data
	    int sizeProbes = (_probeOrder[mat] == null) ? _data[mat]
		    .sizeProbes() : _probeOrder[mat].size();
	    for (int k = 0; k < sizeProbes; k++) {

		// Retrieve the probe ID
		String probeId = (_probeOrder[mat] == null) ? _data[mat]
			.getProbeId(k) : _probeOrder[mat].get(k);

		// Check that the probe is not duplicate
		if (_data.length > 1) {

		    if (usedProbes.contains(probeId)) {
			count++;
			continue;
		    } else {

			usedProbes.add(probeId);
		    }
		}

		count++;
	    }

	}
	return count;
    }

    /**
     * Returns the zoom factor of the diplayed content. If set to 1 the original
     * scale defined by the contained matrices is kept, if set to 2 the
     * displayed content is twice as big as the original, if set to 3 it is
     * three times as big, and so on
     * 
     * @return the zoom factor of the diplayed content. If set to 1 the original
     *         scale defined by the contained matrices is kept, if set to 2 the
     *         displayed content is twice as big as the original, if set to 3 it
     *         is three times as big, and so on
     */
    public float getZoomFactor() {

	return zoomFactor;
    }

    protected void initColLookUpTable() {

	_col = new MDVColorLookUpTable();
	// Add TF color type
	_col.addDiscreteColor("TF Binding Site",
		DefaultColorType.TF.getIndex(), new float[] { 0, 1 },
		new Color[] { Color.WHITE, Color.GRAY }, new String[] { "No",
			"Yes" });

	// Add GO color type
	_col.addDiscreteColor("GO", DefaultColorType.GO.getIndex(), new float[] {
		0, 1 }, new Color[] { Color.WHITE, Color.GRAY }, new String[] {
		"No", "Yes" });

	// Get the color scheme for the expression values
	GradientColorMethod geColorMethod;
	if (_useYellowBlueColorScheme) {

	    geColorMethod = GradientColorMethod.YELLOW_BLUE;

	} else {
	    
	    geColorMethod = ExperimentalDataType.GENE_EXPRESSION.getColorMethod();
	}

	// Add Expression color type.
	_col.addGradientColor("Expression", DefaultColorType.EXPRESSION
		.getIndex(), bottomGEVal, topGEVal, geColorMethod);

	// Add Phylogeny color type.
	_col.addGradientColor("Phylogeny", DefaultColorType.PHYLOGENY
		.getIndex(), 0f, 10f,
		ExperimentalDataType.PHYLOGENETIC_PROFILE.getColorMethod());

	// Add the detection call color type
	_col.addColor(new CustomGradientColorRange("Detection call",
		DefaultColorType.DETECTION_CALL.getIndex(),
		new float[] { 0, 1 }, new Color[] { Color.WHITE, Color.orange }));

	// Add the custom color type, whose thresholds the color panel sets
	_col.addColor(new CustomGradientColorRange("Custom",
		DefaultColorType.CUSTOM.getIndex(), new float[] { bottomGEVal,
			(bottomGEVal + topGEVal) / 2, topGEVal }, new Color[] {
			Color.GREEN, Color.BLACK, Color.RED }));
    }

    /**
     * <p>
     * Initializing components in the panel.
     * </p>
     */
    private void initComponents() {

	// Empty the panel and reset the global variables.
	super.removeAll();
	// Clearing _mdvi forces genes, columns and cells to be rebuilt from the current matrices.
	_mdvi = null;
	if (_pnlData != null) {

	    // The old viewer stops reporting to this panel before it is replaced.
	    _pnlData.removeActionListener();
	}

	// Calculate the overall number of values.
	int size = 0;
	for (int i = 0; i < _data.length; i++) {

	    size += _data[i].sizeProbes()
		    * _data[i].sizeConditions();
	}

	// If there are not too many values, use caching.
	if (size > maxSizeForCaching) {

	    // Caching stays on up to and including maxSizeForCaching cells. For example, 1000 probes
	    // by 80 columns is 80000 cells and keeps caching; 80001 turns it off.
	    _useCaching = false;

	} else {

	    _useCaching = true;
	}

	// If the toolbar should be drawn, draw it.
	if (_showToolBarFlag) {

	    _toolBar = createToolBar();
	    _toolBar.setVisible(true);
	    _toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
	    // removeAll above also dropped the old toolbar, so a new one is created on every rebuild.
	    // The BoxLayout set below ignores the BorderLayout constraints, so the toolbar and data
	    // stack top to bottom in the order they are added.
	    this.add(_toolBar, BorderLayout.NORTH);
	}

	// Lay out the panel and rebuild the data panel
	this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	updatePanel();
    }

    /**
     * Returns the preferred size of this panel based on the current data model
     * 
     * @return the preferred size of this panel based on the current data model
     */
    public Dimension getPreferredSize() {

	if (_pnlData == null) {

	    return new Dimension(0, 0);
	}

	return _pnlData.getPreferredSize();
    }

    /**
     * Inserts an additional matrix to those presented by this component.
     * 
     * @param pos
     *            the position of the matrix out if the set of matrices
     *            presented by this component.
     * @param data
     *            the data structure. It defines the values in the expression
     *            matrix.
     * @param colorType
     *            The index of matrices defining the color table for them.
     */
    public void insertMatrix(int pos, MatrixData data, int colorType) {

	insertMatrix(pos, data, colorType, null, null);
    }

    /**
     * Inserts an additional matrix to those presented by this component.
     * 
     * @param pos
     *            the position of the matrix out if the set of matrices
     *            presented by this component.
     * @param data
     *            the data structure. It defines the values in the expression
     *            matrix.
     * @param colorType
     *            The index of matrices defining the color table for them.
     * @param rowOrder
     *            the specified order in which the rows are to appear
     * @param colOrder
     *            the specified order in which the columns are to appear
     */
    public void insertMatrix(int pos, MatrixData data, int colorType,
	    AbstractList<String> rowOrder, AbstractList<String> colOrder) {

	MatrixData[] oldData = _data;
	int[] oldColorTypes = _colorTypes;
	AbstractList[] oldProbes = _probeOrder;
	AbstractList[] oldConds = _condOrder;

	_data = new MatrixData[_data.length + 1];
	_colorTypes = new int[_data.length + 1];
	_probeOrder = new ArrayList[_data.length + 1];
	_condOrder = new ArrayList[_data.length + 1];

	// The new matrix takes slot pos and later entries shift by one. For example, inserting at 1
	// into [A, B] gives [A, new, B]. pos must lie between 0 and the current matrix count.
	for (int k = 0; k < oldData.length + 1; k++) {

	    int oldind = k;
	    if (k == pos) {

		_data[k] = data;
		_probeOrder[k] = rowOrder;
		_condOrder[k] = colOrder;
		_colorTypes[k] = colorType;

	    } else {

		if (k > pos) {

		    oldind--;
		}

		_data[k] = oldData[oldind];
		_colorTypes[k] = oldColorTypes[oldind];
		_probeOrder[k] = oldProbes[oldind];
		_condOrder[k] = oldConds[oldind];
	    }
	}

	initComponents();
    }

    /**
     * Finds out if data exists in this component.
     * 
     * @return <code>true</code> if no data is contained in this component and
     *         <code>false</code> if data exists in it
     */
    public boolean isEmpty() {

	if (_pnlData == null) {

	    return true;

	} else {

	    return false;
	}
    }

    /**
     * <p>
     * Data printing.
     * </p>
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	    throws PrinterException {

	if (_pnlData == null) {

	    return -1;

	} else {

	    return _pnlData.print(g, pageFormat, pageIndex);
	}
    }

    /**
     * <p>
     * Rows' scale reset handler.
     * </p>
     */
    public void reset() {

	if (_pnlData != null) {

	    _pnlData.reset();
	    updateGaps(_pnlData);
	}
    }

    /**
     * <p>
     * Reset the whole viewer.
     * </p>
     */
    public void resetView() {

	if (_pnlData != null) {

	    _pnlData.reset();
	    updateGaps(_pnlData);
	}
    }

    /**
     * <p>
     * Prepares template for the image writing and handles savings done by the
     * user.
     * </p>
     */
    public void saveImage() {

	JFileChooser jfc = new JFileChooser();
	int returnVal = jfc.showSaveDialog(this);

	if (returnVal == JFileChooser.APPROVE_OPTION) {

	    try {

		String filename = jfc.getSelectedFile().getPath();

		// The extension is the text after the last dot and is compared case-sensitively. For
		// example, "plot.eps" uses EPS, while "plot.EPS" or "plot" uses PNG. Quality 70
		// is passed in both cases.
		String[] toks = filename.split("\\.");

		boolean saved;
		if ((toks.length > 1) && toks[toks.length - 1].equals("eps")) {

		    // EPS format
		    saved = saveImageToFile(filename, 70, EPS);

		} else {

		    saved = saveImageToFile(filename, 70, PNG);
		}
		if (!saved) {

		    JOptionPane.showMessageDialog(this, "Error saving image");
		}

	    } catch (Exception exp) {

		System.err.println("Error saving...");
		exp.printStackTrace();
		JOptionPane.showMessageDialog(this, "Error saving image");
	    }
	}
    }

    /**
     * <p>
     * Image writing handler.
     * </p>
     * 
     * @param inFileName
     * @param jpgQuality
     */
    public boolean saveImageToFile(String inFileName, int jpgQuality, int format) {

	// If there's no scroll, just use the regular button
	if (!_scrollFlag) {

	    // Without scrolling, the whole panel, toolbar included, is saved by the inherited method.
	    return super.saveImageToFile(inFileName, jpgQuality, format);

	    // If the scroll pane doesnt exist, return
	} else if (_dataScrollPane == null) {

	    // Scrolling is on but no viewer has been built yet. This counts as success, and nothing is
	    // written.
	    return true;
	}

	// Obtain the data view panel contained in the scroll
	Component view = _dataScrollPane.getViewport().getView();
	// With scrolling, only the viewport's view is saved, so the image covers the full matrix
	// rather than the visible part.
	if (!(view instanceof DisplayPanel)) {

	    return false;
	}
	DisplayPanel fullMatrix = (DisplayPanel) view;

	// Use its save function
	return fullMatrix.saveImageToFile(inFileName, jpgQuality, format);
    }

    /**
     * <p>
     * Annotation supplier setter.
     * </p>
     * 
     * @param annotator
     *            an annotator.
     */
    public void setAnnotationSupplier(AnnotationSupplier annotator) {

	_annotator = annotator;
	_mdvi = null;
	updatePanel();
    }

    /**
     * Registers a supplier of annotation for each of the cells in the underline
     * matrices
     * 
     * @param inAnnotator
     *            the annotator to register
     */
    public void setMeasurementAnnotationSupplier(
	    MeasurementAnnotationSupplier inAnnotator) {

	_cellAnnotation = inAnnotator;
	_mdvi = null;
	updatePanel();
    }

    /**
     * Indicates whether the top and bottom gap values are to be set
     * automatically. If 'false' the existing gaps are maintained and of 'true'
     * they are automatically computed.
     * 
     * @param inAutocomputeGaps
     *            a Boolean value. if 'false' the existing gaps are maintained
     *            and of 'true' they are automatically computed.
     */
    public void setAutocomputeGaps(boolean inAutocomputeGaps) {

	// Keep the flag value
	autocomputeGaps = inAutocomputeGaps;

	// Reset the gaps
	if (_pnlData != null) {

	    updateGaps(_pnlData);
	}
    }

    /**
     * Set the value of the lower edge of the expression graph
     * 
     * @param inBottomGEVal
     *            the value of the lower edge of the expression graph
     */
    public void setBottomGEVal(float inBottomGEVal) {

	bottomGEVal = inBottomGEVal;
	// A new color table is built. It is used for cells the next time the matrix data is rebuilt.
	initColLookUpTable();
    }

    /**
     * <p>
     * Sets cell scale factor.
     * </p>
     * 
     * @param inScaleFactor
     *            cell scale factor.
     */
    public void setCellScaleFactor(float inScaleFactor) {

	if (_pnlData != null) {

	    // The factor multiplies the current width zoom, so calls add up. For example, 2 and then 2
	    // gives four times the original width. Height is unchanged.
	    _pnlData.setWidthZoomFactor(_pnlData.getWidthZoomFactor()
		    * (inScaleFactor));
	}
    }

    /**
     * Sets the order in which the columns of a given matrix are arranged
     * 
     * @param id
     *            the matrix ID
     * @param order
     *            the listing of the given map columns in the preset given
     *            order.
     */
    public void setConditionOrder(int id, AbstractList<String> order) {

	_condOrder[id] = order;
	initComponents();
    }

    /**
     * Sets the location of the color scale to be drawn
     * 
     * @param inLoc
     *            The location of the color scale to be drawn
     */
    public void setColorScaleLoc(MatrixDataViewer.ColorScaleLocation inLoc) {

	// Set the new color scale location
	_cScaleLoc = inLoc;
	if (_pnlData != null) {

	    _pnlData.setColorScaleLoc(inLoc);
	}
    }

    /**
     * <p>
     * Sets the rowAnnotFlag
     * </p>
     * 
     * @param b
     *            the rowAnnotFlag
     */
    public void setDrawRowAnnotFlag(boolean b) {

	_rowAnnotFlag = b;
    }

    /**
     * <p>
     * Sets the drawSeriesLables flag
     * </p>
     * 
     * @param inDraw
     *            whether the series labels are to be drawn
     */
    public void setDrawSeriesLablesFlag(boolean inDraw) {

	_seriesLabelsFlag = inDraw;
    }

    /**
     * Sets the custom color table to match the provided bottom and top
     * 
     * @param inBottom
     *            the low edge of the color scheme
     * @param inTop
     *            the high edge of the color scheme
     */
    private void setExtreamVals(float inBottom, float inTop) {

	System.out.println("Max size for caching is " + maxSizeForCaching);

	// Check the validity of the requested extreame values
	if (inBottom > inTop) {

	    // A reversed range is ignored without notice; an equal bottom and top is accepted.
	    return;
	}

	// Update the extream values
	bottomGEVal = inBottom;
	topGEVal = inTop;

	// Initiate the colors
	initColLookUpTable();
	// Dropping _mdvi forces the matrix colors to be rebuilt with the new color table.
	_mdvi = null;

	// Update the panel according to the new values, but first, save the
	// current view status
	float vertZoom = -1;
	// updatePanel replaces _pnlData with a new viewer, so zoom, gaps and component listeners are
	// captured first and copied onto the replacement. A value of -1 marks that there was no
	// previous viewer.
	float horizZoom = -1;
	int sidedGap = -1;
	int upperGap = -1;
	ComponentListener[] listeners = null;
	if (_pnlData != null) {

	    vertZoom = _pnlData.getHeightZoomFactor();
	    horizZoom = _pnlData.getWidthZoomFactor();
	    sidedGap = _pnlData.getSidedGap();
	    upperGap = _pnlData.getUpperGap();
	    listeners = _pnlData.getComponentListeners();
	}
	updatePanel();

	// Restore the the current view status
	if ((vertZoom > 0) && (horizZoom > 0) && (_pnlData != null)) {

	    _pnlData.setHeightZoomFactor(vertZoom);
	    _pnlData.setWidthZoomFactor(horizZoom);
	    _pnlData.setSidedGap(sidedGap);
	    _pnlData.setUpperGap(upperGap);
	    if (listeners != null) {

		for (int i = 0; i < listeners.length; i++) {

		    // Component listeners attached to the old viewer are carried over. updatePanel alone
		    // never does this.
		    _pnlData.addComponentListener(listeners[i]);
		}
	    }
	}
	revalidate();
    }

    /**
     * <p>
     * Calculate new bottom and top values, according to the values' percintile
     * border as indicated by the parameter
     * </p>
     * 
     * @param inPerc
     *            the percentage of extreme values to be ignored
     */
    private void setExtreamValsPerc(int inPerc) {

	// Check if the percentiles were already have been computed and if not,
	// do this
	if (_percAproxVals == null) {

	    if ((_data == null) || (_data.length == 0)) {

		return;
	    }

	    // Percentiles come from the last matrix only. They are cached until new matrices are set,
	    // which resets _percAproxVals.
	    _percAproxVals = PercentileCalc.calcPercentiles(0, 99,
		    _data[_data.length - 1], false);
	}

	// Get the highest value that is generally lower than the relvant
	// percentile
	int topLoc = 100 - inPerc;
	// Percentiles 0 to 99 are requested, so 100 is not a valid position. A slider value of 0 reads
	// positions 0 and 99.
	if (topLoc == 100) {

	    topLoc = 99;
	}

	// The slider value is the percentage cut at each end. For example, 5 takes percentiles 5 and
	// 95.
	float newBottom = _percAproxVals[inPerc];
	float newTop = _percAproxVals[topLoc];

	// Check if we have either negative minimum or positive maximum and if
	// maximum if greater than minimum, make them of same size
	if ((newBottom < 0) && (newTop > 0)) {

	    // When the range spans zero it is made symmetric around zero by the larger magnitude. For
	    // example, -2.1 and 1.4 become -2.1 and 2.1.
	    float max = Math.max(newTop, Math.abs(newBottom));
	    newTop = max;
	    newBottom = -max;
	}

	// Set the new extreame values
	setExtreamVals(newBottom, newTop);
    }

    /**
     * Marks the given set of genes and then repaints.
     * 
     * @param geneNames
     *            the set of genes needed to mark
     */
    public void setMarkedGenes(Set<String> geneNames) {

	for (String gene : geneNames) {

	    // Marked genes are also stored here, so they are marked again each time the data interface
	    // is rebuilt. Repeated IDs are appended again.
	    _markedGenes.add(gene);
	    if (_mdvi != null) {

		_mdvi.markGene(gene);
	    }
	}
	if (_pnlData != null) {

	    _pnlData.doPaint();
	}
    }

    /**
     * Used to set a new set of matrices for viewing
     * 
     * @param data
     *            the new matrices to be visualized
     * @param colorTypes
     *            the color types assicoated with the matrices
     */
    public void setMatrices(MatrixData[] data, int[] colorTypes) {

	_data = data;
	_colorTypes = colorTypes;
	// All row and column orders are reset to null, so every matrix uses its natural order.
	_probeOrder = new ArrayList[_data.length];
	_condOrder = new ArrayList[_data.length];
	_percAproxVals = null;
	initComponents();
    }

    /**
     * Used to set a new set of matrices for viewing
     * 
     * @param data
     *            the new matrices to be visualized
     * @param colorTypes
     *            the color types assicoated with the matrices
     */
    public void setMatrices(MatrixData[] data, int[] colorTypes,
	    AbstractList<String>[] probeOrder, AbstractList<String>[] condOrder) {

	_data = data;
	_colorTypes = colorTypes;
	_probeOrder = probeOrder;
	_condOrder = condOrder;
	_percAproxVals = null;
	initComponents();
    }

    /**
     * Used to set a new matrix for viewing.
     * 
     * @param data
     *            The new matrices to be presented
     * @param colorType
     *            the color types assicoated with the matrices
     */
    public void setMatrix(MatrixData data, int colorType) {

	_data = new MatrixData[] { data };
	_probeOrder = new ArrayList[1];
	_condOrder = new ArrayList[1];
	_colorTypes = new int[] { colorType };

	_percAproxVals = null;
	initComponents();
    }

    /**
     * Used to set a new matrix for viewing.
     * 
     * @param data
     *            The new matrix to be presented
     * @param colorType
     *            the color type assicoated with the matrix
     */
    public void setMatrix(MatrixData data, int colorType,
	    AbstractList<String> rowOrder, AbstractList<String> colOrder) {

	_data = new MatrixData[1];
	_colorTypes = new int[] { colorType };
	_data[0] = data;
	_probeOrder = new ArrayList[1];
	_probeOrder[0] = rowOrder;
	_condOrder = new ArrayList[1];
	_condOrder[0] = colOrder;

	_percAproxVals = null;
	initComponents();
    }

    /**
     * Sets the maximum size of data for which caching is used. When larger data
     * is presented caching will be disabled.
     * 
     * @param maxSizeForCaching
     *            Maximum size of data for which caching is used
     */
    public void setMaxSizeForCaching(int maxSizeForCaching) {

	this.maxSizeForCaching = maxSizeForCaching;
    }

    /**
     * Set the color of paint for cells that are missing a value
     * 
     * @param _missingValueColor
     *            the color of paint for cells that are missing a value
     */
    public void setMissingValueColor(Color _missingValueColor) {

	this.missingValueColor = _missingValueColor;
    }

    /**
     * <p>
     * Probes setter.
     * </p>
     * 
     * @param inProbeColors
     *            Colors or rows.
     */
    public void setProbeColors(Map<String, Color> inProbeColors) {

	_probeColors = inProbeColors;
	initComponents();
    }

    /**
     * Sets the order in which rows of a given matrix are arranged
     * 
     * @param id
     *            the matrix ID
     * @param order
     *            the listing of the given map rows in the preset given order.
     */
    public void setProbeOrder(int id, AbstractList<String> order) {

	// id must be a valid matrix index. The whole panel is rebuilt, toolbar included.
	_probeOrder[id] = order;
	initComponents();
    }

    /**
     * <p>
     * Sets rows' length in both single and multiple modes.
     * </p>
     * 
     * @param i
     *            rows' length.
     */
    public void setPropLen(int i) {

	if (_pnlData != null) {

	    _pnlData.setPropLen(i);
	}
    }

    /**
     * <p>
     * Sets the value of using the scroll bars (if needed).
     * </p>
     * 
     * @param b
     *            use scrolling
     */
    public void setScrollFlag(boolean b) {

	_scrollFlag = b;
    }

    /**
     * <p>
     * Called by the user to set the toolbar's flag
     * </p>
     * 
     * @param b
     *            indication for whether the toolbar is to be presented
     */
    public void setShowToolBarFlag(boolean b) {

	_showToolBarFlag = b;
    }

    /**
     * <p>
     * Sets left margins.
     * </p>
     * 
     * @param inMargins
     *            left margins.
     */
    public void setSideMargins(int inMargins) {

	sidedGap = inMargins;
	if (_pnlData != null) {

	    _pnlData.setSidedGap(inMargins);
	}
    }

    /**
     * Mark the toolbar item as hidden if requested by the user
     * 
     * @param item
     *            the hidden item
     */
    public void hideToolbarItem(ToolBarItem item) {

	_hiddenToolBarItems.add(item);
    }

    /**
     * Mark the toolbar item as hidden if requested by the user
     * 
     * @param items
     *            the hidden items
     */
    public void setHiddenToolBarItems(Collection<ToolBarItem> items) {

	_hiddenToolBarItems.clear();
	_hiddenToolBarItems.addAll(items);
    }

    /**
     * Set the value of the upper edge of the expression graph
     * 
     * @param inTopGEVal
     *            the value of the upper edge of the expression graph
     */
    public void setTopGEVal(float inTopGEVal) {

	topGEVal = inTopGEVal;
	initColLookUpTable();
    }

    /**
     * <p>
     * Sets top margins.
     * </p>
     * 
     * @param inMargins
     *            top margins.
     */
    public void setTopMargins(int inMargins) {

	this.setUpperGap(inMargins);
    }

    /**
     * <p>
     * Sets the upperGap and if needed (there is already a _pnlData) change the
     * panel's y property.
     * </p>
     * 
     * @param i
     *            the upper gap of the panel.
     */
    public void setUpperGap(int i) {

	upperGap = i;
	if (_pnlData != null) {

	    // With automatic gaps on, updateGaps replaces the value just stored with a computed one.
	    updateGaps(_pnlData);
	    _pnlData.revalidate();
	}
    }

    /**
     * <p>
     * Validates whatever scrolling stuff we use.
     * </p>
     */
    protected void validateScrollPane() {

	if (_dataScrollPane != null) {

	    _dataScrollPane.validate();
	}
    }

    /**
     * This requires a data panel; there is no null check here.
     */
    public int getVerticalSeriesLevels() {

	return _pnlData.getVerticalSeriesLevels();
    }

    public int getVerticalSeriesGap() {

	return _pnlData.getVerticalSeriesGap();
    }

    /**
     * Set the number of vertical rows to be drawn when the series are drawn
     * vertically and each series participate with a grtoup of at most one
     * vertical line. Note, this does not limit the number of levels (numbers
     * and rows) to be presented
     * 
     * @param verticalSeriesLevels
     *            the number of vertical series rows
     */
    public void setVerticalSeriesLevels(int verticalSeriesLevels) {

	if (_pnlData != null) {

	    _pnlData.setVerticalSeriesLevels(verticalSeriesLevels);
	    _pnlData.revalidate();
	}
	// The value is stored so that viewers built later start with it.
	this.verticalSeriesLevels = verticalSeriesLevels;
    }

    /**
     * Set the height of vertical rows to be drawn when the series are drawn
     * vertically
     * 
     * @param verticalSeriesGap
     *            the height of each vertical series row
     */
    public void setVerticalSeriesGap(int verticalSeriesGap) {

	if (_pnlData != null) {

	    _pnlData.setVerticalSeriesGap(verticalSeriesGap);
	    _pnlData.revalidate();
	}
	this.verticalSeriesGap = verticalSeriesGap;
    }

    /**
     * Set the zoom factor of the diplayed content. If set to 1 the original
     * scale defined by the contained matrices is kept, if set to 2 the
     * displayed content is twice as big as the original, if set to 3 it is
     * three times as big, and so on
     * 
     * @param zoomFactor
     *            The zoom factor of the diplayed content. If set to 1 the
     *            original scale defined by the contained matrices is kept, if
     *            set to 2 the displayed content is twice as big as the
     *            original, if set to 3 it is three times as big, and so on
     */
    public void setZoomFactor(float zoomFactor) {

	this.zoomFactor = zoomFactor;
    }

    /**
     * <p>
     * Switches the data panel to the next view mode (heatmap, pattern,
     * average row).
     * </p>
     */
    public void switchPatternPaint() {

	if (_pnlData != null) {

	    // Each call moves one step through the cycle heatmap, pattern, average row and back to
	    // heatmap.
	    switch (_pnlData.getViewMode()) {

	    case HEATMAP:
		_pnlData.setViewMode(MatrixDataViewer.ViewMode.PATTERN);
		break;
	    case PATTERN:
		_pnlData.setViewMode(MatrixDataViewer.ViewMode.AVERAGEROW);
		break;
	    case AVERAGEROW:
		_pnlData.setViewMode(MatrixDataViewer.ViewMode.HEATMAP);
		break;
	    }

	    // Repaint the main panel
	    _pnlData.repaint();
	    _pnlData.revalidate();
	}
    }

    /**
     * Updates the gaps around for the main data viewer to match its maximal
     * label lengths, if requested by the current settings
     * 
     * @param mp
     *            the main data viewer
     */
    private void updateGaps(MatrixDataViewer mp) {

	// No data - donothing
	if (_data == null) {

	    return;
	}

	// If autocompute is not requested, just set the current gap values
	if (autocomputeGaps) {

	    // Generate the matrix parameters from the current matrix and
	    // gene annotator
	    int maxCondLength = 0;
	    int maxGeneLength = 0;
	    int series = 0;

	    // Derive upper and side representative gaps
	    for (MatrixData data : _data) {

		// Compute maximal gaps from those defined for the current
		// matrix
		for (int k = 0; k < data.sizeConditions(); k++) {

		    // Label lengths come from condition titles and probe IDs as stored in the matrices,
		    // not from the displayed annotations.
		    if (data.getConditionTitle(k).length() > maxCondLength) {

			maxCondLength = data.getConditionTitle(k).length();
		    }
		}
		for (int k = 0; k < data.sizeProbes(); k++) {

		    if (data.getProbeId(k).length() > maxGeneLength) {

			maxGeneLength = data.getProbeId(k).length();
		    }
		}
		// Distinct series names are counted per matrix, so a name shared by two matrices is
		// counted twice.
		if (data.getConditionSeries() != null) {

		    series += new HashSet<String>(Arrays.asList(data
			    .getConditionSeries())).size();
		}

	    }

	    // Add the representative gap to the supplied gap (and the offset)
	    if (maxCondLength > 20) {

		// Each label length is capped at 20 characters so long names cannot push the matrix far
		// off the panel.
		maxCondLength = 20;
	    }
	    if (maxGeneLength > 20) {

		maxGeneLength = 20;
	    }

	    // Compute the new upper and side gaps according to the maximal
	    // labels english lengths
	    int computedUpper = (int) (maxCondLength * 6 * zoomFactor)
		    + 20;
	    // The top gap allows 6 pixels per character, scaled by zoom, plus 20. For example, a cap
	    // of 20 at zoom 1 gives 140. Series labels add up to verticalSeriesLevels rows of
	    // verticalSeriesGap plus 20, so 3 series with the default 11 pixels add 53, for 193 in
	    // total.
	    if (_seriesLabelsFlag) {

		computedUpper += Math.min(series, mp.getVerticalSeriesLevels())
			* verticalSeriesGap + 20;
	    }
	    // The side gap is not scaled by zoom. For example, a 12 character probe ID gives 12 * 6 +
	    // 30 = 102.
	    int computedSide = maxGeneLength * 6 + 30;

	    // Update the gaps
	    mp.setUpperGap(computedUpper);

	    // Set the side margins (either left / right)
	    mp.setSidedGap(computedSide);

	    // Do not compute anything - just keep current values
	} else {

	    // The stored gaps are used only when automatic gaps are off.
	    mp.setUpperGap(upperGap);
	    mp.setSidedGap(sidedGap);
	}

    }

    /**
     * <p>
     * Updating the internal panel, when needed.
     * </p>
     */
    private void updatePanel() {

	// Replace the current data panel with a new one based on the
	// current data
	if (_dataScrollPane != null) {

	    // The data viewer is taken out of both possible containers before a new one is built, so
	    // no stale viewer stays in the layout.
	    if (_pnlData != null) {

		_dataScrollPane.remove(_pnlData);
	    }
	    super.remove(_dataScrollPane);

	} else if (_pnlData != null) {

	    super.remove(_pnlData);
	}

	// Obtain the new panel and set its size accordingly
	_pnlData = getDataModulePanel();
	// When there is no data, no viewer is added and _pnlData stays null, which most public methods
	// check for.
	if (_pnlData != null) {

	    _pnlData.setEnableMouseClickResponse(_mouseClickResFlag);
	    _pnlData.addActionListener(this);

	    if (!_scrollFlag) {

		// Add it naively
		this.add(_pnlData, BorderLayout.CENTER);

	    } else {

		// Add it to the scroller
		_pnlData.setAutoscrolls(true);
		// A new scroll pane is created on every rebuild. The field always refers to the latest
		// one, which saveImageToFile reads.
		_dataScrollPane = new JScrollPane(_pnlData);
		JScrollBar scrollBar = _dataScrollPane.getVerticalScrollBar();
		int inc = scrollBar.getUnitIncrement();
		// Vertical scrolling moves ten times the default unit per step.
		scrollBar.setUnitIncrement(inc * 10);
		_dataScrollPane.setAutoscrolls(true);
		this.add(_dataScrollPane, BorderLayout.CENTER);
	    }

	    _pnlData.repaint();
	}
    }

    /**
     * <p>
     * Calls MDV.zoomIn and revalidates the data panel.
     * </p>
     */
    public void zoomIn() {

	if (_pnlData != null) {

	    _pnlData.zoomIn();
	    _pnlData.revalidate();
	}
    }

    /**
     * Calls MDV.zoomOut and revalidates the data panel.
     */
    public void zoomOut() {

	if (_pnlData != null) {

	    _pnlData.zoomOut();
	    _pnlData.revalidate();
	}
    }

    /**
     * Returns the type of gene annotation to be displayed
     * 
     * @return the type of gene annotation to be displayed
     */
    public GeneAnnotationConfig getGeneAnnotationConfig() {

	return geneAnnotationConfig;
    }

    /**
     * Sets the type of gene annotation to be displayed
     * 
     * @param _geneAnnotationConfig
     *            the type of gene annotation to be displayed
     */
    public void setGeneAnnotationConfig(
	    GeneAnnotationConfig _geneAnnotationConfig) {

	this.geneAnnotationConfig = _geneAnnotationConfig;
	_mdvi = null;
	updatePanel();
    }

    /**
     * Defines the mode of view
     * 
     * @param viewMode
     *            the mode of view
     */
    public void setViewMode(MatrixDataViewer.ViewMode viewMode) {

	this.viewMode = viewMode;
	if (_pnlData != null) {

	    _pnlData.setViewMode(viewMode);
	    _pnlData.revalidate();
	}
    }

    public MatrixDataViewer.ViewMode getViewMode() {

	if (_pnlData == null) {

	    return null;
	}

	return _pnlData.getViewMode();
    }

    /**
     * Obtain suppression mode of painting
     * 
     * @return whether painting suppressed
     */
    public boolean isSuppressPainting() {

	return suppressPainting;
    }

    /**
     * Defines the painting of figure is to be suppressed while it is being
     * built
     * 
     * @param suppressPainting
     *            <code>true</code> state the figure is to be only built and
     *            <code>false</code> means the figure should be built
     */
    public void setSuppressPainting(boolean suppressPainting) {

	this.suppressPainting = suppressPainting;
	if (_pnlData != null) {

	    _pnlData.setSuppressPainting(suppressPainting);
	}

	if (suppressPainting == false) {

	    repaint();
	    revalidate();
	}
    }

    public float getDefaultBottomGEVal() {

	return defaultBottomGEVal;
    }

    public float getDefaultTopGEVal() {

	return defaultTopGEVal;
    }

    public void setDefaultBottomGEVal(float _defaultBottomGEVal) {

	this.defaultBottomGEVal = _defaultBottomGEVal;
	// The default and the current bottom move together, so the reset button returns to this value.
	setBottomGEVal(_defaultBottomGEVal);
    }

    public void setDefaultTopGEVal(float _defaultTopGEVal) {

	this.defaultTopGEVal = _defaultTopGEVal;
	setTopGEVal(_defaultTopGEVal);
    }

    /**
     * Returns the current bottom value used for drawing expression values
     * 
     * @return the current bottom value
     */
    public float getBottomGEVal() {

	return bottomGEVal;
    }

    /**
     * Returns the current top value used for drawing expression values
     * 
     * @return the current top value
     */
    public float getTopGEVal() {

	return topGEVal;
    }

    /**
     * <p>
     * Recomputes the all matrix color if needed. Currently called when a
     * generator parameters has been changed.
     * </p>
     */
    protected void recomputeMatrixColors() {

	// # row & col
	int rows = _genes.size();
	// This needs _genes, _props, _mats and _seriesMat from the last panel build, so it must not
	// run before a data panel exists. Only the cell colors are replaced; the stored values stay as
	// they are.
	int cols = _props.size();
	Integer[][] condColumns = new Integer[_data.length][cols];

	// Go over the genes rows...
	for (int k = 0; k < rows; k++) {

	    // Obtain the vector for the current row
	    MatVecData vec_data = _mats.get(k);

	    // Iterate over the columns
	    for (int p = 0; p < cols; p++) {

		// Initialize the variables used in each iteration.
		PropertyData prop = _props.get(p);
		// The matrix is found from the cell position, as in buildMatData, and the column is looked
		// up by name in that matrix.
		int mat = getMatIndByPos(k, p);
		int condColumn = conditionColumn(condColumns, mat, p, prop);
		int rowInd = _data[mat].getProbeIndex(_probes.get(k));

		ColorRange colRange = _col.getColorByType(_colorTypes[mat]);

		// Initialize the profile vector according to the
		// type of graph that should be built.
		float[] prof = null;
		Color cell_color = missingValueColor;
		float f = Float.NaN;

		// A probe that is missing from this matrix, or a NaN or infinite value, keeps
		// missingValueColor, the same rule buildMatData applies.
		if ((rowInd != -1) && (condColumn != -1)) {

		    // Read the next value and paint.
		    prof = _data[mat].getDataRow(rowInd);

		    if (!Float.isInfinite(prof[condColumn])
			    && !Float.isNaN(prof[condColumn])) {

			f = prof[condColumn];
			cell_color = colRange.getColor(f);
		    }
		}
		vec_data.set(p, cell_color);
	    }
	}
    }

    /**
     * Adds the input action listener as a listener for this viewer
     * 
     * @param listener
     *            the action listener. They respond to actions performed on this
     *            viewer.
     */
    public void addActionListener(ActionListener listener) {

	actionListeners.add(listener);
    }

    /**
     * Removes the input action listener from the listeners of this viewer
     * 
     * @param listener
     *            the action listener to remove
     */
    public void removeActionListener(ActionListener listener) {

	actionListeners.remove(listener);
    }

    /**
     * Runs through the activity listeners and notifies them that the window was
     * resized
     */
    public void fireViewerResized() {

	for (ActionListener listener : actionListeners) {

	    // A new event is created for each listener, with ID -1 and the command "VIEWER_RESIZED".
	    listener.actionPerformed(new ActionEvent(this, -1, "VIEWER_RESIZED"));
	}
    }

    /**
     * Only IDs found in the first matrix are counted, yet every given ID is passed on to be
     * marked.
     */
    @Override
    public int highlight(Set inIDStrs) {

	if ((_data == null) || (_data.length == 0)) {

	    return (0);
	}

	Iterator iter = inIDStrs.iterator();
	int res = 0;
	while (iter.hasNext()) {

	    String probeId = iter.next().toString();
	    int probeIndex = _data[0].getProbeIndex(probeId);
	    if (probeIndex < 0) {

		continue;
	    }
	    res++;
	}

	setMarkedGenes(inIDStrs);

	return res;
    }

    @Override
    public void resetMarks() {

	_markedGenes.clear();
	if (_mdvi != null) {

	    _mdvi.resetGeneMarks();
	}
    }

    @Override
    public void setMarkingColor(Color inColor) {

	geneMarkingColor = inColor;
	if (_pnlData != null) {

	    _pnlData.setGenesHighlightColor(inColor);
	}
    }

    public void setSidedGap(int sidedGap) {

	this.sidedGap = sidedGap;
    }

    public void setUseYellowBlue(boolean _useYellowBlue) {

	this._useYellowBlueColorScheme = _useYellowBlue;
	initColLookUpTable();
    }

    public void set_flipColLabels(boolean _flipPropLabels) {

	this._flipPropLabels = _flipPropLabels;
    }

    /**
     * Obtain the table of series associated colors
     * 
     * @return table of series associated colors
     */
    public OrderedHash<String, Color> getSersColorTable() {

	if (_pnlData == null) {

	    return null;
	} else {

	    return _pnlData.getSersColorTable();
	}
    }

    /**
     * If there is only one matrix present in this component, the matrix is
     * horizontally drawn. However if there are more matrices, they are combined
     * together either horizontally or vertically. This member defines whether
     * the matrices are to be combined horizontally or vertically.
     * 
     * @return whether the matrices are combined vertically. In case that the
     *         component is composed from multiple matrices, this parameter
     *         defines whether they are combined vertically (if set to
     *         <code>true</code>) or horizontally (if set to <code>false</code>
     *         ).
     */
    public boolean isVertMatOrder() {

	return vertMatOrder;
    }

    /**
     * Returns the column of prop in matrix mat. The name lookup runs only the first time a (mat,
     * column) pair is asked for; later cells of the same pair reuse the cached index.
     */
    private int conditionColumn(Integer[][] condColumns, int mat, int p,
	    PropertyData prop) {

	if (condColumns[mat][p] == null) {

	    condColumns[mat][p] = _data[mat].getConditionIndex(prop.getName());
	}
	return condColumns[mat][p];
    }

    /**
     * Returns the index of the matrix, based on a given location parameter.
     * 
     * @param row
     *            the row location in the view
     * @param col
     *            the column location in the view
     */
    private int getMatIndByPos(int row, int col) {

	int debug = 0;
	if (row >= 600) {

	    debug = 1;
	}

	// In vertical order the matrix is found from the row by summing probe counts; otherwise it is
	// found from the column by summing column counts. For example, with 4 and 3 columns, col 5
	// falls in matrix 1, since 4 <= 5 < 7.
	if (vertMatOrder) {

	    int totProbes = 0;
	    for (int mat = 0; mat < _data.length; mat++) {

		int sizeProbes = (_probeOrder[mat] == null) ? _data[mat]
			.sizeProbes() : _probeOrder[mat].size();
		totProbes += sizeProbes;
		if (row < totProbes) {

		    return mat;
		}
	    }

	} else {

	    int totProps = 0;
	    for (int mat = 0; mat < _data.length; mat++) {

		int sizeProps = (_condOrder[mat] == null) ? _data[mat]
			.sizeConditions() : _condOrder[mat].size();
		totProps += sizeProps;
		if (col < totProps) {

		    return mat;
		}
	    }
	}

	// -1 is returned when the position lies past every matrix. Callers index _data with the
	// result.
	return -1;
    }

    /**
     * @return the col
     */
    public MDVColorLookUpTable getColorLookupTable() {

	return _col;
    }
}
