/*
 * Draws a gene-by-condition colour matrix for a regulatory model: each cell gets one colour,
 * folded conditions are blackened, and a black band marks cells whose condition is attributed to
 * the gene's variable. The model and the gene-to-variable map supply that attribution lookup, and
 * a subclass adds further layers per cell. drawMatrix iterates the visible gene and property range
 * and delegates each cell to drawGenePropValue.
 */
package edu.mitetix.compbio.metareg.expTable;

import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.Map;

public class MetaRegMatrixDataViewer extends MatrixDataViewer {
  protected int MAX_SELF_WIDTH = 600;
  protected int MAX_SELF_HEIGHT = 500;
  /**
   * Used in drawMatrix to find a condition by the column's name.
   */
  protected Model _model = null;
  /**
   * When null, drawMatrix paints no cells.
   */
  protected Map<GeneData, Variable> _geneData2Var = null;

  public MetaRegMatrixDataViewer(MDVInterface MDVI, MDVColorLookUpTable colTable, Container father, Model model,
      Map<GeneData, Variable> geneData2Var) {
    super(MDVI, colTable, father);
    _model = model;
    _geneData2Var = geneData2Var;
  }

  @Override
  public Dimension getPreferredSize() {
    return super.getPreferredSize();
  }

  /**
   * There is no hasNext check on the row iterator, so the matrix must have at least TO_GENE rows.
   */
  public void drawMatrix(Graphics g) {
    if (FROM_GENE > MDVI.sizeGenes())
      return;
    if (FROM_PROP > MDVI.sizeProperties())
      return;

    Iterator<MatVecData> geneIter = MDVI.getMatrixVectors().listIterator(FROM_GENE);

    int geneCoor = upperGap + FROM_GENE * cubeHeight;
    for (int gene = FROM_GENE; gene < TO_GENE; gene++) {
      MatVecData geneVec = geneIter.next();
      Iterator<Color> geneCondIter = geneVec.listIterator(FROM_PROP);
      Iterator<PropertyData> condIter = MDVI.getProperties().listIterator(FROM_PROP);
      // Each row restarts the column iterator and x position at FROM_PROP, so rows line up column
      // for column.
      int propCoor = sidedGap + FROM_PROP * cubeWidth;
      for (int prop = FROM_PROP; prop < TO_PROP; prop++) { //TODO what about drawing by row/column ?
        PropertyData propData = condIter.next();
        Color newColor = geneCondIter.next();

        if (propData.isPropFolded()) {
          newColor = Color.black;
        }

        // propCoor advances only inside this branch, so cells are laid out only when the map
        // exists.
        if (_geneData2Var != null) {
          Variable var = _geneData2Var.get(MDVI.getGenes().get(gene));
          Condition cond = _model.getConditionsManager().getCondition(propData.getName());

          boolean drawX = false;
          if (cond != null) {
            drawX = cond.isAttribed(var);
          }

          drawGenePropValue(g, geneCoor, propCoor, newColor, drawX);
          propCoor += cubeWidth;
        }

      }

      geneCoor += cubeHeight;
    }
  }

  /**
   * The band here is a quarter of the cell height, e.g. 2 pixels for an 11-pixel cell, and it is
   * drawn after the outline so it covers its top edge.
   */
  public void drawGenePropValue(Graphics g, int geneCoor,int propCoor,Color newColor, boolean drawX) { 
    g.setColor(newColor);
    g.fillRect(propCoor, geneCoor, cubeWidth, cubeHeight);

    g.setColor(Color.BLACK);
    if ((cubeWidth > 5) && (cubeHeight > 5)) {
      g.drawRect(propCoor,geneCoor, cubeWidth, cubeHeight); 
    }
    
    // Draw 'x' if requested
    if (drawX) { 
      g.setColor(Color.BLACK);
      g.fillRect(propCoor, geneCoor, cubeWidth, cubeHeight / 4);
    }         
      
  }
  
}
