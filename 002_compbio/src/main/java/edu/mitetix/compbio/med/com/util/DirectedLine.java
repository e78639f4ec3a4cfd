/*
 * Builds a fixed outline shape for a line from (x1,y1) to (x2,y2), with an optional glyph at each
 * end. The constructor computes the line's angle once. It draws each glyph in a local frame whose
 * tip is the origin and whose body lies along the negative x axis, then rotates and moves it onto
 * its endpoint. Joining the two glyph paths draws the connecting segment, and every Shape query is
 * answered by that stored path.
 */
package edu.mitetix.compbio.med.com.util;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class DirectedLine
    implements Shape {

    public static final int NO_LINEEND = 0;
    public static final int ARROW_LINEEND = 1;
    public static final int CIRCLE_LINEEND = 2;
    public static final int T_SHAPE_LINEEND = 3;
    public static final int RECTANGLE_LINEEND = 4;
    public static final int DIAMOND_LINEEND = 5;
    
    private int _x1;
    private int _y1;
    private int _x2;
    private int _y2;
    /**
     * Multiplier for every glyph dimension; at scale 2 an arrowhead is 20 long and 20 wide.
     */
    private int _scale;

    private Shape _theShape;
    
    public DirectedLine(int x1, int y1, int x2, int y2) {
        // Arrowhead at the second point, nothing at the first, scale 1.
        this(x1,y1,x2,y2,NO_LINEEND,ARROW_LINEEND,1);
    }

    public DirectedLine(int x1, int y1, int x2, int y2, 
        int fromLineend, int toLineend, int scale) {

        _x1 = x1;
        _y1 = y1;
        _x2 = x2;
        _y2 = y2;
        _scale = scale;
        _theShape = createLine(fromLineend, toLineend);
    }

    private Shape createLine(int fromLineend, int toLineend) {

        Shape startShape = createLineendShape(fromLineend);
        Shape endShape = createLineendShape(toLineend);

        // Let's use the normal trigonometric rotate direction.
        // For the start shape, X1 and Y1 are used. For the end
        // shape, X2 and Y2 are used:
        int deltay = (_y2 - _y1);
        int deltax = (_x2 - _x1);
        double theta;
        // A vertical line is handled here to avoid dividing by zero; a zero-length line also lands
        // here and gets pi/2.
        if (deltax == 0) {
            theta = deltay < 0 ?
                (Math.PI*3/2) : (Math.PI/2);
        } else {
            theta = Math.atan((double)deltay/deltax);
            // atan only returns angles between -pi/2 and pi/2, so a leftward line needs pi added:
            // (0,0) to (-10,-10) gives atan(1) = pi/4, plus pi = 5pi/4.
            if (deltax < 0) {
                theta += Math.PI;
            }
        }
        
        AffineTransform atEnd = new AffineTransform();
        // Translating and then rotating about (x2,y2) puts the glyph tip on the endpoint, with its
        // body pointing back toward the start.
        atEnd.rotate(theta, _x2, _y2);
        atEnd.translate(_x2, _y2);
        endShape = atEnd.createTransformedShape(endShape);

        AffineTransform atStart = new AffineTransform();
        // The extra half turn points the start glyph's body toward the end point.
        atStart.rotate(theta + Math.PI, _x1, _y1);
        atStart.translate(_x1, _y1);
        startShape = atStart.createTransformedShape(startShape);

        GeneralPath gp = new GeneralPath();
        gp.append(startShape, false);
        // Connecting turns the end glyph's first moveTo into a lineTo, so the segment runs between
        // the two glyph bases rather than the tips.
        gp.append(endShape, true);
        return gp;
    }

    /**
     * Each glyph path begins and ends at its base on the negative x axis, where the segment
     * attaches; NO_LINEEND is a single point at the origin. Any unknown code throws from the
     * constructor.
     */
    private Shape createLineendShape(int lineend) {

        GeneralPath gp = new GeneralPath();

        switch (lineend) {
        case NO_LINEEND:
            gp.moveTo(0,0);
            break;

        case ARROW_LINEEND:
            gp.moveTo(-10*_scale,0);
            gp.lineTo(-10*_scale,-5*_scale);
            gp.lineTo(0,0);
            gp.lineTo(-10*_scale,5*_scale);
            gp.lineTo(-10*_scale,0);
            break;
        
        case CIRCLE_LINEEND:
            Shape temp = 
                new Ellipse2D.Float(-10*_scale,-5*_scale,10*_scale,10*_scale);
            gp.moveTo(-10*_scale,0);
            gp.append(temp, false);
            // Moves the current point back to the circle's base, so the segment starts there
            // rather than where the ellipse outline ends.
            gp.moveTo(-10*_scale,0);
            break;

        case T_SHAPE_LINEEND:
            gp.moveTo(-5*_scale,0);
            gp.lineTo(-5*_scale,- 5*_scale);
            gp.lineTo(-5*_scale,5*_scale);
            gp.lineTo(-5*_scale,0);
            break;

        case RECTANGLE_LINEEND:
            gp.moveTo(-10*_scale,0);
            gp.lineTo(-10*_scale,-5*_scale);
            gp.lineTo(0,-5*_scale);
            gp.lineTo(0,5*_scale);
            gp.lineTo(-10*_scale,5*_scale);
            gp.lineTo(-10*_scale,0);
            break;

        case DIAMOND_LINEEND:
            gp.moveTo(-14*_scale,0);
            gp.lineTo(-7*_scale,-5*_scale);
            gp.lineTo(0,0);
            gp.lineTo(-7*_scale,5*_scale);
            gp.lineTo(-14*_scale,0);
            break;
            
        default: throw new IllegalArgumentException("Invalid lineend value: " + lineend);

        } // switch

        return gp;
    }


    // Shape Interface implementation:
    public boolean contains (double x, double y, double w, double h) {
        // Forwarding to the built path makes hit tests and bounds include the glyphs as well as
        // the line.
        return _theShape.contains(x,y,w,h);
    }
    public boolean intersects (Rectangle2D r) {
        return _theShape.intersects(r);
    }
    public boolean contains (double x, double y) {
        return _theShape.contains(x,y);
    }
    public PathIterator getPathIterator (AffineTransform at) {
        return _theShape.getPathIterator(at);
    }
    public Rectangle2D getBounds2D () {
        return _theShape.getBounds2D();
    }
    public boolean contains (Rectangle2D r) {
        return _theShape.contains(r);
    }
    public boolean intersects (double x, double y, double w, double h) {
        return _theShape.intersects(x,y,w,h);
    }
    public boolean contains (Point2D p) {
        return _theShape.contains(p);
    }
    public PathIterator getPathIterator (AffineTransform at, double flatness) {
        return _theShape.getPathIterator(at,flatness);
    }
    public Rectangle getBounds() {
        return _theShape.getBounds();
    }

}
