/*
 * Clamps values into the range from floor to ceiling, testing the floor first; with floor 0 and
 * ceiling 10, -3 becomes 0 and 12 becomes 10.
 */
package edu.mitetix.compbio.expression;

public class FloorCeilingTransformation implements DataTransformation {

	private float _floor = 0.0f;
	/**
	 * The 30000 default is always replaced by the constructor's argument.
	 */
	private float _ceil = 30000.0f;

	public FloorCeilingTransformation(float floor, float ceiling) {
		_floor = floor;
		_ceil = ceiling;
	}

	public float transformValue(float value) {
		if (value < _floor) return _floor;
		if (value > _ceil) return _ceil;
		return value;
	}

	public double transformValue(double value) {
		if (value < _floor) return _floor;
		if (value > _ceil) return _ceil;
		return value;
	}
}
