/*
 * Reads one stored data value, addressed by profile ID and probe ID, as a float.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetProfileDataEntry implements DiseaseDBQuery
{
    /**
     * getResult is NaN when the profile has no value for the probe.
     */
    private static final String QUERY=
        "SELECT Data FROM ProfileData WHERE ProfileID=? AND ProbeID=?;";

    private int _profileID, _probeID;
    /**
     * NaN marks "not found" because any real number, 0 and -1 included, could be a stored value.
     * Test for it with Float.isNaN, since NaN never equals itself.
     */
    private float _result=Float.NaN;

    public GetProfileDataEntry(int profileID, int probeID)
    {
        _profileID=profileID;
        _probeID=probeID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_profileID);
        ps.setInt(2,_probeID);
        ResultSet rs=ps.executeQuery();
        // JDBC getFloat returns 0 for an SQL NULL, so a row holding NULL reads as 0, not NaN.
        if(rs.next())
            _result=rs.getFloat(1);
        rs.close();
    }

    public float getResult()
    {
        return _result;
    }
}
