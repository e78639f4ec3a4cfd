/*
 * Reads one summary row per study, with the platform's GPL filled in through a left join on the
 * platform ID. Every column, numeric ones included, is read as a string into a six-element array.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllStudyDetails implements DiseaseDBQuery
{
    /**
     * One row per study: {StudyID, StudyName, Species, GPL, Filename, PMID}. GPL is null when
     * the study's platform is unknown.
     */
    private static final String QUERY=
        "SELECT s.StudyID,s.StudyName,s.Species,p.GPL,s.Filename,s.PMID FROM Studies s " +
        "LEFT JOIN Platforms p ON p.PlatformID=s.PlatformID ORDER BY s.StudyID;";

    private ArrayList<String[]> _result=new ArrayList<String[]>();

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ResultSet rs=ps.executeQuery();
        // The LEFT JOIN keeps studies whose PlatformID matches no platform. Such a study still
        // gets a row, with null at index 3.
        while(rs.next())
            _result.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3),
                                       rs.getString(4), rs.getString(5), rs.getString(6)});
        rs.close();
    }

    public ArrayList<String[]> getResult()
    {
        return _result;
    }
}
