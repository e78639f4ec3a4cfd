/*
 * Maps a gene accession ID back to its stored name. Only the name is returned, not the accession
 * type.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetGeneAccessionName implements DiseaseDBQuery
{
    /**
     * getResult is null for an unknown accession.
     */
    private static final String QUERY=
        "SELECT Name FROM GeneAccessions WHERE AccessionID=?;";

    private int _accID;
    private String _result=null;

    public GetGeneAccessionName(int accID)
    {
        _accID=accID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_accID);
        ResultSet rs=ps.executeQuery();
        // An unknown ID leaves _result at its initial null, so callers must test for null before
        // using the name.
        if(rs.next())
            _result=rs.getString(1);
        rs.close();
    }

    public String getResult()
    {
        return _result;
    }
}
