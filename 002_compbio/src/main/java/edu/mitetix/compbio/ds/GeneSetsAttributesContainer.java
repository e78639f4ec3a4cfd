package edu.mitetix.compbio.ds;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named class of boolean attributes of gene sets, e.g. which sets are up-regulated: one value
 * per attribute and set.
 */
public class GeneSetsAttributesContainer {

	private String _name;
	private ExperimentalDataType _type;
	/** Attribute name to the value of each set, in the order attributes were added. */
	private Map<String, Map<GeneSet, Boolean>> _atts = new LinkedHashMap<String, Map<GeneSet, Boolean>>();

	public GeneSetsAttributesContainer(String name, ExperimentalDataType type) {
		_name = name;
		_type = type;
	}

	public void addAtt(String attName) {
		if (!_atts.containsKey(attName))
			_atts.put(attName, new HashMap<GeneSet, Boolean>());
	}

	/**
	 * The attribute must have been added; an unknown name throws IllegalArgumentException.
	 */
	public void setAtt(String attName, GeneSet set, boolean value) {
		Map<GeneSet, Boolean> values = _atts.get(attName);
		if (values == null)
			throw new IllegalArgumentException("Unknown attribute " + attName);
		values.put(set, value);
	}
}
