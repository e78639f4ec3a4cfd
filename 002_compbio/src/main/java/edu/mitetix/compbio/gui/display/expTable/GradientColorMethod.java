package edu.mitetix.compbio.gui.display.expTable;

/**
 * The gradient methods by which a GradientColorRange turns values into colors. Each method has
 * a number, used e.g. in color look-up table files.
 *
 *
 */
public enum GradientColorMethod {

	BLACK_YELLOW(0),
	YELLOW_BLACK(1),
	BLACK_BLUE(2),
	RED_GREEN(3),
	YELLOW_BLUE(4),
	PINK_CYAN(5),
	WHITE_RED(6),
	PERTURBATION(7),
	PHYLOGENY(8),
	DISCREPANCY(9);

	private int number;

	private GradientColorMethod(int number) {
		this.number = number;
	}

	/**
	 * the getter
	 *
	 * @return the number of this method
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Gets a method by its number.
	 *
	 * @param number the number of the method
	 * @return the method with this number
	 * @throws IllegalArgumentException if no method has this number
	 */
	public static GradientColorMethod getByNumber(int number) {
		for (GradientColorMethod method : values()) {
			if (method.number == number)
				return method;
		}
		throw new IllegalArgumentException("Unknown gradient coloring method number " + number);
	}
}
