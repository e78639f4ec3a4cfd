package edu.mitetix.compbio.interaction.view.richgraph;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.view.graph.SimpleInteractionColorHandler;

import java.awt.Color;

public class ExtendedInteractionColorHandler extends
		SimpleInteractionColorHandler {
	private Module _is = null;
	protected final static Color LIGHT_GRAY_COLOR = new Color(200, 200, 200);

	protected boolean _pairWeightColoring = false;
	protected SimilarityMatrix<String> _pairWeights = null;
	protected Color _geneticColor = new Color(220, 30, 30);
	protected Color _microRNAColor = new Color(200, 50, 50);

	public ExtendedInteractionColorHandler(Module is) {
		super();
		_is = is;
	}

	public void setPairWeights(SimilarityMatrix<String> weights) {
		_pairWeights = weights;
	}

	public void setPairWeightColoring(boolean flag) {
		_pairWeightColoring = flag;
	}

	/**
	 * Weight-sign coloring takes effect only when this is true. The canvas menu also uses it to
	 * enable its "Weight sign" item.
	 */
	public boolean hasWeights() {
		if (_pairWeights != null)
			return true;
		return false;
	}

	/**
	 * Order of precedence: the weight sign, then a Color stored as user data, then red for an
	 * active interaction source, then _geneticColor for genetic lethal, sick or miRNA target
	 * edges, and finally EDGE_LINE_COLOR.
	 */
	public Color getColor(Interaction e) {
		// If weight coloring is set, we ignore the value in the user data and
		// return either a red or a blue according to the sign of the weight
		// corresponding to the connected proteins; a zero weight falls through
		// to the regular coloring
		if (_pairWeightColoring && _pairWeights != null) {
			float weight = _pairWeights.getSimilarity(e.getSource()
					.getIdentifier(), e.getTarget().getIdentifier());
			if (weight > 0)
				return Color.BLUE;
			if (weight < 0)
				return Color.RED;
		}

		if (e.getUserData() instanceof Color)
			return (Color) e.getUserData();

		// Edges from any source active in the module turn red. The canvas menu's "Clear
		// highlighting" empties that set.
		if (e.hasSource(_is.getActiveInteractionSources()))
			return Color.RED;

		if (isDashed(e))
			return _geneticColor;
		if (isMicroRNA(e))
			return _geneticColor;

		return EDGE_LINE_COLOR;
	}

	/**
	 * Edges are dashed only for the genetic lethal and genetic sick types. getColor gives those
	 * edges _geneticColor.
	 */
	public boolean isDashed(Interaction n) {
		if (n.hasType(InteractionType.GENETIC_LETHAL)
				|| n.hasType(InteractionType.GENETIC_SICK))
			return true;
		return false;
	}

	public boolean isMicroRNA(Interaction n) {
		if (n.hasType(InteractionType.MIRNA_TARGET))
			return true;
		return false;
	}

	public boolean isVisible(Interaction n) {
		return _is.isVisible(n);
	}
}
