package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertGeneAccession implements DiseaseDBQuery
{
    /**
     * Follows a stored conversion from the named accession of the first type to an accession of
     * the second type, in the direction it was stored. With several targets the first row found
     * is taken. getResult is null when there is no conversion.
     */
    private static final String QUERY=
        "SELECT a2.Name FROM GeneAccessions a1 " +
        "JOIN AccessionConversions c ON c.Accession1=a1.AccessionID " +
        "JOIN GeneAccessions a2 ON a2.AccessionID=c.Accession2 " +
        "WHERE a1.Name=? AND a1.AccessionType=? AND a2.AccessionType=? LIMIT 1;";

    private String _accession;
    private int _fromType, _toType;
    private String _result=null;

    public ConvertGeneAccession(String accession, int fromType, int toType)
    {
        _accession=accession;
        _fromType=fromType;
        _toType=toType;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setString(1,_accession);
        ps.setInt(2,_fromType);
        ps.setInt(3,_toType);
        ResultSet rs=ps.executeQuery();
        if(rs.next())
            _result=rs.getString(1);
        rs.close();
    }

    public String getResult()
    {
        return _result;
    }
}
