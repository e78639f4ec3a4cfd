package edu.mitetix.compbio.gui.display.expTable;

import java.awt.Color;

/**
 * A gradient color map defined by thresholds and a color for each threshold. A value between
 * two thresholds gets a color between their colors, in proportion to its place between them;
 * values beyond the first or last threshold get the first or last color.
 *
 *
 */
public class CustomGradientColorRange extends ColorRange {

	/* the thresholds, in ascending order */
	protected float[] ranges;

	/* the color of each threshold */
	protected Color[] colors;

	/**
	 * The constructor
	 *
	 * @param typeName
	 *            the name of the color map
	 * @param colType
	 *            the number of the color map
	 * @param ranges
	 *            the thresholds, in ascending order
	 * @param colors
	 *            the color of each threshold
	 */
	public CustomGradientColorRange(String typeName, int colType, float[] ranges, Color[] colors) {
		super(typeName, colType);
		this.ranges = ranges;
		this.colors = colors;
	}

	/**
	 * the getter
	 * @return the thresholds
	 */
	public float[] getRanges() {
		return ranges;
	}

	/**
	 * the setter
	 * @param ranges the thresholds, in ascending order, one per color
	 */
	public void setRanges(float[] ranges) {
		this.ranges = ranges;
	}

	/**
	 * the setter
	 * @param colors the color of each threshold
	 */
	public void setColors(Color[] colors) {
		this.colors = colors;
	}

	/**
	 * Gets the color corresponding to a value. For example, with thresholds -1, 0, 1 colored
	 * red, white and blue, 0.5 gets the color halfway between white and blue.
	 * @param value the value to transform
	 * @return the color of the value by the color map rules
	 */
	@Override
	public Color getColor(float value) {
		int last = Math.min(ranges.length, colors.length) - 1;
		if (value <= ranges[0])
			return colors[0];
		if (value >= ranges[last])
			return colors[last];
		int k = 0;
		while (k < last - 1 && value > ranges[k + 1])
			k++;
		float span = ranges[k + 1] - ranges[k];
		// Equal thresholds have no span: the upper color applies.
		float frac = (span <= 0) ? 1.0f : (value - ranges[k]) / span;
		Color c1 = colors[k];
		Color c2 = colors[k + 1];
		return new Color(
				Math.round(c1.getRed() + frac * (c2.getRed() - c1.getRed())),
				Math.round(c1.getGreen() + frac * (c2.getGreen() - c1.getGreen())),
				Math.round(c1.getBlue() + frac * (c2.getBlue() - c1.getBlue())));
	}
}
