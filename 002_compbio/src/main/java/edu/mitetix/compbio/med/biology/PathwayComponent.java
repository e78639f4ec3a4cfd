package edu.mitetix.compbio.med.biology;

/**
 * The PathwayComponent interface embodies all the required methods for PathwayComponents support.
 * By convention, constructors (of classes implementing the PathwayComponent interface) should take
 * one or more ID arguments uniquely identifying the object; this way two (non-identical) objects
 * regarding to the same PathwayComponent can be treated as identical, if it is the wish of the
 * program (by flagging their equals() method accordingly).
 */
public interface PathwayComponent {
	// Property name of the submissions of a component.
	public final static String	PROPERTY_SUBMISSIONS		= "Submissions";
	
	/**
	 * The ID names graph edges and graph nodes of non-node components, and it orders non-node
	 * components in the comparator.
	 */
	public String getID();
}
