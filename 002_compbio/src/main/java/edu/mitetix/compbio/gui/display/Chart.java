package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.util.StringOps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * This class describes a Chart
 *
 */


public class Chart extends DisplayPanel 
{
	//The horiz. space on the panel not dedicated to the graph itself (pixels)
	protected int horizSpace;
	
	//The vert. space on the panel not dedicated to the graph itself (pixels)
	protected int vertSpace;
	
	//The graph's heading
	protected String headingTxt;
	
	//The heading alignment - left or center
	protected int headingTxtAlignment = CENTER_ALIGNMENT;
	
	//The min and max x values in the graph (for pixel conversions)
	protected float minX, maxX;
	
	//The min and max y values in the graph (for pixel conversions)
	protected float minY, maxY;
	
	//the factors that when the given input value is multiplied by it, y returns the width in pixels
	protected float horizMag, vertMag;
	
	//the optimal (in terms of font) horizMag and vertMag
	protected int optimalHMag = 10;
	protected int optimalVMag = 12;
	
	//The x - axis text (below the graph)
	protected String xAxisTxt = "";
	
	//The y -  axis text that will be painted (to the left of the graph)
	protected String yAxisTxt = "";
	
	//The y - axis text lines that will be painted (to the left of the graph).
	//If the 'yAxisTitleVertical' field is false, then several strings may be set in the vector, and they 
	//will be printed one under the other
	protected Vector yAxisTxtVector;
	protected boolean yAxisTitleVertical = false;
	
	//Whether or not to show a grid in the background
	protected boolean showGrid = true;
	
	//Whether or not to show the labels of the x axis (even if showGrid is false)
	protected boolean showXAxisLabels = true;
	
	//Whether or not to draw a line at y=0 (when no grid is shown)
	protected boolean markYEqualsZeroLine = true;
	
	//Whether or not to show the labels of the y axis (even if showGrid is false)
	protected boolean showYAxisLabels = true;
	
	//Whether or not to draw the background frame
	protected boolean drawFrame = true;
	
	//Determines where the x and y axes are placed
	//possible values are: MIN_VAL, MAX_VAL, ZERO, HIDE
	private int xAxisPosPolicy;
	private int yAxisPosPolicy;
	
	//the x-axis y position in pixels
	protected int xAxisPosPxls;
	
	//the y-axis x position in pixels
	protected int yAxisPosPxls;
	
	//the y=0 position
	protected int zeroPosPxls;
	
	//the y pixel below which no graphics would be drawn - only the caption and x-axis labels
	protected int axisBottom;
	
	protected int axisLeft;
	protected int axisTop, axisRight;	//the top and right pixel of the real graph
	
	//the fraction of the vertSpace dedicated to the area below the graph (including the Label region)
	protected float vertSpaceFractionBelow = 0.50f;
	
	//The distance in pixels between the graph bottom x axis and the start of the x axis value labels
	protected static final int X_AXIS_TO_LABELS_DIS = 3;
	
	//the minimal space (in pixels between two labels along the y axis) in order not to get too populated...
	protected static final int MIN_PXL_SPACE_BET_VERT_LABELS = 20;
	
	//the minimal space (in pixels between two labels along the x axis) in order not to get too populated...
	protected static final int MIN_PXL_SPACE_BET_HORIZ_LABELS = 40;
	
	//These constants help choosing the approximate positions of the axis
	public static final int X=0;
	public static final int Y=1;
	protected static final int MIN_VAL = 0;
	protected static final int MAX_VAL = 1;
	protected static final int ZERO = 2;
	protected static final int HIDE=3;	//do not draw the axis
	
	public static final int LEFT_ALIGNMENT = 0;
	public static final int CENTER_ALIGNMENT = 1;
	
	//If these values != Float.NaN,
	//a highlighted line will be painted along the given coordinate
	protected float highlightedXValue = Float.NaN;
	protected float highlightedYValue = Float.NaN;
	
	//The color that should be used for marking a highlighted line
	protected static final Color HIGHLIGHTED_COLOR = new Color(160,160, 255);
	
	private String defToolTipText = null;

	/**
	 * Chart Constructor.
	 * Creates the Chart Panel without data
	 */
	public Chart(String inTooltipTxt, String inHeadingTxt)
	{
		super();
		setBackground(Color.WHITE);
		headingTxt = inHeadingTxt;
		defToolTipText = inTooltipTxt;

		setToolTipText(inTooltipTxt);
		horizSpace = 160;
		vertSpace = 150;
		minX=0;
		maxX=100;
		minY=0;
		maxY=100;
		xAxisPosPolicy = ZERO;
		yAxisPosPolicy = ZERO;
	}

	public void setAxisPosPolicy(int inPos, int inXorY)
	{
		// HIDE is rejected here; setXAxisPosPolicy accepts any value.
		if(inPos != MIN_VAL && inPos != MAX_VAL && inPos != ZERO)
			return;
		if(inXorY == X)
			xAxisPosPolicy = inPos;
		else
			yAxisPosPolicy = inPos;
	}
	
	//****************************************************
	//returns a nice round number, close to inVal
	//****************************************************
	private static float getNearestRoundVal(float inVal)
	{
		// The order is the rounded base-10 logarithm of the magnitude, and mult is the leading
		// digit truncated toward zero. From there the result steps by a tenth of that order until
		// it is within a thousandth of the order of inVal. For 25: order 1, mult 2, start at 20,
		// then 21 through 25.
		int order = (int)Math.round(Math.log(Math.abs(inVal)) / Math.log(10));
		int mult = (int)(inVal / Math.pow(10,order));
		float epsilon = (float)Math.pow(10,order-3);
		float unit = (float)Math.pow(10, order-1);
		// mult truncates toward zero, so for negative input the start lies above inVal and the
		// steps must go downward. For -25 the start is -20, then -21 through -25.
		if (inVal < 0)
			unit = unit * (-1);
		float res = (float)Math.pow(10,order) * mult;
		// When inVal is not near a multiple of the unit the loop cannot get within epsilon, so it
		// gives up after 1000 steps and returns whatever it reached.
		int loopTracker = 0;		//to avoid an infinite loop
		while(Math.abs(res-inVal) > epsilon )
		{
			res = res + unit;
			loopTracker++;
			if (loopTracker >= 1000)
			{
				System.out.print("Breaking loop at Chart>>getNearestRoundVal(" + inVal + ").");
				break;
			}
		}
		return res;
	}

	/** 
	 * Display a highlighted line to indicate a given value.  If it's out of range, nothing will happen
	 * This method draws the highlighted line immediately
	*/
	public void highlightValue(float inVal, int inXorY)
	{
		// An out-of-range value is ignored and the previous highlight stays.
		if (inXorY == X)
		{
			if (inVal <= maxX && inVal >= minX)
				highlightedXValue = inVal;
		}
		else
			if (inVal <= maxY && inVal >= minY)
				highlightedYValue = inVal;
		
		paint(getGraphics());
	}
	
	
	/** Given an input, this method returns the requested axis position
	 *
	 */
	public float getAxisPos(int inAxis)
	{
		float res = 0.0f;
		// The x axis is a horizontal line placed at a y value, so its position comes from the y
		// range; the y axis takes its position from the x range. Any policy other than ZERO,
		// MIN_VAL or MAX_VAL, HIDE included, yields 0.
		int policy = xAxisPosPolicy;
		float min = minY, max = maxY;
		if (inAxis == Y)
		{
			 policy = yAxisPosPolicy;
			 min = minX;
			 max = maxX;
		}
		
		if (policy == ZERO)
		{
			res = 0.0f;
		}
		else if (policy == MIN_VAL)
		{
			res = min;
		}
		else if (policy == MAX_VAL)
		{
			res = max;
		}
		
		return res;		
	}
	
	public void setYAxisTitleVert(boolean isVert)
	{
		this.yAxisTitleVertical = isVert;
	}
	//**************************************************
	//Setter methods
	//**************************************************
	public void setAxisTitles(String inXTitle, String inYTitle)
	{
		xAxisTxt = inXTitle;
		yAxisTxt = inYTitle;
		yAxisTxtVector = new Vector();
		// yAxisTitleVertical must be set before this call, since the split into lines is decided
		// here. inYTitle must not be null on this path.
		if (!yAxisTitleVertical)	//put yAxisTitle in several lines (under each other) in a vector
		{
			String tmpStr = yAxisTxt;
			// Splits into chunks of at most 8 characters, preferring the first space from index 2
			// up to 8; the space starts the next chunk. "Expression level" has its space at 10, so
			// it becomes "Expressi" and "on level".
			while (tmpStr.length() > 8)
			{
				int gapInd = tmpStr.indexOf(" ",2);
				if (gapInd > 0 && gapInd < 9)
				{
					yAxisTxtVector.add(tmpStr.substring(0,gapInd));
					tmpStr = tmpStr.substring(gapInd);
				}
				else
				{
					yAxisTxtVector.add(tmpStr.substring(0,8));
					tmpStr = tmpStr.substring(8);
				}
			}
			yAxisTxtVector.add(tmpStr);
		}
		else	//put the whole yAxisTitle in a vector - it will be painted vertically
			yAxisTxtVector.add(inYTitle);
	}
	
	//****************************************************
	// Paint the chart
	//****************************************************
	public void paintComponent(Graphics g)
	{
		// The wait cursor covers the whole paint and is reset at the end.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		super.paintComponent(g);
		// The pixel fields used by drawDisplay are derived here from the current size and ranges,
		// so this must run first on every paint.
		setPaintParameters();
		drawDisplay(g);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	//****************************************************
	// Establish parameters of panel
	//****************************************************
	protected void setPaintParameters()
	{
		int height = getHeight();
		int width = getWidth();
		
		// Pixels per data unit. With width 560, horizSpace 160 and x from 0 to 100, horizMag is 4.
		horizMag = (float) (width - horizSpace)/(maxX - minX);
		vertMag = (float) (height - vertSpace)/(maxY - minY);
		// Screen y grows downward, so values are placed by subtracting from axisBottom. With
		// height 450, vertSpace 150 and a 0.5 fraction, the graph spans y 75 to 375.
		axisBottom = height - (int)(vertSpace * vertSpaceFractionBelow);
		axisTop = (int)(vertSpace * (1-vertSpaceFractionBelow));
		axisLeft = horizSpace / 2;
		axisRight = width - (horizSpace / 2);
		
		float xAxisPos = getAxisPos(X);		//the x-axis y position
		float yAxisPos = getAxisPos(Y);
		xAxisPosPxls = axisBottom - (int)((xAxisPos - minY)*vertMag);
		zeroPosPxls = axisBottom - (int)((0 - minY)*vertMag);
		yAxisPosPxls = axisLeft + (int)((yAxisPos - minX)*horizMag);

	}
	
	//****************************************************
	//Returns the preferred size the chart would like to be in,
	// implying how much space it needs...
	//****************************************************
	public Dimension getPreferredSize()
	{
		// With the default 0 to 100 ranges this asks for 1160 by 1350 pixels.
		int prefWidth = (int) ((maxX - minX)* optimalHMag) + horizSpace;
		int prefHeight = (int) ((maxY - minY) * optimalVMag) + vertSpace;
		return new Dimension(prefWidth, prefHeight);
	}
	
	//****************************************************
	//Setter methods for min and max values
	//****************************************************
	protected void setMinVal(float inMin, int XOrY)
	{
		// Rounding reads both edges, so setting the min re-rounds the current max as well.
		if (XOrY == X)
		{
			minX = inMin;
			roundAxisEdges(X);
		}
		else
		{
			minY = inMin;
			roundAxisEdges(Y);
		}
	}
	
	protected void setMaxVal(float inMax, int XOrY)
	{
		if (XOrY == X)
		{
			maxX = inMax;
			roundAxisEdges(X);
		}
		else
		{
			maxY = inMax;
			roundAxisEdges(Y);
		}
	}
	
	/**
	 Establishes the max and min edges of a given axis and roots them out to nice looking numbers
	 @parm inXorY - an indication whether to run on the x axis or the y axis
	 */
	private void roundAxisEdges(int inXorY)
	{
		float curMax = getMaxVal(inXorY);
		float curMin = getMinVal(inXorY);
		
		// A zero range would make the logarithm below negative infinity and the pixel scales
		// divide by zero, so equal edges are pushed one unit apart.
		if (curMax == curMin)
		{
			curMax += 1;
			curMin -= 1;
		}
	
		float range = curMax - curMin;
		// The cast truncates toward zero. Each edge then moves outward in tenths of that order
		// until it covers the data. For min 3, max 87: order 1, max starts at 80 and climbs to 87,
		// min starts at 0 and stays.
		int rangeOrder = (int)(Math.log(range)/Math.log(10));
		int multMax = (int) (curMax/Math.pow(10,rangeOrder));
		// For a negative minimum the truncated start lies above it, so the downward loop is what
		// reaches it.
		int multMin = (int) (curMin/Math.pow(10,rangeOrder));
		float unit = (float)(Math.pow(10,rangeOrder - 1));
		float newMax = (float)(multMax * (Math.pow(10,rangeOrder)));
		while (newMax < curMax)
			newMax = newMax + unit;
		float newMin = (float)(multMin * (Math.pow(10,rangeOrder)));
		while (newMin > curMin)
			newMin = newMin - unit;
		if (inXorY == X)
		{
			minX = newMin;
			maxX = newMax;
		}
		else
		{
			minY = newMin;
			maxY = newMax;
		}
	}
	
	/** Returns the max axis value */
	public float getMaxVal(int XOrY)
	{
		if (XOrY == X)
			return maxX;
		else
			return maxY;
	}
	
	/** Returns the min axis value */
	protected float getMinVal(int XOrY)
	{
		if (XOrY == X)
			return minX;
		else
			return minY;
	}
	
	//****************************************************
	//draw graph
	//****************************************************
	protected void drawDisplay(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		
		g.setColor(Color.BLACK);
		if (drawFrame)
			g.drawRect(1,1,width-2,height-2);		//draw border
		
		int fontHeightPxls = 12;	//The height of the Graph's font in pixels
		
		//draw Heading
		int titlePos = width/2 - headingTxt.length()*3;
		if (headingTxtAlignment == LEFT_ALIGNMENT)
			titlePos = 5;
		Font f = g.getFont();
		
		Font titleFont = new Font("SansSerif",Font.BOLD, 14);
		g.setFont(titleFont);
		g.drawString(headingTxt, titlePos, 20);
		
		g.setFont(f);
		
		g.drawString(xAxisTxt,width/2 - xAxisTxt.length()*3,xAxisPosPxls + 40);
		
		if (yAxisTxtVector != null)	//If a text is supposed to be painted along the y-axis - obtain it from the vector
		{
			if (!yAxisTitleVertical)	//just write it horizontally
			{
				int numOfYAxisTxtLines = 0;
				numOfYAxisTxtLines = yAxisTxtVector.size();
				for (int i = 0; i < numOfYAxisTxtLines; i++)
					g.drawString((String)yAxisTxtVector.get(i),10,vertSpace / 2 + fontHeightPxls + (i*15));
			}
			else	//need to handle rotation
			{
				rotateFont(g, -90);
				int vertPos = height/2 + yAxisTxt.length()*3;
				g.drawString(yAxisTxt,yAxisPosPxls - 40,vertPos);
				rotateFont(g, 0);
			}
		}
		
		if (showYAxisLabels)
			drawYAxisLabels(g, height, width, fontHeightPxls);
			
		if (showXAxisLabels)
			drawXAxisLabels(g, height, width, fontHeightPxls);
		
		//draw highlighted line if necessary
		if (!Float.isNaN(highlightedXValue))
		{
			Point pos1 = calcPosInPxls(highlightedXValue, maxY);
			Point pos2 = calcPosInPxls(highlightedXValue, minY);
			g.setColor(HIGHLIGHTED_COLOR);
			g.drawLine(pos1.x, pos1.y, pos2.x, pos2.y);
		}	
		if (!Float.isNaN(highlightedYValue))
		{
			Point pos1 = calcPosInPxls(maxX, highlightedYValue);
			Point pos2 = calcPosInPxls(minX, highlightedYValue);
			g.setColor(HIGHLIGHTED_COLOR);
			g.drawLine(pos1.x, pos1.y, pos2.x, pos2.y);
		}
		
		g.setColor(Color.BLACK);	//set back to black to draw axis and data with...
		
		//draw graph
		if (showGrid)
			g.drawRect(yAxisPosPxls,vertSpace / 2,width-horizSpace,height-vertSpace);
		else
		{
			if (yAxisPosPolicy != HIDE)
				g.drawLine(yAxisPosPxls, axisTop, yAxisPosPxls, axisBottom);	//draw y axis
			if (xAxisPosPolicy != HIDE)
				g.drawLine(axisLeft, xAxisPosPxls,axisRight, xAxisPosPxls);		//draw x axis
			if (markYEqualsZeroLine)
				g.drawLine(axisLeft, zeroPosPxls,axisRight, zeroPosPxls);		//tag the zero value
		}
	}
	
	
	/**
	 * Finds and returns the number of digits after the floating point when inMagUnit
	 * units are drawn along a graph's axis. For large units the result will be 0
	 * */
	private int calcNumOfDigitsAfterFP(float inMagUnit)
	{
		//some exceptions
		if (inMagUnit == 0)
			return 2;
		
		//Find out how many times inMagUnit can be divided by ten
		int res = 1 - (int)Math.round((Math.log(Math.abs(inMagUnit))/Math.log(10)));
		if (res < 0)
			return 0;
		return res;
	}
	
	/**
	 * Draws the x axis except for the axis itself. It draw the numbers and the small ticks.
	 * If the showGrid property is set to true, it draws a grid with the labels 
	 * */
	protected void drawXAxisLabels(Graphics g, int height, int width, int fontSize)
	{
		int pxlRange = axisRight - axisLeft;	//axisRange in pixels
		float range = maxX - minX;
		float magsPerUnit = calcMagsPerUnit(pxlRange, range, true);
		
		// A zero rate would make the step infinite.
		if(magsPerUnit == 0)
			return;
		
		float step = 1 / magsPerUnit;
		step = getNearestRoundVal(step);
		int numOfDigitsAfterFP = calcNumOfDigitsAfterFP(step);
		//Loop between x=0 and x=maxX
		for (float d = 0; d <= maxX; d= d+step)
		{
			if (d < minX || d > maxX)
				continue;
			int dPos = (int)((d -minX)/range*pxlRange);
			String txt = StringOps.floatToStr(d, numOfDigitsAfterFP);
			g.setColor(Color.black);
			// The 10-pixel shift roughly centers the label under its tick.
			g.drawString(txt,axisLeft+dPos-10, xAxisPosPxls + fontSize + X_AXIS_TO_LABELS_DIS);	//draw label
			// At dPos 0, the left edge, a short tick is drawn instead of a grid line.
			if (showGrid && dPos != 0)
			{
				g.setColor(Color.lightGray);
				g.drawLine(axisLeft+dPos, xAxisPosPxls, axisLeft+dPos, vertSpace / 2);
			}
			else
				g.drawLine(axisLeft+dPos, xAxisPosPxls-2, axisLeft+dPos, xAxisPosPxls+2);
		}
		
		//Loop between x=0 and x=minX (backwards this time
		for (float d = -1*step; d >= minX; d = d-step)
		{
			if (d < minX || d > maxX)
				continue;
			int dPos = (int)((d -minX)/range*pxlRange);
			String txt = StringOps.floatToStr(d, numOfDigitsAfterFP);
			g.setColor(Color.black);
			g.drawString(txt,axisLeft+dPos-10, xAxisPosPxls + fontSize + X_AXIS_TO_LABELS_DIS);	//draw label
			if (showGrid)
			{
				g.setColor(Color.lightGray);
				g.drawLine(axisLeft+dPos, xAxisPosPxls, axisLeft+dPos, vertSpace / 2);
			}
			else
				g.drawLine(axisLeft+dPos, xAxisPosPxls-2, axisLeft+dPos, xAxisPosPxls+2);
		}
	}
	
	/**
	 * Draws the y axis except for the axis itself. It draw the numbers and the small ticks.
	 * If the showGrid property is set to true, it draws a grid with the labels 
	 * */
	protected void drawYAxisLabels(Graphics g, int height, int width, int fontSize)
	{
		int pxlRange = axisBottom - axisTop;	//axisRange in pixels
		float range = maxY - minY;
		float magsPerUnit = calcMagsPerUnit(pxlRange, range, false);
		float step = 1 / magsPerUnit;
		step = getNearestRoundVal(step);
		int numOfDigitsAfterFP = calcNumOfDigitsAfterFP(step);
		String txt;
		int dPos;
		
		//Loop between y=0 and y=maxY
		for (float d = 0; d <= maxY; d= d+step)
		{
			dPos = (int)((d -minY)/range*pxlRange);
			if (d < minY)
				continue;
			txt = StringOps.floatToStr(d, numOfDigitsAfterFP);
			// Label width is estimated at 7 pixels per character to right-align it against the y
			// axis.
			int txtSize=txt.length()*7;
			g.setColor(Color.black);
			g.drawString(txt,yAxisPosPxls -txtSize-3, axisBottom - dPos + fontSize/2);
			if (showGrid)
			{
				g.setColor(Color.lightGray);
				g.drawLine(yAxisPosPxls, axisBottom - dPos, width - (horizSpace / 2), axisBottom - dPos);
			}
			else
				g.drawLine(yAxisPosPxls-2, axisBottom - dPos, yAxisPosPxls+2, axisBottom - dPos);
		}
		
		//Loop between y=0 and y=minY (backwards this time
		for (float d = -1*step; d >= minY; d = d-step)
		{
			if (d > maxY)
				continue;
			dPos = (int)((d -minY)/range*pxlRange);
			txt = StringOps.floatToStr(d, numOfDigitsAfterFP);
			int txtSize=txt.length()*7;
			g.setColor(Color.black);
			g.drawString(txt,yAxisPosPxls - txtSize, axisBottom - dPos + fontSize/2);
			if (showGrid)
			{
				g.setColor(Color.lightGray);
				g.drawLine(yAxisPosPxls, axisBottom - dPos, width - (horizSpace / 2), axisBottom - dPos);
			}
			else
				g.drawLine(yAxisPosPxls-2, axisBottom - dPos, yAxisPosPxls+2, axisBottom - dPos);
		}
	}
	
	/**
	 * This method computes how many magnitudes can each unit express along a graph's axis.
	 * If inHoriz == true, the horiz. separation between the lines is taken into account. Otherwise - the vertical.
	 * */
	protected float calcMagsPerUnit(int inRangeInPxls, float inRange, boolean inHoriz)
	{
		//first compute how many pixels would the 'order' of the range take
		float oneOrder = (float)(Math.pow(10,(int)(Math.log(inRange)/Math.log(10))));
		
		// Tries a fifth of the range's order, then a half, then the whole order. It stops at the
		// first that leaves at least 20 pixels between y labels or 40 between x labels. For an x
		// range of 80 over 400 pixels: a fifth is 2 units (10 pixels) and a half is 5 units (25
		// pixels), so the whole order of 10 units (50 pixels) is used and 0.1 is returned.
		int divideOneOrderBy = 5;		//order by which we choose to divide the range with
		float unitsPerMag = oneOrder / divideOneOrderBy;	//number of x units per magnitude drawn, at the beginning chosen as follows
		
		float pxlsPerUnit = inRangeInPxls/inRange;
		float pxlsPerMag = pxlsPerUnit * unitsPerMag;
		if ((pxlsPerMag < MIN_PXL_SPACE_BET_VERT_LABELS && !inHoriz) || (pxlsPerMag < MIN_PXL_SPACE_BET_HORIZ_LABELS && inHoriz))
		{
			divideOneOrderBy = 2;
			unitsPerMag = oneOrder / divideOneOrderBy;
			pxlsPerMag = pxlsPerUnit * unitsPerMag;
		}
		if ((pxlsPerMag < MIN_PXL_SPACE_BET_VERT_LABELS && !inHoriz) || (pxlsPerMag < MIN_PXL_SPACE_BET_HORIZ_LABELS && inHoriz))
		{
			divideOneOrderBy = 1;
			unitsPerMag = oneOrder / divideOneOrderBy;
			pxlsPerMag = pxlsPerUnit * unitsPerMag;
		}
		
		// Returns labels per data unit; callers invert it to get the step.
		return 1/unitsPerMag;
	}	

	
	/**
	 * Returns the position in pixels of a given (x, y) point in data units
	 * */
	protected Point calcPosInPxls(float inX, float inY)
	{
		int height = getHeight();
		int width = getWidth();
		Point res = new Point();
		
		// Linear map from the data range onto the axis box, with y flipped. With x from 0 to 100
		// on pixels 80 to 480, x 25 maps to 180.
		res.x = (int)(axisLeft +(inX - minX) / (maxX - minX) * (axisRight - axisLeft));
		res.y = (int)(axisBottom - ((inY - minY) / (maxY - minY) * (axisBottom - axisTop)));
		return res;
	}
	
	/**
	 * This method restores the default tooltip text
	 * If subclasses use setToolTipText even once a tooltip text should be restored,
	 * they will have to call this method as well
	 * */
	protected void resetToolTipTxt()
	{
		super.setToolTipText(defToolTipText);
	}
	
	/** If a chart extending this class wants to do something when the mouse hovers
	 *  above it, it should override this method.
	 */
	protected void updateTooltipSettings(MouseEvent me)
	{
		
	}

	public int getVertSpace() {
		return vertSpace;
	}

	public void setHeadingTxt(String string) {
		headingTxt = string;
	}

	public void setVertSpace(int i) {
		vertSpace = i;
	}

	public void setXAxisPosPolicy(int i) {
		xAxisPosPolicy = i;
	}

	public void setHighlightedXValue(float f) {
		highlightedXValue = f;
	}

	public void setHighlightedYValue(float f) {
		highlightedYValue = f;
	}

	public void setHeadingTxtAlignment(int headingTxtAlignment) {
		this.headingTxtAlignment = headingTxtAlignment;
	}

	public boolean isMarkYEqualsZeroLine() {
		return markYEqualsZeroLine;
	}

	public void setMarkYEqualsZeroLine(boolean markYEqualsZeroLine) {
		this.markYEqualsZeroLine = markYEqualsZeroLine;
	}

}
