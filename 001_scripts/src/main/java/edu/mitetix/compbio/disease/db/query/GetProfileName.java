/*
 * Returns the stored name of the profile with the given ID. The study it belongs to is not
 * returned.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetProfileName implements DiseaseDBQuery
{
    /**
     * getResult is null for an unknown profile.
     */
    private static final String QUERY=
        "SELECT Name FROM Profiles WHERE ProfileID=?;";

    private int _profileID;
    private String _result=null;

    public GetProfileName(int profileID)
    {
        _profileID=profileID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_profileID);
        ResultSet rs=ps.executeQuery();
        // At most the first row is read. An unknown profile ID leaves null in the result.
        if(rs.next())
            _result=rs.getString(1);
        rs.close();
    }

    public String getResult()
    {
        return _result;
    }
}
