// Stand-in for outside code that no registry serves: DefaultFeatureType of the Caryoscope genome
// viewer (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

/**
 * A feature type known by its name.
 */
public class DefaultFeatureType implements FeatureType {
	private String _name;

	public DefaultFeatureType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
