package edu.mitetix.compbio.metareg.model;

public interface ModelListener {

	/**
	 * Receives the event of adding a variable to the model
	 * @param me  - Model Event
	 */
	void variableAdded(ModelEvent me);

	/**
	 * Receives the event of removing a variable from the model
	 * @param me  - Model Event
	 */
	void variableRemoved(ModelEvent me);

	/**
	 * Receives the event of updating the properties of a model variable
	 * @param me  - Model Event
	 */
	void variablePropertiesUpdated(ModelEvent me);

	/**
	 * Receives the event of updating a logic of a model variable
	 * @param me  - Model Event
	 */
	void variableLogicUpdated(ModelEvent me);

	/**
	 * Fired after the feedback set is added to, removed from or replaced. The event's variable is
	 * null.
	 */
	void feedbackSetUpdated(ModelEvent me);

}
