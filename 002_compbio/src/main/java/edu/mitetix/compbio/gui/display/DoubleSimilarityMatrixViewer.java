package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.gui.display.expTable.CustomGradientColorRange;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JToolBar;

/**
 * Panel displaying two non-symmetric similarity matrices side by side as colored grids, with
 * the row titles on the left and each matrix's column titles above it. Both matrices are shown
 * in the same row and column order, so they should have the same rows. The second matrix may be
 * null, and then only the first is shown.
 */
public class DoubleSimilarityMatrixViewer<T1, T2> extends DisplayPanel {

	protected static final int DEFAULT_CELL_SIZE = 15;
	protected static final int MIN_CELL_SIZE = 2;
	protected static final int MARGIN = 15;
	protected static final int MATRIX_GAP = 30;
	protected static final int MAX_TITLES_SIZE = 200;

	protected NonSymmetricSimilarityMatrix<T1, T2> _mat1 = null;
	protected NonSymmetricSimilarityMatrix<T1, T2> _mat2 = null;

	// Row and column objects of the first matrix
	protected List<T1> _rows = new ArrayList<T1>();
	protected List<T2> _cols1 = new ArrayList<T2>();
	protected List<T2> _cols2 = new ArrayList<T2>();

	/**
	 * _rowOrder[k] is the matrix row shown at display row k; likewise _colOrder for columns.
	 */
	protected int[] _rowOrder = new int[0];
	protected int[] _colOrder = new int[0];

	protected int _cellSize = DEFAULT_CELL_SIZE;
	protected int _rowTitlesWidth = 0, _colTitlesHeight = 0;

	protected CustomGradientColorRange _colRange = new CustomGradientColorRange("SimColor", 1,
			new float[]{-1.0f, 0.0f, 1.0f},
			new Color[]{Color.RED, Color.WHITE, Color.BLUE});

	/**
	 * A row or column object whose title is drawn in the highlight color, or null.
	 */
	protected Object _highlighted = null;
	protected Color _highlightColor = new Color(200, 150, 120);
	protected Color _titleColor = new Color(0, 0, 180);
	protected Color _lineColor = new Color(150, 150, 150);

	public DoubleSimilarityMatrixViewer() {
		super();
		setBackground(Color.WHITE);
		setToolTipText("-");
	}

	public void setMatrices(NonSymmetricSimilarityMatrix<T1, T2> mat1, NonSymmetricSimilarityMatrix<T1, T2> mat2) {
		setMatrices(mat1, mat2, null, null);
	}

	/**
	 * @param rowOrder the matrix row to show at each display row, or null for the matrix order
	 * @param colOrder the matrix column to show at each display column, or null for the matrix
	 * order
	 */
	public void setMatrices(NonSymmetricSimilarityMatrix<T1, T2> mat1, NonSymmetricSimilarityMatrix<T1, T2> mat2,
			int[] rowOrder, int[] colOrder) {
		_mat1 = mat1;
		_mat2 = mat2;
		_rows = new ArrayList<T1>();
		for (T1 obj : mat1.getRowObjects()) {
			_rows.add(obj);
		}
		_cols1 = new ArrayList<T2>();
		for (T2 obj : mat1.getColumnObjects()) {
			_cols1.add(obj);
		}
		_cols2 = new ArrayList<T2>();
		if (mat2 != null) {
			for (T2 obj : mat2.getColumnObjects()) {
				_cols2.add(obj);
			}
		}
		_rowOrder = (rowOrder != null) ? rowOrder : identity(mat1.sizeRows());
		_colOrder = (colOrder != null) ? colOrder : identity(mat1.sizeColumns());
		_highlighted = null;
		setColorRangeByValues();
		computeTitleSizes();
		revalidate();
		repaint();
	}

	protected static int[] identity(int size) {
		int[] res = new int[size];
		for (int k = 0; k < size; k++) {
			res[k] = k;
		}
		return res;
	}

	/**
	 * Makes the color scale symmetric around 0 and wide enough for the largest absolute finite
	 * value of both matrices; values within -1..1 keep the -1..1 scale.
	 */
	protected void setColorRangeByValues() {
		float max = 1.0f;
		max = Math.max(max, maxAbs(_mat1));
		if (_mat2 != null) {
			max = Math.max(max, maxAbs(_mat2));
		}
		_colRange.setRanges(new float[]{-max, 0, max});
	}

	protected float maxAbs(NonSymmetricSimilarityMatrix<T1, T2> mat) {
		float max = 0;
		for (int i = 0; i < mat.sizeRows(); i++) {
			for (int j = 0; j < mat.sizeColumns(); j++) {
				float v = mat.getSimilarity(i, j);
				if (!Float.isNaN(v) && !Float.isInfinite(v)) {
					max = Math.max(max, Math.abs(v));
				}
			}
		}
		return max;
	}

	protected void computeTitleSizes() {
		FontMetrics fm = getFontMetrics(getFont());
		int w = 0;
		for (T1 obj : _rows) {
			w = Math.max(w, fm.stringWidth(String.valueOf(obj)));
		}
		int h = 0;
		for (T2 obj : _cols1) {
			h = Math.max(h, fm.stringWidth(String.valueOf(obj)));
		}
		for (T2 obj : _cols2) {
			h = Math.max(h, fm.stringWidth(String.valueOf(obj)));
		}
		// Longer titles are cut off by the matrix.
		_rowTitlesWidth = Math.min(w + MARGIN, MAX_TITLES_SIZE);
		_colTitlesHeight = Math.min(h + MARGIN, MAX_TITLES_SIZE);
	}

	/**
	 * Orders the rows and the columns by the leaves of the given trees, whose leaf values are
	 * the row and column objects. Objects missing from a tree follow in their current order.
	 * A null tree leaves that order unchanged.
	 */
	public void setHierarchicalTrees(TreeNode rowsTree, TreeNode colsTree) {
		if (_mat1 == null) {
			return;
		}
		if (rowsTree != null) {
			_rowOrder = orderByTree(rowsTree, _rows, _rowOrder);
		}
		if (colsTree != null) {
			_colOrder = orderByTree(colsTree, _cols1, _colOrder);
		}
		repaint();
	}

	protected int[] orderByTree(TreeNode tree, List<?> objs, int[] current) {
		int[] res = new int[current.length];
		boolean[] used = new boolean[objs.size()];
		int count = 0;
		for (TreeNode node : tree.getInOrderNodesList()) {
			if (!node.isLeaf()) {
				continue;
			}
			int ind = objs.indexOf(node.getValue());
			if (ind != -1 && !used[ind] && count < res.length) {
				used[ind] = true;
				res[count++] = ind;
			}
		}
		for (int k = 0; k < current.length && count < res.length; k++) {
			if (!used[current[k]]) {
				used[current[k]] = true;
				res[count++] = current[k];
			}
		}
		return res;
	}

	/**
	 * Draws the titles of the given row or column object in the highlight color.
	 */
	public void setHighlighted(Object obj) {
		_highlighted = obj;
		repaint();
	}

	public void clearHighlighted() {
		_highlighted = null;
		repaint();
	}

	protected int getMatrixLeft(int which) {
		int left = MARGIN + _rowTitlesWidth;
		if (which == 2) {
			left += _colOrder.length * _cellSize + MATRIX_GAP;
		}
		return left;
	}

	protected int getMatrixTop() {
		return MARGIN + _colTitlesHeight;
	}

	@Override
	public Dimension getPreferredSize() {
		if (_mat1 == null) {
			return new Dimension(200, 200);
		}
		int matrices = (_mat2 == null) ? 1 : 2;
		int width = getMatrixLeft(matrices) + _colOrder.length * _cellSize + MARGIN;
		int height = getMatrixTop() + _rowOrder.length * _cellSize + MARGIN;
		return new Dimension(width, height);
	}

	public Color getColor(float sim) {
		if (Float.isNaN(sim)) {
			return Color.LIGHT_GRAY;
		}
		if (Float.isInfinite(sim)) {
			return Color.BLACK;
		}
		return _colRange.getColor(sim);
	}

	@Override
	protected void drawDisplay(Graphics g) {
		if (_mat1 == null) {
			return;
		}
		paintRowTitles(g);
		paintMatrix(g, _mat1, _cols1, 1);
		if (_mat2 != null) {
			paintMatrix(g, _mat2, _cols2, 2);
		}
	}

	protected void paintRowTitles(Graphics g) {
		int top = getMatrixTop();
		for (int k = 0; k < _rowOrder.length; k++) {
			T1 obj = _rows.get(_rowOrder[k]);
			g.setColor(_highlighted != null && obj.equals(_highlighted) ? _highlightColor : _titleColor);
			g.drawString(String.valueOf(obj), MARGIN, top + k * _cellSize + _cellSize / 2 + 5);
		}
	}

	/**
	 * Paints one matrix, its grid and its column titles, at the given position (1 or 2).
	 */
	protected void paintMatrix(Graphics g, NonSymmetricSimilarityMatrix<T1, T2> mat, List<T2> cols, int which) {
		int left = getMatrixLeft(which);
		int top = getMatrixTop();
		int rows = Math.min(_rowOrder.length, mat.sizeRows());
		int columns = _colOrder.length;

		for (int x = 0; x < columns; x++) {
			if (_colOrder[x] >= mat.sizeColumns()) {
				continue;
			}
			for (int y = 0; y < rows; y++) {
				g.setColor(getColor(mat.getSimilarity(_rowOrder[y], _colOrder[x])));
				g.fillRect(left + x * _cellSize, top + y * _cellSize, _cellSize, _cellSize);
			}
		}
		// Grid lines only while cells are large enough to show them
		g.setColor(_lineColor);
		if (_cellSize > 4) {
			for (int y = 0; y <= rows; y++) {
				g.drawLine(left, top + y * _cellSize, left + columns * _cellSize, top + y * _cellSize);
			}
			for (int x = 0; x <= columns; x++) {
				g.drawLine(left + x * _cellSize, top, left + x * _cellSize, top + rows * _cellSize);
			}
		} else {
			g.drawRect(left, top, columns * _cellSize, rows * _cellSize);
		}

		rotateFont(g, -90);
		for (int x = 0; x < columns; x++) {
			if (_colOrder[x] >= mat.sizeColumns()) {
				continue;
			}
			T2 obj = cols.get(_colOrder[x]);
			g.setColor(_highlighted != null && obj.equals(_highlighted) ? _highlightColor : _titleColor);
			g.drawString(String.valueOf(obj), left + x * _cellSize + _cellSize / 2 + 5, top - 5);
		}
		rotateFont(g, 0);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		if (_mat1 == null) {
			return null;
		}
		int matrices = (_mat2 == null) ? 1 : 2;
		for (int which = 1; which <= matrices; which++) {
			NonSymmetricSimilarityMatrix<T1, T2> mat = (which == 1) ? _mat1 : _mat2;
			List<T2> cols = (which == 1) ? _cols1 : _cols2;
			int x = e.getX() - getMatrixLeft(which);
			int y = e.getY() - getMatrixTop();
			if (x < 0 || y < 0) {
				continue;
			}
			int col = x / _cellSize;
			int row = y / _cellSize;
			if (col < _colOrder.length && _colOrder[col] < mat.sizeColumns() && row < Math.min(_rowOrder.length, mat.sizeRows())) {
				return _rows.get(_rowOrder[row]) + ":" + cols.get(_colOrder[col]) + "; "
						+ mat.getSimilarity(_rowOrder[row], _colOrder[col]);
			}
		}
		return null;
	}

	public void zoomIn() {
		_cellSize = (int) Math.ceil(_cellSize * 1.5);
		revalidate();
		repaint();
	}

	public void zoomOut() {
		_cellSize = Math.max(MIN_CELL_SIZE, (int) (_cellSize / 1.5));
		revalidate();
		repaint();
	}

	@Override
	public void resetDisplay() {
		_cellSize = DEFAULT_CELL_SIZE;
		revalidate();
		repaint();
	}

	/**
	 * A toolbar with reset, zoom and save-image buttons for this viewer.
	 */
	public JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		JButton resetBtn = new JButton("Reset");
		resetBtn.setToolTipText("Reset Size");
		resetBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetDisplay();
			}
		});
		toolBar.add(resetBtn);

		JButton zoomInBtn = new JButton("Zoom In");
		zoomInBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomIn();
			}
		});
		toolBar.add(zoomInBtn);

		JButton zoomOutBtn = new JButton("Zoom Out");
		zoomOutBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomOut();
			}
		});
		toolBar.add(zoomOutBtn);

		JButton saveBtn = new JButton("Save Image");
		saveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				if (jfc.showSaveDialog(DoubleSimilarityMatrixViewer.this) == JFileChooser.APPROVE_OPTION) {
					saveImageToFile(jfc.getSelectedFile().getPath(), DEF_JPG_QUAL, PNG);
				}
			}
		});
		toolBar.add(saveBtn);

		return toolBar;
	}
}
