package edu.mitetix.compbio.gui.display.expTable;

import java.awt.Color;

/**
 * A color map of discrete levels, each with its own color and label. A value gets the color of
 * the highest level it reaches; values below the first level get the first color.
 *
 *
 */
public class DiscreteLevelsColorRange extends ColorRange {

	/* the levels, in ascending order */
	protected float[] levels;

	/* the color of each level */
	protected Color[] colors;

	/* the label of each level */
	protected String[] labels;

	/**
	 * The constructor
	 *
	 * @param typeName
	 *            the name of the color map
	 * @param colType
	 *            the number of the color map
	 * @param levels
	 *            the levels, in ascending order
	 * @param colors
	 *            the color of each level
	 * @param labels
	 *            the label of each level
	 */
	public DiscreteLevelsColorRange(String typeName, int colType, float[] levels, Color[] colors, String[] labels) {
		super(typeName, colType);
		this.levels = levels;
		this.colors = colors;
		this.labels = labels;
	}

	/**
	 * the getter
	 * @return the labels of the levels
	 */
	public String[] getLabels() {
		return labels;
	}

	/**
	 * the getter
	 * @return the colors of the levels
	 */
	public Color[] getColors() {
		return colors;
	}

	/**
	 * Gets the color corresponding to a value. For example, with levels 0 and 1 colored white
	 * and gray, 0.5 is white and 1 is gray.
	 * @param value the value to transform
	 * @return the color of the value by the color map rules
	 */
	@Override
	public Color getColor(float value) {
		int ind = 0;
		for (int k = 1; k < levels.length && k < colors.length; k++) {
			if (value >= levels[k])
				ind = k;
		}
		return colors[ind];
	}
}
