package edu.mitetix.compbio.gui.display.expTable;

import java.awt.Color;

/**
 * A class for handling color maps based on gradient colors
 *
 *
 */
public class GradientColorRange extends ColorRange {

	/* Non-static value definitions */
	protected float fromRange; // the minimal value in the range
	protected float toRange; // the maximal value in the range

	/* labels to be printed for the "from" range and the "to" range */
	protected String toLabel = null;
	/**
	 * Both labels stay null when the shorter constructor is used.
	 */
	protected String fromLabel = null;

	private double _factor = 1.0;

	// the method for color transform by the gradient
	protected GradientColorMethod colorMethod;

	/**
	 * The constructor
	 *
	 * @param typeName
	 *            the name of the color map
	 * @param colType
	 *            the number of the color map
	 * @param fromRange
	 *            the minimal value to be in range
	 * @param toRange
	 *            the maximal value to be in range
	 * @param colorMethod
	 *            the gradient method used
	 */
	public GradientColorRange(String typeName, int colType, float fromRange, float toRange, GradientColorMethod colorMethod) {
		super(typeName, colType);
		this.colorMethod = colorMethod;
		this.fromRange = fromRange;
		this.toRange = toRange;
	}

	/**
	 * The constructor
	 *
	 * @param typeName
	 *            the name of the color map
	 * @param colType
	 *            the number of the color map
	 * @param fromRange
	 *            the minimal value to be in range
	 * @param fromLabel
	 *            the label for the minimal value
	 * @param toRange
	 *            the maximal value to be in range
	 * @param toLabel
	 *            the label for the maximal value
	 * @param colorMethod
	 *            the gradient method used
	 */
	public GradientColorRange(String typeName, int colType, float fromRange,
							  String fromLabel, float toRange, String toLabel, GradientColorMethod colorMethod) {
		super(typeName, colType);
		this.colorMethod = colorMethod;
		this.fromRange = fromRange;
		this.toRange = toRange;
		this.toLabel = toLabel;
		this.fromLabel = fromLabel;
	}

	/**
	 * the getter
	 *
	 * @return the color method used
	 */
	public GradientColorMethod getColorMethod() {
		return colorMethod;
	}

	/**
	 * the getter
	 * @return the beginning of the range
	 */
	public float getFrom() {
		return fromRange;
	}

	/**
	 * the getter
	 * @return the end of the range
	 */
	public float getTo() {
		return toRange;
	}

	/**
	 * the getter
	 * @return the to label
	 */
	public String getToLabel() {
		return toLabel;
	}

	/**
	 * the getter
	 * @return the from label
	 */
	public String getFromLabel() {
		return fromLabel;
	}

	/**
	 * Gets the color corresponding to a value. The transformation is from the value to color.
	 * @param value the value to transform
	 * @return the color of the value by the color map rules
	 */
	@Override
	public Color getColor(float value) {

		// Clamp into [fromRange, toRange]. The second check wins, so if toRange < fromRange every
		// value becomes fromRange and maps to location 0.
		if (value > toRange)
			value = toRange;
		if (value < fromRange)
			value = fromRange;
		// If fromRange equals toRange, range is 0 and 0/0 gives NaN, which the int cast turns into
		// location 0.
		float range = toRange - fromRange;
		float shiftValue = value - fromRange;
		// location runs 0..255. Example: from -2 to 2 with value 1 gives 255 * 3/4 = 191.25, so
		// 191.
		int location = (int) ((255) * (shiftValue / range));

		int shift = -1;
		// shift grows from the midpoint outward. Location 0 gives 255, 127 gives 1, 128 gives 0
		// and 191 gives 126.
		if (location > 127)
			shift = (int) (_factor * 2 * (location % 128));
		else
			shift = (int) (_factor * (255 - 2 * location));
		// A factor above 1 can push shift past the Color limit. Factor 2 at location 0 gives 510,
		// clamped to 255.
		if (shift > 255)
			shift = 255;
		if (shift < 0)
			shift = 0;

		switch(colorMethod){
			case BLACK_YELLOW:
				return new Color(255 - location, 255 - location, 0);
			case YELLOW_BLACK:
				return new Color(location, location, 0);
			case BLACK_BLUE:
				return new Color(0, 0, location);
			case RED_GREEN:
				// Above the midpoint it is red and below it green, both darkening toward the
				// middle.
				if (location > 127) // red
					return new Color(shift, 0, 0);
				else
					// green
					return new Color(0, shift, 0);

			case YELLOW_BLUE:
				if (location > 127) { // blue
					return new Color(255-shift,255-shift,255);
				} else {
					// yellow
					int orangeShift = shift / 5;
					return new Color(255, 255 - orangeShift, 255 - shift);
				}
			case PINK_CYAN:
				// Only the clamped end values are colored, so anything at or beyond a limit takes
				// that end's color and everything between is black.
				if(value == toRange)
					return Color.pink;
				if(value == fromRange)
					return Color.cyan;
				return Color.black;

			case WHITE_RED:
				return new Color(255, 255 - location, 255 - location);
			case PERTURBATION:
				// The thresholds 1 and 2 apply to the clamped value itself, not to location.
				if(value < 1) // unchanged green
					return new Color(0,255,0);
				if(value < 2 ) // modified white
					return new Color(255,255,255);
				return new Color(255, 0, location); // added red
			case PHYLOGENY:
				// Only an exact 0 is gray.
				if(value == 0.0f) // gray - none taxon
					return Color.GRAY;
				return new Color(0, 0, location); // added blue
			case DISCREPANCY:
			{
				// This case ignores _factor. Shifts under 80 are zeroed, which leaves a white band
				// around the midpoint; location 150 gives shift 44, so white.
				if (location > 127) {// red -
					shift = 2 * (location % 128);
					if(shift < 80)
						shift = 0;
					if(shift > 255)
						shift = 255;
					return new Color(255, 255 - shift, 255 - shift);
				} else {
					// green
					shift = (255 - 2 * location);
					if(shift < 80)
						shift = 0;
					if(shift > 255)
						shift = 255;
					int greenShift = shift/8;
					int blue = 255 - shift;
					return new Color(255-shift, 255-greenShift, blue);
				}
			}
			default:
				// A null colorMethod fails earlier, at the switch, with a NullPointerException.
				throw new IllegalStateException("Unsupported gradient coloring method "+ colorMethod.toString())	;
		}

	}

	/**
	 * Only the RED_GREEN and YELLOW_BLUE shifts use the factor.
	 */
	public void setFactor(double factor)
	{
		_factor = factor;
	}
}
