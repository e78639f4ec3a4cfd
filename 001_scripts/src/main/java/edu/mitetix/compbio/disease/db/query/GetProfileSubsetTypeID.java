package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetProfileSubsetTypeID implements DiseaseDBQuery
{
    /**
     * Subset types (GEO !subset_type values) are only read; the table is filled with the schema.
     * getResult is -1 for an unknown type.
     */
    private static final String QUERY=
        "SELECT TypeID FROM ProfileSubsetTypes WHERE Name=?;";

    private String _type;
    private int _result=-1;

    public GetProfileSubsetTypeID(String type)
    {
        _type=type;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_type);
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
