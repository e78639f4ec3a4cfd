/*
 * Looks up the numeric ID of a gene accession from its name and accession type. execute binds both
 * values, reads at most the first row, and leaves -1 in the result when nothing matches.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetGeneAccessionID implements DiseaseDBQuery
{
    /**
     * An accession is identified by its name together with its accession type. getResult is -1
     * when it is not stored.
     */
    private static final String QUERY=
        "SELECT AccessionID FROM GeneAccessions WHERE Name=? AND AccessionType=?;";

    private String _name;
    private int _typeID;
    private int _result=-1;

    public GetGeneAccessionID(String name, int typeID)
    {
        _name=name;
        _typeID=typeID;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_name);
        ps.setInt(2,_typeID);
        ResultSet rs=ps.executeQuery();
        // Only the first row is read. If the same name and type were stored twice, the ID the
        // database returns first wins.
        if(rs.next())
            _result=rs.getInt(1);
        rs.close();
    }

    public int getResult()
    {
        return _result;
    }
}
