package edu.mitetix.compbio.gui.display.expTable;

import java.util.AbstractList;

/**
 * This interface is used to get the data for the visual panels
 *
 *
 */
public interface MDVInterface {

 	/**
 	 * Gets all the genes in the data
 	 * @return an array list of the gene data
 	 */
	public AbstractList<GeneData> getGenes();

	/**
	 * Gets the size of the genes array
	 * @return the number of genes
	 */
	public int sizeGenes();

	/**
	 * Gets the array of properties
	 * @return the list of properties
	 */
	public AbstractList<PropertyData> getProperties();

	/**
	 * returns the number of properties
	 *
	 * @return number of properties in the data
	 */
	public int sizeProperties();

	/**
	 * Gets all the series in the data
	 * @return the array of series
	 */
	public AbstractList<SeriesData> getSeries();

	/**
	 * Gets all the matrix vectors
	 * @return all vectors are returned in an array list
	 */
	public AbstractList<MatVecData> getMatrixVectors();


	/**
	 * used by the expression table to color the selected gene ids
	 * @param id the gene id
	 * @return whether this gene is displayed in a different color scheme (no color indicates not selected)
	 */
	public boolean isGeneSelected(String id);

	/**
	 * Gets the property series
	 * @param prop the property number
	 * @return the corresponding property series
	 */
	public SeriesData getPropertySeries(int prop);

	/**
	 * Is this color used by any of the series
	 * @param colType the gradient color type
	 * @return whether this color type is used at least once
	 */
	public boolean isColorTypeUsed(int colType);

	/**
	 * gets the annotation for the property
	 * @param prop the property number
	 * @return the annotation of the property
	 */
	public String getPropertyAnnotation(int prop);


	/**
	 * Gets the annotation string of the gene
	 * @param gene the gene number
	 * @return the gene annotation
	 */
	public String getGeneAnnotation(int gene);

	/**
	 * Gets the value in a gene vs. property combination
	 * @param gene the gene number
	 * @param prop the property number
	 * @return the value in the table
	 */
	public float getValue(int gene, int prop);

	/**
	 * Gets the cell annotation
	 * @param gene the gene number
	 * @param prop the property number
	 * @return the cell annotation
	 */
	public String getCellAnnotation(int gene, int prop);


	/**
	 * Sorts the genes by a property. Either in ascending or descending order.
	 * @param prop the property to sort by
	 */
	public void sortGenesByProperty(int prop);

	/**
	 * Adds a gene to the marking list
	 * @param gene the marked gene
	 */
	public void markGene(String gene);

	/**
	 * Erases all the marks from the array
	 */
	public void resetGeneMarks();


}
