/*
 * Lists the profile IDs of one study. Sorting on StudyInternal rather than ProfileID keeps the
 * study's matrix order even if the IDs were assigned in another order.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetStudyProfiles implements DiseaseDBQuery
{
    /**
     * Profile IDs of the study ordered by their column index in the study's matrix (StudyInternal).
     */
    private static final String QUERY=
        "SELECT ProfileID FROM Profiles WHERE StudyID=? ORDER BY StudyInternal;";

    private int _studyID;
    private ArrayList<Integer> _result=new ArrayList<Integer>();

    public GetStudyProfiles(int studyID)
    {
        _studyID=studyID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_studyID);
        ResultSet rs=ps.executeQuery();
        // Each row adds one boxed Integer. An unknown study leaves the list empty, and running
        // execute again appends a second copy of the IDs.
        while(rs.next())
            _result.add(rs.getInt(1));
        rs.close();
    }

    public ArrayList<Integer> getResult()
    {
        return _result;
    }
}
