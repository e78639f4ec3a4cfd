/*
 * Inserts one GeneAccessions row from a name and an accession type ID, letting the database assign
 * AccessionID. The inherited execute supplies _sg and then calls doExecute, which keeps the new ID
 * for getGeneratedKey.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddGeneAccession extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO GeneAccessions " +
        "(AccessionID,Name,AccessionType) VALUES (NULL, ?, ?);";

    private String _name;
    private int _typeID;
    private int _generatedKey;

    public AddGeneAccession(String name, int typeID)
    {
        _name=name;
        _typeID=typeID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setString(1,_name);
        ps.setInt(2,_typeID);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        // An empty key result throws IllegalStateException after the row is already inserted; the
        // inherited execute rethrows it as DiseaseDBUpdateException.
        if(!rs.next())
            throw new IllegalStateException("Generated key not returned.");
        _generatedKey=rs.getInt(1);
        rs.close();
    }

    public int getGeneratedKey()
    {
        // Stays 0 until doExecute has read a key.
        return _generatedKey;
    }
}
