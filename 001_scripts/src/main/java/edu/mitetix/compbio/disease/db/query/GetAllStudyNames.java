package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllStudyNames implements DiseaseDBQuery
{
    /**
     * The names of all studies in the order they were added. The list is empty if there are none.
     */
    private static final String QUERY=
        "SELECT StudyName FROM Studies ORDER BY StudyID;";

    private ArrayList<String> _result=new ArrayList<String>();

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ResultSet rs=ps.executeQuery();
        while(rs.next())
            _result.add(rs.getString(1));
        rs.close();
    }

    public ArrayList<String> getResult()
    {
        return _result;
    }
}
