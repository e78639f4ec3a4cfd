/*
 * Represents a collection of nodes as one Node: its name gains one ';' per member, the members are
 * laid out on a circle around a given center, and its width follows that circle's diameter.
 */
package edu.mitetix.compbio.layout;

import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class SymbolicNode extends Node {
	
	private Collection _nodes = null;
	private CircularLayout _circLayout = new CircularLayout(8);

	public SymbolicNode (Collection nodes, Point p) {
		super("symb over: ",p, null);
		for (Iterator i=nodes.iterator();i.hasNext();) {
			Node n = (Node)i.next();
			super.setName(super.getName()+";");
		}
		_nodes = nodes;
	}
	
	public Map getLayout(Point center) {
		return _circLayout.doLayout(_nodes,center);
	}

	public Collection getNodes() {
		return _nodes;
	}	
	
	public Point calculateCenter() {
		if (_nodes.isEmpty()) {
			return new Point(0,0);
		}
		int sumX=0, sumY=0;
		for (Iterator i=_nodes.iterator();i.hasNext();) {
			Node n = (Node)i.next();
			Point p = n.getLocation();
			sumX+=p.x;
			sumY+=p.y;
		}
		// Integer division truncates, so member x values 1 and 2 give a center x of 1.
		return new Point(sumX/_nodes.size(),sumY/_nodes.size());
	}
	
	public int getWidth() {
		return (_circLayout.getRadius(_nodes.size())*2)+40;
	}
}
