package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetStudyID implements DiseaseDBQuery
{
    /**
     * Study names are expected to be unique; with duplicates the first row found is taken.
     * getResult is -1 for an unknown name.
     */
    private static final String QUERY=
        "SELECT StudyID FROM Studies WHERE StudyName=?;";

    private String _studyName;
    private int _result=-1;

    public GetStudyID(String studyName)
    {
        _studyName=studyName;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_studyName);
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
