/*
 * Answers whether a stored conversion row leads from the first accession ID to the second, in that
 * order only. The caller runs execute once with a statement generator and then reads the boolean
 * from getResult.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CheckAccessionConversion implements DiseaseDBQuery
{
    /**
     * Checks for the stored pair in this direction only. getResult is true if it exists.
     */
    private static final String QUERY=
        "SELECT 1 FROM AccessionConversions WHERE Accession1=? AND Accession2=? LIMIT 1;";

    /**
     * These are accession IDs, not names. Swapping them asks about the opposite direction, which
     * may give a different answer.
     */
    private int _accession1, _accession2;
    private boolean _result=false;

    public CheckAccessionConversion(int accession1, int accession2)
    {
        _accession1=accession1;
        _accession2=accession2;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_accession1);
        ps.setInt(2,_accession2);
        ResultSet rs=ps.executeQuery();
        // rs.next() is true exactly when a row came back, and LIMIT 1 allows at most one row, so
        // no row content needs to be read.
        _result=rs.next();
        rs.close();
    }

    public boolean getResult()
    {
        return _result;
    }
}
