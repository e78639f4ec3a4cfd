/*
 * Paints graph nodes in the colors an attribute color handler assigns to each node's Interactor,
 * taken from the node's user data. Looked-up colors are kept per node in the inherited _nodeColors
 * map. The painter registers itself as the handler's listener, so colorSettingsChanged empties
 * that cache and the inherited node-area cache, and the next paint fetches colors again.
 */
package edu.mitetix.compbio.interaction.view.painter;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.view.attrib.AttributeColorHandler;
import edu.mitetix.compbio.interaction.view.attrib.AttributeColorListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.view.painter.ColorNodePainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class AttributeNodePainter extends ColorNodePainter implements
		AttributeColorListener {
	AttributeColorHandler _handler = null;

	public AttributeNodePainter(AttributeColorHandler handler) {
		_handler = handler;
		_handler.addListener(this);
		setComponents();
	}

	private void setComponents() {
	}

	protected Color getBorderColor(Node n) {
		return Color.BLACK;
	}
	
	/**
	 * A cached color is returned directly; otherwise the handler is asked and its answer is
	 * stored.
	 */
	protected Color getColor(Node n) {
		Color color = (Color) _nodeColors.get(n);
		if (color != null)
			return color;
		color = _handler.getColor(((Interactor) n.getUserData()));
		_nodeColors.put(n, color);
		return color;
	}

	@Override
	public Dimension getMinimumNodeDimension(Node n) {
		// A null color from the handler gives no minimum size, so only colored nodes get
		// MINIMUM_DIMENSION.
		if (_handler.getColor(((Interactor) n.getUserData())) == null)
			return null;
		return MINIMUM_DIMENSION;
	}

	public String getToolTipText(Node n, Point pointViewLoc) {
		return "Tooltip";
	}

	public void setAttributeColorHandler(AttributeColorHandler handler) {
		_handler = handler;
		_handler.addListener(this);
	}

	public void colorSettingsChanged() {
		_nodeColors.clear();
		_actualNodeAreas.clear();
	}
}
