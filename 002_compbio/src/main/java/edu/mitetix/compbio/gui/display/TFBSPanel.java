package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.Promoter;
import edu.mitetix.compbio.ds.Sequence;
import edu.mitetix.compbio.util.Colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TFBSPanel extends JPanel implements MouseMotionListener, ActionListener{

	private Vector promoterViews;
	// first position of the first promoter displayed
	private int startPoint;
	// first position after last promoter displayed
	private int endPoint;
	//how many pixels per base pair?
	private int zoom = 1;
	// height in pixels of each promoter row
	private int vertZoom = 10;
	private Hashtable colorTable;
	private CheckColorScale cScalePanel;
	private DisplayPanel rightPanel;
	private RulerPanel ruler;
	private NamesPanel namesPanel;
	private Color bgColor;
	private Hashtable radioBtnHash = new Hashtable();
	private ButtonGroup buttonGroup = new ButtonGroup();
	// index (and as a result - color) of first color out of a list of colors.
	private int colorArrInd = 0;
	
	static final int MAX_COLORS = Colors.COLOR_ARR.length;
	// zoom factor of 10 X means a base pair will appear as a 10X10 square.
	static final int MAX_ZOOM_FACTOR = 10;
	// minimal zoom factor for which a sequence will be displayed.
	// if zoom factor is below this - the promoter region will be drawn as one line.
	static final int MIN_ZOOM_FOR_SEQ = 8;
	// margin from both sides of every row (affects location of ruler ticks,...).
	static final int GENERAL_MARGIN = 20;
	// font size used for tf names as well as check boxes and sort by radio buttons.
	static final int CSCALE_FONT_SIZE = 8;
	// vertical position of ruler
	static final int RULER_POS = 10;
	static final int RULER_TEXT_POS = RULER_POS + 20;
	// space between digits in ruler
	static final int MINIMAL_SPACE_IN_RULER = 50;
	// minimal height of promoter region in marginal display
	static final int MIN_PROM_REGION_HEIGHT = 10;
	// maximal height of promoter region in marginal display
	static final int MAX_PROM_REGION_HEIGHT = 50;
	// maximal number of chars displayed from gene ID in names/identifiers marginal panel.
	static final int MAX_GENE_ID = 16;
	// Color for undefined TFBS
	static final Color UNDEFINED_COLOR = Color.BLACK;
	static final Color CDS_COLOR = new Color(128,128,255);
	static final Color EXON_COLOR = new Color(255,130,65);
	static final Color INTRON_COLOR = Color.RED;
	
	// small font used when the promoter rows are at minimal height
	private Font smallFont;
	// larger font used for taller promoter rows and the key labels
	private Font largeFont;
	
	/**
	 * Used until updateDisplay sets it to 5 or 7; with the initial vertZoom of 10 this is 4.
	 */
	private int bsHalfHeight = (vertZoom - 2) / 2;
	
	public TFBSPanel() {
		super(null);
		// pale yellow background
		bgColor = new Color(250, 250, 200);
		promoterViews = new Vector();
		addMouseMotionListener(this);
		int rulerLeft = GENERAL_MARGIN;
		ruler = new RulerPanel(-100, 100, rulerLeft, zoom);
		ruler.setZeroPosLabel("TSS");
		ruler.setBackground(Color.orange);
		namesPanel = new NamesPanel();
		namesPanel.setBackground(Color.orange);
		setBackground(bgColor);
		
		// Both fonts derive from the names panel default font, at 9 and 12 points.
		smallFont = namesPanel.getFont();
		smallFont = smallFont.deriveFont(9.0F);
		largeFont = smallFont.deriveFont((float)12);
		createRightPanel();
	}
	
	public void setZeroPosLabel(String label){
		ruler.setZeroPosLabel(label);
	}
	
	
	
	// create the panel with the tfbs color scale and the exon / cds key.
	private DisplayPanel createRightPanel(){
		rightPanel = new DisplayPanel(); 
		rightPanel.setLayout(new BorderLayout());
		
		cScalePanel = new CheckColorScale(null, null,
				null, null, 5);
		setCScaleBackground(bgColor);
		cScalePanel.addListenerToAllChecks(this);
		rightPanel.add(cScalePanel, BorderLayout.NORTH);
		
		JPanel bottomRight = new JPanel(new BorderLayout());
		JPanel brCentral  = new JPanel(new GridLayout(2,2));
		bottomRight.add(brCentral, BorderLayout.CENTER);
		bottomRight.add(new JLabel("  "), BorderLayout.WEST);
		bottomRight.add(new JLabel("  "), BorderLayout.SOUTH);
		bottomRight.setOpaque(false);
		brCentral.setOpaque(false);
		
		rightPanel.add(bottomRight, BorderLayout.SOUTH);
		JLabel exonLabel = new JLabel("Exon   ");
		exonLabel.setFont(largeFont);
		brCentral.add(exonLabel);
		JLabel exonMarkLabel = new JLabel("[        ]");
		exonMarkLabel.setForeground(EXON_COLOR);
		exonMarkLabel.setFont(largeFont);
		brCentral.add(exonMarkLabel);
		JLabel cdsLabel = new JLabel("Coding sequence   ");
		cdsLabel.setFont(largeFont);
		brCentral.add(cdsLabel);
		JLabel cdsMarkLabel = new JLabel("----/ACGCG");
		cdsMarkLabel.setFont(largeFont);
		cdsMarkLabel.setForeground(CDS_COLOR);
		brCentral.add(cdsMarkLabel);
		
		return rightPanel;
	}
	
	
	public int getStartPos(){
		return startPoint;
	}
	
	public int getEndPos(){
		return endPoint;
	}
	
	
	public void updateBackground(Color inCol){
		setBackground(inCol);
		bgColor = inCol;
		cScalePanel.setBackground(inCol);
	}
	
	// sort the promoter by the hits in a given inTFName TFBSs
	public void sortByHits(String inTFName){
		int[] hits = new int[promoterViews.size()];
		for (int i=0; i < hits.length; i++){
			hits[i] = ((PromoterView)promoterViews.get(i)).getNumOfBSs(inTFName);
		}
		// calcOrder reorders hits in place, which is harmless because hits is a fresh array.
		// Descending, so rows with the most sites of inTFName move to the top.
		int[] newOrder = calcOrder(hits, false);
		Vector newPromoterViewsVec = new Vector();
		for (int i=0; i < newOrder.length; i++){
			newPromoterViewsVec.add(promoterViews.get(newOrder[i]));
		}
		promoterViews = newPromoterViewsVec;
		// The names panel must get the same permutation so each label stays beside its row.
		namesPanel.reorder(newOrder);
		updateDisplay();
	}
	
	
	// returns order of elements in accending or descending order (sorts vec in place).
	// used for sorting the rows.
	private static int[] calcOrder(int[] vec, boolean accending){
		// Bubble sort that swaps only on a strict inequality, so rows with equal counts keep their
		// current relative order. Example: hits {1,3,3,0} descending gives order {1,2,0,3} and
		// leaves vec as {3,3,1,0}.
		int[] res = new int[vec.length];
		for (int i=0; i < res.length; i++){
			res[i] = i;
		}
		for (int i=0; i < vec.length; i++){
			for (int j=0; j < vec.length - i - 1; j++){
				if (vec[j] > vec[j+1] && accending ||
					vec[j] < vec[j+1] && !accending){
					int tmp = vec[j];
					int tmpRank = res[j];
					vec[j] = vec[j+1];
					res[j] = res[j+1];
					vec[j+1] = tmp;
					res[j+1] = tmpRank;
				} // of if
			} // of for
		} // of for
		return res;
	}
	
	
	private void createColorTable(){
		int nProms = promoterViews.size();
		for (int i=0; i<nProms; i++){
			ArrayList prom_iTFNames = ((PromoterView)promoterViews.get(i)).getPromoter().getTFBSNames();
			addToColorTable(prom_iTFNames.toArray());
		} // of for all promoters
	}
	
	
	// create an object that contains all the TFBS names in all the promoters
	public void setCScaleTFBSs() throws Exception{
		if (colorTable == null){
			createColorTable();
		}
		int nProms = promoterViews.size();
		ArrayList allTFBSNames = new ArrayList();
		// Names are collected in first-seen order across rows, without duplicates.
		for (int i=0; i<nProms; i++){
			ArrayList prom_iTFNames = ((PromoterView)promoterViews.get(i)).getPromoter().getTFBSNames();
			int size = prom_iTFNames.size();
			for (int j=0; j<size; j++){
				String name_ij = prom_iTFNames.get(j).toString();
				if (!allTFBSNames.contains(name_ij)) {
					allTFBSNames.add(name_ij);
				} 
			} // of for all tfbs names in promoter i
		} // of for all promoters
		Object[] colorLabelObjects = allTFBSNames.toArray();
		String[] colorLabelStrs = new String[colorLabelObjects.length];
		for (int i=0; i<colorLabelStrs.length; i++){
			colorLabelStrs[i] = colorLabelObjects[i].toString();
		}
		setCScaleTFBSs(colorLabelStrs);
	}
	
	
	// add the given labels to the colorTable (created if missing).
	// each new label gets the next color in the color array;
	// once the colors run out, the last color is reused.
	private void addToColorTable(Object[] labels){
		if (colorTable == null){
			colorTable = new Hashtable();
		}
		for (int i=0; i < labels.length; i++){
			// Labels that are already present keep their color, so colors follow the order in
			// which labels are first seen.
			if (!colorTable.containsKey(labels[i])){
				Color col_i = Colors.COLOR_ARR[colorArrInd];
				colorTable.put(labels[i], col_i);
				if (colorArrInd < MAX_COLORS - 1){
					colorArrInd ++;
				}
			} // of if label i wasn't added yet
		} // of for all labels

	}
	
	
	// create an object that contains a color scale for all of the TFBSs
	// used in the images and adds them to the order panel.
	// assume that the TFBSs are sorted in advnace
	public void setCScaleTFBSs(String[] orderedNames){
		int nNames = orderedNames.length;
		int maxNameLen = 0;
		if (colorTable == null){
			createColorTable();
		}
		for (int i=0; i<nNames; i++){
			if (orderedNames[i].length() > maxNameLen) {
				maxNameLen = orderedNames[i].length();
			}
			Color col_i = (Color)colorTable.get(orderedNames[i]);
			// Names missing from colorTable, which is possible after setColorTable, get no key
			// entry and no sort button.
			if (col_i != null){
				cScalePanel.addEntry(col_i, orderedNames[i]);
				JRadioButton sortRadio = new JRadioButton("");
				cScalePanel.addControlToEntry(orderedNames[i], sortRadio, "Sort By     ");
				radioBtnHash.put(sortRadio, orderedNames[i]);
				buttonGroup.add(sortRadio);
				// All sort buttons share one group, so selecting one deselects the previous one.
				// The deselection event returns early, and only the newly selected name sorts.
				sortRadio.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						cScalePanel.update(cScalePanel.getGraphics());
						JRadioButton radio = (JRadioButton)e.getSource();
						if (!radio.isSelected()){
							return;
						}
						String tfName = (String)radioBtnHash.get(radio);
						if (tfName == null){
							return;
						}
						sortByHits(tfName);
					}
				});
			}
		}
		// width estimated per character of the longest name, plus room for the controls.
		cScalePanel.setPreferredSize(new Dimension(8*maxNameLen + 100,cScalePanel.getPreferredSize().height));
		cScalePanel.setMinimumSize(new Dimension(8*maxNameLen + 100,cScalePanel.getMinimumSize().height));
	}
	
	
	
	public void setCScaleBackground(Color inCol){
		cScalePanel.setBackground(inCol);
		rightPanel.setBackground(inCol);
	}
	
	
	public Color getCScaleBackground(){
		return cScalePanel.getBackground();
	}
	
	
	public void setMarginalBackground(Color inCol){
		ruler.setBackground(inCol);
		namesPanel.setBackground(inCol);
	}
	
	
	public Color getMarginalBackground(){
		return ruler.getBackground();
	}
	
	
	public Color getTFBSColor(String inTFBSName){
		Color c = (Color)colorTable.get(inTFBSName);
		// Names without a color draw in UNDEFINED_COLOR.
		if (c == null){
			c = UNDEFINED_COLOR;
		}
		return c;
	}
	
	
	public void zoomIn(){
		// Horizontal zoom stays within 1..MAX_ZOOM_FACTOR pixels per base pair; from
		// MIN_ZOOM_FOR_SEQ up, the bases are written out.
		if (zoom >= MAX_ZOOM_FACTOR){return;}
		zoom ++;
		ruler.setScale(zoom);
		updateDisplay();
	}
	
	
	public void zoomOut(){
		if (zoom > 1){zoom--;}
		ruler.setScale(zoom);
		updateDisplay();
	}
	
	
	public void zoomInVert(){
		// Row height moves in steps of 10 between MIN_PROM_REGION_HEIGHT and
		// MAX_PROM_REGION_HEIGHT, that is 10, 20, ..., 50.
		if (vertZoom >= MAX_PROM_REGION_HEIGHT){ return; }
		vertZoom += 10;
		updateDisplay();
	}
	
	
	public void zoomOutVert(){
		vertZoom -= 10;
		if (vertZoom < MIN_PROM_REGION_HEIGHT){ vertZoom = MIN_PROM_REGION_HEIGHT; }
		updateDisplay();
	}
	
	
	public void updateDisplay(){
		// update this component
		Dimension dim = getPreferredSize();
		setSize(dim);
		Font f = largeFont;
		// Half height of site boxes is 7 normally and 5 at the minimal row height of 10, so the
		// boxes fit inside the row.
		bsHalfHeight = 7;
		if (vertZoom <= MIN_PROM_REGION_HEIGHT){
			f = smallFont;
			bsHalfHeight = 5;
		}
		// getGraphics returns null until the component is displayable, so nothing is painted then;
		// the size is still set.
		Graphics g = this.getGraphics();
		if (g != null){
			g.setFont(f);
			this.update(g);
		}
		// update the ruler panel
		g = ruler.getGraphics();
		if (g != null){
			ruler.setSize(ruler.getPreferredSize());
			ruler.update(g);
		}
		// update the names panel
		namesPanel.setFont(f);
		g = namesPanel.getGraphics();
		if (g != null){
			namesPanel.setSize(namesPanel.getPreferredSize());
			namesPanel.update(g);
		}
	}
	
	
	
	// returns the panel displaying the tfbs color scale and the exon / cds key
	public DisplayPanel getRightPanel(){
		return rightPanel;
	}
	
	
	// returns the panel displaying a ruler which positions are calibrated at
	// TSS
	public RulerPanel getRulerPanel(){
		return ruler;
	}
	
	
	public JPanel getNamesPanel(){
		return namesPanel;
	}
	
	
	public void setAllDispPromsToMaxLength(){
		// Gives every row the full panel range, which sets where its line or sequence starts.
		int numOfProms = promoterViews.size();
		for (int i=0; i < numOfProms; i++){
			((PromoterView)promoterViews.get(i)).setRange(startPoint, endPoint);
		}
	}
	
	
	public void addPromoter(Promoter newP) throws Exception{
		promoterViews.add(new PromoterView(newP));
		String id = newP.getGeneId();
		String symbol = newP.getSymbol();
		// A symbol of null, "" or "-" counts as none, so only the id is shown.
		if (symbol == null || symbol.equals("") || symbol.equals("-")){
			namesPanel.addName(id);
		}
		else{
			namesPanel.addName(id + " (" + symbol + ")");
		}
		int start = newP.getStartPos();
		int end = newP.getEndPos();
		// startPoint and endPoint both start at 0 and only ever move outward, so the displayed
		// range always contains position 0, the TSS.
		if (start < startPoint){
			startPoint = start;
			int add1 = MINIMAL_SPACE_IN_RULER + (startPoint % 50);
			if (add1 < 50){
				startPoint -= add1;
			}
		}
		if (end > endPoint){
			// Here end is positive and is rounded up to the next multiple of 50 so the ruler ends
			// on a label. Example: end 123 gives 123 % 50 = 23, add1 = 27, endPoint 150; an end of
			// 150 stays 150.
			endPoint = end;
			int add1 = 50 - (endPoint % 50);
			if (add1 < 50){
				endPoint += add1;
			}
		}
		// reset limits of ruler.
		ruler.setRange(startPoint, endPoint);
	}
	
	
	
	public void paint(Graphics g) {
		super.paint(g);
		int height = getHeight();
		int width = getWidth();
		
		int leftBoundPxls = GENERAL_MARGIN;
		int start = startPoint;
		
		double horizMag = zoom;
		// Pixel x of position 0; site and sequence x values are offsets from it. Example: margin
		// 20, zoom 2, startPoint -150 gives 320, so startPoint lands on the left margin.
		int	tssPosPxls = leftBoundPxls - (int)(horizMag*start); 
		int numOfProms = promoterViews.size();
		
		// vertZoom moves in steps of 10 from 10, so only the minimal row height uses the small
		// font, matching updateDisplay.
		if (vertZoom < 12){
			g.setFont(smallFont);
		}
		else{
			g.setFont(largeFont);
		}
		
		for (int i=0; i<numOfProms; i++){
			PromoterView promView = (PromoterView) promoterViews.get(i);
			// Row i spans vertZoom pixels from y = vertZoom*i. The same bounds are kept for
			// tooltip hit tests.
			Rectangle bounds = new Rectangle(GENERAL_MARGIN, vertZoom*i, width - 2*GENERAL_MARGIN, vertZoom);
			promView.draw(g, horizMag, bounds, tssPosPxls);
		}
	}
	
	protected void updateTooltipSettings(MouseEvent me){
		String newToolTip = null;
		int x = me.getX();
		int y = me.getY();
		int numOfPromoters = promoterViews.size();
		// Only the first row containing the pointer is asked. If no row does, the previous tooltip
		// text stays.
		for (int i=0; i < numOfPromoters; i++){
			PromoterView prom_i = (PromoterView) promoterViews.get(i);
			if (prom_i.isWithinBounds(x, y)){
				newToolTip = prom_i.getTFBSInfoStr(x, y);
				setToolTipText(newToolTip);
				break;
			}
		}
	}
	
	
	public Dimension getPreferredSize() {
		// margins used at both sides.
		int prefWidth = zoom*(endPoint - startPoint) + 2*GENERAL_MARGIN;
		
		int prefHeight = vertZoom*promoterViews.size();
		return new Dimension(prefWidth, prefHeight);
	}
	
	
	private class NamesPanel extends JPanel{
		Vector names = new Vector();
		// max number of letters in a name string.
		private int maxNameLength = 10;
		
		public NamesPanel(){
			super();
		}
		
		public void reorder(int[] newOrder){
			// A permutation of a different length is ignored and the names stay as they are.
			if (newOrder.length != names.size()) {
				return;
			}
			Vector orderedVec = new Vector(newOrder.length);
			for (int i=0; i < newOrder.length; i++){
				orderedVec.add(names.get(newOrder[i]));
			}
			names = orderedVec;
		}
		
		public void addName(String inName){
			names.add(inName);
			maxNameLength = Math.max(inName.length(), maxNameLength);
		}

		// paint each name in it's respective vertical position.
		public void paint(Graphics g) {
			super.paint(g);
			int numOfProms = names.size();
			for (int i=0; i < numOfProms; i++){
				String name = (String)names.get(i);
				// The baseline is the row middle plus 3, the same offset PromoterView.draw uses,
				// so names line up with their rows. Example: vertZoom 10, row 2 gives 28.
				g.drawString(name, GENERAL_MARGIN,(int)((i+0.5)*vertZoom) + 3);
			}
		}
		
		public Dimension getPreferredSize() {
			int prefHeight = vertZoom*promoterViews.size();
			int maxNameLen = maxNameLength;
			if (maxNameLen > 32){
				maxNameLen = 32;
			}
			// About 7 pixels per character, capped at 32 characters, so the width is at most 32*7
			// + 20 = 244. The initial maxNameLength of 10 gives at least 90.
			int prefWidth = maxNameLen * 7 + GENERAL_MARGIN;
			return new Dimension(prefWidth, prefHeight);
		}
	}
	
	public void actionPerformed(ActionEvent actionEvent){
		// Only the color scale check boxes are registered with this listener, so the source is
		// cast directly.
		JCheckBox check = (JCheckBox)actionEvent.getSource();
		boolean state = check.isSelected();
		String label = cScalePanel.getCheckBoxLabel(check);
		int numOfProms = promoterViews.size();
		for (int i=0; i < numOfProms; i++){
			PromoterView panel_i = (PromoterView)promoterViews.get(i);
			panel_i.updateTFBSState(label, state);
		}
		update(getGraphics());
	}

	
	public void setFont(Font inFont){
		// set the font of all the labels displayed in this component.
		int numOfComps = getComponentCount();
		// Only JLabel children change. The panel's own font is not set; painting picks smallFont
		// or largeFont instead.
		for(int i=0; i<numOfComps; i++){
			Component comp_i = getComponent(i);
			if (comp_i instanceof JLabel) {
				((JLabel)comp_i).setFont(inFont);
			}
		}
		
	}
	
	public void mouseMoved(MouseEvent me){
		updateTooltipSettings(me);
	}
	
	public void mouseDragged(MouseEvent me){
	}
	
	private class PromoterView{
		static final int MIN_BS_HEIGHT = 16;
		Promoter promoter;
		// the rectangle this displayed in
		Rectangle curRect = null;
		// a vector of all the TFBS names that will be shown.
		private String[] dispTFBSsNames = null;
		
		// a vector of all the TF binding sites that will be displayed
		// considering the dispTFBSsNames vector it was created with
		// and the state of the check boxes.
		private Vector dispTFBSs;
		// range displayed for promoter (may be less than real range in
		// original sequence).
		int from; 
		int to;

		public PromoterView(Promoter inProm) throws Exception{
			// Starts with every site of the promoter. cScalePanel already exists here because the
			// outer constructor builds it before any row is added.
			promoter = inProm;
			from = promoter.getStartPos();
			to = promoter.getEndPos();
			updateDispTFBSsVec();
		}
		
		// only shows TF Binding sites from the given names
		public void setDispTFBSsNames(String[] inTFBSNames) throws Exception{
			dispTFBSsNames = inTFBSNames;
			updateDispTFBSsVec();
		}
		
		public void setRange(int inFrom, int inTo){
			// An inverted range is ignored and the previous range is kept.
			if (inFrom > inTo){ return; }
			from = inFrom;
			to = inTo;
		}
		
		public void updateTFBSState(String inTFBSName, boolean inState){
			int numOfBSs = dispTFBSs.size();
			for (int i=0; i < numOfBSs; i++){
				dispTFBS TFBS_i = (dispTFBS)dispTFBSs.get(i);
				if (TFBS_i.name.equals(inTFBSName)){
					TFBS_i.visible = inState;
				}
			}
		}
		
		
		// assumes x and y values of mouse position are within the bounds of this promoter panel.
		// return String describing TF bindin site info if mouse pointer is within the rectangle of a TFBS
		// else, returns the identifier of the gene (ID and symbol of the promoter).
		public String getTFBSInfoStr(int xPos, int yPos){
			// Every site under the pointer is listed, e.g. "<id> ( A , -40 , -31 ); ( B , -35 ,
			// -20 )".
			int numOfBSs = dispTFBSs.size();
			String res = "";
			for (int i=0; i < numOfBSs; i++){
				dispTFBS TFBS_i = (dispTFBS)dispTFBSs.get(i);
				if (TFBS_i.isWithinBounds(xPos, yPos)){
					String str_i = "( " + TFBS_i.name + " , " + TFBS_i.from + " , " + TFBS_i.to + " )" ;
					if(res.length() == 0){
						res = str_i;
					}
					else{
						res += "; " + str_i;
					}
				}
			}
			// With no site under the pointer, the gene id is shown, followed by " - symbol" when
			// the symbol is non-empty.
			if (res.length() == 0){
				String symbol = promoter.getSymbol();
				res = promoter.getGeneId();
				if (symbol != null && symbol.length() > 0){
					res += " - " + symbol;
				}
			}
			else{
				res = promoter.getGeneId() + " " + res; 
			}
			return res;
		}
		
		
		//Records which TFBSs are displayed (in Vector dispTFBSs), with visibility
		//taken from the color scale checks.
		//From and to values are set in reference to this promoter.
		public void updateDispTFBSsVec() throws Exception{
			// With dispTFBSsNames null every site is kept. Visibility is read from the current
			// checks, so a rebuild discards states set by updateTFBSState.
			dispTFBSs = new Vector();
			int totalNumOfTFBSs = promoter.getNumOfTFBSs();
			
			for (int i=0; i < totalNumOfTFBSs; i++){
    			// These locals shadow the fields from and to, so the displayed range of the row is
    			// not changed here; only the site coordinates are read.
    			int from = promoter.getTFBSStartPos(i);
    			int to = promoter.getTFBSEndPos(i);
    			String name = promoter.getTFBSName(i);
    			if (dispTFBSsNames != null){
    				// only add TFBSs from the dispTFBSNames list.
    				boolean show = false;
    				for (int j=0; j < dispTFBSsNames.length; j++){
    					if (name.equals(dispTFBSsNames[j])){
    						show = true;
    					}
    				}
    				if (!show) { continue; }
    			}
    			dispTFBS newDispTFBS = new dispTFBS(from, to, name);
    			dispTFBSs.add(newDispTFBS);
    			// update the visible property according to checks.
    			if (cScalePanel != null){
    				newDispTFBS.visible = cScalePanel.isSelected(name);
    			}
    		}	
		}
		
		
		public Promoter getPromoter(){
			return promoter;
		}

		public boolean isWithinBounds(int x, int y){
			// curRect is set when the promoter is drawn.
			if (curRect == null){ return false; }
			// Right and bottom edges are exclusive, so adjacent rows never both match.
			if (x >= curRect.x && x < curRect.x + curRect.width && 
					y >= curRect.y && y < curRect.y + curRect.height){
				return true;
			}
			return false;
		}
		
		
		public int getNumOfBSs(String inTFName){
			// Counts every displayed site with this name, including those hidden by an unchecked
			// box, so sorting does not depend on the checks.
			int res = 0;
			int numOfTFBSs = dispTFBSs.size();
			for (int i=0; i < numOfTFBSs; i++){
				if ( ((dispTFBS)dispTFBSs.get(i)).name.equals(inTFName)) { 
					res++;
				}
			}
			return res;
		}
		
		
		// @ param horizMag: how many pxls are there for each base pair.
		// @ param boundsPxls: a reference rectangle in which the promoter is displayed.
		// @ param tssPosPxls: horizontal pixel position of the TSS.
		// If horizMag is at least MIN_ZOOM_FOR_SEQ the promoter sequence is written,
		// otherwise the promoter region is drawn as a line.
		public void draw(Graphics g, double horizMag, Rectangle boundsPxls, int tssPosPxls){
			// Kept for isWithinBounds, so a row can be hit only after it has been drawn once.
			curRect = boundsPxls;
			int leftBoundPxls = boundsPxls.x;
			int topBoundPxls = boundsPxls.y;
			String writtenId = promoter.getGeneId();
			writtenId = "";
			int vertLinePos = topBoundPxls + (int)(boundsPxls.getHeight()/2);
			int seqStartPxls = tssPosPxls + (int)(from*horizMag);
			g.drawString(writtenId, leftBoundPxls, vertLinePos + 3);
			Sequence seq = promoter.getSeq();
	    	if (horizMag >= MIN_ZOOM_FOR_SEQ && seq != null){
	    		drawSeq(g, tssPosPxls + (int)(from*horizMag), vertLinePos + 3, seq, (int)horizMag);
	    	}
	    	else{
	    		g.drawLine(tssPosPxls + (int)(from*horizMag), vertLinePos, tssPosPxls + (int)(to*horizMag), vertLinePos);
	    		if (seq != null){
					Sequence.SubSeq cds = seq.getCds();
					if (cds != null){
						g.setColor(CDS_COLOR);
						int start = Math.max(cds.from, 0);
						int end = Math.min(cds.to, seq.length() - 1);
						if (start < end){
							int StartPxls = seqStartPxls + (int)(start*horizMag);
							int endPxls = seqStartPxls + (int)((end + 1)*horizMag);
							g.drawLine(StartPxls, vertLinePos, endPxls, vertLinePos);
						}
						g.setColor(Color.black);
					}
	    		}
	    	}
	    	if (seq != null){
	    		// Exon tick half height follows the row height but is capped at 15 pixels.
	    		// Example: vertZoom 50 gives 24, capped to 15.
	    		int markHalfHeight = (TFBSPanel.this.vertZoom - 2) / 2;
	    		if (markHalfHeight > 15) { markHalfHeight = 15; }
	    		int seqLength = seq.length();
	    		g.setColor(EXON_COLOR);
	    		ArrayList exons = seq.getExons();
	    		Iterator iter = exons.iterator();
	    		while (iter.hasNext()){
	    			Sequence.SubSeq exon = (Sequence.SubSeq)iter.next();
	    			// An exon opens with a bracket at its first base and closes at the pixel after
	    			// its last base, with 3 pixel serifs pointing inward.
	    			if (exon.from >= 0 && exon.from <= seqLength){
	    				int pxlPos = seqStartPxls + (int)(exon.from*horizMag);
		    			g.drawLine(pxlPos, vertLinePos + markHalfHeight, pxlPos, vertLinePos - markHalfHeight);
		    			g.drawLine(pxlPos, vertLinePos + markHalfHeight, pxlPos + 3, vertLinePos + markHalfHeight);
		    			g.drawLine(pxlPos, vertLinePos - markHalfHeight, pxlPos + 3, vertLinePos - markHalfHeight);
	    			}
	    			if (exon.to >= 0 && exon.to < seqLength){
	    				int pxlPos = seqStartPxls + (int)((exon.to + 1)*horizMag);
		    			g.drawLine(pxlPos, vertLinePos + markHalfHeight, pxlPos, vertLinePos - markHalfHeight);
		    			g.drawLine(pxlPos, vertLinePos + markHalfHeight, pxlPos - 3, vertLinePos + markHalfHeight);
		    			g.drawLine(pxlPos, vertLinePos - markHalfHeight, pxlPos - 3, vertLinePos - markHalfHeight);
	    			}
	    		}
	    		g.setColor(Color.black);
	    	}
	    	int numOfTFBSs = dispTFBSs.size();
	    	for (int i=0; i<numOfTFBSs; i++){
	    		dispTFBS tfbs_i = (dispTFBS) dispTFBSs.get(i);
	    		if (tfbs_i.isVisible()){
	    			g.setColor(getTFBSColor(tfbs_i.name));
	    			// draw TFBS rectangle
		    		int fromPxls = tssPosPxls + (int)(tfbs_i.from*horizMag);
					// to is inclusive, hence to + 1. Example: a site from -40 to -31 at zoom 2
					// spans 20 pixels.
					int toPxls = tssPosPxls + (int)((tfbs_i.to + 1)*horizMag);
		    		if (horizMag >= MIN_ZOOM_FOR_SEQ){
	    				// At sequence zoom the site is framed by two nested outlines so the
	    				// letters stay readable. Below that zoom a filled bar is drawn.
	    				g.drawRect(fromPxls - 2, vertLinePos - bsHalfHeight - 2, toPxls - fromPxls + 2, bsHalfHeight * 2 + 1);
		    			g.drawRect(fromPxls - 1, vertLinePos - bsHalfHeight - 1, toPxls - fromPxls, bsHalfHeight * 2 - 1);
	    			}
		    		else{
	    				g.fillRect(fromPxls, vertLinePos - bsHalfHeight, toPxls - fromPxls, bsHalfHeight*2);
	    			}
					// Stored for tooltip lookup. A site that is not visible keeps its old
					// rectangle, but dispTFBS.isWithinBounds ignores it.
					tfbs_i.dispRect = new Rectangle(fromPxls, vertLinePos - bsHalfHeight, toPxls - fromPxls, bsHalfHeight*2);
	    			g.setColor(Color.black);
				}
			}
		}
		
	}
	
	private void drawSeq(Graphics g, int leftBounds, int bottomBounds, Sequence seq, int pxlCharSpace){
		if (pxlCharSpace < MIN_ZOOM_FOR_SEQ){
			// sequence is too small, don't bother writing it.
			return;
		}
		if (seq == null){ return; }
		int seqLength = seq.length();
		Rectangle vizRect = g.getClipBounds();
		// without clip bounds the visible part is unknown, nothing is drawn.
		if (vizRect == null){
			return;
		}
		// Only the part of the sequence inside the clip is written. Example: clip x 100,
		// leftBounds 20, 10 pixels per base gives (100-20)/10 = 8, stepped back to 7 to cover a
		// partly visible base.
		int vizSeqStart = (vizRect.x - leftBounds ) / pxlCharSpace;
		if (vizSeqStart > 0 ) { vizSeqStart--; }
		if (vizSeqStart < 0) { vizSeqStart = 0; }
		
		int vizSeqLength = vizRect.width / pxlCharSpace;
		// adjust length - for rounding and small gaps between chars.
		if (vizSeqLength + vizSeqStart  < seqLength){
			vizSeqLength +=1; 
		}
		if (vizSeqLength + vizSeqStart  < seqLength){
			vizSeqLength +=1; 
		}
		if (vizSeqLength + vizSeqStart  < seqLength){
			vizSeqLength +=1; 
		}
		if (vizSeqLength + vizSeqStart  > seqLength){
			vizSeqLength = seqLength - vizSeqStart; 
		}
		
		// write the visible part of the sequence, coloring the CDS portion
		
		Sequence.SubSeq cds = seq.getCds();
		if (cds == null){
			for (int i=vizSeqStart; i < vizSeqStart + vizSeqLength; i++){
		    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
			}
			return;
		}
		// CDS bounds are inclusive. There are three cases: the CDS covers the first visible base,
		// it starts inside the window, or it lies outside and all bases are black.
		if (cds.from <= vizSeqStart && cds.to >= vizSeqStart){
			g.setColor(CDS_COLOR);
			int i = 0;
			for (i=vizSeqStart; i < vizSeqStart + vizSeqLength && i <= cds.to; i++){
		    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
			}
			g.setColor(Color.black);
			for (; i < vizSeqStart + vizSeqLength; i++){
		    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
			}
			return;
		}
		else if(cds.from > vizSeqStart && cds.from < vizSeqStart + vizSeqLength){
			int i = 0;
			for (i=vizSeqStart; i < vizSeqStart + vizSeqLength && i < cds.from; i++){
		    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
			}
			g.setColor(CDS_COLOR);
			for (; i < vizSeqStart + vizSeqLength && i <= cds.to; i++){
		    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
			}
			g.setColor(Color.black);
			for (; i < vizSeqStart + vizSeqLength; i++){
		    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
			}
			return;
		}
		for (int i=vizSeqStart; i < vizSeqStart + vizSeqLength; i++){
	    	g.drawChars(seq.getChars(), i, 1, leftBounds + i*pxlCharSpace, bottomBounds);
		}
	}
	
	
	// describes the binding sites displayed in this panel 
	private class dispTFBS { 
		int from;
		int to;
		String name;
		Rectangle dispRect;
		boolean visible = true;
		
		public dispTFBS(int inFrom, int inTo, String inName){
			from = inFrom;
			to = inTo;
			name = inName;
		}
		
		// true if the given mouse position is within the drawn rectangle of this
		// visible binding site.
		public boolean isWithinBounds(int xPos, int yPos){
			if (!visible || dispRect == null){ return false; }
			if (xPos >= dispRect.x && xPos < dispRect.x + dispRect.width && 
					yPos >= dispRect.y && yPos < dispRect.y + dispRect.height){
				return true;
			}
			return false;
		}
		
		public void setVisible(boolean inVis){visible = inVis;}
		
		public boolean isVisible(){ return visible; }
	}

	public void setColorTable(Hashtable hashtable) {
		// When a table is set before the key is built, createColorTable is skipped and this table
		// is used as is.
		colorTable = hashtable;
	}

}
