/*
 * Reads the whole platform table as {GPL, Description} string pairs in GPL order. execute binds no
 * parameters and appends one array per row to the list that getResult returns.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllAvailablePlatforms implements DiseaseDBQuery
{
    /**
     * One row per platform: {GPL, Description}, ordered by GPL.
     */
    private static final String QUERY=
        "SELECT GPL,Description FROM Platforms ORDER BY GPL;";

    private ArrayList<String[]> _result=new ArrayList<String[]>();

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ResultSet rs=ps.executeQuery();
        // The ORDER BY is applied in the database, so the list order follows the column's SQL
        // ordering rather than Java string comparison.
        while(rs.next())
            _result.add(new String[] {rs.getString(1), rs.getString(2)});
        rs.close();
    }

    public ArrayList<String[]> getResult()
    {
        return _result;
    }
}
