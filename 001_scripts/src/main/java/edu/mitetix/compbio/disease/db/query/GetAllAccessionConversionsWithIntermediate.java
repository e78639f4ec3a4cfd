/*
 * Finds two-step conversions: a stored conversion from an accession of the first type to one of
 * the second type, then a stored conversion from that accession on to the third type. Only the two
 * end names are kept. The intermediate accession is joined only so that its type can be checked.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllAccessionConversionsWithIntermediate implements DiseaseDBQuery
{
    /**
     * Conversions of the first type to the third, chained through an accession of the second
     * type (first to second, then second to third), as rows {name1, name3}.
     */
    private static final String QUERY=
        "SELECT a1.Name,a3.Name FROM AccessionConversions c1 " +
        "JOIN AccessionConversions c2 ON c2.Accession1=c1.Accession2 " +
        "JOIN GeneAccessions a1 ON a1.AccessionID=c1.Accession1 " +
        "JOIN GeneAccessions a2 ON a2.AccessionID=c1.Accession2 " +
        "JOIN GeneAccessions a3 ON a3.AccessionID=c2.Accession2 " +
        "WHERE a1.AccessionType=? AND a2.AccessionType=? AND a3.AccessionType=?;";

    private int _type1, _type2, _type3;
    private ArrayList<String[]> _result=new ArrayList<String[]>();

    public GetAllAccessionConversionsWithIntermediate(int type1, int type2, int type3)
    {
        _type1=type1;
        _type2=type2;
        _type3=type3;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_type1);
        ps.setInt(2,_type2);
        ps.setInt(3,_type3);
        ResultSet rs=ps.executeQuery();
        // Column 2 is the end of the chain. One start can map to several ends. The query has no
        // DISTINCT, so the same pair repeats once for each intermediate accession that links the
        // two.
        while(rs.next())
            _result.add(new String[] {rs.getString(1), rs.getString(2)});
        rs.close();
    }

    public ArrayList<String[]> getResult()
    {
        return _result;
    }
}
