/*
 * A checked exception carrying an integer type code, OBJECT_ALREADY_EXISTS or UNSPECIFIED; the
 * one-argument constructor defaults to UNSPECIFIED.
 */
package edu.mitetix.compbio.disease.update;

public class DiseaseDBUpdateException extends Exception
{
    public static final int OBJECT_ALREADY_EXISTS=1;
	public static final int UNSPECIFIED=10;

	private int _type;

	public DiseaseDBUpdateException(int type, String msg)
	{
		super(msg);
		_type=type;
	}

	public DiseaseDBUpdateException(String msg)
	{
		super(msg);
		_type=UNSPECIFIED;
	}

	public int getType()
	{
		return _type;
	}
}
