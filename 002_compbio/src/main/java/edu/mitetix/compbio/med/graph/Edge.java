package edu.mitetix.compbio.med.graph;

import java.awt.Point;
import java.io.Serializable;

/**
 * An implementation of an edge for use in <code>Graph</code>s.
 * An edge's location is represented internally as a relative
 * rotation and scalar of the vector from the halfway point between
 * <i>first</i> and <i>second</i> to the edge's location, relative to
 * the vector from <i>first</i> to <i>second</i> (see
 * <code>getLocation</code>).
 *
 */
public class Edge extends GraphComponent implements Serializable {

	
	/**
	 * Fixed so serialized edges stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * An "absolutly neglectable" vector size, at or below
	 * which a location given to setLocation() is treated
	 * as the default location.
	 */
	private static final double NEGLECTABLE_VECTOR_SIZE = 7;
	
	/**
	 * The relative size of the vector setting this edge's location.
	 * A value of 1 means the size is equal to the length of
	 * this edge.
	 */
	private double _locationVectorRelativeSize;
	
	/**
	 * The relative angle (in radial form) of the vector setting
	 * this edge's location to the vector connecting the edge's
	 * first endpoint to it's second endpoint.
	 */
	private double _locationVectorRelativeAngle;

	
	/**
	 * Endpoints may be vertices or other edges; the location math reads their current locations on
	 * every call.
	 */
	private GraphComponent _first;
	private GraphComponent _second;
	
	private boolean _directed;

	/**
	 * Creates a new edge connecting graphComponent1 to graphComponent2.
	 * Note edge names should be unique in a particular graph.
	 *
	 * @param name the new edge's name
	 * @param graphComponent1 the component the edge originates from
	 * @param graphComponent2 the component the edge terminates from
	 * @param directed whether the edge is a directed one or not
	 * @param userData the edge's user data
	 */
	public Edge(String name, GraphComponent graphComponent1,
		GraphComponent graphComponent2, boolean directed,
		Object userData) {

		_name = name;
		_first = graphComponent1;
		_second = graphComponent2;
		_directed = directed;
		_userData = userData;
		// A zero relative size means the edge sits at the midpoint of its endpoints.
		resetLocation();
	}

	/**
	 * Creates a new edge connecting graphComponent1 to graphComponent2
	 * and initializes it's location to the given point.
	 * Note edge names should be unique in a particular graph.
	 *
	 * @param name the new edge's name
	 * @param graphComponent1 the component the edge originates from
	 * @param graphComponent2 the component the edge terminates from
	 * @param directed whether the edge is a directed one or not
	 * @param location the location to assign the edge
	 * @param userData the edge's user data
	 */
	Edge(String name, GraphComponent graphComponent1,
		GraphComponent graphComponent2, boolean directed,
		Point location, Object userData) {

		_name = name;
		_first = graphComponent1;
		_second = graphComponent2;
		_directed = directed;
		_userData = userData;
		// The endpoints must be assigned first, since setLocation measures from their current
		// midpoint.
		setLocation(location);
	}

	/**
	 * Fixes this edge's location to be the given location, relative to
	 * the halfway point between it's endpoints.
	 *
	 * @param location the location to fix this edge on
	 */
	@Override
	public void setLocation(Point location) {

		// Null falls back to the midpoint, as in the other constructor.
		if (location == null) 
			resetLocation();
		else {
			Point naturalCenter = getNaturalCenter();
			
			// x/yDist from center to received location
			int xDist = location.x - naturalCenter.x;
			// Points within 7 pixels of the midpoint snap back to it, so small drags don't leave a
			// tiny offset.
			int yDist = location.y - naturalCenter.y;
			
			// The distance between naturalCenter 
			// and the received location
			double vectorSize = Math.sqrt(xDist * xDist + yDist * yDist);
			
			// If the distance is insignificant, revert to default location.
			if (vectorSize <= NEGLECTABLE_VECTOR_SIZE)
				resetLocation();
			
			// Otherwise, set the location
			else {
				// Compute the new relative size and angle in relation to the center 
				_locationVectorRelativeSize= vectorSize/getNaturalLength();
				// atan only yields angles in (-PI/2, PI/2), so PI is added when xDist is negative
				// to cover the full circle. For example, xDist -3 and yDist 4 give atan(-4/3) =
				// -0.927, plus PI = 2.214. A zero xDist is handled apart to avoid dividing by
				// zero.
				double netAngle;
				if (xDist==0) 
					netAngle = yDist>0 ? (Math.PI/2):(3*Math.PI/2);
				else {
					netAngle = Math.atan((double)yDist/xDist);
					if (xDist<0)
						netAngle+=Math.PI;
				}
				double edgeAngle = getEdgeAngle();
				// The angle is stored relative to the edge direction, so rotating the endpoints
				// rotates the offset with them. For example, an edge from (-50,0) to (50,0) with
				// location (0,30) stores size 0.3 and angle PI/2. If the endpoints move to (0,-50)
				// and (0,50), the location becomes (-30,0).
				_locationVectorRelativeAngle = netAngle - edgeAngle;
			}
		}
	}

	/**
	 * Returns the location of the middle of this edge. The location
	 * is set to be relative to the location of the edge's endpoints,
	 * thus a moving of one of the edges endpoint to a new location
	 * will cause the edge to follow the endpoint, so that the edge
	 * maintains it's relative reference to both of the endpoints.
	 * In other words, the returned location value is relative to the
	 * gap between it's endpoints, with the edge's "natural", or line
	 * inter-connecting the endpoints, serving as the "basis vector".
	 * 
	 * @return the relative location on which to print the edge's user data,
	 * based on the location of it's endpoints.
	 */
	@Override
	public Point getLocation () {
		Point naturalCenter = getNaturalCenter();
		
		// Standard inner center location
		if (_locationVectorRelativeSize==0)
			return naturalCenter;
		
		// Otherwise, compute the actual center according to the edge angle and size
		double edgeAngle = getEdgeAngle();
		double netAngle = _locationVectorRelativeAngle+edgeAngle;
		// The offset scales with the current edge length and is truncated to whole pixels.
		int vectorSize = (int)(_locationVectorRelativeSize * getNaturalLength());

		return new Point((int)(naturalCenter.x+vectorSize*Math.cos(netAngle)),
			(int)(naturalCenter.y+vectorSize*Math.sin(netAngle)));
	}

	/**
	 * Returns the center of this edge according to it's "natural
	 * origins", i.e. the actual halfway point between the edge's
	 * first and second graph components.
	 * 
	 * @return the actual halfway point between the edge's endpoints
	 */
	private Point getNaturalCenter() {
		Point p1 = _first.getLocation();
		Point p2 = _second.getLocation();
		// Integer division truncates toward zero, so odd sums lose half a pixel.
		return new Point((p1.x+p2.x)/2,(p1.y+p2.y)/2);
	}
	
	/**
	 * Returns the length of this edge according to it's "natural"
	 * origins, for the actual vector connecting the edge's endpoints.
	 * 
	 * @return the length of the edge, as determined by the length
	 * of the vector connecting the edge's endpoints.
	 */
	private int getNaturalLength() {
		Point p1 = _first.getLocation();
		Point p2 = _second.getLocation();
		
		// x/yDist from first endpoint to second endpoint
		int xDist = p2.x - p1.x;
		int yDist = p2.y - p1.y;
		
		// Truncated to an int, so lengths below 1 read as 0.
		return (int)Math.sqrt(xDist * xDist + yDist * yDist);
	}
	
	/**
	 * Resets the edge's relative location
	 * to it's default value;
	 */
	private void resetLocation() {
		_locationVectorRelativeSize = 0;
		_locationVectorRelativeAngle = 0;
	}
	
	/**
	 * @return the angle (in radial form) of the vector between
	 * this edge's first and second endpoints.
	 */
	private double getEdgeAngle() {
		Point p1 = _first.getLocation();
		Point p2 = _second.getLocation();
		
		// x/yDist from first endpoint to second endpoint
		int xDist = p2.x - p1.x;
		int yDist = p2.y - p1.y;
		
		double angle;
		// Coincident endpoints (both distances zero) yield 3*PI/2.
		if (xDist==0) 
			angle = yDist>0 ? (Math.PI/2):(3*Math.PI/2);
		else {
			angle = Math.atan((double)yDist/xDist);
			if (xDist<0)
				angle+=Math.PI;
		}
		return angle;
	}
	
	/**
	 * Returns whether or not this edge is directed.
	 *
	 * @return <code>true</code> if this edge is directed,
	 * <code>false</code> otherwise
	 */
	public boolean isDirected() {
		return _directed;
	}

	/**
	 * Sets whether or not this edge is directed.
	 *
	 * @param directed <code>true</code> if this edge is directed,
	 * <code>false</code> otherwise
	 */
	public void setDirected(boolean directed) {
		_directed = directed;
	}

	/**
	 * Assigns the first endpoint of the edge to
	 * the received graph component.
	 * 
	 * @param graphComponent the new first endpoint
	 */
	public void setFirstGraphComponent(GraphComponent graphComponent) {
		_first = graphComponent;
		// A relative offset kept from the old endpoint would no longer fit, so the edge returns to
		// its midpoint.
		resetLocation();
	}
	
	/**
	 * Returns a reference to the first of this edge's two endpoints,
	 * which may be either a vertex or another edge.
	 *
	 * @return a reference to the first GraphComponent of this Edge
	 */
	public GraphComponent getFirstGraphComponent() {
		return _first;
	}

	/**
	 * Assigns the second endpoint of the edge to
	 * the received graph component.
	 * 
	 * @param graphComponent the new second endpoint
	 */
	public void setSecondGraphComponent(GraphComponent graphComponent) {
		_second = graphComponent;
		resetLocation();
	}

	/**
	 * Returns a reference to the second of this edge's two endpoints,
	 * which may be either a vertex or another edge.
	 *
	 * @return a reference to the second GraphComponent of this Edge
	 */
	public GraphComponent getSecondGraphComponent() {
		return _second;
	}
	
	/**
	 * If gc is an endpoint of this Edge then the other endpoint
	 * is returned, otherwise null is returned.
	 *
	 * @param gc one of the edge's endpoints
	 * @return the other gragh component the edge is connected to.
	 */
	public GraphComponent getOtherGraphComponent(GraphComponent gc) {
		// Matches by reference, not equals. When both endpoints are gc, the first test wins and gc
		// itself is returned.
		if (_first==gc) {
			return _second;
		}
		if (_second==gc) {
			return _first;
		}
		return null;
	}
	
	/**
	 * Returns the value returned by <code>getUserData().toString()</code>.
	 * @return the value returned by <code>getUserData().toString()</code>
	 */
	@Override
	public String toString() {
		return getUserData().toString();
	}
}
