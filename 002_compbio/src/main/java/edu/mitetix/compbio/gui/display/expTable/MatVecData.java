package edu.mitetix.compbio.gui.display.expTable;

import java.awt.Color;
import java.util.Vector;

/**
 * The next level in hierarchy - the vector in the matrix - is the gene vector.
 * Here, in this object, all parts of the vector are stored and handled. That is,
 * this class holds the property values of a single gene.
 *
 */
public class MatVecData extends Vector<Color> {

	// matrix index for the gene related to this file
	int geneIdNumber;

	// the vector also stores all target values and determines properties of the
	// gene
	Vector<Float> propValues;
	/**
	 * Stays null with the empty constructor, as does propValues, so the getters and setters then
	 * throw.
	 */
	Vector<String> annotations = null; // annotations of profile results

	/**
	 * the empty constructor should only be used by derived classes.
	 */
	public MatVecData() {
	}

	/**
	 * The regular constructor
	 *
	 * @param geneIdNumber
	 *            the number of the gene (as the matrix index)
	 * @param numberOfVals
	 *            the number of the files in each experiment
	 */
	public MatVecData(int geneIdNumber, int numberOfVals) {
		// The three parallel vectors start with numberOfVals entries each: 0, "" and black. The
		// setters use set, so propNo must be below numberOfVals because nothing grows.
		this.geneIdNumber = geneIdNumber;
		propValues = new Vector<Float>();
		annotations = new Vector<String>();
		for (int i = 0; i < numberOfVals; i++) {
			propValues.add(new Float(0.0f));
			annotations.add("");
			add(Color.black);
		}
	}

	/**
	 * Gets the gene id number
	 *
	 * @return gene id number
	 */
	public int getGeneId() {
		return geneIdNumber;
	}

	/**
	 * Gets the value of a property to the gene matrix.
	 *
	 * @param propNo
	 *            the property number in the series
	 * @return the gene expression value
	 */
	public float getValue(int propNo) {
		// Unboxing throws if a null Float was stored through setValue.
		return propValues.elementAt(propNo);
	}

	/**
	 * The annotation of a property value. Not all experiments put annotations
	 * so this can also be null value.
	 *
	 * @param propNo
	 *            the property number in the series
	 * @return the annotation to the property value
	 */
	public String getAnnotation(int propNo) {
		// Null only when set explicitly, because the regular constructor fills "".
		return annotations.elementAt(propNo);
	}

	/**
	 * Sets the gene expression value in a specific property.
	 *
	 * @param propNo
	 *            the property number in the series
	 * @param val
	 *            the gene expression value
	 */
	public void setValue(int propNo, Float val) {
		propValues.set(propNo, val);
	}

	/**
	 * Sets an annotation related to a specific property.
	 *
	 * @param propNo
	 *            the property number in the series
	 * @param annot
	 *            the annotation related to the property value
	 */
	public void setAnnotation(int propNo, String annot) {
		annotations.set(propNo, annot);
	}
}
