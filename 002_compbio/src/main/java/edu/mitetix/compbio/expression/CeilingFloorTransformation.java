/*
 * Clamps values into the range from floor to ceiling, testing the ceiling first.
 */
package edu.mitetix.compbio.expression;

public class CeilingFloorTransformation implements DataTransformation {

	private float _ceiling = 0.0f;
	private float _floor = 0.0f;

	public CeilingFloorTransformation(float floor, float ceiling) {
		_ceiling = ceiling;
		_floor = floor;
	}
	
	/**
	 * When floor exceeds ceiling, the ceiling test wins: with floor 5 and ceiling 2, 3 becomes 2,
	 * while FloorCeilingTransformation would give 5.
	 */
	public float transformValue(float value) {
		if (value > _ceiling) return _ceiling;
		if (value < _floor) return _floor;
		return value;
	}

	public double transformValue(double value) {
		if (value > _ceiling) return _ceiling;
		if (value < _floor) return _floor;
		return value;
	}
}
