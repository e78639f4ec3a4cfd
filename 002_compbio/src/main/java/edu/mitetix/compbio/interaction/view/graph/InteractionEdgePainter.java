/*
 * Draws interaction edges as two-part bent lines whose color, visibility and dashing all come from
 * the supplied InteractionColorHandler. paintEdge skips invisible interactions, picks a dashed or
 * solid stroke, delegates the drawing to the parent, and then restores the solid stroke.
 * createLineShapes and the color hooks override parent methods to add end markers for directed
 * interactions and handler-driven colors. Tooltips are built as HTML from the interaction's name,
 * its user data, or its list of sources.
 */
package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.gui.graph.SimpleBendedEdgePainter;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.med.com.util.DirectedLine;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;

/**
* An Edge painter used to draw interaction edges.
 * Basically a line with a stroke whose color has to be supplied externally, with
 * additional support for directed edges (with arrow).
*/
public class InteractionEdgePainter extends SimpleBendedEdgePainter {

	/**
	 * Every paint and color call dereferences this handler, so it must not be null.
	 */
	private InteractionColorHandler _colorHandler = null;
		
    protected static final int EDGE_CENTER_RADIUS = 1;
    
        /** The width of the edge line. */
    protected float _strokeWidth = 1.8f;
    
    /** The 'normal' stroke */
    private BasicStroke _normalStroke;
    
    /** The dashed used for drawing certain types of interactions. */
    protected BasicStroke _dashedStroke;

	public InteractionEdgePainter(InteractionColorHandler colorHandler)
	{
        _normalStroke = new BasicStroke(_strokeWidth);
        // Dashes and gaps are each three times the stroke width, so 5.4 units at the default width
        // of 1.8. The 10.0 value is the miter limit.
        _dashedStroke = new BasicStroke(_strokeWidth, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, 10.0f, new float[]{3.0f * _strokeWidth, 3.0f * _strokeWidth}, 0.0f);
        
		_colorHandler = colorHandler;
	}

        /**
         * Override the method from the parent - to support dashed interactions.
         */
    @Override
    public void paintEdge(Edge e, Point connectionNode1, Point connectionNode2, int scale) {
		// Edge user data must be an Interaction, otherwise this cast throws ClassCastException.
		Interaction inter = (Interaction) e.getUserData();
		if (!_colorHandler.isVisible(inter))
			return;
                if (_colorHandler.isDashed(inter)) 
                    _myGraphics.setStroke(_dashedStroke);
                else 
                    _myGraphics.setStroke(_normalStroke);
    
                    // The stroke chosen above is in effect on _myGraphics during this call.
                    super.paintEdge(e, connectionNode1, connectionNode2, scale);
 
 
 // Return graphics back to default stroke
                _myGraphics.setStroke(_normalStroke);
	}

	@Override
	public void setGraph(Graph gm)
	{
		// Only the model reference is stored. The parent's setGraph is not called.
		_graphModel = gm;
	}

	@Override
	public String getToolTipText(Edge e, Point pointViewLoc) 	
	{
                // Priority is a non-empty name, then non-empty user data text, then an HTML list
                // of sources. Edges without an Interaction get an empty tooltip.
                if (e.getUserData() instanceof Interaction) {
                    Interaction i = (Interaction)e.getUserData();
                    if (i.getName() != null && !i.getName().equals(""))
                        return i.getName();
                    if (i.getUserData() != null && !i.getUserData().toString().equals(""))
                        return i.getUserData().toString();

                    String tooltip = "<HTML>";
                    boolean first = true;
                    // The first flag keeps a horizontal rule from appearing before the first
                    // source. Each entry is followed by its non-empty source reference in green.
                    for (int k=0; k<i.sizeSources(); k++) {
                        InteractionSource source = i.getSource(k);
                        if (!first)
                            tooltip += "<HR>";
                        else
                            first = false;
                        tooltip += buildToolTip(source);

                        String sourceRef = i.getSourceRef(k);
                        if (sourceRef != null && !sourceRef.equals(""))
                            tooltip += " <FONT COLOR=GREEN>" + sourceRef +"</FONT>";
                    }
                    // Confidence is appended only when it is not NaN.
                    if(!Float.isNaN(i.getConfidence()))
                        tooltip += " Confidence:"+i.getConfidence();

                    return tooltip;
                } else {
                    return "";
                }
	}

        /**
         * Joins the method (blue), reference and source name (red) with "; ", skipping null or
         * empty parts. For example, a method and a source with no reference give "method; source".
         */
        public String buildToolTip(InteractionSource source) {
            StringBuffer outStr = new StringBuffer();
                String _method = source.getMethod();
                if (_method != null && !_method.equals("")) {
                    outStr.append("<FONT COLOR=BLUE>" + splitHTMLLine(_method) + "</FONT>");
                }
                String _reference = source.getReference();
            if (_reference != null && !_reference.equals("")) {
                if (outStr.length() > 0)
                    outStr.append("; ");
                outStr.append(splitHTMLLine(_reference));
            }
            String _source = source.getSource();
            if (_source != null && !_source.equals("")) {
                if (outStr.length() > 0)
                    outStr.append("; ");
                outStr.append("<FONT COLOR=RED>" + splitHTMLLine(_source) + "</FONT>");
            }
            return outStr.toString();
        }

    /**
     * Breaks text into 80-character chunks joined by <BR>. A 170-character string becomes 80,
     * <BR>, 80, <BR>, 10, while a string of exactly 80 characters stays whole.
     */
    public String splitHTMLLine(String line) {
        int len = 80;

        String seg2 = line;
        String seg1 = "";
        while (seg2.length() > len) {
            seg1 += (seg2.substring(0, len) + "<BR>");
            seg2 = seg2.substring(len);
        }

        return seg1 + seg2;



    }
        


	@Override
    protected void createLineShapes(Edge e, Point loc1, Point center, Point loc2, int scale)
{
            // End codes go to DirectedLine. They stay 0 for undirected edges, and only the second
            // half, which ends at loc2, gets a nonzero code.
            int firstEnd = 0;
            int secondEnd = 0;

            if (e.getUserData() instanceof Interaction) {
                Interaction i = (Interaction)e.getUserData();
                // A directed edge gets code 3 if any source is a PROTEIN_DNA interaction with
                // comment "negative" or a MIRNA_TARGET interaction, otherwise code 1.
                if (i.isDirected()) {
                    boolean isRepression = false;
                    for (InteractionSource source: i.getSources()) {
                        // getComment is called only for PROTEIN_DNA sources because the &&
                        // short-circuits.
                        if (source.getType().equals(InteractionType.PROTEIN_DNA) &&
                                source.getComment().equalsIgnoreCase("negative")) {
                            isRepression = true;
                            break;

                        } else if (source.getType().equals(InteractionType.MIRNA_TARGET)) {
                            isRepression = true;
                            break;

                        }
                    }
                    if (isRepression) {
                        secondEnd = 3;
                    } else {
                        secondEnd = 1;
                    }
                }
            }
            
                
      // Model coordinates are multiplied by scale before building the two halves.
      _firstLineHalf = new DirectedLine(loc1.x*scale, loc1.y*scale, center.x*scale, center.y*scale, firstEnd, 0, scale);
      _secondLineHalf = new DirectedLine(center.x*scale, center.y*scale, loc2.x*scale, loc2.y*scale, 0, secondEnd, scale);
}
	@Override
    protected Color calcLineColor(Edge e)
    {
        // The line and its center point take the same handler color.
        return _colorHandler.getColor((Interaction)e.getUserData());
    }

    @Override
	protected Color calcCenterColor(Edge e) {
		return _colorHandler.getColor((Interaction) e.getUserData());
	}

	
    @Override
    protected int getEdgeCenterRadius() {
    	return EDGE_CENTER_RADIUS;
    }
	
}
