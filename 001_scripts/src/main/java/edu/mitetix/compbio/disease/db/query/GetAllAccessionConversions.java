/*
 * Lists every stored conversion between two accession types. It joins the conversion table to the
 * accession table twice, once for each side, and filters each side by its type. execute fills the
 * list that getResult returns.
 */
package edu.mitetix.compbio.disease.db.query;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetAllAccessionConversions implements DiseaseDBQuery
{
    /**
     * Every stored conversion from an accession of the first type to one of the second type,
     * as rows {name1, name2}.
     */
    private static final String QUERY=
        "SELECT a1.Name,a2.Name FROM AccessionConversions c " +
        "JOIN GeneAccessions a1 ON a1.AccessionID=c.Accession1 " +
        "JOIN GeneAccessions a2 ON a2.AccessionID=c.Accession2 " +
        "WHERE a1.AccessionType=? AND a2.AccessionType=?;";

    private int _type1, _type2;
    private ArrayList<String[]> _result=new ArrayList<String[]>();

    public GetAllAccessionConversions(int type1, int type2)
    {
        _type1=type1;
        _type2=type2;
    }

    public void execute(StatementGenerator sg) throws SQLException
    {
        PreparedStatement ps=sg.prepareStatement(QUERY);
        ps.setInt(1,_type1);
        ps.setInt(2,_type2);
        ResultSet rs=ps.executeQuery();
        // Each row becomes a new two-element array {name1, name2}. Rows are appended, so a second
        // execute on the same object adds them again after the first batch.
        while(rs.next())
            _result.add(new String[] {rs.getString(1), rs.getString(2)});
        rs.close();
    }

    public ArrayList<String[]> getResult()
    {
        return _result;
    }
}
