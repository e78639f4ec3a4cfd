/*
 * Lists the IDs of all profile subsets stored for one study, in ascending SubsetID order.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetStudySubsets implements DiseaseDBQuery
{
    /**
     * Profile subset IDs of the study.
     */
    private static final String QUERY=
        "SELECT SubsetID FROM ProfileSubsets WHERE StudyID=? ORDER BY SubsetID;";

    private int _studyID;
    private ArrayList<Integer> _result=new ArrayList<Integer>();

    public GetStudySubsets(int studyID)
    {
        _studyID=studyID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_studyID);
        ResultSet rs=ps.executeQuery();
        // Subsets are matched on their own StudyID column with no join, so their contents play no
        // part here. An unknown study gives an empty list, and every execute appends its rows.
        while(rs.next())
            _result.add(rs.getInt(1));
        rs.close();
    }

    public ArrayList<Integer> getResult()
    {
        return _result;
    }
}
