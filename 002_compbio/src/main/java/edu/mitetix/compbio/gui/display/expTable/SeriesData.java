package edu.mitetix.compbio.gui.display.expTable;

import java.net.URL;

/**
 * Handling the series data. This tree related structure gives the higher level
 * in the tree visualization in the profile table's column headers
 *
 *
 */
public class SeriesData extends BasicData {

	int sizeProps; // the number of properties in this series
	int colType;

	public SeriesData() {
	}

	/**
	 * Constructor used for defaults
	 *
	 * @param orderInd
	 *            the order index
	 * @param originalInd
	 *            the original index
	 * @param numberOfProp
	 *            the number of properties in this series
	 */
	public SeriesData(int orderInd, int originalInd, int numberOfProp) {
		// Defaults to the name "Default Series" and color type 1.
		this("Default Series", orderInd, originalInd, numberOfProp, 1);
	}

	/**
	 * The regular constructor
	 *
	 * @param serName
	 *            the series name
	 * @param orderInd
	 *            the order index
	 * @param originalInd
	 *            the original index
	 * @param numberOfProp
	 *            the number of properties in this series
	 * @param type
	 *            the type of this series colors
	 */

	public SeriesData(String serName, int orderInd, int originalInd,
			int numberOfProp, int type) {
		// The annotation is the same fixed text whatever serName is.
		super(serName, orderInd, originalInd,
				"A User Default Series",
				null);
		try {
			// Replaces the null link passed to super with a fixed search link.
			this.linkingData = new URL(
					"http://www.ncbi.nlm.nih.gov:80/entrez/query.fcgi");
		} catch (Exception e) {
			// If the URL cannot be built, the error is only printed and the link stays null.
			System.out.println(e.toString());
		}
		this.sizeProps = numberOfProp;
		this.colType = type;
	}

	/**
	 * Gets the number of properties in this series
	 *
	 * @return number of properties
	 */
	public int getNoOfProperties() {
		return sizeProps;
	}

	/**
	 * Gets the number of properties in this series
	 *
	 * @return number of properties
	 */
	public int sizeProperties() {
		return sizeProps;
	}

	/**
	 * Sets the number of properties in this series
	 *
	 * @param num
	 *            the number of properties
	 */
	public void setNumberOfProperties(int num) {
		// Not checked against any property list; the caller keeps it consistent.
		sizeProps = num;
	}

	/**
	 * Gets the color type of this series
	 *
	 * @return color type
	 */
	public int getColorType() {
		return colType;
	}


	/**
	 * series cannot be folded!
	 *
	 * @return false
	 */
	public boolean isSeriesFolded() {
		return false; /* a Seires can not be folded */
	}
}
