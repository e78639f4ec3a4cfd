package edu.mitetix.compbio.gui.display.expTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Collection;

/**
 * A matrix data viewer that outlines biclusters on the heat map. Each bicluster is a box
 * {minGene, maxGene, minProp, maxProp} of inclusive row and column positions in the displayed
 * order.
 */
public class BiClusterHighlightingMatrixDataViewer extends MatrixDataViewer
{
    protected Collection<int[]> bics;
    protected Color bicColor = Color.BLACK;
    protected BasicStroke bicStroke = new BasicStroke(2f);

    /**
     * @param bics the biclusters to outline, or null for none
     */
    public BiClusterHighlightingMatrixDataViewer(MDVInterface MDVI, MDVColorLookUpTable colTable, Container father, Collection<int[]> bics)
    {
        super(MDVI, colTable, father);
        this.bics = bics;
    }

    /**
     * Draws the cells, then the bicluster outlines over them.
     */
    @Override
    public void drawMatrix(Graphics g)
    {
        super.drawMatrix(g);
        if (bics == null)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(bicStroke);
        g2.setColor(bicColor);
        for (int[] bic : bics)
        {
            int x = sidedGap + bic[2] * cubeWidth;
            int y = upperGap + bic[0] * cubeHeight;
            int width = (bic[3] - bic[2] + 1) * cubeWidth;
            int height = (bic[1] - bic[0] + 1) * cubeHeight;
            g2.drawRect(x, y, width, height);
        }
        g2.setStroke(oldStroke);
    }
}
