package edu.mitetix.compbio.metareg.model;

/**
 * All model instances (eg - variables, logics, etc...) should implement this interface.
 * It provides essential functions that model parsers and other classes need in order
 * to store model instances.
 */
public interface ModelInstance {

	/**
	 * @return Id number of a model instance
	 */
	int Id();

	/**
	 * @return max possible value of both the current value and the sum of the logic can hold
	 */
	int getCardinality();

	/**
	 * Sets current id number of a logic
	 * @param i_id - given id number of a logic.
	 */
	void setId(int i_id);

	/**
	 * Set max cardinality (a number which is one more than the value a logic can hold and
	 * return). The logic will evaluate to a value between 0 and cardinality
	 * @param i_cardinality - current cardinality.
	 */
	void setCardinality(int i_cardinality);

	/**
	 * Get current comment on the current instance.
	 * @return current comment.
	 */
	String getComment();

	/**
	 * Set current comment on the current instance
	 * @param i_sComment - given comment on the current instance.
	 */
	void setComment(String i_sComment);

}
