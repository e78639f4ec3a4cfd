package edu.mitetix.compbio.med.biology;

import java.util.Set;

public interface PathwayEdge extends PathwayComponent {
	public final static String	PROPERTY_REFERENCES			= "References";

	/**
	 * In PathwayGraph the edge becomes a graph edge only once both of these ends are present.
	 */
	public PathwayComponent getFirstPathwayComponent();
	public PathwayComponent getSecondPathwayComponent();
	// Returns the component at the other end of this PathwayEdge from the given one.
	public PathwayComponent getOtherPathwayComponent(PathwayComponent pc);
	public Set getReferences();
}
