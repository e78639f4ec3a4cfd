/*
 * Finds a profile's ID by its name within one study, so profiles with the same name in different
 * studies resolve to different IDs.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetProfileIDbyName implements DiseaseDBQuery
{
    /**
     * Profile names are looked up within one study. getResult is -1 when the study has no
     * profile of that name.
     */
    private static final String QUERY=
        "SELECT ProfileID FROM Profiles WHERE Name=? AND StudyID=?;";

    private String _name;
    private int _studyID;
    private int _result=-1;

    public GetProfileIDbyName(String name, int studyID)
    {
        _name=name;
        _studyID=studyID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_name);
        ps.setInt(2,_studyID);
        ResultSet rs=ps.executeQuery();
        // Both the name and the study must match. An unknown study ID, like an unknown name,
        // leaves the result at -1.
        if(rs.next())
            _result=rs.getInt(1);
        rs.close();
    }

    public int getResult()
    {
        return _result;
    }
}
