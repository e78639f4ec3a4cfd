package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetStudyPlatform implements DiseaseDBQuery
{
    /**
     * getResult is the PlatformID stored with the study (-1 there if its GPL was unknown), or -1
     * for an unknown study.
     */
    private static final String QUERY=
        "SELECT PlatformID FROM Studies WHERE StudyID=?;";

    private int _studyID;
    private int _result=-1;

    public GetStudyPlatform(int studyID)
    {
        _studyID=studyID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_studyID);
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
