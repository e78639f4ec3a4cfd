/*
 * One database change, applied by calling execute with a StatementGenerator.
 */
package edu.mitetix.compbio.disease.update;

import edu.mitetix.compbio.disease.db.StatementGenerator;

public interface DiseaseDBUpdate
{
    public void execute(StatementGenerator sg)
        throws DiseaseDBUpdateException;
}
