/*
 * Paints a gene-by-condition grid whose cells carry three layers: the discrepancy colour fills the
 * whole cell, and small inner squares show the data colour (left) and prediction colour (right). A
 * black band marks cells whose condition is attributed to the gene's variable in the model.
 * drawMatrix walks the discrepancy, data and prediction matrices in step over the visible range
 * and hands each cell to drawGenePropValue. The three setters switch layers on or off and take
 * effect on the next paint. updateToolTip maps the mouse to a cell or header and reports the data,
 * prediction and discrepancy values.
 */
package edu.mitetix.compbio.metareg.expTable;

import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used for viewing the discrepancy between real data and predicted data in each condition-variable 
 */
public class DiscrepancyMatrixViewer extends MetaRegMatrixDataViewer {
	/**
	 * Default cell size in pixels; dividing by 11 gives zoom factors of about 1.82 for width and
	 * 1.0 for height.
	 */
	protected final int STD_CUBE_HEIGHT = 11;
	protected final int STD_CUBE_WIDTH = 20;
	protected boolean _drawData = true;
	protected boolean _drawPredicted = true;	
	protected boolean _drawDis = true;
	
	public DiscrepancyMatrixViewer(DiscrepancyMDVInterface MDVI, 
								    MDVColorLookUpTable colTable, 
								    Container father,
								    Model model,
								    Map<GeneData, Variable> geneData2Var) {
		super(MDVI, colTable, father, model, geneData2Var);
		widthZoomFactor = (float)STD_CUBE_WIDTH / 11.0F;
		heightZoomFactor = (float)STD_CUBE_HEIGHT / 11.0F;
	}
	
	@Override
	public void drawMatrix(Graphics g) { 
		DiscrepancyMDVInterface mdbi = (DiscrepancyMDVInterface)MDVI;
		// A start index equal to the count still passes, and listIterator at the list size just
		// yields an empty walk.
		if (FROM_GENE > MDVI.sizeGenes()) return;
		if (FROM_PROP > MDVI.sizeProperties()) return;
		
		// The data and prediction iterators only advance together with the discrepancy iterator,
		// so they must hold at least as many rows.
		Iterator<MatVecData> disIter = MDVI.getMatrixVectors().listIterator(FROM_GENE);
		Iterator<MatVecData> dataIter = mdbi.getDataMat().listIterator(FROM_GENE);
		Iterator<MatVecData> predIter = mdbi.getPredictionMat().listIterator(FROM_GENE);
		int geneCoor = upperGap+ FROM_GENE * cubeHeight;
		for (int gene = FROM_GENE; gene < TO_GENE; gene++) {
			// If the discrepancy matrix has no more rows, an error is logged and geneCoor is left
			// unchanged for the rest of the range.
			if (disIter.hasNext()) {
				MatVecData disVec = disIter.next();
				MatVecData dataVec = dataIter.next();
				MatVecData predVec = predIter.next();
				
				Iterator<Color> disCondIter = disVec.listIterator(FROM_PROP);
				Iterator<Color> dataCondIter = dataVec.listIterator(FROM_PROP);
				Iterator<Color> predCondIter = predVec.listIterator(FROM_PROP);
				Iterator<PropertyData> condIter = MDVI.getProperties().listIterator(FROM_PROP);
				int propCoor = sidedGap + FROM_PROP * cubeWidth;
				for (int prop = FROM_PROP; prop < TO_PROP; prop++) {
					PropertyData propData = condIter.next();
					Color disColor = disCondIter.next();
					Color dataColor = dataCondIter.next();
					Color predColor = predCondIter.next();
					
					// Folded conditions blacken every layer, so they show as solid black
					// regardless of values.
					if (propData.isPropFolded()) {
						disColor = Color.black;
						dataColor = Color.black;
						predColor = Color.black;
					}
					
					// Cells are painted and propCoor advanced only when a gene-to-variable map was
					// supplied.
					if (_geneData2Var != null) {
						Variable var = _geneData2Var.get(MDVI.getGenes().get(gene));
						// The condition is found by the property's name; without a match drawX
						// stays false and no band is drawn.
						Condition cond = _model.getConditionsManager().getCondition(propData.getName());
						
						boolean drawX = false;
						if (cond != null) {
							drawX = cond.isAttribed(var);
						}
						
						drawGenePropValue(g, geneCoor, propCoor, disColor, dataColor, predColor, drawX);
						propCoor += cubeWidth;
					}
				}
				geneCoor += cubeHeight;
			} else System.err.println("Can't find...");
		}
	}
	
	
	/**
	 * Geometry for a 20x11 cell: the data square sits at (+4, +3), the prediction square at (+12,
	 * +3), each 4x3 pixels. The band covers the top 3 rows, drawn last over the discrepancy fill.
	 */
	public void drawGenePropValue(Graphics g, int geneCoor,int propCoor, Color disColor, Color dataColor, 
																		Color predColor, boolean drawX) { 
		if (_drawDis) {
			g.setColor(disColor);
			g.fillRect(propCoor, geneCoor, cubeWidth, cubeHeight);
		}

		g.setColor(Color.black);
		// The outline is skipped for tiny cells, where it would hide the fill.
		if ((cubeWidth > 5) && (cubeHeight > 5)) 
			g.drawRect(propCoor,geneCoor, cubeWidth, cubeHeight); 

		// Draw Data value
		if (_drawData) {
			g.setColor(dataColor);
			g.fillRect(propCoor+cubeWidth/5, geneCoor+cubeHeight/3, cubeWidth/5, cubeHeight/3);		
		}

		// Draw Prediction value
		if (_drawPredicted) {
			g.setColor(predColor);
			g.fillRect(propCoor+3*cubeWidth/5, geneCoor+cubeHeight/3, cubeWidth/5, cubeHeight/3);
		}

		// Draw 'x' if requested
		if (drawX) { 
			g.setColor(Color.BLACK);
			g.fillRect(propCoor, geneCoor, cubeWidth, cubeHeight/3);
		}							
	}

	@Override
	public void reset() {
		// Restores the default 20x11 zoom, then resizes to the preferred size and repaints.
		widthZoomFactor = (float)STD_CUBE_WIDTH / 11.0F; 
		heightZoomFactor = (float)STD_CUBE_HEIGHT / 11.0F; 
		setSize(getPreferredSize()); 
		setVisible(true);
		repaint();
	}
	
	protected void updateToolTip(MouseEvent me) {
		// This Function Determines the Updated Score while in Heat-Map view mode
		// or determines the surrounding commongene or condition
		String toolTipText = "";
		this.setToolTipText("");
		this.setCursor(defaultCursor);
		
		// Fractional cell index relative to the matrix's top-left corner.
		float DposY = (float)(me.getY()-upperGap)/(float)cubeHeight;
		float DposX = (float)(me.getX()-sidedGap)/(float)cubeWidth;
		
		// Casting truncates toward zero, so -0.5 would become cell 0; shifting by -1 gives -1.5,
		// which truncates to -1 and keeps positions left of or above the grid negative.
		if (DposY < 0) DposY += -1;
		if (DposX < 0) DposX += -1;
		
		
		int posY = (int)DposY;
		int posX = (int)DposX;
		
		
		// Positions past the last row or column get no tooltip.
		if ((posY >= MDVI.sizeGenes()) || (posX >= MDVI.sizeProperties())) return;	
		
		DiscrepancyMDVInterface dMDVI = (DiscrepancyMDVInterface)MDVI;
		// The tooltip is a value in the matrix
		if ((posY >= 0) && (posX >= 0)) {
			if (viewMode.equals(ViewMode.PATTERN))
				toolTipText = MDVI.getPropertyAnnotation(posX);
			else if (viewMode.equals(ViewMode.HEATMAP)) {	
				toolTipText = "(";
				if (me.isShiftDown()) 
					toolTipText += MDVI.getGeneAnnotation(posY) + " , " 
									+ MDVI.getPropertyAnnotation(posX)  ;				 					
				else 
					toolTipText += MDVI.getGenes().get(posY).getName() 
									+ " , "	+ MDVI.getProperties().get(posX).getName();
				
					toolTipText += ") = Data:" + dMDVI.getDataValue(posY, posX);
					toolTipText += ";Pred:" + dMDVI.getPredValue(posY, posX);
					toolTipText += ";Dis:" + dMDVI.getValue(posY, posX);
			}
			setToolTipText(makeToolTipLine(toolTipText));
			return;
		}
		
		// The tooltip is a gene or property fixed annotation 
		if ((cubeHeight >= 11) && (isInGeneLimits(me.getX(), posY))) {
			this.setCursor(handCursor);
			toolTipText = MDVI.getGeneAnnotation(posY);
			toolTipText = makeToolTipLine(toolTipText);
			setToolTipText(toolTipText);					
			return;
		}
		
		// Column header area above the grid, handled only when columns are at least 11 pixels
		// wide.
		if ((cubeWidth >= 11) && (isInPropertyLimits(me.getY(), posX))) {
			this.setCursor(handCursor);
			toolTipText = MDVI.getPropertyAnnotation(posX);
			toolTipText = makeToolTipLine(toolTipText);
			setToolTipText(toolTipText);
			return;
		}
		
		// The tooltip is a series annotation 
		if (posX >= 0) {
			SeriesData ser = MDVI.getPropertySeries(posX);
			int seriesNo = ser.getOrderInd();
			
			if (isInSeriesLimits(me.getY(),seriesNo)) {
				this.setCursor(handCursor);
				toolTipText =  makeToolTipLine(ser.getAnnotation());
				setToolTipText(toolTipText);						
			}
		}
		return;
	}
	
	public void setDrawData(boolean draw) { 
		_drawData = draw;
	} 
	
	public void setDrawPredicted(boolean draw) { 
		_drawPredicted = draw;
	}	
	
	public void setDrawDiscrepancy(boolean draw) { 
		_drawDis = draw;
	}
	
	/**
	 * Places the colour legend either to the right of the grid (one cell past the last column plus
	 * 15 pixels, and further right when row annotations are drawn) or below it. It draws two
	 * scales side by side, the second shifted by 20*6 = 120 pixels.
	 */
	public void drawColorIndexes(Graphics g) { //Draw the color Look up Table
		int noOfColors=5;
		int clutSize=20;
		int posY;
		int posX;
		
		if (colorScaleLoc == ColorScaleLocation.EAST) {
			posY = upperGap +15;
			posX = ((1+MDVI.sizeProperties())*cubeWidth)+sidedGap+15;	
			if (drawRowAnnotsFlag) posX += annotEx*6;
		}
		else {
			posX = sidedGap +5;
			posY = ((1+MDVI.sizeGenes())*cubeHeight)+upperGap +15;
		}
		
		drawColorIndex(g,posX,posY,colTable.getColorByType(1));
		posX += (clutSize*(noOfColors+1));
		drawColorIndex(g,posX,posY,colTable.getColorByType(6));
	}
	

}
