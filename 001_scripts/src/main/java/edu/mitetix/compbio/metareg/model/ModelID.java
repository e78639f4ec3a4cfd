package edu.mitetix.compbio.metareg.model;

/**
 *	Id under which a model is kept by the managers and frames. Each new id takes the next value of
 *	a class-wide counter. Equality and hash use that value, and toString gives it as text, so it
 *	can name the model's entries in a session file.
 */
public class ModelID
{
	private static int sm_iNextId = 1;

	private final int _id;

	public ModelID() {
		synchronized (ModelID.class) {
			_id = sm_iNextId++;
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ModelID))
			return false;
		return _id == ((ModelID)obj)._id;
	}

	public int hashCode() {
		return _id;
	}

	public String toString() {
		return String.valueOf(_id);
	}
}
