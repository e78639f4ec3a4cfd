package edu.mitetix.compbio.med.biology;

/**
 * Abstraction of a regulatory relation between two objects in a signaling
 * pathway.
 */
public interface Regulation extends PathwayEdge {
	/**
	 * Names of the regulation's source, target and effect properties.
	 */
	public static final String PROPERTY_SOURCE = "Source";

	public static final String PROPERTY_TARGET = "Target";

	public static final String PROPERTY_EFFECT = "Effect";

	/**
	 * The effect codes returned by getEffect run from 0 to 3; any other value is outside the
	 * documented set.
	 */
	public static final int NEUTRAL_EFFECT = 0;

	public static final int ACTIVATION_EFFECT = 1;

	public static final int INHIBITION_EFFECT = 2;

	public static final int UNKNOWN_EFFECT = 3;

	/**
	 * Get the source of this signal.
	 * 
	 * @return the component where the signal comes from.
	 */
	public PathwayNode getSource();

	/**
	 * Get the target of this signal.
	 * 
	 * @return the component where the (manipulated) signal is marshaled towards
	 *         (that is, the effect after manipulation).
	 */
	public PathwayComponent getTarget();

	/**
	 * Get the effect component of the regulation relation between the source
	 * and the target.
	 * 
	 * @return the effect. Possible values are NEUTRAL_EFFECT,
	 *         ACTIVATION_EFFECT, INHIBITION_EFFECT and UNKNOWN_EFFECT.
	 */
	public int getEffect();
}
