/*
 * Serves an expression table from four parallel lists: genes, properties, series and one value
 * vector per gene, answered by row and column index. Row i of the genes list and row i of the
 * matrix vectors describe the same gene, so sorting rebuilds both lists together in one order.
 * Marking and selection read and change the set handed to the constructor.
 */
package edu.mitetix.compbio.gui.display.expTable;

import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.Set;
import java.util.Vector;

public class SimpleMDVInterface implements MDVInterface {

	protected AbstractList<GeneData> genes = null;
	protected AbstractList<PropertyData> props = null;
	protected AbstractList<SeriesData> sers = null;
	protected AbstractList<MatVecData> mats = null;
	protected Set<String> selected = null; // selected by some treatment in the search panel
	/**
	 * Column of the last ascending sort, or -1 when there is none; a repeated sort on that column
	 * flips to descending.
	 */
	protected int lastSortedProp = -1;

	public SimpleMDVInterface(AbstractList<GeneData> genes,
			AbstractList<PropertyData> props, AbstractList<SeriesData> sers,
			AbstractList<MatVecData> mats, Set<String> selected) {
		this.genes = genes;
		this.props = props;
		this.sers = sers;
		this.mats = mats;
		this.selected = selected;
	}

	@Override
	public String getGeneAnnotation(int gene) {
		return genes.get(gene).getAnnotation();
	}

	@Override
	public AbstractList<GeneData> getGenes() {
		return genes;
	}

	@Override
	public AbstractList<MatVecData> getMatrixVectors() {
		return mats;
	}

	@Override
	public AbstractList<PropertyData> getProperties() {
		return props;
	}

	@Override
	public String getPropertyAnnotation(int prop) {
		return props.get(prop).getAnnotation();
	}

	@Override
	public SeriesData getPropertySeries(int prop) {
		return props.get(prop).getSeries();
	}

	@Override
	public AbstractList<SeriesData> getSeries() {
		return sers;
	}

	@Override
	public float getValue(int gene, int prop) {
		return mats.get(gene).getValue(prop);
	}

	@Override
	public String getCellAnnotation(int gene, int prop) {
		return mats.get(gene).getAnnotation(prop);
	}

	@Override
	public boolean isColorTypeUsed(int colType) {
		// Stops at the first series with this color type; an empty series list gives false.
		for (SeriesData ser : sers)
			if (ser.getColorType() == colType)
				return true;
		return false;
	}

	@Override
	public boolean isGeneSelected(String id) {
		return selected.contains(id);
	}

	@Override
	public int sizeGenes() {
		return genes.size();
	}

	@Override
	public int sizeProperties() {
		return props.size();
	}

	@Override
	public void sortGenesByProperty(int prop) {

		float[] vals = new float[sizeGenes()];

		float direction; // 1 = ascending, -1 = descending
		// Trace: sorting column 3 gives ascending order and stores 3; sorting 3 again gives
		// descending and resets to -1; a third call is ascending again.
		if(prop == -1 || prop == this.lastSortedProp) { // descending sort
			direction = -1;
			lastSortedProp = -1;
		}
		else { // ascending sort
			direction = 1;
			this.lastSortedProp = prop;
		}
		for (int gene = 0; gene < vals.length; gene++) {
			float val = getValue(gene, prop);
			if (Float.isNaN(val)) {
				// In a descending sort the order is reversed, so these rows come first.
				val = Float.POSITIVE_INFINITY; // puts all undefined values in
												// the end
			}
			vals[gene] = val;
		}

		// already sorted in ascending order by value
		int[] ranks = VecCalc.sortWithRanks(vals);
		Vector<GeneData> newGenes = new Vector<GeneData>();
		Vector<MatVecData> newMat = new Vector<MatVecData>();
		for (int newGene = 0; newGene < vals.length; newGene++) {
			int oldPos = -1;
			if (direction == 1) {
				oldPos = ranks[newGene];
			} else {
				// Reading the ranks backwards puts the old index of the largest value first.
				oldPos = ranks[ranks.length - 1 - newGene];
			}
			newGenes.add(genes.get(oldPos));
			newMat.add(mats.get(oldPos));
		}
		// The fields now point to new Vectors, so lists fetched earlier through getGenes or
		// getMatrixVectors keep the old order.
		genes = newGenes;
		mats = newMat;
	}

	@Override
	public void markGene(String gene) {
		selected.add(gene);
	}

	@Override
	public void resetGeneMarks() {
		selected.clear();
	}

}
