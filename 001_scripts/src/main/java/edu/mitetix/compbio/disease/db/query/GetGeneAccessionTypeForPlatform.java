package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetGeneAccessionTypeForPlatform implements DiseaseDBQuery
{
    /**
     * The accession type of the platform's probe ids. A platform may have been associated more
     * than once, so the earliest association is taken. getResult is -1 if there is none.
     */
    private static final String QUERY=
        "SELECT GeneAccessionTypeID FROM PlatformGeneAccessionTypeAssignments " +
        "WHERE PlatformID=? ORDER BY AssociationID LIMIT 1;";

    private int _platformID;
    private int _result=-1;

    public GetGeneAccessionTypeForPlatform(int platformID)
    {
        _platformID=platformID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_platformID);
        ResultSet rs=ps.executeQuery();
        if(rs.next())
            _result=rs.getInt(1);
        rs.close();
    }

    public int getResult()
    {
        return _result;
    }
}
