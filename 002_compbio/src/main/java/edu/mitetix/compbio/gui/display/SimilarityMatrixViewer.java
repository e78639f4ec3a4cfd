/*
 * Renders a square similarity matrix into an offscreen image and copies that image to the screen,
 * with row titles on the left, rotated column titles on top, an optional dendrogram above the grid
 * and a color legend on the right. Setters first change state (matrix, display order, cell sizes,
 * margins, highlight sets, partitions), then call computeSizes to derive the grid corners and
 * preferred size, then doPaint to redraw the buffer through paintModule and schedule a repaint.
 * The _order array maps display positions to matrix indices and is shared by painting, tooltips
 * and title hit-testing. Sizing reads _simMat, so it only works after setMatrix. The toolbar from
 * createToolBar drives zooming, moving, resetting, saving, highlight selection and color threshold
 * editing.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.gui.display.expTable.CustomGradientColorRange;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.StringOps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * Panel displaying a similarity matrix as a colored grid with row and column titles.
 * Toolbar buttons allow zooming, moving etc.
 *
 */
public class SimilarityMatrixViewer<T> extends DisplayPanel implements ItemMarker {

	/**
	 * Action commands passed to fireActionEvent; the mouse listener here fires only ROW_SELECTED
	 * and COLUMN_SELECTED.
	 */
	public static final String ROW_SELECTED = "Row Selected";
	public static final String COLUMN_SELECTED = "Column Selected";
	public static final String CELL_SELECTED = "Cell Selected";
	
	/**
	 * Toolbar entries that can be hidden with hideToolbarItem or setHiddenToolBarItems before
	 * createToolBar runs; each constant carries a fixed index exposed through getIndex.
	 */
	public static enum ToolBarItem {
	 	FIT_FRAME_TOOL(3),
	 	MOVE_DOWN_TOOL(5),
	 	MOVE_UP_TOOL(4),
	 	MOVE_LEFT_TOOL(9),	
	 	MOVE_RIGHT_TOOL(8),
	 	RESET_TOOL(0),
	 	SAVE_IMAGE_TOOL(7),
	 	ZOOM_IN_TOOL(1),
	 	ZOOM_OUT_TOOL(2),
	 	HIGHLIGHT_TOOL(6);
		/**
		 * Every constant passes its own index here, so the -1 field default is always overwritten.
		 */
		ToolBarItem(int ind) {this.ind=ind;}
		private int ind=-1;
		public int getIndex() {return ind;}
	}
	 	
	// Defaults
	protected static final int DEFAULT_CELL_WIDTH = 15;
	/**
	 * Default cell height; resetDisplay restores it together with the width, and the width also
	 * defines the zoom factor as _cellWidth / DEFAULT_CELL_WIDTH.
	 */
	protected static final int DEFAULT_CELL_HEIGHT = 15;
	protected static final int DEFAULT_SIDE_MARGIN = 15;
	protected static final int DEFAULT_TOP_MARGIN =  15;
	/**
	 * Upper bounds on the title areas: setMatrix and resetDisplay cap the measured title sizes at
	 * these, and computeTitleSizes uses them as the size of its scratch image.
	 */
	protected static final int DEFAULT_TITLES_WIDTH = 200;
	protected static final int DEFAULT_TITLES_HEIGHT = 200;
	
	// Matrix
	protected SimilarityMatrix<T> _simMat;
	
	// Sizes
	protected int _cellWidth=DEFAULT_CELL_WIDTH,_cellHeight=DEFAULT_CELL_HEIGHT;
	/**
	 * _matSize is the pixel size of the grid alone; _allSize is the whole panel size returned by
	 * getPreferredSize and stays null until computeSizes first runs, which makes doPaint return
	 * early.
	 */
	protected Dimension _matSize, _allSize = null;
	/**
	 * Horizontal layout: side margin, then the row title area, so the grid starts at x =
	 * _sideMargin + _sideTitlesWidth.
	 */
	protected int _sideMargin=DEFAULT_SIDE_MARGIN,_sideTitlesWidth=DEFAULT_TITLES_WIDTH;
	/**
	 * Vertical layout: top margin, column title area, dendrogram height, then the grid.
	 */
	protected int _topMargin=DEFAULT_TOP_MARGIN, _topTitlesHeight=DEFAULT_TITLES_HEIGHT;
	/**
	 * Top-left and bottom-right grid corners in panel coordinates, set by computeSizes; the hit
	 * tests treat a null _matStart as no layout yet.
	 */
	protected Point _matStart, _matEnd;
	
	// Offscreen buffering stuff
	boolean dirty = false;
	/**
	 * Buffer that doPaint draws into and that paintComponent and update copy to the screen; it is
	 * reallocated only when the preferred size changes.
	 */
	protected Image offscreen;
	/**
	 * Size the buffer was allocated with, compared against the preferred size to decide on
	 * reallocation.
	 */
	protected Dimension offscreensize;
	/**
	 * Graphics of the current buffer; the previous one is disposed when the buffer is replaced.
	 */
	protected Graphics offgraphics;

	// Listeners
	protected Set<ActionListener> _listeners = new HashSet<ActionListener>();

	// Title display
	protected Color highlightColor = new Color(200,150,120);
	protected Color OUTER_BORDER_COLOR = new Color(150,150,0);
	protected Color INNER_LINE_COLOR = new Color(150,150,150);
	protected Color PARTITION_COLOR = new Color(0,50,0);
	protected Color ROW_TITLE_COLOR = new Color(0,0,180);
	protected Color HIGHLIGHT_LINE_COLOR = new Color(75,0,0);
	/**
	 * Row titles longer than this are cut before drawing.
	 */
	protected int ROW_NAME_LEN = 1000;

	// Order
	protected int[] _order = null;
	/**
	 * Matrix object whose row and column boundaries are drawn in HIGHLIGHT_LINE_COLOR; null draws
	 * no such lines.
	 */
	protected T _focusRow;

	/**
	 * When set, doPaint does nothing.
	 */
	protected boolean _suppressPainting = false;
	
	// Colors
	CustomGradientColorRange _colRange = new CustomGradientColorRange("SimColor", 1,
			new float[]{-1.0f, 0.0f, 1.0f},
			new Color[]{Color.RED,Color.WHITE,Color.BLUE});
	/**
	 * When true, setMatrix derives the color thresholds from the data and overwrites any set
	 * earlier.
	 */
	protected boolean _autoSetRange = true;
	/**
	 * When true, zoom and move operations nudge the component's size or location so listeners
	 * receive resize or move events.
	 */
	protected boolean _alertInternalCompChanges = false;

	// size for font computation
	public static final int LETTER_WIDTH = 6;
	public static final int LETTER_SIZE = 8;

	// Longest row title width and column title height
	protected double _maxRowTitleWidth=0, _maxColumnTitleHeight=0;

	// Toolbar status
	private HashSet<ToolBarItem> _hiddenToolBarItems = new HashSet<ToolBarItem>();
	
	// Special info for tooltip
	protected Object[][] _toolTipData = null;		

	// Special info for highlighting
	protected Map<String,Set<T>> _highlightSets = null;
	/**
	 * Name of the set in _highlightSets whose members' titles are drawn in highlightColor.
	 */
	protected String _activeHighlight = null;
	protected JLabel _lblHighlight = null;
	/**
	 * Created only in createToolBar; setMatrix with non-null highlight sets dereferences it, so
	 * the toolbar must be built before such a call.
	 */
	protected JComboBox _cmbHighlight = null;

	/**
	 * Source of the dendrogram; setMatrix clears it, so setHierarchicalTree has to be called after
	 * setMatrix.
	 */
	protected TreeNode _hierTree = null;
	/**
	 * Lower bounds on cell size, applied by setMatrix, resetDisplay and zoomOut.
	 */
	protected int _minCellWidth = 3;
	protected int _minCellHeight = 3;

	/**
	 * Its preferred height is added above the grid by computeSizes and getTopSpace; it is painted
	 * only while _hierTree is set.
	 */
	protected DendrogramPanel _dendoHoriz = new DendrogramPanel();

	/**
	 * Display positions whose grid lines are drawn wide in PARTITION_COLOR; setMatrix resets this
	 * to null.
	 */
	protected Set<Integer> _partitions = null;

	// Marking
	protected int _lastSelectedRow = -1;
	/**
	 * Row and column selected by the last title click, stored as display positions rather than
	 * matrix indices.
	 */
	protected int _lastSelectedColumn = -1;
	protected int _lastSelectedCellRow = -1;
	protected int _lastSelectedCellColumn = -1;
 
	
	/**
	 * Both strokes are rebuilt by computeSizes with widths scaled by the zoom factor.
	 */
	protected BasicStroke _wideStroke = new BasicStroke(1.8f);
	protected BasicStroke _normalStroke = new BasicStroke(0.2f);

	// Row specific lengths and widths
	protected int[] _rowSpecificWidth = null;

	// Values to display on matrix
	protected boolean[][] _marks = null;
	/**
	 * Unzoomed side length of one legend swatch; computeSizes also uses it to reserve room for the
	 * legend.
	 */
	int clutSize= 20;
	
	/**
	 * Caption drawn above the color legend, followed by a colon.
	 */
	protected String legend="Colors";
	/**
	 * Threshold editor created by createToolBar; when present, setMatrix pushes the auto-derived
	 * range into it.
	 */
	protected ColorThresholdsPanel _ctp = null;
	
	// Methods
	/**
	 * Constructor
	 */
	public SimilarityMatrixViewer() {
		super();
		// A non-null tooltip text registers the panel with Swing's tooltip manager, so
		// getToolTipText(MouseEvent) supplies the text for each pointer position.
		setToolTipText("-");
		initComponents();
	}
 
	public void setLegendString(String legend){this.legend=legend;}
	
	public void setMarks(boolean[][] marks) {
		_marks = marks;
	}

	public void setSuppressPainting(boolean flag) {
		_suppressPainting = flag;
	}

	/**
	 * Per-position sizes indexed by display position and used for both width and height; the
	 * uniform cell size becomes their integer average, e.g. {10,20,30} gives 20-pixel cells and a
	 * 60-pixel square grid.
	 */
	public void setRowSpecificWidths(int[] widths) {
		_rowSpecificWidth = widths;
		_cellWidth = _cellHeight = (int)VecCalc.average(_rowSpecificWidth);
		computeSizes();
		doPaint();
	}

	/**
	 * Set of display positions that start a partition; painted on the next doPaint.
	 */
	public void setPartitions(Set<Integer> partitions) {
		_partitions = partitions;
		doPaint();
	}

	public void setPartitionColor(Color color) {
		PARTITION_COLOR = color;
		doPaint();
	}

	/**
	 * revalidate makes the enclosing container lay out again with the new preferred size.
	 */
	public void setSideMargin(int sideMargin) {
		_sideMargin = sideMargin;
		computeSizes();
		doPaint();
		revalidate();
	}

	public void setTopMargin(int topMargin) {
		_topMargin = topMargin;
		computeSizes();
		doPaint();
		revalidate();
	}

	/**
	 * Initialize component variables
	 */
	protected void initComponents() {
		// One listener object handles both press and motion events.
		MyMouseListener ml = new MyMouseListener();
		addMouseListener(ml);
		addMouseMotionListener(ml);
		setBackground(Color.WHITE);

	}

	/**
	 * Shows the matrix in its natural order, using the identity permutation, with no tooltip data
	 * and no highlight sets.
	 */
	public void setMatrix(SimilarityMatrix<T> simMat) {
		_order = new int[simMat.size()];
		for (int k=0 ; k<_order.length ; k++) {_order[k] = k;}
		setMatrix(simMat, _order, null, null);
	}

	/**
	 * Replaces the three color thresholds without repainting; while auto range is on, the next
	 * setMatrix overwrites them.
	 */
	public void setRanges(float low, float mid, float high) {
		_colRange.setRanges(new float[]{low,mid,high});
	}
	
	public void setColorRanges(Color low, Color mid, Color high) {
		_colRange.setColors(new Color[]{low,mid,high});
	}

	/**
	 * order maps each display position to a matrix index and needs simMat.size() entries;
	 * toolTipData is indexed [column][row] by matrix index.
	 */
	public void setMatrix(SimilarityMatrix<T> simMat, int[] order, Object[][] toolTipData, Map<String,Set<T>> highlightSets) {
		_simMat = simMat;
		_order = order;
		_hierTree = null;

		// For matrices above 100 elements, the current cell size shrinks in proportion: 300
		// elements turn 15-pixel cells into 15/3 = 5, while 1000 elements would give 1, which is
		// raised to the 3-pixel minimum.
		if (simMat.size()>100) {
			_cellWidth = (int)(_cellWidth / (simMat.size() / 100.0f));
			_cellHeight = (int)(_cellHeight / (simMat.size() / 100.0f));
			if (_cellWidth<_minCellWidth) {_cellWidth=_minCellWidth;}
			if (_cellHeight<_minCellHeight) {_cellHeight=_minCellHeight;}
		}

		// Set up measurement range
		if (_autoSetRange) {
			// The range is estimated from at most the first 1000 similarities, with NaN and
			// infinite values counted as 0.
			float[] vas = simMat.getSimilaritiesArray();
			int checkSize = Math.min(vas.length, 1000);
			if (checkSize>0) {
				float[] toSortArr = new float[checkSize];
				for(int k=0 ; k<toSortArr.length ; k++) {
					if (Float.isNaN(vas[k]) || Float.isInfinite(vas[k])) {toSortArr[k]=0;}
					else toSortArr[k] = Math.abs(vas[k]);
				}
				VecCalc.sort(toSortArr);

				// Index of the 90th percentile of the sorted magnitudes: 1000 samples give 900,
				// and a single sample gives 0.
				int pos = (int)(0.90 * toSortArr.length);
				if (pos>toSortArr.length-1) pos = toSortArr.length-1;


				if (_autoSetRange) {
					float highRange = toSortArr[pos];
					float max = toSortArr[toSortArr.length-1];
					// When every sampled magnitude is at most 1, the range is fixed at -1..1;
					// otherwise it is symmetric around 0 at the 90th percentile, so about the
					// largest tenth of magnitudes lie beyond the range ends.
					if (max<=1) {highRange = 1.0f;}
					float lowRange = -highRange;
					// Set range

					_colRange.setRanges(new float[]{lowRange,0,highRange});
					if (_ctp!=null) {
						_ctp.setValues(new float[]{lowRange,0,highRange});}
				}
			}
		}


		// Each title area is its measured text length plus a default margin, capped at 200 pixels.
		computeTitleSizes();
		_sideTitlesWidth = (int)_maxRowTitleWidth+DEFAULT_SIDE_MARGIN;
		if (_sideTitlesWidth> DEFAULT_TITLES_WIDTH){_sideTitlesWidth = DEFAULT_TITLES_WIDTH;}
		_topTitlesHeight = (int)_maxColumnTitleHeight+DEFAULT_TOP_MARGIN;
		if (_topTitlesHeight>DEFAULT_TITLES_HEIGHT) {_topTitlesHeight = DEFAULT_TITLES_HEIGHT;}

		_toolTipData = toolTipData;
		_highlightSets = highlightSets;

		Vector<String> setNames = new Vector<String>();
		// The combo box lists the set names in sorted order, and the alphabetically first name
		// becomes the active highlight.
		if (_highlightSets!=null) {

			setNames.addAll(highlightSets.keySet());
			Collections.sort(setNames);

			_cmbHighlight.setModel(new DefaultComboBoxModel(setNames));
			_cmbHighlight.setEnabled(setNames.size()>0);
			_lblHighlight.setEnabled(setNames.size()>0);
			if (setNames.size()>0) {_activeHighlight = setNames.get(0);}
		}
		
		// Partitions are cleared with every new matrix, so setPartitions has to follow setMatrix.
		_partitions = null;
		
		computeSizes();
		doPaint();
	}


	public String getActiveHighlight(){return _activeHighlight;}
	public void setActiveHighlight(String active){_activeHighlight=active;}

	/**
	 * Sizes are recomputed because computeSizes adds the dendrogram's preferred height above the
	 * grid.
	 */
	public void setHierarchicalTree(TreeNode hierTree) {
		_hierTree = hierTree;
		_dendoHoriz.init(_hierTree, null, 0);
		computeSizes();
		doPaint();
	}

	
	public void addActionListener(ActionListener listener) {_listeners.add(listener);}
	public void removeActionListener(ActionListener listener) {_listeners.remove(listener);}
	/**
	 * Listeners run synchronously, in the HashSet's iteration order, and all receive one shared
	 * event with id 0.
	 */
	public void fireActionEvent(String command) {
		Iterator<ActionListener> i = _listeners.iterator();
		ActionEvent e = new ActionEvent(this, 0, command);
		while(i.hasNext()) {
			i.next().actionPerformed(e);
		}
	}

	
	public void setFocusRow(T obj) {
		_focusRow = obj;
		doPaint();
	}

	public void clearFocusRow() {_focusRow=null; doPaint();}
	
	/**
	 * Measures the widest title twice on a scratch image of the default title size, once plainly
	 * and once after rotateFont(g, -90); the results feed the title area sizes in setMatrix and
	 * resetDisplay.
	 */
	protected void computeTitleSizes() {
		BufferedImage tempscreen =
			new BufferedImage(DEFAULT_TITLES_WIDTH, DEFAULT_TITLES_HEIGHT,
					BufferedImage.TYPE_INT_RGB);

		// Get max row name
		_maxRowTitleWidth = 0;
		Graphics g = tempscreen.getGraphics();
		FontMetrics mets = g.getFontMetrics();
		for (int k=0 ; k<_simMat.size() ; k++) {
			String title = _simMat.getObject(k).toString();
			double w = mets.getStringBounds(title, g).getWidth();
			if (w > _maxRowTitleWidth) {
				_maxRowTitleWidth = w;
			}
		}

		// Get max column name
		_maxColumnTitleHeight = 0;
		rotateFont(g, -90);
		for (int k=0 ; k<_simMat.size() ; k++) {
			String title = _simMat.getObject(k).toString();
			double w = mets.getStringBounds(title, g).getWidth();
			if (w > _maxColumnTitleHeight) {
				_maxColumnTitleHeight = w;
			}
		}
		rotateFont(g, 0);

	}
	
	// Methods
	protected void computeSizes() {
		// Derives the grid size, its corners and the preferred panel size from cell size, margins,
		// title areas and dendrogram height; it must run after any of these change and before
		// doPaint.
		_matSize = new Dimension();
		if (_rowSpecificWidth==null) {
			_matSize.width = _cellWidth*_simMat.size();
			_matSize.height = _cellWidth*_simMat.size();
		} else {
			// With per-position sizes, the grid side is their sum.
			int sum = VecCalc.sum(_rowSpecificWidth);
			_matSize.width = _matSize.height = sum;
		}

		// Zoom relative to the default 15-pixel cell: 30-pixel cells give 2.0, which doubles
		// legend and stroke sizes.
		float zoomFactor = _cellWidth/(float)DEFAULT_CELL_WIDTH;

		_matStart = new Point(_sideMargin+_sideTitlesWidth, _topMargin+_topTitlesHeight+_dendoHoriz.getPreferredSize().height);
		_matEnd = new Point(_sideMargin+_sideTitlesWidth+_matSize.width, _topMargin+_topTitlesHeight+_matSize.height+_dendoHoriz.getPreferredSize().height);

		// The width reserves clutSize*8 zoomed pixels right of the grid for the legend, and the
		// height is the larger of the legend height and the grid plus titles, dendrogram and 10
		// pixels. For 50 elements with 15-pixel cells, 200-pixel titles and a zero-height
		// dendrogram, that is 750+15+200+10+160 = 1135 wide and max(155, 975) = 975 high.
		_allSize = new Dimension((int)(_matSize.width+_sideMargin+_sideTitlesWidth+10+clutSize*zoomFactor*8),
				Math.max((int)(zoomFactor*(clutSize*7+15)),_matSize.height+_topMargin+_topTitlesHeight+10+_dendoHoriz.getPreferredSize().height));

		_wideStroke = new BasicStroke(3.0f*zoomFactor);
		_normalStroke = new BasicStroke(0.2f*zoomFactor);
	}


	/**
	 * Only copies the buffer; all drawing happens in doPaint.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	    g.drawImage(offscreen,0,0,null);
	}


	/**
	 * Null until computeSizes has run.
	 */
	public Dimension getPreferredSize() {return _allSize;}

	/**
	 * Fills the cells column by column, with x as the display column and y as the display row,
	 * then draws the horizontal and vertical grid lines and finally the border.
	 */
	protected void paintMatrix(Graphics g) {
		// Paint the matrix
		// Go over the matrix
		
		int X1 = _matStart.x;
		int Y1 = _matStart.y;
		int X2 = _matStart.x+_matSize.width;
		int Y2 = _matStart.y+_matSize.height;
		
		int curX = X1;
		for (int x=0 ; x<_simMat.size() ; x++) {
			int curY = Y1;
			int thisWidth = _cellWidth;
			if (_rowSpecificWidth!=null) {
				thisWidth = _rowSpecificWidth[x];
			}
			for (int y=0 ; y<_simMat.size() ; y++) {
				int thisHeight = _cellHeight;
				if (_rowSpecificWidth!=null) {
					thisHeight = _rowSpecificWidth[y];
				}
				// getColor(x, y) maps both display positions through _order before looking up the
				// similarity.
				Color col = getColor(x,y);
				g.setColor(col);
				g.fillRect(curX, curY, thisWidth, thisHeight);	
				
				// _marks is indexed by matrix indices, column first, then row.
				if ((_marks!=null) && (_marks[_order[x]][_order[y]])) {
					// Mark in black on light cells, in white on dark ones
					float avColor = (col.getRed()+col.getGreen()+col.getBlue())/3.0f;
					if (avColor>128) {g.setColor(Color.BLACK);}
					else {g.setColor(Color.WHITE);}
					// Places a 5-pixel circle 5 pixels in from the cell's top-left corner.
					g.drawOval(Math.max(curX+1,curX+5),Math.max(curY+1,curY+5),5,5);
				}
				curY += thisHeight;
			}
			curX += thisWidth;
		}

		// Paint grid lines on matrix image
		int ind = 0;
		// Find display index of focus row
		int htd = -1;
		// The focus row's matrix index is mapped back to its display position, and the lines at
		// htd and htd+1 bound that row and column.
		if (_focusRow!=null) {
			if (_simMat.contains(_focusRow)) {
				htd = _simMat.getIndex(_focusRow);
				if (htd!=-1) {htd = findIndex(htd);}
			}
		}
		
		int curY = Y1;
		// Each line is drawn at the top edge of its row; the bottom edge of the last row comes
		// from the border.
		for (int y=0 ; y<_simMat.size() ; y++) {
			if ((htd!=-1) && ((y==htd) || (y==htd+1))) {
				g.setColor(HIGHLIGHT_LINE_COLOR);
			} else if ((_partitions!=null) && (_partitions.contains(ind))) {
				g.setColor(PARTITION_COLOR);
			} else {
				g.setColor(INNER_LINE_COLOR);
			}
			// The stroke is changed only when partitions are set; otherwise the stroke already on
			// the graphics stays in use.
			if (_partitions!=null) {
				if (_partitions.contains(ind)) {((Graphics2D)g).setStroke(_wideStroke);}
				else {((Graphics2D)g).setStroke(_normalStroke);}
			}
			g.drawLine(X1,curY,X2,curY);
			if (_rowSpecificWidth==null) {
				curY += _cellHeight;
			} else {
				curY += _rowSpecificWidth[y];
			}			
			ind++;
		}	
		
		
		// Vertical lines follow the same color and stroke rules, at the left edge of each column.
		ind=0;
		curX = X1;
		for (int x=0 ; x<_simMat.size() ; x++) {

			if ((htd!=-1) && ((ind==htd) || (ind==htd+1))) {
				g.setColor(HIGHLIGHT_LINE_COLOR);
			} else if ((_partitions!=null) && (_partitions.contains(ind))) {
				g.setColor(PARTITION_COLOR);
			} else {
				g.setColor(INNER_LINE_COLOR);
			}
			if (_partitions!=null) {	
				if (_partitions.contains(ind)) {((Graphics2D)g).setStroke(_wideStroke);}
				else {((Graphics2D)g).setStroke(_normalStroke);}
			}
			g.drawLine(curX, Y1, curX, Y2);
			if (_rowSpecificWidth==null) {
				curX += _cellWidth;				
			} else {
				curX += _rowSpecificWidth[x];
			}
			ind++;
		}


		// Paint borders
		g.setColor(OUTER_BORDER_COLOR);
		g.drawLine(X1, Y1, X2, Y1);
		g.drawLine(X1, Y1, X1, Y2);
		g.drawLine(X2, Y1, X2, Y2);
		g.drawLine(X1, Y2, X2, Y2);

	}

	/**
	 * False when there are no sets, no active name, or no set stored under that name.
	 */
	protected boolean isHighlighed(Object obj) {
		if ((_highlightSets==null) || (_activeHighlight==null)) {return false;}

		Set set = _highlightSets.get(_activeHighlight);
		if (set==null) {return false;}


		return set.contains(obj);
	}

    /**
     * Titles follow display order, with each baseline at curY + cellHeight/2 + 5: with 15-pixel
     * cells and a top space of 230, the first baseline is at 230+7+5 = 242.
     */
    protected void paintRowTitles(Graphics g) {
		int topSpace = _topMargin + _topTitlesHeight+_dendoHoriz.getPreferredSize().height;
    	int curY = topSpace;
    	for (int k=0 ; k<_simMat.size() ; k++) {
    		Object obj = _simMat.getObject(_order[k]);
    		String rowName = obj.toString();
    		// Long titles keep their first ROW_NAME_LEN+1 characters.
    		if (rowName.length()>ROW_NAME_LEN) {rowName = rowName.substring(0, ROW_NAME_LEN+1);}

    		if (isHighlighed(obj)) {g.setColor(highlightColor);}
    		else {g.setColor(ROW_TITLE_COLOR);}

    		int cellHeight = _cellHeight;
    		if (_rowSpecificWidth!=null) {
    			cellHeight = _rowSpecificWidth[k];
    		}

    		g.drawString(rowName, _sideMargin, curY+(cellHeight/2+5));
    		if (_rowSpecificWidth==null) {
    			curY += _cellHeight;
    		} else {
    			curY += _rowSpecificWidth[k];
    		}
    	}
    }


    /**
     * Draws the titles with a font rotated by -90 degrees and restores it afterwards; names are
     * cut to _topTitlesHeight/6 + 1 characters, so a 200-pixel title area keeps 34.
     */
    protected void paintColumnTitles(Graphics g) {
    	rotateFont(g, -90);
    	int len = _topTitlesHeight/6;

    	for (int k=0 ; k<_simMat.size() ; k++) {
    		Object obj = _simMat.getObject(_order[k]);
    		String colName = obj.toString();
    		if (colName.length()>len) {colName = colName.substring(0, len+1);}
    		if (isHighlighed(obj)) {g.setColor(highlightColor);}
    		else {g.setColor(ROW_TITLE_COLOR);}
    		// x is the column's left edge plus half a cell plus 5; y is 5 pixels above the grid
    		// top.
    		g.drawString(colName, _matStart.x+k*_cellWidth+(_cellWidth/2+5), _matStart.y-5);
    	}

    	rotateFont(g,0);
    }

    // Color of the cell in display column x and row y: similarity(row, column), as its tooltip shows
    protected Color getColor(int x, int y) {
		// Looks up similarity(row, column) after mapping both display positions to matrix indices.
		float sim = _simMat.getSimilarity(_order[y], _order[x]);
		return getColor(sim);
	}

    /**
     * NaN and infinite values get fixed colors; all others go through the gradient.
     */
    public Color getColor(float sim) {
		if (Float.isNaN(sim)) return Color.LIGHT_GRAY;
		if (Float.isInfinite(sim)) return Color.BLACK;

		return _colRange.getColor(sim);
    }

    /**
     * Summary for one element, given as a matrix index, that the title tooltips show.
     */
    protected String buildStats(int ind) {
    	float av = (float)_simMat.getAverageElementSimilarity(ind);
    	float tot = _simMat.getTotalElementSimilarity(ind);
    	return new StringBuilder
    			(" Average:").append(av).append("; Total:").append(tot).toString();
    }


	/**
	 * Resolves the point in order: row title band, column title band, then grid. Cell indices
	 * divide the offset by the uniform cell size, so with the grid at x = 215 and 15-pixel cells,
	 * x = 250 gives column (250-215)/15 = 2.
	 */
	public String getToolTipText(MouseEvent e) {
		Point p = e.getPoint();

		int ind = 0;
		if (((ind = getRowTitleIndex(p))!=-1) && (ind<_simMat.size())) {
			return new StringBuilder(_simMat.getObject(_order[ind]).toString())
					.append(";").append(buildStats(_order[ind])).toString();
		} else if (((ind = getColumnTitleIndex(p))!=-1) && (ind<_simMat.size())) {
			return new StringBuilder(_simMat.getObject(_order[ind]).toString())
			.append(";").append(buildStats(_order[ind])).toString();
		} else if (isOnMatrix(p)) {
			// Find the cell under the pointer
			int ind1 = (p.x-_matStart.x)/_cellWidth;
			int ind2 = (p.y-_matStart.y)/_cellHeight;
			if ((ind1<_simMat.size()) && (ind2<_simMat.size())) {
				// Tooltip data is read [column][row] by matrix index; the text puts the row object
				// first, then the column object and the similarity.
				String tt = _toolTipData==null ? "" : ";"+_toolTipData[_order[ind1]][_order[ind2]];
				return _simMat.getObject(_order[ind2])+":"+_simMat.getObject(_order[ind1])+"; "+
						+ _simMat.getSimilarity(_order[ind2], _order[ind1])+tt;
			} else {return "";}
		} else {
			return "";
		}
	}

	/**
	 * Bounds are inclusive, so a point on the bottom or right edge gives an index equal to the
	 * size, which getToolTipText filters out.
	 */
	protected boolean isOnMatrix(Point p) {
		if ((_matStart!=null) && (p.x>=_matStart.x) && (p.y>=_matStart.y) && (p.x<=_matEnd.x) && (p.y<=_matEnd.y)) {return true;}
		else return false;
	}

	/**
	 * The row title band runs from the side margin to the grid's left edge, over the grid's
	 * height; the result is a display position.
	 */
	protected int getRowTitleIndex(Point p) {
		if ((_matStart!=null) && (p.x>=_sideMargin) && (p.x<=_matStart.x)
				&& (p.y>=_matStart.y) && (p.y<=_matEnd.y)) {
			return (p.y-_matStart.y)/_cellHeight;
		} else {return -1;}
	}

	/**
	 * The column title band runs over the grid's width, from the top margin down to the grid top.
	 */
	protected int getColumnTitleIndex(Point p) {
		if ((_matStart!=null) && (p.x>=_matStart.x) && (p.x<=_matEnd.x)
				&& (p.y>=_topMargin) && (p.y<=_matStart.y)) {
			return (p.x-_matStart.x)/_cellWidth;
		} else {return -1;}
	}

	/**
	 * Redraws everything into the buffer, then schedules a screen repaint; it does nothing while
	 * painting is suppressed or before computeSizes has set a size.
	 */
	public void doPaint()
	{
		if (_suppressPainting) {return;}
		float zoomFactor = _cellWidth/(float)DEFAULT_CELL_WIDTH;
	    Dimension d = getPreferredSize();
	    
	    if (d==null){
	    	return;
	    }
	    // The buffer is reused while the preferred size keeps both dimensions unchanged.
	    if (offscreen == null || (d.width != offscreensize.width) || (d.height != offscreensize.height)) {
	    	System.out.println(new StringBuilder("Allocating an image of ").append(d.width).append("x").append(d.height).toString());
	    	offscreen = new BufferedImage(d.width, d.height,BufferedImage.TYPE_INT_RGB);
	    	System.out.println("Allocation done.");
	        offscreensize = d;
	        if (offgraphics != null) {
	          offgraphics.dispose();
	        }
	        offgraphics = offscreen.getGraphics();
	      }
	    // Font size follows the cell height
	    Font curFont = getFont();
	    // Font size is the cell height minus 1, so 15-pixel cells give 14-point titles.
	    float newFontSize = _cellHeight-1;
	    Font newFont = curFont.deriveFont(newFontSize);
	    offgraphics.setFont(newFont);
	    
	    System.out.println(
				new StringBuilder("Painting a matrix of ").append(d.width).append("x").append(d.height).toString());
		// Clearing the whole buffer first removes the previous frame.
		offgraphics.setColor(getBackground());
		offgraphics.fillRect(0,0, d.width, d.height);
		
		
		System.out.println("Painting similarity Matrix...");
		paintModule(offgraphics);
		repaint();
	}

	/**
	 * Copies the buffer directly, without calling paint.
	 */
	public synchronized void update(Graphics g) {
	    g.drawImage(offscreen,0,0,null);
	}
	/**
	 * Paints the dendrogram, row titles, column titles, grid and legend, in that order; the legend
	 * starts zoomFactor*clutSize*5 pixels left of the right edge. savePNGExternal also uses this
	 * to draw into an image.
	 */
	protected void paintModule(Graphics g) {
		Dimension d = getPreferredSize();
		float zoomFactor = _cellWidth/(float)DEFAULT_CELL_WIDTH;

		if (_hierTree!=null) {
		    // The first leaf is aligned to the center of the first column, half a cell right of
		    // the grid's left edge.
		    _dendoHoriz.setLeftMargins(_matStart.x+_cellWidth/2);
		    _dendoHoriz.setLeafSpace(_cellWidth);
		    _dendoHoriz.paintComponent(g);}

	    paintRowTitles(g);
	    paintColumnTitles(g);
	    
	    paintMatrix(g);
	    drawColorIndex(g, d.width-(int)(zoomFactor*clutSize*5), 20);
	}

	/**
	 * Inverts _order by a linear scan; returns -1 when the matrix index is not displayed.
	 */
	protected int findIndex(int orgIndex) {
		for (int k=0 ; k<_order.length ; k++) {
			if (_order[k] == orgIndex) {return k;}
		}
		return -1;
	}

	protected class MyMouseListener extends MouseAdapter implements MouseMotionListener {
		public MyMouseListener() {}

		public void mouseExited(MouseEvent e) {
			setCursor(Cursor.getDefaultCursor());
		}

		/**
		 * A title click records the display position and notifies listeners; a click on the grid
		 * is only logged.
		 */
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);

			int ind = -1;
			if ((ind = getRowTitleIndex(e.getPoint()))!=-1) {
				_lastSelectedRow = ind;
				fireActionEvent(ROW_SELECTED);}
			else if ((ind = getColumnTitleIndex(e.getPoint()))!=-1) {
				_lastSelectedColumn = ind;
				fireActionEvent(COLUMN_SELECTED);
			} else if (isOnMatrix(e.getPoint())) {
				System.out.println("Cell pressed");
			}
		}


		public void mouseDragged(MouseEvent e) {
		}

		/**
		 * Shows the hand cursor only over the title bands.
		 */
		public void mouseMoved(MouseEvent e) {
			
			int ind = getRowTitleIndex(e.getPoint());
			
			if (ind!=-1) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return;
			}

			ind = getColumnTitleIndex(e.getPoint());
			if (ind!=-1) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return;
			}

			Cursor def = Cursor.getDefaultCursor();
			setCursor(def);
		}
	}

	// ****** ToolBar related *********

	public void resetDisplay() {
		// Restores the default cell size and margins, applies the same large-matrix shrink as
		// setMatrix, and remeasures the titles, which undoes earlier moves. computeTitleSizes
		// reads _simMat, so a matrix must already be set.
		_cellWidth = DEFAULT_CELL_WIDTH;
		_cellHeight = DEFAULT_CELL_HEIGHT;
		_sideMargin = DEFAULT_SIDE_MARGIN;
		_topMargin = DEFAULT_TOP_MARGIN;


		if ((_simMat!=null) && (_simMat.size()>100)) {
			_cellWidth = (int)(_cellWidth / (_simMat.size() / 100.0f));
			_cellHeight = (int)(_cellHeight / (_simMat.size() / 100.0f));
			if (_cellWidth<_minCellWidth) {_cellWidth=_minCellWidth;}
			if (_cellHeight<_minCellHeight) {_cellHeight=_minCellHeight;}
		}

		computeTitleSizes();
		_sideTitlesWidth = (int)_maxRowTitleWidth+DEFAULT_SIDE_MARGIN;
		if (_sideTitlesWidth> DEFAULT_TITLES_WIDTH){_sideTitlesWidth = DEFAULT_TITLES_WIDTH;}
		_topTitlesHeight = (int)_maxColumnTitleHeight+DEFAULT_TOP_MARGIN;
		if (_topTitlesHeight>DEFAULT_TITLES_HEIGHT) {_topTitlesHeight = DEFAULT_TITLES_HEIGHT;}

		computeSizes();
		doPaint();
        revalidate();
	}

	public void zoomIn() {
		// Cell sizes grow by 1.5 and are truncated: 15 becomes 22, then 33.
		_cellWidth*=1.5f ; _cellHeight*=1.5f;
		computeSizes();
		doPaint();
        revalidate();
		alertCompResized();

	}
	/**
	 * Multiplies the cell size by factor (truncated to int, as in zoomIn()).
	 */
	public void zoomIn(float factor) {
		_cellWidth*=factor ; _cellHeight*=factor;
		computeSizes();
		doPaint();
        revalidate();
		alertCompResized();
	}
	public void zoomOut() {
		// Cell sizes shrink by 1.5 and are truncated: 15 becomes 10, then 6, then 4, and then 2,
		// which is raised to 3.
		_cellWidth/=1.5 ; _cellHeight/=1.5 ;
		if (_cellWidth<_minCellWidth) {_cellWidth=_minCellWidth;}
		if (_cellHeight<_minCellHeight) {_cellHeight=_minCellHeight;}
		computeSizes();
		doPaint();
		revalidate();
		alertCompResized();
	}
	public void moveLeft(){
		// Changing the title area width by 10 pixels moves the grid while the row titles keep
		// their place at the side margin.
		_sideTitlesWidth-=10;
		computeSizes();
		doPaint();
        revalidate();
        alertCompMovement();
	}
	public void moveRight(){
		_sideTitlesWidth+=10;
		computeSizes();
		doPaint();
        revalidate();
        alertCompMovement();
	}
	public void moveUp(){
		// Changing the title area height by 10 pixels moves the grid and dendrogram vertically.
		_topTitlesHeight-=10;
		computeSizes();
		doPaint();
        revalidate();
        alertCompMovement();
	}
	public void moveDown(){
		_topTitlesHeight+=10;
		computeSizes();
		doPaint();
        revalidate();
        alertCompMovement();
	}
	public void fitToFrame(){
	}



	/**
	 * Builds a new toolbar with a button for each item that is not hidden, loading icons from
	 * /images on the classpath. It also creates the highlight combo box and the threshold panel
	 * that setMatrix later updates.
	 */
	public JToolBar createToolBar() {

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setOpaque(false);
 
        URL add = null;

        if (!_hiddenToolBarItems.contains(ToolBarItem.RESET_TOOL))
        {                
        	JButton resetBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/reset.gif"))));            
        	resetBtn.setToolTipText("Reset Size");
        	resetBtn.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			resetDisplay();
        		}
        	});
        }

        if (!_hiddenToolBarItems.contains(ToolBarItem.ZOOM_OUT_TOOL))
        {        
                JButton zoomOutBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/zoomout.gif"))));
                zoomOutBtn.setToolTipText("Zoom Out");
                zoomOutBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                        	zoomOut();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.ZOOM_IN_TOOL))
        {        
                JButton zoomInBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/zoomin.gif"))));
                zoomInBtn.setToolTipText("Zoom In");
                zoomInBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                zoomIn();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.FIT_FRAME_TOOL))
        {                
                JButton fitBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/fitFrame.gif"))));
                fitBtn.setToolTipText("Fit To Frame");
                fitBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                fitToFrame();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.MOVE_UP_TOOL))
        {
                JButton upBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/Up24.gif"))));
                upBtn.setToolTipText("Move Up");
                upBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                        	moveUp();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.MOVE_DOWN_TOOL))
        {        
                JButton downBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/Down24.gif"))));
                downBtn.setToolTipText("Move Down");
                downBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                moveDown();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.MOVE_LEFT_TOOL))
        {
                JButton leftBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/Back24.gif"))));
                leftBtn.setToolTipText("Move Left");
                leftBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                moveLeft();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.MOVE_RIGHT_TOOL))
        {                
                JButton rightBtn = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/Forward24.gif"))));
                rightBtn.setToolTipText("Move Right");
                rightBtn.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                moveRight();
                        }
                });
        }
        if (!_hiddenToolBarItems.contains(ToolBarItem.SAVE_IMAGE_TOOL))
        {                
                JButton saveImage = (JButton)toolBar.add(new JButton(new ImageIcon(getClass().getResource("/images/Camera.png"))));
                saveImage.setToolTipText("Save Image");
                saveImage.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                saveImage();
                        }
                });
        }
        
        if (!_hiddenToolBarItems.contains(ToolBarItem.HIGHLIGHT_TOOL))
        {
        	
        	_lblHighlight = new JLabel("Highlight:");
        	_lblHighlight.setForeground(Color.BLUE);
        	toolBar.add(Box.createHorizontalStrut(10));
        	toolBar.add(_lblHighlight);
        	toolBar.add(Box.createHorizontalStrut(4));
        	// Fills the combo box from the current highlight sets in sorted order; otherwise it
        	// stays disabled until setMatrix supplies names.
        	if (_highlightSets!=null && !_highlightSets.isEmpty()) {
        		Vector names = new Vector(_highlightSets.keySet());
        		Collections.sort(names);
        		_cmbHighlight = new JComboBox(names);
        	}else {
        		_cmbHighlight = new JComboBox();
        		_cmbHighlight.setEnabled(false);
        		_lblHighlight.setEnabled(false);
        	}		 

        	_cmbHighlight.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			// The selected name becomes the active highlight set, and the panel is
        			// redrawn.
        			_activeHighlight = (String)_cmbHighlight.getSelectedItem();
        			doPaint();
        		}
        	});
        	_cmbHighlight.setMaximumSize(new Dimension(200,30));
        	toolBar.add(_cmbHighlight);
        }
        
  		
  		/* COLORLEGEND START */ 
  		ArrayList<Float> values = new ArrayList<Float>();
  		// The editor starts with thresholds -1, 0, 1 and red, white, blue, the same values
  		// _colRange starts with.
  		values.add(-1.0f);
  		values.add(0.0f) ;
  		values.add(1.0f) ;
  		
  		ArrayList<Color> colors =  new ArrayList<Color>();
  		colors.add(Color.RED) ;
  		colors.add(Color.WHITE);
		colors.add(Color.BLUE);
  		
  		// Its listener copies edited thresholds and colors back into _colRange.
  		_ctp = new ColorThresholdsPanel(values,colors);
  		_ctp.addActionListener(new ColorPanelListener());
  		toolBar.add(_ctp);
  		/* COLORLEGEND END */
		  		
		toolBar.setBackground(Color.white);
		
        return toolBar;
	}

	protected void saveImage() {
		JFileChooser jfc = new JFileChooser();
		// The chosen path goes to saveImageToFile; any exception is printed to stderr and nothing
		// else happens.
		int returnVal = jfc.showSaveDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				saveImageToFile(jfc.getSelectedFile().getPath(), 70, PNG);
			} catch (Exception exp) {
				System.err.println("Error saving...");
				exp.printStackTrace();				
			}
		}
	}	

	public void setAutosetRange(boolean flag){
		_autoSetRange=flag;
	}
	
	public int getLastSelectedCellColumn() {return _lastSelectedCellColumn;}
	public int getLastSelectedCellRow() {return _lastSelectedCellRow;}
	public int getLastSelectedColumn() {return _lastSelectedColumn;}
	public int getLastSelectedRow() {return _lastSelectedRow;}

	
	/**
	 * Draws a vertical line of the given length with a small arrowhead, 2 pixels to each side and
	 * 3 pixels tall, at its top or bottom end.
	 */
	protected void drawVertArrow(Graphics g, int xPos, int yPos, int size, boolean up) {
		g.drawLine(xPos, yPos, xPos, yPos+size);
		if (up) {
			g.drawLine(xPos,yPos, xPos-2, yPos+3);
			g.drawLine(xPos,yPos, xPos+2, yPos+3);
		} else {
			g.drawLine(xPos,yPos+size, xPos-2, yPos+size-3);
			g.drawLine(xPos,yPos+size, xPos+2, yPos+size-3);
		}		
	}
	
	/**
	 * Draws noOfColors swatches sampled evenly from the first to the last threshold, each labeled
	 * to two decimals, with all sizes scaled by the zoom factor. Because i counts down while val
	 * rises, the lowest value sits at the bottom: a range of -1..1 gives -1, -0.5, 0, 0.5, 1 from
	 * bottom to top.
	 */
	public void drawColorIndex(Graphics g, int posX, int posY ){		 
		 float zoomFactor = _cellWidth/(float)DEFAULT_CELL_WIDTH;
		 
		 float[] ranges = _colRange.getRanges();
		 float rangeFrom = ranges[0];
		 float rangeTo = ranges[ranges.length-1] ;
		 float range = rangeTo - rangeFrom;
		 float val = rangeFrom;
		 String value = "";
		 int noOfColors = 5;
		 for (int i=(noOfColors-1); i>=0; i--){
			 Color color = getColor(val);		     			     
			 if (value.length()==0){
				 float floatVal = val;				
	
				// A leading space on non-negative values lines them up with negative ones.
				if (floatVal>=0) value +=" ";
				value +=StringOps.floatToStr(floatVal, 2);
					    			 
				g.setColor(color);
				// Swatch top is posY + 15*zoom + i*clutSize*zoom, so at zoom 1 the bottom swatch
				// (i = 4) starts at posY + 95.
				g.fillRect(posX+1, (int)(posY + 15*zoomFactor + i * clutSize*zoomFactor), (int)(zoomFactor*clutSize-1), (int)(zoomFactor*clutSize));
				g.setColor(Color.black);
				g.drawString(value, (int)(posX + zoomFactor*clutSize+5), (int)(posY + 15*zoomFactor + clutSize * zoomFactor + i * clutSize*zoomFactor-5));
				
				// An upward arrow goes beside the top swatch and a downward arrow beside the
				// bottom one.
				if ((i==0)&&(noOfColors>2))
					drawVertArrow(g,(int)(posX + 4*clutSize * zoomFactor), (int)(posY + 15*zoomFactor), (int)(zoomFactor*clutSize), true);
				
				else if ((i==noOfColors-1)&&(noOfColors>2))
					drawVertArrow(g,(int)(posX + 4*clutSize * zoomFactor), (int)(posY + 15*zoomFactor + i * clutSize*zoomFactor), (int)(clutSize * zoomFactor), false);
						
				val += range/(noOfColors-1);
			 }
			 
			 g.setColor(Color.black);
			 		 
			 // draw the legend square
			 g.drawRect(posX, (int)(posY + 15*zoomFactor), (int)(clutSize * zoomFactor), (int)(zoomFactor*clutSize*noOfColors));
			 g.drawString(new StringBuilder(legend).append(":").toString(), posX, (int)(posY + 12*zoomFactor) );
			 
			 // draw the legend surronding box
			 g.drawRect(posX-5, posY, (int)(zoomFactor*(clutSize*4+15)), (int)(zoomFactor*clutSize*(noOfColors+1)));			 		 					
			 // Clearing the label makes the branch above run on every iteration.
			 value = ""; 
			}				
									
	}

	protected class ColorPanelListener	implements ActionListener {
			
		/**
		 * Copies the panel's thresholds and colors into the gradient and redraws; the colors list
		 * is read at the values' indices, so it needs at least as many entries.
		 */
		public void actionPerformed(ActionEvent e) {
			ColorThresholdsPanel cpt = (ColorThresholdsPanel)e.getSource();
  			AbstractList<Float> values = cpt.getValues();
  			AbstractList<Color> colors = cpt.getColors();
  			float[] ranges = new float[values.size()];
  			Color[] colorArr = new Color[values.size()];
  			for(int k=0 ; k<ranges.length ; k++) {
  				ranges[k] = values.get(k).floatValue();
  				colorArr[k] = colors.get(k);
  			}
  			_colRange.setRanges(ranges);
  			_colRange.setColors(colorArr);
  			System.out.println("Color change!");
  				
  			doPaint();
		}
	
	}
	// *** Handle toolbar
	public void hideToolbarItem(ToolBarItem item) {_hiddenToolBarItems.add(item);}
	/**
	 * Replaces the hidden items; this takes effect the next time createToolBar runs.
	 */
	public void setHiddenToolBarItems(Collection<ToolBarItem> items) {
		_hiddenToolBarItems.clear();
		_hiddenToolBarItems.addAll(items);
	}



	/* Support for marking items on the matrix
	 *
	 */
	public int highlight(Set inIDStrs) {
		// Stores the given set under a fixed name, makes it active and redraws; returns
		// CollectionUtil.sizeOverlap of the matrix objects and that set.
		if (_highlightSets == null) {_highlightSets = new HashMap<String,Set<T>>();}
		_highlightSets.put("External highlight", inIDStrs);
		_activeHighlight = "External highlight";
		_highlightSets.put(_activeHighlight, inIDStrs);
		doPaint();
		return CollectionUtil.sizeOverlap(_simMat.getObjects(), inIDStrs);
	}

	public void resetMarks() {
		// Empties the external highlight set in place without repainting; because highlight stored
		// the caller's set itself, the caller's set is emptied as well.
		if (_highlightSets != null) {
			Set h = _highlightSets.get("External highlight");
			if (h!=null) {h.clear();}
		}
	}
	
	public void setMarkingColor(Color inColor) {
		highlightColor = inColor;
	}
	
	public void savePNGExternal(String inFileName, int scale, int minX, int minY, int maxX, int maxY) throws IOException{
		// Draws the panel's own painting and then paintModule onto a new image of the preferred
		// size, and writes it as PNG.
		Dimension pref = getPreferredSize();
		BufferedImage image = new BufferedImage(pref.width,pref.height,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		
		setBackground(Color.WHITE);
		g.fillRect(0, 0, pref.width, pref.height);
		super.paint(g);
		paintModule(g);
		image.flush();
		ImageIO.write(image, "png", new File(inFileName));
		image.flush();
	}
	
	public int get_cellWidth() {
		return _cellWidth;
	}

	public int get_cellHeight(){
		return _cellHeight;
	}

	/**
	 * Replaces the display order without recomputing sizes or repainting; it needs one entry per
	 * matrix element.
	 */
	public void set_order(int[] _order) {
		this._order = _order;
	}

	public int getLeftSpace() {
		// Left edge of the grid; _matStart is null until computeSizes has run.
		return _matStart.x;
	}
	
	public int getTopSpace() {
		// Same y as the grid top that computeSizes computes.
		return _topMargin + _topTitlesHeight+_dendoHoriz.getPreferredSize().height;
	}
	
	private void alertCompMovement(){		
		// Only active after setAlertInternalCompMovements(true).
		if (!_alertInternalCompChanges) return;

	        // nudge the location back and forth so that listeners
	        // reposition the elements after movement
		setLocation(getX()+1,getY());
		setLocation(getX()-1,getY());
	}
	
	private void alertCompResized(){
		if (!_alertInternalCompChanges) return;
	        // nudge the size back and forth so that listeners
	        // reposition the elements after resizing
		setSize(getWidth()+1,getHeight());
		setSize(getWidth()-1,getHeight());
	}
	
	public void setAlertInternalCompMovements(boolean _alertInternalCompMovements) {
		this._alertInternalCompChanges = _alertInternalCompMovements;
	}

	

}
