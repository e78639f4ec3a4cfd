package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.SQLException;

/**
 * A single database read, run when execute is given a statement generator. Each query keeps its
 * own result, which holds a "not found" value (-1, null, NaN, false or an empty list) until a
 * row is read.
 */
public interface DiseaseDBQuery
{
    public void execute(StatementGenerator sg)
        throws SQLException;
}
