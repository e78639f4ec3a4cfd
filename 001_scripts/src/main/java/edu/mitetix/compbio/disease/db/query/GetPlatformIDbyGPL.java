/*
 * Maps a platform's GPL string to its numeric PlatformID, the key that studies store for their
 * platform.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetPlatformIDbyGPL implements DiseaseDBQuery
{
    /**
     * getResult is -1 for a GPL that is not stored.
     */
    private static final String QUERY=
        "SELECT PlatformID FROM Platforms WHERE GPL=?;";

    private String _gpl;
    private int _result=-1;

    public GetPlatformIDbyGPL(String gpl)
    {
        _gpl=gpl;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_gpl);
        ResultSet rs=ps.executeQuery();
        // With no matching GPL the result stays -1. If several rows match, the ID from the first
        // returned row is kept.
        if(rs.next())
            _result=rs.getInt(1);
        rs.close();
    }

    public int getResult()
    {
        return _result;
    }
}
