/*
 * Wraps a displayed matrix, handed to the superclass, together with two parallel matrices of
 * observed data and model prediction, so a viewer can paint the discrepancy while still reading
 * both source values for any cell. Rows are indexed by gene and columns by property in all three.
 */
package edu.mitetix.compbio.metareg.expTable;

import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;

import java.util.AbstractList;
import java.util.Set;

/**
 * 
 * Implement data viewer interface for discrepancy between data and prediction rather than the data itself. 
 * 
 */
public class DiscrepancyMDVInterface extends SimpleMDVInterface {
	
	protected AbstractList<MatVecData> _matData;  // Data matrix
	protected AbstractList<MatVecData> _matPrediction; // Prediction matrix
	
	/**
	 * The three matrices must share the same gene-row and property-column order, because the
	 * viewer walks them in lockstep.
	 */
	public DiscrepancyMDVInterface(AbstractList<GeneData> genes, 
								   AbstractList<PropertyData> props,
								   AbstractList<SeriesData> sers, 
								   AbstractList<MatVecData> mats,
								   Set<String> selected, 
								   AbstractList<MatVecData> matData,
								   AbstractList<MatVecData> matPrediction) {
		super(genes, props, sers, mats, selected);
		_matData = matData;
		_matPrediction = matPrediction;
	}

	public AbstractList<MatVecData> getDataMat() {
		return _matData;	
	}
	
	public AbstractList<MatVecData> getPredictionMat() {
		return _matPrediction;	
	}
	
	/**
	 * The gene index picks the row vector and the prop index picks the value inside it.
	 */
	public float getDataValue(int gene, int prop) {
		return _matData.get(gene).getValue(prop);
	}
	
	public float getPredValue(int gene, int prop) {
		return _matPrediction.get(gene).getValue(prop);
	}
	
}
