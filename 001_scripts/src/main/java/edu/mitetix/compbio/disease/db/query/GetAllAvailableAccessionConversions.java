/*
 * Reports which ordered pairs of accession types have stored conversions by turning each side of
 * every conversion into its type name. DISTINCT folds the many conversions of one pair into one
 * row. The query takes no parameters, so execute binds nothing before running it.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllAvailableAccessionConversions implements DiseaseDBQuery
{
    /**
     * The pairs of accession type names that have at least one stored conversion, as rows
     * {fromTypeName, toTypeName}.
     */
    private static final String QUERY=
        "SELECT DISTINCT t1.Name,t2.Name FROM AccessionConversions c " +
        "JOIN GeneAccessions a1 ON a1.AccessionID=c.Accession1 " +
        "JOIN GeneAccessions a2 ON a2.AccessionID=c.Accession2 " +
        "JOIN GeneAccessionTypes t1 ON t1.TypeID=a1.AccessionType " +
        "JOIN GeneAccessionTypes t2 ON t2.TypeID=a2.AccessionType;";

    private ArrayList<String[]> _result=new ArrayList<String[]>();

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ResultSet rs=ps.executeQuery();
        // A pair shows up in both orders only if conversions were stored in both directions; if
        // every row runs from type A to type B, only {A, B} appears.
        while(rs.next())
            _result.add(new String[] {rs.getString(1), rs.getString(2)});
        rs.close();
    }

    public ArrayList<String[]> getResult()
    {
        return _result;
    }
}
