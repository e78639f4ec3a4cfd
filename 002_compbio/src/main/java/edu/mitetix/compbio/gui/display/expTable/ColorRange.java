package edu.mitetix.compbio.gui.display.expTable;

import java.awt.Color;

/**
 * A color map: transforms values into colors. Each color map has a name and a type number, by
 * which the look-up table finds it.
 *
 *
 */
public abstract class ColorRange {

	/* the name of the color map */
	protected String typeName;

	/* the number (type) of the color map */
	protected int colType;

	/**
	 * The constructor
	 *
	 * @param typeName
	 *            the name of the color map
	 * @param colType
	 *            the number of the color map
	 */
	public ColorRange(String typeName, int colType) {
		this.typeName = typeName;
		this.colType = colType;
	}

	/**
	 * the getter
	 *
	 * @return the name of the color map
	 */
	public String getName() {
		return typeName;
	}

	/**
	 * the getter
	 *
	 * @return the number (type) of the color map
	 */
	public int getType() {
		return colType;
	}

	/**
	 * Gets the color corresponding to a value.
	 *
	 * @param value the value to transform
	 * @return the color of the value by the color map rules
	 */
	public abstract Color getColor(float value);
}
