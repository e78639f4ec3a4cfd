/*
 * Adds a deleted flag to updates. execute sets it only after the inherited execute returns without
 * throwing, so a failed delete leaves it false.
 */
package edu.mitetix.compbio.disease.update;

import edu.mitetix.compbio.disease.db.StatementGenerator;

public abstract class DiseaseDBDeleteObject extends DiseaseDBAbstractUpdate
{
    protected boolean _isObjectDeleted=false;

    public boolean isObjectDeleted()
    {
        return _isObjectDeleted;
	}

	public void execute(StatementGenerator sg)
        throws DiseaseDBUpdateException
    {
        super.execute(sg);
        _isObjectDeleted=true;
    }
}
