package edu.mitetix.compbio.gui.display.expTable;

import java.net.URL;

/**
 * The data common to the items of the profile table: genes (rows), properties (columns) and
 * series (groups of columns). Each has a name, its index in the display order, its index in the
 * original input, an annotation and an attached link.
 *
 *
 */
public class BasicData {

	protected String name; // the item name
	protected int orderInd; // the index in the display order
	protected int originalInd; // the index in the original input
	protected String annotation; // the annotation of the item
	protected URL linkingData; // the link attached

	/**
	 * An empty constructor
	 */
	public BasicData() {
	}

	/**
	 * The full constructor
	 *
	 * @param name the item name
	 * @param orderInd the order index
	 * @param originalInd the original index
	 * @param annotation the annotation of the item
	 * @param linkingData the link attached
	 */
	public BasicData(String name, int orderInd, int originalInd, String annotation, URL linkingData) {
		this.name = name;
		this.orderInd = orderInd;
		this.originalInd = originalInd;
		this.annotation = annotation;
		this.linkingData = linkingData;
	}

	/**
	 * Gets the name
	 * @return the item name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the order index
	 * @return the index in the display order
	 */
	public int getOrderInd() {
		return orderInd;
	}

	/**
	 * Gets the original index
	 * @return the index in the original input
	 */
	public int getOriginalInd() {
		return originalInd;
	}

	/**
	 * Gets the annotation
	 * @return the annotation of the item, may be null
	 */
	public String getAnnotation() {
		return annotation;
	}
}
