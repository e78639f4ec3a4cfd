/*
 * Holds one named float attribute per string id in a map and compares two such sets over the ids
 * they share. A missing id reads as NaN from getAttrib and is skipped by getAttribs. Both
 * correlation methods first take the overlap of ids, pair this set's value with the other set's
 * value for each shared id, and correlate the paired vectors; the significance variant also builds
 * a null distribution by shuffling the paired lists. getAllIds and getMapping expose the live map,
 * so changes made through setAttrib or retainIds are seen by every holder.
 */
package edu.mitetix.compbio.attribs;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SimpleAttribSet implements AttribSet {

	private Map<String, Float> _attribMap = new HashMap<String, Float>();
	private String _setName;

	public SimpleAttribSet(String setName) {
		_setName = setName;
	}

	/**
	 * Keeps the caller's map itself in place of the field's empty HashMap, so later setAttrib and
	 * retainIds calls modify the caller's map.
	 */
	public SimpleAttribSet(String setName, Map<String, Float> attribMap) {
		this(setName);
		_attribMap = attribMap;
	}

	public void setAttrib(String id, float attrib) {
		_attribMap.put(id, attrib);
	}

	/**
	 * NaN also stands for absence here, so a stored NaN cannot be told apart from a missing id
	 * without calling contains.
	 */
	public float getAttrib(String id) {
		if (_attribMap.containsKey(id)) {
			return _attribMap.get(id);
		}
		return Float.NaN;
	}

	public Set<String> getAllIds() {
		return _attribMap.keySet();
	}

	public String getSetName() {
		return _setName;
	}

	public Map<String, Float> getMapping() {
		return _attribMap;
	}

	public int size() {
		return _attribMap.size();
	}

	/**
	 * Positions follow the map's key iteration order, so they do not line up with another set's
	 * array.
	 */
	public float[] getValueArray() {
		float[] arr = new float[_attribMap.size()];
		int k = 0;
		for (String id : _attribMap.keySet()) {
			arr[k++] = _attribMap.get(id);
		}
		return arr;
	}

	/**
	 * The values of the given ids, in their iteration order; ids that are not present are skipped.
	 */
	public AbstractList<Float> getAttribs(Collection<String> ids) {
		AbstractList<Float> vals = new ArrayList<Float>();
		for (String id : ids) {
			if (_attribMap.containsKey(id)) {
				vals.add(_attribMap.get(id));
			}
		}
		return vals;
	}

	public boolean contains(String id) {
		return _attribMap.containsKey(id);
	}

	/**
	 * vec1[i] and vec2[i] always belong to the same shared id because both arrays are filled in
	 * one pass over the overlap.
	 */
	public float calculateCorrelation(AttribSet other) {
		Collection<String> ov = CollectionUtil.getOverlap(
				other.getAllIds(), _attribMap.keySet());

		float[] vec1 = new float[ov.size()];
		float[] vec2 = new float[ov.size()];
		int count = 0;

		int nonZero1 = 0;
		int nonZero2 = 0;

		for (String id : ov) {
			vec1[count] = _attribMap.get(id);
			if (vec1[count] != 0) {
				nonZero1++;
			}
			vec2[count] = other.getAttrib(id);
			if (vec2[count] != 0) {
				nonZero2++;
			}
			count++;
		}
		return VecCalc.calcSpearmanCorrelation(vec1, vec2);
	}

	public float[] calculateCorrelationAndSignificance(AttribSet other,
			CorrelationType corrType, int iters) {
		Collection<String> ov = CollectionUtil.getOverlap(
				other.getAllIds(), _attribMap.keySet());
		AbstractList<Float> l1 = new java.util.ArrayList<Float>();
		AbstractList<Float> l2 = new java.util.ArrayList<Float>();
		for (String id : ov) {
			l1.add(_attribMap.get(id));
			l2.add(other.getAttrib(id));
		}

		// actual[0] is the coefficient; actual[1] is NaN for Pearson and the second value
		// calculateSpearman returns for Spearman.
		double[] actual = calcCorrelation(l1, l2, corrType);
		// Null distribution from correlations of shuffled value lists
		float[] rands = new float[iters];
		for (int iter = 0; iter < iters; iter++) {
			// Shuffling each list on its own breaks the id pairing, so every iteration gives a
			// correlation with no real association; actual was computed before the loop, so
			// leaving the lists shuffled does not affect it.
			Collections.shuffle(l1);
			Collections.shuffle(l2);

			rands[iter] = (float) calcCorrelation(l1, l2, corrType)[0];
		}

		// Compares the observed coefficient with the iters shuffled coefficients to get an
		// empirical p-value.
		float pval = StatUtils.calculateEmpiricPval((float) actual[0], rands, iters, 3);

		// Result layout: coefficient, second correlation value, empirical p-value.
		return new float[] { (float) actual[0], (float) actual[1], pval };
	}

	protected double[] calcCorrelation(AbstractList<Float> l1,
			AbstractList<Float> l2, CorrelationType corrType) {
		float[] vec1 = new float[l1.size()];
		for (int i = 0; i < l1.size(); i++)
			vec1[i] = l1.get(i);

		float[] vec2 = new float[l2.size()];
		for (int i = 0; i < l2.size(); i++)
			vec2[i] = l2.get(i);

		// Spearman ranks both vectors first and lets StatUtils compute both returned values;
		// Pearson uses raw values and pads the second slot with NaN so callers always receive two
		// entries.
		switch (corrType) {
		case PEARSON_CORRELATION:
			return new double[] { VecCalc.calcCorrelationCoefficient(vec1, vec2), Double.NaN };
		case SPEARMAN_CORR:
			return StatUtils.calculateSpearman(VecCalc.calcRanks(vec1), VecCalc
					.calcRanks(vec2));

		default:
			throw new IllegalStateException("Unsupported correlation "
					+ "coefficient!");
		}
	}

	public void retainIds(Collection<String> ids) {
		// Removes through the key-set iterator, so entries leave the backing map without a
		// ConcurrentModificationException; ids.contains is called once per entry, so a List
		// argument costs a linear scan each time.
		for (Iterator i = _attribMap.keySet().iterator();i.hasNext(); ) {
			if (!ids.contains(i.next())) {
				i.remove();
			}
		}
	}

}
