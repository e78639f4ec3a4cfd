package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.gui.graph.SimpleNamedNodePainter;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Paints an interactor node as its name (the symbol, or the identifier when there is no symbol)
 * in a box, with the colors, border and shape supplied by an interactor color handler. The
 * tooltip is the interactor's description, taken from the gene DB when the interactor has none.
 */
public class InteractorNameNodePainter extends SimpleNamedNodePainter {

    protected InteractorColorHandler _colorHandler;

    /** May be null; then only the interactors' own descriptions are used. */
    protected GeneDB _domain;

    public InteractorNameNodePainter(InteractorColorHandler colorHandler, GeneDB domain) {
        _colorHandler = colorHandler;
        _domain = domain;
    }

    protected Interactor getInteractor(Node n) {
        if (n.getUserData() instanceof Interactor)
            return (Interactor) n.getUserData();
        return null;
    }

    @Override
    protected String getNodeTitle(Node n) {
        Interactor inter = getInteractor(n);
        if (inter == null)
            return super.getNodeTitle(n);
        // Interactor.toString gives the symbol, or the identifier when the symbol is empty.
        return inter.toString();
    }

    @Override
    protected Color calcFgColor(Node n) {
        Interactor inter = getInteractor(n);
        return (inter == null) ? Color.BLACK : _colorHandler.getFgColor(inter);
    }

    @Override
    protected Color calcBgColor(Node n) {
        Interactor inter = getInteractor(n);
        return (inter == null) ? Color.WHITE : _colorHandler.getBgColor(inter);
    }

    @Override
    protected void clearFrame(Node n, Rectangle frame, int scale) {
        Interactor inter = getInteractor(n);
        if (inter != null && _colorHandler.isOval(inter))
            _myGraphics.fillOval(frame.x * scale, frame.y * scale, frame.width * scale, frame.height * scale);
        else
            super.clearFrame(n, frame, scale);
    }

    /**
     * Draws the border in the handler's border color; a wide border gets a second outline just
     * outside the first.
     */
    @Override
    protected void drawFrame(Node n, Rectangle frame, int scale) {
        Interactor inter = getInteractor(n);
        if (inter == null) {
            super.drawFrame(n, frame, scale);
            return;
        }
        _myGraphics.setColor(_colorHandler.getBorderColor(inter));
        boolean oval = _colorHandler.isOval(inter);
        int lines = _colorHandler.isBorderWide(inter) ? 2 : 1;
        for (int k = 0; k < lines; k++) {
            int x = (frame.x - k) * scale, y = (frame.y - k) * scale;
            int w = (frame.width + 2 * k) * scale, h = (frame.height + 2 * k) * scale;
            if (oval)
                _myGraphics.drawOval(x, y, w, h);
            else
                _myGraphics.drawRect(x, y, w, h);
        }
    }

    public String getToolTipText(Node n, Point pointViewLoc) {
        Interactor inter = getInteractor(n);
        if (inter == null)
            return "";
        String desc = inter.getDescription();
        if ((desc == null || desc.equals("")) && _domain != null) {
            GeneDBEntry entry = _domain.getEntry(inter.getIdentifier());
            if (entry != null)
                desc = entry.getDescription();
        }
        if (desc == null || desc.equals(""))
            return inter.getIdentifier();
        return inter.getIdentifier() + ": " + desc;
    }
}
