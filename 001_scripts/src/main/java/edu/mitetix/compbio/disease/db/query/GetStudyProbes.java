/*
 * Collects the probe IDs of one study. It joins each data value to its profile and keeps the
 * values whose profile belongs to the study. DISTINCT then turns one row per profile and probe
 * into one ID per probe.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetStudyProbes implements DiseaseDBQuery
{
    /**
     * The probes (gene accession IDs) that have data in any profile of the study, in ID order.
     */
    private static final String QUERY=
        "SELECT DISTINCT d.ProbeID FROM ProfileData d " +
        "JOIN Profiles p ON p.ProfileID=d.ProfileID " +
        "WHERE p.StudyID=? ORDER BY d.ProbeID;";

    private int _studyID;
    private ArrayList<Integer> _result=new ArrayList<Integer>();

    public GetStudyProbes(int studyID)
    {
        _studyID=studyID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_studyID);
        ResultSet rs=ps.executeQuery();
        // A probe with no value in any profile of the study is not listed. An unknown study yields
        // an empty list.
        while(rs.next())
            _result.add(rs.getInt(1));
        rs.close();
    }

    public ArrayList<Integer> getResult()
    {
        return _result;
    }
}
