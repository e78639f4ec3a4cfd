/*
 * Resolves an accession type name to the numeric type ID that the accession and conversion queries
 * take as their type arguments.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetGeneAccessionTypeByName implements DiseaseDBQuery
{
    /**
     * getResult is -1 for an unknown accession type name.
     */
    private static final String QUERY=
        "SELECT TypeID FROM GeneAccessionTypes WHERE Name=?;";

    private String _name;
    private int _result=-1;

    public GetGeneAccessionTypeByName(String name)
    {
        _name=name;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_name);
        ResultSet rs=ps.executeQuery();
        // The name is passed unchanged, so matching follows the database's string comparison for
        // that column. The first row's TypeID is kept.
        if(rs.next())
            _result=rs.getInt(1);
        rs.close();
    }

    public int getResult()
    {
        return _result;
    }
}
