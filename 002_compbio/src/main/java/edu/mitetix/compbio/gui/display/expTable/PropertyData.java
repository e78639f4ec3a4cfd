package edu.mitetix.compbio.gui.display.expTable;

import java.net.URL;

/**
 * Handeling the property data. This is a property of an experiment (a id of a
 * given input file)
 *
 *
 */
public class PropertyData extends BasicData {

	// the origin of this property's series
	SeriesData propertySeries;

	/**
	 * An empty constructor
	 */

	public PropertyData() {
	}

	/**
	 * The extended constructor for series
	 *
	 * @param name the property name
	 * @param orderInd the order index
	 * @param originalInd the original index
	 * @param annotation the annotation of the property
	 * @param linkingData the link attached
	 * @param propertySeries the property series
	 */
	public PropertyData(String name, int orderInd, int originalInd,
			String annotation, URL linkingData, SeriesData propertySeries) {
		super(name, orderInd, originalInd, annotation, linkingData);
		this.propertySeries = propertySeries;
	}

	/**
	 * A short property constructor
	 *
	 * @param orderInd the order index
	 * @param originalInd the original index
	 * @param name the property name
	 */
	public PropertyData(int orderInd, int originalInd, String name) {

		// The name doubles as the annotation. There is no link and no series, so getColorType
		// throws for such a property.
		super(name, orderInd, originalInd, name, null);
		propertySeries = null;
	}

	/**
	 * Sets the fold
	 */
	public void setFold() {
	}

	/**
	 * Gets the series
	 * @return property series
	 */
	public SeriesData getSeries() {
		return propertySeries;
	}

	/**
	 * Gets the color type
	 * @return the color type
	 */
	public int getColorType() {
		// Throws NullPointerException when the property has no series.
		return propertySeries.getColorType();
	}

	/**
	 * a property cannot be folded!
	 *
	 * @return false
	 */
	public boolean isPropFolded() {
		return false;
	}

}
