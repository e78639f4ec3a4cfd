package edu.mitetix.compbio.med.layout;

/**
 * A 2-D force vector acting on a node during layout.
 */
public class Force {

    private double _x;
    private double _y;

    public Force(double x, double y) {
        _x = x;
        _y = y;
    }

    /**
     * Adds the other force to this one (vector sum).
     */
    public void addForce(Force other) {
        _x += other._x;
        _y += other._y;
    }

    /**
     * Scales this force by the factor.
     */
    public void multiplyBy(double factor) {
        _x *= factor;
        _y *= factor;
    }

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }
}
