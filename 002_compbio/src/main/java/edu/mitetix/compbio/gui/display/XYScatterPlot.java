package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A chart of points: row 0 of the values holds the x coordinates and row 1 the y coordinates.
 * Hovering over a point shows its name and coordinates. Points with a NaN or infinite coordinate
 * are not drawn.
 */
public class XYScatterPlot extends Chart {

	protected static final int POINT_SIZE = 5;

	protected float[][] _vals = null;
	protected String[] _pointNames = null;
	protected Color _pointColor = Color.BLUE;

	/**
	 * @param vals the points: vals[0][k] is the x and vals[1][k] the y of point k
	 * @param pointNames the names of the points, or null
	 * @param inTooltipTxt the tooltip shown when the mouse is not over a point
	 * @param header the plot heading
	 * @param xAxis the x axis title
	 * @param yAxis the y axis title
	 */
	public XYScatterPlot(float[][] vals, String[] pointNames, String inTooltipTxt,
			String header, String xAxis, String yAxis) {
		super(inTooltipTxt, header);
		_pointNames = pointNames;
		setYAxisTitleVert(true);
		setAxisTitles(xAxis, yAxis);
		// The axes are drawn at the lower and left edges, wherever 0 is.
		setAxisPosPolicy(MIN_VAL, X);
		setAxisPosPolicy(MIN_VAL, Y);
		initPoints(vals);
	}

	/**
	 * Sets the points to plot and fits both axes to them.
	 */
	public void initPoints(float[][] vals) {
		_vals = vals;
		float loX = Float.POSITIVE_INFINITY, hiX = Float.NEGATIVE_INFINITY;
		float loY = Float.POSITIVE_INFINITY, hiY = Float.NEGATIVE_INFINITY;
		for (int k = 0; k < _vals[0].length; k++) {
			if (!isShown(k)) {
				continue;
			}
			loX = Math.min(loX, _vals[0][k]);
			hiX = Math.max(hiX, _vals[0][k]);
			loY = Math.min(loY, _vals[1][k]);
			hiY = Math.max(hiY, _vals[1][k]);
		}
		// With no drawable point the axes keep a unit range.
		if (loX > hiX) {
			loX = 0;
			hiX = 1;
			loY = 0;
			hiY = 1;
		}
		// Both edges are set before rounding, which reads the two of them together.
		minX = loX;
		maxX = hiX;
		setMaxVal(hiX, X);
		minY = loY;
		maxY = hiY;
		setMaxVal(hiY, Y);
	}

	protected boolean isShown(int k) {
		float x = _vals[0][k], y = _vals[1][k];
		return !(Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y) || Float.isInfinite(y));
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(400, 400);
	}

	@Override
	protected void drawDisplay(Graphics g) {
		super.drawDisplay(g);
		g.setColor(_pointColor);
		for (int k = 0; k < _vals[0].length; k++) {
			if (!isShown(k)) {
				continue;
			}
			Point p = calcPosInPxls(_vals[0][k], _vals[1][k]);
			g.fillOval(p.x - POINT_SIZE / 2, p.y - POINT_SIZE / 2, POINT_SIZE, POINT_SIZE);
		}
	}

	/**
	 * The tooltip names the point under the mouse; elsewhere it is the default text.
	 */
	@Override
	protected void updateTooltipSettings(MouseEvent me) {
		for (int k = 0; k < _vals[0].length; k++) {
			if (!isShown(k)) {
				continue;
			}
			Point p = calcPosInPxls(_vals[0][k], _vals[1][k]);
			if (Math.abs(p.x - me.getX()) <= POINT_SIZE && Math.abs(p.y - me.getY()) <= POINT_SIZE) {
				String name = (_pointNames == null) ? String.valueOf(k + 1) : _pointNames[k];
				setToolTipText(name + " (" + _vals[0][k] + ", " + _vals[1][k] + ")");
				return;
			}
		}
		resetToolTipTxt();
	}
}
