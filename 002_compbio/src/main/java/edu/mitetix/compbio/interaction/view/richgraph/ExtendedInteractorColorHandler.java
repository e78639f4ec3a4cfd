package edu.mitetix.compbio.interaction.view.richgraph;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.interaction.view.graph.SimpleInteractorColorHandler;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Colors the nodes of a module by their properties: each highlighted property has a color, and
 * a node with a highlighted property gets its color as background. A node with several gets the
 * color of the property highlighted last. Other nodes keep the default colors.
 */
public class ExtendedInteractorColorHandler extends SimpleInteractorColorHandler {

	/**
	 * The property name meaning "no property": highlighting it clears all highlights.
	 */
	public static final String NO_PROPERTY = "-";

	private Module _is = null;

	/**
	 * Highlighted property -> its color, in the order highlighted.
	 */
	protected LinkedHashMap<String, Color> _propColors = new LinkedHashMap<String, Color>();

	/**
	 * @param is the module whose node properties are highlighted
	 * @param ipv the view of the module, which gets this handler as its color handler; may be
	 * null
	 */
	public ExtendedInteractorColorHandler(Module is, InteractionPerspectiveView ipv) {
		super();
		_is = is;
		if (ipv != null)
			ipv.setColorHandler(this);
	}

	/**
	 * Highlights the nodes having the property with the given color. Highlighting a property
	 * again changes its color; "-" (NO_PROPERTY) clears all highlights.
	 */
	public void setHighlightedProperty(String prop, Color color) {
		if (prop == null || prop.equals(NO_PROPERTY)) {
			_propColors.clear();
			return;
		}
		// Removed first, so the property moves to the end and wins over earlier ones.
		_propColors.remove(prop);
		_propColors.put(prop, color);
	}

	/**
	 * The highlighted properties and their colors. This is the handler's own map, not a copy.
	 */
	public Map<String, Color> getPropColors() {
		return _propColors;
	}

	@Override
	public Color getBgColor(Interactor n) {
		Color res = null;
		for (Map.Entry<String, Color> e : _propColors.entrySet()) {
			if (_is.hasProperty(e.getKey(), n))
				res = e.getValue();
		}
		if (res == null)
			res = super.getBgColor(n);
		return res;
	}
}
