package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.util.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 Viewer class for simple patterns.
 */
public class PatternDisplayer
extends Chart
implements MouseListener {

	/**
	 The patterns displayed in this view.
	 */
	protected Vector patterns;

	/**
	 The length, in points, of every displayed pattern.
	 */
	protected int patternLength;

	protected boolean showErrBars;

	protected boolean displayPatternTooltips;

	/**
	 Data structure for patterns.
	 */
	class Pattern {
		float[] yValues;
		/**
		 TRUE, if point i is connected to point i+1.
		 */
		boolean connectToNext[];

		Point[] patternOnScreen;
		// patternOnScreen[i] is the position of yValues[i] in pixels, assuming
		// x starts from 1.

		String name;
		float[] errors = null;
		Color color = Color.black;

		Pattern (float[] inYValues, String inName, float[] inErrors, Color inColor) {
			yValues = inYValues;
			// Each pattern needs at least one value; with an empty array the size here is -1 and
			// the allocation throws.
			connectToNext = new boolean[yValues.length - 1];
			name = inName;
			errors = inErrors;

			// default connectivity
			for (int i = 0; i < yValues.length - 1; i++)
				connectToNext[i] = true;

			color = inColor;
		}

		/**
		 Update the pattern on screen locations of this pattern.
		 */
		public void updatePatOnScreen() {
			patternOnScreen = new Point[yValues.length];

			for (int i = 0; i < yValues.length; i++) {
				// The x coordinate is the index plus one, so points sit at x = 1 through
				// patternLength on an axis that runs from 0 to patternLength.
				Point nextPos = calcPosInPxls (i + 1, yValues[i]);
				patternOnScreen[i] = nextPos;
			}
		}
	}

	/**
	 Flag that determines whether xAxis labels are rotated or not.
	 */
	protected boolean xAxisLabelsRotated=false;
	
	/**
	 A special dialog, might be used and determined by the extending classes,
	 according to the application.
	 */
	protected JDialog specialDlg;

	protected String[][] specialDlgText;

	/**
	 Labels names for the values in the x axis labels.
	 */
	protected String[] xAxisLabels;

	protected Color[] colors;

	protected JButton specialDlgOkBtn;

	/**
	 If a pattern is highlighted, if this flag is TRUE, only the highlighted pattern will be displayed.
	 */
	private boolean showOnlyHighlightedPat=false;
	

	/**
	 The cursor that is displayed on screen.
	 */
	protected Cursor arrowCurs, defaultCurs;

	/** Extra horizontal space, in pixels, added to the space of the y axis labels. */
	private static final int HORIZ_SPACE_ADDITION = 20;

	/** The maximum possible height the component is allowed. */
	private static final int MAX_PREF_HEIGHT = 500;

	/**
	 The vertical space, in pixels, reserved around the chart.
	 */
	static final int MIN_VERT_SPACE = 80;

	/**
	 * The pattern that is currently selected and displayed in differnet color.
	 */
	private Pattern highlitedPat;
	
	/**
	 * The color that patterns will have when added to the displayer.
	 */
	private Color defaultPatColor=Color.BLACK; 
	

	protected static final Color HIGHLIGHTED_LABELS_COLOR=Color.GREEN;
	protected static final Color HIGHLIGHTED_PATS_COLOR=Color.RED;
	protected static final int MAX_LABEL_LENGTH = 7;

	/**
	 Constructor. Create a new instance of PatternDisplayer with labels for x axis.
	 @param  inMinVal  the minimum value for y axis
	 @param  inMaxVal  the maximum value for y axis
	 @param  inPatternLength  the length of the patterns, in points, that will be displayed.
	 @param  inXAxisLabels  a String array which hold the label names, one for each pattern point
	 @param  inTooltipTxt  the tooltip text of the view.
	 @param  inHeadingTxt  the heading for the patterns displayed
	 */
	public PatternDisplayer (float inMinVal, float inMaxVal, int inPatternLength, String[] inXAxisLabels, String inTooltipTxt, String inHeadingTxt) {
		super(inTooltipTxt,inHeadingTxt);

		addMouseListener(this);

		super.setXAxisPosPolicy(0);
		patterns = new Vector();
		setMaxVal(inMaxVal,1);
		setMinVal(inMinVal,1);
		setMaxVal(inPatternLength, 0);
		setMinVal(0, 0);
		float maxY = getMaxVal(1);
		float minY = getMinVal(1);
		// Rough label width in characters, taken from the order of magnitude plus room for sign
		// and decimals. For example, maxY = 100 gives 2+3 = 5 and minY = 0.01 gives 2+4 = 6, so
		// horizSpace = 6*16+20 = 116. A negative bound gives NaN, which casts to 0, leaving only
		// the added constant.
		int maxYLabelLength = (int)Math.abs(Math.log(maxY)/Math.log(10))+3;
		int minYLabelLength = (int)Math.abs(Math.log(minY)/Math.log(10))+4;
		int MaxLabelLength = Math.max(maxYLabelLength,minYLabelLength);
		horizSpace = MaxLabelLength*16+HORIZ_SPACE_ADDITION;
		vertSpace = MIN_VERT_SPACE;
		showGrid=false;
		showYAxisLabels=true;
		showXAxisLabels=true;
		patternLength = inPatternLength;
		xAxisLabels=inXAxisLabels;
		// Supplied labels are used only when there is exactly one per point; otherwise the point
		// indices 0..patternLength-1 are used and the labels stay horizontal.
		if(xAxisLabels==null || xAxisLabels.length!=patternLength){
			xAxisLabels = new String[patternLength];
			for(int i=0; i<patternLength; i++){
				xAxisLabels[i]=""+i;
			}
		}
		else{
			// in this case, labels are displayed rotated
			vertSpaceFractionBelow=0.65f;
			xAxisLabelsRotated=true;
		}

		showErrBars = true;
		setToolTipText (inTooltipTxt);
		setMinimumSize(new Dimension(300, 150));

		displayPatternTooltips=false;

		specialDlg=null;
		specialDlgText=null;

		defaultCurs = arrowCurs = new Cursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 Constructor. Create a new instance of PatternDisplayer.
	 @param  inMinVal  the minimum value for y axis
	 @param  inMaxVal  the maximum value for y axis
	 @param  inPatternLength  the length of the patterns, in points, that will be displayed.
	 @param  inTooltipTxt  the tooltip text of the view.
	 @param  inHeadingTxt  the heading for the patterns displayed
	 */
	public PatternDisplayer (float inMinVal, float inMaxVal, int inPatternLength, String inTooltipTxt, String inHeadingTxt) {
		super(inTooltipTxt,inHeadingTxt);

		addMouseListener(this);

		super.setXAxisPosPolicy(0);
		patterns = new Vector();
		setMaxVal(inMaxVal,1);
		setMinVal(inMinVal,1);
		setMaxVal(inPatternLength, 0);
		setMinVal(0, 0);
		float maxY = getMaxVal(1);
		float minY = getMinVal(1);
		int maxYLabelLength = (int)Math.abs(Math.log(maxY)/Math.log(10))+3;
		int minYLabelLength = (int)Math.abs(Math.log(minY)/Math.log(10))+4;
		int MaxLabelLength = Math.max(maxYLabelLength,minYLabelLength);
		horizSpace = MaxLabelLength*16+HORIZ_SPACE_ADDITION;
		// This gives 60 pixels, less than the other constructor, because the x labels here are
		// never rotated.
		vertSpace = (int)(MIN_VERT_SPACE * 0.75d);
		showGrid=false;
		showYAxisLabels=true;
		showXAxisLabels=true;
		patternLength = inPatternLength;

		showErrBars = true;
		setToolTipText (inTooltipTxt);
		setMinimumSize(new Dimension(300, 150));

		displayPatternTooltips=false;

		specialDlg=null;
		specialDlgText=null;

		defaultCurs = arrowCurs = new Cursor(Cursor.DEFAULT_CURSOR);
	}
	
	public boolean isShowOnlyHighlightedPat() {
		return showOnlyHighlightedPat;
	}

	public void setShowOnlyHighlightedPat(boolean b) {
		showOnlyHighlightedPat=b;
	}

	
	public void setCursor (Cursor cursor){

		if (cursor.equals(arrowCurs)){
		}
		// Whatever cursor is passed, the default cursor is the one that gets set.
		super.setCursor(defaultCurs);
	}

	/**
	 Displayer to display the tooltip or not. true means display.
	 */
	public void setDisplayTooltips(boolean inDisplay){
		displayPatternTooltips = inDisplay;
	}

	/**
	 Method to draw errorbars or not.
	 */
	public void setDrawErrBars(boolean inShow){
		showErrBars=inShow;
	}

	/**
	 Add a pattern to the view. The size of the pattern must be the same as the
	 currently displayed pattern size.
	 */
	public boolean addPattern (float[] inPattern, String inPatternName, float[] inErrBars, boolean[] connectivity) {
		// A pattern of the wrong length is rejected and nothing is added.
		if (inPattern.length != patternLength)
			return false;

		// The value and error arrays are kept as given, not copied, so later changes to them show
		// on the next draw.
		Pattern newPattern = new Pattern (inPattern, inPatternName, inErrBars,defaultPatColor);
		// Connectivity of the wrong length is ignored, and all points stay connected.
		if (connectivity != null && connectivity.length == inPattern.length - 1)
			newPattern.connectToNext = connectivity;
		patterns.add (newPattern);

		return true;
	}

	/**
	 Colors all patterns with the same color.
	 */
	public void colorPatterns(Color c){
		int numOfPatterns = patterns.size();
		for (int i=0; i<numOfPatterns; i++){
			Pattern p = (Pattern) (patterns.get(i));
			p.color = c;
		}
	}
	

	/**
	 Colors the patterns with the colors of Colors.COLOR_ARR, one per pattern.
	 */
	public void colorPatterns(){
		int numOfPatterns = patterns.size();
		Color[] colors = Colors.COLOR_ARR;
		for (int i=0; i<numOfPatterns; i++){
			Pattern p = (Pattern) (patterns.get(i));
			// Patterns beyond the length of the color table keep their current color.
			if(i<colors.length)
				p.color=colors[i];
		}
	}

	/**
	 Draw the patterns of the view on the graphics device.
	 */
	public void drawPatterns (Graphics g) {

		if (patterns.size () == 0)
			return;

		getMaxVal(1);
		getMinVal(1);
		
		
		// When showOnlyHighlightedPat is set and nothing is highlighted, nothing is drawn.
		if(!showOnlyHighlightedPat){
			// if we don't show only the highlighted pattern, draw all the rest (first the pattern and then errors)

			int numOfPatterns = patterns.size();
			for (int i=0; i<numOfPatterns; i++){

				Pattern p = (Pattern)(patterns.get(i));
				drawPattern(g, p);

			}
		}

		// draw the highlighted pattern on top
		if(highlitedPat!=null)
			drawHPattern(g,highlitedPat);




	}

	/**
	 Draws the highlighted pattern using a special color. It does so by using regular drawPattern.
	 */
	private void drawHPattern(Graphics g, Pattern p) {

		// The color is swapped only for this draw and then restored, so the pattern keeps its own
		// color after it loses the highlight.
		Color defCol=p.color;
		p.color=HIGHLIGHTED_PATS_COLOR;
		drawPattern(g,p);
		p.color=defCol;
	}

	/**
	 Draws a pattern. First draws the pattern and then errors.
	 */
	private void drawPattern(Graphics g, Pattern p) {

		g.setColor (p.color);

		// Positions are recomputed on every draw so they follow the current scale. getPattern
		// hit-tests against the positions from the last draw.
		p.updatePatOnScreen();
		Point prevPos = p.patternOnScreen[0];
		for (int k=1; k<p.patternOnScreen.length; k++) {


			Point nextPos = p.patternOnScreen[k];
			// A 3x3 square centered on the point.
			g.fillRect(prevPos.x-1,prevPos.y-1,3,3);
			if (p.connectToNext[k-1] == true)
				g.drawLine (prevPos.x, prevPos.y, nextPos.x, nextPos.y);
			prevPos = nextPos;
		}

		g.fillRect(prevPos.x-1,prevPos.y-1,3,3);

		if (showErrBars == true && p.errors != null) {
			g.setColor (Color.black);
			// Error i belongs to point i, so errors must not have more entries than the pattern
			// has points.
			for (int k=0; k<p.errors.length; k++) {

				int x = p.patternOnScreen[k].x;
				// This is the half-length in pixels, so the bar spans the value plus or minus the
				// error. For example, error 0.5 with vertMag 40 gives 20 pixels on each side.
				int errInPxls = (int)(p.errors[k]*vertMag);
				int y1 = p.patternOnScreen[k].y + errInPxls;
				int y2 = p.patternOnScreen[k].y - errInPxls;
				g.drawLine (x, y1, x, y2);      // vertical line of the err bar
				g.drawLine (x+2, y1, x-2, y1);  // upper line of the err bar
				g.drawLine (x+2, y2, x-2, y2);  // lower line of the err bar
			}
		}
	}

	/**
	 * Find the pattern at the given mouse position, or null if there is none.
	 */
	private Pattern getPattern(int xPos, int yPos){
		// Patterns must have been drawn at least once so that patternOnScreen is set. The first
		// hit in insertion order wins.
		int numOfPatterns = patterns.size();
		for (int i=0; i<numOfPatterns; i++){
			// go over all patterns and find the one pointed

			Pattern p = (Pattern)(patterns.get(i));
			if(p.patternOnScreen == null)
				continue;
			for(int j=1; j<patternLength; j++){
				// go over all subsequent points

				int x1 = p.patternOnScreen[j-1].x;
				int x2 = p.patternOnScreen[j].x;
				int y1 = p.patternOnScreen[j-1].y;
				int y2 = p.patternOnScreen[j].y;

				// Cheap bounding-box rejection before the exact line test.
				if(xPos<x1 || x2<xPos || yPos>Math.max(y1,y2) || yPos<Math.min(y1,y2))
					continue;

				// Line through the two points. For example, (10,50) and (20,30) give slope -2 and
				// intercept 70, so at x = 15 the line is at y = 40 and y values from 39 to 41
				// count as a hit.
				float slope = (float)(y2-y1)/(float)(x2-x1);
				float interscept = y1-x1*slope;
				float correctY = xPos*slope+interscept;
				if(correctY-1 > yPos || correctY+1 < yPos)
					continue;

				return p;
			}

		}

		return null;
	}

	/**
	 Given the name of a pattern, find it and highlight it in a different color.
	 
	 @param inName the name of the pattern to be selected
	 
	 */
	public void setSelectedPattern(String inName){
		
		int numOfPats = patterns.size();
		// go over all patterns and search for one with the given name		
		highlitedPat=null;
		for(int i=0; i<numOfPats; i++){
			Pattern pat_i=(Pattern) patterns.get(i);
			String name_i=pat_i.name;
			if(name_i!=null && name_i.equals(inName)){
				highlitedPat=pat_i;				
				break;
			}
		}
		
		paint(getGraphics());
	}
	

	protected void updateTooltipSettings(MouseEvent me) {

		if(!displayPatternTooltips)
			return;

		// While the horizontal scale is not positive, the tooltip is cleared instead of
		// hit-testing.
		if (horizMag <= 0) {
			setToolTipText ("");
			return;
		}

		String toolTipText = "";

		Pattern pattern = getPattern(me.getX(),me.getY());
		if(pattern!=null)
			toolTipText=pattern.name;

		setToolTipText(toolTipText);



	}

	/**
	 The preferred size of this component. The preferred height is the basic size,
	 limited to MAX_PREF_HEIGHT; the width leaves enough space between the x labels.
	 */
	public Dimension getPreferredSize() {

		Dimension dim = super.getPreferredSize();
		if (dim.height > MAX_PREF_HEIGHT) dim.height = MAX_PREF_HEIGHT;
		
		// here we also base the width of the pattern displayer, so if 
		// the x labels are rotated we use a smaller space per point.
		int minSpaceBetXLabels = 40;
		if(xAxisLabelsRotated)
			minSpaceBetXLabels=20;
		// For example, 10 points with horizontal labels need horizSpace + 9*40 pixels.
		int minWidth = horizSpace+(patternLength-1)*minSpaceBetXLabels;

		dim.width = Math.max(minWidth, dim.width);

		return dim;
	}

	/**
	 This method does the work of painting the component.
	 */
	protected void drawDisplay(Graphics g) {
		super.drawDisplay(g);
		drawPatterns(g);
	}

	/**
	 Draw the X axis labels of the view, skipping labels so that they keep
	 a minimal space between them.
	 */
	protected void drawXAxisLabels(Graphics g, int height, int width, int fontHeightPxlsSize){

		int pxlRange = axisRight-axisLeft;
		if (pxlRange <= 0)
			return;
		int stepProbe=1;
		// Pixels covered by one label step. For example, 400 pixels for 50 points give 8 per
		// point, so horizontal labels (40 needed) step by 5 and rotated ones (threshold 10) step
		// by 2.
		int pxlsPerMag = pxlRange*stepProbe/patternLength;

		int minSpaceBetLabales = 40;
		if(xAxisLabelsRotated)
			minSpaceBetLabales=20;

		// check for presedence of pxls per unit
		while((pxlsPerMag<minSpaceBetLabales/2 && xAxisLabelsRotated) || (pxlsPerMag<minSpaceBetLabales && !xAxisLabelsRotated)){
			stepProbe++;
			pxlsPerMag = pxlRange*stepProbe/patternLength;
		}

		// if the labels are rotated, then change offset
		int labelOffset=fontHeightPxlsSize;
		if(xAxisLabelsRotated){
			labelOffset=3;
			rotateFont(g,90);
		}

		// print labels
		for (int i=stepProbe; i<=patternLength; i+=stepProbe) {
			int txtPos = (int)(yAxisPosPxls + horizMag*(i));
			// Labels left of the y axis or within 10 pixels of the right edge are skipped.
			if (txtPos < yAxisPosPxls || txtPos >= width-10)
				continue;

			String label=(xAxisLabels!=null) ? xAxisLabels[i-1] : ""+(i-1);
			if(label.length()>MAX_LABEL_LENGTH)
				label=label.substring(0,MAX_LABEL_LENGTH);

			g.drawString (label, txtPos-5, xAxisPosPxls + labelOffset);

			g.drawLine (txtPos, xAxisPosPxls, txtPos, xAxisPosPxls + 1);   // dash at axis

			// Labels after the first are drawn in black; the first uses whatever color was current
			// on entry.
			g.setColor(Color.BLACK);

		}

		// back to normal font
		rotateFont(g,0);

	}

	/**
	 Highlights the pattern under the mouse, unless only the highlighted pattern is shown.
	 */
	public void mouseClicked(MouseEvent mouseEvent) {
		// Right-button clicks report meta down, so they leave the highlight unchanged.
		if (mouseEvent.isMetaDown()){
			return;
		}

		// while only the highlighted pattern is shown, the selection is kept
		if(showOnlyHighlightedPat){
			return;
		}
		else{
			//find and color the pattern in the new color and repaint
			Pattern p = getPattern(mouseEvent.getX(),mouseEvent.getY());

			// A click away from every pattern sets this to null and clears the highlight.
			highlitedPat=p;

			Graphics g = getGraphics();
			paint(g);
			g.dispose();
		}
	}

	/**
	 Disposes the special dialog, if there is one.
	 */
	public void onDispose(){
		if(specialDlg!=null)
			specialDlg.dispose();
	}

	public void mouseExited (MouseEvent mouseEvent) {
	}

	public void mouseReleased (MouseEvent mouseEvent) {
	}

	public void mousePressed (MouseEvent mouseEvent) {
	}

	public void mouseEntered (MouseEvent mouseEvent) {
	}

	public String getHighlitedPatName(){
		if(highlitedPat==null)
			return null;
		return highlitedPat.name;
	}

	public void setDefaultPatColor(Color color) {
		defaultPatColor = color;
	}

	public static int getMAX_LABEL_LENGTH() {
		return MAX_LABEL_LENGTH;
	}
	
	

}
