package edu.mitetix.compbio.gui.display.expTable;

import java.net.URL;

/**
 * Handling the gene data. A gene is a row of the profile table; its annotation is shown beside
 * its name.
 *
 *
 */
public class GeneData extends BasicData {

	/**
	 * The constructor
	 *
	 * @param name the gene name
	 * @param orderInd the order index
	 * @param originalInd the original index
	 * @param annotation the annotation of the gene
	 * @param linkingData the link attached
	 */
	public GeneData(String name, int orderInd, int originalInd, String annotation, URL linkingData) {
		super(name, orderInd, originalInd, annotation, linkingData);
	}
}
