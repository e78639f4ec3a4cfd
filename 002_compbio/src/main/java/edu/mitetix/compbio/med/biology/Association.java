/*
 * Pathway edge type that also exposes a PathwayNode component and a ProteinsCollection, with
 * property names for both.
 */
package edu.mitetix.compbio.med.biology;

public interface Association extends PathwayEdge {
	public final static String	PROPERTY_COMPONENT			= "Component";
	public final static String	PROPERTY_COLLECTION			= "Collection";

	public PathwayNode getComponent();
	public ProteinsCollection getCollection();
}
