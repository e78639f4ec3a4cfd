/*
 * Holds a graph node's name, user data, center location, bounding area, lock flag, integer color
 * and attribute map. The center and the area are kept in separate fields. setLocation changes only
 * the center. moveTo shifts the area so that its center lands on the new point, then stores that
 * point, and moveToXY and moveToX both go through moveTo.
 */
package edu.mitetix.compbio.med.graph;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Node  extends GraphComponent implements Serializable {

	private static final long serialVersionUID = 1L;
	private Point _location;		// the center of the node
	private boolean _locationLock = false;
	protected Rectangle _nodeArea;	// the rectangle that contains (bounds) the node
	protected Map _attributes = new HashMap();
	private int _color = 0;
	
	
	public Node(String s, Point p, Object ud) {
		_name = s;
		_location = p;
		_userData = ud;
	}
	
	/**
	 * The location and area objects are shared with n, since their getters return the fields
	 * themselves; attributes, lock and color keep their defaults.
	 */
	public Node(Node n) {
		_name = n.getName();
		_location = n.getLocation();
		_userData = n.getUserData();
		_nodeArea = n.getNodeArea();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{  
		in.defaultReadObject();
	}
	
	public void setLocation(Point newLocation) {
		_location = newLocation;
	}
	
	public Point getLocation() {
		return _location;
	}
	
	public void setLocationLock(boolean b) {
		_locationLock = b;
	}
	
	public boolean getLocationLock() {
		return _locationLock;
	}
	
	/**
	 * Uses the user data's text, not the name.
	 */
	public String toString() {
		return getUserData().toString();
	}
	
	public void setColor(int i) {
		_color = i;
	}
	
	public int getColor() {
		return _color;
	}
	
	public Rectangle getNodeArea() {
		return _nodeArea;
	}
	
	public void setNodeArea(Rectangle nodeArea) {
		_nodeArea = nodeArea;
	}
	
	/**
	 * Requires a non-null node area. The offset is truncated to int: area (0,0,10,10) has center
	 * (5,5), so moving to (12,7) translates it by (7,2).
	 */
	public void moveTo(Point newLocation) {
		this._nodeArea.translate((int)(newLocation.getX() -_nodeArea.getCenterX()), (int)(newLocation.getY() - _nodeArea.getCenterY()));
		this._location = newLocation;
		
	}
	
	public void moveToXY(double x, double y){
		Point move = new Point();
		move.setLocation( x,  y);
		moveTo(move);
	}
	
	/**
	 * Keeps the current y, so the location must already be set.
	 */
	public void moveToX(double x){
		moveToXY( x,  this._location.getY());
		
		
	}

	public Map getAttributes() {
		return _attributes;
	}

	public void setAttributes(Map attributes) {
		_attributes = attributes;
	}
}
